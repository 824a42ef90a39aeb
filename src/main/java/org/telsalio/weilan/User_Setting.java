/*
 * Settings hub screen: three buttons open the change-password, password-recovery and phone-binding
 * screens, and a fourth asks for confirmation, then wipes five SharedPreferences files and
 * restarts the app from its launch activity. A User_NetAction_Tool built in onCreate is bound to
 * mHandler, so its replies arrive there as Messages. Reply 101 carries a JSON string whose
 * table_version is compared with the one stored locally, and reply 1001 carries text for a toast.
 * The tool is interrupted and released on dialog cancel and in onDestroy, where the reference is
 * also dropped.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.User_NetAction_Tool;
import org.json.JSONException;
import org.json.JSONObject;

public class User_Setting extends Activity implements View.OnClickListener {
	/**
	 * Network helper created in onCreate with mHandler. It is set to null in onDestroy, so it must
	 * not be used after that.
	 */
	private User_NetAction_Tool usertool;
	private ProgressDialog progressDialog;
	/**
	 * Dispatches replies by msg.what. Codes other than 101 and 1001 reach only
	 * super.handleMessage.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				progressDialog.dismiss();
				// 获取json ver<<<<<<<
				try {
					// msg.obj must be a JSON string with an int "table_version". Bad JSON or a
					// missing key throws JSONException, which is caught below.
					JSONObject temp_jsono = new JSONObject((String) msg.obj);
					SharedPreferences sp_check_tableversion = getSharedPreferences(
							"user_devtable", MODE_PRIVATE);
					// A version never stored locally reads as 0. For example, stored 3 and reply 3
					// show the "up to date" dialog with an OK label, while stored 3 and reply 4
					// show the "please update" dialog whose button restarts the app.
					if (sp_check_tableversion.getInt("table_version", 0) == temp_jsono
							.getInt("table_version")) {
						error_dialog("当前用户数据已为最新", "确定");
					} else {
						error_dialog("检测到用户数据有变化，请更新", "更新");
					}

				} catch (JSONException e) {
					// On a parse failure no dialog is shown. The progress dialog was already
					// dismissed above.
					break;
				}

				// 获取json ver>>>>>>>>>>>>

				break;
			case 1001:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Raises the tool's interrupt flag before releasing its resources, then toasts that the user
	 * cancelled.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			usertool.set_user_interrupt(true);
			// 释放资源<<<<<<<<
			usertool.release_resource();
			// 释放资源>>>>>>>>>>
			Display_toast("用户取消");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_setting);
		usertool = new User_NetAction_Tool(this, mHandler);
		
		Button button1 = (Button) this.findViewById(R.id.button1);
		button1.setOnClickListener(this);
		Button button2 = (Button) this.findViewById(R.id.button2);
		button2.setOnClickListener(this);
		Button button3 = (Button) this.findViewById(R.id.button3);
		button3.setOnClickListener(this);
		
		Button button7 = (Button) this.findViewById(R.id.button7);
		button7.setOnClickListener(this);
		
	}

	private void Display_toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.button1:
			intent = new Intent(User_Setting.this,
					Mobify_User_Pass.class);
			this.startActivity(intent);
			break;
		case R.id.button2:
			intent = new Intent(User_Setting.this,
					User_Setting_GetPass_GetVer.class);
			this.startActivity(intent);
			break;
		case R.id.button3:
			intent = new Intent(User_Setting.this,
					User_Setting_Bindphone.class);
			this.startActivity(intent);
			break;
		// Logout button. On confirmation, cleardata runs before the restart, so the launch
		// activity starts against emptied preferences.
		case R.id.button7:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("是否退出")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 清除缓存<<<<<<<<<
									cleardata();
									// 清除缓存>>>>>>>>>
									Intent i = getBaseContext()
											.getPackageManager()
											.getLaunchIntentForPackage(
													getBaseContext()
															.getPackageName());
									// With CLEAR_TOP, if the launch activity is already in the
									// task, the activities above it, this one included, are
									// removed and it comes to the front.
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			builder.create().show();
			break;
	
		}

	}
	/**
	 * Empties five preference files one after another. commit writes synchronously, so all of them
	 * are cleared before the caller starts the relaunch intent.
	 */
	private void cleardata(){
		SharedPreferences softmessage = getSharedPreferences("softmessage",MODE_PRIVATE);
		SharedPreferences.Editor editor = softmessage.edit();
		editor.clear();
		editor.commit();
		
		SharedPreferences usermessage = getSharedPreferences("usermessage",MODE_PRIVATE);
		editor = usermessage.edit();
		editor.clear();
		editor.commit();
		
		SharedPreferences user_devtable = getSharedPreferences("user_devtable",MODE_PRIVATE);
		editor = user_devtable.edit();
		editor.clear();
		editor.commit();
		
		SharedPreferences user_temp_add_device = getSharedPreferences("user_temp_add_device",MODE_PRIVATE);
		editor = user_temp_add_device.edit();
		editor.clear();
		editor.commit();
		SharedPreferences user_del_device = getSharedPreferences("user_del_device",MODE_PRIVATE);
		editor = user_del_device.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The button label doubles as the action selector: only the exact label "更新" restarts the app
	 * on click, and any other label just dismisses the dialog.
	 */
	private void error_dialog(String s,final String button_name) {
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.fame_remind)
				.setMessage(s)
				.setPositiveButton(button_name, 
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog,
		                            int which) {
		                    	dialog.dismiss();
		                    	
		                    	if (button_name.equals("更新")){
									// 重新启动应用以更新数据
									Intent i = getBaseContext()
											.getPackageManager()
											.getLaunchIntentForPackage(
													getBaseContext()
															.getPackageName());
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
	                    	}
		                    }
		                 }
					).create();
		alertDialog.show();
		// Attached after show. The empty body means that cancelling by the back key only closes
		// the dialog.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
	}
	/**
	 * Raises the interrupt flag, releases the tool, then nulls it, so later handler or cancel
	 * callbacks that touch usertool would fail.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		FameDebug.ptlog("Mobify_User_Pass is destroy>>>");
		usertool.set_user_interrupt(true);
		// 释放资源<<<<<<<<
		usertool.release_resource();
		// 释放资源>>>>>>>>>>
		usertool = null;
	}

}
