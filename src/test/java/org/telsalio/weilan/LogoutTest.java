/*
 * Checks three log-out entry points: the Me tab, the user name on the home screen and the settings
 * screen. Each one must confirm through the same dialog and then clear the stored user.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.telsalio.host.AppTest;

public class LogoutTest extends AppTest {

	/** Confirms the log-out dialog: stored data cleared, the app relaunched to log in. */
	private static void confirm_logout() {
		showing("是否退出").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		UserLogin screen = await(UserLogin.class);
		assertNull(screen.getSharedPreferences("usermessage", Context.MODE_PRIVATE).getString("user_able_name", null));
		assertFalse(screen.getSharedPreferences("softmessage", Context.MODE_PRIVATE).getBoolean("user_has_login", false));
	}

	@Test
	public void log_out_from_the_home_screen_the_settings_and_the_me_tab() {
		login("demo", "123456");
		click(R.id.tab_me);
		click(R.id.button7);
		confirm_logout();
		// Each round logs in again because the previous confirmation cleared the session, and
		// MainActivity is launched to reach its own entry points.
		login("demo", "123456");
		launch(MainActivity.class);
		click(R.id.main_username_text);
		confirm_logout();
		login("demo", "123456");
		launch(MainActivity.class);
		click(R.id.main_setting);
		await(User_Setting.class);
		click(R.id.button7);
		confirm_logout();
	}
}
