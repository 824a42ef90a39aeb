/*
 * Logs in, taps the home screen's manual tile and checks that the first child of Main_Manual's
 * content view is a WebView that last loaded the fixed manual URL.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.telsalio.host.AppTest;

public class ManualTest extends AppTest {

	@Test
	public void the_manual_tile_opens_the_manual() {
		login("demo", "123456");
		launch(MainActivity.class);
		click(R.id.main_manual);
		WebView page = (WebView) ((ViewGroup) await(Main_Manual.class).findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.manuals.example/product/usermanual.html", shadowOf(page).getLastLoadedUrl());
	}
}
