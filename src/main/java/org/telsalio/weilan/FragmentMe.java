/*
 * Settings screen with four buttons. Three of them open the password-change, password-recovery and
 * phone-binding activities. Logout asks for confirmation, then clears five preference files and
 * starts the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP. A back listener implements
 * press-twice-to-exit.
 */
package org.telsalio.weilan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class FragmentMe extends Fragment implements View.OnClickListener {

	Button btn_ModifyPWD;	//修改密码
	Button btn_ForgotPWD;	//忘记密码
	Button btn_BindPhone;	//绑定手机号
	Button btn_Loginout;	//登出
	View meview;
	private long mExitTime;

	/**
	 * The first back key-down shows a toast and records the time. A second within 2000 ms finishes
	 * the activity and ends the process with System.exit(0).
	 */
	private View.OnKeyListener backListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(getActivity(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					getActivity().finish();
					System.exit(0);
				}
				return true;
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated once and reused, while init rebinds the buttons on every
		// onCreateView.
		if(meview ==null){
			meview = inflater.inflate(R.layout.user_setting, container, false);
		}
		
		// All four buttons share this fragment as listener, and onClick tells them apart by view
		// id.
		init(meview);
		return meview;
	}
	
	
	private void init(View view){
		//控件初始化
		
		btn_ModifyPWD	= (Button) view.findViewById(R.id.button1);
		btn_ForgotPWD	= (Button) view.findViewById(R.id.button2);
		btn_BindPhone	= (Button) view.findViewById(R.id.button3);
		btn_Loginout	= (Button) view.findViewById(R.id.button7);
				
		btn_ModifyPWD.setOnClickListener(this);
		btn_ForgotPWD.setOnClickListener(this);
		btn_BindPhone.setOnClickListener(this);
		btn_Loginout.setOnClickListener(this);

	}


	@Override
	public void onClick(View v) {
		
		// Each case below replaces this Intent before using it.
		Intent myIntent = new Intent();
		
		switch (v.getId()) {
		case R.id.button1: // 修改密码
			myIntent = new Intent();
			myIntent.setClass(getActivity(), Mobify_User_Pass.class);
			getActivity().startActivity(myIntent);
			break;
		case R.id.button2: // 忘记密码
			myIntent = new Intent();
			myIntent.setClass(getActivity(), User_Setting_GetPass_GetVer.class);
			getActivity().startActivity(myIntent);
			break;
		case R.id.button3: // 绑定手机号
			myIntent = new Intent();
			myIntent.setClass(getActivity(), User_Setting_Bindphone.class);
			getActivity().startActivity(myIntent);
			break;
		case R.id.button7: // 登出		
			// Logging out happens only after "确定" is pressed. "取消" just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle("是否退出")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Preferences are cleared before the relaunch so the launch activity starts
					// without stored credentials or devices.
					cleardata();
					Intent i = getActivity().getPackageManager()
					        .getLaunchIntentForPackage(getActivity().getPackageName());                
					// FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing instance of
					// the launch activity in the task.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                    
					startActivity(i);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			builder.create().show(); 
			break;
		}
	}

	
	/**
	 * Empties "softmessage", "usermessage", "user_devtable", "user_temp_add_device" and
	 * "user_del_device", each committed synchronously. "tempstatus", used by FragmentMain, is not
	 * cleared, so its "openalarm" and "myalarmid" keep their values.
	 */
	private void cleardata(){
		
		SharedPreferences 	softmessage =getActivity().getSharedPreferences("softmessage",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = softmessage.edit();
		editor.clear();
		editor.commit();
		
		SharedPreferences 	usermessage =getActivity().getSharedPreferences("usermessage",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = usermessage.edit();
		editor2.clear();
		editor2.commit();

		
		SharedPreferences user_devtable=getActivity().getSharedPreferences("user_devtable",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor3=user_devtable.edit();
		editor3.clear();
		editor3.commit();
		
		SharedPreferences user_temp_add_device=getActivity().getSharedPreferences("user_temp_add_device",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor4=user_temp_add_device.edit();
		editor4.clear();
		editor4.commit();
		
		SharedPreferences user_del_device=getActivity().getSharedPreferences("user_del_device",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor5=user_del_device.edit();
		editor5.clear();
		editor5.commit();

	}

}
