/*
 * Gives binders a Messenger whose IncomingHandler receives their messages, and keeps client reply
 * Messengers by id through addClient, getClient and removeClient. A broadcast of
 * ACTION_MESSAGE_BOX_PRESSED that carries "ClientId" and "Button" becomes a MESSAGE_BOX message
 * with the button as arg1, sent to that client. The broadcast receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.cyvotor.igo.javaclient;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service through which other apps drive navigation: its binding is a Messenger over
 * IncomingHandler. The button pressed in a message box that a client asked for goes back to that
 * client.
 */
public class SLAPIService extends Service {

	private static final String logname = "SLAPIService";

	public static final String ACTION_MESSAGE_BOX_PRESSED = "com.cyvotor.igo.javaclient.SLAPI_MESSAGE_BOX_PRESSED";

	private final Map<Integer, Messenger> mClients = new ConcurrentHashMap<Integer, Messenger>();
	private Messenger mMessenger;

	private final BroadcastReceiver mMessageBoxReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "ClientId" reads as 0, which finds no client unless one was added under 0.
			int clientId = intent.getIntExtra("ClientId", 0);
			Messenger client = getClient(clientId);
			if (client == null) {
				DebugLogger.D2(logname, "message box answer for unknown client " + clientId);
				return;
			}
			try {
				client.send(Message.obtain(null, SLAPIMessageIds.MESSAGE_BOX, intent.getIntExtra("Button", 0), 0));
			} catch (RemoteException e) {
				DebugLogger.D2(logname, "client " + clientId + " is gone");
				removeClient(clientId);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mMessenger = new Messenger(new IncomingHandler(this));
		registerReceiver(mMessageBoxReceiver, new IntentFilter(ACTION_MESSAGE_BOX_PRESSED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mMessageBoxReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	public Messenger getClient(Integer clientId) {
		return mClients.get(clientId);
	}

	public void addClient(Integer clientId, Messenger replyTo) {
		mClients.put(clientId, replyTo);
	}

	public void removeClient(Integer clientId) {
		mClients.remove(clientId);
	}
}
