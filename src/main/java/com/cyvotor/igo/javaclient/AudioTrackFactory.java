/*
 * Keeps a single registry that maps names to IAudioTrackAdapter classes, with the platform adapter
 * registered as "android". create reads the adapter name from the audio_track_adapter key in the
 * sound section of the config, falls back to "android" if that name is not registered, then builds
 * the adapter by reflection and initializes it with the given track parameters.
 */
package com.cyvotor.igo.javaclient;

import java.util.HashMap;

public class AudioTrackFactory
{
    private static final String logname = "AudioTrackFactory";

    private static final String defaultName = "android";
    private static final AudioTrackFactory instance = new AudioTrackFactory();

    /**
     * Registering a name that is already in the map replaces the class stored for it, including
     * the default.
     */
    private HashMap<String, Class<? extends IAudioTrackAdapter>> adapterMap = new HashMap<>();

    private AudioTrackFactory()
    {
        DebugLogger.D3(logname, "AudioTrackFactory constructor started");

        register(defaultName, AndroidAudioTrackAdapter.class);
    }

    public <T extends IAudioTrackAdapter> void register(String name, Class<T> adapter)
    {
        adapterMap.put(name, adapter);
    }

    public IAudioTrackAdapter create(int streamType, int sampleRateInHz, int channelConfig,
                                    int audioFormat, int bufferSizeInBytes, int mode)
    {
        String adapterName = Config.getString("sound", "audio_track_adapter", defaultName);

        Class<? extends IAudioTrackAdapter> adapterClass = adapterMap.get(adapterName);
        DebugLogger.D3(logname, "adapterClass for "+adapterName+": " + adapterClass);

        // The fallback lookup is skipped when the default itself was asked for, because that
        // lookup has already failed.
        if (adapterClass == null)
        {
            if (!adapterName.equals(defaultName))
            {
                adapterClass = adapterMap.get(defaultName);
                DebugLogger.D3(logname, "adapterClass was null for" + adapterName + " trying " + defaultName);
            }
        }

        IAudioTrackAdapter adapter = null;

        if (adapterClass != null)
        {
            try
            {
                // Needs a no-argument constructor that this class can reach.
                adapter = adapterClass.newInstance();
                adapter.initFromFactory(streamType, sampleRateInHz, channelConfig, audioFormat,
                        bufferSizeInBytes, mode);
            }
            catch (Exception e)
            {
                // If construction or initFromFactory fails, the result is null.
                DebugLogger.D1(logname, "Exception caught while creating " + adapterClass, e);
                adapter = null;
            }
        }

        // Null when no class was found or creating it failed.
        return adapter;
    }

    public static AudioTrackFactory getInstance()
    {
        return instance;
    }
}
