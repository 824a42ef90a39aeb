/*
 * Turns a JSON array of device records into rows that show the room and device name, the device's
 * IEEE string and an icon chosen by device type. settextArray or refresh_usr_data must run first
 * to fill three parallel arrays indexed by row, and getView then reads the same index from each
 * array. settextArray also sets the row height. refresh_usr_data keeps the old height and asks the
 * attached view to redraw.
 */
package org.telsalio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Add_Adapter extends BaseAdapter{
    private String[] mTextValues;
    private String[] mTextValues2;
    private  int columnheight=0;
    private Context mContext;
    private Integer[] miconbg;
    /**
     * Indexed directly by each record's dev_type, so valid types run from 0 to 34. For example,
     * dev_type 11 selects panel_icon and dev_type 34 selects freshair_icon, while a larger or
     * negative type throws ArrayIndexOutOfBoundsException during filling.
     */
    private Integer[] icon_resource={R.drawable.light_icon,R.drawable.light_icon,
    		R.drawable.light_icon,R.drawable.light_icon,
    		R.drawable.light_icon,R.drawable.light_icon,
    		R.drawable.light_icon,R.drawable.light_icon,
    		R.drawable.light_icon,R.drawable.light_icon,
    		R.drawable.light_icon,R.drawable.panel_icon,
    		R.drawable.yuba_icon,R.drawable.socket_icon,
    		R.drawable.light_icon,R.drawable.screen_icon,
    		R.drawable.light_icon,R.drawable.light_icon,
    		R.drawable.sound_icon,R.drawable.sound_icon,
    		R.drawable.light_icon,R.drawable.light_icon,
    		R.drawable.light_icon,R.drawable.enmg_1,
    		R.drawable.body_icon,R.drawable.gas_icon,
    		R.drawable.smoke_icon,R.drawable.light_icon,
    		R.drawable.light_icon,R.drawable.light_icon,
    		R.drawable.sence,R.drawable.lock_icon,
    		R.drawable.body_icon,R.drawable.light_icon,R.drawable.freshair_icon};

    public Add_Adapter(Context c) {
        mContext=c;
    }
    /**
     * length must not exceed array.length(), since optJSONObject gives null past the end. A
     * missing key makes getString or getInt throw JSONException to the caller after the old arrays
     * have already been replaced. Unlike refresh_usr_data, this method requests no redraw.
     */
    public void settextArray(int length,JSONArray array, int height) throws JSONException {
        mTextValues=new String[length];
        mTextValues2=new String[length];
        miconbg=new Integer[length];
        for(int i=0;i<length;i++){
        	JSONObject single=array.optJSONObject(i);
        	// Room and device name are joined with two spaces, so "Hall" and "Lamp" show as "Hall
        	// Lamp".
        	mTextValues[i]=single.getString("room_name")+"  "+single.getString("dev_name");
        	mTextValues2[i]=single.getString("dev_ieee");
        	miconbg[i]=icon_resource[single.getInt("dev_type")];
        }
        columnheight=height;

    }
    public void refresh_usr_data(int length,JSONArray array) throws JSONException {
    	mTextValues=new String[length];
        mTextValues2=new String[length];
        miconbg=new Integer[length];
        for(int i=0;i<length;i++){
        	JSONObject single=array.optJSONObject(i);
        	mTextValues[i]=single.getString("room_name")+"  "+single.getString("dev_name");
        	mTextValues2[i]=single.getString("dev_ieee");
        	miconbg[i]=icon_resource[single.getInt("dev_type")];
        }
    	refresh_inter();
    }

    public int getCount() {
        return mTextValues.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row index, not the record; getText gives the label.
        return position;
    }
    public String getText(int position) {
        return mTextValues[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void  refresh_inter(){
        notifyDataSetChanged();
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater minflater = LayoutInflater.from(mContext);
		// A new row is inflated on every call, with convertView left unused. Its height is forced
		// to columnheight, which stays 0 until settextArray runs.
		View relativeLayout = minflater.inflate(R.layout.add_item, null);
		RelativeLayout rl = (RelativeLayout) relativeLayout
				.findViewById(R.id.add_item);
		rl.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, columnheight));
		TextView add_text1 = (TextView) rl.findViewById(R.id.add_equip_name);
		TextView add_text2 = (TextView) rl.findViewById(R.id.add_equip_ieee);
		ImageView add_icon = (ImageView) rl.findViewById(R.id.add_icon);
		add_text1.setText(mTextValues[position]);
		add_text2.setText(mTextValues2[position]);
		add_icon.setImageResource(miconbg[position]);
		return rl;
	}
}
