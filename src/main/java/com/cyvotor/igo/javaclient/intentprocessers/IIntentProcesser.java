package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

/** Hands an intent of another app to the engine. */
public interface IIntentProcesser {
	boolean matchesIntent(Intent intent);

	/** Returns true when it handled the intent; false lets the next processer try. */
	boolean processIntent(Intent intent);
}
