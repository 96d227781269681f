/*
 * Lists services and groups from Samo_Data, and a tap moves a service between the claim and the
 * variants. Each row's tag holds a holder with its visible flag, group map and uid, which choose
 * the move. Rows flagged "4" move into the claim, swapping with a service already chosen in a
 * one-item group; rows flagged "0" return to variants if allowed. If the move changes mandatory
 * services, a ChangeServices task is started on the host. Both paths refresh the host's ordered
 * services and this list.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class DialogBron_GroupServices extends DialogFragment {
	
	ArrayList<Map<String, Object>> alServices;   
	Activity_BronInfo.ServiceGroupsAdapter ServiceGroupsAdap;
 	private int id;    

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		id = getArguments().getInt("id");  //получаем id диалога     
 
		View dlgView = getActivity().getLayoutInflater().inflate(R.layout.dialog_multichoice, null);

		Button btnOK = (Button) dlgView.findViewById(R.id.btnOK); 
		
		btnOK.setOnClickListener(new View.OnClickListener() { 
					
					@Override
					public void onClick(View v) {
						dismiss(); 	
					}
				}); 
		
		ListView lv = (ListView) dlgView.findViewById(R.id.lvMultiChoice);   
 	  
		alServices = new ArrayList<Map<String,Object>>();
		// Fetched once; taps only notify the adapter, so rows redraw from these same entries.
		alServices.addAll(Samo_Data.getSortedServiceAndGroups(false, false)); 
		ServiceGroupsAdap = new Activity_BronInfo.ServiceGroupsAdapter(alServices, getActivity());  
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> adap, View view, int pos,long arg3) {

				// The holder is read from the tapped row's tag; any tap disables booking and
				// strikes the cost on the host.
				Activity_BronInfo.ViewHolder holder = (Activity_BronInfo.ViewHolder) view.getTag();   
				
				((Activity_BronInfo) getActivity()).btnBronEnabled = false;				
				((Activity_BronInfo) getActivity()).setTvCostStriked(); 	
				((Activity_BronInfo) getActivity()).btnBron.setEnabled( false );   	 
				
				if(holder.visible.equals("4")) {
					//если в группе может быть выбрана только одна услуга
					if(holder.group.containsKey("oneItem") && Boolean.parseBoolean(holder.group.get("oneItem").toString()) ){    
						// In a one-item group, finds the uid already chosen; if none is found,
						// null leaves this tap moving nothing.
						String idToChange = Samo_Data.findUidInGroup(holder.group);     
						//если нашли, выбранную услугу переносим в заявку, найденную - в варианты
						if(idToChange != null) {   
							Samo_Data.moveServiceToClaimFromVariants(holder.uid); 
							Samo_Data.moveServiceToVariantsFromClaim(idToChange); 
						}    
					}
					else{
						Samo_Data.moveServiceToClaimFromVariants(holder.uid);
					} 
									
				 	//если услуга является обязательной	
					if(Samo_Data.checkChangeService(holder.uid)) {    
						// The task is stored on the host's Task holder and linked to the activity;
						// on Honeycomb and later it runs on the thread pool, otherwise with
						// execute(), passing the uid and an empty string.
						Activity_BronInfo.ChangeServices task = ((Activity_BronInfo) getActivity()).Task.changeServices = new Activity_BronInfo.ChangeServices();    
						task.link((Activity_BronInfo) getActivity());
						//выполняем асинхронный таск для перемещения обязательных услуг   	 
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{holder.uid, ""});  
						else
							task.execute(new String[]{holder.uid, ""});   
					}  
					
					((Activity_BronInfo) getActivity()).showOrderedServices(); 	 		 	
		 	 		
		 	 		// Redraws the list after the host has shown the new ordered services.
		 	 		ServiceGroupsAdap.notifyDataSetChanged();
				}  
				else
			 	//если услуга уже в заявке и её можно перенести в варианты
				if(holder.visible.equals("0") && Activity_BronInfo.serviceCanBeMooved(holder)){  

						// Only for claim rows that serviceCanBeMooved allows; other rows are
						// ignored.
						Samo_Data.moveServiceToVariantsFromClaim(holder.uid); 
						
						((Activity_BronInfo) getActivity()).showOrderedServices(); 	 		
	 
		 	 		ServiceGroupsAdap.notifyDataSetChanged();  		
		 	
				}
			}
		});

		lv.setAdapter(ServiceGroupsAdap);  

 		((TextView) dlgView.findViewById(R.id.tvDialogTitle)).setText(getString(R.string.add_service));   
		   
  	// Same display sequence as the other dialogs: show, set content, then allow cancel by back or
  	// outside tap.
  	CustomDialog dlg = new CustomDialog(getActivity());
  	dlg.show(); 
  	dlg.setContentView(dlgView);
  	dlg.setCancelable(true);
  	dlg.setCanceledOnTouchOutside(true);  
	 
  	return dlg;
	}
	
	
 
}
