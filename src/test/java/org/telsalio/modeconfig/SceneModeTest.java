package org.telsalio.modeconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cloud.CloudServer;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;
import org.telsalio.mclass.Dev_Table_Deal;
import org.telsalio.weilan.Band_Service;
import org.telsalio.weilan.R;

public class SceneModeTest extends AppTest {

	private static final String EMPTY = "点击添加";

	/** The first scene's page (action id 8) of a Mode_Config opened now, once its load (cmd 32) is answered. */
	private static Mode_Activity open() {
		Mode_Config config = Host.start(new Intent(Host.top(), Mode_Config.class));
		Mode_Activity page = (Mode_Activity) config.manager.getActivity("activity0");
		assertTrue(Host.waitFor(() -> page.findViewById(R.id.head_progressBar).getVisibility() == View.GONE, 20000));
		return page;
	}

	private static View slot(Mode_Activity page, int i) {
		return ((PullToRefreshGridView) page.findViewById(R.id.mode_config)).getRefreshableView().getChildAt(i);
	}

	private static boolean shows(Mode_Activity page, String... texts) {
		for (int i = 0; i < texts.length; i++)
			if (!texts[i].equals(((TextView) slot(page, i).findViewById(R.id.textview)).getText().toString()))
				return false;
		return true;
	}

	/** add_button of the slot, then in the picker the device (group) and its action (child). */
	private static void choose(Mode_Activity page, int i, String device, String action) {
		slot(page, i).findViewById(R.id.add_button).performClick();
		ExpandableListView tree = (ExpandableListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.exlistview);
		ExpandableListAdapter adapter = tree.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if (adapter.getGroup(g).equals(device)) {
				tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
				for (int c = 0; c < adapter.getChildrenCount(g); c++)
					if (adapter.getChild(g, c).equals(action))
						tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
			}
		Host.step();
	}

	private static void save(Mode_Activity page) {
		ArrayList<View> save = new ArrayList<>();
		page.getWindow().getDecorView().findViewsWithText(save, "保存", View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		toast("保存成功");
	}

	/** A finger drags the grid down from its top and lets go. */
	private static void pull(Mode_Activity page) {
		View grid = page.findViewById(R.id.mode_config);
		long t = SystemClock.uptimeMillis();
		float[] ys = { 10, 40, 60, 1000 };
		for (int k = 0; k < ys.length; k++)
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[k], 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	@Test
	public void a_scene_is_chosen_saved_and_reloaded() throws Exception {
		install();
		Mode_Activity page = open();
		// The first page shows its scene's name, and a tap on a dot turns the pager to that page.
		assertEquals(page.getString(R.string.main_profile_button1_text), ((TextView) page.findViewById(R.id.title_bar_text)).getText().toString());
		ViewPager pager = Host.top().findViewById(R.id.viewpager);
		click(R.id.iview3);
		assertEquals(2, pager.getCurrentItem());
		click(R.id.iview1);
		assertEquals(0, pager.getCurrentItem());
		choose(page, 0, "客厅2键开关", "B开");
		choose(page, 1, "客厅窗帘开关", "关闭");
		choose(page, 2, "客厅门磁传感器", "布防");
		choose(page, 3, "客厅电视机", "音量加");
		assertTrue(shows(page, "客厅2键开关B开", "客厅窗帘开关关闭", "客厅门磁传感器布防", "客厅电视机音量加"));
		slot(page, 1).findViewById(R.id.del_button).performClick();
		Host.step();
		assertTrue(shows(page, "客厅2键开关B开", EMPTY, "客厅门磁传感器布防"));

		save(page);
		// light 2 channel B on, sensor 85 armed, appliance 35 button 1
		assertTrue(CloudServer.peek("gw:1").contains("\"scenes\":{\"8\":[29,452,191]}"));

		// an unsaved change, then the pull reloads what was saved
		slot(page, 0).findViewById(R.id.del_button).performClick();
		Host.step();
		assertTrue(shows(page, EMPTY));
		pull(page);
		assertTrue(Host.waitFor(() -> shows(page, "客厅2键开关B开", "客厅门磁传感器布防", "客厅电视机音量加", EMPTY), 20000));

		// the sensor leaves the gateway (the service's cmd 16, 30, 35, 16, 16): its saved id is no longer in the tree
		Host.top().getSharedPreferences("user_del_device", Context.MODE_PRIVATE).edit().putString("ieee", DEVICES[3]).commit();
		Band_Service.mservice.net_exit_thread();
		assertTrue(Host.waitFor(() -> !Band_Service.mservice.get_server_staus(), 60000));
		showing("设备删除成功，您的用户配置已经更新，请点击确定更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		open();
		toast("配置数据已过时，请重新登陆，若无效则重新配置");
	}

	@Test
	public void a_light_without_action_ids_is_offered_and_a_broken_record_makes_the_saved_scene_outdated() throws Exception {
		install(DEVICES[1], DEVICES[2]);
		// the table stored again as the app stores a received one, its light without action_ids
		JSONObject table = new JSONObject(Host.top().getSharedPreferences("user_devtable", Context.MODE_PRIVATE).getString("user_device_table", ""));
		table.getJSONArray("lights").getJSONObject(0).remove("action_ids");
		new Dev_Table_Deal(Host.top()).Analyze(table);
		Mode_Activity page = open();
		choose(page, 0, "客厅2键开关", "B开");
		assertTrue(shows(page, "客厅2键开关B开"));
		save(page);
		// a curtain stored without its room: no device tree, so the saved action is not found
		table.getJSONArray("curtains").getJSONObject(0).remove("room");
		new Dev_Table_Deal(Host.top()).Analyze(table);
		open();
		toast("配置数据已过时，请重新登陆，若无效则重新配置");
	}
}
