/*
 * Fallback speaker that produces no sound. Queries report failure or empty results, and its
 * variant is "male".
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

final class TTSSpeaker_Empty extends TTSSpeakerAndroidGo {
	@Override
	public void create() {
	}

	@Override
	public void say(int direction_id, String text) {
		// Nothing is spoken, so the finished callback is sent at once with the same direction id,
		// letting anyone waiting on it carry on.
		AndroidGo.getInstance().callIgo("sound.tts_ssml.sound_finished_callback", null, direction_id);
	}

	@Override
	public boolean testLanguageAndVoice(String language, String voice) {
		return false;
	}

	@Override
	public boolean setLanguageAndVoice(String language, String voice) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public CString GetSupportedLanguages(){
		return new CString("");
	}

	@Override
	public String getVariant() {
		return "male";
	}

	@Override
	public void setSpeed(int speed) {
	}

	@Override
	public void setSampleRate(int sampleRate) {
	}

	@Override
	public void stop() {
	}

}
