/*
 * Picks a claim from the local SQLite claims table and opens Activity_ClaimsDetails for it. On a
 * fresh start it takes the guid of the first row by _id; after recreation it restores the guid
 * from the saved state. Details open at once only when the layout has the R.id.cont view.
 * Otherwise they open when Fragment_ClaimsTitle reports a click through itemClick. onCreateDialog
 * builds an error dialog that either starts a new Login_AsyncTask or closes the screen.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class Activity_MyClaims extends FragmentActivity implements Fragment_ClaimsTitle.onItemClickListener {
	final String TAG="Activity_MyClaims";
	/**
	 * The guid of the chosen claim; it stays null when the table is empty, and showDetails then
	 * does nothing.
	 */
	String guid;
	boolean withDetails = true;
	Activity activity;
	/**
	 * Id for the managed-dialog calls; onCreateDialog builds the error dialog only for this value.
	 */
	static final int DIALOG_ERROR = 35;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the title-bar progress indicator that the
		// error dialog turns off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_myclaims);
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	    
		activity = this;

		SQLiteDatabase db = new Samo_DB(this).getReadableDatabase();
		if (savedInstanceState == null) {
			// Rows come in _id order, so the first row's guid is the default selection.
			Cursor cursor = db.rawQuery("SELECT DISTINCT * FROM claims ORDER by _id", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				guid = cursor.getString(cursor
						.getColumnIndex("guid"));
				String tempguid = "";
				while (!cursor.isLast()) {
					tempguid += cursor.getString(cursor
							.getColumnIndex("guid")) + ",";
					cursor.moveToNext();
				}
				tempguid += cursor.getString(cursor
						.getColumnIndex("guid"));

			}
			cursor.close();

		} else {
			// Reuses the saved selection instead of querying the table again.
			guid = savedInstanceState.getString("guid");
		}
		db.close();

		View detailsFrame = findViewById(R.id.cont);
		// The R.id.cont view exists only in some layouts; its presence decides whether details
		// open immediately.
		withDetails = detailsFrame == null ? false : true;

		if (withDetails) {
			Log.d("myTourists", "with details");
			showDetails(guid);
		}
	}

	private void showDetails(String guid) {
		// A null or empty guid opens nothing.
		if (guid != null && guid.length() > 0) {
			Log.d(TAG,"startActivity");
			startActivity(new Intent(this, Activity_ClaimsDetails.class).putExtra("guid", guid));
		}
	}
	
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
      AlertDialog.Builder adb = new AlertDialog.Builder(this);
      final Dialog result;
      
      if(id==DIALOG_ERROR){
    		// Stops the title-bar progress indicator, since the request it tracked has failed.
    		setProgressBarIndeterminateVisibility(false);
            adb.setTitle("Error!");
        	// An empty error, or the literal text "null", is replaced with a generic connection
        	// message.
        	if(Samo_Data.error.length()==0 || Samo_Data.error.equals("null") ) Samo_Data.error="Connection error";
            adb.setMessage("Error: " + Samo_Data.error);
          	adb.setPositiveButton("Try to relogin to server", new  DialogInterface.OnClickListener(){

     			@Override
     			@SuppressLint("NewApi")
     			public void onClick(DialogInterface dialog, int which) {
     			    Login_AsyncTask task=new Login_AsyncTask();
     	       		task.link(activity);
     			    // From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread
     			    // pool is used to keep the login from waiting behind other tasks.
     			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
     			    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
     			    }else{
     			    	task.execute();
     			    }     
     			}});
            
         	adb.setNegativeButton("Cancel", new  DialogInterface.OnClickListener(){

     			@Override
     			public void onClick(DialogInterface dialog, int which) {
     				// Closes the dialog and then leaves the screen without retrying.
     				dismissDialog(DIALOG_ERROR);
     		        finish();
     			}});


            // Managed dialogs are created once per id and then reused, so the message text is
            // fixed by the first error shown.
            result = adb.create();
    }else
    { result = super.onCreateDialog(id);}
    return result;
    }

	@Override
	public	void itemClick(String guid){
		this.guid=guid;
		showDetails(guid);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Lets onCreate restore the chosen claim after recreation instead of re-reading the table.
		savedInstanceState.putString("guid", guid);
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
