/*
 * Activity for the first registration step: the user types or scans a device IEEE address and
 * verification string, which are checked through the server before moving on to user registration.
 * Both inputs are saved to the user_regist_data preferences on every submit and restored in
 * onCreate, so a returning user sees what was last typed. Replies arrive on mHandler, which is
 * handed to the UserGetjson helper and to Band_Service.mservice for the activity's lifetime;
 * message 100 copies the device fields into the usermessage preferences and opens RegistUser, and
 * 10001 closes the screen.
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
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.UserGetjson;
import org.telsalio.weilan.Band_Service;
import org.telsalio.weilan.R;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistDevice extends Activity implements View.OnClickListener{
	private EditText regist_device_edittext1;//设备IEEE地址
	private EditText regist_device_edittext2;//设备校验信息
	private UserGetjson usergetjson;//解析通信过程中的请求与结果
	private static final int SCANNING_REQUEST_CODE=2;//sacn请求码,当从CaptureActivity返回时携带此code
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.regist_device_information);
		// mHandler is a field initializer, so it already exists here even though it is declared
		// further down.
		usergetjson=new UserGetjson(this,mHandler);
		Button button1=(Button) findViewById(R.id.regist_device_scanbutton);
		button1.setOnClickListener(this);
		Button button2=(Button) findViewById(R.id.regist_device_button1);
		button2.setOnClickListener(this);
		Button button3=(Button) findViewById(R.id.regist_device_button2);
		button3.setOnClickListener(this);
		regist_device_edittext1=(EditText) findViewById(R.id.regist_device_edittext1);
		regist_device_edittext2=(EditText) findViewById(R.id.regist_device_edittext2);
		//将当前保存的数据显示在当前的输入框内
		SharedPreferences shar=this.getSharedPreferences("user_regist_data", Context.MODE_PRIVATE);
		regist_device_edittext1.setText(shar.getString("user_ieee", ""));
		regist_device_edittext2.setText(shar.getString("user_ver", ""));
		
		//通知服务那些后台线程的输出获取权利交由 mHanlder运行在此Activity的主UI线程中
		Band_Service.mservice.inti_registdevice_handler(mHandler);//redirect here
	}
	/**
	 * Dispatches the three buttons: scan, submit for verification, and close.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.regist_device_scanbutton://扫描设备的IEEE与校验序列
			Intent intent=new Intent();
			intent.setClass(RegistDevice.this,CaptureActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The scan result comes back through onActivityResult.
			startActivityForResult(intent,SCANNING_REQUEST_CODE);
			break;
		case R.id.regist_device_button1:
			String ieee=regist_device_edittext1.getText().toString().trim();
			String verify=regist_device_edittext2.getText().toString().trim();
			//保存当前用户输入的数据
			SharedPreferences shar=RegistDevice.this.getSharedPreferences("user_regist_data", Context.MODE_PRIVATE);
			// Values are saved before validation, so even empty fields overwrite the stored ones.
			SharedPreferences.Editor editor=shar.edit();
			editor.putString("user_ieee", ieee);
			editor.putString("user_ver", verify);
			editor.commit();
			// Checks run IEEE first, then VERIFY; only the first failing field is reported and no
			// request is sent.
			if(ieee==null||ieee.equals("")) {
				Display_toast("设备IEEE地址不能为空");
			}
			else
			{
				if(verify==null||verify.equals("")) {
					Display_toast("设备VERIFY不能为空");
				}
				
				else {
					// Request body has the form {"IEEE":"...","VERIFY":"..."}, read again from the
					// fields after trimming.
					JSONObject post_obj=new JSONObject();
					try {
						post_obj.put("IEEE", regist_device_edittext1.getText().toString().trim());
						post_obj.put("VERIFY", regist_device_edittext2.getText().toString().trim());
					} catch (JSONException e) {
					}
					// onDestroy sets this flag to true, so it is put back to false before each new
					// request.
					usergetjson.set_user_interrupt(false);
					usergetjson.ver_equip(post_obj.toString());
				}
			}
			break;
		case R.id.regist_device_button2:
			this.finish();
			break;
		default:
			break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		  switch (resultCode) {
          case SCANNING_REQUEST_CODE:
              /**得到扫描返回的Intent**/
              regist_device_edittext1.setText(data.getExtras().getString("IEEE"));
              regist_device_edittext2.setText(data.getExtras().getString("VERIFY"));
              FameDebug.ptlog(data.getExtras().getString("TYPE"));
              break;
          default:
              break;
	    }   
	}
	/**
	 * Created during construction on the main thread, so its messages run on the UI thread where
	 * the views may be touched.
	 */
	private Handler mHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100:
					//设备校验成功之后，将设备信息存储到本地
					SharedPreferences shared = RegistDevice.this.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shared.edit();
					editor.putString("user_ieee",regist_device_edittext1.getText().toString().trim());//获取输入框设备IEEE信息
					editor.putString("user_ver", regist_device_edittext2.getText().toString().trim());//获取输入框设备VERIFY 信息
					editor.commit();
					// Moves to the user registration step; this activity stays on the back stack.
					Intent intent = new Intent(RegistDevice.this,RegistUser.class);
				    RegistDevice.this.startActivity(intent);
					break;
				// 10001 closes this screen without further action.
				case 10001:
					RegistDevice.this.finish();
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
		FameDebug.ptlog("RegistDevice is destroy>>>");
		// The flag is set before release, and the handler is unregistered from the service last so
		// it no longer receives messages for this destroyed activity.
		usergetjson.set_user_interrupt(true);
		usergetjson.release_resource();
		usergetjson=null;
		Band_Service.mservice.inti_registdevice_handler(null);
	}
	
	private void Display_toast(String message) {
		Toast.makeText(RegistDevice.this, message, Toast.LENGTH_SHORT).show();
	}
}
