/*
 * Activity for the account step: collects a user name, a password typed twice and an agreement
 * checkbox, validates them, and sends name and password through UserGetjson.regist_user. Name and
 * password are saved to user_regist_data on each submit and restored in onCreate, with the saved
 * password filling both password fields. The handler is registered with Band_Service.mservice
 * through inti_registuser_handler; message 100 shows a success toast and calls
 * finsih_regist_device on the service, and 10001 closes the screen.
 */
package org.telsalio.regist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.UserGetjson;
import org.telsalio.weilan.Band_Service;
import org.telsalio.weilan.Main_Manual;
import org.telsalio.weilan.R;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistUser extends Activity implements View.OnClickListener{
	private EditText regist_user_edittext1;//用户名输入
	private EditText regist_user_edittext2;//登录密码
	private EditText regist_user_edittext3;//密码确认输入
	private UserGetjson usergetjson;
	private CheckBox regist_check;//用户注册协议勾选框
	/**
	 * Indexed 0 to 2 in the order onClick checks: empty input, mismatch, unticked agreement.
	 */
	private String[] toast_str={"用户名或者密码不能为空",//supported error message
			"两次输入用户密码不一致",
			"您必须先遵守示例用户协议"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView; it needs only mHandler, which is set by its field
		// initializer.
		usergetjson=new UserGetjson(this,mHandler);
		setContentView(R.layout.regist_user_information);
		Button button2=(Button) findViewById(R.id.regist_user_button1);
		button2.setOnClickListener(this);
		
		regist_user_edittext1=(EditText) findViewById(R.id.regist_user_edittext1);
		regist_user_edittext2=(EditText) findViewById(R.id.regist_user_edittext2);
		regist_user_edittext3=(EditText) findViewById(R.id.regist_user_edittext3);
		regist_check=(CheckBox) findViewById(R.id.regist_check);
		TextView link_text=(TextView)findViewById(R.id.link_text);
		link_text.setOnClickListener(this);
		//从保存里获取当前的用户注册暂存数据存放到当前的控件
		SharedPreferences shar=this.getSharedPreferences("user_regist_data", Context.MODE_PRIVATE);
		regist_user_edittext1.setText(shar.getString("user_name", ""));
		regist_user_edittext2.setText(shar.getString("user_pwd", ""));
		// Both password fields come from the same saved user_pwd, so restored values always match
		// each other.
		regist_user_edittext3.setText(shar.getString("user_pwd", ""));
	
		//通知服务那些后台线程的输出获取权利交由 mHanlder运行在此Activity的主UI线程中
		Band_Service.mservice.inti_registuser_handler(mHandler);//redirect here
		
		
	}
	/**
	 * Handles the register button and the agreement link.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.regist_user_button1://注册用户
			String user_name=regist_user_edittext1.getText().toString().trim();
			String password=regist_user_edittext2.getText().toString().trim();
			String password_confirm=regist_user_edittext3.getText().toString().trim();
			//将当前的数据存到shareprefence
			SharedPreferences shar=RegistUser.this.getSharedPreferences("user_regist_data", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=shar.edit();
			editor.putString("user_name", user_name);
			editor.putString("user_pwd", password);
			// The confirmation field is not stored; it is refilled from user_pwd next time.
			editor.commit();
			//空白输入检测-----用户名或者密码不能为空,两次输入的密码不一致，未检查协议勾选,比较两个输入框
			if(user_name==null||user_name.equals("")||password==null||password.equals("")||
					password_confirm==null||password_confirm.equals("")) {
				Display_toast(toast_str[0]);;
			}
			else if(!password.equals(password_confirm))
				Display_toast(toast_str[1]);
			else if(!regist_check.isChecked())
				Display_toast(toast_str[2]);
			else
			{
				// Request body has the form {"user_name":"...","user_pwd":"..."}.
				JSONObject post_obj=new JSONObject();
				try {
					post_obj.put("user_name", user_name);
					post_obj.put("user_pwd", password);
				} catch (JSONException e) {}
				// Reset before each request because onDestroy sets this flag to true.
				usergetjson.set_user_interrupt(false);
				usergetjson.regist_user(post_obj.toString());
			}
			break;
		case R.id.link_text:
			// Opens Main_Manual with the page address passed in the ip_str extra.
			Intent intent=new Intent(this,Main_Manual.class);
			intent.putExtra("ip_str", "http://cloud-vendor.example/pr.html");
			this.startActivity(intent);
		default:
			break;
		}
		
	}
	private void send_message(int msg_what,String msg_data)
	{
		Message m= new Message();
		m.what=msg_what;
		m.obj=msg_data;
		mHandler.sendMessage(m);
	}
	/**
	 * Created on the main thread during construction, so its messages run on the UI thread.
	 */
	private Handler mHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100://用户注册成功
				Display_toast("注册成功，请登陆");
				
				// The service is told registration is done after the toast is shown.
				Band_Service.mservice.finsih_regist_device();
				break;
			case 10001:
				RegistUser.this.finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		FameDebug.ptlog("RegistUser is destroy>>>");
		// Interrupt flag, release and nulling precede removing the handler from the service, so no
		// reply reaches this destroyed activity.
		usergetjson.set_user_interrupt(true);
		usergetjson.release_resource();
		usergetjson=null;
		Band_Service.mservice.inti_registuser_handler(null);
	}
	/*
	 * 信息显示出来
	 */
	private void Display_toast(String message) {
		Toast.makeText(RegistUser.this, message, Toast.LENGTH_SHORT).show();
		}
}
