/*
 * Lists the stored claims from the local claims table and refreshes their status from the server
 * in the background. Each row shows the operator logo, claim number, tour, dates, hotel, status
 * and last update. onActivityCreated opens a cursor on the table, binds it through
 * ClaimTitelsAdapter and, on first creation, hands the comma-joined guids to the static
 * UpdateClaims task. That task fetches statuses, writes them into the rows with matching numbers
 * and swaps a fresh cursor into this fragment's adapter. A tapped row's guid goes to the host
 * activity through the static listener set in onAttach.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ClaimsTitle extends ListFragment {
	final String TAG = "Fragment_ClaimsTitle";
	/**
	 * Static so a running refresh outlives this fragment instance; a recreated fragment relinks
	 * itself to it instead of starting a new one.
	 */
	static UpdateClaims Task;


	DisplayImageOptions options;

	ImageLoader imageLoader;
	public interface onItemClickListener {
		public void itemClick(String guid);
	}  
	/**
	 * Static, so it holds whichever activity attached most recently.
	 */
	static onItemClickListener listener;


	ClaimTitelsAdapter adapter;

	/**
	 * Public and static, it keeps the cursor opened in onActivityCreated; after a refresh,
	 * changeCursor closes it and the adapter moves to a newly queried cursor.
	 */
	public static Cursor cursor;

	/**
	 * Dialog id passed to showDialog on the host activity when a refresh reports an error.
	 */
	static final int DIALOG_ERROR = 35;



	int checked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_claimstitels, null);
	}
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		imageLoader = ImageLoader.getInstance();
		// The image view is cleared before each load, so a reused row does not show the previous
		// claim's logo while loading, and downloads are cached on disk.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheOnDisc().build();

		SQLiteDatabase db = new Samo_DB(getActivity()).getReadableDatabase();
		// Rows are read in _id order; onListItemClick reruns the same query and relies on that
		// order to map a list position to a row.
		cursor = db.rawQuery("SELECT DISTINCT * FROM claims ORDER BY _id", null);
		adapter = new ClaimTitelsAdapter(getActivity(), R.layout.claims_title_item, cursor, new String[] { "number" }, new int[] { R.id.tvClaimNumber });
		String list = "";
		getActivity().setProgressBarIndeterminateVisibility(false);

		// comma-separated guids of all stored claims
		if(cursor.getCount()>0){
			// Example: with three rows holding guids a, b and c, the loop appends "a," and "b,"
			// and stops on the last row, which the statement after the loop appends without a
			// comma, giving "a,b,c".
			cursor.moveToFirst();
			while(! cursor.isLast()){
				list = list+cursor.getString(cursor.getColumnIndex("guid")) + ",";
				cursor.moveToNext();
			}
			list = list+cursor.getString(cursor.getColumnIndex("guid"));
		}

		setListAdapter(adapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

		// Starts the refresh only on first creation and only when at least one claim is stored; on
		// a restore a running refresh is relinked to this fragment and the adapter is notified.
		if (savedInstanceState == null && list.length()>0) {

			Task = new UpdateClaims();
			Task.link(getActivity(), Fragment_ClaimsTitle.this);
			// From Honeycomb on, execute runs tasks one at a time on a single thread, so the pool
			// executor lets this refresh run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
			else
				Task.execute(list);
		}
		else {
			// Task is null when no refresh has been started in this process, for example when no
			// claims were stored.
			if (Task != null)
				Task.link(getActivity(), Fragment_ClaimsTitle.this);
			adapter.notifyDataSetChanged();
		}
		
		db.close();
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement onItemClickListener, or this cast throws
		// ClassCastException.
		listener = (onItemClickListener) activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("checked",checked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		SQLiteDatabase db = new Samo_DB(getActivity()).getReadableDatabase();
		Cursor cursor  = db.rawQuery("SELECT DISTINCT * FROM claims ORDER BY _id", null);
		// The new cursor starts before the first row, so moving by position+1 lands on that row,
		// e.g. position 0 moves by 1 to the first row.
		cursor.move(position+1);

		Log.d("cursor", "position " + position);
		// Passes the tapped claim's guid, not its row id, to the host activity.
		listener.itemClick(cursor.getString(cursor.getColumnIndex("guid")));
		
		db.close();
		
	}


	/**
	 * Per-row holder kept as the row view's tag; bindView still looks up every view again on each
	 * bind and reparses the claim JSON into claimDocument.
	 */
	class ViewHolder{
		TextView tvClaimNumber, tvClaimNumberConst, tvHotel, tvHotelConst, tvFlight, tvFlightConst, tvTour, tvTourConst, tvStatus, tvStatusConst, tvUpdated, tvUpdatedConst;
		ImageView ivOperatorLogo;
		CheckedTextView ctv;
		Gson gson;
		Map<String, Object> claimDocument;
	}

	class ClaimTitelsAdapter extends SimpleCursorAdapter {

		public ClaimTitelsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.claims_title_item, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// The superclass binds the number column to tvClaimNumber through the from/to mapping;
			// that text is then replaced below with the claim label and number.
			super.bindView(view, context, cursor);

			ViewHolder data;
			if(view.getTag()!=null)
				data = (ViewHolder) view.getTag();

			else{
				data = new ViewHolder();
			}

			data.tvClaimNumber = (TextView) view.findViewById(R.id.tvClaimNumber);

			data.tvFlight = (TextView) view.findViewById(R.id.tvFlight);
			data.tvTour = (TextView) view.findViewById(R.id.tvTour);
			data.tvHotel = (TextView) view.findViewById(R.id.tvHotel);
			data.tvStatus = (TextView) view.findViewById(R.id.tvStatus);
			data.tvUpdated = (TextView) view.findViewById(R.id.tvUpated); 
			data.tvFlightConst = (TextView) view.findViewById(R.id.tvFlightConst);
			data.tvTourConst = (TextView) view.findViewById(R.id.tvTourConst);
			data.tvHotelConst = (TextView) view.findViewById(R.id.tvHotelConst);
			data.tvStatusConst = (TextView) view.findViewById(R.id.tvStatusConst);
			data.tvUpdatedConst = (TextView) view.findViewById(R.id.tvUpatedConst); 

			data.ivOperatorLogo = (ImageView) view.findViewById(R.id.ivOperatorLogo);



			data.gson = new Gson();

			try {
				// getCursor() is the adapter's cursor, which the framework has moved to the row
				// being bound; its jsonClaim column is parsed into nested maps and lists.
				data.claimDocument = Samo_JSONConverter.convert(new JSONObject(getCursor().getString(getCursor().getColumnIndex("jsonClaim"))));

			} catch (JSONException e1) {
			}


			// show the logo of the claim's operator
			for(int i = 0; i<Samo_Data.operatorList.size(); i++)
				if(((Map<String, Object>) ((ArrayList<Object>) data.claimDocument.get("provider")).get(0)).get("guid").equals(Samo_Data.operatorList.get(i).get("guid"))){
					imageLoader.displayImage(Samo_Data.operatorList.get(i).get("logoImage").toString(), data.ivOperatorLogo, options);
					break;
				}



			// Uses providerNumber when the claim has that key, otherwise number, appended to the
			// claim label string.
			data.tvClaimNumber.setText(getString(R.string.claim) + (data.claimDocument.containsKey("providerNumber") ? data.claimDocument.get("providerNumber") : data.claimDocument.get("number")));

			// Each field has its own try, so a missing key or a wrong type hides only that value
			// and its label; a shown value shows both again, as a reused row may have them hidden.
			try{
				data.tvTour.setText(data.claimDocument.get("tour").toString());
				data.tvTour.setVisibility(View.VISIBLE);
				data.tvTourConst.setVisibility(View.VISIBLE);
			}catch (Exception e){
				data.tvTour.setVisibility(View.GONE);
				data.tvTourConst.setVisibility(View.GONE);
			}

			try{
				// Fills the flight_nights format with the start date as converted by dMy and the
				// day count between start and end dates; a missing date or failed conversion hides
				// the line.
				data.tvFlight.setText(String.format(getString(R.string.flight_nights), Samo_Encoding.dMy(data.claimDocument.get("datebeg").toString()),Samo_Encoding.getDiffInDays(Samo_Encoding.strtoCalendar(Samo_Encoding.dMy(data.claimDocument.get("datebeg").toString())), Samo_Encoding.strtoCalendar(Samo_Encoding.dMy(data.claimDocument.get("dateend").toString())))));
				data.tvFlight.setVisibility(View.VISIBLE);
				data.tvFlightConst.setVisibility(View.VISIBLE);
			}catch (Exception e){
				data.tvFlight.setVisibility(View.GONE);
				data.tvFlightConst.setVisibility(View.GONE);
			}

			try{
				// Reads name, star and town from the first hotel of the first hotels entry and
				// shows them as "name star (town)".
				data.tvHotel.setText(((Map<String, Object>) ((ArrayList<Object>) ((Map<String, Object>) ((ArrayList<Object>) data.claimDocument.get("hotels")).get(0)).get("hotel")).get(0)).get("name").toString() +" "+ ((Map<String, Object>) ((ArrayList<Object>) ((Map<String, Object>) ((ArrayList<Object>) data.claimDocument.get("hotels")).get(0)).get("hotel")).get(0)).get("star").toString() + " (" + ((Map<String, Object>) ((ArrayList<Object>) ((Map<String, Object>) ((ArrayList<Object>) data.claimDocument.get("hotels")).get(0)).get("hotel")).get(0)).get("town").toString() + ")");
				data.tvHotel.setVisibility(View.VISIBLE);
				data.tvHotelConst.setVisibility(View.VISIBLE);
			}catch (Exception e){
				data.tvHotel.setVisibility(View.GONE);
				data.tvHotelConst.setVisibility(View.GONE);
			}

			try{
				// Status and payment status come from the cursor's columns, not from the JSON, and
				// are shown through the Samo_Data.status lookup.
				data.tvStatus.setText(Samo_Data.status.get(getCursor().getString(getCursor().getColumnIndex("status"))) + " " + Samo_Data.status.get(getCursor().getString(getCursor().getColumnIndex("payStatus"))));
				data.tvStatus.setVisibility(View.VISIBLE);
				data.tvStatusConst.setVisibility(View.VISIBLE);
			}catch (Exception e){
				data.tvStatus.setVisibility(View.GONE);
				data.tvStatusConst.setVisibility(View.GONE);
			}

			try{
				String updateDate = "";
				// A null edate leaves the field empty; unlike the other fields, this one and its
				// label are never hidden.
				if(getCursor().getString(getCursor().getColumnIndex("edate")) == null) 
					updateDate = "";
				else
					updateDate = Samo_Encoding.dMyHHmm(getCursor().getString(getCursor().getColumnIndex("edate")));
				data.tvUpdated.setText(updateDate);
			}catch (Exception e){
				e.printStackTrace();
			}

			// Stores the holder so a later bind of this recycled view reuses the same object.
			view.setTag(data);

		}

	}

	/**
	 * A static nested class, so it holds no implicit fragment reference; it touches only the
	 * activity and fragment given to link, which a recreated fragment sets again.
	 */
	public static class UpdateClaims extends AsyncTask<String, Void, Void>{

		ArrayList<Map<String, Object>> claimsList;
		Activity activity;
		Fragment_ClaimsTitle fragment;

		public void link(Activity activity, Fragment_ClaimsTitle fragment){
			this.activity = activity;
			this.fragment = fragment;
		}

		/**
		 * Clears both references; the callbacks below dereference activity and fragment, so they
		 * need a linked task.
		 */
		public void unLink(){
			activity = null;
			fragment = null;		
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(String... params) {

			claimsList = new ArrayList<Map<String, Object>>();							
			try{
				// Sends the guid list to the server and keeps the returned claim maps;
				// operatorList is then called, and nothing it returns is kept here.
				claimsList = Samo_Request.touristClaimStatus(params[0]);
				Samo_Request.operatorList();

			}catch(Exception e){
				publishProgress();	
				return null;
			}finally{
				// publishProgress moves control to onProgressUpdate on the UI thread, so the
				// database writes and the list refresh happen there, not on this background
				// thread.
				publishProgress();	
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			activity.setProgressBarIndeterminateVisibility(false);
			
			
			// A negative Samo_Connect.errCode is taken as success and the results are applied; any
			// other value shows the error dialog instead.
			if(Samo_Connect.errCode < 0){

				Cursor cursor;

				SQLiteDatabase db = new Samo_DB(activity).getReadableDatabase();
				ContentValues cv = new ContentValues();
				// Each returned claim sets condition, status, payStatus and edate on the row whose
				// number matches; if no row matches, nothing changes, and cv is cleared so values
				// never carry over to the next claim.
				for(int i = 0; i<claimsList.size(); i++){
					cv.put("condition", claimsList.get(i).get("condition").toString());
					cv.put("status", claimsList.get(i).get("status").toString());
					cv.put("payStatus", claimsList.get(i).get("payStatus").toString());
					cv.put("edate", claimsList.get(i).get("edate").toString());
					db.update("claims", cv, "number = ?", new String[]{ claimsList.get(i).get("number").toString()});
					cv.clear();
				}
				cursor = db.rawQuery("SELECT DISTINCT * FROM claims ORDER BY _id", null);
				// changeCursor closes the previous cursor and rebinds the list to the rows just
				// read back.
				fragment.adapter.changeCursor(cursor);

				fragment.adapter.notifyDataSetChanged();				

				activity.setProgressBarIndeterminateVisibility(false);
				db.close();
			}
			else
				activity.showDialog(DIALOG_ERROR);

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			activity.setProgressBarIndeterminateVisibility(false);
			// Rechecks the same errCode condition after the task ends and shows the error dialog
			// when it is zero or positive.
			if(Samo_Connect.errCode >= 0){
				activity.showDialog(DIALOG_ERROR);
			}
		} 

	}


}
