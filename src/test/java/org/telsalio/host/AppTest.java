package org.telsalio.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import cloud.CloudServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telsalio.weilan.MainActivity1;
import org.telsalio.weilan.R;
import org.telsalio.weilan.UserLogin;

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

	/** Starts the app and waits for the screen of that class. */
	protected static void launch(Class<? extends Activity> screen) {
		Host.launch();
		await(screen);
	}

	/** From the app's start, logs in through UserLogin to the tabbed home. */
	protected static MainActivity1 login(String user, String pwd) {
		launch(UserLogin.class);
		type(R.id.userlogin_user_name, user);
		type(R.id.userlogin_user_pass, pwd);
		click(R.id.userlogin_button_enter);
		return await(MainActivity1.class);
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
