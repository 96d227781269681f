/*
 * Shows paged search results from Samo_Data.PRICES in a ListView with endless scrolling. When the
 * last item becomes visible, another page exists and no load is running, StartSearch calls
 * Samo_Request.price for the next page in the background and then refills the adapter from
 * Samo_Data.PRICES. A progress footer stays attached while pages remain and is removed once
 * Samo_Data.PAGE reaches PAGES_COUNT. Tapping a row opens Samo_HotelActivity with the row
 * position, and the scroll position is kept in Samo_Data.firstVisibleItem between save and resume.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class Fragment_Search_Result extends Fragment{
	ListView lv;
	Adapter_Search_result adap;
	View footer;
	final String TAG = "Fragment Search Result";
	/**
	 * Static guard set in onPreExecute and cleared in onPostExecute, so scrolling cannot start a
	 * second page request while one is running.
	 */
	public static boolean loading = false;
	
	
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View v = inflater.inflate(R.layout.fragment_search_result, null);
		// With no pages, lv and adap stay null; the catch in onSaveInstanceState, the null check
		// in onResume and the PAGES_COUNT check in onStart all cover this.
		if (Samo_Data.PAGES_COUNT > 0){
			Log.d(TAG, "pages count >0");
			adap = new Adapter_Search_result(Samo_Data.PRICES);
			
			Log.d(TAG, adap.getCount() + "!!!");
			lv = (ListView) v.findViewById(R.id.lvSearch);
			
			footer = Samo_MainActivity.activity.getLayoutInflater().inflate(R.layout.progressbar, null);
			// The footer is added only when more pages remain, and before setAdapter, which older
			// ListView versions require.
			if (Samo_Data.PAGE < Samo_Data.PAGES_COUNT){
				lv.addFooterView(footer, null, false);
			}
			lv.setAdapter(adap);
			lv.setOnItemClickListener(AdapterListener);
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (visibleItemCount > 0){
						// totalItemCount includes the footer. For example, 20 rows plus the footer
						// make 21, and first visible 15 with 6 visible reaches 21, which triggers
						// the load.
						if (firstVisibleItem + visibleItemCount == totalItemCount){
							if (hasNextPage() && !loading){
								StartSearch Task = new StartSearch();
								// From Honeycomb on, execute() runs tasks serially, so the thread
								// pool executor is requested explicitly.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			                		Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			                	}else{
			                		Task.execute();
			                	}							
						}
					}
				}
			}
			private boolean hasNextPage() {
				boolean res = false;
				if (Samo_Data.PAGE < Samo_Data.PAGES_COUNT){
					Log.d(TAG, "has next page");
					res = true;					
				}
				else{
					// hasNextPage also removes the footer as a side effect once no pages remain.
					lv.removeFooterView(footer);
				}
				return res;
			}
			});
		}
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try{
			Samo_Data.firstVisibleItem = lv.getFirstVisiblePosition();
		}catch (Exception e){
			// lv is null when there were no pages, so the scroll position resets to 0.
			Samo_Data.firstVisibleItem = 0;
		}	
	}
		
	class StartSearch extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Progress updates serve only to show the error dialog on the UI thread when the page
			// request throws.
			Samo_MainActivity.activity.showDialog(Fragment_Filter.DIALOG_ERROR);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "Starting_Searching");
			loading = true;
			
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			if (Samo_Data.PAGE + 1 <= Samo_Data.PAGES_COUNT){
				try{
					Samo_Request.price(Samo_Data.PAGE + 1);
				} catch (Exception e){
					publishProgress();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "Starting_searching finished");
			if (Samo_Data.PAGE >= Samo_Data.PAGES_COUNT){
				lv.removeFooterView(footer);
			}
			// The adapter keeps its own copy of the list, so it must be refilled from
			// Samo_Data.PRICES before notifyDataSetChanged.
			adap.setData(Samo_Data.PRICES);
			adap.notifyDataSetChanged();
			loading = false;
		}			
	}
	
	class Adapter_Search_result extends BaseAdapter{
		ArrayList<Map<String, Object>> price = new ArrayList<Map<String,Object>>();
		private ImageLoader imageLoader;
		
		public Adapter_Search_result (ArrayList<Map<String,Object>> obj) {
			price.addAll(obj);
			imageLoader=ImageLoader.getInstance();
			
		}
		
		public void setData (ArrayList<Map<String,Object>> obj) {
			price.clear();
			price.addAll(obj);
		}
		
		@Override
		public int getCount() {
			return price.size();
		}
		@Override
		public Object getItem(int pos) {
			return price.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		public String getPriceId(int pos){
			return price.get(pos).get("id").toString();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			Map<String, Object> item = (Map<String, Object>) getItem(position);
			// The layout is chosen by isIncoming only when a view is first created; recycled views
			// keep that layout.
			if (view == null){				
				if(Samo_Data.isIncoming){
					view = getActivity().getLayoutInflater().inflate(R.layout.item_search_result_incoming, parent, false);
				}			
				else{
					view = getActivity().getLayoutInflater().inflate(R.layout.item_search_result, parent, false);
				}
				holder = new ViewHolder();
				holder.tvHotelName = (TextView) view.findViewById(R.id.tvHotelName);
				holder.ivHotel = (ImageView) view.findViewById(R.id.ivHotel); 
				holder.tvFlight = (TextView) view.findViewById(R.id.tvFlight);
				holder.tvMeal = (TextView) view.findViewById(R.id.tvMeal);
				holder.tvRoom = (TextView) view.findViewById(R.id.tvRoom);
				holder.tvPlace = (TextView) view.findViewById(R.id.tvPlace);
				holder.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
				holder.tvPriceCurrency = (TextView) view.findViewById(R.id.tvPriceCurrency);
				view.setTag(holder);
			}
			else{
				holder = (ViewHolder) view.getTag();
			}
		
			holder.tvHotelName.setText(item.get("hotel").toString() + " " + item.get("star").toString() + " (" + item.get("town") + ")");
			holder.tvPrice.setText(" " + getString(R.string.from) + " " + item.get("discoCost").toString() + " ");
			holder.tvPriceCurrency.setText(item.get("currency").toString());	
			imageLoader.displayImage(item.get("hotelImage").toString(), holder.ivHotel);
			if (!Samo_Data.isIncoming){
				int nights = 0;
				nights = Integer.valueOf(item.get("nights").toString());
				// Plural form for nights. A last digit of 1, except 11, uses nights1. A last digit
				// of 2 to 4 outside 10 to 20 uses nights2. Everything else uses nights5. For
				// example, 21 gives nights1, 24 gives nights2, and 12 gives nights5.
				if (nights % 10 == 1 && nights != 11){
					holder.tvFlight.setText(getString(R.string.from_to_nights1, item.get("checkIn").toString(), item.get("nights").toString()));
				}else{
					if ((nights % 10 >= 2 && nights % 10 <= 4) && (nights < 10 || nights > 20)){
						holder.tvFlight.setText(getString(R.string.from_to_nights2, item.get("checkIn").toString(), item.get("nights").toString()));
					}else{
						holder.tvFlight.setText(getString(R.string.from_to_nights5, item.get("checkIn").toString(), item.get("nights").toString()));
					}
				}
			}
			else{
				holder.tvRoom.setText(getString(R.string.room) + " " + item.get("room").toString());
				holder.tvMeal.setText(getString(R.string.meal) + " " + item.get("meal").toString());
				holder.tvPlace.setText(getString(R.string.place) + " " + item.get("htplace").toString());
			}
			
			// Rows alternate between two background colours by even and odd position.
			switch (position % 2){
	        case 0: view.setBackgroundColor(getResources().getColor(R.color.backgr2)); break;
	        case 1: view.setBackgroundColor(getResources().getColor(R.color.backgr3)); break;
	        }
			return view;
		}		
	}	
	
	class ViewHolder {
		TextView tvMeal, tvRoom, tvPrice, tvPriceCurrency, tvHotelName, tvFlight, tvPlace;
		ImageView ivHotel;
	}
	
	AdapterView.OnItemClickListener AdapterListener = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> arg0, View list, int pos,
				long arg3) {	
			Intent intent = new Intent (Samo_MainActivity.activity, Samo_HotelActivity.class);
			// The list has no header, so pos is the row's index in the adapter's copy of
			// Samo_Data.PRICES.
			intent.putExtra("PricePos", pos);
			startActivityForResult(intent, 42);			
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// Restores the first visible row saved in onSaveInstanceState, skipped when it was 0 or no
		// list was built.
		if (Samo_Data.firstVisibleItem > 0 && lv != null){
			lv.requestFocusFromTouch();
			lv.setSelection(Samo_Data.firstVisibleItem);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public void onStart() {
    super.onStart();
    Log.d(TAG, "fragmnet search result start");
    if (Samo_Data.PAGES_COUNT > 0){
    	adap.notifyDataSetChanged();
    }
    
  }

}
