package com.cyvotor.igo.javaclient.androidgo.types;

/**
 * A string that goes to the engine as a narrow (8-bit) C string instead of a wide string.
 */
public final class CString {

	private final String mValue;

	public CString(String value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return mValue;
	}
}
