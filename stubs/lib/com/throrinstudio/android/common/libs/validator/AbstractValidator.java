// Stand-in for the throrinstudio form-validator library: base of one field check.
package com.throrinstudio.android.common.libs.validator;

import android.content.Context;

public abstract class AbstractValidator {
	protected Context mContext;

	public AbstractValidator(Context c) {
		mContext = c;
	}

	public abstract boolean isValid(String value);

	public abstract String getMessage();
}
