package com.cyvotor.igo.javaclient;

/** Hears that an IgoActivity was destroyed. */
public interface OnActivityDestroyedListener {
	void onActivityDestroyed(IgoActivity activity);
}
