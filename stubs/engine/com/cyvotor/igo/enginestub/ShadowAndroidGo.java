// Stands in for the native engine libigo_jni under Robolectric (test class path only): the engine
// side of AndroidGo. Every call is journaled with its decoded arguments, and the engine reports
// its completion to the caller's callback.
package com.cyvotor.igo.enginestub;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(value = AndroidGo.class, isInAndroidSdk = false)
public class ShadowAndroidGo {

	@Implementation
	protected static void nativeCall(String function, byte[] args, int size, int callbackId, boolean sync, boolean ui) throws IOException {
		Engine.record((ui ? "ui:" : "") + function, Engine.decode(args, size).toArray());
		if (function.equals("android.surface_size_changed")) {
			Engine.requestFrame();
		}
		if (callbackId != 0) {
			AndroidGo.actionSucceeded(function, callbackId, !Engine.failing.contains(function));
		}
	}
}
