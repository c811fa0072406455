/*
 * Opens a web address in whatever app handles ACTION_VIEW, exposed to AndroidGo under one functor
 * key. The intent is built and started inside a Runnable posted to the IGO activity's UI thread,
 * and when no app can handle it the user sees a long toast.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class BrowserFunctors implements IFunctorCollection {

	public void openWebPage(final String url) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					String trimmedUrl = url.trim();
					if (!trimmedUrl.startsWith("http://") && !trimmedUrl.startsWith("https://"))
						trimmedUrl = "http://" + trimmedUrl;

					Application.getIgoActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trimmedUrl)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(Application.getIgoActivity(), "No application can handle this request. Please, install a webbrowser.", Toast.LENGTH_LONG).show();
				}
			}
			
		};
		
		Application.getIgoActivity().runOnUiThread(runnable);
	}

	@Override
	public void registerFunctors() {
		AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.open_webpage", this, "openWebPage");

	}

}
