/*
 * Lists report entries from string maps, reusing the history track row layout but filling only the
 * plate, start and end texts from "plant", "starDate" and "endDate". The row's play image is
 * swapped for an expand drawable. Tapping it calls pagerSelect.result with 1 and the row position,
 * handing the choice back to the pager's owner instead of acting here. Row views are recycled
 * through a ViewHolder kept as the view's tag.
 */
package com.galravio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.interfas.PagerSelect;
import com.galravio.vm.ca416.R;

import java.util.List;
import java.util.Map;

public class ReportAdapter extends BaseAdapter {
	private final List<Map<String, String>> listHistory;
	private LayoutInflater infater;
	private ViewHolder holder;
	private PagerSelect pagerSelect;

	public ReportAdapter(Context context, List<Map<String, String>> list,PagerSelect pagerSelect) {
		listHistory = list;
		infater = LayoutInflater.from(context);
		this.pagerSelect = pagerSelect;
	}

	@Override
	public int getCount() {
		return listHistory.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		Map<String, String> item = listHistory.get(position);
		if (convertView == null) {
			convertView = infater.inflate(R.layout.layout_history_track, parent, false);
			holder = new ViewHolder();
			holder.textViewPlant = (TextView) convertView.findViewById(R.id.layout_history_textview_plant);
			holder.textViewStar = (TextView) convertView.findViewById(R.id.layout_history_textview_starttime);
			holder.textViewEnd = (TextView) convertView.findViewById(R.id.layout_history_textview_endtime);
			holder.imageViewPlay = (ImageView) convertView.findViewById(R.id.layout_history_imageview_play);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textViewPlant.setText(item.get("plant"));
		holder.textViewStar.setText(item.get("starDate"));
		holder.textViewEnd.setText(item.get("endDate"));
		// The image and click listener are set on every bind so that a recycled view reports its
		// current position, which the final parameter lets the listener capture.
		holder.imageViewPlay.setImageResource(R.drawable.sl_btn_expand);
		holder.imageViewPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pagerSelect.result(1, position);
			}
		});
		return convertView;
	}

	final class ViewHolder {
		private TextView textViewPlant;
		private TextView textViewStar;
		private TextView textViewEnd;
		private ImageView imageViewPlay;
	}
}
