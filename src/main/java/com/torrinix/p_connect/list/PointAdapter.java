/*
 * Lists point entries grouped by day: the constructor copies them into the adapter, inserting a
 * header row before each run that shares a day string and recording that header's position under
 * the day. getView draws headers with the separator layout showing the day, and draws entries with
 * the formatted point count, the localized point label and the remarks. Every row is disabled, so
 * nothing in the list is selectable, and the SectionIndexer methods expose the sorted days.
 */
package com.torrinix.p_connect.list;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.data.PointData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PointAdapter extends ArrayAdapter<PointData> implements SectionIndexer {

	static class ViewHolder {
		TextView textView_point;
		TextView textView_remarks;
	}

	private int separetorResourceId = R.layout.pointlist_sep;

	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	private String[] sections;
	private LayoutInflater layoutInflater_;
	/**
	 * Taken from the constructor's context so that getView can read the point label string.
	 */
	private Resources mResouces;

	public PointAdapter(Context context, int textViewResourceId, List<PointData> pointList) {
		super(context, textViewResourceId, new ArrayList<PointData>());

		String pre_initial = "";
		int sep_num = 0;

		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//リソースを保存しておく
    	mResouces = context.getResources();
		
		int list_length = pointList.size();

		for (int index = 0; index < list_length; index++) {
			PointData point = pointList.get(index);

			// getPointDay must not be null. A header is added when the day differs, ignoring case,
			// from the previous entry's day, at position index + sep_num; for example, days D1, D2
			// give headers at 0 and 2.
			String initial = point.getPointDay();
			if (!initial.equalsIgnoreCase(pre_initial)) {
				PointData cl_sep = new PointData();
				cl_sep.setSepFlg(true);
				cl_sep.setPointDay(initial);
				indexer.put(initial, index + sep_num);
				this.add(cl_sep);
				sep_num++;
				pre_initial = initial;
			}

			this.add(point);
		}

		ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());

		// Days are sorted as plain strings, so the section order follows text order rather than
		// list order.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PointData point = this.getItem(position);
		ViewHolder holder;
		if (convertView == null || (convertView.getId() != R.layout.activity_myclinic)) {
			convertView = layoutInflater_.inflate(R.layout.pointlist_item, null);

			holder = new ViewHolder();
			holder.textView_point = (TextView) convertView
					.findViewById(R.id.pointlist_name);
			holder.textView_remarks = (TextView) convertView
					.findViewById(R.id.pointlist_remarks);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Header rows are inflated fresh each time and show only the day; the holder is not used
		// for them.
		if (point.isSepFlg()) {
			convertView = layoutInflater_.inflate(separetorResourceId, null);
			TextView sep_text = (TextView) convertView
					.findViewById(R.id.listView_initial);
			sep_text.setText(point.getPointDay());
		} else {
			int pointNum = point.getPoint();
			// %,3d adds the default locale's grouping separator and pads to width 3, so 1234
			// becomes 1,234 in an English locale and 5 becomes two spaces followed by 5.
			String pointStr = String.format("%,3d", pointNum);

			holder.textView_point.setText(pointStr + " " + mResouces.getString(R.string.point));
			holder.textView_remarks.setText(point.getRemarks());
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}


	@Override
	public int getPositionForSection(int section) {
		return indexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
}
