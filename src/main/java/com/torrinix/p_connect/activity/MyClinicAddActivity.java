/*
 * Lists the clinics the user can still add and registers the one chosen. One worker method serves
 * two modes, chosen through mRunMode: MODE_INIT fetches candidates with getAddSearchMyClinic and
 * parses them, and MODE_ADD sends addMyClinic for mAddClinicId. startThread sets the mode, shows a
 * wait dialog and starts the worker. The main-thread handler then either fills the list or, after
 * a successful add, sets result 1 and finishes, which the clinic list screen takes as success.
 * Tapping a row first asks for confirmation, and only "はい" starts MODE_ADD.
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
import android.widget.ListView;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.ListActivityBase;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.common.Util;
import com.torrinix.p_connect.data.ClinicData;
import com.torrinix.p_connect.list.ClinicAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新クリニック情報取得
 */
public class MyClinicAddActivity extends ListActivityBase implements Runnable
		, DialogInterface.OnClickListener {
	ClinicAdapter adapter;
	List<ClinicData> mClinicList;

	private Thread mThread;
	private boolean mCancelFlg = false;
	private ProgressDialog mWaitDialog;
	private int mErrorCode = 0;
	private final int NETWORK_ERROR = 1;
	private final int NORMAL_ERROR = 2;

	int mUserid;

	/**
	 * スレッドの実行モード
	 */
	int mRunMode = 0;
	final int MODE_INIT = 1;	// 全データ取得
	final int MODE_ADD = 2;	// クリニック追加

	/**
	 * Set when a row is tapped, before confirmation, and read by the worker in MODE_ADD; tapping
	 * another row first overwrites it.
	 */
	int mAddClinicId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		//カスタムレイアウトに変更
	    setContentView( R.layout.activity_myclinic_add );
		//タイトルカスタムレイアウトに変更
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView titleText = (TextView)this.findViewById(R.id.title);
		titleText.setText(getResources().getString(R.string.add_myclinic));

        mUserid = PreferencesAccess.readInt(getApplicationContext(), "userid");

	    GAnalytics.sendTrackPageView("MYクリニック追加画面");
	    startThread(MODE_INIT);
	}


	/**
	 * スレッド起動処理
	 * @param mode
	 */
	private void startThread(int mode) {
		// Must be set before the thread starts, because run() and the handler both branch on it.
		mRunMode = mode;
		Resources res = getResources();

		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));	// 処理中
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				return false;
			}
		});
		mWaitDialog.show();
		// 前回のエラーとキャンセルを持ち越さない
		mErrorCode = 0;
		mCancelFlg = false;
		mThread = new Thread(this);
		mThread.start();
	}

	/**
	 * 通信処理
	 */
	@Override
	public void run() {
		try {
			if (!mCancelFlg) {
				Thread.sleep(10);
				DBA dba = new DBA();
				if (mRunMode == MODE_INIT) {
					JSONObject jsonRet = dba.getAddSearchMyClinic(mUserid);
					if (null == jsonRet) {
						mErrorCode = NETWORK_ERROR;
					} else {
						if (!"OK".equals(jsonRet.getString("ret"))) {
							mErrorCode = NORMAL_ERROR;
						} else {
							mClinicList = makeClinicData(jsonRet);
						}
					}
				} else 	if (mRunMode == MODE_ADD) {
					// Only the "ret" field of the add reply is checked; the list shown on screen
					// is not changed.
					JSONObject jsonRet = dba.addMyClinic(mAddClinicId, mUserid);
					if (null == jsonRet) {
						mErrorCode = NETWORK_ERROR;
					} else {
						if (!"OK".equals(jsonRet.getString("ret"))) {
							mErrorCode = NORMAL_ERROR;
						}
					}
				}
			} else {
				// A cancelled run makes no request but still reaches the handler, which closes the
				// wait dialog.
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			mErrorCode = NORMAL_ERROR;
			e.printStackTrace();
		} catch (JSONException e) {
			mErrorCode = NORMAL_ERROR;
			e.printStackTrace();
		}
		handler.sendEmptyMessage(0);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ){
			// 破棄済みの画面には何もしない（待機ダイアログはonDestroyで閉じている）
			if (isDestroyed()) {
				return;
			}
			//プログレス削除
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyClinicAddActivity.this);
		    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    	}
		    });
		    alertDialogBuilder.setCancelable(true);
		    AlertDialog alertDialog;
		    Resources res = getResources();

		    if (mErrorCode == NETWORK_ERROR) {
		     	alertDialogBuilder.setTitle(res.getString(R.string.error));	// エラー
		    	alertDialogBuilder.setMessage(res.getString(R.string.err_connect));	// 通信に失敗しました。
		    	alertDialog = alertDialogBuilder.create();
		    	alertDialog.show();
		    } else if (mErrorCode == 0) {
			    // The mode at the time the handler runs decides the outcome: either the candidate
			    // list is shown, or the screen closes after an add.
			    if (mRunMode == MODE_INIT) {
					adapter = new ClinicAdapter(MyClinicAddActivity.this, R.layout.listview_item, mClinicList);
					adapter.setMode(ClinicAdapter.MODE_ADD);

					setListAdapter(adapter);
					adapter.notifyDataSetChanged();
			    } else if (mRunMode == MODE_ADD){
			    	// 追加正常時
			    	setResult(1);
			        finish();
			    }
		    } else {
		    	// Both modes share this dialog, so a failed add leaves the screen open on the same
		    	// list so the user can retry.
		    	alertDialogBuilder.setTitle(res.getString(R.string.err_getinfo_title));	// 情報取得エラー
		    	alertDialogBuilder.setMessage(res.getString(R.string.err_getinfo));
		    	alertDialog = alertDialogBuilder.create();
		    	alertDialog.show();
			 }
		}
	};

	/**
	 * クリニックデータList作成
	 */
	private List<ClinicData> makeClinicData(JSONObject jsonRet) {
		// Unlike the list screen's parser, every field except "img" is cast to String. For
		// example, "clinic_id":"12" becomes 12, while a numeric JSON value or a non-numeric string
		// throws. That ends the loop at the outer catch, keeping the clinics already built. No
		// badge is read here.
		ClinicData clinic;
		List<ClinicData> clinicList = new ArrayList<ClinicData>();
		try {
			JSONArray jsonListWork = jsonRet.getJSONArray("data");
			for (int i = 0 ; i < jsonListWork.length() ; i++) {
				JSONArray jsonList =  jsonListWork.getJSONArray(i);
				for (int j = 0 ; j < jsonList.length() ; j++) {
					JSONObject obj = jsonList.getJSONObject(j);
					clinic = new ClinicData();
					clinic.setId(Integer.valueOf((String)obj.get("clinic_id")));
					clinic.setName((String)obj.get("name"));
					clinic.setNameKana((String)obj.get("name_kana"));
					clinic.setNameIdx(Integer.valueOf((String)obj.get("name_idx")));
					clinic.setNameIdxKana((String)obj.get("name_idx_kana"));
					clinic.setUrl((String)obj.get("url"));
					String imgName = obj.getString("img");
					clinic.setImgName(imgName);
					if (null != imgName && !"".equals(imgName)) {
						try {
							//アイコン画像用
							String urlStr = DBA.SERVER_URL + "img/c_icon/" + clinic.getImgName();
							URL url = new URL(urlStr);
							InputStream istream = url.openStream();
							try {
								clinic.setIconImgDataByte(Util.getBytes(istream));
							} finally {
								istream.close();
							}
						} catch (IOException e) {
							// A failed icon download drops only the icon; the clinic is still
							// listed.
							e.printStackTrace();
						}
					}
					clinicList.add(clinic);
				}
			}
			return clinicList;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return clinicList;
	}


	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
		ClinicData clinic = (ClinicData)l.getItemAtPosition(position);

		mAddClinicId = clinic.getId();
		String clinicName = clinic.getName();
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	Resources rs = getResources();
    	alertDialogBuilder.setTitle(rs.getString(R.string.kakunin));
    	alertDialogBuilder.setMessage(clinicName + rs.getString(R.string.msg_add));	// を追加してよろしいですか？
    	// Both buttons call this activity's onClick, which acts only on the positive button, so
    	// "いいえ" just closes the dialog.
    	alertDialogBuilder.setPositiveButton("はい", this);
    	alertDialogBuilder.setNeutralButton("いいえ", this);
    	alertDialogBuilder.setCancelable(true);
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_POSITIVE == which) {
			// 追加
			startThread(MODE_ADD);
		}
	}

	/**
	 * 解放
	 */
	protected void onDestroy() {
		super.onDestroy();
		// 待機ダイアログを閉じる
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
		// スレッド解放
		if (null != mThread) {
			// A thread still running is not stopped; only a finished thread's reference is
			// dropped.
			if (!mThread.isAlive()) {
				mThread = null;
			}
		}
		// ArrayList解放
 		if (null != mClinicList) {
			mClinicList.clear();
			mClinicList = null;
		}
	}

}
