/*
 * Serves as a start screen that schedules an hourly alarm broadcast to AlarmReceiver, then
 * forwards to MainActivity once a background task has finished. On each resume it registers a
 * receiver for TOP_ACTION and runs TopTask, which waits one second, makes sure a UID is stored in
 * Preferences, and then broadcasts TOP_ACTION. The receiver reacts by starting MainActivity with
 * any stored referrer and finishing this screen. Because the receiver is unregistered in onPause,
 * only a broadcast that arrives while the activity is resumed triggers the hand-off.
 */
package jp.weltedex.sapp.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.UUID;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.receiver.AlarmReceiver;

public class TopActivity extends Activity {
	
	public static final String TAG = "TopActivity";
	public static final String TOP_ACTION = "jp.weltedex.activity.TOP";
	
	/** broadcastreceiver */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The referrer extra is added only when a non-empty value is stored, and finish keeps
			// this screen out of the back stack.
			Intent i = new Intent(context, MainActivity.class);
			String referrer = Preferences.getInstance().getString(
					Preferences.Key.REFERRER_NAME, null);
			if (!TextUtils.isEmpty(referrer)) {
				i.putExtra("referrer", referrer);
			}
			startActivity(i);
			finish();
		}
	};

	/******************************************************************************************
     * instance method
     ******************************************************************************************/

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);

		// The first alarm fires one hour after now on the elapsed clock and then repeats hourly;
		// ELAPSED_REALTIME does not wake a sleeping device.
		long firstTime = SystemClock.elapsedRealtime();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(this, AlarmReceiver.class), 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Registering before the task starts lets its broadcast be caught; this is paired with the
		// unregister in onPause.
		registerReceiver(receiver, new IntentFilter(TOP_ACTION));
		new TopTask(this, TOP_ACTION).execute("");
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	private class TopTask extends AsyncTask<String, Void, String> {
		
		public static final String TAG = "TopTask";
		public static final String RESULT = "RESULT";
		private Context mContext;
		private String mAction;

		public TopTask(Context context, String action) {
			mContext = context;
			mAction = action;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(1000);
				
				String uid = Preferences.getInstance().getString(
						Preferences.Key.UID_NAME, null);
				if (uid == null) {
					// A 36-character UUID minus its 4 hyphens gives a 32-character hex UID.
					uid = UUID.randomUUID().toString().replaceAll("-", "");
					Preferences.getInstance().putString(Preferences.Key.UID_NAME, uid);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures are only reported, so onPostExecute still broadcasts and navigation
				// continues.
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Intent i = new Intent(mAction);
			mContext.sendBroadcast(i);
		}
	}
	
}
