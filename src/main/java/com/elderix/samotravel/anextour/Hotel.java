/*
 * Holds one hotel booking entry built from a key-value map and renders it as a list item. The map
 * constructor copies each value whose key equals a declared field name. A value of the wrong type,
 * such as an Integer for a String field, makes set throw, and that field keeps its default.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

public class Hotel{
	String uid,
		   title,
		   town,
		   star,
		   datebeg,
		   dateend,
		   url,
		   htplace,
		   name,
		   state,
		   meal,
		   room;
	int key,placesCount,roomCount,groupId,mealKey,starKey,roomKey,townKey,stateKey,htplaceKey;
	public static Hotel fromHash(Map<String, Object> hsh) {
	   return new Hotel(hsh);
	}

	Hotel(Map<String, Object> hsh){
		for (Field f :getClass().getDeclaredFields()){
		    try {
		        if (hsh.containsKey(f.getName())) {
		            f.set(this, hsh.get(f.getName()));
		        }
		    }catch (IllegalArgumentException e){			        
			}catch (IllegalAccessException e){			        
			}
		}
	}
	
	public Hotel(){
	}
	
	String nameWithDescription() {
		return this.name+" "+this.star+" ("+this.town+")";
	}

	String interval(Activity activity) {
		return (activity.getString(R.string.from_to, Samo_Encoding.dMy(this.datebeg),Samo_Encoding.dMy(this.dateend)));
	}
	
	/**
	 * Fills item_hotel with the date range, name with star and town, meal, and room followed by
	 * htplace in brackets.
	 */
	public View makeLayout(Activity activity)
	{
		View v= activity.getLayoutInflater().inflate(R.layout.item_hotel, null);
		((TextView)v.findViewById(R.id.tvBronHotel)).setText(interval(activity));
		((TextView)v.findViewById(R.id.tvBronHotelPlace)).setText(nameWithDescription());
		((TextView)v.findViewById(R.id.tvBronHotelMeal)).setText(meal);
		((TextView)v.findViewById(R.id.tvBronHotelRoom)).setText(room+" ("+htplace+")");
		return v;
	}
}
