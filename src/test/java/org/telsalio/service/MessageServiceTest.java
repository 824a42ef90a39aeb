/*
 * Checks the background alarm poll end to end. After login and one raised cloud alarm, starting
 * the message service twice must still yield notification 110 within 40 s. Its title and text name
 * the alarm's area, and its tap intent opens Alarm_Message. Finishing the top screen must then
 * leave no MessageThread alive.
 */
package org.telsalio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cloud.CloudServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;
import org.telsalio.weilan.Alarm_Message;

public class MessageServiceTest extends AppTest {

	@Test
	public void the_message_poll_notifies_an_alarm_that_opens_alarm_message() {
		login("demo", "123456");
		CloudServer.raiseAlarm(1, "00124B0000C00001", "防区4");
		// a second start finds the poll running
		for (int i = 0; i < 2; i++)
			Host.top().startService(new Intent(Host.top(), Message_Service.class));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first cmd 39 goes out after the poll's pause of 20 s.
		assertTrue(Host.waitFor(() -> shadowOf(manager).getNotification(110) != null, 40000));
		Notification n = shadowOf(manager).getNotification(110);
		assertEquals("防区4报警", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("My SmartHome：防区4", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).trim());
		// The notification's PendingIntent is not fired; the Intent it wraps is started directly,
		// which is what a tap would deliver.
		Host.start(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(Host.top() instanceof Alarm_Message);
		// the service's end stops its poll
		Host.finish();
		// Scans every live thread in the process, so any poll thread still running after 5 s fails
		// the test.
		assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof Message_Service.MessageThread), 5000));
	}
}
