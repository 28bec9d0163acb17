/*
 * Lets the logged-in user change their mail address and, optionally, their password. onCreate
 * loads the user id, mail and stored password from preferences and fills in the mail field. A
 * button tap collects the four fields and validates them with check. If they pass, onClick shows a
 * wait dialog and starts a worker that sends the update. The handler reads the reply's "ret". On
 * "OK" it writes the new mail, and the hashed new password if one was given, back to preferences,
 * then returns result 1 and finishes; any other reply shows an error dialog.
 */
package com.torrinix.p_connect.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.ActivityBase;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MyEditActivity extends ActivityBase implements View.OnClickListener,
		Runnable {

	/**
	 * Captured in onClick and used by the handler to update preferences on success; the worker
	 * reads the fields again itself.
	 */
	private String mNewMail;
	private String mNewPwd;
	private String mPwd;
	/**
	 * Written by the worker and read by the handler; it is null when the call returned nothing or
	 * no call has been made yet.
	 */
	private JSONObject mJsonRet;
	private Thread mThread;
	private boolean mCancelFlg = false;
	private ProgressDialog mWaitDialog;
	/**
	 * The currently saved mail, which check compares against to detect a submission with nothing
	 * changed.
	 */
	private String mMail;

	//変更対象のユーザID
	private int mUserid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//タイトルバーのカスタマイズ
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_myedit);
		this.setTitleId(R.string.myedit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_btn);
		//更新ボタン
		Button editBtn = (Button) findViewById(R.id.editBtn);
		editBtn.setOnClickListener(this);

		mUserid = PreferencesAccess.readInt(getApplicationContext(), "userid");
		mMail = PreferencesAccess.readStr(getApplicationContext(), "mail");

		EditText mail = (EditText) findViewById(R.id.editMail);
		mail.setText(mMail);

		// The stored password value that Util.checkPassword compares the typed current password
		// against.
		mPwd = PreferencesAccess.readStr(getApplicationContext(), "pass");

	}

	@Override
	public void onClick(View v) {

		// Runs on every tap of the update button; the analytics page view below is sent whether or
		// not validation passes.
		EditText mailText = (EditText) findViewById(R.id.editMail);
		mNewMail = mailText.getText().toString();

		EditText nowPwdText = (EditText) findViewById(R.id.editNowPwd);
		String nowPwd = nowPwdText.getText().toString();

		EditText newPwdText = (EditText) findViewById(R.id.editNewPwd);
		mNewPwd = newPwdText.getText().toString();

		EditText renewPwdText = (EditText) findViewById(R.id.editRenewPwd);
		String renewPwd = renewPwdText.getText().toString();

		// When validation fails, check has already shown its own alert, so no wait dialog or
		// thread is started.
		if (check(mNewMail, nowPwd, mNewPwd, renewPwd)) {

			Resources res = getResources();

			// 待機ダイアログを作成
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(res.getString(R.string.msg_wait));
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
						mCancelFlg = true;
					}
					return false;
				}
			});

			mWaitDialog.show();

			// 前回のキャンセルを持ち越さない
			mCancelFlg = false;

			// 別スレッド開始
			mThread = new Thread(this);
			mThread.start();
		}

		//Google Analyticsのトラッキング送信
		GAnalytics.sendTrackPageView("登録情報変更画面");

	}

	/**
	 * Rules are tested in order and the first failure sets the message. For example, changing only
	 * the mail while all three password fields are empty passes and leads to a mail-only update.
	 * Leaving those fields empty without changing the mail gives warn_no_edit.
	 */
	private boolean check(String mail, String nowPass, String newPass,
			String renewPass) {

		boolean isOK = true;
		String errMsg = "";
		if ("".equals(mail)) {
				errMsg = getResources().getString(R.string.err_no_mail);
		} else if ("".equals(nowPass) && "".equals(newPass) && "".equals(renewPass)) {
			// If the mail did change, errMsg stays empty here and the check passes without any
			// password.
			if (mail.equals(mMail)) {
				errMsg = getResources().getString(R.string.warn_no_edit);
			}
		} else if ("".equals(nowPass)) {
			errMsg = getResources().getString(R.string.err_no_now_pass);
		} else if ("".equals(newPass)) {
			errMsg = getResources().getString(R.string.err_no_new_pass);
		} else if ("".equals(renewPass)) {
			errMsg = getResources().getString(R.string.err_no_renew_pass);
		} else if (!Util.checkPassword(nowPass, mPwd)) {
			errMsg = getResources().getString(R.string.err_now_pass);
		} else if (!newPass.equals(renewPass)) {
			errMsg = getResources().getString(R.string.err_not_same_pass);
		} else if (4 > newPass.length()) {
			errMsg = getResources().getString(R.string.err_short_pass);
		}

		// An empty message means every rule passed; otherwise one OK-only alert shows it and false
		// is returned.
		if (!"".equals(errMsg)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}

			});

			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setMessage(errMsg);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			isOK = false;
		}

		return isOK;
	}

	@Override
	public void run() {

		try {

			// Checked once before the request; cancelling after this point does not stop the
			// update.
			if (!mCancelFlg) {

				// スレッド休止
				Thread.sleep(10);

				// ユーザ更新
				DBA dba = new DBA();
				// The fields are read again on the worker thread at send time, rather than taken
				// from mNewMail and mNewPwd.
				EditText newMailText = (EditText) findViewById(R.id.editMail);
				String newMail = newMailText.getText().toString();
				EditText newPassText = (EditText) findViewById(R.id.editNewPwd);
				String newPass = newPassText.getText().toString();

				// For a mail-only change, newPass is the empty string.
				mJsonRet = dba.updateMyData(mUserid, newMail, newPass);

			} else {

				// キャンセル時はフラグを戻す
				mCancelFlg = false;
			}

		} catch (InterruptedException e) {
		}

		// Sent on every path, including a cancelled run, so the wait dialog is always closed.
		handler.sendEmptyMessage(0);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					MyEditActivity.this);

			//アラートダイアログの表示
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int id) {
						}
					});

			alertDialogBuilder.setCancelable(true);
			String retStr = null;
			try {
				// If the reply has no "ret", getString throws, the exception is logged and retStr
				// stays null, which leads to the login-error branch.
				if (mJsonRet != null) {
					retStr = mJsonRet.getString("ret");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Resources res = getResources();
			// 破棄済みの画面には表示しない（更新できた内容は保存する。待機ダイアログはonDestroyで閉じている）
			if (isDestroyed() && !"OK".equals(retStr)) {
				return;
			}

			// A null reply is reported as a connection error.
			if (mJsonRet == null) {
				alertDialogBuilder.setTitle(res.getString(R.string.error));
				alertDialogBuilder.setMessage(res.getString(R.string.err_connect));

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			} else if ((retStr != null) && "OK".equals(retStr)) {
				//ユーザ情報の更新
				PreferencesAccess.writeStr(getApplicationContext(), "mail",
						mNewMail);
				// The stored password is replaced only when a new one was typed; on a mail-only
				// change it stays as it was.
				if (!"".equals(mNewPwd)) {
					PreferencesAccess.writeStr(getApplicationContext(), "pass",
							Util.hashPassword(mNewPwd));
				}
				//呼び元への通知用
				setResult(1);
				finish();
			} else {
				// Any reply other than "OK" is shown with the login-error title and message.
				alertDialogBuilder.setTitle(res.getString(R.string.err_login_title));
				alertDialogBuilder.setMessage(res.getString(R.string.err_login));
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}

		}
	};

	protected void onDestroy() {
		super.onDestroy();
		// 待機ダイアログを閉じる
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}

		if (null == mThread) {
			// 何もしない
		} else {
			// A worker that is still running keeps its reference; its message then passes through
			// the handler's isDestroyed check.
			if (!mThread.isAlive()) {
				mThread = null;
			}
		}

		if (null != mJsonRet) {
			mJsonRet = null;
		}
	}

}
