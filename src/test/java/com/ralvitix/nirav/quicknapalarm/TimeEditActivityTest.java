/*
 * Robolectric tests of the nap-entry screen, plus helpers that DialogActivityTest reuses. launch()
 * starts the app through its launcher intent, press() types hours and minutes and clicks Start,
 * and alarms() and prefs() read back the scheduled alarms and the "alarmtime_str" preference the
 * activity writes. That stored time picks the layout: the short entry layout with "Start Nap" when
 * it is empty or past, and the long countdown layout with "Cancel Alarm" when it lies ahead.
 * Countdown tests idle the main looper one second to run a tick, which redraws the remaining time
 * or clears the preference once the time has run out.
 */
package com.ralvitix.nirav.quicknapalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeEditActivityTest {

	/**
	 * Must match the app's toast text exactly, or every range-error case fails.
	 */
	private static final String INVALID = "Enter valid value for hours and Minutes";

	/** Starts the app as Android does: the launcher intent that the manifest declares. */
	static TimeEditActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails here at once if the launcher intent resolves to another activity.
		assertEquals(TimeEditActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(TimeEditActivity.class, launcher).setup().get();
	}

	/**
	 * In the countdown layout the same button cancels, and cancelsAlarm relies on that.
	 */
	static void press(TimeEditActivity activity, String hours, String minutes) {
		((TextView) activity.findViewById(R.id.short_time_hour_value_et)).setText(hours);
		((TextView) activity.findViewById(R.id.short_time_min_value_et)).setText(minutes);
		activity.findViewById(R.id.start_btn).performClick();
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
				.getScheduledAlarms();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.example.alarmapp", Context.MODE_PRIVATE);
	}

	/**
	 * Writes the time in the app's own DATE_FORMAT, so it parses back as the app expects. Any
	 * precision the format lacks is dropped.
	 */
	static void storeAlarmTime(long millis) {
		prefs().edit().putString("alarmtime_str",
				new SimpleDateFormat(GlobalInterface.DATE_FORMAT).format(new Date(millis))).commit();
	}

	private static String text(TimeEditActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertNewAlarmState(TimeEditActivity activity) {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_layout_short).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.time_layout_long).getVisibility());
		assertEquals("Start Nap", text(activity, R.id.start_btn));
	}

	private static void assertCountdownState(TimeEditActivity activity) {
		assertEquals(View.GONE, activity.findViewById(R.id.time_layout_short).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_layout_long).getVisibility());
		assertEquals("Cancel Alarm", text(activity, R.id.start_btn));
	}

	@Test
	public void setsNapAlarm() throws Exception {
		TimeEditActivity activity = launch();
		assertNewAlarmState(activity);

		long now = System.currentTimeMillis();
		press(activity, "1", "30");

		assertEquals("Quick Nap alarm set to go off in 1 Hour and 30 Mins ",
				ShadowToast.getTextOfLatestToast());
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// 1 h 30 min is 90 × 60,000 = 5,400,000 ms. Robolectric's elapsed clock does not move
		// during the click, so the trigger time matches exactly.
		assertEquals(SystemClock.elapsedRealtime() + 5_400_000L, alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(DialogActivity.class.getName(), fired.getComponent().getClassName());
		// The request code travels to the alarm screen as an Intent extra.
		assertEquals(12345, fired.getIntExtra("request_code", 0));

		Date stored = new SimpleDateFormat(GlobalInterface.DATE_FORMAT)
				.parse(prefs().getString("alarmtime_str", ""));
		// The stored value uses the wall clock and the app's format, so 2000 ms of slack covers
		// lost precision and the time the click took.
		assertEquals(now + 5_400_000L, stored.getTime(), 2000);
		assertCountdownState(activity);
	}

	@Test
	public void rejectsInputMistakes() {
		TimeEditActivity activity = launch();
		// Covers empty hours, 13 hours, 61 minutes, a zero-length nap and non-numeric minutes. All
		// but the last share the range message.
		String[][] cases = {
				{"", "30", INVALID},
				{"13", "0", INVALID},
				{"0", "61", INVALID},
				{"0", "0", INVALID},
				{"1", "a", "Enter Valid Numbers"},
		};
		for (String[] mistake : cases) {
			press(activity, mistake[0], mistake[1]);
			// Prefixing the inputs names the failing case in the assertion message.
			assertEquals(mistake[0] + "/" + mistake[1], mistake[2], ShadowToast.getTextOfLatestToast());
			assertTrue(alarms().isEmpty());
			// The default is "", so a key that was never written also passes.
			assertEquals("", prefs().getString("alarmtime_str", ""));
			assertNewAlarmState(activity);
		}
	}

	@Test
	public void countsDownFromStoredTime() {
		// 2 h 5 min 30 s ahead. After one tick about 2:05:29 remains, so hours read "02" and
		// minutes "05". Seconds shift with precision and elapsed time, so only two digits are
		// checked.
		storeAlarmTime(System.currentTimeMillis() + 2 * 3_600_000L + 5 * 60_000L + 30_000L);
		TimeEditActivity activity = launch();
		assertCountdownState(activity);

		// Moves Robolectric's clock one second and runs the tasks now due, which is one countdown
		// tick.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("02", text(activity, R.id.long_time_hour_value_tv));
		assertEquals("05", text(activity, R.id.long_time_min_value_tv));
		assertTrue(text(activity, R.id.long_time_sec_value_tv).matches("\\d\\d"));
	}

	@Test
	public void reopensFromStoredTime() throws Exception {
		// A time already past counts as no alarm.
		storeAlarmTime(System.currentTimeMillis() - 60_000L);
		// One minute past, so launch opens the entry layout directly.
		assertNewAlarmState(launch());

		// A countdown that reaches 00:00:00 clears the stored time and returns to the new-alarm
		// state. The stored time has whole seconds: start just after a second begins, so the tick
		// comes within it.
		storeAlarmTime(System.currentTimeMillis() + 3_600_000L);
		TimeEditActivity activity = launch();
		assertCountdownState(activity);
		// For example, at x.300 s this sleeps 700 ms to the next whole second. The stored time
		// then equals now, and the tick sees zero remaining.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		storeAlarmTime(System.currentTimeMillis());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("", prefs().getString("alarmtime_str", null));
		assertNewAlarmState(activity);

		// A stored time that the alarm screen's Stop cleared, or that passed while the device
		// slept, returns to the new-alarm state at the next tick as well.
		storeAlarmTime(System.currentTimeMillis() + 3_600_000L);
		activity = launch();
		// An empty value is what the alarm screen's Stop writes.
		prefs().edit().putString("alarmtime_str", "").commit();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNewAlarmState(activity);

		storeAlarmTime(System.currentTimeMillis() + 3_600_000L);
		activity = launch();
		// Five seconds past, as if the end passed while the device slept. The tick must also clear
		// the preference.
		storeAlarmTime(System.currentTimeMillis() - 5_000L);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("", prefs().getString("alarmtime_str", null));
		assertNewAlarmState(activity);
	}

	@Test
	public void cancelsAlarm() {
		TimeEditActivity activity = launch();
		press(activity, "0", "20");
		assertEquals(1, alarms().size());

		activity.findViewById(R.id.start_btn).performClick();

		assertTrue(alarms().isEmpty());
		assertEquals("", prefs().getString("alarmtime_str", null));
		assertEquals("Your Quick Nap Alarm has been cancelled", ShadowToast.getTextOfLatestToast());
		assertNewAlarmState(activity);

		// The countdown's next tick leaves a new nap being entered alone.
		((TextView) activity.findViewById(R.id.short_time_min_value_et)).setText("45");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("45", text(activity, R.id.short_time_min_value_et));
	}
}
