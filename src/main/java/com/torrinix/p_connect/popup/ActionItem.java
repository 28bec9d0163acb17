/*
 * One entry for QuickAction: its title, icon and click listener, which QuickAction.addActionItem
 * reads directly. Fields left unset stay null.
 */
package com.torrinix.p_connect.popup;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * QuickActionの項目（アイコン、タイトル、押下時の処理）
 */
public class ActionItem {

	String title;
	Drawable icon;
	View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

}
