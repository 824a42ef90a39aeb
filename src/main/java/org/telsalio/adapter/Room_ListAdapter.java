/*
 * Supplies a list view with one row per string copied out of a JSON array, each row given the same
 * fixed height. settextArray must run before the list asks for a count or a view, because
 * mTextValues stays null until then. Every row is inflated fresh and shows the string at its
 * position.
 */
package org.telsalio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;

public class Room_ListAdapter extends BaseAdapter {
	private String[] mTextValues;
	private Context mContext;
	private int columnheight = 0;

	int number; 
	String numberstring; 


	public Room_ListAdapter(Context context) {
		mContext = context;
	}

 	 

	/**
	 * Copies the first number entries. An entry that can't be read as a string leaves its slot
	 * null and prints the stack trace; for example, number 5 with a three-entry array leaves slots
	 * 3 and 4 null.
	 */
	public void settextArray(int number, JSONArray roomtable, int columnheight_inter) {

		mTextValues = new String[number]; 
 
		for (int i = 0; i < number; i++) {
			try {
				mTextValues[i] = roomtable.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Until this is set, rows get a height of 0.
		columnheight = columnheight_inter;

	}
	

	@Override
	public int getCount() {

		return mTextValues.length;
	}

	@Override
	public Object getItem(int position) {

		// Returns the boxed position, not the row text; getText gives the text.
		return position;
	}
	public String getText(int position){
		return mTextValues[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Call after settextArray so an attached list redraws with the new strings.
	 */
	public void refresh_inter(){
		this.notifyDataSetChanged();  
	}
	
	
	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {

		// The recycled view argument is ignored, so each call builds a new row.
		View view01 = View.inflate(mContext, R.layout.item_list_room, null);
		RelativeLayout rl = (RelativeLayout) view01
				.findViewById(R.id.item_room);

		rl.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, columnheight));

		TextView mtextview = (TextView) rl.findViewById((R.id.pop_text));

		mtextview.setText(mTextValues[position]);

		return rl;
	}

}
