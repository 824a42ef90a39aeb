package org.telsalio.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telsalio.weilan.Band_Service;

/**
 * The app's start (README): launches it from its launcher activity and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Host.launch();
		Host.waitFor(() -> !(Host.top() instanceof Band_Service), 10000);
		System.out.println("\n=== screen ===\n" + Host.screen() + "\n==============");
	}
}
