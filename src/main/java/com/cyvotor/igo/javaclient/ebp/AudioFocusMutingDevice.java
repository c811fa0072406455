/*
 * Takes Android audio focus for the navigation stream when the engine asks to mute, and while
 * focus is held can move output to the speakerphone or to Bluetooth SCO in call mode. Mute and
 * Unmute report back through AudiofocusChanged: 0 when focus was granted, 2 when it was refused,
 * and 1 on release. Any negative focus change from the system is forwarded as OnAudioFocusLoss.
 * The flags mIsForceSpeakerOutSet and mIsForceCallModeSet make each route change apply once and be
 * undone only if it was applied. The constructor registers a SCO state receiver that Close must
 * unregister.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class AudioFocusMutingDevice extends MutingDeviceBase implements
        IMutingDevice, AudioManager.OnAudioFocusChangeListener {
    protected final static String logname = "AudioFocusMutingDevice";
    /**
     * Each flag is set only by the "on" branch of its setter and cleared by the "off" branch, so
     * repeated on or off calls do nothing.
     */
    protected boolean mIsForceSpeakerOutSet = false;
    protected boolean mIsForceCallModeSet   = false;

    /**
     * Mode and speakerphone state captured just before the speaker override, so that
     * setForceSpeakerOut(false) can put them back.
     */
    protected int mLastAudioMode = AudioManager.MODE_NORMAL;
    protected boolean mLastSpeakerPhoneOn = false;
    protected BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Registered in the constructor and unregistered in Close, so Close should be called exactly
     * once per instance.
     */
    ScoAudioStateChangedReceiver mScoAudioStateChangedReceiver = new ScoAudioStateChangedReceiver();

    protected AndroidGo mAndroidGo = AndroidGo.getInstance();

    public AudioFocusMutingDevice() {
        // Exposes the named public methods of this object to the engine under these keys,
        // alongside the sound.* names that MutingDeviceBase.registerFunctors adds.
        mAndroidGo.registerFunctor("audio_focus.isBluetoothA2dpOn", this, "isBluetoothA2dpOn");
        mAndroidGo.registerFunctor("audio_focus.isBluetoothScoOn", this, "isBluetoothScoOn");
        mAndroidGo.registerFunctor("audio_focus.setForceSpeakerOut", this, "setForceSpeakerOut");

        //register a broadcast receiver
        Application.anApplication.registerReceiver(mScoAudioStateChangedReceiver,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DebugLogger.D3(logname, "audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                DebugLogger.D3(logname, "transient audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                DebugLogger.D3(logname, "transient audio focus gained, may duck");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                DebugLogger.D3(logname, "transient exclusive audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DebugLogger.D3(logname, "audio focus loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DebugLogger.D3(logname, "transient audio focus loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DebugLogger.D3(logname, "transient audio focus loss, can duck");
                break;
            default:
                DebugLogger.D4(logname, "unknown audio focus notify; " +
                        "type='" + String.valueOf(focusChange) + "'");
                break;
        }

        // Android's loss constants are negative (-1, -2, -3) and its gain constants are positive,
        // so every kind of loss, including one where ducking is allowed, notifies the engine.
        if (focusChange < 0)
            OnAudioFocusLoss();
    }

    @Override
    public void Mute(int duration, int forceSpeakerOut, int forceCallMode) {
        int sid = Config.navigation_audio_stream;

        DebugLogger
                .D3(logname, "Mute(" + duration + "," + forceSpeakerOut + ","+ forceCallMode +") audio stream " + sid +
                        ", IsForceCallModeSet: " + mIsForceCallModeSet +
                        ", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet);

        boolean mute_ok = true;

        AudioManager audio_manager = Application.getAudioManager();

        // The duration from the engine is passed straight through as the focus duration hint, for
        // example AUDIOFOCUS_GAIN_TRANSIENT.
        int err = audio_manager.requestAudioFocus(this, sid, duration);
        mute_ok = (err == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        DebugLogger.D4(logname,
                "Requested focus; stream='" + String.valueOf(sid) +
                        "', success='" + (mute_ok ? "yes" : "no") + "'");

        //if we got the audiofocus succesfully and no headphones are plugged in:
        if (mute_ok && !audio_manager.isWiredHeadsetOn()) {
            // Any nonzero value counts as a request.
            boolean need_forceCallMode = forceCallMode != 0;
            boolean need_forceSpeakerOut = forceSpeakerOut != 0;

            // Speaker output takes precedence: if both flags are requested, call mode is never
            // tried, even when the speaker branch does nothing because A2DP is off.
            if (need_forceSpeakerOut) { //forceSpeakerOut
                // The speaker is forced only when media audio is going to a Bluetooth A2DP device.
                if (audio_manager.isBluetoothA2dpOn())
                    setForceSpeakerOut(true);
            } else if (need_forceCallMode) { //forcecallmode
                // SCO call mode is entered only if the device can use SCO outside a real phone
                // call.
                if (audio_manager.isBluetoothScoAvailableOffCall()) {
                    setForceCallMode(true);
                }
            }
        } // wired headsets are not connected

        // This is reported even when no rerouting took place because a wired headset is plugged
        // in.
        AudiofocusChanged(mute_ok?0:2, duration);
    }

    @Override
    public void Close() {
        Application.anApplication.unregisterReceiver(mScoAudioStateChangedReceiver);
    }

    /**
     * Public because the engine can call it directly through audio_focus.setForceSpeakerOut, not
     * only through Mute. The off branch restores the saved values in the reverse order of the on
     * branch.
     */
    public void setForceSpeakerOut(boolean on) {
        AudioManager audio_manager = Application.getAudioManager();

        if (on) {
            if (!mIsForceSpeakerOutSet) {
                // Saved only on the first "on" call, so a second call cannot overwrite the real
                // previous state with the forced one.
                mLastAudioMode = audio_manager.getMode();
                mLastSpeakerPhoneOn = audio_manager.isSpeakerphoneOn();

                audio_manager.setSpeakerphoneOn(true);
                audio_manager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                mIsForceSpeakerOutSet = true;
            }
        }
        else {
            if (mIsForceSpeakerOutSet) {
                audio_manager.setMode(mLastAudioMode);
                audio_manager.setSpeakerphoneOn(mLastSpeakerPhoneOn);

                mIsForceSpeakerOutSet = false;
            }
        }
    }

    /**
     * Unlike the speaker override, no previous mode is saved here: turning call mode off always
     * returns to MODE_NORMAL, whatever mode was active before.
     */
    protected void setForceCallMode(boolean on) {
        AudioManager audio_manager = Application.getAudioManager();

        if (on)
        {
            if (!mIsForceCallModeSet) {
                // The mode is switched to in-call before SCO is started and routed. The off branch
                // stops SCO first and then resets the mode.
                audio_manager.setMode(AudioManager.MODE_IN_CALL);
                audio_manager.startBluetoothSco();
                audio_manager.setBluetoothScoOn(true);
                mIsForceCallModeSet = true;

            }
        } else {
            if (mIsForceCallModeSet) {
                audio_manager.stopBluetoothSco();
                audio_manager.setBluetoothScoOn(false);
                audio_manager.setMode(AudioManager.MODE_NORMAL);

                mIsForceCallModeSet = false;
            }
        }
    }

    @Override
    public void Unmute() {
        DebugLogger.D3(logname, "Unmute() streamID: " + Config.navigation_audio_stream +
                        ", IsForceCallModeSet: " + mIsForceCallModeSet +
                        ", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet);

        // Both setters do nothing while their flag is clear, so Unmute works whether or not Mute
        // changed the routing.
        setForceCallMode(false);
        setForceSpeakerOut(false);

        Application.getAudioManager().abandonAudioFocus(this);

        // Release is reported with duration 0, even if focus was never granted.
        AudiofocusChanged(1, 0);
    }

    /**
     * Called by the engine through audio_focus.isBluetoothA2dpOn. Logs the value and returns it
     * unchanged.
     */
    public boolean isBluetoothA2dpOn() {
        AudioManager audio_manager = Application.getAudioManager();
        boolean ret = audio_manager.isBluetoothA2dpOn();
        DebugLogger.D3(logname, "isBluetoothA2dpOn: " + ret);
        return ret;
    }

    /**
     * Called by the engine through audio_focus.isBluetoothScoOn. Logs the value and returns it
     * unchanged.
     */
    public boolean isBluetoothScoOn() {
        AudioManager audio_manager = Application.getAudioManager();
        boolean ret = audio_manager.isBluetoothScoOn();
        DebugLogger.D3(logname, "isBluetoothScoOn: " + ret);

        return ret;
    }

    protected final class ScoAudioStateChangedReceiver extends BroadcastReceiver {
        /**
         * Both states stay at ERROR until the first SCO broadcast arrives.
         */
        int prevState       = AudioManager.SCO_AUDIO_STATE_ERROR;
        int currState       = AudioManager.SCO_AUDIO_STATE_ERROR;
        boolean ScoPlaybackWaiting = false;

        public ScoAudioStateChangedReceiver() {
        }

        /**
         * Get the current state of SCO/Audio connection
         */
        public int getState() {
            return currState;
        }

        /**
         * Set the flag that we are waiting for SCO/Audio
         */
        public void resetScoplaybackWait() {
            ScoPlaybackWaiting = true;
        }

        /**
         * Tracks SCO_AUDIO_STATE_UPDATED broadcasts
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {

                // retrieve previous and current state
                prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
                        AudioManager.SCO_AUDIO_STATE_ERROR);
                // If an extra is missing, the state falls back to ERROR.
                currState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_ERROR);

                // Log
                DebugLogger.D3(logname, "Sco State Updated. Previous: "
                        + scoAudioStateToString(prevState)
                        + " Current: " + scoAudioStateToString(currState));
            }
        }

        /**
         * Turns a SCO state constant into a log label, and returns "unknown" for any value not
         * listed.
         */
        public String scoAudioStateToString(int state) {
            switch(state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED: return "connected";
                case AudioManager.SCO_AUDIO_STATE_CONNECTING: return "connecting";
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: return "disconnected";
                case AudioManager.SCO_AUDIO_STATE_ERROR: return "error";
                default: return "unknown";
            }
        }
    };
};
