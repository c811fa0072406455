/*
 * Makes the application wait for its exit when the system shuts down, or when the application
 * itself broadcasts SelfInitiatedShutdown, by calling Application.blockWhileExit(true). One intent
 * filter covers both actions. A static flag keeps register and unregister from repeating.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

public class ShutdownReceiver extends BroadcastReceiver implements IReceiver
{
  private static final String mAction = Intent.ACTION_SHUTDOWN;
  private static boolean mRegistered = false;
  public static final String SelfInitiatedShutdown = "com.cyvotor.igo.javaclient.receiver.ShutdownReceiver.SELF_INITIATED_SHUTDOWN";

  public ShutdownReceiver()
  {
    super();
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The check repeats the filter, so an intent delivered directly with another action does
    // nothing.
    if (intent.getAction().equals(mAction) || intent.getAction().equals(SelfInitiatedShutdown))
    {
      Application.blockWhileExit(true);
    }
  }
  @Override
  public void register()
  {
    if (!mRegistered)
    {
      IntentFilter filter = new IntentFilter(mAction);
      // Both actions go into one filter so a single registration receives either broadcast.
      filter.addAction(SelfInitiatedShutdown);
      Application.anApplication.registerReceiver(this, filter);
      mRegistered = true;
    }
  }
  @Override
  public void unregister()
  {
    if (mRegistered)
    {
      Application.anApplication.unregisterReceiver(this);
      mRegistered = false;
    }
  }

}
