// Stand-in for zxing's Android scanner activity (not served): in place of the camera it decodes a QR image file with zxing core.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

/**
 * Reads the image file named by the system property "capture.image" (a setting the start or a test
 * gives). The code holds a JSON object with IEEE, VERIFY and TYPE (hex device type); they come back
 * as extras with resultCode 2, which is what the callers switch on.
 */
public class CaptureActivity extends Activity {

	public static final String IMAGE_SETTING = "capture.image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(System.getProperty(IMAGE_SETTING));
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
			JSONObject code = new JSONObject(text);
			Intent data = new Intent();
			data.putExtra("IEEE", code.getString("IEEE"));
			data.putExtra("VERIFY", code.getString("VERIFY"));
			data.putExtra("TYPE", code.getString("TYPE"));
			setResult(2, data);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
