/*
 * Sends a JSON object as a POST body to one of two endpoints and parses the reply as JSON.
 * SubmitRequest picks the endpoint from Config.login: the value 2 uses plain HTTP to a CGI path on
 * Config.LOCALURL, and any other value uses HTTPS to the fixed strUrl. The remote branch keeps a
 * session cookie in cookieValue across calls on the same instance, so a caller that needs the
 * session must reuse one NetWork object. Each call opens, uses and disconnects its own connection,
 * and returns null when any step throws.
 */
package org.telsalio.nettools;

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
import org.json.JSONObject;

public class NetWork {

	/**
	 * Remote HTTPS endpoint, used whenever Config.login is not 2.
	 */
	private final static String strUrl = "https://www.cloud-vendor.example/cloud/user_intf.php";
	
	/**
	 * Assigned inside SubmitRequest for each remote call and reset to null after disconnect, so it
	 * holds nothing between calls.
	 */
	private HttpsURLConnection urlConnection = null; //Connection
	private HttpURLConnection localurlConnection=null; //"http://"+Config.LOCALURL+"/cgi-bin/sm_user_intf.cgi"
	/**
	 * Session cookie in name=value form, taken from the last 200 reply that carried Set-Cookie; it
	 * stays null until then and is sent on later remote requests only when non-empty.
	 */
	private String cookieValue;
	/**
	 * Returns the reply parsed as JSON, or null when the status is not 200 or any step throws; on
	 * the remote path an empty 200 body yields {"result":100} instead of a parse error.
	 */
	public JSONObject SubmitRequest(JSONObject postObj)
	{
		try	{
			JSONObject result = null;
			if(Config.login==2)//本地登录,发往cgi-bin/sm_user_intf.cgi
			{
				URL url = new URL("http://"+Config.LOCALURL+"/cgi-bin/sm_user_intf.cgi");
				Log.i("ceshi", "URL==:"+url);
				localurlConnection= (HttpURLConnection) url.openConnection();
				localurlConnection.setRequestMethod("POST");
				// Local requests give up after 8000 ms (8 s) on connect and again on read.
				localurlConnection.setConnectTimeout(8000);			
				localurlConnection.setReadTimeout(8000);
				localurlConnection.setDoInput(true);
				localurlConnection.setDoOutput(true);
				localurlConnection.setInstanceFollowRedirects(false);
				// This static call changes the redirect default for every HttpURLConnection
				// created afterwards in the process, not just this one.
				HttpURLConnection.setFollowRedirects(false);
				localurlConnection.setUseCaches(false);
				localurlConnection.setIfModifiedSince(0);
				// Content-Length below is computed from this byte array, so it matches the bytes
				// written rather than the character count of the JSON text.
				byte[] post_data=postObj.toString().getBytes();
				localurlConnection.setRequestProperty("Connection", "Keep-Alive");
				localurlConnection.setRequestProperty("Charset", "UTF-8");
				localurlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				localurlConnection.setRequestProperty("Content-Length", String.valueOf(post_data.length));
				localurlConnection.setRequestProperty("Accept", "application/json");
				OutputStream os = localurlConnection.getOutputStream();
				os.write(post_data);
				os.flush();
				os.close();
				// Asking for the status completes the request; any code other than 200 leaves
				// result null.
				if(localurlConnection.getResponseCode() == 200) 
				{
					 // 获取响应的输入流对象 
					InputStream is = localurlConnection.getInputStream(); 
					BufferedReader streamReader = new BufferedReader
					(new InputStreamReader(is, "UTF-8"));
					StringBuilder responseStrBuilder = new StringBuilder();
					String inputStr;
					// readLine drops line breaks, so a multi-line reply is joined into one string;
					// JSON does not need whitespace between tokens, so parsing still works.
					while ((inputStr = streamReader.readLine()) != null)
					    responseStrBuilder.append(inputStr); 
					is.close();
					result = new JSONObject(responseStrBuilder.toString());
				} 
				localurlConnection.disconnect();
				
			}
			else
			{
				//连接远程
				urlConnection = (HttpsURLConnection) new URL(strUrl).openConnection();
				urlConnection.setRequestMethod("POST");
				// 15*60*1000 = 900000 ms, so a remote call can block its thread for up to 15
				// minutes on connect and again on read.
				urlConnection.setConnectTimeout(15*60*1000);			
				urlConnection.setReadTimeout(15*60*1000);
				 urlConnection.setDoInput(true);
			     urlConnection.setDoOutput(true);
				 urlConnection.setInstanceFollowRedirects(false);
				 HttpsURLConnection.setFollowRedirects(false);
				 urlConnection.setUseCaches(false);
				 urlConnection.setIfModifiedSince(0);
				 byte[] post_data=postObj.toString().getBytes();
				 urlConnection.setRequestProperty("Connection", "Keep-Alive");
				 urlConnection.setRequestProperty("Charset", "UTF-8");

				 urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				 urlConnection.setRequestProperty("Content-Length", String.valueOf(post_data.length));
				 urlConnection.setRequestProperty("Accept", "application/json");
				 // The cookie is sent only after an earlier 200 reply has supplied one.
				 if(cookieValue != null && !cookieValue.equals(""))
					{
					 Log.v("SmartCloudClient","set Cookie");
						 urlConnection.setRequestProperty("Cookie",cookieValue);
					}
				OutputStream os = urlConnection.getOutputStream();
				os.write(post_data);
				os.flush();
				os.close();
				if(urlConnection.getResponseCode() == 200) 
				{
					String cookie_str = urlConnection.getHeaderField("Set-Cookie");
					if(cookie_str != null)
					{
						// Keeps only the part before the first semicolon, e.g. "sid=abc; path=/"
						// becomes "sid=abc"; a header without a semicolon is kept whole.
						int end = cookie_str.indexOf(";");
						cookieValue = end >= 0 ? cookie_str.substring(0, end) : cookie_str;
						Log.v("SmartCloudClient","Get Session");
					}
					 // 获取响应的输入流对象 
					InputStream is = urlConnection.getInputStream(); 
					BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
					StringBuilder responseStrBuilder = new StringBuilder();
					String inputStr;
					while ((inputStr = streamReader.readLine()) != null)
					    responseStrBuilder.append(inputStr); 				     
					is.close();
					FameDebug.ptlog(responseStrBuilder.toString());
					// After trimming, a whitespace-only body counts as empty and takes the
					// synthetic-result branch.
					String text=responseStrBuilder.toString().trim();
					if(text != null && !text.equals(""))
					{
						result = new JSONObject(text);
					}
					else
					{
						JSONObject tmp_obj=new JSONObject();
						tmp_obj.put("result", 100);
						result = tmp_obj;
					}
				 } 
			
			    urlConnection.disconnect();
				urlConnection = null;
				
			}
			// Still null here when the status was not 200 on either path.
			return result;
		}
		catch(Exception e)
		{
		}
		// Reached only after an exception in either branch.
		return null;
    }
}
