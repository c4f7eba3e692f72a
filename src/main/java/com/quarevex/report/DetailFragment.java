/*
 * Turns a JSON array of records into text rows for a ListView. The rows list is created once and
 * handed by reference to the ArrayAdapter built in onCreateView. updateListView rebuilds that same
 * list in place and then notifies the adapter, so rows given before the view exists are shown when
 * it is created.
 */
package com.quarevex.report;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page 1 of the records screen: one text row per driving record of the chosen query, the plate
 * followed by each field of the record as "name: value".
 */
public class DetailFragment extends Fragment {
	private final Context context;
	private final List<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	public DetailFragment(Context context) {
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report_detail, container, false);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows);
		((ListView) view.findViewById(R.id.fragment_report_detail)).setAdapter(adapter);
		return view;
	}

	/**
	 * Each element gives one row that starts with the plate: an object adds one "name: value" line
	 * per key, and any other element is appended whole. For example, plate P and {"speed":40} give
	 * "P\nspeed: 40". An empty array leaves no rows.
	 */
	public void updateListView(JSONArray array, String plate) {
		rows.clear();
		for (int i = 0; i < array.length(); i++) {
			StringBuilder text = new StringBuilder(plate);
			JSONObject record = array.optJSONObject(i);
			if (record == null) {
				text.append('\n').append(array.opt(i));
			} else {
				Iterator<String> names = record.keys();
				while (names.hasNext()) {
					String name = names.next();
					text.append('\n').append(name).append(": ").append(record.opt(name));
				}
			}
			rows.add(text.toString());
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
