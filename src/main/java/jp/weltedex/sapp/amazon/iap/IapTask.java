/*
 * Sends each locally stored PAID purchase to a server URL as a form POST, one connection per
 * record, and marks a record FULFILLED only when the server answers HTTP 200 with the body "1".
 * The task opens its own PurchaseDao, reads the PAID rows once before the loop, and closes the DAO
 * in the finally block. When the background work ends, onPostExecute broadcasts the outcome
 * locally under ACTION with the RESULT extra. The extra is "true" if at least one record was
 * confirmed, otherwise null.
 */
package jp.weltedex.sapp.amazon.iap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import jp.weltedex.sapp.amazon.iap.PurchaseDao.PurchaseStatus;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;

public class IapTask extends AsyncTask<Void, Void, String> {

    protected Context mContext;
    protected String mSendUrl;
    protected String mAction;

    /**
     * Intent action of the local broadcast; a receiver must register for this exact string to
     * learn the result.
     */
    public static final String ACTION = "jp.weltedex.BILLING";
    public static final String RESULT = "jp.weltedex.RESULT";
    /**
     * Expected server body after all response lines are joined with no separator, so "1" followed
     * by a newline matches, but " 1" or "1 0" does not.
     */
    public static final String RESPONSE_BODY_OK = "1";

    public IapTask(final Context context, String sendUrl) {

        mContext     = context;
        mSendUrl     = sendUrl;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Stays null unless some record is confirmed; once it is "true", a later unconfirmed
        // record does not reset it.
        String result = null;
        PurchaseDao d = new PurchaseDao(mContext);
        try {
            // Snapshot taken once, so rows inserted while the loop runs wait for a later task; an
            // empty list sends nothing and yields a null result.
            List<Purchase> ps = d.findAllByStatus(PurchaseStatus.PAID);
            if(Build.VERSION.SDK_INT < 8) {
                System.setProperty("http.keepAlive", "false");
            }
            for(Purchase p: ps) {
                HttpURLConnection con = (HttpURLConnection)new URL(mSendUrl).openConnection();
                con.setRequestMethod("POST");
                // Redirects are not followed, so a 3xx answer falls through like any other non-200
                // code and the record stays PAID.
                con.setInstanceFollowRedirects(false);
                con.setDoOutput(true);
                // post データ
                OutputStreamWriter postStream = new OutputStreamWriter(con.getOutputStream());
                postStream.write("uid" + "=" + URLEncoder.encode(p.getUid(),"UTF-8"));
                postStream.write("&");
                // store_id is sent as the constant 1 for every record.
                postStream.write("store_id" + "=" + URLEncoder.encode(String.valueOf(1), "UTF-8"));
                postStream.write("&");
                postStream.write("receipt_id" + "=" + URLEncoder.encode(p.getReceiptId(), "UTF-8"));
                postStream.write("&");
                postStream.write("user_id" + "=" + URLEncoder.encode(p.getUserId().toString(), "UTF-8"));
                postStream.write("&");
                postStream.write("product_id" + "=" + URLEncoder.encode(p.getSku(), "UTF-8"));
                postStream.write("&");
                // Sends the enum name, which for rows read here is PAID.
                postStream.write("status" + "=" + URLEncoder.encode(p.getStatus().toString(), "UTF-8"));
                // 送信
                postStream.flush();
                postStream.close();
                con.connect();
                // Reading the response code completes the exchange; any non-200 code leaves the
                // record untouched for the next run.
                int responseCode = con.getResponseCode();
                Logger.d("responseCode: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String responseBody = "";
                    String line = "";
                    while((line = br.readLine()) != null) {
                        Logger.d("line: " + line);
                        responseBody += line;
                    }
                    br.close();
                    Logger.d("responseBody: " + responseBody);
                    if (RESPONSE_BODY_OK.equals(responseBody)) {
                        Logger.d("Platinum grant successfull: ");
                        // update the status to fulfilled
                        d.updatePurchaseStatus(p.getReceiptId(), PurchaseStatus.PAID, PurchaseStatus.FULFILLED);
                        result = "true";
                    }

                }
                con.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        } finally {
            d.close();
        }

        return result;
    }

    @Override
    protected void onPostExecute(final String result) {
        // Runs on the main thread after doInBackground; a null result is put as a null extra.
        final Intent localIntent   = new Intent(ACTION);
        localIntent.putExtra(RESULT, result);
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
