/*
 * Binds a target object to one of its methods, found by name through reflection, so that the
 * method can be invoked later with any arguments. The constructor searches the object's own class
 * and then each superclass in turn until it finds a method with that name. call then invokes that
 * method on the stored object and returns its result. It returns null when no method was found or
 * when the invocation threw.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.lang.reflect.Method;

public final class GeneralFunctor {
	
	private static final String logname = "GeneralFunctor";
	
	private Method mFunction;
	private Object mObj;
	private String mName;

	public GeneralFunctor(String name, Object obj, String function) {
		mFunction = null;
		mName = name;
		mObj = obj;
		Class<?> classp = obj.getClass();
		try {
			// look the method up in the class and then in its superclasses
			while ((mFunction == null) &&
					(classp != null))
			{
				mFunction = searchMethod(function, classp);
				classp = classp.getSuperclass();
			}
			if (mFunction == null) {
				DebugLogger.D1(logname, "Cannot find method: " + function, null );
			}
		}
		catch(Exception e) {
			DebugLogger.D1(logname, "Exception while trying to find method:", e);
		}
	}
	
	public String getName() { return mName; }
	
	public Class<?>[] getParameterTypes() {
		return mFunction.getParameterTypes();
	}

	private Method searchMethod(String function, Class<?> classp) {
		for (Method method : classp.getDeclaredMethods()) {
			// Matching is by name alone, so with overloads the first method in the returned array
			// wins, and Java does not fix that order.
			if (method.getName().equals(function) ) {
				return method;
			}
		}
		return null;
	}
	
	public Object call( Object ...vals ) {
		Object ret = null;
		if( null != mFunction ) {
			try {
				ret = mFunction.invoke(mObj, vals);
			} catch (Exception e) {
				DebugLogger.D2(logname, "Error invoking method: " + mFunction.getName() );
				for( Object obj : vals ) {
					DebugLogger.D2(logname, "Args: " + obj );
				}
				DebugLogger.D1(logname, mFunction + "", e );
			}
		}
		return ret;
	}
}
