/*
 * Logs in off the main thread and stores the result in Samo_Data.SID. Because publishProgress sits
 * in the finally block, onProgressUpdate checks errCode on the UI thread. An errCode of 0 or more
 * shows dialog 35 and cancels the task. link must be called before the task runs.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

public class Login_AsyncTask extends AsyncTask<Void, Void, Void>{
	Activity activity;
	final String TAG="Login_AsyncTask";
	
	public void link(Activity act){
		activity=act;
	}
	
	public void unLink(){
		activity=null;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			Log.d(TAG, "start login");
			Samo_Data.SID=Samo_Connect.login(Samo_Data.login, Samo_Data.pass);			
			Log.d(TAG, "end login"+" errCode="+Samo_Connect.errCode);
		}
		finally {
			publishProgress();
		}
		if(Samo_Connect.errCode>=0)cancel(false);
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		if(Samo_Connect.errCode>=0) activity.showDialog(35);
	}
}
