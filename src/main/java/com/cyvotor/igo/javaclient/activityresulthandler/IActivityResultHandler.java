package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

/** Handles the activity results of one request code. */
public interface IActivityResultHandler {
	int getHandledRequestCode();

	void handleActivityResult(int resultCode, Intent data);
}
