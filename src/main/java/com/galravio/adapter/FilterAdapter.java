/*
 * Offers the plates that contain the typed text, ignoring case, as AutoCompleteTextView
 * suggestions. The constructor shows every plate. getFilter builds one Filter on its first call
 * and returns that same Filter afterwards. The Filter's performFiltering collects the matching
 * plates, and publishResults swaps that list into shown, which getCount, getItem and getView read.
 */
package com.galravio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plate suggestions for an AutoCompleteTextView: a plate is offered when the typed text appears
 * anywhere in it, ignoring case. The row layout is a single TextView.
 */
public class FilterAdapter<T> extends BaseAdapter implements Filterable {
	private final LayoutInflater inflater;
	private final int layout;
	private final List<String> plates;
	/**
	 * Starts as a copy of all plates and is replaced as a whole by each filter result; plates
	 * itself is never changed here.
	 */
	private List<String> shown;
	private Filter filter;

	public FilterAdapter(Context context, int layout, List<String> plates) {
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.plates = plates;
		this.shown = new ArrayList<String>(plates);
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView != null ? convertView
				: inflater.inflate(layout, parent, false));
		textView.setText(shown.get(position));
		return textView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence text) {
					// Both sides are uppercased with Locale.ROOT, so matching does not depend on
					// the device language. A null or empty text gives key "", which every plate
					// contains. Example: typed "ab1" becomes "AB1", and "xab123" uppercases to
					// "XAB123", so it matches.
					String key = text == null ? "" : text.toString().toUpperCase(Locale.ROOT);
					List<String> found = new ArrayList<String>();
					// Iterates over a snapshot because Filter calls performFiltering on a worker
					// thread, not the UI thread.
					for (String plate : new ArrayList<String>(plates)) {
						if (plate.toUpperCase(Locale.ROOT).contains(key)) {
							found.add(plate);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence text, FilterResults results) {
					shown = (List<String>) results.values;
					// With no match the data set is reported invalid instead of changed.
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
		return filter;
	}
}
