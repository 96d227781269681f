// Stand-in for the throrinstudio form-validator library: a phone number of 5 to 16 digits.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import java.util.regex.Pattern;

public class PhoneValidator extends RegexpValidator {
	public PhoneValidator(Context c) {
		super(c, Pattern.compile("\\+?[0-9]{5,16}"), "Invalid phone number");
	}
}
