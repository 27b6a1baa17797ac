/*
 * Checks push-token registration during MainActivity start-up. With uid u1, the server records a
 * token, which is also stored in preferences under registration_id, with app_version 1. A second
 * start with the same uid leaves the server's token unchanged. With an empty uid, the server
 * records no token and the preferences stay empty.
 */
package jp.weltedex.sapp.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.weltedex.sapp.AppHarness;
import jp.weltedex.sapp.activity.MainActivity;

public class PushRegistrationTest extends AppHarness {

	/**
	 * The preferences file is named after MainActivity's simple class name.
	 */
	private static SharedPreferences gcmPreferences(Context context) {
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	@Test
	public void tokenIsPostedStoredAndNotRegisteredAgain() {
		MainActivity main = launchMain("u1");
		String token = server.deviceTokens.get("u1");
		assertNotNull(token);
		assertEquals(token, gcmPreferences(main).getString("registration_id", null));
		assertEquals(1, gcmPreferences(main).getInt("app_version", 0));

		// A second activity starts with u1 still stored; settle lets any registration work finish
		// before the check.
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertEquals(token, server.deviceTokens.get("u1"));
	}

	@Test
	public void refusedRegistrationStoresNothing() {
		MainActivity main = launchMain("");
		assertTrue(server.deviceTokens.isEmpty());
		assertTrue(gcmPreferences(main).getAll().isEmpty());
	}
}
