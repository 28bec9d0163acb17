/*
 * Offers registration by email. The register button opens a mail app addressed to the
 * profield_mail string resource, with the subject and body taken from mail_title and mail_comment,
 * and then closes this screen.
 */
package com.torrinix.p_connect.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.ActivityBase;
import com.torrinix.p_connect.common.GAnalytics;

/**
 * 新規登録画面
 *
 */
public class RegistActivity extends ActivityBase implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_regist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.regist);

		Button registBtn = (Button) findViewById(R.id.registBtn);
		registBtn.setOnClickListener(this);
		
		GAnalytics.sendTrackPageView("新規登録画面");

	}

	public void onClick(View v) {

		if (R.id.registBtn == v.getId()) {
			Intent intent = new Intent();
			// ACTION_SENDTO with a mailto: URI targets apps that handle that scheme rather than
			// any sharing target.
			intent.setAction(Intent.ACTION_SENDTO);

			Resources rs =getResources();

			intent.setData(Uri.parse("mailto:" + rs.getString(R.string.profield_mail)));


			intent.putExtra(Intent.EXTRA_SUBJECT, rs.getString(R.string.mail_title));
			intent.putExtra(Intent.EXTRA_TEXT, rs.getString(R.string.mail_comment));

			// finish follows the launch, so the registration screen is gone when the user comes
			// back from the mail app.
			startActivity(intent);

			// 現在いる画面を削除
			finish();
		}
	}

}
