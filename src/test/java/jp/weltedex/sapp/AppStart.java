/*
 * Runs the full start-up path once and prints what it produced, with no assertions. TopActivity is
 * started and settled, and the intent it started is used to build MainActivity. After settling
 * again, the test prints the stored uid and the last URL the WebView loaded. It then fetches that
 * URL over the network and prints the page body.
 */
package jp.weltedex.sapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.activity.TopActivity;
import jp.weltedex.sapp.common.Preferences;

/**
 * Starts the app in its host, Robolectric, against the game server stand-in:
 * mvn -B test -Dtest=AppStart
 */
public class AppStart extends AppHarness {

	@Test
	public void start() throws Exception {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		settle();
		// This is the intent TopActivity started, so MainActivity begins with the intent the app
		// itself would hand it.
		Intent next = shadowOf(top).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		settle();
		String url = shadowOf(main.mWebView).getLastLoadedUrl();
		System.out.println("uid: " + Preferences.getInstance().getString(Preferences.Key.UID_NAME, null));
		System.out.println("game URL: " + url);
		// try-with-resources closes the connection stream. readAllBytes reads the whole body
		// before it is decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			System.out.println("game page: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
