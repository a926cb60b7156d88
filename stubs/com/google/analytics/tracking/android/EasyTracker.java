/*
 * Stand-in for EasyTracker of Google Analytics v3, which no registry serves. Analytics is a
 * service that is not rebuilt here: this keeps one tracker and logs which screen started or
 * stopped, sending nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final String LOG_TAG = "EasyTracker";
	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(LOG_TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(LOG_TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
