/*
 * Turns string commands from AndroidGo into Android intents: broadcasts with an optional single
 * string extra, implicit starts by action, explicit launcher starts by component name, and
 * launching a package's default activity. Every activity start goes through launchActivity, which
 * uses the application context captured when the object is built, so Application.anApplication
 * must already be set at construction.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IntentFunctor implements IFunctorCollection {

	private final static String logname = "IntentFunctor";
	
	private Context mContext = Application.anApplication.getApplicationContext();
	
	public void sendBroadcast( String name ) {
		DebugLogger.D3(logname, "sendBroadcast sent " + name);
		Intent intent = new Intent(name);
		mContext.sendBroadcast( intent );
	}
	
	public void sendBroadcastWithExtra( String name, String extra_name, String extra_value ) {
		DebugLogger.D3(logname, "sendBroadcastWithExtra sent " + name + " with extra:" + extra_value);
		Intent intent = new Intent(name);
		intent.putExtra(extra_name, extra_value);
		mContext.sendBroadcast( intent );
	}

	public void startAction( String name )
	{
		DebugLogger.D3(logname, "startAction started: " + name);
		Intent start = new Intent(name);
		
		launchActivity(start);
	}
	
	public void startActivity( String name )
	{
		DebugLogger.D3(logname, "startActivity started: " + name);
		Intent start = new Intent( Intent.ACTION_MAIN );
		start.addCategory( Intent.CATEGORY_LAUNCHER );
		// The name must be a flattened component "package/class"; a class that starts with a dot
		// is relative to the package, so "a.b/.Main" targets class a.b.Main. A string without a
		// slash gives null.
		ComponentName targetname = ComponentName.unflattenFromString(name);
		start.setComponent( targetname );
		
		launchActivity(start);
	}
	
	public void launchApplication()
	{
		DebugLogger.D3(logname, "launchApplication");
		// Does nothing when the config has no android/package_to_launch entry.
		String packageName = Config.getString("android", "package_to_launch", null);
		if(packageName != null)
			launchApplicationWithPackageName(packageName); 
	}
	
	public void launchApplicationWithPackageName( String packageName )
	{
		// getLaunchIntentForPackage returns null for a package with no launcher entry; addFlags
		// then throws inside launchActivity, and the catch there only logs it.
		final Intent startApp = mContext.getPackageManager().getLaunchIntentForPackage( packageName );
		launchActivity(startApp);
		DebugLogger.D3(logname, "App started with package name: " + packageName);
	}
	
	private void launchActivity( Intent intent )
	{
		try
		{
			// The flag is needed because an application context, not an Activity, starts the
			// activity. Any failure, such as no matching activity, is logged and swallowed, so
			// callers get no signal.
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity( intent );
		}
		catch(Exception e) { DebugLogger.D3(logname, "exception: " + e.toString()); }
	}
	
	@Override
	public void registerFunctors() {

		final AndroidGo androidGo = AndroidGo.getInstance();
		
		androidGo.registerFunctor("android.intent.send_broadcast", this, "sendBroadcast");
		androidGo.registerFunctor("android.intent.send_broadcast_with_extra", this, "sendBroadcastWithExtra");
		androidGo.registerFunctor("android.intent.start_action", this, "startAction");
		androidGo.registerFunctor("android.intent.start_activity", this, "startActivity");
		// Two keys map to startActivity, so both expect a flattened component name.
		androidGo.registerFunctor("android.simple_start_intent", this, "startActivity");
		androidGo.registerFunctor("android.intent.launch_application", this, "launchApplication");
		
		DebugLogger.D3(logname, "android.simple_start_intent registered");
	}

}
