/*
 * Forwards system clock changes to ServerRunner.requestTimeChange so the running server can react
 * to the new time. The shared instance is attached to the application context through synchronized
 * register/unregister, and a static flag makes repeat calls do nothing.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;

public class TimeReceiver extends BroadcastReceiver implements IReceiver
{
	private static final String logname = "TimeReceiver";
	public static final TimeReceiver instance = new TimeReceiver();
	private static final IntentFilter intentfilter = new IntentFilter( Intent.ACTION_TIME_CHANGED );
		private static boolean registered = false;
	public synchronized void register()
	{
		if (!registered)
    {
    	Application.anApplication.registerReceiver(this, intentfilter);
    	registered = true;
    }
  }
	public synchronized void unregister()
	{
		if (registered)
    {
    	Application.anApplication.unregisterReceiver(this);
    	registered = false;
    }
  }

	public void onReceive(Context context, Intent intent)
	{
		DebugLogger.D4(logname, intent.toString());
		// Checks the action again so an intent sent straight to this receiver with another action
		// triggers nothing.
		if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED))
			ServerRunner.requestTimeChange();
	}
}
