/*
 * Feeds a list view with alarm notification rows from a list of string maps, one map per row. Each
 * row shows the values for "people", "type", "warm" and "time" in four text views. Their lookups
 * are cached in a Holder set as the row view's tag the first time the layout is inflated, so
 * recycled views skip both inflation and lookups. The position doubles as the item id.
 */
package com.galravio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.vm.ca416.R;

import java.util.List;
import java.util.Map;

public class CarAlarmNotfAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<Map<String, String>> list = null;
	
	public CarAlarmNotfAdapter(Context context,List<Map<String, String>> list){
		inflater = LayoutInflater.from(context);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Inflating with a null parent drops the layout params declared on the row's root element;
		// a recycled view skips this branch and keeps its cached Holder.
		if(convertView == null){
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_car_ararm_notif, null);
			holder.textViewPeople = (TextView) convertView.findViewById(R.id.item_car_aram_textViewPeopleName);
			holder.textViewCarType = (TextView) convertView.findViewById(R.id.item_car_aram_textViewCarType);
			holder.textViewWarm = (TextView) convertView.findViewById(R.id.item_car_aram_textViewCarWarm);
			holder.textViewTime = (TextView) convertView.findViewById(R.id.item_car_aram_textViewTime);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		holder.textViewPeople.setText(list.get(position).get("people"));
		holder.textViewCarType.setText(list.get(position).get("type"));
		holder.textViewWarm.setText(list.get(position).get("warm"));
		holder.textViewTime.setText(list.get(position).get("time"));
		return convertView;
	}

	private class Holder{
		TextView textViewPeople = null;
		TextView textViewCarType = null;
		TextView textViewWarm = null;
		TextView textViewTime = null;
		
	}
}
