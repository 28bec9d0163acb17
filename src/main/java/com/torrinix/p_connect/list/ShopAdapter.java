/*
 * Shows shops one per row by name, with no header rows. The constructor copies the given shops
 * into the adapter's own list, but the index map stays empty, so getSections returns an empty
 * array. getView fills the single name view through the holder, and every row is enabled.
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
import com.torrinix.p_connect.data.ShopData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ShopAdapter extends ArrayAdapter<ShopData> implements SectionIndexer {

	static class ViewHolder {
		TextView textView_shopname;
	}

	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	private String[] sections;
	private LayoutInflater layoutInflater_;
	
	public ShopAdapter(Context context, int textViewResourceId, List<ShopData> shopList) {
		// Items are added one at a time to a new list, so later additions to or removals from
		// shopList do not change the adapter.
		super(context, textViewResourceId, new ArrayList<ShopData>());
		
		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int list_length = shopList.size();

		for (int index = 0; index < list_length; index++) {
			ShopData shop = shopList.get(index);
			this.add(shop);
		}
		
		// indexer is never filled, so sections is empty.
		ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());

		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShopData shop = this.getItem(position);
		ViewHolder holder;
		if (convertView == null || (convertView.getId() != R.layout.activity_shoplist)) {
			convertView = layoutInflater_.inflate(R.layout.shoplist_item, null);

			holder = new ViewHolder();
			holder.textView_shopname = (TextView) convertView
					.findViewById(R.id.shoplist_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Only the name is set; each row has one text view, so this is all a reused row needs.
		holder.textView_shopname.setText(shop.getName());
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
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
