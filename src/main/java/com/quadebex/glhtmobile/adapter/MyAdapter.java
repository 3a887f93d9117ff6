/*
 * Backs a list view with SelectMapInfoBean entries, one map_history_item row per entry, showing
 * the history text and the district. The adapter holds the caller's list itself, not a copy, so
 * changes the caller makes appear once the adapter is told the data changed.
 */
package com.quadebex.glhtmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadebex.glhtmobile.R;
import com.quadebex.glhtmobile.custom.SelectMapInfoBean;

import java.util.ArrayList;

/**
 * 地址搜索历史记录：每行一条，地址在上，所在区域在下
 */
public class MyAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<SelectMapInfoBean> list;

	public MyAdapter(Context context, ArrayList<SelectMapInfoBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids do not stay fixed when entries are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; inflating with the parent and false applies the
		// parent's layout params without attaching the row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.map_history_item, parent, false);
		}
		SelectMapInfoBean bean = list.get(position);
		((TextView) convertView.findViewById(R.id.history_text)).setText(bean.getHistory());
		((TextView) convertView.findViewById(R.id.district_text)).setText(bean.getDistrict());
		return convertView;
	}
}
