/*
 * Builds the reservation list: the constructor copies reservations into the adapter, inserting a
 * header row before each run that shares a date and time and recording that header's position
 * under the joined key. getView draws headers with a fresh separator view and draws reservations
 * with only their treatment text. Every row reports disabled, and the SectionIndexer methods map
 * the sorted keys back to header positions.
 */
package com.torrinix.p_connect.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.data.ScheduleData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Groups reservations under a header row for each distinct date plus time, which the header
 * shows; headers use the point list separator layout.
 */
public class ScheduleAdapter extends ArrayAdapter<ScheduleData> implements SectionIndexer {

	static class ViewHolder {
		TextView textView_treatment;
	}

	private int separetorResourceId = R.layout.pointlist_sep;

	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	private String[] sections;
	private LayoutInflater layoutInflater_;

	public ScheduleAdapter(Context context, int textViewResourceId, List<ScheduleData> scheduleList) {
		// The adapter owns a new list and rows are appended in input order, so the input must
		// already be ordered by date and time for each slot to get a single header.
		super(context, textViewResourceId, new ArrayList<ScheduleData>());

		String pre_initial = "";
		int sep_num = 0;

		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int list_length = scheduleList.size();

		for (int index = 0; index < list_length; index++) {
			ScheduleData schedule = scheduleList.get(index);

			// The key joins date and time, so two slots on the same day get separate headers, each
			// showing its time.
			String initial = schedule.getReserveDate() + schedule.getReserveTime();
			
			if (!initial.equalsIgnoreCase(pre_initial)) {
				ScheduleData cl_sep = new ScheduleData();
				cl_sep.setSepFlg(true);
				cl_sep.setReserveDate(schedule.getReserveDate());
				cl_sep.setReserveTime(schedule.getReserveTime());
				// A repeated key overwrites the earlier position; for example, slots X, X, Y put
				// X's header at 0 and Y's header at 2 + 1 = 3.
				indexer.put(initial, index + sep_num);
				this.add(cl_sep);
				sep_num++;
				pre_initial = initial;
			}

			this.add(schedule);
		}

		// Sections follow the string order of the joined date and time text, which matches
		// chronological order only when both parts use fixed-width formats.
		ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());

		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScheduleData schedule = this.getItem(position);
		ViewHolder holder;
		if (convertView == null || (convertView.getId() != R.layout.activity_schedule)) {
			convertView = layoutInflater_.inflate(R.layout.schedulelist_item, null);

			holder = new ViewHolder();
			holder.textView_treatment = (TextView) convertView
					.findViewById(R.id.schedulelist_treatment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Header rows are inflated fresh each time, so the holder from the reuse branch is left
		// untouched for them.
		if (schedule.isSepFlg()) {
			convertView = layoutInflater_.inflate(separetorResourceId, null);
			TextView sep_text = (TextView) convertView
					.findViewById(R.id.listView_initial);
			// The header shows the slot: date and time.
			sep_text.setText(schedule.getReserveDate() + " " + schedule.getReserveTime());
		} else {
			holder.textView_treatment.setText(schedule.getTreatment());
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
