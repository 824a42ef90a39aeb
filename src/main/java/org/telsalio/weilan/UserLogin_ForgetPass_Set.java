/*
 * Lets the user set a new password after recovery, with UserGetjson created around mHandler and
 * the "cookvalue" extra. The button checks that both fields are non-empty and equal, opens a
 * cancellable progress dialog, clears the interrupt and calls set_new_password. Replies 101, 1001
 * and 102 each dismiss the dialog and toast msg.obj; 101 also sends 14/50 to Band_Service and 102
 * closes the screen. Cancelling or destroying interrupts the request and releases resources.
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

public class UserLogin_ForgetPass_Set extends Activity implements
		View.OnClickListener {
	private EditText edittext1, edittext2;
	private UserGetjson usergetjson;
	private ProgressDialog progressDialog;
	//返回值数组
	private String[] toast_str = {"密码不能为空","两次输入用户密码不一致","您必须先遵守示例用户协议"};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 101:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				// Sends 14, 50 and an empty string through Band_Service.mservice.send_message.
				Band_Service.mservice.send_message(14, 50, "");
				break;
			case 1001:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				break;
			case 102:
				progressDialog.dismiss();
				Display_toast((String) msg.obj);
				UserLogin_ForgetPass_Set.this.finish();
				break;
			}

			super.handleMessage(msg);
		}
	};

	// 取消监听类
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		public void onCancel(DialogInterface dialog) {
			usergetjson.set_user_interrupt(true);
			usergetjson.release_resource();
			Display_toast("用户取消");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_new_pass);
		usergetjson = new UserGetjson(this, mHandler);
		usergetjson.set_cookvalue(getIntent().getStringExtra("cookvalue"));
		edittext1 = (EditText) findViewById(R.id.edittext1);
		edittext2 = (EditText) findViewById(R.id.edittext2);
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			String et1 = edittext1.getText().toString().trim();
			String et2 = edittext2.getText().toString().trim();
			if (et1 == null || et1.equals("")) {
				Display_toast(toast_str[0]);
				break;
			}
			if (et2 == null || et2.equals("")) {
				Display_toast(toast_str[0]);
				break;
			}
			if (et1.equals(et2) == false) {
				Display_toast(toast_str[1]);
				break;
			}
			// Indeterminate and cancellable; cancelling runs cancelListener, which interrupts and
			// releases usergetjson.
			progressDialog = ProgressDialog.show(
					UserLogin_ForgetPass_Set.this, "修改密码中...", "请稍后...",
					true, true, cancelListener);
			// Needed because an earlier cancel leaves the interrupt flag set.
			usergetjson.set_user_interrupt(false);
			usergetjson.set_new_password(et1,et2);
			break;
		default:
			break;
		}
	}

	// 销毁时中断请求并释放资源
	@Override
	public void onDestroy() {
		super.onDestroy();
		FameDebug.ptlog("UserLogin_ForgetPass_Set  is destroy>>>");
		// Interrupts and releases like cancelListener, then drops the reference.
		usergetjson.set_user_interrupt(true);
		usergetjson.release_resource();
		usergetjson = null;
	}

	/**
	 * 显示一个Toast消息
	 * 
	 * @param str
	 */
	private void Display_toast(String str) {
		Toast.makeText(UserLogin_ForgetPass_Set.this, str, Toast.LENGTH_SHORT)
				.show();
	}
}
