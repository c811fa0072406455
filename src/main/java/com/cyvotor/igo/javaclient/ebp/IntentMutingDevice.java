/*
 * Signals mute and unmute to another component by broadcasting configured intent actions instead
 * of taking Android audio focus. SendIntent builds each broadcast from Config and adds a category
 * or an explicit component only when that setting is non-empty. The engine receives
 * AudiofocusChanged only when Config.IMD_app_mute is set; otherwise it gets no focus callback at
 * all. The constructor also lets the engine broadcast the exit action through onExitPressed.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class IntentMutingDevice extends MutingDeviceBase implements IMutingDevice
{
    private static void SendIntent(String action)
    {
        Context context = Application.getIgoActivity().getApplicationContext();

        Intent intent = new Intent(action);
        // An empty category or component setting means it is not applied. With neither set, the
        // broadcast goes to any receiver that matches the action.
        if (Config.IMD_category.length() > 0)
            intent.addCategory(Config.IMD_category);

        if (Config.IMD_component.length() > 0)
            intent.setComponent( ComponentName.unflattenFromString(Config.IMD_component) );

        context.sendBroadcast( intent );
    }

    public static void onExitPressed()
    {
        DebugLogger.D4("IntentMutingDevice", "onExitPressed");
        SendIntent(Config.IMD_exit_action);
    }

    public IntentMutingDevice()
    {
        AndroidGo.getInstance().registerFunctor( "android.on_exit_pressed", this,
            "onExitPressed");
    }


	@Override
	public void Mute(int duration, int forceSpeakerOut, int forceCallMode)
	{
		DebugLogger.D4("IntentMutingDevice", "Mute Intent: " + Config.IMD_start_action );

        SendIntent(Config.IMD_start_action);
		
		if( Config.IMD_app_mute )
			AudiofocusChanged( 0, duration );
	}

	@Override
	public void Unmute()
	{
		DebugLogger.D4("IntentMutingDevice", "Unmute Intent: " + Config.IMD_stop_action );

        SendIntent(Config.IMD_stop_action);

		if( Config.IMD_app_mute )
			AudiofocusChanged( 1, 0 );
	}

}
