/*
 * Maps the engine's sound.audiofocus_get and sound.audiofocus_release calls onto a subclass's Mute
 * and Unmute, and sends focus changes and losses back to the engine synchronously.
 * registerFunctors must be called before the engine can reach a device. Subclass constructors
 * register any extra names themselves. Close does nothing by default.
 */
package com.cyvotor.igo.javaclient.ebp;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

public abstract class MutingDeviceBase implements IMutingDevice, IFunctorCollection
{
	private AndroidGo mAndroidGo;
	
	
	public MutingDeviceBase()
	{
		this.mAndroidGo = AndroidGo.getInstance();
	}
	
	@Override
	public final void registerFunctors() 
	{
		this.mAndroidGo.registerFunctor( "sound.audiofocus_get", this, "AudioFocusGet" );
		this.mAndroidGo.registerFunctor( "sound.audiofocus_release", this, "AudioFocusRelease" );
	}


	public final void AudioFocusGet( int duration, int forceSpeakerOut, int forceCallMode )
	{
		Mute( duration, forceSpeakerOut, forceCallMode );
	}

	public final void AudioFocusRelease()
	{
		Unmute();
	}
	
	@Override
	public final void OnAudioFocusLoss()
	{
		mAndroidGo.callIgoSync( "sound.on_audiofocus_loss" );
	}
	
	public final void AudiofocusChanged( int state, int duration )
	{
		mAndroidGo.callIgoSync( "sound.on_audiofocus_change", state, duration );
	}

	@Override
	public void Close() {
	}
	
}
