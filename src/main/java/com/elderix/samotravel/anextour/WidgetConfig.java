/*
 * Configures one home-screen widget: it reads the widget ID from the launching intent and offers
 * spinners for departure town and destination, a date-range radio group and two night-count
 * pickers, each restored from the widget_pref preferences. Data loads in a chain: LoadTownTask
 * fetches towns in the background and, on success, starts LoadStateTask for the selected town, and
 * choosing another town reruns LoadStateTask. Spinner and radio choices are written to preferences
 * as soon as they change, but night counts are saved only when OK is pressed, which also redraws
 * the widget and returns RESULT_OK. Leaving any other way keeps the RESULT_CANCELED set at
 * startup.
 */
package com.elderix.samotravel.anextour;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WidgetConfig extends FragmentActivity implements
		AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Values stored under pref_days_range by onCheckedChanged and read back by onCreate and
	 * by Widget when it loads.
	 */
	public static final int pref_next_week = 0;
	public static final int pref_next_month = 1;
	public static final int pref_select_days = 2;

	/**
	 * Preferences file shared with Widget and WidgetConfig_Select_Days.
	 */
	public static final String WIDGET_PREF = "widget_pref";

	/**
	 * Each key is a prefix joined to the widget ID, so for widget 7 this becomes "pref_town_id7"
	 * and several widgets keep separate settings in one file.
	 */
	public static final String pref_town_id = "pref_town_id";
	public static final String pref_state_id = "pref_state_id";
	public static final String pref_days_range = "pref_days_range";
	public static final String pref_date_beg = "pref_date_beg";
	public static final String pref_date_end = "pref_date_end";
	public static final String pref_nights_from = "pref_nights_from";
	public static final String pref_nights_to = "pref_nights_to";

	Spinner spTownFrom;
	Spinner spState;
	ArrayAdapter<String> adapTownFrom;
	ArrayAdapter<String> adapState;
	
	NumberPicker npNightFrom;
	NumberPicker npNightTo;

	/**
	 * Lists with a current selection; the spinners show their "name" column, so spinner positions
	 * map directly onto list positions.
	 */
	Samo_ArrayList town_from;
	Samo_ArrayList state;

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent has no extras or no ID.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Carries the widget ID back to the host; built in onCreate and reused by onClick with
	 * RESULT_OK.
	 */
	Intent resultValue;
	SharedPreferences sp;
	WidgetConfig_Select_Days fragmentSelectDays;
	
	public ProgressDialog dialogProgress;
	public Dialog errorDialog;
	
	/**
	 * Builds a new modal dialog on each call and keeps it in dialogProgress so the load tasks can
	 * check and dismiss it.
	 */
	public void showProgressDialog() {
		dialogProgress = new ProgressDialog(this);
		dialogProgress.setMessage(getString(R.string.wait));
		dialogProgress.setIndeterminate(true);
		dialogProgress.setCancelable(false);
		dialogProgress.show();
	}
	
	/**
	 * Uses Samo_Data.error when it is non-empty, else a generic no-connection message, and OK
	 * closes the activity. Resetting Samo_Connect.errCode to -1, the value
	 * LoadTownTask.onPostExecute treats as success, keeps this failure from deciding a later load.
	 */
	public void showErrorDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Ошибка подключения");
		String error = "Нет соединения с интернетом.";
		if ((Samo_Data.error != null) && (Samo_Data.error.length() > 0))
			error = Samo_Data.error;
		adb.setMessage(error);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		Samo_Connect.errCode = -1;
		errorDialog = adb.create();
		errorDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

		// завершаем активити, если нет ID
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();

		// формируем результат и сразу ставим его
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Setting RESULT_CANCELED first means that if the activity closes before OK, the host is
		// told configuration was cancelled and does not add the widget.
		setResult(RESULT_CANCELED, resultValue);

		setContentView(R.layout.widget_config);

		sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);

		town_from = new Samo_ArrayList();
		state = new Samo_ArrayList();
		
		spTownFrom = (Spinner) findViewById(R.id.spTownFrom);
		spTownFrom.setOnItemSelectedListener(this);
		
		spState = (Spinner) findViewById(R.id.spState);
		spState.setOnItemSelectedListener(this);

		fragmentSelectDays = new WidgetConfig_Select_Days();
		Bundle args = new Bundle();
		args.putInt("widgetId", widgetID);
		fragmentSelectDays.setArguments(args);

		// The listener is attached before the saved range is restored, so checking a button below
		// fires onCheckedChanged, which stores the same value and shows or hides the days fragment
		// to match. An unknown stored value leaves no button checked.
		RadioGroup rg = (RadioGroup) findViewById(R.id.rgSelectDays);
		rg.setOnCheckedChangeListener(this);

		switch (sp.getInt(pref_days_range + widgetID, pref_next_week)) {
		case pref_next_week:
			((RadioButton) findViewById(R.id.rbNextWeek)).setChecked(true);
			break;
		case pref_next_month:
			((RadioButton) findViewById(R.id.rbNextMonth)).setChecked(true);
			break;
		case pref_select_days:
			((RadioButton) findViewById(R.id.rbSelectDays)).setChecked(true);
			break;
		}
		
		npNightFrom = (NumberPicker) findViewById(R.id.npFrom);
		npNightTo = (NumberPicker) findViewById(R.id.npTo);

		// The range comes from Samo_Data.nightsMin and nightsMax, and 3 and 14 nights are the
		// defaults for a widget with nothing saved.
		npNightFrom.setMaxValue(Samo_Data.nightsMax);
		npNightFrom.setMinValue(Samo_Data.nightsMin);
		npNightFrom.setValue(sp.getInt(pref_nights_from + widgetID, 3));
		
		npNightTo.setMaxValue(Samo_Data.nightsMax);
		npNightTo.setMinValue(Samo_Data.nightsMin);
		npNightTo.setValue(sp.getInt(pref_nights_to + widgetID, 14));
		
		// The two listeners keep from no greater than to: with from 3 and to 14, raising from to
		// 16 also sets to 16, and lowering to to 2 also sets from to 2.
		npNightFrom.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal > npNightTo.getValue())
					npNightTo.setValue(newVal);
			}
		});
		
		npNightTo.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal < npNightFrom.getValue())
					npNightFrom.setValue(newVal);				
			}
		});
				
		// Blocking focus on the pickers' inner text fields keeps them from taking focus and
		// opening the soft keyboard.
		npNightTo.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		npNightFrom.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		((Button)findViewById(R.id.btnWidgetOk)).setOnClickListener(this);
				
		LoadTownTask task = new LoadTownTask();
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
		// named to let this task run in parallel; the same choice is made wherever a task starts.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[1]);
		else
			task.execute();
	}
	
	/**
	 * Shows progress, logs in if needed and fetches the towns; on success it restores the saved
	 * town and fills the spinner, then hands over to LoadStateTask, which dismisses the progress
	 * dialog.
	 */
	class LoadTownTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		
		@Override
		protected Void doInBackground(Void... params) {			
			
			// Logs in only when there is no session ID yet.
			if (Samo_Data.SID.isEmpty())
				Samo_Connect.login(Samo_Data.login, Samo_Data.pass);
			
			// Cleared before the fetch, so a failed fetch leaves an empty list.
			town_from.clear();
			
			// A failure is left to onPostExecute, which shows the error dialog once.
			try {
				town_from.setItems(Samo_Request.getTownFrom());
			} catch (Exception e) {
				// Any value that is not negative is treated as failure in onPostExecute.
				Samo_Connect.errCode = 5;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			showErrorDialog();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (Samo_Connect.errCode < 0) {
				
				// Restores the saved town ID, defaulting to "1", before the adapter is built so
				// the spinner can start on it.
				town_from.setSelection(sp.getString(pref_town_id + widgetID, "1"));
				adapTownFrom = new ArrayAdapter<String>(getApplicationContext(),
						R.layout.item_simple_spinner,
						town_from.getArrayListByKey("name"));
				spTownFrom.setAdapter(adapTownFrom);
				spTownFrom.setSelection(town_from.getSelectedPosition());
				
				LoadStateTask task = new LoadStateTask();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[1]);
				else
					task.execute();
				
			} else {
				// The progress dialog is closed before the error dialog replaces it.
				if(dialogProgress != null) {
					if (dialogProgress.isShowing())
						dialogProgress.dismiss();
				}
				showErrorDialog();
			}			
		}		
	}
	
	/**
	 * Builds the destination list with an "any" entry first (id "-1"), followed by the states for
	 * the selected town, and restores the saved destination, which defaults to that "any" entry.
	 */
	class LoadStateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When chained from LoadTownTask the dialog is still showing and is left alone; after
			// a later town change it has been dismissed and is shown again.
			if(dialogProgress != null) {
				if (!dialogProgress.isShowing())
					showProgressDialog();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {	
		
			Map<String, Object> anyItemMap = new HashMap<String, Object>();
			anyItemMap.put("name", getString(R.string.any_item_women));
			anyItemMap.put("selected", "1");
			anyItemMap.put("id", "-1");
			ArrayList<Map<String, Object>> tmp = new ArrayList<Map<String, Object>>();
			tmp.add(anyItemMap);
			tmp.addAll(Samo_Request.getState(town_from.getSelectedId()));
			
			state.setItems(tmp);
			
			state.setSelection(sp.getString(pref_state_id + widgetID, "-1"));
			
			// A positive errCode after the request shows the error dialog via publishProgress, the
			// route from this background thread to the UI thread; onPostExecute still fills the
			// spinner with the list built, at least the "any" entry.
			if (Samo_Connect.errCode > 0)
				publishProgress((Void)null);

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			showErrorDialog();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Log.d("widget_config", state.toString());
			
			// Rebuilt on every run, so the spinner always shows the latest town's destinations.
			adapState = new ArrayAdapter<String>(getApplicationContext(),
					R.layout.item_simple_spinner,
					state.getArrayListByKey("name"));
			spState.setAdapter(adapState);
			spState.setSelection(state.getSelectedPosition());
			
			if(dialogProgress != null) {
				if (dialogProgress.isShowing())
					dialogProgress.dismiss();
			}
		}		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		switch (parent.getId()) {
		case R.id.spTownFrom:
			// Setting the adapter also reports the town LoadTownTask selected, whose states it is
			// already loading; a second load alongside it would write the same state list.
			if (position == town_from.getSelectedPosition())
				break;
			town_from.setSelection(position);
			sp.edit()
					.putString(pref_town_id + widgetID,
							town_from.getSelectedId()).commit();
			
			
			LoadStateTask task = new LoadStateTask();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[1]);
			else
				task.execute();
			
			break;
		case R.id.spState:
			// The destination choice is saved at once, unlike the night counts.
			state.setSelection(position);
			sp.edit()
					.putString(pref_state_id + widgetID,
							state.getSelectedId()).commit();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Each check change builds one transaction: the fixed ranges hide the days fragment, while
		// "select days" adds it to flSelectDays on first use and then shows it; the isAdded check
		// stops a second add.
		FragmentTransaction fTrans = getSupportFragmentManager()
				.beginTransaction();

		switch (checkedId) {
		case R.id.rbNextWeek:
			sp.edit().putInt(pref_days_range + widgetID, pref_next_week).commit();
			fTrans.hide(fragmentSelectDays);
			fTrans.commit();
			break;
		case R.id.rbNextMonth:
			sp.edit().putInt(pref_days_range + widgetID, pref_next_month).commit();
			fTrans.hide(fragmentSelectDays);
			fTrans.commit();
			break;
		case R.id.rbSelectDays:
			sp.edit().putInt(pref_days_range + widgetID, pref_select_days).commit();
			if (!fragmentSelectDays.isAdded())
				fTrans.add(R.id.flSelectDays, fragmentSelectDays);
			fTrans.show(fragmentSelectDays);
			fTrans.commit();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnWidgetOk) {
			// Night counts are saved before Widget.updateWidget, which reads them from sp to
			// redraw the widget; only then is RESULT_OK returned.
			sp.edit().putInt(pref_nights_from + widgetID, npNightFrom.getValue()).commit();
			sp.edit().putInt(pref_nights_to + widgetID, npNightTo.getValue()).commit();
			Widget.updateWidget(this, AppWidgetManager.getInstance(this), sp, widgetID);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}

}
