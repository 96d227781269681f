/*
 * Shows the current hotel's photos in a swipeable ViewPager with a CirclePageIndicator, one
 * Fragment_HotelFoto per image map. The photo list comes from the first entry of the hotel's
 * "images" list in Samo_HotelActivity.Hotel; without that entry a "No photos" message is shown
 * instead. The starting page is taken from saved state after recreation or from the launching
 * intent's "pageNumber" extra, and onSaveInstanceState writes it back under the same key. Closing
 * the activity resets Samo_Data.opendGallerys to 0.
 */
package com.elderix.samotravel.anextour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class Activity_HotelFoto extends FragmentActivity {
	private static final String TAG = "activity hotel foto";
	private ViewPager pager;
	ArrayList<Map<String, Object>> images;
	private FotoPagerAdapter adap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		images = new ArrayList<Map<String, Object>>();
		if (Samo_HotelActivity.Hotel.get("images") != null) {
			setContentView(R.layout.activity_hotelfoto);
			Log.d(TAG, "onCreate");

			// The photos sit at Hotel["images"][0]["image"]; they are copied into the activity's
			// own list, which the adapter then shares.
			images.addAll(((ArrayList<Map<String, Object>>) ((ArrayList<Map<String, Object>>) Samo_HotelActivity.Hotel
					.get("images")).get(0).get("image"))); // фотки
			Log.d(TAG, images.get(0).get("src").toString());
			adap = new FotoPagerAdapter(getSupportFragmentManager(), images, getLayoutInflater());
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(adap);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int pos) {
					pager.setCurrentItem(pos);
				}
			});
			Intent intent = getIntent();
			if (savedInstanceState != null) // для ориентации
			{
				Log.d(TAG, "savedInstanceState != null");
				adap.notifyDataSetChanged();
				pager.setCurrentItem(savedInstanceState.getInt("pageNumber"));
			} else {
				adap.notifyDataSetChanged();
				pager.setCurrentItem(intent.getIntExtra("pageNumber", 0));
				Log.d(TAG, "savedInstanceState == null");
			}

			// The indicator is attached after the pager's page is set and is given the same start
			// page, so its highlighted dot matches the visible photo.
			final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

			indicator.setViewPager(pager);
			if (savedInstanceState != null) {
				indicator.setCurrentItem(savedInstanceState.getInt("pageNumber"));
			} else {
				indicator.setCurrentItem(intent.getIntExtra("pageNumber", 0));
			}
			// Radius is given in dp and scaled to pixels, e.g. 5 × density 2.0 = 10 px; the stroke
			// width works out to 0 at any density.
			final float density = getResources().getDisplayMetrics().density;
			// Alpha 00 makes the indicator background fully transparent.
			indicator.setBackgroundColor(0x00FFFFFF);
			indicator.setRadius(5 * density);
			indicator.setPageColor(0xFFFFCAAB);
			indicator.setFillColor(0xFFF16D1F);
			indicator.setStrokeColor(0xFF000000);
			indicator.setStrokeWidth(0 * density);
		} else {
			// там, где фотографий нет
			setContentView(R.layout.no_result);
			((TextView) findViewById(R.id.tvNoResult)).setText("No photos");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pager is built here only when onCreate did not build it and the hotel now has
		// images; when the pager already exists, resuming changes nothing.
		if (pager == null)
			if (Samo_HotelActivity.Hotel.get("images") != null) {
				pager = (ViewPager) findViewById(R.id.pager);
				if (adap == null) {
					adap = new FotoPagerAdapter(getSupportFragmentManager(), images, getLayoutInflater());
				}
				pager.setAdapter(adap);
			}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The page is saved only when the hotel has images, the only case in which onCreate
		// created the pager.
		if (Samo_HotelActivity.Hotel.get("images") != null) {
			outState.putInt("pageNumber", pager.getCurrentItem());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy hotel photo activity");
		Samo_Data.opendGallerys = 0;
		super.onDestroy();
	}

	/**
	 * Creates one photo fragment per image map; the count field is stored, but getCount reads the
	 * list size on each call.
	 */
	class FotoPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		private final String TAG = "FotoPagerAdapter";
		ArrayList<Map<String, Object>> items = null;
		LayoutInflater inflater;
		int count;

		public FotoPagerAdapter(FragmentManager fm, ArrayList<Map<String, Object>> pages, LayoutInflater inflater) {
			super(fm);
			items = pages;
			this.inflater = inflater;
			this.count = pages.size();
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, position + ") " + items.get(position).get("src"));
			// Each image map is tagged with its page index before being passed to the fragment.
			// Because the map is shared with the activity's list, the tag stays on it.
			items.get(position).put("position", position);
			return Fragment_HotelFoto.newInstance(items.get(position));
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public int getIconResId(int index) {
			// Every page reports icon id 0.
			return 0;
		}

	}

	/**
	 * Describes the adapter contract the indicator side uses: a per-page icon resource and the
	 * page count.
	 */
	public interface IconPagerAdapter {

		int getIconResId(int index);

		int getCount();

	}
}
