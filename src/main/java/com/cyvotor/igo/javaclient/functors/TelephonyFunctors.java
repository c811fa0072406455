/*
 * Reports mobile operator codes to AndroidGo, reading the system TelephonyManager on each call and
 * answering with fixed marker strings when the data is not available.
 */
package com.cyvotor.igo.javaclient.functors;

import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class TelephonyFunctors implements IFunctorCollection {

	public String getSimOperator()
	{
		TelephonyManager tManager = (TelephonyManager)Application.anApplication.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		if(tManager != null)
		{
			 // The SIM operator code is read only when the SIM is ready; an absent, locked or
			 // otherwise not-ready SIM yields "SIM_NA".
			 if(tManager.getSimState() == TelephonyManager.SIM_STATE_READY)
			 	return tManager.getSimOperator();
			 else 
				 return "SIM_NA";	 
		}
		// Fallback in case the TelephonyManager is unavailable
		return "SIM_NA";
	}
	
	public String getGsmNetworkOperator()
	{
		// Fallback return value
		String res = "NOT_GSM";
		TelephonyManager tManager = (TelephonyManager)Application.anApplication.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// Only GSM phones report the registered network's operator code here; CDMA phones and
		// devices without a phone keep "NOT_GSM".
		if( tManager != null && tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM )
		{
			 res = tManager.getNetworkOperator();
		}
		return res;
	}
	
	
	@Override
	public void registerFunctors() {
		final AndroidGo androidGo = AndroidGo.getInstance();
		
		androidGo.registerFunctor("android.telephony.getSimOperator", this, "getSimOperator");
		androidGo.registerFunctor("android.telephony.getGsmNetworkOperator", this, "getGsmNetworkOperator");
	}

}
