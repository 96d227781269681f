// Stand-in for the throrinstudio form-validator library: a field matching a pattern (empty is left to NotEmptyValidator).
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

import java.util.regex.Pattern;

public class RegexpValidator extends AbstractValidator {
	private final Pattern mPattern;
	private final String mMessage;

	public RegexpValidator(Context c, Pattern pattern, String message) {
		super(c);
		mPattern = pattern;
		mMessage = message;
	}

	@Override
	public boolean isValid(String value) {
		return value.length() == 0 || mPattern.matcher(value).matches();
	}

	@Override
	public String getMessage() {
		return mMessage;
	}
}
