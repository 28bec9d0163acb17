/*
 * Shows the signed-in user's reservation and history list for the current clinic. onCreate fills
 * the header from stored preferences, wires the tab and bottom buttons, and calls initData.
 * initData shows a wait spinner and starts a worker thread running run(), which fetches the list
 * into mJsonRet and posts one empty message. The handler reads that result on the main thread,
 * closes the spinner, and either shows an error dialog or builds the list adapter. mJsonRet and
 * mCancelFlg are the state shared between the UI thread and the worker thread, and the navigation
 * buttons replace this screen with another one.
 */
package com.torrinix.p_connect.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.ListActivityBase;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.data.ScheduleData;
import com.torrinix.p_connect.list.ScheduleAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予定・履歴一覧画面
 */
public class ScheduleActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Set by the wait dialog's key listener on the UI thread and read once by run() before
	 * fetching. If it is already true at that point, no fetch happens and the flag is reset, so
	 * mJsonRet stays null and the handler shows the connection error.
	 */
	private boolean mCancelFlg = false;
	/**
	 * Written by the worker thread in run() and read by the handler after the message arrives. It
	 * stays null when no fetch stored a result (skipped, interrupted during the sleep, or
	 * getReserve returned null), and the handler treats null as a connection error.
	 */
	private JSONObject mJsonRet = null;
	/**
	 * One per instance of this screen. The handler dismisses it and sets it to null when the
	 * result arrives; onDestroy dismisses it if the screen goes first.
	 */
	private ProgressDialog mWaitDialog = null;
	/**
	 * Built fresh by the handler from the "data" array and passed to the adapter; cleared and
	 * released in onDestroy.
	 */
	List<ScheduleData> mScheduleList;
	ScheduleAdapter adapter;

	// ユーザID
	int mUserid;
	// 医院ID
	int mClinicId;
	// 利用可能ポイント
	TextView mPointSumText;

	/**
	 * Kept so onDestroy can check whether the fetch is still alive.
	 */
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		Context ctx = getApplicationContext();

		// カスタムタイトルを使う指定（setContentViewの前に行う必要がある）
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_schedule);

		// タイトル設定
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView titleText = (TextView) findViewById(R.id.title);
		String title = PreferencesAccess.readStr(ctx, "clinicname");
		titleText.setText(title);

		mUserid = PreferencesAccess.readInt(ctx, "userid");
		mClinicId = PreferencesAccess.readInt(ctx, "clinicid");

		mPointSumText = (TextView) findViewById(R.id.pointSum);

		TextView medicalNoText = (TextView) findViewById(R.id.medicalNo);
		TextView userNameText = (TextView) findViewById(R.id.userName);

		String medicalNo = PreferencesAccess.readStr(ctx, "medicalno");
		String username = PreferencesAccess.readStr(ctx, "username");

		// An empty or missing number leaves the field blank instead of showing the label alone;
		// "123" shows the medical_no label followed by "123".
		if (medicalNo == null || "".equals(medicalNo)) {
			medicalNoText.setText("");
		} else {
			medicalNoText.setText(res.getString(R.string.medical_no) + medicalNo);
		}

		// A stored name such as "abc" is shown as "abc" plus a space and the sama suffix; an empty
		// name shows nothing.
		if (username == null || "".equals(username)) {
			username = "";
		} else {
			username = username + " " + res.getString(R.string.sama);
		}
		userNameText.setText(username);

		// ボタンを取得
		Button barcodeBtn = (Button) findViewById(R.id.tab_barcode);
		barcodeBtn.setOnClickListener(this);
		Button pointBtn = (Button) findViewById(R.id.tab_point);
		pointBtn.setOnClickListener(this);
		Button scheduleBtn = (Button) findViewById(R.id.tab_schedule);
		scheduleBtn.setOnClickListener(this);
		// ボタンを取得
		ImageButton sinBtn = (ImageButton) findViewById(R.id.bottom_btn1);
		sinBtn.setOnClickListener(this);
		ImageButton tenpoBtn = (ImageButton) findViewById(R.id.bottom_btn2);
		tenpoBtn.setOnClickListener(this);
		ImageButton newsBtn = (ImageButton) findViewById(R.id.bottom_btn3);
		newsBtn.setOnClickListener(this);

		// タイトルバーのバッジ設定
		final int readBadge = PreferencesAccess.readInt(this, "badge");
		// The badge count comes from the stored "badge" preference and is handed to the base
		// class's setBadge.
		setBadge(readBadge);

		// 初期データを設定する
		initData();
		
		// GoogleAnalytics
		GAnalytics.sendTrackPageView("予定・履歴画面");
	}

	/**
	 * 初期データ設定
	 */
	private void initData() {

		// リソースを取得
		Resources res = getResources();

		// ダイアログを生成する
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back or Search pressed while the spinner is up marks the fetch as cancelled. This only
		// has an effect if run() has not yet checked the flag.
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				// Returning false leaves the key unconsumed, so the dialog still applies its own
				// default handling.
				return false;
			}
		});
		// The dialog is assigned and shown before the thread starts, so the handler, which runs
		// only after the thread posts, always finds mWaitDialog non-null.
		mWaitDialog.show();

		// サブスレッド生成
		mThread = new Thread(this);
		mThread.start();
	}

	/**
	 * 予定・履歴情報取得
	 */
	public void run() {

		try {
			// スレッドキャンセルフラグのチェック
			if (!mCancelFlg) {
				// 指定時間(ミリ秒）だけスレッドを休める 
				Thread.sleep(10);
				// Runs on the worker thread, using the clinic and user IDs read in onCreate.
				DBA dba = new DBA();
				mJsonRet = dba.getReserve(mClinicId, mUserid);
			} else {
				// Clears the cancel request; mJsonRet is left untouched, so the handler reports
				// the connection error.
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
		}
		// 予定・履歴情報設定
		handler.sendEmptyMessage(0);
	}

	/**
	 * ハンドラ
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// The Handler was built with the no-argument constructor while the activity was being
		// constructed on the main thread, so this runs on the main looper and may touch views.
		public void handleMessage(Message msg) {
			// 破棄済みの画面には何もしない（待機ダイアログはonDestroyで閉じている）
			if (isDestroyed()) {
				return;
			}
			// Only this method nulls the dialog, and each run posts exactly one message.
			mWaitDialog.dismiss();
			mWaitDialog = null;

			// One builder serves both error paths; its OK button only closes the dialog.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScheduleActivity.this);
			//ボタンイベントの定義
			alertDialogBuilder.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialogBuilder.setCancelable(true);
			Resources res = getResources();
			AlertDialog alertDialog = null;

			try {
				if (mJsonRet == null) {
					alertDialogBuilder.setTitle(res.getString(R.string.error));
					alertDialogBuilder.setMessage(res.getString(R.string.err_connect));
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				} else if ("OK".equals(mJsonRet.getString("ret"))) {

					// 予定・履歴リスト生成
					mScheduleList = new ArrayList<>();

					// レスポンスデータ取り出し
					JSONArray jsonListWork = mJsonRet.getJSONArray("data");
					JSONObject jsonObj = null;
					// With "ret" equal to "OK" and an empty "data" array, the loop is skipped and
					// an empty list is shown.
					for (int i = 0; i < jsonListWork.length(); i++) {
						jsonObj = jsonListWork.getJSONObject(i);

						// 予定・履歴データ
						ScheduleData sch = new ScheduleData();
						// Each entry must have all five keys with the right types. Otherwise
						// JSONException jumps to the catch below with no adapter set.
						sch.setReserveId(jsonObj.getInt("reserve_id"));
						sch.setReserveDate(jsonObj.getString("reserve_date"));
						sch.setReserveTime(jsonObj.getString("reserve_time"));
						sch.setTreatment(jsonObj.getString("treatment"));
						sch.setShopName(jsonObj.getString("shop_name"));
						mScheduleList.add(sch);
					}

					// The adapter is created only after the whole array has been parsed, so the
					// list never shows a partial result.
					adapter = new ScheduleAdapter(ScheduleActivity.this, R.layout.schedulelist_item, mScheduleList);
					setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// 応答の形式が違うときは情報取得エラーを表示する
				alertDialogBuilder.setTitle(res.getString(R.string.err_getinfo_title));
				alertDialogBuilder.setMessage(res.getString(R.string.err_getinfo));
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
	};

    /**
     * Each tab that leaves this screen starts its target and then calls finish, so this screen
     * does not remain on the back stack.
     */
    public void onClick(
        final View v
    ) {
        // バーコード決済画面へ移動
        if (R.id.tab_barcode == v.getId()) {
            final Intent intent = new Intent(this, BarcodeActivity.class);
            startActivity(intent);
            finish();
        // ポイント・病院名変更画面へ移動
        } else if (R.id.tab_point == v.getId()) {
            final Intent intent = new Intent(this, PointActivity.class);
            startActivity(intent);
            finish();
        // 予定・履歴画面へ移動
        } else if (R.id.tab_schedule == v.getId() || R.id.bottom_btn1 == v.getId()) {
            // 処理なし
        }
        // 医院情報画面へ移動
        else if (R.id.bottom_btn2 == v.getId()) {
            final Intent intent = new Intent(this, ShopListActivity.class);
            startActivity(intent);
            finish();
        }
        // お知らせ画面へ移動
        else if (R.id.bottom_btn3 == v.getId()) {
            final Intent intent = new Intent(this, NewsListActivity.class);
            startActivity(intent);
            finish();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 待機ダイアログを閉じる
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}

		// Drops the fetched response so the destroyed screen no longer holds it.
		if (mJsonRet != null) {
			mJsonRet = null;
		}
		// The reference is dropped only if the thread has finished. A fetch still running keeps
		// going; the handler ignores its result once this screen is destroyed.
		if (mThread != null && !mThread.isAlive()) {
			mThread = null;
		}
		// Empties and releases the list that the adapter was built on.
		if(mScheduleList != null) {
			mScheduleList.clear();
			mScheduleList = null;
		}
	}
}
