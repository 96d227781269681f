/*
 * Fetches the URL passed as the first parameter on a background thread, reads the body as UTF-8
 * through Samo_Connect.readAll, logs it and parses it into a JSONObject. Any failure, whether
 * connecting, reading or parsing, returns null.
 */
package com.elderix.samotravel.anextour;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

class Samo_AsyncTask extends AsyncTask<String, Void, JSONObject>{

	private String TAG="Samo_AsyncTask";
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Void... values) 
	{
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(JSONObject result)
	{
		super.onPostExecute(result);
	}

		@Override
		protected JSONObject doInBackground(String... url) 
		{
			InputStream is = null;
			try{
				is = new URL(url[0]).openStream();
			}catch(Exception e){
				// The stream then stays null, so the next block fails at once and returns null,
				// while Samo_Data.error keeps the message.
				Samo_Data.error="Server not available";
			}
			try {
	    	BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	      String jsonText = Samo_Connect.readAll(rd);
	      Log.d(TAG, jsonText);
	      return new JSONObject(jsonText);
	    }catch(Exception e){
	    	e.printStackTrace();
	    	return null;
	    }finally{
	      try{
	      is.close();
	      }catch(Exception e){
	    	  e.printStackTrace();
	    	  }
	    }
		}
}
