/*
 * Sets the gateway's clock from Mobify_System. The screen first reads the gateway time. The date
 * popup's wheels and the time popup's wheels then each send a change, and the shown date or time
 * must update within 20 s.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;
import org.telsalio.wheelview.WheelView;

public class GatewayClockTest extends AppTest {

	private static String shown(int id) {
		return ((TextView) Host.top().findViewById(id)).getText().toString();
	}

	/** Opens the popup the button shows and returns its view. */
	private static View popup(int button) {
		click(button);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	@Test
	public void the_wheels_set_the_gateway_date_and_time_and_it_is_read_again() {
		MainActivity1 home = login("demo", "123456");
		Host.start(new Intent(home, Mobify_System.class));
		toast("获取系统时间成功");
		// The date read back is shown as yyyy-MM-dd and must not be the zero date.
		assertTrue(shown(R.id.textview1).matches("\\d{4}-\\d{2}-\\d{2}") && !shown(R.id.textview1).startsWith("0000"));

		// Wheel indexes count from each wheel's first value: year 2030 is index 60 from 1970,
		// February is index 1 and day 29 is index 28.
		View date = popup(R.id.button1);
		((WheelView) date.findViewById(R.id.wheelview1)).setCurrentItem(2030 - 1970);
		((WheelView) date.findViewById(R.id.wheelview2)).setCurrentItem(2 - 1);
		((WheelView) date.findViewById(R.id.wheelview3)).setCurrentItem(29 - 1);
		date.findViewById(R.id.date_button).performClick();
		// 2030 has no 29 February: the day wheel ends on the 28th.
		assertTrue(Host.waitFor(() -> shown(R.id.textview1).equals("2030-02-28"), 20000));
		toast("修改系统时间成功");

		// Hour index 8 and minute index 5 give 08:05; the date stays as set, and the popup closes
		// after confirming.
		View time = popup(R.id.button2);
		((WheelView) time.findViewById(R.id.wheelview1)).setCurrentItem(8);
		((WheelView) time.findViewById(R.id.wheelview2)).setCurrentItem(5);
		time.findViewById(R.id.time_button).performClick();
		assertTrue(Host.waitFor(() -> shown(R.id.textview2).equals("08:05"), 20000));
		assertEquals("2030-02-28", shown(R.id.textview1));
		assertTrue(!time.isShown());
	}
}
