/*
 * Stand-in for the analytics library (not served by any registry): each page view it is handed
 * is written to the log under the tag "Analytics" instead of being sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class Tracker {

	private final String app;

	public Tracker(Context context) {
		app = context.getPackageName();
	}

	public void sendView(String screenName) {
		Log.i("Analytics", app + " page view: " + screenName);
	}
}
