/*
 * Uploads a report on a background thread: a multipart form POST to mSendUrl carrying the stored
 * uid, the fields from Util.getUrlParams and Util.getSystemInfo, and the raw billing database
 * file. Any failure, a non-2xx response included, is caught, printed and passed to
 * GoogleAnalyticsManager.sendCrashReport. The task returns null in every case, and the response is
 * only logged.
 */
package jp.weltedex.sapp.billingv3;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Map;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * アプリ内課金のレポートを送信する
 */
public class BillingReportTask extends AsyncTask<Void, Void, Void> {
    protected Context mContext;
    protected String mSendUrl;
    public static final String RESPONSE_BODY_OK = "1";

    public BillingReportTask(Context context, String sendUrl) {
        mContext = context;
        mSendUrl = sendUrl;
    }

    @Override
    protected Void doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient();

        try {
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.setType(MultipartBody.FORM);

            multipartBodyBuilder.addFormDataPart("uid", Preferences.getInstance().getString(Preferences.Key.UID_NAME, null));

            for (Map.Entry<String, String> entry : Util.getUrlParams().entrySet()) {
                multipartBodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : Util.getSystemInfo().entrySet()) {
                multipartBodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            // The part streams the file from the app's database directory when the request is
            // sent, so it carries whatever both tables hold at that moment, history included.
            multipartBodyBuilder.addFormDataPart("billing_db", BillingDatabase.DATABASE_NAME, RequestBody.create(MediaType.parse("application/octet-stream"), mContext.getDatabasePath(BillingDatabase.DATABASE_NAME)));

            RequestBody requestBody = multipartBodyBuilder.build();
            Request request = new Request.Builder().url(mSendUrl)
                    .post(requestBody)
                    .build();
            Response response = client.newCall(request)
                    .execute();

            // The response is closed before throwing so its connection is released; the
            // IOException then lands in the catch below.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            int responseCode = response.code();
            // string() reads the whole body and closes it, so a successful response needs no
            // separate close.
            String responseBody = response.body().string();
            Logger.d("BillingReportTask/request/status: " + responseCode);
            Logger.d("BillingReportTask/request/body: " + responseBody);
        } catch (final Exception e) {
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        }
        return null;
    }
}
