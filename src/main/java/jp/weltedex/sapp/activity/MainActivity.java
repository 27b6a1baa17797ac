/*
 * Hosts a game page in a WebView and gives the page's JavaScript one bridge object for native
 * audio, banner ads, alerts, external links, billing and account handover. onCreate builds the
 * views and players in setupWidgets, then loads the start page with the stored uid, the parameters
 * from Util.getUrlParams and any referrer intent extra. Lifecycle callbacks pause and resume the
 * players and the ad view and release them on destroy. The billing flows live in the base class,
 * which reads the URL getters here and calls updateUi. Native code talks back to the page by
 * loading javascript: URLs on the WebView.
 */
package jp.weltedex.sapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.amazon.iap.IapActivity;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;
import jp.weltedex.sapp.extension.ExMediaPlayer;
import jp.weltedex.sapp.extension.ExSoundPool;
import jp.weltedex.sapp.extension.ExVoiceMediaPlayer;
import jp.weltedex.sapp.extension.ExWebViewClient;
import jp.weltedex.sapp.gcm.GcmHelper;

/**
 * メインアクティビティ
 */
public class MainActivity extends IapActivity {

	/**
	 * Holds this activity so the anonymous Runnables in loadAdMob can construct the AdView.
	 */
	private Context mContext = null;
	public WebView mWebView;
	/**
	 * Created in setupWidgets on the thread running onCreate, so anything posted to it runs on the
	 * UI thread; overwriteUID depends on this.
	 */
	public Handler mHandler;

	private GcmHelper mGcmHelper;

	//-------------------------------------------------------
	// 音楽用
	//-------------------------------------------------------
	public ExMediaPlayer mPlayer;
	/**
	 * Sound-effect pool; stopSoundPool discards it and builds a fresh one.
	 */
	public ExSoundPool mPool;
	private ExVoiceMediaPlayer mVoice;

	/**
	 * Ad fields stay unset until the page first calls loadAdMob; mAdMobH is the banner height in
	 * density-independent units sent to the page.
	 */
	protected String mAdMobUnitId;
	protected int mAdMobH = 0;
	protected AdView mAdMobView;

	/******************************************************************************************
     * instance method
     ******************************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		// Null when no uid has been stored yet.
		String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
		Logger.d("uid= " + uid);

		// setupWidgets must run before loadUrl below because it is what assigns mWebView.
		setContentView(R.layout.activity_main);
		setupWidgets();

		Uri uri = Uri.parse(Util.filterDomain("http://game.example/index.php"));
		Uri.Builder builder = uri.buildUpon();
		// The uid is added only when the filtered base URL does not already carry one.
		if (uri.getQueryParameter("uid") == null) {
			builder.appendQueryParameter("uid", uid);
		}
		// Each map entry is appended after uid; Uri.Builder appends, so a key already present in
		// the URL ends up twice rather than replaced.
		Map<String, String> map = Util.getUrlParams();
		for (Map.Entry<String, String> e : map.entrySet()) {
			builder.appendQueryParameter(e.getKey(), e.getValue());
		}
		// A referrer extra such as "abc" is sent as aid=abc; a null or empty extra adds nothing.
		String referrer = getIntent().getStringExtra("referrer");
		if (!TextUtils.isEmpty(referrer)) {
			builder.appendQueryParameter("aid", referrer);
		}
		String url = builder.build().toString();
		mWebView.loadUrl(url);

		// The same check runs again on every resume.
		checkGcmPlayServices();
	}

	@Override
	protected String getBase64EncodedPublicKey() {
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each player is null-checked because the bridge methods replace them and onDestroy clears
		// them.
		if (mPlayer != null) {
			mPlayer.resumeMusic();
		}
		if (mPool != null) {
			mPool.resumeSound();
		}
		if (mVoice != null) {
			mVoice.resumeMusic();
		}

		checkGcmPlayServices();
		
		if (mAdMobView != null) {
			mAdMobView.resume();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void updateUi() {
		// Asks the page to refresh by calling its userCurrentPlatinum function with the value of
		// getUUID.
		mWebView.loadUrl("javascript:userCurrentPlatinum('" + getUUID() + "');");
	}

	@Override
	protected String getBillingFinishUrl() {
		// Endpoints pass through Util.filterDomain, as the start page does.
		return Util.filterDomain("http://game.example/rewrite/index.php?rewrite=api/purchase_platinum_android.php");
	}

	@Override
	protected String getBillingReportUrl() {
		return Util.filterDomain("http://game.example/rewrite/index.php?rewrite=api/purchase_report_android.php");
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mPlayer != null) {
			mPlayer.pauseMusic();
		}
		if (mVoice != null) {
			mVoice.pauseMusic();
		}

		if (mAdMobView != null) {
			mAdMobView.pause();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Audio teardown sits in its own try block so a failing player cannot stop the WebView and
		// ad view from being destroyed; the exception is sent as a crash report.
		try {
			if (mPlayer != null) {
				mPlayer.stopMusic();
				mPlayer = null;
			}
			if (mPool != null) {
				mPool.release();
				mPool = null;
			}
			if (mVoice != null) {
				mVoice.stopMusic();
				mVoice = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		}

		// The clients are detached before destroy so no further callbacks reach this activity.
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mWebView.destroy();
			mWebView = null;
		}

		if (mAdMobView != null) {
			mAdMobView.destroy();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Initiate the content of the options menu.
	 * This is called once, the first time the options menu is displayed to give the Activity a chance to populate its Menu with menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Every selection returns true, including ids not listed here.
		switch (item.getItemId()) {
			case R.id.clear_cache:
				mWebView.clearCache(true);
				break;
			case R.id.update_menu:
				mWebView.reload();
				break;
			case R.id.exit_menu:
				finish();
				break;
		}
		return true;
	}

	/**
	 * This hook is called whenever the user pressed KeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back first walks the WebView history; only when there is none does it fall
				// through to the default key handling.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
					return true;
				}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 各種ウィジェットのセットアップを行います。
	 */
	private void setupWidgets() {
		mHandler = new Handler();
		
		mWebView = findViewById(R.id.webview);
		// JavaScript plus DOM and database storage are enabled because the page drives the app
		// through the bridge and keeps its own data.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setWebViewClient(new ExWebViewClient());
		mWebView.setBackgroundColor(Color.BLACK);

		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// On Jelly Bean and later the WebView database goes in the private "databases" directory,
		// created if missing.
		if (Build.VERSION_CODES.JELLY_BEAN	<= Build.VERSION.SDK_INT) {
			final File dbPath = this.getDir("databases", MODE_PRIVATE);
			if (!dbPath.exists()) {
				dbPath.mkdirs();
			}
			mWebView.getSettings().setDatabasePath(dbPath.getPath());
		}
		// The sync manager is started here because overwriteUID later calls its sync method.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		mPlayer = new ExMediaPlayer();
		// Built with the same arguments that stopSoundPool uses when it rebuilds the pool.
		mPool = new ExSoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVoice = new ExVoiceMediaPlayer();
		JsInterface jsInterface = new JsInterface();
		// The page reaches these methods through the global name "jsInterface".
		mWebView.addJavascriptInterface(jsInterface,"jsInterface");
	}

	/**
	 * WebView calls these methods on its own background thread, not the UI thread, so any view
	 * work is posted with runOnUiThread or mHandler.
	 */
	private class JsInterface {

		public JsInterface() {
		}

		@JavascriptInterface
		public void loadVoice(final String url) {
			Logger.d("IN,url= " + url);
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void loadAdMob(final String unitId, final String size) {
			// Three cases: a null or empty unitId hides an existing banner; an existing banner is
			// shown again and its height resent; otherwise a banner is created and loaded.
			if (unitId!= null && unitId.length()>0) {
				if (mAdMobView != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdMobView.setVisibility(View.VISIBLE);
							mWebView.loadUrl("javascript:adjustAdMobHeightBottom(" + mAdMobH + ", '" + getResources().getDisplayMetrics().density + "');");
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread because two queued calls can both
							// have seen a null view.
							if (mAdMobView == null) {
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
								// Centred and aligned to the WebView's bottom edge, so the banner
								// overlays the foot of the page.
								lp.addRule(RelativeLayout.ALIGN_BOTTOM, mWebView.getId());
								mAdMobView = new AdView(mContext);
								mAdMobView.setLayoutParams(lp);
								mAdMobView.setId(R.id.admobView);
								((ViewGroup)mWebView.getParent()).addView(mAdMobView);
								// The unit id and size take effect only when the view is first
								// created; later calls reuse the existing view whatever they pass.
								mAdMobUnitId = unitId;
								mAdMobView.setAdUnitId(mAdMobUnitId);
								if (size.equals("smart_banner")) {
									mAdMobView.setAdSize(AdSize.SMART_BANNER);

									// The smart banner height comes in pixels and is divided by
									// density, e.g. 150 px at density 3.0 gives 50. The other
									// sizes report their height directly.
									mAdMobH = (int)(AdSize.SMART_BANNER.getHeightInPixels(mContext) / getResources().getDisplayMetrics().density);
								} else if (size.equals("large_banner")) {
									mAdMobView.setAdSize(AdSize.LARGE_BANNER);
									mAdMobH = AdSize.LARGE_BANNER.getHeight();
								} else {
									mAdMobView.setAdSize(AdSize.BANNER);
									mAdMobH = AdSize.BANNER.getHeight();
								}
							}
							AdRequest request = new AdRequest.Builder().build();
							// Without a size or a unit id the banner is hidden instead of
							// requesting an ad.
							if (mAdMobView.getAdSize() == null || mAdMobView.getAdUnitId() == null){
								mAdMobView.setVisibility(View.GONE);
							} else {
								mAdMobView.setVisibility(View.VISIBLE);
								mAdMobView.loadAd(request);
								// Passes the height and density to the page, e.g.
								// adjustAdMobHeightBottom(50, '3.0'), so it can make room for the
								// banner.
								mWebView.loadUrl("javascript:adjustAdMobHeightBottom(" + mAdMobH + ", '" + getResources().getDisplayMetrics().density + "');");
							}
						}
					});
				}
			} else {
				if (mAdMobView != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdMobView.setVisibility(View.GONE);
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void showAlertMessage(final String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Shows a plain message with one OK button whose null listener only dismisses
					// the dialog.
					AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
					b.setMessage(msg);
					b.setPositiveButton(R.string.alert_btn_ok, null);
					b.create().show();
				}
			});
		}

		@JavascriptInterface
		public void startExternalApp(final String query) {
			// The string is parsed as a URI and handed to whichever app handles ACTION_VIEW, in a
			// new task.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			MainActivity.this.startActivity(i);
		}

		@JavascriptInterface
		public void sendSystemInfo() {
		}

		@JavascriptInterface
		public void inventory() {
			// The billing bridge methods forward straight to the base class.
			execInventory();
		}

		@JavascriptInterface
		public void billing(String param) {
			execBilling(param);
		}

		@JavascriptInterface
		public void billingSubs(String param) {
			execBillingSubs(param);
		}

		@JavascriptInterface
		public void retry() {
			execBillingRetry();
		}

		@JavascriptInterface
		public void report() {
			sendBillingReport();
		}

		@JavascriptInterface
		public void chartboostShowInterstitial() {
		}

		@JavascriptInterface
		public void overwriteUID(String param) {
			Logger.d(param);
			// Expects "serverId/type/funcName"; e.g. "123/x/done" gives serverId 123, type x and
			// function done. Limit 0 drops trailing empty pieces.
			String[] paramArray = param.split("/", 0);
			String serverId = paramArray[0];
			String overwriteType = paramArray[1];
			String funcName = paramArray[2];
			Logger.d(serverId);
			Logger.d(overwriteType);
			Logger.d(funcName);

			String beforeUID = null;
			String afterUID = null;
			try {
				// The stored uid is replaced by serverId, and the values before and after are read
				// back; any exception is reported and the method stops.
				beforeUID = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
				Logger.d("beforeUID= " + beforeUID);

				// 引き継ぎしたIDでシリアルIDを上書きする
				Preferences.getInstance().putString(Preferences.Key.UID_NAME, serverId);

				afterUID = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
				Logger.d("afterUID= " + afterUID);
			} catch (Exception e) {
				GoogleAnalyticsManager.sendCrashReport(e);
				return;
			}

			// No cookies are set when either value is missing, e.g. when no uid had been stored
			// before.
			if (beforeUID == null || afterUID == null) {
				return;
			}

			// 60*60*24*180= 15552000 (seconds)
			Date date = new Date();
			// Adds 180 days, in milliseconds, to the current time.
			date.setTime(date.getTime() + 15552000L * 1000L);
			final String expires = toGmtString(date);

			// All three cookies share the expiry, the filtered domain and path "/".
			final String overwriteTypeCookie = String.format("overwrite_type=%1$s; expires=%2$s; domain=%3$s; path=/;", overwriteType, expires, Util.filterDomain("game.example"));
			Logger.d(overwriteTypeCookie);
			final String afterUidCookie = String.format("overwrite_after_uid=%1$s; expires=%2$s; domain=%3$s; path=/;", afterUID, expires, Util.filterDomain("game.example"));
			Logger.d(afterUidCookie);
			final String beforeUidCookie = String.format("overwrite_before_uid=%1$s; expires=%2$s; domain=%3$s; path=/;", beforeUID, expires, Util.filterDomain("game.example"));
			Logger.d(beforeUidCookie);

			CookieManager.getInstance().setCookie(Util.filterDomain("http://game.example/index.php"), overwriteTypeCookie);
			CookieManager.getInstance().setCookie(Util.filterDomain("http://game.example/index.php"), afterUidCookie);
			CookieManager.getInstance().setCookie(Util.filterDomain("http://game.example/index.php"), beforeUidCookie);
			CookieSyncManager.getInstance().sync();
			// Builds a call of the page's named function with type, new uid and old uid, e.g.
			// done('x','123','abc').
			final String execFuncString = String.format("javascript:%1$s('%2$s','%3$s','%4$s');", funcName, overwriteType, afterUID, beforeUID);
			Logger.d(execFuncString);
			// The thread does nothing but post to mHandler, so loadUrl runs on the UI thread after
			// the cookies have been synced.
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(execFuncString);
						}
					});
				}
			});
			th.start();
		}

		private String toGmtString(Date date) {
			// Formats the time in US locale and zone GMT using the weekday, day-month-year pattern
			// that cookie expires attributes use.
			final DateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
			dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
			return dateFormat.format(date);
		}

		@JavascriptInterface
		public void bgm(String path) {
			Logger.d("IN, url= " + path);
			// An empty or null path is ignored.
			if (TextUtils.isEmpty(path)) {
				return;
			}
			mPlayer.startMusic(path);
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void click(String path) {
			Logger.d("IN, url= " + path);
			if (TextUtils.isEmpty(path)) {
				return;
			}
			mPool.startSound(path);
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void playSound() {
			Logger.d("IN");
			// Takes no path; it plays through whatever pool is currently held.
			mPool.play();
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void stopMediaPlayer() {
			Logger.d("IN");
			try {
				// The old player is stopped, then replaced with a fresh one so later bgm calls
				// still find a player.
				if (mPlayer!= null) {
					Logger.d("stopMusic");
					mPlayer.stopMusic();
					mPlayer = null;
				}
				mPlayer = new ExMediaPlayer();
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}

			Logger.d("OUT");
		}

		@JavascriptInterface
		public void stopSoundPool() {
			Logger.d("IN");
			try {
				if (mPool!= null) {
					Logger.d("release");
					mPool.release();
					mPool = null;
				}
				// The pool is released and rebuilt with the same arguments used in setupWidgets,
				// so click keeps working.
				mPool = new ExSoundPool(1, AudioManager.STREAM_MUSIC, 0);
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}

			Logger.d("OUT");
		}

		@JavascriptInterface
		public void playVoice(String path) {
			Logger.d("IN, url= " + path);
			if (TextUtils.isEmpty(path)) {
				return;
			}
			mVoice.startMusic(path);
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void stopVoice() {
			Logger.d("IN");
			try {
				if (mVoice != null) {
					Logger.d("stopMusic");
					mVoice.stopMusic();
					mVoice = null;
				}
				// As with stopMediaPlayer, a fresh voice player is left in place for later
				// playVoice calls.
				mVoice = new ExVoiceMediaPlayer();
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void htmlLoading(String url) {}

		@JavascriptInterface
		public void foxEventTutorial() {}

		@JavascriptInterface
		public void htmlLoadComplete(String url) {}
	}

	/**
	 * GCMをチェックする
	 */
	private void checkGcmPlayServices() {
		// A new helper is built on every call; an empty registration id starts background
		// registration.
		mGcmHelper = new GcmHelper(this);
		if (mGcmHelper.checkPlayServices(this)) {
			// Check device for Play Services APK.
			// If check succeeds, proceed with
			// GCM registration.
			String registrationId = mGcmHelper.getRegistrationId();
			Logger.d("[GcmHelper.getRegistrationId]" + registrationId);
			if ("".equals(registrationId)) {
				mGcmHelper.registerInBackground();
			}
		} else {
			Logger.d("No valid Google Play Services APK found.");
		}
	}
}
