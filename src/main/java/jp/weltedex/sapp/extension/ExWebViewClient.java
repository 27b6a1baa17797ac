package jp.weltedex.sapp.extension;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.Map;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

public class ExWebViewClient extends WebViewClient {
	public static final String TAG = "ExWebViewClient";

	public Dialog mDialog;
	public AnimationDrawable mAnimation;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.d("IN, view= " + view + " url= " + url);

		Uri uri = Uri.parse(url);
		// Returning true stops the WebView from loading the link itself; FLAG_ACTIVITY_NEW_TASK
		// lets the activity start from the view's context.
		if (url.startsWith("market://")) {
			view.stopLoading();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			view.getContext().startActivity(intent);
			Logger.d("OUT, return true");
			return true;
		} else if (url.startsWith("http://line.naver.jp/R/msg/")) {
			view.stopLoading();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			view.getContext().startActivity(intent);
			Logger.d("OUT, return true");
			return true;
		}

		// ゲームのホスト以外にはuidなどを付けず、WebViewにそのまま読み込ませる
		if (!Util.filterDomain("game.example").equals(uri.getHost())) {
			Logger.d("OUT, return false");
			return false;
		}

		String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
		Uri.Builder builder = uri.buildUpon();

		// set uid
		if (uri.getQueryParameter("uid") == null) {
			builder.appendQueryParameter("uid", uid);
		}

		// set url param
		Map<String, String> urlArg = Util.getUrlParams();
		for (Map.Entry<String, String> entry : urlArg.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}

		builder.appendQueryParameter("device_code", uid);
		view.loadUrl(builder.build().toString());

		Logger.d("OUT, return true");
		return true;
	}

	public Handler mHandler;

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.d("IN, view= " + view + " url= " + url + " favicon= " + favicon);
		// A dialog already showing, as when a redirect restarts loading, is kept instead of being
		// stacked with another.
		if(mDialog == null || !mDialog.isShowing()) {
			mHandler = new Handler();
			mDialog = new Dialog(view.getContext(),R.style.ProgressTheme);
			mDialog.setContentView(R.layout.progress_dialog);
			mDialog.show();
			ImageView iv = mDialog.findViewById(R.id.loading_image);
			iv.setBackgroundResource(R.drawable.ic_loading);
			mAnimation = (AnimationDrawable)iv.getBackground();
			// The animation start is posted so it runs after this callback returns, once the shown
			// dialog is attached.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAnimation.start();
				}
			});
		}
		Logger.d("OUT");
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Logger.d("IN, view= " + view + " url= " + url);
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if(mAnimation != null) {
			mAnimation.stop();
		} else {
			Logger.d("mAnimation is NULL");
		}
		mDialog = null;
		Logger.d("OUT");
	}

	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
		Logger.d("IN, view= " + view + " errorCode= " + errorCode + " description= " + description + " failingUrl= " + failingUrl);
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mAnimation.stop();
		mDialog = null;
		// The error page replaces the failed content, while failingUrl is kept for the retry
		// button.
		view.loadUrl("file:///android_asset/error.html");

		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle(R.string.network_error);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(R.string.network_error_description);
		builder.setPositiveButton(R.string.network_retry, new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			view.loadUrl(failingUrl);
			}
		});
		// Not cancelable, so the alert closes only through the retry button.
		builder.setCancelable(false).create().show();
		Logger.d("OUT");
	}
}
