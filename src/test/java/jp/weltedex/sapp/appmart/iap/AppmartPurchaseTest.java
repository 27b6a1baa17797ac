/*
 * Tests that IapTask posts a PAID Appmart purchase row to the purchase endpoint. The row becomes
 * FULFILLED when the server grants platinum and stays PAID when the server refuses.
 * postAndGetStatus seeds one row for uid u1, runs the task, settles, and reads that row's status
 * back.
 */
package jp.weltedex.sapp.appmart.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.weltedex.sapp.AppHarness;
import jp.weltedex.sapp.appmart.iap.PurchaseDao.PurchaseStatus;
import jp.weltedex.sapp.common.Util;

public class AppmartPurchaseTest extends AppHarness {

	private PurchaseStatus postAndGetStatus(String transactionId) {
		Context context = RuntimeEnvironment.getApplication();
		PurchaseDao dao = new PurchaseDao(context);
		dao.createPurchase("u1", "platinum_100", transactionId, PurchaseStatus.PAID);
		// filterDomain is given a fixed game.example URL. The server's platinum count shows the
		// post still reaches the test server.
		new IapTask(context, Util.filterDomain("http://game.example/rewrite/index.php?rewrite=api/purchase_platinum_android.php")).execute();
		settle();
		return dao.findByTransactionId(transactionId, "u1").getStatus();
	}

	@Test
	public void paidRowIsPostedSignedAndFulfilled() {
		assertEquals(PurchaseStatus.FULFILLED, postAndGetStatus("t1"));
		assertEquals(Integer.valueOf(1), server.platinum.get("u1"));
		// The post is signed with a nonce exactly 10 characters long.
		assertEquals(10, server.purchasePosts.get(0).get("nonce").length());
	}

	@Test
	public void rowStaysPaidWhenServerRefuses() {
		// With an empty transaction id the server grants nothing, so the row is left at PAID.
		assertEquals(PurchaseStatus.PAID, postAndGetStatus(""));
		assertTrue(server.platinum.isEmpty());
	}
}
