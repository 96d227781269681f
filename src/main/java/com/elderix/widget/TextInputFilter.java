/*
 * Base InputFilter that keeps an edit only if the text it would produce matches the regex from
 * getPattern, or could still grow into a match. Subclasses override getPattern.
 */
package com.elderix.widget;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextInputFilter implements InputFilter {
	
	private Pattern mPattern;

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		mPattern = Pattern.compile( getPattern() );

		 // Rebuilds the text the edit would produce: dest before dstart, the new characters, then
		 // dest after dend. For example, typing "C" at position 2 of "AB" gives "ABC".
		 StringBuilder builder = new StringBuilder( dest.subSequence(0, dstart).toString() );
         builder.append( source.subSequence(start, end) );
         builder.append( dest.subSequence(dend, dest.length()).toString() );

         Matcher matcher = mPattern.matcher(builder.toString());

		// Reject the edit unless the result matches or may still become a match
		if ( !matcher.matches() && !matcher.hitEnd() ) {
			return "";
		}
		// Returning null keeps the typed text unchanged, while the empty string above drops it.
		return null;	}

	protected String getPattern() {
		return "";
	}

}
