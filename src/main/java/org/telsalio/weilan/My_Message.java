/*
 * Shows the stored alarm messages as a list. init cancels all notifications, reads an optional
 * "Num" extra, and splits three "tempstatus" strings (message, time, id) on "。" into Message_Model
 * rows shown through an ArrayAdapter. Tapping a row stores that model and its id.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fame.msg.Message_Model;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 系统消息类
 */
public class My_Message extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Replaced by the extra whenever any extras exist; Bundle.getString gives null if "Num" itself
	 * is missing.
	 */
	private  String Num = "2";
	private JSONObject jsonOut;
	private JSONObject set_msgjsonOut;
	// 消息的位置标记
	private int postion;
	// 获得列表
	private ListView mListView;
	private ArrayList<Message_Model> message_list;
	// 控件的声明
	private TextView title_tv;
	private ImageView left_iv;
	private Message_Model mm;
	// 消息栏的管理者
	private NotificationManager notificationManager;

	Handler handler_set = new Handler() {
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message_activity);
		init();
	}

	/**
	 * 初始化系统消息UI
	 */
	private void init() {
		// 清除掉所有的通知
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			Num=bundle.getString("Num");
		}
		// 获取系统消息列表
		mListView = (ListView) findViewById(R.id.list_view);
		message_list = new ArrayList<Message_Model>();
		mListView.setOnItemClickListener(this);
		SharedPreferences softmessage = this.getSharedPreferences("tempstatus",MODE_PRIVATE);
		String[] talertStringArray;
		String[] talerttimeStringArray;
		String[] talertidStringArray;
		// With nothing stored the id default "" splits to [""], so the loop below stops at once
		// and the list is empty.
		talertStringArray=softmessage.getString("alarmmessage", "无报警信息").split("。");
		talerttimeStringArray=softmessage.getString("alarmtime","").split("。");
		talertidStringArray=softmessage.getString("alarmid","").split("。");
		// 清空 empties only alarmmessage; all three are stored newest first, so only their common first entries go together.
		int count = Math.min(talertidStringArray.length, Math.min(talertStringArray.length, talerttimeStringArray.length));
		// Example: "a。b", "t1。t2", "5。6" give rows (5,a,t1) and (6,b,t2). The loop stops at the
		// first empty id or message and parses ids with Integer.parseInt.
		for (int i = 0; i < count && talertidStringArray[i].length() > 0 && talertStringArray[i].length() > 0; i++) {
			message_list.add(new Message_Model(Integer.parseInt(talertidStringArray[i]), talertStringArray[i], talerttimeStringArray[i]));
		}
		// simple_list_item_1 shows each row's toString.
		mListView.setAdapter(new ArrayAdapter<Message_Model>(this, android.R.layout.simple_list_item_1, message_list));
}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
		ListView listView = (ListView) parent;
		// getItemAtPosition returns the adapter's Message_Model for that row.
		mm = (Message_Model) listView.getItemAtPosition(pos);
		postion = mm.getId();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
