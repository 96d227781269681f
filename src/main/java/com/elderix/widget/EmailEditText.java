/*
 * Text field for e-mail addresses: it asks for an e-mail keyboard, then checks each edit against
 * an address pattern and caps the text at 60 characters. The pattern filter runs before the length
 * filter.
 */
package com.elderix.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EmailEditText extends AutoCompleteTextView {

	public EmailEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		InputFilter[] filterArray = new InputFilter[2];
		filterArray[0] = new EmailInputFilter();
		filterArray[1] = new InputFilter.LengthFilter(60);
		setFilters(filterArray);
	}

	class EmailInputFilter extends TextInputFilter {

		@Override
		protected String getPattern() {
			return "[-A-Z0-9!#$%&'*+/=?^_`{|}~]+(\\.[-A-Z0-9!#$%&'*+/=?^_`{|}~]+)*@([A-Z0-9]([-A-Z0-9]{0,61}[A-Z0-9])?\\.)*((AERO)|(ARPA)|(ASIA)|(BIZ)|(CAT)|(COM)|(COOP)|(EDU)|(GOV)|(INFO)|(INT)|(JOBS)|(MIL)|(MOBI)|(MUSEUM)|(NAME)|(NET)|(ORG)|(PRO)|(TEL)|(TRAVEL)|([A-Z][A-Z]))";
		}
	}
}
