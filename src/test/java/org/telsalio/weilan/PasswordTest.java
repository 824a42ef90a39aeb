/*
 * Exercises three ways of changing a password: a reset from the login screen by SMS code, a change
 * with the old password from settings, and a reset by SMS code from settings. Codes are read back
 * with CloudServer.lastSmsCode. Results are checked through toasts, the next screen, or the
 * password stored by CloudServer and by the app.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cloud.CloudServer;

import org.junit.Test;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;

public class PasswordTest extends AppTest {

	/** Logged in, the home screen's settings tile. */
	private static void to_settings() {
		login("demo", "123456");
		launch(MainActivity.class);
		click(R.id.main_setting);
		await(User_Setting.class);
	}

	@Test
	public void a_forgotten_password_is_reset_from_the_login_screen() {
		launch(UserLogin.class);
		click(R.id.userlogin_forget_text);
		await(UserLogin_ForgetPass_Ver.class);
		type(R.id.edittext1, "demo");
		click(R.id.button1);
		toast("发送成功，请稍后");
		// A single "0" can never match, because CloudServer makes every code six digits long.
		type(R.id.edittext2, "0");
		click(R.id.button2);
		toast("验证失败，错误代码000004");
		type(R.id.edittext2, CloudServer.lastSmsCode("demo"));
		click(R.id.button2);
		await(UserLogin_ForgetPass_Set.class);
		type(R.id.edittext1, "654321");
		type(R.id.edittext2, "654321");
		click(R.id.button);
		toast("修改密码成功");
		// This screen stays after success; the user goes back to log in.
		Host.top().finish();
		await(UserLogin.class);
		// The old 123456 must now be refused, and only 654321 accepted.
		type(R.id.userlogin_user_name, "demo");
		type(R.id.userlogin_user_pass, "123456");
		click(R.id.userlogin_button_enter);
		toast("登录失败。 用户名或密码错误");
		type(R.id.userlogin_user_pass, "654321");
		click(R.id.userlogin_button_enter);
		await(MainActivity1.class);
	}

	@Test
	public void a_changed_password_is_used_by_the_relaunched_app() {
		to_settings();
		click(R.id.button1);
		await(Mobify_User_Pass.class);
		click(R.id.button);
		showing("输入信息不能为空");
		// A wrong old password, 000000, must fail even though the two new entries agree.
		type(R.id.edittext1, "000000");
		type(R.id.edittext2, "654321");
		type(R.id.edittext3, "654321");
		click(R.id.button);
		toast("账号登录失败");
		type(R.id.edittext1, "123456");
		click(R.id.button);
		toast("修改成功");
		await(MainActivity.class);
		// A later request, cmd 4, carries the new password.
		click(R.id.main_setting);
		await(User_Setting.class);
		click(R.id.button3);
		await(User_Setting_Bindphone.class);
		type(R.id.regist_phone_edittext1, "13900000002");
		// CloudServer answers cmd 4 only when user_pwd matches its stored password, so this toast
		// shows that the app sent 654321.
		click(R.id.regist_phone_verbutton);
		toast("发送成功，请稍后");
	}

	@Test
	public void a_password_reset_by_sms_is_kept_by_the_relaunched_app() {
		to_settings();
		click(R.id.button2);
		await(User_Setting_GetPass_GetVer.class);
		click(R.id.button1);
		toast("发送成功，请稍后");
		type(R.id.edittext1, CloudServer.lastSmsCode("demo"));
		click(R.id.button2);
		await(User_Setting_Setting_Pass.class);
		type(R.id.edittext1, "654321");
		type(R.id.edittext2, "654321");
		click(R.id.button);
		toast("修改密码成功");
		MainActivity home = await(MainActivity.class);
		// The new password must be kept in two places: in CloudServer's user record and in the
		// app's usermessage preferences.
		assertTrue(CloudServer.peek("user:demo").contains("\"654321\""));
		assertEquals("654321", home.getSharedPreferences("usermessage", Context.MODE_PRIVATE).getString("user_able_pass", null));
	}
}
