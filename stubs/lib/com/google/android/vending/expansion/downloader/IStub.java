// Stand-in for the APK expansion downloader library (not served by any registry): called members only.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** The client's connection to the download service. */
public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
