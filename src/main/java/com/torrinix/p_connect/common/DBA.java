/*
 * Sends each request to the server as a form POST and hands back the parsed JSON reply. Each
 * public method names one API path under SERVER_URL + "api/" and passes its arguments to post as
 * name, value pairs. post builds the body, writes it, reads the whole reply with Util.getBytes and
 * parses it. Any I/O or parse failure is logged and turned into null, so every caller must check
 * for null. Calls block the calling thread for up to the timeouts.
 */
package com.torrinix.p_connect.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーとの通信
 * 各メソッドはサーバーの応答(JSON)を返す。通信できない場合はnull。
 */
public class DBA {

	/**
	 * サーバーのURL（起動時にシステムプロパティ p_connect.server で指定できる）
	 */
	public static final String SERVER_URL = System.getProperty("p_connect.server",
			"http://203.0.113.15/p_connect_new/");

	/**
	 * Milliseconds, applied separately to connecting and to reading, so a server that accepts but
	 * never answers holds a call for about 10 s more.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * ログイン
	 */
	public JSONObject login(String mail, String pwd, String regid) {
		return post("login", "mail", mail, "pwd", pwd, "regid", regid);
	}

	/**
	 * 次回予約の取得
	 */
	public JSONObject getNextReserve(int clinicId, int userId) {
		return post("next_reserve", "clinic_id", clinicId, "user_id", userId);
	}

	/**
	 * MYクリニックの取得
	 */
	public JSONObject getMyClinic(int userId) {
		return post("my_clinic", "user_id", userId);
	}

	/**
	 * 追加できるクリニックの取得
	 */
	public JSONObject getAddSearchMyClinic(int userId) {
		return post("add_search", "user_id", userId);
	}

	/**
	 * MYクリニックの追加
	 */
	public JSONObject addMyClinic(int clinicId, int userId) {
		return post("add_my_clinic", "clinic_id", clinicId, "user_id", userId);
	}

	/**
	 * MYクリニックの削除
	 */
	public JSONObject delMyClinic(int clinicId, int userId) {
		return post("del_my_clinic", "clinic_id", clinicId, "user_id", userId);
	}

	/**
	 * 登録情報の変更（パスワードが空なら変更しない）
	 */
	public JSONObject updateMyData(int userId, String mail, String pass) {
		return post("update_my_data", "user_id", userId, "mail", mail, "pass", pass);
	}

	/**
	 * お知らせの取得（未読数をクリア）
	 */
	public JSONObject getNewsAndClearBadge(int clinicId, int userId) {
		return post("news", "clinic_id", clinicId, "user_id", userId);
	}

	/**
	 * ポイントの取得
	 */
	public JSONObject getPoint(int clinicId, int userId) {
		return post("point", "clinic_id", clinicId, "user_id", userId);
	}

	/**
	 * 予定・履歴の取得
	 */
	public JSONObject getReserve(int clinicId, int userId) {
		return post("reserve", "clinic_id", clinicId, "user_id", userId);
	}

	/**
	 * 医院情報の取得
	 */
	public JSONObject getShop(int clinicId) {
		return post("shop", "clinic_id", clinicId);
	}

	/**
	 * 名前と値の組をPOSTし、応答をJSONで返す
	 */
	private JSONObject post(String api, Object... params) {
		HttpURLConnection con = null;
		try {
			StringBuilder body = new StringBuilder();
			// params must alternate name, value: index i is a name and i + 1 its value, so an odd
			// count throws ArrayIndexOutOfBoundsException, which is not caught here. Only values
			// are URL-encoded; numbers pass through String.valueOf, so ("clinic_id", 1, "user_id",
			// 2) gives clinic_id=1&user_id=2.
			for (int i = 0; i < params.length; i += 2) {
				if (i > 0) {
					body.append('&');
				}
				body.append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			// For "shop" this is SERVER_URL + "api/shop", so SERVER_URL must end with a slash for
			// the path to join.
			con = (HttpURLConnection) new URL(SERVER_URL + "api/" + api).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			// Turning on output makes HttpURLConnection send the body as a POST.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// A reply with an HTTP error status makes getInputStream throw IOException, so such
			// replies also end in null.
			InputStream in = con.getInputStream();
			String text = new String(Util.getBytes(in), "UTF-8");
			in.close();
			return new JSONObject(text);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// The connection is released on success and on every failure, caught or not.
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}
}
