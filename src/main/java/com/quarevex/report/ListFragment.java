/*
 * Keeps the list page's rows in a list that this fragment owns. That list goes, with the
 * PagerSelect, to a ReportAdapter when the view is created. updateListView refills the list in
 * place and notifies the adapter only once one exists.
 */
package com.quarevex.report;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galravio.adapter.ReportAdapter;
import com.galravio.interfas.PagerSelect;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Page 0 of the records screen: one row per answered query. The rows are kept here, so
 * updateListView may be called before the page's view exists.
 */
public class ListFragment extends Fragment {
	private final Context context;
	private final PagerSelect pagerSelect;
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private ReportAdapter adapter;

	public ListFragment(Context context, PagerSelect pagerSelect) {
		this.context = context;
		this.pagerSelect = pagerSelect;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report_list, container, false);
		adapter = new ReportAdapter(context, rows, pagerSelect);
		((ListView) view.findViewById(R.id.fragment_report_list)).setAdapter(adapter);
		return view;
	}

	public void updateListView(List<Map<String, String>> list) {
		// When given this very list, clearing it first would also empty the source before addAll
		// reads it, so the copy is skipped and only the adapter is told.
		if (list != rows) {
			rows.clear();
			rows.addAll(list);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
