/*
 * Runs as a bound Android service that polls the server for alarms and drives multi-step add,
 * delete and rename operations on devices. A runnable that reposts itself every 20 seconds calls
 * get_post_message. FameAlarm and FameServiceNetools are both constructed with mHandler, which
 * treats what 100 as an alarm reply and any other code as a stage result, the stage being what
 * divided by NET_DEFAULT_RESULT. Each successful stage calls the next FameServiceNetools step, a
 * failure ends in error_dialog, and the last stage shows update_dev_dialog. Preference files,
 * chiefly user_temp_add_device, user_devtable and tempstatus, carry state between steps.
 */
package org.telsalio.service;

import java.util.List;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import org.telsalio.debug.FameDebug;
import org.telsalio.mclass.CheckUpdate;
import org.telsalio.mclass.Dev_Table_Deal;
import org.telsalio.nettools.FameAlarm;
import org.telsalio.nettools.FameServiceNetools;
import org.telsalio.weilan.MainActivity;
import org.telsalio.weilan.MainActivity1;
import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients reach this instance through MyBinder.getService and call its public methods on it
 * directly.
 */
public class FameNetDel_Service extends Service {

	/**
	 * Broadcast action sent once each new alarm has been written to tempstatus.
	 */
	private static final String ACTION = "org.telsalio.weilan.Alarm"; 

	private AnimationDrawable animationDrawable;

	/**
	 * Applies a confirmed device table in both listeners of update_dev_dialog.
	 */
	private Dev_Table_Deal dtd;

	/**
	 * True from the start of an add, delete or rename until net_join_finish runs; mHandler acts on
	 * stage replies only while it is set.
	 */
	private boolean server_is_busy = false;
	/**
	 * Only stored and read back through set_back_flag and get_back_flag here.
	 */
	private boolean main_isback = false;
	/**
	 * Whether every device in the last join report reached flag 3. is_net_sucess writes it and
	 * copies it into user_temp_add_device, where the later steps read it.
	 */
	private boolean equip_all_in = false;

	private NotificationManager notificationManager;

	/**
	 * Overlay bar inflated once in onCreate and reused for every operation; its loading animation
	 * is started once there and keeps running.
	 */
	private View progress_view;

	/**
	 * Assigned only in add_process_window. The removal paths touch it only when progress_view is
	 * showing, which requires that call to have run.
	 */
	private WindowManager wm;

	private FameAlarm falarm;

	/**
	 * Screen handlers by slot, 25 in all. Slots 0 to 6 have named setters and the others are
	 * filled through inti_handler; send_message skips an empty slot.
	 */
	private Handler[] handler = new Handler[25];

	private FameServiceNetools fsn;

	/**
	 * When true, mHandler ignores every stage reply but still handles alarm replies.
	 */
	private boolean user_exit = false;

	/**
	 * Stage multiplier for result codes: the stage is what / NET_DEFAULT_RESULT, and stage *
	 * 1000000 + 1000 means the stage succeeded. For example, 3000008 is stage 3 with detail 8, and
	 * 3001000 is a stage 3 success.
	 */
	private int NET_DEFAULT_RESULT = 1000000;

	/**
	 * Number of result polls in the current add or delete. It is set to 1 when stage 2 succeeds
	 * and raised on each retry.
	 */
	private int query_count = 0;

	/**
	 * The three operation kinds. user_action always holds one of these strings and is compared
	 * with equals.
	 */
	private String[] action_name = { "adddevice", "delate", "modify" };

	private String user_action = action_name[0];

	public String[] alarmshuzu = null;

	private int count = 0;

	@Override
	public void onCreate() {
		// Both helpers receive mHandler, whose handleMessage is where this class reacts to their
		// result codes.
		fsn = new FameServiceNetools(this, mHandler);
		this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		dtd = new Dev_Table_Deal(this);
		// Inflating with a null parent gives a view without layout params; add_process_window
		// supplies them when it attaches the view as an overlay.
		progress_view = LayoutInflater.from(this).inflate(R.layout.back_net_isrunning, null);
		ImageView loading_imv = (ImageView) progress_view.findViewById(R.id.login_loading_imv);
		animationDrawable = (AnimationDrawable) loading_imv.getDrawable();
		animationDrawable.start();
		falarm = new FameAlarm(mHandler);
		// Posting the runnable now makes the first alarm poll run right after creation, then every
		// 20 seconds.
		mHandler.post(mRunnable);
		super.onCreate();
	}

	
	/**
	 * openalarm defaults to true, so alarm polling and alarm handling stay on until false is
	 * stored under that key in tempstatus.
	 */
	private boolean user_inquiry_status()
	{
		SharedPreferences tempstatus = getSharedPreferences("tempstatus", MODE_PRIVATE);//获取应用程序偏好信息  
		 boolean alarm=tempstatus.getBoolean("openalarm",true);
		return alarm;
	}
	public boolean is_inquiry() {
		return falarm.is_inquiry();
	}

	/**
	 * 获取报警信息
	 */
	public synchronized void get_post_message() {
		// Does nothing while alarms are switched off, so neither the timer nor a previous reply
		// starts a new fetch.
		if (user_inquiry_status()) {
			SharedPreferences shared = getSharedPreferences("usermessage", MODE_PRIVATE);
			SharedPreferences usermessage = getSharedPreferences("tempstatus",
					MODE_PRIVATE);
			int myalarmid = usermessage.getInt("myalarmid", 0);
			Integer wrapperi = new Integer(myalarmid);
			if (wrapperi.equals("") || wrapperi == null) {
				myalarmid = 891263;
			}
			// Missing credentials or device id reach FameAlarm as an empty string and 0. The
			// stored myalarmid is passed last, and the alarm branch of mHandler updates it after
			// each alarm.
			falarm.inti_param(shared.getString("user_able_name", ""),
					shared.getString("user_able_pass", ""),
					shared.getInt("user_device_did", 0), myalarmid);
			// The interrupt flag is cleared on every fetch because onDestroy sets it.
			falarm.set_user_interrupt(false);
			falarm.get_alarm_message();
		}
	}


	/**
	 * Stops the alarm helper, then cancels the timer. mRunnable must be removed while mHandler is
	 * still non-null, since both are nulled right after.
	 */
	public void onDestroy() {
		Log.d("MyService", "onDestroy");
		falarm.set_user_interrupt(true);
		falarm.release_resource();
		mHandler.removeCallbacks(mRunnable);
		mHandler = null;
		mRunnable = null;
		super.onDestroy();
	}

	public void onRebind(Intent intent) {
		Log.d("MyService", "onRebind");
		super.onRebind(intent);
	}

	/**
	 * These lifecycle callbacks only log; the work starts in onCreate and in the public methods.
	 */
	public void onStart(Intent intent, int startId) {
		Log.d("MyService", "onStart");
		super.onStart(intent, startId);
	}

	public boolean onUnbind(Intent intent) {
		Log.d("MyService", "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * handleMessage has two independent parts: the what 100 branch handles an alarm reply, and the
	 * block after it handles operation stages. In that block, what 100 gives stage 0, which
	 * matches no case.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 100) {
				String result = msg.obj.toString();
				FameDebug.ptlog("fame_service:" + result);
				// A reply whose text is "null" is skipped.
				if (!result.equals("null")) {
					try {
						JSONObject jobj = new JSONObject(result);
						// Result 0 carries an alarm detail, which is processed only while alarms
						// are enabled.
						if (jobj.getInt("result") == 0
								&& user_inquiry_status()) {
							JSONObject detaileobj = jobj.getJSONObject("detail");
							Log.i("ceshi", "报警详情："+ detaileobj.toString());
							String alarm_id = detaileobj.getString("sensor_ieee").trim();
							// get_alarm_name returns its fixed default when no stored sensor
							// matches, and the next step replaces that default with the alarm_info
							// text.
							String device_name = get_alarm_name(alarm_id);
							if(device_name.equals("智能门锁")||device_name=="智能门锁")
							{
								device_name=detaileobj.getString("alarm_info");
							}
							String msgalarm = detaileobj.getString("alarm_info");
							int myid = detaileobj.getInt("id");
							// The notification id passed is the icon resource id, so each alarm
							// replaces the previous notification instead of stacking.
							setDefaults(device_name + "报警", "报警", device_name
										+ "报警", R.drawable.launcher_icon2_57x57,
										R.drawable.launcher_icon2_57x57, Uri.parse("android.resource://"
														+ getPackageName()
														+ "/2131099654"));
							SharedPreferences usermessage =
									 getSharedPreferences("tempstatus", MODE_PRIVATE);
							SharedPreferences.Editor editor = usermessage.edit();
							// Saving the new id makes the next get_post_message pass it to
							// FameAlarm.
							editor.putInt("myalarmid", myid);							
							// Keeps only the digits of alarm_info, e.g. "防区12" gives 12. With no
							// digits the area is 0, the value its readers take for none.
							int alarm_area=Integer.parseInt("0"+detaileobj.getString("alarm_info").replaceAll("\\D+",""));
							editor.putInt("alarm_area", alarm_area);
							// History strings are prepended with 。 as the separator, newest first.
							// The first alarm, id 7, stores "7。", and a later id 9 turns that into
							// "9。7。".
							editor.putString("alarmid",detaileobj.getString("id")+ "。"+ usermessage.getString("alarmid", ""));
							editor.putString("alarmtime",detaileobj.getString("alarm_time")+ "。"+ usermessage.getString("alarmtime", ""));
							editor.putString("alarmmessage", msgalarm+ "。"+ usermessage.getString("alarmmessage", ""));
							// commit writes synchronously, so receivers of the broadcast sent next
							// read the new values.
							editor.commit();														    
						     Intent mIntent = new Intent(ACTION); 
						     FameNetDel_Service.this.sendBroadcast(mIntent); 
							// Fetches again at once, so queued alarms arrive one after another
							// without waiting for the 20-second timer.
							get_post_message();
						} else if (jobj.getInt("result") == 100) {
							get_post_message();
						}
					} catch (JSONException e) {
					}
				}
			}
			FameDebug.ptlog("结果kithceshi" + msg.what / NET_DEFAULT_RESULT);
			// Stage replies are dropped while user_exit is set or no operation is running. In that
			// case neither the overlay nor the busy flag is touched.
			if (user_exit == false) {
				if (server_is_busy == true) {
					// Any exception in a stage, including a JSON parse error, ends the operation
					// with an error dialog, which also clears server_is_busy and the progress bar.
					try {
						switch (msg.what / NET_DEFAULT_RESULT) {
						case 1:
							// Stage 1 success starts the next step for the current action: add
							// moves to equip_add_process, delete to equip_del_process(2), and
							// rename straight to net_join_process(6).
							if (msg.what == 1 * NET_DEFAULT_RESULT + 1000) {
								SharedPreferences shared = getSharedPreferences(
										"user_devtable", MODE_PRIVATE);
								if (user_action
										.equals(action_name[0])) {
									fsn.equip_add_process();
								} else if (user_action
										.equals(action_name[1])) {
									fsn.equip_del_process(2);
								} else if (user_action
										.equals(action_name[2])) {
									fsn.net_join_process(6);
								}
							} else {
								// Stage 1 failures map each known code to its own message per
								// action, and unknown codes get the generic one. A rename failure
								// has a single message whatever the code.
								if (user_action
										.equals(action_name[0])) {
									Log.i("ceshi", "msg.what==" + msg.what);
									switch (msg.what) {
									case 1000002:
										error_dialog("添加设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 1000003:
										error_dialog("添加设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 1000004:
										error_dialog("添加设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 1000005:
										error_dialog(
												"添加设备失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									case 1000007:
										error_dialog(
												"添加设备失败，获取devtable失败——访问服务器失败或超时，错误代码："
														+ msg.what, "确定");
										break;
									case 1000008:
										error_dialog("添加设备失败，获取devtable失败——devtable为空，错误代码："
												+ msg.what, "确定");
										break;
									default:
										error_dialog("添加设备失败，获取devtable失败，错误代码："
												+ msg.what, "确定");
										break;
									}
								} else if (user_action
										.equals(action_name[1])) {
									switch (msg.what) {
									case 1000002:
										error_dialog("删除设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 1000003:
										error_dialog("删除设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 1000004:
										error_dialog("删除设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 1000005:
										error_dialog(
												"删除设备失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									case 1000007:
										error_dialog(
												"删除设备失败，获取devtable失败——访问服务器失败或超时，错误代码："
														+ msg.what, "确定");
										break;
									case 1000008:
										error_dialog("删除设备失败，获取devtable失败——devtable为空，错误代码："
												+ msg.what, "确定");
										break;

									default:
										error_dialog("删除设备失败，获取devtable失败，错误代码："
												+ msg.what, "确定");
										break;
									}
								} else if (user_action
										.equals(action_name[2])) {
									error_dialog("修改设备名失败，获取devtable失败，错误代码："
											+ msg.what, "确定");
								}
							}
							break;
						case 2:
							// Stage 2 success resets the poll counter. A worker thread then waits
							// 10 seconds before asking for the add or delete result, which keeps
							// the main thread free while server_is_busy stays set.
							if (msg.what == 2 * NET_DEFAULT_RESULT + 1000) {
								query_count = 1;
								new Thread() {
									public void run() {
										try {
											sleep(10 * 1000);
											if (user_action
													.equals(action_name[0])) {
												fsn.equip_result_process();
											} else if (user_action
													.equals(action_name[1])) {
												fsn.equip_delresult_process(7);
											}
										} catch (InterruptedException e) {
										}
									}
								}.start();
							} else {
								if (user_action
										.equals(action_name[0])) {
									switch (msg.what) {
									case 2000002:
										error_dialog("添加设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 2000003:
										error_dialog("添加设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 2000004:
										error_dialog("添加设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 2000005:
										error_dialog(
												"添加设备失败，获取devtable失败——中控设备账号禁用或停止服务。"
														+ msg.what, "确定");
										break;
									case 2000006:
										error_dialog("添加设备失败，获取devtable失败——did输入错误，不存在"
												+ msg.what, "确定");
										break;
									case 2000007:
										error_dialog(
												"添加设备失败，获取devtable失败——did错误，中控未关联"
														+ msg.what, "确定");
										break;
									case 2000011:
										error_dialog("添加设备失败，获取devtable失败——服务器连接失败，无任何反馈"
												+ msg.what, "确定");
										break;
									default:
										error_dialog("添加设备失败，获取devtable失败，错误代码："
												+ msg.what, "确定");
										break;
									}
								} else if (user_action
										.equals(action_name[1])) {
									switch (msg.what) {
									case 2000002:
										error_dialog("删除设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 2000003:
										error_dialog("删除设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 2000004:
										error_dialog("删除设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 2000005:
										error_dialog(
												"删除设备失败，获取devtable失败——中控设备账号禁用或停止服务。"
														+ msg.what, "确定");
										break;
									case 2000006:
										error_dialog("删除设备失败，获取devtable失败——did输入错误，不存在"
												+ msg.what, "确定");
										break;
									case 2000007:
										error_dialog(
												"删除设备失败，获取devtable失败——did错误，中控未关联"
														+ msg.what, "确定");
										break;
									case 2000011:
										error_dialog("删除设备失败，获取devtable失败——服务器连接失败，无任何反馈"
												+ msg.what, "确定");
										break;
									default:
										error_dialog("删除设备失败，获取devtable失败，错误代码："
												+ msg.what, "确定");
										break;
									}
								}
							}
							break;
						case 3:
							// Stage 3 success carries the join report in msg.obj. Its error_code
							// must be 0, and its detail must pass both checks below.
							if (msg.what == 3 * NET_DEFAULT_RESULT + 1000) {
								org.json.JSONObject result_obj = new org.json.JSONObject(
										(String) msg.obj);
								Log.i("ceshi",
										"入网error_code:"
												+ result_obj
														.getInt("error_code"));
								if (result_obj.getInt("error_code") == 0) {
									org.json.JSONArray detail_arry = result_obj
											.getJSONArray("detail");
									// is_net_true checks the report against the pending add_array;
									// is_net_sucess then records which devices joined.
									if (is_net_true(detail_arry)) {
										if (is_net_sucess(detail_arry)) {
											fsn.net_join_process(4);
										} else {
											SharedPreferences share = getSharedPreferences(
													"user_temp_add_device", MODE_PRIVATE);
											org.json.JSONArray add_array = new org.json.JSONArray(
													share.getString("add_array",
															"[]"));
											org.json.JSONArray fault_array = new org.json.JSONArray(
													share.getString(
															"fault_array",
															"[]"));
											// Equal lengths mean every pending device failed,
											// which ends with code what + 2, that is 3001002. If
											// some devices joined, the operation goes on with the
											// partial result.
											if (fault_array.length() == add_array
													.length()) {
												error_dialog(
														"添加设备失败，错误原因中控反馈成功，但是入网失败。请稍后再试"
																+ (msg.what + 2),
														"确定");
											} else {
												fsn.net_join_process(4);
											}
										}
									} else {
										// A report that disagrees with add_array ends with code
										// 3001003; a non-zero error_code below ends with 3001001.
										error_dialog("添加设备失败，错误原因结果不一致"
												+ (msg.what + 3), "确定");
									}
								} else {
									error_dialog(
											"添加设备失败，错误原因返回参数错误：error_code返回值错误添加失败"
													+ (msg.what + 1), "确定");
								}
							} else if (msg.what == 3 * NET_DEFAULT_RESULT + 8) {
								// 3000008 is handled by polling again, up to a limit of four polls
								// per device in the saved table plus 8. With 3 lights and 2
								// sensors the limit is 5 * 4 + 8 = 28. Because query_count starts
								// at 1 and is raised before the test, polls run for counts 2 to
								// 27: 26 retries, 6.5 seconds apart.
								SharedPreferences share = getSharedPreferences(
										"user_temp_add_device", MODE_PRIVATE);
								JSONObject device_table = new JSONObject(
										share.getString("tem_devic_table",
												"{}"));
								int total_number = get_equip_totalnumber(device_table);
								int query_number = total_number * 4 + 8;
								Log.i("ceshi", "total_number==" + query_number);
								query_count = query_count + 1;
								if (query_count < query_number) {
									new Thread() {
										public void run() {
											try {
												sleep(6500);
												fsn.equip_result_process();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}.start();
								} else {
									error_dialog("添加设备失败，错误原因网络连接超时，请检查网络"
											+ msg.what, "确定");
								}
							} else if (msg.what == 3 * NET_DEFAULT_RESULT + 2) {
								error_dialog("添加设备失败，账号已停用，错误代码："
										+ msg.what, "确定");
							} else if (msg.what == 3 * NET_DEFAULT_RESULT + 3) {
								error_dialog("添加设备失败，登录失败或账号不存在" + msg.what,
										"确定");
							} else if (msg.what == 3 * NET_DEFAULT_RESULT + 4) {
								error_dialog("添加设备失败，参数输入错误" + msg.what, "确定");
							} else if (msg.what == 3 * NET_DEFAULT_RESULT + 5) {
								error_dialog("添加设备失败，中控设备账号禁用或停止服务。" + msg.what,
										"确定");
							} else if (msg.what == 3 * NET_DEFAULT_RESULT + 6) {
								error_dialog("添加设备失败，did输入错误，不存在" + msg.what, "确定");
							} else if (msg.what == 3 * NET_DEFAULT_RESULT + 7) {
								error_dialog("添加设备失败，did错误，中控未关联" + msg.what, "确定");
							} else if(msg.what==3*NET_DEFAULT_RESULT+15)
							{
								error_dialog("设备入网失败，请重新入网。" + msg.what, "确定");
							}
							else {
								// Any other stage 3 code ends with a message that carries no code.
								error_dialog("添加设备失败，错误原因无网络访问", "确定");
							}
							break;
						case 4:
							// Stage 4 success sends add and delete on to net_join_process(6); a
							// rename does nothing here. Because msg.obj is parsed first, a
							// malformed reply ends in the catch below.
							if (msg.what == 4 * NET_DEFAULT_RESULT + 1000) {
								SharedPreferences shared = getSharedPreferences(
										"user_devtable", MODE_PRIVATE);
								int has_version = shared.getInt(
										"table_version", -1);
								JSONObject new_device_table = new JSONObject(
										(String) msg.obj);
								int new_version = new_device_table.getInt("table_version");
								if (user_action
										.equals(action_name[0])) {
									fsn.net_join_process(6);
								} else if (user_action
										.equals(action_name[1])) {
									fsn.net_join_process(6);
								}

							} else {
								if (user_action
										.equals(action_name[0])) {
									switch (msg.what) {
									case 4000002:
										error_dialog("添加设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 4000003:
										error_dialog("添加设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 4000004:
										error_dialog("添加设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 4000005:
										error_dialog(
												"添加设备失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									default:
										error_dialog(
												"添加设备失败，获取devtable失败 ——无网络连接或连接服务器失败，错误代码："
														+ msg.what, "确定");
										break;
									}
								} else if (user_action
										.equals(action_name[1])) {
									switch (msg.what) {
									case 4000002:
										error_dialog("删除设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 4000003:
										error_dialog("删除设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 4000004:
										error_dialog("删除设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 4000005:
										error_dialog(
												"删除设备失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									default:
										error_dialog(
												"删除设备失败，获取devtable失败——无网络连接或连接服务器失败，错误代码："
														+ msg.what, "确定");
										break;
									}
								}
							}
							break;
						case 5:
							// Stage 5 success sends every action on to net_join_process(6).
							if (msg.what == 5 * NET_DEFAULT_RESULT + 1000) {
								if (user_action
										.equals(action_name[0])) {
									fsn.net_join_process(6);
								} else if (user_action
										.equals(action_name[1])) {
									fsn.net_join_process(6);
								} else if (user_action
										.equals(action_name[2])) {
									fsn.net_join_process(6);
								}
							} else {
								if (user_action
										.equals(action_name[0])) {
									switch (msg.what) {
									case 5000002:
										error_dialog("添加设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 5000003:
										error_dialog("添加设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 5000004:
										error_dialog("添加设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 5000005:
										error_dialog(
												"添加设备失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									default:
										error_dialog(
												"添加设备失败，获取devtable失败 ——无网络连接或连接服务器失败，错误代码："
														+ msg.what, "确定");
										break;
									}
								} else if (user_action
										.equals(action_name[1])) {
									switch (msg.what) {
									case 5000002:
										error_dialog("删除设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 5000003:
										error_dialog("删除设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 5000004:
										error_dialog("删除设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 5000005:
										error_dialog(
												"删除设备失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									default:
										error_dialog(
												"删除设备失败，获取devtable失败——无网络连接或连接服务器失败，错误代码："
														+ msg.what, "确定");
										break;
									}
								} else if (user_action
										.equals(action_name[2])) {
									switch (msg.what) {
									case 5000002:
										error_dialog(
												"修改设备名失败，获取devtable失败——账号已停用，错误代码："
														+ msg.what, "确定");
										break;
									case 5000003:
										error_dialog(
												"修改设备名失败，获取devtable失败——登录失败或账号不存在，错误代码："
														+ msg.what, "确定");
										break;
									case 5000004:
										error_dialog(
												"修改设备名失败，获取devtable失败——参数输入错误，错误代码："
														+ msg.what, "确定");
										break;
									case 5000005:
										error_dialog(
												"修改设备名失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									default:
										error_dialog(
												"修改设备名失败，获取devtable失败 ——无网络连接或连接服务器失败，错误代码："
														+ msg.what, "确定");
										break;
									}
								}
							}
							break;
						case 6:
							// Stage 6 success carries the new device table, which
							// update_dev_dialog applies once the user confirms or cancels.
							if (msg.what == 6 * NET_DEFAULT_RESULT + 1000) {
								JSONObject new_device_table = new JSONObject(
										(String) msg.obj);
								if (user_action
										.equals(action_name[0])) {
									SharedPreferences user_device_table_share = getSharedPreferences(
											"user_devtable", MODE_PRIVATE);
									JSONArray rooms = new JSONArray(
											user_device_table_share.getString(
													"rooms", "[]"));
									SharedPreferences share = getSharedPreferences(
											"user_temp_add_device", MODE_PRIVATE);
									// equip_all_in defaults to true, so a missing flag counts as a
									// full success.
									if (share.getBoolean("equip_all_in", true) == true) {
										update_dev_dialog(new_device_table,
												"设备添加成功，您的用户配置已经更新，请点击确定更新",
												"确定");
									} else {
										String cannot_add_device_name = "";
										org.json.JSONArray cant_add_array = new org.json.JSONArray(
												share.getString("fault_array",
														"[]"));
										// Builds the failed device names from their saved
										// cannot_add_ entries, each as room name then device name
										// with no separator. For example, rooms ["Hall"] and
										// {"room":0,"name":"Lamp"} give "HallLamp". A missing
										// entry parses as {} and fails on getInt, which ends in
										// the catch below.
										for (int i = 0; i < cant_add_array
												.length(); i++) {
											JSONObject tmp_obj = new JSONObject(
													share.getString("cannot_add_"+ cant_add_array.optString(i), "{}"));
											cannot_add_device_name = cannot_add_device_name + rooms.optString(tmp_obj.getInt("room"))+ tmp_obj.getString("name");
										}
										update_dev_dialog(
												new_device_table,
												cannot_add_device_name
														+ "添加失败，其余设备添加成功，您的用户配置已经更新，请点击确定更新",
												"确定");
									}
								} else if (user_action
										.equals(action_name[1])) {
									update_dev_dialog(new_device_table,
											"设备删除成功，您的用户配置已经更新，请点击确定更新", "确定");
								} else if (user_action
										.equals(action_name[2])) {
									update_dev_dialog(new_device_table,
											"修改设备名字成功，您的用户配置已经更新，请点击确定更新", "确定");
								}

							} else {
								if (user_action
										.equals(action_name[0])) {
									Log.i("ceshi", "msg.what6==" + msg.what);
									switch (msg.what) {
									case 6000002:
										error_dialog("添加设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 6000003:
										error_dialog("添加设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 6000004:
										error_dialog("添加设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 6000005:
										error_dialog(
												"添加设备失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									default:
										error_dialog(
												"添加设备失败，获取devtable失败 ——无网络连接或连接服务器失败，错误代码："
														+ msg.what, "确定");
										break;
									}

								} else if (user_action
										.equals(action_name[1])) {
									Log.i("ceshi", "msg.what6==" + msg.what);
									switch (msg.what) {
									case 6000002:
										error_dialog("删除设备失败，获取devtable失败——账号已停用，错误代码："
												+ msg.what, "确定");
										break;
									case 6000003:
										error_dialog("删除设备失败，获取devtable失败——登录失败或账号不存在，错误代码："
												+ msg.what, "确定");
										break;
									case 6000004:
										error_dialog("删除设备失败，获取devtable失败——参数输入错误，错误代码："
												+ msg.what, "确定");
										break;
									case 6000005:
										error_dialog(
												"删除设备失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									default:
										error_dialog(
												"删除设备失败，获取devtable失败——无网络连接或连接服务器失败，错误代码："
														+ msg.what, "确定");
										break;
									}
								} else if (user_action
										.equals(action_name[2])) {
									switch (msg.what) {
									case 6000002:
										error_dialog(
												"修改设备名失败，获取devtable失败——账号已停用，错误代码："
														+ msg.what, "确定");
										break;
									case 6000003:
										error_dialog(
												"修改设备名失败，获取devtable失败——登录失败或账号不存在，错误代码："
														+ msg.what, "确定");
										break;
									case 6000004:
										error_dialog(
												"修改设备名失败，获取devtable失败——参数输入错误，错误代码："
														+ msg.what, "确定");
										break;
									case 6000005:
										error_dialog(
												"修改设备名失败，获取devtable失败——did错误，中控未关联，错误代码："
														+ msg.what, "确定");
										break;
									default:
										error_dialog(
												"修改设备名失败，获取devtable失败 ——无网络连接或连接服务器失败，错误代码："
														+ msg.what, "确定");
										break;
									}
								}
							}
							break;
						case 7:
							// Stage 7 success requires error_code 0 and a report naming only the
							// device being deleted before it moves on to net_join_process(4). A
							// failure here ends with code 7001001 or 7001002.
							if (msg.what == 7 * NET_DEFAULT_RESULT + 1000
									|| msg.what == 3 * NET_DEFAULT_RESULT + 8) {
								org.json.JSONObject result_obj = new org.json.JSONObject(
										(String) msg.obj);
								if (result_obj.getInt("error_code") == 0) {
									org.json.JSONArray detail_arry = result_obj
											.getJSONArray("detail");
									if (is_deldev_true(detail_arry)) {
										fsn.net_join_process(4);
									} else {
										error_dialog(
												"删除设备失败，错误原因本地ieee与所选ieee不一致"
														+ (msg.what + 2), "确定");
									}
								} else {
									error_dialog(
											"删除设备失败，错误原因请求服务器返回参数error_code返回值不为0"
													+ (msg.what + 1), "确定");
								}
							} else if (msg.what == 7 * NET_DEFAULT_RESULT + 9) {
								// 7000009 polls again, with a limit based on the device count in
								// the stored user table. Five devices give 5 * 4 + 5 = 25, so
								// counts 2 to 24 poll: 23 retries, 10 seconds apart, before the
								// timeout message.
								SharedPreferences user_device_table_share = getSharedPreferences(
										"user_devtable", MODE_PRIVATE);
								String user_device_table_string=user_device_table_share.getString("user_device_table", "{}");
								JSONObject device_table =new JSONObject(user_device_table_string);
								int total_number=get_equip_totalnumber(device_table);
								int query_number=total_number*4+5;
								query_count = query_count + 1;
								if (query_count < query_number) {
									new Thread() {
										public void run() {
											try {
												sleep(10 * 1000);
												fsn.equip_delresult_process(7);
											} catch (InterruptedException e) {
											}
										}
									}.start();
								} else {
									error_dialog("删除设备失败，错误原因网络超时"
											+ msg.what, "确定");
								}
							} else if (msg.what == 7 * NET_DEFAULT_RESULT + 2) {
								error_dialog("删除设备失败，账号已停用，错误代码："
										+ msg.what, "确定");
							} else if (msg.what == 7 * NET_DEFAULT_RESULT + 3) {
								error_dialog("删除设备失败，登录失败或账号不存在" + msg.what,
										"确定");
							} else if (msg.what == 7 * NET_DEFAULT_RESULT + 4) {
								error_dialog("删除设备失败，参数输入错误" + msg.what, "确定");
							} else if (msg.what == 7 * NET_DEFAULT_RESULT + 5) {
								error_dialog("删除设备失败，中控设备账号禁用或停止服务。"
										+ msg.what, "确定");
							} else if (msg.what == 7 * NET_DEFAULT_RESULT + 6) {
								error_dialog("删除设备失败，did输入错误，不存在" + msg.what, "确定");
							} else if (msg.what == 7 * NET_DEFAULT_RESULT + 7) {
								error_dialog("删除设备失败，did错误，中控未关联" + msg.what, "确定");
							} else {
								// Any remaining stage 7 code ends as a failed leave.
								error_dialog("删除设备失败，错误原因退网失败" + msg.what, "确定");
							}
							break;
						// Stage 0, which includes alarm replies, and unknown stages fall through
						// here.
						default:
							break;
						}
					} catch (Exception e) {
						error_dialog("设备操作失败，返回数据有误，错误代码：" + msg.what, "确定");
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 报警定时器
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Reposting first keeps the 20-second cycle going even if the fetch below throws.
			mHandler.postDelayed(mRunnable, 20 * 1000);
			FameDebug.ptlog("service is runnung");
			// Skips the fetch while FameAlarm reports a query in progress, so a new fetch is not
			// started on top of a running one.
			if (is_inquiry() == false) {
				get_post_message();
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d("MyService", "onBind");
		return myBinder;
	}

	/**
	 * Each named setter stores the handler in a fixed slot and replaces whatever was there;
	 * passing null empties the slot.
	 */
	public void inti_band_service_handler(Handler h) {
		handler[0] = h;
	}

	public void inti_registdevice_handler(Handler h) {
		handler[1] = h;
	}

	public void inti_registuser_handler(Handler h) {
		handler[2] = h;
	}

	public void inti_devicelist_handler(Handler h) {
		handler[3] = h;
	}

	public void inti_light_handler(Handler h) {
		handler[4] = h;
	}

	public void inti_socket_handler(Handler h) {
		handler[5] = h;
	}

	public void inti_yuba_handler(Handler h) {
		handler[6] = h;
	}

	/**
	 * i must be between 0 and 24, the range of the array.
	 */
	public void inti_handler(Handler h, int i) {
		handler[i] = h;
	}

	/**
	 * Sends 10001 to slots 1 and 2; an empty slot is skipped.
	 */
	public void finsih_regist_device() {
		send_message(handler[1], 10001, "");
		send_message(handler[2], 10001, "");
	}

	/**
	 * Passes the caller's code to the device list in slot 3.
	 */
	public void refresh_device_list(int what) {
		send_message(handler[3], what, "");
	}

	/**
	 * A device counts as joined only when its flag is 3. The joined and failed ieee_addr lists and
	 * the overall flag are saved to user_temp_add_device, where stage 3's partial check, stage 6's
	 * message and update_dev_dialog read them. An empty report gives true with two empty lists.
	 */
	private boolean is_net_sucess(org.json.JSONArray detail_arry)
			throws JSONException {
		boolean result = true;
		org.json.JSONArray fault_array = new org.json.JSONArray();
		org.json.JSONArray success_array = new org.json.JSONArray();
		for (int i = 0; i < detail_arry.length(); i++) {
			JSONObject single_obj = detail_arry.optJSONObject(i);
			if (single_obj.getInt("flag") != 3) {
				result = false;
				fault_array.put(single_obj.getString("ieee_addr"));
			} else {
				success_array.put(single_obj.getString("ieee_addr"));
			}
		}
		equip_all_in = result;
		SharedPreferences sharedpreference = getSharedPreferences(
				"user_temp_add_device", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreference.edit();
		editor.putString("fault_array", fault_array.toString());
		editor.putString("success_array", success_array.toString());
		editor.putBoolean("equip_all_in", equip_all_in);
		editor.commit();
		return result;
	}

	/**
	 * Compares the report with the pending add_array saved in user_temp_add_device. An empty
	 * add_array gives true.
	 */
	private boolean is_net_true(org.json.JSONArray detail_arry)
			throws JSONException {
		boolean result = true;
		JSONObject result_obj = new JSONObject();
		// Indexes the report by ieee_addr so each pending dev_ieee can be looked up.
		for (int i = 0; i < detail_arry.length(); i++) {
			JSONObject single_obj = detail_arry.optJSONObject(i);
			result_obj.put(single_obj.getString("ieee_addr"),
					single_obj.getInt("dev_id"));
		}
		SharedPreferences share = getSharedPreferences("user_temp_add_device",
				MODE_PRIVATE);
		org.json.JSONArray add_array = new org.json.JSONArray(share.getString(
				"add_array", "[]"));
		for (int j = 0; j < add_array.length(); j++) {
			JSONObject single_obj = add_array.optJSONObject(j);
			if (result_obj.has(single_obj.getString("dev_ieee"))) {
				if (single_obj.getString("dev_ieee").equals(
						result_obj.getString(single_obj.getString("dev_ieee")))) {
					result = false;
				}
			} else {
				result = false;
			}
			single_obj.put("ieee_addr", share.getString("dev_ieee", ""));
			single_obj.put("dev_id", share.getInt("dev_id", 0));
		}
		return result;
	}

	/**
	 * A delete is confirmed only when the report holds at most one entry and that entry's
	 * ieee_addr equals the ieee saved in user_del_device. On an empty report, optJSONObject(0)
	 * returns null, and the resulting exception ends the operation in mHandler's catch.
	 */
	private boolean is_deldev_true(org.json.JSONArray detail_arry)
			throws JSONException {
		boolean result = true;
		if (detail_arry.length() > 1) {
			result = false;
		} else {
			SharedPreferences share = getSharedPreferences("user_del_device", MODE_PRIVATE);
			String result_ieee = detail_arry.optJSONObject(0).getString(
					"ieee_addr");
			if (!result_ieee.equals(share.getString("ieee", ""))) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 发送添加设备队列
	 */
	public void net_join_thrread() {
		// user_action and the busy flag must be set before net_join_process(1), because mHandler
		// routes stage replies by user_action and ignores them while server_is_busy is false.
		set_user_action(action_name[0]);
		add_process_window();
		// Cleared so the previous operation's result does not carry over; is_net_sucess sets it
		// again.
		equip_all_in = false;
		set_server_status(true);
		fsn.net_join_process(1);
	}

	/**
	 * 发送删除设备队列
	 */
	public void net_exit_thread() {
		set_user_action(action_name[1]);
		add_process_window();
		set_server_status(true);
		fsn.net_join_process(1);
	}

	/**
	 * 发送修改设备名字队列
	 */
	public void modify_equip_name() {
		// A rename shows no overlay, so net_join_finish has nothing to remove for it.
		set_user_action(action_name[2]);
		set_server_status(true);
		fsn.net_join_process(1);
	}

	/**
	 * 获取服务器的工作状态
	 */
	public boolean get_server_staus() {
		return server_is_busy;
	}

	/**
	 * 设置服务器的工作状态
	 */
	public void set_server_status(boolean bol) {
		server_is_busy = bol;
	}

	/**
	 * 设置当前用户状态添加、删除或者修改
	 */
	private void set_user_action(String string) {
		user_action = string;
	}

	/**
	 * 入网结束，移除window
	 */
	private void net_join_finish() {
		// Every error and final dialog passes through here. The overlay is removed only when it is
		// showing, and the busy flag is always cleared.
		FameDebug.ptlog("移除窗口");
		if (progress_view != null && progress_view.isShown()) {
			wm.removeView(progress_view);
		}
		set_server_status(false);
	}

	public void finish_band_inter() {
		send_message(handler[0], 10001, "");
	}

	/**
	 * A new Message is built per call; a null handler means nothing is sent.
	 */
	private void send_message(Handler handler, int what, String message) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}

	/**
	 * number must be between 0 and 24; an empty slot sends nothing.
	 */
	public void send_message(int number, int what, String message) {
		if (handler[number] != null) {
			Message msg = new Message();
			msg.what = what;
			msg.obj = message;
			handler[number].sendMessage(msg);
		}
	}

	public void set_exit_flag(boolean bol) {
		user_exit = bol;
	}

	/**
	 * Sums the lengths of the lights, appls, curtains and sensors arrays, counting a missing key
	 * as 0. For example, {"lights":[a,b],"sensors":[c]} gives 3 and {} gives 0.
	 */
	private int get_equip_totalnumber(JSONObject device_table) {
		int query_number = 0;
		org.json.JSONArray share_array = new org.json.JSONArray();
		if (device_table.has("lights")) {
			share_array = device_table.optJSONArray("lights");
		} else {
			share_array = new org.json.JSONArray();
		}
		query_number = query_number + share_array.length();

		if (device_table.has("appls")) {
			share_array = device_table.optJSONArray("appls");
		} else {
			share_array = new org.json.JSONArray();
		}
		query_number = query_number + share_array.length();

		if (device_table.has("curtains")) {
			share_array = device_table.optJSONArray("curtains");
		} else {
			share_array = new org.json.JSONArray();
		}
		query_number = query_number + share_array.length();
		
		if (device_table.has("sensors")) {
			share_array = device_table.optJSONArray("sensors");
		} else {
			share_array = new org.json.JSONArray();
		}
		query_number = query_number + share_array.length();
		
		return query_number;
	}

	/**
	 * Scans the sensors stored in user_devtable as sensors0, sensors1 and so on, up to
	 * sensors_length. It returns room name plus sensor name for the first sensor whose trimmed
	 * ieee matches. For example, rooms ["Hall","Bed"] and {"room":1,"name":"Door"} give "BedDoor",
	 * and a room index outside the array gives an empty room part. No match, or any parse error,
	 * returns the fixed default.
	 */
	private String get_alarm_name(String ieeid) {
		String alarmname = "智能门锁";
		try {
			SharedPreferences share = getSharedPreferences("user_devtable", MODE_PRIVATE);
			org.json.JSONArray roomnames = new org.json.JSONArray(share.getString("rooms", "[]"));
			for (int i = 0; i < share.getInt("sensors_length", 0); i++) {
				JSONObject device_obj = new JSONObject(share.getString("sensors"+ i, "{}"));
				String ieee = device_obj.getString("ieee").trim();
				if (ieee.equals(ieeid)) {
					alarmname = roomnames.optString(device_obj.getInt("room"))+ device_obj.getString("name");
					break;
				}
			}
		} catch (Exception e) {
			return alarmname;
		}
		return alarmname;
	}

	/**
	 * getService hands clients this very service object, so they call its methods in the same
	 * process.
	 */
	public class MyBinder extends Binder {
		public FameNetDel_Service getService() {
			return FameNetDel_Service.this;
		}
	}

	private MyBinder myBinder = new MyBinder();

	public void Display_toast(String message) {
		Toast.makeText(FameNetDel_Service.this, message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Removes the overlay like net_join_finish but leaves server_is_busy unchanged.
	 */
	public void do_nothing() {
		if (progress_view != null && progress_view.isShown()) {
			wm.removeView(progress_view);
		}
	}

	/**
	 * Posts a notification that opens MainActivity when tapped; a later notify with the same id
	 * replaces it.
	 */
	private void showNotification(String tickerText, String contentTitle,
			String contentText, int id, int iconid) { 
		Notification notification = new Notification(iconid, tickerText, System.currentTimeMillis()); 
		Intent notificationIntent = new Intent(this, MainActivity.class); 

		PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, contentText,contentItent);

		notificationManager.notify(id, notification);
	}

	/**
	 * The same PendingIntent is both the content and the delete intent, so tapping or dismissing
	 * the notification launches MainActivity1. FLAG_AUTO_CANCEL removes the notification on tap,
	 * and uri is played as its sound.
	 */
	private void setDefaults(String tickerText, String contentTitle,
			String contentText, int id, int iconid, Uri uri) {
	
		Notification notification = new Notification(iconid,
				tickerText, System.currentTimeMillis());  		
		Intent notificationIntent = new Intent(this, MainActivity1.class);
		
		  PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				  notificationIntent, 0); 
		notification.deleteIntent = contentItent;
		
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentItent); 
		notification.sound = uri; 
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(id, notification); 
	}

	/**
	 * Attaches progress_view as a 40-pixel bar across the top of the screen: a system overlay that
	 * takes no focus and lets outside touches pass. The same view is added every time, so
	 * net_join_finish or do_nothing must remove it before the next call, because WindowManager
	 * rejects a view that is already attached.
	 */
	private void add_process_window() {
		wm = (WindowManager) getApplicationContext().getSystemService(
				WINDOW_SERVICE);
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmParams.height = 40;
		wmParams.format = PixelFormat.TRANSLUCENT;
		wmParams.gravity = Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 0;
		wm.addView(progress_view, wmParams);
	}

	public void set_back_flag(boolean bol) {
		main_isback = bol;
	}

	public boolean get_back_flag() {
		return main_isback;
	}

	/**
	 * Ends the operation first, then shows a one-button alert. TYPE_SYSTEM_ALERT lets the dialog
	 * appear from a service, which has no activity window to attach to.
	 */
	private void error_dialog(String message, String positve) {
		net_join_finish();
		Dialog alertDialog = new AlertDialog.Builder(FameNetDel_Service.this)
				.setTitle(R.string.fame_remind)
				.setMessage(message)
				.setPositiveButton(positve,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
	}

	/**
	 * Ends the operation, then shows the result. Confirming and cancelling both apply dev_obj
	 * through dtd.Analyze, update the pending add list and notify the screens; cancelling also
	 * clears tempstatus.
	 */
	private void update_dev_dialog(final JSONObject dev_obj,
			final String message, final String positve) {
		net_join_finish();
		Dialog alertDialog = new AlertDialog.Builder(FameNetDel_Service.this)
				.setTitle(R.string.fame_remind)
				.setMessage(message)
				.setPositiveButton(positve,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								try {
									dtd.Analyze(dev_obj);
									SharedPreferences share = getSharedPreferences(
											"user_temp_add_device", MODE_PRIVATE);
									if (share.getBoolean("equip_all_in",true) != true) {
										SharedPreferences sharedpreference = getSharedPreferences("user_temp_add_device", MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedpreference.edit();
										// When some devices failed, add_array is cut down to the
										// entries whose dev_ieee appears in fault_array, so only
										// failed devices stay pending. For example, pending A, B
										// and C with fault [B] leave [B].
										org.json.JSONArray fault_array = new org.json.JSONArray(share.getString("fault_array", "[]"));
										org.json.JSONArray tem_add_array = new org.json.JSONArray(sharedpreference.getString("add_array", "[]"));
										org.json.JSONArray tem_array=new org.json.JSONArray();
										for (int i = 0; i < fault_array.length(); i++) {
											for (int j = 0; j < tem_add_array.length(); j++) {
												if(tem_add_array.optJSONObject(j).getString("dev_ieee").equals(fault_array.optString(i)))
												{
													tem_array.put(tem_add_array.optJSONObject(j));
												}
											}
										}
										editor.putString("add_array",tem_array.toString());
										editor.commit();
									} else {
										// When every device joined, the whole user_temp_add_device
										// file is cleared, including the fault lists and the
										// cannot_add_ entries.
										FameDebug.ptlog("清除临时缓存");
										SharedPreferences sharedpreference = getSharedPreferences(
												"user_temp_add_device", MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedpreference.edit();
										editor.clear();
										editor.commit();
									}
								} catch (JSONException e) {
								}
								// Screens are notified even if parsing above failed, because the
								// catch only skips the preference update.
								deal_user_inter(action_name[2]);
							}
						}).create();
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                   
				// Clearing tempstatus drops the alarm history, the stored myalarmid and the
				// openalarm setting, which then reads as its default, true.
				SharedPreferences.Editor editor2 = getSharedPreferences("tempstatus", MODE_PRIVATE).edit();
				editor2.clear();
				editor2.commit();

				try {
					dtd.Analyze(dev_obj);
					SharedPreferences share = getSharedPreferences("user_temp_add_device", MODE_PRIVATE);
					if (share.getBoolean("equip_all_in", true) != true) {
						SharedPreferences sharedpreference = getSharedPreferences("user_temp_add_device", MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedpreference.edit();
						// As on confirm, the narrowing keeps the entries listed in fault_array.
						org.json.JSONArray fault_array = new org.json.JSONArray(share.getString("fault_array", "[]"));
						org.json.JSONArray tem_add_array = new org.json.JSONArray(sharedpreference.getString("add_array", "[]"));
						org.json.JSONArray tem_array=new org.json.JSONArray();
						for (int i = 0; i < fault_array.length(); i++) {
							for (int j = 0; j < tem_add_array.length(); j++) {
								if(tem_add_array.optJSONObject(j).getString("dev_ieee").equals(fault_array.optString(i)))
								{
									tem_array.put(tem_add_array.optJSONObject(j));
								}
							}
						}
						editor.putString("add_array",tem_array.toString());
						editor.commit();
					} else {
						FameDebug.ptlog("清除临时缓存");
						SharedPreferences sharedpreference = getSharedPreferences( "user_temp_add_device", MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedpreference.edit();
						editor.clear();
						editor.commit();

					}
				} catch (JSONException e) {
				}
				deal_user_inter(action_name[2]);
			}
		});
	}

	private void deal_user_inter(String type) {
		// The top activity is read only to log its class name.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
		ComponentName cn = rti.get(0).topActivity;
		FameDebug.ptlog(cn.getClassName());
		// The pending list (slot 3) reloads add_array, which the dialog has just cleared or narrowed.
		send_message(handler[3], 101, "");
		// The rename set sends 55 to slots 7 and 16 as well as to every slot in the other set.
		if (type.equals(action_name[2])) {
			send_message(handler[7], 55, "");
			send_message(handler[4], 55, "");
			send_message(handler[5], 55, "");
			send_message(handler[6], 55, "");
			send_message(handler[8], 55, "");
			send_message(handler[9], 55, "");
			send_message(handler[10], 55, "");
			send_message(handler[11], 55, "");
			send_message(handler[15], 55, "");
			send_message(handler[16], 55, "");
			send_message(handler[17], 55, "");
			send_message(handler[19], 55, "");
		} else {
			send_message(handler[4], 55, "");
			send_message(handler[5], 55, "");
			send_message(handler[6], 55, "");
			send_message(handler[8], 55, "");
			send_message(handler[9], 55, "");
			send_message(handler[10], 55, "");
			send_message(handler[11], 55, "");
			send_message(handler[15], 55, "");
			send_message(handler[17], 55, "");
			send_message(handler[19], 55, "");
		}
	}

	public void check_update() {
		// Starts the version check through CheckUpdate without a login.
		CheckUpdate cu = new CheckUpdate(FameNetDel_Service.this);
		cu.get_newversion_thread_withoutlogin();
	}

}
