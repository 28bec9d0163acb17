/*
 * Start screen. onCreate initialises analytics and sends users with login status 1 on to
 * MyClinicActivity; otherwise it shows the register and login buttons with the app version. It
 * then starts GCM registration in the background, and the id stored under "regid" is what
 * LoginActivity later sends with a login. onClick routes the login button by the same status flag.
 */
package com.torrinix.p_connect.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.ActivityBase;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.common.Util;

import java.io.IOException;

/**
 * トップ画面
 */
public class MainActivity extends ActivityBase implements View.OnClickListener{

	private Button mLoginBtn;
	private Button mRegistBtn;

	private GoogleCloudMessaging gcm;
    private Context context;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //google analytics
        GAnalytics.create(this.getApplicationContext());
        GAnalytics.sendTrackPageView("TOP画面");

        // 2回目以降のログイン時は、店舗一覧表示
        int loginStatus = PreferencesAccess.readInt(getApplicationContext(), "status");
        // finish() does not return from onCreate, so the layout, the GCM check and the
        // registration below still run before this activity closes.
        if(loginStatus == 1){
        	Intent intent = new Intent(this, MyClinicActivity.class);
        	startActivity(intent);
        	finish();
        }

        setContentView(R.layout.activity_main);
        setTitle("");
        //ボタンリスナー設定
        mRegistBtn = (Button) findViewById(R.id.titleBtnRegist);
        mRegistBtn.setOnClickListener(this);
        mLoginBtn = (Button) findViewById(R.id.titleBtnLogin);
        mLoginBtn.setOnClickListener(this);

        //バージョンを取得
        TextView version = (TextView) findViewById(R.id.version);
        version.setText("version:"+Util.getVersionName(this));

        context = getApplicationContext();
        // GCMの利用可否を確認
        try {
        	gcm = GoogleCloudMessaging.getInstance(this);
        	// checkDevice throws when the device cannot use GCM; the exception is only logged, and
        	// registration is still attempted below.
        	GCMRegistrar.checkDevice(this);

        }catch(Exception e){
        	e.printStackTrace();
        }


        //ユーザ登録
		registerInBackground();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public void onClick(View v) {
		//ログインボタン
		if(v == mLoginBtn){
			//loginStatus=1なら、店舗一覧画面へ
			Intent intent;
			int loginStatus = PreferencesAccess.readInt(getApplicationContext(), "status");
			if(loginStatus == 1){
				//店舗一覧画面
				intent = new Intent(this, MyClinicActivity.class);
			}else{
				//ログイン画面
				intent = new Intent(this, LoginActivity.class);
			}
			// Unlike the tab screens, this activity is not finished here, so Back returns to it.
			startActivity(intent);
		//ユーザ登録ボタン
		}else if(v == mRegistBtn){
			//ユーザ登録画面へ
			Intent intent = new Intent(this, RegistActivity.class);
	        startActivity(intent);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID in the application's shared preferences.
	 */
	private void registerInBackground() {
	    // register blocks on the network, so it runs in doInBackground, off the UI thread; gcm is
	    // fetched again with the application context if onCreate did not set it.
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                String regid = gcm.register("YOUR_GCM_SENDER_ID");
	                msg = "Device registered, registration ID=" + regid;

	                // Written only on success; after an IOException the stored regid is left as it
	                // was.
	                PreferencesAccess.writeStr(getApplicationContext(), "regid", regid);
	            } catch (IOException ex) {
	                ex.printStackTrace();
	                // The returned message is not used, because onPostExecute does nothing with
	                // it.
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	        }
	    }.execute(null, null, null);
	}
}
