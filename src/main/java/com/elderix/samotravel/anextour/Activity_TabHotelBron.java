/*
 * Shows the bookable price rows for one hotel and lets the user pick a row, book it, change the
 * check-in date or save the hotel to favorites. onCreate builds the screen, and createPriceList
 * then showPrices fill a vertical list with one inflated row per entry of
 * Samo_Data.PRICES_HOTEL_BRON. The static selectedPosition and selected hold the chosen row index
 * and its id. The static selectedPosition is read by getBackground to colour rows, so it must be
 * set before rows are drawn. The visible array keeps each row's description state across
 * recreation through onSaveInstanceState.
 */
package com.elderix.samotravel.anextour;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class Activity_TabHotelBron extends FragmentActivity {
	
	/**
	 * One View visibility constant per price row, indexed like PRICES_HOTEL_BRON, recording
	 * whether that row's description is expanded.
	 */
	protected int[] visible;
	
	/**
	 * Id of the chosen price row, sent as "priceId" when booking.
	 */
	static String selected;
	
	final String TAG = "Tab hotel bron";
	
	static int selectedItem = -1;
	static int selectedPosition = -1;
	
	ImageLoader loader;
	LinearLayout llPrices;
	PricePlot_Fragment fragmentPlot;
	ImageButton btnFavorites;
	public static final int DIALOG_CALENDAR = 101;
	
	@SuppressWarnings("null")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabhotelbron);
		loader = ImageLoader.getInstance();
		
		((TextView) this.findViewById(R.id.tvCheckInNights)).setText(this.getString(R.string.checkin_nights,
				Samo_HotelActivity.Price.get("checkIn").toString(),
				Samo_HotelActivity.Price.get("nights").toString()));
		
		// createPriceList sets this to the first bookable row when there is no saved state, so
		// only a restored value outlives that call.
		selectedPosition = (savedInstanceState == null ) ? 0 : savedInstanceState.getInt("selectedPosition", 0);
		
		fragmentPlot = new PricePlot_Fragment();
		// The calendar dialog gets the available check-in range and mask from Samo_Data and the
		// current check-in date to preselect it.
		this.findViewById(R.id.llCalendar).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				CalendarDialog dlgCalendar = new CalendarDialog();
				Bundle arguments = new Bundle();
				arguments.putInt("id", DIALOG_CALENDAR);
				arguments.putString("startDate", Samo_Data.CHECKIN_BEG.get("start").toString());
				arguments.putString("mask", Samo_Data.CHECKIN_BEG.get("available").toString());
				arguments.putString("selectedDate", Samo_Encoding.xmlDate(Samo_HotelActivity.Price.get("checkIn").toString()));
				dlgCalendar.setArguments(arguments);
				dlgCalendar.show(getSupportFragmentManager(), "dlg_calendar");
				
			}
		});
		
		if (!Samo_Data.isIncoming) findViewById(R.id.btnPlot).setVisibility(View.GONE);
		else ((TextView)this.findViewById(R.id.tvAdditionalText)).setVisibility(View.GONE);
		
		btnFavorites = (ImageButton) this.findViewById(R.id.btnAddToFavorites);
		btnFavorites.setVisibility(View.VISIBLE);
		btnFavorites.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveHotelToDB("favorite_hotels");
				
				Toast.makeText(getApplicationContext(), getString(R.string.has_added_to_favorites), Toast.LENGTH_LONG).show();
			}
		});
		
		FrameLayout flPriceHotelBron = (FrameLayout) this.findViewById(R.id.flPriceHotelBron);
		flPriceHotelBron.addView(createPriceList(savedInstanceState));
		
		Button btnBron = (Button) this.findViewById(R.id.btnOK);
		btnBron.setText(R.string.btn_bron);
		
		// Counts rows that cannot be booked (stop sale, id "0", or no transport seats); if every
		// row is such a row, or there are none, the book button stays disabled.
		int stopCount = 0;
		for (int i=0; i<Samo_Data.PRICES_HOTEL_BRON.size(); i++) {
			if (!isEnableBron(Samo_Data.PRICES_HOTEL_BRON.get(i))) stopCount++;
		}
		
		if (Samo_Data.PRICES_HOTEL_BRON.size() == 0 || Samo_Data.PRICES_HOTEL_BRON.size() == stopCount) {
			btnBron.setEnabled(false);
		}

		btnBron.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Activity_BronInfo.class);
				intent.putExtra("priceId", Activity_TabHotelBron.selected);
				// Replaces the shared current price with the chosen row so the booking screen
				// works on the same row whose id it receives.
				Samo_HotelActivity.Price = Samo_Data.PRICES_HOTEL_BRON.get(Activity_TabHotelBron.selectedPosition);
				startActivityForResult(intent, 42);
				
			}
		});
		
	}

	
	/**
	 * Builds the list container, fixes the initial selection and description states, then fills
	 * it; with no rows it shows a single "no prices" text instead.
	 */
	public View createPriceList(Bundle savedInstanceState) {
		
		llPrices = new LinearLayout(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		llPrices.setLayoutParams(lp);
		llPrices.setOrientation(LinearLayout.VERTICAL);
		if (savedInstanceState == null ) {
			selectedPosition = 0;
			// Book without a pick takes the preselected row, so a stop-sale or seatless row is skipped.
			while (selectedPosition < Samo_Data.PRICES_HOTEL_BRON.size() - 1 && !isEnableBron(Samo_Data.PRICES_HOTEL_BRON.get(selectedPosition))) selectedPosition++;
			// On first creation every description starts collapsed.
			visible = new int[Samo_Data.PRICES_HOTEL_BRON.size()];
			for (int i=0; i<Samo_Data.PRICES_HOTEL_BRON.size(); i++ ) {
				visible[i] = View.GONE;		
			}
			if (Samo_Data.PRICES_HOTEL_BRON.size() > 0 ) {
				// Incoming mode takes the id of the preselected row; otherwise the id of the price
				// the screen was opened with.
				if (Samo_Data.isIncoming) selected = Samo_Data.PRICES_HOTEL_BRON.get(selectedPosition).get("id").toString();
				else selected = Samo_HotelActivity.Price.get("id").toString();
				
			}
			
		} else {
			if (visible == null) visible = new int[Samo_Data.PRICES_HOTEL_BRON.size()];
			for ( int i=0; i<Samo_Data.PRICES_HOTEL_BRON.size(); i++ ) {
				// Copies saved states by index, so it relies on the saved array having at least as
				// many entries as there are rows now.
				visible[i] = savedInstanceState.getIntArray("visible")[i];		
			}
		}
		
		if (Samo_Data.PRICES_HOTEL_BRON.size() > 0 )
			showPrices();
		else {
			TextView tv = new TextView(this);
			tv.setLayoutParams(lp);
			tv.setText(this.getString(R.string.no_prices));
			llPrices.addView(tv);
		}
		return llPrices;
		
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    outState.putInt("selectedPosition", selectedPosition);
	    outState.putIntArray("visible", visible);
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * Inflates and fills one row per price, tagging each row view with its index so the click
	 * handler can find the previously selected row with findViewWithTag.
	 */
	public void showPrices() {
		
		for (int position=0; position<Samo_Data.PRICES_HOTEL_BRON.size(); position++) {
			Map<String, Object> item = Samo_Data.PRICES_HOTEL_BRON.get(position);
			
			final View view = this.getLayoutInflater().inflate(R.layout.item_price_hotel_bron, null, false);
			((TextView) view.findViewById(R.id.tvStrikePrice)).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			
			// Shows the plain price unless a lower discoCost exists; for price 1000 and discoCost
			// 900 the struck-through text reads "1000" and the main text "900", each followed by
			// the currency.
			String discoCost = item.get("price") + " " + item.get("currency");
			
			if (item.containsKey("discoCost") && Float.parseFloat(item.get("price").toString()) > Float.parseFloat(item.get("discoCost").toString())) {
				String price = item.get("price") + " " + item.get("currency");
				discoCost = item.get("discoCost") + " " + item.get("currency");
				((TextView) view.findViewById(R.id.tvStrikePrice)).setText(price);
			} else ((TextView) view.findViewById(R.id.tvStrikePrice)).setVisibility(View.GONE);
			
			if (item.containsKey("operatorImage") && view.findViewById(R.id.ivOperatorLogo) != null) {
				loader.displayImage(item.get("operatorImage").toString(), (ImageView) view.findViewById(R.id.ivOperatorLogo));
			}
			
			// Rows are visited in order, so when both conditions match different rows the
			// selectedPosition row, coming later, overwrites position 0's id.
			if ((selectedPosition == position) || 
					(Samo_Data.isIncoming && position == 0)) {
				selected = item.get("id").toString();
			}
			
			((TextView) view.findViewById(R.id.tvDiscoCost)).setText(discoCost);
			
			String program = "";
			
			final TextView tvDescr = ((TextView) view.findViewById(R.id.tvDescr));
			// The description view carries its row index so addDescription can update the matching
			// visible entry.
			tvDescr.setTag(position);
			tvDescr.setVisibility(visible[position]);
			
			if (Samo_Data.isIncoming && item.containsKey("description")) {
				((TextView) view.findViewById(R.id.tvDescr)).setText(item.get("description").toString());
				
				((LinearLayout) view.findViewById(R.id.llRoom)).setTag(tvDescr);
				((LinearLayout) view.findViewById(R.id.llRoom)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addDescription(v);
					}
				});
			} else view.findViewById(R.id.ivAddDescr).setVisibility(View.GONE);
			
			if (item.containsKey("momentConfirm") && item.get("momentConfirm").toString().equals("1")) {
				view.findViewById(R.id.llMoment).setVisibility(View.VISIBLE);
			} else view.findViewById(R.id.llMoment).setVisibility(View.GONE);
			
			if (item.containsKey("program"))
				program = " [" + item.get("program").toString() + "]";
			
			String roomCount = "";
			
			// A count of exactly "1" uses available_room1, 2 to 4 uses available_room2, and
			// anything else (0, 5, 7...) uses available_room5; for "3" the text becomes the room
			// name plus a new line and the available_room2 text.
			if (item.containsKey("availableRoomCount")) {
				if (item.get("availableRoomCount").equals("1"))
					roomCount = "\n(" + this.getString(R.string.available_room1, item.get("availableRoomCount").toString()) + ")";
				else if ((Integer.parseInt(item.get("availableRoomCount").toString()) >= 2) && 
						(Integer.parseInt(item.get("availableRoomCount").toString()) <= 4))
					roomCount = "\n(" + this.getString(R.string.available_room2, item.get("availableRoomCount").toString()) + ")";
				else roomCount = "\n(" + this.getString(R.string.available_room5, item.get("availableRoomCount").toString()) + ")";
			}
			
			SpannableStringBuilder text = new SpannableStringBuilder(item.get("room").toString() + roomCount);
			if (roomCount.length() > 0) {
				ForegroundColorSpan style = new ForegroundColorSpan(Color.rgb(0, 128, 0));
				// Colours only the appended room-count text, from the end of the room name to the
				// end; the place appended below stays uncoloured.
				text.setSpan(style, item.get("room").toString().length(), text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			((TextView) view.findViewById(R.id.tvRoomName)).setText(text.append(" (" + item.get("htplace") + ")"));
			((TextView) view.findViewById(R.id.tvMealName)).setText(item.get("meal").toString());
			
			view.setBackgroundResource(getBackground(item, position));
			
			view.setTag(position);
			
			if (Samo_Data.isIncoming)
				view.findViewById(R.id.tvTownName).setVisibility(View.GONE);
			
			// Stop-sale rows get red text and no click listener, so they cannot become selected by
			// tapping.
			if (item.containsKey("stopSale") && item.get("stopSale").toString().equals("1")) {
				((TextView) view.findViewById(R.id.tvTownName)).setText(this.getString(R.string.stop_sale) + "\n" + 
						item.get("town").toString() + program);
				((TextView) view.findViewById(R.id.tvTownName)).setTextColor(Color.RED);
			} else {
				((TextView) view.findViewById(R.id.tvTownName)).setText(item.get("tour").toString() + program);
				
				boolean enabled = true;
				
				// Outside incoming mode a row whose inbound or outbound place status is "2" is
				// also left unclickable.
				if (!Samo_Data.isIncoming) {
					final Map<String, Object> flight = Samo_Data.getPlaceStatus(item);
					
					if (flight.get("in").equals("2") || flight.get("out").equals("2")) {
						enabled = false;
					}
					
				}
				
				if (enabled) view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The old row is looked up before selectedPosition changes, since its tag
						// equals the old index.
						final View selectedOld = llPrices.findViewWithTag(selectedPosition);
						int oldSelectedPosition = selectedPosition;
						
						selectedPosition = (Integer) v.getTag();
						selected = Samo_Data.PRICES_HOTEL_BRON.get(selectedPosition).get("id").toString();
						
						// Repainting happens after selectedPosition is updated because
						// getBackground compares against it: the old row now gets its unselected
						// style and the tapped row its selected style.
						selectedOld.setBackgroundResource(getBackground(Samo_Data.PRICES_HOTEL_BRON.get(oldSelectedPosition), oldSelectedPosition));
						
						v.setBackgroundResource(getBackground(Samo_Data.PRICES_HOTEL_BRON.get(selectedPosition), selectedPosition));
						
						if (Samo_Data.isIncoming)
							addDescription(v.findViewById(R.id.llRoom));
					}
				});
			}
			
			llPrices.addView(view);
		}
		
	}
	
	/**
	 * Expects v's tag to be the row's description TextView; toggles it between visible and gone
	 * and mirrors the new state into visible at that TextView's index tag.
	 */
	void addDescription(View v) {
		if (((TextView) v.getTag()).getVisibility() == View.VISIBLE) {
			((TextView) v.getTag()).setVisibility(View.GONE);
			visible[Integer.parseInt(((TextView) v.getTag()).getTag().toString())] = View.GONE;
		} else {
			((TextView) v.getTag()).setVisibility(View.VISIBLE);
			visible[Integer.parseInt(((TextView) v.getTag()).getTag().toString())] = View.VISIBLE;
		}
	}
	
	/**
	 * Picks a drawable from row state and position: red for stop sale or missing transport,
	 * otherwise a selected style for selectedPosition and a green selector for the rest. The shape
	 * depends on position: a lone row gets the "both" variant, the first row the top one, the last
	 * the bottom one, others the centre one. With three unselected bookable rows, position 1 gets
	 * green_center_selector_line.
	 */
	int getBackground(Map<String, Object> item, int position) {
		int background = R.drawable.red_both;
		
		if (item.containsKey("stopSale") && 
				item.get("stopSale").toString().equals("1")) {
			if (Samo_Data.PRICES_HOTEL_BRON.size() == 1) background = R.drawable.red_both;
			else if (position == 0) background = R.drawable.red_top_line;
			else if (position == (Samo_Data.PRICES_HOTEL_BRON.size() - 1)) background = R.drawable.red_bottom;
			else background = R.drawable.red_center_line;
			return background;
		} else if (!Samo_Data.isIncoming) {
			final Map<String, Object> flight = Samo_Data.getPlaceStatus(item);
			
			if (flight.get("in").equals("2") || flight.get("out").equals("2")) {
				if (Samo_Data.PRICES_HOTEL_BRON.size() == 1) background = R.drawable.red_both;
				else if (position == 0) background = R.drawable.red_top_line;
				else if (position == (Samo_Data.PRICES_HOTEL_BRON.size() - 1)) background = R.drawable.red_bottom;
				else background = R.drawable.red_center_line;
				return background;
			}
		}
		
		if (position == selectedPosition) {
			if (Samo_Data.PRICES_HOTEL_BRON.size() == 1) background = R.drawable.selected_both;
			else if (position == 0) background = R.drawable.selected_top_line;
			else if (position == (Samo_Data.PRICES_HOTEL_BRON.size() - 1)) background = R.drawable.selected_bottom;
			else background = R.drawable.selected_center_line;
		} else {
			if (Samo_Data.PRICES_HOTEL_BRON.size() == 1) background = R.drawable.green_both_selector;
			else if (position == 0) background = R.drawable.green_top_selector_line;
			else if (position == (Samo_Data.PRICES_HOTEL_BRON.size() - 1)) background = R.drawable.green_bottom_selector_line;
			else background = R.drawable.green_center_selector_line;
		}
		
		return background;
		
	}


	/**
	 * A row is bookable only if it is neither stop sale nor lacking transport seats.
	 */
	private boolean isEnableBron(Map<String, Object> price) {
		return !isStopSale(price) && !isNoTransort(price);
	}


	/**
	 * An id of "0" counts as stop sale even when the stopSale flag is absent.
	 */
	private boolean isStopSale(Map<String, Object> price) {
		return price.get("id").equals("0") ||
				(price.containsKey("stopSale") && 
				price.get("stopSale").toString().equals("1"));
	}
	
	/**
	 * Transport is checked only outside incoming mode; a status of "2" on either direction means
	 * no seats.
	 */
	private boolean isNoTransort(Map<String, Object> price) {
		return !Samo_Data.isIncoming && (Samo_Data.getPlaceStatus(price).get("in").equals("2") ||
				Samo_Data.getPlaceStatus(price).get("out").equals("2"));
	}
	
	
	
	/**
	 * сохранение отеля в таблицу tableName
	 */
	public void saveHotelToDB(String tableName) {
		// Removes any row with the same hotel key before inserting, so repeated taps leave a
		// single favorite entry per hotel.
		SQLiteDatabase db = new Samo_DB(this).getReadableDatabase();

		Cursor c;
		c = db.rawQuery("SELECT DISTINCT * FROM " + tableName + " WHERE id = ?", new String[] {Samo_HotelActivity.Price.get("hotelKey").toString()});
		c.moveToFirst();

		// проверяем наличие записи
		if (c.getCount() > 0) {
			db.delete(tableName, "id = ?", new String[] {Samo_HotelActivity.Price.get("hotelKey").toString()});
		}
		c.close();
		ContentValues cv = new ContentValues();
		cv.put("id", Samo_HotelActivity.Price.get("hotelKey").toString());
		// Stores the currently selected country and departure town ids along with the hotel key
		// and name.
		cv.put("state_id", Samo_Data.STATE.getSelectedId());
		cv.put("town_from_id", Samo_Data.TOWNFROM.getSelectedId());
		cv.put("name", Samo_HotelActivity.Price.get("hotel").toString());
		db.insert(tableName, null, cv);

		db.close();
	}
	
}
