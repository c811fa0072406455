/*
 * Reports focus as granted on every Mute and released on every Unmute, without touching Android
 * audio.
 */
package com.cyvotor.igo.javaclient.ebp;

public class EmptyMutingDevice extends MutingDeviceBase implements IMutingDevice
{
	@Override
	public void Close()
	{
	}

	@Override
	public void Mute(int duration, int forceSpeakerOut, int forceCallMode)
	{
		AudiofocusChanged( 0, duration );
	}

	@Override
	public void Unmute()
	{
		AudiofocusChanged( 1, 0 );
	}
}
