/*
 * Shows a month grid in a dialog where the user picks one day, then applies that pick when the
 * dialog closes, in a way chosen by the "id" argument. onCreateDialog reads the arguments, builds
 * a CalendarAdapter over the shared month calendar, splits the day mask into enabled and disabled
 * date lists, and posts calendarUpdater to hand those lists to the adapter. The previous and next
 * buttons, or a horizontal swipe on the grid, change month in place and then call refreshCalendar.
 * A tap on an enabled day stores it in selectedDate and dismisses the dialog. onDismiss then
 * writes the date into the shared check-in range, restarts the hotel screen, or saves it to widget
 * preferences and relabels the button given by setButtonToChange.
 */
package com.elderix.samotravel.anextour;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarDialog extends DialogFragment implements View.OnTouchListener{

	/**
	 * Finger position at ACTION_DOWN, kept until ACTION_UP so onTouch can measure the movement
	 * and, for a tap, locate the cell.
	 */
	float x, y;
	/**
	 * Relabelled in onDismiss for the two widget ids, so setButtonToChange must be called before
	 * the dialog closes in those cases.
	 */
	Button btn;
	View v;
 
    /**
     * The same object goes to the CalendarAdapter constructor and is changed in place by
     * setNextMonth and setPreviousMonth.
     */
    public GregorianCalendar month;
    public CalendarAdapter adapter;
    public Handler handler;
    /**
     * Dates the mask enables, formatted with adapter.df; only these can be picked in
     * onCalendarSingleTap.
     */
    public ArrayList<String> items;
    public ArrayList<String> itemsDisable;
    GridView gridView;
    
    /**
     * Year-month-day joined by dashes; prevDate holds the day the dialog opened with, so onDismiss
     * can tell whether it changed.
     */
    private String selectedDate;
    private String prevDate;
    SimpleDateFormat dMyFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Smallest horizontal travel, in touch-event pixels, that counts as a swipe rather than a tap.
     */
    float delta = 25;
    int id;
    String TAG = "calendar";
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Log.d(TAG, "oncreateDialog");
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.calendar, null);
		
		// This changes the default locale for the whole process, not just this dialog.
		Locale.setDefault(Locale.UK);
		
		items = new ArrayList<String>();
		itemsDisable = new ArrayList<String>();
		
		// The arguments must be present and hold these keys, and "selectedDate" must be non-null.
		id = getArguments().getInt("id");
		String startDate = getArguments().getString("startDate");
		String mask = getArguments().getString("mask");
		
		month = (GregorianCalendar) GregorianCalendar.getInstance(Locale.UK);
		
		if(savedInstanceState == null){
			selectedDate = getArguments().getString("selectedDate");
			prevDate = selectedDate;
			
			String[] separatedTime = getArguments().getString("selectedDate").split("-");
			// The middle part is 1-based, so it is reduced by one for Calendar: a month part of 3
			// gives index 2, March.
			month.set(Integer.valueOf(separatedTime[0]), Integer.valueOf(separatedTime[1])-1, Integer.valueOf(separatedTime[2]));
		 }
		
		else{
			// On recreation the shown month and the pick come from onSaveInstanceState, so the
			// user's paging is kept; the day the dialog opened with comes from the arguments.
			month.setTimeInMillis(savedInstanceState.getLong("month"));
			selectedDate = savedInstanceState.getString("selectedDate");
			prevDate = getArguments().getString("selectedDate");
		}
		
		// The adapter has to exist before setAbleDates runs, because that method formats with
		// adapter.df.
		adapter = new CalendarAdapter(getActivity(), month);		
		adapter.setSelectedDate(selectedDate);
		setAbleDates(startDate, mask);
        gridView = (GridView) v.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setOnTouchListener(this);
        handler = new Handler();
        // Posted rather than run directly, so the lists reach the adapter after onCreateDialog has
        // returned.
        handler.post(calendarUpdater);
 
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getFormattedDate(month));
 
        RelativeLayout previous = (RelativeLayout) v.findViewById(R.id.previous);
 
        previous.setOnClickListener(previousClick);
 
        RelativeLayout next = (RelativeLayout) v.findViewById(R.id.next);
        next.setOnClickListener(nextClick);
        
        String name = "";
		// For the widget date ids the title stays empty; otherwise it is the filter row name at
		// clickPosition, or a fixed string when names has no more than id entries.
		if ((id != WidgetConfig_Select_Days.date_beg_dlg_id) && (id != WidgetConfig_Select_Days.date_end_dlg_id)){
			if (Fragment_Filter.adapterFilter.names.length > id){
				name = Fragment_Filter.adapterFilter.names[Fragment_Filter.clickPosition];
			}
			else{
				name =  getResources().getString(R.string.change_check_in_date);
			}
		}
		
		Dialog dlg;
			dlg = new AlertDialog.Builder(getActivity()).setTitle(name).setView(v).create();
		
		dlg.show();
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		
		return dlg;
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in the savedInstanceState branch of onCreateDialog.
		outState.putString("selectedDate", selectedDate);
		outState.putLong("month", month.getTimeInMillis());
	}

	DialogInterface.OnClickListener onClickDismissDialog = new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        dismiss();
	    }
	};

	/**
	 * This also runs when the dialog is cancelled or touched outside, so the opening date is
	 * applied again even without a new pick; selectedDate must be non-null here.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		Calendar today = Calendar.getInstance();
		
		String[] separatedTime = selectedDate.split("-");
		
		int year = Integer.valueOf(separatedTime[0]);
		// This stays 1-based, matching the day.month.year strings built below.
		int monthOfYear = Integer.valueOf(separatedTime[1]);
		int dayOfMonth = Integer.valueOf(separatedTime[2]);
		
		Log.d("tag", selectedDate);
		
		switch (id) {
		case Fragment_Filter.DIALOG_DEP_FROM: 

			// dayOfMonth+1 is summed before any string is met, so a day of 14 gives "15.…"; the
			// end moves only when the new start falls after it.
			Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(dayOfMonth+"."+monthOfYear+"."+year));
			
			if (Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_BEG.get("selected").toString())
					.after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_END.get("selected").toString())))
				Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(dayOfMonth+1+"."+monthOfYear+"."+year));
			
			// A start in the past resets the range to today and the day after.
			if (today.after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_BEG.get("selected").toString()))){
				Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(today));
				today.add(Calendar.DAY_OF_MONTH, 1);
				Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(today));
			}
			
			Log.d("tag", "beg "+Samo_Data.CHECKIN_BEG.get("selected").toString());
			
			Fragment_Filter.setFilter();
			break;
			
		case Fragment_Filter.DIALOG_DEP_TILL:

			// This mirrors the start case: the start moves to the day before the new end if it now
			// lies after it.
			Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(dayOfMonth+"."+monthOfYear+"."+year));
			
			if (Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_BEG.get("selected").toString())
					.after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_END.get("selected").toString())))
				Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(dayOfMonth-1+"."+monthOfYear+"."+year));
			
			// An end in the past resets the range to today and tomorrow.
			if (today.after(Samo_Encoding.strtoCalendar(Samo_Data.CHECKIN_END.get("selected").toString()))){
				Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(today));
				today.add(Calendar.DAY_OF_MONTH, 1);
				Samo_Data.CHECKIN_END.put("selected", Samo_Encoding.dMy(today));
			}
			
			Fragment_Filter.setFilter();
			break;
			
		case Activity_TabHotelBron.DIALOG_CALENDAR:
			// The hotel screen is reopened for the same price row with the new check-in and the
			// current activity is finished, but only when the day changed.
			if (!prevDate.equals(selectedDate)){
				Intent intent = new Intent(Samo_MainActivity.activity, Samo_HotelActivity.class);
					intent.putExtra("PricePos", Samo_HotelActivity.pos);
					intent.putExtra("hotelKey", Samo_Data.PRICES.get(Samo_HotelActivity.pos).get("hotelKey").toString());
					intent.putExtra("hotelImage", Samo_Data.PRICES.get(Samo_HotelActivity.pos).get("hotelImage").toString());
					intent.putExtra("checkIn", dayOfMonth+"."+monthOfYear+"."+year);
				startActivity(intent);
				getActivity().finish();
			}
			break;
		case WidgetConfig_Select_Days.date_beg_dlg_id:
			// The key carries the widgetId argument, so each widget keeps its own date; commit
			// writes synchronously.
			SharedPreferences sp_beg = getActivity().getSharedPreferences(
					"widget_pref", Context.MODE_PRIVATE);
					sp_beg.edit().putString(
					"pref_date_beg"
							+ getArguments().getInt("widgetId"),
							Samo_Encoding.dMy(selectedDate))
					.commit();

			 btn.setText(getString(R.string.from)+" "+Samo_Encoding.dMy(selectedDate));
			break;
			
		case WidgetConfig_Select_Days.date_end_dlg_id:
			SharedPreferences sp_end = getActivity().getSharedPreferences(
					"widget_pref", Context.MODE_PRIVATE);
					sp_end.edit().putString(
					"pref_date_end"
							+ getArguments().getInt("widgetId"),
							Samo_Encoding.dMy(selectedDate))
					.commit();
					
			btn.setText(getString(R.string.till)+" "+Samo_Encoding.dMy(selectedDate));
		
			break;
		}
		
	}

	public void setButtonToChange(Button btn) {
		this.btn = btn;
	}
	
	View.OnClickListener previousClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			setPreviousMonth();
			refreshCalendar();
		}
	};

	View.OnClickListener nextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setNextMonth();
			refreshCalendar();	
		}
	};
	
    // Each mask character stands for one day from startDate on: '1' means the day can be chosen
    public void setAbleDates(String startDate, String mask){
    	
 	   Calendar date = Calendar.getInstance();
 	   
 	   // If startDate does not match dd.MM.yyyy, the trace is printed and counting starts from the
 	   // current time.
 	   try {date.setTime(dMyFormat.parse(startDate));} catch (ParseException e) {e.printStackTrace();}
 	   
 	   for (int i = 0; i < mask.length(); i++) {
 			if (mask.charAt(i) == '1')
 		    	items.add(adapter.df.format(date.getTime()));
 			else
 		    	itemsDisable.add(adapter.df.format(date.getTime()));
 			// Stepping by DAY_OF_YEAR rolls on into the next year.
 			date.add(Calendar.DAY_OF_YEAR, 1);
 		}
    	
    }
    
    /**
     * Callers get "" instead of null.
     */
    public String getSelectedDate(){return (selectedDate == null) ? "" : selectedDate;}
    
    
    protected void setNextMonth() {
      	 
        // In December this moves to January of the next year, day 1. Other months step the month,
        // with the day kept within the new month's length.
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMaximum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) + 1),
                    month.getActualMinimum(GregorianCalendar.MONTH), 1);
        } 
        else {
            month.add(GregorianCalendar.MONTH, 1);
        }
 
    }
 
    protected void setPreviousMonth() {
        // In January this moves to December of the previous year, day 1. Other months step the
        // month back, with the day kept within the new month's length.
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMinimum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) - 1),
                    month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            month.add(GregorianCalendar.MONTH, -1);
        }
 
    }
 
    /**
     * refreshDays is called on the adapter after month has changed, and calendarUpdater is
     * re-posted so the enabled lists are set again for the new days.
     */
    public void refreshCalendar() {
       
    	TextView title = (TextView) v.findViewById(R.id.title);
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        handler.post(calendarUpdater);
        title.setText(getFormattedDate(month));
    }
 
    /**
     * The same two list objects are passed on each run; the mask lists are never rebuilt after
     * onCreateDialog.
     */
    public Runnable calendarUpdater = new Runnable() {
 
        @Override
        public void run() {
 
            if (!items.isEmpty())
                items.set(0, items.get(0));
 
            adapter.setItems(items);
            if (!itemsDisable.isEmpty())
            	itemsDisable.set(0, itemsDisable.get(0));
            
            adapter.setItemsDisable(itemsDisable);
            
            adapter.notifyDataSetChanged();
        }
    };
 
    /**
     * The title is the month name plus a space and the year; a month outside 0–11 leaves only "
     * year".
     */
    public String getFormattedDate(GregorianCalendar calendar) {
      	 
   	 int month = calendar.get(Calendar.MONTH);
   	 StringBuilder date = new StringBuilder();

   	 switch (month) {
			case 0:
				date.append(getResources().getString(R.string.jan));
				break;
				
			case 1:
				date.append(getResources().getString(R.string.feb));
				break;
				
			case 2:
				date.append(getResources().getString(R.string.mar));
				break;
				
			case 3:
				date.append(getResources().getString(R.string.apr));
				break;
				
			case 4:
				date.append(getResources().getString(R.string.may));
				break;
				
			case 5:
				date.append(getResources().getString(R.string.jun));
				break;
				
			case 6:
				date.append(getResources().getString(R.string.jul));
				break;
				
			case 7:
				date.append(getResources().getString(R.string.aug));
				break;
				
			case 8:
				date.append(getResources().getString(R.string.sep));
				break;
				
			case 9:
				date.append(getResources().getString(R.string.oct));
				break;
				
			case 10:
				date.append(getResources().getString(R.string.nov));
				break;
				
			case 11:
				date.append(getResources().getString(R.string.dec));
				break;
				
			default:
				break;
			}
   	 
        return date.append(" ").append(calendar.get(Calendar.YEAR)).toString();
    }
 
	/**
	 * Returning true consumes every event, so taps reach onCalendarSingleTap only through this
	 * method.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = event.getX();
			y = event.getY();
			break;
			
		case MotionEvent.ACTION_UP:
			float x1 = event.getX();
			float y1 = event.getY();

			// A tap is a gesture whose horizontal travel is no larger than its vertical travel or
			// than delta, so down at 100 and up at 110 is a tap at the down point.
			if ((Math.abs(x - x1) <= Math.abs(y - y1)) || (Math.abs(x - x1) <= delta)) {
				onCalendarSingleTap((int) x, (int) y);
				break;
			}

			if (Math.abs(x - x1) > delta) {
				// Right to left swipe action
				if (x > x1) {
					// Next month
					setNextMonth();
					refreshCalendar();
				} 
				// Left to right swipe action
				else {
					setPreviousMonth();
					refreshCalendar();
				}
			}

			break;

		default:
			break;
		}

		return true;
	}
    
	public void onCalendarSingleTap(int x, int y) {
		
		// pointToPosition returns a negative value when no cell lies under the point.
		int position = gridView.pointToPosition(x, y);
		// the tap hit no cell
		if (position < 0)
			return;

        View child = gridView.getChildAt(position);
		adapter.setSelected(child);
		
		// dayString holds the dash-joined date for each grid cell; leading zeros are stripped from
		// the day before parsing.
		String selectedGridDate = CalendarAdapter.dayString.get(position);
        String[] separatedTime = selectedGridDate.split("-");
        String gridvalueString = separatedTime[2].replaceFirst("^0*", "");
        int gridvalue = Integer.parseInt(gridvalueString);
        
        
		// A large day in the first cells or a small day in the last ones belongs to a neighbouring
		// month: position 3 showing 29 pages back.
		if ((gridvalue > 10) && (position < 8)) {
			// move to previous month
			setPreviousMonth();
			refreshCalendar();
		} 
		else if ((gridvalue < 9) && (position > 28)) {
			// move to next month
			setNextMonth();
			refreshCalendar();
		}

		// Only enabled dates are accepted; dismiss then triggers onDismiss, which applies the
		// pick.
		if (adapter.items.contains(selectedGridDate)){
			selectedDate = selectedGridDate;	
			adapter.setSelected(v);
			dismiss();

		}
	}

    
}
