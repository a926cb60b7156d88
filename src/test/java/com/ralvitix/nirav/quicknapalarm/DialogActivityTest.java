/*
 * Robolectric tests of the alarm screen. ring() uses TimeEditActivity to schedule a five-minute
 * nap, takes the Intent saved in that alarm's PendingIntent and builds DialogActivity from it, so
 * the screen opens just as the alarm would open it. Each test then reads the screen's media player
 * by reflection and the shared shadow vibrator, and checks that sound and vibration start and that
 * Stop, Back and the activity lifecycle end them. The alarm-stream volume set before launch
 * decides whether the screen rings or only vibrates.
 */
package com.ralvitix.nirav.quicknapalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	/** Sets an alarm through TimeEditActivity and opens the screen its PendingIntent names. */
	private static DialogActivity ring(int alarmVolume) {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the default alarm ringtone URI with ShadowMediaPlayer, with a 3000 ms duration
		// and no preparation delay, so the screen's player can load it in the test.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new MediaInfo(3000, 0));
		// The volume must be set before the screen is built. ringsUntilStopped passes 5 and
		// expects sound, while vibratesOnlyAtZeroVolume passes 0 and expects vibration alone.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0);

		// Zero hours and five minutes is a valid nap, so exactly one alarm is scheduled.
		TimeEditActivityTest.press(TimeEditActivityTest.launch(), "0", "5");
		// getSavedIntent gives the Intent that the scheduled PendingIntent would deliver when the
		// alarm fires.
		Intent fired = shadowOf(TimeEditActivityTest.alarms().get(0).operation).getSavedIntent();
		return Robolectric.buildActivity(DialogActivity.class, fired).setup().get();
	}

	private static MediaPlayer player(DialogActivity activity) {
		// The name must match DialogActivity's private field. A rename there fails here only at
		// run time.
		return ReflectionHelpers.getField(activity, "mMediaPlayer");
	}

	private static ShadowVibrator vibrator() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));
	}

	@Test
	public void ringsUntilStopped() {
		DialogActivity activity = ring(5);
		MediaPlayer player = player(activity);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
		assertTrue(vibrator().isVibrating());
		// Waits 0 ms, vibrates 500 ms, then pauses 1500 ms. Repeat index 0 loops the whole pattern
		// until it is cancelled.
		assertArrayEquals(new long[] {0, 500, 1500}, vibrator().getPattern());
		assertEquals(0, vibrator().getRepeat());

		activity.findViewById(R.id.cancelBtn).performClick();

		assertFalse(player.isPlaying());
		assertFalse(vibrator().isVibrating());
		// Stop stores an empty time, not null. TimeEditActivity treats that as no alarm.
		assertEquals("", TimeEditActivityTest.prefs().getString("alarmtime_str", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyAndScreenEndSilence() {
		DialogActivity activity = ring(5);
		activity.onBackPressed();
		assertFalse(player(activity).isPlaying());
		assertFalse(vibrator().isVibrating());

		// Ending the screen also lets the screen sleep and brings the lock screen back.
		ActivityController<DialogActivity> again =
				Robolectric.buildActivity(DialogActivity.class, activity.getIntent()).setup();
		// The first screen has finished, so a second one is built from the same Intent to follow
		// the lifecycle.
		DialogActivity screen = again.get();
		assertTrue(player(screen).isPlaying());
		// While the screen is shown it holds a wake lock and keeps the keyguard disabled. Pausing
		// releases the lock and resuming takes it again.
		assertTrue(screen.wakeLock.isHeld());
		assertFalse(shadowOf(screen.keyguardLock).isEnabled());
		again.pause();
		assertFalse(screen.wakeLock.isHeld());
		again.resume();
		assertTrue(screen.wakeLock.isHeld());
		// Destroying the screen stops sound and vibration, releases the lock and re-enables the
		// keyguard.
		again.pause().stop().destroy();
		assertFalse(player(screen).isPlaying());
		assertFalse(vibrator().isVibrating());
		assertFalse(screen.wakeLock.isHeld());
		assertTrue(shadowOf(screen.keyguardLock).isEnabled());
	}

	@Test
	public void vibratesOnlyAtZeroVolume() {
		DialogActivity activity = ring(0);
		// At volume 0 the player field is set but never started.
		assertFalse(player(activity).isPlaying());
		assertTrue(vibrator().isVibrating());

		activity.findViewById(R.id.cancelBtn).performClick();
		assertFalse(vibrator().isVibrating());
		assertTrue(activity.isFinishing());
	}
}
