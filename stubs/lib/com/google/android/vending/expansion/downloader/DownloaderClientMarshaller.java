// Stand-in for the APK expansion downloader library (not served by any registry): called members only.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/** Connects a client to the download service and starts the service when a download is needed. */
public class DownloaderClientMarshaller {

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
		return new IStub() {
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == DownloaderServiceMarshaller.MSG_STATE_CHANGED) {
						client.onDownloadStateChanged(msg.arg1);
					} else if (msg.what == DownloaderServiceMarshaller.MSG_PROGRESS) {
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
					}
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			private boolean mBound = false;

			@Override
			public Messenger getMessenger() {
				return mMessenger;
			}

			@Override
			public void connect(Context c) {
				if (!mBound) {
					mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_DEBUG_UNBIND);
				}
			}

			@Override
			public void disconnect(Context c) {
				if (mBound) {
					c.unbindService(mConnection);
					mBound = false;
				}
			}
		};
	}

	/**
	 * Starts the download service when one of the app's expansion files is not in place. The files
	 * are those that the download database (DownloadsDB, one "name size" line each) lists, looked
	 * for in the app's obb folder; without a database nothing is required.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		File database = context.getDatabasePath("DownloadsDB");
		try {
			for (String line : database.exists() ? Files.readAllLines(database.toPath()) : new ArrayList<String>()) {
				String[] entry = line.trim().split(" ");
				File file = new File(context.getObbDir(), entry[0]);
				if (entry.length == 2 && (!file.isFile() || file.length() != Long.parseLong(entry[1]))) {
					context.startService(new Intent(context, serviceClass).putExtra("EPI", notificationClient));
					return DOWNLOAD_REQUIRED;
				}
			}
		} catch (IOException e) {
			throw new PackageManager.NameNotFoundException(e.toString());
		}
		return NO_DOWNLOAD_REQUIRED;
	}
}
