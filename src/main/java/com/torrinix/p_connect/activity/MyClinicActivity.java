/*
 * Shows the signed-in user's registered clinics as a list that is loaded on a worker thread and
 * drawn on the main thread. onCreate builds the popup menu actions for add, delete, edit and
 * logout, then initData shows a wait dialog and starts run(). run() fetches through DBA, parses
 * the reply with makeClinicData and posts to handler, passing the outcome only through the shared
 * fields mErrorCode and mClinicList. The handler then fills the adapter or shows an error. Tapping
 * a row stores that clinic in preferences and opens the barcode screen, and a sub-screen that
 * returns result code 1 triggers a reload with a success message.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.ListActivityBase;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.common.Util;
import com.torrinix.p_connect.data.ClinicData;
import com.torrinix.p_connect.data.ClinicSerializeData;
import com.torrinix.p_connect.list.ClinicAdapter;
import com.torrinix.p_connect.popup.ActionItem;
import com.torrinix.p_connect.popup.QuickAction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClinicActivity extends ListActivityBase implements OnClickListener, Runnable {
	ClinicAdapter adapter;
	List<ClinicData> mClinicList;

	ImageButton mMenuBtn;
	ActionItem mItemAdd;
	ActionItem mItemDel;
	ActionItem mItemEdit;
	ActionItem mItemLogout;
	QuickAction mQuickAction;
	private Thread mThread;
	/**
	 * Set on the main thread when BACK or SEARCH is pressed on the wait dialog, but run() checks
	 * it only once, before the request, so a press after the request starts does not stop the
	 * fetch.
	 */
	private boolean mCancelFlg = false;
	private ProgressDialog mWaitDialog;
	/**
	 * 0 means success, NETWORK_ERROR means DBA returned null, and NORMAL_ERROR covers a reply
	 * whose "ret" is not "OK", bad JSON, or an interrupt; initData resets it before each load.
	 */
	private int mErrorCode = 0;
	private final int NETWORK_ERROR = 1;
	private final int NORMAL_ERROR = 2;

	int mUserid;

	/**
	 * Passed to startActivityForResult and matched again in onActivityResult to choose which
	 * success message follows the reload.
	 */
	private final int REQUEST_ADD = 1;
	private final int REQUEST_DEL = 2;
	private final int REQUEST_EDIT = 3;

	/**
	 * Total badge count over all clinics from the latest successful parse, mirrored into the
	 * "sum_badge" preference.
	 */
	int mSumBadge = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
	    //カスタムレイアウトに変更
	    setContentView( R.layout.activity_myclinic );
	    // タイトルレイヤーの設定
	    setTitleId(R.string.myclinic);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_btn);

	    mUserid = PreferencesAccess.readInt(getApplicationContext(), "userid");

	    mMenuBtn = (ImageButton)findViewById(R.id.titleMenuBtn);
	    mMenuBtn.setOnClickListener(this);

	    mItemAdd = new ActionItem();
	    mItemAdd.setTitle(getResources().getString(R.string.add_myclinic));
	    mItemAdd.setIcon(getResources().getDrawable(R.drawable.add));
	    mItemAdd.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // The popup only exists after the menu button has been tapped once; it is
			    // dismissed before leaving so it does not stay over the next screen.
			    if (null != mQuickAction) {
			    	mQuickAction.dismiss();
			    }
	        	Intent intent = new Intent(MyClinicActivity.this, MyClinicAddActivity.class);
	        	startActivityForResult(intent, REQUEST_ADD);
		    }
	    });

	    mItemDel = new ActionItem();
	    mItemDel.setTitle(getResources().getString(R.string.del_myclinic));
	    mItemDel.setIcon(getResources().getDrawable(R.drawable.delete));
	    mItemDel.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if (null != mQuickAction) {
			    	mQuickAction.dismiss();
			    }
	        	Intent intent = new Intent(MyClinicActivity.this, MyClinicDeleteActivity.class);
	        	// The delete screen receives the list currently held here, wrapped in
	        	// ClinicSerializeData so it can travel as an intent extra.
	        	ClinicSerializeData csd = new ClinicSerializeData();
	        	csd.setClinicDataList(mClinicList);
	        	intent.putExtra("clinic_list", csd);
	        	startActivityForResult(intent, REQUEST_DEL);
		    }
	    });
	    mItemEdit = new ActionItem();
	    mItemEdit.setTitle(getResources().getString(R.string.edit));	// 編集
	    mItemEdit.setIcon(getResources().getDrawable(R.drawable.edit));
	    mItemEdit.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if (null != mQuickAction) {
			    	mQuickAction.dismiss();
			    }
			    Intent intent = new Intent(MyClinicActivity.this, MyEditActivity.class);
	        	startActivityForResult(intent, REQUEST_EDIT);
		    }
	    });
	    mItemLogout = new ActionItem();
	    mItemLogout.setTitle(getResources().getString(R.string.logout));
	    mItemLogout.setIcon(getResources().getDrawable(R.drawable.delete));
	    mItemLogout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyClinicActivity.this);
		    	alertDialogBuilder.setTitle(getResources().getString(R.string.logout));
		    	alertDialogBuilder.setMessage(getResources().getString(R.string.msg_logout));
		    	alertDialogBuilder.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
			    		// Logout only resets the "status" preference and opens MainActivity;
			    		// finish() removes this screen so going back does not return to the clinic
			    		// list.
			    		PreferencesAccess.writeInt(getApplicationContext(),"status", 0);
			    		Intent intent = new Intent(MyClinicActivity.this, MainActivity.class);
			    		startActivity(intent);
			    		finish();
					}
		    	});
		    	alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
		    	alertDialogBuilder.setCancelable(true);
		    	AlertDialog alertDialog = alertDialogBuilder.create();
		    	alertDialog.show();
		    }
	    });
	    GAnalytics.create(getApplicationContext());
	    GAnalytics.sendTrackPageView("MYクリニック画面");
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 再表示フラグ1の場合取得
		if (PreferencesAccess.readInt(this, "reload_flg") == 1) {
			initData();
		}
	}

	/**
	 * データ取得
	 */
	private void initData() {
		Resources res = getResources();
		// The handler dismisses the dialog and nulls it after each load, so a new dialog is
		// normally built here and this check only reuses one that is still open.
		if (null == mWaitDialog) {
			mWaitDialog = new ProgressDialog(this);
		}
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));	// 処理中
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				// Returning false lets the dialog handle the key as usual, so BACK also closes the
				// dialog while the worker keeps running.
				return false;
			}
		});
		mWaitDialog.show();
		// 前回のエラーとキャンセルを持ち越さない
		mErrorCode = 0;
		mCancelFlg = false;
		// A new thread is started on every call and any earlier one is left running; both write
		// the same fields.
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		try {
			if (!mCancelFlg) {
				Thread.sleep(10);
				DBA dba = new DBA();
				JSONObject jsonRet = dba.getMyClinic(mUserid);
				if (null == jsonRet) {
					mErrorCode = NETWORK_ERROR;
				} else {
					// For example, a reply with "ret":"NG" sets NORMAL_ERROR and leaves
					// mClinicList as it was, and the handler then shows the info-error dialog.
					if (!"OK".equals(jsonRet.getString("ret"))) {
						mErrorCode = NORMAL_ERROR;
					} else {
						mClinicList = makeClinicData(jsonRet);
					}
				}
			} else {
				// A cancelled load skips the request but still falls through to notify the
				// handler, so the wait dialog is always dismissed.
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			mErrorCode = NORMAL_ERROR;
			e.printStackTrace();
		} catch (JSONException e) {
			mErrorCode = NORMAL_ERROR;
			e.printStackTrace();
		}
		// Sent on every handled path, including the caught exceptions, because the handler is the
		// only place the wait dialog is closed.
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
			if (null != mWaitDialog) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyClinicActivity.this);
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
		    	adapter = new ClinicAdapter(MyClinicActivity.this, R.layout.listview_item, mClinicList);
			    setListAdapter(adapter);
			    // The reload flag is cleared only here, on success, and not on either error path.
			    PreferencesAccess.writeInt(getApplicationContext(), "reload_flg", 0);
			    adapter.notifyDataSetChanged();
			    // An empty but successful result still installs the empty adapter and then
			    // explains with a dialog that no clinic is registered.
			    if (0 == mClinicList.size()) {
			    	alertDialogBuilder.setTitle(res.getString(R.string.no_myclinic_title));	// マイクリニック無し
			    	alertDialogBuilder.setMessage(res.getString(R.string.no_myclinic));
			    	alertDialog = alertDialogBuilder.create();
			    	alertDialog.show();
		    	}
		    } else {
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
		// "data" is an array of arrays, and the groups are flattened in order, so [[A,B],[C]]
		// gives [A,B,C]. Each icon is downloaded on this worker thread before the clinic is added.
		// Any parse exception ends the loop and returns the clinics built so far.
		ClinicData clinic;
		List<ClinicData> clinicList = new ArrayList<ClinicData>();
		// 再取得時に前回分のバッジ数を加算しない
		mSumBadge = 0;
		try {
			JSONArray jsonListWork = jsonRet.getJSONArray("data");
			for (int i = 0 ; i < jsonListWork.length() ; i++) {
				JSONArray jsonList =  jsonListWork.getJSONArray(i);
				for (int j = 0 ; j < jsonList.length() ; j++) {
					JSONObject obj = jsonList.getJSONObject(j);
					clinic = new ClinicData();
					clinic.setId(obj.getInt("clinic_id"));
					clinic.setName(obj.getString("name"));
					clinic.setNameKana(obj.getString("name_kana"));
					clinic.setNameIdx(obj.getInt("name_idx"));
					clinic.setNameIdxKana(obj.getString("name_idx_kana"));
					clinic.setUrl(obj.getString("url"));
					int badge = obj.getInt("badge");
					clinic.setBadge(badge);
					mSumBadge += badge;
					String imgName = obj.getString("img");
					clinic.setImgName(imgName);
					// An empty or missing image name skips the download, and the clinic is listed
					// with no icon bytes.
					if (null != imgName && !"".equals(imgName)) {
						try {
							//アイコン画像用
							String urlStr = DBA.SERVER_URL + "img/c_icon/" + clinic.getImgName();
							URL url = new URL(urlStr);
System.out.println("url:" + url);
							InputStream istream = url.openStream();
							try {
								clinic.setIconImgDataByte(Util.getBytes(istream));
							} finally {
								istream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Written once per clinic with the running total, so badges 2, 0, 3 write 2,
					// 2, 5 and the final value is the sum. An empty "data" never writes, which
					// leaves the previous stored sum in place.
					PreferencesAccess.writeInt(this, "sum_badge", mSumBadge);
					clinicList.add(clinic);
				}
			}
			return clinicList;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return clinicList;
	}

	@Override
	public void onClick(View v) {
		if (v == mMenuBtn) {
	        // バーガーメニューからのメニュー選択時
		    mQuickAction = new QuickAction(v);
		    mQuickAction.addActionItem(mItemAdd);
		    mQuickAction.addActionItem(mItemDel);
		    mQuickAction.addActionItem(mItemEdit);
		    mQuickAction.addActionItem(mItemLogout);
		    mQuickAction.setAnimStyle(5);
		    mQuickAction.show();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ClinicData clinic = (ClinicData)l.getItemAtPosition(position);

		// クリニックIDを設定
		PreferencesAccess.writeInt(this, "clinicid", clinic.getId());
		PreferencesAccess.writeStr(this, "clinicname", clinic.getName());
		PreferencesAccess.writeInt(this, "badge", clinic.getBadge());

		Intent intent = new Intent(MyClinicActivity.this, BarcodeActivity.class);
        startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Sub-screens report success with result code 1. The reload starts first, and the message
		// dialog then opens on top of the wait dialog.
		if (1 == resultCode) {
			initData();
			if (REQUEST_ADD == requestCode) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.msg_add_success)	// マイクリニックを追加しました。
				.setPositiveButton("OK", null)
				.show();
			} else  if (REQUEST_DEL == requestCode) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.msg_del_success)	// マイクリニックを削除しました。
				.setPositiveButton("OK", null)
				.show();
			} else  if (REQUEST_EDIT == requestCode) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.msg_edit_success)	// 更新しました。
				.setPositiveButton("OK", null)
				.show();
			}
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
			// A running worker is not stopped; only the reference to a finished thread is dropped.
			if (!mThread.isAlive()) {
				mThread = null;
			}
		}
		// ArrayList解放
		if (null != mClinicList) {
			mClinicList.clear();
			mClinicList = null;
		}
		if (null != mQuickAction) {
			mQuickAction = null;
		}
	}

}
