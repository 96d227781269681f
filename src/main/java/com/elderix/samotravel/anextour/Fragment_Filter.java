/*
 * Shows the tour search filter as a list of label/value rows, loads the data behind it in
 * background tasks, and starts a price search from the OK button. The list, button, adapter,
 * loading task and search task sit in static fields, so static methods such as setFilter,
 * changeTownFrom and changeStateTo can refresh the list from outside the fragment instance. On
 * first creation, init builds the adapter with "Loading.." placeholders and relogin starts
 * StartLoading. StartLoading logs in, fetches the departure towns, picks a selected town and hands
 * off to ChangeFilter_AsyncTask. setFilter copies values from Samo_Data into the rows and
 * saveFilter stores them in SharedPreferences; init must run first, because setFilter writes into
 * adapterFilter and lvFilter.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment hosting the filter list; it retains its instance across configuration changes, and its
 * tasks reach the UI through the static fields below.
 */
public class Fragment_Filter extends Fragment {

	View v;
	
	final static String TAG = "FragmentFilter";
	/**
	 * Set in onDestroy and checked in onResume, which uses it to rebuild the list and retry
	 * loading after an error.
	 */
	static boolean destroyed = false;
	/**
	 * Static reference to the last created instance; the OK button links each new StartSearch to
	 * it.
	 */
	static Fragment fragment;
	/**
	 * A null value tells onCreateView that no loading task exists yet since the class was loaded,
	 * which it treats as a first start.
	 */
	static StartLoading loading;
	static StartSearch Task;
	
	public static Button btnOK;
	public static ListView lvFilter;
	
	public static Adapter_Filter adapterFilter;
	LayoutInflater inflater;
	
	public static String sett_townfrom = "settings_town_from", sett_state = "settings_state", sett_nights_from = "settings_nights_from", sett_nights_to = "settings_nights_to";
	public static String sett_adult = "settings_adult", sett_child = "settings_child", sett_child_count = "settings_child_count";
	public static String sett_meal = "settings_meal", sett_star = "settings_star", sett_hotel_town = "settings_hotel_town", sett_hotel = "settings_hotel";

	final String ATTRIBUTE_NAME_TEXT = "ConstText";
	final String ATTRIBUTE_NAME_VALUE = "VariableText";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	
    /**
     * Apart from DIALOG_SETTINGS, DIALOG_ERROR and DIALOG_TOWNFROM, each id equals a row position
     * in the regular layout, which is why onItemClick can switch on the position directly.
     */
    public final static int DIALOG_SETTINGS = 36; 
	final static int DIALOG_TOWNFROM = -1;
    final static int DIALOG_STATETO = 0;
    final static int DIALOG_DEP_FROM = 2;
    final static int DIALOG_DEP_TILL = 3;
    final static int DIALOG_NIGHTS = 4;
    final static int DIALOG_CHILD = 6;
    final static int DIALOG_PRICE = 8;
    final static int DIALOG_MEAL = 10;
    final static int DIALOG_STARS = 11;
    final static int DIALOG_DEP_TOWN = 12;
    final static int DIALOG_HOTEL = 13;
    final static int DIALOG_ERROR = 35;
    /**
     * Row kinds for the regular layout, one per label in R.array.ConstText: row 0 (route) stands
     * alone, rows 2-4 and 10-13 form groups, and rows 1, 5, 7 and 9 are dividers. The adapter
     * indexes this array by position, so it needs at least as many entries as there are labels.
     */
    int[] itemTypes = new int[]{
    		Adapter_Filter.ITEM_ALONE,Adapter_Filter.ITEM_DIVIDER,Adapter_Filter.ITEM_BEGIN,
			Adapter_Filter.ITEM_CENTER,Adapter_Filter.ITEM_END,Adapter_Filter.ITEM_DIVIDER,
			Adapter_Filter.ITEM_ALONE,Adapter_Filter.ITEM_DIVIDER,Adapter_Filter.ITEM_ALONE,
			Adapter_Filter.ITEM_DIVIDER,Adapter_Filter.ITEM_BEGIN,Adapter_Filter.ITEM_CENTER,
			Adapter_Filter.ITEM_CENTER,Adapter_Filter.ITEM_END
			};
    /**
     * Row kinds for the incoming layout's ten rows; the remapping in onItemClick assumes exactly
     * this order of dividers and groups.
     */
    int[] itemTypesIncoming = new int[]{
    		Adapter_Filter.ITEM_BEGIN,Adapter_Filter.ITEM_END,Adapter_Filter.ITEM_DIVIDER,
			Adapter_Filter.ITEM_ALONE,Adapter_Filter.ITEM_DIVIDER,Adapter_Filter.ITEM_ALONE,
			Adapter_Filter.ITEM_DIVIDER,Adapter_Filter.ITEM_BEGIN,Adapter_Filter.ITEM_CENTER,
			Adapter_Filter.ITEM_END
    };
	
	/**
	 * itemClicked holds the dialog id after remapping, and clickPosition holds the raw list row.
	 */
	public static int itemClicked = 0, clickPosition = 0;

	ArrayList<Map<String, Object>> alFilter;

	DialogMain dlg;
	CalendarDialog dlgCalendar;
	DialogMain_MultiChoice dlgMultiChoice;
	
	AdapterView.OnItemClickListener AdapterListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Divider rows are disabled by the adapter, so positions 1, 5, 7 and 9 (regular) never
			// reach this listener.
			clickPosition = pos;
			// the incoming list has fewer rows, so its positions are shifted to the dialog ids
			if (Samo_Data.isIncoming) {
				// With the incoming layout, rows 0 and 1 map to ids 2 and 3, rows 3 and 5 skip
				// ahead by three and later rows by four, so row 5 becomes 8 (DIALOG_PRICE) and
				// row 9 becomes 13 (DIALOG_HOTEL).
				if (pos <= 1) itemClicked = pos + 2;
				else if (pos <= 5) itemClicked = pos + 3;
				else itemClicked = pos + 4;
			} else itemClicked = pos;
			
			// A single dialog class serves several rows, and the "id" argument tells it which row
			// opened it.
			Bundle arguments = new Bundle();
			arguments.putInt("id", itemClicked);
			switch (itemClicked) {
			case DIALOG_TOWNFROM:
				dlgMultiChoice = new DialogMain_MultiChoice();
				dlgMultiChoice.setArguments(arguments);
				dlgMultiChoice.show(getFragmentManager(), "dlg_townfrom");
				break;
			case DIALOG_STATETO:
				dlgMultiChoice = new DialogMain_MultiChoice();
				dlgMultiChoice.setArguments(arguments);
				dlgMultiChoice.show(getFragmentManager(), "dlg_stateto");
				break;
			case DIALOG_DEP_FROM:
				dlgCalendar = new CalendarDialog();
				// Both date dialogs get the start and availability mask of CHECKIN_BEG; they
				// differ only in the preselected date and the tag.
				arguments.putString("startDate", Samo_Data.CHECKIN_BEG.get("start").toString());
				arguments.putString("mask", Samo_Data.CHECKIN_BEG.get("available").toString());
				arguments.putString("selectedDate", Samo_Encoding.xmlDate(Samo_Request.getDateBeg()));
				dlgCalendar.setArguments(arguments);
				dlgCalendar.show(getFragmentManager(), "dlg_dep_from");
				break;
			case DIALOG_DEP_TILL:
				dlgCalendar = new CalendarDialog();
				arguments.putString("startDate", Samo_Data.CHECKIN_BEG.get("start").toString());
				arguments.putString("mask", Samo_Data.CHECKIN_BEG.get("available").toString());
				arguments.putString("selectedDate", Samo_Encoding.xmlDate(Samo_Request.getDateEnd()));
				dlgCalendar.setArguments(arguments);
				dlgCalendar.show(getFragmentManager(), "dlg_dep_till");
				break;
			case DIALOG_NIGHTS:
				dlg = new DialogMain();
				dlg.setArguments(arguments);
				dlg.show(getFragmentManager(), "dlg_nights");
				break;
			case DIALOG_PRICE:
				dlg = new DialogMain();
				dlg.setArguments(arguments);
				dlg.show(getFragmentManager(), "dlg_price");
				break;
			case DIALOG_MEAL:
				dlgMultiChoice = new DialogMain_MultiChoice();
				dlgMultiChoice.setArguments(arguments);
				dlgMultiChoice.show(getFragmentManager(), "dlg_meal");
				break;
			case DIALOG_STARS:
				dlgMultiChoice = new DialogMain_MultiChoice();
				dlgMultiChoice.setArguments(arguments);
				dlgMultiChoice.show(getFragmentManager(), "dlg_stars");
				break;
			case DIALOG_DEP_TOWN:
				dlgMultiChoice = new DialogMain_MultiChoice();
				dlgMultiChoice.setArguments(arguments);
				dlgMultiChoice.show(getFragmentManager(), "dlg_dep_town");
				break;
			case DIALOG_HOTEL:
				DialogMain_SwipeMultiChoice dlgSwipe = new DialogMain_SwipeMultiChoice();
				dlgSwipe.setArguments(arguments);
				dlgSwipe.show(getFragmentManager(), "dlg_hotel");
				break;
			default:
				// DIALOG_CHILD (row 6) has no case, so it falls through to the activity's managed
				// dialogs, as does any other id not listed.
				getActivity().showDialog(itemClicked);
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	// Kept in a static field so the OK button's click handler can link StartSearch to this
    	// instance.
    	fragment = this;
		this.inflater = inflater;
		v = inflater.inflate(R.layout.fragment_filter, null);
		
	    Log.i(TAG, "size " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
	    if (loading == null) {
		    loading = new StartLoading();
		    if (getArguments() != null) loading.setBundleArguments(getArguments());
		    init();
		    Log.d(TAG, "start on create view");
		    // Logs in again on a fresh start (no saved state and no earlier recreation) or when
		    // the last request left an error code. Otherwise the rows are redrawn from the data
		    // already in Samo_Data.
		    if ((savedInstanceState == null && Samo_MainActivity.rotate_count == 0) || Samo_Connect.errCode >= 0) relogin(getArguments());
		    else setFilter();
		    // After the first creation the counter is above zero, so later recreations skip the
		    // login and onResume calls setFilter instead of executing the task.
		    Samo_MainActivity.rotate_count++;
	    } else {
	    	// The loading task outlives the rotation, so it is pointed at the new activity before
	    	// anything else touches the UI.
	    	loading.link(getActivity());
	    	if (Samo_Connect.errCode >= 0) relogin(getArguments());
	    	// The view was inflated again, so the adapter and static view references are rebuilt
	    	// before setFilter writes into them.
	    	init();
	    	setFilter();
	    }
	    Log.d(TAG, "fragment filter ok");
		setRetainInstance(true);
		return v;		
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void relogin(Bundle args) {
		// Each call builds a new task, because an AsyncTask instance can be executed only once.
		loading = new StartLoading();
		loading.link(Samo_MainActivity.activity);
        if (args != null) loading.setBundleArguments(args);
		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool is
		// used to let this task run alongside the others.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) loading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
		else loading.execute();
	}

	public Object onRetainNonConfigurationInstance () {

	    // Unlinks the search task from the fragment before handing it out.
	    if (Task!=null) Task.link(null);
	    return Task;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Log.d(TAG, "---------------------onsaveinstancestate--------------------");
	    outState.putInt("position", Samo_MainActivity.rotate_count);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Only acts when the fragment was destroyed while an error code was pending.
	    if (Samo_Connect.errCode >= 0 && destroyed) {
	    	init();
			Log.d(TAG, "start on resume");
	    	if (Samo_MainActivity.rotate_count == 0){
			    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) loading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
			    else loading.execute();
	    	} else{
				setFilter();
			}
	    	destroyed = false;
	    }
	    // Relinks any running search task to this instance, so its onPostExecute uses a live
	    // fragment manager.
	    if (Task != null) Task.link(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();   

	    destroyed = true;
	}

	public void init() {
		 
		Log.d(TAG, "start init");
		initViews();
		
		String[] itemsConst, itemsVar;
		// The label array decides the row count (14 in the regular layout per itemTypes, 10 in the
		// incoming one); the value array is sized to match.
		if (Samo_Data.isIncoming) itemsConst = getResources().getStringArray(R.array.ConstTextIncoming);
		else itemsConst = getResources().getStringArray(R.array.ConstText);
		itemsVar = new String[itemsConst.length];
		// Every value starts as "Loading.." until setFilter or a loading task fills it.
		for (int i = 0; i < itemsConst.length; i++) itemsVar[i] = "Loading..";
		if (Samo_Data.isIncoming)
			adapterFilter = new Adapter_Filter(itemsConst, itemsVar, itemTypesIncoming);
		else
			adapterFilter = new Adapter_Filter(itemsConst, itemsVar, itemTypes);
		
        lvFilter.setAdapter(adapterFilter);	
        lvFilter.setOnItemClickListener(AdapterListener);
                
	}	
	
	private void initViews() {
	    lvFilter = (ListView) v.findViewById(R.id.lvFilter);
	    
	    btnOK = (Button) v.findViewById(R.id.btnOK);
	    // Each click creates a new StartSearch, since a finished task cannot be run again.
	    btnOK.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.btnOK:
					Log.d(TAG, "SEARCH STARTED");
					Task = new StartSearch();
				    Task.link(fragment);
				    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
					else Task.execute();
					
					break;
				}
			}
		});
	}	
	
	@SuppressLint("NewApi")
	public void SamoLoadData(){
		/* Load information of Tours Portal */
		try { Samo_Data.SID = Samo_Connect.login(Samo_Data.login, "okim"); } 
		catch (Exception e) { }
		
		if (Samo_Connect.errCode >= 0) {
			getActivity().showDialog(DIALOG_ERROR);
		} 
		else { //without errors			
			// Fills the departure town list before the filter task that depends on it is started.
			Samo_Data.TOWNFROM.setItems(Samo_Request.getTownFrom());
			if(Samo_Data.TOWNFROM != null){
				Log.d(TAG, "townfrom ok");
			    ChangeFilter_AsyncTask Task = new ChangeFilter_AsyncTask();
			    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,true);
				else Task.execute(true);
			}
		}	
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void changeTownFrom(){
		// A town change resets every row, including row 0, which shows the route.
		for (int i=0; i<adapterFilter.getCount(); i++) adapterFilter.setItem(i, "Loading..");
		adapterFilter.notifyDataSetChanged();

	    ChangeFilter_AsyncTask Task = new ChangeFilter_AsyncTask();
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,true);
		else Task.execute(true);
		
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void changeStateTo(){
		
		// A state change starts at row 1, so row 0 keeps showing the route while the rest reloads.
		for (int i=1; i<adapterFilter.getCount(); i++) adapterFilter.setItem(i, "Loading..");
		adapterFilter.notifyDataSetChanged();
		
		ChangeFilter_AsyncTask Task = new ChangeFilter_AsyncTask();
	    // Passes false, unlike changeTownFrom and the loading paths, which pass true.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,false);
		else Task.execute(false);

	}
	
	public static void setFilter(){
		Log.d(TAG, "set filter start");
		// i is 1 for the incoming layout and 0 otherwise, so each index below is a regular row
		// minus an offset; for example 12-4*i is row 12 in the regular list and row 8 in the
		// incoming one.
		int i = 1;
		try {
			if (!Samo_Data.isIncoming){
				i = 0;
				// Nights, meal and route rows exist only in the regular layout, so they are
				// written only when i is 0.
				adapterFilter.setItem(4-3*i, Samo_Data.getNights());
				adapterFilter.setItem(10-5*i, Samo_Data.MEAL.getSelectedNames());
				adapterFilter.setItem(0, Samo_Data.TOWNFROM.getSelectedName() + " - " + Samo_Data.STATE.getSelectedName());
			}
			adapterFilter.setItem(2-2*i, Samo_Data.CHECKIN_BEG.get("selected").toString());
			adapterFilter.setItem(3-2*i, Samo_Data.CHECKIN_END.get("selected").toString());
			adapterFilter.setItem(12-4*i, Samo_Data.TOWNTO.getSelectedNames());
			adapterFilter.setItem(13-4*i, Samo_Data.HOTELS.getSelectedNames());
			adapterFilter.setItem(11-4*i, Samo_Data.STARS.getSelectedNames());
			// The travellers row shows adults and children together; for example, 2 adults and 1
			// child show "3".
			adapterFilter.setItem(6-3*i, String.valueOf(Samo_Data.adult + Samo_Data.child));
			adapterFilter.setItem(8-3*i, Samo_Data.getPrices());
			// Re-enables the list that StartLoading.onPreExecute disabled.
			for (i = 0; i<adapterFilter.getCount(); i++) lvFilter.setEnabled(true);

			// Persists the selection before redrawing, so a later restart can restore it from
			// preferences.
			saveFilter();
			adapterFilter.notifyDataSetChanged();
		}
		catch (Exception e){
			// Any failure while reading Samo_Data lands here. With a loading task present, the
			// rows just fall back to placeholders; otherwise an error text is stored, OK is
			// disabled and the error dialog is shown.
			if (loading != null)
				for (i = 0; i<adapterFilter.getCount(); i++) adapterFilter.setItem(i, "Loading..");
			else {
				Samo_Data.error = "Ошибка на сервере Туроператора либо нет связи с интернетом";
				btnOK.setEnabled(false);
		    	for (i = 0; i<10; i++) lvFilter.setEnabled(false);
	    	
				Samo_MainActivity.activity.showDialog(DIALOG_ERROR);
			}
		}
	}
	
	public static void saveFilter(){
		// Each value is written with its own editor and a synchronous commit.
		Samo_MainActivity.settings.edit().putString(sett_townfrom,Samo_Data.TOWNFROM.getSelectedId()).commit();
		Samo_MainActivity.settings.edit().putString(sett_state,Samo_Data.STATE.getSelectedId()).commit(); 
		Samo_MainActivity.settings.edit().putInt(sett_nights_from,Samo_Data.nights_from).commit();
		Samo_MainActivity.settings.edit().putInt(sett_nights_to,Samo_Data.nights_to).commit();
		Samo_MainActivity.settings.edit().putInt(sett_adult,Samo_Data.adult).commit();

		StringBuilder childAges = new StringBuilder();
		// Joins the first child ages with a trailing comma, so 2 children aged 3 and 7 give "3,7,"
		// and 0 children give an empty string; childAges needs at least child entries.
		for (int i=0; i<Samo_Data.child; i++) childAges.append(Samo_Data.childAges[i]).append(",");
		Samo_MainActivity.settings.edit().putString(sett_child,childAges.toString()).commit();
		Samo_MainActivity.settings.edit().putInt(sett_child_count,Samo_Data.child).commit();
		
		Samo_MainActivity.settings.edit().putString(sett_meal,Samo_Data.MEAL.getIntList()).commit();
		Samo_MainActivity.settings.edit().putString(sett_star,Samo_Data.STARS.getIntList()).commit();
		Samo_MainActivity.settings.edit().putString(sett_hotel_town,Samo_Data.TOWNTO.getIntList()).commit();
		Samo_MainActivity.settings.edit().putString(sett_hotel,Samo_Data.HOTELS.getIntList()).commit();
		Log.d(TAG, "save_filter");
	}
	
	//***************Adapter_Filter*************************	
    class Adapter_Filter extends BaseAdapter {

    	final String TAG = "Adapter Filter";
    
    	final String ATTRIBUTE_NAME_TEXT = "ConstText";
    	final String ATTRIBUTE_NAME_VALUE = "VariableText";
	
    	String[] names;
    	String[] values;
    	
    	static final int ITEM_BEGIN = 1;
    	static final int ITEM_CENTER = 2;
    	static final int ITEM_END = 3;
    	static final int ITEM_ALONE = 4;
    	static final int ITEM_DIVIDER = 5;
    	
    	/**
    	 * Row kind per position, shared with the fragment's itemTypes or itemTypesIncoming array.
    	 */
    	int[] itemTypes;
    	
    	public Adapter_Filter(String[] names, String[] values, int[] itemTypes) {
    		this.names = names;
    		this.values = values;
    		this.itemTypes = itemTypes;
    	}
    
    	public int getCount() {
    		return names.length;
    	}

    	public Object getItem(int position) {
    		return values[position];
    	}


    	public int getStringLength(int position, LayoutInflater inflater) {

    		return position;
    	}

    	public void setItem(int position, String value){
    		// Writes straight into the value array without notifying the list, so callers follow
    		// up with notifyDataSetChanged.
    		values[position] = value;
    	}

		public long getItemId(int position) {
		    return position;	
		}   	
		
		@Override
		public boolean areAllItemsEnabled() {
		
			// Returns false because divider rows are not clickable, and isEnabled reports which
			// rows those are.
			return false;
		}
	
		@Override
		public boolean isEnabled(int position) {
			if (itemTypes[position] == ITEM_DIVIDER)
				return false;
			return true;
		}
	
    	@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
    		
    		View view;
    		// Dividers use their own layout with no text, while other rows get a selector
    		// background matching their place in a group.
    		if (itemTypes[position] == ITEM_DIVIDER){
    			view = getActivity().getLayoutInflater().inflate(R.layout.list_divider,parent,false);
    		}
    		else{
    			view = getActivity().getLayoutInflater().inflate(R.layout.item,parent,false);
    			switch (itemTypes[position]){
    			case ITEM_BEGIN: 
    				view.setBackgroundResource(R.drawable.top_selector);
    				break;
    			case ITEM_CENTER:
    				view.setBackgroundResource(R.drawable.center_selector);
    				break;
    			case ITEM_END: 
    				view.setBackgroundResource(R.drawable.bottom_selector);
    				break;
    			case ITEM_ALONE: 
    				view.setBackgroundResource(R.drawable.both_selector);
    				break;
    			default:
    				break;
    			}
        		TextView tvConstText = (TextView) view.findViewById(R.id.ConstText);
        		tvConstText.setText(names[position]);    		
        		TextView tvVariableText = (TextView) view.findViewById(R.id.VariableText);
        		tvVariableText.setText(values[position]);      		
    		}
    		return view;
    	}
    }
	//**************end of Adapter_Filter*************************	
    
 
     //**************start of load_function*************************
    
    static class StartLoading extends AsyncTask<Void, Void, Void> {
    	   Activity activity;
    	   Bundle args;
    	   
    	   Location myLocation = null;
    	   Double lat, lon;
    	   
	       public void setBundleArguments(Bundle args) {
	    	   this.args = args;
	       }
    	 
    	   private void getLocation() {
       	        // Get the location manager
    	        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    	        // With GPS on, the last fix comes from the best provider for default criteria;
    	        // otherwise it comes from the network provider. Either way myLocation can remain
    	        // null.
    	        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	        if (isGPSEnabled == true) {
    	            Criteria crta = new Criteria();
    	            String gpsProviderName = locationManager.getBestProvider(crta,false);
    	            Location location = locationManager.getLastKnownLocation(gpsProviderName);
    	            try {
    	                myLocation = location;
    	            } catch (NullPointerException e) {
    	            	myLocation = null;
    	            }
    	        } else {
        	        // First get location from Network Provider
    	            if (locationManager != null) {
    	            	myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	            }
    	        }
       	    }
       	
    	   public void findNearestTown()
       	   {
    		   String TAG = "findNearestTown";

    		   getLocation();
    		   // A null myLocation makes this line throw, and the try in onPostExecute catches it,
    		   // which also skips the settings dialog.
    		   Log.d(TAG, "lat " + myLocation.getLatitude() + " long " + myLocation.getLongitude());
    		   
    		   Float distance = null; // in metres
    		   int i;
    		   for (i = 0; i < Samo_Data.TOWNFROM.size(); i++) {
    			   if (Samo_Data.TOWNFROM.get(i).containsKey("longitude") && Samo_Data.TOWNFROM.get(i).containsKey("latitude")) {
    				   Location dest = new Location(myLocation);
	        	       dest.setLatitude(Double.parseDouble(Samo_Data.TOWNFROM.get(i).get("latitude").toString()));
	        	       dest.setLongitude(Double.parseDouble(Samo_Data.TOWNFROM.get(i).get("longitude").toString()));
	        	       // Keeps the smallest distance and moves the selection at every improvement,
	        	       // so distances of 5000, 1200 and 3000 metres leave index 1 selected. Towns
	        	       // without coordinates are skipped, and if none have them the selection
	        	       // stays as it was.
	        	       if (distance == null || distance > myLocation.distanceTo(dest)) {
						   distance = myLocation.distanceTo(dest);
	        	    	   Log.d(TAG, Samo_Data.TOWNFROM.get(i).get("name").toString() + " dist="+distance);
	        	    	   Samo_Data.TOWNFROM.setSelection(i);
	        	       }
    			   } 
    		   }
    		   SharedPreferences.Editor ed = Samo_MainActivity.settings.edit();
    		   // Saves the chosen town under "listTown", which onPostExecute reads back when no
    		   // arguments were given.
    		   ed.putString("listTown", Samo_Data.TOWNFROM.getSelectedId());
    		   ed.commit();
    		   Log.d(TAG, "selected location " + Samo_Data.TOWNFROM.getSelectedName());
       	   }
    	 
      	   public void link(Activity fragmentActivity) {
    	       activity = fragmentActivity;
    	   }    	 
    	   
    	   protected void onPreExecute() {
    	       super.onPreExecute(); 
    		   Log.d(TAG, "Starting_Searching");
    		   btnOK.setEnabled(false);
    		   activity.setProgressBarIndeterminateVisibility(true);
    		   int i = 0;
    		   if (!Samo_Data.isIncoming){
	    		   // In the regular layout every row but the last is reset, while the incoming
	    		   // layout resets all rows; the list is disabled until setFilter runs.
	    		   for (i=0; i<adapterFilter.getCount()-1; i++){
	    			   adapterFilter.setItem(i, "Loading..");
	    			   lvFilter.setEnabled(false);
	    		   }
    		   }else for (i=0; i<adapterFilter.getCount(); i++){
	    			   adapterFilter.setItem(i, "Loading..");
	    			   lvFilter.setEnabled(false);
	    		   }
    	   }
    	 
    	   @Override
    	   protected Void doInBackground(Void... arg0) {
    	     try {
        		   Log.d(TAG, "start login");	
        	       Samo_Data.SID = Samo_Connect.login(Samo_Data.login, Samo_Data.pass);
        	       Log.d(TAG, "end login errCode=" + Samo_Connect.errCode);
        	 } finally {
        		 // In finally, so the error dialog check in onProgressUpdate runs on the UI thread
        		 // even if login throws.
        		 publishProgress();
        	 }
        	 // Cancelling on an error means AsyncTask calls onCancelled instead of onPostExecute,
        	 // so the error is shown through onProgressUpdate.
        	 if (Samo_Connect.errCode >= 0)
        		 cancel(false);
        	 Log.d(TAG, "isCancelled " + isCancelled());
        	 // Towns are fetched only for the regular layout, and a failed fetch leaves TOWNFROM
        	 // as it was.
        	 if (!Samo_Data.isIncoming && Samo_Connect.errCode < 0 && !isCancelled()) {
        		 try{
        		   Samo_Data.TOWNFROM.setItems(Samo_Request.getTownFrom());
        		 }
        		 catch (Exception e){ };
        	 }
        	 return null;
        	 
    	   }
     
    	   @Override
    	   protected void onProgressUpdate(Void... values) {
    	       super.onProgressUpdate(values);  
    	       if (Samo_Connect.errCode >= 0)
    	           activity.showDialog(DIALOG_ERROR);
    	   }
     
    	   @SuppressLint("NewApi")
    	   protected void onPostExecute(Void result) {
    	       super.onPostExecute(result); 
      		
      	       Log.d(TAG, "Starting_searching finished");
      	       if (Samo_Connect.errCode >= 0){
	        	   activity.setProgressBarIndeterminateVisibility(false);
	        	   activity.showDialog(DIALOG_ERROR);
	           }
      	       else{ // без ошибок			
      	    	   if (Samo_Data.TOWNFROM != null){ // города получены
    		    	   try {
    		    		   Log.d(TAG, "settings " + Samo_MainActivity.settings.getString("listTown", "null"));
    		    		   // Unless the user turned off the town prompt, the nearest town is
    		    		   // picked and the settings dialog opens.
    		    		   if (!Samo_MainActivity.settings.getBoolean("show_town_again",false)) try {
   			    			   findNearestTown();
   			    			   activity.showDialog(DIALOG_SETTINGS);
    		    		   } catch (Exception e) {}
    		    		   // Arguments win over the saved town; without them the "listTown" value
    		    		   // applies, which findNearestTown may have just overwritten, and the
    		    		   // default is "1".
    		    		   if (args != null){
    						   Log.d(TAG, "setTownID " + args.getString("attribute_town_id"));
    						   Samo_Data.TOWNFROM.setSelection(args.getString("attribute_town_id"));
    					   }
    		    		   else Samo_Data.TOWNFROM.setSelection(Samo_MainActivity.settings.getString("listTown", "1"));
	    		       } catch (Exception e) {
	    		    	   e.printStackTrace();
	    		       }
    		    	   ChangeFilter_AsyncTask Task = new ChangeFilter_AsyncTask();
    		    	   // The filter task gets the preferences and any arguments, so it can restore
    		    	   // saved choices.
    		    	   Task.setPreferences(Samo_MainActivity.settings);
    				   if(args != null) Task.setBundleArguments(args);
    				   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,true);
    				   else Task.execute(true);
    			   }
      	       }
     	   }
 
    }
     //**************end of load_function*************************
     
     //**************common search function*************************

    class StartSearch extends AsyncTask <Void, Void, Void> {
    	/**
    	 * Fragment whose fragment manager swaps the search area; it is set through link before
    	 * execute.
    	 */
    	Fragment fragment;
    	boolean showToast = false;
    	boolean error;
    	  
    	 void link (Fragment fragment) {
    		    this.fragment = fragment;
    	 }
    	 
     protected void onPreExecute() {
        super.onPreExecute();
        
	   Log.d(TAG, "Starting_Loading");
	   btnOK.setEnabled(false);
	   // With details on, the search area shows a progress fragment in place; otherwise a result
	   // activity is opened with the "progress" extra.
	   if(Samo_MainActivity.withDetails){
		   Fragment frag = new Fragment_Progress();
		   FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
		   ft.replace(R.id.frame_search,frag);
		   ft.commit();
	   }
	   else startActivity(new Intent(getActivity(), FragmentActivity_Search_Result.class).putExtra("progress", true));
     }
    
        @Override
        protected Void doInBackground(Void... arg0) {
        // The search runs here only with details on; otherwise the task does nothing in the
        // background and error stays false.
        if (Samo_MainActivity.withDetails){
        	try {
				Samo_Request.price(); 
			    // An empty result triggers one wider retry, and showToast is true only if that
			    // retry found prices.
			    if (Samo_Data.PAGES_COUNT == 0 && Samo_Data.PRICES.size() == 0)
			    	showToast = findPrices();
			    error = false;
        	 } catch (Exception e) { error = true; }
        }
		   return null;
       }
        
        boolean findPrices() { 
        	boolean found = true; 
        	Map<String, String> requestSearch = new HashMap<String, String>();
        	Samo_Request.setPriceRequestDefaultParams(requestSearch);
    		// Widens nights by one each way without going below 1, so 5-8 becomes 4-9 and 1-8
    		// becomes 1-9.
    		requestSearch.put("NIGHTS_FROM", String.valueOf(Samo_Data.nights_from > 1 ? Samo_Data.nights_from - 1 : 1));
    		requestSearch.put("NIGHTS_TILL", String.valueOf(Samo_Data.nights_to + 1));
    		Calendar datebeg = Samo_Request.getDateBeg();
    		// Widens the check-in window by seven days on each side.
    		datebeg.add(Calendar.DAY_OF_YEAR, -7);
    		Calendar dateend = Samo_Request.getDateEnd();
    		dateend.add(Calendar.DAY_OF_YEAR, 7);
    		requestSearch.put("CHECKIN_BEG", Samo_Encoding.yMd(datebeg));
    		requestSearch.put("CHECKIN_END", Samo_Encoding.yMd(dateend));
       		JSONObject response = Samo_Request.getPrices(requestSearch);
       		
       		ArrayList<Map<String, Object>> prices = Samo_Request.grouping_prices(Samo_JSONConverter.convert(response.optJSONArray("PRICES")));
       		if (prices.size() > 0) {
       			Samo_Data.PRICES.addAll(prices);
    			Samo_Data.PAGE = response.optInt("PAGE");
    			Samo_Data.PAGES_COUNT = response.optInt("PAGES_COUNT");
    			// On success the widened values are written back into Samo_Data, so setFilter in
    			// onPostExecute shows what was actually searched.
    			if (Samo_Data.nights_from > 1) Samo_Data.nights_from --;
    			Samo_Data.nights_to ++;
    			Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(datebeg));
    			Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(dateend));
       		} else found = false;
        	return found;
        }
    
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	
        	Log.d(TAG, "Sarting_Loading finished");
        	if (error)
        		Samo_MainActivity.activity.showDialog(DIALOG_ERROR);
        	else
        	try{
        	  	// Results need both a page count and prices; otherwise the no-result fragment is
        	  	// shown.
        	  	if (Samo_Data.PAGES_COUNT > 0 && Samo_Data.PRICES.size() > 0) {//если найдены результаты поиска	
        	  		if (Samo_MainActivity.withDetails){
	    	  		   Fragment frag = new Fragment_Search_Result();
					   FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
					   ft.replace(R.id.frame_search,frag);
					   // Allows state loss because the task can finish after the activity has
					   // saved its state.
					   ft.commitAllowingStateLoss();
					   btnOK.setEnabled(true);
				   }
	    	  	}
	    	 	else{
	    	 		if (Samo_MainActivity.withDetails){
						Fragment frag_noResult = new Fragment_noResult();
						FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
						ft.replace(R.id.frame_search,frag_noResult);
						ft.commit();
			    	    btnOK.setEnabled(true);
	    	 		}
	    	 	}
	    	 
	    	 // Redraws the filter with the widened values and tells the user the search was
	    	 // broadened.
	    	 if (showToast) {
	    		 setFilter();
		 		 Toast.makeText(getActivity(), "По вашему запросу результатов не найдено, параметры поиска автоматически расширены.", Toast.LENGTH_LONG).show();
	    	 }
        	} catch (NullPointerException e) {}
        }
    }
}
