/*
 * Tests the notice check behind the hourly alarm that TopActivity schedules. Each fire sends the
 * alarm's PendingIntent, settles, and returns notification 1100, or null. A notice set on the
 * server is posted with its title and text and opens TopActivity. With no notice, nothing is
 * shown. The same notice fired twice shows only once, and a notice set with a different number
 * shows again.
 */
package jp.weltedex.sapp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.weltedex.sapp.AppHarness;
import jp.weltedex.sapp.activity.TopActivity;

public class NotificationCheckTest extends AppHarness {

	private NotificationManager mNotificationManager;
	private PendingIntent mAlarm;

	private Notification fire() throws Exception {
		// All notifications are cancelled first, so a null result means this fire posted nothing,
		// not that an old one was left.
		mNotificationManager.cancelAll();
		mAlarm.send();
		settle();
		return shadowOf(mNotificationManager).getNotification(1100);
	}

	private void startAlarm() {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		mNotificationManager = top.getSystemService(NotificationManager.class);
		// operation is the PendingIntent TopActivity scheduled. Sending it directly runs the
		// receiver without waiting for the alarm.
		mAlarm = shadowOf(top.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
	}

	@Test
	public void hourlyAlarmPostsServerNotice() throws Exception {
		startAlarm();
		server.setNotice(0, "Event", "Starts now");
		Notification notification = fire();
		assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Starts now", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(TopActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noticeShownOnceAndEmptyAnswerShowsNothing() throws Exception {
		startAlarm();
		assertNull(fire());
		server.setNotice(3, "Event", "Starts now");
		// The first fire shows notice 3. The second fire, with the notice unchanged, must show
		// nothing.
		fire();
		assertNull(fire());
		server.setNotice(4, "Next", "Soon");
		assertEquals("Next", fire().extras.getString(Notification.EXTRA_TITLE));
	}
}
