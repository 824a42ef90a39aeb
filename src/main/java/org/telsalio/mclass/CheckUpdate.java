package org.telsalio.mclass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.telsalio.debug.FameDebug;
import org.telsalio.util.Config;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares the app's version with the latest one in update.json on Config.UPDATE_SERVER and
 * downloads the new apk. Replies to the handler: 1001 (with the text for the dialog) when a newer
 * version exists, 1002 when this one is the latest, 1003 when the server can't be reached.
 */
public class CheckUpdate {

	private Context mcontext;
	private Handler mhandler;
	private Handler uihandler = new Handler(Looper.getMainLooper());
	private String new_vername;

	public CheckUpdate(Context context) {
		this(context, null);
	}

	public CheckUpdate(Context context, Handler handler) {
		mcontext = context;
		mhandler = handler;
	}

	/**
	 * Fetches update.json and returns its text, or null without network. Runs off the UI thread.
	 */
	public String getMessage() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Config.UPDATE_SERVER + Config.UPDATE_VERJSON).openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(6000);
			if (conn.getResponseCode() != 200)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				builder.append(line);
			reader.close();
			return builder.toString();
		} catch (Exception e) {
			FameDebug.ptlog("update.json " + e);
			return null;
		}
	}

	/**
	 * 1001 when update.json names a higher version code than the installed one, else 1002; 1003
	 * when it can't be read.
	 */
	private int get_newversion() {
		try {
			JSONObject obj = new JSONArray(getMessage()).getJSONObject(0);
			new_vername = obj.getString("verName");
			return obj.getInt("verCode") > Config.getVerCode(mcontext) ? 1001 : 1002;
		} catch (Exception e) {
			return 1003;
		}
	}

	private String update_message() {
		return "当前版本:" + Config.getVerName(mcontext) + "\n发现新版本:" + new_vername + "\n是否更新?";
	}

	public void get_newversion_thread() {
		new Thread() {
			public void run() {
				int result = get_newversion();
				Message msg = mhandler.obtainMessage(result, update_message());
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The check the service starts: it shows the update dialog only when a newer version exists.
	 */
	public void get_newversion_thread_withoutlogin() {
		new Thread() {
			public void run() {
				if (get_newversion() == 1001) {
					uihandler.post(new Runnable() {
						public void run() {
							show_update_dialog();
						}
					});
				}
			}
		}.start();
	}

	private void show_update_dialog() {
		Dialog alertDialog = new AlertDialog.Builder(mcontext)
				.setTitle("检测到新版本")
				.setMessage(update_message())
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						down_progress_dialog();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// Started from the service, the dialog has no activity window of its own.
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();
	}

	/**
	 * Downloads the apk with a progress dialog, then hands it to the installer.
	 */
	public void down_progress_dialog() {
		final ProgressDialog pBar = new ProgressDialog(mcontext);
		pBar.setTitle("正在下载");
		pBar.setMessage("请稍候...");
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		pBar.show();
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(Config.UPDATE_SERVER + Config.UPDATE_APKNAME).openConnection();
					pBar.setMax(conn.getContentLength());
					InputStream is = conn.getInputStream();
					final File file = new File(mcontext.getExternalFilesDir(null), Config.UPDATE_SAVENAME);
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int count = 0, n;
					while ((n = is.read(buf)) != -1) {
						fos.write(buf, 0, n);
						count += n;
						pBar.setProgress(count);
					}
					fos.close();
					is.close();
					uihandler.post(new Runnable() {
						public void run() {
							pBar.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mcontext.startActivity(intent);
						}
					});
				} catch (Exception e) {
					FameDebug.ptlog("download " + e);
					uihandler.post(new Runnable() {
						public void run() {
							pBar.dismiss();
						}
					});
				}
			}
		}.start();
	}
}
