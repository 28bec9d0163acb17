/*
 * Deletes one clinic from the user's MY clinic list after the user confirms it. The clinic list
 * comes from the "clinic_list" intent extra and is shown in delete mode. Tapping a row stores the
 * clinic id and opens a yes/no dialog. "Yes" shows a wait dialog and starts a worker thread. The
 * thread sends the delete request with that id and the user id read from preferences, then records
 * the outcome in mErrorCode. The main-thread handler closes the wait dialog and either shows an
 * error or returns result 1 and closes the screen.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.ListActivityBase;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.data.ClinicData;
import com.torrinix.p_connect.data.ClinicSerializeData;
import com.torrinix.p_connect.list.ClinicAdapter;
import com.torrinix.p_connect.popup.ActionItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyClinicDeleteActivity extends ListActivityBase implements Runnable, DialogInterface.OnClickListener {

	List<ClinicData> mClinicList;

	//リストアダプタ
	ClinicAdapter adapter;

	ImageButton mMenuBtn;

	//削除対象のクリニックIDとユーザID
	int mDeleteClinicid;
	int mUserid;

	ActionItem mItemAdd;
	ActionItem mItemEdit;
	ActionItem mItemDel;
	ActionItem mItemLogout;

	private Thread mThread;
	/**
	 * Set by the wait dialog's key listener when back or search is pressed, and cleared before
	 * each new worker starts.
	 */
	private boolean mCancelFlg = false;
	private ProgressDialog mWaitDialog;

	/**
	 * 0 means success; deleteData resets it before each run, run sets it and the handler reads it.
	 */
	private int mErrorCode = 0;
	private final int NETWORK_ERROR = 1;
	private final int NORMAL_ERROR = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//タイトルバーのカスタマイズ
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Comes after requestWindowFeature, because Android only accepts window features before
        // content is set; setFeatureInt below then installs the title layout.
        setContentView(R.layout.activity_myclinic_delete);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(getResources().getString(R.string.del_myclinic));

		mUserid = PreferencesAccess.readInt(getApplicationContext(),
				"userid");

		// The caller must supply this extra; if it is missing, clinicData is null and
		// getClinicDataList throws.
		ClinicSerializeData clinicData = (ClinicSerializeData) getIntent()
				.getSerializableExtra("clinic_list");

		//リストアダプタの設置
		adapter = new ClinicAdapter(this,
				R.layout.listview_item, clinicData.getClinicDataList());

		adapter.setMode(ClinicAdapter.MODE_DEL);
		setListAdapter(adapter);
		//Google Analyticsのトラッキング送信
		GAnalytics.sendTrackPageView("MYクリニック削除画面");
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		ClinicData clinic = (ClinicData) l.getItemAtPosition(position);
		// Kept in a field because the deletion only starts later, from the dialog callback and
		// then the worker thread.
		mDeleteClinicid = clinic.getId();
		String clinicName = clinic.getName();

		// Alert表示
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		Resources rs = getResources();
		alertDialogBuilder.setTitle(rs.getString(R.string.kakunin));
		alertDialogBuilder.setMessage(clinicName + rs.getString(R.string.msg_delete));

		// Both buttons report to this activity's onClick, which acts only on BUTTON_POSITIVE; "no"
		// and a cancel by touch or back do nothing.
		alertDialogBuilder.setPositiveButton("はい", this);

		alertDialogBuilder.setNeutralButton("いいえ", this);
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (DialogInterface.BUTTON_POSITIVE == which) {
			// 削除処理実施
			deleteData();
		}
	}

	private void deleteData() {
		Resources res = getResources();

		// 待機ダイアログを作成
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Returns false so the key is not consumed and the dialog still handles it itself; the
		// flag only records the request.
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

		mErrorCode = 0;
		// 前回のキャンセルを持ち越さない
		mCancelFlg = false;

		// 別スレッド開始
		mThread = new Thread(this);
		// A new thread is created on each confirmation, and the field then refers to the latest
		// one.
		mThread.start();

	}

	@Override
	public void run() {

		JSONObject jsonRet;

		try {

			// The flag is checked only once, before the request, so a cancel made after this point
			// does not stop the deletion.
			if (!mCancelFlg) {

				// スレッド休止
				Thread.sleep(10);

				// MYクリニック削除
				DBA dba = new DBA();
				// A null reply counts as a network error. A reply whose "ret" is not "OK" counts
				// as a normal error. A reply with no "ret" makes getString throw, and that is
				// caught below as a normal error.
				jsonRet = dba.delMyClinic(mDeleteClinicid, mUserid);
				if (null == jsonRet) {
					mErrorCode = NETWORK_ERROR;
				} else {
					// 結果がOKでなければエラーとする
					if (!"OK".equals(jsonRet.getString("ret"))) {
						mErrorCode = NORMAL_ERROR;
					}
				}

			} else {
				// キャンセル時はフラグを戻す
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			mErrorCode = NORMAL_ERROR;
			e.printStackTrace();
		} catch (JSONException e) {
			mErrorCode = NORMAL_ERROR;
			e.printStackTrace();
		}

		// Posted on every path. A cancelled run leaves mErrorCode at 0, so the handler then takes
		// the success branch and finishes with result 1.
		handler.sendEmptyMessage(0);

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 破棄済みの画面には何もしない（待機ダイアログはonDestroyで閉じている）
			if (isDestroyed()) {
				return;
			}

			// Nulled after dismissing so that onDestroy does not dismiss the same dialog again.
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					MyClinicDeleteActivity.this);
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			alertDialogBuilder.setCancelable(true);
			Resources res = getResources();
			if (mErrorCode == NETWORK_ERROR) {
				alertDialogBuilder.setTitle(res.getString(R.string.error));
				alertDialogBuilder.setMessage(res.getString(R.string.err_connect));
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else if (mErrorCode == NORMAL_ERROR) {
				alertDialogBuilder.setTitle(res.getString(R.string.err_getinfo_title));
				alertDialogBuilder.setMessage(res.getString(R.string.err_getinfo));
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else if (mErrorCode == 0) {
				// Result code 1 tells the starting activity that the deletion went through.
				setResult(1);
				finish();
			} else {
				alertDialogBuilder.setTitle(res.getString(R.string.err_getinfo_title));
				alertDialogBuilder.setMessage(res.getString(R.string.err_getinfo));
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
			// A worker that is still running is left alone; when it finishes, its message is
			// dropped by the isDestroyed check in the handler.
			if (!mThread.isAlive()) {
				mThread = null;
			}
		}

		if (null != mClinicList) {
			mClinicList.clear();
			mClinicList = null;
		}
	}

}
