/*
 * Writes debug, warning and error messages to the Android log under one fixed tag. Each message
 * starts with the simple class name and method name of the code that called d, w or e.
 */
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

	/** [0] caller, [1] d/w/e, [2] 呼び出し元 (Thread#getStackTraceと違い、ランタイムのフレームを含まない) */
	private static String caller() {
		StackTraceElement e = new Throwable().getStackTrace()[2];
		String className = e.getClassName();
		// The package is cut off at the last dot, so a caller a.b.Foo.bar gives "Foo#bar ". For a
		// class without a package, lastIndexOf returns -1 and the whole name is kept.
		return className.substring(className.lastIndexOf('.') + 1) + "#" + e.getMethodName() + " ";
	}
}
