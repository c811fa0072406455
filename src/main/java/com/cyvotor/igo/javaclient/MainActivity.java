package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.javaclient.googleplay.IgoActivityGooglePlay;

/** The launcher activity. */
public class MainActivity extends IgoActivityGooglePlay {

	/** Placeholder: the real key is supplied by the build, as BuildConfig's public key is. */
	@Override
	protected byte[] getXorKey() {
		return new byte[] { 0 };
	}
}
