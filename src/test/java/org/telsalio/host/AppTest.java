package org.telsalio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import cloud.CloudServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telsalio.weilan.Band_Service;
import org.telsalio.weilan.Login_Band;
import org.telsalio.weilan.MainActivity1;
import org.telsalio.weilan.R;
import org.telsalio.weilan.UserLogin;
import org.telsalio.weilan.User_Add_Device;
import org.telsalio.weilan.User_Device_List;

/**
 * Base of the app's tests: the cloud stand-in from its seeds, and the user's hands on the screens
 * the host shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void cloud() {
		CloudServer.start();
		CloudServer.reset();
	}

	@After
	public void end() {
		Host.finish();
	}

	/** Starts the app and waits for the screen of that class. */
	protected static void launch(Class<? extends Activity> screen) {
		Host.launch();
		await(screen);
	}

	/** From the app's start, logs in through UserLogin to the tabbed home. */
	protected static MainActivity1 login(String user, String pwd) {
		enter(user, pwd);
		return await(MainActivity1.class);
	}

	/** From the app's start, logs in as nogate, which has no gateway: UserLogin opens Login_Band. */
	protected static Login_Band login_without_gateway() {
		enter("nogate", "123456");
		return await(Login_Band.class);
	}

	private static void enter(String user, String pwd) {
		launch(UserLogin.class);
		type(R.id.userlogin_user_name, user);
		type(R.id.userlogin_user_pass, pwd);
		click(R.id.userlogin_button_enter);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T await(Class<T> screen) {
		assertTrue("no " + screen.getSimpleName() + " in time, on " + Host.screen(),
				Host.waitFor(() -> screen.isInstance(Host.top()), 20000));
		return (T) Host.top();
	}

	protected static void type(int id, String text) {
		((TextView) Host.top().findViewById(id)).setText(text);
	}

	protected static void click(int id) {
		Host.top().findViewById(id).performClick();
		Host.step();
	}

	/** Waits until a toast with that text was shown. */
	protected static void toast(String text) {
		assertTrue("no toast " + text, Host.waitFor(() -> ShadowToast.showedToast(text), 20000));
	}

	/** What install() adds when given nothing: a 1-key and a 2-key light switch, a curtain, a door sensor and a TV. */
	protected static final String[] DEVICES = { "00124B0000B20001", "00124B0000B20002", "00124B0000B20006", "00124B0000B20007", "00124B0000B20009" };

	/**
	 * Logs in as demo and installs the devices (IEEE codes of products.json) through the app: each scanned in
	 * User_Add_Device into room 0, then committed from User_Device_List and the service's result dialog
	 * confirmed, so user_devtable holds them. Leaves User_Device_List, empty again, on top of the home tabs.
	 */
	protected static void install(String... ieees) throws Exception {
		login("demo", "123456");
		Host.start(new Intent(Host.top(), User_Device_List.class));
		JSONObject products = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("cloud.dir", "stubs/cloud"),
				"data", "products.json")), StandardCharsets.UTF_8));
		for (String ieee : ieees.length == 0 ? DEVICES : ieees) {
			click(R.id.user_device_list_add);
			await(User_Add_Device.class);
			sticker(ieee, products.getJSONObject(ieee).getString("verify_code"), products.getJSONObject(ieee).getInt("model_id"));
			click(R.id.regist_device_scanbutton);
			assertTrue(Host.waitFor(() -> ieee.equals(((TextView) Host.top().findViewById(R.id.user_add_device_edittext2)).getText().toString()), 10000));
			click(R.id.regist_device_button1);
			await(User_Device_List.class);
		}
		click(R.id.user_device_list_sure);
		showing("您确定要添加列表中设备么？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// cmd 16, 45, 28, then cmd 29 after 10 s and every 6.5 s until joined, then 16 twice: busy until the result dialog
		assertTrue(Host.waitFor(() -> !Band_Service.mservice.get_server_staus(), 60000));
		showing("设备添加成功，您的用户配置已经更新，请点击确定更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.step();
	}

	/** Waits for a shown dialog, of all those shown, with that title or message. */
	protected static AlertDialog showing(String text) {
		AlertDialog[] found = new AlertDialog[1];
		assertTrue("no dialog " + text, Host.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
						|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		}, 20000));
		return found[0];
	}

	/** Waits until the service's add, delete or rename ends, then checks that it shows just that dialog, and closes it. */
	protected static void failed(String message) {
		assertTrue("still busy", Host.waitFor(() -> !Band_Service.mservice.get_server_staus(), 20000));
		List<String> up = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				up.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
				d.dismiss();
			}
		assertEquals(Arrays.asList(message), up);
	}

	/** The QR code the scanner stand-in reads next (the sticker on a device). */
	protected static void sticker(String ieee, String verify, int type) throws Exception {
		String text = "{\"IEEE\":\"" + ieee + "\",\"VERIFY\":\"" + verify + "\",\"TYPE\":\"" + Integer.toHexString(type) + "\"}";
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
			}
		}
		File file = File.createTempFile("sticker", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty(CaptureActivity.IMAGE_SETTING, file.getPath());
	}
}
