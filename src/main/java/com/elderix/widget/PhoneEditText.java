/*
 * Phone-number field: it asks for a phone keyboard, accepts digits only and caps the text at 16
 * characters.
 */
package com.elderix.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class PhoneEditText extends AutoCompleteTextView {

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_PHONE);
		InputFilter[] filterArray = new InputFilter[2];
		filterArray[0] = new PhoneInputFilter();
		filterArray[1] = new InputFilter.LengthFilter(16);
		setFilters(filterArray);
	}

	class PhoneInputFilter extends TextInputFilter {

		@Override
		protected String getPattern() {
            // "12+" fails before the end of the input and is rejected, while clearing the field
            // still passes because the empty text hits the end.
            return "[0-9]+";
        }
	}
}
