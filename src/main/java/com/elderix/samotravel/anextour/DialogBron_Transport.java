/*
 * Shows a dialog for choosing one transport option within a transport group of the booking, and
 * swaps the chosen one into the claim. The rows come from Samo_Data.getAllTransortsByGroup. Rows
 * that carry "className" are group headers, and the other rows are transports. FlightsAdapter
 * keeps the uid of the checked row in its visible field. When a different row is tapped,
 * Samo_Data.changeTransports swaps the two uids, the dialog closes, and
 * Activity_BronInfo.ChangeServices starts with the new and old uid. The title shows the group's
 * departure and arrival towns, read from Samo_Data.claimDocument. The host must be an
 * Activity_BronInfo.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class DialogBron_Transport extends DialogFragment {
	private int id;
	ArrayList<Map<String, Object>> flight;
	FlightsAdapter adapFlight;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// id is offset by Activity_BronInfo.DIALOG_FLIGHT. Subtracting that constant gives the
		// group index, so id DIALOG_FLIGHT + 1 means group 1, both for the rows and for the title.
		id = getArguments().getInt("id");
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_multichoice, null);
		
		Button ok = (Button) view.findViewById(R.id.btnOK);
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// загрузка и добавление во вьюху
		flight = new ArrayList<Map<String, Object>>();
		flight.addAll(Samo_Data.getAllTransortsByGroup(id - Activity_BronInfo.DIALOG_FLIGHT));
		adapFlight = new FlightsAdapter(flight, getActivity());

		ListView lv = (ListView) view.findViewById(R.id.lvMultiChoice);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@SuppressLint("NewApi")
			@Override
    		public void onItemClick(AdapterView<?> adap, View view,
    				int position, long arg3) {
    			
    			
    			// снятие с кнопки бронировать
				((Activity_BronInfo) getActivity()).btnBronEnabled = false;
	        	((Activity_BronInfo) getActivity()).setTvCostStriked();
	        	((Activity_BronInfo) getActivity()).btnBron.setEnabled(false);
	        	
	        	// The booking button is already off at this point, so tapping in a list of one row
	        	// still leaves booking disabled, even though nothing is swapped.
	        	if (adapFlight.getCount() <= 1) return;
	        	

				// visible names the checked transport, the row whose "visible" is "0", from the
				// start, whether or not that row has been drawn.
				String old_uid = adapFlight.visible;
    			// Header rows report isEnabled false, so ListView sends taps here only for
    			// transport rows.
    			String new_uid = adapFlight.getItemUid(position);

    			// запись в Samo_Data
    			if (!old_uid.equalsIgnoreCase(new_uid)) {

    				// Tapping the row that is already checked, compared without case, changes
    				// nothing and keeps the dialog open.
    				Samo_Data.changeTransports(new_uid, old_uid);
    				
    				// запуск задачи по изменению услуг
    				dismiss();
    				
    				((Activity_BronInfo) getActivity()).Task.changeServices = new Activity_BronInfo.ChangeServices();
    				((Activity_BronInfo) getActivity()).Task.changeServices.link((Activity_BronInfo) getActivity());
	        		// On API 11 and later, executeOnExecutor runs the task on the thread pool
	        		// rather than the serial default executor. The arguments are {new uid, old
	        		// uid}.
	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        			((Activity_BronInfo) getActivity()).Task.changeServices.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {new_uid, old_uid});
	        		} else {
	        			((Activity_BronInfo) getActivity()).Task.changeServices.execute(new String[] {new_uid, old_uid});
	        		}
					
    			}
	
    		}
    	});
        lv.setAdapter(adapFlight);
		
        // заголовок
		ArrayList<Map<String, Object>> transports = new ArrayList<Map<String, Object>>();
		
		// Takes the "transport" list of the first "transports" entry and indexes it by group. The
		// title becomes the flight_number text, then the first departure town, " - ", and the
		// first arrival town.
		transports.addAll((ArrayList<Map<String, Object>>) (((Map)((ArrayList)Samo_Data.claimDocument.get("transports")).get(0)).get("transport")));
		Log.d("transp", transports.get(id - Activity_BronInfo.DIALOG_FLIGHT).toString());
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.flight_number));
		sb.append(" " + ((Map)((ArrayList) transports.get(id - Activity_BronInfo.DIALOG_FLIGHT).get("departure")).get(0)).get("town"));
		sb.append(" - " + ((Map)((ArrayList) transports.get(id - Activity_BronInfo.DIALOG_FLIGHT).get("arrival")).get(0)).get("town"));

        ((TextView) view.findViewById(R.id.tvDialogTitle)).setText(sb.toString());
		
		CustomDialog dlg = new CustomDialog(getActivity());
		dlg.show();
		dlg.setContentView(view);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		
		return dlg;
	}

	/**
	 * Adapter over row maps. Header rows hold "className", and transport rows hold "uid",
	 * "datebeg" and optionally "visible".
	 */
	class FlightsAdapter extends BaseAdapter {

		ArrayList<Map<String, Object>> items;
	    Context context;
	    String visible;
	    
	    /**
	     * If several rows have visible "0", the last one wins. If none has it, visible stays null.
	     */
	    public FlightsAdapter(ArrayList<Map<String, Object>> items, Context context) {
	    	this.items = items;
	        this.context = context;
	        for (Map<String, Object> item : items)
	        	if ("0".equals(item.get("visible"))) visible = item.get("uid").toString();
	    }

	    @Override
	    public int getCount() {
	        return items.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return items.get(position);
	    }

	    public String getItemUid(int position) {
	    	return items.get(position).get("uid").toString();
	    }

	    @Override
		public boolean isEnabled (int position) 
	    {
	        // Marks headers as disabled. This both blocks clicks on them and tells getView where
	        // each group starts and ends when picking rounded backgrounds.
	        return (!items.get(position).containsKey("className")); 
	    }
	    
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Only records the uid. It neither edits the rows nor redraws the list.
	     */
	    public Void setVisible(String uid) {
	    	// если задается видимой, то просто запоминается что это за услуга
	    	visible = uid;
	    	return null;
	    }
	    	

	    /**
	     * A new row is inflated on every call, and the recycled view passed in is not reused.
	     */
	    public View getView(int position, View view, ViewGroup parent) {
	        View v = view;
	        Map<String, Object> item = (Map<String, Object>) getItem(position);
	        
	        
	        
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        if (item.containsKey("className")) {
	        	// если это заголовок группы услуг
	        	v = inflater.inflate(R.layout.item_service_divider, parent, false);
	        	
	            TextView text = (TextView) v.findViewById(R.id.tvItemServiceGroupName);
	            text.setText(item.get("className").toString());

	            
	        } else {

	            // если это далее идет список услуг
	    		v = inflater.inflate(R.layout.item_flight_dialog, parent, false);
	
	            TextView text = (TextView) v.findViewById(R.id.tvFlightName);
	            text.setText(Samo_Data.getFullFlightName(item));

	            text = (TextView) v.findViewById(R.id.tvFlightDates);
	            text.setText(Samo_Encoding.dMy(item.get("datebeg").toString()));

	            if (item.containsKey("visible")) {
		            ImageView iv = (ImageView) v.findViewById(R.id.ivChecked);
		            // The "visible" string is passed straight to setVisibility: "0" is
		            // View.VISIBLE, which shows the check mark, and "4" is View.INVISIBLE.
		            iv.setVisibility(Integer.parseInt(item.get("visible").toString()));
		            
		            if (item.get("visible").equals("0")) {
		            	// Drawing a checked row also refreshes the adapter's visible uid.
		            	visible = item.get("uid").toString();
		            }
	        	}
	            
	            // RoundCorners
				if (position != getCount() - 1) {
	            	// The background follows the neighbours. A row between two headers gets
	            	// both_selector, a row after a header gets top, a row before a header gets
	            	// bottom, and any other row gets center. For example, in [header, A, B,
	            	// header, C], A gets top and B gets bottom.
	            	if (!isEnabled(position - 1) && !isEnabled(position + 1)) {
	            		v.setBackgroundResource(R.drawable.both_selector);
	            	} else if (!isEnabled(position - 1) && isEnabled(position + 1)) {
	            		v.setBackgroundResource(R.drawable.top_selector);
	            	} else if (isEnabled(position - 1) && !isEnabled(position + 1)) {
	                	v.setBackgroundResource(R.drawable.bottom_selector);
	            	} else {
	            		v.setBackgroundResource(R.drawable.center_selector);
	            	}
	            } else {
	            	// The last row has no following row, so it is treated as if a header came
	            	// next. In the example above, C, which follows a header, gets both_selector.
	            	if (!isEnabled(position - 1)) {
	            		v.setBackgroundResource(R.drawable.both_selector);
	            	} else {
	            		v.setBackgroundResource(R.drawable.bottom_selector);
	            	}
	            }
	        	
	        }

	        return v;
	    }
	}	
}
