/*
 * Tests the Google Play billing flow that MainActivity runs when the page calls billing,
 * inventory, retry or report. A paid purchase is consumed and stored with its payload in the
 * billing and history tables. It is then posted and granted as platinum, and its rows move from
 * BILLING_STATE_BILLING_OK to BILLING_STATE_PLATINUM_OK. BillingClient.payNextPurchase makes the
 * next purchase succeed; without it, billing shows the iab_msgs_1 alert and stores no row. Other
 * tests cover destroying the activity mid-purchase, a missing uid, inventory during a purchase,
 * resending after the server was down, and the report upload.
 */
package jp.weltedex.sapp.billingv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import gameserver.GameServer;
import jp.weltedex.sapp.AppHarness;
import jp.weltedex.sapp.R;
import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

public class BillingTest extends AppHarness {

	/**
	 * Counts the rows of one table in one billing state, closing the cursor after reading its
	 * size.
	 */
	private static int count(MainActivity main, String table, int state) {
		Cursor c = new BillingDatabase(main).queryBybillingState(table, state);
		int count = c.getCount();
		c.close();
		return count;
	}

	private static String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void paidPurchaseIsConsumedRecordedAndGranted() throws Exception {
		MainActivity main = launchMain("u1");
		BillingClient.payNextPurchase();
		js(main, "billing", "platinum_100");
		settle();
		// The first history row from this query must carry the payload MainActivity generated for
		// this purchase.
		Cursor c = new BillingDatabase(main).queryBybillingState(BillingDatabase.BILLING_HISTORY_TABLE_NAME, 0);
		c.moveToFirst();
		assertEquals(main.mPayload, c.getString(c.getColumnIndexOrThrow(BillingDatabase.BILLING_DEVELOPER_PAYLOAD_COL)));
		c.close();
		assertEquals(Integer.valueOf(1), server.platinum.get("u1"));
		assertEquals("platinum_100", server.purchasePosts.get(0).get("product_id"));
		assertEquals(1, count(main, BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_PLATINUM_OK));
		assertEquals(1, count(main, BillingDatabase.BILLING_HISTORY_TABLE_NAME, BillingDatabase.BILLING_STATE_PLATINUM_OK));
		assertEquals("javascript:userCurrentPlatinum('u1');", shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void consumeAnsweredAfterDestroyIsStillRecordedAndConnectionEnded() throws Exception {
		Preferences.getInstance().putString(Preferences.Key.UID_NAME, "u1");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		MainActivity main = controller.get();
		BillingClient.payNextPurchase();
		js(main, "billing", "platinum_100");
		// Exactly two main-looper tasks run before the activity is paused, stopped and destroyed,
		// so the purchase is still unfinished. settle then finishes it: platinum must still be
		// granted and the billing client must no longer be ready.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		controller.pause().stop().destroy();
		settle();
		assertEquals(Integer.valueOf(1), server.platinum.get("u1"));
		// billingClient is a private field declared in BillingActivity, so it is read by
		// reflection.
		Field client = BillingActivity.class.getDeclaredField("billingClient");
		client.setAccessible(true);
		assertFalse(((BillingClient) client.get(main)).isReady());
	}

	@Test
	public void cancelledOrRefusedPurchaseGrantsNothing() throws Exception {
		MainActivity main = launchMain("u1");
		js(main, "billing", "platinum_100");
		settle();
		assertEquals(main.getString(R.string.iab_msgs_1), lastAlert());
		assertEquals(0, count(main, BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_BILLING_OK));

		// With the uid cleared, the paid purchase still leaves one row at BILLING_OK, but no
		// platinum is granted on the server.
		Preferences.getInstance().putString(Preferences.Key.UID_NAME, null);
		BillingClient.payNextPurchase();
		js(main, "billing", "platinum_100");
		settle();
		assertTrue(server.platinum.isEmpty());
		assertEquals(1, count(main, BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_BILLING_OK));
	}

	@Test
	public void inventoryRestoresUnconsumedPurchaseOnce() throws Exception {
		MainActivity main = launchMain("u1");
		BillingClient.payNextPurchase();
		js(main, "billing", "platinum_100");
		// inventory is called after only one main-looper task, while the purchase flow is still
		// queued. After settling, platinum is granted once, not twice, one row reaches
		// PLATINUM_OK, and the iab_msgs_5 alert shows.
		shadowOf(Looper.getMainLooper()).runOneTask();
		js(main, "inventory");
		settle();
		assertEquals(Integer.valueOf(1), server.platinum.get("u1"));
		assertEquals(1, count(main, BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_PLATINUM_OK));
		assertEquals(main.getString(R.string.iab_msgs_5), lastAlert());
	}

	@Test
	public void retryResendsRowsLeftAtStateTen() throws Exception {
		MainActivity main = launchMain("u1");
		// The property is switched to a stopped server's URL and later switched back. The test
		// depends on the server address being read at each request, not fixed at start-up. The
		// failed post leaves the row at BILLING_OK; retry then resends it, moving the row to
		// PLATINUM_OK and refreshing the page's platinum.
		GameServer down = new GameServer();
		down.stop();
		System.setProperty(Util.SERVER_PROPERTY, down.url());
		BillingClient.payNextPurchase();
		js(main, "billing", "platinum_100");
		settle();
		assertEquals(1, count(main, BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_BILLING_OK));

		System.setProperty(Util.SERVER_PROPERTY, server.url());
		js(main, "retry");
		settle();
		assertEquals(Integer.valueOf(1), server.platinum.get("u1"));
		assertEquals(1, count(main, BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_PLATINUM_OK));
		assertEquals("javascript:userCurrentPlatinum('u1');", shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void reportPostsUidParamsAndBillingDb() throws Exception {
		MainActivity main = launchMain("u1");
		js(main, "report");
		settle();
		String report = server.reports.get(0);
		// The report is a multipart body. The uid part declares Content-Length 2 for "u1", and the
		// billing.db file part contains the SQLite file header.
		assertTrue(report.contains("name=\"uid\"\r\nContent-Length: 2\r\n\r\nu1"));
		assertTrue(report.contains("name=\"platform\""));
		assertTrue(report.contains("name=\"model\""));
		assertTrue(report.contains("filename=\"billing.db\""));
		assertTrue(report.contains("SQLite format 3"));
	}
}
