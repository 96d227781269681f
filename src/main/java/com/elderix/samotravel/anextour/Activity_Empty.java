/*
 * Shows the item_two_tv layout and has no other behaviour.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.os.Bundle;

public class Activity_Empty extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_two_tv);
	}

}
