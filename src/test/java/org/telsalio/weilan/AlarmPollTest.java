/*
 * Drives the alarm poll by hand through Band_Service's cmd 39 request and checks what a hit leaves
 * behind. That covers a notification found by its ticker, the tempstatus preferences holding the
 * newest id, the id list and the message list, the home tab's dot and refreshed list, and the
 * Alarm_Message and My_Message screens. Each test raises alarms on the CloudServer and then calls
 * poll() before checking. The openalarm switch decides whether a request goes out at all.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cloud.CloudServer;

import com.fame.msg.Message_Model;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;

public class AlarmPollTest extends AppTest {

	static final String SENSOR = "00124B0000C00001";

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The alarm notification of the service's poll, by its ticker, or null. */
	static Notification notified(String ticker) {
		// Matches on the ticker text and returns the first match; for example, area text 防区9 gives
		// the ticker 防区9报警.
		for (Notification n : shadowOf(notifications()).getAllNotifications())
			if (ticker.equals(String.valueOf(n.tickerText)))
				return n;
		return null;
	}

	/** One cmd 39 of the service's poll, as MainActivity asks for it, and its reply handled. */
	static void poll() {
		Band_Service.mservice.get_post_message();
		// is_inquiry stays true while the request is outstanding, so this wait of up to 20 s ends
		// once the reply is back. The step after it lets the reply's effects land before the
		// caller checks them.
		assertTrue(Host.waitFor(() -> !Band_Service.mservice.is_inquiry(), 20000));
		Host.step();
	}

	static SharedPreferences tempstatus() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("tempstatus", Context.MODE_PRIVATE);
	}

	/** The nested lines of one date row of FragmentMain's list. */
	static ListView day(ListView list, int row) {
		// Each row of the outer list holds one date; the row's view is built fresh, and its inner
		// list_two holds that date's alarm lines.
		return list.getAdapter().getView(row, null, list).findViewById(R.id.list_two);
	}

	@Test
	public void a_raised_alarm_is_notified_stored_and_marked_on_the_home_tab() {
		CloudServer.raiseAlarm(1, SENSOR, "防区1");
		MainActivity1 home = login("demo", "123456");
		ListView list = home.findViewById(R.id.list_view1);
		assertTrue(Host.waitFor(() -> list.getAdapter() != null, 20000));
		// FragmentMain listed that alarm and keeps its id, so the poll asks only for newer ones.
		poll();
		// The alarm listed at login is not newer than the kept id, so this poll posts nothing.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		int id = CloudServer.raiseAlarm(1, SENSOR, "防区9");
		poll();
		Notification n = notified("防区9报警");
		assertEquals(MainActivity1.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// myalarmid holds the newest id alone, while alarmid and alarmmessage are lists closed by
		// 。 with the newest first; for example, id 7 gives "7。" and area 防区9 gives "防区9。".
		assertEquals(id, tempstatus().getInt("myalarmid", 0));
		assertEquals(id + "。", tempstatus().getString("alarmid", ""));
		assertEquals("防区9。", tempstatus().getString("alarmmessage", ""));
		// The broadcast: FragmentMain shows the dot at area 9's place and fetches the list again.
		ImageView dot = home.findViewById(R.id.alarm_dot);
		// Alpha 255 is fully opaque, so the dot is visible.
		assertEquals(255, dot.getImageAlpha());
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1
				&& day(list, 0).getAdapter().getItem(0).toString().endsWith("防区9"), 20000));
	}

	@Test
	public void an_alarm_whose_text_holds_no_area_number_is_notified_and_stored() {
		login("demo", "123456");
		CloudServer.raiseAlarm(1, SENSOR, "门磁");
		poll();
		assertTrue(notified("门磁报警") != null);
		assertEquals("门磁。", tempstatus().getString("alarmmessage", ""));
		// The -1 default proves the key was written: a text with no area digits stores area 0.
		assertEquals(0, tempstatus().getInt("alarm_area", -1));
	}

	@Test
	public void the_alarm_switch_stops_the_poll_and_clear_empties_the_list() {
		CloudServer.raiseAlarm(1, SENSOR, "防区1");
		MainActivity1 home = login("demo", "123456");
		ListView list = home.findViewById(R.id.list_view1);
		assertTrue(Host.waitFor(() -> list.getAdapter() != null, 20000));
		click(R.id.btn_clear);
		// 清空 leaves the home list with no adapter at all rather than an empty one.
		assertNull(list.getAdapter());

		click(R.id.splitbutton);
		assertFalse(tempstatus().getBoolean("openalarm", true));
		CloudServer.raiseAlarm(1, SENSOR, "防区2");
		Band_Service.mservice.get_post_message();
		// With openalarm false, get_post_message sends nothing, so no inquiry is in flight right
		// after the call.
		assertFalse(Band_Service.mservice.is_inquiry());
		click(R.id.splitbutton);
		poll();
		assertTrue(notified("防区2报警") != null);
	}

	@Test
	public void alarm_message_shows_the_stored_alarms_refreshes_and_clears_them() {
		login("demo", "123456");
		CloudServer.raiseAlarm(1, SENSOR, "防区5");
		poll();
		Alarm_Message screen = Host.start(new Intent(Host.top(), Alarm_Message.class));
		TextView text = screen.findViewById(R.id.textview);
		assertEquals("防区5。", text.getText().toString());
		CloudServer.raiseAlarm(1, SENSOR, "防区6");
		poll();
		assertEquals("防区6。防区5。", text.getText().toString());
		// While Alarm_Message is on top, a hit updates its text in place and posts no
		// notification.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		click(R.id.btn_clear);
		assertEquals("无报警信息", text.getText().toString());
		// A null default tells a stored empty string apart from a missing key.
		assertEquals("", tempstatus().getString("alarmmessage", null));
		click(R.id.splitbutton);
		assertFalse(tempstatus().getBoolean("openalarm", true));
	}

	@Test
	public void my_message_lists_the_stored_alarms() {
		login("demo", "123456");
		// Alarm_Message's 清空 empties only the messages: My_Message lists just the alarms stored after it.
		CloudServer.raiseAlarm(1, SENSOR, "防区6");
		poll();
		Host.start(new Intent(Host.top(), Alarm_Message.class));
		click(R.id.btn_clear);
		Host.top().finish();
		Host.step();
		int first = CloudServer.raiseAlarm(1, SENSOR, "防区7");
		int second = CloudServer.raiseAlarm(1, SENSOR, "防区8");
		// A hit polls again at once, so one poll stores both.
		poll();
		assertTrue(Host.waitFor(() -> tempstatus().getString("alarmid", "").startsWith(second + "。" + first + "。"), 20000));
		My_Message screen = Host.start(new Intent(Host.top(), My_Message.class));
		ListView list = screen.findViewById(R.id.list_view);
		// Only the two alarms stored after the clear are listed, newest first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(second, ((Message_Model) list.getItemAtPosition(0)).getId());
		assertEquals(first, ((Message_Model) list.getItemAtPosition(1)).getId());
		assertTrue(Host.screen().contains("防区8") && Host.screen().contains("防区7") && !Host.screen().contains("防区6"));
		// The row click carries no assertion; it only has to run without throwing.
		shadowOf(list).performItemClick(1);
	}
}
