/*
 * Reloads search data on a background thread and then refreshes the filter screen on the UI
 * thread. When the Boolean argument is true, it first reloads the state list and selects a state
 * from the bundle or from saved settings. It then calls Samo_Request.all(). Any exception is
 * reported through publishProgress, which shows an error dialog. Before the work starts the OK
 * button is disabled and the progress spinner shown. Afterwards, preferences and then bundle
 * values are copied into Samo_Data and the filter is reset. When a bundle was given, OK is clicked
 * automatically. setBundleArguments and setPreferences only take effect if called before execute.
 */
package com.elderix.samotravel.anextour;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

class ChangeFilter_AsyncTask extends AsyncTask<Boolean, String, Void> {
	
	public ProgressDialog dialogProgress;
	Bundle args;
	SharedPreferences pref;
	
	private static final String TAG = "ChngeFilter";
	
	public void setBundleArguments(Bundle args){
		this.args = args;
	}
	
	public void setPreferences(SharedPreferences pref){
		this.pref = pref;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Fragment_Filter.btnOK.setEnabled(false);
		Samo_MainActivity.activity.setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Dialogs must be shown on the UI thread, so background errors are routed here.
		if (values[0].equals("error"))
			Samo_MainActivity.activity.showDialog(Fragment_Filter.DIALOG_ERROR);
	}

	@Override
	protected Void doInBackground(Boolean... changeTownFrom) {
			
		try {
	
		// Callers must pass at least one Boolean; true also reloads states.
		if (changeTownFrom[0]){
            Samo_Data.STATE.setItems(Samo_Request.getState());
			
			if (args!= null){
				Log.d(TAG, "setStateID " +args.getString("attribute_state_id"));
				Samo_Data.STATE.setSelection(args.getString("attribute_state_id"));
			}
			else{
				Samo_Data.STATE.setSelection(
						Samo_MainActivity.settings.getString("listState", Samo_Data.STATE.getSelectedId()));
			}
		}

			Samo_Request.all();

		} catch (Exception e) {
			publishProgress(new String[]{"error"});
		}
	
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if (pref != null){
			setValuesFromPref();
		}
		
		// Applied after the preferences, so the bundle's nights override the saved ones.
		if (args!= null){
			Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(args.getString("attribute_date_beg")));
			Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(args.getString("attribute_date_end")));
			Samo_Data.nights_from = args.getInt("attribute_nights_from");
			Samo_Data.nights_to = args.getInt("attribute_nights_till");
			
			Log.d(TAG, args.toString());
		}
		
		
		Fragment_Filter.setFilter();

		Fragment_Filter.btnOK.setEnabled(true);
		Samo_MainActivity.activity.setProgressBarIndeterminateVisibility(false);
		// With bundle values restored, the search starts without user input.
		if (args!= null){
			Fragment_Filter.btnOK.performClick();
		}
		
	}
	
	/**
	 * Defaults are 2 adults, no children and 7 nights each way; a saved age string "5,8" with a
	 * count of 2 gives ages "5" and "8", and the count must not exceed the stored ages or 15.
	 */
	public void setValuesFromPref(){
		Log.d(TAG, "set values from pref");
		Samo_Data.adult = pref.getInt(Fragment_Filter.sett_adult, 2);
		Samo_Data.child = pref.getInt(Fragment_Filter.sett_child_count, 0);
		Log.d(TAG, pref.getString(Fragment_Filter.sett_child, ""));
		String childs[] = pref.getString(Fragment_Filter.sett_child, "").split(",");
		Samo_Data.childAges = new String[15];
		for (int i=0; i<Samo_Data.child; i++ ){
			Samo_Data.childAges[i]=childs[i];
		}
		Samo_Data.nights_from = pref.getInt(Fragment_Filter.sett_nights_from, 7);
		Samo_Data.nights_to = pref.getInt(Fragment_Filter.sett_nights_to, 7);
		

	}

}
