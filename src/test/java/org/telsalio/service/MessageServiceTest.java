package org.telsalio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;
import org.telsalio.weilan.Alarm_Message;

public class MessageServiceTest extends AppTest {

	/** Its thread polls until stopped, and nothing of the app stops it: it must not outlive the test. */
	@After
	public void stop() {
		Message_Service service = Host.service(Message_Service.class);
		Message_Service.MessageThread thread = service == null ? null : ReflectionHelpers.getField(service, "messageThread");
		if (thread != null) {
			thread.isRunning = false;
			thread.interrupt();
		}
	}

	@Test
	public void the_message_poll_notifies_an_alarm_that_opens_alarm_message() {
		login("demo", "123456");
		CloudServer.raiseAlarm(1, "00124B0000C00001", "防区4");
		Host.top().startService(new Intent(Host.top(), Message_Service.class));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first cmd 39 goes out after the poll's pause of 20 s.
		assertTrue(Host.waitFor(() -> shadowOf(manager).getNotification(110) != null, 40000));
		Notification n = shadowOf(manager).getNotification(110);
		assertEquals("防区4报警", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("My SmartHome：防区4", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).trim());
		Host.start(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(Host.top() instanceof Alarm_Message);
	}
}
