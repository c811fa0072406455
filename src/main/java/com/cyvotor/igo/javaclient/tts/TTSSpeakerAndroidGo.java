/*
 * Abstract base that, when constructed, registers six named functors with the AndroidGo singleton
 * under the "sound.tts_ssml." prefix, each bound to this object and a method name. Those public
 * methods only forward to the TTSSpeaker methods a subclass implements, so callers through
 * AndroidGo reach the concrete engine.
 */
package com.cyvotor.igo.javaclient.tts;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

abstract public class TTSSpeakerAndroidGo implements TTSSpeaker {

	public TTSSpeakerAndroidGo() {
		// Registration runs in this constructor, before any subclass field initializers, so the
		// bound object is not yet fully initialized at that moment.
		registerFunctors();
	}

	private void registerFunctors() {
		AndroidGo androidgo = AndroidGo.getInstance();
		String prefix = "sound.tts_ssml.";
		// Each third argument matches the name of a public method below, so the strings and the
		// method names must be kept in step.
		androidgo.registerFunctor(prefix + "say", this, "sayFunctor");
		androidgo.registerFunctor(prefix + "stop", this, "stopFunctor");
		androidgo.registerFunctor(prefix + "get_supported_languages", this, "GetSupportedLanguagesFunctor");
		androidgo.registerFunctor(prefix + "set_language_and_voice", this, "setLanguageAndVoiceFunctor");
		androidgo.registerFunctor(prefix + "set_speed", this, "setSpeedFunctor");
		androidgo.registerFunctor(prefix + "set_sample_rate", this, "setSampleRateFunctor");
	}

	public void sayFunctor(int direction_id, String text){
		say(direction_id, text);
	}

	public void stopFunctor() {
		stop();
	}

	public CString GetSupportedLanguagesFunctor(){
		return GetSupportedLanguages();
	}

	public boolean setLanguageAndVoiceFunctor(String language, String voice){
		return setLanguageAndVoice(language, voice);
	}

	public void setSpeedFunctor(int speed){
		setSpeed(speed);
	}

	public void setSampleRateFunctor(int sample_rate){
		setSampleRate(sample_rate);
	}
}
