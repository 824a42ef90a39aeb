/*
 * Activity that binds a further device to an account: the user types or scans an IEEE address and
 * verification string and names the device. Submitting validates all three fields, then asks
 * UserGetjson.ver_equip to verify only the address and key; when message 100 arrives, the device
 * fields are copied to the usermessage preferences and band_new_device is called with address, key
 * and name. IEEE and VERIFY are saved to and restored from user_regist_data, while the name is
 * neither saved nor restored. The handler is registered with Band_Service.mservice while the
 * activity lives and removed in onDestroy.
 */
package org.telsalio.regist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class RegistNewDevice extends Activity implements View.OnClickListener{
	/**
	 * IEEE address, verification string and device name inputs; only the first two are persisted
	 * between visits.
	 */
	private EditText regist_device_edittext1;
	private EditText regist_device_edittext2;
	private EditText regist_device_edittext3;
	private UserGetjson usergetjson;
	/**
	 * Both filled from the usermessage preferences when message 100 arrives; only the name is
	 * used, in a log line.
	 */
	private String user_name;
	private String user_pass;
	private static final int SCANNING_REQUEST_CODE=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.regist_newdevice_information);
		usergetjson=new UserGetjson(this,mHandler);
	
		Button button1=(Button) findViewById(R.id.regist_device_scanbutton);
		button1.setOnClickListener(this);
		Button button2=(Button) findViewById(R.id.regist_device_button1);
		button2.setOnClickListener(this);
		Button button3=(Button) findViewById(R.id.regist_device_button2);
		button3.setOnClickListener(this);
		regist_device_edittext1=(EditText) findViewById(R.id.regist_device_edittext1);
		regist_device_edittext2=(EditText) findViewById(R.id.regist_device_edittext2);
		// The name field always starts empty because no saved name is restored.
		regist_device_edittext3=(EditText) findViewById(R.id.regist_device_edittext3);
		//从保存里获取当前的用户注册暂存数据存放到当前的控件
		SharedPreferences shar=this.getSharedPreferences("user_regist_data", Context.MODE_PRIVATE);
		//设置ieee addr和verification key
		regist_device_edittext1.setText(shar.getString("user_ieee", ""));
		regist_device_edittext2.setText(shar.getString("user_ver", ""));
		//获取服务，告诉服务接管后台线程的输出到当前的Activity,直到注册完成
		Band_Service.mservice.inti_registdevice_handler(mHandler);//redirect here
		
	}
	/**
	 * Dispatches the scan, submit and close buttons.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.regist_device_scanbutton:
			Intent intent=new Intent();
			intent.setClass(RegistNewDevice.this,CaptureActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent,SCANNING_REQUEST_CODE);
			break;
		case R.id.regist_device_button1:
			String ieee=regist_device_edittext1.getText().toString().trim();
			String verify=regist_device_edittext2.getText().toString().trim();
			// Read for validation only; it is not written to the preferences below.
			String device_name=regist_device_edittext3.getText().toString().trim();
			//保存当前数据，以免下次注册重复输入
			SharedPreferences shar=RegistNewDevice.this.getSharedPreferences("user_regist_data", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=shar.edit();
			editor.putString("user_ieee", ieee);
			editor.putString("user_ver", verify);
			// Saving happens before validation, so empty values also replace the stored ones.
			editor.commit();
			if(ieee==null||ieee.equals("")) {
				Display_toast("设备IEEE地址不能为空");
			}
			else
			{
				if(verify==null||verify.equals("")) {
					Display_toast("设备VERIFY不能为空");
				}
				else
				{
					// The name is required before verification even though it is first sent in the
					// later bind step.
					if(device_name==null||device_name.equals("")) {
						Display_toast("设备名称不能为空");
					}
					else
					{
						// Only IEEE and VERIFY go into the verification request, e.g.
						// {"IEEE":"...","VERIFY":"..."}.
						JSONObject post_obj=new JSONObject();
						try {
							post_obj.put("IEEE", regist_device_edittext1.getText().toString().trim());
							post_obj.put("VERIFY", regist_device_edittext2.getText().toString().trim());
						} catch (JSONException e) {
						}
						// Reset because onDestroy sets this flag to true.
						usergetjson.set_user_interrupt(false);
						usergetjson.ver_equip(post_obj.toString());
					}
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
	 * Built on the main thread during construction, so its messages run on the UI thread and may
	 * read the EditTexts.
	 */
	private Handler mHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Verification succeeded: store the device fields, then start binding with the
				// current field contents.
				case 100:
					Display_toast("设备绑定成功");
					SharedPreferences shared = RegistNewDevice.this.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shared.edit();
					editor.putString("user_ieee",regist_device_edittext1.getText().toString().trim());
					editor.putString("user_ver", regist_device_edittext2.getText().toString().trim());
					editor.commit();
					
			        // Reads the temporary account entries back from the same preferences just
			        // written above.
			        shared = RegistNewDevice.this.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
					user_name=shared.getString("user_tem_name","");
					user_pass=shared.getString("user_tem_pass", "");
					Log.i("ceshi","user_name=="+user_name.toString()+
							"IEEE==="+regist_device_edittext1.getText().toString().trim()+
							"VER==="+regist_device_edittext2.getText().toString().trim());
					
					// Values are read from the fields now, so anything edited between submit and
					// this reply is what gets bound.
					usergetjson.band_new_device(regist_device_edittext1.getText().toString().trim(), regist_device_edittext2.getText().toString().trim(),regist_device_edittext3.getText().toString().trim());
					
					break;
				// 10001 closes the screen.
				case 10001:
					RegistNewDevice.this.finish();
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
		// Interrupt flag first, then release, then drop the helper; unregistering the handler last
		// stops the service from posting to this activity.
		usergetjson.set_user_interrupt(true);
		usergetjson.release_resource();
		usergetjson=null;
		Band_Service.mservice.inti_registdevice_handler(null);
	}
	
	private void Display_toast(String message) {
		Toast.makeText(RegistNewDevice.this, message, Toast.LENGTH_SHORT).show();
	}
	
}
