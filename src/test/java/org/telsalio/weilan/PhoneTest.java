/*
 * Binds a phone to the gateway-less account, then checks that the password-reset screen can send
 * that account a code.
 */
package org.telsalio.weilan;

import static org.junit.Assert.assertTrue;

import cloud.CloudServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.telsalio.host.AppTest;

public class PhoneTest extends AppTest {

	@Test
	public void a_bound_phone_receives_the_password_reset_code() {
		// nogate has no phone: it binds a gateway, logs in, then binds a phone from the Me tab.
		login_without_gateway();
		type(R.id.login_band_edittext1, "00124B0000A10002");
		type(R.id.login_band_edittext2, "100002");
		click(R.id.login_band_button1);
		await(UserLogin.class);
		click(R.id.userlogin_button_enter);
		await(MainActivity1.class);
		click(R.id.tab_me);
		click(R.id.button3);
		await(User_Setting_Bindphone.class);
		type(R.id.regist_phone_edittext1, "13900000002");
		click(R.id.regist_phone_verbutton);
		toast("发送成功，请稍后");
		// "0" cannot match CloudServer's six-digit code, so the first confirmation must fail.
		type(R.id.regist_phone_edittext2, "0");
		click(R.id.regist_phone_button1);
		toast("验证失败，验证码错误。");
		type(R.id.regist_phone_edittext2, CloudServer.lastSmsCode("nogate"));
		click(R.id.regist_phone_button1);
		toast("手机绑定成功");
		await(MainActivity1.class);
		assertTrue(CloudServer.peek("user:nogate").contains("13900000002"));
		click(R.id.button2);
		await(User_Setting_GetPass_GetVer.class);
		// Clearing earlier toasts means the next check can only see the reset request's toast,
		// whose text is the same as the bind request's.
		ShadowToast.reset();
		click(R.id.button1);
		toast("发送成功，请稍后");
	}
}
