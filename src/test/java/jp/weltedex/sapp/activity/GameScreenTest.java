/*
 * Tests MainActivity's WebView game screen under Robolectric. It covers the game URL built from
 * the stored uid and referrer, how the WebViewClient routes links, the loading and error dialogs,
 * the menu and the back key. It also covers the page's jsInterface calls for alerts, external
 * apps, sound, uid overwrite and banner ads. All tests but the first begin with launchMain, which
 * stores a uid and settles start-up. They then drive the client directly or call jsInterface
 * methods by reflection, as the page would.
 */
package jp.weltedex.sapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import jp.weltedex.sapp.AppHarness;
import jp.weltedex.sapp.R;
import jp.weltedex.sapp.common.Preferences;

public class GameScreenTest extends AppHarness {

	@Test
	public void gameUrlCarriesUidParamsAndReferrer() {
		Preferences.getInstance().putString(Preferences.Key.UID_NAME, "u1");
		Preferences.getInstance().putString(Preferences.Key.REFERRER_NAME, "ad7");
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		settle();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
		// The uid and referrer are stored before TopActivity starts, and they appear as uid and
		// aid in the first URL MainActivity loads. No settle runs after MainActivity's setup, so
		// this is the URL loaded during setup.
		assertEquals(server.url() + "/index.php?uid=u1&platform=android&os_version=15&aid=ad7",
				shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void storeAndLineLinksOpenViewIntentOthersReloadWithUid() {
		MainActivity main = launchMain("u1");
		WebViewClient client = shadowOf(main.mWebView).getWebViewClient();
		String gameUrl = shadowOf(main.mWebView).getLastLoadedUrl();
		// For an ordinary external page the client returns false, which leaves loading to the
		// WebView itself. The unchanged last URL shows the activity loaded nothing of its own.
		assertFalse(client.shouldOverrideUrlLoading(main.mWebView, "https://example.org/page"));
		assertEquals(gameUrl, shadowOf(main.mWebView).getLastLoadedUrl());
		// market: links and LINE links are handed to other apps. The client returns true and
		// starts an ACTION_VIEW intent whose data is the link itself.
		for (String link : new String[]{"market://details?id=x", "http://line.naver.jp/R/msg/text/hi"}) {
			assertTrue(client.shouldOverrideUrlLoading(main.mWebView, link));
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link, intent.getDataString());
		}
		// A page on the game server is intercepted and reloaded with uid, platform, os_version and
		// device_code appended. With uid u1, device_code is also u1.
		assertTrue(client.shouldOverrideUrlLoading(main.mWebView, server.url() + "/shop.php"));
		assertEquals(server.url() + "/shop.php?uid=u1&platform=android&os_version=15&device_code=u1",
				shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void loadingDialogShowsUntilPageFinishes() {
		MainActivity main = launchMain("u1");
		WebViewClient client = shadowOf(main.mWebView).getWebViewClient();
		// onPageStarted shows a dialog whose loading image has an AnimationDrawable background.
		// onPageFinished dismisses that same dialog.
		client.onPageStarted(main.mWebView, server.url(), null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView image = dialog.findViewById(R.id.loading_image);
		assertTrue(image.getBackground() instanceof AnimationDrawable);
		client.onPageFinished(main.mWebView, server.url());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pageErrorShowsErrorPageAndRetryReloadsFailingUrl() {
		MainActivity main = launchMain("u1");
		WebViewClient client = shadowOf(main.mWebView).getWebViewClient();
		String failing = server.url() + "/gone.php";
		client.onPageStarted(main.mWebView, failing, null);
		// After the error, the WebView shows the bundled error.html and an alert with the network
		// error text. Its positive button reloads the URL passed to onPageStarted, not the error
		// page. That reload appears only after the main looper idles.
		client.onReceivedError(main.mWebView, -2, "host lookup", failing);
		assertEquals("file:///android_asset/error.html", shadowOf(main.mWebView).getLastLoadedUrl());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.network_error_description), shadowOf(retry).getMessage());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(failing, shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void menuAndBackKey() {
		MainActivity main = launchMain("u1");
		// clear_cache clears the WebView cache. update_menu reloads the page exactly once.
		shadowOf(main).clickMenuItem(R.id.clear_cache);
		assertTrue(shadowOf(main.mWebView).wasClearCacheCalled());
		shadowOf(main).clickMenuItem(R.id.update_menu);
		assertEquals(1, shadowOf(main.mWebView).getReloadInvocations());

		// While the WebView cannot go back, the back key makes no goBack call. Once canGoBack is
		// true, onKeyDown returns true and goes back once.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(0, shadowOf(main.mWebView).getGoBackInvocations());
		shadowOf(main.mWebView).setCanGoBack(true);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(main.mWebView).getGoBackInvocations());

		shadowOf(main).clickMenuItem(R.id.exit_menu);
		assertTrue(main.isFinishing());
	}

	@Test
	public void pageAlertAndExternalApp() throws Exception {
		MainActivity main = launchMain("u1");
		// showAlertMessage is called from a separate thread, which is then joined. The alert is
		// only looked for after the main looper idles. It must carry the page's text and the
		// alert_btn_ok label.
		Thread bridge = new Thread(() -> {
			try {
				js(main, "showAlertMessage", "hello");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hello", shadowOf(alert).getMessage());
		assertEquals(main.getString(R.string.alert_btn_ok), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		js(main, "startExternalApp", "https://example.org/app");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/app", intent.getDataString());
	}

	/**
	 * mVoice is private, so it is read by reflection. mPlayer and mPool are read directly.
	 */
	private static MediaPlayer voice(MainActivity main) throws Exception {
		Field field = MainActivity.class.getDeclaredField("mVoice");
		field.setAccessible(true);
		return (MediaPlayer) field.get(main);
	}

	@Test
	public void soundPlaysPausesResumesAndStops() throws Exception {
		// ShadowMediaPlayer needs media info registered for a data source before it can play it.
		// Each file here gets a 60000 ms duration and no preparation delay. click.ogg needs none
		// because it goes to the sound pool.
		for (String path : new String[]{"/sdcard/bgm.mp3", "/sdcard/voice.mp3"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		MainActivity main = launchMain("u1");
		js(main, "bgm", "/sdcard/bgm.mp3");
		js(main, "playVoice", "/sdcard/voice.mp3");
		js(main, "click", "/sdcard/click.ogg");
		js(main, "playSound");
		assertTrue(main.mPlayer.isPlaying());
		assertTrue(voice(main).isPlaying());
		assertTrue(shadowOf(main.mPool).wasPathPlayed("/sdcard/click.ogg"));

		// onPause must pause both the music and voice players, and onResume must start both again.
		main.onPause();
		assertFalse(main.mPlayer.isPlaying());
		assertFalse(voice(main).isPlaying());
		main.onResume();
		assertTrue(main.mPlayer.isPlaying());
		assertTrue(voice(main).isPlaying());

		// The old players are kept so the test can check that stopping replaces each MediaPlayer
		// with a new, idle instance. Stopping the pool clears its soundUrl.
		MediaPlayer oldPlayer = main.mPlayer;
		MediaPlayer oldVoice = voice(main);
		js(main, "stopMediaPlayer");
		js(main, "stopVoice");
		js(main, "stopSoundPool");
		assertNotSame(oldPlayer, main.mPlayer);
		assertNotSame(oldVoice, voice(main));
		assertFalse(main.mPlayer.isPlaying() || voice(main).isPlaying());
		assertNull(main.mPool.soundUrl);
	}

	@Test
	public void emptySoundPathsAreIgnored() throws Exception {
		MainActivity main = launchMain("u1");
		// An empty path for music, voice or click sets no URL and plays nothing.
		js(main, "bgm", "");
		js(main, "playVoice", "");
		js(main, "click", "");
		assertNull(main.mPlayer.musicUrl);
		assertFalse(voice(main).isPlaying());
		assertNull(main.mPool.soundUrl);
	}

	@Test
	public void overwriteUidStoresItSetsCookiesAndCallsPage() throws Exception {
		MainActivity main = launchMain("old");
		// The argument is uid, type and callback name separated by slashes. The new uid is stored,
		// and three overwrite cookies are set for the game server. The page's onOverwrite is
		// called with the type, the new uid and the previous uid "old".
		js(main, "overwriteUID", "new9/takeover/onOverwrite");
		assertEquals("new9", Preferences.getInstance().getString(Preferences.Key.UID_NAME, null));
		String cookies = CookieManager.getInstance().getCookie(server.url() + "/index.php");
		assertTrue(cookies, cookies.contains("overwrite_type=takeover"));
		assertTrue(cookies, cookies.contains("overwrite_after_uid=new9"));
		assertTrue(cookies, cookies.contains("overwrite_before_uid=old"));
		String call = "javascript:onOverwrite('takeover','new9','old');";
		// The callback URL arrives asynchronously. The loop checks up to 100 times, 20 ms apart
		// (about 2 s), idling the main looper before each check.
		for (int i = 0; i < 100 && !call.equals(shadowOf(main.mWebView).getLastLoadedUrl()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(call, shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void bannerAdShowsWithAskedSizeAndHidesOnEmptyUnit() throws Exception {
		MainActivity main = launchMain("u1");
		// large_banner gives an AdView with height 100 in the WebView's parent. The page is told
		// that height through adjustAdMobHeightBottom.
		js(main, "loadAdMob", "unit-1", "large_banner");
		AdView ad = main.findViewById(R.id.admobView);
		assertEquals(main.mWebView.getParent(), ad.getParent());
		assertEquals("unit-1", ad.getAdUnitId());
		assertEquals(100, ad.getAdSize().getHeight());
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(shadowOf(main.mWebView).getLastLoadedUrl().startsWith("javascript:adjustAdMobHeightBottom(100, "));

		// An empty unit id hides the ad. Loading about:blank next replaces the last URL, so the
		// check after the following loadAdMob sees a new adjustAdMobHeightBottom call and not the
		// earlier one.
		js(main, "loadAdMob", "", "banner");
		assertEquals(View.GONE, ad.getVisibility());
		main.mWebView.loadUrl("about:blank");
		js(main, "loadAdMob", "unit-1", "banner");
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(shadowOf(main.mWebView).getLastLoadedUrl().startsWith("javascript:adjustAdMobHeightBottom(100, "));
	}
}
