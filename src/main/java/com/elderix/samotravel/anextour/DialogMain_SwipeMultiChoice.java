/*
 * Shows the hotel filter as a swipeable list split into titled sections: favorites, the newest
 * overlooked_hotels rows, and the full hotel list for the chosen destination towns. For
 * DIALOG_HOTEL, onCreateDialog loads the hotels first and then matches favorite and overlooked ids
 * for the selected state back to those same hotel maps. A hotel shown in two sections is therefore
 * one shared map, and a tick or favorite mark on either row shows on both. SwipeAdapter flattens
 * everything into one row list, toggles ticks from the swipe front view and adds or removes
 * favorites in the database. onDismiss hands the ticked ids to Samo_Data.HOTELS and refreshes the
 * filter.
 */
package com.elderix.samotravel.anextour;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DialogMain_SwipeMultiChoice extends DialogFragment {
	private int id;
	private SwipeAdapter adapHotel;
	/**
	 * favorite_hotels and top_hotels hold references to maps inside hotels, never copies.
	 */
	ArrayList<Map<String, Object>> hotels, favorite_hotels, top_hotels;
	SwipeListView swipeList;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		id = getArguments().getInt("id");
		
        
		
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_swipe_list, null);
		
		swipeList = (SwipeListView) v.findViewById(R.id.lvMultiChoice);
		
			if(Samo_Data.isIncoming)
				((TextView) v.findViewById(R.id.tvDialogTitle)).setText(Fragment_Filter.adapterFilter.names[Fragment_Filter.clickPosition]);
			else
				((TextView) v.findViewById(R.id.tvDialogTitle)).setText(Fragment_Filter.adapterFilter.names[this.id]);
		
		((Button) v.findViewById(R.id.btnOK))
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		// Tapping the front view calls adapHotel.setChecked for the tapped position.
		swipeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		swipeList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				adapHotel.setChecked(position);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}

			@Override
			public void onListChanged(){
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			@Override
			public void onClickBackView(int position) {
			}

		});

		
		
		
		// The order matters: hotels must be filled before the two DB reads, which search it, and
		// the adapter constructor then removes its first element.
		switch (this.id) {
		
		case Fragment_Filter.DIALOG_HOTEL:
			hotels = new ArrayList<Map<String,Object>>();
			hotels.addAll(Samo_Data.getHotelsByTown("," + Samo_Data.TOWNTO.getIntList()));
			favorite_hotels = new ArrayList<Map<String,Object>>();
			setFavoriteHotels();
			top_hotels = new ArrayList<Map<String,Object>>();
			setTopHotels();
			adapHotel = new SwipeAdapter(hotels, favorite_hotels, top_hotels);
			swipeList.setFastScrollEnabled(true);
			swipeList.setAdapter(adapHotel);
			break;
		
		}
		
		CustomDialog dlg = new CustomDialog(getActivity());
		dlg.show();
		dlg.setContentView(v);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		return dlg;

	}
	
	/**
	 * Takes up to ten overlooked_hotels rows for the selected state, newest _id first, and keeps
	 * only ids found in hotels, in the same order; ids outside the current towns drop out.
	 */
	void setTopHotels(){
		Samo_DB db = new Samo_DB(getActivity());
		SQLiteDatabase sdb = db.getReadableDatabase();
		Cursor c = sdb.rawQuery("select * from overlooked_hotels where state_id = ? order by _id desc limit 10 ",
				new String[]{Samo_Data.STATE.getSelectedId()});
			top_hotels.clear();
			if (c.getCount() > 0) {
				Map<String, Object> tmp;
				// moveToFirst followed by the moveToNext loop visits every row once, the first
				// handled before the loop.
				c.moveToFirst();
				tmp = getItemByKey("id", c.getString(c.getColumnIndex("id")));
				if(tmp != null)
					top_hotels.add(tmp);
				while (c.moveToNext()) {
					tmp = getItemByKey("id", c.getString(c.getColumnIndex("id")));
					if(tmp != null)
						top_hotels.add(tmp);
				}
			}
		c.close();
		sdb.close();
	}
	
	/**
	 * Same read as setTopHotels against favorite_hotels, but also marks each found map with
	 * "favorite", which switches its row to the remove-button layout in every section.
	 */
	void setFavoriteHotels(){
		Samo_DB db = new Samo_DB(getActivity());
		SQLiteDatabase sdb = db.getReadableDatabase();
		Cursor c = sdb.rawQuery("select * from favorite_hotels where state_id = ? order by _id desc limit 10 ",
				new String[]{Samo_Data.STATE.getSelectedId()});
			favorite_hotels.clear();
			if (c.getCount() > 0) {
				Map<String, Object> tmp;
				c.moveToFirst();
				tmp = getItemByKey("id", c.getString(c.getColumnIndex("id")));
				if(tmp != null){
					tmp.put("favorite", "1");
					favorite_hotels.add(tmp);
				}
				while (c.moveToNext()) {
					tmp = getItemByKey("id", c.getString(c.getColumnIndex("id")));
					if(tmp != null){
						tmp.put("favorite", "1");
						favorite_hotels.add(tmp);
					}
				}
			}
		c.close();
		sdb.close();
	}
	
	/**
	 * Linear scan returning the first map whose value under key has the same text, or null when
	 * none matches.
	 */
	public Map<String, Object> getItemByKey(String key, String value){
		for (int i = 0; i < hotels.size(); i++) {
			if (hotels.get(i).containsKey(key)
					&& hotels.get(i).get(key).toString().equals(value)) {
				return hotels.get(i);
			}
		}
		return null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		switch (id) {
		case Fragment_Filter.DIALOG_HOTEL:
			Samo_Data.HOTELS.setHotelsSelection(adapHotel.getItemsCheckedIdArray());
			break;

		}
		if(this.id != Fragment_Filter.DIALOG_STATETO && this.id != Fragment_Filter.DIALOG_TOWNFROM ) Fragment_Filter.setFilter();
	}

	/**
	 * Flattens the sections into one list: row 0 is a copy of the first hotel map, then headers
	 * named from favorite, top_10 and hotels_list, each followed by its hotels.
	 */
	class SwipeAdapter extends BaseAdapter {
		ArrayList<Map<String, Object>> items, top, favorite;
		int checked;
		View.OnClickListener btnAddToFavoritesClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, Object> hotel = ((Map<String, Object>) v.getTag());
				// Rows without an id, or with id "0", are not saved as favorites.
				if(!hotel.containsKey("id") || hotel.get("id").toString().equals("0")) return;
				// Index 2 is just below the Favorites header; the same map object now sits in
				// items twice, and the mark switches both rows to the remove layout.
				hotel.put("favorite", "1");
				items.add(2, hotel);
				favorite.add(hotel);
				addFavoriteHotelToDB(hotel);
				notifyDataSetChanged();
				
			}
		};
		View.OnClickListener btnDelFavoritesClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is the row's own map, set in getView.
				Map<String, Object> hotel = ((Map<String, Object>) v.getTag());
				// Clearing "favorite" on the shared map also turns the hotel's other rows back to
				// the add layout; only the first matching row, which for a listed favorite is its
				// favorites-section row, leaves items.
				for(int i=0; i < items.size(); i++){
					if(items.get(i).containsKey("id") && items.get(i).get("id").toString().equals(hotel.get("id").toString())){
						items.get(i).remove("favorite");
						items.remove(i);
						items.trimToSize();
						break;
					}
				}
				notifyDataSetChanged();
				for(int i=0; i < favorite.size(); i++){
					if(favorite.get(i).containsKey("id") && favorite.get(i).get("id").toString().equals(hotel.get("id").toString())){
						favorite.remove(i);
					}
				}
				deleteFavoriteFromDB(hotel);
				notifyDataSetChanged();
			}
		};


		/**
		 * The passed hotel list loses its first element here, so it is mutated by construction;
		 * that element lives on only as the row-0 copy.
		 */
		SwipeAdapter(ArrayList<Map<String, Object>> items, ArrayList<Map<String, Object>> favorite, ArrayList<Map<String, Object>> top) {
			this.favorite = favorite;
			this.top = top;
			this.items = new ArrayList<Map<String,Object>>();
			Map<String, Object> anyMap = new HashMap<String, Object>();
			anyMap.putAll(items.get(0));
			this.items.add(anyMap);
			items.remove(0);
			Map<String, Object> m = new HashMap<String, Object>(); 
			m.put("name", getString(R.string.favorite));
			// Headers carry "selected" as "1" so getItemVisible can read it;
			// getItemsCheckedIdArray skips them because they have no "id".
			m.put("selected", "1");
			this.items.add(m);
			this.items.addAll(favorite);
			m = new HashMap<String, Object>();
			m.put("name", getString(R.string.top_10));
			m.put("selected", "1");
			this.items.add(m);
			this.items.addAll(top);
			m = new HashMap<String, Object>();
			m.put("name", getString(R.string.hotels_list));
			m.put("selected", "1");
			this.items.add(m);
			this.items.addAll(items);
			// When row 0 starts ticked, every hotel map is ticked too, and favorite and top rows
			// follow since they share those maps.
			if(anyMap.get("selected").toString().equals("1")){
				for(int i = 0; i < items.size(); i++)
					items.get(i).put("selected", "1");
			}
		}
		
		/**
		 * Headers have no "id", so they are not clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			return items.get(position).containsKey("id");
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every row must carry a "selected" value, which the constructor gives to headers.
		 */
		public int getItemVisible(int pos) {
			if (items.get(pos).get("selected").toString()
					.compareTo("1") == 0)
				return View.VISIBLE;
			else
				return View.INVISIBLE;
		}

		/**
		 * Toggles the tapped row; row 0 toggles every row. Unticking any other row also unticks
		 * row 0, so starting all ticked and tapping row 5 leaves rows 0 and 5 at "0". Shared maps
		 * make the same hotel's other rows follow.
		 */
		public void setChecked(int which){
			boolean changedMode;
			if(items.get(which).get("selected").toString().compareTo("1") == 0 )
				changedMode = false;
			else changedMode = true;
			if(changedMode){
				if(which == 0){
					for(int i=0; i < getCount(); i++)
						items.get(i).put("selected", "1");
				}else
					items.get(which).put("selected", "1");
				
			}else{
				if(which == 0){
					for(int i=0; i < getCount(); i++)
						items.get(i).put("selected", "0");
				}else{
					items.get(0).put("selected", "0");
					items.get(which).put("selected", "0");
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(items.get(position).containsKey("id")){
				if(items.get(position).containsKey("favorite")){
					view = getActivity()
							.getLayoutInflater().inflate(
									R.layout.item_swipe_multichoice_delete,
									parent, false);
					((Button) view.findViewById(R.id.btnDelFromFavorites))
							.setTag(items.get(position));
					((Button) view.findViewById(R.id.btnDelFromFavorites))
							.setOnClickListener(btnDelFavoritesClick);
				}else{
					view = getActivity()
							.getLayoutInflater().inflate(
									R.layout.item_swipe_multichoice,
									parent, false);
					((Button) view.findViewById(R.id.btnAddToFavorites))
					.setTag(items.get(position));
					((Button) view.findViewById(R.id.btnAddToFavorites))
							.setOnClickListener(btnAddToFavoritesClick);
				}
				ImageView iv = (ImageView) view
						.findViewById(R.id.ivChecked);
				iv.setVisibility(getItemVisible(position));
				((SwipeListView) parent).recycle(view, position);
				// Rounded backgrounds by section: a row is framed alone at position 0, in a
				// one-row list, as the single favorite at position 2, or as a single top hotel
				// between headers or the end. Otherwise a row after a header is the top, a row
				// before a header or at the end is the bottom, and the rest are the center.
				if(position == 0 || getCount() == 1 || (favorite.size() == 1 && position == 2) 
						|| (top.size() == 1 && !items.get(position-1).containsKey("id") 
						&& (position == getCount()-1 || !items.get(position+1).containsKey("id"))))
					view.setBackgroundResource(R.drawable.both_selector);
				else{
					if(position == 0 || !items.get(position-1).containsKey("id"))
						view.setBackgroundResource(R.drawable.top_selector);
					else{
						if(position == getCount()-1 || !items.get(position+1).containsKey("id"))
							view.setBackgroundResource(R.drawable.bottom_selector);
						else
							view.setBackgroundResource(R.drawable.center_selector);
					}
				}
				
				view.setTag(iv);
			}else{
				view = getActivity().getLayoutInflater()
						.inflate(
								R.layout.item_header,
								parent, false);
			}
			((TextView) view.findViewById(R.id.tvMulti_text)).setText(items.get(position).get("name").toString());
			
			
			
			return view;
		}
		
		
		/**
		 * Deletes any existing row with this id before inserting, so favorite_hotels keeps one row
		 * per hotel id, saved with the current state and origin town.
		 */
		public void addFavoriteHotelToDB(Map<String, Object> hotel){
			Samo_DB db = new Samo_DB(getActivity());
			SQLiteDatabase sdb = db.getReadableDatabase();
			Cursor cursor = sdb.rawQuery("SELECT DISTINCT * FROM favorite_hotels WHERE id = ?", 
	                   new String[]{hotel.get("id").toString()});
			cursor.moveToFirst();
			if(cursor.getCount() > 0)
				sdb.delete("favorite_hotels", "id = ?", 
         			   new String[] {hotel.get("id").toString()});
			ContentValues cv;
			cv = new ContentValues();
			cv.put("id", hotel.get("id").toString());
			cv.put("state_id", Samo_Data.STATE.getSelectedId());
			// Hotel maps must carry "townKey" and "name" here.
			cv.put("town_id", hotel.get("townKey").toString());
			cv.put("town_from_id", Samo_Data.TOWNFROM.getSelectedId());
			cv.put("name", hotel.get("name").toString());
			sdb.insert( "favorite_hotels", null, cv);
			sdb.close();
		}
		
		/**
		 * Removes every favorite_hotels row for the hotel id, whatever its state or town.
		 */
		public void deleteFavoriteFromDB(Map<String, Object> hotel){
			Samo_DB db = new Samo_DB(getActivity());
			SQLiteDatabase sdb = db.getReadableDatabase();
			Cursor cursor = sdb.rawQuery("SELECT DISTINCT * FROM favorite_hotels WHERE id = ?", 
	                   new String[]{hotel.get("id").toString()});
			cursor.moveToFirst();
			if(cursor.getCount() > 0)
				sdb.delete("favorite_hotels", "id = ?", 
         			   new String[] {hotel.get("id").toString()});
			sdb.close();
		}
		
		/**
		 * Only rows with both "id" and "selected" equal to "1" count; a hotel listed twice
		 * (favorite or top, and hotels) yields its id once.
		 */
		public ArrayList<String> getItemsCheckedIdArray() {
			ArrayList<String> result = new ArrayList<String>();
			
			for (int i = 0; i < getCount(); i++) {
				if (items.get(i).get("selected").toString()
						.compareTo("1") == 0 && items.get(i).containsKey("id")
						&& !result.contains(items.get(i).get("id").toString()))
					result.add(items.get(i).get("id").toString());
			}
			return result;
		}
	}
}
