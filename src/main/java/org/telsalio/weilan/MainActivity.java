/*
 * Runs the main menu screen. It sizes the header, spacers and tile buttons as fixed fractions of
 * the screen width, shows the stored user and home names, and routes tile taps to the settings,
 * manual and logout flows. onCreate also sets user_has_login in "softmessage" and registers
 * mHandler with the shared Band_Service.mservice. It then asks that service to check for updates
 * and, when no inquiry is running, to fetch push messages. Logging out clears the app's preference
 * files and relaunches the package's launch activity. Leaving by Back takes two presses within 2.5
 * seconds.
 */
package org.telsalio.weilan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.telsalio.debug.FameDebug;
import org.telsalio.inte.FameParam;
import org.telsalio.service.MyBaseActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends MyBaseActivity implements View.OnClickListener, View.OnTouchListener, FameParam {

	private PopupWindow popupWindow_guide;
	private TextView username, textview;

	/**
	 * True only during the 2500 ms after a first Back press; a second press in that window exits.
	 */
	private boolean is2CallBack = false;

	private ImageButton main_about;

	/**
	 * Ensures the focus message is sent only once per activity instance.
	 */
	private boolean user_click = false;

	/**
	 * Registered with Band_Service in onCreate. Its switch has no specific cases, so every
	 * message, including the 100 from onWindowFocusChanged, falls to default.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		FameDebug.ptlog("@" + dm.density + "@" + dm.heightPixels + "@" + dm.widthPixels + "@" + dm.xdpi);

		// 最外部
		RelativeLayout main_top_rel = (RelativeLayout) findViewById(R.id.main_top_rel);
		ViewGroup.LayoutParams lp2 = main_top_rel.getLayoutParams();
		// Every size follows a 720-pixel-wide design scaled to the real width. At widthPixels
		// 1080, width is 680/720*1080 = 1020 and the height is 185/680*1020 = 277.5, truncated to
		// 277.
		double width = 680.0 / 720 * dm.widthPixels;
		lp2.width = (int) width;
		lp2.height = (int) (185.0 / 680 * width);
		FameDebug.ptlog(((int) (185.0 / 680 * width)) + "@");

		LinearLayout main_linear = (LinearLayout) findViewById(R.id.main_linear);
		ViewGroup.LayoutParams lp0 = main_linear.getLayoutParams();
		lp0.width = (int) (680.0 / 720 * dm.widthPixels);
		FameDebug.ptlog(((int) (680.0 / 720 * dm.widthPixels)) + "@");

		// 四个选定的按键
		ImageButton imagebutton = (ImageButton) this.findViewById(R.id.main_profile);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imagebutton.getLayoutParams();
		// Height works out to 190/720 of the screen width. At 1080 px wide, width is 501 and
		// height is 190/334*501 = 285.
		width = 334.0 / 720 * dm.widthPixels;
		params1.width = (int) width;
		params1.height = (int) (190.0 / 334 * width);
		imagebutton.setLayoutParams(params1);
		imagebutton.setOnClickListener(this);

		imagebutton = (ImageButton) this.findViewById(R.id.main_video);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imagebutton.getLayoutParams();
		width = 334.0 / 720 * dm.widthPixels;
		params2.width = (int) width;
		params2.height = (int) (190.0 / 334 * width);
		imagebutton.setLayoutParams(params2);
		imagebutton.setOnClickListener(this);

		imagebutton = (ImageButton) this.findViewById(R.id.main_application);
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imagebutton.getLayoutParams();
		// A double-height tile: at 1080 px, width 489 and height 400/326*489 = 600, matching two
		// 285 rows plus the 30 px spacer.
		width = 326.0 / 720 * dm.widthPixels;
		params3.width = (int) width;
		params3.height = (int) (400.0 / 326 * width);
		imagebutton.setLayoutParams(params3);
		imagebutton.setOnClickListener(this);

		ImageView imageview = (ImageView) findViewById(R.id.main_empty1);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageview.getLayoutParams();
		width = 680.0 / 720 * dm.widthPixels;
		// The spacer is 20/680 of the content width: 30 px at a content width of 1020.
		lp.height = (int) (20.0 / 680 * width);
		imageview.setLayoutParams(lp);

		imagebutton = (ImageButton) this.findViewById(R.id.main_setting);
		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) imagebutton.getLayoutParams();
		width = 213.0 / 720 * dm.widthPixels;
		params4.width = (int) width;
		params4.height = (int) (190.0 / 213 * width);
		imagebutton.setLayoutParams(params4);
		imagebutton.setOnClickListener(this);

		imagebutton = (ImageButton) this.findViewById(R.id.main_sensor);
		RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) imagebutton.getLayoutParams();
		// The wider tile in the lower row. At 1080 px, the width is 670.5, truncated to 670. The
		// height, computed from the untruncated width, is 285, so it lines up with the 213-wide
		// neighbour.
		width = 447.0 / 720 * dm.widthPixels;
		params5.width = (int) width;
		params5.height = (int) (190.0 / 447 * width);
		imagebutton.setLayoutParams(params5);
		imagebutton.setOnClickListener(this);

		imageview = (ImageView) findViewById(R.id.main_empty2);
		lp = (LinearLayout.LayoutParams) imageview.getLayoutParams();
		width = 680.0 / 720 * dm.widthPixels;
		lp.height = (int) (20.0 / 680 * width);
		imageview.setLayoutParams(lp);

		imagebutton = (ImageButton) this.findViewById(R.id.main_manual);
		RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) imagebutton.getLayoutParams();
		width = 213.0 / 720 * dm.widthPixels;
		params6.width = (int) width;
		params6.height = (int) (190.0 / 213 * width);
		imagebutton.setLayoutParams(params6);
		imagebutton.setOnClickListener(this);

		main_about = (ImageButton) this.findViewById(R.id.main_about);
		RelativeLayout.LayoutParams params7 = (RelativeLayout.LayoutParams) main_about.getLayoutParams();
		width = 213.0 / 720 * dm.widthPixels;
		params7.width = (int) width;
		params7.height = (int) (190.0 / 213 * width);
		main_about.setLayoutParams(params7);
		// This tile gets a touch listener instead of a click listener; onTouch consumes every
		// event, so it never produces a click.
		main_about.setOnTouchListener(this);
		// Uses the image on external storage when it exists, otherwise the bundled drawable.
		set_bitmap(main_about, "/sdcard/org.telsalio/image/merchent1.png", R.drawable.main_about_normal);

		imagebutton = (ImageButton) this.findViewById(R.id.main_update);
		RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams) imagebutton.getLayoutParams();
		width = 213.0 / 720 * dm.widthPixels;
		params8.width = (int) width;
		params8.height = (int) (190.0 / 213 * width);
		imagebutton.setLayoutParams(params8);
		imagebutton.setOnClickListener(this);

		// 读取设备表
		SharedPreferences sharedpreference = getSharedPreferences("user_devtable", MODE_PRIVATE);
		JSONArray roomsinfo = new JSONArray();
		try {
			// A missing key parses as an empty array; a parse failure leaves the empty array
			// created above.
			roomsinfo = new JSONArray(sharedpreference.getString("rooms", "[]"));
		} catch (JSONException e1) {
		}

		// 用户名设置
		SharedPreferences umessage = getSharedPreferences("usermessage", MODE_PRIVATE);

		username = (TextView) findViewById(R.id.main_username_text);
		// The fallback labels are shown until a login has stored the user and home names.
		username.setText(umessage.getString("user_able_name", "用户名"));
		textview = (TextView) findViewById(R.id.main_homename_text);
		textview.setText(umessage.getString("user_device_name", "家居名"));
		username.setOnClickListener(this);

		// 引导页
		this.inti_guid_icon();

		/* 用户已经登陆的标志 */
		SharedPreferences softmessage = getSharedPreferences("softmessage", MODE_PRIVATE);
		SharedPreferences.Editor editor = softmessage.edit();
		// cleardata() clears this flag again on logout.
		editor.putBoolean("user_has_login", true);
		editor.commit();
		Log.i("wff", "mHandler==  "+mHandler+"  mservice  ==  "+Band_Service.mservice);
		// Band_Service.mservice is dereferenced without a null check here, so the service instance
		// must exist before this activity is created.
		Band_Service.mservice.inti_handler(mHandler,18);
		Band_Service.mservice.set_back_flag(false);
		Band_Service.mservice.check_update();
		// 获取推送消息
		if (!Band_Service.mservice.is_inquiry())
			Band_Service.mservice.get_post_message();
		Log.i("wff", "mHandler111==  "+mHandler+"  mservice  ==  "+Band_Service.mservice);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.main_about:

			break;
		}
		// Consumes every touch on views registered here, so their default press and click handling
		// never runs.
		return true;
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.main_setting:
			intent = new Intent(this, User_Setting.class);
			startActivity(intent);
			break;
		case R.id.main_manual:
			intent = new Intent(this, Main_Manual.class);
		    intent.putExtra("ip_str", "http://www.manuals.example/product/usermanual.html");

			startActivity(intent);
			FameDebug.ptlog("main_manual");
			break;
		case R.id.main_username_text:
			// Tapping the user name asks for confirmation before logging out; Cancel just closes
			// the dialog.
			AlertDialog.Builder mydialog = new AlertDialog.Builder(MainActivity.this).setTitle("是否退出")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							 cleardata();
							// After clearing stored data, it restarts from the package's launch
							// activity. CLEAR_TOP removes that activity's instances above it if it
							// is already in the task.
							Intent i = getBaseContext().getPackageManager()
									.getLaunchIntentForPackage(getBaseContext().getPackageName()); 
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i); 
							
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			mydialog.create().show();

			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void cleardata() {
		SharedPreferences softmessage = getSharedPreferences("softmessage", MODE_PRIVATE);
		SharedPreferences.Editor editor = softmessage.edit();
		editor.clear();
		editor.commit();

		editor = getSharedPreferences("usermessage", MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();

		editor = getSharedPreferences("user_devtable", MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();

		editor = getSharedPreferences("user_temp_add_device", MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();

		editor = getSharedPreferences("user_del_device", MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();

	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus can arrive more than once, so user_click limits the send to the first gain of
		// focus. The flag is set only when the handler exists, allowing a later retry.
		if (hasFocus && !user_click) // 判断hasFocus ，否则会执行两次
		{
			Message msg = new Message();
			msg.what = 100;
			if (mHandler != null) {
				mHandler.sendMessage(msg);

				user_click = true;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void inti_guid_icon() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	private void set_bitmap(ImageButton ibtn, String url, int itr) {
		// 如果状态不是mounted，无法读写
		String state = Environment.getExternalStorageState();
		// When external storage is not mounted, the button keeps its existing image and even the
		// fallback resource is not applied.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(url);
			if (file.exists()) {
				Bitmap bm = this.getLoacalBitmap(url); // 从sdcard中获取图片
				ibtn.setImageBitmap(bm);
			} else {
				// A resource id of 0 means no fallback, and the current image is kept.
				if (itr != 0)
					ibtn.setImageResource(itr);
			}
		}
	}

	/**
	 * 加载本地图片
	 */
	private Bitmap getLoacalBitmap(String url) {
		// Returns null when opening or reading fails or when the data cannot be decoded as an
		// image; setImageBitmap then receives null.
		Bitmap bitmap = null;
		FileInputStream fis;
		try {
			fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The first press only arms a 2500 ms window and shows a toast. The posted Runnable
			// disarms it, so a press after the window starts the cycle again.
			if (is2CallBack == false) {

				is2CallBack = true;
				Display_toast("再按一次退出程序");
				new Handler().postDelayed(new Runnable() {

					public void run() {
						is2CallBack = false;
					}
				}, 2500);

			} else {
				// Before finishing, it tells the service, if present, that the user left via Back;
				// onCreate resets this flag to false.
				if(Band_Service.mservice != null)
				Band_Service.mservice.set_back_flag(true);
				finish();

			}
			return true;
		}
		// Only back is consumed here; the other keys keep their usual handling.
		return super.onKeyDown(keyCode, event);
	};

	private void error_dialog(String erstr, String btstr) {
		Dialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.fame_remind).setMessage(erstr)
				.setPositiveButton(btstr, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).create();
		// Uses the system-alert window type so the dialog has its own system-level window rather
		// than one tied to this activity.
		alertDialog.getWindow().setType((WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		alertDialog.show();

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

			}
		});

	}

	private void startActivitySafely(final Intent intent) {
		// NEW_TASK lets the start work from any context. If there is no matching activity or
		// permission is missing, the exception is swallowed and the call does nothing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (final ActivityNotFoundException e) {

		} catch (final SecurityException e) {

		}

	}

	private void Display_toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	public void onDestroy() {
		super.onDestroy();
	
		FameDebug.ptlog("MainActivity is destroying");
		Log.i("wff","mainactivity  destroy---");
			

	}

}
