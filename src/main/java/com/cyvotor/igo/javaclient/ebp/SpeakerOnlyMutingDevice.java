/*
 * Variant of the audio-focus device whose Mute ignores the forceSpeakerOut argument and applies
 * only Bluetooth SCO call mode. Focus handling and result codes match the parent: 0 when granted,
 * 2 when refused, 1 on release. A speaker override can still be switched on through
 * setForceSpeakerOut, which keeps the parent's save-and-restore logic and adds logging.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

public class SpeakerOnlyMutingDevice extends AudioFocusMutingDevice {

    private final static String logname = "SpeakerOnlyMutingDevice";

    @Override
    public void Mute(int duration, int forceSpeakerOut, int forceCallMode) {
        int sid = Config.navigation_audio_stream;

        DebugLogger
                .D3(logname, "Mute(" + duration + "," + forceSpeakerOut + ","+ forceCallMode +") audio stream " + sid +
                        ", IsForceCallModeSet: " + mIsForceCallModeSet +
                        ", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet);

        boolean mute_ok = true;

        AudioManager audio_manager = Application.getAudioManager();

        // The engine's duration is passed as the focus duration hint, as in the parent.
        int err = audio_manager.requestAudioFocus(this, sid, duration);
        mute_ok = (err == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        DebugLogger.D4(logname,
                "Requested focus; stream='" + String.valueOf(sid) +
                        "', success='" + (mute_ok ? "yes" : "no") + "'");

        //if we got the audiofocus succesfully and no headphones are plugged in:
        if (mute_ok && !audio_manager.isWiredHeadsetOn()) {
            boolean need_forceCallMode = forceCallMode != 0;

            if (need_forceCallMode) { //forcecallmode
                // Call mode is entered only when SCO is usable outside a phone call; otherwise
                // focus is kept with no rerouting.
                if (audio_manager.isBluetoothScoAvailableOffCall()) {
                    setForceCallMode(true);
                }
            }
            // forceSpeakerOut is ignored by this device
        } // wired headsets are not connected

        // This is reported even when a wired headset skipped the SCO step.
        AudiofocusChanged(mute_ok?0:2, duration);
    }

    @Override
    public void setForceSpeakerOut(boolean on) {
        DebugLogger.D3(logname, "setForceSpeakerOut(on: " + String.valueOf(on) + ")");

        AudioManager audio_manager = Application.getAudioManager();

        if (on)
        {
            // The previous mode and speakerphone state are saved only on the first "on" call, so
            // repeated calls keep the original values for the restore.
            if (!mIsForceSpeakerOutSet) {
                mLastAudioMode = audio_manager.getMode();
                mLastSpeakerPhoneOn = audio_manager.isSpeakerphoneOn();

                audio_manager.setSpeakerphoneOn(true);
                audio_manager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                mIsForceSpeakerOutSet = true;
            }
        } else {
            if (mIsForceSpeakerOutSet) {
                audio_manager.setMode(mLastAudioMode);
                audio_manager.setSpeakerphoneOn(mLastSpeakerPhoneOn);

                mIsForceSpeakerOutSet = false;
            }
        }
    }


    @Override
    public void Unmute() {
        DebugLogger.D3(logname, "Unmute() streamID: " + Config.navigation_audio_stream +
                ", IsForceCallModeSet: " + mIsForceCallModeSet +
                ", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet);

        // Unlike the parent, the speaker override is not undone here. It stays active until
        // setForceSpeakerOut(false) is called explicitly.
        setForceCallMode(false);
        Application.getAudioManager().abandonAudioFocus(this);

        AudiofocusChanged(1, 0);
    }
}
