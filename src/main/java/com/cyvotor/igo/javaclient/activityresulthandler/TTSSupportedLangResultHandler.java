package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

import com.cyvotor.igo.javaclient.tts.TTSSpeaker;

/** Hands the result of the speaker's check of its voice data back to the speaker. */
public class TTSSupportedLangResultHandler implements IActivityResultHandler {

	public static final int REQUEST_CODE = 19582;

	private final TTSSpeaker mSpeaker;

	public TTSSupportedLangResultHandler(TTSSpeaker speaker) {
		mSpeaker = speaker;
	}

	@Override
	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		mSpeaker.onActivityResult(REQUEST_CODE, resultCode, data);
	}
}
