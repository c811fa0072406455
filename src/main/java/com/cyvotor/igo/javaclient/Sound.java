/*
 * Plays PCM buffers sent by the native engine on a dedicated player thread through an audio track
 * adapter. After each buffer, and any control IDs linked to it, is done, it reports them back
 * through NNG.Sound_Finished. mPlayerLock guards the queue, the buffer being played and the track,
 * which the engine's calls (start, playBuffer, linkControlBuffer, close) share with the player
 * thread. start must create a track before buffers are audible; with no track, buffers are still
 * reported but not played. The class also maps volume between the engine's 0..255 scale and the
 * stream's steps, follows volume-change broadcasts, and picks a muting device from config.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.ebp.AndroidMutingDevice;
import com.cyvotor.igo.javaclient.ebp.AudioFocusMutingDevice;
import com.cyvotor.igo.javaclient.ebp.EmptyMutingDevice;
import com.cyvotor.igo.javaclient.ebp.MutingDeviceBase;
import com.cyvotor.igo.javaclient.ebp.SpeakerOnlyMutingDevice;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class Sound extends BroadcastReceiver implements IReceiver, IFunctorCollection
        , OnActivityDestroyedListener  {
    private static final String logname = "Sound";
    /**
     * Top of the engine's volume scale; getVolume and setVolume convert between 0..255 and the
     * stream's 0..mMaxVolume.
     */
    private static final int OS_MAX_VOLUME = 255;
    /**
     * Set by the constructor and cleared by unregister; getInstance builds a new Sound while it is
     * null.
     */
    private static Sound instance;

    private IAudioTrackAdapter mTrack = null;
    /**
     * Buffers waiting for the player thread, in arrival order; guarded by mPlayerLock.
     */
    private final LinkedList<Buffer> mQueuedBuffers = new LinkedList<Buffer>(); 
    /**
     * Buffer the player thread has taken and not yet reported; null when idle. It counts as one
     * used slot.
     */
    private Buffer mCurrentBuffer = null;
    /**
     * A distinct String object, not the interned literal, used only as a monitor.
     */
    private final String mPlayerLock = new String("Sound.playerLock");
    /**
     * Slot count from start; playBuffer and canPlayBuffer measure free slots against it.
     */
    private int mNumberOfBuffers;
    private boolean mLogBufferPlayback = false;
    /**
     * Set just before this class changes the stream volume, so onReceive skips the one broadcast
     * that the change causes.
     */
    private boolean mIgnoreVolumeChangedEvent = false;

    protected MutingDeviceBase mMutingDevice = null;

    class Buffer
    {
        Buffer(byte[] buffer, int id)
        {
            this.buf = buffer;
            this.bufferID = id;
        }

        /**
         * Control IDs reported to the engine together with this buffer when it finishes.
         */
        final List<Integer> controlBufferIDs = new ArrayList<Integer>();
        byte[] buf;
        int bufferID;
    }

    private PlayerThread mPlayerThread;
    public final int mSoundStream;
    private final AudioManager mAudioManager;
    private final int mMaxVolume;
    /**
     * Stream volume kept as a fraction, so a get after a set returns the engine value that was set
     * rather than one rounded to the stream's coarser steps.
     */
    private double mPrecVolume;

    final class PlayerThread extends Thread {
        /**
         * While true, taken buffers are reported without being played; waitPreviousPlayToFinish
         * clears it once the thread is idle.
         */
        private boolean mDiscardAll = false;
        /**
         * True from the start of playing until reporting ends, covering the gaps where the lock is
         * released.
         */
        private boolean mInloop = false;

        PlayerThread() { super("Sound.PlayerThread"); }

        @Override
        public void run() {
            try {
                // Each pass takes one buffer, plays it and reports it, taking the lock separately
                // for each phase so other threads can queue or discard between phases.
                while( ! Thread.currentThread().isInterrupted() ) {
                    //wait for work
                    synchronized (mPlayerLock) {
                        mCurrentBuffer = mQueuedBuffers.poll();
                        if( mCurrentBuffer == null ) {
                            // wait releases the lock until playBuffer, discardAllBuffer or
                            // stopThread notifies; continue then rechecks the interrupt flag and
                            // the queue.
                            mPlayerLock.wait();
                            continue;
                        }
                    }

                    //play
                    synchronized (mPlayerLock) {
                        mInloop = true;
                        // A discarded buffer, or one that arrives with no track, is skipped here
                        // but still reported below, so the engine hears back about every buffer it
                        // sent.
                        if(mCurrentBuffer != null && !mDiscardAll && mTrack != null) {
                            playCurrentBuffer();
                        }
                    }

                    // report
                    synchronized ( mPlayerLock ) {
                        if(mCurrentBuffer != null) {
                            reportCurrentBufferPlayed();
                        }
                        mInloop = false;
                    }
                }
            }
            catch (InterruptedException e) {
                DebugLogger.D2(logname, "PlayerThread.run InterruptedException");
            }
        }

        public void stopThread() {
            // Interrupting before notifying makes the woken thread leave its loop instead of
            // waiting again.
            interrupt();
            synchronized (mPlayerLock) {
                mPlayerLock.notify();
                stopTrack();
                flushTrack();
                // Leftover buffers are reported as finished, so the engine is not left waiting for
                // them.
                while(mQueuedBuffers.size() != 0) {
                    mCurrentBuffer = mQueuedBuffers.poll();
                    reportCurrentBufferPlayed();
                }
            }
        }

        public void waitPreviousPlayToFinish() {
            // Polls every 100 ms and discards again on each pass, because new buffers may arrive.
            // It returns only when nothing is queued, taken or mid-loop, and only then clears
            // mDiscardAll so later buffers play.
            while(true) {
                discardAllBuffer();
                logBufferPlayback("waitPreviousPlayToFinish");
                synchronized (mPlayerLock) {
                    if(!mInloop && mCurrentBuffer == null && mQueuedBuffers.isEmpty()) {
                        mDiscardAll = false;
                        return;
                    }
                }
                // An interrupt during the sleep is ignored and polling continues.
                try{ Thread.sleep(100);} catch (InterruptedException e) {}
            }
        }

        public void discardAllBuffer() {
            synchronized( mPlayerLock ) {
                logBufferPlayback("discardAllBuffer");
                // Stopping the track also cuts off audio already written to it.
                stopTrack();
                mDiscardAll = true;
                mPlayerLock.notify();
            }
        }

        private void startTrack() {
            if( mTrack != null ) {
                logBufferPlayback("startTrack");
                mTrack.play();
            }
        }

        private void flushTrack() {
            if( mTrack != null ) {
                logBufferPlayback("flushTrack");
                mTrack.flush();
            }
        }

        private void stopTrack() {
            if( mTrack != null ) {
                logBufferPlayback("stopTrack");
                mTrack.stop();
            }
        }

        private void playCurrentBuffer() {
            if( mTrack == null ) {
                DebugLogger.D2(logname, "Cannot write audio, track is null, navigation_audio_stream is misconfigured?");
                return;
            }

            final int size = mCurrentBuffer.buf.length;
            logBufferPlayback("playCurrentBuffer: currentBuffer ID(" + mCurrentBuffer.bufferID + ") length(" + size + ")" );

            // write can accept fewer bytes than offered, so pos advances by what was taken. For
            // example, 4096 bytes taken as 3072 and then 1024 ends after two writes.
            int pos = 0;
            while(pos < size) {
                int wroteLength = mTrack.write(mCurrentBuffer.buf, pos, size - pos);
                logBufferPlayback("playCurrentBuffer: track.write(" + pos + "," + size + "," + wroteLength + ")");
                // A negative result is an error code; the rest of the buffer is dropped, but the
                // buffer is still reported.
                if(wroteLength < 0) {
                    DebugLogger.D2(logname, "playCurrentBuffer: cant write audio: " + wroteLength + " pos: " + pos + " end: " + size);
                    break;
                }
                pos += wroteLength;
                // play follows each write, so output begins as soon as data is in the track and
                // resumes after a stop.
                startTrack();
            }
        }

        /**
         * Caller holds mPlayerLock, and mCurrentBuffer is non-null. Copies the linked control IDs
         * into an int array, frees the slot, then reports the buffer as played together with those
         * IDs.
         */
        private void reportCurrentBufferPlayed() {
            // in: mCurrentBuffer, mPlayerLock

            int bufferID = mCurrentBuffer.bufferID;
            int[] notifyBufIDs = new int[mCurrentBuffer.controlBufferIDs.size()];
            {
                int i = 0;
                for (int id : mCurrentBuffer.controlBufferIDs)
                {
                    notifyBufIDs[i++] = id;
                }
            }
            mCurrentBuffer = null;
            logBufferPlayback("reportPlayingBufferPlayed (" + bufferID + ")");
            NNG.Sound_Finished(
                    true, 
                    bufferID,
                    notifyBufIDs.length, 
                    notifyBufIDs);
        }
    }

    protected Sound()
    {
        // Constructing also publishes the instance and starts the player thread at once.
        instance = this;
        mSoundStream = Config.navigation_audio_stream;
        mAudioManager = Application.getAudioManager();
        // Read once; every later volume conversion uses this fixed maximum.
        mMaxVolume = mAudioManager.getStreamMaxVolume(mSoundStream);
        mPrecVolume = mAudioManager.getStreamVolume(mSoundStream);
        mPlayerThread = new PlayerThread();
        mPlayerThread.start();
    }

    public static Sound getInstance()
    {
        return ((null != instance) ? instance : new Sound());
    }

    public void setMutingDevice(MutingDeviceBase muting)
    {
        mMutingDevice = muting;
    }

    public MutingDeviceBase getMutingDevice()
    {
        // Chosen from config on first use and kept until setMutingDevice or the engine-stopped
        // callback replaces it.
        if(  mMutingDevice == null )
        {
            int device = Config.getInt("sound", "android_muting_device", Config.def_android_muting_device );
            switch( device )
            {
                // default falls through into the Empty case, so any unknown config value yields an
                // EmptyMutingDevice.
                default:
                    DebugLogger.D2(logname, "MutingDevice: INVALID, falling back to Empty");
                case Config.ANDROID_MUTING_DEVICE_EMPTY:
                    DebugLogger.D3(logname, "MutingDevice: Empty");
                    mMutingDevice = new EmptyMutingDevice();
                    break;
                case Config.ANDROID_MUTING_DEVICE_ANDROID:
                    DebugLogger.D3(logname, "MutingDevice: Android");
                    mMutingDevice = new AndroidMutingDevice();
                    break;
                case Config.ANDROID_MUTING_DEVICE_AUDIOFOCUS:
                    DebugLogger.D3(logname, "MutingDevice: AudioFocus");
                    mMutingDevice = new AudioFocusMutingDevice();
                    break;
                case Config.ANDROID_MUTING_DEVICE_SPEAKER_ONLY:
                    DebugLogger.D3(logname, "MutingDevice: SpeakerOnly Audiofocus");
                    mMutingDevice = new SpeakerOnlyMutingDevice();
                    break;
            }
        }

        return mMutingDevice;
    }


    @Override
    public void onActivityDestroyed(IgoActivity activity) {
        // Once the track is released, buffers are only reported, not played, until start builds a
        // new track.
        synchronized(mPlayerLock) {
            if(mTrack != null) {
                mTrack.release();
                mTrack = null;
            }
        }
    }

    public void init(Activity activity)
    {
        // A Thread that has ended cannot be started again, for example after stopThread, so a
        // fresh one replaces it.
        if( ! mPlayerThread.isAlive() ) {
            mPlayerThread = new PlayerThread();
            mPlayerThread.start();
        }

        if(activity!=null) {
            // Hardware volume keys in this activity then adjust the navigation stream.
            activity.setVolumeControlStream(mSoundStream);
        }
    }

    private void logBufferPlayback( String msg )
    {
        if( mLogBufferPlayback )
        {
            DebugLogger.D3(logname, msg);
        }
    }

    public int getMinBufferSize(int smpRate, int channels, int bits)
    {
        return AudioTrack.getMinBufferSize(
                smpRate, 
                GetChannelConfig(channels),
                GetAudioFormat(bits) );
    }

    /**
     * @param logPlayback if != 0 then verbose logging
     */
    public void start(int smpRate, int channels, int bits, int bufferSize,
            int numberOfBuffers, int logPlayback) {
        // Only 8- and 16-bit PCM are supported; any other width returns without touching the
        // track.
        if (8 != bits && 16 != bits ) {
            DebugLogger.D2(logname, "start failed: only 8 or 16 bit mode is supported");
            return;
        }

        mLogBufferPlayback = 0 != logPlayback;

        int channelConfig = GetChannelConfig(channels);
        int audioFormat = GetAudioFormat(bits);
        // bufferSize is scaled by bytes per sample but not by channel count: 2048 at 16 bits gives
        // 4096 bytes.
        int bufferSizeInBytes = (bufferSize * bits) / 8;

        logBufferPlayback("start smpRate("+smpRate+") channels("+channels+") bits("+bits+") bufferSizeInBytes("+bufferSizeInBytes+") numberOfBuffers("+numberOfBuffers+
                ") MinBufferSize("+AudioTrack.getMinBufferSize(smpRate, channelConfig, audioFormat)+")");

        mNumberOfBuffers = numberOfBuffers;

        // Earlier buffers are discarded and drained before the track is replaced, so none are
        // written into the new track.
        mPlayerThread.waitPreviousPlayToFinish();
        synchronized(mPlayerLock) {
			mTrack = AudioTrackFactory.getInstance().create(
					mSoundStream,
					smpRate,
					channelConfig,
					audioFormat,
					bufferSizeInBytes,
					AudioTrack.MODE_STREAM);
			if (mTrack != null)
				DebugLogger.D4(logname, "created AudioTrack, state: " + mTrack.getState());
			else
				DebugLogger.D4(logname, "failed to create AudioTrack, track == null");

        }
    }

    public void close()
    {
        logBufferPlayback("close");
        synchronized(mPlayerLock) {
            if(mTrack != null) {
                mTrack.release();
                mTrack = null;
            }
        }
    }

    public void stop() {
        logBufferPlayback("stop");
        synchronized(mPlayerLock) {
            if(mTrack != null) {
                mTrack.stop();
            }
        }
    }
    
    /**
     * Queues the buffer, wakes the player and returns the free slots. For example, 4 slots with 2
     * queued and one playing gives 1; the result is clamped at 0 when the engine overfills.
     */
    public int playBuffer(byte[] buf, int id) {
        synchronized( mPlayerLock ) {
            mQueuedBuffers.add(new Buffer(buf, id));
            mPlayerLock.notify();
            int usedBuffers = mQueuedBuffers.size()+(mCurrentBuffer == null ? 0 : 1);
            logBufferPlayback("playBuffer id: " + id + ", bufferCnt: " + usedBuffers );
            return Math.max(0,mNumberOfBuffers - usedBuffers );
        }
    }

    /**
     * Attaches a control ID to the last queued buffer, or else to the one playing, so it is
     * reported when that buffer ends. With nothing pending, the ID is reported at once, outside
     * the lock, with played false and buffer ID 0.
     */
    public void linkControlBuffer(int id)
    {
        Buffer dst = null;
        synchronized(mPlayerLock) {
            logBufferPlayback("linkControlBuffer id: " + id + ", queuedBuffers size: " + mQueuedBuffers.size() );
            if(!mQueuedBuffers.isEmpty()) {
                dst = mQueuedBuffers.getLast();
            } else if (mCurrentBuffer != null ) {
                dst = mCurrentBuffer;
            }
            if(dst != null) {
                dst.controlBufferIDs.add(id);
                logBufferPlayback("linkControlBuffer id (" + id + ") linked to buffer(" + dst.bufferID + ")");
            }
        }

        if(dst == null) {
            int[] bufs = {id};
            NNG.Sound_Finished( false, 0, bufs.length, bufs );
            logBufferPlayback("linkControlBuffer Sound_Finished(" + id + ")");
        }
    }

    public boolean canPlayBuffer()
    {
        synchronized(mPlayerLock) {
            int queSize = mCurrentBuffer == null ? 0 : 1;
            queSize += mQueuedBuffers.size();
            int freeBuffers = mNumberOfBuffers - queSize;
            return freeBuffers > 0;
        }
    }

    public boolean isPlaying()
    {
        synchronized(mPlayerLock) {
        	return mCurrentBuffer != null || !mQueuedBuffers.isEmpty();
        }
    }

    public int getVolume()
    {
        int engineVolume = 0;
        int streamVolume = mAudioManager.getStreamVolume(mSoundStream);

        DebugLogger.D3(logname, String.format("Volume get: %d / %d on Sound Stream: %d", streamVolume, mMaxVolume, mSoundStream));

        // The fraction is kept only while its ceiling still equals the stream volume, meaning
        // nothing else changed the stream. With max 15, setVolume(120) leaves about 7.06 and
        // stream step 8, so this returns about 120 rather than 8*255/15 = 136.
        if( ((int)Math.ceil(mPrecVolume)) != streamVolume )
        {
            mPrecVolume = streamVolume;
        }

        // Avoids dividing by zero for a stream with no volume range.
        if( mMaxVolume != 0 )
        {
            engineVolume = (int)(mPrecVolume * OS_MAX_VOLUME / mMaxVolume);
        }

        return engineVolume;
    }

    public void setVolume(int engineVolume)
    {
        // Rounds up, so any non-zero engine volume gives at least step 1. With max 15, engine 10
        // gives (150+254)/255 = 1.
        final int newStreamVolume = (( engineVolume * mMaxVolume ) + OS_MAX_VOLUME - 1 )/ OS_MAX_VOLUME;
        mPrecVolume = engineVolume*mMaxVolume/(double)OS_MAX_VOLUME;
        int oldStreamVolume = mAudioManager.getStreamVolume(mSoundStream);
        if( oldStreamVolume != newStreamVolume )
        {
            DebugLogger.D3(logname, String.format("Volume set to: %d / %d on Sound Stream: %d", newStreamVolume, mMaxVolume, mSoundStream));
            // Set before the change, so the broadcast it triggers is ignored; flag 0 shows no
            // volume UI.
            mIgnoreVolumeChangedEvent = true;
            mAudioManager.setStreamVolume(mSoundStream , newStreamVolume, 0);
        }
    }

    @Override
    public synchronized void register() {
        // register and unregister read the same config key, so the receiver is registered and
        // unregistered only when volume broadcasts are enabled.
        if( ! Config.getBool( "sound", "disable_volume_changed_action", Config.def_disable_volume_changed_action)) {
            Application.anApplication.registerReceiver(this, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        }
    }

    @Override
    public synchronized void unregister() {
        if( ! Config.getBool( "sound", "disable_volume_changed_action", Config.def_disable_volume_changed_action)) {
            Application.anApplication.unregisterReceiver(this);
        }
        // Also stops the player thread and drops the shared instance; init starts a new thread,
        // and getInstance builds a new Sound.
        mPlayerThread.stopThread();
        instance = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Swallows one broadcast after this class's own setVolume; the flag is cleared whatever
        // stream that broadcast concerns.
        if(mIgnoreVolumeChangedEvent) {
            DebugLogger.D4(logname, "onReceive - IgnoreVolumeChangedEvent");
            mIgnoreVolumeChangedEvent = false;
            return;
        }

        final int streamType = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
        if( streamType == mSoundStream ) {
            DebugLogger.D4(logname, "android.media.VOLUME_CHANGED_ACTION received");
            int ringerMode = mAudioManager.getRingerMode();
            int streamVolume = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
            // Raising the navigation stream above 0 while the phone is silent or on vibrate
            // switches the ringer to normal. From Android M on, this needs notification-policy
            // access; without it the mode stays as it is.
            if(streamVolume > 0 && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } else {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if( notificationManager.isNotificationPolicyAccessGranted() ) {
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
            }
            // Passes the new level to the engine on the 0..255 scale.
            NotifyIGONativeCodeOfStreamVolume(); 
        } else {
            DebugLogger.D4(logname, String.format("android.media.VOLUME_CHANGED_ACTION received on other stream type: %d (igo uses: %d)", streamType, mSoundStream));
        }
    }

    public void OnResume() {
        NotifyIGONativeCodeOfStreamVolume();
    }

    private void NotifyIGONativeCodeOfStreamVolume()
    {
        AndroidGo androidGo = AndroidGo.getInstance();
        int engineVolume =  getVolume();
        androidGo.callIgo("android.external_set_volume", null, engineVolume);
        androidGo.callIgo("android.external_volume_changed", null, engineVolume );
    }

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        DebugLogger.D4(logname, "registering getVolume and setVolume");
        // The engine calls these methods by name, so the strings must match getVolume and
        // setVolume.
        androidGo.registerFunctor("android.getVolume",this, "getVolume");
        androidGo.registerFunctor("android.setVolume",this, "setVolume");

        Application.anApplication.runActivityCommand(
                new Application.IActivityCommand() {
                    @Override
                    public void
                    run(IgoActivity a) {
                        // Lets onActivityDestroyed release the track when the activity goes away.
                        a.registerOnActivityDestroyedListener(Sound.this);
                    }
                });

        ServerRunner.addEngineStoppedCallback(new Runnable() {
            @Override
            public void run() {
                // When the engine stops, the muting device is closed and dropped, and
                // getMutingDevice builds a fresh one on its next call.
                mMutingDevice.Close();
                mMutingDevice = null;
            }
        });
    }

    private int GetAudioFormat(int bits) {
        // Any width other than 8 maps to 16-bit; start has already rejected widths other than 8
        // and 16.
        return ((bits == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);
    }

    private int GetChannelConfig(int channels) {
        // Any channel count other than 1 maps to stereo.
        return ((channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
    }

}
