/*
 * Fetches the first URL on a background thread, reads it as UTF-8 through Samo_Connect.readAll and
 * parses it into a JSONArray.
 */
package com.elderix.samotravel.anextour;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;

public class Samo_AsyncTask_Arrays extends AsyncTask<String, Void, JSONArray>{

	private String TAG="Samo_AsyncTask Arrays";
	
	@Override
    protected JSONArray doInBackground(String... url) {
      InputStream is = null;
      try{
    	  is = new URL(url[0]).openStream();
      }catch(Exception e){
    	  e.printStackTrace();
      }
      try {
    	BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
      String jsonText = Samo_Connect.readAll(rd);
      // A read IOException prints its trace and a JSONException is ignored; both end at the final
      // return null.
      return new JSONArray(jsonText);
      }catch(IOException e){
    	  e.printStackTrace();
      } catch (JSONException e) {
		} finally{
    	  try {
    		  is.close();
    	  }catch (IOException e) {
			e.printStackTrace();
		}
      }
		return null;
    }
}
