/*
 * Shows the patient's member barcode and next reservation. onCreate reads the clinic and user ids
 * from preferences and calls init, which shows a wait dialog and starts a worker thread running
 * run. run fetches the next reservation through DBA into mJsonRet and then posts a message. The
 * handler runs on the UI thread and either fills the views and calls makeBarcode, or falls back to
 * setErrorLeyout with cached values. mJsonRet and mCancelFlg are shared by the worker and the UI
 * thread, and run writes mJsonRet before it posts.
 */
package com.torrinix.p_connect.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.ActivityBase;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.GAnalytics;
import com.torrinix.p_connect.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バーコード画面
 */
public class BarcodeActivity extends ActivityBase implements View.OnClickListener, Runnable{
	/**
	 * Response of the last fetch, written by run on the worker thread and read by the handler; a
	 * null value is treated as a connection error.
	 */
	private JSONObject mJsonRet = null;
	/**
	 * Both ids are read from preferences in onCreate and passed to DBA; mUserId is also what the
	 * barcode encodes.
	 */
	int mClinicId;
	int mUserId;

	private ProgressDialog mWaitDialog;
	private Thread mThread;
	/**
	 * Set when Back or Search is pressed on the wait dialog. run checks it only once, before the
	 * fetch starts, so a press after that point does not stop the request.
	 */
	private boolean mCancelFlg = false;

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
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BarcodeActivity.this);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			alertDialogBuilder.setCancelable(true);
			Resources res = getResources();
	        try {
				// With no response, the cached data and a connection-error alert are shown. A ret
				// other than "OK" shows the same cached data but no alert.
				if(mJsonRet == null){
					setErrorLeyout();
					alertDialogBuilder.setTitle(res.getString(R.string.error));
					alertDialogBuilder.setMessage(res.getString(R.string.err_connect));
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}else if(!"OK".equals(mJsonRet.getString("ret"))){
					//取得失敗
		        	System.out.println("NG");
		        	setErrorLeyout();
				}else{
					// Each getString throws JSONException when its key is missing, which skips the
					// rest of this branch; the wait dialog is already gone, so the views keep
					// their layout defaults.
					JSONObject reserve = mJsonRet.getJSONObject("data");
					String userName = reserve.getString("user_name");
					String medicalNo = reserve.getString("medical_no");
					String shopName = reserve.getString("shop_name");
					String reserveDate = reserve.getString("reserve_date");
					String reserveTime = reserve.getString("reserve_time");
					TextView reserveDateText = (TextView) findViewById(R.id.reserveDate);
					TextView reserveTimeText = (TextView) findViewById(R.id.reserveTime);
					TextView reserveShopText = (TextView) findViewById(R.id.reserveShop);
					TextView useridText = (TextView) findViewById(R.id.userid);
					TextView medicalNoText = (TextView) findViewById(R.id.medicalNo);
					TextView userNameText = (TextView) findViewById(R.id.userName);
					if(medicalNo == null || "".equals(medicalNo)){
						medicalNoText.setText("");
					}else{
						// Cached so setErrorLeyout can show the last known number when a later
						// fetch fails; an empty value leaves the earlier cache untouched.
						PreferencesAccess.writeStr(getApplicationContext(), "medicalno", medicalNo);
						medicalNoText.setText(res.getString(R.string.medical_no)+medicalNo);
					}
					if(userName == null || "".equals(userName)){
						userNameText.setText("");
					}else{
						userNameText.setText(userName + " " + res.getString(R.string.sama) );
						PreferencesAccess.writeStr(getApplicationContext(), "username", userName);
					}
					if(mUserId == 0){
						//ユーザ未登録時
						mUserId = 0;
					}
					// Zero-pads to ten digits, e.g. user id 42 displays as 0000000042, while the
					// barcode below encodes the unpadded "42".
					useridText.setText(String.format("%1$010d", mUserId));
					if(reserveDate == null || "".equals(reserveDate)){
						//予約無し
						LinearLayout ll = (LinearLayout) findViewById(R.id.reserveLayout);
						// INVISIBLE hides the reservation block but keeps its space in the layout.
						ll.setVisibility(LinearLayout.INVISIBLE);
					}else{
						reserveShopText.setText(shopName);
						reserveDateText.setText(reserveDate);
						reserveTimeText.setText(reserveTime);
					}

					makeBarcode(String.valueOf(mUserId));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * The ids are read before init is called, because the worker thread that init starts sends
	 * them to DBA.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClinicId = PreferencesAccess.readInt(getApplicationContext(), "clinicid");
        mUserId = PreferencesAccess.readInt(getApplicationContext(), "userid");

        // The custom title feature has to be requested before setContentView; setFeatureInt then
        // installs the titlebar layout that holds R.id.title.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_barcode);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//タイトル描画
		TextView titleText = (TextView) findViewById(R.id.title);
		String clinicName = PreferencesAccess.readStr(getApplicationContext(), "clinicname");

		titleText.setText(clinicName);


		//ボタン
		Button barcodeBtn = (Button) findViewById(R.id.tab_barcode);
		barcodeBtn.setOnClickListener(this);
		Button pointBtn = (Button) findViewById(R.id.tab_point);
		pointBtn.setOnClickListener(this);
		Button scheduleBtn = (Button) findViewById(R.id.tab_schedule);
		scheduleBtn.setOnClickListener(this);
		//下ボタン
		ImageButton sinBtn = (ImageButton) findViewById(R.id.bottom_btn1);
		sinBtn.setOnClickListener(this);
		ImageButton tenpoBtn = (ImageButton) findViewById(R.id.bottom_btn2);
		tenpoBtn.setOnClickListener(this);
		ImageButton newsBtn = (ImageButton) findViewById(R.id.bottom_btn3);
		newsBtn.setOnClickListener(this);
		// The stored badge count is read from preferences and passed to setBadge.
		int badge = PreferencesAccess.readInt(this, "badge");
		setBadge(badge);

		init();

		//google analytics
		GAnalytics.sendTrackPageView("バーコード画面");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Shows the wait dialog before starting the thread, so the handler finds a dialog to dismiss
     * when the worker answers.
     */
    private void init(){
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
        // スレッドの処理を開始
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Runs on the worker thread. Whichever branch is taken, and even after an interrupt during the
     * sleep, it ends by posting message 0, so the handler runs once per init.
     */
    public void run() {
        try {
            if( !mCancelFlg ){
                Thread.sleep(10);
                // 次回予約取得
                DBA dba = new DBA();
                mJsonRet = dba.getNextReserve(mClinicId, mUserId);
            }else{
                // キャンセルフラグFalse化
                mCancelFlg = false;
            }
        } catch (InterruptedException e) {
        }
        // プログレスバーを消す
        handler.sendEmptyMessage(0);
    }

	/**
	 * The barcode tab and bottom_btn1 do nothing. The other buttons open their screen and finish
	 * this one, so it is not kept on the back stack.
	 */
	@Override
	public void onClick(View v) {
		//各ボタンのクリック動作
		if(R.id.tab_barcode == v.getId()){
		}else if(R.id.tab_point == v.getId()){
			Intent intent = new Intent(this, PointActivity.class);
	        startActivity(intent);
			finish();
		}else if(R.id.tab_schedule == v.getId()){
			//スケジュール画面へ
			Intent intent = new Intent(this, ScheduleActivity.class);
	        startActivity(intent);
			finish();
		}else if(R.id.bottom_btn1 == v.getId()){
		}else if(R.id.bottom_btn2 == v.getId()){
			//店舗一覧画面へ
			Intent intent = new Intent(this, ShopListActivity.class);
	        startActivity(intent);
			finish();
		}else if(R.id.bottom_btn3 == v.getId()){
			 //お知らせ画面へ
			 Intent intent = new Intent(this, NewsListActivity.class);
	         startActivity(intent);
	         finish();
		}
	}

	/**
	* バーコードを作成する
	* @param num バーコードに格納する文字列
	*/
	private void makeBarcode(String num){
		Code128Writer writer = new Code128Writer();
		try {
			//画面サイズを取得
			Display disp = getWindowManager().getDefaultDisplay();
			int iDispHeight = disp.getHeight();
			int iDispWidth = disp.getWidth();
			//表示する画像サイズ定義(幅は画面の80%、高さは画面の40%で最大200)
			int iImgSize = (int) (iDispHeight * 0.4);
			int iImgSizeWidth = (int) (iDispWidth * 0.8);
			if(200 < iImgSize){
				iImgSize = 200;
			}
		    // The loop below uses the returned matrix's own width and height, not the sizes
		    // requested here.
		    BitMatrix bm = writer.encode(num, BarcodeFormat.CODE_128, iImgSizeWidth, iImgSize);
		    int width = bm.getWidth();
		    int height = bm.getHeight();
		    int[] pixels = new int[width * height];
		    for (int y = 0; y < height; y++) {
		      int offset = y * width;
		      for (int x = 0; x < width; x++) {
		        // Row-major fill: a set module becomes opaque black and every other pixel opaque
		        // white.
		        pixels[offset + x] = bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
		      }
		    }
		    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		    //バーコード設定
		    ImageView ivBarcode = (ImageView) findViewById(R.id.barcodeImg);
		    ivBarcode.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 待機ダイアログを閉じる
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
        if( mJsonRet != null ){
            mJsonRet = null;
        }
        // The thread reference is dropped only once the thread has finished; a worker that is
        // still running keeps posting to this activity's handler.
        if( mThread != null && !mThread.isAlive() ){
            mThread = null;
        }
    }

	/**
	 * エラー時の画面表示
	 */
	private void setErrorLeyout(){
		// Fallback view used when the fetch fails. It hides the reservation block and shows the
		// medical number and user name cached by the last successful fetch, or the no_setting and
		// user_no_setting strings when nothing is cached; LoginActivity clears both values on
		// login.
		LinearLayout ll = (LinearLayout) findViewById(R.id.reserveLayout);
		ll.setVisibility(LinearLayout.INVISIBLE);
		Resources res = getResources();
		String medicalNo = PreferencesAccess.readStr(getApplicationContext(), "medicalno");
		String userName = PreferencesAccess.readStr(getApplicationContext(), "username");
		TextView useridText = (TextView) findViewById(R.id.userid);
		TextView medicalNoText = (TextView) findViewById(R.id.medicalNo);
		TextView userNameText = (TextView) findViewById(R.id.userName);
		if(medicalNo == null || "".equals(medicalNo)){
			medicalNo = res.getString(R.string.no_setting);
		}
		medicalNoText.setText(res.getString(R.string.medical_no)+medicalNo);

		System.out.println(userName);
		if(userName == null || "".equals(userName)){
			userName = res.getString(R.string.user_no_setting);
		}else{
			userName = userName + " " + res.getString(R.string.sama);
		}
		userNameText.setText(userName);
		if(mUserId == 0){
			//ユーザ未登録時
			mUserId = 0;
		}
		useridText.setText(String.format("%1$010d", mUserId));
		// The barcode is still built from mUserId, so it stays usable without a server response.
		makeBarcode(String.valueOf(mUserId));
	}

}
