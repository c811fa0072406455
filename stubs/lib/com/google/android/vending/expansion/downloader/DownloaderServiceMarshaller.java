// Stand-in for the APK expansion downloader library (not served by any registry): called members only.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Sends the client's requests to the download service as messages. */
public class DownloaderServiceMarshaller {

	public static final int MSG_PAUSE = 1;
	public static final int MSG_CONTINUE = 2;
	public static final int MSG_FLAGS = 3;
	public static final int MSG_CLIENT_UPDATED = 4;
	public static final int MSG_STATE_CHANGED = 10;
	public static final int MSG_PROGRESS = 11;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Messenger replyTo) {
				Message msg = Message.obtain(null, what, arg, 0);
				msg.replyTo = replyTo;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					// the service is gone
				}
			}

			@Override
			public void requestPauseDownload() {
				send(MSG_PAUSE, 0, null);
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_CONTINUE, 0, null);
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_FLAGS, flags, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_CLIENT_UPDATED, 0, clientMessenger);
			}
		};
	}
}
