/*
 * Sends JSON commands to a server for device verification, account registration, SMS code checks,
 * device binding and password change, and reports each outcome to the caller's Handler as a
 * Message whose what is a status code and whose obj is a text. Every request except the
 * registration bind goes through SubmitRequest. When Config.login is 2 it posts to a CGI endpoint
 * on Config.LOCALURL, otherwise to the HTTPS portal, and it keeps the session cookie from each
 * reply in cookieValue for later requests. Dialog-backed operations run as AsyncTasks that show a
 * spinner built by pbar_progress and map server codes in onPostExecute; the rest start a bare
 * thread and call send_message directly. Cancelling the spinner sets user_interrupt, which
 * silences later messages and toasts until pbar_progress starts the next dialog operation.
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
import org.telsalio.util.Config;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGetjson {

	/**
	 * Replaced by each pbar_progress call; every task's onPostExecute dismisses whatever dialog
	 * this field holds at that moment, so one dialog operation at a time keeps each spinner paired
	 * with its own task.
	 */
	private ProgressDialog pBar;

	private final static String strUrl = "https://www.iot-portal.example/portal/user_intf.php";
	/**
	 * Session cookie in name=value form, taken from the Set-Cookie header of the last 200 reply
	 * and sent back as the Cookie header on every later request from this instance, including the
	 * registration bind.
	 */
	private String cookieValue;
	/**
	 * Kept in a field so release_resource, called from the spinner's cancel listener, can
	 * disconnect an in-flight cloud request; SubmitRequest nulls it once the request ends.
	 */
	private HttpsURLConnection urlConnection = null;
	/**
	 * Connection for the local CGI endpoint; release_resource does not touch it, so cancelling
	 * during a local-mode request only suppresses the result.
	 */
	private HttpURLConnection localurlConnection = null;
	/**
	 * When true, send_message and Display_toast drop their output; the cancel listener sets it and
	 * pbar_progress clears it.
	 */
	private boolean user_interrupt = false;
	private Handler 	mhandler;
	private Context  mcontext; 
	/**
	 * The handler receives every result; the context opens SharedPreferences and backs the dialogs
	 * and toasts.
	 */
	public UserGetjson(Context context, Handler handler) {
		mcontext = context;
		mhandler = handler;
	}

	/**
	 * Content is a JSON string with IEEE and VERIFY keys; Ver_Equipment_Task checks the device
	 * with cmd 1 and sends what 100 only for model 2 or 3. Call on the UI thread, since it builds
	 * a dialog and starts an AsyncTask.
	 */
	public void ver_equip(String Content) {
	    pbar_progress("验证设备中");
		pBar.show();
		new Ver_Equipment_Task().execute(new String[] { Content });
	}
	
	/**
	 * Posts what 100 with Content at once, with no network call; nothing here dismisses the
	 * spinner, so it stays until the caller or a user cancel removes it.
	 */
	public void local_test(String Content) {
	    pbar_progress("验证设备中");
		pBar.show();
		send_message(100, Content);
		
	}

	/**
	 * Same cmd 1 check as ver_equip, but Ver_Equipment_Terminal_Task accepts every model other
	 * than 2 and 3 and sends the model id as the message text.
	 */
	public void ver_equip_terminal(String Content) {
	    pbar_progress("验证设备中");
		pBar.show();
		new Ver_Equipment_Terminal_Task().execute(new String[] { Content });
	}

	/**
	 * Content is a JSON string with user_name and user_pwd; on success Regist_User_Task also
	 * starts band_device to bind the device saved under user_regist_data.
	 */
	public void regist_user(String Content) {
	    pbar_progress("验证用户信息中");
		pBar.show();
		new Regist_User_Task().execute(new String[] { Content });
	}

	/**
	 * Requests an SMS code (cmd 4) for the phone number in Content, authenticating with the name
	 * and password stored in usermessage; server result 0 gives what 101, anything else 1001.
	 */
	public void get_ver_code(final String Content) {

		new Thread() {

			@Override
			public void run() {

				try {
					JSONObject result;
					SharedPreferences shared = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 4);
					temp_jb.put("user_name", shared.getString("user_able_name", ""));
					temp_jb.put("user_pwd", shared.getString("user_able_pass", ""));
					temp_jb.put("user_phone", Content);

					FameDebug.ptlog(temp_jb.toString());

					result = SubmitRequest(temp_jb);

					// SubmitRequest returns null both on any exception and on a non-200 status, so
					// either case ends in this timeout text.
					if (result == null) {
						send_message(1001, "发送获取验证码超时");

					} else {
						if (result.getInt("result") == 0) {
							send_message(101, "发送成功，请稍后");
						} else {
							// Result 6 maps to the resend-interval text; any code not listed, such
							// as 1 or 7, takes the default text.
							switch (result.getInt("result")) {
							case 2:
								send_message(1001, "账号已停用");
								break;
							case 3:
								send_message(1001, "账号登录失败");
								break;
							case 4:
								send_message(1001, "手机号码无效");
								break;
							case 5:
								send_message(1001, "手机号码不存在，没有指定手机号码且未绑定过手机号码");
								break;
							case 6:
								send_message(1001, "两次发送短信间隔太短，小于120秒");
								break;
							default:
								send_message(1001, "发送失败。（短信接口系统问题）");
								break;
							}
						}
					}

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}
	

	/**
	 * Binds dev_id to the stored account under the name dev_name with cmd 13, sending the device's
	 * verify code; result 0 gives what 101, codes 2 to 8 have their own texts, and any other code,
	 * such as 9, takes the default text.
	 */
	public void band_new_device(final String dev_id, final String ver_code, final String dev_name) {

		new Thread() {

			@Override
			public void run() {

				try {
					JSONObject result;
					SharedPreferences shared = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 13);
					temp_jb.put("user_name", shared.getString("user_able_name", ""));
					temp_jb.put("user_pwd", shared.getString("user_able_pass", ""));
					temp_jb.put("ieee_addr", dev_id);
					temp_jb.put("verify_code", ver_code);
					temp_jb.put("dname", dev_name);

					FameDebug.ptlog(temp_jb.toString());

					result = SubmitRequest(temp_jb);

					if (result == null) {
						send_message(1001, "发送获取验证码超时");

					} else {
						if (result.getInt("result") == 0) {
							send_message(101, "发送成功，请稍后");
						} else {
							switch (result.getInt("result")) {
							case 2:
								send_message(1001, "账号已停用");
								break;
							case 3:
								send_message(1001, "登录失败或账号不存在");
								break;
							case 4:
								send_message(1001, "参数输入错误");
								break;
							case 5:
								send_message(1001, "产品验证失败。");
								break;
							case 6:
								send_message(1001, "产品验证码错误。");
								break;
							case 7:
								send_message(1001, "中控设备账号禁用或停止服务。");
								break;
							case 8:
								send_message(1001, "设备不存在。（关联的可能不是中控设备）");
								break;
							default:
								send_message(1001, "设备已经关联过。");
								break;
							}
						}
					}

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}
	
	/**
	 * Confirms a phone with its SMS code (cmd 5); it sends no account fields, so the Cookie header
	 * from an earlier call is the only account link in the request. Success is what 102, failure
	 * 1002.
	 */
	public void go_ver_code(final String phone, final String ver_code) {

		new Thread() {

			@Override
			public void run() {

				try {
					JSONObject result;
					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 5);
					temp_jb.put("user_phone", phone);
					temp_jb.put("user_smscode", ver_code);

					FameDebug.ptlog(temp_jb.toString());

					result = SubmitRequest(temp_jb);

					if (result == null) {
						send_message(1002, "绑定超时");
					} else {
						// Only result 2 has its own expired-session text; every other nonzero code
						// is reported as a wrong code.
						switch (result.getInt("result")) {
						case 0:
							send_message(102, "手机绑定成功");
							break;
						case 2:
							send_message(1002, "回话过期。验证超时,请重新获取验证码");
							break;
						default:
							send_message(1002, "验证失败，验证码错误。");
							break;
						}
					}

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}

	/**
	 * Overload with no phone: asks for an SMS code for the user name stored in usermessage (cmd
	 * 7), the request whose code go_ver_code(String) later checks with cmd 8.
	 */
	public void get_ver_code() {

		new Thread() {

			@Override
			public void run() {

				try {
					JSONObject result;
					SharedPreferences shared = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 7);
					temp_jb.put("user_name", shared.getString("user_able_name", ""));

					FameDebug.ptlog(temp_jb.toString());

					result = SubmitRequest(temp_jb);

					if (result == null) {
						send_message(1001, "发送获取验证码超时");

					} else {
						switch (result.getInt("result")) {
						case 0:
							send_message(101, "发送成功，请稍后");
							break;
						case 2:
							send_message(1001, "账号已停用");
							break;
						case 3:
							send_message(1001, "该用户还没有绑定手机，请先绑定手机");
							break;
						case 4:
							send_message(1001, "账号不存在");
							break;

						case 5:
							send_message(1001, "用户名输入错误，长度小于3。");
							break;

						case 6:
							send_message(1001, "两次发送短信间隔太短，小于120秒");
							break;

						case 7:
							send_message(1001, "短信发送失败。（短信接口系统问题）");
							break;
						default:
							// Unlisted codes append the raw number, so result 9 gives the failure
							// text followed by 9.
							send_message(1001, "短信发送失败。" + result.getInt("result"));
							break;

						}
					}

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}

	/**
	 * Checks the SMS code for the stored user name (cmd 8); result 0 gives what 102, every other
	 * outcome 1002.
	 */
	public void go_ver_code(final String ver_code) {

		new Thread() {

			@Override
			public void run() {

				try {
					JSONObject result;
					SharedPreferences shared = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 8);
					temp_jb.put("user_name", shared.getString("user_able_name", ""));
					temp_jb.put("user_smscode", ver_code);

					FameDebug.ptlog(temp_jb.toString());

					result = SubmitRequest(temp_jb);

					if (result == null) {
						send_message(1002, "发送获取验证码超时");

					} else {
						switch (result.getInt("result")) {
						case 0:
							send_message(102, "验证成功");
							break;
						case 2:
							send_message(1002, "账号已停用");
							break;
						case 3:
							send_message(1002, "账号不存在");
							break;
						case 4:
							send_message(1002, "验证失败，验证码错误。如果没有会话值，一般都返回这个错误。");
							break;
						// Any code other than 0, 2, 3 and 4 gets the short-user-name text.
						default:
							send_message(1002, "用户名输入错误，长度小于3。");
							break;
						}
					}

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}

	/**
	 * Same cmd 7 request and code mapping as get_ver_code(), but the user name comes from Content
	 * instead of SharedPreferences.
	 */
	public void login_get_ver_code(final String Content) {

		new Thread() {

			@Override
			public void run() {

				try {
					JSONObject result;

					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 7);
					temp_jb.put("user_name", Content);

					FameDebug.ptlog(temp_jb.toString());

					result = SubmitRequest(temp_jb);

					if (result == null) {
						send_message(1001, "发送获取验证码超时");

					} else {
						switch (result.getInt("result")) {
						case 0:
							send_message(101, "发送成功，请稍后");
							break;
						case 2:
							send_message(1001, "账号已停用");
							break;
						case 3:
							send_message(1001, "该用户还没有绑定手机，请先绑定手机");
							break;
						case 4:
							send_message(1001, "账号不存在");
							break;

						case 5:
							send_message(1001, "用户名输入错误，长度小于3。");
							break;

						case 6:
							send_message(1001, "两次发送短信间隔太短，小于120秒");
							break;

						case 7:
							send_message(1001, "短信发送失败。（短信接口系统问题）");
							break;
						default:
							send_message(1001, "短信发送失败。" + result.getInt("result"));
							break;

						}
					}

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}

	/**
	 * cmd 8 with a caller-supplied user name; only result 2 has its own text, and other failures
	 * append the code after the zeros, so result 4 ends in 000004.
	 */
	public void login_go_ver_code(final String Content, final String ver_code) {

		new Thread() {

			@Override
			public void run() {

				try {
					JSONObject result;

					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 8);
					temp_jb.put("user_name", Content);
					temp_jb.put("user_smscode", ver_code);

					FameDebug.ptlog(temp_jb.toString());

					result = SubmitRequest(temp_jb);

					if (result == null) {
						send_message(1002, "发送获取验证码超时");

					} else {
						switch (result.getInt("result")) {
						case 0:
							send_message(102, "验证成功");
							break;
						case 2:
							send_message(1002, "验证码已失效，请重新获取验证码");
							break;
						default:
							send_message(1002, "验证失败，错误代码00000" + result.getInt("result"));
							break;
						}
					}

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}

	/**
	 * Sends the new password and its confirmation (cmd 9) with no user name, so the Cookie header
	 * from earlier calls on this instance, or one set through set_cookvalue, is the only account
	 * link. Result 0 gives what 101, codes 2 to 4 go out as what 102, any other code as 1001.
	 */
	public void set_new_password(final String new_password0, final String new_password1) {

		new Thread() {

			@Override
			public void run() {

				try {
					JSONObject result;

					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 9);
					temp_jb.put("user_newpwd", new_password0);
					temp_jb.put("user_newpwd1", new_password1);

					FameDebug.ptlog(temp_jb.toString());

					result = SubmitRequest(temp_jb);

					if (result == null) {
						send_message(1001, "修改密码超时");

					} else {
						switch (result.getInt("result")) {
						case 0:
							send_message(101, "修改密码成功");
							break;
						case 2:
							send_message(102, "会话值过期，请重新获取验证码");
							break;
						case 3:
							send_message(102, "新密码输入错误，长度小于6");
							break;
						case 4:
							send_message(102, "新密码两次输入不一致");
							break;
						default:
							send_message(1001, "账号已停用");
							break;
						}
					}

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}

	/**
	 * Content needs IEEE, VERIFY, user_name and user_pwd; Band_Ver_Equipment_Task verifies the
	 * device and binds it to that account in one background run.
	 */
	public void ver_band_dev(String Content) {
	    pbar_progress("关联用户设备中");
		pBar.show();
		new Band_Ver_Equipment_Task().execute(new String[] { Content });
	}

	/**
	 * Verifies a scanned device with cmd 1 and folds the outcome into one Integer for
	 * onPostExecute: 1000 accepted, 10002 wrong model, 1000 plus the server code on rejection,
	 * 10001 for no reply or a missing key.
	 */
	private class Ver_Equipment_Task extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... key) {
			// 10001 survives when SubmitRequest returns null or a JSONException is thrown, for
			// example when Content has no VERIFY key or the reply lacks model_id.
			Integer result = 10001;
			try {
				JSONObject dev_obj = new JSONObject(key[0]);

				JSONObject temp_jb = new JSONObject();
				temp_jb.put("cmd", 1);
				temp_jb.put("ieee_addr", dev_obj.getString("IEEE"));
				temp_jb.put("verify_code", dev_obj.getString("VERIFY"));

				JSONObject result_obj = SubmitRequest(temp_jb);

				if (result_obj != null) {
					if (result_obj.getInt("result") == 0) {

						int model_id = result_obj.getInt("model_id");
						if ((2 == model_id) || (3 == model_id)) {
							result = 1000;

						} else {
							result = 10002;
						}

					} else {
						// Server code 2, for instance, becomes 1002, which onPostExecute reports
						// through its default toast with that number.
						result = 1000 + result_obj.getInt("result");
					}

				}
			} catch (JSONException e1) {

			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result_code) {

			// Runs on the UI thread; the spinner is dismissed even after a user cancel, while the
			// message or toast is then suppressed.
			pBar.dismiss();
			switch (result_code) {
			case 1000:
				send_message(100, "");
				break;
			case 10002:
				Display_toast("输入参数错误，请扫描正确的中控设备，路由器或者U盾");
				break;
			case 10003:
				Display_toast("验证错误");
				break;
			case 10004:
				Display_toast("产品不在数据库中");
				break;
			default:
				Display_toast("设备验证错误，错误代码" + result_code);
			}
		}
	}

	private class Ver_Equipment_Terminal_Task extends AsyncTask<String, Void, Integer> {
		/**
		 * Written in doInBackground and read in onPostExecute, carrying the accepted model id to
		 * the handler as text; it stays 0 if no model id was read.
		 */
		int model_id = 0;

		@Override
		protected Integer doInBackground(String... key) {
			Integer result = 10001;
			try {
				JSONObject dev_obj = new JSONObject(key[0]);
				// getString throws here if either key is missing, which leaves the result at
				// 10001.
				Log.i("ceshi", "==IEEE:" + dev_obj.getString("IEEE") + "VERIFY:" + dev_obj.getString("VERIFY"));
				JSONObject temp_jb = new JSONObject();
				temp_jb.put("cmd", 1);
				temp_jb.put("ieee_addr", dev_obj.getString("IEEE"));
				temp_jb.put("verify_code", dev_obj.getString("VERIFY"));

				JSONObject result_obj = SubmitRequest(temp_jb);
				Log.i("ceshi", String.valueOf(result_obj));
				if (result_obj != null) {
					FameDebug.ptlog("验证结果" + result_obj.toString());
					if (result_obj.getInt("result") == 0) {
						model_id = result_obj.getInt("model_id");
						// Opposite of Ver_Equipment_Task: models 2 and 3 are refused and every
						// other model is accepted.
						if ((2 == model_id) || (3 == model_id)) {
							result = 10002;
						} else {
							result = 1000;
						}

					} else {
						result = 1000 + result_obj.getInt("result");
					}

				}

			} catch (JSONException e1) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result_code) {

			pBar.dismiss();
			Log.i("wff", "wffresult==" + result_code);
			// Every outcome goes to the handler, with the code itself as what and 10001 as the
			// default, so the caller chooses how to show errors.
			switch (result_code) {
			case 1000:
				send_message(100, String.valueOf(model_id));
				break;

			case 10002:
				send_message(10002, "输入参数错误，请扫描正确的中控设备，路由器或者U盾");
				break;
			case 10003:
				send_message(10003, "验证错误");
				break;
			case 10004:
				send_message(10004, "产品不在数据库中");
				break;
			default:
				send_message(10001, "设备验证错误，错误代码" + result_code);
			}
		}
	}

	/**
	 * Runs cmd 1 verification and, for model 2 or 3, a cmd 13 bind in the same background call;
	 * bind results are multiplied by ten so onPostExecute can tell bind codes 1020 to 1090 from
	 * verification codes such as 1002.
	 */
	private class Band_Ver_Equipment_Task extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... key) {
			Integer result = 10001;
			try {
				JSONObject dev_obj = new JSONObject(key[0]);

				JSONObject temp_jb = new JSONObject();
				temp_jb.put("cmd", 1);
				temp_jb.put("ieee_addr", dev_obj.getString("IEEE"));
				temp_jb.put("verify_code", dev_obj.getString("VERIFY"));

				JSONObject result_obj = SubmitRequest(temp_jb);

				if (result_obj != null) {
					if (result_obj.getInt("result") == 0) {

						int model_id = result_obj.getInt("model_id");
						if ((2 == model_id) || (3 == model_id)) {

							// The bind reuses the account fields and device identifiers from
							// Content, with a fixed device name.
							JSONObject temp_jb2 = new JSONObject();
							temp_jb2.put("cmd", 13);
							temp_jb2.put("user_name", dev_obj.getString("user_name"));
							temp_jb2.put("user_pwd", dev_obj.getString("user_pwd"));
							temp_jb2.put("ieee_addr", dev_obj.getString("IEEE"));
							temp_jb2.put("verify_code", dev_obj.getString("VERIFY"));
							temp_jb2.put("dname", "My SmartHome");

							JSONObject result_obj2 = SubmitRequest(temp_jb2);
							FameDebug.ptlog("结果1:" + result_obj2);

							// Bind result 0 gives 1000, the success case, and bind result 9 gives
							// 1090, the already-bound case; a null reply leaves 10001.
							if (result_obj2 != null) {
								// 关联结果码映射为 1000 + result * 10
								result = result_obj2.getInt("result") * 10 + 1000;
								FameDebug.ptlog(result_obj2.toString());
							}

						} else {
							// Display_toast posts through the handler, so it may be called from
							// this background thread; the returned 10002 then gives onPostExecute
							// a second toast.
							Display_toast("扫描错了设备，");
							result = 10002;
						}

					} else {
						// Each verification failure shows a toast here and also sets 1000 plus the
						// code; code 3, for example, gives 1003, which onPostExecute reports
						// through its default toast.
						switch (result_obj.getInt("result")) {
						case 2:
							Display_toast("输入参数错误，请扫描正确的中控设备，路由器或者U盾");
							result = 1000 + result_obj.getInt("result");
							break;
						case 3:
							Display_toast("验证错误");
							result = 1000 + result_obj.getInt("result");
							break;
						case 4:
							Display_toast("产品不在数据库中");
							result = 1000 + result_obj.getInt("result");
							break;
						default:
							Display_toast("设备验证错误，错误代码" + result);
							result = 1000 + result_obj.getInt("result");
							break;
						}

					}

				}
			} catch (JSONException e1) {

			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result_code) {

			pBar.dismiss();
			// 1000 reaches the handler as what 100 only after verification and binding both
			// succeeded; codes 1020 to 1090 are the scaled bind results.
			switch (result_code) {
			case 1000:
				send_message(100, "");
				break;
			case 1020:
				Display_toast("账号已停用");
				break;
			case 1030:
				Display_toast("登录失败或账号不存在");
				break;
			case 1040:
				Display_toast("参数输入错误");
				break;
			case 1050:
				Display_toast("产品验证失败。");
				break;
			case 1060:
				Display_toast("产品验证码错误。");
				break;
			case 1070:
				Display_toast("中控设备账号禁用或停止服务。");
				break;
			case 1080:
				Display_toast("设备不存在。（关联的可能不是中控设备）");
				break;
			case 1090:
				Display_toast("设备已经关联过。");
				break;
			case 10002:
				Display_toast("请扫描正确的中控设备，路由器或者U盾");
				break;
			default:
				Display_toast("设备验证错误，错误代码" + result_code);
			}
		}
	}

	/**
	 * Registers the account with cmd 3 and, on success, starts the device bind without waiting, so
	 * what 100 is sent before the bind ends and the bind outcome is never reported.
	 */
	private class Regist_User_Task extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... key) {
			Integer result = 10001;

			try {
				JSONObject user_obj = new JSONObject(key[0]);

				JSONObject temp_jb = new JSONObject();
				temp_jb.put("cmd", 3);
				temp_jb.put("user_name", user_obj.getString("user_name"));
				temp_jb.put("user_pwd", user_obj.getString("user_pwd"));
				// The single password also fills the confirmation field user_pwd1, and user_email
				// is always the fixed address.
				temp_jb.put("user_pwd1", user_obj.getString("user_pwd"));
				temp_jb.put("user_email", "mail@mail.com");

				JSONObject result_obj = SubmitRequest(temp_jb);
				if (result_obj != null) {
					if (result_obj.getInt("result") == 0) {

						result = 1000;
						// band_device runs on its own thread; this task still returns 1000
						// whatever the bind later returns.
						band_device(user_obj);
					} else {
						result = 1000 + result_obj.getInt("result");
					}

				}
			} catch (JSONException e1) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result_code) {

			pBar.dismiss();
			switch (result_code) {
			case 1000:
				send_message(100, "");

				break;
			case 1002:
				Display_toast("用户名已经存在，请更改用户名");
				break;
			case 1003:
				Display_toast("用户名长度需要大于3个字符，不能是纯数字");
				break;
			case 1004:
				Display_toast("密码长度至少需要6个字符");
				break;
			case 1005:
				Display_toast("两次密码不一致");
				break;
			case 1006:
				Display_toast("Email输入错误");
				break;
			default:
				// Any unlisted code, including 10001 for no reply, shows this text followed by the
				// number.
				Display_toast("注册失败，无法同时注册相同用户名" + result_code);
			}
		}
	}

	/**
	 * Binds the device whose IEEE address and verify code were saved under user_regist_data to the
	 * new account; empty strings are sent if nothing was saved, and the reply is discarded.
	 */
	private void band_device(final JSONObject obj) {

		new Thread() {

			@Override
			public void run() {

				try {
					FameDebug.ptlog("开始绑定设备");
					SharedPreferences shar = mcontext.getSharedPreferences("user_regist_data", Context.MODE_PRIVATE);
					JSONObject temp_jb = new JSONObject();
					temp_jb.put("cmd", 13);
					temp_jb.put("user_name", obj.getString("user_name"));
					temp_jb.put("user_pwd", obj.getString("user_pwd"));
					temp_jb.put("ieee_addr", shar.getString("user_ieee", ""));
					temp_jb.put("verify_code", shar.getString("user_ver", ""));
					temp_jb.put("dname", "My SmartHome");

					FameDebug.ptlog(temp_jb.toString());

					// This method keeps its connection in a local variable, so it never uses the
					// urlConnection field that SubmitRequest and release_resource share.
					SubmitRequest_for_new_Thread(temp_jb);

				} catch (JSONException e) {

				}

			}

		}.start();

		return;
	}

	/**
	 * Always posts to the cloud URL with 6-second timeouts and otherwise repeats the cloud branch
	 * of SubmitRequest, including reading and updating cookieValue; returns the parsed reply, or
	 * null on a non-200 status or any exception.
	 */
	private JSONObject SubmitRequest_for_new_Thread(JSONObject obj_in) {
		JSONObject result_get_obj = null;
		try {

			/* 链接设置 */
			HttpsURLConnection urlConnection;
			URL url;
			url = new URL(strUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");// 使用POST方式
			urlConnection.setConnectTimeout(6000);
			urlConnection.setReadTimeout(6000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setInstanceFollowRedirects(false);
			// This static setter changes the redirect default for every HttpURLConnection created
			// afterwards in the process.
			HttpsURLConnection.setFollowRedirects(false);
			urlConnection.setUseCaches(false);
			urlConnection.setIfModifiedSince(0);
			// getBytes uses the platform default charset, which is UTF-8 on Android;
			// Content-Length below counts these bytes, not characters.
			byte[] by_out = obj_in.toString().getBytes();
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Charset", "UTF-8");
			// The body written below is the bare JSON text rather than key=value fields.
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(by_out.length));
			urlConnection.setRequestProperty("Accept", "application/json");
			// Sends the session kept from an earlier reply, if any, so successive commands share
			// one server session.
			if ((cookieValue != null) && (!cookieValue.equals(""))) {
				Log.v("SmartCloudClient", "set Cookie");
				urlConnection.setRequestProperty("Cookie", cookieValue);
			}

			OutputStream os = urlConnection.getOutputStream();
			os.write(by_out);
			os.flush();
			os.close();
			if (urlConnection.getResponseCode() == 200) {

				String coo = urlConnection.getHeaderField("Set-Cookie");
				if (coo != null) {
					// Keeps only the first name=value pair and drops the attributes, so a header
					// sid=abc; path=/ leaves sid=abc.
					cookieValue = coo.split(";", 2)[0];
					Log.v("SmartCloudClient", "Get Session");
				}

				InputStream is = urlConnection.getInputStream();

				BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				// readLine strips line breaks, so a multi-line reply is joined into one string;
				// whitespace between JSON tokens does not affect parsing.
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);

				is.close();
				// A body that is not a JSON object throws JSONException, which the catch turns
				// into null.
				result_get_obj = new JSONObject(responseStrBuilder.toString());
				FameDebug.ptlog("反馈" + result_get_obj.toString());
			}
			urlConnection.disconnect();
		} catch (Exception e) {
			return null;
		}
		return result_get_obj;

	}

	/**
	 * Request path for every command except the registration bind: picks the local or cloud URL,
	 * posts the JSON, keeps the session cookie and parses a 200 reply. Returns null on a non-200
	 * status or any exception, which callers report as a timeout or as 10001. It blocks on the
	 * network, so it is only called from worker threads.
	 */
	private JSONObject SubmitRequest(JSONObject obj_in) {
		JSONObject result_get_obj = null;
		try {
			/* 链接设置 */
			if (Config.login == 2) {
				// Plain HTTP to the CGI on Config.LOCALURL with 8-second timeouts; any other
				// Config.login value takes the HTTPS branch below.
				URL url;
				url = new URL("http://" + Config.LOCALURL + "/cgi-bin/sm_user_intf.cgi");
				localurlConnection = (HttpURLConnection) url.openConnection();
				localurlConnection.setRequestMethod("POST");// 使用POST方式
				localurlConnection.setConnectTimeout(8000);
				localurlConnection.setReadTimeout(8000);
				localurlConnection.setDoInput(true);
				localurlConnection.setDoOutput(true);
				localurlConnection.setInstanceFollowRedirects(false);
				HttpURLConnection.setFollowRedirects(false);
				localurlConnection.setUseCaches(false);
				localurlConnection.setIfModifiedSince(0);
				byte[] by_out = obj_in.toString().getBytes();
				localurlConnection.setRequestProperty("Connection", "Keep-Alive");
				localurlConnection.setRequestProperty("Charset", "UTF-8");
				localurlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				localurlConnection.setRequestProperty("Content-Length", String.valueOf(by_out.length));
				localurlConnection.setRequestProperty("Accept", "application/json");
				if ((cookieValue != null) && (!cookieValue.equals(""))) {
					Log.v("SmartCloudClient", "set Cookie");
					localurlConnection.setRequestProperty("Cookie", cookieValue);
				}

				OutputStream os = localurlConnection.getOutputStream();
				os.write(by_out);
				os.flush();
				os.close();
				if (localurlConnection.getResponseCode() == 200) {

					String coo = localurlConnection.getHeaderField("Set-Cookie");
					if (coo != null) {
						cookieValue = coo.split(";", 2)[0];
						Log.v("SmartCloudClient", "Get Session");
					}

					InputStream is = localurlConnection.getInputStream();

					BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

					StringBuilder responseStrBuilder = new StringBuilder();

					String inputStr;
					while ((inputStr = streamReader.readLine()) != null)
						responseStrBuilder.append(inputStr);

					is.close();
					FameDebug.ptlog(responseStrBuilder.toString());
					Log.i("ceshi", "sb.toString()  ==  "+responseStrBuilder.toString());
					result_get_obj = new JSONObject(responseStrBuilder.toString());
				}
				localurlConnection.disconnect();
				// Cleared after use so the field never points at a finished connection.
				localurlConnection = null;
			} else {
				URL url;
				url = new URL(strUrl);
				// Stored in the shared field so the spinner's cancel listener can reach this
				// connection through release_resource while the request is running.
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");// 使用POST方式
				urlConnection.setConnectTimeout(8000);
				urlConnection.setReadTimeout(8000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setInstanceFollowRedirects(false);
				HttpsURLConnection.setFollowRedirects(false);
				urlConnection.setUseCaches(false);
				urlConnection.setIfModifiedSince(0);
				byte[] by_out = obj_in.toString().getBytes();
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Charset", "UTF-8");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Content-Length", String.valueOf(by_out.length));
				urlConnection.setRequestProperty("Accept", "application/json");
				if ((cookieValue != null) && (!cookieValue.equals(""))) {
					Log.v("SmartCloudClient", "set Cookie");
					urlConnection.setRequestProperty("Cookie", cookieValue);
				}

				OutputStream os = urlConnection.getOutputStream();
				os.write(by_out);
				os.flush();
				os.close();
				if (urlConnection.getResponseCode() == 200) {

					String coo = urlConnection.getHeaderField("Set-Cookie");
					if (coo != null) {
						cookieValue = coo.split(";", 2)[0];
						Log.v("SmartCloudClient", "Get Session");
					}

					InputStream is = urlConnection.getInputStream();

					BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

					StringBuilder responseStrBuilder = new StringBuilder();

					String inputStr;
					while ((inputStr = streamReader.readLine()) != null)
						responseStrBuilder.append(inputStr);

					is.close();
					FameDebug.ptlog(responseStrBuilder.toString());
					result_get_obj = new JSONObject(responseStrBuilder.toString());
				}

				urlConnection.disconnect();
				// From here on release_resource finds no connection to close.
				urlConnection = null;
			}
		} catch (Exception e) {
			return null;
		}
		return result_get_obj;

	}

	/**
	 * Disconnects only the cloud connection that SubmitRequest holds; the local-mode connection
	 * and the registration bind's connection are out of its reach.
	 */
	public void release_resource() {
		if (urlConnection != null) {
			urlConnection.disconnect();
			urlConnection = null;
		}
	}

	/**
	 * Set true by the cancel listener and false at the start of each dialog operation; the
	 * thread-based methods do not reset it, so after a cancel their results stay silent until the
	 * next dialog operation.
	 */
	public void set_user_interrupt(boolean set_user_interrupt) {
		this.user_interrupt = set_user_interrupt;
	}

	/**
	 * 获取cookieValue
	 */
	public String get_cookvalue() {
		// Null until a 200 reply carries Set-Cookie or set_cookvalue supplies a value; passing it
		// to another instance's set_cookvalue continues the same session there.
		return cookieValue;
	}

	/**
	 * 设置cookieValue
	 */
	public void set_cookvalue(String cookvalue) {
		// The value is sent as the Cookie header on the next request; null or an empty string
		// sends no Cookie.
		cookieValue = cookvalue;
	}

	/**
	 * 向handler 发送消息
	 * 
	 * @param message_id
	 *            消息ID
	 * @param message_str
	 *            消息对象
	 */
	private void send_message(int message_id, String message_str) {
		// Checked at send time, so a request already running when the user cancels still finishes
		// but its result is dropped.
		if (!user_interrupt) {
			// what holds the status code, for example 101 or 102 for success and 1001 or 1002 for
			// failure in the thread-based methods, and obj holds the text.
			Message mseg = new Message();
			mseg.what = message_id;
			mseg.obj = message_str;
			mhandler.sendMessage(mseg);
		}
	}

	/**
	 * 进度对话框
	 * 
	 * @param title
	 *            设置进度对话框标题
	 */
	private void pbar_progress(String title) {
		// a new operation starts: an earlier dialog's cancel no longer holds its messages back
		set_user_interrupt(false);
		// A new dialog for each operation; the task started right after this call dismisses it
		// through pBar.
		pBar = new ProgressDialog(mcontext);
		pBar.setTitle(title);
		pBar.setMessage("请稍后……");
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling the dialog disconnects the cloud request and silences its result; the
		// AsyncTask itself is not cancelled and still runs onPostExecute.
		pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				release_resource();
				set_user_interrupt(true);
			}
		});

	}

	private void Display_toast(final String msg) {
		// Same gate as send_message, checked when the toast is requested rather than when the
		// posted Runnable runs.
		if (!user_interrupt) {
			// The tasks' worker threads call it too, so the toast is shown from the handler's thread.
			mhandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mcontext, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}


}
