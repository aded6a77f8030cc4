package com.melderio.tg0731.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Blocking GET and POST. Both return the body read line by line, each line followed by "\n", so
 * an empty JSON list comes back as exactly "[]\n". Must not run on the main thread.
 * A refused connection throws HttpHostConnectException, a connect timeout
 * ConnectTimeoutException, a read timeout SocketTimeoutException.
 */
public class HttpUtil {
	// 连接和读取超时（毫秒）
	private static final int TIMEOUT = 10000;

	public static String doGet(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	/**
	 * Posts the first n name/value pairs as a UTF-8 form. A null value is sent as an empty field.
	 */
	public static String doPost(String url, int n, String[] names, String[] values)
			throws IOException {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < n; i++) {
			params.add(new BasicNameValuePair(names[i], values[i] == null ? "" : values[i]));
		}
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	/**
	 * DefaultHttpClient, not HttpClientBuilder: Android (and Robolectric's android-all) carries
	 * its own older copies of a few org.apache.http classes (ConnectTimeoutException, the ssl
	 * hostname verifiers), and HttpClientBuilder's code fails against them with NoSuchFieldError /
	 * NoSuchMethodError. DefaultHttpClient's connect path reports a refused connection as a plain
	 * ConnectException, so that one is wrapped here.
	 */
	private static String execute(HttpUriRequest request) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpClient client = new DefaultHttpClient(params);
		try {
			HttpResponse response;
			try {
				response = client.execute(request);
			} catch (HttpHostConnectException e) {
				throw e;
			} catch (ConnectException e) {
				throw new HttpHostConnectException(e, URIUtils.extractHost(request.getURI()));
			}
			HttpEntity entity = response.getEntity();
			StringBuilder sb = new StringBuilder();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						entity.getContent(), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					reader.close();
				}
			}
			return sb.toString();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
