/*
 * Hosts Fragment_TouristsDetails for the tourist id passed in the intent, with an up button that
 * closes the screen. In landscape on large or bigger screens it finishes at once instead of
 * showing anything.
 */
package com.elderix.samotravel.anextour;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

public class Activity_TouristsDetails extends FragmentActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isLarge())
			finish();
		else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// After recreation the fragment manager restores the fragment itself, so adding it
			// again here would stack a second copy.
			if (savedInstanceState == null) {
				Fragment_TouristsDetails details = new Fragment_TouristsDetails();
				Bundle args = new Bundle();
				args.putString("touristID", getIntent().getStringExtra("touristID"));
				details.setArguments(args);
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
			}
		}
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	/**
	 * True for large and extra-large screen size classes, since the masked size value is compared
	 * with >=.
	 */
	boolean isLarge() {
		return      ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)        >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	
}
