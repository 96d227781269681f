/*
 * Shows a dialog that lists one tourist's individual services and service groups, and moves the
 * tapped service between the booking claim and the offered variants held in Samo_Data. The tourist
 * index comes from the "id" argument. The rows come from Samo_Data.getSortedServiceAndGroups and
 * are drawn by Activity_BronInfo.ServiceGroupsAdapter. Each tap turns off the host's booking
 * button, updates Samo_Data, may start an Activity_BronInfo.ChangeServices task, redraws the
 * tourist's ordered services and refreshes the list. The host activity must be an
 * Activity_BronInfo, because every tap casts to it.
 */
package com.elderix.samotravel.anextour;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class DialogBron_IndServices extends DialogFragment {
	private int id;

	Activity_BronInfo.ServiceGroupsAdapter ServiceIndAdap; 
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The arguments must carry "id". It is used both as the tourist index passed to Samo_Data
		// and as the suffix of the tourist's view tag.
		id = getArguments().getInt("id");

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_multichoice, null);
		
		Button ok = (Button) view.findViewById(R.id.btnOK);
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        ListView lv = (ListView) view.findViewById(R.id.lvMultiChoice);
        ArrayList<Map<String, Object>> services = new ArrayList<Map<String, Object>>();

		services.addAll(Samo_Data.getSortedServiceAndGroups(String.valueOf(id), false));

		// With no rows, neither the adapter nor the click listener is created, so setAdapter below
		// receives null and the list stays empty.
		if (services.size() > 0) {
			ServiceIndAdap = new Activity_BronInfo.ServiceGroupsAdapter(services, getActivity());
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    		@SuppressLint("NewApi")
				@Override
	    		public void onItemClick(AdapterView<?> parent, View view,
	    				int pos, long arg3) {
	    			
	    			Activity_BronInfo.ViewHolder holder = (Activity_BronInfo.ViewHolder) view.getTag(); 
	        		
	    			((Activity_BronInfo) getActivity()).btnBronEnabled = false;
	    			((Activity_BronInfo) getActivity()).setTvCostStriked();
	    			((Activity_BronInfo) getActivity()).btnBron.setEnabled(false);

	        		// Locates the tourist's block inside llTourists by its tag, so id 2 matches
	        		// "tourist2". Its llindServices layout is what showOrderedIndServices redraws
	        		// after the change.
	        		LinearLayout llTourist = (LinearLayout) ((Activity_BronInfo) getActivity()).llTourists.
							findViewWithTag("tourist" + id).
							findViewById(R.id.llindServices);
					
	        		// A "4" row is moved into the claim and a "0" row is moved out of it. Any
	        		// other value leaves Samo_Data unchanged, but the row is still redrawn.
	        		if (holder.visible.equals("4")) {
	        			
	        			// In a one-item group the newly chosen service swaps places with the one
	        			// already chosen. If findUidInGroup finds none, nothing moves.
	        			if (holder.group.containsKey("oneItem") && Boolean.parseBoolean(holder.group.get("oneItem").toString())) {
	        				
	        				// поиск выбранной услуги в группе
	        				String uidToChange = Samo_Data.findUidInGroup(holder.group, Samo_Data.getTourist(id, "key"));
	        				
	        				if (uidToChange != null) {
	        					Samo_Data.moveServiceToClaimFromVariants(holder.uid, id);
	    						Samo_Data.moveServiceToVariantsFromClaim(uidToChange, id);
	        				}
	        					
	            		} else {
	            			Samo_Data.moveServiceToClaimFromVariants(holder.uid, id);
	            		}
	
	        			// проверка на запрос изменения услуг
	        			if (Samo_Data.checkChangeService(holder.uid)) {
	        				// The task is stored on the activity's Task holder and linked to the
	        				// activity. Here its second argument is empty, whereas the transport
	        				// dialog passes the replaced uid.
	        				Activity_BronInfo.ChangeServices task = ((Activity_BronInfo) getActivity()).Task.changeServices = new Activity_BronInfo.ChangeServices();
	        				task.link((Activity_BronInfo) getActivity());
	        				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {holder.uid, ""});
	        				} else {
	        					task.execute(new String[] {holder.uid, ""});
	        				}
	        			}
		    			
		    		} else if (holder.visible.equals("0")) {
		    			
		    			
		    			// If the activity refuses the move, the service stays in the claim, but
		    			// the views below are still refreshed.
		    			if (((Activity_BronInfo) getActivity()).serviceCanBeMooved(holder))
		    				Samo_Data.moveServiceToVariantsFromClaim(holder.uid, id);

		    		}
	
	        		
					((Activity_BronInfo) getActivity()).showOrderedIndServices(Samo_Data.getTourist(id, "key"), llTourist);

	        		// обновить список
	    			((Activity_BronInfo.ServiceGroupsAdapter) parent.getAdapter()).notifyDataSetChanged();

	    		}
	    	});
			
			

		}

		((TextView) view.findViewById(R.id.tvDialogTitle)).setText(getString(R.string.add_ind_service, id+1));
		
		lv.setAdapter(ServiceIndAdap);
		((TextView) view.findViewById(R.id.tvDialogTitle)).setText(getString(R.string.add_service));
		CustomDialog dlg = new CustomDialog(getActivity());
		dlg.show();
		dlg.setContentView(view);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		
		return dlg;
	}


}
