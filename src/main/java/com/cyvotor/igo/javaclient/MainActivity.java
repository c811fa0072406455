package com.cyvotor.igo.javaclient;

import android.os.Bundle;

import com.cyvotor.igo.javaclient.googleplay.IgoActivityGooglePlay;
import com.cyvotor.igo.javaclient.intentprocessers.BackgroundStartProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.GoogleMapsAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.HTCContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.NavigateToProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.OldFormatContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;
import com.cyvotor.igo.javaclient.store.IgoStore;

/** The launcher activity. */
public class MainActivity extends IgoActivityGooglePlay {

	/**
	 * The intent processers come before the geo processer that the loader adds, so that the more
	 * particular ones (an HTC address bundle, a Google Maps query) see their intents first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		addIntentProcesser(new HTCContactAddressProcesser());
		addIntentProcesser(new BackgroundStartProcesser());
		if (BuildConfig.enable_navigateto_processer) {
			addIntentProcesser(new NavigateToProcesser());
		}
		addIntentProcesser(new ViewContactAddressProcesser(this));
		addIntentProcesser(new OldFormatContactAddressProcesser(this));
		addIntentProcesser(new GoogleMapsAddressProcesser());
		if (BuildConfig.inAppShopEnabled) {
			addActivityResultHandler(IgoStore.INSTANCE.getPurchaseActivityHandler());
		}
		super.onCreate(savedInstanceState);
	}

	/** Placeholder: the real key is supplied by the build, as BuildConfig's public key is. */
	@Override
	protected byte[] getXorKey() {
		return new byte[] { 0 };
	}
}
