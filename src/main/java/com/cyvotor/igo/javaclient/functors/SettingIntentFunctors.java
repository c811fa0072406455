/*
 * Opens Android system settings screens from the IGO activity and reads the Wi-Fi access point
 * state through reflection, each exposed to AndroidGo by method name. The two screen openers start
 * activities directly without a catch, so a missing target reaches the caller as an exception.
 */
package com.cyvotor.igo.javaclient.functors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingIntentFunctors implements IFunctorCollection {

	private final static String logname = "SettingIntentFunctors";
	
	@Override
	public void registerFunctors() {
				
		final AndroidGo androidGo = AndroidGo.getInstance();

		// Shows the basic settings menu in Android
		androidGo.registerFunctor("android.showAndroidSettings", this, "showAndroidSettings");
		
		// Shows the tether settings menu in Android
		androidGo.registerFunctor("android.showAndroidTetherSettings", this, "showAndroidTetherSettings");
		
		androidGo.registerFunctor("android.getWifiApState", this, "getWifiApState");		
	}
	
	public void showAndroidSettings()
	{
		DebugLogger.D3(logname, "Opening settings intent");
		Activity mainActivity = Application.getIgoActivity();
		Intent showSettingsScreen = new Intent(Settings.ACTION_SETTINGS);
		mainActivity.startActivity(showSettingsScreen);
	}
	
	public void showAndroidTetherSettings()
	{
		DebugLogger.D3(logname, "Opening tether settings intent");

		Intent preIcsTetherScreen = new Intent();
		// The screen is addressed by explicit package and class name rather than by an action, so
		// it opens only where the settings app has that class; otherwise startActivity throws
		// ActivityNotFoundException.
		preIcsTetherScreen.setClassName("com.android.settings", "com.android.settings.TetherSettings");
		
		Activity mainActivity = Application.getIgoActivity(); 
		mainActivity.startActivity(preIcsTetherScreen);		
	}
	
	public int getWifiApState()
	{
		try
		{
			Activity mainActivity = Application.getIgoActivity();
			WifiManager wifiManager = (WifiManager)mainActivity.getSystemService(Context.WIFI_SERVICE);
			// getWifiApState is a hidden WifiManager method, so it is called via reflection
			Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
			
			// Lets the call go through even if the method is not public.
			method.setAccessible(true);
			// The reflective result is an Integer, cast and unboxed to the state number that is
			// returned unchanged.
			int actualState = (Integer) method.invoke(wifiManager, (Object[]) null);
			DebugLogger.D3(logname, "Wifi access point state is: " + actualState);
			return actualState;
		}
		catch( NoSuchMethodException e )
		{
			DebugLogger.D2(logname, "Unable to get wifi accesspoint state: " + e.getMessage());
		}
		catch( IllegalAccessException e )
		{
			DebugLogger.D2(logname, "Unable to get wifi accesspoint state: " + e.getMessage());
		}
		catch( InvocationTargetException e )
		{
			DebugLogger.D2(logname, "Unable to get wifi accesspoint state: " + e.getMessage());
		}
		// Reached only after one of the three reflective exceptions has been logged; other runtime
		// exceptions, such as a failed cast, still propagate.
		return 11;
	}

}
