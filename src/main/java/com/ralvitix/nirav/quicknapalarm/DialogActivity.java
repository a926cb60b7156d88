/*
 * Full-screen alarm screen, started by the pending intent that TimeEditActivity schedules.
 * onCreate wakes the screen with a wake lock, lifts the keyguard, and starts a looping alarm sound
 * and a repeating vibration. It then waits for the cancel button. The button stops sound and
 * vibration, blanks the stored alarm time in the preferences file shared with TimeEditActivity,
 * and finishes. onDestroy then releases the player and re-enables the keyguard, while onResume and
 * onPause re-acquire and release the wake lock around visibility.
 */
package com.ralvitix.nirav.quicknapalarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

public class DialogActivity extends Activity {
	Button cancelAlarmBtn;
	private AlarmManager alarmManager;
	private MediaPlayer mMediaPlayer;
	int requestCode;
	private Intent alarmIntent;
	private PendingIntent pendingIntent;
	private Vibrator vibrator;

	
	KeyguardManager keyguardManager;
	KeyguardLock keyguardLock;
	PowerManager powerManager;
	WakeLock wakeLock;
	
	/**
	 * Must match the key TimeEditActivity uses, or clearing here would not reset that screen's
	 * countdown.
	 */
	private String PREFS_ALARMTIME_STR = "alarmtime_str";
	private static final long ONE_SECOND = 1000;
	private static final long ONE_MINUTE = 60 * ONE_SECOND;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView further down, which adds the
		// content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("INFO");
		// Full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time;
		// ON_AFTER_RELEASE keeps it lit briefly after release.
		int levelAndFlags = PowerManager.FULL_WAKE_LOCK |
			    PowerManager.ACQUIRE_CAUSES_WAKEUP |
			    PowerManager.ON_AFTER_RELEASE;
		
		wakeLock = powerManager.newWakeLock(levelAndFlags, "INFO");
		// Acquired here and again in onResume; one release in onPause must free it.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		// Hides a non-secure lock screen so the alarm is visible at once; undone in onDestroy.
		keyguardLock.disableKeyguard();
		setContentView(R.layout.dialog_layout);
		
		
		cancelAlarmBtn = (Button) findViewById(R.id.cancelBtn);
		// The launching intent must carry extras; TimeEditActivity puts request_code into them
		// when scheduling.
		requestCode = getIntent().getExtras().getInt("request_code");
		
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmIntent = new Intent(DialogActivity.this, DialogActivity.class);
		
		pendingIntent = PendingIntent.getActivity(DialogActivity.this, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
		playSound();
		

		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Starts at once, vibrates 500 ms, pauses 1500 ms; repeat index 0 loops the whole pattern
        // until cancel() is called.
        long[] pattern = {0, 500, 1500};
        vibrator.vibrate(pattern, 0);
		
		cancelAlarmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the alarm volume was zero the player was never prepared or started, so
				// stop() is called only on a playing player.
				if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
               
                }
                vibrator.cancel();
                
                
                // With the stored string blank, TimeEditActivity fails to parse it and falls back
                // to its new-alarm screen.
                SharedPreferences prefs = getSharedPreferences("com.example.alarmapp", Context.MODE_PRIVATE);
        		Editor editor = prefs.edit();
        		editor.putString(PREFS_ALARMTIME_STR, "");	// clear the alarm time from preferences
        		editor.commit();                
                // Finishing leads to onDestroy, which releases the player and restores the
                // keyguard.
                finish();
			}
		});
	}

	@Override
	   public void onBackPressed() {
	       // Unlike the button, back leaves the stored time in place; TimeEditActivity later sees
	       // it as already passed and shows the new-alarm screen anyway.
	       super.onBackPressed();
	       if (mMediaPlayer.isPlaying()) {
               mMediaPlayer.stop();
          
           }
           vibrator.cancel();
          
	   }

	@Override
	protected void onDestroy() {

		// Stops sound and vibration and restores the lock screen however the screen ends, not only
		// through the button or back key.
		if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
       
        }
        mMediaPlayer.release();
        vibrator.cancel();
        keyguardLock.reenableKeyguard();
        super.onDestroy();
	}



	/**
	 * Falls back from the alarm sound to the notification sound, then to the ringtone, taking the
	 * first default URI that is not null.
	 */
	private void playSound() {
		Uri alarmSoundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (alarmSoundUri == null) {
			alarmSoundUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			if (alarmSoundUri == null) {
				alarmSoundUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, alarmSoundUri);
			final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

			// A muted alarm stream leaves the player unprepared and silent, so only the vibration
			// signals the alarm.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released whenever the screen leaves the foreground so the screen can turn off; onResume
		// takes it again.
		wakeLock.release();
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
}
