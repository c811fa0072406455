package com.cyvotor.igo.javaclient;

/** Hears that a new IgoActivity took the place of the previous one. */
public interface OnActivityRecreatedListener {
	void onActivityRecreated(IgoActivity newActivity);
}
