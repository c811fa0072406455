/*
 * Reports the default locale to AndroidGo in its toString form, for example "en_US", under the
 * android.get_locale key.
 */
package com.cyvotor.igo.javaclient.functors;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.Locale;

public class LocaleFunctors implements IFunctorCollection {

	public String getLocale()
	{
		return Locale.getDefault().toString();
	}
	
	@Override
	public void registerFunctors() {
		AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.get_locale", this, "getLocale");
	}

}
