package com.cyvotor.igo.javaclient.utils;

/**
 * The engine's second HTTP request queue, with the lifecycle of HttpUtility: the engine queues its
 * requests from native code, close() drops what is pending.
 */
public final class AntHttpUtility {

	private final HttpUtility mQueue = new HttpUtility();

	public void getHttpRequest(String url, byte[] postData, String contentType, int requestHandle) {
		mQueue.getHttpRequest(url, postData, contentType, requestHandle);
	}

	public void close() {
		mQueue.close();
	}
}
