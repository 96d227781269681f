// Stand-in for the throrinstudio form-validator library: a real calendar date written dd.MM.yyyy.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateValidator extends AbstractValidator {
	public DateValidator(Context c) {
		super(c);
	}

	@Override
	public boolean isValid(String value) {
		if (value.length() == 0)
			return true;
		if (!value.matches("[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}"))
			return false;
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		format.setLenient(false);
		try {
			format.parse(value);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	@Override
	public String getMessage() {
		return "Date as dd.MM.yyyy";
	}
}
