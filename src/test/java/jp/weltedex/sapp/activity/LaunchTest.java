/*
 * Checks a first launch. Creating TopActivity schedules an hourly repeating alarm whose
 * PendingIntent targets AlarmReceiver. After settling, a uid is stored, MainActivity has been
 * started and TopActivity is finishing. MainActivity, built from that intent, loads the game index
 * with the new uid and platform=android.
 */
package jp.weltedex.sapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.weltedex.sapp.AppHarness;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.receiver.AlarmReceiver;

public class LaunchTest extends AppHarness {

	@Test
	public void firstLaunchMakesUidSetsAlarmAndStartsGame() {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		// The alarm is read before settle, so it must already be scheduled by the end of setup.
		ScheduledAlarm alarm = shadowOf(top.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// The uid is read only after settle has run the queued background tasks and the main
		// looper.
		settle();
		String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
		assertNotNull(uid);
		Intent next = shadowOf(top).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(top.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(shadowOf(main.mWebView).getLastLoadedUrl().startsWith(server.url() + "/index.php?uid=" + uid + "&platform=android"));
	}
}
