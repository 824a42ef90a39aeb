/*
 * Phone-binding screen. One button asks the server to send an SMS verification code to the number
 * in the first field, and the other submits that number with the code typed in the second field.
 * Each request opens a cancelable progress dialog, clears the UserGetjson interrupt flag and
 * starts the call. Replies come back to mHandler, which dismisses the dialog and toasts msg.obj.
 * Reply 102 also closes the screen. Cancelling the dialog or destroying the activity raises the
 * flag and releases the helper.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.UserGetjson;

public class User_Setting_Bindphone extends Activity implements View.OnClickListener {
	private UserGetjson usergetjson;
	private EditText regist_phone_edittext1, regist_phone_edittext2;
	private ProgressDialog progressDialog;
	/**
	 * Codes 101, 1001 and 1002 only toast, while 102 toasts and finishes the activity. msg.obj
	 * must be a String, or the cast throws.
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
				finish();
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

	/**
	 * Runs when the user backs out of the progress dialog. It stops the pending request and tells
	 * the user.
	 */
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
		this.setContentView(R.layout.bind_phone);
		usergetjson = new UserGetjson(this, mHandler);
		regist_phone_edittext1 = (EditText) this
				.findViewById(R.id.regist_phone_edittext1);
		regist_phone_edittext2 = (EditText) this
				.findViewById(R.id.regist_phone_edittext2);

		Button button1 = (Button) this.findViewById(R.id.regist_phone_verbutton);
		button1.setOnClickListener(this);
		Button button2 = (Button) this.findViewById(R.id.regist_phone_button1);
		button2.setOnClickListener(this);


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regist_phone_verbutton:
			// The dialog is indeterminate and cancelable, and cancelling it runs cancelListener.
			// The flag is cleared next so that one left raised by an earlier cancel does not
			// affect this request.
			progressDialog = ProgressDialog.show(User_Setting_Bindphone.this,
					"发送获取验证码短信...", "请稍后...", true, true, cancelListener);
			usergetjson.set_user_interrupt(false);
			// The number is trimmed but not checked here, so an empty string is passed on as is.
			usergetjson.get_ver_code(regist_phone_edittext1.getText()
							.toString().trim());
			break;
		case R.id.regist_phone_button1:
			progressDialog = ProgressDialog.show(User_Setting_Bindphone.this,
					"正在验证绑定手机", "请稍后...", true, true, cancelListener);
			usergetjson.set_user_interrupt(false);
			// Sends the number and the code, both trimmed. Nothing here checks that a code was
			// requested first.
			usergetjson.go_ver_code(regist_phone_edittext1.getText()
					.toString().trim(), regist_phone_edittext2.getText()
					.toString().trim());
			break;
		default:
			break;

		}

	}

	/**
	 * Interrupts and releases the helper, then nulls it. Callbacks arriving after this must not
	 * use usergetjson.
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
