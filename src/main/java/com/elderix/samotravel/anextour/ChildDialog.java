/*
 * Lets the user set adult and child counts and each child's age, reading the starting values from
 * Samo_Data and writing them back when the dialog closes. onCreateDialog builds the view and
 * replays the add-child click once per stored child, so rows are rebuilt through the same path as
 * a user tap. Childs holds one map per child, keyed "age", and ChildAdapter shows and edits it in
 * place. The count text views are the running totals, and each click parses them. On dismiss,
 * counts and ages go into Samo_Data and Fragment_Filter.setFilter() is called.
 */
package com.elderix.samotravel.anextour;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChildDialog extends DialogFragment {
	final String TAG = "ChildDialog";  
	Button addChild, removeChild, addAdult, removeAdult; 
	TextView childCount, adultCount; 
	ListView lv; 
	/**
	 * Rows in child order, each map holding an Integer under "age". ChildAdapter keeps this same
	 * list, so edits here show after notifyDataSetChanged.
	 */
	ArrayList<Map<String, Object>> Childs; 
	/**
	 * Created only when the first child row is added; later adds and removes just notify it.
	 */
	ChildAdapter adap;
	View v; 
	 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		LayoutInflater inflater = getActivity().getLayoutInflater();  
		v = inflater.inflate(R.layout.child, null); 

		Log.d(TAG, "start"); 
		addChild = (Button) v.findViewById(R.id.btnAddChild);
		removeChild = (Button) v.findViewById(R.id.btnRemoveChild);
		childCount = (TextView) v.findViewById(R.id.tvChildCount); 
		addChild.setOnClickListener(btnClickListener);
		removeChild.setOnClickListener(btnClickListener);
 	
		addAdult = (Button) v.findViewById(R.id.btnAddAdult);
		removeAdult =(Button) v.findViewById(R.id.btnRemoveAdult); 
		adultCount = (TextView) v.findViewById(R.id.tvAdultCount);  
		addAdult.setOnClickListener(btnClickListener);
		removeAdult.setOnClickListener(btnClickListener);
		
		adultCount.setText(String.valueOf(Samo_Data.adult)); 
	  
		// Must exist before the replay loop below, because each simulated add appends to it.
		Childs = new ArrayList<Map<String, Object>>();  

		lv = (ListView) v.findViewById(R.id.lvChild); 
		
		// For example, with child 2 and childAges {"5","7"}, two simulated clicks add rows with
		// ages 5 and 7.
		if(Samo_Data.child > 0 ){
			for(int i=0; i< Samo_Data.child ; i++){
					btnClickListener.onClick(addChild);  
			}
		}
		
		((TextView)v.findViewById(R.id.tvDialogTitle)).setText(Fragment_Filter.adapterFilter.names[Fragment_Filter.clickPosition]);
		
		((Button)v.findViewById(R.id.btnDialogOk)).setOnClickListener(onClickDismissDialog);
		
		// show() runs before setContentView so CustomDialog can apply its wrap-content size;
		// setRetainInstance keeps this fragment across configuration changes.
		CustomDialog dlg = new CustomDialog(getActivity());
		dlg.show();

		dlg.setContentView(v);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		setRetainInstance(true);
		
		
		return dlg; 
	} 

	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);  
		Log.d("TAG", "Dialog 1: onDismiss");
		 Samo_Data.child = Integer.valueOf(childCount.getText().toString()); 
		 // The array is sized from the row list and filled for the parsed count; the two stay
		 // equal because each count change adds or removes one row.
		 Samo_Data.childAges= new String[Childs.size()];  
		 Samo_Data.adult = Integer.valueOf(adultCount.getText().toString()); 
		 for(int j = 0; j < Samo_Data.child; j++){
			 Samo_Data.childAges[j] = String.valueOf(Childs.get(j).get("age")); 	    
		 }

		 Log.d("ChildDialog", Samo_Data.childAges.toString()); 
		 Fragment_Filter.setFilter();  
		
	}
 
	View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Map<String, Object>  m;
			// Both counts are parsed from the text views on every click, so those views must
			// always hold plain integers.
			int countChild = Integer.valueOf(childCount.getText().toString());
			int countAdult = Integer.valueOf(adultCount.getText().toString());
			
			switch (v.getId()) {
			case R.id.btnDialogOk:
				dismiss();   
				
				break;
			case R.id.btnAddAdult: 

				// The check runs before the increment, so the count can reach 10 (9 becomes 10);
				// the child branch uses the same bound.
				if(countAdult <= 9){
					countAdult ++; 
					adultCount.setText(String.valueOf(countAdult));  
 
				} 

				break; 
				
				
			case R.id.btnRemoveAdult:
				 
				if(countAdult > 0){ 
					countAdult --; 
					adultCount.setText(String.valueOf(countAdult));   
				
				} 
				
				break;
 
			
				
			case R.id.btnAddChild: 
				
				if(countChild <= 9){
					countChild ++; 
					childCount.setText(String.valueOf(countChild));  
 	
					m = new HashMap<String, Object>(); 
						
					try{
						// Restores a stored age for the new row's index; a missing or short array
						// or a non-numeric entry falls to the catch and gives 0. For example, with
						// childAges of length 1, adding a second child reads index 1 and gets 0.
						m.put("age", Integer.valueOf(Samo_Data.childAges[countChild-1]));
 
					}catch(Exception e){

						m.put("age", 0);
					} 
 
					Childs.add(m);  	 

					// The adapter is made on the first child only and bound to the list; every add
					// then notifies it.
					if(countChild == 1){	
 
						adap = new ChildAdapter(Childs);  
						Log.d(TAG, "childadap starting");
						lv.setAdapter(adap); 
					}   
					adap.notifyDataSetChanged(); 
				} 
				
				break;
				
				
			case R.id.btnRemoveChild:  

				if(countChild > 0){
					countChild --; 
					childCount.setText(String.valueOf(countChild)); 
				try{
					// Resets the stored age at the removed index so a later add there restores 0;
					// the catch swallows a missing or short array.
					Samo_Data.childAges[countChild]= "0"; 
				}catch(Exception e){
				}
					// The removed row is always the last one, since its index equals the new
					// count.
					Childs.remove(countChild); 
					
				adap.notifyDataSetChanged(); 
				}  
				
				break; 
	
			default:
				break;
			}


		}
	};
	
	

	View.OnClickListener onClickDismissDialog = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
			
		}
	}; 
	
	class ChildAdapter extends BaseAdapter{
		ArrayList<Map<String, Object>> items; 
		
		public ChildAdapter(ArrayList<Map<String, Object>> items ){
			
			this.items = items;
		} 
   
	  	@Override
		public int getCount() {
			return items.size();
		}
	
		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}
	
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		

		View.OnClickListener changeAge = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 

				int age; 
				// The holder comes from the button's tag, set in getView, and names the row's
				// position and age text.
				ViewHolder holder = new ViewHolder(); 
				holder =  (ViewHolder) v.getTag();  
	
				// Ages stay in 0 to 18: plus stops at 18, minus stops at 0.
				age = Integer.valueOf(holder.Age.getText().toString());
				
				switch (v.getId()) {
				case R.id.btnPlusAge:
					if(age < 18) age ++;
					break;
					
				case R.id.btnMinusAge:

					if(age > 0)	age --; 	
					break;
					
				default:
					break;
				}
				
				// Writing into the row map keeps the age when rows are rebuilt; the adapter is
				// then notified to redraw.
				items.get(holder.position).put("age", age);  //обновляем возраст у нужного ребёнка 
				
				adap.notifyDataSetChanged();  
			} 
		};
		
		
		
		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) { 
			 

			// A new row view is inflated on every call and the recycled view is ignored, so each
			// row gets fresh listeners and tags.
			view = getActivity().getLayoutInflater().inflate(R.layout.child_item, viewGroup, false);   
			Map<String, Object> m =new HashMap<String, Object>();   
  
			m = items.get(pos);

			TextView childNumber = (TextView) view.findViewById(R.id.tvChild); 
			childNumber.setText(getString(R.string.age) + " "+ (pos+1));
			
			((TextView) view.findViewById(R.id.etChildAge)).setText(String.valueOf(m.get("age"))); 

			((Button) view.findViewById(R.id.btnPlusAge)).setOnClickListener(changeAge); 

			((Button) view.findViewById(R.id.btnMinusAge)).setOnClickListener(changeAge); 

			// Picks a background by position: both for a single row, top for the first, bottom for
			// the last, center otherwise.
			if (getCount() == 1)
				view.setBackgroundResource(R.drawable.both); //проверяем, список из 1 элемена
			else if (pos == 0) 
				view.setBackgroundResource(R.drawable.top); //верхний элемент списка
			else if(pos == getCount() - 1) 
				view.setBackgroundResource(R.drawable.bottom); //последний элемент списка
			else 
				view.setBackgroundResource(R.drawable.center); // все элементы, которые между верхним и последним  	

			ViewHolder holder = new ViewHolder();   
			holder.Age= (TextView) view.findViewById(R.id.etChildAge);
			holder.position = pos;    
 
			
			((Button) view.findViewById(R.id.btnPlusAge)).setTag(holder);
			((Button) view.findViewById(R.id.btnMinusAge)).setTag(holder); 
			
			((Button) view.findViewById(R.id.btnPlusAge)).setFocusable(false); 
			((Button) view.findViewById(R.id.btnMinusAge)).setFocusable(false); 
			
			return view; 
		}
		
	}
	

	
	/**
	 * Ties a row's plus and minus buttons to its list position and age text.
	 */
	static class ViewHolder {   
		int position; 
		TextView Age; 
	}


}
