/*
 * Lets the user edit four button names of one device, found by type and ieee, and hands an updated
 * device table to the background service. onCreate gives mHandler to the service, reads the intent
 * extras, builds a pull-down header used as a busy indicator, and then fills the four edit fields.
 * On save, the rebuilt table is written to the "modify_devtable" preferences and the service's
 * modify_equip_name is called. A message with what 55, or a to_refresh call, hides the header
 * again. onDestroy clears the service's busy flag and hands it null in place of the handler.
 */
package org.telsalio.appl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.telsalio.debug.FameDebug;
import org.telsalio.inte.FameInter;
import org.telsalio.weilan.Band_Service;
import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mobify_Button_Name extends Activity implements
		android.view.View.OnClickListener, FameInter {
	private JSONObject mob_obj = null;
	/*
	 * initial value
	 */
	private String dev_type;
	private String dev_ieee;
	private int varia_position;
	/**
	 * Parsed from the "button_name" extra; stays null if that text is not a valid JSON array.
	 */
	private JSONArray button_name_array;
	/*
	 * edit fields for the button names
	 */
	private EditText edittext1;
	private EditText edittext2;
	private EditText edittext3;
	private EditText edittext4;
	 
	/*
	 * for head pulldwon
	 */
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	/**
	 * Measured header height; a top padding of minus this value pushes the header out of sight.
	 */
	private int headContentHeight;
	private int headContentWidth;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView lastUpdatedTextView;
	private TextView tipsTextview;
	private LayoutInflater inflater;
	private LinearLayout headView;
	/**
	 * Container in the activity layout that receives the inflated header.
	 */
	public LinearLayout head;

	/**
	 * FameInter callback; hides the busy header.
	 */
	public void to_refresh() {
		refresh_is_done();
	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * messages run there. Only what 55 has an effect.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 55:
				refresh_is_done();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mobify_button_name);

		// Done first so messages from the service can reach this screen.
		Band_Service.mservice.inti_handler(this.mHandler, 16);

		dev_type = getIntent().getStringExtra("mod_type");
		dev_ieee = getIntent().getStringExtra("mod_ieee");
		varia_position = (getIntent().getExtras()).getInt("variation_position");

		try {
			button_name_array = new JSONArray(
					getIntent().getStringExtra("button_name"));
		} catch (JSONException e) {

		}
		
		// Must run before isrefreshing or refresh_is_done, both of which use headView and its
		// children.
		initial_refresh_view();

		Button changebutton = (Button) findViewById(R.id.mobify_button);
		changebutton.setOnClickListener(this);

		edittext1 = (EditText) findViewById(R.id.medittext1);
		edittext2 = (EditText) findViewById(R.id.medittext2);
		edittext3 = (EditText) findViewById(R.id.medittext3);
		edittext4 = (EditText) findViewById(R.id.medittext4);

		// A JSONException is swallowed, leaving the edit fields empty.
		try {
			get_initial_detail(dev_ieee, dev_type, varia_position,
					button_name_array);
		} catch (JSONException e) {

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.mobify_button:

			String edittext1_modify_inter = edittext1.getText().toString()
					.trim();
			String edittext2_modify_inter = edittext2.getText().toString()
					.trim();
			String edittext3_modify_inter = edittext3.getText().toString()
					.trim();
			String edittext4_modify_inter = edittext4.getText().toString()
					.trim();
			
			// While the service reports busy, a dialog is shown whose button also closes this
			// screen.
			if(Band_Service.mservice.get_server_staus()){ 
				Error_Dialog("中控正忙，请稍后操作","确定");
				return;
			}
			// Reveals the header with a progress bar until message 55 or to_refresh hides it.
			this.isrefreshing("保存名字....");
			
			// The file is cleared and committed first. If building the table fails, nothing is
			// handed to the service.
			SharedPreferences prefs = getSharedPreferences("modify_devtable",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
			// If get_post_table returns null, toString throws; the broad catch then returns early
			// with the error dialog already shown.
			try {
				editor.putString("user_device_table", get_post_table(
						dev_ieee, dev_type, varia_position).toString());
			} catch (Exception e) {
				return;
			}
			// Second commit stores the new table; after an early return the file stays cleared
			// from the first commit.
			editor.commit();
			Band_Service.mservice.modify_equip_name();
			
			break;
		}
	}

	/*
	 * fill the edit fields with the current button names
	 */
	private void get_initial_detail(String ieee, String type, int varia_position,  JSONArray button_name_inter) throws JSONException {
 
		/*
		 * get the content of the details 
		 */
		SharedPreferences prefs = super
				.getSharedPreferences("user_devtable", MODE_PRIVATE);
		// With the default "{}", a missing table fails the has check below and shows the error
		// dialog.
		JSONObject table = new JSONObject(prefs.getString(
				"user_device_table", "{}"));

		if (table.has(type)) {
	 
			JSONArray mArray = table.getJSONArray(type);

			for (int i = 0; i < mArray.length(); i++) {
				JSONObject single_obj = mArray.optJSONObject(i);
				if (single_obj.getString("ieee").equals(ieee)) {

					// The names come from the intent array at indices 9 to 12, not from the stored
					// entry; the stored table only confirms the device exists. Missing indices
					// give empty strings from optString.
					edittext1.setText(new String(button_name_inter.optString(9)));
					edittext2.setText(new String(button_name_inter.optString(10)));
					edittext3.setText(new String(button_name_inter.optString(11)));
					edittext4.setText(new String(button_name_inter.optString(12)));

				}
			}
		} else
			Error_Dialog("用户配置表出错，请重新登陆", "确定");

	}


	/*
	 * build the device table with the last four button names replaced
	 * by the contents of the edit fields
	 */
	private JSONObject get_post_table(String ieee, String type, int varia_position)throws JSONException {
		
		JSONObject table = null;

		SharedPreferences prefs = super
				.getSharedPreferences("user_devtable", MODE_PRIVATE);
		// Unlike get_initial_detail, there is no "{}" fallback here.
		table = new JSONObject(prefs.getString("user_device_table", null)); 

		if (table.has(type)) {

			JSONArray mArray = table.getJSONArray(type);
			// Built afresh so every entry is kept in its original order, with only matching
			// entries changed.
			JSONArray postone = new JSONArray();
			for (int i = 0; i < mArray.length(); i++) {
				JSONObject single_obj = mArray.optJSONObject(i);
				if (single_obj.getString("ieee").equals(ieee)) {

					JSONArray button_name_inter = single_obj.getJSONArray("button_name");
					JSONArray buttonname = new JSONArray();
					// Keeps all but the last four names, then appends the four fields. For
					// example, 13 names keep indices 0 to 8 and end with 13 again. With four or
					// fewer names, only the four field values remain.
					for (int j = 0; j < (button_name_inter.length() - 4); j++) {
						buttonname.put(button_name_inter.optString(j));
					}
					 
					buttonname.put(edittext1.getText().toString().trim());
					buttonname.put(edittext2.getText().toString().trim());
					buttonname.put(edittext3.getText().toString().trim());
					buttonname.put(edittext4.getText().toString().trim()); 

					single_obj.put("button_name", buttonname);
				}
				postone.put(single_obj);
			}
		 
			// Replaces only this type's array; other types in the table are untouched, and nothing
			// is written to preferences here.
			table.put(type, postone);
			return table;
		} else {
			Error_Dialog("用户配置表出错，请重新登陆", "确定");
			// Caller must handle null; the error dialog is already showing.
			return null;
		}

	}
	
	/*
	 * initial the refresh_view
	 */
	private void initial_refresh_view() {

		inflater = LayoutInflater.from(this);
		// Inflated without a parent, so its layout params are null and measureView supplies
		// defaults.
		headView = (LinearLayout) inflater.inflate(R.layout.head, null);

		arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);

		// Measured before it is attached so its height is known for hiding it.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headContentWidth = headView.getMeasuredWidth();

		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();

		// Turns the arrow half a turn about its center, and reverseAnimation turns it back; both
		// hold the final angle.
		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		head = (LinearLayout) findViewById(R.id.head);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 17f);
		head.addView(headView, p);

	}

	/**
	 * Width uses an unconstrained parent spec. A positive fixed height is measured exactly;
	 * otherwise the height is left unspecified so the content decides it.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Zero top padding slides the header into view; the arrow and last-updated text are hidden
	 * behind the progress bar and message.
	 */
	public void isrefreshing(String text) {
		headView.setPadding(0, 0, 0, 0);
		progressBar.setVisibility(View.VISIBLE);
		arrowImageView.clearAnimation();
		arrowImageView.setVisibility(View.GONE);
		tipsTextview.setText(text);
		lastUpdatedTextView.setVisibility(View.GONE);
	}

	/**
	 * Reverses isrefreshing and restores the arrow and the default pull-down prompt.
	 */
	private void refresh_is_done() {
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		progressBar.setVisibility(View.GONE);
		arrowImageView.clearAnimation();
		arrowImageView.setImageResource(R.drawable.arrow_refresh);
		tipsTextview.setText(getResources().getString(
				R.string.fame_options_pulldown));
		lastUpdatedTextView.setVisibility(View.VISIBLE);
	}

	public void onDestroy() {
		super.onDestroy();
		FameDebug.ptlog("Modifu_Name is destroy>>>");
		// Clearing the busy flag keeps the next save, on this or another screen, from being
		// blocked at the busy check.
		Band_Service.mservice.set_server_status(false); 
		Band_Service.mservice.inti_handler(null, 16);
	}

	/**
	 * The button both closes the dialog and finishes the activity, so each error shown here ends
	 * the screen.
	 */
	private void Error_Dialog(String text, String positive) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.fame_remind)
				.setMessage(text)
				.setPositiveButton(positive,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								Mobify_Button_Name.this.finish();
							}
						}).show();
	}

	private void Display_toast(String dis) {
		Toast.makeText(this, dis, Toast.LENGTH_SHORT).show();
	}

}
