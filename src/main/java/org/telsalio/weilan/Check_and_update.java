/*
 * Shows the installed version name and, on a background thread started in init, fetches the latest
 * version text through CheckUpdate; handler reads the verName of that text's first JSON entry into
 * the second label. Pressing the update button asks CheckUpdate for new-version information and
 * opens a cancelable progress dialog. mHandler1 then closes that dialog and shows an update
 * prompt, an up-to-date notice or a network error. Choosing update in the prompt hands off to
 * CheckUpdate's download dialog.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.telsalio.mclass.CheckUpdate;
import org.telsalio.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Check_and_update extends Activity implements View.OnClickListener{
	private CheckUpdate checkupdate;
	private TextView Current_version;
	private TextView The_new_version;
	private Button update;
	private ProgressDialog progressDialog;
	private String new_vs;
	private String new_now;
	/**
	 * Both handlers are created with the activity on the main thread, so their messages run there,
	 * after onClick has returned and progressDialog has been assigned.
	 */
	private Handler mHandler1 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 0 falls through to 1001, so both show the update prompt with msg.obj as its
			// text; other what values outside 1002 and 1003 are ignored.
			case 0:
			case 1001:
				Log.i("ceshi", "1001  开始下载");
				progressDialog.dismiss();
				show_update_dialog((String) msg.obj);
				break;
			case 1002:// 当前为最新版本
				progressDialog.dismiss();
				error_dialog("当前版本为最新版本", "确定");
				break;
			case 1003:
				progressDialog.dismiss();
				error_dialog("请检查你的网络是否连接", "确定");
				break;
			}
			super.handleMessage(msg);
		}
	};
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updata_version);
		init();
	}
	private void init(){
		Current_version=(TextView)findViewById(R.id.current_version);
		The_new_version=(TextView)findViewById(R.id.latest_version);
		Current_version.setText(getVersion());
		update=(Button)findViewById(R.id.button_updata);
		update.setOnClickListener(this);
		// CheckUpdate receives mHandler1, the handler whose cases 0 and 1001 to 1003 drive the
		// dialogs below.
		checkupdate = new CheckUpdate(Check_and_update.this, mHandler1);
		new Thread(){
			public void run() {
				// getMessage runs off the main thread; new_vs is read by handler only after
				// message 1 has been posted.
				new_vs=checkupdate.getMessage();
				
				// Message 1 is sent only when a version text came back; otherwise only a
				// log line is written.
				if(!Util.isNull(new_vs)){
						handler.sendEmptyMessage(1);
				}else {
					Util.wffLog("ceshi", "无网");
				}
			};
		}.start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_updata:
			// The request is started before the progress dialog is shown; the dialog can be
			// cancelled, and cancelListener does nothing on cancel.
			checkupdate.get_newversion_thread();
			progressDialog = ProgressDialog.show(Check_and_update.this,
					"正在获取软件最新信息", "请稍后...", true, true, cancelListener);
			break;
		default:
			break;
		}
	}
	/**
	 * Returns the versionName from the package manager, or an empty string if the lookup throws.
	 */
	public String getVersion() {
		PackageManager manager;
		PackageInfo info = null;
		String name = "";
		try {
			manager = this.getPackageManager();
			info = manager.getPackageInfo(this.getPackageName(), 0);
			name = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
	private void show_update_dialog(String message) {
		Dialog alertDialog = new AlertDialog.Builder(Check_and_update.this)
				.setTitle("检测到新版本")
				.setMessage(message)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						checkupdate.down_progress_dialog();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// The window type is set between create and show, while the window is not yet on screen.
		alertDialog.getWindow().setType(
				(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		alertDialog.show();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
	}
	private void error_dialog(String message, String ok_text) {
		Dialog alertDialog = new AlertDialog.Builder(Check_and_update.this)
				.setTitle(R.string.fame_remind)
				.setMessage(message)
				.setPositiveButton(ok_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
			}
		});
	}
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// new_vs must be a JSON array. Only element 0's verName is shown, and an empty
					// array leaves the label unchanged. Bad JSON or a missing key is only logged.
					JSONArray array=new JSONArray(new_vs);
					if(array.length()>0){
						JSONObject obj=array.getJSONObject(0);
						new_now=obj.getString("verName");
						The_new_version.setText(new_now);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};
}
