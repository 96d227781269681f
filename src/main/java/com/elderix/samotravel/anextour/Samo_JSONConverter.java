/*
 * Turns org.json trees into plain Java collections: a JSONArray becomes an ArrayList and a
 * JSONObject a HashMap, recursing into nested arrays and objects and keeping strings and other
 * values as they are. Two helpers replace one key's value with its String.valueOf text, in a
 * single map or in each map of a list.
 */
package com.elderix.samotravel.anextour;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Samo_JSONConverter<T> {
	static final String TAG = "JSONConverter";

    public static ArrayList convert(JSONArray obj){
    	ArrayList result = new ArrayList();
    	for(int i=0; i<obj.length(); i++){
    		try{
	    			if (obj.get(i) instanceof JSONObject){
	    		    	result.add(i, convert(obj.getJSONObject(i)));
    			} else if (obj.get(i) instanceof JSONArray){
    		        result.add(i, convert(obj.getJSONArray(i)));
    			} else if (obj.get(i) instanceof String){
    		        result.add(i, obj.getString(i));
    			} else {
    		        // Numbers, booleans and JSONObject.NULL pass through unchanged.
    		        result.add(i, obj.get(i));
    			}
    		} catch (Exception e){
			}
    	}
    	return result;
    }
    
    /**
     * A HashMap keeps no key order; a key whose value fails to read is logged and left out.
     */
    public static Map convert(JSONObject obj){
        Map res = new HashMap();
        Iterator<String> iter = obj.keys();
        while(iter.hasNext()){
            String key = iter.next();
            try {
            	if(obj.get(key) instanceof String){
                    res.put(key,obj.getString(key));
        		} else if (obj.get(key) instanceof JSONArray){
        			res.put(key, convert(obj.getJSONArray(key)));
        		} else if (obj.get(key) instanceof JSONObject){
        			res.put(key, convert(obj.getJSONObject(key)));
            	} else{
            		res.put(key,obj.get(key));
            	}     
            }catch (Exception e){
				Log.e(TAG, e.toString());
            }
        }
        return res;
    }
    
    /**
     * The value becomes String.valueOf of itself: 5 becomes "5", and a missing key or a null value
     * becomes "null".
     */
    public static Map<String, Object> convert_int_to_string(Map<String, Object> obj, String key){
        try {
        	obj.put(key, String.valueOf(obj.get(key)));
        } catch (Exception e){
			Log.d(TAG, e.toString());
		}
		return obj;
    }
    
    /**
     * Only Map elements are converted, each replaced in place.
     */
    public static ArrayList<Map<String, Object>> convert_int_to_string(ArrayList<Map<String, Object>> arr, String key){
        try{
	        for (int i = 0; i < arr.size(); i++)
	        	if (arr.get(i) instanceof Map)
	        		(arr).set(i, convert_int_to_string((arr.get(i)), key));	        	
        } catch (Exception e){
			Log.d(TAG, e.toString());
		}
		return arr;
    }    
}
