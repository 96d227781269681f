/*
 * Shows a Google map with one azure marker for the hotel open in Samo_HotelActivity and one marker
 * for each distinct coordinate pair among the Samo_Data.PRICES rows. Price-row markers are green
 * when momentConfirm is "1" and yellow otherwise. Each marker's title is "hotel star (town)" and
 * its snippet lists check-in, nights, room, place, meal and price. CustomInfoWindowAdapter draws
 * these into one reused view and fetches the hotel picture through ImageLoader. Tapping an info
 * window finds the price row with the same title and opens Samo_HotelActivity for it. The spinner
 * changes the map type, and a camera position saved in onStop is applied by setUpMap when one
 * exists.
 */
package com.elderix.samotravel.anextour;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Activity_HotelMap extends FragmentActivity implements
        AdapterView.OnItemSelectedListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

  /**
   * Null until the map fragment hands out a map; every use goes through a null test or checkReady.
   */
  private GoogleMap mMap; 
  /**
   * Captured in onStop; when it is set, setUpMap moves the camera back to it after the markers
   * have placed it on the hotel.
   */
  private CameraPosition cameraPosition;
  private ImageLoader imageLoader;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_hotelmap);

    imageLoader = ImageLoader.getInstance();

    // The spinner's entries come from R.array.layers_array; setLayer matches their visible text
    // against the normal, hybrid, satellite and terrain strings.
    Spinner spinner = (Spinner) findViewById(R.id.layers_spinner);
    ArrayAdapter<CharSequence> adapter =
    ArrayAdapter.createFromResource(this, R.array.layers_array,
        android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(this);

    // getMap can return null before the map is ready, so setup is tried here and again on every
    // resume.
    setUpMapIfNeeded();
  }

  @Override
  protected void onResume() {
    super.onResume();
    setUpMapIfNeeded();
    if(mMap != null){
      updateTraffic();
      updateMyLocation();
    }
  }

  @Override
  protected void onStop() {
    if (mMap != null) {
      cameraPosition = mMap.getCameraPosition();
    }
    super.onStop();
  }

  /**
   * Markers, the adapter and the click listener are attached only on the first call that gets a
   * non-null map; later calls do nothing because mMap is already set.
   */
  private void setUpMapIfNeeded() {
    if (mMap == null) {
      mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
              .getMap();
      if (mMap != null) {
        setUpMap();
      }
    }
  }

  /**
   * Shows a short toast and returns false while there is no map, so callers can skip their map
   * work.
   */
  private boolean checkReady() {
    if (mMap == null) {
      Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
	// Returning false keeps the map's default behaviour: it centres on the marker and opens its
	// info window.
	return false;
  }
  
  @Override
  public void onInfoWindowClick(Marker marker) {
      
  	// Titles use the same "hotel star (town)" format as addMarkersToMap. Two price rows with equal
  	// hotel, star and town both match the same title; the first one opens.
  	String hotelName=marker.getTitle();

  	for(int i=0;i<Samo_Data.PRICES.size();i++){
  		if((Samo_Data.PRICES.get(i).get("hotel")+" "+Samo_Data.PRICES.get(i).get("star")+" ("+Samo_Data.PRICES.get(i).get("town")+")").equals(hotelName)){
  			Intent intent=new Intent(Samo_MainActivity.activity, Samo_HotelActivity.class);
  			
  			// The hotel screen gets the row's index in PRICES plus its hotelKey and hotelImage;
  			// toString throws if either key is missing from that row.
  			intent.putExtra("PricePos",i);
  			intent.putExtra("hotelKey",Samo_Data.PRICES.get(i).get("hotelKey").toString());
  			intent.putExtra("hotelImage",Samo_Data.PRICES.get(i).get("hotelImage").toString());

    		startActivity(intent);
    		finish();
    		break;
  		}
  	}
  	
  }

  /**
   * Markers go on first, then the info-window handling, and the saved camera is applied last so it
   * overrides the hotel-centred view set in addMarkersToMap.
   */
  private void setUpMap() {
    addMarkersToMap();
    
    mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
    mMap.setOnInfoWindowClickListener(this);
    if (cameraPosition!=null && mMap!=null){
    	mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
  }

  @SuppressWarnings("unchecked")
private void addMarkersToMap() {
	  
	    Map<String,Object> hotelGeo=new HashMap<String,Object>();
	    // Copies the first entry of the open hotel's "geo" list; an empty list makes get(0) throw.
	    hotelGeo.putAll(((ArrayList<Map<String,Object>>)Samo_HotelActivity.Hotel.get("geo")).get(0));
	    
	    // Keys are the raw "latitude longitude" text, and only one marker is added per key. For
	    // example, a row stored as 43.1 and 39.7 gives "43.1 39.7", so a later row with the same
	    // text is skipped, but a row written as "43.10" is not.
	    Map<String,Integer> markersCoordinats=new HashMap<String,Integer>();
	   
	    // If either coordinate is empty, the hotel gets no marker and the camera is left where it
	    // was.
	    if(hotelGeo.get("longitude").toString().length()>0 && hotelGeo.get("latitude").toString().length()>0){
	    mMap.addMarker(new MarkerOptions()
           .position(new LatLng(Double.parseDouble(hotelGeo.get("latitude").toString()), Double.parseDouble(hotelGeo.get("longitude").toString())))
           .title(Samo_HotelActivity.Hotel.get("name")+" "+Samo_HotelActivity.Hotel.get("star")+" ("+Samo_HotelActivity.Hotel.get("town")+")")
           .snippet(getString(R.string.check_in)+" "+Samo_HotelActivity.Price.get("checkIn")+"\n" 
				+getString(R.string.nights)+" "+Samo_HotelActivity.Price.get("nights")+"\n" 
				+getString(R.string.room)+" "+Samo_HotelActivity.Price.get("room")+"\n" 
				+getString(R.string.place)+" "+Samo_HotelActivity.Price.get("htplace")+"\n" 
				+getString(R.string.meal)+" "+Samo_HotelActivity.Price.get("meal")+"\n"
				+getString(R.string.prices)+" "+getString(R.string.from)+" "+Samo_HotelActivity.Price.get("discoCost")+" "+Samo_HotelActivity.Price.get("currency"))
           .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
    // Marks the hotel's spot as taken so a price row at the same coordinates does not put a second
    // marker on it.
    markersCoordinats.put(hotelGeo.get("latitude")+" "+hotelGeo.get("longitude"), 1);
    
    // Zooms to 15.5 first, then centres on the hotel; the zoom level is kept when the centre
    // changes.
    mMap.moveCamera(CameraUpdateFactory.zoomTo(15.5f));
    mMap.moveCamera(CameraUpdateFactory.newLatLng(new
    		LatLng(Double.parseDouble(hotelGeo.get("latitude").toString()), Double.parseDouble(hotelGeo.get("longitude").toString()))));
	    }
    
	for(int i=0;i<Samo_Data.PRICES.size();i++){
		if(!markersCoordinats.containsKey(Samo_Data.PRICES.get(i).get("latitude")+" "+Samo_Data.PRICES.get(i).get("longitude"))){
			// Only latitude is checked with containsKey; a row that has a latitude but no
			// longitude throws on toString.
			if(Samo_Data.PRICES.get(i).containsKey("latitude") && Samo_Data.PRICES.get(i).get("latitude").toString().length()>0 &&
					Samo_Data.PRICES.get(i).get("longitude").toString().length()>0){
				BitmapDescriptor bmp=null;
				// A missing momentConfirm, or any value other than "1", gives the yellow marker.
				if(Samo_Data.PRICES.get(i).containsKey("momentConfirm") && Samo_Data.PRICES.get(i).get("momentConfirm").toString().equals("1")){
					bmp=BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
				}else{
					bmp=BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
				}
		// adding markers
				mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(Samo_Data.PRICES.get(i).get("latitude").toString()), Double.parseDouble(Samo_Data.PRICES.get(i).get("longitude").toString())))
                        .title(Samo_Data.PRICES.get(i).get("hotel")+" "+Samo_Data.PRICES.get(i).get("star")+" ("+Samo_Data.PRICES.get(i).get("town")+")")
                        .snippet(getString(R.string.check_in)+" "+Samo_Data.PRICES.get(i).get("checkIn")+"\n" 
				+getString(R.string.nights)+" "+Samo_Data.PRICES.get(i).get("nights")+"\n" 
				+getString(R.string.room)+" "+Samo_Data.PRICES.get(i).get("room")+"\n" 
				+getString(R.string.place)+" "+Samo_Data.PRICES.get(i).get("htplace")+"\n" 
				+getString(R.string.meal)+" "+Samo_Data.PRICES.get(i).get("meal")+"\n"
				+getString(R.string.prices)+" "+getString(R.string.from)+" "+Samo_Data.PRICES.get(i).get("discoCost")+" "+Samo_Data.PRICES.get(i).get("currency"))
                        .icon(bmp));
				markersCoordinats.put(Samo_Data.PRICES.get(i).get("latitude")+" "+Samo_Data.PRICES.get(i).get("longitude"), 1);	
			}
			}
	}
		
  }


/** Called when the Traffic button is clicked. */
  public void onTrafficToggled(View view) {
    updateTraffic();
  }

  private void updateTraffic() {
    if (checkReady()) {
    }
  }

  /** Called when the My Location button is clicked. */
  public void onMyLocationToggled(View view) {
    updateMyLocation();
  }

  private void updateMyLocation() {
    if (checkReady()) {
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Receives the label text as shown in the spinner, not a map-type constant.
    String item = (String) parent.getItemAtPosition(position);
    setLayer(item);
  }

  /**
   * A label that matches none of the four strings only logs a message and leaves the map type
   * unchanged.
   */
  private void setLayer(String layerName) {
    if (checkReady()) {
      if (layerName.equals(getString(R.string.normal))) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      } else if (layerName.equals(getString(R.string.hybrid))) {
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      } else if (layerName.equals(getString(R.string.satellite))) {
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
      } else if (layerName.equals(getString(R.string.terrain))) {
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
      } else {
        Log.i("LDA", "Error setting layer with name " + layerName);
      }
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0) {
  }
  
  /**
   * Because getInfoWindow returns a full view, the map uses it as the whole window and never asks
   * getInfoContents. The same inflated view is refilled for each marker.
   */
  class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	    private final View mWindow;
	    /**
	     * Set each time a window is requested, so the load callback refreshes only the marker
	     * whose window is currently open.
	     */
	    Marker markerShowingInfoWindow;
	    /** The image the badge holds, so re-showing the window does not load it again. */
	    String shownImage;

	    CustomInfoWindowAdapter() {
	        mWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
	        getLayoutInflater().inflate(R.layout.custom_info_contents, null);
	    }

	    @Override
	    public View getInfoWindow(Marker marker) {
	    	markerShowingInfoWindow=marker;
	        // render fills the reused view with this marker's picture, title and snippet before
	        // the map snapshots it.
	        render(marker, mWindow);
	        return mWindow;
	    }

	    @Override
	    public View getInfoContents(Marker marker) {
	        return null;
	    }

	    private void render(Marker marker, View view) {
	    	
	    	String title=marker.getTitle();
	    	// Final so that the loading callback can set the bitmap after render has returned.
	    	final	ImageView image=((ImageView)view.findViewById(R.id.badge));
	    	
  	// The first price row whose built title equals the marker title supplies the image. If no row
  	// matches, the badge keeps whatever bitmap it last held.
  	for(int i=0;i<Samo_Data.PRICES.size();i++){
  		if((Samo_Data.PRICES.get(i).get("hotel")+" "+Samo_Data.PRICES.get(i).get("star")+" ("+Samo_Data.PRICES.get(i).get("town")+")").equals(title)){
  			ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(image, 0, 0);

  			// Without this check, every hide and show in onLoadingComplete would call render again
  			// and start the same download again.
  			if (!Samo_Data.PRICES.get(i).get("hotelImage").toString().equals(shownImage))
  			imageLoader.loadImage(Samo_Data.PRICES.get(i).get("hotelImage").toString(),  targetSize, new ImageLoadingListener() {

  			    @Override
  			    public void onLoadingStarted(String imageUri, View view) {
  			    }

  			    @Override
  			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
  			    }

  			    @Override
  			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
  			    	Log.d("imageLoader","loading complite");
  			        image.setImageBitmap(loadedImage);
  			        image.invalidate();
  			        shownImage = imageUri;
  		    	
  		            // The map shows an info window as a snapshot, so setting the bitmap alone does
  		            // not update the screen. Hiding and re-showing calls getInfoWindow again and
  		            // redraws the window with the image, which render does not load again. This
  		            // happens only while the window is still open, so a closed window is never
  		            // reopened.
  		            if (markerShowingInfoWindow != null && markerShowingInfoWindow.isInfoWindowShown()) {
  		                markerShowingInfoWindow.hideInfoWindow();
  		                markerShowingInfoWindow.showInfoWindow();
  		            }      
  			    }

  			    @Override
  			    public void onLoadingCancelled(String imageUri, View view) {
  			    }
           });
       // Only the first matching row starts a load.
       break;
  		}
  	}
       // A null title clears the title text, but a null snippet leaves the previous marker's
       // snippet in the reused view.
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
}
