package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import cloud.CloudServer;

import org.junit.Test;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;

public class HomeTabsTest extends AppTest {

	static final String SENSOR = "00124B0000C00001";

	@Test
	public void the_home_screen_shows_the_names_opens_the_settings_and_starts_the_checks() {
		login("demo", "123456");
		CloudServer.raiseAlarm(1, SENSOR, "防区3");
		launch(MainActivity.class);
		assertTrue(Host.screen().contains("demo") && Host.screen().contains("My SmartHome"));
		// Only back is the screen's own; a volume key is left to the system.
		assertFalse(Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The silent update check finds update.json's newer version; the alarm poll finds the alarm.
		showing("检测到新版本");
		assertTrue(Host.waitFor(() -> AlarmPollTest.notified("防区3报警") != null, 20000));
		click(R.id.main_setting);
		await(User_Setting.class);
	}

	@Test
	public void the_home_tabs_show_the_latest_alarms_the_history_and_the_settings() {
		CloudServer.raiseAlarm(1, SENSOR, "防区1");
		CloudServer.raiseAlarm(1, SENSOR, "防区2");
		MainActivity1 home = login("demo", "123456");
		ListView list = home.findViewById(R.id.list_view1);
		assertTrue(Host.waitFor(() -> list.getAdapter() != null, 20000));
		// One row per date, holding that date's alarms newest first.
		assertEquals(1, list.getAdapter().getCount());
		ListView day = list.getAdapter().getView(0, null, list).findViewById(R.id.list_two);
		assertEquals(2, day.getAdapter().getCount());
		assertTrue(day.getAdapter().getItem(0).toString().endsWith("防区2"));

		click(R.id.tab_history);
		ExpandableListView history = home.findViewById(R.id.expandableListView);
		assertTrue(Host.waitFor(() -> history.getExpandableListAdapter() != null, 20000));
		ExpandableListAdapter groups = history.getExpandableListAdapter();
		assertEquals(4, groups.getGroupCount());
		for (int g = 0; g < 4; g++) {
			assertEquals(2, groups.getChildrenCount(g));
			assertTrue(groups.getChild(g, 0).toString().endsWith("防区2"));
		}
		// Each tab is kept: going back shows the same list again.
		click(R.id.tab_main);
		assertTrue(list.isShown() && list.getAdapter().getCount() == 1);

		click(R.id.tab_me);
		int[] buttons = { R.id.button1, R.id.button2, R.id.button3 };
		Class<?>[] screens = { Mobify_User_Pass.class, User_Setting_GetPass_GetVer.class, User_Setting_Bindphone.class };
		for (int i = 0; i < 3; i++) {
			click(buttons[i]);
			assertTrue(screens[i].isInstance(Host.top()));
			Host.top().finish();
			Host.step();
		}
		// With 我的 showing, the poll finds an alarm: stored, and listed when 首页 is tapped.
		CloudServer.raiseAlarm(1, SENSOR, "防区3");
		AlarmPollTest.poll();
		assertTrue(AlarmPollTest.tempstatus().getString("alarmmessage", "").startsWith("防区3。"));
		click(R.id.tab_main);
		// The list is built anew from the reply: still one date, now with the three alarms.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1
				&& AlarmPollTest.day(list, 0).getAdapter().getItem(0).toString().endsWith("防区3"), 20000));
		assertEquals(3, AlarmPollTest.day(list, 0).getAdapter().getCount());
		assertTrue(list.isShown() && Host.top() == home);
	}

	@Test
	public void after_logging_out_and_in_again_the_home_tab_marks_an_alarm_of_area_0() {
		login("demo", "123456");
		click(R.id.tab_me);
		click(R.id.button7);
		showing("是否退出").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(UserLogin.class);
		type(R.id.userlogin_user_name, "demo");
		type(R.id.userlogin_user_pass, "123456");
		click(R.id.userlogin_button_enter);
		MainActivity1 home = await(MainActivity1.class);
		// The first home's tab is gone with it; only the new one gets the alarm broadcast.
		CloudServer.raiseAlarm(1, SENSOR, "防区0");
		AlarmPollTest.poll();
		assertEquals(255, ((ImageView) home.findViewById(R.id.alarm_dot)).getImageAlpha());
	}
}
