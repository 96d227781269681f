// Stand-in for the throrinstudio form-validator library: a chain of checks on one text field.
package com.throrinstudio.android.common.libs.validator;

import android.widget.TextView;

import java.util.ArrayList;

public class Validate {
	private final TextView mSource;
	private final ArrayList<AbstractValidator> mValidators = new ArrayList<AbstractValidator>();

	public Validate(TextView source) {
		mSource = source;
	}

	public void addValidator(AbstractValidator validator) {
		mValidators.add(validator);
	}

	/** Runs the checks in order; the first failing one marks the field with its message. */
	public boolean isValid() {
		String value = mSource.getText().toString();
		for (AbstractValidator validator : mValidators) {
			if (!validator.isValid(value)) {
				mSource.setError(validator.getMessage());
				return false;
			}
		}
		mSource.setError(null);
		return true;
	}
}
