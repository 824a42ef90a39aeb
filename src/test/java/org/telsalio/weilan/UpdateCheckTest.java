/*
 * Tests the Check_and_update screen and the check run from the home screen against the update
 * files CloudServer serves. installed changes the version code the app reads, so the same served
 * update counts as newer or not. The tests cover a download handed to the installer, the
 * up-to-date and no-network dialogs, and a home-screen check that only speaks up for a newer
 * version.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import cloud.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;
import org.telsalio.util.Config;

public class UpdateCheckTest extends AppTest {

	private static final String NEW_VERSION = "检测到新版本";

	/** The installed version code Config.getVerCode reads (the manifest gives 1, update.json 2). */
	private static void installed(int verCode) {
		// Editing Robolectric's mutable package info makes later version reads see verCode.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("org.kith.famesmart.ricetraders").versionCode = verCode;
	}

	private static Check_and_update open() {
		// The update screen is started from the home activity that login returns.
		return Host.start(new Intent(login("demo", "123456"), Check_and_update.class));
	}

	@Test
	public void a_newer_version_is_downloaded_and_handed_to_the_installer() throws Exception {
		Check_and_update screen = open();
		assertEquals("1.0", ((TextView) screen.findViewById(R.id.current_version)).getText().toString());
		assertTrue(Host.waitFor(() -> "1.1".equals(((TextView) screen.findViewById(R.id.latest_version)).getText().toString()), 20000));
		click(R.id.button_updata);
		showing(NEW_VERSION).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Host.external collects the intents the app sends outside itself, and the first of them
		// must view the file as an APK.
		assertTrue(Host.waitFor(() -> !Host.external.isEmpty(), 20000));
		Intent install = Host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match, byte for byte, the APK under data/www/update_json/commu.
		assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("cloud.dir", "stubs/cloud"), "data/www/update_json/commu", Config.UPDATE_APKNAME)),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void the_latest_version_and_no_network_are_told() {
		open();
		installed(2);
		click(R.id.button_updata);
		showing("当前版本为最新版本");
		CloudServer.stop();
		try {
			click(R.id.button_updata);
			showing("请检查你的网络是否连接");
		} finally {
			CloudServer.start();
		}
	}

	private static boolean newVersionShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && NEW_VERSION.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void the_home_screen_check_speaks_only_of_a_newer_version() {
		login("demo", "123456");
		installed(2);
		launch(MainActivity.class);
		// The service's check runs on a thread of CheckUpdate's own.
		assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("org.telsalio.mclass.CheckUpdate$")), 20000));
		// Once the check's threads are gone, one Host.step runs before asserting that no
		// new-version dialog is showing; with version 1 installed, the second launch must show
		// one.
		Host.step();
		assertFalse(newVersionShown());
		installed(1);
		launch(MainActivity.class);
		showing(NEW_VERSION);
	}
}
