/*
 * Process-wide enum singleton holding one flag for whether an activity is resumed.
 */
package com.cyvotor.igo.javaclient.utils;

/**
 * Holds activity state;
 */
public enum ActivityState {
	INSTANCE;

	private Boolean resumed = false;

	public void setResumed(Boolean b) {
		resumed = b;
	}

	public Boolean isResumed() {
		return resumed;
	}

}
