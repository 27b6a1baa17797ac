/*
 * Posts each purchased row in state BILLING_OK to the game server. When the server answers HTTP
 * 200 with body "1", the row is moved to PLATINUM_OK through updateBillingState, which also
 * appends a history snapshot. Each row gets its own HttpURLConnection, with every column sent in a
 * form-encoded body. The result is "true" if at least one row was confirmed and null otherwise,
 * and onPostExecute broadcasts it on the main thread.
 */
package jp.weltedex.sapp.billingv3;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;

/**
 * アプリ内課金判定後に行う処理のタスク. 白金券の追加をGameServerに依頼します。
 * 
 */
public class BillingTask extends AsyncTask<Void, Void, String> {
    protected Context mContext;
    public static final String ACTION = "jp.weltedex.BILLING";
    public static final String RESULT = "jp.weltedex.RESULT";
    protected String mSendUrl;
    protected String mAction;
    public static final String RESPONSE_BODY_OK = "1";

    public BillingTask(Context context, String sendUrl) {
        mContext = context;
        mSendUrl = sendUrl;
    }

    @Override
    protected String doInBackground(Void... params) {
        Logger.d("IN, params= " + params);
        String result = null;
        // This run opens its own BillingDatabase, and the finally block closes both the cursor and
        // the database.
        BillingDatabase db = new BillingDatabase(mContext);
        Cursor c = null;
        try {
            c = db.queryBybillingState(BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_BILLING_OK);
            Logger.d("cursor= " + c);
            if (Build.VERSION.SDK_INT < 8) {
                // HTTPのKeepAliveを切る
                System.setProperty("http.keepAlive", "false");
            }
            while (c.moveToNext()) {
                HttpURLConnection connection = null;
                int columnIndex = c.getColumnIndexOrThrow(BillingDatabase.BILLING_ITEM_TYPE_COL);
                Logger.d("columnIndex = " + columnIndex + " columnValue= " + c.getString(columnIndex));
                URL url = new URL(Util.filterDomain("https://api.game.example/rewrite/index.php?rewrite=api/purchase_platinum_android.php"));
                Logger.d("url= " + url);
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                // リダイレクト自動追従無効化
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

                // Every column of BILLING_COLUMNS is sent under its own name. Names are written
                // unencoded, and values are URL-encoded as UTF-8.
                String[] columnNames = c.getColumnNames();
                Logger.d("columnNames = " + columnNames);
                int counter = 0;
                for (String columnName : columnNames) {
                    // "&" is written before every column after the first, even when the previous
                    // value was skipped. Empty or null columns therefore leave adjacent
                    // separators, as in "a=1&&c=3".
                    if (counter > 0) {
                        writer.write("&");
                    }
                    columnIndex = c.getColumnIndexOrThrow(columnName);
                    String columnValue = c.getString(columnIndex);
                    Logger.d("columnIndex = " + columnIndex + " columnValue= " + columnValue);
                    if (!TextUtils.isEmpty(columnValue)) {
                        writer.write(columnName + "=" + URLEncoder.encode(columnValue, "UTF-8"));
                    }
                    counter++;
                }
                writer.flush();
                writer.close();
                connection.connect();

                // Redirects are not followed, so a 3xx answer gives a code other than 200, and the
                // row stays at BILLING_OK for a later run.
                int responseCode = connection.getResponseCode();
                Logger.d("responseCode: " + responseCode);
                String responseBody = null;

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = "";
                    responseBody = "";
                    // readLine drops line breaks, so a body of "1" followed by a newline still
                    // equals RESPONSE_BODY_OK.
                    while ((line = reader.readLine()) != null) {
                        Logger.d("line: " + line);
                        responseBody += line;
                    }
                    reader.close();

                    if (RESPONSE_BODY_OK.equals(responseBody)) {
                        Logger.d("Platinum grant successfull: " + c.getLong(0));
                        // c.getLong(0) is _id because the projection starts with it. The row
                        // leaves BILLING_OK, so later runs no longer select it.
                        db.updateBillingState(c.getLong(0), BillingDatabase.BILLING_STATE_PLATINUM_OK, "billing successful");
                        result = "true";
                    }
                }
                connection.disconnect();
            }
        } catch (final Exception e) {
            // Any exception ends the whole loop. Rows already confirmed keep PLATINUM_OK, the rest
            // stay at BILLING_OK, and result keeps the value it had.
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // 処理結果をブロードキャストで通知する
        Intent intent = new Intent(ACTION);
        // Receivers registered for ACTION in this process get "true" or null under the RESULT
        // extra.
        intent.putExtra(RESULT, result);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
