/*
 * First step of password recovery. button1 asks the server for a verification code without passing
 * any input, and button2 submits the code typed in edittext1. A UserGetjson bound to mHandler does
 * the network work. Reply 102 opens User_Setting_Setting_Pass and passes this helper's cookie
 * value as the "cookvalue" extra, since the next screen builds its own helper. Other codes dismiss
 * the progress dialog and toast msg.obj. Cancelling the dialog or destroying the activity raises
 * the interrupt flag and releases the helper.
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

public class User_Setting_GetPass_GetVer extends Activity implements
		View.OnClickListener {
	private UserGetjson usergetjson;
	private EditText edittext1;
	private ProgressDialog progressDialog;
	/**
	 * On 102 this activity is not finished, so it stays beneath the new-password screen.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);

				break;
			case 102:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				Intent intent = new Intent(
						User_Setting_GetPass_GetVer.this,
						User_Setting_Setting_Pass.class);
				// The next screen has a separate UserGetjson, so the session value must travel in
				// the intent, or its request would lack it.
				intent.putExtra("cookvalue", usergetjson.get_cookvalue());
				startActivity(intent);
				break;
			case 1001:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				break;
			case 1002:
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
		this.setContentView(R.layout.get_pass_gcode);
		usergetjson = new UserGetjson(this, mHandler);
		edittext1 = (EditText) this
				.findViewById(R.id.edittext1);

		Button button1 = (Button) this.findViewById(R.id.button1);
		button1.setOnClickListener(this);
		Button button2 = (Button) this.findViewById(R.id.button2);
		button2.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:// 获取验证码按钮
			// The progress dialog is cancelable through cancelListener. The interrupt flag is
			// reset for each new request.
			progressDialog = ProgressDialog.show(User_Setting_GetPass_GetVer.this,
					"发送获取验证码短信...", "请稍后...", true, true, cancelListener);
			usergetjson.set_user_interrupt(false);
			// Takes no argument, unlike the binding screen's call.
			usergetjson.get_ver_code();

			break;
		case R.id.button2:
			progressDialog = ProgressDialog.show(User_Setting_GetPass_GetVer.this,
					"正在验证绑定手机", "请稍后...", true, true, cancelListener);
			usergetjson.set_user_interrupt(false);
			// The code is trimmed, and an empty field is sent without a local check.
			usergetjson.go_ver_code(edittext1.getText()
					.toString().trim());
			break;

		default:
			break;

		}

	}

	/**
	 * Releases the helper and nulls it, so later callbacks must not use usergetjson.
	 */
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
