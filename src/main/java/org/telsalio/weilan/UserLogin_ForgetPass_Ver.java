/*
 * Drives the password-recovery check: one button asks usergetjson to request a verification code
 * for the phone number in the first field, and the other submits that number with the code from
 * the second field. Each click shows a cancelable progress dialog and clears the interrupt flag
 * before the request. Replies arrive in mHandler, which dismisses the dialog and toasts the String
 * in the message. Reply 102 also opens UserLogin_ForgetPass_Set. Canceling the dialog, or
 * destroying the activity, sets the interrupt flag and releases usergetjson's resources.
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

public class UserLogin_ForgetPass_Ver extends Activity implements View.OnClickListener {

	private EditText edittext1, edittext2;

	private ProgressDialog progressDialog = null;

	/**
	 * The same handler goes to usergetjson and to Band_Service under 14. Cases 101, 102, 1001 and
	 * 1002 dismiss progressDialog, so they rely on a click having created it first.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 50 closes the screen without touching the dialog or showing a toast.
			case 50: {
				finish();
			}
				break;
			case 101:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				break;
			case 102: {
				// 验证通过，进入设置新密码界面
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				Intent intent = new Intent(UserLogin_ForgetPass_Ver.this, UserLogin_ForgetPass_Set.class);
				// The cookie is read when the 102 reply is handled, so the next screen gets
				// whatever value usergetjson holds after verification.
				intent.putExtra("cookvalue", usergetjson.get_cookvalue());
				startActivity(intent);
			}
				break;
			case 1001:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				break;
			case 1002:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private UserGetjson usergetjson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pass_ver);
		// It is built with mHandler, so its replies can be posted to handleMessage.
		usergetjson = new UserGetjson(this, mHandler);
		Band_Service.mservice.inti_handler(mHandler, 14);
		edittext1 = (EditText) findViewById(R.id.edittext1);
		edittext2 = (EditText) findViewById(R.id.edittext2);
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(this);
		Button button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(this);
	}

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// These steps match those in onDestroy. The flag stays true until the next click
			// resets it.
			usergetjson.set_user_interrupt(true);
			usergetjson.release_resource();
			Display_toast("用户取消");
			return;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			// 获取验证码
			progressDialog = ProgressDialog.show(UserLogin_ForgetPass_Ver.this, "发送获取验证码短信...", "请稍后...", true, true,
					cancelListener);
			// Cleared here because an earlier cancel may have left it true.
			usergetjson.set_user_interrupt(false);
			usergetjson.login_get_ver_code(edittext1.getText().toString().trim());
			break;
		case R.id.button2:
			// 校验手机号与验证码
			progressDialog = ProgressDialog.show(UserLogin_ForgetPass_Ver.this, "正在验证绑定手机", "请稍后...", true, true,
					cancelListener);
			usergetjson.set_user_interrupt(false);
			usergetjson.login_go_ver_code(edittext1.getText().toString().trim(),
					edittext2.getText().toString().trim());
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FameDebug.ptlog("UserLogin_ForgetPass_Ver  is destroy>>>");
		usergetjson.set_user_interrupt(true);
		usergetjson.release_resource();
		usergetjson = null;
		// Passing null with the same 14 stops Band_Service from holding the handler of a destroyed
		// activity.
		Band_Service.mservice.inti_handler(null, 14);
	}

	private void Display_toast(String replace_str) {
		Toast.makeText(UserLogin_ForgetPass_Ver.this, replace_str, Toast.LENGTH_SHORT).show();
	}
}
