/*
 * Gives list screens the same title and badge handling as ActivityBase by delegating to its static
 * helpers. The title id is stored and shown in onPostCreate, once the subclass has set its layout,
 * and a count of 0 or less shows no badge.
 */
package com.torrinix.p_connect.common;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * リスト画面の基底クラス
 */
public class ListActivityBase extends ListActivity {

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
		ActivityBase.showTitle(this, mTitleId);
	}

	/**
	 * お知らせボタンに未読数を表示（0は表示しない）
	 */
	public void setBadge(int badge) {
		ActivityBase.showBadge(this, badge);
	}
}
