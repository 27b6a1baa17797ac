/*
 * Sends each locally stored purchase that is still PAID to a server in the background, one POST
 * per purchase, and marks each one the server acknowledges as FULFILLED. doInBackground reads the
 * list through PurchaseDao. For each purchase it writes form fields, a fresh nonce and a hash of
 * uid, transaction id and nonce, then reads the reply body. onPostExecute then broadcasts the
 * outcome locally under ACTION with the RESULT extra, which BillingActivity's receiver listens
 * for. The result is "true" if at least one purchase was acknowledged in this run, otherwise null.
 */
package jp.weltedex.sapp.appmart.iap;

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

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * 課金処理を行うAsyncTaskクラス
 */
public class IapTask extends AsyncTask<Void, Void, String> {
    /**
     * Action and extra key shared with the receivers that register for this task's outcome.
     */
    public static final String ACTION = "jp.weltedex.BILLING";
    public static final String RESULT = "jp.weltedex.RESULT";

    protected String mSendUrl;
    protected String mAction;
    protected Context mContext;

    /**
     * The body lines are joined without separators, and the joined text must equal this exactly
     * for a purchase to count as granted.
     */
    public static final String RESPONSE_BODY_OK = "1";

    public IapTask(Context context, String billingFinishUrl) {
        mContext = context;
        mSendUrl = billingFinishUrl;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null unless some purchase succeeds, and a later failure does not reset it, so one
        // success among several still yields "true".
        String result = null;
        PurchaseDao purchaseDao = new PurchaseDao(mContext);
        try {
            List<Purchase> purchaseList = purchaseDao.findAllByStatus(PurchaseDao.PurchaseStatus.PAID);
            // Sets a process-wide system property before any connection is opened, and only on API
            // levels below 8.
            if (Build.VERSION.SDK_INT < 8) {
                System.setProperty("http.keepAlive", "false");
            }
            for (Purchase purchase : purchaseList) {
                // Each purchase gets its own connection, which is posted, read and disconnected on
                // its own.
                URL url = new URL(mSendUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                // Redirects are not followed, so a 3xx reply fails the HTTP_OK check and leaves
                // that purchase PAID for a later run.
                con.setInstanceFollowRedirects(false);
                con.setDoOutput(true);
                OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());

                String uid = purchase.getUid();
                String transactionId = purchase.getTransactionId();
                // The signature input is uid, transaction id and this 10-character nonce joined
                // with no separator, e.g. "u1" + "t9" + "aB3xY7kQ2m" gives "u1t9aB3xY7kQ2m".
                String nonce = RandomStringUtils.randomAlphanumeric(10);
                String original = uid + transactionId + nonce;
                osw.write("uid=" + URLEncoder.encode(purchase.getUid(), "UTF-8"));
                osw.write("&");
                osw.write("store_id=" + URLEncoder.encode(String.valueOf(1), "UTF-8"));
                osw.write("&");
                osw.write("product_id=" + URLEncoder.encode(purchase.getServiceId(), "UTF-8"));
                osw.write("&");
                osw.write("transaction_id=" + URLEncoder.encode(purchase.getTransactionId(), "UTF-8"));
                osw.write("&");
                osw.write("status=" + URLEncoder.encode(purchase.getStatus().toString(), "UTF-8"));
                osw.write("&");
                osw.write("nonce=" + URLEncoder.encode(nonce, "UTF-8"));
                osw.write("&");
                osw.write("signature=" + URLEncoder.encode(Util.getHash(original), "UTF-8"));
                osw.flush();
                osw.close();

                // The body is already written and closed; getResponseCode below waits for the
                // server's reply.
                con.connect();
                int status = con.getResponseCode();
                Logger.d("responseCode: " + status);
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line;
                    String responseBody = "";
                    while ((line = br.readLine()) != null) {
                        Logger.d("line: " + line);
                        responseBody += line;
                    }
                    br.close();
                    Logger.d("responseBody: " + responseBody);

                    // Only an exact "1" counts, so any other text, including extra whitespace,
                    // leaves the record PAID.
                    if (IapTask.RESPONSE_BODY_OK.equals(responseBody)) {
                        Logger.d("Platinum grant successfull: ");
                        // The change applies only while the row is still PAID, so a row already
                        // moved to another status is left as it is.
                        purchaseDao.updatePurchaseStatus(purchase.getTransactionId(), PurchaseDao.PurchaseStatus.PAID, PurchaseDao.PurchaseStatus.FULFILLED);

                        result = "true";
                    }
                }
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        } finally {
            // クローズ処理は必ずする
            purchaseDao.close();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        // Runs on the main thread after doInBackground, and broadcasts even when result is null;
        // receivers decide what a null means.
        Intent intent = new Intent(ACTION);
        intent.putExtra(RESULT, result);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(intent);
    }

}
