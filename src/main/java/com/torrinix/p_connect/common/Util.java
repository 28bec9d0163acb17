/*
 * Small shared helpers: the app's version name, reading a stream to its end, and salting and
 * hashing passwords for storage. hashPassword and checkPassword both go through pbkdf2, so its
 * iteration count, key length and algorithm must stay the same, or stored values stop matching.
 */
package com.torrinix.p_connect.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 共通処理
 */
public class Util {

	/**
	 * バージョン名の取得
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * ストリームを最後まで読み込む
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// read returns -1 only at end of stream; each chunk of up to 4096 bytes is copied by its
		// real length, so a short last read adds no padding.
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * 保存用のパスワード（ランダムなソルトとPBKDF2のハッシュを「ソルト:ハッシュ」で返す）
	 */
	public static String hashPassword(String pwd) {
		String salt = UUID.randomUUID().toString();
		return salt + ":" + pbkdf2(pwd, salt);
	}

	/**
	 * 入力されたパスワードが保存値と一致するか（以前の版が平文で保存した値も読む）
	 */
	public static boolean checkPassword(String pwd, String stored) {
		// A hashed value is salt:hash, and a UUID salt holds no colon, so the first colon splits
		// it. The hash is recomputed from the input with that salt and compared; a value without a
		// colon can only match by equality.
		int sep = stored.indexOf(':');
		return pwd.equals(stored)
				|| (sep >= 0 && stored.substring(sep + 1).equals(pbkdf2(pwd, stored.substring(0, sep))));
	}

	private static String pbkdf2(String pwd, String salt) {
		try {
			// 10000 iterations and a 256-bit key give 32 bytes, which Base64 turns into 44
			// characters; NO_WRAP keeps them on one line.
			PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
