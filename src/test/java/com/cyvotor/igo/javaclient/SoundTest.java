/*
 * Checks the engine's sound path on the Java side against the engine stub under Robolectric. Sound
 * plays PCM buffers and reports each finished buffer, maps the engine's volume onto the stream and
 * reports OS volume changes. The muting device chosen by android_muting_device asks for and gives
 * back audio focus or mutes streams. The speech speaker answers the tts_ssml functors, and the ASR
 * recognizer turns recognized phrases into UI messages. Every test starts from a reset journal;
 * the helpers rebuild the muting device from settings, send a volume broadcast and count
 * Sound_Finished entries.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.ebp.AudioFocusMutingDevice;
import com.cyvotor.igo.javaclient.ebp.MutingDeviceBase;
import com.cyvotor.igo.javaclient.googleplay.Starter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** The engine's sound: PCM playback, volume, audio focus, speech out and voice commands in. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	@Before
	public void setUp() {
		Engine.reset();
	}

	@Test
	public void pcmBuffersReachTheTrackAndAreReportedOnce() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte written to an AudioTrack, to compare with the buffer played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		Sound sound = Sound.getInstance();
		sound.start(8000, 1, 16, 256, 4, 0);
		sound.playBuffer(new byte[] { 1, 2, 3, 4 }, 11);
		sound.linkControlBuffer(12);
		// Waits for buffer 11's report; its PCM bytes must by then have reached the track
		// unchanged.
		assertNotNull(Engine.await("NNG.Sound_Finished(true, 11, ", 10000));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, played.toByteArray());
		// the control buffer rides with buffer 11, or is reported alone if 11 had already played
		assertEquals(1, finished("(true, 11, "));
		assertEquals(1, finished("[12]"));

		// With nothing pending, control buffer 13 is reported at once and alone, as false, 0, 1,
		// [13]; stopping and closing must not report it again.
		sound.linkControlBuffer(13);
		assertTrue(Engine.journal().contains("NNG.Sound_Finished(false, 0, 1, [13])"));
		sound.stop();
		sound.close();
		assertEquals(1, finished("[13]"));
	}

	/**
	 * Counts Sound_Finished entries containing the part, so a buffer reported twice fails the
	 * checks above.
	 */
	private static long finished(String part) {
		return Engine.journal().stream().filter(e -> e.startsWith("NNG.Sound_Finished") && e.contains(part)).count();
	}

	@Test
	public void volumeMapsToTheEngineScaleAndOsChangesReachIt() throws Exception {
		Sound sound = Sound.getInstance();
		sound.registerFunctors();
		sound.register();
		AudioManager audio = Application.getAudioManager();
		int max = audio.getStreamMaxVolume(sound.mSoundStream);
		Engine.callFunctor("android.setVolume", 128);
		// The engine's volume out of 255 is rounded up onto the stream's 0 to max: with a max of
		// 15, (128 * 15 + 254) / 255 = 8. getVolume still answers the 128 the engine set.
		assertEquals((128 * max + 254) / 255, audio.getStreamVolume(sound.mSoundStream));
		assertEquals(Arrays.asList(128), Engine.callFunctor("android.getVolume"));

		// the OS tells of the engine's own change first, which the engine does not hear back; then of the user's
		volumeChanged(sound.mSoundStream, audio.getStreamVolume(sound.mSoundStream));
		assertTrue(Engine.journal().stream().noneMatch(e -> e.startsWith("android.external")));
		audio.setStreamVolume(sound.mSoundStream, 1, 0);
		volumeChanged(sound.mSoundStream, 1);
		// The user's level 1 reaches the engine as 255 / max, 17 for a max of 15, both as a set
		// and as a change.
		assertTrue(Engine.journal().contains("android.external_set_volume(" + 255 / max + ")"));
		assertTrue(Engine.journal().contains("android.external_volume_changed(" + 255 / max + ")"));
	}

	/**
	 * Sends the broadcast the OS sends on a stream volume change, and idles the main looper to
	 * deliver it.
	 */
	private static void volumeChanged(int stream, int value) {
		Application.anApplication.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes the [sound] setting and drops the current muting device, so getMutingDevice makes the
	 * one the setting asks for. It then registers that device's functors and clears the journal,
	 * so only what follows is checked.
	 */
	private MutingDeviceBase mutingDevice(int kind) throws Exception {
		Starter.settings("[sound]\nandroid_muting_device=" + kind + "\n");
		Sound.getInstance().setMutingDevice(null);
		MutingDeviceBase device = Sound.getInstance().getMutingDevice();
		device.registerFunctors();
		Engine.reset();
		return device;
	}

	@Test
	public void audioFocusIsAskedGivenBackAndItsLossReported() throws Exception {
		AudioManager audio = Application.getAudioManager();
		AudioFocusMutingDevice focus = (AudioFocusMutingDevice) mutingDevice(2);
		Engine.callFunctor("audio_focus.setForceSpeakerOut", 1);
		// Forcing the speaker turns on speakerphone and communication mode; releasing it returns
		// to normal mode.
		assertTrue(audio.isSpeakerphoneOn() && audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
		Engine.callFunctor("audio_focus.setForceSpeakerOut", 0);
		assertTrue(!audio.isSpeakerphoneOn() && audio.getMode() == AudioManager.MODE_NORMAL);
		Engine.callFunctor("sound.audiofocus_get", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 0, 0);
		// The device itself is the focus listener handed to the AudioManager.
		assertEquals(focus, shadowOf(audio).getLastAudioFocusRequest().listener);
		// A loss from the OS reaches the engine as on_audiofocus_loss, between the grant and the
		// release in the journal.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		Engine.callFunctor("sound.audiofocus_release");
		assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
		// The next request is refused, and the engine hears of that too, as
		// on_audiofocus_change(2, 2).
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		Engine.callFunctor("sound.audiofocus_get", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 0, 0);
		assertEquals(Arrays.asList("sound.on_audiofocus_change(0, 2)", "sound.on_audiofocus_loss()", "sound.on_audiofocus_change(1, 0)",
				"sound.on_audiofocus_change(2, 2)"), Engine.journal());

		// Kind 3 is granted focus and reports the same change as kind 2's grant.
		mutingDevice(3);
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		Engine.callFunctor("sound.audiofocus_get", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 1, 0);
		assertTrue(Engine.journal().contains("sound.on_audiofocus_change(0, 2)"));

		mutingDevice(0);
		// The second value follows the gain asked for: AUDIOFOCUS_GAIN (1) here,
		// AUDIOFOCUS_GAIN_TRANSIENT (2) above.
		Engine.callFunctor("sound.audiofocus_get", AudioManager.AUDIOFOCUS_GAIN, 0, 0);
		Engine.callFunctor("sound.audiofocus_release");
		assertEquals(Arrays.asList("sound.on_audiofocus_change(0, 1)", "sound.on_audiofocus_change(1, 0)"), Engine.journal());

		// Kind 1 mutes streams instead, yet reports the same pair of changes to the engine.
		mutingDevice(1);
		Engine.callFunctor("sound.audiofocus_get", AudioManager.AUDIOFOCUS_GAIN, 0, 0);
		// the navigation stream (music here) stays audible, the system sounds are muted
		assertEquals(AudioManager.STREAM_MUSIC, Config.navigation_audio_stream);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		assertTrue(!audio.isStreamMute(AudioManager.STREAM_MUSIC));
		Engine.callFunctor("sound.audiofocus_release");
		assertTrue(!audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		assertEquals(Arrays.asList("sound.on_audiofocus_change(0, 1)", "sound.on_audiofocus_change(1, 0)"), Engine.journal());
	}

	@Test
	public void speechFunctorsAnswerTheEngine() throws Exception {
		// the first speaker is made while another thread holds the application, as queued activity
		// commands do, and asks for the activity meanwhile: neither waits for the other
		Field speaker = Application.class.getDeclaredField("mTtsSpeaker");
		speaker.setAccessible(true);
		// Clearing the private static speaker through reflection makes the next getTTSSpeaker call
		// create it.
		speaker.set(null, null);
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		Thread first = new Thread(Application::getTTSSpeaker);
		synchronized (Application.anApplication) {
			first.start();
			// Waits until the first thread is blocked on the application's monitor held here, or
			// has already finished.
			while (first.isAlive() && threads.getThreadInfo(first.getId()).getLockOwnerId() != Thread.currentThread().getId()) {
				Thread.sleep(5);
			}
			Thread other = new Thread(Application::getIgoActivity);
			other.start();
			// getIgoActivity must return within five seconds while this thread still holds the
			// monitor.
			other.join(5000);
			assertFalse(other.isAlive());
		}
		first.join(5000);

		Application.getTTSSpeaker().create();
		// say returns nothing and reports id 5 as finished at once.
		assertTrue(Engine.callFunctor("sound.tts_ssml.say", 5, "Turn left").isEmpty());
		assertTrue(Engine.journal().contains("sound.tts_ssml.sound_finished_callback(5)"));
		// No voices are listed, only one empty string, and setting a language fails.
		assertEquals(Arrays.asList(""), Engine.callFunctor("sound.tts_ssml.get_supported_languages"));
		assertEquals(Arrays.asList(false), Engine.callFunctor("sound.tts_ssml.set_language_and_voice", "en", "male"));
		assertTrue(Engine.callFunctor("sound.tts_ssml.set_speed", 3).isEmpty());
		assertTrue(Engine.callFunctor("sound.tts_ssml.set_sample_rate", 22050).isEmpty());
		assertTrue(Engine.callFunctor("sound.tts_ssml.stop").isEmpty());
	}

	@Test
	public void voiceCommandsReachTheEngine() throws Exception {
		Starter.launch();
		Application.getASRRecognizer();
		// The main looper runs the work the first call queued there before the recognizer is
		// fetched again and used.
		shadowOf(Looper.getMainLooper()).idle();
		ASRRecognizer recognizer = Application.getASRRecognizer();
		recognizer.listen();
		assertTrue(Engine.journal().contains("ui:kmop_asr.sc_sendMessage(9)"));

		for (String spoken : new String[] { "Go home", "exit", "find gas station", "find parking" }) {
			// Each phrase is the only alternative of its own result, so each sends its own
			// message.
			recognizer.onResults(results(spoken));
		}
		assertTrue(Engine.journal().contains("ui:kmop_asr.sc_sendMessage(1)"));
		assertTrue(Engine.journal().contains("ui:kmop_asr.sc_sendMessage(2)"));
		assertTrue(Engine.journal().contains("ui:kmop_asr.sc_sendMessage(0)"));
		assertTrue(Engine.journal().contains("ui:kmop_asr.sc_sendMessage(8)"));

		// the alternatives of one utterance, best first: only the first command among them is sent
		Engine.reset();
		// hello matches no command, so mute, the first alternative that does, gives 7; the later
		// unmute and exit are ignored.
		recognizer.onResults(results("hello", "mute", "unmute", "exit"));
		assertEquals(Arrays.asList("ui:kmop_asr.sc_sendMessage(7)"), Engine.journal());
	}

	private static Bundle results(String... alternatives) {
		// Laid out as a recognizer's results: the alternatives under RESULTS_RECOGNITION, in the
		// given order.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(alternatives)));
		return results;
	}
}
