/*
 * Builds the speaker by loading TTSSpeakerImpl reflectively by name. If loading or instantiation
 * throws anything, it logs at level 1 and returns the no-op TTSSpeaker_Empty instead.
 */
package com.cyvotor.igo.javaclient.tts;

import com.cyvotor.igo.javaclient.DebugLogger;

public final class TTSSpeakerFactory {
    final private static String logname = "TTSSpeakerFactory";

    public static TTSSpeaker newInstance() {
        TTSSpeaker instance = null;
        try {
            Class<?> myclass = Class.forName("com.cyvotor.igo.javaclient.tts.TTSSpeakerImpl");
            instance = (TTSSpeaker)myclass.newInstance();
        } catch(Throwable e) {
            DebugLogger.D1(logname, "TTS not available: " + e.getMessage(), e);
            instance = new TTSSpeaker_Empty();
        }
        return instance;
    }
}
