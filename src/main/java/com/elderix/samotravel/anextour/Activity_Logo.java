/*
 * Splash screen that shows the logo layout, waits five seconds on a background AsyncTask, then
 * finishes itself and starts Samo_MainActivity. The task is handed across configuration changes
 * with onRetainNonConfigurationInstance and getLastNonConfigurationInstance, and is relinked to
 * each new instance of the activity.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class Activity_Logo extends Activity{
  
	/**
	 * Static, so only one wait runs at a time in the process; it is set again when the wait ends,
	 * so a later launch of this activity starts a new task.
	 */
	static boolean firstOpened=true;
    Wait task;
    final String TAG = "Activity Logo";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    Log.d(TAG, "set logo"); 
        setContentView(R.layout.logo);     
        
        // After a rotation this returns the task that is already running, so the wait is not
        // restarted.
        task=(Wait) getLastNonConfigurationInstance();        

        if(task==null){
    	task = new Wait();
    	task.activity=this;
    	
    	if(firstOpened){
        	task.execute();
        	firstOpened=false;
    	}
        }else{
        	// Points the running task at the new instance, so onPostExecute finishes and starts
        	// from the activity that is now on screen.
        	task.activity=this;
        }
    }
    
    static class Wait extends AsyncTask<Void, Void, Void> {
    	/**
    	 * The activity that onPostExecute finishes and starts from; it is reassigned in each
    	 * onCreate.
    	 */
    	Activity activity;
    	void unLink(){
    		activity=null;
    	}
    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
    			// Sleeps on a background thread so the logo stays responsive; an interrupt only
    			// ends the wait early.
    			TimeUnit.SECONDS.sleep(5L);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		firstOpened=true;
    		// Runs on the UI thread: it finishes the linked activity and then starts the main
    		// screen from it.
    		Intent intent = new Intent(activity.getBaseContext(), Samo_MainActivity.class);
            activity.finish();
            activity.startActivity(intent);
    	    
    	}
    }
    
    @Override  
    public Object onRetainNonConfigurationInstance() {  
    	// Drops the reference to the instance being destroyed before handing the task over;
    	// onCreate sets it again.
    	task.unLink();
		return task;
    }  
    

}
