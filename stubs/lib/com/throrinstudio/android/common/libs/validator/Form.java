// Stand-in for the throrinstudio form-validator library: a group of field checks.
package com.throrinstudio.android.common.libs.validator;

import android.view.View;

import java.util.ArrayList;

public class Form {
	private final ArrayList<Validate> mValidates = new ArrayList<Validate>();
	private View mView;

	public void addValidates(Validate validate) {
		mValidates.add(validate);
	}

	public void setView(View view) {
		mView = view;
	}

	public View getView() {
		return mView;
	}

	/** Every check runs, so each bad field gets marked; true when none fails. */
	public boolean validate() {
		boolean valid = true;
		for (Validate validate : mValidates) {
			valid &= validate.isValid();
		}
		return valid;
	}
}
