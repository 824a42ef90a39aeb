package org.telsalio.regist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cloud.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.telsalio.host.AppTest;
import org.telsalio.host.Host;
import org.telsalio.weilan.MainActivity1;
import org.telsalio.weilan.Main_Manual;
import org.telsalio.weilan.R;
import org.telsalio.weilan.UserLogin;

public class RegistTest extends AppTest {

	/** From the login screen to the account screen, with the gateway code typed. */
	private static void to_regist_user() {
		launch(UserLogin.class);
		click(R.id.regist_tv);
		await(RegistDevice.class);
		type(R.id.regist_device_edittext1, "00124B0000A10004");
		type(R.id.regist_device_edittext2, "100004");
		// Only a gateway accepted here opens RegistUser; otherwise the await below fails after 20
		// s.
		click(R.id.regist_device_button1);
		await(RegistUser.class);
	}

	@Test
	public void a_new_account_with_its_gateway_logs_in() {
		to_regist_user();
		type(R.id.regist_user_edittext1, "newuser");
		type(R.id.regist_user_edittext2, "abcdef");
		type(R.id.regist_user_edittext3, "abcdef");
		// Ticks the agreement box; without it the screen refuses with the agreement toast, as the
		// next test shows.
		click(R.id.regist_check);
		click(R.id.regist_user_button1);
		toast("注册成功，请登陆");
		await(UserLogin.class);
		// cmd 13 runs on its own thread after cmd 3
		assertTrue(Host.waitFor(() -> String.valueOf(CloudServer.peek("gw:2")).contains("\"owner\":\"newuser\""), 10000));
		type(R.id.userlogin_user_name, "newuser");
		type(R.id.userlogin_user_pass, "abcdef");
		click(R.id.userlogin_button_enter);
		// The stored user_device_ieee shows that the new account logged in bound to the gateway
		// registered above.
		assertEquals("00124B0000A10004", await(MainActivity1.class).getSharedPreferences("usermessage", Context.MODE_PRIVATE).getString("user_device_ieee", null));
	}

	@Test
	public void the_account_screen_refuses_bad_input_and_links_the_agreement() {
		to_regist_user();
		// Each refusal's toast is awaited before the input is fixed for the next check: empty
		// fields, unequal passwords, unticked agreement, then the taken name demo.
		click(R.id.regist_user_button1);
		toast("用户名或者密码不能为空");
		type(R.id.regist_user_edittext1, "demo");
		type(R.id.regist_user_edittext2, "abcdef");
		type(R.id.regist_user_edittext3, "abcdeg");
		click(R.id.regist_user_button1);
		toast("两次输入用户密码不一致");
		type(R.id.regist_user_edittext3, "abcdef");
		click(R.id.regist_user_button1);
		toast("您必须先遵守示例用户协议");
		click(R.id.regist_check);
		click(R.id.regist_user_button1);
		toast("用户名已经存在，请更改用户名");
		click(R.id.link_text);
		// Main_Manual's content view holds the WebView as its first child.
		WebView page = (WebView) ((ViewGroup) await(Main_Manual.class).findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://cloud-vendor.example/pr.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void another_gateway_is_listed_at_the_next_log_in() {
		login("demo", "123456");
		Host.start(new Intent(Host.top(), RegistNewDevice.class));
		type(R.id.regist_device_edittext1, "00124B0000A10005");
		type(R.id.regist_device_edittext2, "100005");
		type(R.id.regist_device_edittext3, "Second Home");
		click(R.id.regist_device_button1);
		assertTrue(Host.waitFor(() -> String.valueOf(CloudServer.peek("gw:2")).contains("\"owner\":\"demo\""), 10000));
		Host.start(new Intent(Host.top(), UserLogin.class));
		// The app prints the cmd 10 reply it reads.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream std = System.out;
		// Output is captured only around the login and restored in finally, so a failing await
		// does not leave System.out redirected for later tests.
		System.setOut(new PrintStream(out, true));
		try {
			click(R.id.userlogin_button_enter);
			await(MainActivity1.class);
		} finally {
			System.setOut(std);
		}
		assertTrue(out.toString().contains("\"dname\":\"Second Home\""));
	}
}
