// Stand-in for the throrinstudio form-validator library: the field must not be blank.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

public class NotEmptyValidator extends AbstractValidator {
	public NotEmptyValidator(Context c) {
		super(c);
	}

	@Override
	public boolean isValid(String value) {
		return value.trim().length() > 0;
	}

	@Override
	public String getMessage() {
		return "Required field";
	}
}
