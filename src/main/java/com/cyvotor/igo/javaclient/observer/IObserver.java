package com.cyvotor.igo.javaclient.observer;

import android.content.ContentResolver;

/** A content observer that the application registers and unregisters. */
public interface IObserver {
	void registerContentObserver(ContentResolver cr);

	void unregisterContentObserver(ContentResolver cr);
}
