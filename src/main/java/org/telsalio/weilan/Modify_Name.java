/*
 * Lets the user edit a device's name, room and, when a variation position is given, one entry of
 * its "variation" list, all stored as JSON in the "user_devtable" preferences. onCreate reads the
 * device type, ieee, id and position from the intent, builds a collapsed header used as a busy
 * banner, fills the room spinner from the stored "rooms" array and prefills the fields through
 * get_initial_detail. On save, if Band_Service is not busy, it shows the banner, writes the table
 * rebuilt by get_post_table into "modify_devtable", hands the request to FameServiceNetools and
 * calls modify_equip_name. The banner collapses again when what 55 reaches mHandler or to_refresh
 * is called. onDestroy resets the service status and its handler.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.telsalio.debug.FameDebug;
import org.telsalio.inte.FameInter;
import org.telsalio.nettools.FameServiceNetools;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Modify_Name extends Activity implements View.OnClickListener,FameInter{
	private int headContentWidth;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private int headContentHeight;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	private LinearLayout headView;
	public LinearLayout head;
	private LayoutInflater inflater;
	private JSONObject mob_obj = null;
	private ProgressBar progressBar;
	private FameServiceNetools fsn;
	private RelativeLayout real_varia;
	
	//接收消息类
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		
			switch (msg.what) {
					// 刷新完成
					case 55:
						refresh_is_done();
					break;
					
				}
			super.handleMessage(msg);
		}
	};
	//设备相关参数
	private String dev_type;
	private String dev_ieee;
	private String dev_id;
	//房间号变量
	private int roomnum;
	//控件变量
	private Spinner room_name_spinner;
	private EditText edittext1,edittext2;
	private int varia_position;
	//入口函数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_name);
		// Passed under 7; onDestroy passes null under the same 7.
		Band_Service.mservice.inti_handler(mHandler, 7);
		fsn = new FameServiceNetools(this,mHandler);
		
		//获得设备类型
		//获得ieee
		dev_type = getIntent().getStringExtra("mod_type");
		dev_ieee = getIntent().getStringExtra("mod_ieee");
		dev_id = getIntent().getStringExtra("mod_dev");
		// Bundle.getInt yields 0 when the key is absent, so a missing extra selects the variation
		// branch; a negative value means name and room only.
		varia_position = getIntent().getExtras().getInt("variation_position");
		
		// Must run before isrefreshing or refresh_is_done, which use the views it creates.
		initial_refresh_view();
		
		Button button = (Button) findViewById(R.id.regist_device_button1);
		button.setOnClickListener(this);
		//布局
		real_varia = (RelativeLayout) findViewById(R.id.real_varia);
		// 获得控件的值
		edittext1 = (EditText) findViewById(R.id.user_add_device_edittext1);
		
		edittext2 = (EditText) findViewById(R.id.user_add_device_edittext2);
		room_name_spinner = (Spinner) findViewById(R.id.room_name_spinner);
		//设置房间名
		SharedPreferences devshare = this.getSharedPreferences("user_devtable", MODE_PRIVATE);
    	JSONArray room_array = null;
    	try {
			 // The "[]" default gives an empty spinner when no rooms are stored.
			 room_array = new JSONArray(devshare.getString("rooms", "[]"));
		} catch (JSONException e) {
		}
		String[] mStringArray = new String[room_array.length()];
		for(int i = 0;i < room_array.length();i++){
			// Spinner position equals the stored "room" number, so entry 2 here is room 2 in
			// get_initial_detail and get_post_table.
			mStringArray[i] = room_array.optString(i);
		}
		Log.i("ceshi", mStringArray.toString());
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner, mStringArray);
		mAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		// The adapter has to be set before get_initial_detail, whose setSelection relies on these
		// positions.
		room_name_spinner.setAdapter(mAdapter);
		//获得参数
		try {
			// A JSONException is swallowed, leaving the fields partly or wholly unfilled.
			get_initial_detail(dev_ieee,dev_type,varia_position);
		} catch (JSONException e) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//设置名字按钮
		case R.id.regist_device_button1:
			//新名字
			String new_name = edittext1.getText().toString().trim();
			//新参数
			final String varia = edittext2.getText().toString().trim();
			//判断设备有没有参数
			if(varia_position >= 0){
				if(Band_Service.mservice.get_server_staus() == true){
					// Confirming this dialog finishes the activity, so a busy service ends the
					// edit.
					Error_Dialog("中控正忙，请稍后操作","确定");
					break;
				}
				//弹出刷新
				isrefreshing("保存名字....");
				SharedPreferences sharedpreference = this.getSharedPreferences("modify_devtable", MODE_PRIVATE);
		   		SharedPreferences.Editor editor = sharedpreference.edit();
	        	// Clearing and committing first empties the whole "modify_devtable" file, so only
	        	// user_device_table is present afterwards.
	        	editor.clear();
	        	editor.commit();
	        	try {
	        		//放入修改后的json对象
		    		editor.putString("user_device_table", get_post_table(dev_ieee,dev_type,varia_position).toString());
		    		editor.commit();
		    		fsn.modify_mode_ftp_device_table(5, dev_ieee, dev_type, varia_position);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	editor.commit();
	        	//发送修改指令
	    		Band_Service.mservice.modify_equip_name();
				break;
			}
			//更改名字
			else if(varia_position < 0){
				
				if(Band_Service.mservice.get_server_staus() == true){
					Error_Dialog("中控正忙，请稍后操作","确定");
					break;
				}
				//弹出刷新
				isrefreshing("保存名字....");
				SharedPreferences sharedpreference = this.getSharedPreferences("modify_devtable", MODE_PRIVATE);
		   		SharedPreferences.Editor editor = sharedpreference.edit();
	        	editor.clear();
	        	editor.commit();
	        	//获得房间号
	        	roomnum = room_name_spinner.getSelectedItemPosition();
	        	try {
	        		//设置新数组
		    		editor.putString("user_device_table", get_post_table(dev_ieee, dev_type, varia_position).toString());
		    		//传输
		    		fsn.modifyname_ftp_device_table(5, dev_ieee, dev_id, new_name, roomnum, varia_position);
				} catch (Exception e) {
				}
	        	//保存
	        	editor.commit();  
	        	//发送修改指令
	    		Band_Service.mservice.modify_equip_name();
				break;
			}
		default:
			break;
		}

	}

	/**
	 * Scans the type's array and fills the fields from each entry whose ieee matches, so a later
	 * duplicate overwrites an earlier one. A missing type opens a dialog that closes the screen.
	 */
	private void get_initial_detail(String ieee, String dev_type,int position) throws JSONException {
		if(position < 0){
			real_varia.setVisibility(View.GONE);
		}
		SharedPreferences devshare = this.getSharedPreferences("user_devtable", MODE_PRIVATE);
    	JSONObject dev_table = new JSONObject(devshare.getString("user_device_table", "{}"));
		if(dev_table.has(dev_type)){
			JSONArray array = dev_table.getJSONArray(dev_type);
			for(int i = 0;i < array.length();i++){
				JSONObject single_obj = array.optJSONObject(i);
				if(single_obj.getString("ieee").equals(ieee)){
					//设置名字
					edittext1.setText(single_obj.getString("name"));
					//设置房间号
					room_name_spinner.setSelection(single_obj.getInt("room"));
					//设置参数
					if(position >= 0){
						JSONArray tem_array = single_obj.getJSONArray("variation");
						// optString returns an empty string when position is past the end of the
						// array.
						edittext2.setText(tem_array.optString(position));
					}
				}
			}
		}
		else{
			Error_Dialog("用户配置表出错，请重新登陆", "确定");
		}
		
	}
	
	//依据输入的值设置新的json对象并return
	private JSONObject get_post_table(String ieee,String dev_type,int position) throws JSONException{
		JSONObject post_obj = null;
		SharedPreferences devshare = this.getSharedPreferences("user_devtable", MODE_PRIVATE);
    	JSONObject dev_table = new JSONObject(devshare.getString("user_device_table", null));
    	
    	if(dev_table.has(dev_type)){
			JSONArray array = dev_table.getJSONArray(dev_type);
			JSONArray post_array = new JSONArray();
			for(int i = 0;i < array.length();i++){
				JSONObject single_obj = array.optJSONObject(i);
				if(single_obj.getString("ieee").equals(ieee)){
					//设置名字
					single_obj.put("name", edittext1.getText().toString().trim());
					//设置房间号
					single_obj.put("room",room_name_spinner.getSelectedItemPosition());
					//设置参数
					if(position >= 0 && !"curtains".equals(dev_type)){
						JSONArray tem_array = single_obj.getJSONArray("variation");
						JSONArray tem_array2 = new JSONArray();
						for(int j = 0;j < tem_array.length();j++){
							if(j == position){
								tem_array2.put(edittext2.getText().toString().trim());
							}
							else{
								tem_array2.put(tem_array.optString(j));
							}
						}
						single_obj.put("variation", tem_array2);
					}
				}
				post_array.put(single_obj);
			}
			dev_table.put(dev_type,post_array);
			post_obj = dev_table;
		}
		else{
			Error_Dialog("用户配置表出错，请重新登陆", "确定");
		}
		return post_obj;
	}

	/**
	 * Inflates the header, measures it to learn its height, then hides it with a negative top
	 * padding inside R.id.head. The two rotations last 250 and 200 ms and keep their final angle
	 * through setFillAfter.
	 */
	private void initial_refresh_view() {
		inflater = LayoutInflater.from(this);
		headView = (LinearLayout) inflater.inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);

		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headContentWidth = headView.getMeasuredWidth();
		// A top padding of minus the measured height pushes the content out of view; isrefreshing
		// sets it to 0 to reveal it.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();

		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		head = (LinearLayout) findViewById(R.id.head);

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,17);
		head.addView(headView, p);
	}

	/**
	 * Measures a view that is not yet attached. Width comes from getChildMeasureSpec with a zero
	 * parent spec; height is EXACTLY when the layout height is positive, otherwise UNSPECIFIED.
	 * With no params the height is WRAP_CONTENT, a negative constant, so the view reports its
	 * natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	
	 /**
	  * Reveals the banner with the progress bar and the given text, hiding the arrow and the
	  * last-updated line.
	  */
	 public void isrefreshing(String string) {
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextview.setText(string);
			lastUpdatedTextView.setVisibility(View.GONE);
		}

		/**
		 * Reverses isrefreshing: collapses the header and restores the arrow, the pull-down tip
		 * and the last-updated line.
		 */
		private void refresh_is_done() {
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(R.drawable.arrow_refresh);
			tipsTextview.setText(getResources().getString(R.string.fame_options_pulldown));
			lastUpdatedTextView.setVisibility(View.VISIBLE);
		}
	
	/**
	 * FameInter callback with the same effect as what 55.
	 */
	@Override
	public void to_refresh(){
		refresh_is_done();
	}
	/**
	 * 弹出框显示信息
	 * 
	 * @param message
	 * @param button_text
	 */
	private void Error_Dialog(String message, String button_text) {
		new AlertDialog.Builder(this).setTitle(R.string.fame_remind)
				.setMessage(message)
				.setPositiveButton(button_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Modify_Name.this.finish();
					}
				}).show();

	}

	/**
	 * 显示一个Toast消息
	 * 
	 * @param str
	 */
	private void Display_toast(String str) {
		Toast.makeText(Modify_Name.this, str, Toast.LENGTH_SHORT).show();
	}
	
	//销毁时重置中控状态
	@Override
	public void onDestroy(){
		super.onDestroy();
		FameDebug.ptlog("Modifu_Name is destroy>>>");
		// Clears the busy flag that onClick checks, so other screens can issue commands.
		Band_Service.mservice.set_server_status(false);
		Band_Service.mservice.inti_handler(null, 7);
	}


}
