/*
 * Contract every text-to-speech engine meets: lifecycle and stopping, speaking text tagged with a
 * direction id, checking and choosing a language and voice, tuning speed and sample rate, and
 * handing on activity results.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;

import com.cyvotor.igo.javaclient.androidgo.types.CString;

public interface TTSSpeaker {
	public abstract void create();
	public abstract void say(int direction_id, String text);
	public abstract void destroy();
	public abstract CString GetSupportedLanguages();
	public abstract boolean testLanguageAndVoice(String language, String voice);
	public abstract boolean setLanguageAndVoice(String language, String voice);
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract String getVariant();
	public abstract void setSpeed(int speed);
	public abstract void setSampleRate(int sampleRate);
	public abstract void stop();
}
