/*
 * Sends one alarm query as a JSON POST on a background thread and delivers the reply to a Handler
 * as a String message with what set to 100. Callers set the credentials, device id and alarm id
 * through inti_param before calling get_alarm_message. is_inquiry reports whether a query thread
 * is still running. SubmitRequest uses a plain HTTP endpoint on Config.LOCALURL when Config.login
 * is 2, and otherwise the fixed HTTPS endpoint, where it also sends and refreshes a session cookie
 * kept across calls. set_user_interrupt(true) stops results from being delivered.
 */
package org.telsalio.nettools;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.telsalio.debug.FameDebug;
import org.telsalio.util.Config;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求报警信息, 集中进行HTTP请求
 * 
 */
public class FameAlarm {
	private Handler mhandler;
	private static final String strUrl = "https://www.cloud-vendor.example/cloud/user_intf.php";
	/**
	 * Kept as a field so release_resource can disconnect it; cleared after each completed HTTPS
	 * call.
	 */
	private HttpsURLConnection urlConnection = null;
	private HttpURLConnection localurlConnection = null;
	/**
	 * While true, send_message drops results instead of posting them.
	 */
	private boolean user_interrupt = false;
	private String user_name = null;
	private String user_pass = null;
	private int user_did = 0;
	private int alarm_id = 0;
	private boolean isrunning = false;
	/**
	 * Session part of the last Set-Cookie header from the HTTPS endpoint, sent back as the Cookie
	 * header on later HTTPS requests; get_cookvalue and set_cookvalue let callers carry it between
	 * instances.
	 */
	private String cookieValue;

	public FameAlarm(Handler handler) {
		mhandler = handler;
	}

	/**
	 * Must be called before get_alarm_message, because the thread reads these fields when it
	 * builds the request.
	 */
	public void inti_param(String name, String pass, int did, int id) {
		user_name = name;
		user_pass = pass;
		user_did = did;
		alarm_id = id;
	}

	public boolean is_inquiry() {
		return isrunning;
	}

	public void get_alarm_message() {
		// Set before the thread starts and cleared only after the result is sent, so is_inquiry
		// stays true for the whole request.
		isrunning = true;
		new Thread() {
			public void run() {
				JSONObject postobj = new JSONObject();
				JSONObject tempresult = null;
				try {
					// A JSONException here is ignored and the request is still sent with whatever
					// fields were added.
					postobj.put("cmd", 39);
					postobj.put("user_name", user_name);
					postobj.put("user_pwd", user_pass);
					postobj.put("did", user_did);
					postobj.put("id", alarm_id);
				} catch (JSONException e) {

				}
				tempresult = SubmitRequest(postobj);
				// A null result, from any exception or a non-200 reply, is sent as the literal
				// string "null", so msg.obj is always a String.
				send_message(100, tempresult == null ? "null" : tempresult
						.toString());
				isrunning = false;
			}
		}.start();
	}

	/**
	 * Returns the parsed JSON reply, or null on any exception or when the response code is not
	 * 200.
	 */
	private JSONObject SubmitRequest(JSONObject request) {
		try {
			JSONObject result = null;
			if(Config.login==2)
			{
				URL url = new URL("http://" + Config.LOCALURL + "/cgi-bin/sm_user_intf.cgi");
				Log.i("ceshi", "URL==:" + url);
				localurlConnection = (HttpURLConnection) url.openConnection();
				localurlConnection.setRequestMethod("POST");
				// Local requests time out after 8000 ms, while the HTTPS branch waits 15 * 60 *
				// 1000 = 900000 ms, i.e. 15 minutes.
				localurlConnection.setConnectTimeout(8000);
				localurlConnection.setReadTimeout(8000);
				localurlConnection.setDoInput(true);
				localurlConnection.setDoOutput(true);
				localurlConnection.setInstanceFollowRedirects(false);
				// setFollowRedirects is static, so it changes the default for every
				// HttpURLConnection created later in the process.
				HttpURLConnection.setFollowRedirects(false);
				localurlConnection.setUseCaches(false);
				localurlConnection.setIfModifiedSince(0);
				// The body uses the platform default charset, and Content-Length below counts
				// bytes, not characters.
				byte[] post_data = request.toString().getBytes();
				localurlConnection.setRequestProperty("Connection", "Keep-Alive");
				localurlConnection.setRequestProperty("Charset", "UTF-8");
				localurlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				localurlConnection.setRequestProperty("Content-Length",String.valueOf(post_data.length));
				localurlConnection.setRequestProperty("Accept","application/json");
				OutputStream os = localurlConnection.getOutputStream();
				os.write(post_data);
				os.flush();
				os.close();
				if (localurlConnection.getResponseCode() == 200) {
					InputStream is = localurlConnection.getInputStream();
					BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine strips line breaks, so a multi-line reply is joined into one string
					// before parsing.
					while ((line = streamReader.readLine()) != null)
					{
						sb.append(line);
					}
					is.close();
					// An empty local reply makes this constructor throw, and the outer catch turns
					// that into null.
					result = new JSONObject(sb.toString());
				}
				localurlConnection.disconnect();
			}
			else
			{
				urlConnection = (HttpsURLConnection) new URL(strUrl).openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(15 * 60 * 1000);
				urlConnection.setReadTimeout(15 * 60 * 1000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setInstanceFollowRedirects(false);
				HttpsURLConnection.setFollowRedirects(false);
				urlConnection.setUseCaches(false);
				urlConnection.setIfModifiedSince(0);
				byte[] post_data = request.toString().getBytes();
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Charset", "UTF-8");
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Content-Length",String.valueOf(post_data.length));
				urlConnection.setRequestProperty("Accept", "application/json");
				// The Cookie header is added only after an earlier HTTPS reply has supplied a
				// non-empty session value.
				if (cookieValue != null && !cookieValue.equals("")) {
					Log.v("SmartCloudClient", "set Cookie");
					urlConnection.setRequestProperty("Cookie", cookieValue);
				}
				OutputStream os = urlConnection.getOutputStream();
				os.write(post_data);
				os.flush();
				os.close();
				String coo;
				if (urlConnection.getResponseCode() == 200) {
					// If the server sends several Set-Cookie headers, only the last one is
					// returned here.
					coo = urlConnection.getHeaderField("Set-Cookie");
					if (coo != null) {
						// 只保留第一个分号前的会话部分
						int end = coo.indexOf(";");
						// For example, "SID=abc; path=/" is stored as "SID=abc"; a header with no
						// semicolon is kept whole.
						cookieValue = end >= 0 ? coo.substring(0, end) : coo;
						Log.v("SmartCloudClient", "Get Session");
					}
					InputStream is = urlConnection.getInputStream();
					BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = streamReader.readLine()) != null) {
						sb.append(line);
					}
					is.close();
					FameDebug.ptlog(sb.toString());
					String text = sb.toString().trim();
					// An empty or whitespace-only body becomes {"result":100} instead of failing
					// to parse.
					if (text == null || text.equals("")) {
						result = new JSONObject();
						try {
							result.put("result", 100);
						} catch (Exception e) {
							return null;
						}
					} else {
						result = new JSONObject(text);
					}
				}
				urlConnection.disconnect();
				// Cleared so release_resource does nothing once the request has finished.
				urlConnection = null;
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public void release_resource() {
		// Only an HTTPS request still in progress is disconnected; the local HTTP connection is
		// not touched.
		if (urlConnection != null) {
			urlConnection.disconnect();
			urlConnection = null;
		}
	}

	public void set_user_interrupt(boolean state) {
		user_interrupt = state;
	}

	private void send_message(int wt, String result) {
		// Dropped results are not queued, and the caller's thread still resets isrunning
		// afterwards.
		if (!user_interrupt) {
			Message msg = new Message();
			msg.what = wt;
			msg.obj = result;
			mhandler.sendMessage(msg);
		} else
			return;
	}

	public String get_cookvalue() {
		return cookieValue;
	}

	public void set_cookvalue(String val) {
		cookieValue = val;
	}
}
