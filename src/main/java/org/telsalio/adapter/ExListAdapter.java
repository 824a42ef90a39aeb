package org.telsalio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * The device tree of the scene popup: group i is a device, its children are that device's
 * actions. Positions are handed back as they are, so group[i] and buddy[i][j] must line up with
 * the caller's action table. Null arrays (a device table that failed to parse) give an empty tree.
 */
public class ExListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private String[] group;
	private String[][] buddy;

	public ExListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void intial_data(String[] group, String[][] buddy) {
		this.group = group;
		this.buddy = buddy;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return group == null ? 0 : group.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return buddy[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return buddy[groupPosition][childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(group[groupPosition]);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(buddy[groupPosition][childPosition]);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
