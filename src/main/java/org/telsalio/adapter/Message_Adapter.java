/*
 * Shows one row per header string in ylist, each with a nested MyListView whose lines come from
 * the matching inner list in arraylist. getView binds the header and then builds a new
 * AreaAdapterTwo over arraylist.get(position), so arraylist needs at least as many entries as
 * ylist. The row count follows ylist alone.
 */
package org.telsalio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fame.msg.MyListView;

import java.util.ArrayList;

import org.telsalio.weilan.R;

public class Message_Adapter extends BaseAdapter {
	private ArrayList<String> ylist;
	private Context con;
	private ArrayList<ArrayList<String>> arraylist;
	private Activity msgActivity;
	private int myid;
	public Message_Adapter(Context con,ArrayList<String> ylist,ArrayList<ArrayList<String>> arraylist,Activity activity){
		this.ylist=ylist;
		this.con=con;
		this.arraylist = arraylist;
		msgActivity = activity;
	}
	@Override
	public int getCount() {
		return ylist.size();
	}
	@Override
	public Object getItem(int arg0) {
		return ylist.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	@Override
	public View getView( int position, View incontentView, ViewGroup arg2) {
		HoldView hv;
		if(incontentView==null){
			hv=new HoldView();
			incontentView=LayoutInflater.from(con).inflate(R.layout.message_adapter, null);
			hv.content=((TextView)incontentView.findViewById(R.id.content));
			hv.listView = (MyListView) incontentView.findViewById(R.id.list_two);
			incontentView.setTag(hv);
		}else{
			hv=(HoldView)incontentView.getTag();
		}
		
		// Both null and empty headers show a fixed placeholder text.
		if(ylist.get(position)==null||ylist.get(position).equals("")){
			hv.content.setText("暂无数据");	
		}else{
			hv.content.setText(ylist.get(position));		
		}
		ArrayList<String> myarraylist = arraylist.get(position);

	    // A new inner adapter is attached on every call, recycled rows included, so a reused row
	    // drops the lines of the position it showed before.
	    AreaAdapterTwo areaAdapter = new AreaAdapterTwo(myarraylist,con);

	    hv.listView.setAdapter(areaAdapter);


		return incontentView;
	}
	 /**
	  * Adapter for the nested list: one msg_adapter2 row per string, with its text view cached in
	  * a ViewHolder kept in the row's tag.
	  */
	 class AreaAdapterTwo extends BaseAdapter{
	    private LayoutInflater mInflater;
	    private ArrayList<String> arraylist1;
	    private Context mContext;
	    public AreaAdapterTwo(ArrayList<String> arraylist2,Context context){
	    	this.arraylist1 = arraylist2;
	    	mInflater = LayoutInflater.from(context);
	    	mContext = context;
	    }

	    @Override
	    public int getCount() {
	      return arraylist1.size();
	    }

	    @Override
	    public Object getItem(int position) {
	      return arraylist1.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	      return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      ViewHolder holder;
	      if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.msg_adapter2,null);
	        holder = new ViewHolder();
	        holder.img = (ImageView) convertView.findViewById(R.id.iv_dot);
	        holder.tv_content = (TextView) convertView.findViewById(R.id.msg_content);
	        convertView.setTag(holder);
	      } else {
	        holder = (ViewHolder) convertView.getTag();
	      }

	      // Calling toString on an element throws NullPointerException if the inner list holds a
	      // null.
	      holder.tv_content.setText(arraylist1.get(position).toString());
	      return convertView;
	    }
	   	    
	    class ViewHolder {
	      private ImageView img;
	      private  TextView tv_content;
	    }
	  }
	/**
	 * Per-row cache of the header text view and the nested list, found once when the row is
	 * inflated.
	 */
	private class HoldView{
		TextView content;
		MyListView listView;
	}
}
