/*
 * Logs a user in. onClick checks that both fields are filled and calls login, which shows a wait
 * dialog and starts a worker thread running run. run sends the mail, the password and the stored
 * registration id through DBA.login into mJsonRet, then posts to the handler. On the UI thread,
 * the handler either shows an error alert or saves the returned account to preferences and moves
 * to MyClinicActivity. mCancelFlg and mJsonRet are shared by the two threads.
 */
package com.torrinix.p_connect.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.ActivityBase;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン画面
 */
public class LoginActivity extends ActivityBase implements View.OnClickListener, Runnable{
	private ProgressDialog mWaitDialog;
	private Button mLoginBtn;
	private Thread mThread;
	private boolean mCancelFlg = false;
	/**
	 * Response of the last login attempt; a null value is treated as a connection error.
	 */
	private JSONObject mJsonRet = null;
	/**
	 * Registration id read in onCreate from the value MainActivity's background registration
	 * stored; it is sent with every login attempt from this screen.
	 */
	private String mRegid = "";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 破棄済みの画面には何もしない（待機ダイアログはonDestroyで閉じている）
			if (isDestroyed()) {
				return;
			}
			// ダイアログを閉じる
			if (mWaitDialog != null){
				mWaitDialog.dismiss();
				// Cleared so onDestroy does not dismiss the same dialog a second time.
				mWaitDialog = null;
			}
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			alertDialogBuilder.setCancelable(true);
			Resources res = getResources();
	        try {
				// Three outcomes: no response gives a connection error, and a ret other than "OK"
				// gives a login error; both of these keep the screen open for another try.
				if(mJsonRet == null){
					alertDialogBuilder.setTitle(res.getString(R.string.error));
					alertDialogBuilder.setMessage(res.getString(R.string.err_connect));
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}else if(!"OK".equals(mJsonRet.getString("ret"))){
					//ログイン失敗
					alertDialogBuilder.setTitle(res.getString(R.string.err_login_title));
					alertDialogBuilder.setMessage(res.getString(R.string.err_login));
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}else{
					// getString throws JSONException for a missing key; in that case nothing is
					// saved and the screen stays open.
					JSONObject userData = mJsonRet.getJSONObject("data");
					//データ分解
					String userid = userData.getString("user_id");
					String mail = userData.getString("mail");
					String pwd = userData.getString("pwd");

					// A status of 1 is what MainActivity checks to skip straight to
					// MyClinicActivity on later launches.
					PreferencesAccess.writeInt(LoginActivity.this, "userid", Integer.valueOf(userid));
					PreferencesAccess.writeInt(LoginActivity.this, "status", 1);
					PreferencesAccess.writeStr(LoginActivity.this, "mail", mail);
					// The value stored under "pass" is the password returned by the server, passed
					// through Util.hashPassword, not the typed text.
					PreferencesAccess.writeStr(LoginActivity.this, "pass", Util.hashPassword(pwd));
					// Cleared so BarcodeActivity's fallback does not show the previous account's
					// name and medical number; BarcodeActivity refills them after its next
					// successful fetch.
					PreferencesAccess.writeStr(LoginActivity.this, "username", "");
					PreferencesAccess.writeStr(LoginActivity.this, "medicalno", "");

					Intent intent = new Intent(LoginActivity.this, MyClinicActivity.class);
					startActivity(intent);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//タイトル描画
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.login);

		// ボタンリスナー設定
		mLoginBtn = (Button) findViewById(R.id.titleBtnLogin);
		mLoginBtn.setOnClickListener(this);

		mRegid = PreferencesAccess.readStr(getApplicationContext(), "regid");

		//google analytics
		GAnalytics.sendTrackPageView("ログイン画面");
    }

	@Override
	public void onClick(View v) {
		//ボタン押下時処理
		if(v == mLoginBtn){

			TextView mailText = (TextView) findViewById(R.id.editTextMail);
			TextView passText = (TextView) findViewById(R.id.editTextPwd);
			String mail = mailText.getText().toString();
			String pwd = passText.getText().toString();
			// Both fields must be non-empty; a field holding only spaces still passes this check.
			if(!"".equals(mail) && !"".equals(pwd)){
				login();
			}else{
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(R.string.error);
				dlg.setMessage(R.string.err_empty);
				dlg.show();
			}
		}
	}

    private void login(){
    	Resources res = getResources();
    	mWaitDialog = new ProgressDialog(this);
        mWaitDialog.setMessage(res.getString(R.string.msg_wait));
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //サーチキー押下時のリスナー
        mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Returning false leaves the key to the dialog's own handling, so Back can still
                // dismiss the dialog while the flag records the cancel.
                if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode){
                    mCancelFlg = true;
                }
                return false;
            }
        });
        mWaitDialog.show();
        // 前回のキャンセルを持ち越さない
        mCancelFlg = false;
        // スレッドの処理を開始
        mThread = new Thread(this);
        mThread.start();
    }

	@Override
	public void run() {
		try {
            if( !mCancelFlg ){
                Thread.sleep(10);
                // ログイン
                DBA dba = new DBA();
                TextView mailText = (TextView) findViewById(R.id.editTextMail);
    			TextView passText = (TextView) findViewById(R.id.editTextPwd);
    			String mail = mailText.getText().toString();
    			String pwd = passText.getText().toString();
                mJsonRet = dba.login(mail, pwd, mRegid);
            }else{
                // キャンセルフラグFalse化
                mCancelFlg = false;
            }
        } catch (InterruptedException e) {
        }
        // プログレスバーを消す
        handler.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 待機ダイアログを閉じる
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	}

}
