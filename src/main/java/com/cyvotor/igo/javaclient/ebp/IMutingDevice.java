package com.cyvotor.igo.javaclient.ebp;

/** Makes the engine's prompts audible over other sound, and reports audio focus to the engine. */
public interface IMutingDevice {
	void Mute(int duration, int forceSpeakerOut, int forceCallMode);

	void Unmute();

	void OnAudioFocusLoss();

	void Close();
}
