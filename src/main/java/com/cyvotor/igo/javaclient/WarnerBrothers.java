package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The alert that the app and SLAPI clients raise (action WarnerBrothers.DEFAULT): the message with
 * the user's buttons (OK when there are none). A press, or the end of the timeout (extra "Timeout",
 * in seconds; 0 for none), closes it and broadcasts the "Intent" action, inside this package, with
 * "ClientId" and "Button" (1 to 3, 0 for the timeout).
 */
public class WarnerBrothers extends Activity {

	private AlertDialog mDialog;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		show(intent);
	}

	private void show(final Intent intent) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mHandler.removeCallbacksAndMessages(null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(intent.getStringExtra(Intent.EXTRA_TEXT)).setCancelable(false);
		int buttons = intent.getIntExtra("NofUserButtons", 0);
		if (buttons == 0) {
			builder.setPositiveButton(R.string.ok, listener(intent, 1));
		}
		if (buttons >= 1) {
			builder.setPositiveButton(intent.getStringExtra("Button1"), listener(intent, 1));
		}
		if (buttons >= 2) {
			builder.setNegativeButton(intent.getStringExtra("Button2"), listener(intent, 2));
		}
		if (buttons >= 3) {
			builder.setNeutralButton(intent.getStringExtra("Button3"), listener(intent, 3));
		}
		mDialog = builder.show();
		int timeout = intent.getIntExtra("Timeout", 0);
		if (timeout > 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					answer(intent, 0);
				}
			}, timeout * 1000L);
		}
	}

	private DialogInterface.OnClickListener listener(final Intent intent, final int button) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answer(intent, button);
			}
		};
	}

	private void answer(Intent intent, int button) {
		mHandler.removeCallbacksAndMessages(null);
		String reaction = intent.getStringExtra("Intent");
		if (reaction != null) {
			sendBroadcast(new Intent(reaction).setPackage(getPackageName())
					.putExtra("ClientId", intent.getIntExtra("ClientId", 0)).putExtra("Button", button));
		}
		mDialog.dismiss();
		finish();
	}
}
