/*
 * Sends requests to the tour booking API at baseUrl and returns the parsed JSON, keeping the login
 * state in static fields that every caller shares. login builds a timestamped password digest,
 * fetches a session id and stores it in sid. The makeRequest and makePOSTrequest variants add sid,
 * version and action to the query string and call read or readArray. They copy the server's error
 * message into Samo_Data.error and the absolute error code into errCode. When the reply names a
 * client authorization error, they log in again and repeat the request, so login must succeed
 * before any other request carries a usable sid.
 */
package com.elderix.samotravel.anextour;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Samo_Connect {
	// Setting samo.baseUrl points the app at another server, such as the tour API stand-in in stubs/.
	static String baseUrl=System.getProperty("samo.baseUrl", "http://sapi.samo.travel/api/");
	static final String TAG = "Samo_Connect";
	/**
	 * Holds the session id from the last login whose reply had a sid field, and stays null until
	 * then. Every request copies it into its query.
	 */
	static String sid=null;
	/**
	 * Holds the absolute value of the last server error code. It is 11 when login got no reply,
	 * 123 when a login reply had no sid and no readable error code, and -1 after a request whose
	 * reply carried no error object.
	 */
	static int errCode = -1;
	
	public void onCreate(){
		
	}
	
	/**
	 * Asks the server for its UTC time. Any failure, including a null reply that makes getString
	 * throw, falls back to the device's own time in the same ISO form from
	 * Samo_Encoding.getISOnow.
	 */
	public static String getCurrentTimeFromWeb(){
		String res = "";
		try {
			JSONObject parsResp = read(baseUrl+"?version=1.01&action=utc_datetime");
			res = parsResp.getString("utc_datetime");
		} catch (Exception e) {
			res = Samo_Encoding.getISOnow();
		}
		return res;
	}
	
	/**
	 * Collects every char until read returns -1. The caller keeps ownership of the reader and
	 * closes it.
	 */
	protected static String readAll(Reader rd) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    int cp;
	    while ((cp = rd.read()) != -1) {
	      sb.append((char) cp);
	    }
	    return sb.toString();
	  }

	/**
	 * Starts the GET task on the url and waits in get() for its parsed object, so the calling
	 * thread is held until the task finishes. An interruption or a failure inside the task is
	 * logged and becomes a null return, which the callers below treat as no reply.
	 */
	public static JSONObject read(String url){
		
		Samo_AsyncTask sa = new Samo_AsyncTask();
		Log.d(TAG, "Samo_AsyncTask();");
		URLEncoder.encode(url);
		
		sa.execute(url);
		
		Log.d(TAG, url);
		try {
			Log.d(TAG, "task.get();");
			return sa.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "return null");
		
		return null;
	}

	/**
	 * Uses the same wait-and-return pattern as the GET form, but hands url and body to the POST
	 * task. A null return still means no reply.
	 */
	public static JSONObject read(String url, String body){
			Samo_AsynsTask_POST sa = new Samo_AsynsTask_POST();
		URLEncoder.encode(url);
		Log.d(TAG, url);	
		sa.execute(url, body);
	try {
		return sa.get();
	} catch (InterruptedException e) {
		e.printStackTrace();
	} catch (ExecutionException e) {
		e.printStackTrace();
	}
			return null;
		}
	
	/**
	 * Does the same as read for replies whose top level is a JSON array, and returns null on
	 * interruption or task failure.
	 */
	public static JSONArray readArray(String url){
		Samo_AsyncTask_Arrays sa = new Samo_AsyncTask_Arrays();
		Log.d(TAG, "Samo_AsyncTask();");
		URLEncoder.encode(url);
		sa.execute(url);
		Log.d(TAG, url);
	try {
		Log.d(TAG, "task.get();");
		return sa.get();
	} catch (InterruptedException e) {
		e.printStackTrace();
	} catch (ExecutionException e) {
		e.printStackTrace();
	}
			Log.d(TAG, "return null");
			return null;
	}
	
	/**
	 * Returns the new sid on success, a user-facing message when the reply lacks a sid, and the
	 * literal "error" when no reply came. All three arrive as one String.
	 */
	public static String login(String login, String password){
		Map<String,String> parameters = new HashMap<String, String>();
		// Cleared first so that a code left over from an earlier request never survives a login.
		errCode = -1;
	    parameters.put("version", "1.01");
	    parameters.put("action", "login");
	    parameters.put("username", login);
	    // The nonce is the local clock down to milliseconds, in day-month-year order. The digest
	    // hashes its plain text, while the request carries it Base64-encoded.
	    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmssSS");
	    String Nonce = new String(sdf.format(System.currentTimeMillis()));
		// Created is computed once and reused for both the digest and the created parameter, so
		// both always carry the same value.
		String Created = getCurrentTimeFromWeb();
		Log.d(TAG,"Created: "+Created);
		// password digest: Base64(SHA1(nonce + created + MD5(password)))
		String pwd = Samo_Encoding.getSHA1(Nonce + Created + Samo_Encoding.getMD5(password));
		String FinalPwd =Samo_Encoding.getBase64(pwd);
		String FinalNonce = Samo_Encoding.getBase64(Nonce);
		parameters.put("password",FinalPwd);
		parameters.put("nonce",FinalNonce);		
		parameters.put("created", Created);
	    String url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
	    Log.d(TAG,url);
	    JSONObject parsResp = read(url);
	    
	    // With no reply, errCode becomes 11. An earlier message in Samo_Data.error is kept, and a
	    // generic one is filled in only if it is empty.
	    if (parsResp==null){
	    	Log.d(TAG, "Error reading!");
	    	errCode = 11;
	    	if (Samo_Data.error==null||Samo_Data.error.length()==0)
				Samo_Data.error = "Internal server error";
	    }else{
	    	Log.d(TAG,"Read from url Ok");
	    	try {
	    		// A reply without sid throws here, and that is how failure is told apart from
	    		// success.
	    		sid = parsResp.getString("sid");
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    		errCode = 123;
	    		try {
	    			Samo_Data.error = parsResp.getJSONObject("error").getString("message");
	    			// Error 5 gets a message telling the user to set the correct time and time
	    			// zone. Other authorization errors become a generic message, and anything else
	    			// becomes a server error.
	    			if(Samo_Data.error.equals("Client Authorization Error 5")){
	    				Samo_Data.error = "Выставьте верные время и часовой пояс. Программа не может пройти верификацию без этих данных.";
	    			}else if(Samo_Data.error.contains("Client Authorization Error")){
	    		    	Samo_Data.error = "Authorization error";
	    		    }else
	    		    	Samo_Data.error = "Internal server error";
	    			errCode = parsResp.getJSONObject("error").getInt("code");
	    			// Server codes may be negative, and the sign is dropped, so -5 is stored as 5.
	    			errCode = errCode>=0?errCode:-errCode;
	    		} catch (JSONException e1) {
	    			e1.printStackTrace();
	    		}
	    		if (Samo_Data.error==null||Samo_Data.error.length()==0)
	    			Samo_Data.error = "Internal server error";
	    		Log.d(TAG,"Error: "+Samo_Data.error);
	    		return Samo_Data.error;
	    	}
	        Log.d(TAG, String.format("SID=%s", sid));
	        return sid;  
	    }
	    return "error";
	}
	
	/**
	 * Writes action, sid and version (plus PACKETTYPEMODE for incoming mode) into the caller's own
	 * map, so the map is changed after the call.
	 */
	public static JSONObject makeRequest(String action, Map<String, String> parameters){
		errCode = -1;
		parameters.put("action", action);
		parameters.put("sid", sid);
		parameters.put("version", "1.01");
		if(Samo_Data.isIncoming)
			parameters.put("PACKETTYPEMODE", "1");
		Log.d(TAG,action);
		String url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
		JSONObject parsResp = read(url);
		boolean flag = false;		
		// A successful reply has no error object, so getJSONObject throws and the catch below is
		// the normal success path, leaving errCode at -1. A null reply also lands there through
		// the toString call.
		try {
			Log.d(TAG,parsResp.toString());
			Samo_Data.error = parsResp.getJSONObject("error").getString("message");
			errCode = parsResp.getJSONObject("error").getInt("code");
			errCode = errCode>=0?errCode:-errCode;
			// session expired: log in again and repeat the request
			if(Samo_Data.error.contains("Client Authorization Error")){
				Samo_Connect.login(Samo_Data.login, Samo_Data.pass);
				// The url is rebuilt from the map, so the map's sid must be refreshed after login.
				parameters.put("sid", sid);
				url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
				parsResp = read(url);
			}
		} catch (Exception e) {
			Log.d(TAG,"No errors in connection");
		}
		
		// Reached when a read returned nothing. It logs in again, stores the result in
		// Samo_Data.SID and reads once more, and that result is returned even if it is null.
		if(flag || parsResp==null){
			Log.d(TAG,"Trying to relogin");
			Samo_Data.SID = Samo_Connect.login(Samo_Data.login, Samo_Data.pass);
			Log.d(TAG,"Relogin ok");
			parameters.put("sid", sid);
			url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
			parsResp = read(url);
		}
		// Samo_Data.error is never left empty on return, even after success, so errCode or the
		// reply shows the outcome, not the message.
		if (Samo_Data.error==null||Samo_Data.error.length()==0)
			Samo_Data.error = "Internal server error";
		Log.w(TAG, "errCode = " + errCode);
		return parsResp;
	}

	/**
	 * Adds no action here, so whatever the caller's map holds is sent. The reply is not checked
	 * for errors and no relogin is tried.
	 */
	public static JSONArray makeRequest(Map<String, String> parameters){
		errCode = -1;
		parameters.put("sid", sid);
		parameters.put("version", "1.01");
		if(Samo_Data.isIncoming)
			parameters.put("PACKETTYPEMODE", "1");
		String url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
		JSONArray parsResp = readArray(url);
		if (Samo_Data.error==null||Samo_Data.error.length()==0)
			Samo_Data.error = "Internal server error";
		return parsResp;
	}
	
	/**
	 * Builds its own map, so no caller data is changed. The body travels apart from the query
	 * string.
	 */
	public static JSONObject makePOSTrequest(String action, String body){
		errCode = -1;
		Map<String,String> parameters = new HashMap<String, String>();
		parameters.put("sid", sid);
		parameters.put("version", "1.01");
		parameters.put("action", action);
		if(Samo_Data.isIncoming)
			parameters.put("PACKETTYPEMODE", "1");
		String url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
		JSONObject parsResp = read(url, body);
		try {
			Samo_Data.error = parsResp.getJSONObject("error").getString("message");
			errCode = parsResp.getJSONObject("error").getInt("code");
			errCode = errCode>=0?errCode:-errCode;
			
			if(Samo_Data.error.contains("Client Authorization Error")){
				login(Samo_Data.login, Samo_Data.pass);
				parameters.put("sid", sid);
				url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
				parsResp = read(url, body);
			}
			if (Samo_Data.error==null||Samo_Data.error.length()==0)
				Samo_Data.error = "Internal server error";
		} catch (Exception e) {
			// A reply without an error object, or a null reply, ends here with errCode -1, so both
			// look the same by code.
			errCode = -1;
			Log.d(TAG, "errcode = " + errCode);
		}
		// The url serves as the log tag.
		Log.d(url, String.valueOf(parsResp));
		return parsResp;
	}
	/**
	 * Follows the same flow as the two-argument form, but writes sid, version, action and
	 * PACKETTYPEMODE into the caller's map.
	 */
	public static JSONObject makePOSTrequest(String action, Map<String, String> parameters, String body){
		errCode = -1;
		parameters.put("sid", sid);
		parameters.put("version", "1.01");
		parameters.put("action", action);
		if(Samo_Data.isIncoming)
			parameters.put("PACKETTYPEMODE", "1");
		String url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
		JSONObject parsResp = read(url, body);
		try {
			Samo_Data.error = parsResp.getJSONObject("error").getString("message");
			errCode = parsResp.getJSONObject("error").getInt("code");
			errCode = errCode>=0?errCode:-errCode;
			
			if(Samo_Data.error.contains("Client Authorization Error")){
				login(Samo_Data.login, Samo_Data.pass);
				parameters.put("sid", sid);
				url = baseUrl + '?' + Samo_Encoding.encodeParams(parameters);
				parsResp = read(url, body);
			}
			if (Samo_Data.error==null||Samo_Data.error.length()==0)
				Samo_Data.error = "Internal server error";
		} catch (Exception e) {
			errCode = -1;
			Log.d(TAG, "errcode = " + errCode);
		}
		Log.d(url, String.valueOf(parsResp));
		return parsResp;
	}
}
