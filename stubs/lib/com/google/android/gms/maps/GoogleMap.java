// Stand-in for Google Maps' GoogleMap: draws no map. It keeps the markers, camera, map type, info-window
// adapter and listeners; its view lists one tappable row per marker and holds the open info window.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final LinearLayout view;
	/** The first child of the view; a tap on it is a tap on the open info window. */
	private final FrameLayout infoWindow;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private Marker shown;
	private InfoWindowAdapter adapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap(LinearLayout view) {
		this.view = view;
		infoWindow = new FrameLayout(view.getContext());
		infoWindow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (shown != null && infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(shown);
			}
		});
		view.addView(infoWindow);
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		TextView row = new TextView(view.getContext());
		row.setText(options.getTitle());
		row.setTextColor(Color.BLACK);
		row.setBackgroundColor(Color.HSVToColor(new float[] { options.getIcon().hue, 0.5f, 1f }));
		row.setPadding(8, 8, 8, 8);
		// A tap on a marker centres the camera on it and opens its info window.
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				marker.showInfoWindow();
			}
		});
		view.addView(row);
		return marker;
	}

	public void clear() {
		showInfoWindow(null);
		view.removeViews(1, view.getChildCount() - 1);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
	}

	/** The stand-in does not animate: the camera moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Only stored; unlike the real map, no location dot or button appears.
		myLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.adapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Web Mercator scale (256 dp per world width at zoom 0) over the view's size, or the screen's before layout. */
	public Projection getProjection() {
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		float w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		float h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		double degPerPx = 360.0 / (256 * dm.density * Math.pow(2, camera.zoom));
		double lat = camera.target.latitude, lng = camera.target.longitude;
		// Latitude uses the same degrees per pixel as longitude, whereas on the real Mercator map
		// a pixel spans fewer degrees of latitude away from the equator.
		double dLat = h / 2 * degPerPx, dLng = w / 2 * degPerPx;
		double south = Math.max(-90, lat - dLat), north = Math.min(90, lat + dLat);
		return new Projection(new VisibleRegion(new LatLng(south, lng - dLng), new LatLng(south, lng + dLng),
				new LatLng(north, lng - dLng), new LatLng(north, lng + dLng)));
	}

	/** Stand-in internals for Marker: the marker whose info window is open, or null. */
	public Marker infoWindowMarker() {
		return shown;
	}

	/** Stand-in internals for Marker: shows the info window of the marker (null closes it). The window counts as
	 * shown once the adapter has rendered it. */
	public void showInfoWindow(Marker marker) {
		shown = null;
		infoWindow.removeAllViews();
		if (marker == null) return;
		View window = adapter == null ? null : adapter.getInfoWindow(marker);
		// A view from getInfoContents fills the whole window here; the real map puts it inside its
		// default window frame.
		if (window == null && adapter != null) window = adapter.getInfoContents(marker);
		if (window == null) {
			TextView tv = new TextView(view.getContext());
			tv.setText(marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
			window = tv;
		}
		if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
		// The window stays a live view whose inner views can take taps; the real map shows it as
		// an image and reports only whole-window taps.
		infoWindow.addView(window);
		shown = marker;
	}
}
