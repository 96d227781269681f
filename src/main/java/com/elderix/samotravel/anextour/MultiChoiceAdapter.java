/*
 * Backs a multi-select list built from maps, each holding a "selected" value of "1" or "0", where
 * item 0 stands for all items. setChecked keeps item 0 in step with the rest. getItemsCheckedArray
 * and getItemsCheckedIdArray read the choice back. Item text is the alias when usable, else the
 * name. First-letter sections feed fast scrolling.
 */
package com.elderix.samotravel.anextour;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class MultiChoiceAdapter extends BaseAdapter implements SectionIndexer{
	private static final String TAG="MultiChoice Adapter";
	ArrayList<Map<String, Object>> items;
	HashMap<String, Integer> azIndexer;
	String[] sections;

	MultiChoiceAdapter(ArrayList<Map<String, Object>> list){
		items=list;
		// Selects every item when item 0 or no item is selected; this needs a non-empty list with
		// a "selected" key on item 0.
		selectedAll();
        azIndexer = new HashMap<String, Integer>();
        int size = list.size();
        // Walks down to index 1, so each first letter keeps its smallest position and index 0 is
        // skipped. Example: All, Berlin, Bonn, Athens gives A at 3 and B at 1, then sections [A,
        // B], and then A is moved to 0.
        for (int i = size - 1; i > 0; i--) {
            String element = getItem(i).toString();  
            azIndexer.put(element.substring(0, 1), i);
        }
        Set<String> keys = azIndexer.keySet(); 
        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();
        String key;
        while (it.hasNext()) {
            key = it.next();
            keyList.add(key);
        }
        Collections.sort(keyList);
        sections = new String[keyList.size()];
        keyList.toArray(sections); 
        if (sections.length > 0)azIndexer.put(sections[0], 0);
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		Object item=null;
		// The alias is used only when present, non-empty and not the text "null".
		if(items.get(pos).containsKey("alias")&&(items.get(pos).get("alias").toString().length()>0)&&!items.get(pos).get("alias").toString().equals("null"))item=items.get(pos).get("alias");
		else item=items.get(pos).get("name");
		return item;
	}
	
	public void selectedAll() {
		if((items.get(0).get("selected").toString().compareTo("1")==0)||(this.getSum()==0)) for(int i=0;i<getCount();i++) items.get(i).put("selected","1");
	}
	
	public long getItemId(int pos) {
		return pos;
	}
	
	public int getItemVisible(int pos) {
		return items.get(pos).get("selected").toString().compareTo("1")==0?View.VISIBLE:View.INVISIBLE;
	}
	
	public int[] getItemsCheckedArray() {
		int array[]=new int[getCount()];
		for(int i=0;i<getCount();i++) array[i]=items.get(i).get("selected").toString().compareTo("1")==0?1:0;
		return array;
	}
	
	public ArrayList<String> getItemsCheckedIdArray() {
		ArrayList<String> array=new ArrayList<String>();
		for(int i=0;i<getCount();i++) {
			if(items.get(i).get("selected").toString().compareTo("1")==0) {
				array.add(items.get(i).get("id").toString());
			}
		}
		return array;
	}
	
	public int getSum() {
		int sum=0;
		// Items without a selected key count as not selected.
		for(int i=0;i<getCount();i++) sum+=(items.get(i).containsKey("selected")&&items.get(i).get("selected").toString().equals("1"))?1:0;
		return sum;
	}
	
	/**
	 * Toggles item which. Setting item 0 selects all, and setting another item so that one item
	 * stays unselected also sets item 0. Clearing item 0 clears all. Clearing another item while
	 * all are selected selects only that item instead: with four items all selected, tapping 2
	 * leaves only 2 selected. Otherwise item 0 is cleared along with it.
	 */
	public void setChecked(int which) {
		boolean isChecked=items.get(which).get("selected").toString().equals("1")?false:true;
		if(isChecked){
			if(which==0)for(int i=0;i<getCount();i++) items.get(i).put("selected", "1");
			else{
				items.get(which).put("selected", "1");
				if(getSum()==getCount()-1)items.get(0).put("selected", "1");
			}
		}else{
			if(which==0)for(int i=0;i<getCount();i++) items.get(i).put("selected", "0");
			else{
				if(getSum()==getCount()){
					for(int i=0;i<getCount();i++) items.get(i).put("selected", "0");
					items.get(which).put("selected", "1");
				}else{
					items.get(0).put("selected", "0");
					items.get(which).put("selected", "0");
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		// Recycled rows are reused; text, check mark and background are set again on each call.
		if(v==null)v=Samo_MainActivity.activity.getLayoutInflater().inflate(R.layout.item_multichoice, parent,false);
		((TextView)v.findViewById(R.id.tvMulti_text)).setText(getItem(position).toString());
		((ImageView)v.findViewById(R.id.ivChecked)).setVisibility(getItemVisible(position));
		// A single row gets the both drawable; otherwise the first gets top, the last bottom and
		// the rest center.
		if(getCount()==1)v.setBackgroundResource(R.drawable.both);
		else if(position==0)v.setBackgroundResource(R.drawable.top);
		else if(position==getCount()-1)v.setBackgroundResource(R.drawable.bottom);
		else v.setBackgroundResource(R.drawable.center);
		return v;
	}

	@Override
	public int getPositionForSection(int section) {
		String letter = sections[section];
		// Unboxes the position the constructor stored for that section's letter.
		return azIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position maps to section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
}
