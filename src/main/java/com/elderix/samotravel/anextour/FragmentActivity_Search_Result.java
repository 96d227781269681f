/*
 * Runs a tour price search in the background and shows its outcome as a full-screen fragment,
 * unless the screen is large and in landscape, in which case the activity closes at once. Intent
 * extras pick the first fragment: "progress" shows a progress fragment and starts the StartSearch
 * task, while "result" and "noresult" show a finished outcome directly. The task sits in a static
 * field, is handed across configuration changes through the retained non-configuration instance,
 * and is relinked to whichever activity is current. The task reads and writes the shared Samo_Data
 * state and re-enables Fragment_Filter's OK button when it ends.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FragmentActivity_Search_Result extends FragmentActivity {
	Fragment fragment = null;
	final String TAG = "FragmentActivity SearchResult";
	/**
	 * Static, so one running search is shared by every instance of this activity; each instance
	 * links itself to it.
	 */
	public static StartSearch task;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "activity searchresult started");
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& isLarge()) {
			Log.d(TAG, "finish");
			finish();

		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				getActionBar().setDisplayHomeAsUpEnabled(true);
			Log.d(TAG, "no landscape");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				getActionBar().setTitle(" ");
			// Non-null only when the activity is being recreated after a configuration change, and
			// then it is the task from onRetainCustomNonConfigurationInstance.
			task = (StartSearch) getLastCustomNonConfigurationInstance();
			if (task == null) {
				task = new StartSearch();
				Log.d(TAG, "savedInstance = " + savedInstanceState);
				if (getIntent().getBooleanExtra("progress", false)) {
					fragment = new Fragment_Progress();
					// Linked before execution starts, so onPostExecute has an activity to put its
					// fragment into.
					task.link(this);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						// From Honeycomb on, plain execute() runs tasks one after another, so the
						// thread pool lets this search run alongside other AsyncTasks.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								(Void) null);
					} else
						task.execute();
				} else if (getIntent().getBooleanExtra("result", false)) {

					fragment = new Fragment_Search_Result();
				} else if (getIntent().getBooleanExtra("noresult", false)) {

					fragment = new Fragment_noResult();
				}

				getSupportFragmentManager().beginTransaction()
						.replace(android.R.id.content, fragment).commit();
			} else {
				// Reuses the running or finished task; link delivers a result that arrived while
				// no activity was linked.
				task.link(this);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// While the configuration changes, a finishing search marks itself pending instead of
		// touching this activity; onResume links it again.
		task.activity = null;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Only "home" returns true directly; the other items start an activity and then fall
		// through to the superclass result.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.myClaims:
			intent = new Intent(this, Activity_MyClaims.class);
			startActivity(intent);
			break;
		case R.id.myTourists:
			intent = new Intent(this, Activity_MyTourists.class);
			startActivity(intent);
			break;

		case R.id.settings:

			intent = new Intent(this, PrefActivity.class);
			startActivity(intent);
			break;
		default:

			// Any item not matched above opens the contract screen in "instruction" mode.
			intent = new Intent(this, Activity_Contract.class);
			intent.putExtra("action", "instruction");
			if (intent != null) {
				startActivity(intent);

			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Relinking here also flushes a result that came in while the task was unlinked.
		if (task != null) {
			task.link(this);
		}
	}

	@Override
	public void onBackPressed() {
		Fragment_Filter.btnOK.setEnabled(true);
		// With cancel(false) the background request may finish, but onPostExecute is then not
		// called, so the filter button is re-enabled here instead.
		task.cancel(false);
		super.onBackPressed();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Drops the reference to the old activity before the task passes to the new instance.
		task.unlink();
		return task;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (task != null) {
			task.unlink();
		} else {
			task = new StartSearch();
		}

		super.onSaveInstanceState(outState);
	}

	boolean isLarge() {
		// Masks the size bits of screenLayout; large and xlarge screens both pass the >= test.
		return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	static class StartSearch extends AsyncTask<Void, Void, Void> {

		FragmentActivity activity;
		/**
		 * True only when the widened retry in findPrices found prices, which then triggers the
		 * toast.
		 */
		boolean showToast = false;
		// The search ended while no activity was linked; the next link shows its result.
		boolean pending;

		@Override
		protected Void doInBackground(Void... params) {
			try {

				Samo_Request.price();

				// Zero pages and zero prices after the first request mean nothing was found, so
				// one retry is made with wider parameters.
				if (Samo_Data.PAGES_COUNT == 0 && Samo_Data.PRICES.size() == 0) {
					showToast = findPrices();
				}
			} catch (Exception e) {
				// Any failure is reported through publishProgress so that onProgressUpdate can
				// close the screen and show the error dialog on the UI thread.
				publishProgress();

			}

			return null;
		}

		// Repeats the search with one night more on each side and a week
		// more on each side of the check-in range.
		boolean findPrices() {
			boolean found = false;

			Map<String, String> params = new HashMap<String, String>();
			Samo_Request.setPriceRequestDefaultParams(params);
			// Example: nights 3 to 7 becomes NIGHTS_FROM 2, NIGHTS_TILL 8; nights_from 1 stays 1
			// and is never lowered to 0.
			params.put(
					"NIGHTS_FROM",
					String.valueOf(Samo_Data.nights_from > 1 ? Samo_Data.nights_from - 1
							: 1));
			params.put("NIGHTS_TILL", String.valueOf(Samo_Data.nights_to + 1));
			Calendar datebeg = Samo_Request.getDateBeg();
			datebeg.add(Calendar.DAY_OF_YEAR, -7);

			Calendar dateend = Samo_Request.getDateEnd();
			dateend.add(Calendar.DAY_OF_YEAR, 7);

			params.put("CHECKIN_BEG", Samo_Encoding.yMd(datebeg));
			params.put("CHECKIN_END", Samo_Encoding.yMd(dateend));

			JSONObject response = Samo_Request.getPrices(params);
			ArrayList<Map<String, Object>> prices = Samo_JSONConverter
					.convert(response.optJSONArray("PRICES"));
			if (prices.size() > 0) {
				// On success the widened nights and dates are written back to Samo_Data, so the
				// stored filter matches the results shown.
				Samo_Data.PRICES.addAll(prices);
				Samo_Data.PAGE = response.optInt("PAGE");
				Samo_Data.PAGES_COUNT = response.optInt("PAGES_COUNT");
				if (Samo_Data.nights_from > 1)
					Samo_Data.nights_from--;
				Samo_Data.nights_to++;
				Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(datebeg));
				Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(dateend));

				found = true;
			}

			return found;
		}

		public void link(FragmentActivity activity) {

			this.activity = activity;
			// Delivers a deferred result only once, and only to a non-null activity.
			if (pending && activity != null) {
				pending = false;
				onPostExecute(null);
			}
		}

		public void unlink() {
			activity = null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activity == null) {
				// Deferred until link is called with an activity.
				pending = true;
				return;
			}
			Fragment fragment = null;

			// With pages, results are shown. With no pages and withDetails, the no-result fragment
			// goes straight into the filter's frame. Otherwise the no-result fragment fills this
			// activity.
			if (Samo_Data.PAGES_COUNT > 0) {
				fragment = new Fragment_Search_Result();
			} else if (Samo_MainActivity.withDetails) {
				Fragment frag_noResult = new Fragment_noResult();
				FragmentTransaction ft = Fragment_Filter.fragment
						.getFragmentManager().beginTransaction();
				ft.replace(R.id.frame_search, frag_noResult);
				ft.commit();
			} else
				fragment = new Fragment_noResult();

			if (Samo_MainActivity.withDetails) {
				// In detail mode fragment is non-null only when results exist; a fresh results
				// fragment is put into frame_search and fragment itself is left unused.
				if (fragment != null) {
					Fragment frag = new Fragment_Search_Result();
					FragmentTransaction ft = Fragment_Filter.fragment
							.getFragmentManager().beginTransaction();
					ft.replace(R.id.frame_search, frag);
					ft.commit();
				}
			} else
				activity.getSupportFragmentManager().beginTransaction()
						.replace(android.R.id.content, fragment).commit();
			if (showToast) {
				// Refreshes the filter so it shows the widened parameters, then explains the
				// widening in a long toast.
				Fragment_Filter.setFilter();

				Toast.makeText(
						activity,
						"По вашему запросу результатов не найдено, параметры поиска автоматически расширены.",
						Toast.LENGTH_LONG).show();
			}

			Fragment_Filter.btnOK.setEnabled(true);

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Closes the progress screen if one is linked; the error dialog is shown on the main
			// activity either way.
			if (activity != null)
				activity.finish();
			Samo_MainActivity.activity.showDialog(Fragment_Filter.DIALOG_ERROR);
		}

	}

}
