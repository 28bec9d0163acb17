/*
 * Lists clinics in groups: the constructor copies the clinics into the adapter's own list,
 * inserting a header row before each run that shares a name index key and recording that header's
 * position. getView draws headers with the separator layout, and draws clinic rows with a name, an
 * optional icon, a count badge and an add or delete image chosen by setMode. isEnabled makes
 * headers unclickable, and the SectionIndexer methods expose the sorted keys.
 */
package com.torrinix.p_connect.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.data.ClinicData;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ClinicAdapter extends ArrayAdapter<ClinicData> implements
		SectionIndexer {

	static class ViewHolder {
		TextView textView_name;
		ImageView imageView_icon;
	}

	private int separetorResourceId = R.layout.listview_sep;

	/**
	 * Maps each header key to the adapter position of its header row; it is filled only in the
	 * constructor.
	 */
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	private String[] sections;

	private LayoutInflater layoutInflater_;
	private int mode = 0;

	/**
	 * The list given to super starts empty and every row is added afterwards, so positions count
	 * header rows too.
	 */
	public ClinicAdapter(Context context, int textViewResourceId, List<ClinicData> clinicList) {
		super(context, textViewResourceId, new ArrayList<ClinicData>());

		String pre_initial = "";
		int sep_num = 0;

		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int list_length = clinicList.size();

		for (int index = 0; index < list_length; index++) {
			ClinicData clinic = clinicList.get(index);

			String initial = clinic.getNameIdxKana();
			// getNameIdxKana must not be null. A header is added whenever the key differs,
			// ignoring case, from the previous clinic's key, so input should be grouped by key: a
			// key that reappears later gets a second header and overwrites its indexer entry.
			if (!initial.equalsIgnoreCase(pre_initial)) {
				ClinicData cl_sep = new ClinicData();
				cl_sep.setSepFlg(true);
				cl_sep.setName(initial);
				// index + sep_num is the header's final position: with keys A, A, B the A header
				// lands at 0 and the clinics at 1 and 2, then B's header lands at 2 + 1 = 3.
				indexer.put(initial, index + sep_num);
				this.add(cl_sep);
				sep_num++;
				pre_initial = initial;
			}

			this.add(clinic);
		}

		// The map removes duplicate keys and the keys are sorted in natural string order.
		ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());

		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClinicData cv = this.getItem(position);
		ViewHolder holder;
		if (convertView == null || (convertView.getId() != R.layout.activity_myclinic)) {
			convertView = layoutInflater_.inflate(R.layout.listview_item, null);

			holder = new ViewHolder();
			holder.textView_name = (TextView) convertView
					.findViewById(R.id.listview_name);
			holder.imageView_icon = (ImageView) convertView.findViewById(R.id.clinic_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Header rows get a freshly inflated separator view that shows the key stored as the name;
		// the holder found above is left unused for them.
		if (!isEnabled(position)) {
			convertView = layoutInflater_.inflate(separetorResourceId, null);
			TextView sep_text = (TextView) convertView
					.findViewById(R.id.listView_initial);
			sep_text.setText(cv.getName());
		} else {
			holder.textView_name.setText(cv.getName());

			//ビットマップ取得
			Bitmap iconBmp = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The icon is decoded only when bytes are present; if there are none, or decoding
            // gives null, the image view is not touched.
            if(cv.getIconImgDataByte() != null){
            	iconBmp = BitmapFactory.decodeByteArray(cv.getIconImgDataByte(), 0, cv.getIconImgDataByte().length,options);
            }
            if(iconBmp != null){
            	holder.imageView_icon.setImageBitmap(iconBmp);
            }
            
            //未読数設定
            View target = convertView.findViewById(R.id.badge_view);
            int badge = cv.getBadge();
            if(badge > 0){
            	BadgeView bv = new BadgeView(convertView.getContext(), target);
            	bv.setText(String.valueOf(badge));
            	bv.setTextSize(10);
            	bv.show();
            }            	
            // Mode 0, the default, shows neither the add image nor the delete image.
            if(mode == MODE_ADD){
            	ImageView addImg = (ImageView)convertView.findViewById(R.id.add_image);
            	addImg.setVisibility(View.VISIBLE);
            }else if(mode == MODE_DEL){
            	ImageView deleteImg = (ImageView)convertView.findViewById(R.id.delete_img);
            	deleteImg.setVisibility(View.VISIBLE);
            }
		}
		return convertView;
	}

	// 編集モード設定
	public static final int MODE_ADD = 1;
	public static final int MODE_DEL = 2;
	public void setMode(int mode){
		this.mode = mode;
	}
	
	@Override
	public boolean isEnabled(int position) {
		ClinicData clinic = getItem(position);
		if (clinic.isSepFlg()) {
			return false;
		}
		return true;
	}


	public int getPositionForSection(int section) {
		return indexer.get(sections[section]);
	}

	public int getSectionForPosition(int position) {
		return 1;
	}

	public Object[] getSections() {
		return sections;
	}
	
    
}
