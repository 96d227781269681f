// Stand-in for the throrinstudio form-validator library: an e-mail address, any letter case.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import java.util.regex.Pattern;

public class EmailValidator extends RegexpValidator {
	public EmailValidator(Context c) {
		super(c, Pattern.compile("[A-Z0-9._%+'-]+@([A-Z0-9-]+\\.)+[A-Z]{2,}", Pattern.CASE_INSENSITIVE),
				"Invalid e-mail");
	}
}
