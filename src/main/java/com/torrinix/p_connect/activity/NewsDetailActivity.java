/*
 * Shows one news item for the saved clinic: its title, date and comment come from intent extras,
 * and the title bar shows the clinic name from preferences. An optional link button opens
 * "link_url" in a browser. The footer buttons move to the barcode or shop-list screen and close
 * this one. The back key opens the news list instead of doing the default back action.
 */
package com.torrinix.p_connect.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.ActivityBase;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.PreferencesAccess;

public class NewsDetailActivity extends ActivityBase implements View.OnClickListener {

	//アクセス先URL
	private String mLinkUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//タイトルバーのカスタマイズ
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_news_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		//保存済みのクリニック名を取得
		TextView titleText = (TextView) findViewById(R.id.title);
		// The title bar text comes from preferences, not from the intent, so it names the
		// currently saved clinic.
		String clinicName = PreferencesAccess.readStr(this
				.getApplicationContext(), "clinicname");
		titleText.setText(clinicName);

		//呼び元画面から選択したクリニックのお知らせ情報を取得
		Intent intent = getIntent();

		TextView newsTitleText = (TextView) findViewById(R.id.news_title);
		String titleStr = intent.getStringExtra("title");
		newsTitleText.setText(titleStr);

		TextView dateText = (TextView) findViewById(R.id.news_date);
		String date = intent.getStringExtra("news_date");
		dateText.setText(date);

		TextView commentText = (TextView) findViewById(R.id.comment);
		String comment = intent.getStringExtra("comment");
		commentText.setText(comment);

		Button webBtn = (Button) findViewById(R.id.webBtn);
		//リンクURLは指定がないボタン非表示
		mLinkUrl = intent.getStringExtra("link_url");
		// With no URL, the button is made invisible and gets no listener, so the webBtn branch in
		// onClick only runs when mLinkUrl is non-empty. INVISIBLE keeps the button's space in the
		// layout.
		if (mLinkUrl == null || "".equals(mLinkUrl)) {
			webBtn.setVisibility(View.INVISIBLE);
		} else {
			String webBtnStr = intent.getStringExtra("link_title");
			// "link_title" is optional; when it is null or empty, the button keeps the text from
			// its layout.
			if (!(webBtnStr == null || "".equals(webBtnStr))) {
				webBtn.setText(webBtnStr);
			}
			webBtn.setOnClickListener(this);
		}

		//フッター部の各ボタン
		ImageButton sinBtn = (ImageButton) findViewById(R.id.bottom_btn1);
		sinBtn.setOnClickListener(this);
		ImageButton tenpoBtn = (ImageButton) findViewById(R.id.bottom_btn2);
		tenpoBtn.setOnClickListener(this);
		ImageButton newsBtn = (ImageButton) findViewById(R.id.bottom_btn3);
		newsBtn.setOnClickListener(this);

		//Google Analyticsのトラッキング送信
		GAnalytics.sendTrackPageView("お知らせ詳細画面");

	}

	public void onClick(View v) {

		if (R.id.webBtn == v.getId()) {
			//リンク先をブラウザで表示する
			Uri uri = Uri.parse(mLinkUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		} else if (R.id.bottom_btn1 == v.getId()) {
			Intent intent = new Intent(this, BarcodeActivity.class);
			startActivity(intent);
			// Closing this screen after switching tabs keeps it from staying underneath the new
			// screen.
			this.finish();
		} else if (R.id.bottom_btn2 == v.getId()) {
			Intent intent = new Intent(this, ShopListActivity.class);
			startActivity(intent);
			this.finish();
		} else if (R.id.bottom_btn3 == v.getId()) {
			//本画面なので実行しない

		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret;

        // For back, super is not called: the news list is started and this screen closed instead
        // of the default back behaviour. All other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, NewsListActivity.class);
			startActivity(intent);
			this.finish();
			ret = false;
        } else {
        	ret = super.onKeyDown(keyCode, event);
        }

		return ret;
	}

}
