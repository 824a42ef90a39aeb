/*
 * Lets the user fill up to 16 scene slots, each shown as a row with a label and add and delete
 * buttons. The constructor builds a full-screen popup with an expandable list of group names and
 * their buddy children, and buddy_action gives each child's action code at the same indexes. Add
 * stores the row in press_position and shows the popup; picking a child writes that row's label
 * and code, while delete resets them. get_post_action hands out the codes, and get_config_inter
 * reloads saved ones.
 */
package org.telsalio.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.telsalio.debug.FameDebug;
import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;

public class ModeAdapter extends BaseAdapter {
	private String[] mTextValues;
	private int columnheight = 0;
	private Context mContext;
	private int[][] action;
	/**
	 * Action code per row, 16 slots, with 0 meaning none; rows past index 15 have no slot here.
	 */
	private int[] user_action;
	/**
	 * Set by an add click and read by the child-click handler, so at most one row waits for a
	 * choice at a time.
	 */
	private int press_position = 0;
	private View pop_mode;
	private PopupWindow popupWindow_mode;//显示情景模式组的窗口
	private ExpandableListView exlistview;
	private ExListAdapter adapter;

	public ModeAdapter(Context c, final String[] group, final String[][] buddy, final int[][] buddy_action) {
		mContext = c;
		action = buddy_action;
		user_action = new int[16];
		for (int i = 0; i < user_action.length; i++)
			user_action[i] = 0;
		pop_mode = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_mode_alert, null);
		// MATCH_PARENT for both sizes, so the popup covers the screen. The translucent
		// background lets touches outside the popup and the back key dismiss it.
		popupWindow_mode = new PopupWindow(pop_mode, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow_mode.setFocusable(true);
		popupWindow_mode.setTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x90000000);
		popupWindow_mode.setBackgroundDrawable(dw);
		popupWindow_mode.setAnimationStyle(android.R.style.Animation_Toast);
		// A touch handled by the popup's root view itself, rather than by the list, closes the
		// popup and is consumed.
		pop_mode.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow_mode != null && popupWindow_mode.isShowing()) {
					popupWindow_mode.dismiss();
				}
				return true;
			}
		});
		exlistview = (ExpandableListView) pop_mode.findViewById(R.id.exlistview);
		adapter = new ExListAdapter(mContext);
		adapter.intial_data(group, buddy);
		exlistview.setAdapter(adapter);
		exlistview.setGroupIndicator(null);
		exlistview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

			}
		});

		exlistview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {

			}
		});
		exlistview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			// Returning false leaves group expand and collapse to the list's default handling.
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return false;
			}
		});
		exlistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				popupWindow_mode.dismiss();
				// The label joins group and child text with no separator, so group "Home" and
				// child "Away" give "HomeAway". The code comes from action at the same two
				// indexes.
				mTextValues[press_position] = group[groupPosition] + buddy[groupPosition][childPosition];
				user_action[press_position] = action[groupPosition][childPosition];
				refresh_inter();
				return false;
			}
		});
	}

	/**
	 * Must run before getCount, getView or get_config_inter, which all read mTextValues. A name
	 * that fails to parse stays null, and no redraw is requested here.
	 */
	public void settextArray(int length, JSONArray array, int height) {
		mTextValues = new String[length];
		for (int i = 0; i < length; i++) {
			try {
				mTextValues[i] = array.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		columnheight = height;
	}

	public int getCount() {
		return mTextValues.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	public String getText(int position) {
		return mTextValues[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the internal array itself, so the caller sees later edits, and its own writes change
	 * the adapter's codes.
	 */
	public int[] get_post_action() {
		return user_action;
	}

	/**
	 * Resets every slot, then overlays saved data: actionarray fills codes from index 0 and
	 * namearray fills labels, and the remaining rows show the placeholder text. actionarray may
	 * hold at most 16 entries, and namearray no more than the row count.
	 */
	public void get_config_inter(JSONArray namearray, JSONArray actionarray) {
		for (int i = 0; i < user_action.length; i++)
			user_action[i] = 0;
		for (int i = 0; i < actionarray.length(); i++)
			user_action[i] = actionarray.optInt(i);
		for (int i = 0; i < mTextValues.length; i++)
			mTextValues[i] = "点击添加";
		for (int i = 0; i < namearray.length(); i++)
			mTextValues[i] = namearray.optString(i);
		refresh_inter();
	}

	public void refresh_inter() {
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View relativeLayout = View.inflate(mContext, R.layout.mode_item, null);
		RelativeLayout rl = (RelativeLayout) relativeLayout.findViewById(R.id.mode_item);
		rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columnheight));
		ImageView add_button = (ImageView) rl.findViewById(R.id.add_button);
		ImageView del_button = (ImageView) rl.findViewById(R.id.del_button);
		TextView textview = (TextView) rl.findViewById(R.id.textview);
		textview.setText(mTextValues[position]);
		add_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FameDebug.ptlog("on" + position);

				press_position = position;
				popupWindow_mode.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});
		del_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete restores the same placeholder text that get_config_inter uses and clears
				// the code to 0.
				mTextValues[position] = "点击添加";
				user_action[position] = 0;
				refresh_inter();
			}
		});
		return rl;
	}
}
