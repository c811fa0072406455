package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.program.ProgramPhases;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Singleton giving typed values from the native sysconfig; every getter throws until the STARTUP
 * program phase has been reached.
 */
public class SysConfig {
	
	private static final String logname = "SysConfig";
	private static SysConfig sSysConfig;
	
	volatile boolean isReady = false;
	
	/**
	 * Usage: getBool( "a", "b", false );
	 * @return value If requested value not exists then defaultValue will return.
	 */
	public boolean getBool( String group, String key, boolean defaultValue )
	{
		// Fails before any native call if startup has not been reached.
		checkSysconfigIsReady();
		// A stored value of another type than the default also ends up as defaultValue.
		Object obj = get(group, key, defaultValue);
		if( obj instanceof Boolean ) {
			return (Boolean)obj;
		}
		else {
			DebugLogger.D2(logname, String.format( "getBool(%s, %s) return value isn't boolean. Returning default value", group, key ));
			return defaultValue;
		}
	}
	public boolean getBool( String group, String key )
	{
		return getBool(group, key, false);
	}
	
	/**
	 * Usage: getString( "a", "b", "defaultValue" );
	 * @return value If requested value not exists then defaultValue will return.
	 */
	public String getString( String group, String key, String defaultValue )
	{
		checkSysconfigIsReady();
		Object obj = get(group, key, defaultValue);
		if( obj instanceof String ) {
			return (String)obj;
		} else {
			DebugLogger.D2(logname, String.format( "getString(%s, %s) return value isn't string. Returning default value", group, key ));
			return defaultValue;
		}
	}
	public String getString( String group, String key )
	{
		// A missing key yields an empty string, not null.
		return getString(group, key, "");
	}
	
	/**
	 * Usage: int = getInt("iGO", "layoutName", 3);
	 * @return value If requested value not exists then defaultValue will return.
	 */
	public int getInt( String group, String key, int defaultValue )
	{
		checkSysconfigIsReady();
		Object obj = get(group, key, defaultValue);
		if( obj instanceof Integer ) {
			return (Integer)obj;
		} else {
			DebugLogger.D2(logname, String.format( "getInt(%s, %s) return value isn't int. Returning default value", group, key ));
			return defaultValue;
		}
	}
	public int getInt( String group, String key )
	{
		return getInt(group, key, 0);
	}
	
	/**
	 * Get the value from the SysConfig. 
	 * @param category Name of the category in the sysconfig
	 * @param key Key string in the sysconfig
	 * @param defaultValue This value will be returned if reading the value fails.
	 * @return Return a value which is an Object instance.
	 */
	public Object get( String category, String key, Object defaultValue ) {
		ByteArrayOutputStreamDirect os = new ByteArrayOutputStreamDirect();
		AndroidGo.AndroidGoOutputStream aos = new AndroidGo.AndroidGoOutputStream( os );
		try {
			// The default is sent to the native side encoded like any other value; flush makes
			// sure all of it is in os before the buffer is read.
			aos.writeSupportedObject( defaultValue );
			aos.flush();
			ByteArrayOutputStreamDirect.ByteArrayRegion region = os.getBuffer();
			byte[] result = NNG.getFromSysConfig(category, key, region.buffer, region.size);
			aos.close();
			AndroidGo.AndroidGoInputStream dis = new AndroidGo.AndroidGoInputStream( new ByteArrayInputStream(result) );
			AndroidGo.AndroidGoObject obj = dis.readSupportedObject();
			dis.close();
			return obj.value;
		} catch (IOException e) {}

		return defaultValue;
	}

	/**
	 * Throw a RuntimeException if isn't ready.
	 */
	private void checkSysconfigIsReady() {
		boolean isReady;
		synchronized (this) {
			// The flag is read once; false means the phase callback has not run yet.
			isReady = this.isReady;
		}

		if ( !isReady ) {
			throw new RuntimeException("SyConfig isn't ready yet. Startup program phase isn't reached yet");
		}
	}
	
	private SysConfig() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				synchronized (this) {
					isReady = true;
				}
				DebugLogger.D3(logname, "Startup phase reached, config can be used");
			}
		};
		// run sets the ready flag once STARTUP is reached.
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, false, run );
	}

	/**
	 * GetInstance from the singleton class.
	 * @return the singleton instance
	 */
	public static SysConfig getInstance() {
		// Created on first use, which is also when the phase listener is registered.
		if( sSysConfig == null ) {
			sSysConfig = new SysConfig();
		}
		return sSysConfig;
	}
	
}
