package org.telsalio.host;

import cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telsalio.weilan.Band_Service;

/**
 * The app's start (README): begins the cloud stand-in, launches the app from its launcher activity
 * and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		CloudServer.start();
		Host.launch();
		Host.waitFor(() -> !(Host.top() instanceof Band_Service), 10000);
		System.out.println("\n=== screen ===\n" + Host.screen() + "\n==============");
	}
}
