/*
 * Subclasses override only onChange(boolean, Uri). The one-argument callback forwards to it with a
 * null URI, and self-notifications are switched off. The synchronized registered flag pairs each
 * register with at most one unregister, so the resolver sees no duplicate registration.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

/**
 * Content observer bound to a single URI that can register and unregister itself; repeated calls are ignored.
 */
public abstract class ContentObserver extends android.database.ContentObserver {

	private ContentResolver content_resolver;
	private Uri content_uri;
	private boolean registered;
	
	public ContentObserver(Context context, Handler handler, Uri content_uri) {
		super(handler);
		content_resolver = context.getContentResolver();
		this.content_uri = content_uri;
		registered = false;
	}

	public synchronized void register() {
		if (registered) return;
		// Passing false for notifyForDescendants means only changes to this exact URI are
		// reported, not changes to URIs below it.
		content_resolver.registerContentObserver(content_uri, false, this);
		registered = true;
	}

	public synchronized void unregister() {
		if (!registered) return;
		content_resolver.unregisterContentObserver(this);
		registered = false;
	}

	@Override
	public void onChange(boolean selfChange) {
		// No URI is available in this older callback, so subclasses must accept null.
		this.onChange(selfChange, null);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
	}
	
}
