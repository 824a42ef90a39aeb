/*
 * Shows a list of Device_Model entries, one row per entry, with the IEEE string as the title and
 * the device name below it. Rows are recycled through a ViewHolder stored in each row's tag.
 */
package org.telsalio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.telsalio.weilan.R;

public class Device_Adapter extends BaseAdapter {

	public HashMap<Integer,Boolean> state=new HashMap<Integer, Boolean>();
	private LayoutInflater minflater;
	private ArrayList<Device_Model> list=new ArrayList<Device_Model>();
	private Activity act;

	public Device_Adapter(ArrayList<Device_Model> list1, LayoutInflater inflater, Activity act) {
		// The caller's list is kept by reference, so later changes to it show up once
		// notifyDataSetChanged is called.
		list = list1;
		minflater = inflater;
		this.act = act;
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	@Override
	public View getView(final int pos, View contentview, ViewGroup arg2) {
		final ViewHolder vh;
		// Only a newly inflated row looks up its two TextViews. A recycled row gets them back from
		// its tag, so every row passed in must have come from this method.
		if(contentview==null){
			vh=new ViewHolder();
			//获得layout文件
			contentview=minflater.inflate(R.layout.device_list2, null);
			//实例化
			vh.title=(TextView) contentview.findViewById(R.id.title);
			vh.text=(TextView) contentview.findViewById(R.id.text);
			
			//添加Holder
			contentview.setTag(vh);
			
		}else{
			vh=(ViewHolder) contentview.getTag();
		}

		vh.title.setText((list.get(pos).getDieee()));
		vh.text.setText(list.get(pos).getDname());

		return contentview;
	}
	
	 //添加ViewHolder定义组件
    public class ViewHolder{
        public TextView text;
        public TextView title ;
    }
}
