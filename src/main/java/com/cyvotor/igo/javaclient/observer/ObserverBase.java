/*
 * Registers a content observer for the URI that a subclass names.
 */
package com.cyvotor.igo.javaclient.observer;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** Observes the content at getContentUri() on the main thread. */
public abstract class ObserverBase extends android.database.ContentObserver implements IObserver {

	public ObserverBase() {
		// The main looper's handler delivers onChange on the main thread, whatever thread
		// registers the observer.
		super(new Handler(Looper.getMainLooper()));
	}

	public abstract Uri getContentUri();

	@Override
	public void registerContentObserver(ContentResolver cr) {
		// false means changes below the URI do not notify.
		cr.registerContentObserver(getContentUri(), false, this);
	}

	@Override
	public void unregisterContentObserver(ContentResolver cr) {
		cr.unregisterContentObserver(this);
	}
}
