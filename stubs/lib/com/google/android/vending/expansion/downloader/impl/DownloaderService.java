// Stand-in for the APK expansion downloader library (not served by any registry): called members only.
// It stands for Google Play's expansion-file download service: it keeps the download state and
// tells the client; it fetches nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/** The service that downloads the expansion files of the app. */
public abstract class DownloaderService extends Service {

	private int mState = IDownloaderClient.STATE_IDLE;
	private int mFlags = 0;
	private Messenger mClient;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_PAUSE:
				onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			case DownloaderServiceMarshaller.MSG_CONTINUE:
				onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING);
				break;
			case DownloaderServiceMarshaller.MSG_FLAGS:
				mFlags = msg.arg1;
				break;
			case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
				mClient = msg.replyTo;
				onDownloadStateChanged(mState);
				break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	/** The flags the client set (FLAGS_DOWNLOAD_OVER_CELLULAR). */
	public int getDownloadFlags() {
		return mFlags;
	}

	/** The download's state changed: the client hears it. */
	public void onDownloadStateChanged(int state) {
		mState = state;
		send(Message.obtain(null, DownloaderServiceMarshaller.MSG_STATE_CHANGED, state, 0));
	}

	/** The download went on: the client hears it. */
	public void onDownloadProgress(DownloadProgressInfo progress) {
		send(Message.obtain(null, DownloaderServiceMarshaller.MSG_PROGRESS, progress));
	}

	private void send(Message msg) {
		if (mClient != null) {
			try {
				mClient.send(msg);
			} catch (RemoteException e) {
				mClient = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
}
