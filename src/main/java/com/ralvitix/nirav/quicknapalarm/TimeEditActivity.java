/*
 * Lets the user start a nap alarm of up to 12 hours and then shows a live countdown to it. One
 * string in shared preferences holds the state that both screens read: the wall-clock alarm time
 * in the GlobalInterface date pattern. onCreate picks the input screen or the countdown screen
 * from it, the countdown recomputes hours, minutes and seconds from it every second, and
 * cancelling or reaching zero blanks it. Starting writes that string and schedules DialogActivity
 * through AlarmManager, and cancelling removes the same pending intent. A single button starts or
 * cancels depending on currentState.
 */
package com.ralvitix.nirav.quicknapalarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat")
public class TimeEditActivity extends Activity {

	private EditText short_time_hourVal_et, short_time_minVal_et;
	private TextView long_time_hourVal_tv, long_time_minVal_tv,
			long_time_secVal_tv;
	public static final String LOG_TAG = "TimeEditActivity";

	private TextView upper_text;
	private Button startBtn;
	private Typeface Roboto_light, Roboto_thin, Roboto_medium, Roboto_regular,
			Roboto_bold, RobotoCondensed_bold;

	private LinearLayout shortTimeLayout, longTimeLayout;
	private LinearLayout timeLayout;
	/**
	 * NEW_ALARM shows the editable hour and minute fields with a start button; REPEAT_ALARM shows
	 * the read-only countdown, and the same button cancels.
	 */
	private enum STATE_TYPES {NEW_ALARM, REPEAT_ALARM};
	private STATE_TYPES currentState;
	/**
	 * Last values parsed from the input fields by onClickStart.
	 */
	private int hourValue, minValue;
	private SimpleDateFormat myFormat;

	private static final long ONE_SECOND = 1000;
	private static final long ONE_MINUTE = 60 * ONE_SECOND;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;

	private static final String HOUR = "Hours";
	private static final String MINUTES = "Minutes";
	private static final String SECONDS = "Seconds";

	private AlarmManager alarmManager;
	private Intent alarmIntent;
	private String PREFS_ALARMTIME_STR = "alarmtime_str";
	
	private Handler countdownHandler;
	/**
	 * Each run may repost itself from updateTimeForRepeat, giving a one-second tick that continues
	 * until a removeCallbacks call or a branch that does not repost.
	 */
	private Runnable countdownRunnable = new Runnable() {
		
		@Override
		public void run() {
			updateTimeForRepeat();
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main1);

		Roboto_light = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		Roboto_thin = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Thin.ttf");
		Roboto_medium = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Medium.ttf");
		Roboto_regular = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");
		Roboto_bold = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Bold.ttf");

		RobotoCondensed_bold = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed-Bold.ttf");

		

		

		timeLayout = (LinearLayout) findViewById(R.id.time_layout);

		shortTimeLayout = (LinearLayout) findViewById(R.id.time_layout_short);
		longTimeLayout = (LinearLayout) findViewById(R.id.time_layout_long);

		short_time_hourVal_et = (EditText) findViewById(R.id.short_time_hour_value_et);
		short_time_minVal_et = (EditText) findViewById(R.id.short_time_min_value_et);

		long_time_hourVal_tv = (TextView) findViewById(R.id.long_time_hour_value_tv);
		long_time_minVal_tv = (TextView) findViewById(R.id.long_time_min_value_tv);
		long_time_secVal_tv = (TextView) findViewById(R.id.long_time_sec_value_tv);

		((TextView) findViewById(R.id.short_time_hourCaption))
				.setTypeface(Roboto_light);
		((TextView) findViewById(R.id.short_time_minCaption))
				.setTypeface(Roboto_light);

		((TextView) findViewById(R.id.long_time_hourCaption))
				.setTypeface(Roboto_light);
		((TextView) findViewById(R.id.long_time_minCaption))
				.setTypeface(Roboto_light);
		((TextView) findViewById(R.id.long_time_secCaption))
				.setTypeface(Roboto_light);

		upper_text = (TextView) findViewById(R.id.top_text);
		startBtn = (Button) findViewById(R.id.start_btn);

		upper_text.setTypeface(Roboto_light);
		short_time_hourVal_et.setTypeface(Roboto_thin);
		short_time_minVal_et.setTypeface(Roboto_thin);
		long_time_hourVal_tv.setTypeface(Roboto_thin);
		long_time_minVal_tv.setTypeface(Roboto_thin);
		long_time_secVal_tv.setTypeface(Roboto_thin);
		startBtn.setTypeface(Roboto_light);
		// The same pattern writes and parses the stored time, with second resolution. A string
		// that does not parse is treated as no pending alarm.
		myFormat = new SimpleDateFormat(GlobalInterface.DATE_FORMAT);

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Also used by onClickCancel; a pending intent built from an equal intent and the same
		// request code matches the scheduled one, since intent equality ignores extras.
		alarmIntent = new Intent(TimeEditActivity.this, DialogActivity.class);

		
		
		
		// Created on the main thread, so the countdown runnable runs there and may touch views.
		countdownHandler = new Handler();

		// A stored time that is empty or already in the past starts the input screen; only a
		// future time resumes the countdown.
		if (checkIfAlarmExists()) {
			currentState = STATE_TYPES.REPEAT_ALARM;
			customizeScreenForRepeat();			
		} else {
			currentState = STATE_TYPES.NEW_ALARM;
			customizeScreenForNewAlarm();
		}

		startBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentState == STATE_TYPES.NEW_ALARM) {
					onClickStart();
				} else {
					onClickCancel();
				}

			}
		});

	}

	/**
	 * Resets both fields to "00" each time, so returning from a countdown never keeps the previous
	 * entry.
	 */
	private void customizeScreenForNewAlarm() {

		longTimeLayout.setVisibility(View.GONE);
		shortTimeLayout.setVisibility(View.VISIBLE);
		upper_text.setText(getResources().getString(
				R.string.TimeEditActivity_uppertext_newalarmstate));
		upper_text.setPadding(0, 0, 0, 0);
		upper_text.setTextSize(21f);
		startBtn.setText(getResources().getString(
				R.string.TimeEditActivity_btnText_newalarmstate));
		short_time_hourVal_et.setText("00");
		short_time_minVal_et.setText("00");

		short_time_hourVal_et.setEnabled(true);
		short_time_minVal_et.setEnabled(true);

		short_time_hourVal_et.requestFocus();
	}

	private void customizeScreenForRepeat() {

		shortTimeLayout.setVisibility(View.GONE);
		longTimeLayout.setVisibility(View.VISIBLE);
		upper_text.setPadding(0, 0, 0, 10);
		upper_text.setTextSize(19f);
		upper_text.setText(getResources().getString(
				R.string.TimeEditActivity_uppertext_repeatalarmstate));
		startBtn.setText(getResources().getString(
				R.string.TimeEditActivity_btnText_repeatalarmstate));

		// Starts the tick; the first refresh of the digits comes one second later.
		countdownHandler.postDelayed(countdownRunnable, 1*ONE_SECOND);
	}
	
	private void updateTimeForRepeat(){
		
		
		if (getAlarmTimeFromPrefs()!=null) 
		{
			int hourMinSecArray[] = getAlarmTimeFromPrefs();
			int hoursLeft = hourMinSecArray[0];
			int minsLeft = hourMinSecArray[1];
			int secsLeft = hourMinSecArray[2];
			
			
			// Pads single digits to two places, e.g. 5 becomes "05" and 12 stays "12".
			if (hoursLeft<10) 
			{
				long_time_hourVal_tv.setText("0" +String.valueOf(hoursLeft));
			}
			else
			{
				long_time_hourVal_tv.setText(String.valueOf(hoursLeft));
			}
			
			if (minsLeft<10) 
			{
				long_time_minVal_tv.setText("0" +String.valueOf(minsLeft));
			}
			else
			{
				long_time_minVal_tv.setText(String.valueOf(minsLeft));
			}
			
			if (secsLeft<10) 
			{
				long_time_secVal_tv.setText("0" +String.valueOf(secsLeft));
			}
			else
			{
				long_time_secVal_tv.setText(String.valueOf(secsLeft));
			}
			
			// The countdown fields are display-only.
			long_time_hourVal_tv.setEnabled(false);
			long_time_minVal_tv.setEnabled(false);
			long_time_secVal_tv.setEnabled(false);
			
			// Reaching or passing 0:00:00 (e.g. while the device slept) clears the stored time,
			// switches to the new-alarm screen and stops reposting.
			if (hoursLeft<=0 && minsLeft<=0 && secsLeft<=0) 
			{
				// Stops the tick before switching screens, so no further update runs against the
				// input screen.
				countdownHandler.removeCallbacks(countdownRunnable);
				//if time has reached zero then change screen to new alarm state, state will be persisted
				SharedPreferences prefs = getSharedPreferences("com.example.alarmapp", Context.MODE_PRIVATE);
	    		Editor editor = prefs.edit();
	    		editor.putString(PREFS_ALARMTIME_STR, "");	// clear the alarm time from preferences
	    		editor.commit();
				
				
				currentState = STATE_TYPES.NEW_ALARM;
				customizeScreenForNewAlarm();
			}
			else
			{
				// Schedules the next tick one second ahead; each tick recomputes the remaining
				// time from the stored string rather than counting down, so delays do not
				// accumulate.
				countdownHandler.postDelayed(countdownRunnable, 1*ONE_SECOND);	
			}
			
		} 
		else
		{
			// Stored value unparsable, e.g. already cleared by the alarm screen: shows zeros,
			// switches to the new-alarm screen and posts no further tick.
			long_time_hourVal_tv.setText("00");
			long_time_minVal_tv.setText("00");
			long_time_secVal_tv.setText("00");
			currentState = STATE_TYPES.NEW_ALARM;
			customizeScreenForNewAlarm();
			
		}
		
	}

	/**
	 * True only when a stored string exists and parses to a time that is not earlier than now.
	 */
	private boolean checkIfAlarmExists() {
		// check if alarm date exists or not (will be null or empty if does not
		// exists)
		if (!isAlarmDateNullOrEmpty() && !hasAlarmDateAlreadyPassed()) {
			return true;
		}
		return false;
	}

	/** Returns true if the date saved in preferences, has already passed
	 */
	boolean hasAlarmDateAlreadyPassed() {
		
		// Starts as true so an unparsable stored string counts as passed.
		boolean datePassed = true;
		try {
			SharedPreferences prefs = getSharedPreferences("com.example.alarmapp",
					Context.MODE_PRIVATE);

			String alarmDate_str = prefs.getString(PREFS_ALARMTIME_STR, "");
			
			Date date_alarm = myFormat.parse(alarmDate_str);
			Calendar cal_now = Calendar.getInstance();
			Date new_now_date = cal_now.getTime();
			
			// A time exactly equal to now is not after it and so counts as not passed.
			if(new_now_date.after(date_alarm))
			{
				datePassed = true;
			}
			else
			{
				datePassed = false;
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return datePassed;
	}

	/**
	 * Returns true if the alarm date saved in preferences is null or empty,
	 * false otherwise
	 */
	boolean isAlarmDateNullOrEmpty() {
		SharedPreferences prefs = getSharedPreferences("com.example.alarmapp",
				Context.MODE_PRIVATE);
		String alarmDate_str = prefs.getString(PREFS_ALARMTIME_STR, "");

		return alarmDate_str == null || alarmDate_str.isEmpty() ? true : false;
	}

	/**
	 * Stores the wall-clock target for the countdown first, then schedules on elapsed realtime,
	 * which includes sleep and ignores wall-clock changes. For example, 1 hour 30 minutes fires
	 * 5,400,000 ms after now.
	 */
	private void setAlarm(int hourValue, int minValue) {

		saveAlarmTimeInPrefs(hourValue, minValue);

		// Read by DialogActivity in onCreate.
		alarmIntent.putExtra("request_code", GlobalInterface.ALARM_REQUEST_CODE);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending intent. Setting
		// an alarm with that same pending intent replaces any earlier one rather than adding a
		// second.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				TimeEditActivity.this, GlobalInterface.ALARM_REQUEST_CODE,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.set(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + (hourValue * ONE_HOUR)
						+ (minValue * ONE_MINUTE), pendingIntent);

	}

	/**
	 * Adds the total minutes to the current time, e.g. 1 and 30 adds 90 minutes. The pattern keeps
	 * seconds but drops milliseconds.
	 */
	public void saveAlarmTimeInPrefs(int hourValue, int minValue) {
		Calendar cal_alarm = Calendar.getInstance();
		cal_alarm.add(Calendar.MINUTE, (hourValue * 60 + minValue));
		Date alarm_date = cal_alarm.getTime();
		String alarmDate_str = myFormat.format(alarm_date);

		SharedPreferences prefs = getSharedPreferences("com.example.alarmapp",
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(PREFS_ALARMTIME_STR, alarmDate_str);
		editor.commit();

	}

	/**
	 * Returns hours, minutes and seconds from now until the stored time, or null when the string
	 * cannot be parsed, including when it is blank.
	 */
	public int[] getAlarmTimeFromPrefs() {

		int[] hourMinSecsArray = new int[3];
		
		try {
			SharedPreferences prefs = getSharedPreferences("com.example.alarmapp",
					Context.MODE_PRIVATE);

			String alarmDate_str = prefs.getString(PREFS_ALARMTIME_STR, "");
			Date date_alarm = myFormat.parse(alarmDate_str);
			Calendar cal_now = Calendar.getInstance();
			Date new_now_date = cal_now.getTime();

			long diffinms = date_alarm.getTime() - new_now_date.getTime();
			long diffinSecs = TimeUnit.MILLISECONDS.toSeconds(diffinms);

			// Example: a stored time 3,725,000 ms ahead gives 3725 s, so 5 s, 62 total minutes, 1
			// hour and 2 minutes. A time in the past gives values of zero or below, which
			// updateTimeForRepeat treats as finished.
			int totalSecs = (int)diffinSecs;
			int finalSecs = totalSecs % 60;
			int totalMins = totalSecs / 60;
			int finalHours = totalMins / 60;			
			int finalMins = totalMins % 60;
			
			hourMinSecsArray[0] = finalHours;
			hourMinSecsArray[1] = finalMins;
			hourMinSecsArray[2] = finalSecs;
			
		} catch (ParseException e) {
			hourMinSecsArray = null;
			e.printStackTrace();
		}
		
		return hourMinSecsArray;
	}

	

	private void onClickStart() {

		// Either field left empty shows a toast and changes nothing.
		if (short_time_hourVal_et.getText().toString() == null
				|| short_time_hourVal_et.getText().toString().isEmpty()
				|| short_time_minVal_et.getText().toString() == null
				|| short_time_minVal_et.getText().toString().isEmpty()) {
			// handle input error
			Toast.makeText(TimeEditActivity.this,
					"Enter valid value for hours and Minutes",
					Toast.LENGTH_SHORT).show();

		} else {
			try {

				hourValue = Integer.parseInt(short_time_hourVal_et.getText()
						.toString());
				minValue = Integer.parseInt(short_time_minVal_et.getText()
						.toString());

				// Accepts 0 to 12 hours and 0 to 60 minutes inclusive; anything outside shows the
				// same toast.
				if (hourValue < 0 || hourValue > 12 || minValue < 0
						|| minValue > 60) {
					// Handle input error
					Toast.makeText(TimeEditActivity.this,
							"Enter valid value for hours and Minutes",
							Toast.LENGTH_SHORT).show();

				} else {
					// sets the alarm
					if (hourValue != 0 || minValue != 0) {
						// Reached only when at least one value is non-zero; 0 hours and 0 minutes
						// fall to the else toast below.
						setAlarm(hourValue, minValue);

						// For example, 1 and 5 give "Quick Nap alarm set to go off in 1 Hour and 5
						// Mins ", and 0 and 1 give "... in 1 Min ".
						StringBuilder alarmSetToast_sb = new StringBuilder(
								"Quick Nap alarm set to go off in ");
						if (hourValue > 0) {
							alarmSetToast_sb
									.append(hourValue
											+ (hourValue == 1 ? " Hour " : " Hours "));
						}
						if (minValue > 0) {
							alarmSetToast_sb.append((hourValue == 0 ? ""
									: "and ")
									+ minValue
									+ (minValue == 1 ? " Min " : " Mins "));
						}

						// outputs message to user
						Toast.makeText(TimeEditActivity.this,
								alarmSetToast_sb.toString(), Toast.LENGTH_SHORT)
								.show();

						// Switching state makes the same button cancel from now on and starts the
						// countdown tick.
						currentState = STATE_TYPES.REPEAT_ALARM;
						customizeScreenForRepeat();

					} else {
						Toast.makeText(TimeEditActivity.this,
								"Enter valid value for hours and Minutes",
								Toast.LENGTH_SHORT).show();
					}

				}

			} catch (NumberFormatException nfe) {
				// Covers input that Integer.parseInt rejects, such as "1.5" or a number too large
				// for an int.
				Toast.makeText(TimeEditActivity.this,
						"Enter Valid Numbers", Toast.LENGTH_SHORT).show();
				
			} catch (Exception e) {
				Toast.makeText(TimeEditActivity.this,
						"Enter Valid Numbers", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Rebuilds a matching pending intent so AlarmManager drops the scheduled alarm, even if this
	 * instance never scheduled it itself.
	 */
	private void onClickCancel() {
		// cancel the alarm
		PendingIntent pendingIntent = PendingIntent.getActivity(
				TimeEditActivity.this, GlobalInterface.ALARM_REQUEST_CODE,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		countdownHandler.removeCallbacks(countdownRunnable);

		
		// Blanking the stored time makes a later onCreate choose the input screen.
		SharedPreferences prefs = getSharedPreferences("com.example.alarmapp",
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(PREFS_ALARMTIME_STR, "");	// clear the alarm time from preferences
		editor.commit();
		
		currentState = STATE_TYPES.NEW_ALARM;
		customizeScreenForNewAlarm();

		Toast.makeText(getApplicationContext(),
				"Your Quick Nap Alarm has been cancelled",
				Toast.LENGTH_LONG).show();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session tracking, paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	/**
	 * Removes any pending tick so the runnable does not run against a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		// cancel handler
		if (countdownHandler!=null) {
			countdownHandler.removeCallbacks(countdownRunnable);  		
		}
		super.onDestroy();
	}

	

}
