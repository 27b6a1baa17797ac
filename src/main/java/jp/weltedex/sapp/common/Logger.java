package jp.weltedex.sapp.common;

import android.util.Log;

/**
 * ログ出力。行頭に呼び出し元のクラス名とメソッド名を付けます。
 */
public class Logger {
	public static final String TAG = "sapp";

	public static void d(String msg) {
		Log.d(TAG, caller() + msg);
	}

	public static void w(String msg) {
		Log.w(TAG, caller() + msg);
	}

	public static void e(String msg) {
		Log.e(TAG, caller() + msg);
	}

	/** [0] getStackTrace, [1] caller, [2] d/w/e, [3] 呼び出し元 */
	private static String caller() {
		StackTraceElement e = Thread.currentThread().getStackTrace()[3];
		String className = e.getClassName();
		return className.substring(className.lastIndexOf('.') + 1) + "#" + e.getMethodName() + " ";
	}
}
