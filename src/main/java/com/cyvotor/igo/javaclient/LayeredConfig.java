/*
 * Holds string settings by group and key, each tagged with a priority number where the smaller
 * number wins. Each value is parsed once into a long or a double so the typed getters can refuse
 * non-numeric text. add creates a group on first use and replaces an entry only when the new
 * number is lower than or equal to the stored one. Every getter returns the caller's default when
 * the group, the key or the needed type is missing.
 */
package com.cyvotor.igo.javaclient;

import java.util.HashMap;
import java.util.Map;

public class LayeredConfig {
	
	private static final String logname = LayeredConfig.class.getSimpleName();
	
	private Map <String,Map <String,Value> > mGroups;
	
	public static final int PRIO_SYSTXT = 10; 
	public static final int PRIO_DEVICE_CONFIG = 1080 + 10;
	
	public LayeredConfig()
	{
		mGroups = new HashMap <String,Map <String,Value> >();
	}
	
	public void add(int prio, String groupName, String key, String value, String srcName)
	{
		Map <String,Value> group = mGroups.get(groupName);
		if (group == null)
		{
			group = new HashMap <String,Value>();
			mGroups.put(groupName, group);
		}
		
		Value currentValue = group.get(key);

		// Example: add(1090, g, k, "5") then add(10, g, k, "7") stores 7; a later add(1090, g, k,
		// "9") keeps 7, while an equal number lets the later value win.
		if ((currentValue == null) || (currentValue.prio >= prio)) {
			group.put(key, new Value(prio, value));
		}
		// The source is logged even when the value was not stored.
		if (!Config.silent_startup) {
			DebugLogger.D3(logname, srcName + ": group = (" + groupName + ") key = (" + key + ") value = (" + value + ")");
		}
	}
	
	private enum VAL_TYPE { STRING, INT, FLOAT };
	
	private class Value {
	
		public Value(int prio, String stringValue) {
			this.prio = prio;
			this.stringValue = stringValue;
			type = VAL_TYPE.STRING;
			
			// Long parsing is tried first, so "42" becomes INT, "1.5" becomes FLOAT and "abc"
			// stays STRING.
			try {
				longValue = Long.parseLong(this.stringValue);
				type = VAL_TYPE.INT;
			} catch (NumberFormatException e) {
				try {
					doubleValue = Double.parseDouble(this.stringValue);
					type = VAL_TYPE.FLOAT;
				} catch (NumberFormatException e2) {
				}
			}
			
		}
		
		VAL_TYPE type;
		int prio;
		String stringValue;	
		double doubleValue;
		long longValue;
	}
	
	private Value getValue(String groupName, String key)
	{
		Map <String,Value> group = mGroups.get(groupName);
		if (group == null)
			return null;
		else
			return group.get(key);
	}
	///return the highest priority version of supplied key
	public String getString(String groupName, String key, String defaultValue)
	{
		Value valueObj = getValue(groupName, key);
		if (valueObj != null) {
			return valueObj.stringValue; 
		} else {
			return defaultValue;
		}
	}
	
	public boolean getBool(String groupName, String key, boolean defaultValue)
	{
		Value valueObj = getValue(groupName, key);
		if ((valueObj != null) && (valueObj.type == VAL_TYPE.INT)) {
			// Only integer text counts: "0" is false, any other integer is true, and "true" or
			// "1.0" yield the default.
			return valueObj.longValue != 0 ? true : false; 
		} else {
			return defaultValue;
		}
	}
	
	public int getInt(String groupName, String key, int defaultValue)
	{
		Value valueObj = getValue(groupName, key);
		if ((valueObj != null) && (valueObj.type == VAL_TYPE.INT)) {
			// The cast keeps the low 32 bits, so 4294967297 returns 1.
			return (int) (valueObj.longValue);
		} else {
			return defaultValue;
		}
	}
	
	public long getLong(String groupName, String key, long defaultValue)
	{
		Value valueObj = getValue(groupName, key);
		if ((valueObj != null) && (valueObj.type == VAL_TYPE.INT)) {
			return valueObj.longValue;
		} else {
			return defaultValue;
		}
	}
	
	public double getDouble(String groupName, String key, double defaultValue)
	{
		Value valueObj = getValue(groupName, key);
		if ((valueObj != null) && (valueObj.type != VAL_TYPE.STRING)) {
			if (valueObj.type == VAL_TYPE.INT) {
				return valueObj.longValue;
			} else {
				return valueObj.doubleValue;
			}
		} else {
			return defaultValue;
		}
	}
}
