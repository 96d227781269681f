/*
 * Shows the settings screen by putting PrefFragment over the whole content area instead of
 * building headers. The fragment loads pref_incoming or pref depending on Samo_Data.isIncoming.
 * With pref it fills the town and state lists from Samo_Data.TOWNFROM and STATE and restores a
 * freight-filter checkbox. Both layouts get the currency list and the stop-sale checkbox. Picking
 * a new town starts ChangeTownFrom_AsyncTask, which reloads states and other data through
 * Samo_Request in the background and then rebuilds the state list and Fragment_Filter. Each change
 * listener sets the value itself and returns false, so the framework does not store it a second
 * time.
 */
package com.elderix.samotravel.anextour;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import java.util.List;

public class PrefActivity extends PreferenceActivity {
    @Override
    public void onBuildHeaders(List<Header> target) {
        // target is left empty; the fragment replaces android.R.id.content so the preferences fill
        // the whole activity.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrefFragment())
                .commit();
        
        // getActionBar exists only from Honeycomb on; the up arrow it enables is handled as
        // android.R.id.home below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	ActionBar actionBar = getActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
        }
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow simply closes this screen and returns to the previous activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	public static class PrefFragment extends PreferenceFragment{
  
		/**
		 * Kept as fields so the listeners and ChangeTownFrom_AsyncTask can refresh them; townList
		 * and stateList stay null in incoming mode.
		 */
		ListPreference townList, stateList, currencyList;
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// The code after this branch uses listCurrency and chbStopSale in both modes, so both
			// XML files must define them or findPreference returns null.
			if(Samo_Data.isIncoming){
				addPreferencesFromResource(R.xml.pref_incoming);
			}else{
				addPreferencesFromResource(R.xml.pref);

                townList = (ListPreference)findPreference("listTown");
                stateList = (ListPreference)findPreference("listState");
                // getArrayListByKey returns null when no item has the key, so an empty TOWNFROM
                // makes toArray fail here. Names and ids line up only if every item has both keys,
                // since items missing a key are skipped.
                townList.setEntries(Samo_Data.TOWNFROM.getArrayListByKey("name").toArray(new String[0]));
                townList.setEntryValues(Samo_Data.TOWNFROM.getArrayListByKey("id").toArray(new String[0]));
                // getEntry is null when the stored value matches none of the ids, and the summary
                // then shows nothing.
                townList.setSummary(townList.getEntry());
                townList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {                            
                        townList.setValue((String) newValue);
                        // TOWNFROM's selection is updated before the task starts, so the shared
                        // data already holds the new town when the reload begins.
                        Samo_Data.TOWNFROM.setSelection((String) newValue);
                        ChangeTownFrom_AsyncTask Task = new ChangeTownFrom_AsyncTask();
                        // From Honeycomb on, execute() runs AsyncTasks one at a time, so the
                        // thread-pool executor keeps this reload from waiting behind other tasks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            Task.execute();
                    return false;
                    }
                });
				
                stateList.setEntries(Samo_Data.STATE.getArrayListByKey("name").toArray(new String[0]));
                stateList.setEntryValues(Samo_Data.STATE.getArrayListByKey("id").toArray(new String[0]));
                stateList.setSummary(stateList.getEntry());
                stateList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {                            
                        stateList.setValue((String) newValue);
                        Samo_Data.STATE.setSelection((String) newValue);
                        // The summary is set after setValue so that getEntry already returns the
                        // newly chosen state's name.
                        stateList.setSummary(stateList.getEntry());
                        Fragment_Filter.changeStateTo();
                        return false;
                    }
                });
                

                // The freight filter is kept as an int 1/0 under its own key, apart from the
                // checkbox's own stored value, and defaults to 1 (checked).
                int freightFilter = this.getPreferenceManager().getSharedPreferences().getInt("freight_filter", 1);           
                final CheckBoxPreference chbFreightFilter = (CheckBoxPreference) findPreference("chbFreightFilter");
                chbFreightFilter.setChecked(freightFilter==1);
                chbFreightFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // The click listener runs after the checkbox has toggled itself, so
                        // isChecked already gives the new state; commit writes it synchronously.
                        preference.getPreferenceManager().getSharedPreferences().edit().putInt("freight_filter", chbFreightFilter.isChecked() ? 1 : 0).commit();
                        return false;
                    }
                });

			}
			
			currencyList = (ListPreference)findPreference("listCurrency");           
            currencyList.setEntries(Samo_Data.CURRENCY.getArrayListByKey("name").toArray(new String[0]));
            currencyList.setEntryValues(Samo_Data.CURRENCY.getArrayListByKey("id").toArray(new String[0]));
            // The stored listCurrency from Samo_MainActivity.settings wins; CURRENCY's selected id
            // is used only when nothing was saved.
            currencyList.setValue(Samo_MainActivity.settings.getString("listCurrency", Samo_Data.CURRENCY.getSelectedId()));
            currencyList.setSummary(currencyList.getEntry());
            currencyList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {                            
                    currencyList.setValue((String) newValue);
                    currencyList.setSummary(currencyList.getEntry());
                    Fragment_Filter.setFilter();
                    return false;
                }
            });
			
			// Same 1/0 pattern as freight_filter, under the key stop_sale and also defaulting to
			// checked.
			int stopSale = this.getPreferenceManager().getSharedPreferences().getInt("stop_sale", 1);           
            final CheckBoxPreference chbStopSale = (CheckBoxPreference) findPreference("chbStopSale");
           
            chbStopSale.setChecked(stopSale==1);
            chbStopSale.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    preference.getPreferenceManager().getSharedPreferences().edit().putInt("stop_sale", chbStopSale.isChecked() ? 1 : 0).commit();
                    return false;
                }
            });
        }

        /**
         * An inner class, so it can reach townList, stateList and getActivity(); onPreExecute and
         * onPostExecute run on the UI thread around the network work in doInBackground.
         */
        class ChangeTownFrom_AsyncTask extends AsyncTask<Void,String,Void> {
            
            public ProgressDialog dialogProgress;
            private final static String TAG="ChngeFilter";
            @Override
            protected void onPreExecute()
            { 
                super.onPreExecute();
                townList.setSummary(townList.getEntry());
                // OK stays disabled and the dialog cannot be cancelled until onPostExecute, so the
                // filter is not used while its data is half loaded.
                Fragment_Filter.btnOK.setEnabled(false);
                dialogProgress = new ProgressDialog(getActivity());
                dialogProgress.setMessage(getActivity().getString(R.string.wait));
                dialogProgress.setIndeterminate(true);
                dialogProgress.setCancelable(false);
                dialogProgress.show();
            }
            
            @Override
            protected void onProgressUpdate(String... values)
            {
                super.onProgressUpdate(values);
                // publishProgress("error") from doInBackground is the only source of progress, and
                // it shows the error dialog on the UI thread.
                if(values[0].equals("error")) {
                    Samo_MainActivity.activity.showDialog(Fragment_Filter.DIALOG_ERROR);
                }
            }
            
            @Override
            protected Void doInBackground(Void... value)
            {
                try {
                    // The items are replaced first, so the fallback id comes from the new list:
                    // its first selected item, or index 0. The saved listState is restored only if
                    // its id exists in that list.
                    Samo_Data.STATE.setItems(Samo_Request.getState());
                    Samo_Data.STATE.setSelection(Samo_MainActivity.settings.getString("listState", Samo_Data.STATE.getSelectedId()));
                    Samo_Request.all();
                }catch (Exception e) {
                    // Any exception, including from Samo_Request.all after the states have already
                    // loaded, ends up here; onPostExecute still runs afterwards.
                    publishProgress("error");
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                // Rebuilds the state list from whatever STATE holds even after an error, then
                // re-enables OK and closes the dialog last.
                stateList.setEntries(Samo_Data.STATE.getArrayListByKey("name").toArray(new String[0]));
                stateList.setEntryValues(Samo_Data.STATE.getArrayListByKey("id").toArray(new String[0]));
                stateList.setValue(Samo_Data.STATE.getSelectedId());
                stateList.setSummary(stateList.getEntry());
                Fragment_Filter.setFilter();
                Fragment_Filter.btnOK.setEnabled(true);
                dialogProgress.dismiss();
            }
            
        }

    }
}
