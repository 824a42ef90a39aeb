/*
 * Starts the app through Host.launch, whose first screen is Band_Service. It checks that the app
 * reaches UserLogin with Band_Service.mservice set to the running FameNetDel_Service, and that the
 * start screen can be finished after its connection reports a disconnect.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;
import org.telsalio.service.FameNetDel_Service;

public class StartTest extends AppTest {

	@Test
	public void clean_start_reaches_the_login_screen_through_the_service() {
		Host.launch();
		assertTrue(Host.waitFor(() -> Host.top() instanceof UserLogin, 10000));
		assertSame(Host.service(FameNetDel_Service.class), Band_Service.mservice);
	}

	@Test
	public void the_start_screen_closes_after_the_service_disconnected() {
		Band_Service start = (Band_Service) Host.launch();
		assertTrue(Host.waitFor(() -> Host.top() instanceof UserLogin, 10000));
		start._connection.onServiceDisconnected(null);
		Host.finish();
	}
}
