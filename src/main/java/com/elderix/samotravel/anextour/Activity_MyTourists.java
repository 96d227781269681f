/*
 * Chooses a tourist from the local SQLite tourists table and shows that tourist's details. On a
 * fresh start it takes the first tourist by last name and clears the static touristOutState; after
 * recreation it restores touristID from the saved state. When the layout has an R.id.cont
 * container, details go into a new Fragment_TouristsDetails placed there. Otherwise each choice
 * starts Activity_TouristsDetails. itemClick asks the current details fragment to save before
 * switching, and keeps touristOutState only when the same tourist is chosen again.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

public class Activity_MyTourists extends FragmentActivity implements Fragment_TouristsTitle.onItemClickListener {
	String touristID;
	boolean withDetails = true;
	/**
	 * Static, so it is shared across instances of the activity; it is cleared on a fresh start and
	 * whenever a different tourist is chosen.
	 */
	public static Bundle touristOutState;
	int position=0;
	Bundle savedInstanceState;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mytourists);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
		if (savedInstanceState != null) {
			touristID = savedInstanceState.getString("touristID");

		} else {

			// A fresh screen selects its first tourist, so a form kept by an earlier visit is dropped.
			touristOutState = null;
			SQLiteDatabase db = new Samo_DB(this).getReadableDatabase();
			 Cursor cursorDB = db.rawQuery(
					"SELECT " + "DISTINCT id as _id" + ", * FROM tourists ORDER by lname",null);
			if(cursorDB.getCount()>0){
				cursorDB.moveToFirst();
				touristID = cursorDB.getString(cursorDB.getColumnIndex("_id"));
			}
			cursorDB.close();
			db.close();
		}

		this.savedInstanceState = savedInstanceState;

		View detailsFrame = findViewById(R.id.cont);
		withDetails = detailsFrame == null ? false : true;

		// Only a container shows details at once; without one they open when a tourist is chosen.
		if (withDetails) {
			showDetails(touristID);
		}
	}

	void showDetails(String id) {
	// A null or empty id, for example from an empty table, shows nothing.
	if(id!=null && id.length()>0){
		if (withDetails) {
			// we have a fragment container to show details in
			Fragment_TouristsDetails details;
			details=(Fragment_TouristsDetails) getSupportFragmentManager().findFragmentById(R.id.cont);
			Log.d("activity tourists","new instance details");
				// A new fragment is always built with touristID as its argument and replaces
				// whatever the container holds.
				details = new Fragment_TouristsDetails();
				Bundle args = new Bundle();
				args.putString("touristID", id);
				details.setArguments(args);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				
				transaction.replace(R.id.cont, details);
				transaction.commit();
		

		} else {
				startActivity(new Intent(this, Activity_TouristsDetails.class).putExtra("touristID", id));
			
		}
	}
	}


	@Override
	public void itemClick(String ID) {
	    this.touristID=ID;
	    if(withDetails){
	    	Fragment_TouristsDetails details=(Fragment_TouristsDetails) getSupportFragmentManager().findFragmentById(R.id.cont);
			if(details!=null){
			    // The outgoing details fragment is asked to save before it is replaced.
			    details.save();
			}
		    // Form state survives only when the same tourist is chosen again; without a container
		    // it is always dropped.
		    if(details!=null && !details.getID().equals(ID)){
				touristOutState=null;
		    }
	    }else{
    		touristOutState=null;
	    }
		showDetails(ID);
	}
	
	@Override
	protected void  onSaveInstanceState(Bundle outState){ 
	  super.onSaveInstanceState(outState); 
		Log.w("rotate","onSavedInstanceState "+ touristID );
	// Stored so that onCreate restores this choice after recreation rather than selecting the
	// first tourist again.
	outState.putString("touristID", touristID);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
