/*
 * Name field that filters edits by an uppercase name pattern, caps the text at 100 characters, and
 * can show either the first word or the rest of a full name. isFirstName chooses which part
 * setText keeps; the two-argument setText sets the flag, then splits the same way.
 */
package com.elderix.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class LNameEditText extends AutoCompleteTextView {

	boolean isFirstName;
	
	public LNameEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Asks the keyboard for capital letters, matching the uppercase-only pattern below.
		setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		InputFilter[] filterArray = new InputFilter[2];
		filterArray[0] = new LNameInputFilter();
		filterArray[1] = new InputFilter.LengthFilter(100);
		setFilters(filterArray);
	}

	/**
	 * Splits at the first space only: "IVAN PETROV" shows "IVAN" when isFirstName is set and
	 * "PETROV" otherwise, and "A B C" gives "B C" for the second part. An empty or space-free name
	 * is shown whole.
	 */
	public void setText( String name ) {
		if ( isFirstName ) {
			if ( name.length() != 0 && name.contains( " " ) ) {
				super.setText( name.substring( 0, name.indexOf( " " ) ) );
				return;
			} else if ( name.length() != 0 && !name.contains( " " ) )  {
				super.setText( name );
				return;
			}
		} else {
			if ( name.length() != 0 && name.contains( " " ) ) {
				super.setText( name.substring( name.indexOf( " " ) + 1 ) );
				return;
			}
		}
		super.setText( name );
	}
	
	public void setText( boolean isFirstName, String name ) {
		setFirstName( isFirstName );
		if ( isFirstName ) {
			if ( name.length() != 0 && name.contains( " " ) ) {
				super.setText( name.substring( 0, name.indexOf( " " ) ) );
				return;
			} else if ( name.length() != 0 && !name.contains( " " ) )  {
				super.setText( name );
				return;
			}
		} else {
			if ( name.length() != 0 && name.contains( " " ) ) {
				super.setText( name.substring( name.indexOf( " " ) + 1 ) );
				return;
			}
		}
		super.setText( name );
	}
	
	void setFirstName(boolean isFirstName) {
		this.isFirstName = isFirstName;
	}

	class LNameInputFilter extends TextInputFilter {

		@Override
		protected String getPattern() {
            // A full match needs at least two characters, starting with a capital letter and
            // ending in a capital letter or apostrophe. A single "A" still passes the filter,
            // because hitEnd reports that a match may follow.
            return "[A-Z]+[A-Z-'\t]{0,32}[A-Z']";
        }
	}
}
