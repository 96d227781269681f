/*
 * Shows one hotel chosen from the loaded price list. onCreate copies the selected price entry into
 * the static Price map and starts HotelTask, which calls Samo_Request on a background thread while
 * a single progress tab is shown. When the task ends it points Hotel at Samo_Data.HOTEL and either
 * calls showInfo or opens dialog 35. showInfo fills the header and support contacts, builds the
 * booking, map, photo, info and search tabs as child activities run through the
 * LocalActivityManager, and records the hotel in a viewed-hotels table. The task is retained
 * across configuration changes and relinked to each new instance, so results reach whichever
 * activity is current.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Samo_HotelActivity extends FragmentActivity {
	/**
	 * Copy of the entry at pos in Samo_Data.PRICES, plus checkIn, hotelKey and hotelImage from the
	 * intent when given; read by the task, showInfo, the search tabs and saveHotelToDB.
	 */
	public static Map<String, Object> Price;
	/**
	 * Points at the same map as Samo_Data.HOTEL once the task finishes; showInfo reads it and
	 * needs it set.
	 */
	public static Map<String, Object> Hotel;
	/**
	 * Row index in Samo_Data.PRICES from the PricePos extra, 0 when absent.
	 */
	public static int pos;
	
	/**
	 * Carried over a rotation through onRetainCustomNonConfigurationInstance; null on a fresh
	 * start.
	 */
	HotelTask task;
	/**
	 * Runs the tab contents that are given as intents; its lifecycle is forwarded by hand in
	 * onCreate, onResume and onPause.
	 */
	LocalActivityManager mLocalActivityManager;
	TabHost tabHost;
	Samo_HotelActivity activity;
	private final String TAG = "Hotel Activity";

	
	/**
	 * Kept so addTabBron can add the booking tab again; it is only built in showInfo, so
	 * addTabBron needs showInfo to have run first.
	 */
	static TabSpec tabBron;
	/**
	 * Static so it stays set after a rotation, when onCreate skips the branch that assigns it.
	 */
	private static ImageLoader imageLoader;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_hotel);
		getActionBar().setTitle(" ");
		
		// Non-null only when recreated after a configuration change, carrying over the running or
		// finished load.
		task = (HotelTask) getLastCustomNonConfigurationInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setProgressBarIndeterminateVisibility(false);
		mLocalActivityManager = new LocalActivityManager(this, true);
		// Passing the saved state lets restored child activities get their own state back.
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		
		//Screen orientation for different screen sizes
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				<= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			// portrait only (for small and normal size screens)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		activity = this;
		// No retained task: read the selected price and start loading
		if (task == null) {
			Intent intent = this.getIntent();
			
			imageLoader = ImageLoader.getInstance();
			
			pos = intent.getIntExtra("PricePos", 0);
			Price = new HashMap<String, Object>();
			// An index out of range or a missing PRICES list throws, and the catch closes the
			// screen, since nothing below can work without Price.
			try{
				Price.putAll(Samo_Data.PRICES.get(pos));
				if (intent.getStringExtra("checkIn") != null){
					Price.put("checkIn", intent.getStringExtra("checkIn"));
				}
			} catch (Exception e){
				finish();
				return;
			}
			
			// Only a non-empty hotelKey overrides the key from the price entry; hotelImage is
			// copied along with it even when that extra is null.
			if (intent.getStringExtra("hotelKey") != null && intent.getStringExtra("hotelKey").length() > 0){
				Price.put("hotelKey", intent.getStringExtra("hotelKey"));
				Price.put("hotelImage", intent.getStringExtra("hotelImage"));
			}

			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup(mLocalActivityManager);
			
			task = new HotelTask();
			task.link(this);
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor lets this load run next to other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				task.execute();
			}
			
		}
		
		
		// Runs on both paths so a retained task, whose activity was cleared before the rotation,
		// reports to this new instance.
		task.link(this);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Drops the reference to the old instance before it is destroyed; onCreate links the task
		// again.
		task.unLink();
		return task;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onRestoreInstanceState after the tabs are rebuilt.
		outState.putInt("tab_selected", tabHost.getCurrentTab());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// While the task is still running, or after it failed, only the progress placeholder is
		// shown; a finished load is laid out again through showInfo.
		if (task.getStatus().compareTo(AsyncTask.Status.RUNNING) == 0
				|| task.error) {
			// Needed when onCreate skipped its setup branch because a task was retained.
			if (tabHost == null){
				tabHost = (TabHost) findViewById(android.R.id.tabhost);
				tabHost.setup(mLocalActivityManager);
			}
			tabHost.clearAllTabs();
			TabHost.TabSpec tab = tabHost.newTabSpec("tab_progress");
			tab.setContent(TabFactory);
			tab.setIndicator(getLayoutInflater().inflate(
					R.layout.tab_empty_header, null));
			tabHost.addTab(tab);
		} else {
				showInfo();
		}
		// TabHost ignores an index past the tabs now present, e.g. 3 when only the progress tab
		// exists.
		tabHost.setCurrentTab(savedInstanceState.getInt("tab_selected"));
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
        // The up arrow just closes this screen.
        case android.R.id.home:
            finish();
            return true;
	        case R.id.myTourists:
	        	Intent i = new Intent(getApplicationContext(), Activity_MyTourists.class);
		        startActivity(i);	
	            break;
	        case R.id.myClaims:
	        	i = new Intent(getApplicationContext(), Activity_MyClaims.class);
		        startActivity(i);	
	            break;
        	
	        case R.id.settings:
	        	i = new Intent(this, PrefActivity.class);
				startActivity(i);
				break;
				
	        // Any item not matched above opens the contract screen with action "instruction".
	        default:
	        	i = new Intent(getApplicationContext(), Activity_Contract.class);
		        i.putExtra("action", "instruction");
		        startActivity(i);
		        break;
	    }
	    // Items other than home still reach the superclass after starting their screen.
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads data for the hotel in Price off the main thread and reports to whichever activity is
	 * linked; error tells onPostExecute and onRestoreInstanceState whether the load failed.
	 */
	static class HotelTask extends AsyncTask<Void, Void, Void> {
		boolean error;
		Samo_HotelActivity activity;

		void link(Samo_HotelActivity act) {
			this.activity = act;
		}

		void unLink() {
			this.activity = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the load and replaces all tabs with one progress tab,
			// so an activity must be linked.
			activity.tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
			activity.tabHost.setup();
			activity.tabHost.clearAllTabs();
			TabHost.TabSpec tab = activity.tabHost.newTabSpec("tab_progress");
			tab.setContent(activity.TabFactory);
			tab.setIndicator(activity.getLayoutInflater().inflate(
					R.layout.tab_empty_header, null));
			activity.tabHost.addTab(tab);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Sent as "1" only when the price entry holds "1"; a missing key or any other value
			// sends "0".
			String isOperatorHotelKey = "0";
			if (Price.containsKey("isOperatorHotelKey"))
				if (Price.get("isOperatorHotelKey").equals("1")) 
					isOperatorHotelKey = "1";
			try {
				error = false;
				// Any exception from either request, including a missing hotelKey or operatorKey,
				// marks the load as failed instead of ending the app.
				Samo_Request.getHotelInfo(
						Price.get("hotelKey").toString(),
						Price.get("operatorKey").toString(),
						isOperatorHotelKey);
				Samo_Request.price(Price);
			} catch (Exception e) {
				error = true;
			}
			
			try {
				String placesUrl = "https://maps.googleapis.com/maps/api/place/textsearch/json?query="
						+ Samo_Encoding.URLEncodetoUTF8("отель " + Price.get("hotel") + " " + Price.get("star") + " " + Price.get("town"))   
						+ "&key=" + "YOUR_PLACES_API_KEY" + "&sensor=true&language=en";
			} catch (Exception e) {
			}	
			
			return null;
		}
		
		/**
		 * Applies the first result whose upper-cased name contains the upper-cased name in
		 * Samo_Data.HOTEL, e.g. "GRAND PALACE HOTEL" for "Grand Palace"; later results are
		 * ignored.
		 */
		public void parseGooglePlaces(String response){
			JSONObject result = null;
			try {
				result = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (result.optJSONArray("results") != null){
				JSONArray results = result.optJSONArray("results");
				for (int i = 0; i < results.length(); i++){
					if (results.optJSONObject(i).optString("name").toUpperCase().contains(Samo_Data.HOTEL.get("name").toString().toUpperCase())){
						JSONObject hotel = results.optJSONObject(i);
						Log.d("hotel", hotel.toString());
						parsePlacesHotel(hotel);
						break;
					}
				}
			}
		}
		
		/**
		 * Fills geo only when it is missing or its first entry has an empty latitude or longitude,
		 * storing a one-item list with lat and lng as doubles; a rating is stored whenever
		 * present.
		 */
		public void parsePlacesHotel(JSONObject hotel) {
			if (	!Samo_Data.HOTEL.containsKey("geo") 
					|| ((Map<String, Object>)((ArrayList<HashMap<String, Object>>)Samo_Data.HOTEL.get("geo")).get(0)).get("latitude").toString().length() == 0 
					|| ((Map<String, Object>)((ArrayList<HashMap<String, Object>>)Samo_Data.HOTEL.get("geo")).get(0)).get("longitude").toString().length() == 0){
				if (hotel.optJSONObject("geometry") != null && hotel.optJSONObject("geometry").optJSONObject("location") != null){
					Map<String, Object> latlang = new HashMap<String, Object>();
					latlang.put("latitude", hotel.optJSONObject("geometry").optJSONObject("location").optDouble("lat"));
					latlang.put("longitude", hotel.optJSONObject("geometry").optJSONObject("location").optDouble("lng"));
		            ArrayList<Map<String, Object>> geo = new ArrayList <Map<String, Object>>();
					geo.add(latlang);
					Samo_Data.HOTEL.put("geo", geo);
				}
			}
			if (hotel.has("rating")){
				Log.d("rating", "rating " + hotel.optDouble("rating"));
        		Samo_Data.HOTEL.put("rating", hotel.optDouble("rating"));
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Hotel = new HashMap<String, Object>();
			// Hotel shares this map with Samo_Data.HOTEL, so later changes there show through.
			Hotel = Samo_Data.HOTEL;
			if (!error) {
				activity.showInfo();

			} else {
				// Dialog 35 lets the user start a new task or leave.
				activity.showDialog(35);
			}
		}
	}

	/**
	 * Rebuilds every tab from scratch, so it works both after the load and after a restore; Hotel
	 * and Price must be set.
	 */
	public void showInfo() {
		if (tabHost == null){
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
		}
		// Setup with the manager is required because the tabs below are given as activity intents.
		tabHost.setup(mLocalActivityManager);		
		tabHost.clearAllTabs();
		
		ImageView image = (ImageView) findViewById(R.id.ivHotelPic);		
   	 	imageLoader.displayImage(
   	 			Price.get("hotelImage").toString()
   	 			, image);
        		
		String hotelName = "";
		String hotelAddress = "";
		// An empty loaded name falls back to the price entry's hotel and star; an empty town falls
		// back to the price town and the selected state's name.
		if (Hotel.get("name").toString().length() == 0){
			hotelName = Price.get("hotel") + " " + Price.get("star");
		} else {
			hotelName = Hotel.get("name") + " " + Hotel.get("star");
		}
		if (Hotel.get("town").toString().length() == 0){
			hotelAddress = Price.get("town") + ", " + Samo_Data.STATE.getSelectedName();
		} else {
			hotelAddress = Hotel.get("town") + ", " + Hotel.get("state");
		}
   	 	((TextView)findViewById(R.id.tvHotelName)).setText(hotelName);
   	 	((TextView)findViewById(R.id.tvHotelState)).setText(hotelAddress);
		
    	// Collects whichever support contacts exist; when both are empty the questions block is
    	// hidden.
    	String phoneEmail = "";
    	final View question = findViewById(R.id.btnQuestions);
    	
		// An exception here, such as a key missing from PROVIDER, is logged and skips the rest of
		// the contact setup but not the tabs below.
		try {	
            if (!Samo_Data.PROVIDER.get("supportEmail").equals("")){
            	String linkHtml = "<u>" + getString(R.string.email) + " " + Samo_Data.PROVIDER.get("supportEmail") + "</u>";
	         	Spanned linkText = Html.fromHtml(linkHtml);
            	(((TextView)question.findViewById(R.id.tvEmail))).setText(linkText);
            	phoneEmail = getString(R.string.email) + Samo_Data.PROVIDER.get("supportEmail");
            	((LinearLayout)question.findViewById(R.id.llEmail)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Samo_Data.PROVIDER.get("supportEmail").toString() });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " support");
						emailIntent.setType("application/octet-stream");
		                try {
		                    // Targets one specific compose activity first; if it is not installed,
		                    // the catch sends the same message through a plain ACTION_SEND intent.
		                    emailIntent.setClassName("com.google.android.gm", 
		                            "com.google.android.gm.ComposeActivityGmail");
		                    startActivity(emailIntent);
		                } catch (ActivityNotFoundException e) {
		                    // Gmail is not installed 
		                    emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Samo_Data.PROVIDER.get("supportEmail").toString() });
		                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " support");
		                    emailIntent.setType("application/octet-stream");
		                    startActivity(emailIntent);
		                }  
					}
            	});            	
            }
            if (!Samo_Data.PROVIDER.get("supportPhone").equals("")){
            	String linkHtml = "<u>" + getString(R.string.tel) + " " + Samo_Data.PROVIDER.get("supportPhone") + "</u>";
	         	Spanned linkText = Html.fromHtml(linkHtml);
	         	((TextView)question.findViewById(R.id.tvPhone)).setText(linkText);
	         	phoneEmail = phoneEmail + getString(R.string.tel) + Samo_Data.PROVIDER.get("supportPhone") + " ";
	         	((LinearLayout)question.findViewById(R.id.llPhone)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + Samo_Data.PROVIDER.get("supportPhone"))));
					}
	         		
	         	});
            }
            if (phoneEmail.equals("")){
            	question.setVisibility(View.GONE);
            } else {
            	question.setVisibility(View.VISIBLE);
            }            	
            // While Samo_Data.isSamoTravel is set, the block stays hidden whatever contacts exist.
            if (Samo_Data.isSamoTravel) {
    			question.setVisibility(View.GONE);
    		}
					
		} catch (Exception e) {
            Log.e("Hotel Activity", e.toString());
        }

		tabBron = null;
		// The booking tab is added first, so it opens by default and matches the starting value of
		// lastSelectedtab.
		tabBron = tabHost.newTabSpec("tab_hotelBron");
		tabBron.setIndicator(getLayoutInflater().inflate(
				R.layout.tab_bron_header, null));
		tabBron.setContent(new Intent(this, Activity_TabHotelBron.class));
		tabHost.addTab(tabBron);

		// The map tab needs Honeycomb or later and a non-empty latitude and longitude in the first
		// geo entry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Hotel.containsKey("geo")
				&& ((Map<String, Object>) ((ArrayList<HashMap<String, Object>>) Hotel
						.get("geo")).get(0)).get("latitude").toString().length() > 0
				&& ((Map<String, Object>) ((ArrayList<HashMap<String, Object>>) Hotel
						.get("geo")).get(0)).get("longitude").toString().length() > 0) {
			TabSpec tab = tabHost.newTabSpec("tab_hotelMap");
			tab.setIndicator(getLayoutInflater().inflate(R.layout.tab_map_header,
					null));
			tab.setContent(new Intent(this, Activity_HotelMap.class));
			tabHost.addTab(tab);
		}
		// The photo tab appears only when the hotel data has images.
		if (Hotel.get("images") != null) {
			TabSpec tab = tabHost.newTabSpec("tab_hotelFoto");
			tab.setIndicator(getLayoutInflater().inflate(R.layout.tab_foto_header,
					null));
			tab.setContent(new Intent(this, Activity_HotelFoto.class));
			tabHost.addTab(tab);
		}
		TabSpec tab = tabHost.newTabSpec("tab_hotelInfo");
		tab.setIndicator(getLayoutInflater().inflate(R.layout.tab_info_header,
				null));
		tab.setContent(new Intent(this, Activity_HotelInfo.class));
		tabHost.addTab(tab);
		
		// The two search tabs hold an empty activity; choosing one opens a web search instead.
		tab = tabHost.newTabSpec("tab_yandex");
		tab.setIndicator(getLayoutInflater().inflate(R.layout.tab_yandex_header,
				null));
		tab.setContent(new Intent(this, Activity_Empty.class));
		tabHost.addTab(tab);
		
		tab = tabHost.newTabSpec("tab_google");
		tab.setIndicator(getLayoutInflater().inflate(R.layout.tab_google_header,
				null));
		tab.setContent(new Intent(this, Activity_Empty.class));
		tabHost.addTab(tab);
		
		tabHost.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				// Both searches use the price entry's hotel, star and town, URL-encoded.
				if (tabId.equals("tab_yandex")){
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://yandex.ru/yandsearch?text=" + Samo_Encoding.URLEncodetoUTF8("отель+" + Price.get("hotel") + "+" + Price.get("star") + "+" + Price.get("town"))));
					startActivity(i);
				} else if (tabId.equals("tab_google")){
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.ru/search?q=" + Samo_Encoding.URLEncodetoUTF8("отель+" + Price.get("hotel") + "+" + Price.get("star") + "+" + Price.get("town"))));
					startActivity(i);
				} else {
					lastSelectedtab = tabId;
				}
				
				// Selects the last tab that was not a search tab, so a search tab never stays
				// selected after it opens the browser.
				tabHost.setCurrentTabByTag(lastSelectedtab);
			}
		});
		// Runs each time the hotel is shown.
		saveHotelToDB("overlooked_hotels");
	}
	
    /**
     * Last tab chosen that is not a search tab; starts at the booking tab.
     */
    String lastSelectedtab = "tab_hotelBron";
    
    /**
     * Deletes any row whose id is the hotelKey, then inserts fresh values, so a hotel keeps one
     * row that is rewritten on each visit.
     */
    public void saveHotelToDB(String tableName){
    	SQLiteDatabase db = new Samo_DB(this).getReadableDatabase(); 
    	Cursor cursor = db.rawQuery("SELECT DISTINCT * FROM " + tableName + " WHERE id = ?", 
    			new String[]{Price.get("hotelKey").toString()});
    	cursor.moveToFirst();//move the cursor to the first entry    	
    	if (cursor.getCount() > 0){//check if at least one result was returned
    		db.delete(tableName, "id = ?", new String[]{Price.get("hotelKey").toString()});
    	}	
	    ContentValues cv = new ContentValues(); 
	    cv.put("id", Price.get("hotelKey").toString()); 
	    cv.put("state_id", Samo_Data.STATE.getSelectedId());
	    cv.put("town_from_id", Samo_Data.TOWNFROM.getSelectedId());
	    cv.put("name", Price.get("hotel").toString()); 
    	db.insert(tableName, null, cv); 	    
	    db.close();	
    }

	/**
	 * Adds the stored booking tab again with a new intent.
	 */
	public void addTabBron() {
		tabBron.setContent(new Intent(this, Activity_TabHotelBron.class));
		tabHost.addTab(tabBron);
	}

	/**
	 * Gives view content only for the progress tab; any other tag gets null.
	 */
	TabContentFactory TabFactory = new TabContentFactory() {
		public View createTabContent(String tag) {
			if (tag == "tab_progress") {
				return (getLayoutInflater()
						.inflate(R.layout.wait_text_progress, null));
			}

			return null;
		}
	};

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Error!");
		if (Samo_Data.error == null || Samo_Data.error.length() == 0 || Samo_Data.error.equals("null"))
			Samo_Data.error = "Connection error";
		adb.setMessage("Error: " + Samo_Data.error);
		adb.setPositiveButton("Try to connect",
				new DialogInterface.OnClickListener() {

					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int which) {
						// A retry needs a new task because an AsyncTask runs only once; it is
						// linked to the instance that built the dialog.
						task = new HotelTask();
						task.link(activity);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						} else {
							task.execute();
						}
					}
				});
		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(35);
				finish();
			}
		});
		return adb.create();
	}

	@Override
	protected void onPause() {
		 super.onPause();		 
	     // Tells child activities whether this screen is finishing.
	     mLocalActivityManager.dispatchPause(isFinishing());
	}
	
}
