/*
 * Adapts an android.media.AudioTrack to IAudioTrackAdapter: initFromFactory builds the track and
 * every other method forwards to it, so initFromFactory must run first.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioTrack;

class AndroidAudioTrackAdapter implements IAudioTrackAdapter
{
    private static final String logname = "AndroidAudioTrackAdapter";

    /**
     * Null until initFromFactory runs.
     */
    private AudioTrack track;

    @Override
    public void initFromFactory(int streamType, int sampleRateInHz, int channelConfig,
                                int audioFormat, int bufferSizeInBytes, int mode)
    {
        DebugLogger.D3(logname, "Initalizing AndroidAudioTrackAdapter");
        track = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }

    @Override
    public void play()
    {
        // Checking the play state first turns a repeated play into a no-op; stop does the same in
        // reverse.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
        {
            track.play();
        }
    }

    @Override
    public void stop()
    {
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
        {
            track.stop();
        }
    }

    @Override
    public void flush()
    {
        track.flush();
    }

    @Override
    public int write(byte[] audioData, int offsetInBytes, int sizeInBytes)
    {
        return track.write(audioData, offsetInBytes, sizeInBytes);
    }

    @Override
    public int getPlayState()
    {
        return track.getPlayState();
    }

    @Override
    public int getState()
    {
        return track.getState();
    }

    @Override
    public void release()
    {
        track.release();
    }
}
