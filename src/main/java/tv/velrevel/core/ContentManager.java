/*
 * Wraps the app's HTTP calls to the content service and turns the text replies into strings, lists
 * or ContentParser objects. Every request goes through http, which first checks Config for a
 * network, then sends a GET or a form-encoded POST and returns the body only on a 200 reply, or
 * null otherwise. Command-style requests use the one-argument post, which first asks a dispatcher
 * for a domain and then posts the command there. Methods returning ContentParser turn a null body
 * into an EmptyContentParser, so they never return null.
 */
package tv.velrevel.core;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import tv.velrevel.parse.ContentParser;
import tv.velrevel.parse.DataItem;
import tv.velrevel.parse.DefaultContentParser;
import tv.velrevel.parse.EmptyContentParser;
import tv.velrevel.parse.NotParseDataContentParser;
import tv.velrevel.parse.SingleDataContentParser;
import tv.velrevel.util.Logger;

/**
 * One shared instance holds no per-request state; each call builds its own client and shuts it
 * down when it finishes.
 */
public class ContentManager {
	
	private static final boolean PROXY = false;
	
	private static ContentManager sInstance;
	
	private ContentManager() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ContentManager getInstance() {
		if (sInstance == null) {
			sInstance = new ContentManager();
		}
		return sInstance;
	}
	
	// Asks the dispatcher for the current domain, then posts the params there
	private String post(List<BasicNameValuePair> params) {
		List<BasicNameValuePair> myparams = new ArrayList<BasicNameValuePair>();
		myparams.add(new BasicNameValuePair("cmd", "getDomain"));
		// The dispatcher's reply body becomes the URL of the second post, so command params never
		// go to a fixed address and each such call costs two round trips.
		String domain = post("http://dispatch.example/video/dispatch", myparams);
		return post(domain, params);
	}
	
	/**
	 * Params may be null, in which case the POST carries no body.
	 */
	private String post(String url, List<BasicNameValuePair> params) {
		return http(url, params, true);
	}
	
	/**
	 * GET with no params; the result is the body text or null.
	 */
	public String get(String url) {
		return http(url, null, false);
	}
	
	/**
	 * Parses combined search results into a list of maps whose values are lists of string maps; a
	 * parse error is caught and printed, leaving the result null.
	 */
	public List<Map<String, List<Map<String, String>>>> searchAll(String q) {
		// The query uses the one-argument URLEncoder.encode, which uses the platform default
		// charset.
		String result = get("http://content.example/search/all/android/?q=" + URLEncoder.encode(q));
		List<Map<String, List<Map<String, String>>>> list = null;
		try {
			list = JSON.parseObject(result, new TypeReference<List<Map<String, List<Map<String, String>>>>>() {
	
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public List<String> getSearchSuggest(String q) {
		String result = get("http://content.example/suggest/android?q=" + URLEncoder.encode(q));
		// The reply is read as a flat string map, and the suggestion value DataItem returns is
		// itself JSON array text, so the body is parsed twice.
		DataItem item = new DataItem(JSON.parseObject(result, new TypeReference<Map<String, String>>() {}));
		String suggest = item.getSuggest();
		// A missing or empty suggestion gives an empty list instead of null.
		if (suggest != null && suggest.length() > 0) {
			return JSON.parseObject(suggest, new TypeReference<List<String>>() {});
		} else {
			return new ArrayList<String>();
		}
	}
	
	/**
	 * Returns the whole body on a 200 reply, and null when the network is down, the status is
	 * anything else, or any exception is thrown.
	 */
	private String http(String url, List<BasicNameValuePair> params, boolean post) {
		// With no network, no request is tried; if an app context is set, a broadcast tells
		// listeners.
		if (!Config.getInstance().isNetworkAvailable()) {
			Context context = Config.getInstance().getAppContext();
			if (context != null) {
				context.sendBroadcast(new Intent("tv.velrevel.ACTION_NO_NETWORK"));
			}
			return null;
		}
		// The class lookup makes sure StrictMode exists before its policy is touched.
		Class<?> strictMode = null;
		try {
			strictMode = Class.forName("android.os.StrictMode");
		} catch (ClassNotFoundException e) {
		}
		HttpClient httpClient = null;
		try {
			if (strictMode != null) {
				// permitAll removes the thread policy's block on network calls for this thread, so
				// the blocking request is not rejected when made on the main thread; the relaxed
				// policy stays on the thread afterwards.
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
			}
			
			httpClient = new DefaultHttpClient();
			HttpUriRequest request = null;
			if (post) {
				request = new HttpPost(url);
			} else {
				request = new HttpGet(url);
			}
			
			// Only a POST gets a form body, encoded as UTF-8; a GET ignores params.
			if (params != null && post) {
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(params, "utf-8");
				((HttpPost) request).setEntity(urlEncodedFormEntity);
			}
			HttpResponse httpResponse = httpClient.execute(request);
			
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				StringBuilder sb = new StringBuilder();
				InputStream is = entity.getContent();
				// readLine drops the line breaks, so a multi-line reply comes back joined into one
				// line.
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"), 8 * 1024);
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				is.close();
				return sb.toString();
			}
		} catch (Exception e) {
			Logger.debug(this, "Error:" + e);
			e.printStackTrace();
		} finally {
			// Each call makes its own client, and its connection manager is shut down here whether
			// the request succeeded or threw.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}
	
	/**
	 * Sends a GET and returns the raw status code without checking the network first; any
	 * exception is reported as 404, the same value as a real not-found reply.
	 */
	public int httpStatus(String url) {
		Class<?> strictMode = null;
		try {
			strictMode = Class.forName("android.os.StrictMode");
		} catch (ClassNotFoundException e) {
		}
		HttpClient httpClient = null;
		try {
			if (strictMode != null) {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
			}
			
			httpClient = new DefaultHttpClient();
			
			Logger.debug(this, "httpStatus post url " + url);
			HttpUriRequest request = new HttpGet(url);
			HttpResponse httpRespon = httpClient.execute(request);
			return httpRespon.getStatusLine().getStatusCode();
		} catch (Exception e) {
			Logger.debug(this, "Error:" + e + ",url:" + url);
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return HttpStatus.SC_NOT_FOUND;
	}
	
	/**
	 * POST with no params; the raw body, or null, is handed back unparsed.
	 */
	public String getAllBoard() {
		return post("http://content.example/board/main/android/1", null);
	}
	
	public String getUserPaid() {
		return get("http://content.example/user/paid/android/check?user_id=" + Config.getInstance().getUserId());
	}
	
	/**
	 * Turns a null body into an EmptyContentParser; any other body goes to DefaultContentParser.
	 */
	public ContentParser getSuggestBoard() {
		String content = get("http://content.example/board/suggest/android/");
		if (content == null) {
			return new EmptyContentParser();
		}
		return new DefaultContentParser(content);
	}
	
	/**
	 * A positive count is appended as text to the end of the URL, e.g. a URL ending in "/" with 20
	 * becomes ".../20"; zero or a negative number leaves the URL as it is.
	 */
	public ContentParser getSubBoard(String url, int numberOfResult) {
		if (numberOfResult > 0) {
			url += numberOfResult;
		}
		String content = post(url, null);
		if (content == null) {
			return new EmptyContentParser();
		}
		return new DefaultContentParser(content);
	}
	
	/**
	 * Unlike the board calls, the body is wrapped in a NotParseDataContentParser.
	 */
	public ContentParser getItem(String url) {
		String content = post(url, null);
		if (content == null) {
			return new EmptyContentParser();
		}
		return new NotParseDataContentParser(content);
	}
	
	/**
	 * Picks the parser from the reply's type field: 2 goes to DefaultContentParser and any other
	 * number to SingleDataContentParser. A missing or non-numeric type makes parseInt throw, and
	 * nothing here catches it.
	 */
	public ContentParser createPageInfoContenParser(String content) {
		if (content == null) {
			return new EmptyContentParser();
		}
		Logger.debug(this, "createPageInfo " + content);
		
		Map<String, String> result = JSON.parseObject(content, new TypeReference<Map<String, String>>() {

		});
		int type = Integer.parseInt(result.get("type"));
		if (type == 2) {
			return new DefaultContentParser(content);
		} else {
			return new SingleDataContentParser(content);
		}
	}
	
	public ContentParser getPageInfo(int id, int page) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("cmd", "getPageInfo"));
		params.add(new BasicNameValuePair("id", String.valueOf(id)));
		params.add(new BasicNameValuePair("page", String.valueOf(page)));
		// Goes through the dispatcher, and a null reply ends up as an EmptyContentParser in
		// createPageInfoContenParser.
		String content = post(params);
		return createPageInfoContenParser(content);
	}
	
	public ContentParser search(String keyword) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("cmd", "search1_2"));
		params.add(new BasicNameValuePair("keyWord", keyword));
		// Dispatcher path, like getPageInfo; the result is kept as unparsed data.
		String content = post(params);
		if (content == null) {
			return new EmptyContentParser();
		}
		return new NotParseDataContentParser(content);
	}
	
	/**
	 * Builds the play query from the type, id, source, user id and encoded page URL, always with
	 * offset 1, and POSTs it with no form body. A null source defaults to "yk", and any failure
	 * returns null.
	 */
	public String getPlayUrl(int type, int id, String source, String url) {
		String body = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://content.example/play/?");
		sb.append("type=").append(type);
		sb.append("&id=").append(id);
		if (source == null) {
			source = "yk";
		}
		sb.append("&source=").append(source);
		sb.append("&user_id=").append(Config.getInstance().getUserId());
		try {
			sb.append("&url=").append(URLEncoder.encode(url)).append("&offset=1");
			body = post(sb.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return body;
	}
	
	/**
	 * Same query as getPlayUrl, but the offset comes from the caller and user_id goes last; the
	 * reply body is returned as is.
	 */
	public String failure(int type, int id, int offset, String source, String url) {
		String body = null;
		StringBuffer sb = new StringBuffer();
		if (source == null) {
			source = "yk";
		}
		try {
			sb.append("http://content.example/play/failure/?");
			sb.append("type=").append(type);
			sb.append("&id=").append(id);
			sb.append("&source=").append(source);
			sb.append("&url=").append(URLEncoder.encode(url)).append("&offset=").append(offset);
			sb.append("&user_id=").append(Config.getInstance().getUserId());
			body = post(sb.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}
	
	/**
	 * Same shape as getPlayUrl with the caller's offset; the body is returned raw.
	 */
	public String getDownloadUrl(int type, int id, int offset, String source, String url) {
		String body = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://content.example/play/download/?");
		sb.append("type=").append(type);
		sb.append("&id=").append(id);
		if (source == null) {
			source = "yk";
		}
		sb.append("&source=").append(source);
		sb.append("&user_id=").append(Config.getInstance().getUserId());
		try {
			sb.append("&url=").append(URLEncoder.encode(url)).append("&offset=").append(offset);
			body = post(sb.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return body;
	}
	
	/**
	 * Sends the report through the dispatcher and ignores the reply.
	 */
	public void report(int id, int cateogry, String title, String url, String content) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("cmd", "report"));
		params.add(new BasicNameValuePair("url", url));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("category", String.valueOf(cateogry)));
		params.add(new BasicNameValuePair("id", String.valueOf(id)));
		post(params);
	}
	
	/**
	 * Only content is URL-encoded; version and the user id are appended raw, and the reply is
	 * ignored.
	 */
	public void feedback(String content, String version) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://content.example/user/feedback/android?");
		sb.append("user_id=").append(Config.getInstance().getUserId());
		sb.append("&content=").append(URLEncoder.encode(content));
		sb.append("&version=").append(version);
		post(sb.toString(), null);
	}
	
	/**
	 * The token is appended without encoding; the reply is read as a string map and its user_id
	 * entry is converted to a long by DataItem.
	 */
	public long sendDeviceToken(String token) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://content.example/user/device_token/android?");
		sb.append("token=").append(token);
		String response = post(sb.toString(), null);
		Map<String, String> result = JSON.parseObject(response, new TypeReference<Map<String, String>>() {

		});
		DataItem item = new DataItem(result);
		return item.getLong("user_id");
	}
}
