package com.cyvotor.igo.javaclient;

/** The audio track that Sound plays the engine's PCM through; AudioTrackFactory creates it. */
public interface IAudioTrackAdapter {
	void initFromFactory(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode);

	void play();

	void stop();

	void flush();

	int write(byte[] audioData, int offsetInBytes, int sizeInBytes);

	int getPlayState();

	int getState();

	void release();
}
