/*
 * Last step of password recovery. onCreate copies the "cookvalue" extra into a fresh UserGetjson,
 * and the button validates the two password fields before sending the new password. mHandler
 * handles the replies. On 101 it stores the password under two keys in "usermessage" and restarts
 * the app from its launch activity. On 102 it toasts and closes, and on 1001 it only toasts.
 * Cancelling the progress dialog or destroying the activity raises the helper's interrupt flag and
 * releases it.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.UserGetjson;

public class User_Setting_Setting_Pass extends Activity implements
		View.OnClickListener {
	private UserGetjson usergetjson;
	private EditText edittext1, edittext2;
	private ProgressDialog progressDialog;
	/**
	 * Index 0 is shown for an empty field and index 1 for a mismatch.
	 */
	private String toast_str[] = { "密码不能为空", "两次输入用户密码不一致", "您必须先遵守示例用户协议" };
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				// Saves the first field's trimmed text as read at reply time, under both keys.
				// commit is synchronous, so the values are written before the relaunch below.
				getSharedPreferences("usermessage", MODE_PRIVATE).edit().putString("user_able_pass", edittext1.getText().toString().trim()).putString("user_tem_pass", edittext1.getText().toString().trim()).commit();
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				// CLEAR_TOP removes the activities above the launch activity, if it is already in
				// the task, so the user lands back on it.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
				
				break;
			case 102:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				finish();
				break;
			case 1001:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			usergetjson.set_user_interrupt(true);
			// 释放资源<<<<<<<<
			usergetjson.release_resource();
			// 释放资源>>>>>>>>>>
			Display_toast("用户取消");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.set_new_pass);
		usergetjson = new UserGetjson(this, mHandler);
		// getStringExtra yields null when the extra is absent, and that null is handed on
		// unchanged.
		usergetjson.set_cookvalue(getIntent().getStringExtra("cookvalue"));
		edittext1 = (EditText) this.findViewById(R.id.edittext1);
		edittext2 = (EditText) this.findViewById(R.id.edittext2);

		Button button1 = (Button) this.findViewById(R.id.button);
		button1.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			// Both values are trimmed first. For example, "abc " and "abc" compare equal and are
			// sent, while an all-space entry becomes "" and gets the empty-field toast.
			String pass1 = edittext1.getText().toString().trim();
			String pass2 = edittext2.getText().toString().trim();
			if (pass1 == null || pass1.equals("")) {
				// 判定输入密码为空
				Display_toast(toast_str[0]);
				break;
			}
			if (pass2 == null || pass2.equals("")) {
				// 判定输入密码为空
				Display_toast(toast_str[0]);
				break;
			}
			// Reached only when both fields are non-empty. A mismatch such as "abc" against "abd"
			// shows toast_str[1] and sends nothing.
			if (!pass1.equals(pass2)) {
				// 两次输入密码不一致
				Display_toast(toast_str[1]);
				break;
			} else {
				progressDialog = ProgressDialog.show(
						User_Setting_Setting_Pass.this, "修改密码中...", "请稍后...",
						true, true, cancelListener);
				usergetjson.set_user_interrupt(false);
				// Both entries are sent, and they are equal at this point.
				usergetjson.set_new_password(pass1, pass2);
				break;
			}
		// Every path of the case above ends in break, so control never falls through to here.
		default:
			break;

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FameDebug.ptlog("User_Setting_Bindphone  is destroy>>>");
		usergetjson.set_user_interrupt(true);
		// 释放资源<<<<<<<<
		usergetjson.release_resource();
		// 释放资源>>>>>>>>>>
		usergetjson = null;
	}

	private void Display_toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
