/*
 * Runs a single JSON POST on a background thread: it writes url[1] as a UTF-8 body to url[0],
 * reads the whole answer as UTF-8 through Samo_Connect.readAll and logs it. A failure to send sets
 * Samo_Data.error; a failure to read or parse makes the result null.
 */
package com.elderix.samotravel.anextour;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * POSTs url[1] (the claim JSON) to url[0] and parses the answer as a JSON object; any failure returns null.
 */
class Samo_AsynsTask_POST extends AsyncTask<String, Void, JSONObject>{

	private String TAG="Samo_AsynsTask_POST";

	@Override
	protected JSONObject doInBackground(String... url)
	{
		HttpURLConnection conn = null;
		try{
			conn = (HttpURLConnection) new URL(url[0]).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			// The body is sent as UTF-8 bytes to match the charset in the Content-Type header.
			os.write(url[1].getBytes(Charset.forName("UTF-8")));
			os.close();
		}catch(Exception e){
			Samo_Data.error="Server not available";
		}
		try {
			// If sending failed, this read throws too and the catch below returns null.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));
			String jsonText = Samo_Connect.readAll(rd);
			rd.close();
			Log.d(TAG, jsonText);
			return new JSONObject(jsonText);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			// Runs on every return path, so the connection is closed after both success and
			// failure.
			if (conn != null) conn.disconnect();
		}
	}
}
