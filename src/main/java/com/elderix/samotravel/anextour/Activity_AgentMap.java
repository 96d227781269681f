/*
 * Shows travel agents from Samo_Data.agents as green map markers around the town chosen in a
 * spinner. When the layout contains lvAgents, it also shows a list of agents. Markers and
 * allAgents are filled together so their indexes match, which lets camera moves filter the list to
 * the agents in view. Picking a different town fetches that town's agents in an AsyncTask, then
 * clears and rebuilds the markers. Tapping a marker's info window stores the matching agent and
 * its metro index in Samo_Data and finishes with RESULT_OK.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Map;

public class Activity_AgentMap extends FragmentActivity   implements GoogleMap.OnMarkerClickListener, 
GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener,AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener  {
	
	
	/**
	 * Markers in the order they were added; index i pairs with allAgents index i, which
	 * onCameraChange relies on.
	 */
	ArrayList<Marker> markers;
	/**
	 * Only the agents that got a marker, that is, those with usable coordinates.
	 */
	ArrayList<Map<String,Object>> allAgents;
	/**
	 * Backing list of adapAgent; it is cleared and refilled in place so the adapter keeps seeing
	 * the same list.
	 */
	ArrayList<Map<String,Object>> agents;
	
	public SimpleAdapter adapAgent;
	GoogleMap mMap;
	/**
	 * Saved in onStop and reapplied by setUpMap, so returning to the activity keeps the previous
	 * view instead of recentering on the town.
	 */
	private CameraPosition cameraPosition;
	/**
	 * True when the layout has the agent list; only then is the camera listener set, since
	 * onCameraChange uses agents and adapAgent.
	 */
	public boolean withDetails;
	public ProgressDialog dialogProgress ;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent);
		// This runs before withDetails is set, so the first setUpMap does not register the camera
		// listener; the second setUpMap call below does.
		setUpMapIfNeeded();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, Samo_Data.agentTownList.getArrayListByKey("name"));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner sp=(Spinner) findViewById(R.id.spAgentTowns);
		sp.setAdapter(adapter);
		// Restores the stored town; because this position equals the stored one, onItemSelected
		// does not start a fetch for it.
		sp.setSelection(Samo_Data.agentTownList.getSelectedPosition()); 
		sp.setOnItemSelectedListener(this);
	    withDetails =  (findViewById(R.id.lvAgents) != null);
		if(withDetails) {
			agents = new ArrayList<Map<String,Object>>(); 
	    	// A copy, so filtering on camera moves never changes Samo_Data.agents itself.
	    	agents.addAll(Samo_Data.agents);
	    	ListView lvAgent = (ListView)findViewById(R.id.lvAgents);
	    	adapAgent = new SimpleAdapter(this, agents, R.layout.item_agentlist,
	    	            new String[] {"name", "address", "phone", "email"},
	    	            new int[] {R.id.tvName, R.id.tvAddr, R.id.tvPhone, R.id.tvEmail });
	    	lvAgent.setOnItemClickListener(this);
	    	lvAgent.setAdapter(adapAgent);
	    }
		// setUpMapIfNeeded may already have added markers, so clearing keeps the map in step with
		// the fresh markers list. Without a map there is nothing to set up.
		if (mMap != null) {
			mMap.clear();
			setUpMap();
		}
		
	}

	 
	@Override
	protected void onResume() {
	    super.onResume();
	    setUpMapIfNeeded();
	    if (mMap != null) {
	    	updateMyLocation();
	    }
	}
	/** Saves the camera position before stopping the activity. */
	@Override
	protected void onStop() {
		if (mMap != null) cameraPosition = mMap.getCameraPosition();
		super.onStop();
	}
	
	/**
	 * Fetches the map from the fragment only once; getMap can return null when the map is not
	 * available, and onResume and onPostExecute call this again later.
	 */
	private void setUpMapIfNeeded() {
	// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
	// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
	                .getMap();
		// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}
	/**
	 * Adds the markers, installs the info window adapter and listeners, then applies the saved
	 * camera position if one exists, overriding the town centering done while adding markers.
	 * Callers clear the map first when they run it again.
	 */
	public void setUpMap() {
		addMarkersToMap();
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());  
		mMap.setOnInfoWindowClickListener(this);
		if (withDetails) {
	    	 mMap.setOnCameraChangeListener(this);
	     }
		if (cameraPosition != null && mMap != null) {
	        	mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	    }
		
	}
	/**
	 * Rebuilds markers and allAgents from Samo_Data.agents, skipping agents without a latitude key
	 * or whose latitude or longitude prints as "null". Each title is the agent's name and each
	 * snippet is address, phone and email on separate lines; onInfoWindowClick and onItemClick
	 * find agents by rebuilding this text.
	 */
	private void addMarkersToMap() {
		BitmapDescriptor color=BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
		markers = new ArrayList<Marker>();
		allAgents = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < Samo_Data.agents.size(); i++) {
			if (Samo_Data.agents.get(i).containsKey("latitude") && 
					!(Samo_Data.agents.get(i).get("latitude").toString().equals("null"))
					&& !(Samo_Data.agents.get(i).get("longitude").toString().equals("null"))) {
				StringBuilder sb = new StringBuilder();
				SpannableString span;
				sb.append(Samo_Data.agents.get(i).get("address")).append("\n")
					.append(Samo_Data.agents.get(i).get("phone")).append("\n")
					.append(Samo_Data.agents.get(i).get("email"));
				span = new SpannableString(sb.toString());
				LatLng ll=new LatLng(
						Double.parseDouble(Samo_Data.agents.get(i).get("latitude").toString()),
						Double.parseDouble(Samo_Data.agents.get(i).get("longitude").toString()));
				markers.add(mMap.addMarker(new MarkerOptions()
		        .position(ll)
		        .title(Samo_Data.agents.get(i).get("name").toString())
		        .snippet(span.toString())
		        .icon(color)));
				allAgents.add(Samo_Data.agents.get(i));
			}
		}
		Map<String,Object> selectedTown =Samo_Data.agentTownList.getSelectedItem();
		// Zoom is set first and the center second; moving to a LatLng keeps the current zoom, so
		// the selected town ends up centered at 10.5.
		mMap.moveCamera(CameraUpdateFactory.zoomTo(10.5f));
		// Center on the selected town
		mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng( Double.parseDouble(selectedTown.get("latitude").toString()),
				Double.parseDouble(selectedTown.get("longitude").toString())))); 
		
	}
    
    
    /**
     * Takes a View so it can serve as a click handler; enables the my-location layer or shows the
     * not-ready toast.
     */
    public void onMyLocationToggled(View view) {
	    updateMyLocation();
	}
    /**
     * Enables the my-location layer if the map is ready.
     */
    private void updateMyLocation() {
        if (checkReady()) {
        		mMap.setMyLocationEnabled(true);
        }
    }    
    
    /**
     * Checks that the map is ready and returns whether it is initialized.
     */
    private boolean checkReady() {
        if (mMap == null) {
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * Info window showing the agent's name and contact snippet.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    	 
        // View containing TextViews with ids "title" and "snippet".
        private final View mWindow ;
     
        Marker markerShowingInfoWindow ;
     
        CustomInfoWindowAdapter() {
        	
        	// One view is reused for every marker; render overwrites its texts before each return.
        	mWindow = getLayoutInflater().inflate(R.layout.custom_agent_info_window, null);
        	getLayoutInflater().inflate(R.layout.custom_agent_info_window, null);
            
        }
     
        @Override
        public View getInfoWindow(Marker marker) {
        	markerShowingInfoWindow=marker;
        	render(marker, mWindow);
            return mWindow;
        }
        /**
         * The map does not consult this while getInfoWindow returns a view.
         */
        @Override
        public View getInfoContents(Marker marker) {
        	return null;
        }
     
        private void render(Marker marker, View view) {
            
            String title = marker.getTitle();
            // A null title shows empty text, so the shared view does not keep the previous
            // marker's title.
            TextView titleUi = ((TextView) view.findViewById(R.id.title));
            if (title != null) {
                SpannableString titleText = new SpannableString(title);
                titleUi.setText(titleText);
            } else {
                titleUi.setText("");
            }
            
            String snippet = marker.getSnippet();
            TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
            if (snippet != null) {
            	SpannableString snippetText = new SpannableString(snippet);
                snippetUi.setText(snippetText);
            } 
        }
     
    }

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}




	/**
	 * Finds the agent whose rebuilt text equals the marker's title and snippet joined by a space.
	 * For example, name A, address B, phone C and email D give "A B\nC\nD" on both sides. The
	 * first match is selected in Samo_Data.agents; with no match nothing is selected, yet the
	 * activity still finishes with RESULT_OK.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		
		String title= marker.getTitle();
        String snippet = marker.getSnippet();
        for(int i=0; i<Samo_Data.agents.size(); i++) {
        	StringBuilder sb = new StringBuilder();
        	sb.append(Samo_Data.agents.get(i).get("name")).append(" ")
    		.append(Samo_Data.agents.get(i).get("address")).append("\n")
			.append(Samo_Data.agents.get(i).get("phone")).append("\n")
			.append(Samo_Data.agents.get(i).get("email"));
        	if(!sb.toString().equals(title+" "+snippet)) continue;
        	Samo_Data.agents.setSelection(i);
        	Map<String, Object> agent = Samo_Data.agents.get(i);
        	ArrayList<String> metrostations  = new ArrayList<String>();
        	// Stays 0 when there is no station list or the agent's station is not in it.
        	Samo_Data.selectedMetro=0;
    		if(Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation")!= null) {
    			metrostations.addAll( Samo_Data.getDistinctArrayList(Samo_Data.agents, "metrostation"));
    			// selectedMetro becomes the agent's station position in the distinct station list;
    			// for example, stations X, Y, Z with the agent at Y give 1.
    			for(int j=0; j<metrostations.size(); j++) {
    				if(agent.get("metrostation").toString().equals(metrostations.get(j))){
    					Samo_Data.selectedMetro=j;
    					break;
    				}
    			}
    		}
        	
        	break;
        }
		// The result goes to the activity that started this one, then the map closes.
		Intent intent = new Intent();
		intent.putExtra("result", "ok");
		setResult(RESULT_OK, intent);
		finish();
	}


	/**
	 * Refills the list with agents whose markers lie inside the visible bounds, reading allAgents
	 * by marker index; agents and adapAgent exist only when withDetails is true.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		agents.clear();
		for(int i=0; i<markers.size(); i++) {
				if(isVisibleArea(markers.get(i))) {
					agents.add(allAgents.get(i));
				}
		}
		adapAgent.notifyDataSetChanged();
	}

	 

	public void  itemClick(String agentName) {}
	
    
    /**
     * Builds the smallest bounds covering the four corners of the visible region; with a tilted or
     * rotated camera this box can include points just outside the screen.
     */
    public boolean isVisibleArea(Marker marker){
		LatLngBounds.Builder bld = new LatLngBounds.Builder();
		VisibleRegion vr = mMap.getProjection().getVisibleRegion();
		bld.include(vr.farLeft)
		.include(vr.farRight)
		.include(vr.nearLeft)
		.include(vr.nearRight);
		return bld.build().contains(marker.getPosition());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Without a map there is no marker to move to; checkReady shows a toast.
		if (!checkReady()) return;
		StringBuilder sb = new StringBuilder();
    	sb.append(agents.get(pos).get("name")).append(" ")
		.append(agents.get(pos).get("address")).append("\n")
		.append(agents.get(pos).get("phone")).append("\n")
		.append(agents.get(pos).get("email"));
    	// Same text layout as a marker's title, a space and its snippet, so the loop can find this
    	// agent's marker.
    	String agentName=sb.toString();
		
		for(int i=0; i<markers.size(); i++) {
        	sb = new StringBuilder();
        	sb.append(markers.get(i).getTitle()).append(" ")
    		.append(markers.get(i).getSnippet());
        	if(sb.toString().equals(agentName)) {
        		// Zooms in to at least 15.5 but never out: at zoom 17 the camera stays at 17, and
        		// at zoom 12 it goes to 15.5.
        		Float zoom=15.5f;
        		if(mMap.getCameraPosition().zoom >zoom) zoom= mMap.getCameraPosition().zoom;
        		
        		CameraPosition cameraPosition = new CameraPosition.Builder()
        			.target(markers.get(i).getPosition())   
        			.zoom(zoom)         
        			.build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        		// Only the first matching marker opens its info window.
        		markers.get(i).showInfoWindow();
            	break;
            }
        }
		
	}
	@SuppressLint("NewApi")
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Acts only on a change of town, so the spinner's callback for the already stored town
		// does not refetch.
		if(Samo_Data.agentTownList.getSelectedPosition() != pos) {
			Samo_Data.agentTownList.setSelection(pos);
			AgencyTownSelected task = new AgencyTownSelected();
			task.link(this);
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
			// chosen explicitly; earlier versions use execute.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Samo_Data.agentTownList.getSelectedId()});
			}
			else
			{
				task.execute(new String[]{Samo_Data.agentTownList.getSelectedId()});
			}
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	/**
	 * Loads the chosen town's agents while a non-cancelable progress dialog is shown, then
	 * refreshes the list and map on the UI thread. link must be called before execute, since every
	 * callback uses activity.
	 */
	class AgencyTownSelected extends AsyncTask<String, Void, Void> {
		Activity_AgentMap activity;

		void link(Activity_AgentMap activity) {
			this.activity = activity;
		}
		@Override
		protected void onPreExecute() {
			activity.dialogProgress = new ProgressDialog(activity);
			activity.dialogProgress.setMessage(activity.getString(R.string.wait));
			activity.dialogProgress.setIndeterminate(true);
			activity.dialogProgress.setCancelable(false);
			activity.dialogProgress.show();
			super.onPreExecute();
		}

	    @Override
	    protected Void doInBackground(String... params) {
	    	try {
	    		// Exceptions are swallowed, so onPostExecute still runs and shows whatever
	    		// Samo_Data.agents holds at that point.
	    		Samo_Request.agentInTownList(params[0]);
	    	}
	    	catch(Exception e){
	    		
	    	}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	activity.dialogProgress.dismiss();
	    	// agents is null when the layout has no list; it is created here so the copy below
	    	// works.
	    	if(activity.agents==null) activity.agents= new ArrayList<Map<String,Object>>();
	    	activity.agents.clear();
	    	activity.agents.addAll(Samo_Data.agents);
	    	if(activity.adapAgent == null)
	    		{
	    		activity.adapAgent = new SimpleAdapter(activity, activity.agents, R.layout.item_agentlist,
    	            new String[] {"name", "address", "phone", "email"},
    	            new int[] {R.id.tvName, R.id.tvAddr, R.id.tvPhone, R.id.tvEmail });
	    		}
	    	activity.adapAgent.notifyDataSetChanged();
	    	if(activity.mMap == null) activity.setUpMapIfNeeded();
	    	// Clearing first removes the old town's markers, because setUpMap adds new ones and
	    	// replaces the markers list.
	    	if (activity.mMap != null) {
	    		activity.mMap.clear();
	    		activity.setUpMap();
	    	}
			super.onPostExecute(result);
	    }

	}
	
}
