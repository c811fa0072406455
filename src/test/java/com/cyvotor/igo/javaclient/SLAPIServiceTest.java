/*
 * Checks SLAPIService, bound as a Messenger. Another app's messages that carry a reply Messenger
 * are passed to the engine stub as simple, complex or byte calls keyed by the client's hash code.
 * A message box request shows an alert whose answer goes back to that client. send attaches
 * mClient as replyTo and idles the main looper, so the service has handled each message before the
 * next step; replies collect in mReplies.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cyvotor.igo.enginestub.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Another app drives navigation through the SLAPI service's messages. */
@RunWith(RobolectricTestRunner.class)
public class SLAPIServiceTest {

	private Messenger mService;
	private final List<Message> mReplies = new ArrayList<Message>();
	/**
	 * Replies are handled on the main looper, which send idles.
	 */
	private final Messenger mClient = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied, because the looper recycles a message once it has been handled.
			mReplies.add(Message.obtain(msg));
		}
	});

	@Before
	public void bind() {
		Engine.reset();
		Intent intent = new Intent("com.cyvotor.igo.javaclient.SLAPI_SERVER");
		// The binder from onBind is wrapped, so messages can be sent as another app would send
		// them.
		mService = new Messenger(Robolectric.buildService(SLAPIService.class, intent).create().get().onBind(intent));
	}

	private void send(int what, int arg1, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.replyTo = mClient;
		if (data != null) {
			msg.setData(data);
		}
		mService.send(msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registeredClientsCommandsReachTheEngine() throws Exception {
		// The service names the client by its Messenger's hash code in the engine calls checked
		// below.
		int id = mClient.hashCode();
		send(1, 0, null);
		send(1, 0, null);
		// what and arg1 reach the engine after the id: 105 and 3 here, then a trailing 0.
		send(105, 3, null);
		Bundle position = new Bundle();
		position.putFloat("Latitude", 47.5f);
		position.putFloat("Longitude", 19.04f);
		position.putString("Name", "Home");
		// The Bundle's Latitude, Longitude and Name fill the complex call: 0, 0, 0, then 47.5,
		// 19.04, Home and an empty last field.
		send(202, 0, position);
		Bundle bytes = new Bundle();
		bytes.putByteArray("Bytes", new byte[] { 4, 2 });
		// The byte array reaches the engine as given: [4, 2].
		send(214, 0, bytes);
		send(3, 0, null);
		send(105, 4, null);
		// a message without a reply messenger is dropped, and the service goes on
		mService.send(Message.obtain(null, 105, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		send(1, 0, null);

		List<String> journal = Engine.journal();
		assertTrue(journal.contains("NNG.sendSimpleSLAPIMessage2iGO(" + id + ", 105, 3, 0)"));
		assertTrue(journal.contains("NNG.sendComplexSLAPIMessage2iGO(" + id + ", 202, 0, 0, 0, 47.5, 19.04, Home, )"));
		assertTrue(journal.contains("NNG.sendBytesSLAPIMessage2iGO(" + id + ", 214, [4, 2])"));
		assertTrue(journal.contains("NNG.sendSimpleSLAPIMessage2iGO(" + id + ", 3, 0, 0)"));
		// After message 3, the 105 with arg1 4 no longer reaches the engine.
		assertTrue(!journal.contains("NNG.sendSimpleSLAPIMessage2iGO(" + id + ", 105, 4, 0)"));
		assertTrue(!journal.toString().contains(", 105, 5, 0)"));
		// Of the three 1 messages sent, two reach the engine.
		assertEquals(2, journal.stream().filter(e -> e.equals("NNG.sendSimpleSLAPIMessage2iGO(" + id + ", 1, 0, 0)")).count());
	}

	@Test
	public void messageBoxAnswerGoesBackToTheClient() throws Exception {
		send(1, 0, null);
		Bundle box = new Bundle();
		box.putString("Message", "Arrived");
		box.putString("Button1", "Stay");
		box.putString("Button2", "Leave");
		send(220, 0, box);
		// The message box is shown by an activity the service starts; building it from that Intent
		// shows the alert.
		Intent alert = shadowOf(Application.anApplication).getNextStartedActivity();
		Robolectric.buildActivity(WarnerBrothers.class, alert).setup();
		// Pressing the positive button sends exactly one reply, with what 220 and arg1 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, mReplies.size());
		assertEquals(220, mReplies.get(0).what);
		assertEquals(1, mReplies.get(0).arg1);
	}
}
