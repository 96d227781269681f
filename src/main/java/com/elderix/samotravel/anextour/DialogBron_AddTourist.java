/*
 * Lets the user pick a saved tourist from the local tourists table and copies that person's fields
 * into one tourist slot in Samo_Data. The slot is id minus DIALOG_ADD_TOURIST, so id 152 fills
 * slot 2. The host must be Activity_BronInfo, whose database helper, booking button and refresh
 * methods are used. Picking a row disables booking, strikes the cost, copies the fields, saves the
 * scroll position, closes the dialog and calls showInfo on the host.
 */
package com.elderix.samotravel.anextour;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class DialogBron_AddTourist extends DialogFragment {
	
	/**
	 * Base for dialog ids; callers pass this plus the tourist slot index.
	 */
	static int DIALOG_ADD_TOURIST = 150; 
 	TouristsAdapter touristAdap;  
 	private int id; 
 	Cursor cursor; 
 	
 	Activity_BronInfo.ServiceGroupsAdapter serviceIndAdap;
	
 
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
 				
				

 			Samo_DB DBHelper = ((Activity_BronInfo) getActivity()).dbHelper; 
 			SQLiteDatabase db=DBHelper.getReadableDatabase(); 
 			// Aliasing id as _id supplies the column Android cursor adapters require; rows come
 			// back sorted by last name.
 			cursor = db.rawQuery("SELECT DISTINCT id as _id, * FROM tourists ORDER BY lname", null);  
  			
			
 			 
 			((Activity_BronInfo) getActivity()).startManagingCursor(cursor); 
		
 			// The cursor is handed to the activity to manage before being given to the adapter.
 			touristAdap = new TouristsAdapter(getActivity(), cursor);
 			lv.setAdapter(touristAdap);  
 			

	        
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			 
			// Any pick first marks the booking button disabled, strikes the cost and disables the
			// button on the host.
			@Override
			public void onItemClick(AdapterView<?> adap, View arg1, int pos, long arg3) {   
				 
				((Activity_BronInfo) getActivity()).btnBronEnabled = false;				
				((Activity_BronInfo) getActivity()).setTvCostStriked(); 	
				((Activity_BronInfo) getActivity()).btnBron.setEnabled( false );   	 
	
				// The adapter's item is its cursor; moving it to the tapped position makes the
				// reads below use that row.
				Cursor	c = (Cursor)adap.getItemAtPosition(pos); 
				c.moveToPosition(pos);  
				// Each call copies one named column from the current row into the slot.
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"lname",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"name",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"born",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"pserie",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"pnumber",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"pexpire",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"pgiven",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"pgivenorg",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"pgivencode",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"address",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"phone",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"mobile",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"email",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"sex",c);
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"human",c); 
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"nationality",c); 
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"nationalityKey",c); 
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"bornplace",c); 
				Samo_Data.setTouristField(id - DIALOG_ADD_TOURIST,"bornplaceKey",c); 

				((Activity_BronInfo) getActivity()).scrollPosition = ((Activity_BronInfo) getActivity()).svBronInfoPosition.getScrollY();	 
				
				// scrollPosition was saved just above so it is set before showInfo runs on the
				// host.
				dismiss(); 

				((Activity_BronInfo) getActivity()).showInfo();
			}
		});


 		((TextView) dlgView.findViewById(R.id.tvDialogTitle)).setText(getString(R.string.load_tourist));   
   
  	// Shown before its content is set so CustomDialog's wrap-content size applies; tapping outside
  	// cancels.
  	CustomDialog dlg = new CustomDialog(getActivity());
  	dlg.show(); 
  	dlg.setContentView(dlgView);
  	dlg.setCancelable(true);
  	dlg.setCanceledOnTouchOutside(true);  
	 
  	return dlg;
	}
	
	
}
