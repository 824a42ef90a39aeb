/*
 * Shows room names from a JSON array as fixed-height text rows; settextArray must run first, and
 * refresh_inter redraws the rows afterward.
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

public class RoomAdapter extends BaseAdapter{
	private String[] mTextValues;
	private int columnheight=0;
	private Context mContext;

	int number;
	String numberstring;
	public RoomAdapter(Context c) {
		mContext=c;
	}
	/**
	 * Entries that fail getString stay null and show as empty text. Row height comes from height,
	 * and no redraw is requested here.
	 */
	public void settextArray(int length,JSONArray array,int height) {
		mTextValues=new String[length];
		for(int i=0;i<length;i++){
			try {
				mTextValues[i]=array.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		columnheight=height;

	}
	

	@Override
	public int getCount() {
		return mTextValues.length;
	}
	@Override
	public Object getItem(int position) {
		// Returns the row index itself; getText gives the room name.
		return position;
	}
	public String getText(int position) {
		return mTextValues[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void  refresh_inter(){
		notifyDataSetChanged();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on each call instead of reusing convertView, and every row is
		// forced to columnheight in height.
		View relativeLayout = View.inflate(mContext,
				R.layout.item_room, null);
		RelativeLayout rl=(RelativeLayout) relativeLayout.findViewById(R.id.item_room);
		rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columnheight));
		TextView mtextview=(TextView) rl.findViewById(R.id.pop_text);
		mtextview.setText(mTextValues[position]);
		return rl;
	}

	
}
