/*
 * A single shared instance that stores strings in the app's private SharedPreferences file, named
 * after the package, using each Key constant's name as the stored key.
 */
package jp.weltedex.sapp.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの設定値(SharedPreferences)を扱うシングルトン
 */
public class Preferences {

	public enum Key {
		UID_NAME,
		REFERRER_NAME
	}

	private static final Preferences sInstance = new Preferences();
	private SharedPreferences mPreferences;

	public static Preferences getInstance() {
		return sInstance;
	}

	/**
	 * Must run before getString or putString, because until then mPreferences is null and both of
	 * them throw NullPointerException.
	 */
	public void initialize(Context context) {
		mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public String getString(Key key, String defValue) {
		return mPreferences.getString(key.name(), defValue);
	}

	public void putString(Key key, String value) {
		// commit writes synchronously on the calling thread before returning.
		mPreferences.edit().putString(key.name(), value).commit();
	}
}
