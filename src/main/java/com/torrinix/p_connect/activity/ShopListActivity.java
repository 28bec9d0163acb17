/*
 * Lists the clinic's shops and opens a detail screen for the tapped row. onCreate reads the title
 * and IDs from preferences, wires the bottom buttons, and calls initData. initData shows a wait
 * spinner and starts a worker thread running run(). run fetches the shop data into mJsonRet and
 * posts one message to the main-thread handler. The handler closes the spinner, then shows an
 * error or fills the list with ShopData. A row tap copies that shop's fields into extras for
 * ShopDetailActivity.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.ListActivityBase;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.data.ShopData;
import com.torrinix.p_connect.list.ShopAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医院情報一覧画面
 */
public class ShopListActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Written by the worker thread in run() and read by the handler on the main thread; null means
	 * no result was stored.
	 */
	private JSONObject mJsonRet = null;
	/**
	 * One per instance of this screen. The handler dismisses it and sets it to null when the
	 * result arrives; onDestroy dismisses it if the screen goes first.
	 */
	private ProgressDialog mWaitDialog = null;
	/**
	 * Filled by the handler; its items are what onListItemClick reads back through the ListView.
	 */
	List<ShopData> mShopList;
	ShopAdapter adapter;

	// ユーザID
	int mUserid;
	// 医院ID
	int mClinicId;
	// 利用可能ポイント
	TextView mPointSumText;

	private Thread mThread;

	@Override
	protected void onCreate(
		final Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);

		// カスタムタイトルを使う指定（setContentViewの前に行う必要がある）
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_shoplist);

		// タイトル設定
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		final TextView titleText = (TextView) findViewById(R.id.title);
		final String title = PreferencesAccess.readStr(getApplicationContext(), "clinicname");
		titleText.setText(title);

		// ユーザID読み取りセット
		mUserid = PreferencesAccess.readInt(getApplicationContext(), "userid");
		// 医院ID読み取りセット
		mClinicId= PreferencesAccess.readInt(getApplicationContext(), "clinicid");
		// ボタンを取得
		final ImageButton sinBtn = (ImageButton) findViewById(R.id.bottom_btn1);
		sinBtn.setOnClickListener(this);
		final ImageButton tenpoBtn = (ImageButton) findViewById(R.id.bottom_btn2);
		tenpoBtn.setOnClickListener(this);
		final ImageButton newsBtn = (ImageButton) findViewById(R.id.bottom_btn3);
		newsBtn.setOnClickListener(this);

		// タイトルバーのバッジ設定
		final int readBadge = PreferencesAccess.readInt(this, "badge");
		setBadge(readBadge);

		// 初期データを設定する
		initData();
		
		// GoogleAnalytics
		GAnalytics.sendTrackPageView("医院情報画面");
	}

	/**
	 * 初期データ設定
	 */
	private void initData() {

		// リソースを取得
		final Resources res = getResources();

		// ダイアログを生成する
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// This listener never consumes a key, so the dialog keeps its default key handling, and
		// there is no cancel flag, so run() always fetches.
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
		// Shown before the thread starts, so the handler always has a dialog to dismiss.
		mWaitDialog.show();

		// サブスレッド生成
		mThread = new Thread(this);
		mThread.start();
	}

	/**
	 * 医院情報取得
	 */
	public void run() {

		try {
			// 指定時間(ミリ秒）だけスレッドを休める 
			Thread.sleep(10);
			final DBA dba = new DBA();
			// Only the clinic ID is sent. If the sleep is interrupted, this is skipped and
			// mJsonRet stays null.
			mJsonRet = dba.getShop(mClinicId);
		} catch (InterruptedException e) {
		}

		// 医院情報設定
		handler.sendEmptyMessage(0);
	}

	/**
	 * ハンドラ
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the main looper, since the Handler was created with no arguments during
		// construction on the main thread.
		public void handleMessage(Message msg) {
			// 破棄済みの画面には何もしない（待機ダイアログはonDestroyで閉じている）
			if (isDestroyed()) {
				return;
			}
			// Safe to dereference because each run posts exactly one message and only this method
			// sets the field to null.
			mWaitDialog.dismiss();
			mWaitDialog = null;

			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShopListActivity.this);
			//ボタンイベントの定義
			alertDialogBuilder.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialogBuilder.setCancelable(true);
			Resources res = getResources();
			AlertDialog alertDialog = null;

			try {
				// A null response is reported as a connection failure.
				if (mJsonRet == null) {
					alertDialogBuilder.setTitle(res.getString(R.string.error));
					alertDialogBuilder.setMessage(res.getString(R.string.err_connect));
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				} else if ("OK".equals(mJsonRet.getString("ret"))) {

					// 医院リスト生成
					mShopList = new ArrayList<>();

					// レスポンスデータ取り出し
					JSONArray jsonListWork = mJsonRet.getJSONArray("data");
					JSONObject jsonObj = null;
					for (int i = 0; i < jsonListWork.length(); i++) {
						// Every entry must carry all nine keys. A missing key or wrong type throws
						// JSONException, which abandons the loop with no adapter set; the catch below
						// shows the information error.
						jsonObj = jsonListWork.getJSONObject(i);

						// 医院データ
						final ShopData shop = new ShopData();
						shop.setName(jsonObj.getString("name"));
						shop.setShopid(jsonObj.getInt("shop_id"));
						shop.setAddress(jsonObj.getString("address"));
						shop.setAddress2(jsonObj.getString("address2"));
						shop.setLat(jsonObj.getString("lat"));
						shop.setLon(jsonObj.getString("lon"));
						shop.setTel(jsonObj.getString("tel"));
						shop.setMail(jsonObj.getString("mail"));
						shop.setZip(jsonObj.getString("zip"));
						mShopList.add(shop);
					}

					// The adapter is set only after every entry has parsed, so a bad entry leaves
					// the list without an adapter.
					adapter = new ShopAdapter(ShopListActivity.this, R.layout.shoplist_item, mShopList);
					setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					// Any "ret" value other than "OK" shows the same information error as a
					// malformed response.
					alertDialogBuilder.setTitle(res.getString(R.string.err_getinfo_title));
					alertDialogBuilder.setMessage(res.getString(R.string.err_getinfo));
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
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
	 * Opens the detail screen for the tapped row and closes this list.
	 */
	@Override
	protected void onListItemClick(
		final ListView l,
		final View v,
		final int position,
		final long id
	) {
		super.onListItemClick(l, v, position, id);

		// 選択された項目のデータを取得
		final ShopData shop = (ShopData) l.getItemAtPosition(position);

		final Intent intent = new Intent(this, ShopDetailActivity.class);
		// The detail screen reads zip, address, address2, tel, mail, lat and lon from these
		// extras.
		intent.putExtra("name", shop.getName());
		intent.putExtra("address", shop.getAddress());
		intent.putExtra("address2", shop.getAddress2());
		intent.putExtra("lat", shop.getLat());
		intent.putExtra("lon", shop.getLon());
		intent.putExtra("tel", shop.getTel());
		intent.putExtra("mail", shop.getMail());
		intent.putExtra("zip", shop.getZip());
		startActivity(intent);
		// Finishing here means Back on the detail screen starts a new list instead of returning to
		// this one, and the new list fetches again.
		finish();
   }

    /**
     * Only bottom_btn1 and bottom_btn3 leave the screen. Each one starts its target and finishes
     * this one, and bottom_btn2 does nothing because it points to this screen.
     */
    public void onClick(
        final View v
    ) {
        // バーコード決済画面へ移動
        if (R.id.bottom_btn1 == v.getId()) {
            final Intent intent = new Intent(this, BarcodeActivity.class);
            startActivity(intent);
            finish();
        }
        // 医院情報画面へ移動
        else if (R.id.bottom_btn2 == v.getId()) {
            // 処理なし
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
			// Covers the case where the screen is destroyed before the handler has dismissed the
			// dialog.
			mWaitDialog.dismiss();
		}

		if (mJsonRet != null) {
			mJsonRet = null;
		}
		// The reference is dropped only if the thread has finished. A fetch still running keeps
		// going; the handler ignores its result once this screen is destroyed.
		if (mThread != null && !mThread.isAlive()) {
			mThread = null;
		}
		// Clears and releases the list that the adapter was built on.
		if(mShopList != null) {
			mShopList.clear();
			mShopList = null;
		}
	}
}
