/*
 * Drives a grid of light switches, where each row shows a light name, two status images and on/off
 * buttons that pass a command code to FameUserNetools.SendAction. settextArray fills the names and
 * resets every light to the off images. inti_action supplies each light's base command code, and
 * refresh_user_inte applies a JSON array of status codes. All per-row arrays share one index, so
 * each must be at least as long as the name array.
 */
package org.telsalio.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.FameUserNetools;
import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;

public class LightAdapter extends BaseAdapter{
	private String[] mTextValues;
	private int columnheight=0;
	private Context mContext;
	private int[] action_img;
	private int[] light_img;
	private int[] light_action;
	/**
	 * Row status: 0 until set, 1 for off, 2 for on; getstatusarray returns these values in row
	 * order.
	 */
	private int[]temp_status;
	private FameUserNetools fmtools;
	private ImageView action_icon;
	private ImageView light_icon;
	int number;
	String numberstring;
	public LightAdapter(Context c) {
		mContext=c;
		fmtools=new FameUserNetools(mContext);
	}
	public void settextArray(int length,JSONArray array,int height) {
		FameDebug.ptlog("灯光"+array.toString());
		FameDebug.ptlog("灯光长度"+length);
		mTextValues=new String[length];
		// A new int array starts at 0 for every light, so getstatusarray reports 0 for lights not
		// yet switched or refreshed. A name whose getString fails stays null.
		temp_status=new int[length];
		for(int i=0;i<length;i++){
			try {
				mTextValues[i]=array.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		columnheight=height;
		action_img=new int[this.getCount()];
		light_img=new int[this.getCount()];
		for(int i=0;i<action_img.length;i++){
			action_img[i]=R.drawable.light_off;
			light_img[i]=R.drawable.light_icon;
		}

	}
	public void refresh_user_inte(JSONArray array){
		Log.i("ceshi", "刷新lights-array:"+array.toString());
		for(int i1=0;i1<array.length();i1++)//刷新相关的灯光信息
		{
			// Only codes 1 and 2 change a row; any other value leaves its status and images as
			// they were. The array may be shorter than the row count but not longer.
			switch(array.optInt(i1))
			{
				case 1:
					temp_status[i1]=1;
					action_img[i1]=R.drawable.light_off;
					light_img[i1]=R.drawable.light_icon;
					break;
				case 2:
					temp_status[i1]=2;
					action_img[i1]=R.drawable.light_on;
					light_img[i1]=R.drawable.light_icon2;
					break;
				default:break;
			}
		}
		refresh_inter();
	}
	public void inti_action(int length,JSONArray array){
		light_action=new int[length];
		// light_action[i] is the off command for row i and light_action[i]+1 is the on command.
		// For example, a stored 40 sends 40 for off and 41 for on.
		for(int i=0;i<length;i++){
			light_action[i]=array.optInt(i);
		}
	}
	public int getCount() {
		return mTextValues.length;
	}
	public JSONArray getstatusarray(){
		JSONArray statusarray=new JSONArray();
		for(int i=0;i<temp_status.length;i++)
		{
			statusarray.put(temp_status[i]);
		}
		return statusarray;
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
	
	public void  refresh_inter(){
		notifyDataSetChanged();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {

		View relativeLayout = View.inflate(mContext,
				R.layout.light_item, null);
		RelativeLayout rl=(RelativeLayout) relativeLayout.findViewById(R.id.light_item);
		rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columnheight));
		// These fields are overwritten on each call and end up holding the last row's views; the
		// click handlers below work through the per-row arrays instead.
		action_icon=(ImageView) rl.findViewById(R.id.action_icon);
		light_icon=(ImageView) rl.findViewById(R.id.light_icon);
		ImageView button_on=(ImageView) rl.findViewById(R.id.button_on);
		ImageView button_off=(ImageView) rl.findViewById(R.id.button_off);
		TextView single_light_names=(TextView) rl.findViewById(R.id.single_light_names);
		single_light_names.setText(mTextValues[position]);
		action_icon.setImageResource(action_img[position]);
		light_icon.setImageResource(light_img[position]);
		button_on.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FameDebug.ptlog("on");
				// Status and images change before the command is passed on, so the row redraws as
				// on right away.
				temp_status[position]=2;
				action_img[position]=R.drawable.light_on;
				light_img[position]=R.drawable.light_icon2;
				refresh_inter();
				fmtools.SendAction(light_action[position]+1);
				FameDebug.ptlog("action"+(light_action[position]+1));
			}
		});
		button_off.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FameDebug.ptlog("off");
				temp_status[position]=1;
				action_img[position]=R.drawable.light_off;
				light_img[position]=R.drawable.light_icon;
				refresh_inter();
				fmtools.SendAction(light_action[position]);
				FameDebug.ptlog("action"+light_action[position]);
			}
		});
		return rl;
	}

	
}
