/*
 * A list of string-keyed maps, each an item with keys such as id, name and selected, kept twice:
 * as this ArrayList and as the private items list. setItems fills both with the same map objects,
 * so a put on either one changes both. Selection lives in each map's "selected" string; readers go
 * through items, and the setSelection variants write through both lists.
 */
package com.elderix.samotravel.anextour;

import java.util.ArrayList;
import java.util.Map;

public class Samo_ArrayList extends ArrayList<Map<String, Object>> {
	
	private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	
	public Samo_ArrayList(ArrayList<Map<String, Object>> items)
	{
		super(items);
		// super(items) already copies the elements; setItems clears and refills both lists so they
		// hold the same maps.
		setItems(items);
	}
	
	public Samo_ArrayList()
	{
		
	}
	
	public ArrayList<Map<String, Object>> getItems() 
	{
		return items;
	}
	
	public void setItems(ArrayList<Map<String, Object>> items1) 
	{
		super.clear();
		super.trimToSize();
		super.addAll(items1);
		this.items.clear();
		this.items.trimToSize();
		this.items.addAll(items1);
	}
	
	/**
	 * Returns null, not an empty list, when nothing matches, and skips values whose text is
	 * "null". For [{id:1,name:A},{id:2}] with key name the result is ["A"], so its positions may
	 * not line up with items.
	 */
	public ArrayList<String> getArrayListByKey(String key) 
	{
		ArrayList<String> result =new ArrayList<String>();
		for(int i=0;i<items.size();i++)
			if(items.get(i).containsKey(key) && !items.get(i).get(key).toString().equals("null"))
				result.add(items.get(i).get(key).toString());
		
		if(result.size()<=0)
			result=null;
		return result;
	}
	
	public String getIntList()
	{
		ArrayList<String> result=new ArrayList<String>();
		// An empty list throws here. If the first item is not "0", the result is just "0";
		// otherwise ids of items selected "1" are joined, e.g. selected 0,1,0,1 with ids 10..13
		// gives ArrayToStr of ["11","13"], and no match gives "0".
		if(items.get(0).get("selected").toString().equals("0")){
			for(int i=0;i<items.size();i++)
				if(((String)items.get(i).get("selected")).compareToIgnoreCase("1")==0)
					result.add(String.valueOf(items.get(i).get("id")));
			
			if(result.size()==0)
				return "0";
			else
				return Samo_Encoding.ArrayToStr(result);
		} else {
			return "0";
		}
	}
	
	public int getSelectedPosition()
	{
		// Returns the first item marked "1" or "true", and 0 when none is, which includes the
		// empty list.
		for(int i=0;i<items.size();i++)
			if(items.get(i).get("selected").toString().equals("1") || items.get(i).get("selected").toString().equals("true"))
				return i;
		return 0;
	}
	
	public boolean[] getSelectedBooleanArray()
	{
		boolean[] result = new boolean[items.size()];
		for(int i=0;i<items.size();i++)
			result[i]=(((String) items.get(i).get("selected")).compareToIgnoreCase("1")==0);
		return result;
	}

	public String getSelectedId()
	{
		String id="";
		try{
			// Any exception, such as indexing an empty list, leaves the result "".
			id=items.get(getSelectedPosition()).get("id").toString();
		}
		catch(Exception e){}
		
		return id;
	}
	
	public Map<String, Object> getSelectedItem()
	{
		Map<String, Object> map=null;
		try{
			map=items.get(getSelectedPosition());
		}
		catch(Exception e){}
		return map;
	}
	
	public String getSelectedName()
	{
		return items.size()>0 ? items.get(getSelectedPosition()).get("name").toString() : null;
	}
	
	public String getSelectedNames()
	{
		String name="";
		
		// Here a selected first item, or nothing else selected, returns the first name and also
		// marks the first item selected.
		if(items.get(0).get("selected").toString().compareToIgnoreCase("1")==0||getIntList().equals("0")){
			name=items.get(0).get("name").toString();
			items.get(0).put("selected", "1");
		}
		else
		for(int i=0;i<items.size();i++)
			if(items.get(i).get("selected").toString().equals("1") || items.get(i).get("selected").toString().equals("true"))
				if(name.length()!=0){
					// For A(0), B(1), C(1) the loop takes "B", then finds C and returns "B, ...".
					name+=", ...";
					break;
				}else
					name=items.get(i).get("name").toString();
		return name;
	}
	
	public Map<String, Object> getItemByKey(String key, String value)
	{
		for(int i=0;i<items.size();i++)
			if(items.get(i).containsKey(key) && items.get(i).get(key).toString().equals(value))
				return items.get(i);
		return null;
	}
	
	public void setSelection(int position)
	{
		// Only the first selected item is cleared, so in a list with several selected items the
		// others stay selected.
		super.get(getSelectedPosition()).put("selected", "0");
		super.get(position).put("selected", "1");
		items.get(getSelectedPosition()).put("selected", "0");
		items.get(position).put("selected", "1");
	}
	
	public void setSelection (int[] selection)
	{
		int countSelection=0; 
		for(int i=0;i<items.size();i++)
		{
			// selection needs at least items.size() entries; when every entry is 0, all items are
			// marked "1" instead, e.g. [0,0,0] selects all.
			super.get(i).put("selected", String.valueOf(selection[i]));
			items.get(i).put("selected", String.valueOf(selection[i]));
			if(selection[i]==0)countSelection++;
		}
		if(countSelection==selection.length){
			for(int i=0;i<items.size();i++){
				super.get(i).put("selected", "1");
				items.get(i).put("selected", "1");
			}
		}
	}

	public void setSelection (String id)
	{
		for(int i=0;i<items.size();i++)
		{
			// Selects the first item whose id text equals id; an unknown id changes nothing.
			if(items.get(i).get("id").toString().equals(id))
			{
				setSelection(i);
				break;
			}
		}
	}
	
	public void setHotelsSelection(ArrayList<String> itemsCheckedIdArray )
	{
		int countSelection=0; 
		for(int i=0;i<items.size();i++)
		{
			// All items are cleared first, so ids missing from itemsCheckedIdArray end up
			// unselected.
			super.get(i).put("selected", "0");
			items.get(i).put("selected", "0");
		}
		for(int i=0;i<itemsCheckedIdArray.size();i++)
		{
			for(int j=0;j<items.size();j++){
			 	 if(itemsCheckedIdArray.get(i).equals(items.get(j).get("id").toString())) {
			 		items.get(j).put("selected", "1");
			 		super.get(j).put("selected", "1");
					countSelection++;
			 		break;
			 	 }
			}
		}
		
		// When the matched count equals the number of hotels for the current TOWNTO selection,
		// every item is marked selected; a duplicate id in the input counts twice.
		if(countSelection==Samo_Data.getHotelsByTown("," + Samo_Data.TOWNTO.getIntList()).size()){
			for(int i=0;i<items.size();i++){
				items.get(i).put("selected", "1");
				super.get(i).put("selected", "1");
			}
		}
	}
}
