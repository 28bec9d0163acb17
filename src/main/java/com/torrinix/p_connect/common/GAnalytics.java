/*
 * Keeps one shared analytics Tracker for the app and reports screen views through it. create
 * builds it on the first call only, and views sent before create are dropped without error.
 */
package com.torrinix.p_connect.common;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * アクセス解析
 */
public class GAnalytics {

	private static Tracker sTracker;

	/**
	 * トラッカーの生成（起動時に一度）
	 */
	public static void create(Context context) {
		if (sTracker == null) {
			sTracker = new Tracker(context);
		}
	}

	/**
	 * 画面表示の送信
	 */
	public static void sendTrackPageView(String pageName) {
		if (sTracker != null) {
			sTracker.sendView(pageName);
		}
	}
}
