/*
 * Edits one pending device that User_Device_List passes in as JSON text along with its list
 * position. onCreate fills a room spinner from "rooms" in "user_devtable" and preselects the
 * device's stored room index and name. On save, a non-empty name is written into the object, with
 * the room index and name added when a room is selected. mobify_result then saves it, Band_Service
 * is asked to refresh the list with 101, and the screen closes. A JSONException shows an error
 * dialog and leaves the screen open.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User_Modify_Device extends Activity implements View.OnClickListener {

	private EditText edittext1;
	private Spinner room_name_spinner;
	private JSONObject mob_obj = null;
	private String postString;
	private int long_press_position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_modify_device);
		postString = this.getIntent().getStringExtra("mod_obj");
		// getInt returns 0 when the extra is absent.
		long_press_position = this.getIntent().getExtras().getInt("mod_position");
		try {
			mob_obj = new JSONObject(postString);
		} catch (JSONException e1) {
		}
		Button regist_device_button1 = (Button) this.findViewById(R.id.regist_device_button1);
		regist_device_button1.setOnClickListener(this);
		edittext1 = (EditText) findViewById(R.id.user_add_device_edittext1);
		room_name_spinner = (Spinner) findViewById(R.id.room_name_spinner);
		SharedPreferences igd_share = getSharedPreferences("user_devtable", MODE_PRIVATE);
		JSONArray room_array = null;
		try {
			room_array = new JSONArray(igd_share.getString("rooms", "[]"));
		} catch (JSONException e) {
		}
		// Rooms keep their stored order, so a spinner position equals the "room" index stored on
		// devices.
		String[] mStringArray = new String[room_array.length()];
		for (int i = 0; i < room_array.length(); i++)
			mStringArray[i] = room_array.optString(i);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner, mStringArray);
		mAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		room_name_spinner.setAdapter(mAdapter);
		try {
			// Both calls share one try, so a missing "room" also skips filling in the name.
			room_name_spinner.setSelection(mob_obj.getInt("room"));
			edittext1.setText(mob_obj.getString("dev_name"));
		} catch (JSONException e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regist_device_button1:
			String name1 = edittext1.getText().toString().trim();
			// After trim, a name of only spaces counts as empty.
			if (name1 == null || name1.equals("")) {
				Error_Dialog("设备名称不能为空", "确定");
			} else {
				try {
					// Index and name are both stored, because the list title is built from
					// "room_name".
					// With no rooms stored nothing is selected, and the device keeps its room.
					if (room_name_spinner.getSelectedItem() != null) {
						mob_obj.put("room", room_name_spinner.getSelectedItemPosition());
						mob_obj.put("room_name", room_name_spinner.getSelectedItem().toString());
					}
					mob_obj.put("dev_name", name1);
					mobify_result(mob_obj, long_press_position);
					// The refresh goes through Band_Service, which can reach the list screen's
					// registered handler.
					Band_Service.mservice.refresh_device_list(101);
					this.finish();
				} catch (JSONException e) {
					Error_Dialog("保存失败，发生未知错误", "确定");
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Replaces the entry at position in "add_array". Also renames and moves the entry with the matching
	 * "ieee" in "tem_devic_table". Both go out in one commit. A position past the end changes
	 * nothing in the list. A missing type key throws before commit, so neither change is saved.
	 */
	private void mobify_result(JSONObject new_obj, int position) throws JSONException {
		SharedPreferences igd_share = getSharedPreferences("user_temp_add_device", MODE_PRIVATE);
		SharedPreferences.Editor editor_igd_share = igd_share.edit();

		JSONArray new_add_array = new JSONArray();
		JSONArray add_array = new JSONArray(igd_share.getString("add_array", "[]"));
		for (int i = 0; i < add_array.length(); i++) {
			if (i == position)
				new_add_array.put(new_obj);
			else
				new_add_array.put(add_array.optJSONObject(i));
		}
		editor_igd_share.putString("add_array", new_add_array.toString());
		JSONObject tem_devtable = new JSONObject(igd_share.getString("tem_devic_table", "{}"));
		JSONArray array = tem_devtable.getJSONArray(new_obj.getString("dev_type_name"));
		JSONArray new_array = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			JSONObject single_obj = array.optJSONObject(i);
			// The matched entry is changed in place, so its other fields stay as they were. Only
			// "name" and "room" are replaced, with the room given as an index, not a name.
			if (single_obj.getString("ieee").equals(new_obj.getString("dev_ieee")))
				new_array.put(single_obj.put("name", new_obj.getString("dev_name")).put("room", new_obj.getInt("room")));
			else
				new_array.put(single_obj);
		}
		tem_devtable.put(new_obj.getString("dev_type_name"), new_array);
		editor_igd_share.putString("tem_devic_table", tem_devtable.toString());
		editor_igd_share.commit();
	}

	private void Error_Dialog(String replace_str, String sure_str) {
		new AlertDialog.Builder(this).setTitle(R.string.fame_remind).setMessage(replace_str)
				.setPositiveButton(sure_str, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	private void Display_toast(String replace_str) {
		Toast.makeText(User_Modify_Device.this, replace_str, Toast.LENGTH_SHORT).show();
	}
}
