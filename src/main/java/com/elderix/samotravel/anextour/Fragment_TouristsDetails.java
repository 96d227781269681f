/*
 * Shows one row of the tourists table as an editable form and writes it back. onCreateView queries
 * the row for the id in the arguments, and showTourist builds one labelled row for each field
 * index from 2 to 13, tagged with that index. saveTourist later finds each row by its tag and
 * collects the upper-cased values. It returns them as ContentValues for save() to insert or
 * update, or as a Bundle that onSaveInstanceState keeps in the activity's static touristOutState.
 * A later onCreateView fills the form from that Bundle instead of the database. The static delete
 * flag is shared with the title list.
 */
package com.elderix.samotravel.anextour;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.widget.LNameEditText;

public class Fragment_TouristsDetails extends Fragment{
	static final String TAG="Fragment_TouristsDetails";
	/**
	 * Opened in several methods and closed at the end of each; save() reopens it when it finds it
	 * closed.
	 */
	SQLiteDatabase db;
	LayoutInflater inflater;
	/**
	 * Positioned on the displayed row; save() takes the _id for its update from here.
	 */
	Cursor cursor;
	/**
	 * Id of the displayed row, set in onCreateView only when the row exists; save() uses it to
	 * decide between insert and update.
	 */
	String id;
	/**
	 * Set by the title list after it deletes a row, so the next save() of the open form skips
	 * writing. save() and a newly opened form reset it to false.
	 */
	public static boolean delete=false;
	/**
	 * Stores the given tourist id in the fragment arguments under the key "touristID", which getID reads.
	 */
	public static Fragment_TouristsDetails newInstance(String touristID)
	{
		Fragment_TouristsDetails fragment=new Fragment_TouristsDetails();	
		Bundle b=new Bundle();
		b.putString("touristID", touristID);
		fragment.setArguments(b);
		Log.d(TAG, "newInstance");
		return fragment;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");	
	}
	
	/**
	 * Writes the form unless the title list has just deleted a row. The database and cursor are
	 * reopened first when closed, since showTourist closes them after building the form. A missing
	 * row is inserted, otherwise the row is updated. Empty fields are left out of the
	 * ContentValues, so an update keeps their old column values. The title list is then refreshed
	 * and the database closed.
	 */
	public void save(){
		if(!delete){
			if(db==null||!db.isOpen()){
				db=new Samo_DB(this.getActivity()).getReadableDatabase();
				cursor=db.rawQuery("SELECT DISTINCT id as _id, * FROM tourists WHERE _id = ?", 
								   new String[]{getID()});
				cursor.moveToFirst();
			}		
			Cursor cSave=db.rawQuery("select id from tourists where id = ?",new String[]{id});
			// true makes saveTourist return ContentValues, which the cast relies on.
			ContentValues cvSave=(ContentValues)saveTourist(true);
			if(cSave.getCount()==0)
			{
				long rowID=db.insert("tourists", null, cvSave);
				Log.d(TAG, "inserted into db " + rowID);
			}else{
				long updatedRows = db.update("tourists", cvSave, "id = ?", 
									   new String[] {cursor.getString(cursor.getColumnIndex("_id"))});
				Log.d(TAG, "updated row " + updatedRows);
			}
			Fragment_TouristsTitle.updateTitels();
			db.close();
			Toast.makeText(getActivity(),getString(R.string.saved),Toast.LENGTH_SHORT).show();
		}
		// Reset on both paths, so a deletion skips one save only.
		delete=false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Bundle is static on the activity, so it outlives this fragment, and the next
		// onCreateView prefers it to savedInstanceState.
		if(Activity_MyTourists.touristOutState!=null)Activity_MyTourists.touristOutState.clear();
		else Activity_MyTourists.touristOutState=new Bundle();
		Activity_MyTourists.touristOutState.putAll((Bundle)saveTourist(false));
		db.close();
		Log.d(TAG, "onsavedInstanceState");
	}

	/**
	 * Builds the form for field indexes 2 to 13, taking each value through getTouristField from
	 * outState when that is not null, else from the cursor. Each row gets its label from the
	 * tourist_items entry at that index plus the getCheckFields suffix.
	 */
	public View showTourist(Bundle outState){
		View v=inflater.inflate(R.layout.my_tourist,null);
		((Button)v.findViewById(R.id.btnSaveTourist)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				save();
			}
		});
		db=new Samo_DB(this.getActivity()).getReadableDatabase();
		cursor=db.rawQuery("SELECT DISTINCT id as _id, * FROM tourists WHERE _id = ?",
						   new String[]{getID()});
		cursor.moveToFirst();
		boolean smallScreen=v.findViewById(R.id.llTourist_Info0)!=null;
		LinearLayout ll0 = null;
		if(smallScreen){
			ll0=(LinearLayout)v.findViewById(R.id.llTourist_Info0);
		}
		for (int i = 2; i < 14; i++){
			View item;
			if ((i==2)) {
				item=getActivity().getLayoutInflater().inflate(R.layout.item_tourist_spinner, null);
				Spinner sp = ((Spinner)item.findViewById(R.id.spTouristItem));
				ArrayAdapter<String> adapter = 
						new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.sex));
				sp.setAdapter(adapter);
				// Index 2 is a spinner: a stored "FEMALE" selects position 1, and any other value,
				// an empty one included, selects position 0.
				if(getTouristField("sex",outState).equals("FEMALE"))sp.setSelection(1);
				else sp.setSelection(0);
			}else{
				if(i==0||i==4){
					item=getActivity().getLayoutInflater().inflate(R.layout.item_tourist_lname,null);
					((LNameEditText)item.findViewById(R.id.etTouristItem)).setText(false, getTouristField(Samo_Data.peopleFields[i], outState));					
				}else if(i==1||i==5){
					item=getActivity().getLayoutInflater().inflate(R.layout.item_tourist_lname,null);
					((LNameEditText)item.findViewById(R.id.etTouristItem)).setText(true, getTouristField(Samo_Data.peopleFields[i], outState));
				}else if((i==3)||(i==10)||(i==11)){
					// Fields 3, 10 and 11 are dates, shown through dMy and written back through
					// xmlDate in saveTourist.
					item=getActivity().getLayoutInflater().inflate(R.layout.item_tourist_date, null);
					((EditText)item.findViewById(R.id.etTouristItem)).setText(Samo_Encoding.dMy(getTouristField(Samo_Data.peopleFields[i], outState)));					
				}else if(i==7){
					item=getActivity().getLayoutInflater().inflate(R.layout.item_tourist_phone, null);
					((EditText)item.findViewById(R.id.etTouristItem)).setText(getTouristField(Samo_Data.peopleFields[i], outState));
				}else if(i==6){
					item=getActivity().getLayoutInflater().inflate(R.layout.item_tourist_email, null);
					((EditText)item.findViewById(R.id.etTouristItem)).setText(getTouristField(Samo_Data.peopleFields[i], outState));
				}else {
					item=getActivity().getLayoutInflater().inflate(R.layout.item_tourist_info,null);
					((EditText)item.findViewById(R.id.etTouristItem)).setText(getTouristField(Samo_Data.peopleFields[i], outState));
				}
				((EditText)item.findViewById(R.id.etTouristItem)).setInputType(((EditText)item.findViewById(R.id.etTouristItem)).getInputType()|
																			   InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			}
			// saveTourist finds the row again by this index through findViewWithTag.
			item.setTag(i);
			((TextView)item.findViewById(R.id.tvTouristItem))
							.setText(
									 getResources().getStringArray(R.array.tourist_items)[i]
									+Samo_Data.getCheckFields("people",i)
									);
			ll0.addView(item);
		}
		db.close();
		return v;
	}
	
	/**
	 * Returns "" when the cursor lacks the column or holds null in it, or when outState lacks the
	 * key; a non-null outState is used alone, even for keys it lacks.
	 */
	String getTouristField(String fieldName, Bundle outState){
		String ret="";
		if(outState==null){
			if((cursor.getColumnIndex(fieldName)>=0)&&(cursor.getString(cursor.getColumnIndex(fieldName))!=null))
						ret=cursor.getString(cursor.getColumnIndex(fieldName));
		}else if(outState.containsKey(fieldName)) ret=outState.getString(fieldName);
		return ret;
	}
	
	String getID(){
		return getArguments().getString("touristID");
	}

	/**
	 * Reads the rows back by tag. Empty fields are skipped and go into neither result; other
	 * fields are upper-cased. true returns ContentValues, false returns a Bundle with the same
	 * keys and values.
	 */
	public Object saveTourist(boolean saveToDatabase){
		ContentValues values=new ContentValues();
		Bundle b=new Bundle();
		String str=null;
		String name=null;
		for (int i = 2; i < 14; i++){
			View item=getView().findViewById(R.id.llTourist_Info0).findViewWithTag(i);
			int spIndex=0;
			if ((i==2)) {
				str=String.valueOf(((Spinner)item.findViewById(R.id.spTouristItem)).getSelectedItem());
				// The stored value comes from the position, not the shown text: position 0 gives
				// "MALE", any other gives "FEMALE".
				spIndex=((Spinner)item.findViewById(R.id.spTouristItem)).getSelectedItemPosition();				
			}else{
				str=String.valueOf(((EditText)item.findViewById(R.id.etTouristItem)).getText());
			}
			if(str.length()>0){
				str=str.toUpperCase();
				if(i==0||i==4) {
					name=str;
				}else if(i==1||i==5) {
					// Field 4 is only held here, then put in front of field 4's pair: "X" in field
					// 4 and "Y" in field 5 give "Y X" for field 5, and an empty field 4 gives "Y".
					name=name==null?str:str+" "+name;
					b.putString(Samo_Data.peopleFields[i], name);
					values.put(Samo_Data.peopleFields[i], name);
				}else if((i==3)||(i==10)||(i==11)){
					b.putString(Samo_Data.peopleFields[i], Samo_Encoding.xmlDate(str));
					values.put(Samo_Data.peopleFields[i], Samo_Encoding.xmlDate(str));
				}else if(i==2) {
					b.putString(Samo_Data.peopleFields[i], spIndex==0?"MALE":"FEMALE");
					values.put(Samo_Data.peopleFields[i], spIndex==0?"MALE":"FEMALE");
				}else{
					b.putString(Samo_Data.peopleFields[i], str);
					values.put(Samo_Data.peopleFields[i], str);
				}
			}
		}
		Object oSave;
		if(saveToDatabase)oSave=values;
		else oSave=b;
		return oSave;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A connection still open from an earlier call is closed before a new one is opened.
		if(db!=null&&db.isOpen())db.close();
		db=new Samo_DB(this.getActivity()).getReadableDatabase();
		cursor=db.rawQuery("SELECT DISTINCT id as _id, * FROM tourists WHERE _id = ?",
						   new String[]{getID()});
		Log.d(TAG, "getID="+getID());
		cursor.moveToFirst();		
		View v;
		this.inflater=inflater;
		// With no matching row no view is returned, so the fragment shows nothing.
		if(cursor.getCount()>0){
			id=cursor.getString(cursor.getColumnIndex("_id"));
			// A form opened on an existing row is not the deleted one: its save must not be skipped.
			delete=false;
			Bundle outState=savedInstanceState;
			// The activity's kept Bundle wins over savedInstanceState when both exist.
			if(Activity_MyTourists.touristOutState!=null) {
				Log.d(TAG, "touristOutState = "+Activity_MyTourists.touristOutState);
				outState=Activity_MyTourists.touristOutState;
			}
			v=showTourist(outState);
		}else v=null;
		return v;
	}
}
