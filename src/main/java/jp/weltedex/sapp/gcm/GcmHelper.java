/*
 * Manages this device's push-messaging registration ID. It checks for Google Play services, reads
 * a cached ID from a private SharedPreferences file, and registers in the background. The cache is
 * stamped with the app version code, so getRegistrationId returns empty after an upgrade.
 * registerInBackground gets an ID from GoogleCloudMessaging and posts it, with the uid and the
 * common URL parameters, to a backend. It stores the ID only if the backend answers with JSON
 * status 1, so a failed send leaves the cache as it was. Errors are sent as crash reports rather
 * than thrown, except the RuntimeException from getAppVersion.
 */
package jp.weltedex.sapp.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Map;

import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class GcmHelper {
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private Context mContext;
	
	public GcmHelper(Context context) {
		// Keeps the application context, so the helper holds no reference to a passed-in Activity.
		mContext = context.getApplicationContext();
		logDebug("GCM helper created.");
	}
	
	public void logDebug(String message) {
		Logger.d(message);
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	public boolean checkPlayServices(Activity activity) {
		logDebug("checkPlayServices started");
		try {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			logDebug("resultCode is " + String.valueOf(resultCode));
			if (resultCode != ConnectionResult.SUCCESS) {
				// A user-recoverable error also returns false; only the unrecoverable case is
				// logged.
				if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					logDebug("This device is not supported.");
				}
				return false;
			}
		} catch(Exception e) {
			// Any exception from the Play services check counts as unavailable.
			GoogleAnalyticsManager.sendCrashReport(e);
			return false;
		}
		return true;
	}
	
	public String getRegistrationId() {
		final SharedPreferences preferences = getGCMPreferences();
		String registrationId = preferences.getString(PROPERTY_REG_ID, "");
		// An empty string means no ID has ever been stored.
		if ("".equals(registrationId)) {
			logDebug("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// The default of Integer.MIN_VALUE makes an ID saved without a version look stale. A
		// versionCode change from 5 to 6, for example, returns empty so the caller registers
		// again.
		if (registeredVersion != getAppVersion()) {
			logDebug("App version changed.");
			return "";
		}
		return registrationId;
	}
	
	private SharedPreferences getGCMPreferences() {
		// The file is named after MainActivity's simple name and opened in private mode. Both the
		// ID and its version live here.
		return mContext.getSharedPreferences(
				MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			GoogleAnalyticsManager.sendCrashReport(e);
			// Reports the missing package, then rethrows unchecked. This reaches callers of
			// getRegistrationId and storeRegistrationId.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public void registerInBackground() {
		// register and the backend post both block, so they run off the main thread. The message
		// is logged on the main thread afterwards.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
					String registrationId = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + registrationId;
					// Caches the ID only when the backend confirms it, so the next
					// getRegistrationId call returns empty and triggers a retry otherwise.
					if (sendRegistrationIdToBackend(registrationId)) {
						storeRegistrationId(registrationId);
					}
				} catch (IOException ex) {
					GoogleAnalyticsManager.sendCrashReport(ex);
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
			@Override
			protected void onPostExecute(String msg) {
				logDebug(msg);
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Returns true only for a 2xx response whose JSON body has status 1. Any exception, including
	 * a non-2xx response or unparsable JSON, returns false.
	 */
	private boolean sendRegistrationIdToBackend(String registrationId) {
		boolean result = false;
		final OkHttpClient client = new OkHttpClient();
		try {
			FormBody.Builder builder = new FormBody.Builder()
					.add("uid", Preferences.getInstance().getString(Preferences.Key.UID_NAME, null));

			Map<String, String> urlParams = Util.getUrlParams();
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				builder.add(entry.getKey(), entry.getValue());
			}
			// The device token is added after the uid and the common URL parameters.
			builder.add("device_token", registrationId);

			Request request = new Request.Builder()
					.url(Util.filterDomain("http://api.example/rewrite/index.php?rewrite=api/register_device_token.php"))
					.post(builder.build())
					.build();

			final Response response = client.newCall(request).execute();
			// A non-2xx response is closed before throwing. The catch below turns this into false.
			if (!response.isSuccessful()) {
				response.close();
				throw new IOException("Unexpected code " + response);
			}

			// response code, response body
			int status = response.code();
			String resBody = response.body().string();
			logDebug("GcmHelper/response/status: " + status);
			logDebug("GcmHelper/response/body: " + resBody);
			// analyze response body
			JSONObject json = new JSONObject(resBody);
			// success
			if (json.getInt("status") == 1) {
				result = true;
			}

		} catch(Exception e) {
			GoogleAnalyticsManager.sendCrashReport(e);
		}
		
		return result;
	}
	
	private void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion();
		logDebug("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because it runs on the background
		// thread.
		editor.commit();
	}
}
