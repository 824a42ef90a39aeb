/*
 * Drives the log-in screens through AppTest's helpers against CloudServer, then checks what the
 * app stored in SharedPreferences, what CloudServer recorded and which screen is on top. The tests
 * cover a good log-in, a wrong password, an account with no gateway that binds one by a typed or a
 * scanned code, and a second start while already logged in.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import cloud.CloudServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;

public class LoginTest extends AppTest {

	@Test
	public void log_in_initialises_the_gateway_table_and_opens_the_home_tabs() {
		// login hands back the home activity, and its "usermessage" preferences must then hold the
		// account name together with the did and IEEE of gateway 1.
		MainActivity1 home = login("demo", "123456");
		SharedPreferences user = home.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
		assertEquals("demo", user.getString("user_able_name", null));
		assertEquals(1, user.getInt("user_device_did", 0));
		assertEquals("00124B0000A10001", user.getString("user_device_ieee", null));
		// Only a substring of merchent_url is checked, so the rest of the stored URL may change
		// without breaking this test.
		assertTrue(user.getString("merchent_url", "").contains("400-000-0000"));
		// cmd 24 and 17 gave the new gateway its table, which Dev_Table_Deal stored.
		assertTrue(CloudServer.peek("gw:1").contains("\"table_version\""));
		// A table_version must now be present on both sides: in CloudServer's record of gateway 1
		// and in the app's user_devtable preferences.
		assertTrue(home.getSharedPreferences("user_devtable", Context.MODE_PRIVATE).contains("table_version"));
	}

	@Test
	public void a_wrong_password_stays_on_the_login_screen() {
		launch(UserLogin.class);
		type(R.id.userlogin_user_name, "demo");
		// 654321 is not the password the other tests log in with, so the log-in must fail and
		// UserLogin must stay on top.
		type(R.id.userlogin_user_pass, "654321");
		click(R.id.userlogin_button_enter);
		toast("登录失败。 用户名或密码错误");
		assertTrue(Host.top() instanceof UserLogin);
	}

	@Test
	public void an_account_without_gateway_binds_a_typed_code_then_logs_in() {
		login_without_gateway();
		// the log-in's progress dialog is closed, not left over the login screen
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// The first verify code, 999999, must be refused before 100002 binds the same IEEE.
		type(R.id.login_band_edittext1, "00124B0000A10002");
		type(R.id.login_band_edittext2, "999999");
		click(R.id.login_band_button1);
		toast("验证错误");
		type(R.id.login_band_edittext2, "100002");
		click(R.id.login_band_button1);
		// After a successful bind the app returns to UserLogin, and the enter button alone logs
		// in, so the test relies on the fields still being filled.
		await(UserLogin.class);
		click(R.id.userlogin_button_enter);
		await(MainActivity1.class);
		assertEquals("00124B0000A10002", Host.top().getSharedPreferences("usermessage", Context.MODE_PRIVATE).getString("user_device_ieee", null));
	}

	@Test
	public void a_scanned_gateway_code_fills_the_bind_screen() throws Exception {
		login_without_gateway();
		sticker("00124B0000A10003", "100003", 3);
		click(R.id.login_band_scanbutton);
		// waitFor polls for up to 10000 ms until Login_Band is on top with the sticker's 100003 in
		// its verify field.
		assertTrue(Host.waitFor(() -> Host.top() instanceof Login_Band
				&& "100003".equals(((android.widget.TextView) Host.top().findViewById(R.id.login_band_edittext2)).getText().toString()), 10000));
		click(R.id.login_band_button1);
		await(UserLogin.class);
		// CloudServer files a new gateway under the highest did plus one, so with gateway 1
		// already present the scanned IEEE must land in gateway 2.
		assertTrue(CloudServer.peek("user:nogate") != null && CloudServer.peek("gw:2").contains("00124B0000A10003"));
	}

	@Test
	public void a_logged_in_start_opens_the_home_screen() {
		login("demo", "123456");
		// With a session left by login, launching MainActivity must show the user name instead of
		// asking for a new log-in.
		launch(MainActivity.class);
		assertTrue(Host.screen().contains("demo"));
	}
}
