/*
 * Mutes the music and system streams while the engine's prompt plays and unmutes them afterwards,
 * reporting each change to the base class through AudiofocusChanged; setMuted keeps the mute state
 * so the streams are not adjusted twice.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Mutes Android's other audio streams (music, system sounds) while the engine's prompt plays and
 * unmutes them after; the navigation stream itself stays audible.
 */
public class AndroidMutingDevice extends MutingDeviceBase implements IMutingDevice
{
	private static final String logname = "AndroidMutingDevice";
	private static final int[] MUTED_STREAMS = { AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM };

	private boolean mMuted = false;

	@Override
	public void Mute(int duration, int forceSpeakerOut, int forceCallMode)
	{
		DebugLogger.D3(logname, "Mute(" + duration + ")");
		setMuted(true);
		AudiofocusChanged(0, duration);
	}

	@Override
	public void Unmute()
	{
		DebugLogger.D3(logname, "Unmute()");
		setMuted(false);
		AudiofocusChanged(1, 0);
	}

	@Override
	public void Close()
	{
		setMuted(false);
	}

	private synchronized void setMuted(boolean mute)
	{
		// A second Mute before Unmute, or a Close after Unmute, changes nothing, so each stream
		// gets at most one mute followed by one unmute.
		if (mMuted == mute) {
			return;
		}
		mMuted = mute;
		AudioManager audioManager = Application.getAudioManager();
		for (int stream : MUTED_STREAMS) {
			// The stream that the navigation prompts use is never muted.
			if (stream != Config.navigation_audio_stream) {
				audioManager.adjustStreamVolume(stream, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
			}
		}
	}
}
