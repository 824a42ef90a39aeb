/*
 * Manages a pending list of devices to add. The list is stored as a JSON array under "add_array"
 * in the "user_temp_add_device" preferences, copied into the add_array field and shown by
 * Add_Adapter in a grid. Long-pressing an item records its position and opens a popup whose
 * buttons edit that item in User_Modify_Device, delete it (also dropping its "ieee" match from
 * "tem_devic_table"), or clear the whole preferences file. While Band_Service reports busy, the
 * add and confirm buttons and all three popup buttons show a dialog instead of acting. Popup
 * changes are saved first; message 101 then reloads the array from preferences into the adapter,
 * and message 100 appends "tem_add_dev".
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.telsalio.adapter.Add_Adapter;
import org.telsalio.debug.FameDebug;
import org.telsalio.mclass.PullToReFreshGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User_Device_List extends Activity implements View.OnClickListener {
	private PopupWindow popupWindow_del;// 选项popupWindow
	private View pop_del;// 选项popupwindow里的布局文件
	private PullToReFreshGridView gridView;// gridview
	/**
	 * This is set on every long press and read by the edit and delete buttons. It indexes
	 * add_array, so it is only valid while the two stay in step.
	 */
	private int user_long_press_position = 0;
	/**
	 * This in-memory copy must match the stored "add_array", since positions from the grid index
	 * both.
	 */
	private JSONArray add_array = null;
	private Add_Adapter adapter;

	private Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// Appends the single object stored under "tem_add_dev" and writes the whole array
			// back, so each 100 message grows the stored list by one. If the key is missing, "{}"
			// makes an empty object that is still appended.
			case 100:
				SharedPreferences igd_share = getSharedPreferences("user_temp_add_device", MODE_PRIVATE); // 刷新设备列表
				SharedPreferences.Editor editor_igd_share = igd_share.edit();
				try {
					JSONObject tem_add_dev = new JSONObject(igd_share.getString("tem_add_dev", "{}"));
					add_array.put(tem_add_dev);
					editor_igd_share.putString("add_array", add_array.toString());
					editor_igd_share.commit();
					adapter.refresh_usr_data(add_array.length(), add_array);
				} catch (JSONException e) {
				}
				break;
			case 101:
				try {
					SharedPreferences igd_share1 = getSharedPreferences("user_temp_add_device", MODE_PRIVATE); // 刷新设备列表

					// Throws away the in-memory array and rereads preferences, so edits saved by
					// this screen or by User_Modify_Device appear. A missing key gives an empty
					// list.
					add_array = new JSONArray(igd_share1.getString("add_array", "[]"));
					adapter.refresh_usr_data(add_array.length(), add_array);
				} catch (JSONException e) {

				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_device_list);
		TextView title_bar_text = (TextView) findViewById(R.id.title_bar_text);
		title_bar_text.setText(getResources().getString(R.string.fame_pop_title6));
		Button add_device_button = (Button) this.findViewById(R.id.user_device_list_add);
		add_device_button.setOnClickListener(this);
		Button sure_device_button = (Button) this.findViewById(R.id.user_device_list_sure);
		sure_device_button.setOnClickListener(this);
		// 长按popupwindow选项
		LayoutInflater inflater_del_pop = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 引入窗口配置文件
		pop_del = inflater_del_pop.inflate(R.layout.pop_alert_dialog_snesor, null);
		// 创建PopupWindow对象
		popupWindow_del = new PopupWindow(pop_del, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// 设置焦点，无焦点窗口，按back监听会失败
		popupWindow_del.setFocusable(true);
		popupWindow_del.setTouchable(true);
		// 需要设置一下此参数，点击外边可消失
		ColorDrawable dw = new ColorDrawable(0x90000000);
		popupWindow_del.setBackgroundDrawable(dw);
		// 设置动画效果
		popupWindow_del.setAnimationStyle(android.R.style.Animation_Toast);
		// 不设置支持点击外边
		pop_del.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 如果点击了popupwindow的外部，popupwindow也会消失
				if (popupWindow_del != null && popupWindow_del.isShowing()) {
					popupWindow_del.dismiss();
				}
				return true;
			}
		});
		pop_title = (TextView) pop_del.findViewById(R.id.pop_alert_title);
		// 获得popupWindow窗口内的按钮
		Button pop_button1_ = (Button) pop_del.findViewById(R.id.pop_button1);
		Button pop_button2_ = (Button) pop_del.findViewById(R.id.pop_button2);
		Button pop_button3_ = (Button) pop_del.findViewById(R.id.pop_button3);
		pop_button1_.setText(this.getResources().getString(R.string.fame_options_op1));
		pop_button2_.setText(this.getResources().getString(R.string.fame_options_op2));
		pop_button3_.setText(this.getResources().getString(R.string.fame_options_op4));
		pop_button1_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A true status shows the busy dialog and does nothing else.
				if (Band_Service.mservice.get_server_staus()) {
					if (popupWindow_del != null && popupWindow_del.isShowing()) {
						popupWindow_del.dismiss();
					}
					error_dialog("中控正忙，请稍后操作", "确定");
				} else {
					FameDebug.ptlog("按下button1");
					if (popupWindow_del != null && popupWindow_del.isShowing()) {
						popupWindow_del.dismiss();
					}
					// 获取长按的设备
					JSONObject mob_obj = add_array.optJSONObject(user_long_press_position);
					// Position and JSON text go together, because User_Modify_Device writes its
					// result back at that same index.
					Intent intent = new Intent(User_Device_List.this, User_Modify_Device.class);
					intent.putExtra("mod_position", user_long_press_position);
					intent.putExtra("mod_obj", mob_obj.toString());
					startActivity(intent);
				}
			}
		});
		pop_button2_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Band_Service.mservice.get_server_staus()) {
					if (popupWindow_del != null && popupWindow_del.isShowing()) {
						popupWindow_del.dismiss();
					}
					error_dialog("中控正忙，请稍后操作", "确定");
				} else {
					FameDebug.ptlog("按下button2");
					if (popupWindow_del != null && popupWindow_del.isShowing()) {
						popupWindow_del.dismiss();
					}
					try {
						SharedPreferences igd_share = getSharedPreferences("user_temp_add_device", MODE_PRIVATE);
						SharedPreferences.Editor editor_igd_share = igd_share.edit();
						// The device to delete is captured before the rebuild, because afterwards
						// the position points at a different item.
						JSONObject del_obj = add_array.optJSONObject(user_long_press_position);
						JSONArray tem_array = new JSONArray();
						// Copies every index except the pressed one. With 3 items and position 1,
						// the new array holds items 0 and 2.
						for (int i = 0; i < add_array.length(); i++) {
							if (i == user_long_press_position)
								continue;
							else
								tem_array.put(add_array.optJSONObject(i));
						}
						add_array = new JSONArray(tem_array.toString());
						JSONObject tem_devic_table = new JSONObject(igd_share.getString("tem_devic_table", "{}"));
						// Throws if the device's type key or an entry's "ieee" is missing. The
						// catch below then skips the commit, so neither the list nor the table is
						// saved.
						JSONObject new_tem_device = Del_Obj(del_obj, tem_devic_table);
						editor_igd_share.putString("add_array", add_array.toString());
						editor_igd_share.putString("tem_devic_table", new_tem_device.toString());
						editor_igd_share.commit();
					} catch (Exception e) {
					}
					// Reloads from preferences. If the save above threw, this also restores the
					// item removed from add_array in memory, keeping the grid and storage in step.
					send_message(101, "");
				}
			}
		});
		pop_button3_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Band_Service.mservice.get_server_staus()) {
					if (popupWindow_del != null && popupWindow_del.isShowing()) {
						popupWindow_del.dismiss();
					}
					error_dialog("中控正忙，请稍后操作", "确定");
				} else {
					FameDebug.ptlog("按下button3");
					SharedPreferences igd_share = getSharedPreferences("user_temp_add_device", MODE_PRIVATE);
					SharedPreferences.Editor editor_igd_share = igd_share.edit();
					// clear() removes every key in this preferences file, including
					// "tem_devic_table", not only the list.
					editor_igd_share.clear();
					editor_igd_share.commit();
					try {
						add_array = new JSONArray("[]");
					} catch (JSONException e) {
					}
					if (popupWindow_del != null && popupWindow_del.isShowing()) {
						popupWindow_del.dismiss();
					}
					send_message(101, "");
				}
			}
		});
		// The dimension is turned into whole pixels and given to the adapter as the height of each
		// item.
		int item_height = (int) this.getResources().getDimension(R.dimen.add_item_height);
		FameDebug.ptlog("@" + item_height);
		SharedPreferences igd_share = getSharedPreferences("user_temp_add_device", MODE_PRIVATE);
		igd_share.getInt("table_version", -1);
		SharedPreferences igd_share0 = getSharedPreferences("user_devtable", MODE_PRIVATE);
		int table_version0 = igd_share0.getInt("table_version", -1);
		JSONArray rooms = null;
		try {
			// A missing key gives an empty array, so the grid starts empty rather than failing.
			add_array = new JSONArray(igd_share.getString("add_array", "[]"));
			rooms = new JSONArray(igd_share0.getString("rooms", "[]"));
		} catch (JSONException e) {
		}
		gridView = (PullToReFreshGridView) findViewById(R.id.user_dive_grid);
		// 长按监听
		gridView.setOnItemLongClickListener(new ItemLongClickListener());
		adapter = new Add_Adapter(this);
		try {
			adapter.settextArray(add_array.length(), add_array, item_height);
		} catch (JSONException e) {
		}
		// 设置GridView的adapter
		gridView.setAdapter(adapter);
		// Registering lets Band_Service deliver 100 and 101 here. onDestroy passes null to undo
		// it.
		Band_Service.mservice.inti_devicelist_handler(mHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Band_Service.mservice.inti_devicelist_handler(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_device_list_add:
			if (Band_Service.mservice.get_server_staus()) {
				error_dialog("中控正忙，请稍后操作", "确定");
			} else {
				Intent intent = new Intent(this, User_Add_Device.class);
				startActivity(intent);
			}
			break;
		case R.id.user_device_list_sure:
			if (Band_Service.mservice.get_server_staus()) {
				error_dialog("中控正忙，请稍后操作", "确定");
			} else {
				// Confirming needs at least one device in the list.
				if (add_array.length() == 0) {
					error_dialog("待添加设备不能为空", "确定");
				} else {
					// Null arguments select the built-in message and button texts.
					net_join_dialog(null, null, null);
				}
			}
			break;
		default:
			break;
		}

	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			FameDebug.ptlog("长按" + position);
			user_long_press_position = position;
			popupWindow_del.showAtLocation((View) findViewById(R.id.user_device_lsit), Gravity.BOTTOM, 0, 0);
			try {
				// The title joins "room_name" and "dev_name". If either key is missing, the
				// JSONException is ignored and the previous title stays.
				pop_title.setText(add_array.optJSONObject(position).getString("room_name")
						+ add_array.optJSONObject(position).getString("dev_name"));
			} catch (JSONException e) {
			}
			return true;
		}
	}

	private TextView pop_title;

	/**
	 * Works on a copy of dev_table. Takes the array under the deleted device's "dev_type_name",
	 * rebuilds it without entries whose "ieee" equals "dev_ieee", and stores it back under the
	 * same key. For example, a type array of ieee A, B, C with dev_ieee B becomes A, C. Any other
	 * type keys are unchanged.
	 */
	private JSONObject Del_Obj(JSONObject del_obj, JSONObject dev_table) throws JSONException {
		JSONObject result = new JSONObject(dev_table.toString());
		JSONArray array = dev_table.getJSONArray(del_obj.getString("dev_type_name")); // 动态获取设备类型
		JSONArray new_array = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			JSONObject single_obj = array.optJSONObject(i);
			if (single_obj.getString("ieee").equals(del_obj.getString("dev_ieee")))
				continue;
			new_array.put(single_obj);
		}
		result.put(del_obj.getString("dev_type_name"), new_array);
		return result;
	}

	public void net_join_dialog(String replace_str, String ok_text, String cannel_text) {
		Dialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.fame_remind)
				.setMessage(replace_str == null ? "您确定要添加列表中设备么？" : replace_str)
				.setPositiveButton(ok_text == null ? "确定" : ok_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Only the positive button starts the join, after closing the dialog.
						Band_Service.mservice.net_join_thrread();
					}
				})
				.setNegativeButton(cannel_text == null ? "取消" : cannel_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();// 创建
		alertDialog.show();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		return;
	}

	private void error_dialog(String tips, String ok_text) {
		Dialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.fame_remind).setMessage(tips)
				.setPositiveButton(ok_text, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();// 创建
		alertDialog.show();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		return;
	}

	/**
	 * sendMessage queues the message, so the handler runs after the current click handler returns.
	 */
	private void send_message(int what, String obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

}
