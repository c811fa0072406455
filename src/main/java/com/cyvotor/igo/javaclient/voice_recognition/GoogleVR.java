package com.cyvotor.igo.javaclient.voice_recognition;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Voice commands for the activity: it makes sure the recognizer (ASRRecognizer) exists, which
 * registers with the engine and hands it the recognised commands.
 */
public class GoogleVR {

	private static final String logname = "GoogleVR";

	public GoogleVR() {
		DebugLogger.D4(logname, "recognizer: " + Application.getASRRecognizer());
	}
}
