/*
 * Posts form parameters as a UTF-8 URL-encoded body to the URL given as the first execute
 * argument, on a background thread. On the UI thread it then either saves the retry list through
 * RetryStore when the status is not 200, or clears the store on 200. request returns null when
 * arguments, the retry list or the parameters are missing, and handleResult then does nothing.
 */
package jp.co.dalrizo.fox.internal.http;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpPostTask extends AsyncTask
{
	public List mRetryList = null;
	public List mPostParams = null;
	
	/**
	 * A null retry list becomes an empty list, so a later save never receives null. The post
	 * parameters are kept as given and checked in request.
	 */
	public HttpPostTask(List retryList, List postParams) {
		
		if(retryList != null)
		{
			mRetryList = retryList;
		}
		else
			mRetryList = new ArrayList();
		
		mPostParams = postParams;
		
	}

	/**
	 * Builds a fresh client for each call and returns a Result holding the HTTP status code.
	 */
	protected Result request(String... paramArgs) {
		
		if(paramArgs == null) return null;
		
		if(paramArgs.length == 0) return null;
		
		if(mRetryList == null) return null;
		
		if(mPostParams == null) return null;
		
		if(mPostParams.size() == 0) return null;
		
		Result result = new Result();
		
		HttpPost httpPost = new HttpPost(paramArgs[0]);
		
		HttpClient httpClient = new DefaultHttpClient();

		try {
			
			httpPost.setEntity(new UrlEncodedFormEntity(this.mPostParams, "UTF-8"));
			
			// Limits only the connection attempt to 5000 ms.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
			
			String userAgent = "ADMAGESMPHSDK/Android/3.3.1/CZ/{0}/{1}/{2}/GL";
			
			httpClient.getParams().setParameter("http.useragent", userAgent);
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			result.mStatusCode = httpResponse.getStatusLine().getStatusCode();

			if (result.mStatusCode == HttpStatus.SC_OK) {
				
				return result;
			} 


		} 
		catch (Exception e) 
		{

			// Any failure is recorded as 503, so handleResult treats it like a server error and
			// saves the retry list.
			result.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
			
		} 
		finally 
		{

			// Runs on every exit path, including the early return on 200.
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	protected void handleResult(Result result) 
	{
		if(result == null)
		{
			return;
		}
		
		// Any status other than exactly 200 keeps the retry list for later.
		if (HttpStatus.SC_OK != result.getStatusCode()) 
		{
			RetryStore.save(this.mRetryList);
		} 
		else 
		{
			RetryStore.clear();
		}
	}
	protected void reportProgress(String... params) 
	{
		super.onProgressUpdate(params);
	}

	class Result
	{
		private int mStatusCode;
		
		public int getStatusCode() {
			return mStatusCode;
		}

		public void setStatusCode(int code) {
			this.mStatusCode = code;
		}
	}

	@Override
	protected Object doInBackground(Object[] paramArgs) 
	{
		// Hands the execute arguments to request, whose Result reaches onPostExecute.
		return request((String[])paramArgs);
	}

	@Override
	protected void onCancelled() 
	{
		
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((Result)result);
		
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object[] params) 
	{
		reportProgress((String[])params);
	}

}
