/*
 * Performs blocking HTTP GET and form POST requests and returns the reply body as a string,
 * throwing on any failure so callers decide what to report. Every call builds its own client with
 * the given timeout and shuts it down afterwards, so no connection is shared between calls.
 */
package com.zentemex.utils;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求：返回服务器回复的内容(UTF-8)，失败时抛出异常，由调用者处理
 */
public class CustomerHttpClient {
	private static final String CHARSET = "UTF-8";
	/**
	 * In milliseconds, applied both to connecting and to waiting for data.
	 */
	private static final int TIME_OUT = 10000;

	public static String get(String url) throws Exception {
		return get(url, TIME_OUT);
	}

	public static String get(String url, int timeOut) throws Exception {
		return execute(new HttpGet(url), timeOut);
	}

	public static String post(String url, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(url);
		// Parameters go in the body as a UTF-8 form encoding, not in the url.
		post.setEntity(new UrlEncodedFormEntity(params, CHARSET));
		return execute(post, TIME_OUT);
	}

	private static String execute(HttpUriRequest request, int timeOut) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeOut);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeOut);
		try {
			HttpResponse response = client.execute(request);
			// UTF-8 applies only when the response declares no charset; the HTTP status is not
			// examined, so whatever body arrives is returned.
			return EntityUtils.toString(response.getEntity(), CHARSET);
		} finally {
			// Runs after success and after an exception alike, releasing the connection either
			// way.
			client.getConnectionManager().shutdown();
		}
	}
}
