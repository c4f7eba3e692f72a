/*
 * Shows a vehicle tree built from the application's node data in a ListView and reports the plate
 * count to a PagerSelect. onCreateView only inflates the layout. When there is no saved state,
 * delayView sleeps 500 ms on a worker thread and then messages myViewHandler, which binds the list
 * and calls initData on the handler's thread. The fragment must be created with an application and
 * given a PagerSelect through setIntf before that build, because both are used there.
 */
package com.quarevex.vehicle;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravio.adapter.TreeAdapter;
import com.galravio.application.TSApplication;
import com.galravio.interfas.PagerSelect;
import com.galravio.vm.ca416.R;

public class ListFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private View view = null;
	private ListView vehicleListView;// 车辆列表
	public TreeAdapter adapter;
	private ProgressDialog dialog;
	private TSApplication application;
	/**
	 * Reset for each new view in onCreateView and cleared by the worker thread once it has posted
	 * the build message.
	 */
	private Boolean buildPending = true;
	private PagerSelect pagerSelect = null;

	public void setIntf(PagerSelect pagerSelect) {// 设置pagerSelect
		this.pagerSelect = pagerSelect;
	}

	public ListFragment() {
	}

	public ListFragment(TSApplication application) {
		this.application = application;
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; every message, whatever its
	 * what value, builds the list.
	 */
	private Handler myViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				initWidget(view);// 控件
				initData();// 数据
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_vehicle_list, container,
				false);// 第二个参数是相对应的容器，第三个参数表示是否附加到container
		this.dialog = new ProgressDialog(getActivity());
		buildPending = true;// each new view is built once
		// A restored fragment gets a non-null bundle, so the delayed build is skipped and the list
		// is not bound for that view.
		if (savedInstanceState == null) {
			delayView();
		}
		return view;
	}

	// 延迟加载这个页面
	private void delayView() {
		// Waits 500 ms off the UI thread, then asks the handler to build the list. buildPending lets this
		// happen at most once per view.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (buildPending) {
					myViewHandler.sendEmptyMessage(0);
					buildPending = false;
				}
			}
		});
		thread.start();
	}

	@Override
	public void onClick(View v) {// 点击事件
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	private void initWidget(View view) {
		vehicleListView = (ListView) view.findViewById(R.id.fragment_list_listview);
		vehicleListView.setOnItemClickListener(this);
		adapter = new TreeAdapter(getActivity(), application.node, application, pagerSelect);
		adapter.setExpandLevel(1);
		adapter.setExpandedCollapsedIcon(R.drawable.ic_open, R.drawable.ic_close);
		vehicleListView.setAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("key", "state");
		super.onSaveInstanceState(outState);
	}

	private void initData() {
		// Passes -1 and the number of entries in application.allPlate.
		pagerSelect.result(-1, application.allPlate.size());
	}

	/**
	 * Has no effect on the list until the delayed build has created the adapter.
	 */
	public void updateAdapater() {
		showDialog();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		disDialog();
	}

	private void showDialog() {
	}

	private void disDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Steps the expand level down from 3 to 1 before clearing the adapter. Any exception,
			// such as a null adapter when the fragment is destroyed before the delayed build, is
			// swallowed, and view is then left set.
			adapter.setExpandLevel(3);
			adapter.setExpandLevel(2);
			adapter.setExpandLevel(1);
			adapter.clearAll();
			view = null;
		} catch (Exception e) {

		}
	}

}
