/*
 * Static helpers. One rewrites a URL to point at a server set by a system property, two build
 * ordered maps of Android build values, and one returns a SHA-256 hex digest.
 */
package jp.weltedex.sapp.common;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Util {
	/** 接続先サーバの設定(例: http://127.0.0.1:8080)。未設定ならURLはそのまま */
	public static final String SERVER_PROPERTY = "sapp.server";

	/**
	 * URL(またはホスト名)のスキームとホストを設定のサーバに置き換えます。
	 */
	public static String filterDomain(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty()) {
			return url;
		}
		int scheme = url.indexOf("://");
		if (scheme < 0) {
			return server.replaceFirst("^[a-z]+://", "").replaceFirst("[:/].*$", "");
		}
		int path = url.indexOf('/', scheme + 3);
		return server.replaceFirst("/$", "") + (path < 0 ? "" : url.substring(path));
	}

	/**
	 * ゲームサーバに渡すクライアント情報
	 */
	public static Map<String, String> getUrlParams() {
		// LinkedHashMap keeps insertion order, so the keys come out in the order they are put.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("platform", "android");
		params.put("os_version", Build.VERSION.RELEASE);
		return params;
	}

	/**
	 * 課金レポート用の端末情報
	 */
	public static Map<String, String> getSystemInfo() {
		Map<String, String> info = new LinkedHashMap<>();
		info.put("model", Build.MODEL);
		info.put("manufacturer", Build.MANUFACTURER);
		info.put("os_version", Build.VERSION.RELEASE);
		info.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
		return info;
	}

	/**
	 * SHA-256のハッシュ値(16進数)
	 */
	public static String getHash(String original) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(original.getBytes(StandardCharsets.UTF_8))) {
				// %02x writes two lowercase hex digits per byte, so a negative byte such as -1
				// prints as "ff" and the result is always 64 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch only wraps a checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
