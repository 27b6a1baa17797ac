/*
 * Tests HttpPostTask by posting the pair cv=install to the test server. When the server accepts
 * the post, the stored retry list is cleared. When the post goes to a refused path or to a server
 * that gives no answer, the task's own retry list is saved. Each post is followed by settle, so
 * the background request and its main-thread result have finished before anything is asserted.
 */
package jp.co.dalrizo.fox.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import gameserver.GameServer;
import jp.weltedex.sapp.AppHarness;

public class HttpPostTaskTest extends AppHarness {

	/**
	 * This raw list is passed to HttpPostTask. It is also the value expected in RetryStore after a
	 * failed post.
	 */
	private final List retry = Arrays.asList("conversion-1");

	private void post(String url) {
		post(retry, url);
	}

	private void post(List retryList, String url) {
		new HttpPostTask(retryList, Arrays.asList(new BasicNameValuePair("cv", "install"))).execute(new String[]{url});
		settle();
	}

	@Test
	public void acceptedPostClearsRetryStore() {
		RetryStore.save(retry);
		post(server.url() + "/conversion");
		assertEquals("install", server.conversions.get(0).get("cv"));
		assertTrue(RetryStore.sRetryList.isEmpty());

		// A null retry list still posts. The server has now recorded a second conversion, at index
		// 1.
		post(null, server.url() + "/conversion");
		assertEquals("install", server.conversions.get(1).get("cv"));
	}

	@Test
	public void refusedOrUnansweredPostSavesRetryList() throws Exception {
		RetryStore.clear();
		// This path is expected to be refused, so the task's retry list replaces the cleared
		// store.
		post(server.url() + "/missing");
		assertEquals(retry, RetryStore.sRetryList);

		RetryStore.clear();
		// A server is started and stopped at once, so its URL gives the post no answer.
		GameServer down = new GameServer();
		down.stop();
		post(down.url() + "/conversion");
		assertEquals(retry, RetryStore.sRetryList);
	}
}
