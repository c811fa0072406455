/*
 * Lets an outside sync tool ask the application to quit by broadcasting an action in the default
 * category with an int "command" extra. Only the value 0 is acted on. It sets result code 2 and
 * the package name as result data, then asks the UI to run "sc_DoExit". The filter is built once
 * in a static block, and synchronized register/unregister guarded by a static flag attach the
 * shared instance to the application context.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class SynctoolCommandReceiver extends BroadcastReceiver implements IReceiver
{
	private static final String logname = "SynctoolCommandReceiver";
	public static final SynctoolCommandReceiver instance = new SynctoolCommandReceiver();
	private static final IntentFilter intentfilter = new IntentFilter();
	
	//Public synctool command intent action
	public static final String BROADCAST_INTENT_ACTION = "com.cyvotor.igo.synctoolcommand"; 	
	
	//Public synctool command intent key
	public static final String BROADCAST_INTENT_COMMAND = "command";
	
	//Public synctool command values
  	public static final int BROADCAST_INTENT_COMMAND_INVALID = -1;
	public static final int BROADCAST_INTENT_COMMAND_EXIT_IGO = 0;

    //Public synctool command intent category
  	public static final String BROADCAST_INTENT_CATEGORY = Intent.CATEGORY_DEFAULT;
  	
  	/**
  	 * Returned to the sender of an ordered broadcast to confirm that the command was taken.
  	 */
  	public static final int RESULT_HANDLED=2;
	
	/**
	 * Runs once at class load, so the filter is complete before any register call can use it.
	 */
	static
	{
		intentfilter.addAction(SynctoolCommandReceiver.BROADCAST_INTENT_ACTION);
		intentfilter.addCategory(SynctoolCommandReceiver.BROADCAST_INTENT_CATEGORY);
	}
	private static boolean registered = false;
	
	public synchronized void register()
	{
		if (!registered) {
			Application.anApplication.registerReceiver(this, intentfilter);
			registered = true;
		}
  	}
	public synchronized void unregister()
	{
		if (registered) {
     	Application.anApplication.unregisterReceiver(this);
     	registered=false;
		}
  }

	public void onReceive(Context context, Intent intent)
	{
		DebugLogger.D5(logname, intent.toString());

        // A missing extra yields -1, which goes to the discard branch like any other unknown
        // value.
        int command = intent.getIntExtra(BROADCAST_INTENT_COMMAND,BROADCAST_INTENT_COMMAND_INVALID);
        if(command==BROADCAST_INTENT_COMMAND_EXIT_IGO){
        	// The result is set before the exit request, so the sender gets its answer even though
        	// the application is shutting down; it only reaches the sender if the broadcast is
        	// ordered.
        	setResultCode(RESULT_HANDLED);
        	setResultData(Config.packageName);
        	
	        exitfromIgo();
	    } 
	    else
	    {
	    	DebugLogger.D3(logname, "Unknown command from synctool. Command discarded.");  		 		  
	    }
    }
	
	private void exitfromIgo()
	{
		DebugLogger.D3(logname, "Shutdown command from synctool. Exiting...");
		AndroidGo.getInstance().callUI("sc_DoExit", null);
	}


}
