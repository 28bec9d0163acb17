/*
 * Shows the clinic's news list. onCreate reads the clinic name, user id and clinic id from
 * preferences and wires the three bottom buttons. initData then shows a spinner and starts a
 * worker thread that runs run(). run fetches the news JSON through DBA into mJsonRet and posts an
 * empty message. The handler closes the spinner, then either builds NewsData rows into the list
 * adapter and resets the stored badge counts, or shows an error dialog; tapping a row opens
 * NewsDetailActivity with that row's fields.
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
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.ListActivityBase;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.data.NewsData;
import com.torrinix.p_connect.list.NewsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ画面
 *
 */
public class NewsListActivity extends ListActivityBase implements OnClickListener, Runnable {

	/**
	 * Filled only by the handler when the reply's ret is "OK"; it stays null if the fetch fails,
	 * and onDestroy clears it.
	 */
	List<NewsData> mNewsList;
	/**
	 * One per instance of this screen; handleMessage dismisses and nulls it, so each show needs
	 * exactly one message.
	 */
	private ProgressDialog mWaitDialog;
	NewsAdapter adapter;

	/**
	 * Read from preferences in onCreate before the worker starts, so run() passes the stored
	 * values to getNewsAndClearBadge.
	 */
	int mUserid;
	int mClinicId;

	private Thread mThread;
	/**
	 * Written by the worker thread in run() and read by the handler only after the message that
	 * run() sends last; null here selects the connection error dialog.
	 */
	private JSONObject mJsonRet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the titlebar layout to replace the default title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_newslist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		TextView titleText = (TextView) findViewById(R.id.title);
		String clinicName = PreferencesAccess.readStr(getApplicationContext(), "clinicname");
		titleText.setText(clinicName);

		mUserid = PreferencesAccess.readInt(getApplicationContext(), "userid");
		mClinicId = PreferencesAccess.readInt(getApplicationContext(), "clinicid");

		// 下部ボタン制御
		ImageButton sinBtn = (ImageButton)findViewById(R.id.bottom_btn1);
		sinBtn.setOnClickListener(this);
		
		ImageButton tenpoBtn = (ImageButton)findViewById(R.id.bottom_btn2);
		tenpoBtn.setOnClickListener(this);
		
		ImageButton newsBtn = (ImageButton)findViewById(R.id.bottom_btn3);
		newsBtn.setOnClickListener(this);

		// データの取得処理
		initData();
		
		GAnalytics.sendTrackPageView("お知らせ画面");
		
	}

	/**
	 * データの初期化処理
	 */
	private void initData() {

		Resources res =getResources();
		
		// The spinner is created and shown before the thread starts so it is on screen while the
		// worker runs; only handleMessage or onDestroy closes it.
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// キーリスナー登録
        mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	// Returning false leaves every key to the dialog's default handling.
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
		// The Handler was built with no Looper argument while the activity was being constructed,
		// so this runs on that thread and may touch views and dialogs directly.
		public void handleMessage(Message msg) {
			// 破棄済みの画面には何もしない（待機ダイアログはonDestroyで閉じている）
			if (isDestroyed()) {
				return;
			}

			// The spinner is closed before any alert is built, so an error dialog does not appear
			// underneath it.
			mWaitDialog.dismiss();
			mWaitDialog = null;

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewsListActivity.this);
			alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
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
					alertDialogBuilder.setMessage(res.getString(R.string.err_connect));
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				} else {

					// A missing "ret", "data" or item field throws JSONException; the catch below
					// shows the information error.
					if("OK".equals(mJsonRet.getString("ret"))){
						mNewsList = new ArrayList<NewsData>();

						// Each element becomes one NewsData with six fields; an empty "data" array
						// gives an empty list and no dialog.
						JSONArray jsonListWork = mJsonRet.getJSONArray("data");
						for (int i = 0; i < jsonListWork.length(); i++) {
							JSONObject jsonObj = jsonListWork.getJSONObject(i);
							NewsData news = new NewsData();
							news.setNewsid(jsonObj.getInt("news_id"));
							news.setNewsDate(jsonObj.getString("news_date"));
							news.setTitle(jsonObj.getString("title"));
							news.setLinkTitle(jsonObj.getString("link_title"));
							news.setLinkUrl(jsonObj.getString("link_url"));
							news.setComment(jsonObj.getString("comment"));
							mNewsList.add(news);
						}
						adapter = new NewsAdapter(NewsListActivity.this, R.layout.newslist_item, mNewsList);
						setListAdapter(adapter);

						// Subtracts this screen's unread count from the stored total and zeroes
						// it; for example, sum_badge 5 and badge 2 are stored as sum_badge 3 and
						// badge 0.
						int sumBadge = PreferencesAccess.readInt(getApplicationContext(), "sum_badge");
						int badge = PreferencesAccess.readInt(getApplicationContext(), "badge");
						int newSumBadge = sumBadge - badge;

						PreferencesAccess.writeInt(getApplicationContext(), "badge", 0);
						PreferencesAccess.writeInt(getApplicationContext(), "sum_badge", newSumBadge);

						// reload_flg is written as 1 only after a successful load.
						PreferencesAccess.writeInt(getApplicationContext(), "reload_flg", 1);
						adapter.notifyDataSetChanged();

					} else {
						alertDialogBuilder.setTitle(res.getString(R.string.err_getinfo_title));
						alertDialogBuilder.setMessage(res.getString(R.string.err_getinfo));
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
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

	/**
	 * Worker body. The message is sent even when the sleep is interrupted and the fetch is
	 * skipped, so the handler still closes the spinner and, with mJsonRet null, shows the
	 * connection error.
	 */
	public void run() {

		try {
			// 10ms 待つ（ダイアログを表示するため）
			Thread.sleep(10);

			DBA dba = new DBA();
			mJsonRet = dba.getNewsAndClearBadge(mClinicId, mUserid);

		} catch (InterruptedException e) { e.printStackTrace(); }

		// メッセージ送信
		handler.sendEmptyMessage(0);
	}

	/**
	 * リスト選択時のイベント
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 親クラスのメソッド実行
		super.onListItemClick(l, v, position, id);

		//選択されたアイテムを取得
		NewsData news = (NewsData) l.getItemAtPosition(position);

		//画面遷移
		Intent intent = new Intent(this, NewsDetailActivity.class);

		// Only these five display fields are passed; news_id is not sent to the detail screen.
		intent.putExtra("title", news.getTitle());
		intent.putExtra("news_date", news.getNewsDate());
		intent.putExtra("comment", news.getComment());
		intent.putExtra("link_title", news.getLinkTitle());
		intent.putExtra("link_url", news.getLinkUrl());

		startActivity(intent);
		// Finishing here means Back from the detail screen does not return to this list.
		finish();
	}

	public void onClick(View v) {

		// bottom_btn3 is this screen itself, so it does nothing; the other two buttons open their
		// screen and finish this one.
		if(R.id.bottom_btn1 == v.getId()) {
			// 診察券画面へ遷移
			Intent intent = new Intent(this, BarcodeActivity.class);
			startActivity(intent);
			finish();
		} else if (R.id.bottom_btn2 == v.getId()) {
			//店舗画面へ遷移
			Intent intent = new Intent(this, ShopListActivity.class);
			startActivity(intent);
			finish();
		}else if (R.id.bottom_btn3 == v.getId()) {
			// 処理なし
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 待機ダイアログを閉じる
		if (mWaitDialog != null) {
			// This covers a screen destroyed while the spinner is still showing; once the handler
			// has run, the field is already null.
			mWaitDialog.dismiss();
		}

		if (mJsonRet != null) {
			mJsonRet = null;
		}

		// A thread still running is left alone; its message still reaches the handler, which ignores
		// it after destroy.
		if(mThread != null && !mThread.isAlive() ){
			mThread = null;
		}

		if(mNewsList != null){
			mNewsList.clear();
			mNewsList = null;
		}
	}
}
