/*
 * Exercises the Amazon purchase path through the listener that MainActivity registers with
 * PurchasingService. Tests build receipts and hand responses straight to that listener. They then
 * check the rows PurchaseDao keeps, the fulfilment results notified back, the server's purchase
 * posts and platinum counts, and the page's platinum refresh. The cases are a successful buy, an
 * updates batch of cancelled, fulfilled and paid receipts, and a failed response.
 */
package jp.weltedex.sapp.amazon.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

import jp.weltedex.sapp.AppHarness;
import jp.weltedex.sapp.R;
import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.amazon.iap.PurchaseDao.PurchaseStatus;

public class AmazonPurchaseTest extends AppHarness {

	/**
	 * Every receipt is a consumable platinum_100 bought now. Only the receipt id and the cancelled
	 * flag vary.
	 */
	private static Receipt receipt(String id, boolean canceled) {
		return new Receipt(id, "platinum_100", ProductType.CONSUMABLE, new Date(), canceled);
	}

	private static void buy(Receipt receipt, String userId) {
		PurchasingService.getListener().onPurchaseResponse(
				new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, new UserData(userId)));
	}

	@Test
	public void purchaseIsRecordedPostedAndFulfilled() {
		MainActivity main = launchMain("u1");
		// After settle, the receipt for Amazon user amzn1 is posted for uid u1 and granted one
		// platinum. Its row is marked FULFILLED, and the page is told to refresh u1's platinum.
		buy(receipt("r1", false), "amzn1");
		settle();
		assertEquals(PurchaseStatus.FULFILLED, new PurchaseDao(main).findByReceiptId("r1", "amzn1").getStatus());
		assertEquals(Integer.valueOf(1), server.platinum.get("u1"));
		assertEquals("amzn1", server.purchasePosts.get(0).get("user_id"));
		assertEquals("javascript:userCurrentPlatinum('u1');", shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void cancelledSkippedFulfilledNotifiedPaidOrOtherUserGranted() {
		MainActivity main = launchMain("u1");
		PurchaseDao dao = new PurchaseDao(main);
		// Rows are seeded first: r2 fulfilled for amzn1, r3 fulfilled under a different Amazon
		// user, and r4 paid but not fulfilled.
		dao.createPurchase("u1", receipt("r2", false), "amzn1", PurchaseStatus.FULFILLED);
		dao.createPurchase("u1", receipt("r3", false), "other", PurchaseStatus.FULFILLED);
		dao.createPurchase("u1", receipt("r4", false), "amzn1", PurchaseStatus.PAID);
		// The batch is handled without settle. Cancelled r1 gets no row, and r2, already fulfilled
		// for amzn1, is notified FULFILLED. r4, left at PAID, gets no notification, and no post
		// has reached the server.
		PurchasingService.getListener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new UserData("amzn1"),
				Arrays.asList(receipt("r1", true), receipt("r2", false), receipt("r4", false))));
		assertNull(dao.findByReceiptId("r1", "amzn1"));
		assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment("r2"));
		assertNull(PurchasingService.getFulfillment("r4"));
		assertTrue(server.purchasePosts.isEmpty());

		// r3 is bought again by amzn1 while its only row belongs to another user. After settle it
		// is the latest post sent to the server, and no fulfilment is recorded for it.
		buy(receipt("r3", false), "amzn1");
		settle();
		assertNull(PurchasingService.getFulfillment("r3"));
		assertEquals("r3", server.purchasePosts.get(server.purchasePosts.size() - 1).get("receipt_id"));
	}

	@Test
	public void failedPurchaseShowsMessage() {
		MainActivity main = launchMain("u1");
		// A FAILED response with no receipt produces the iabhelper_msgs_minus_1001 toast.
		PurchasingService.getListener().onPurchaseResponse(
				new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, new UserData("amzn1")));
		assertEquals(main.getString(R.string.iabhelper_msgs_minus_1001), ShadowToast.getTextOfLatestToast());
	}
}
