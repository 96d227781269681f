/*
 * Shows one claim read from the local SQLite claims table, picked by the "guid" intent extra, and
 * parses its jsonClaim and agent columns into nested maps that fill the dates, status, debt,
 * buyer, tourists, hotels, flights and services views. A retained UpdateClaim task fetches a fresh
 * copy by claim number, writes it back into the same table and redraws through showClaim.
 * GetPayUrl asks for a payment URL and opens it in a viewer. The two tasks and the error dialog
 * share the static Samo_Connect.errCode and Samo_Data.error to decide success or failure. The
 * UpdateClaim is unlinked when the activity is torn down for a configuration change and relinked
 * to the new instance in onCreate.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ClaimsDetails extends FragmentActivity {
	/**
	 * The one UpdateClaim this screen drives; it crosses a configuration change through the
	 * non-configuration instance, so it must be relinked before any of its callbacks run.
	 */
	UpdateClaim task;
	/**
	 * Self reference so anonymous click listeners can pass this activity to a task's link().
	 */
	Activity_ClaimsDetails activity;
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws, so
		// this has to stay ahead of that call.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.cacheOnDisc().build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		activity = this;
		// Returns the task handed back by the previous instance's
		// onRetainCustomNonConfigurationInstance, or null on a first launch.
		task = (UpdateClaim) getLastCustomNonConfigurationInstance();
		setContentView(R.layout.fragment_claimsdetails);
		setProgressBarIndeterminateVisibility(false);
		// A retained task is reused only when there is saved state; otherwise a new, never-started
		// task is made.
		if (savedInstanceState == null || task == null) {
			task = new UpdateClaim();
		}
		// Relinking lets a fetch still running from the previous instance update this instance's
		// views and dialogs.
		task.link(this);
		// Renders only from the local database; no network request starts until Reload or the
		// error dialog's retry.
		showClaim();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches the outgoing instance before the task is handed over; the next onCreate links
		// the same object to the new instance.
		task.unLink();
		return task;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Detaches the task only when this activity is being recreated (the next instance relinks
		// it); a running task still reports to it after Home or a switch to another app.
		if (isChangingConfigurations())
			task.unLink();
		super.onSaveInstanceState(outState);
	}

	private static final String TAG = "Activity_ClaimsDetails";

	/**
	 * Parsed jsonClaim column; most sections (provider, buyer, peoples, hotels, transports,
	 * services, moneys) are lists whose first element carries the data.
	 */
	Map<String, Object> claimDocument;

	/**
	 * The row's "number" column, passed as the only parameter to both UpdateClaim and GetPayUrl.
	 */
	String claimNumber;

	static final int DIALOG_ERROR = 35;
	// progress bar when refreshing claim
	public ProgressDialog dialogProgress;

	// images

	ImageLoader imageLoader;
	DisplayImageOptions options;

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		Dialog dialog;
		switch (id) {
		case DIALOG_ERROR:
			setProgressBarIndeterminateVisibility(false);
			adb.setTitle("Error!");
			// An empty value, null, or the literal text "null" all fall back to a generic
			// connection message.
			if (Samo_Data.error == null || Samo_Data.error.length() == 0
					|| Samo_Data.error.equals("null"))
				Samo_Data.error = "Connection error";
			adb.setMessage("Error: " + Samo_Data.error);
			adb.setPositiveButton("Try to relogin to server",
					new DialogInterface.OnClickListener() {
						@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int which) {
							// A new task is built for every retry because an AsyncTask instance
							// can execute only once; from Honeycomb on, the thread pool executor
							// keeps it from waiting behind other tasks on the default serial
							// executor.
							task = new UpdateClaim();
							task.link(activity);
							if (task != null
									&& !task.getStatus().equals(
											AsyncTask.Status.RUNNING)) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									task.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											claimNumber);
								else
									task.execute(claimNumber);
							}

						}

					});
			adb.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel gives up on the screen entirely instead of showing the stale
							// claim.
							dismissDialog(DIALOG_ERROR);
							finish();
						}

					});
			dialog = adb.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Null when the launching intent carries no "guid" extra.
	 */
	public String getGuid() {
		return getIntent().getStringExtra("guid");
	}

	public void showClaim() {
		SQLiteDatabase db = new Samo_DB(this).getReadableDatabase();
		// Without a guid there is no row to load, so the screen stays unfilled.
		if (getGuid() == null || getGuid().length() <= 0)
			return;
		// The query also matches rows with a null guid, and only the first row of the result is
		// read.
		Cursor cursor = db.rawQuery(
				"SELECT DISTINCT * FROM claims WHERE guid = ? or guid is null",
				new String[] { getGuid() });
		cursor.moveToFirst();

		Map<String, Object> agent = new HashMap<String, Object>();
		try {
			Log.d("agent", "json " + cursor.getString(cursor.getColumnIndex("agent")));
			// Any failure reading or parsing the agent JSON is printed and leaves the map empty,
			// which skips the agent contact block below.
			agent.putAll(Samo_JSONConverter.convert(new JSONObject(cursor.getString(cursor
					.getColumnIndex("agent")))));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			// On a JSON error claimDocument keeps whatever it held before, which is null on the
			// first load.
			claimDocument = Samo_JSONConverter.convert(new JSONObject(cursor.getString(cursor
					.getColumnIndex("jsonClaim"))));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// tvStatus is filled at the end of this method, so the operator logo is looked up and
		// loaded only on the first render, not on redraws after a refresh.
		if (((TextView) findViewById(R.id.tvStatus)).getText().length() == 0)
			for (int i = 0; i < Samo_Data.operatorList.size(); i++) {
				// The logo comes from the operatorList entry whose guid equals the first
				// provider's guid.
				if (((ArrayList<Map<String, Object>>) claimDocument
						.get("provider")).get(0).get("guid").equals(
						Samo_Data.operatorList.get(i).get("guid"))) {
					imageLoader.displayImage(Samo_Data.operatorList.get(i)
							.get("logoImage").toString(),
							(ImageView) findViewById(R.id.ivOperatorLogo),
							options);
				}
			}

		claimNumber = cursor.getString(cursor.getColumnIndex("number"));

		((Button) findViewById(R.id.btnReload))
				.setOnClickListener(new View.OnClickListener() {

					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						// Same refetch path as the error dialog's retry button.
						task = new UpdateClaim();
						task.link(activity);
						if (task != null
								&& !task.getStatus().equals(
										AsyncTask.Status.RUNNING)) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								task.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										claimNumber);
							else
								task.execute(claimNumber);
						}
					}
				});

		// Claims with a providerNumber get a working Pay button and hide the agent label; the
		// others hide Pay and show the agent's name, phone, address and email on four lines.
		if (claimDocument.containsKey("providerNumber")) {
			((Button) findViewById(R.id.btnPay))
					.setOnClickListener(new View.OnClickListener() {
						@SuppressLint("NewApi")
						@Override
						public void onClick(View v) {
							// A local task, not retained across configuration changes and not
							// stored in the task field.
							GetPayUrl task = new GetPayUrl();
							task.link(activity);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								task.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										claimNumber);
							else
								task.execute(claimNumber);
						}
					});
			findViewById(R.id.tvPayDates).setVisibility(View.GONE);
			findViewById(R.id.tvAgentConst).setVisibility(View.GONE);
		} else {
			Log.d("agent", agent.toString());
			if (agent != null && agent.containsKey("name"))
				((TextView) findViewById(R.id.tvAgent))
						.setText(agent.get("name") + "\n" + agent.get("phone")
								+ "\n" + agent.get("address") + "\n"
								+ agent.get("email"));
			findViewById(R.id.tvPayDates).setVisibility(View.GONE);
			((Button) findViewById(R.id.btnPay)).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.tvtourdates)).setText(Samo_Encoding
				.dMy(claimDocument.get("datebeg").toString())
				+ " - "
				+ Samo_Encoding.dMy(claimDocument.get("dateend").toString()));
		// Without providerNumber, get() returns null and toString() throws NullPointerException,
		// so the booking line falls back to the claim's own number.
		try {
			((TextView) findViewById(R.id.tvClaimBron)).setText(getResources()
					.getString(R.string.bron_claim,
							claimDocument.get("providerNumber").toString()));
		} catch (NullPointerException e) {
			Log.e(TAG, "заявка в агентстве");
			((TextView) findViewById(R.id.tvClaimBron)).setText(getResources()
					.getString(R.string.bron_claim,
							claimDocument.get("number").toString()));
		}
		((TextView) findViewById(R.id.tvtouroperator)).setText(((ArrayList<Map<String, Object>>) claimDocument
				.get("provider")).get(0).get("name").toString());
		// For example tour "A" with program "B" shows "A [B]"; any exception leaves the tour text
		// as it was.
		String programSuffix = "";
		try {
			if (claimDocument.containsKey("program"))
				programSuffix = " [" + claimDocument.get("program") + "]";
			((TextView) findViewById(R.id.tvtourinfo))
					.setText(claimDocument.get("tour").toString() + programSuffix);
		} catch (Exception e) {
		}
		// Number of nights between datebeg and dateend; the text set above on tvtourdates is
		// replaced below by a form that includes this count.
		int i = Samo_Encoding.getDiffInDays(
				Samo_Encoding.strtoCalendar(Samo_Encoding.dMy(claimDocument
						.get("datebeg").toString())),
				Samo_Encoding.strtoCalendar(Samo_Encoding.dMy(claimDocument
						.get("dateend").toString())));

		// Chooses the plural form: last digit 1 except 11 gives night1 (1, 21, 31); last digit 2
		// to 4 outside 10 to 20 gives night2 (2, 3, 24); all others give night5 (5, 11, 12, 14,
		// 20).
		if (i % 10 == 1 && i != 11) {
			((TextView) findViewById(R.id.tvtourdates)).setText(getString(
					R.string.from_to_night1,
					Samo_Encoding.dMy(claimDocument.get("datebeg").toString()),
					Samo_Encoding.dMy(claimDocument.get("dateend").toString()),
					i));
		} else if ((i % 10 >= 2) && ((i % 10 <= 4)) && (i < 10 || i > 20)) {
			((TextView) findViewById(R.id.tvtourdates)).setText(getString(
					R.string.from_to_night2,
					Samo_Encoding.dMy(claimDocument.get("datebeg").toString()),
					Samo_Encoding.dMy(claimDocument.get("dateend").toString()),
					i));
		} else {
			((TextView) findViewById(R.id.tvtourdates)).setText(getString(
					R.string.from_to_night5,
					Samo_Encoding.dMy(claimDocument.get("datebeg").toString()),
					Samo_Encoding.dMy(claimDocument.get("dateend").toString()),
					i));
		}
		((TextView) findViewById(R.id.tvStatus))
				.setText(Samo_Data.status.get(cursor.getString(cursor
						.getColumnIndex("status")))
						+ " "
						+ Samo_Data.status.get(cursor.getString(cursor
								.getColumnIndex("payStatus"))));

		// When getMoney throws NullPointerException, the debt is built by hand from the first
		// moneys entry's money list.
		try {
			((TextView) findViewById(R.id.tvPay))
					.setText(Samo_Data.getMoney(
							(ArrayList<Map<String, Object>>) claimDocument.get("moneys"),
							"debt"));
		} catch (NullPointerException e) {

			@SuppressWarnings("unchecked")
			ArrayList<Map<String, Object>> money = new ArrayList<Map<String, Object>>();
			money.addAll((Collection<? extends Map<String, Object>>) ((ArrayList<Map<String, Object>>) claimDocument
					.get("moneys")).get(0).get("money"));

			String rub = "";
			String claimCurrency = "";

			// Among entries with a debt, a ruble code sets the first part and an isClaimCurrency
			// flag sets the bracketed part, later matches overwriting earlier ones; {1000 RUB} and
			// {15 EUR, claim currency} give "1000 RUB (15 EUR)".
			for (int j = 0; j < money.size(); j++) {
				if (money.get(j).containsKey("debt")) {
					if (money.get(j).get("currency").toString().equals("РУБ")
							|| money.get(j).get("currency").toString()
									.equals("RUB")
							|| money.get(j).get("currency").toString()
									.equals("RU"))
						rub = money.get(j).get("debt") + " "
								+ money.get(j).get("currency");
					if (Boolean.valueOf(money.get(j).get("isClaimCurrency")
							.toString()))
						claimCurrency = "("
								+ money.get(j).get("debt")
								+ " "
								+ money.get(j).get("currency") + ")";
				}
			}
			((TextView) findViewById(R.id.tvPay)).setText(rub + " "
					+ claimCurrency);
		}

		// Uses lname when it is present, non-empty and not the literal "null"; otherwise the
		// buyer's name.
		String buyerName= "";
		if (((ArrayList<Map<String, Object>>) claimDocument
				.get("buyer")).get(0).containsKey("lname")&& ((ArrayList<Map<String, Object>>) claimDocument
						.get("buyer")).get(0).get("lname").toString().length() > 0){
			if (((ArrayList<Map<String, Object>>) claimDocument
					.get("buyer")).get(0).get("lname").toString().equals("null")){
				buyerName = ((ArrayList<Map<String, Object>>) claimDocument
						.get("buyer")).get(0).get("name").toString();
			} else {
				buyerName = ((ArrayList<Map<String, Object>>) claimDocument
						.get("buyer")).get(0).get("lname").toString();
			}
		} else {
			buyerName = ((ArrayList<Map<String, Object>>) claimDocument
					.get("buyer")).get(0).get("name").toString();
		}
		
		((TextView) findViewById(R.id.tvBuyer))
				.setText(getResources().getString(R.string.fio)
						+ " "
						+ buyerName + "\n"
						+ getResources().getString(R.string.tel)
						+ " "
						+ ((ArrayList<Map<String, Object>>) claimDocument
								.get("buyer")).get(0).get("phone")
						+ "\n"
						+ getResources().getString(R.string.email)
						+ " "
						+ ((ArrayList<Map<String, Object>>) claimDocument
								.get("buyer")).get(0).get("email"));

		((LinearLayout) findViewById(R.id.llTourists)).removeAllViews();
		// One row per entry in the first peoples element's people list; the nights counter i is
		// reused as the index.
		for (i = 0; i < ((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) claimDocument
				.get("peoples")).get(0).get("people")).size(); i++) {
			View v = getLayoutInflater().inflate(R.layout.item_tourists, null);
			((TextView) v.findViewById(R.id.tvName)).setText(Samo_Data
					.getTourist(claimDocument, i, "lname"));

			((TextView) v.findViewById(R.id.tvBorn)).setText(Samo_Encoding
					.dMy(Samo_Data.getTourist(claimDocument, i, "born")));

			// The document line appears only when pserie is non-empty; a layout with tvDocum1
			// splits it into two lines, otherwise everything goes into tvDocum.
			if (!Samo_Data.getTourist(claimDocument, i, "pserie").equals("")) {
				if (v.findViewById(R.id.tvDocum1) != null) {
					((TextView) v.findViewById(R.id.tvDocum1)).setText("№"
							+ Samo_Data.getTourist(claimDocument, i, "pserie")
							+ " "
							+ Samo_Data.getTourist(claimDocument, i, "pnumber")
							+ " "
							+ getResources().getString(R.string.till)
							+ " "
							+ Samo_Encoding.dMy(Samo_Data.getTourist(
									claimDocument, i, "pexpire")));
					((TextView) v.findViewById(R.id.tvDocum2))
							.setText(Samo_Data.getTourist(claimDocument, i,
									"pgivenorg")
									+ " "
									+ Samo_Data.getTourist(claimDocument, i,
											"pgivencode"));
				} else
					((TextView) v.findViewById(R.id.tvDocum)).setText("№"
							+ Samo_Data.getTourist(claimDocument, i, "pserie")
							+ " "
							+ Samo_Data.getTourist(claimDocument, i, "pnumber")
							+ " "
							+ getResources().getString(R.string.till)
							+ " "
							+ Samo_Encoding.dMy(Samo_Data.getTourist(
									claimDocument, i, "pexpire"))
							+ " "
							+ Samo_Data.getTourist(claimDocument, i, "pgivenorg")
							+ " "
							+ Samo_Data.getTourist(claimDocument, i, "pgivencode"));
			}
			// Rows without an lname are built but not added, and if none is added the whole
			// tourists form is hidden.
			if (Samo_Data.getTourist(claimDocument, i, "lname").length() > 0)
				((LinearLayout) findViewById(R.id.llTourists)).addView(v);
		}
		if (((LinearLayout) findViewById(R.id.llTourists)).getChildCount() == 0) {
			((LinearLayout) findViewById(R.id.llTouristsForm))
					.setVisibility(View.GONE);
		}

		// A missing or malformed hotels section throws, and the hotel table is hidden.
		try {
			((LinearLayout) findViewById(R.id.llAllHotels)).removeAllViews();
			for (Map<String, Object> h : (ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) claimDocument
					.get("hotels")).get(0).get("hotel")) {
				((LinearLayout) findViewById(R.id.llAllHotels))
						.addView(Hotel.fromHash(h).makeLayout(this));
			}
		} catch (Exception e) {
			findViewById(R.id.tlHotel).setVisibility(View.GONE);
		}

		// When Samo_Data.isIncoming is set the flights block is hidden; otherwise a missing
		// transports section leaves the list empty and adds no rows.
		if (Samo_Data.isIncoming)
			((LinearLayout) findViewById(R.id.llAllFlights))
					.setVisibility(View.GONE);
		else {
			((LinearLayout) findViewById(R.id.llFreights)).removeAllViews();
			ArrayList<Map<String, Object>> transports = new ArrayList<Map<String, Object>>();
			try {
				transports
						.addAll((ArrayList<? extends Map<String, Object>>) ((ArrayList<Map<String, Object>>) claimDocument
								.get("transports")).get(0).get("transport"));
			} catch (Exception e) {
			}

			for (i = 0; i < transports.size(); i++) {
				View v = getLayoutInflater().inflate(R.layout.item_two_tv, null);
				((TextView) v.findViewById(R.id.tvItemText)).setText(Samo_Data
						.getFullFlightName(transports.get(i)));
				((TextView) v.findViewById(R.id.tvItemDates))
						.setTextColor(Color.BLACK);
				((TextView) v.findViewById(R.id.tvItemDates))
						.setText(Samo_Encoding.dMy(transports.get(i)
								.get("datebeg").toString()));
				((LinearLayout) findViewById(R.id.llFreights)).addView(v);
			}

		}
		// An empty service list, or any exception while reading it, hides the services block.
		try {
			((LinearLayout) findViewById(R.id.llServices)).removeAllViews();
			if (((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) claimDocument
					.get("services")).get(0).get("service")).size() == 0) {
				findViewById(R.id.llAllServices).setVisibility(View.GONE);
			} else
				for (i = 0; i < ((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) claimDocument
						.get("services")).get(0).get("service")).size(); i++) {
					View v = getLayoutInflater().inflate(R.layout.item_two_tv,
							null);
					((TextView) v.findViewById(R.id.tvItemDates))
							.setTextColor(Color.BLACK);
					((TextView) v.findViewById(R.id.tvItemText))
							.setText(((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) claimDocument
									.get("services")).get(0).get("service"))
									.get(i).get("title").toString());
					v.findViewById(R.id.tvItemDates)
							.setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.llServices)).addView(v);
				}
		} catch (Exception e) {
			findViewById(R.id.llAllServices).setVisibility(View.GONE);
		}
		db.close();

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

	/**
	 * Inner (non-static) class, so startActivity in onPostExecute runs against the enclosing
	 * activity.
	 */
	class GetPayUrl extends AsyncTask<String, Void, String> {
		Activity activity;

		public void link(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			activity.setProgressBarIndeterminateVisibility(true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = null;
			try {
				// A thrown request leaves url null and triggers the error dialog through
				// onProgressUpdate; onPostExecute then sees the null result as a failure as well.
				url = Samo_Request.touristClaimDirectUrl(params[0]);
			} catch (Exception e) {
				publishProgress();
			}
			return url;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			activity.showDialog(DIALOG_ERROR);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			activity.setProgressBarIndeterminateVisibility(false);
			// A non-negative Samo_Connect.errCode, or no URL because the request threw, means the
			// request failed; otherwise the payment URL opens in a viewer.
			if (Samo_Connect.errCode >= 0 || result == null) {
				activity.showDialog(DIALOG_ERROR);
			} else {
				startActivity(new Intent("android.intent.action.VIEW", Uri
						.parse(result)));
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Static, so it reaches an activity only through the reference set by link().
	 */
	static class UpdateClaim extends AsyncTask<String, String, Void> {
		Activity_ClaimsDetails activity;
		Map<String, Object> claimDocument;
		String claim;

		public void link(Activity_ClaimsDetails activity) {
			this.activity = activity;
		}

		public void unLink() {
			activity = null;
		}

		@Override
		protected void onPreExecute() {
			activity.setProgressBarIndeterminateVisibility(true);
			// Stored on the activity so onProgressUpdate and onPostExecute can dismiss it;
			// setCancelable(false) blocks the back key while it shows.
			activity.dialogProgress = new ProgressDialog(activity);
			activity.dialogProgress.setMessage(activity
					.getString(R.string.wait));
			activity.dialogProgress.setIndeterminate(true);
			activity.dialogProgress.setCancelable(false);
			activity.dialogProgress.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... claim) {
			try {
				Log.d("claimNumber", claim[0]);
				// claim is set only after the fetch returns, so it stays null when the request
				// throws.
				claimDocument = Samo_Request.touristClaimInfo(claim[0]);
				Log.d("claimDocument", claimDocument.toString());
				this.claim = claim[0];
			} catch (Exception e) {
				publishProgress();
				// publishProgress is queued before cancel(false); once cancelled, onPostExecute is
				// skipped and the error is shown only by onProgressUpdate.
				if (Samo_Connect.errCode >= 0)
					cancel(false);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			activity.setProgressBarIndeterminateVisibility(false);
			if (activity.dialogProgress != null
					&& activity.dialogProgress.isShowing())
				activity.dialogProgress.dismiss();
			// With errCode set, the last stored claim is redrawn and the error dialog shown;
			// otherwise failure handling is left to onPostExecute.
			if (Samo_Connect.errCode >= 0) {
				activity.showClaim();
				activity.showDialog(DIALOG_ERROR);
			} else {
				super.onProgressUpdate(values);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("uodateClaims", "onPostExecute");
			activity.setProgressBarIndeterminateVisibility(false);
			if (activity.dialogProgress != null
					&& activity.dialogProgress.isShowing())
				activity.dialogProgress.dismiss();
			// claim stays null when the fetch threw, whatever errCode holds.
			if (Samo_Connect.errCode >= 0 || claim == null) {
				activity.showClaim();
				activity.showDialog(DIALOG_ERROR);
			} else {
				// store the refreshed claim in the database
				SQLiteDatabase db = new Samo_DB(activity).getReadableDatabase();
				ContentValues cv = new ContentValues();
				// Gson turns the map back into the JSON text that showClaim parses from the
				// jsonClaim column.
				cv.put("jsonClaim", new Gson().toJson(claimDocument));
				int updatedRows = db.update("claims", cv, "number = ?",
						new String[] { claim });
				db.close();
				activity.showClaim();
				Log.d("updateCliams", "claim = " + claim + " row updated " + updatedRows);
				super.onPostExecute(result);
			}
		}

	}

}
