// Stand-in for the throrinstudio form-validator library: a name in Latin capitals, as LNameEditText takes it.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import java.util.regex.Pattern;

public class LNameValidator extends RegexpValidator {
	public LNameValidator(Context c) {
		super(c, Pattern.compile("[A-Z]+[A-Z-'\t]{0,32}[A-Z']"), "Latin capital letters only");
	}
}
