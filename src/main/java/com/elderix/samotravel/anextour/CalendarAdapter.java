/*
 * Builds the grid cells for one month as whole weeks of "yyyy-MM-dd" strings and draws each as a
 * centred day number. The colour comes from selectedDate and items, which CalendarDialog supplies
 * through the setters. The cell list is static and refreshDays refills it, so every adapter shares
 * the month that was built last. setSelected separately highlights one tapped view and returns the
 * view that held the mark before it to the normal colour.
 */
package com.elderix.samotravel.anextour;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Month grid for CalendarDialog: whole weeks from the first day of the week, so the first row may
 * start in the previous month and the last row end in the next. Enabled, disabled and the selected
 * day look different.
 */
public class CalendarAdapter extends BaseAdapter {

	/** "yyyy-MM-dd" of each cell, read by CalendarDialog on a tap. */
	public static List<String> dayString = new ArrayList<String>();
	/**
	 * The same pattern is used to build the cells and read by getView, which takes the day from
	 * the text after position 8.
	 */
	public DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	public List<String> items = new ArrayList<String>();
	List<String> itemsDisable = new ArrayList<String>();
	Context context;
	GregorianCalendar month;
	/**
	 * Empty by default, so no cell is drawn as selected until setSelectedDate is called.
	 */
	String selectedDate = "";
	View selectedView;

	public CalendarAdapter(Context context, GregorianCalendar month) {
		this.context = context;
		this.month = month;
		refreshDays();
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	public void setItemsDisable(ArrayList<String> itemsDisable) {
		this.itemsDisable = itemsDisable;
	}

	public void setSelectedDate(String selectedDate) {
		this.selectedDate = selectedDate;
	}

	/**
	 * Only one view keeps the accent; a null argument clears the mark and leaves nothing selected.
	 */
	public View setSelected(View view) {
		if (selectedView != null) selectedView.setBackgroundColor(context.getResources().getColor(R.color.main_row_normal));
		selectedView = view;
		if (view != null) view.setBackgroundColor(context.getResources().getColor(R.color.main_accent));
		return view;
	}

	/** Rebuilds the cells for the month the dialog now shows. */
	public void refreshDays() {
		// dayString is static, so rebuilding it here also changes what every other instance
		// returns from getCount and getItem.
		dayString.clear();
		GregorianCalendar day = (GregorianCalendar) month.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		// Cells before day 1 that fill out the first week. Example: a month starts on Wednesday
		// (4) and the week starts on Monday (2), so lead = (4 - 2 + 7) % 7 = 2.
		int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
		// Rounds lead plus the month's length up to a whole number of weeks: (2 + 31 + 6) / 7 * 7
		// = 35 cells.
		int cells = (lead + day.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7 * 7;
		// Steps back to the first shown day, which can fall in the previous month.
		day.add(Calendar.DAY_OF_MONTH, -lead);
		for (int i = 0; i < cells; i++) {
			dayString.add(df.format(day.getTime()));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		String date = dayString.get(position);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, 12, 0, 12);
		// Parsing drops the leading zero, so "05" is shown as 5.
		tv.setText(String.valueOf(Integer.parseInt(date.substring(8))));
		// selected - accent, enabled - plain, disabled or outside the mask - grey
		int bg = R.color.main_day_disabled, text = R.color.main_day_disabled_text;
		if (date.equals(selectedDate)) {
			bg = R.color.main_accent;
			text = R.color.main_row_normal;
		} else if (items.contains(date)) {
			bg = R.color.main_row_normal;
			text = R.color.main_text_main;
		}
		tv.setBackgroundColor(context.getResources().getColor(bg));
		tv.setTextColor(context.getResources().getColor(text));
		return tv;
	}
}
