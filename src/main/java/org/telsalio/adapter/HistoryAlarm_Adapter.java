/*
 * Lists alarm history entries, one row per HistoryMessage_Model, each with the alarm time and
 * alarm text. Rows are reused through a HoldView kept in each view's tag.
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

import com.fame.msg.HistoryMessage_Model;

import java.util.ArrayList;

import org.telsalio.weilan.R;

public class HistoryAlarm_Adapter extends BaseAdapter {

	private ArrayList<HistoryMessage_Model> model_list;
	private Context con;
	private Activity msgActivity;
	private int myid;

	public HistoryAlarm_Adapter(Context con,
			ArrayList<HistoryMessage_Model> model_list, Activity activity) {
		this.model_list = model_list;
		this.con = con;
		msgActivity = activity;
	}

	@Override
	public int getCount() {
		return model_list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return model_list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View incontentView, ViewGroup arg2) {
		HoldView hv;
		if (incontentView == null) {
			hv = new HoldView();
			incontentView = LayoutInflater.from(con).inflate(
					R.layout.historymsg_adapter, null);
			hv.content = ((TextView) incontentView.findViewById(R.id.content));
			hv.time = ((TextView) incontentView.findViewById(R.id.alarm_time));
			incontentView.setTag(hv);
		} else {
			hv = (HoldView) incontentView.getTag();
		}

		// A null time shows as empty text, and setting that empty string also clears any time left
		// over from a recycled row.
		if (model_list.get(position).getAlarm_time() == null) {
			hv.time.setText("");
		} else {
			hv.time.setText((model_list.get(position).getAlarm_time()));
		}

		// A null alarm text is replaced with a fixed placeholder message rather than left blank.
		if (model_list.get(position).getAlarm_info() == null) {
			hv.content.setText("一切正常");

		} else {

			hv.content.setText((model_list.get(position).getAlarm_info()));
		}

		return incontentView;
	}

	/**
	 * Caches the looked-up views of one inflated row; getView sets only content and time.
	 */
	private class HoldView {
		TextView content, stutas, time;
		ImageView msgdelete;
	}

}
