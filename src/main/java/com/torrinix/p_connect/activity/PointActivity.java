/*
 * Shows the user's point history for the clinic. onCreate fills the title, the medical number and
 * name from preferences, wires the tab and bottom buttons, sets the badge, and calls initData.
 * initData shows a spinner and starts a worker thread. run() fetches the point JSON through DBA
 * into mJsonRet, unless mCancelFlg was set by a key press in the spinner, and then posts an empty
 * message. The handler closes the spinner, shows the total, and flattens the per-day entries into
 * PointData rows for the list adapter. On a missing reply or a malformed one it shows an error
 * dialog instead.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.ListActivityBase;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.data.PointData;
import com.torrinix.p_connect.list.PointAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポイント情報画面
 * 
 */
public class PointActivity extends ListActivityBase implements OnClickListener,
		Runnable {

	/**
	 * Read from preferences in onCreate before the worker starts; run() passes them to getPoint.
	 */
	int mUserid;
	int mClinicId;

	List<PointData> mPointList;

	/**
	 * Set from the reply's point_sum only when ret is "OK".
	 */
	TextView mPointSumText;

	private ProgressDialog mWaitDialog;
	private Thread mThread;
	/**
	 * Written by the worker thread and read by the handler after run()'s final message; null
	 * selects the connection error dialog.
	 */
	private JSONObject mJsonRet;
	PointAdapter adapter;

	// 待機中断用
	private boolean mCancelFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		Context context = getApplicationContext();

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_point);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		TextView titleText = (TextView) findViewById(R.id.title);
		String clinicName = PreferencesAccess
				.readStr(context, "clinicname");
		titleText.setText(clinicName);

		// ユーザーIDの読出し
		mUserid = PreferencesAccess.readInt(context, "userid");
		mClinicId = PreferencesAccess.readInt(context, "clinicid");

		// ポイント合計
		mPointSumText = (TextView) findViewById(R.id.pointSum);

		// 診察券番号と氏名
		TextView medicalNoText = (TextView) findViewById(R.id.medicalNo);
		TextView userNameText = (TextView) findViewById(R.id.userName);

		String medicalNo = PreferencesAccess.readStr(context,
				"medicalno");
		String userName = PreferencesAccess
				.readStr(context, "username");
		// A null or empty stored number leaves the field blank; otherwise the medical_no label
		// string is placed directly before the number.
		if (medicalNo == null || "".equals(medicalNo)) {
			medicalNoText.setText("");
		} else {
			medicalNoText.setText(res.getString(R.string.medical_no)
					+ medicalNo);
		}

		// A stored name N is shown as N, a space and the sama string; a null or empty name shows
		// nothing.
		if (userName == null || "".equals(userName)) {
			userName = "";
		} else {
			userName = userName + " " + res.getString(R.string.sama);
		}
		userNameText.setText(userName);

		// タブボタン
		Button barcodeBtn = (Button) findViewById(R.id.tab_barcode);
		barcodeBtn.setOnClickListener(this);
		Button pointBtn = (Button) findViewById(R.id.tab_point);
		pointBtn.setOnClickListener(this);
		Button scheduleBtn = (Button) findViewById(R.id.tab_schedule);
		scheduleBtn.setOnClickListener(this);

		// 下部ボタン制御
		ImageButton sinBtn = (ImageButton) findViewById(R.id.bottom_btn1);
		sinBtn.setOnClickListener(this);

		ImageButton tenpoBtn = (ImageButton) findViewById(R.id.bottom_btn2);
		tenpoBtn.setOnClickListener(this);

		ImageButton newsBtn = (ImageButton) findViewById(R.id.bottom_btn3);
		newsBtn.setOnClickListener(this);
		
		//バッジをセット
		int badge = PreferencesAccess.readInt(this, "badge");
		// The stored badge count is read before the fetch and handed to the base class's setBadge.
		setBadge(badge);

		// データの取得処理
		initData();

		GAnalytics.sendTrackPageView("ポイント情報画面");

	}

	/**
	 * データの初期化処理
	 */
	private void initData() {

		Resources res = getResources();

		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// キーリスナー登録
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back or search while the spinner shows sets mCancelFlg. run() checks the flag
				// once, before its sleep, so only a press before that check skips the fetch.
				// Returning false still lets the dialog handle the key itself.
				if (KeyEvent.KEYCODE_SEARCH == keyCode
						|| KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;

				}
				return false;
			}
		});

		// ダイアログ表示
		mWaitDialog.show();

		// スレッド化処理
		mThread = new Thread(this);
		mThread.start();
	}

	// ハンドラ作成
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 破棄済みの画面には何もしない（待機ダイアログはonDestroyで閉じている）
			if (isDestroyed()) {
				return;
			}

			// The spinner is closed before any alert is built, so no alert shows on top of it.
			mWaitDialog.dismiss();
			mWaitDialog = null;

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					PointActivity.this);
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OKボタンクリック処理
						}
					});

			// ダイアログの設定
			alertDialogBuilder.setCancelable(true);
			Resources res = getResources();

			try {
				if (mJsonRet == null) {
					alertDialogBuilder.setTitle(res.getString(R.string.error));
					alertDialogBuilder.setMessage(res
							.getString(R.string.err_connect));
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				} else {

					// Any other ret value leaves the list and total untouched and shows no dialog;
					// the spinner is already closed by this point.
					if ("OK".equals(mJsonRet.getString("ret"))) {

						// The total is shown before the list is parsed, so if a later field is
						// missing the total stays visible while the information error dialog
						// appears.
						int pointSum = mJsonRet.getInt("point_sum");
						mPointSumText.setText(String.valueOf(pointSum));

						mPointList = new ArrayList<PointData>();

						// Each day object holds point_day and a point_data array; the rows are
						// flattened and the day is copied into each one. For example, two days
						// with 3 and 1 entries give 4 PointData rows.
						JSONArray jsonListWork = mJsonRet.getJSONArray("data");
						for (int i = 0; i < jsonListWork.length(); i++) {

							JSONObject jsonObj = jsonListWork.getJSONObject(i);

							String pointDay = jsonObj.getString("point_day");

							JSONArray jsonList = jsonObj
									.getJSONArray("point_data");
							for (int j = 0; j < jsonList.length(); j++) {
								JSONObject obj = jsonList.getJSONObject(j);

								PointData point = new PointData();
								point.setPoint(obj.getInt("point"));
								point.setPointId(obj.getInt("point_id"));
								point.setPointTime(obj.getString("point_time"));
								point.setRemarks(obj.getString("remarks"));
								point.setPointDay(pointDay);

								mPointList.add(point);
							}
						}

						adapter = new PointAdapter(PointActivity.this,
								R.layout.pointlist_item, mPointList);
						setListAdapter(adapter);

						adapter.notifyDataSetChanged();

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// 応答の形式が違うときは情報取得エラーを表示する
				alertDialogBuilder.setTitle(res.getString(R.string.err_getinfo_title));
				alertDialogBuilder.setMessage(res.getString(R.string.err_getinfo));
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
	};

	public void run() {
		try {
			// The cancel path resets the flag and skips both the sleep and the fetch. mJsonRet
			// then stays null, so the handler shows the connection error.
			if (!mCancelFlg) {
				// 10ms 待つ（ダイアログを表示するため）
				Thread.sleep(10);

				DBA dba = new DBA();
				mJsonRet = dba.getPoint(mClinicId, mUserid);
			} else {
				mCancelFlg = false;
			}

		} catch (InterruptedException e) {

		}

		// メッセージ送信
		handler.sendEmptyMessage(0);
	}

	/**
	 * The tab buttons and bottom buttons share this listener. tab_point and bottom_btn1 do nothing
	 * here; every other button opens its screen and finishes this one, so Back does not return
	 * here.
	 */
	public void onClick(View v) {

		if (R.id.tab_barcode == v.getId()) {
			// 診察券画面へ遷移
			Intent intent = new Intent(this, BarcodeActivity.class);
			startActivity(intent);
			finish();
		} else if (R.id.tab_point == v.getId()) {
			// 処理なし
		} else if (R.id.tab_schedule == v.getId()) {
			// スケジュール画面へ遷移
			Intent intent = new Intent(this, ScheduleActivity.class);
			startActivity(intent);
			finish();
		} else if (R.id.bottom_btn1 == v.getId()) {
			// 処理なし
		} else if (R.id.bottom_btn2 == v.getId()) {
			//店舗画面へ遷移
			Intent intent = new Intent(this, ShopListActivity.class);
			startActivity(intent);
			finish();
		}else if (R.id.bottom_btn3 == v.getId()) {
			//お知らせ画面へ遷移
			Intent intent = new Intent(this, NewsListActivity.class);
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

		if (mJsonRet != null) {
			mJsonRet = null;
		}

		// The thread reference is dropped only once the worker has finished; a live worker still
		// posts its message, and the destroyed-screen check in the handler ignores it.
		if (mThread != null && !mThread.isAlive()) {
			mThread = null;
		}

		if (mPointList != null) {
			mPointList.clear();
			mPointList = null;
		}
	}

}
