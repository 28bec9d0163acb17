/*
 * Shows news items one per row, with title and date and no header rows. The constructor copies the
 * given list into the adapter's own list, but it never fills the index map, so getSections returns
 * an empty array. getView reuses the tagged holder when it does not inflate a new row, and every
 * row is enabled.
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
import com.torrinix.p_connect.data.NewsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NewsAdapter extends ArrayAdapter<NewsData> implements SectionIndexer {

	static class ViewHolder {
		TextView textView_newstitle;
		TextView textView_newsdate;
	}

	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	private String[] sections;
	private LayoutInflater layoutInflater_;
	
	public NewsAdapter(Context context, int textViewResourceId, List<NewsData> newsList) {
		// Starts from an empty list and adds the items one by one, so the caller's list is not the
		// adapter's backing store.
		super(context, textViewResourceId, new ArrayList<NewsData>());
		
		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int list_length = newsList.size();

		for (int index = 0; index < list_length; index++) {
			NewsData news = newsList.get(index);
			this.add(news);
		}
		
		// indexer has no entries here, so sections ends up with length zero.
		ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());

		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsData news = this.getItem(position);
		ViewHolder holder;
		
		if (convertView == null || (convertView.getId() != R.layout.activity_newslist)) {
			convertView = layoutInflater_.inflate(R.layout.newslist_item, null);

			holder = new ViewHolder();
			holder.textView_newstitle = (TextView) convertView
					.findViewById(R.id.newslist_name);
			holder.textView_newsdate = (TextView) convertView
					.findViewById(R.id.newslist_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Title and date are set on every call, so a reused row shows only the current item's
		// text.
		holder.textView_newstitle.setText(news.getTitle());
		holder.textView_newsdate.setText(news.getNewsDate());

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer.get(sections[section]).intValue();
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
