/*
 * Turns a broadcast carrying a command string into calls on the navigation engine through
 * AndroidGo.callIgo, one call per command and two for "stop-save". A single shared instance comes
 * from getInstance, and register/unregister attach it to the application context for one action
 * only. A static flag makes repeated register or unregister calls do nothing, so callers can call
 * them without tracking state. Unknown command values are only logged, and intents without the
 * command extra are ignored.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class PetzaCommandReceiver extends BroadcastReceiver implements IReceiver
{
  // intent fields
  public static final String EXTRA_COMMAND = "com.cyvotor.igo.javaclient.COMMAND";
  // send this command with intent to start PETZA Navigation Log
  public static final String PETZA_START = "start";
  // send this command with intent to stop PETZA Navigation Log
  public static final String PETZA_STOP = "stop";
  // send this command with intent to stop and save PETZA Navigation Log
  public static final String PETZA_STOP_SAVE = "stop-save";
  // send this command with intent to save PETZA Navigation Log
  public static final String PETZA_SAVE = "save";
  // intent filters
  public static final String ACTION_PETZA_COMMAND = "com.cyvotor.igo.javaclient.PETZA_COMMANDER";

  private static final String logname = "PetzaCommandReceiver";
  /**
   * Created at class load, so every caller of getInstance gets this same receiver object, which is
   * the one registered and unregistered.
   */
  private static final PetzaCommandReceiver mInstance = new PetzaCommandReceiver();
  /**
   * Static so the guard is shared. Android throws IllegalArgumentException when unregistering a
   * receiver that is not registered, and this flag keeps that from happening.
   */
  private static boolean mIsRegistered = false;

  public static PetzaCommandReceiver getInstance()
  {
    return mInstance;
  }

  public void register()
  {
    if (!mIsRegistered)
    {
      // Registered on the application context rather than the incoming one, so the registration
      // outlives any single activity.
      Application.anApplication.registerReceiver(this, new IntentFilter(ACTION_PETZA_COMMAND));
      mIsRegistered = true;
    }
  }

  public void unregister()
  {
    if (mIsRegistered)
    {
      Application.anApplication.unregisterReceiver(this);
      mIsRegistered = false;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    DebugLogger.D5(logname, "PetzaCommandReceiver.onReceive()");

    // A broadcast without the extra falls through with no call and no log beyond the trace above.
    if (intent.hasExtra(EXTRA_COMMAND))
    {
      String command = intent.getStringExtra(EXTRA_COMMAND);
      // Matching is exact and case sensitive, so "Start" or "stop save" ends in the
      // undefined-action branch.
      if (command.equals(PETZA_START))
      {
        DebugLogger.D3(logname, "PetzaCommandReceiver.onReceive() : calling start_petzalog()");
        AndroidGo.getInstance().callIgo("other.igo_primo.start_petzalog", null);
      }
      else if (command.equals(PETZA_STOP))
      {
        DebugLogger.D3(logname, "PetzaCommandReceiver.onReceive() : calling stop_petzalog()");
        AndroidGo.getInstance().callIgo("other.igo_primo.stop_petzalog", null);
      }
      else if (command.equals(PETZA_SAVE))
      {
        DebugLogger.D3(logname, "PetzaCommandReceiver.onReceive() : calling save_petzalog()");
        AndroidGo.getInstance().callIgo("other.igo_primo.save_petzalog", null);
      }
      else if (command.equals(PETZA_STOP_SAVE))
      {
        DebugLogger.D3(logname, "PetzaCommandReceiver.onReceive() : calling stop_petzalog() and save_petzalog()");
        // Stop is issued before save, so the saved log is the one that has just been closed.
        AndroidGo.getInstance().callIgo("other.igo_primo.stop_petzalog", null);
        AndroidGo.getInstance().callIgo("other.igo_primo.save_petzalog", null);
      }
      else
      {
        DebugLogger.D3(logname, "PetzaCommandReceiver.onReceive() : Undefined action!");
      }

    }
  }

}
