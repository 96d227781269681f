/*
 * Shows one filter list in a custom dialog, chosen by the "id" argument, and writes the user's
 * choice back to the shared Samo_Data lists. onCreateDialog builds the adapter for that id and one
 * item-click listener that switches on the same id. The origin-town and destination-state lists
 * act as single choice: they close at once and call Fragment_Filter.changeTownFrom or
 * changeStateTo only when the pick differs from the current one. Meal, stars, towns and hotels
 * toggle rows in place, and onDismiss copies their checked rows into Samo_Data before
 * Fragment_Filter.setFilter refreshes the filter.
 */
package com.elderix.samotravel.anextour;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

public class DialogMain_MultiChoice extends DialogFragment {
	/**
	 * Fragment_Filter dialog constant read from the arguments; it picks the adapter, the click
	 * branch and the write-back in onDismiss.
	 */
	private int id;
	private SingleChoiceAdapter adapState;
	private MultiChoiceAdapter adapTown, adapHotel, adapStar, adapMeal;
	private SingleChoiceAdapter adapTownFrom, adapCurrency;
	/**
	 * Fresh list holding the hotels of the selected destination towns; only filled for
	 * DIALOG_HOTEL.
	 */
	ArrayList<Map<String, Object>> hotels;

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		id = getArguments().getInt("id");
		
        
		
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_multichoice, null);
		
		ListView lvMultiChoice = (ListView) v.findViewById(R.id.lvMultiChoice);
		
			// Incoming mode titles the dialog by the tapped filter row, otherwise by id, with the
			// origin-town dialog using its own string because it has no entry at names[id].
			if(Samo_Data.isIncoming)
				((TextView) v.findViewById(R.id.tvDialogTitle)).setText(Fragment_Filter.adapterFilter.names[Fragment_Filter.clickPosition]);
			else
				((TextView) v.findViewById(R.id.tvDialogTitle)).setText((this.id != Fragment_Filter.DIALOG_TOWNFROM)?
						Fragment_Filter.adapterFilter.names[this.id]: getString(R.string.townfrom));
		
		((Button) v.findViewById(R.id.btnOK))
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		lvMultiChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int which, long rowId) {
				// Only the adapter field created for this same id below is non-null, so each
				// branch touches just that one.
				switch (id) {
				case Fragment_Filter.DIALOG_TOWNFROM:
					dismiss();
					adapTownFrom.setChecked(which);
					adapTownFrom.notifyDataSetChanged();
					// Comparing with the stored position keeps a tap on the current town from
					// recalculating everything that depends on it.
					if(Samo_Data.TOWNFROM.getSelectedPosition() != which ){
						Samo_Data.TOWNFROM.setSelection(which);
						Fragment_Filter.changeTownFrom();
					}
					break;
				case Fragment_Filter.DIALOG_STATETO:
					dismiss();
					adapState.setChecked(which);
					adapState.notifyDataSetChanged();
					if(Samo_Data.STATE.getSelectedPosition() != which ){
						Samo_Data.STATE.setSelection(which);
						
						Fragment_Filter.changeStateTo();
					}
					break;
				// Multi-choice branches keep the dialog open; ticks only live in the adapter until
				// onDismiss copies them into Samo_Data.
				case Fragment_Filter.DIALOG_MEAL:
					adapMeal.setChecked(which);
					adapMeal.notifyDataSetChanged();
					break;
				case Fragment_Filter.DIALOG_STARS:
					adapStar.setChecked(which);
					adapStar.notifyDataSetChanged();
					break;
				case Fragment_Filter.DIALOG_DEP_TOWN:
					adapTown.setChecked(which);
					adapTown.notifyDataSetChanged();
					break;
				case Fragment_Filter.DIALOG_HOTEL: 
					adapHotel.setChecked(which); 
					adapHotel.notifyDataSetChanged();
					break;
				
				}
			}
		});
		
		// Fast scroll is enabled for the longer lists; the origin-town list is built without it.
		switch (id) {
		
		case Fragment_Filter.DIALOG_TOWNFROM:
			adapTownFrom = new SingleChoiceAdapter(Samo_Data.TOWNFROM);
			lvMultiChoice.setAdapter(adapTownFrom);
			break;
		case Fragment_Filter.DIALOG_STATETO:
			adapState = new SingleChoiceAdapter(Samo_Data.STATE);
			lvMultiChoice.setFastScrollEnabled(true);
			lvMultiChoice.setAdapter(adapState);
			break;
		case Fragment_Filter.DIALOG_MEAL:
			adapMeal = new MultiChoiceAdapter(Samo_Data.MEAL);
			lvMultiChoice.setFastScrollEnabled(true);
			lvMultiChoice.setAdapter(adapMeal);
			break;
		case Fragment_Filter.DIALOG_STARS:
			adapStar = new MultiChoiceAdapter(Samo_Data.STARS);
			lvMultiChoice.setAdapter(adapStar);
			lvMultiChoice.setFastScrollEnabled(true);
			lvMultiChoice.invalidate();
			break;
		case Fragment_Filter.DIALOG_DEP_TOWN:
			adapTown = new MultiChoiceAdapter(Samo_Data.TOWNTO);
			lvMultiChoice.setFastScrollEnabled(true);
			lvMultiChoice.setAdapter(adapTown);
			break;
		case Fragment_Filter.DIALOG_HOTEL:
			hotels = new ArrayList<Map<String,Object>>();
			// The town ids from TOWNTO are passed with a leading comma, and the result is copied
			// into a new list so the adapter does not hold the returned list itself.
			hotels.addAll(Samo_Data.getHotelsByTown("," + Samo_Data.TOWNTO.getIntList()));
			adapHotel = new MultiChoiceAdapter(hotels);
			lvMultiChoice.setFastScrollEnabled(true);
			lvMultiChoice.setAdapter(adapHotel);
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
	 * Runs on OK, back and outside taps alike, so every way of closing commits the ticks.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		switch (id) {
		case Fragment_Filter.DIALOG_MEAL:
			Samo_Data.MEAL.setSelection(adapMeal.getItemsCheckedArray());
			break;
		case Fragment_Filter.DIALOG_STARS:
			Samo_Data.STARS.setSelection(adapStar.getItemsCheckedArray());
			break;
		case Fragment_Filter.DIALOG_DEP_TOWN:
			Samo_Data.TOWNTO.setSelection(adapTown.getItemsCheckedArray());
			break;
		case Fragment_Filter.DIALOG_HOTEL:
			Samo_Data.HOTELS.setHotelsSelection(adapHotel.getItemsCheckedIdArray());
			break;

		}
		// The two single-choice dialogs already refreshed their dependants in the click handler,
		// so only the others call setFilter here.
		if(this.id != Fragment_Filter.DIALOG_STATETO && this.id != Fragment_Filter.DIALOG_TOWNFROM ) Fragment_Filter.setFilter();
	}
	
	/**
	 * Single-choice list over Samo_Data rows; a row counts as chosen when its "selected" value is
	 * "1".
	 */
	class SingleChoiceAdapter extends BaseAdapter {
		ArrayList<Map<String, Object>> items;
		int checked;

		SingleChoiceAdapter(ArrayList<Map<String, Object>> items) {
			this.items = items;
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
		 * Besides choosing the tick visibility, it records the last selected row drawn into
		 * checked, so checked reflects what has been rendered so far.
		 */
		public int getItemVisible(int pos){
			if(items.get(pos).containsKey("selected")
					&& items.get(pos).get("selected").toString().compareTo("1") == 0 ){
				checked = pos;
				return View.VISIBLE;
			}else{
				return View.INVISIBLE;
			}
		}

		public void setChecked(int which){
			boolean changedMode;
			if(String.valueOf(items.get(which).get("selected")).compareTo("1") == 0 )
				changedMode = false;
			else changedMode = true;
			if(checked != which){
				items.get(checked).put("selected", "1");
				items.get(which).put("selected", "0");
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null)
				view = getActivity().getLayoutInflater().inflate(R.layout.item_multichoice, parent, false);
			
			((TextView) view.findViewById(R.id.tvMulti_text)).setText(items.get(position).get("name").toString());
			((ImageView) view.findViewById(R.id.ivChecked)).setVisibility(getItemVisible(position));
			
			
			// Backgrounds give the list rounded ends: one row gets both_selector, and with three
			// rows positions 0, 1, 2 get top, center and bottom.
			if(getCount() == 1){
				view.setBackgroundResource(R.drawable.both_selector);
			}else
				if(position == 0){
					view.setBackgroundResource(R.drawable.top_selector);
				}else {
					if(position == getCount()-1)
						view.setBackgroundResource(R.drawable.bottom_selector);
					else view.setBackgroundResource(R.drawable.center_selector);
				}
			
			
			return view;
		}
	}

	
}
