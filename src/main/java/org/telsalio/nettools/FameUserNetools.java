/*
 * Logs a user in and sends device commands by posting JSON to either a local controller CGI or a
 * cloud HTTPS endpoint. Login runs on an AsyncTask: it posts the caller's JSON, saves the
 * credentials and the first device into the "usermessage" preferences, and fetches that device's
 * table. If the server has no table, it builds a default one, uploads it and fetches it again,
 * then passes it to Dev_Table_Deal. The outcome is packed into one integer code, which
 * onPostExecute turns into a Handler message or a toast. SendAction and SetRunTime post commands
 * on plain threads using the credentials read by the Context-only constructor. Cancelling the
 * progress dialog sets a flag that silences later messages and toasts and disconnects the HTTPS
 * connection held in a field.
 */
package org.telsalio.nettools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.telsalio.debug.FameDebug;
import org.telsalio.mclass.Dev_Table_Deal;
import org.telsalio.util.Config;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FameUserNetools {

	private Context mcontext;
	/**
	 * Set by SubmitRequest so that release_resource can disconnect an in-flight cloud request from
	 * another thread.
	 */
	private HttpsURLConnection urlConnection = null;
	/**
	 * Holds the connection of the current local-endpoint request made by SubmitRequest;
	 * release_resource does not touch it.
	 */
	private HttpURLConnection localurlConnection = null;
	private Handler mhandler;
	private ProgressDialog pBar;
	/**
	 * Once true, send_message and Display_toast return early; it stays true until
	 * set_user_interrupt(false) is called.
	 */
	private boolean user_interrupt = false;
	/**
	 * user_name, user_pass and user_did are filled only by the Context-only constructor and are
	 * sent with every SendAction and SetRunTime request.
	 */
	private String user_name;
	private String user_pass;
	private int user_did;
	private int user_action;
	private int user_step;
	private static final String strUrl = "https://www.cloud-service.example/cloud/user_intf.php";

	/**
	 * Index 0 is the prefix for unmapped error codes; index 1 is shown for codes 1000003 and
	 * 1000004.
	 */
	private String[] alert_message = { "获取用户数据异常", "用户名密码错误" };
	/**
	 * Added to small offsets (1 to 5, 11, 12) to mark a failed or empty reply, keeping those codes
	 * far above the server-derived codes near 1000000.
	 */
	private int NET_DEFAULT_RESULT = 1000000000;
	/**
	 * Created only by the Context-plus-Handler constructor, and used by LoginTask to parse the
	 * fetched device table.
	 */
	private Dev_Table_Deal dev_class;

	/**
	 * Runs the multi-request login chain off the UI thread and reports one integer code back on
	 * the UI thread.
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// Base value for server-derived codes. A server result r at each stage gives base plus
			// a stage offset plus r; for example, a login reply with result 3 yields 1000003.
			Integer result = 1000000;
			try {

				// The caller's JSON is posted unchanged as the login request, and its user_name
				// and user_pwd fields are reused in every later request.
				JSONObject user_obj = new JSONObject(params[0]);

				JSONObject result_obj = SubmitRequest(user_obj);
				if (result_obj != null) {
					FameDebug.ptlog(result_obj.toString());
					if (result_obj.getInt("result") == 0) {

						// Credentials are committed before any device check, so they stay saved
						// even if a later step fails.
						SharedPreferences sharedpreference = mcontext
								.getSharedPreferences("usermessage",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedpreference.edit();
						editor.putString("user_able_name",
								user_obj.getString("user_name"));
						editor.putString("user_able_pass",
								user_obj.getString("user_pwd"));
						editor.commit();

						// With no devices the chain stops with code 1006, which is reported as
						// message 101.
						if (result_obj.getInt("device_count") > 0) {

							JSONArray array = result_obj
									.getJSONArray("devices");
							// Only the first device in the array is used; its did, name and IEEE
							// address are stored for later requests.
							JSONObject job = array.optJSONObject(0);
							editor.putInt("user_device_did",
									job.getInt("did"));
							editor.putString("user_device_name",
									job.getString("dname"));
							editor.putString("user_device_ieee",
									job.getString("ieee_addr"));
							editor.commit();

							// Command 16 asks for the stored device table of this did, using the
							// same credentials as the login.
							JSONObject post_job = new JSONObject();
							post_job.put("cmd", 16);
							post_job.put("user_name",
									user_obj.getString("user_name"));
							post_job.put("user_pwd",
									user_obj.getString("user_pwd"));
							post_job.put("did", job.getInt("did"));
							JSONObject dev_object = SubmitRequest(post_job);

							if (dev_object != null) {

								if (dev_object.getInt("result") == 0) {
									// An empty string or the literal text "null" counts as no
									// table, and the chain goes on to create a default one.
									if (dev_object.getString("device_table") == null || 
											dev_object.getString("device_table").equals("")	|| 
											dev_object.getString("device_table").equals("null")) {
										FameDebug.ptlog("dev_table" + 1000);
										
										// Command 24 carries no credentials; its reply supplies
										// the appliance type configuration used to build a default
										// table.
										JSONObject temp_jb = new JSONObject();
										temp_jb.put("cmd", 24);

										JSONObject result_equip = SubmitRequest(temp_jb);
										if (result_equip != null) {
											if (result_equip.getInt("result") == 0) {
												String str = result_equip.getString("app_tpye_cfg");
												// With no configuration to build from, the chain
												// ends with NET_DEFAULT_RESULT + 11.
												if (str == null || str.equals("") || str.equals("null")) {
													result = NET_DEFAULT_RESULT	+ 11;
												} else {
													// Command 17 uploads the default table built by
													// Initial_devicetable for this did.
													JSONObject post_dev_obj = new JSONObject();
													post_dev_obj.put("cmd", 17);
													post_dev_obj.put(
															"user_name",
															user_obj.getString("user_name"));
													post_dev_obj.put(
															"user_pwd",
															user_obj.getString("user_pwd"));
													post_dev_obj.put("did",	job.getInt("did"));
													post_dev_obj
															.put("device_table",
																	Initial_devicetable(str));

													JSONObject set_obj_result = SubmitRequest(post_dev_obj);
													if (set_obj_result != null) {
														if (set_obj_result
																.getInt("result") == 0) {
															// After a successful upload, the table is requested
															// again with command 16 so that the stored copy is
															// the server's version.
															JSONObject user_login_post = new JSONObject();
															user_login_post
																	.put("cmd",
																			16);
															user_login_post
																	.put("user_name",
																			user_obj.getString("user_name"));
															user_login_post
																	.put("user_pwd",
																			user_obj.getString("user_pwd"));
															user_login_post
																	.put("did",
																			job.getInt("did"));
															JSONObject dev_object2 = SubmitRequest(user_login_post);
															if (dev_object2 != null) {
																if (dev_object2.getInt("result") == 0) {
																	// If the re-fetch still has no table, the result is
																	// NET_DEFAULT_RESULT + 12.
																	if (dev_object2.getString("device_table") == null
																			|| dev_object2.getString(
																							"device_table")
																					.equals("")
																			|| dev_object2	.getString("device_table")
																					.equals("null")) {
																		result = NET_DEFAULT_RESULT	+12;
																	} else {
																		FameDebug.ptlog(dev_object2.getString("device_table"));
																		
																		editor.putString(
																						"user_device_table",dev_object2.getString("device_table"));
																		editor.commit();
																		// The table string is parsed again into a JSONObject
																		// for Analyze; a parse failure lands in the catch
																		// block as code 1000.
																		JSONObject dev_table = new JSONObject(
																				dev_object2.getString("device_table"));
																		dev_class.Analyze(dev_table);
																		result = 1009;
																	}
																} else {
																	// Re-fetch rejected: 1000000 + 10000 + r, so r = 2
																	// gives 1010002.
																	result = 10000 + result
																			+ dev_object2.getInt("result");
																}
															} else {
																result = NET_DEFAULT_RESULT	+ 5;
															}
														} else {
															// Upload rejected: 1000000 + 1000 + r, so r = 4
															// gives 1001004.
															result = 1000	+ result	+ set_obj_result.getInt("result");
														}
													} else {
														result = NET_DEFAULT_RESULT	+ 4;
													}
												}
											} else {
												// Configuration request rejected: 1000000 + 100 + r.
												result = 100 + result + result_equip.getInt("result");
											}
										} else {
											result = NET_DEFAULT_RESULT + 3;
										}
									} else {
										// The table already exists, so it is saved and parsed
										// directly, skipping the create-and-upload branch.
										FameDebug.ptlog(dev_object.getString("device_table"));
										editor.putString("user_device_table",dev_object.getString("device_table"));
										editor.commit();
										JSONObject dev_table = new JSONObject(dev_object.getString("device_table"));
										dev_class.Analyze(dev_table);
										result = 1009;
									}
								} else {
									// First table fetch rejected: 1000000 + 10 + r, so r = 5 gives
									// 1000015, which falls into the same case in onPostExecute as
									// a login reply with result 15.
									result = 10 + result + dev_object.getInt("result");
								}
							} else {
								result = NET_DEFAULT_RESULT + 2;
							}
						} else {
							result = 1006;
						}
					} else {
						// A login reply with result r gives 1000000 + r, which the switch below
						// maps to specific messages for r = 3, 4 and 12 to 15.
						result = result + result_obj.getInt("result");
					}
				} else {
					result = NET_DEFAULT_RESULT + 1;
				}
			} catch (Exception e) {
				// Any JSON, network or parsing exception anywhere in the chain collapses to 1000,
				// which is shown through the default branch.
				result = 1000;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; the dialog is dismissed before any message or toast so that
			// it never stays on screen.
			pBar.dismiss();
			// 1009 means the table was loaded and 1006 means the account has no device; every
			// other code becomes a toast, and unmapped codes are shown with their number.
			switch (result) {
				case 1009:
					send_message(100, "");
					break;
	
				case 1006:
					send_message(101, "");
					break;
	
				case 1000003:
					Display_toast(alert_message[1]);
					break;
	
				case 1000004:
					Display_toast(alert_message[1]);
					break;
	
				case 1000012:
					Display_toast("账号已停用");
					break;
	
				case 1000013:
					Display_toast("登录失败或账号不存在");
					break;
	
				case 1000014:
					Display_toast("参数输入错误");
					break;
	
				case 1000015:
					Display_toast("did错误，中控未关联");
					break;
	
				default:
					Display_toast(alert_message[0]+ "，错误代码" + result);
			}
	
		}

	}

	public FameUserNetools() {
	}

	/**
	 * Reads the credentials and did saved by an earlier login; mhandler and dev_class stay null,
	 * so this instance is for SendAction and SetRunTime only.
	 */
	public FameUserNetools(Context context) {
		mcontext = context;
		SharedPreferences shared = mcontext.getSharedPreferences("usermessage",
				Context.MODE_PRIVATE);
		user_name = shared.getString("user_able_name", "");
		user_pass = shared.getString("user_able_pass", "");
		user_did = shared.getInt("user_device_did", 0);
	}

	/**
	 * Required for user_login, because LoginTask uses dev_class and send_message uses mhandler.
	 */
	public FameUserNetools(Context context, Handler mHandler) {
		mcontext = context;
		mhandler = mHandler;
		dev_class = new Dev_Table_Deal(context);
	}

	/**
	 * pbar_progress must run first because it creates the dialog that is shown here and dismissed
	 * in onPostExecute.
	 */
	public void user_login(String json_text) {
		pbar_progress("登陆中");
		pBar.show();
		new LoginTask().execute(json_text);
	}

	// send request and get result
	private JSONObject get_net_result(JSONObject post_obj) throws JSONException {

		// Wraps the reply so callers always get a "result" field: the server's code plus the full
		// reply under "object", or NET_DEFAULT_RESULT when no reply was parsed.
		JSONObject re_obj = new JSONObject();
		JSONObject result_object = SubmitRequest(post_obj);
		if (result_object != null) {
			FameDebug.ptlog("dev_table" + result_object.toString());
			re_obj.put("result", result_object.getInt("result"));
			re_obj.put("object", result_object);
		} else {
			re_obj.put("result", NET_DEFAULT_RESULT);
		}

		return re_obj;

	}

	// send action to net
	public void SendAction(int action) {
		// Stored in a field so the anonymous thread can read it; a second call before the thread
		// runs could replace the value.
		user_action = action;
		new Thread() {
			@Override
			public void run() {
				try {

					JSONObject request_obj = new JSONObject();
					// Command 18 sends the action code as "param" for the stored device did; the
					// reply is ignored.
					request_obj.put("cmd", 18);
					request_obj.put("user_name", user_name);
					request_obj.put("user_pwd", user_pass);
					request_obj.put("did", user_did);
					request_obj.put("param", user_action);
					FameDebug.ptlog("ceshi123" + user_action);
					SubmitRequest_for_new_Thread(request_obj);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Posts command 41 with a nested param holding dev_id, a fixed position of 0 and the step, on
	 * its own thread without reporting the reply.
	 */
	public void SetRunTime(int step, int dev_id) {
		user_step = step;
		new Thread() {
			@Override
			public void run() {
				JSONObject myObject = new JSONObject();
				try {
					// If building this inner object fails, the request is still sent with whatever
					// fields were set.
					myObject.put("dev_id", dev_id);
					myObject.put("position", 0);
					myObject.put("step", user_step);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}

				try {
					JSONObject request_Object = new JSONObject();
					request_Object.put("cmd", 41);
					request_Object.put("user_name", user_name);
					request_Object.put("user_pwd", user_pass);
					request_Object.put("did", user_did);
					request_Object.put("param", myObject);

					Log.i("ceshi", myObject.toString());

					SubmitRequest_for_new_Thread(request_Object);

				} catch (JSONException e) {
				}

			}

		}.start();
	}

	// build the initial device table from the appliance type configuration
	private JSONObject Initial_devicetable(String str) throws JSONException {

		// The argument must be a JSON object text containing a "rooms" array, otherwise
		// getJSONArray throws and the login ends with code 1000.
		FameDebug.ptlog(str + "参数");
		JSONObject request_obj = new JSONObject();
		JSONObject device_job = new JSONObject();
		JSONObject product_job = new JSONObject(str);

		JSONArray room_array = product_job.getJSONArray("rooms");

		device_job.put("table_version", 0);
		device_job.put("rooms", room_array);
		// The whole configuration object is embedded as appl_table, and its rooms array is also
		// copied to the top level.
		device_job.put("appl_table", product_job);

		// The special and scene mode names are fixed lists, and table_version starts at 0.
		JSONArray sp_array = new JSONArray();
		sp_array.put("all lights on");
		sp_array.put("all lights off");
		sp_array.put("all sensor on");
		sp_array.put("all sensor off");
		device_job.put("specialModes", sp_array);

		JSONArray mode_array = new JSONArray();
		mode_array.put("影音娱乐");
		mode_array.put("迎宾会客");
		mode_array.put("休闲模式");
		mode_array.put("家庭办公");
		mode_array.put("睡眠模式");
		mode_array.put("我的模式");
		device_job.put("modes", mode_array);

		// One empty array instance is placed under four keys; each still serializes as an empty
		// array.
		JSONArray tem_array = new JSONArray();
		device_job.put("lights", tem_array);
		device_job.put("appls", tem_array);
		device_job.put("curtains", tem_array);
		device_job.put("sensors", tem_array);

		return device_job;
	}

/**
 *   向服务器发送http请求
 * @param r 请求数据，json对象
 * @return 服务器数据，json对象
 */
	public JSONObject SubmitRequest(JSONObject r) {

		try {
			JSONObject result = null;
			// Config.login equal to 2 selects the plain-HTTP local CGI on Config.LOCALURL; any
			// other value uses the HTTPS cloud URL.
			if (Config.login == 2) {
				URL url_1 = new URL("http://" + Config.LOCALURL
						+ "/cgi-bin/sm_user_intf.cgi");
				Log.i("ceshi", "URL==:" + url_1);
				// The connection is kept in a field, so overlapping calls on one instance
				// overwrite each other's reference.
				localurlConnection = (HttpURLConnection) url_1.openConnection();
				localurlConnection.setRequestMethod("POST");
				localurlConnection.setConnectTimeout(8000);
				localurlConnection.setReadTimeout(8000);
				localurlConnection.setDoInput(true);
				localurlConnection.setDoOutput(true);
				localurlConnection.setInstanceFollowRedirects(false);
				HttpURLConnection.setFollowRedirects(false);
				localurlConnection.setUseCaches(false);
				localurlConnection.setIfModifiedSince(0);
				// The body is the raw JSON text in the platform default charset, and its byte
				// length is sent as Content-Length.
				byte[] post_data = r.toString().getBytes();

				localurlConnection.setRequestProperty("Connection", "Keep-Alive");
				localurlConnection.setRequestProperty("Charset", "UTF-8");
				localurlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				localurlConnection.setRequestProperty("Content-Length",
						String.valueOf(post_data.length));
				localurlConnection.setRequestProperty("Accept", "application/json");

				OutputStream os = localurlConnection.getOutputStream();
				os.write(post_data);
				os.flush();
				os.close();

				// A status other than 200 leaves result null, and so does any exception, so
				// callers treat null as "no reply".
				if (localurlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = localurlConnection.getInputStream();
					BufferedReader streamReader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = streamReader.readLine()) != null) {
						sb.append(line);
					}
					is.close();
					// Lines are joined without separators before parsing, so the reply must be one
					// JSON object.
					result = new JSONObject(sb.toString());
				}
				localurlConnection.disconnect();
			} else {
				// Same request setup as the local branch, but with the HTTPS cloud URL and the
				// urlConnection field, which release_resource can disconnect.
				URL url_2 = new URL(strUrl);
				urlConnection = (HttpsURLConnection) url_2.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(8000);
				urlConnection.setReadTimeout(8000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setInstanceFollowRedirects(false);
				HttpsURLConnection.setFollowRedirects(false);
				urlConnection.setUseCaches(false);
				urlConnection.setIfModifiedSince(0);

				byte[] post_data = r.toString().getBytes();

				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Charset", "UTF-8");
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Content-Length",String.valueOf(post_data.length));
				urlConnection.setRequestProperty("Accept", "application/json");

				OutputStream os = urlConnection.getOutputStream();
				os.write(post_data);
				os.flush();
				os.close();

				if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					BufferedReader streamReader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = streamReader.readLine()) != null) {
						sb.append(line);
					}
					is.close();
					result = new JSONObject(sb.toString());
				}
				urlConnection.disconnect();
			}
			return result;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Used by the background command threads; the connections are locals that shadow the fields,
	 * so release_resource cannot cancel these requests.
	 */
	private JSONObject SubmitRequest_for_new_Thread(JSONObject r) {
		JSONObject result = null;
		try {
			if (Config.login == 2) {
				URL url_1 = new URL("http://" + Config.LOCALURL
						+ "/cgi-bin/sm_user_intf.cgi");
				Log.i("ceshi", "URL==:" + url_1);
				HttpURLConnection localurlConnection = (HttpURLConnection) url_1.openConnection();
				localurlConnection.setRequestMethod("POST");
				localurlConnection.setConnectTimeout(8000);
				localurlConnection.setReadTimeout(8000);
				localurlConnection.setDoInput(true);
				localurlConnection.setDoOutput(true);
				localurlConnection.setInstanceFollowRedirects(false);
				HttpURLConnection.setFollowRedirects(false);
				localurlConnection.setUseCaches(false);
				localurlConnection.setIfModifiedSince(0);

				byte[] post_data = r.toString().getBytes();

				localurlConnection.setRequestProperty("Connection", "Keep-Alive");
				localurlConnection.setRequestProperty("Charset", "UTF-8");
				localurlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				localurlConnection.setRequestProperty("Content-Length",
						String.valueOf(post_data.length));
				localurlConnection.setRequestProperty("Accept", "application/json");

				OutputStream os = localurlConnection.getOutputStream();
				os.write(post_data);
				os.flush();
				os.close();
				if (localurlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					InputStream is = localurlConnection.getInputStream();
					BufferedReader streamReader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = streamReader.readLine()) != null) {
						sb.append(line);
					}
					is.close();
					result = new JSONObject(sb.toString());
				}
				localurlConnection.disconnect();
				localurlConnection = null;
			} else {

				HttpsURLConnection urlConnection = null;
				URL url_2 = new URL(strUrl);

				urlConnection = (HttpsURLConnection) url_2.openConnection();
				urlConnection.setRequestMethod("POST");
				// The cloud branch here waits 6 seconds for connect and read, compared with 8
				// seconds in SubmitRequest.
				urlConnection.setConnectTimeout(6000);
				urlConnection.setReadTimeout(6000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setInstanceFollowRedirects(false);
				HttpsURLConnection.setFollowRedirects(false);
				urlConnection.setUseCaches(false);
				urlConnection.setIfModifiedSince(0);

				byte[] post_data = r.toString().getBytes();

				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Charset", "UTF-8");
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Content-Length",
						String.valueOf(post_data.length));
				urlConnection.setRequestProperty("Accept", "application/json");

				OutputStream os = urlConnection.getOutputStream();
				os.write(post_data);
				os.flush();
				os.close();
				if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					BufferedReader streamReader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = streamReader.readLine()) != null) {
						sb.append(line);
					}
					is.close();
					result = new JSONObject(sb.toString());
					// A failure while logging the reply returns null even though the reply has
					// already been parsed.
					try {
					FameDebug.ptlog("反馈"+result.toString());
					} catch (Exception e) {
						return null;
					}
				}

				urlConnection.disconnect();
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Disconnects on a new thread, which aborts any blocking cloud request in SubmitRequest so
	 * that it returns null.
	 */
	public void release_resource() {
		new Thread() {
			public void run() {

				if (urlConnection != null) {
					urlConnection.disconnect();
					urlConnection = null;
				}
			}
		}.start();
	}

	public void set_user_interrupt(boolean bol) {
		user_interrupt = bol;
	}

	private void send_message(int itr, String str) {
		// After the dialog has been cancelled, results are dropped instead of being posted to the
		// handler.
		if (user_interrupt)
			return;
		Message msg = new Message();
		msg.what = itr;

		msg.obj = str;
		mhandler.sendMessage(msg);
	}

	private void pbar_progress(String str) {
		// A new dialog is built on every call and replaces pBar, so only the latest one is
		// dismissed in onPostExecute.
		pBar = new ProgressDialog(mcontext);
		pBar.setTitle(str);
		pBar.setMessage("请稍后……");
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Cancelling with back disconnects the cloud request and sets user_interrupt, so the
		// pending LoginTask ends silently.
		pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// 当进行Cancel的时候，释放UI之外的资源
			@Override
			public void onCancel(DialogInterface arg0) {
				release_resource();
				set_user_interrupt(true);
			}

		});
	}

	/**
	 * Skipped after cancellation, so no toast appears for an abandoned login.
	 */
	private void Display_toast(String str) {
		if (user_interrupt)
			return;
		Toast.makeText(mcontext, str, Toast.LENGTH_SHORT).show();
	}

}
