/*
 * Shows a screen's custom title and the unread count on the news button (bottom_btn3). setTitleId
 * only stores the id, so it may run before the title layout exists; onPostCreate runs after the
 * subclass's onCreate has set the content, so R.id.title can be found then. ListActivityBase calls
 * the same static helpers, so both kinds of screen behave alike.
 */
package com.torrinix.p_connect.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.torrinix.p_connect.R;

/**
 * 画面の基底クラス
 */
public class ActivityBase extends Activity {

	// カスタムタイトルに表示する文字列ID
	private int mTitleId = 0;

	/**
	 * タイトル文字列の設定（カスタムタイトルの設定前に呼べる）
	 */
	public void setTitleId(int titleId) {
		mTitleId = titleId;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		showTitle(this, mTitleId);
	}

	/**
	 * お知らせボタンに未読数を表示（0は表示しない）
	 */
	public void setBadge(int badge) {
		showBadge(this, badge);
	}

	/**
	 * カスタムタイトルに文字列を表示
	 */
	static void showTitle(Activity activity, int titleId) {
		if (titleId != 0) {
			TextView titleText = (TextView) activity.findViewById(R.id.title);
			titleText.setText(titleId);
		}
	}

	/**
	 * お知らせボタンにバッジを表示
	 */
	static void showBadge(Activity activity, int badge) {
		// A count of 0 or less adds no view at all, so an old badge is not removed by passing 0.
		if (badge > 0) {
			BadgeView bv = new BadgeView(activity, activity.findViewById(R.id.bottom_btn3));
			bv.setText(String.valueOf(badge));
			bv.show();
		}
	}
}
