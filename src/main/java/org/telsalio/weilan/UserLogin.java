/*
 * Login screen. onCreate prefills the fields from "userlogin_message" and creates
 * FameNewUserTool_UserLogin with mHandler, which receives the results. The enter button sets
 * Config.login and sends a cmd 10 JSON login through that tool; what 100 saves the credentials and
 * opens MainActivity1, what 101 opens Login_Band. Other buttons open registration or password
 * recovery. onDestroy stores the current input under other keys and interrupts any login in
 * progress.
 */
package org.telsalio.weilan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.FameNewUserTool_UserLogin;
import org.telsalio.regist.RegistDevice;
import org.telsalio.service.MyBaseActivity;
import org.telsalio.util.Config;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆类
 */
public class UserLogin extends MyBaseActivity{
	//注册按钮
	private Button tv_regist;
	SharedPreferences sharedpreference;
	private EditText user_name, user_pass;
	private WifiInfo wifiInfo;
	private WifiManager my_wifiManager;
	private DhcpInfo dhcpInfo;
	private FameNewUserTool_UserLogin fmtools;
	private Dialog alertDialog;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i("ceshi", "what" + msg.what);
			switch (msg.what) {

			case 0:
				FameDebug.ptlog("0");
				// Shows a toast with an empty string.
				UserLogin.this.DisplayToast("");
				break;
			// 登陆成功后
			case 100:
				// Only this success path writes the credentials that onCreate later prefills.
				UserLogin.this.loading_user_maininterface();
				break;
			// 跳转到Login_Band
			case 101:
				Intent intent = new Intent(UserLogin.this, Login_Band.class);
				startActivity(intent);
			break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		fmtools = new FameNewUserTool_UserLogin(this, mHandler);
		user_name = (EditText) findViewById(R.id.userlogin_user_name);
		user_pass = (EditText) findViewById(R.id.userlogin_user_pass);
		tv_regist = (Button) findViewById(R.id.regist_tv);
		
		//获取上次登陆用户信息
		SharedPreferences share = this.getSharedPreferences("userlogin_message", MODE_PRIVATE);
		user_name.setText(share.getString("user_name", ""));
		user_pass.setText(share.getString("user_pass", ""));

	    my_wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		dhcpInfo = my_wifiManager.getDhcpInfo();
		wifiInfo = my_wifiManager.getConnectionInfo();
	}

	/**
	 * Dispatches on the clicked view's id.
	 */
	public void UserLoginClick(View v) throws JSONException {
		switch (v.getId()) {


		// 点击登陆按钮
		case R.id.userlogin_button_enter:
			Config.login = 1;
			try {
				post_logindata();
			} catch (JSONException e) {
			}
			break;
		// 注册
		case R.id.regist_tv:
			FameDebug.ptlog("regist");
			 Intent intent = new Intent(UserLogin.this,RegistDevice.class);
			 startActivity(intent);
			break;
		// 忘记密码
		case R.id.userlogin_forget_text:
			FameDebug.ptlog("clickforget");
			Intent forint = new Intent(UserLogin.this, UserLogin_ForgetPass_Ver.class);
			startActivity(forint);
			break;
		}
	}

	/**
	 * post 用户登陆验证数据
	 * 
	 * @throws JSONException
	 * 
	 */
	private void post_logindata() throws JSONException {
		
		// Example payload: {"cmd":10,"user_name":"u1","user_pwd":"p1","client_type":"Android"},
		// both fields trimmed.
		JSONObject login_json = new JSONObject();

		login_json.put("cmd", 10);
		login_json.put("user_name", user_name.getText().toString().trim());
		login_json.put("user_pwd", user_pass.getText().toString().trim());
		login_json.put("client_type","Android");

		fmtools.user_login(login_json.toString());
	}

	/**
	 * int类型转换成ip字符串
	 */
	private String intToIp(int i) {
		// Reads the low byte first: 0x0101A8C0 gives 192.168.1.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + ((i >> 24) & 0xFF);
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or "" when there
	 * is none or the lookup throws.
	 */
	public static String getPsdnIp() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}

	// 登陆成功到跳转
	private void loading_user_maininterface() {

		sharedpreference = getSharedPreferences("userlogin_message", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreference.edit();
		editor.putString("user_name", user_name.getText().toString().trim());
		editor.putString("user_pass", user_pass.getText().toString().trim());
		editor.commit();
		Intent intent = new Intent(UserLogin.this, MainActivity1.class);
		startActivity(intent);
		// Finishing removes the login screen from the back stack once the main screen starts.
		finish();
	}
	
	/**
	 * 显示一个Toast消息
	 * 
	 * @param str
	 */
	private void DisplayToast(String str) {
		Toast.makeText(UserLogin.this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 保存当前输入
		SharedPreferences sharedpreference = getSharedPreferences("usermessage", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreference.edit();
		editor.putString("user_tem_name",
				user_name.getText().toString().trim());
		editor.putString("user_tem_pass",
				user_pass.getText().toString().trim());
		editor.commit();
		
		//中断登陆
		fmtools.set_user_interrupt(true);
		fmtools = null;
	}
}
