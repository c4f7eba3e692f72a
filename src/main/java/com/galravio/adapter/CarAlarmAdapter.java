/*
 * Feeds a list view with alarm rows taken from a list of string maps, one map per row. getView
 * inflates the row layout only when no recycled view is passed in, keeps the three looked-up text
 * views in a Holder attached as the view's tag, and on reuse reads them back from that tag. Each
 * call then copies the map values for "name", "time" and "warm" into them.
 */
package com.galravio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.Map;

public class CarAlarmAdapter extends BaseAdapter {
	private ArrayList<Map<String, String>> maps = null;
	private Context context = null;
	private LayoutInflater inflater = null;

	public CarAlarmAdapter(ArrayList<Map<String, String>> maps, Context context) {
		this.maps = maps;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return this.maps.size();
	}

	@Override
	public Object getItem(int position) {
		return maps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids do not stay with an entry if the list changes
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_car_ararm, null);
			holder.textViewPeople = (TextView) convertView.findViewById(R.id.item_car_aram_textViewPeopleName);
			holder.textViewWarmTime = (TextView) convertView.findViewById(R.id.item_car_aram_textViewWarmTime);
			holder.textViewWarm = (TextView) convertView.findViewById(R.id.item_car_aram_textViewCarWarm);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.textViewPeople.setText(maps.get(position).get("name"));
		holder.textViewWarmTime.setText(maps.get(position).get("time"));
		holder.textViewWarm.setText(maps.get(position).get("warm"));
		return convertView;
	}

	private class Holder {
		TextView textViewPeople = null;
		TextView textViewWarmTime = null;
		TextView textViewWarm = null;
	}

}
