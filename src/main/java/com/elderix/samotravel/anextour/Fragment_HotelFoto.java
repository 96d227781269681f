/*
 * Shows one hotel photo and its caption, loading the image by URL through the shared ImageLoader.
 * The host creates it with newInstance, whose item map supplies src, alt and position.
 * onSaveInstanceState copies these into the bundle, and onCreateView rebuilds the map from the
 * bundle after recreation. A double tap on the image opens Activity_HotelFoto at the item's
 * position, limited by the shared Samo_Data.opendGallerys counter.
 */
package com.elderix.samotravel.anextour;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Fragment_HotelFoto extends Fragment  {
	private final String TAG = "Fragmnet_HotelFoto";
	/**
	 * Set only by newInstance or by the saved-state restore; while it is null, the image and
	 * caption are left empty.
	 */
	private Map<String, Object> item;
	/**
	 * Absolute path of the disk-cached file for the loaded image, filled in once loading
	 * completes.
	 */
	private String imagePath;
	private static ImageLoader imageLoader;

	ArrayList<Map<String, Object>> images;

	public Fragment_HotelFoto(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.foto, null);
		ImageView image = (ImageView) v.findViewById(R.id.ivFoto);

		imageLoader =ImageLoader.getInstance();

		// After recreation src, alt and position are restored from the saved state.
		if(savedInstanceState != null)
			if(savedInstanceState.containsKey("src")){
				item = new HashMap<String, Object>();
				item.put("src", savedInstanceState.getString("src"));				
				item.put("alt", savedInstanceState.getString("alt"));
				item.put("position", savedInstanceState.getString("position"));
			}
		
		if(item!=null){
			imageLoader.displayImage(item.get("src").toString(), image, 
					new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {

				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {	

					// Looks up the cached file for the URI that just finished loading and keeps
					// its path.
					imagePath = DiscCacheUtil.findInCache(imageUri, imageLoader.getDiscCache()).getAbsolutePath();


				}
			});
			((TextView) v.findViewById(R.id.tvFotoDescr)).setText(item.get("alt").toString());
		}

		final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureListener());
		image.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {		                
				return gestureDetector.onTouchEvent(event);
			}
		});
		// Retained across configuration changes, so item stays on the instance when the activity
		// is recreated.
		setRetainInstance(true);
		return v;		
	}

	public static Fragment newInstance(Map<String, Object> item) {
		Fragment_HotelFoto frag = new Fragment_HotelFoto();
		
		// Item is set on the field, not through arguments, so a system-recreated instance gets it
		// only through the saved-state path.
		frag.item = item ;
		return frag;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Requires an item with src, alt and position; a missing one throws here.
		outState.putString("src", item.get("src").toString());
		outState.putString("alt", item.get("alt").toString());
		outState.putString("position", item.get("position").toString());
				
		super.onSaveInstanceState(outState);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener { 

		@Override
		public boolean onDown(MotionEvent e) {  

			// GestureDetector reports a double tap only if onDown returns true.
			return true;  
		}  

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// open the gallery only once
			Samo_Data.opendGallerys++;
			// The counter is only raised here, so only the tap that brings it to exactly 1 starts
			// the activity; a tap that brings it to 2 or more starts nothing.
			if(Samo_Data.opendGallerys == 1){

				Intent intent = new Intent(getActivity(), Activity_HotelFoto.class);
				// The position was stored as a string, so it is parsed back to an int; a
				// non-numeric value throws NumberFormatException.
				intent.putExtra("pageNumber", Integer.valueOf(item.get("position").toString()));
				startActivity(intent);
			}
			return true;  
		}  
	}
}
