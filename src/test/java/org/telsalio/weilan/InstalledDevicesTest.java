/*
 * Installs five devices on gateway 1 and works through them. The stored user_devtable table splits
 * them by category. Rename screens send name, room and channel-label changes that must reach the
 * gateway's record on the CloudServer. A light adapter row switches a channel, and a delete run
 * removes the door sensor. A second test stops or unlinks the server and expects each delete or
 * rename to end in one failure dialog carrying its error code.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.telsalio.adapter.LightAdapter;
import org.telsalio.appl.Mobify_Button_Name;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;

public class InstalledDevicesTest extends AppTest {

	private static final String ONE_KEY = "00124B0000B20001", TWO_KEY = "00124B0000B20002", DOOR = "00124B0000B20007", TV = "00124B0000B20009";

	/** The device's entry in the stored table, or null. */
	private static JSONObject device(String ieee) throws JSONException {
		JSONObject t = new JSONObject(Host.top().getSharedPreferences("user_devtable", Context.MODE_PRIVATE).getString("user_device_table", "{}"));
		// Searches the four category arrays in order and returns the first entry with that IEEE.
		for (String c : new String[] { "lights", "curtains", "sensors", "appls" })
			for (int i = 0; i < t.getJSONArray(c).length(); i++)
				if (t.getJSONArray(c).getJSONObject(i).getString("ieee").equals(ieee))
					return t.getJSONArray(c).getJSONObject(i);
		return null;
	}

	private static String text(int id) {
		return ((TextView) Host.top().findViewById(id)).getText().toString();
	}

	/** Opens a rename screen on the device. */
	private static void open(Class<?> screen, String type, String ieee, int position) throws JSONException {
		// mod_dev carries dev_id as a string, and button_name carries the array's text, or "null"
		// when the device has none.
		Host.start(new Intent(Host.top(), screen).putExtra("mod_type", type).putExtra("mod_ieee", ieee)
				.putExtra("mod_dev", "" + device(ieee).getInt("dev_id")).putExtra("variation_position", position)
				.putExtra("button_name", String.valueOf(device(ieee).optJSONArray("button_name"))));
	}

	/** Saves: the header shows until the service's refresh is confirmed. */
	private static void save(int button) {
		click(button);
		assertEquals("保存名字....", text(R.id.head_tipsTextView));
		showing("修改设备名字成功，您的用户配置已经更新，请点击确定更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
		assertEquals("下拉刷新", text(R.id.head_tipsTextView));
	}

	/** Waits until the gateway's record holds that text. */
	private static void held(String text) {
		// peek gives gateway 1's record as text; the wait allows up to 10 s for the request to
		// land.
		assertTrue("gateway lacks " + text, Host.waitFor(() -> CloudServer.peek("gw:1").contains(text), 10000));
	}

	@Test
	public void installed_devices_are_renamed_switched_and_removed_from_the_gateway() throws Exception {
		install(ONE_KEY, TWO_KEY, "00124B0000B20006", DOOR, TV);
		SharedPreferences table = Host.top().getSharedPreferences("user_devtable", Context.MODE_PRIVATE);
		// The five devices split as two lights, one curtain, one sensor and one appliance.
		assertEquals(2, table.getInt("lights_length", 0));
		assertEquals(1, table.getInt("curtains_length", 0));
		assertEquals(1, table.getInt("sensors_length", 0));
		assertEquals(1, table.getInt("appls_length", 0));
		// light1 is the second light's entry and holds the 2-key switch.
		assertTrue(table.getString("light1", "").contains(TWO_KEY));
		// the committed devices left the pending list
		assertEquals(0, ((GridView) Host.top().findViewById(R.id.user_dive_grid)).getAdapter().getCount());

		// a device's name and room (cmd 47 without variation), then a channel label (cmd 47 with it); the
		// service's refresh runs beside cmd 47, so the next save's refresh is the one sure to carry them
		open(Modify_Name.class, "lights", ONE_KEY, -1);
		// The name field opens on the installed default, 1键开关.
		assertEquals("1键开关", text(R.id.user_add_device_edittext1));
		type(R.id.user_add_device_edittext1, "吊灯");
		((Spinner) Host.top().findViewById(R.id.room_name_spinner)).setSelection(2);
		save(R.id.regist_device_button1);
		held("\"name\":\"吊灯\"");
		open(Modify_Name.class, "lights", TWO_KEY, 1);
		// Position 1 is the second channel, whose default label is B.
		assertEquals("B", text(R.id.user_add_device_edittext2));
		type(R.id.user_add_device_edittext2, "壁灯");
		save(R.id.regist_device_button1);
		held("\"variation\":[\"A\",\"壁灯\"]");

		// the appliance's four custom buttons: kept in modify_devtable, no request carries them
		open(Mobify_Button_Name.class, "appls", TV, 0);
		// The fourth custom button starts as 自定义4.
		assertEquals("自定义4", text(R.id.medittext4));
		type(R.id.medittext1, "电影");
		save(R.id.mobify_button);
		assertTrue(Host.top().getSharedPreferences("modify_devtable", Context.MODE_PRIVATE).getString("user_device_table", "").contains("电影"));
		// The earlier renames are in the stored table: name 吊灯, room 2 and the relabelled second
		// channel.
		assertEquals("吊灯", device(ONE_KEY).getString("name"));
		assertEquals(2, device(ONE_KEY).getInt("room"));
		assertEquals("[\"A\",\"壁灯\"]", device(TWO_KEY).getJSONArray("variation").toString());

		// the 2-key switch's second channel in a list, as a light screen sets it up
		JSONObject light = device(TWO_KEY);
		JSONArray ids = light.getJSONArray("action_ids");
		LightAdapter adapter = new LightAdapter(Host.top());
		adapter.settextArray(2, light.getJSONArray("variation"), 64);
		adapter.inti_action(2, new JSONArray().put(ids.getInt(0)).put(ids.getInt(2)));
		ListView list = new ListView(Host.top());
		list.setAdapter(adapter);
		// Row 1 is the second channel and shows its new label, 壁灯.
		View row = adapter.getView(1, null, list);
		assertEquals("壁灯", ((TextView) row.findViewById(R.id.single_light_names)).getText().toString());
		// Tapping on and then off must show state 1 and then 0 under the device's dev_id/1 key in
		// the gateway record.
		row.findViewById(R.id.button_on).performClick();
		held("\"" + light.getInt("dev_id") + "/1\":1"); // the stand-in's state of dev_id/channel
		row.findViewById(R.id.button_off).performClick();
		held("\"" + light.getInt("dev_id") + "/1\":0");
		assertEquals("[0,1]", adapter.getstatusarray().toString());

		// remove the door sensor from the gateway: cmd 16, 30, 35 until done (10 s apart), 16, 16
		Host.top().getSharedPreferences("user_del_device", Context.MODE_PRIVATE).edit().putString("ieee", DOOR).commit();
		Band_Service.mservice.net_exit_thread();
		assertTrue(Host.waitFor(() -> !Band_Service.mservice.get_server_staus(), 60000));
		showing("设备删除成功，您的用户配置已经更新，请点击确定更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
		// After confirming, the door sensor is gone from the stored table, the sensor count is 0
		// and the gateway record no longer names it.
		assertNull(device(DOOR));
		assertEquals(0, table.getInt("sensors_length", -1));
		assertFalse(CloudServer.peek("gw:1").contains(DOOR));
	}

	@Test
	public void a_failed_delete_or_rename_shows_its_one_dialog() {
		login("demo", "123456");
		Host.top().getSharedPreferences("user_del_device", Context.MODE_PRIVATE).edit().putString("ieee", DOOR).commit();
		// With the server stopped, delete and rename each fail with code 1000007 in their own
		// dialog.
		CloudServer.stop();
		Band_Service.mservice.net_exit_thread();
		failed("删除设备失败，获取devtable失败——访问服务器失败或超时，错误代码：1000007");
		Band_Service.mservice.modify_equip_name();
		failed("修改设备名失败，获取devtable失败，错误代码：1000007");
		CloudServer.start();
		// After the restart, unlinking gateway 1 turns the delete's failure into the did error
		// 2000007.
		CloudServer.unlink(1);
		Band_Service.mservice.net_exit_thread();
		failed("删除设备失败，获取devtable失败——did错误，中控未关联2000007");
	}
}
