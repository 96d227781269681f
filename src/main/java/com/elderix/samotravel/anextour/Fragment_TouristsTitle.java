/*
 * Lists the rows of the tourists table by their lname column and lets the user pick, add or delete
 * a row. The cursor, database, adapter, listener and screen-size flag are static, so the details
 * form's save can call updateTitels. getCursor reopens the database when closed and queries again
 * ordered by id, and each caller closes the database afterwards. A pick is passed as the row id to
 * the attached activity. Whenever the table is found empty or its last row is deleted, a
 * placeholder row is inserted.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class Fragment_TouristsTitle extends ListFragment{
	final String TAG="Fragment_TouristsTitle";	 
	static Cursor cursor;
	static SQLiteDatabase db;
	View contentView;
	public static SimpleCursorAdapter adapter;
	static onItemClickListener listener;
	/**
	 * True on large and extra-large screens, from the masked size bits of screenLayout; then
	 * updateTitels opens the newest row after the count changes.
	 */
	static boolean isLarge;
	
	public interface onItemClickListener
	{
		public void itemClick(String touristID);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getCursor();
		// An empty table gets a placeholder row, so the list has a row to check and show.
		if(cursor.getCount()==0)
		{
			ContentValues cv=new ContentValues();
			cv.put("lname", "new");
			db.insert("tourists", null, cv);
			cursor=db.rawQuery("SELECT DISTINCT id as _id, * FROM tourists ORDER BY lname", null);
		}
		adapter=new SimpleCursorAdapter(getActivity(), R.layout.tourists_title_item,cursor,new String[]{"lname"},new int[]{android.R.id.text1});
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		// Single choice with row 0 checked marks the first tourist as the current one.
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		getListView().setItemChecked(0, true);
		getListView().requestFocusFromTouch();
		getListView().setSelection(0);		
		isLarge=(getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE;
		db.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 contentView = inflater.inflate(R.layout.tourists_titles, null);
		 contentView.findViewById(R.id.rlAddTourists).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getCursor();
					// The cursor counts lazily: count it before the insert, so updateTitels sees the change.
					cursor.getCount();
					ContentValues cv=new ContentValues();
					cv.put("lname", "NEW");
					db.insert("tourists", null, cv);
					updateTitels();
					db.close();
				}
			});
		return contentView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0,0,0, getString(R.string.delete_tourist));
	}
	
	@Override	
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret=true;
		if(item.getItemId()==0){
			AdapterView.AdapterContextMenuInfo acmi=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			getCursor();
			// A fresh cursor sits before the first row, so moving by position+1 lands on the
			// pressed row; the move also fills the cursor, fixing its count before the delete.
			cursor.move(acmi.position+1);
			long deletedRows=db.delete("tourists", "id = ?", 
								    new String[] {cursor.getString(cursor.getColumnIndex("_id"))});
			Log.d("delete", "delete row "+deletedRows);
			// Makes the open details form skip its next save, so the deleted row is not written
			// back.
			Fragment_TouristsDetails.delete=true;
			// The count dates from before the delete, so 1 means the only row is gone and a
			// placeholder replaces it.
			if(cursor.getCount()==1){
				ContentValues cv=new ContentValues();
				cv.put("lname", "new");
				db.insert("tourists", null, cv);
			}else Toast.makeText(getActivity(), getString(R.string.delete), Toast.LENGTH_LONG).show();
			updateTitels();
			db.close();
		}else ret=super.onContextItemSelected(item);
		return ret;
	}
	
	/**
	 * Compares the old cursor's count with a fresh query's. On any change with rows left, large
	 * screens open the last row, which has the highest id, in the details form. The adapter then
	 * switches to the new cursor; changeCursor closes the old one.
	 */
	public static void updateTitels(){
		int lastCount;
		lastCount=cursor.getCount();
		getCursor();
		if((cursor.getCount()>0)&&(lastCount!=cursor.getCount())){
			cursor.moveToLast();
			if(isLarge) {
				Log.d("isLarrge", " "+isLarge);
				listener.itemClick(cursor.getString(cursor.getColumnIndex("_id")));
			}
		}
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
		db.close();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		db.close();
	}
	
	public static void getCursor(){
		if(db==null||!db.isOpen())db=new Samo_DB(Samo_MainActivity.activity).getReadableDatabase();
		// Ordered by id, so the row inserted last comes last, which updateTitels relies on.
		cursor=db.rawQuery("SELECT DISTINCT id as _id, * FROM tourists ORDER BY id", null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement onItemClickListener makes this cast throw
		// ClassCastException.
		listener=(onItemClickListener)activity;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		getCursor();
		cursor.move(position+1);
		Log.d("cursor","position "+position);
		Log.d("cursor", "column index="+cursor.getColumnIndex("_id"));
		// Column 0 is _id, since the query lists it first.
		listener.itemClick(cursor.getString(0));
		db.close();
	}
}
