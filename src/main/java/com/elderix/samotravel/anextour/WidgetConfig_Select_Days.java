/*
 * Date-picking panel that WidgetConfig shows when the "select days" range is chosen. Its begin and
 * end buttons show the dates saved for the widget, or tomorrow and eight days from today when none
 * are saved. Tapping a button opens a CalendarDialog given today as start date, a day mask, the
 * current date, a dialog ID, the widget ID and the button whose label it should change.
 * setCalendarButtonNames relabels both buttons from the saved dates.
 */
package com.elderix.samotravel.anextour;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Calendar;

public class WidgetConfig_Select_Days extends Fragment implements
		View.OnClickListener {
	
	/**
	 * Passed as "id" so a CalendarDialog knows whether it sets the begin or end date.
	 */
	public static final int date_beg_dlg_id = 55;
	public static final int date_end_dlg_id = 56;
	
	int widgetId;
	
	SharedPreferences sp;
	
	CalendarDialog dlgDateBeg;
	CalendarDialog dlgDateEnd;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.widget_config_select_days, null);

		dlgDateBeg = new CalendarDialog();
		dlgDateEnd = new CalendarDialog();
		
		((Button)v.findViewById(R.id.btnDategBeg)).setOnClickListener(this);
		((Button)v.findViewById(R.id.btnDategEnd)).setOnClickListener(this);
		
		// Requires the arguments set by WidgetConfig; without them getArguments() returns null and
		// this line fails.
		widgetId = getArguments().getInt("widgetId");
		
		sp = getActivity().getSharedPreferences(WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE);

		// Default labels: tomorrow for begin, then seven more days for end, so on the 1st they
		// read the 2nd and the 9th.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		
		((Button)v.findViewById(R.id.btnDategBeg)).setText(
				getString(R.string.from) + " " + sp.getString(WidgetConfig.pref_date_beg + widgetId, Samo_Encoding.dMy(c)));
		
		c.add(Calendar.DATE, 7);
		
		((Button)v.findViewById(R.id.btnDategEnd)).setText(
				getString(R.string.till) + " " + sp.getString(WidgetConfig.pref_date_end + widgetId, Samo_Encoding.dMy(c)));
		
		return v;
	}

	@Override
	public void onClick(View v) {
		Bundle args = new Bundle();
		
		// Today is the earliest date offered.
		Calendar c = Calendar.getInstance();
		// start date - today
		args.putString("startDate", Samo_Encoding.dMy(c));
		
		// all days are allowed
		args.putString(
				"mask",
				"1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111");
		

		switch (v.getId()) {
		case R.id.btnDategBeg:	

			// Same defaults as onCreateView: tomorrow here and today plus eight days for the end
			// date, converted with xmlDate.
			c.add(Calendar.DATE, 1);
			
			args.putString("selectedDate", Samo_Encoding.xmlDate(sp.getString(WidgetConfig.pref_date_beg + widgetId,
									Samo_Encoding.dMy(c))));

			args.putInt("id", date_beg_dlg_id);
			args.putInt("widgetId", widgetId);
			// v is the clicked button, and a view's findViewById matches its own ID, so this
			// passes v itself for the dialog to relabel.
			dlgDateBeg.setButtonToChange((Button) v
					.findViewById(R.id.btnDategBeg));

			dlgDateBeg.setArguments(args);
			dlgDateBeg.show(getFragmentManager(), "date_beg");
			break;
			
		case R.id.btnDategEnd:	

			c.add(Calendar.DATE, 8);
			
			args.putString("selectedDate", Samo_Encoding.xmlDate(sp.getString(WidgetConfig.pref_date_end + widgetId,
							Samo_Encoding.dMy(c))));

			args.putInt("id", date_end_dlg_id);
			args.putInt("widgetId", widgetId);
			dlgDateEnd.setButtonToChange((Button) v
					.findViewById(R.id.btnDategEnd));

			dlgDateEnd.setArguments(args);
			dlgDateEnd.show(getFragmentManager(), "date_beg");
			break;
		}
	}

	/**
	 * Relabels both buttons, reading saved dates back through Samo_Encoding.dMy; getView() must be
	 * non-null, so call it only while the view exists.
	 */
	public void setCalendarButtonNames() {

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);

		((Button) getView().findViewById(R.id.btnDategBeg))
				.setText(getString(R.string.from) + " " + Samo_Encoding.dMy(sp
						.getString(WidgetConfig.pref_date_beg + widgetId, Samo_Encoding.yMd(c))));
		c.add(Calendar.DATE, 1);
		
		((Button) getView().findViewById(R.id.btnDategEnd))
				.setText(getString(R.string.till) + " " +Samo_Encoding.dMy(sp
						.getString(WidgetConfig.pref_date_end + widgetId, Samo_Encoding.yMd(c))));
	}
}
