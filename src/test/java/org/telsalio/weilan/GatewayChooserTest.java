/*
 * Runs both gateway choosers, DeviceActivity and HistoryDataActivity, on the same cmd 10 login
 * reply. Each must list the two gateways by IEEE and drop the first after a confirmed long-press
 * delete. A tap must then open MainActivity showing the chosen gateway's name, with its IEEE
 * stored in usermessage.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.telsalio.adapter.Device_Model;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;
import org.telsalio.nettools.FameServiceNetools;

public class GatewayChooserTest extends AppTest {

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			sb.append(i == 0 ? "" : ",").append(((Device_Model) list.getItemAtPosition(i)).getDieee());
		return sb.toString();
	}

	@Test
	public void both_choosers_list_the_gateways_of_the_login_reply_delete_a_row_and_open_the_home_screen() throws Exception {
		login("demo", "123456");
		FameServiceNetools cloud = new FameServiceNetools();
		// cmd 13 binds a second gateway named Office to the user, so the cmd 10 reply lists two.
		cloud.SubmitRequest(new JSONObject("{\"cmd\":13,\"user_name\":\"demo\",\"user_pwd\":\"123456\",\"ieee_addr\":\"00124B0000A10002\",\"verify_code\":\"100002\",\"dname\":\"Office\"}"));
		String lginfo = cloud.SubmitRequest(new JSONObject("{\"cmd\":10,\"user_name\":\"demo\",\"user_pwd\":\"123456\"}")).toString();

		for (Class<? extends Activity> chooser : List.of(DeviceActivity.class, HistoryDataActivity.class)) {
			// Both passes get the same lginfo string, so the second chooser lists both gateways
			// even after the first one deleted a row.
			Activity screen = Host.start(new Intent(Host.top(), chooser).putExtra("lginfo", lginfo));
			ListView list = screen.findViewById(chooser == DeviceActivity.class ? R.id.lv_device : R.id.lv_history);
			assertEquals("00124B0000A10001,00124B0000A10002", rows(list));
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			showing("是否确定删除设备？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.step();
			assertEquals("00124B0000A10002", rows(list));
			list.performItemClick(null, 0, 0);
			await(MainActivity.class);
			// The chosen gateway is kept: the home screen names it, and later requests use its IEEE.
			assertTrue(Host.screen().contains("Office"));
			SharedPreferences user = Host.top().getSharedPreferences("usermessage", Context.MODE_PRIVATE);
			assertEquals("00124B0000A10002", user.getString("user_device_ieee", ""));
			// Removing the chosen gateway's keys gives the next pass the same starting state.
			user.edit().remove("user_device_name").remove("user_device_ieee").commit();
		}
	}
}
