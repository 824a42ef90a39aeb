/*
 * Builds numbered JSON commands that carry the stored account name, password and device id, posts
 * them over HTTP or HTTPS, and reports each outcome to a caller-supplied Handler as a Message
 * whose what is a status code. Most public methods follow the same path: build an envelope with
 * "cmd", "user_name", "user_pwd", "did" and usually "param"; copy and log it; start a worker
 * thread that calls SubmitRequest; then map the reply's "result" and "error_code" through
 * send_message. Success codes are 101, 102 or 103 and failures are 1001 to 1005, depending on the
 * method. SubmitRequest sends to a local CGI endpoint when Config.login is 2 and to a fixed HTTPS
 * endpoint otherwise, and returns null on any failure. The user_interrupt flag, set from outside,
 * silences everything sent through send_message and Display_toast; the two-argument constructor
 * must be used so the handler and credentials are loaded.
 */
package org.telsalio.nettools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;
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
import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User_NetAction_Tool {
	
	
	/**
	 * Used to read shared preferences, to build dialogs and edit fields, and to show toasts.
	 */
	private Context mcontext;
	/**
	 * Receives every outcome Message; only the two-argument constructor assigns it.
	 */
	private Handler mhandler;
	/**
	 * Read by send_message and Display_toast on worker and main threads; while true, both drop
	 * their output, but requests already started still run to the end.
	 */
	private boolean user_interrupt = false;
	/**
	 * Account name sent as "user_name" in every envelope and also used by the password check in
	 * net_exit_dialog.
	 */
	private String user_name;
	/**
	 * Stored password sent as "user_pwd"; mobify_user_pass sends the old password it is given
	 * instead.
	 */
	private String user_pass;
	/**
	 * Device id sent as "did"; it is 0 when the preference was never written.
	 */
	private int user_did ;
	/**
	 * Remote endpoint used whenever Config.login is not 2.
	 */
	private static final String strUrl = "https://www.cloud-host.example/cloud/user_intf.php";
	/**
	 * Each remote request stores its connection here so that release_resource can disconnect it
	 * from another thread; it refers to the most recently opened remote connection.
	 */
	private HttpsURLConnection urlConnection = null;
	
	private HttpURLConnection localurlConnection = null;
	
	/**
	 * Leaves the context, handler and credentials null and the device id 0, so the action methods
	 * can only be used after the other constructor.
	 */
	public User_NetAction_Tool() {
		
	}

	//构造函数
	public User_NetAction_Tool(Context mcontext,Handler mhandler){
		this.mcontext = mcontext;
		this.mhandler = mhandler;
		// Credentials and device id are read once here, so later edits to the "usermessage"
		// preferences are not seen by this instance; missing keys give "" and 0.
		SharedPreferences user_sharedpref = 
				mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
			user_name = user_sharedpref.getString("user_able_name", "");
			user_pass = user_sharedpref.getString("user_able_pass", "");
			user_did = user_sharedpref.getInt("user_device_did", 0);
		}
	
	//设置用户操作因素中断网络操作
		public void set_user_interrupt(boolean user_interrupt){
		// Passing true silences results that arrive later; it does not stop the network call
		// itself.
		this.user_interrupt = user_interrupt;
	}
	
	public boolean get_user_interrupt(){
		return user_interrupt;
	}
	
	
	//启动线程查询终端的状态
	public void Status_Task(String params){
		// params must be JSON array text, because SendAction parses it with JSONArray; if parsing
		// fails the task reports code 10001.
		new Get_Dev_Task().execute(params);
	}
	
	//保存场景模式配置
		public void sav_mode_config(final JSONObject params) throws JSONException{
			// Command 31 envelope; the caller's params object is nested under "param".
			JSONObject obj = new JSONObject();
			obj.put("cmd", 31);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			obj.put("param", params);
			
			// Re-parsing the text builds a separate object tree, so the worker thread sends a
			// snapshot and later changes to params by the caller do not affect it.
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread save_mode_config = new Thread(){
				@Override
				public void run() {
					// Blocks on this worker thread; null covers connect or read failure, a non-200
					// status and an unparsable body, all reported as the timeout text with code
					// 1001.
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1001, "保存配置超时");
						return;
					}else {
						try {
							// Success needs both fields to be 0; a reply with result 0 and
							// error_code 3 fails this test and reaches the switch's default
							// branch.
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								send_message(101, "保存成功");
							}else {
								// The code suffix is the two numbers joined as text, because the
								// left operand is a String: result 3 with error_code 12 gives
								// "...错误代码312", and result 0 with error_code 3 gives "...未知错误03".
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "保存失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "保存失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "保存失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "保存失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "保存失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "保存失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "保存失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "保存失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
						} catch (Exception e) {
							return;
						}
					}
				}
			};save_mode_config.start();
		}
		
		//获取场景模式的配置
		public void get_mode_config(JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 32; on success code 102 carries the whole reply as JSON text, which the
			// handler must parse itself.
			obj.put("cmd", 32);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			obj.put("param", params);
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			Thread get_mode_config = new Thread(){
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1001, "读取配置超时");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// Same code 102 as get_airvalue and get_airthreshold, so a shared
								// handler cannot tell these replies apart by what alone.
								send_message(102, result_obj.toString());
							}else {
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "读取失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "读取失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "读取失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "读取失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "读取失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "读取失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "读取失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "读取失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
							return;
						}
					}
				}
			};get_mode_config.start();
		}

		
		//获取传感器数据
		public void get_airvalue(int air_did){
			// The sensor id goes into a nested object under "param" as "dev_id", e.g. air_did 5
			// sends "param":{"dev_id":5}.
			JSONObject obj = new JSONObject();
			JSONObject air_obj = new JSONObject();
			try {
				air_obj.put("dev_id", air_did);
				// Command 42; errors while building the envelope are caught below, and in that
				// case no thread starts and no message is sent.
				obj.put("cmd", 42);
				obj.put("user_name", user_name);
				obj.put("user_pwd", user_pass);
				obj.put("did", user_did);
				obj.put("param", air_obj);
				
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
				Thread get_air_valuesend = new Thread(){
				@Override
				public void run() {
					// Same reply handling as get_mode_config: null becomes 1001, success becomes
					// 102 with the full reply text.
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1001, "读取数据超时");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								send_message(102, result_obj.toString());
							}else {
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "读取失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "读取失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "读取失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "读取失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "读取失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "读取失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "读取失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "读取失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
							return;
						}
					}
				}
			};get_air_valuesend.start();
			} catch (JSONException e1) {
			e1.printStackTrace();
		}
		}
		
		//设置空调温度阀值
		public void set_airthreshold(final JSONObject params){
			JSONObject obj = new JSONObject();
			try {
				// Command 43 with the caller's object as "param"; success is reported with code
				// 103 rather than 101.
				obj.put("cmd", 43);
				obj.put("user_name", user_name);
				obj.put("user_pwd", user_pass);
				obj.put("did", user_did);
				obj.put("param", params);
				
				final JSONObject post_obj = new JSONObject(obj.toString());
				FameDebug.ptlog(post_obj.toString());
				Thread set_airthreshold = new Thread(){
					
					@Override
					public void run() {
						// Null reply is reported as the setting-timeout text with code 1001.
						JSONObject result_obj = SubmitRequest(post_obj);
						if (result_obj==null) {
							//超时
							send_message(1001, "设置数据超时");
							return;
						}else {
							try {
								if (result_obj.getInt("result") == 0 
										&& result_obj.getInt("error_code") == 0) {
									// The full reply text is passed on so the handler can read any
									// returned values.
									send_message(103, result_obj.toString());
								}else {
									switch(result_obj.getInt("result")){
										case 2:
											send_message(1001, "设置数据失败，错误原因——账号已停用，错误代码" 
										+result_obj.getInt("result") + result_obj.getInt("error_code"));
										break;
										
										case 3:
											send_message(1001, "设置数据失败，错误原因——登录失败或账号不存在，错误代码" 
										+result_obj.getInt("result") + result_obj.getInt("error_code"));
										break;
										
										case 4:
											send_message(1001, "设置数据失败，错误原因——参数输入错误，错误代码" 
										+result_obj.getInt("result") + result_obj.getInt("error_code"));
										break;
										
										case 5:
											send_message(1001, "设置数据失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
										+result_obj.getInt("result") + result_obj.getInt("error_code"));
										break;
										
										case 6:
											send_message(1001, "设置数据失败，错误原因——did输入错误，不存在，错误代码" 
										+result_obj.getInt("result") + result_obj.getInt("error_code"));
										break;
										
										case 7:
											send_message(1001, "设置数据失败，错误原因——did错误，中控未关联，错误代码" 
										+result_obj.getInt("result") + result_obj.getInt("error_code"));
										break;
										
										case 8:
											send_message(1001, "设置数据失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
										+result_obj.getInt("result") + result_obj.getInt("error_code"));
										break;
										
										default:
											send_message(1001, "设置数据失败，发生未知错误" 
										+result_obj.getInt("result") + result_obj.getInt("error_code"));
										break;
										}
									}
								} catch (Exception e) {
								return;
							}
						}
					}
				};set_airthreshold.start();
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
		}
		
		//获取空调阀值
		public void get_airthreshold(int air_did){
			JSONObject obj = new JSONObject();
			JSONObject air_obj = new JSONObject();
			try {
				air_obj.put("dev_id", air_did);
				// Command 44, built like get_airvalue with "dev_id" nested under "param".
				obj.put("cmd", 44);
				obj.put("user_name", user_name);
				obj.put("user_pwd", user_pass);
				obj.put("did", user_did);
				obj.put("param", air_obj);
				
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
				Thread get_airthreshold = new Thread(){
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1001, "读取数据超时");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// Success goes out as code 102 with the whole reply text.
								send_message(102, result_obj.toString());
							}else {
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "读取失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "读取失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "读取失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "读取失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "读取失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "读取失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "读取失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "读取失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
							return;
						}
					}
				}
			};get_airthreshold.start();
			} catch (JSONException e1) {
			e1.printStackTrace();
		}
		}
			
		//保存定时器的代码
		public void sav_timmer(JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 38 is shared by every timer method below and by config_system_time; only the
			// param content and the reply handling differ.
			obj.put("cmd", 38);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread save_timmer = new Thread(){
				@Override
				public void run() {
					// A null reply is reported as a server-connection failure with code 1001.
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1001, "连接服务器失败，无法完成配置");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// Command 38 replies carry a nested "detail" object with its own
								// "result"; both levels must be 0 before success 101 is sent with
								// the detail text. A missing "detail" throws and ends the thread
								// silently.
								JSONObject detail_obj = result_obj.getJSONObject("detail");
								if (detail_obj.getInt("result") == 0) {
									send_message(101, detail_obj.toString());
								}else {
									send_message(1001, "配置失败，执行detail内容失败 ，数据错误——result："+result_obj.getInt("result"));
								}
							}else {
								// Server-level rejections share the reason table used by the other
								// commands.
								switch(result_obj.getInt("result")){
									
									
									case 2:
										send_message(1001, "配置失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "配置失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "配置失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "配置失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "配置失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "配置失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "配置失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "配置失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
							return;
						}
					}
				}
			};save_timmer.start();
		}

		//定时器的开启并删除失效定时任务
		public void action_timmer(JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Same command 38 as sav_timmer, but every outcome, success or failure, returns
			// without a message, so the caller gets no feedback.
			obj.put("cmd", 38);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread action_timmer = new Thread(){
				@Override
				public void run() {
					// The reply is read only to decide where to return; nothing is forwarded to
					// the handler.
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								JSONObject detail_obj = result_obj.getJSONObject("detail");
								if (detail_obj.getInt("result") == 0) {
									return;
								}else {
									return;
								}
							}else {
									return;
								}
							} catch (Exception e) {
							return;
						}
					}
				}
			};action_timmer.start();
		}
		
		
		
		
		//删除定时任务时发送的消息
		public void del_timmer(JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 38 for deleting a timer; timeout and detail failures use code 1002, while
			// server rejections in the switch use 1001.
			obj.put("cmd", 38);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread del_timmer = new Thread(){
				@Override
				public void run() {
					// Null reply yields code 1002 with a fixed short code text.
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1002, "错误代码00");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// Success code 102 carries only the detail object's text, not the
								// full reply.
								JSONObject detail_obj = result_obj.getJSONObject("detail");
								if (detail_obj.getInt("result") == 0) {
									send_message(102, detail_obj.toString());
								}else {
									send_message(1002, "删除定时时，执行detail内容失败，错误result："+result_obj.getInt("result"));
								}
							}else {
								// Exceptions from missing keys are swallowed below with no message
								// sent.
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "删除定时失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "删除定时失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "删除定时失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "删除定时失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "删除定时失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "删除定时失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "删除定时失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "删除定时失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
						}
					}
				}
			};del_timmer.start();
		}

		//清空定时任务时发送的消息
		public void clc_timmer(JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 38 for clearing timers; timeout and detail failures use code 1003 and
			// success uses 103.
			obj.put("cmd", 38);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread clc_timmer = new Thread(){
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1003, "无法连接到服务器，服务器无反馈结果，请检查网络");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// Both the outer result and detail.result must be 0 for code 103
								// with the detail text.
								JSONObject detail_obj = result_obj.getJSONObject("detail");
								if (detail_obj.getInt("result") == 0) {
									send_message(103, detail_obj.toString());
								}else {
									send_message(1003, "清空定时时，执行detail内容失败，错误result："+result_obj.getInt("result"));
								}
							}else {
								// Server rejections still use code 1001, unlike the 1003 used for
								// timeout.
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "清空定时失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "清空定时失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "清空定时失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "清空定时失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "清空定时失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "清空定时失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "清空定时失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "清空定时失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
						}
					}
				}
			};clc_timmer.start();
		}

		//配置定时任务时发送的消息（线程）
		public void config_timmer(JSONObject params ,final String timmer_status) throws JSONException{
			// Command 38; timmer_status is a caller-chosen label placed in front of the failure
			// texts, e.g. "X" gives "X超时" on a null reply.
			JSONObject obj = new JSONObject();
			obj.put("cmd", 38);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread config_timmer = new Thread(){
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1003, timmer_status+"超时");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// A zero detail.result sends code 103 with the detail text; any
								// other value sends 1003 with the label and "失败" in front.
								JSONObject detail_obj = result_obj.getJSONObject("detail");
								if (detail_obj.getInt("result") == 0) {
									send_message(103, detail_obj.toString());
								}else {
									send_message(1003, timmer_status+"失败"+"执行detail内容失败，result："+result_obj.getInt("result"));
								}
							}else {
								// The switch texts use a fixed prefix and do not include
								// timmer_status.
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "定时配置失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "定时配置失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "定时配置失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "定时配置失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "定时配置失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "定时配置失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "定时配置失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "定时配置失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
						}
					}
				}
			};config_timmer.start();
		}
		
		//时间设置
				public void config_system_time(JSONObject params ,final String timmer_status) throws JSONException{
					JSONObject obj = new JSONObject();
					// Command 38 again, with the same label convention as config_timmer but codes
					// 101 and 1001.
					obj.put("cmd", 38);
					obj.put("user_name", user_name);
					obj.put("user_pwd", user_pass);
					obj.put("did", user_did);
					
					obj.put("param", params);
					
					final JSONObject post_obj = new JSONObject(obj.toString());
					FameDebug.ptlog(post_obj.toString());
					
					Thread config_system_time = new Thread(){
						@Override
						public void run() {
							JSONObject result_obj = SubmitRequest(post_obj);
							// String.valueOf logs "null" when there is no reply instead of
							// throwing.
							FameDebug.ptlog(String.valueOf(result_obj));
							if (result_obj==null) {
								//超时
								send_message(1001, timmer_status+"超时");
								return;
							}else {
								try {
									// Success needs result 0, error_code 0 and detail.result 0;
									// success sends 101 with the detail text.
									if (result_obj.getInt("result") == 0 
											&& result_obj.getInt("error_code") == 0) {
										JSONObject detail_obj = result_obj.getJSONObject("detail");
										if (detail_obj.getInt("result") == 0) {
											send_message(101, detail_obj.toString());
										}else {
											send_message(1001, timmer_status+"失败"+"错误代码00001"+result_obj.getInt("result"));
										}
									}else {
										// Server rejections do not go through the reason table;
										// result 3 gives the label followed by "失败错误代码000003".
										send_message(1001, timmer_status+"失败"+"错误代码00000"+result_obj.getInt("result"));
										}
									} catch (Exception e) {
								}
							}
						}
					};config_system_time.start();
				}
				
				
		//设置房间属性时发送的消息
		public void set_panel_config(final JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 33; unlike most methods this runs SubmitRequest on the calling thread, so it
			// must be called off the Android main thread and can block for the full remote
			// timeouts.
			obj.put("cmd", 33);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			
			// Blocking call; results still reach the handler through send_message.
			JSONObject result_obj = SubmitRequest(post_obj);
			if (result_obj==null) {
				//超时
				send_message(1001, "保存配置超时");
				return;
			}else {
				try {
					if (result_obj.getInt("result") == 0 
							&& result_obj.getInt("error_code") == 0) {
						// Success sends the fixed text with code 101, not the reply.
						send_message(101, "保存成功");
					}else {
						switch(result_obj.getInt("result")){
							case 2:
								send_message(1001, "保存失败，错误原因——账号已停用，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 3:
								send_message(1001, "保存失败，错误原因——登录失败或账号不存在，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 4:
								send_message(1001, "保存失败，错误原因——参数输入错误，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 5:
								send_message(1001, "保存失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 6:
								send_message(1001, "保存失败，错误原因——did输入错误，不存在，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 7:
								send_message(1001, "保存失败，错误原因——did错误，中控未关联，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 8:
								send_message(1001, "保存失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							default:
								send_message(1001, "保存失败，发生未知错误" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
							}
						}
					} catch (Exception e) {
				}
			}
		}
		
		
		//获取房间属性时发送的消息
		public void get_panel_config(JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 34, also synchronous on the caller's thread, so the same off-main-thread
			// rule applies.
			obj.put("cmd", 34);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			
			JSONObject result_obj = SubmitRequest(post_obj);
			if (result_obj==null) {
				//超时
				send_message(1005, "读取配置超时");
				return;
			}else {
				try {
					if (result_obj.getInt("result") == 0 
							&& result_obj.getInt("error_code") == 0) {
						// Success code 102 carries the full reply text.
						send_message(102, result_obj.toString());
					}else {
						switch(result_obj.getInt("result")){
							case 2:
								send_message(1001, "读取配置失败，错误原因——账号已停用，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 3:
								send_message(1001, "读取配置失败，错误原因——登录失败或账号不存在，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 4:
								send_message(1001, "读取配置失败，错误原因——参数输入错误，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 5:
								send_message(1001, "读取配置失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 6:
								send_message(1001, "读取配置失败，错误原因——did输入错误，不存在，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 7:
								send_message(1001, "读取配置失败，错误原因——did错误，中控未关联，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							case 8:
								send_message(1001, "读取配置失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
									
							default:
								send_message(1001, "读取配置失败，发生未知错误" 
							+result_obj.getInt("result") + result_obj.getInt("error_code"));
							break;
							}
						}
					} catch (Exception e) {
				}
			}
		}
		
		
		//设置传感器时发送的消息
		public void set_sensor_config(final JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Same command 33 and reply handling as set_panel_config, but run on a new thread so
			// it can be called from the main thread.
			obj.put("cmd", 33);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread set_sensor_config = new Thread(){
				@Override
				public void run() {
					// Null reply is reported as the save-timeout text with code 1001.
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1001, "保存配置超时");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								send_message(101, "保存成功");
							}else {
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "保存失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "保存失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "保存失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "保存失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "保存失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "保存失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "保存失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "保存失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
								break;
								
							}
						}
					} catch (Exception e) {
					}
				}
			}
		};set_sensor_config.start();	
		}

		//获取传感器配置时发送的消息
		public void get_sensor_config(JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Same command 34 as get_panel_config, but threaded, and a timeout is reported with
			// 1001 instead of 1005.
			obj.put("cmd", 34);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread get_sensor_config = new Thread(){
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1001, "读取配置超时");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// Success code 102 carries the full reply text.
								send_message(102, result_obj.toString());
							}else {
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "读取配置失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "读取配置失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "读取配置失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "读取配置失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "读取配置失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "读取配置失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "读取配置失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "读取配置失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
							return;
						}
					}
				}
			};get_sensor_config.start();
		}




		//发送关联延时的指令时发送的消息
		public void set_delay_time(JSONObject params,final String set_status) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 37; set_status labels only the timeout text, e.g. "X" gives "X超时" with code
			// 1003.
			obj.put("cmd", 37);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread set_delay_time = new Thread(){
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1003, set_status+"超时");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// Success sends code 103 with an empty string, so the handler gets
								// no reply data.
								send_message(103, "");
							}else {
								switch(result_obj.getInt("result")){
									case 2:
										send_message(1001, "设置延时失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "设置延时失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "设置延时失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "设置延时失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "设置延时失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "设置延时失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "设置延时失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "设置延时失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
						}
					}
				}
			};set_delay_time.start();
		}

		//发送关联指令时发送的消息
		public void set_asso(JSONObject params) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 36; a timeout uses code 1002 while server rejections use 1001.
			obj.put("cmd", 36);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			obj.put("param", params);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread set_asso = new Thread(){
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1002, "设置关联超时");
						return;
					}else {
						try {
							if (result_obj.getInt("result") == 0 
									&& result_obj.getInt("error_code") == 0) {
								// Success sends the fixed text with code 101.
								send_message(101, "关联成功");
							}else {
								switch(result_obj.getInt("result")){
								
									
									case 2:
										send_message(1001, "关联失败，错误原因——账号已停用，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 3:
										send_message(1001, "关联失败，错误原因——登录失败或账号不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 4:
										send_message(1001, "关联失败，错误原因——参数输入错误，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 5:
										send_message(1001, "关联失败，错误原因——中控设备账号禁用或停止服务。，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 6:
										send_message(1001, "关联失败，错误原因——did输入错误，不存在，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 7:
										send_message(1001, "关联失败，错误原因——did错误，中控未关联，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									case 8:
										send_message(1001, "关联失败，错误原因——配置超时。没有收到中控回复，中控可能不在线，错误代码" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									
									default:
										send_message(1001, "关联失败，发生未知错误" 
									+result_obj.getInt("result") + result_obj.getInt("error_code"));
									break;
									}
								}
							} catch (Exception e) {
						}
					}
				}
			};set_asso.start();
		}
		
		//获取温度信息时发送的消息
		public void get_room_temp(final JSONObject params) throws JSONException{
			// params is sent exactly as given, so the caller must supply the whole envelope,
			// including cmd and credentials; no copy is taken, so changes made by the caller
			// before the thread sends it are included.
			Thread get_room_temp = new Thread(){
				//获取温度
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(params);
					if (result_obj==null) {
						//超时
						send_message(1002, "读取温度超时");
						return;
					}else {
						try {
							// Only "result" is checked here; "error_code" is ignored for this
							// command.
							if (result_obj.getInt("result") == 0 ) {
								FameDebug.ptlog(result_obj.toString());
								// A reply with result 0 but temp_count 0 is treated as a failure
								// with code 1002; any other count forwards the full reply with
								// code 102.
								if (result_obj.getInt("temp_count")==0) {
									send_message(1002, "获取温度失败");
								}else {
									send_message(102, result_obj.toString());
								}
							}else {
								// result 4 gives "读取温度失败，错误代码000004".
								send_message(1002, "读取温度失败，错误代码00000"+result_obj.getInt("result"));
									}
								} catch (Exception e) {
								return;
							}
						}
					}
			};get_room_temp.start();
		}
	
	//修改用户密码时发送的消息
		public void mobify_user_pass(String pass_old,String pass_new,String pass_new_repeat) throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 6 sends the old password supplied by the caller instead of the stored one,
			// plus the new password twice, and no "did".
			obj.put("cmd", 6);
			obj.put("user_name", user_name);
			obj.put("user_pwd", pass_old);
			obj.put("user_newpwd", pass_new);
			obj.put("user_newpwd1", pass_new_repeat);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread mobify_user_pass = new Thread(){
			@Override
			public void run() {
				JSONObject result_obj = SubmitRequest(post_obj);
				if (result_obj==null) {
					//超时
					send_message(1001, "修改密码超时");
					return;
				}else {
					try {
						// Only "result" decides the outcome; 0 sends 101, 2 to 5 send their fixed
						// texts with 1001, and every other value, including 1 or 6, falls to the
						// old-password text.
						switch(result_obj.getInt("result")){
							
							case 0:
								send_message(101, "修改成功");
								break;
							
							case 2:
								send_message(1001, "账号已停用");
								break;
							
							case 3:
								send_message(1001, "账号登录失败");
								break;
							
							case 4:
								send_message(1001, "新密码错误，长度小于6");
							    break;

							case 5:
								send_message(1001, "新密码两次输入不一致");
								break;
							
							default:
								send_message(1001, "旧密码验证错误。用上一次会话登录时，旧密码已经被修改过会出现此错误。");
								break;
							}
						} catch (Exception e) {
						return;
					}
				}
			}
			};mobify_user_pass.start();
		}
		
		
		//获取终端列表
		public void get_dev_table() throws JSONException{
			JSONObject obj = new JSONObject();
			// Command 16 carries no "param"; it asks for the device list of the stored did.
			obj.put("cmd", 16);
			obj.put("user_name", user_name);
			obj.put("user_pwd", user_pass);
			obj.put("did", user_did);
			
			final JSONObject post_obj = new JSONObject(obj.toString());
			FameDebug.ptlog(post_obj.toString());
			
			Thread get_device_table = new Thread(){
				@Override
				public void run() {
					JSONObject result_obj = SubmitRequest(post_obj);
					if (result_obj==null) {
						//超时
						send_message(1001, "获取超时,未获取到任何数据");
						return;
					}else {
						try {
							// Only "result" is checked; on 0 the "device_table" object is
							// forwarded as text with code 101, and if that key is missing the
							// exception is swallowed and nothing is sent.
							if (result_obj.getInt("result")==0) {
								
								send_message(101, result_obj.getJSONObject("device_table").toString());
							}else {
								// This command has its own shorter reason table, where 5 reads as
								// an unlinked did.
								switch(result_obj.getInt("result")){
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
										send_message(1001, "did错误，中控未关联");
										break;
									
									default:
										send_message(1001, "获取值失败。");
										break;
									}
								}
							} catch (Exception e) {
						}
					}
				}
			};get_device_table.start();
		}
		
	
	//删除设备前要求输入密码的对话框
		public void net_exit_dialog(final String title,String positivestring,String negativestring){
			// The typed text is compared only when the positive button is pressed; null title or
			// button labels fall back to built-in Chinese defaults.
			final EditText edittext = new EditText(mcontext);
			Dialog alertDialog = new AlertDialog.Builder(mcontext).
					setTitle(R.string.fame_remind).
					setMessage(title==null?"请输入密码删除该设备":title).
					setView(edittext).
					setPositiveButton(positivestring==null?"确定":positivestring, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Input is trimmed and compared without case against user_name joined
							// with a fixed literal; a match sends code 99 with an empty string,
							// otherwise a toast is shown.
							if (edittext.getText().toString().trim().equalsIgnoreCase(user_name+"DELETE_CODE_PLACEHOLDER")) {
								dialog.dismiss();
								send_message(99, "");
							}else {
								Display_toast("密码错误");
							}
						}
					}).
					setNegativeButton(negativestring==null?"取消":negativestring,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			// Standard AlertDialog buttons close the dialog after their listener runs, so after a
			// wrong entry the user must reopen the dialog to try again.
			alertDialog.show();
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
				}
			});
		}
		
		
		
		
		//显示长开和取消长开的对话框
				public void set_longopen_dialog(){
					// Built from fixed strings; neither button sends a message to the handler.
					Dialog alertDialog = new AlertDialog.Builder(mcontext).
							setTitle(R.string.fame_remind).
							setMessage("切换常开状态").
							setPositiveButton("设置常开", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).
							setNegativeButton("取消常开",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.show();
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
						}
					});
				}
				
				
	//查询终端状态的后台任务
	private class Get_Dev_Task extends AsyncTask<String, Void, Integer> {
		
		//把任务放在后台
		@Override
		protected Integer doInBackground(String... params) {
			// Runs on the AsyncTask background thread, so the blocking SendAction call is allowed
			// here.
			JSONObject result;
			//没有收到服务器回复时保持该值
			Integer result_return = 10001;
			try {
				// A params[0] that is not JSON array text throws JSONException, which leaves
				// result_return at 10001.
				result = SendAction(params[0]);
				Log.i("ceshi", "查询终端的params: "+params[0]);
				if (result != null) {
					// Maps the server result into the 1000 range: result 0 gives 1000 and result 9
					// gives 1009, which onPostExecute reports as a timeout.
					result_return = 1000+result.getInt("result");
					// On success the "states" array goes straight to mhandler with code 100,
					// bypassing send_message, so user_interrupt does not suppress it; a missing
					// "states" key throws after 1000 was set, so the caller then sees neither
					// states nor an error.
					if (result.getInt("result") == 0 ) {
						Message msg = new Message();
						msg.what = 100;
						msg.obj = result.getJSONArray("states");
						mhandler.sendMessage(msg);
						}
					}
			} catch (JSONException e) {
				}
			return result_return;
		}
		//结果放在主线程
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread, so Display_toast can show a toast here.
			switch(result){
			// 1000 means the states message was already sent from the background step.
			case 1000:
				break;
			case 1009:
				Display_toast("查询状态超时，请稍后尝试");
				send_message(1001, "");
				break;
			// Covers 10001 for no reply or bad input as well as every other server result, e.g.
			// result 3 gives "错误代码1003"; each also sends 1001 with an empty string.
			default:
				Display_toast("查询状态异常，错误代码"+result);
				send_message(1001, "");
			}
		}
	}

	public JSONObject SendAction(String params) throws JSONException{
		// Parses the caller's text as a JSON array and sends it as "param" of command 19; it runs
		// synchronously and is called from Get_Dev_Task's background step.
		JSONArray params_json = new JSONArray(params);
		JSONObject obj = new JSONObject();
		obj.put("cmd", 19);
		obj.put("user_name", user_name);
		obj.put("user_pwd", user_pass);
		obj.put("did", user_did);
		obj.put("param", params_json);
		FameDebug.ptlog("kith cmd 19："+obj.toString());
		return SubmitRequest(obj);
	}
	
	
	
	public void release_resource(){
		// Disconnects on a new thread; only the remote connection kept in the field is affected,
		// because the local branch never stores its connection there.
		Thread release_resource = new Thread(){
			public void run() {
				// The field is cleared after disconnecting so a later call finds nothing to
				// disconnect.
				if (urlConnection!=null) {
					urlConnection.disconnect();
					urlConnection = null;
				}
			}};release_resource.start();
	}
	
	//发送json数据，提交请求
	public JSONObject SubmitRequest(JSONObject objects) {
		JSONObject result = null;
		try {
		    // Config.login equal to 2 selects the local CGI endpoint with 8-second connect and
		    // read timeouts; any other value uses the remote HTTPS endpoint with 90-second
		    // timeouts.
		    if (Config.login == 2 ) {
		    	//本地连接
		    	 URL url = new URL("http://"+Config.LOCALURL+"/cgi-bin/sm_user_intf.cgi");
		    	 
		    	 Log.i("ceshi", "URL=="+":"+url);
				 	// This local variable shadows the field of the same name, so this connection
				 	// is released only here and not by release_resource.
				 	HttpURLConnection localurlConnection = (HttpURLConnection)url.openConnection();
				 	localurlConnection.setRequestMethod("POST");//post
				 	localurlConnection.setConnectTimeout(8000);
				 	localurlConnection.setReadTimeout(8000);  
				    localurlConnection.setDoInput(true);  
				    localurlConnection.setDoOutput(true);
				    localurlConnection.setInstanceFollowRedirects(false);  
				    // This static setter changes the default for every HttpURLConnection created
				    // later in the process, not just this one.
				    HttpURLConnection.setFollowRedirects(false); 
				    localurlConnection.setUseCaches(false);
				    localurlConnection.setIfModifiedSince(0);
				    // The body is the raw JSON text; Content-Length is its byte count, not its
				    // character count, so each three-byte UTF-8 Chinese character adds 3.
				    byte[] data = objects.toString().getBytes();
				    localurlConnection.setRequestProperty("Connection", "Keep-Alive");
				    localurlConnection.setRequestProperty("Charset", "UTF-8");
				 	 localurlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				    localurlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
				    localurlConnection.setRequestProperty("Accept", "application/json");
				    OutputStream os = localurlConnection.getOutputStream();
				    	os.write(data);
				    	os.flush();
				    	os.close();
				    	// Only HTTP 200 reads a body; any other status leaves result null, which
				    	// callers treat as a timeout.
				    	if (localurlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				    		InputStream in = localurlConnection.getInputStream();
				    		BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				    		StringBuilder responseStrBuilder = new StringBuilder();
				    		String inputStr;
				    		// readLine drops line breaks while the lines are joined; the JSON
				    		// parser does not need them.
				    		while ((inputStr = streamReader.readLine()) != null)
				    	          responseStrBuilder.append(inputStr);
				    		in.close();
				    		
				    		try {
				    			result = new JSONObject(responseStrBuilder.toString());
				    			}catch (Exception e) {
				    				// An unparsable body makes the method return null.
				    				return null;
				    			}
				    		}
				    	localurlConnection.disconnect();
				    	localurlConnection = null;
		    } else {
		    	//远程服务器连接
		    	 URL url = new URL(strUrl);
				 // Assigns both the local variable and the field in one statement so
				 // release_resource can reach this connection while the request runs.
				 HttpsURLConnection urlConnection = this.urlConnection = (HttpsURLConnection)url.openConnection();
				 urlConnection.setRequestMethod("POST");//post
				 urlConnection.setConnectTimeout(90000);
				 urlConnection.setReadTimeout(90000);  
				 urlConnection.setDoInput(true);  
				 urlConnection.setDoOutput(true);
				 urlConnection.setInstanceFollowRedirects(false);  
				 HttpsURLConnection.setFollowRedirects(false); 
				 urlConnection.setUseCaches(false);
				 urlConnection.setIfModifiedSince(0);
				 byte[] data = objects.toString().getBytes();
				 urlConnection.setRequestProperty("Connection", "Keep-Alive");
				 urlConnection.setRequestProperty("Charset", "UTF-8");
				 urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				 urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
				 urlConnection.setRequestProperty("Accept", "application/json");
				 OutputStream os = urlConnection.getOutputStream();
				 os.write(data);
				 os.flush();
				 os.close(); 
				 FameDebug.ptlog(""+urlConnection.getResponseCode());
				 // getResponseCode is called a second time here; the first call already read the
				 // status line.
				 if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) 
				 {
					 InputStream in = urlConnection.getInputStream();
					 BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8")); 
					 StringBuilder responseStrBuilder = new StringBuilder();
					 String inputStr;
				     while ((inputStr = streamReader.readLine()) != null)
				    	 responseStrBuilder.append(inputStr);
					 in.close(); 
					 
					 FameDebug.ptlog(responseStrBuilder.toString());
					 try {
						result = new JSONObject(responseStrBuilder.toString());
						FameDebug.ptlog("获得结果"+result.toString());
					} catch (Exception e) {
						return null;
					}
				 }
				 // On the normal path the connection is closed, but only this local reference is
				 // set to null; the field still points at it.
				 urlConnection.disconnect();
				 urlConnection = null;
		    }
		   
		} catch (Exception e) {
				return null;
			}
		// Null when the status was not 200; otherwise the parsed reply object.
		return result;
		}

	
		/**
		 * Handler.sendMessage queues the message on the handler's looper thread, so the handler's
		 * code runs there and not on the worker thread that called this.
		 */
		private void send_message(int mess,String obj_str){
			//如果在交给底层的handler处理线程时 用户中断网络动作，则丢弃动作
			if (!user_interrupt) {
				// A new Message is built for each call; obj is always a String, possibly empty.
				Message message = new Message();
				message.what = mess;
				message.obj = obj_str;
				mhandler.sendMessage(message);
			}
		}
		
		
		/**
		 * Called only from onPostExecute and a dialog click handler, both on the main thread,
		 * which Toast needs.
		 */
		private void Display_toast(String informat){
			//用户已中断网络动作时不再提示
			if (!user_interrupt) {
				Toast.makeText(mcontext,informat , Toast.LENGTH_SHORT).show();
			}
		}
}
