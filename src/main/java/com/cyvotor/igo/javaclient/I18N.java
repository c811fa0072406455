/*
 * Translates text with NNG.I18N, either directly on the caller's thread or in an AsyncTask. The
 * AsyncTask version hands its result to a Callback in onPostExecute on the UI thread, where the
 * toast and TextView helpers apply it.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

public class I18N {

	static class AsyncI18N extends AsyncTask<String, Void, String> {
		Callback callback;

		public AsyncI18N(Callback callback) {
			this.callback = callback;
		}

		@Override
		protected String doInBackground(String... strings) {
			// Only the first argument is translated; each caller passes exactly one.
			return NNG.I18N(strings[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			callback.onTranslated(result);
		}
	}

	public interface Callback {
		void onTranslated(String result);
	}

	public static void showToast (final Context context, String text, final int dur)
	{
		new AsyncI18N( new Callback() {
			@Override
			public void onTranslated(String result) {
				Toast.makeText(context, result, dur).show();
			}
		}).execute(text);
	}

	public static void setText (final TextView view, String text)
	{
		new AsyncI18N( new Callback() {
			@Override
			public void onTranslated(String result) {
				view.setText(result);
			}
		}).execute(text);
	}

	public static void translate (String text, Callback callback)
	{
		new AsyncI18N(callback).execute(text);
	}
	public static String translate (String text)
	{
		return NNG.I18N(text);
	}
}
