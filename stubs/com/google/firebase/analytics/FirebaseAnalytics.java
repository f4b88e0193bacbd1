// Stand-in for Firebase Analytics, which no registry here serves: logs each event it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

	private static FirebaseAnalytics sInstance;

	public static class Event {
		public static final String APP_OPEN = "app_open";
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new FirebaseAnalytics();
		return sInstance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", name + (params != null ? " " + params : ""));
	}
}
