/*
 * Shows ActionItem rows in a PopupWindow that drops down under an anchor view. The constructor
 * makes an empty vertical LinearLayout the window's content, and addActionItem appends one
 * TextView row per item, so items should be added before show. A tap on a row runs only that
 * item's listener; nothing here closes the popup then, so the listener must call dismiss if it
 * should close.
 */
package com.torrinix.p_connect.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * アンカーの下に項目を並べて表示するポップアップ
 */
public class QuickAction {

	// setAnimStyleの値ごとのアニメーション（0はなし）
	private static final int[] ANIM_STYLES = {
		0,
		android.R.style.Animation_Toast,
		android.R.style.Animation_Translucent,
		android.R.style.Animation_InputMethod,
		android.R.style.Animation_Activity,
		android.R.style.Animation_Dialog,
	};

	private final View mAnchor;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mTrack = new LinearLayout(anchor.getContext());
		mTrack.setOrientation(LinearLayout.VERTICAL);
		// Focusable, with a background and outside touch on, so a tap outside the popup closes it.
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOutsideTouchable(true);
	}

	/**
	 * 項目の追加
	 */
	public void addActionItem(ActionItem item) {
		Context context = mAnchor.getContext();
		// 12 dp in pixels: at density 2.0 this is 24 px on three sides and 48 px on the right.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		TextView row = new TextView(context);
		row.setText(item.title);
		row.setTextColor(Color.BLACK);
		row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		row.setCompoundDrawablePadding(padding);
		row.setPadding(padding, padding, padding * 2, padding);
		row.setOnClickListener(item.listener);
		mTrack.addView(row);
	}

	/**
	 * 表示アニメーションの指定
	 */
	public void setAnimStyle(int animStyle) {
		// animStyle indexes ANIM_STYLES, so only 0 to 5 are valid; any other value throws
		// ArrayIndexOutOfBoundsException.
		mWindow.setAnimationStyle(ANIM_STYLES[animStyle]);
	}

	public void show() {
		mWindow.showAsDropDown(mAnchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
