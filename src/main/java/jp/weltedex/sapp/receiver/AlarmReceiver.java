/*
 * On each broadcast, fetches a notification record over HTTP in the background. When the JSON
 * response's version_number is at least the locally stored version, it posts a notification built
 * from the response's title and body. It then writes version_number + 1 back to the database, so
 * each server version is shown once. Failures are printed and sent as crash reports, and the
 * task's result is not used.
 */
package jp.weltedex.sapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.activity.TopActivity;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;
import jp.weltedex.sapp.db.AppDatabase;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
	private static final int		NOTE_ID					= 1100;
	private static final String 	NOTIFICATION_ACTION		= "jp.karepet.rest.NOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("onReceive");
		try {
			// onReceive returns as soon as the task is started. The network call and database work
			// finish later on a background thread.
			AlarmTask task = new AlarmTask(context, NOTIFICATION_ACTION);
			task.execute(Util.filterDomain("http://api.example/rewrite/index.php?rewrite=api%2Fnotification.php"));
		} catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		}
	}

	private class AlarmTask extends AsyncTask<String, Void, String> {
		public static final String HTTP_RESPONSE = "httpResponse";
		private Context mContext;
		private String mAction;

		public AlarmTask(Context context, String action) {
			mContext = context;
			mAction = action;
		}

		@Override
		protected String doInBackground(String... urls) {
			String result = null;
			OkHttpClient client = new OkHttpClient();

			try {
				// Only the first URL is used.
				String url = urls[0];

				final Request request = new Request.Builder()
						.url(url)
						.get()
						.build();

				final Response response = client.newCall(request).execute();
				// The result stays empty for a non-2xx response and becomes null on any exception.
				result = "";
				if (response.isSuccessful()) {
					result = response.body().string();
					if (!TextUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						AppDatabase db = new AppDatabase(mContext);
						// ローカルのバージョン番号を取得
						Cursor cursor = db.queryAll(AppDatabase.NOTIFICATION_TABLE, new String[]{AppDatabase.ID_COL, "version"});
						// Only the first row of the notification table is read; its id selects the
						// row updated below.
						cursor.moveToNext();
						String id = cursor.getString(0);
						int localVersion = cursor.getInt(1);
						cursor.close();
						Logger.d(String.valueOf(localVersion));
						// サーバのバージョン番号を取得
						int serverVersion = json.getInt("version_number");
						// サーバのバージョンがローカル以上なら通知する
						if (localVersion <= serverVersion) {
							NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							Intent intent = new Intent(mContext, TopActivity.class);
							// Tapping the notification opens TopActivity, using request code 0 and
							// no flags.
							PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
							Notification notification = new NotificationCompat.Builder(mContext)
									.setAutoCancel(true)
									.setContentTitle(json.getString("title"))
									.setContentText(json.getString("body"))
									.setSmallIcon(R.drawable.ic_launcher)
									.setContentIntent(contentIntent)
									.setWhen(System.currentTimeMillis())
									.build();
							notification.defaults |= Notification.DEFAULT_SOUND;
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							// The fixed NOTE_ID makes each new notification replace the previous
							// one from this receiver.
							notificationManager.notify(NOTE_ID, notification);
							ContentValues values = new ContentValues();
	          				// Stores one past the server version. With local 3 and server 3, the
	          				// notification shows and 4 is saved; the next poll returning 3 then
	          				// fails 4 <= 3 and shows nothing.
	          				values.put("version", String.valueOf(serverVersion + 1));
	          				db.update(AppDatabase.NOTIFICATION_TABLE, values, id);
						}
						db.close();
					}
				}
				response.close();
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
				// Null signals failure; onPostExecute ignores the result either way.
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}
}
