/*
 * Builds a vertical list of price rows for one hotel from Samo_Data.PRICES_HOTEL_BRON, one
 * inflated row per price map, with a check mark on the chosen price. The choice lives in the
 * static fields selected (a price id) and selectedPosition, so every instance of this fragment
 * shares it. visible holds the show or hide state of each row's description and is written to the
 * Bundle. onCreateView sets up or restores this state and then calls showPrices, which formats
 * each row and gets its background from getBackground. A row click moves the check mark and
 * updates selected.
 */
package com.elderix.samotravel.anextour;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

public class Fragment_Price_HotelBronTab extends Fragment{
	private final String TAG = "Fragment price hotelBronTab";
	static int selectedItem = -1;
	static int selectedPosition = -1;
	LinearLayout llPrices;
	/**
	 * Id of the chosen price; showPrices compares it with each row's "id" to decide which row gets
	 * the check mark.
	 */
	static String selected;
	static ListView lvPrice;
	/**
	 * One View.GONE or View.VISIBLE value per price row, indexed by row position; room clicks
	 * toggle it and onSaveInstanceState stores it.
	 */
	protected int[] visible;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		llPrices = new LinearLayout (getActivity());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llPrices.setLayoutParams(lp);
		llPrices.setOrientation(LinearLayout.VERTICAL);
		
		// Fresh start: all descriptions hidden and position 0. In incoming mode the chosen id is
		// the first row's; otherwise it comes from Samo_HotelActivity.Price.
		if (savedInstanceState == null){
			selectedPosition = 0;
			visible = new int[Samo_Data.PRICES_HOTEL_BRON.size()];
			for (int i = 0; i < Samo_Data.PRICES_HOTEL_BRON.size(); i++){
				visible[i] = View.GONE;
			}
			if (Samo_Data.PRICES_HOTEL_BRON.size() > 0){
				if (Samo_Data.isIncoming){
					selected = Samo_Data.PRICES_HOTEL_BRON.get(selectedPosition).get("id").toString();
				}
				else{
					selected = Samo_HotelActivity.Price.get("id").toString();
				}
			}
		}
		else{
			selectedPosition = savedInstanceState.getInt("selectedPosition");
			// Because the instance is retained, visible can still hold the earlier array here, so
			// a new one is made only when it is null; values are then copied from the saved array
			// by position.
			if (visible == null){
				visible = new int[Samo_Data.PRICES_HOTEL_BRON.size()];
			}
			for (int i = 0; i < Samo_Data.PRICES_HOTEL_BRON.size(); i++){
 				visible[i] = savedInstanceState.getIntArray("visible")[i];
			}
		}
		
		if(Samo_Data.PRICES_HOTEL_BRON.size() > 0){
			showPrices();
		}
		else{
			TextView tv = new TextView(getActivity());
			tv.setLayoutParams(lp);
			tv.setText(getString(R.string.no_prices));
			llPrices.addView(tv);
		}		
		// Keeps this fragment object, and with it the visible array, across configuration changes.
		setRetainInstance(true);
		return llPrices;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putInt("selectedPosition", selectedPosition);
		outState.putIntArray("visible", visible.clone());
	}
	
	public void showPrices(){
		for (int position = 0; position < Samo_Data.PRICES_HOTEL_BRON.size(); position++){
			Map<String, Object> item = Samo_Data.PRICES_HOTEL_BRON.get(position);
			View view = getActivity().getLayoutInflater().inflate(R.layout.item_price_hotel_bron, null, false);
			String cost = "";
			((TextView)view.findViewById(R.id.tvStrikePrice)).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			// By default the main price text shows price. When discoCost is lower, the full price
			// moves to the struck-through tvStrikePrice and discoCost becomes the main text. For
			// example, price 1200 and discoCost 1000 with currency USD give a struck "1200 USD"
			// and a main "1000 USD".
			String disco = item.get("price") + " " +item.get("currency");
			if (item.containsKey("discoCost")){
				if (Float.parseFloat(item.get("price").toString()) > Float.parseFloat(item.get("discoCost").toString())){
					cost = item.get("price") + " " +item.get("currency");
					disco = item.get("discoCost") + " " + item.get("currency");
				}
			}

			// A row is checked when its id equals selected and is not "0", or, in incoming mode,
			// when it is the selected row (the first one on a fresh start). selectedPosition ends
			// at the last row that matched.
			if ((item.get("id").toString().equals(selected) && !item.get("id").toString().equals("0")) || (Samo_Data.isIncoming && position == selectedPosition)){
				((ImageView)view.findViewById(R.id.ivGalka)).setSelected(true);
				selectedPosition = position;
			}
			((TextView)view.findViewById(R.id.tvStrikePrice)).setText(cost);
			((TextView)view.findViewById(R.id.tvDiscoCost)).setText(disco);
			String program = "";
			
			TextView tvDescr = (TextView) view.findViewById(R.id.tvDescr);
			// The row position is stored on the description view so the room click handler knows
			// which entry of visible to update.
			tvDescr.setTag(position);
			tvDescr.setVisibility(visible[position]);
			
			if (Samo_Data.isIncoming && item.containsKey("description")){
				((TextView) view.findViewById(R.id.tvDescr)).setText(item.get("description").toString());

				((LinearLayout)view.findViewById(R.id.llRoom)).setTag(tvDescr);
				((LinearLayout)view.findViewById(R.id.llRoom)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The llRoom tag is the description TextView, and that view's own tag is
						// the row position. Each toggle writes the new state back to visible so it
						// survives a save.
						if (((TextView) v.getTag()).getVisibility() == View.VISIBLE){
							((TextView) v.getTag()).setVisibility(View.GONE);
							visible[Integer.parseInt(((TextView) v.getTag()).getTag().toString())] = View.GONE;
						}
						else{
							((TextView) v.getTag()).setVisibility(View.VISIBLE);
							visible[Integer.parseInt(((TextView) v.getTag()).getTag().toString())] = View.VISIBLE;
						}
					}
				});
			}
			else{
				// Rows outside incoming mode, or rows without a description, hide the expand icon
				// and get no room click handler.
				view.findViewById(R.id.ivAddDescr).setVisibility(View.GONE);
			}
			if (item.containsKey("program")){
				program = " [" + item.get("program").toString() + "]";
			}
			String free_rooms = "";
			// Picks a plural form of the free-room text. "1" uses available_room1, 2 to 4 use
			// available_room2, and any other count uses available_room5. For example, 3 gives
			// room2, and both 11 and 21 give room5.
			if (item.containsKey("availableRoomCount")){
				if (item.get("availableRoomCount").equals("1")){
					free_rooms = "\n(" + getString(R.string.available_room1, item.get("availableRoomCount").toString()) + ")";
				}else if (Integer.parseInt(item.get("availableRoomCount").toString()) >= 2 && Integer.parseInt(item.get("availableRoomCount").toString()) <= 4){
						free_rooms = "\n(" + getString(R.string.available_room2, item.get("availableRoomCount").toString()) + ")";
					}else{
						free_rooms = "\n(" + getString(R.string.available_room5, item.get("availableRoomCount").toString()) + ")";
					}					
			}
			// The green span runs from the end of the room name to the end of the free-rooms text.
			// Its end is exclusive, so the " (htplace)" appended later stays uncoloured.
			SpannableStringBuilder text = new SpannableStringBuilder(item.get("room").toString() + free_rooms);
			if (free_rooms.length() > 0){
				ForegroundColorSpan style = new ForegroundColorSpan(Color.rgb(0, 128, 0));
				text.setSpan(style, item.get("room").toString().length(),
						text.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			((TextView)view.findViewById(R.id.tvRoomName)).setText(text.append(" (" + item.get("htplace") + ")"));
			((TextView)view.findViewById(R.id.tvMealName)).setText(item.get("meal").toString());
			// Row shape: a lone row is "both", the first row "top", the last row "bottom" and the
			// rest "center".
			if (Samo_Data.PRICES_HOTEL_BRON.size() == 1){
				view.setBackgroundResource(getBackground(item, "both"));
			}
			else if (position == 0){
				view.setBackgroundResource(getBackground(item, "top"));
			}
			else if (position == Samo_Data.PRICES_HOTEL_BRON.size() - 1){
				view.setBackgroundResource(getBackground(item, "bottom"));
			}
			else{
				view.setBackgroundResource(getBackground(item, "center"));
			}
			// The position tag lets the click handler find the previously selected row with
			// findViewWithTag(selectedPosition).
			view.setTag(position);

			if (Samo_Data.isIncoming){
					((TextView)view.findViewById(R.id.tvTownName)).setVisibility(View.GONE);
				  }
			// Stop-sale rows show the stop-sale text and the town in red and get no click
			// listener, so tapping cannot select them.
			if (item.containsKey("stopSale") && item.get("stopSale").toString().equals("1")){
				((TextView)view.findViewById(R.id.tvTownName)).setText(getString(R.string.stop_sale) + "\n" + item.get("town").toString() + program);
				((TextView)view.findViewById(R.id.tvTownName)).setTextColor(Color.RED);
			}
			else{
				((TextView)view.findViewById(R.id.tvTownName)).setText(item.get("tour").toString() + program);
				boolean status = true;
				// Outside incoming mode, a place status of "2" for the inbound or outbound flight
				// makes the row unselectable.
				if (!Samo_Data.isIncoming){
				    Map<String, Object> flight_status = Samo_Data.getPlaceStatus(item);
				    if (flight_status.get("in").equals("2") || flight_status.get("out").equals("2") ){
				    	status = false;
				    }
				}
				// make the price row selectable
				if (status){
			    	view.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							// Clears the check mark on the old row, sets it on the tapped one,
							// then records the tapped row's position and price id.
							View selectedOld = llPrices.findViewWithTag(selectedPosition);
							((ImageView)selectedOld.findViewById(R.id.ivGalka)).setSelected(false);
							((ImageView)v.findViewById(R.id.ivGalka)).setSelected(true);
							selectedPosition = (Integer) v.getTag();
							selected = Samo_Data.PRICES_HOTEL_BRON.get(selectedPosition).get("id").toString();
						}
					});	
				}
			}
			llPrices.addView(view);
		}
	}
	
	/**
	 * Chooses the row background by priority. momentConfirm "1" gives green, then stopSale "1"
	 * gives red, then, outside incoming mode, a flight status of "2" gives red; otherwise the
	 * plain selector is used. An unrecognised way value falls through to 0.
	 */
	int getBackground (Map<String, Object> item, String way){
		int res = 0;
		if (item.containsKey("momentConfirm") && item.get("momentConfirm").toString().equals("1")){
			if (way.equals("both")){
				return R.drawable.green_both_selector;
			}
			else if (way.equals("top")){
				return R.drawable.green_top_selector_line;
			}
			else if (way.equals("center")){
				return R.drawable.green_center_selector_line;
			}
			else if (way.equals("bottom")){
				return R.drawable.green_bottom_selector_line;
			}   
		}
		
		if (item.containsKey("stopSale") && item.get("stopSale").toString().equals("1")){
			if (way.equals("both")){
				return R.drawable.red_both;
			}
			else if (way.equals("top")){
				return R.drawable.red_top_line;
			}
			else if (way.equals("center")){
				return R.drawable.red_center_line;
			}
			else if (way.equals("bottom")){
				return R.drawable.red_bottom;
			}   
		}
		
		if (!Samo_Data.isIncoming){
			Map<String, Object> flight_status = Samo_Data.getPlaceStatus(item);
			if (flight_status.get("in").equals("2") || flight_status.get("out").equals("2") ){
				if (way.equals("both")){
					return R.drawable.red_both;
				}
				else if (way.equals("top")){
					return R.drawable.red_top_line;
				}
				else if (way.equals("center")){
					return R.drawable.red_center_line;
				}
				else if (way.equals("bottom")){
					return R.drawable.red_bottom;
				}   
			}
	    }
		if (way.equals("both")){
			res = R.drawable.both_selector;
		}
		else if (way.equals("top")){
			res = R.drawable.top_selector_line;
		}
		else if (way.equals("center")){
			res = R.drawable.center_selector_line;
		}
		else if (way.equals("bottom")){
			res = R.drawable.bottom_selector_line;
		}  
		return res;
	}
	
}
