/*
 * Shows and edits the sub-actions of one scene mode. The mode's ID and title come from the
 * launching intent. A device tree of labels and action IDs is built from the "user_devtable"
 * preferences, and a pull-to-refresh grid backed by ModeAdapter shows the chosen actions. onCreate
 * builds the tree first, then sends get_mode_config through User_NetAction_Tool. Replies arrive on
 * mHandler, whose case 102 maps each returned action ID back to a room, device and option label
 * through the parallel group, buddy and buddy_action arrays. mode_save reads the adapter's picked
 * IDs and posts them with sav_mode_config.
 */
package org.telsalio.modeconfig;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import net.simonvt.menudrawer.MenuDrawer;

import org.telsalio.adapter.ModeAdapter;
import org.telsalio.debug.FameDebug;
import org.telsalio.mclass.RefreshHeadView;
import org.telsalio.nettools.User_NetAction_Tool;
import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mode_Activity extends Activity {
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	/**
	 * Item height in pixels read from a dimension resource and handed to the adapter, so each grid
	 * cell is sized from it.
	 */
	private int single_item_height;
	private TextView title_bar_text;
	/**
	 * ID of the mode being edited. The initial value is always replaced in onCreate from the
	 * intent extra, and SetTiltle can change it later. Every get and save request carries it as
	 * action_id.
	 */
	private int mode_action_id=8;
	private MenuDrawer mMenuDrawer;
	private RefreshHeadView head;
	private ModeAdapter modeadapter;
	/**
	 * Parallel tables indexed by device row i: group[i] is the room name plus device name,
	 * buddy[i][j] is the label of option j, and buddy_action[i][j] is the action ID for that
	 * option. Rows must stay aligned across all three. They start empty, so lookups return "null"
	 * if the tree cannot be built.
	 */
	private String[] group = {};
	private String[][] buddy = {};
	private int[][] buddy_action = {};
	/**
	 * Network helper whose replies are posted to mHandler; it is released and set to null in
	 * onDestroy.
	 */
	private User_NetAction_Tool usertool;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mode_activity);
		mMenuDrawer = (MenuDrawer) findViewById(R.id.drawer);
		mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
		usertool=new User_NetAction_Tool(Mode_Activity.this, mHandler);
		// The launching intent must carry extras with mode_action_id and mode_name, because
		// getExtras() returning null would throw here.
		mode_action_id=getIntent().getExtras().getInt("mode_action_id");
		title_bar_text=(TextView) findViewById(R.id.title_bar_text);
		title_bar_text.setText(getIntent().getExtras().getString("mode_name"));
		
		//每个子条目的高度
		single_item_height=(int) this.getResources().getDimension(R.dimen.mode_item_heigh);
		FameDebug.ptlog("@"+single_item_height);
		// If parsing throws, group, buddy and buddy_action stay empty: the device tree is empty and
		// a saved action is reported as outdated.
		try {
			get_tree_value();
		} catch (JSONException e) {}
		mPullRefreshGridView=(PullToRefreshGridView) findViewById(R.id.mode_config);
		mGridView=mPullRefreshGridView.getRefreshableView();
		// The adapter receives the arrays that get_tree_value just built, so the tree must be
		// built before this line.
		modeadapter=new ModeAdapter(Mode_Activity.this, group, buddy, buddy_action);
		// Seeds the adapter with 16 identical placeholder labels, which gives the grid 16 cells
		// until a server reply fills them through get_config_inter.
		JSONArray array=new JSONArray();
		for (int i = 0; i < 16; i++) {
			array.put(getResources().getString(R.string.fame_pop_title4));
		}
		modeadapter.settextArray(array.length(),array,single_item_height);
		mGridView.setAdapter(modeadapter);
		
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// Sends the same request as the initial load in onCreate. The interrupt flag is
				// cleared before each call, and any exception while building or sending the
				// request is ignored.
				mPullRefreshGridView.gotorefresh(getResources().getString(R.string.fame_refreshing2));
				try {
					JSONObject post_obj=new JSONObject();
					post_obj.put("action_id", mode_action_id);
					usertool.set_user_interrupt(false);
					usertool.get_mode_config(post_obj);
				} catch (Exception e) {}
				
			}

			// Pull-up does nothing here.
			@Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<GridView> refreshView) {
                // 上拉刷新
            }
		});
	
		// The header view is attached, linked to the grid, and shown as refreshing until mHandler
		// receives 101, 102 or 1001, each of which clears it.
		head=(RefreshHeadView) findViewById(R.id.head);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,17);
		head.addView(head.getview(),p);
		head.getpulltorefresh(mPullRefreshGridView,(int)getResources().getDimension(R.dimen.refreshheadview_padding_top));
		head.isrefreshing(getResources().getString(R.string.fame_pop_title10));
		// Initial load of the saved configuration; mHandler case 102 decodes the reply.
		try {
			JSONObject post_obj=new JSONObject();
			post_obj.put("action_id", 	mode_action_id);
			usertool.set_user_interrupt(false);
			usertool.get_mode_config(post_obj);
		} catch (Exception e) {}
	}
	
	
	
	
	
	/* 通过didteble的获得设备的字符串及配置信息 */
	private void get_tree_value() throws JSONException {
		/* 房间基本信息表 */
		// sockets_length curtains_length lights_length yubas_length sensors_length appls_length
		SharedPreferences devshare = getSharedPreferences("user_devtable",MODE_PRIVATE);
		// Rows are appended in a fixed order: sockets, curtains, lights, yuba entries, sensors,
		// then remotes. That order fixes the row index i shared by group, buddy and buddy_action.
		// A missing key (an entry stored as "{}", or one lacking room, name, dev_id or dev_type)
		// makes getInt throw a JSONException, which aborts the whole build before the fields are
		// assigned at the end.
		JSONArray group_array = new JSONArray();
		JSONArray body_array = new JSONArray();// buddy_array表示二维数组中每个子项
		JSONArray action_array = new JSONArray();
		// 存放所有房间信息
		JSONArray room_array = new JSONArray(devshare.getString("rooms", "[]"));
		// 获得开关配置
		int tem_length = devshare.getInt("sockets_length", 0);
		for (int i = 0; i < tem_length; i++) {
			// Sockets are read under keys socket0, socket1 and so on, while each other category
			// uses its own prefix (curtains, light, yuba, sensors, appls). optString on the room
			// index gives "" when the index is out of range, and the label is then just the device
			// name.
			JSONObject single_object = new JSONObject(devshare.getString("socket" + i, "{}"));
			group_array.put(room_array.optString(single_object.getInt("room"))+ single_object.get("name"));
			JSONArray body_obj = new JSONArray();
			body_obj.put("关");
			body_obj.put("开");
			body_array.put(body_obj);
			JSONArray action_obj = new JSONArray();
			// Without stored action_ids, the two IDs are derived from dev_id: dev_id 2 gives 26
			// and 27. With stored ids, optInt yields 0 for a missing slot.
			if(single_object.isNull("action_ids")){
				action_obj.put(single_object.getInt("dev_id") * 6 + 14);
				action_obj.put(single_object.getInt("dev_id") * 6 + 15);
			}else{
				action_obj.put(single_object.getJSONArray("action_ids").optInt(0));
				action_obj.put(single_object.getJSONArray("action_ids").optInt(1));
			}
			action_array.put(action_obj);
		}
		// 窗帘
		tem_length = devshare.getInt("curtains_length", 0);
		for (int i = 0; i < tem_length; i++) {
			JSONObject singleobje = new JSONObject(devshare.getString("curtains" + i, "{}"));
			FameDebug.ptlog("dev_type==== "+singleobje.getInt("dev_type"));
			// Only dev_type 10 and 15 add a row. Any other type is skipped in all three arrays, so
			// the rows stay aligned.
			switch (singleobje.getInt("dev_type")) {
			case 10:// 卷帘
			FameDebug.ptlog("dev_type10==== "+singleobje.getInt("dev_type"));
				group_array.put(room_array.optString(singleobje.getInt("room"))+ singleobje.get("name"));
				JSONArray body_obj = new JSONArray();
				body_obj.put("打开");
				body_obj.put("停止");
				body_obj.put("关闭");
				body_array.put(body_obj);
				JSONArray action_obj = new JSONArray();
				// IDs are listed in label order. For dev_id 66 the base is (66-65)*3 = 3, giving
				// 425, 427 and 426.
				action_obj.put(((singleobje.getInt("dev_id")-65)*3+422));
				action_obj.put((singleobje.getInt("dev_id")-65)*3+424);
				action_obj.put((singleobje.getInt("dev_id")-65)*3+423);
				action_array.put(action_obj);
				break;
			case 15:// 电动窗帘，动作顺序与卷帘相反
			FameDebug.ptlog("dev_type15==== "+singleobje.getInt("dev_type"));
				group_array.put(room_array.optString(singleobje.getInt("room"))+ singleobje.get("name"));
				JSONArray body_obj1 = new JSONArray();
				body_obj1.put("下拉");
				body_obj1.put("停止");
				body_obj1.put("上拉");
				body_array.put(body_obj1);
				JSONArray action_obj1 = new JSONArray();
				// These are the same three IDs as type 10 with the first and last swapped: dev_id
				// 66 gives 426, 427 and 425.
				action_obj1.put((singleobje.getInt("dev_id") - 65) * 3 + 422+1);
				action_obj1.put((singleobje.getInt("dev_id") - 65) * 3 + 424);
				action_obj1.put((singleobje.getInt("dev_id") - 65) * 3 + 423-1);
				action_array.put(action_obj1);
				break;
			}
		}

		// 灯光：每一路有关、开两个动作，动作ID按顺序排列
		tem_length = devshare.getInt("lights_length", 0);
		for (int i = 0; i < tem_length; i++) {
			JSONObject singleobje = new JSONObject(devshare.getString("light" + i, "{}"));
			group_array.put(room_array.optString(singleobje.getInt("room"))
					+ singleobje.get("name"));
			JSONArray vaarray = singleobje.getJSONArray("variation");
			JSONArray body_obj = new JSONArray();
			JSONArray action_obj = new JSONArray();
			// Each entry in variation yields an off option and an on option, with two consecutive
			// IDs per entry. dev_id 3 with two entries gives 32, 33, 34 and 35. Stored action_ids
			// are only logged, not used.
			for (int j = 0; j < vaarray.length(); j++) {
				body_obj.put(vaarray.optString(j)+getResources().getString(R.string.fame_options_off));
				body_obj.put(vaarray.optString(j)+getResources().getString(R.string.fame_options_on));
				Log.i("ceshi", "情景模式下的action——ids:"+singleobje.optJSONArray("action_ids"));
				action_obj.put(singleobje.getInt("dev_id") * 6 + 14 + j * 2);
				action_obj.put(singleobje.getInt("dev_id") * 6 + 15 + j * 2);
			}
			body_array.put(body_obj);
			action_array.put(action_obj);
		}

		// 浴霸：动作ID按顺序排列
		tem_length = devshare.getInt("yubas_length", 0);
		for (int i = 0; i < tem_length; i++) {
			JSONObject singleobje = new JSONObject(devshare.getString("yuba" + i, "{}"));
			// Only yuba entries with dev_type 12 add a row; others are skipped in all three
			// arrays.
			if (singleobje.getInt("dev_type") == 12) {

				group_array.put(room_array.optString(singleobje.getInt("room")) + singleobje.get("name"));
				JSONArray vaarray = singleobje.getJSONArray("variation");
				JSONArray body_obj = new JSONArray();
				JSONArray action_obj = new JSONArray();
				for (int j = 0; j < vaarray.length(); j++) {
					body_obj.put(vaarray.optString(j)+getResources().getString(R.string.fame_options_off));
					body_obj.put(vaarray.optString(j)+getResources().getString(R.string.fame_options_on));
					
					// dev_id 11 with two variation entries gives 132-124 = 8, so the IDs are 8, 9,
					// 10 and 11.
					action_obj.put(singleobje.getInt("dev_id") * 12 - 124 + j * 2);
					action_obj.put(singleobje.getInt("dev_id") * 12 - 123 + j * 2);
				}
				body_array.put(body_obj);
				action_array.put(action_obj);

			}
		}

		// 传感器：布防、撤防
		tem_length = devshare.getInt("sensors_length", 0);
		for (int i = 0; i < tem_length; i++) {
			JSONObject singleobje = new JSONObject(devshare.getString("sensors"+ i, "{}"));
			group_array.put(room_array.optString(singleobje.getInt("room")) + singleobje.get("name"));
			JSONArray body_obj = new JSONArray();
			body_obj.put(getResources().getString(R.string.fame_options_arming));
			body_obj.put(getResources().getString(R.string.fame_options_disarm));
			body_array.put(body_obj);
			JSONArray action_obj = new JSONArray();
			// 动作ID由设备ID计算得出
			action_obj.put(((singleobje.getInt("dev_id")) * 3 + 197));
			action_obj.put(((singleobje.getInt("dev_id")) * 3 + 198));
			action_array.put(action_obj);
		}

		// 遥控：
		tem_length = devshare.getInt("appls_length", 0);
		for (int i = 0; i < tem_length; i++) {
			JSONObject singleobje = new JSONObject(devshare.getString("appls"+ i, "{}"));
			// Types 16 to 19 each add one row, and other types are skipped. The last four labels
			// come from button_name indices 9 to 12, with a default label when an index is absent.
			switch (singleobje.getInt("dev_type")) {
			case 16:// tv
				group_array.put(room_array.optString(singleobje.getInt("room"))+ singleobje.get("name"));
				JSONArray vaarray0 = singleobje.getJSONArray("button_name");
				JSONArray body_obj0 = new JSONArray();
				JSONArray action_obj0 = new JSONArray();
				body_obj0.put("开/关");
				body_obj0.put("静音");
				body_obj0.put("节目减");
				body_obj0.put("节目加");
				body_obj0.put("音量减");
				body_obj0.put("音量加");
				body_obj0.put("OK");
				body_obj0.put("HOME");
				body_obj0.put("返回");
				body_obj0.put(vaarray0.optString(9,"自定义"));
				body_obj0.put(vaarray0.optString(10,"自定义"));
				body_obj0.put(vaarray0.optString(11,"自定义"));
				body_obj0.put(vaarray0.optString(12,"自定义"));
				
				// Without stored ids, each label maps to GetAction(dev_id, n), with n listed in
				// label order: label 0 uses slot 7, label 1 uses slot 6, and so on. With stored
				// ids, only even indices are read and 1 is added, so label 0 uses
				// action_ids[14]+1. Types 17 and 18 repeat this same mapping.
				if (singleobje.isNull("action_ids")) {
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),7));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),6));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),0));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),3));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),4));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),1));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),2));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),5));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),8));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),9));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),10));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),11));
					action_obj0.put(GetAction(singleobje.getInt("dev_id"),12));
				} else {
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(14)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(12)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(0)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(6)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(8)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(2)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(4)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(10)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(16)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(18)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(20)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(22)+1);
					action_obj0.put(singleobje.getJSONArray("action_ids").optInt(24)+1);
				}
				body_array.put(body_obj0);
				action_array.put(action_obj0);
								
				break;
			case 17:// IPTV
				
				group_array.put(room_array.optString(singleobje.getInt("room"))+ singleobje.get("name"));
				JSONArray vaarray = singleobje.getJSONArray("button_name");
				JSONArray body_obj = new JSONArray();
				JSONArray action_obj4 = new JSONArray();
				body_obj.put("开/关");
				body_obj.put("静音");
				body_obj.put("节目减");
				body_obj.put("节目加");
				body_obj.put("音量减");
				body_obj.put("音量加");
				body_obj.put("OK");
				body_obj.put("HOME");
				body_obj.put("返回");
				body_obj.put(vaarray.optString(9,"自定义"));
				body_obj.put(vaarray.optString(10,"自定义"));
				body_obj.put(vaarray.optString(11,"自定义"));
				body_obj.put(vaarray.optString(12,"自定义"));
				
				if (singleobje.isNull("action_ids")) {
					
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),7));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),6));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),0));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),3));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),4));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),1));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),2));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),5));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),8));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),9));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),10));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),11));
					action_obj4.put(GetAction(singleobje.getInt("dev_id"),12));
					
				} else {
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(14)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(12)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(0)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(6)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(8)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(2)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(4)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(10)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(16)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(18)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(20)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(22)+1);
						action_obj4.put(singleobje.getJSONArray("action_ids").optInt(24)+1);
					}
				body_array.put(body_obj);
				action_array.put(action_obj4);
			
				break;
			case 18:// DVD

				group_array.put(room_array.optString(singleobje.getInt("room"))+ singleobje.get("name"));
				JSONArray vaarray1 = singleobje.getJSONArray("button_name");
				JSONArray body_obj1 = new JSONArray();
				JSONArray action_obj1 = new JSONArray();
					body_obj1.put("开/关");
					body_obj1.put("静音");
					body_obj1.put("上一曲");
					body_obj1.put("下一曲");
					body_obj1.put("音量减");
					body_obj1.put("音量加");
					body_obj1.put("播放/暂停");
					body_obj1.put("随机播放");
					body_obj1.put("循环播放");
					body_obj1.put(vaarray1.optString(9, "自定义"));
					body_obj1.put(vaarray1.optString(10, "自定义"));
					body_obj1.put(vaarray1.optString(11, "自定义"));
					body_obj1.put(vaarray1.optString(12, "自定义"));
					
					if (singleobje.isNull("action_ids")) {
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),7));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),6));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),0));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),3));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),4));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),1));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),2));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),5));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),8));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),9));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),10));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),11));
						action_obj1.put(GetAction(singleobje.getInt("dev_id"),12));
						
					} else {
						
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(14)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(12)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(0)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(6)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(8)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(2)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(4)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(10)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(16)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(18)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(20)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(22)+1);
						action_obj1.put(singleobje.getJSONArray("action_ids").optInt(24)+1);
					}
					body_array.put(body_obj1);
					action_array.put(action_obj1);
				break;
			case 19://空调
				
				group_array.put(room_array.optString(singleobje.getInt("room"))+ singleobje.get("name"));
				
				JSONArray vaarray2 = singleobje.getJSONArray("button_name");
				JSONArray body_obj2 = new JSONArray();
				JSONArray action_obj2 = new JSONArray();
					body_obj2.put("开");
					body_obj2.put("关");
					body_obj2.put("除湿");
					body_obj2.put("送风");
					body_obj2.put("制冷");
					body_obj2.put("制热");
					
					body_obj2.put(vaarray2.optString(9, "自定义"));
					body_obj2.put(vaarray2.optString(10, "自定义"));
					body_obj2.put(vaarray2.optString(11, "自定义"));
					body_obj2.put(vaarray2.optString(12, "自定义"));
				// The air-conditioner row pairs its 10 labels with slots 0 to 9 in order, or with
				// stored even indices 0 to 18 plus 1.
				if (singleobje.isNull("action_ids")) {
					
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),0));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),1));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),2));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),3));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),4));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),5));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),6));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),7));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),8));
					action_obj2.put(GetAction(singleobje.getInt("dev_id"),9));

					
				} else {
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(0)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(2)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(4)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(6)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(8)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(10)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(12)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(14)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(16)+1);
					action_obj2.put(singleobje.getJSONArray("action_ids").optInt(18)+1);
					}
				body_array.put(body_obj2);
				action_array.put(action_obj2);
				break;
			}
		}

		// The fields are replaced only here, after every loop has finished, so a JSONException
		// earlier leaves their previous contents. The JSON lists are copied into plain arrays for
		// ModeAdapter and get_config_string.
		group = new String[group_array.length()];
		for (int i = 0; i < group.length; i++) {
			group[i] = group_array.optString(i);
		}

		buddy = new String[body_array.length()][];
		for (int i = 0; i < body_array.length(); i++) {
			JSONArray tem_array = body_array.optJSONArray(i);
			buddy[i] = new String[tem_array.length()];
			for (int j = 0; j < tem_array.length(); j++) {
				buddy[i][j] = tem_array.optString(j);
			}
		}

		buddy_action = new int[action_array.length()][];
		for (int i = 0; i < action_array.length(); i++) {
			JSONArray tem_array = action_array.optJSONArray(i);
			buddy_action[i] = new int[tem_array.length()];
			for (int j = 0; j < tem_array.length(); j++) {
				buddy_action[i][j] = tem_array.optInt(j);
			}
			
		}

	}

	/* 将动作ID数组转换为对应的名称数组 */
	private JSONArray deal_action_array(JSONArray array) {
		// The output keeps the input's order and length. An ID with no match comes back as the
		// string "null", which mHandler checks for.
		JSONArray result_array = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			int action = array.optInt(i);
			String result = get_config_string(action);
			Log.i("kith","result ===" + get_config_string(action));
			result_array.put(result);
		}
		return result_array;
	}

	/* 根据动作ID查找设备名与操作名，找不到时返回"null" */
	private String get_config_string(int action) {
		// Scans every row without stopping, so when the same ID appears in several rows the last
		// match wins. For example, ID 27 from a socket with dev_id 2 returns that socket's room
		// and name followed by its second option label.
		String result = "null";
		for (int i = 0; i < buddy_action.length; i++) {
			for (int j = 0; j < buddy_action[i].length; j++) {
				if (action == buddy_action[i][j]) {
					result = group[i] + buddy[i][j];
					
				}
			}
		}
		return result;
		
		
	}

	/* 保存模式配置 */
	public void mode_save(View v) {
		// Shows the header's busy state; it is cleared when mHandler gets a reply.
		head.isrefreshing(getResources().getString(R.string.fame_pop_title3));
		/*获取记录点击坐标是数组*/
		int[] array_action=modeadapter.get_post_action();
		JSONArray array=new JSONArray();
		for (int i = 0; i < array_action.length; i++) {
			if(array_action[i]!=0){
				array.put(array_action[i]);
			}
		}
		try {
			JSONObject post_obj=new JSONObject();
			// An all-empty selection sends [1] rather than an empty list.
			if(array.length()==0){
				array.put(1);
			}
			post_obj.put("action_id", mode_action_id);
			post_obj.put("sub_actions", array);
			Log.i("ceshi", "mode_action_id=="+mode_action_id+"  array==  "+array.length()+"  "+array);
			usertool.set_user_interrupt(false);
			// The reply arrives on mHandler, where cases 101 and 1001 stop the indicators and show
			// the message text.
			usertool.sav_mode_config(post_obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Replaces the title and the mode ID used by later get and save requests; it does not reload
	 * the tree or the grid.
	 */
	public void SetTiltle(String string, int itr) {
			title_bar_text.setText(string);
			mode_action_id=itr;
	}
	
	private void DisplayToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Derives an action ID from dev_id and a button slot number. Each device spans 26 IDs, with a
	 * step of 2 per slot; devices above 37 shift down by one block, and 1 is added. dev_id 36,
	 * slot 3: 1*26+188+6+1 = 221. dev_id 38, slot 0: 3*26+188-26+1 = 241.
	 */
	private int GetAction(int dev_id,int number){
		int result=0;
		result=dev_id-35; 
		result=result*26+188;
		result=result+number*2;
		if(dev_id > 37){
			result=result - 26;
		}
		result=result +1;
		FameDebug.ptlog("我的设备result："+result);
		return result;
	}
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so messages are
	 * handled on the UI thread, where views can be touched. Each of the three handled codes stops
	 * both refresh indicators first.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101://错误信息
				head.refresh_fininsh();
				mPullRefreshGridView.onRefreshComplete();
				// msg.obj must be a String here, and it is shown as is.
				DisplayToast((String)msg.obj);
				break;
			case 102://获取配置信息成功。
				head.refresh_fininsh();
				mPullRefreshGridView.onRefreshComplete();
				try {
					// The reply must hold detail.sub_actions. A parse failure is shown as a read
					// failure; the refresh indicators have already been stopped above.
					JSONArray sub_actions=new JSONObject((String)msg.obj).getJSONObject("detail").getJSONArray("sub_actions");
					JSONArray name_array=deal_action_array(sub_actions);
					Log.i("ceshi", "是否读取到数据==="+sub_actions.toString());
					// A single unmatched ID rejects the whole reply: nothing is passed to the
					// adapter, and the user is told the data is outdated.
					boolean result_format=true;
					for (int i = 0; i < name_array.length(); i++) {
						if(name_array.optString(i).equals("null")){
							result_format=false;
						}
					}
					
					if(result_format){
						DisplayToast("获取数据成功");
						// name_array and sub_actions have the same length and order, so the
						// adapter can pair labels with IDs by index.
						modeadapter.get_config_inter(name_array,sub_actions);
					}else{
						DisplayToast("配置数据已过时，请重新登陆，若无效则重新配置");
					}
				} catch (Exception e) {
					DisplayToast("读取失败，发生未知错误");
				}
				break;
			case 1001:
				head.refresh_fininsh();
				mPullRefreshGridView.onRefreshComplete();
				DisplayToast((String)msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The interrupt flag is set before resources are released, and the field is then nulled,
    	// so usertool must not be used after destruction.
    	usertool.set_user_interrupt(true);
    	usertool.release_resource();
    	usertool=null;
    }
}
