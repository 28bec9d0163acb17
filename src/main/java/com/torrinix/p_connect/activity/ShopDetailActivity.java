/*
 * Shows one clinic's postal code, address, phone number and location, all taken from the extras of
 * the launching Intent. The mail, phone and map buttons are hidden when their data is empty. When
 * visible, they hand off to external apps through mailto, tel and geo URIs. The bottom buttons and
 * the Back key replace this screen with another one.
 */
package com.torrinix.p_connect.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.ActivityBase;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.PreferencesAccess;

/**
 * 医院情報詳細画面
 */
public class ShopDetailActivity extends ActivityBase implements View.OnClickListener {

	/**
	 * Set once in onCreate from Intent extras and read by onClick when a button is pressed. Each
	 * one may be null if the extra was absent.
	 */
	private String mMail = null;
	private String mTel = null;
	private String mLat = null;
	private String mLon = null;

	@Override
	protected void onCreate(
		final Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);

		// カスタムタイトルを使う指定（setContentViewの前に行う必要がある）
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_shop_detail);

		// タイトル設定
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		final TextView titleText = (TextView) findViewById(R.id.title);
		final String title = PreferencesAccess.readStr(getApplicationContext(), "clinicname");
		titleText.setText(title);

		// The extra keys read below match the ones ShopListActivity puts when a list row is
		// tapped.
		final Intent intent = getIntent();

		// 郵便番号読み取りセット
		final TextView zipText = (TextView) findViewById(R.id.zip);
		final String zip = intent.getStringExtra("zip");
		zipText.setText(zip);

		// 住所読み取りセット
		final TextView addressText = (TextView) findViewById(R.id.address);
		final String address = intent.getStringExtra("address");
		addressText.setText(address);

		// 住所2読み取りセット
		final TextView address2Text = (TextView) findViewById(R.id.address2);
		final String address2 = intent.getStringExtra("address2");
		address2Text.setText(address2);

		// 電話番号読み取りセット
		final TextView telText = (TextView) findViewById(R.id.tel);
		mTel      = intent.getStringExtra("tel");
		mMail     = intent.getStringExtra("mail");
		mLat      = intent.getStringExtra("lat");
		mLon      = intent.getStringExtra("lon");

		final ImageButton mailBtn = (ImageButton) findViewById(R.id.mailBtn);
		// INVISIBLE keeps the button's layout space. With no listener attached and the button
		// hidden, the mail branch of onClick is not reached with an empty address.
		if (mMail == null || "".equals(mMail)) {
			mailBtn.setVisibility(View.INVISIBLE);
		} else {
			mailBtn.setOnClickListener(this);
		}

		final ImageButton telBtn = (ImageButton) findViewById(R.id.telBtn);
		// The phone text is filled only when a number exists; otherwise it keeps its layout value.
		if (mTel == null || "".equals(mTel)) {
			telBtn.setVisibility(View.INVISIBLE);
		} else {
			telText.setText(mTel);
			telBtn.setOnClickListener(this);
		}

		final ImageButton mapBtn = (ImageButton) findViewById(R.id.mapBtn);
		// The map needs both coordinates. If either one is null or empty, the button is hidden.
		if (mLat == null || "".equals(mLat) || mLon == null || "".equals(mLon)) {
			mapBtn.setVisibility(View.INVISIBLE);
		} else {
			mapBtn.setOnClickListener(this);
		}

		// ボタンを取得
		final ImageButton sinBtn = (ImageButton) findViewById(R.id.bottom_btn1);
		sinBtn.setOnClickListener(this);
		final ImageButton tenpoBtn = (ImageButton) findViewById(R.id.bottom_btn2);
		tenpoBtn.setOnClickListener(this);
		final ImageButton newsBtn = (ImageButton) findViewById(R.id.bottom_btn3);
		newsBtn.setOnClickListener(this);
		
		// GoogleAnalytics
		GAnalytics.sendTrackPageView("医院情報詳細画面");
	}

	/**
	 * クリック
	 */
	public void onClick(
		final View v
	) {
        // メール送信
        if (R.id.mailBtn == v.getId()) {
			final Intent intent_mail = new Intent();
			// ACTION_SENDTO with a mailto URI opens a mail composer addressed to the clinic.
			intent_mail.setAction(Intent.ACTION_SENDTO);
			intent_mail.setData(Uri.parse("mailto:" + mMail));
			startActivity(intent_mail);
        }
        // 電話発信
        else if (R.id.telBtn == v.getId()) {
			final Uri uri = Uri.parse("tel:" + mTel);
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			final Intent i = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(i);
        }
        // 地図表示
        else if (R.id.mapBtn == v.getId()) {
			// For example, lat "35.0" and lon "139.0" give "geo:35.0,139.0?q=35.0,139.0&z=16",
			// which centres and marks that point at zoom level 16.
			final String query = "geo:"+mLat+","+mLon+"?q="+mLat+","+mLon+"&z=16";
			final Intent intent_map = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
			startActivity(intent_map);
        }
        // バーコード決済画面へ移動
        else if (R.id.bottom_btn1 == v.getId()) {
            // Switching to another screen starts its target and then closes this one.
            final Intent intent = new Intent(this, BarcodeActivity.class);
            startActivity(intent);
            finish();
        }
        // 医院情報画面へ移動
        else if (R.id.bottom_btn2 == v.getId()) {
            // 処理なし
        }
        // お知らせ画面へ移動
        else if (R.id.bottom_btn3 == v.getId()) {
            final Intent intent = new Intent(this, NewsListActivity.class);
            startActivity(intent);
            finish();
        }
	}

	@Override
	public boolean onKeyDown(
		final int keyCode,
		final KeyEvent event
	) {
		boolean ret = false;
		// Back goes to a new clinic list instead of the previous stack entry, so that list fetches
		// its data again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final Intent intent = new Intent(this, ShopListActivity.class);
			startActivity(intent);
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		// Stays false after Back is handled here; any other key returns whatever the superclass
		// decides.
		return ret;
	}
}
