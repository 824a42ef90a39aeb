/*
 * Collects a device's IEEE address and verify code, either typed in or filled from the QR/barcode
 * scanner, and submits them with the stored user name and password through UserGetjson. The two
 * fields are prefilled from the "usermessage" preferences. Pressing Next saves both values to
 * "user_regist_data", checks that neither is empty, and posts them as JSON. When mHandler gets
 * message 100, it writes the values back to "usermessage" and closes the screen. onDestroy
 * interrupts and releases the UserGetjson helper.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.UserGetjson;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_Band extends Activity implements View.OnClickListener {
	// 扫描二维码请求码
	private static final int SCANNING_REQUEST_CODE = 2;
	// 显示扫描到的内容
	private EditText login_band_edittext1;
	private EditText login_band_edittext2;

	/**
	 * Built in onCreate with mHandler, used for the verify request, and set to null in onDestroy,
	 * so it must not be touched after the activity is destroyed.
	 */
	private UserGetjson usergetjson;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only what 100 is acted on. The fields are read again at this moment, so whatever
			// they hold now (not necessarily what was sent) is trimmed and saved to "usermessage"
			// for the next prefill, then the activity finishes.
			case 100:
				SharedPreferences sharedpreference = getSharedPreferences("usermessage", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreference.edit();
				editor.putString("user_ieee", login_band_edittext1.getText().toString().trim());
				editor.putString("user_ver", login_band_edittext2.getText().toString().trim());
				editor.commit();
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_band_device);

		usergetjson = new UserGetjson(this, mHandler);

		// 扫码的点击事件
		Button button = (Button) this.findViewById(R.id.login_band_scanbutton);
		button.setOnClickListener(this);

		// 下一步的点击事件
		Button button1 = (Button) this.findViewById(R.id.login_band_button1);
		button1.setOnClickListener(this);

		// EditText
		login_band_edittext1 = (EditText) this.findViewById(R.id.login_band_edittext1);
		login_band_edittext2 = (EditText) this.findViewById(R.id.login_band_edittext2);

		// Missing keys give empty strings, so a first visit shows blank fields.
		SharedPreferences shar = getSharedPreferences("usermessage", MODE_PRIVATE);

		login_band_edittext1.setText(shar.getString("user_ieee", ""));
		login_band_edittext2.setText(shar.getString("user_ver", ""));

	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.login_band_scanbutton:
			// 打开扫描界面扫描条形码或二维码
			Intent openCameraIntent = new Intent();
			openCameraIntent.setClass(Login_Band.this, CaptureActivity.class);
			openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(openCameraIntent, SCANNING_REQUEST_CODE);
			break;

		case R.id.login_band_button1:
			// 判断在输入框是否输入内容
			String ver_ieee = login_band_edittext1.getText().toString().trim();
			String ver_ver = login_band_edittext2.getText().toString().trim();

			// Saved to "user_regist_data" before validation, so empty or whitespace-only values
			// are stored too.
			SharedPreferences sharedpreference = getSharedPreferences("user_regist_data", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedpreference.edit();
			editor.putString("user_ieee", ver_ieee);
			editor.putString("user_ver", ver_ver);
			editor.commit();

			// Because of trim(), whitespace-only input counts as empty. IEEE is checked first, so
			// with both fields empty only the IEEE toast appears.
			if (ver_ieee != null && !ver_ieee.equals("")) {
				if (ver_ver != null && !ver_ver.equals("")) {
					// 网络请求验证
					JSONObject post_obj = new JSONObject();
					try {
						// The credentials come from "usermessage" keys user_able_name and
						// user_able_pass, and are sent as empty strings when absent.
						SharedPreferences umessage = getSharedPreferences("usermessage", MODE_PRIVATE);
						post_obj.put("IEEE", login_band_edittext1.getText().toString().trim());
						post_obj.put("VERIFY", login_band_edittext2.getText().toString().trim());
						post_obj.put("user_name", umessage.getString("user_able_name", ""));
						post_obj.put("user_pwd", umessage.getString("user_able_pass", ""));
					} catch (JSONException e) {
					}
					// Clears the interrupt flag before every request, because onDestroy sets it.
					usergetjson.set_user_interrupt(false);
					usergetjson.ver_band_dev(post_obj.toString());

				} else
					Display_toast("设备VERIFY不能为空");
			} else
				Display_toast("设备IEEE地址不能为空");

			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The match is on resultCode equal to 2. Any other result, including RESULT_CANCELED (0),
		// leaves both fields unchanged.
		switch (resultCode) {
		case SCANNING_REQUEST_CODE:
			// The scanner's IEEE and VERIFY extras overwrite the fields; TYPE is only logged.
			login_band_edittext1.setText(data.getExtras().getString("IEEE"));
			login_band_edittext2.setText(data.getExtras().getString("VERIFY"));

			FameDebug.ptlog(data.getExtras().getString("TYPE"));
			data.getExtras().getString("TYPE");
			break;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		FameDebug.ptlog("Lgoin_band is destroy>>>");

		// Marks the helper interrupted, releases it and drops the reference, so nothing from a
		// pending request is held once the activity is gone.
		usergetjson.set_user_interrupt(true);
		usergetjson.release_resource();
		usergetjson = null;


	}

	private void Display_toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

}
