// Stand-in for Google Analytics, which no registry here serves: logs each hit it is sent, with
// the screen name set last.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> fields = new TreeMap<String, String>(hit);
		if (mScreenName != null)
			fields.put("screenName", mScreenName);
		Log.i("Tracker", mTrackingId + " " + fields);
	}
}
