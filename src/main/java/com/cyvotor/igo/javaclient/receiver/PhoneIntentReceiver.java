package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ResumeHandler;

/**
 * A BroadcastReceiver that listens for phone state changes and forwards
 * the current phone state to the ResumeHandler.
 * Use the singleton instance.
 */
public class PhoneIntentReceiver extends BroadcastReceiver implements IReceiver
{
	private static final String logname = "PhoneIntentReceiver";	//name of the class used for logging, do not change it
	private static final IntentFilter intentfilter = new IntentFilter( TelephonyManager.ACTION_PHONE_STATE_CHANGED );	//intent filter used for this broadcastreceiver
 	public static final PhoneIntentReceiver instance = new PhoneIntentReceiver();									//the singleton object, use this to call the methods defined here
	private static boolean registered = false;																	//if this is registered yet         
	
	/** Handles a phone state broadcast
	 * @param: context - the context in which this is received
	 * @param: intent - the intent that we received
	 **/
	public void onReceive(Context context, Intent intent) 
	{
		DebugLogger.D5(logname, "onReceive: "+intent);		
		// Null here means the intent carried no extras at all; only then is the current call state
		// queried directly.
		String state = getState(intent);
		if (state == null)
			state = getState();		
		// An intent with extras but no state extra passes the string "null" on, not the queried
		// state.
		processState(state);
	}
 
 /** 
  Processes the given phone state.  
 * @param state a valid phone state - ResumeHandler.PHONE_IDLE etc
 **/
 public static void processState(String state)
  {
	  // Forwards the value unchanged, so any string taken from the broadcast reaches
	  // ResumeHandler.
	  ResumeHandler.INSTANCE.setPhoneState(state);			
  }
 	
 /**
  * Gets the phone state from an intent. 
  * @param intent the received intent
  * @return the state as a string, null if the intent has no extras, "null" if the state extra is missing
  */
 private String getState(Intent intent)
 {
	 Bundle bundle = intent.getExtras();
		if (bundle == null)
			return null;
		String state = bundle.getString(TelephonyManager.EXTRA_STATE);
		if (state == null)
			return "null";
		else
			return state;
 }
  
 /**
  * Returns the state by examining the TelephonyManager's getCallState method
  * @return the state as defined by the TelephonyManager library
  */
  public static String getState()
  {
	  // Without a telephony service the state is reported as idle, so this method never returns
	  // null.
	  TelephonyManager tManager = (TelephonyManager)Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
		String incoming = TelephonyManager.EXTRA_STATE_IDLE;
		if (tManager == null) 
		{
			DebugLogger.D2(logname, "There is no TelephonyManager", null);
			incoming = TelephonyManager.EXTRA_STATE_IDLE;
		}
		else
			switch (tManager.getCallState())
		{
				case TelephonyManager.CALL_STATE_RINGING:
					incoming = TelephonyManager.EXTRA_STATE_RINGING;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					incoming = TelephonyManager.EXTRA_STATE_OFFHOOK;
					break;
				case TelephonyManager.CALL_STATE_IDLE:
				// Any call state other than ringing or off-hook is reported as idle.
				default:
					incoming = TelephonyManager.EXTRA_STATE_IDLE;
					break;
		}
		return incoming;
  }
 
  /**
   * Call this to set up this BroadcastReceiver. The same way it's important to call unregister.
   */
  public synchronized void register()
  {
  	// The flag is static while the lock is the instance; use the shared instance so both agree.
  	if (!registered)
    {
  		Application.anApplication.registerReceiver(this, intentfilter);
  		registered = true;
    }
  }
  
  /**
   * Call this to stop this receiver. The same way it's important to call register. 
   */
  public synchronized void unregister()
  {
  	if (registered)
    {
    	Application.anApplication.unregisterReceiver(this);
    	registered = false;
    }
  }
  
  
  
}
