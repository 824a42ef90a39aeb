/*
 * Walks the pending-device list. Devices are added by a scanned sticker and by typed fields
 * checked with cloud cmd 1, then shown in the grid as room plus name and edited through
 * User_Modify_Device. Finally they are deleted one by one and cleared. The pending state lives in
 * the user_temp_add_device preferences, which the assertions read back directly. Commit attempts
 * against a stopped server and an unlinked gateway must each fail with one dialog and leave the
 * list unchanged.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import cloud.CloudServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.telsalio.adapter.Add_Adapter;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;

public class DeviceListTest extends AppTest {

	/** The labels the pending grid shows: room and name. */
	private static String listed() {
		// Joins each grid label with commas, after removing its spaces, so room and name compare
		// run together, as in "主卧2键开关,客厅门磁".
		Add_Adapter a = (Add_Adapter) ((GridView) Host.top().findViewById(R.id.user_dive_grid)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(i == 0 ? "" : ",").append(a.getText(i).replace(" ", ""));
		return sb.toString();
	}

	/** Long-presses a grid row and taps one of the popup's buttons. */
	private static void option(int position, int button) {
		GridView grid = Host.top().findViewById(R.id.user_dive_grid);
		// The long-click listener is called directly, with no row view and the position doubling
		// as the id. The options popup it opens is the latest one the application recorded.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
		Host.step();
	}

	@Test
	public void pending_devices_are_added_by_scan_and_by_hand_changed_deleted_and_cleared() throws Exception {
		MainActivity1 home = login("demo", "123456");
		Host.start(new Intent(home, User_Device_List.class));
		assertEquals("", listed());

		click(R.id.user_device_list_add);
		await(User_Add_Device.class);
		click(R.id.regist_device_button1);
		// Submitting before any field is filled brings up the empty-fields dialog, which is
		// dismissed before the scan.
		showing("设备的相关信息不能为空").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sticker("00124B0000B20002", "200002", 8);
		click(R.id.regist_device_scanbutton);
		// The scan fills the name field from the sticker, here 2键开关; the wait allows up to 10 s.
		assertTrue(Host.waitFor(() -> "2键开关".equals(((TextView) Host.top().findViewById(R.id.user_add_device_edittext1)).getText().toString()), 10000));
		click(R.id.room_name_spinner);
		PopupWindow rooms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((GridView) rooms.getContentView().findViewById(R.id.mgridview)).performItemClick(null, 1, 1);
		// Grid item 1 of the rooms popup is 主卧.
		assertEquals("主卧", ((TextView) Host.top().findViewById(R.id.room_name_spinner)).getText().toString());
		click(R.id.regist_device_button1);
		await(User_Device_List.class);
		toast("设备验证成功");

		click(R.id.user_device_list_add);
		await(User_Add_Device.class);
		type(R.id.user_add_device_edittext1, "门磁");
		type(R.id.user_add_device_edittext2, "00124B0000B20007");
		type(R.id.user_add_device_edittext3, "999999");
		click(R.id.regist_device_button1);
		// cmd 1 answers result 3 for a wrong code
		showing("设备验证错误，错误代码1003").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		type(R.id.user_add_device_edittext3, "200007");
		click(R.id.regist_device_button1);
		await(User_Device_List.class);
		// The scanned device went to 主卧, and the typed one, for which no room was picked, to 客厅.
		assertEquals("主卧2键开关,客厅门磁", listed());
		// the typed device's type is the model_id of cmd 1's reply
		assertTrue(Host.top().getSharedPreferences("user_temp_add_device", Context.MODE_PRIVATE).getString("add_array", "").contains("\"dev_type\":23,\"dev_type_name\":\"sensors\""));

		option(0, R.id.pop_button1);
		await(User_Modify_Device.class);
		assertEquals("2键开关", ((TextView) Host.top().findViewById(R.id.user_add_device_edittext1)).getText().toString());
		// The edit screen opens on the stored room, index 1, which is the 主卧 picked at add time.
		assertEquals(1, ((Spinner) Host.top().findViewById(R.id.room_name_spinner)).getSelectedItemPosition());
		type(R.id.user_add_device_edittext1, "过道灯");
		((Spinner) Host.top().findViewById(R.id.room_name_spinner)).setSelection(3);
		click(R.id.regist_device_button1);
		await(User_Device_List.class);
		// Spinner index 3 is 书房; the label updates within 5 s once the edit screen returns.
		assertTrue(Host.waitFor(() -> listed().equals("书房过道灯,客厅门磁"), 5000));

		// a commit whose table cannot be fetched, then one the gateway cannot carry out: each shows its one dialog
		CloudServer.stop();
		click(R.id.user_device_list_sure);
		showing("您确定要添加列表中设备么？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A stopped server shows up as code 1000007 in the failure dialog.
		failed("添加设备失败，获取devtable失败——访问服务器失败或超时，错误代码：1000007");
		CloudServer.start();
		CloudServer.unlink(1);
		click(R.id.user_device_list_sure);
		showing("您确定要添加列表中设备么？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An unlinked gateway shows up instead as the did error 2000007.
		failed("添加设备失败，获取devtable失败——did错误，中控未关联2000007");
		// Neither failure removed anything from the pending list.
		assertEquals("书房过道灯,客厅门磁", listed());

		// the changed light is deleted from the list and from the pending table
		option(0, R.id.pop_button2);
		assertEquals("客厅门磁", listed());
		// Deleting the edited light also drops its IEEE from tem_devic_table.
		assertTrue(!Host.top().getSharedPreferences("user_temp_add_device", Context.MODE_PRIVATE).getString("tem_devic_table", "").contains("00124B0000B20002"));

		option(0, R.id.pop_button3);
		assertEquals("", listed());
		// Clearing leaves user_temp_add_device with no keys at all.
		assertTrue(Host.top().getSharedPreferences("user_temp_add_device", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void an_energy_plug_is_added_and_renamed_with_no_rooms_stored() throws Exception {
		MainActivity1 home = login("demo", "123456");
		// An empty rooms array covers a user with no rooms, set before the device screens open.
		home.getSharedPreferences("user_devtable", Context.MODE_PRIVATE).edit().putString("rooms", "[]").commit();
		Host.start(new Intent(home, User_Device_List.class));
		click(R.id.user_device_list_add);
		await(User_Add_Device.class);
		sticker("00124B0000B20015", "200015", 14);
		click(R.id.regist_device_scanbutton);
		assertTrue(Host.waitFor(() -> "能耗插座".equals(((TextView) Host.top().findViewById(R.id.user_add_device_edittext1)).getText().toString()), 10000));
		click(R.id.regist_device_button1);
		await(User_Device_List.class);
		// A one-channel light entry, as for a control plug
		assertTrue(Host.top().getSharedPreferences("user_temp_add_device", Context.MODE_PRIVATE).getString("tem_devic_table", "").contains("\"ieee\":\"00124B0000B20015\""));

		option(0, R.id.pop_button1);
		await(User_Modify_Device.class);
		type(R.id.user_add_device_edittext1, "电表插座");
		click(R.id.regist_device_button1);
		await(User_Device_List.class);
		// Renaming works with no rooms stored, and the label then shows the name alone.
		assertTrue(Host.waitFor(() -> listed().equals("电表插座"), 5000));
	}
}
