// Stand-in for the throrinstudio form-validator library: a passport series or number (2 to 16 letters or digits).
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import java.util.regex.Pattern;

public class PassportValidator extends RegexpValidator {
	public PassportValidator(Context c) {
		super(c, Pattern.compile("[A-Z0-9]{2,16}", Pattern.CASE_INSENSITIVE), "Invalid passport number");
	}
}
