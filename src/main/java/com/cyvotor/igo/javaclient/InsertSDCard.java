/*
 * Shows a notice asking for an SD card, with one button that closes it. On the clear action it
 * sets the cleared flag and closes itself. show starts it single-top in a new task, so later
 * requests reach onNewIntent instead of opening another screen, and only the intent given to
 * onCreate builds the layout.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

// SD card insertion warning and confirmation.

public final class InsertSDCard extends Activity {
	public static final String ACTION_DEFAULT ="com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT";
	public static final String ACTION_CLEAR =  "com.cyvotor.igo.javaclient.InsertSDCard.CLEAR";

	@Override protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		DebugLogger.D5(logname, "onCreate");
		
		Application.setInsertSDCard(this);

		processIntent(getIntent(), true);
	}
	
	@Override protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		processIntent(intent, false);
	}
	
	/**
	 * first_call is true only from onCreate; a repeated default intent just logs, since the view
	 * already exists.
	 */
	private void processIntent(Intent intent, boolean first_call)
	{
		String action = intent.getAction();
		
		if (action.equals(ACTION_DEFAULT))
		{
			DebugLogger.D5(logname, "Saying: insert SD card");
			if (first_call)
			{
				// The left icon feature must be requested before setContentView; its drawable is
				// set once the content exists.
				this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
				setContentView(R.layout.insert_sd_card);
				
				Button ok = (Button) findViewById(R.id.insert_sd_card_button);
				if (ok != null)
				{
					ok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
				}
				this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, Application.APPICON_ID);
			}
		}
		else if (action.equals(ACTION_CLEAR))
		{
			DebugLogger.D5(logname, "SD card warning cleared");
			Application.setSDNotificationCleared(true);
			finish();
		}
		else
			finish(); // In case some strange intent is received
	}
	
	
	public static void show()
	{	
		if (Application.getIgoActivity() !=  null)
			Application.getIgoActivity().mNoSystemExit = true;
		Intent intent = new Intent(ACTION_DEFAULT);
		intent.setPackage(Application.anApplication.getPackageName());
		// This flag is a must, otherwise a new instance of InsertSDCard would be created every time.
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK, and
		// setPackage keeps the action from resolving to another app.
		Application.anApplication.startActivity(intent);
	}
	
	private static final String logname = InsertSDCard.class.getSimpleName();
}
