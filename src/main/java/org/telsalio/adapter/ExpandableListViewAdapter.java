package org.telsalio.adapter;

import android.content.Context;

/**
 * Alarm history in four groups: the last 24 hours, the last three days, the last week and the
 * last 30 days. Each child is one record line ("time" + "info") or a placeholder text.
 */
public class ExpandableListViewAdapter extends ExListAdapter {

	public ExpandableListViewAdapter(Context context, String[] yday, String[] tbyday, String[] wday, String[] mday) {
		super(context);
		intial_data(new String[] { "最近24小时", "最近三天", "最近一周", "最近30天" }, new String[][] { yday, tbyday, wday, mday });
	}
}
