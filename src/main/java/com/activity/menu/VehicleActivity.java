/*
 * Shows the vehicle list in a fragment and filters it by the text in a search box. Each non-empty
 * edit writes the text to application.searchCar, shows a progress dialog and posts message -1, and
 * the handler then asks the fragment to refresh. The fragment reports the matching vehicle count
 * through the PagerSelect callback, which puts the count on the map label and enables that label
 * only for counts below 30. A background thread polls TSApplication.lastName every 500 ms and
 * posts message 0, which closes the dialog, once the value stays the same across two polls.
 * onDestroy stops that thread by clearing find.
 */
package com.activity.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.activity.menu.zh.ZHMonitorActivity;
import com.galravio.application.TSApplication;
import com.galravio.interfas.PagerSelect;
import com.galravio.tools.ClickFilter;
import com.galravio.vm.ca416.R;
import com.quarevex.vehicle.ListFragment;

import java.util.Locale;

/**
 * @declaration: 车辆列表界面
 */

public class VehicleActivity extends BaseActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private ImageView imageViewBack, imageViewSearch; // 返回按钮、清空搜索框
	private TextView textViewTitle, textViewMap; // 标题、地图轨迹
	private AutoCompleteTextView autoCompleteTextView; // 搜索框
	private ListFragment listFragment; // 车辆列表Fragment
	private int amount = 0; // 车辆个数
	private TSApplication application; // 全局类
	private ProgressDialog dialog; // 匹配等待框
	/**
	 * Stays true until the first non-empty input expands the list to level 4, and is reset when
	 * the box is cleared so the next search expands it again.
	 */
	private Boolean isOpen = true; // 监听是否是第一次进行搜索
	private PopupWindow window; // 小窗口
	/**
	 * Volatile because the polling thread reads it while the main thread writes it in the text
	 * watcher and in onDestroy.
	 */
	private volatile Boolean find = true; // 是否找车
	/**
	 * Only the polling thread touches this field; it holds the lastName value seen on the previous
	 * tick.
	 */
	private String thisName = ""; // 本次名字

	/**
	 * @declaration: ( 1 )创建当前界面
	 * @param savedInstanceState
	 *            系统回传值
	 * @return void
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (TSApplication) getApplication();
		setContentView(R.layout.activity_vehicle);
		// initWidget must run before initData because the fragment callback writes textViewMap;
		// changCar runs last because its thread posts to the handler, which uses the dialog.
		initWidget();
		initData();
		changCar();
	}

	/**
	 * @declaration: ( 2 )界面重现
	 * @return void
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the label that onClick disables while it launches the monitor screen, so it
		// can be tapped again after returning.
		textViewMap.setEnabled(true);
	}

	/**
	 * @declaration: ( 3 )监听触发控制
	 * @param v
	 *            被点击的控件
	 * @return void
	 */
	@Override
	public void onClick(View v) {
		// A click is handled only when the filter returns false; otherwise it is dropped.
		if (!ClickFilter.filter()) {
			switch (v.getId()) {
			case R.id.activity_vehicle_imageview_back:
				// 返回上个界面
				finish();
				break;
			case R.id.activity_vehicle_textview_track:
				// 实时地图监控
				if (amount < 30 && amount != 0) {
					textViewMap.setEnabled(false);
					// A Chinese default locale picks ZHMonitorActivity, and any other language
					// gets MonitorActivity.
					if ("zh".equals(Locale.getDefault().getLanguage()
							.toString())) {
						startActivity(new Intent(VehicleActivity.this,
								ZHMonitorActivity.class));
					} else {
						startActivity(new Intent(VehicleActivity.this,
								MonitorActivity.class));
					}
				}
				break;
			case R.id.activity_vehicle_imageview_delete:
				// 清空搜索框，显示全部车
				autoCompleteTextView.setText("");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @declaration: ( 4 )监听值改变控制
	 * @param state
	 *            当前值
	 * @return void
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// The title is reset only when the pager settles, not on every scroll step.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			textViewTitle.setText(getResources().getString(
					R.string.title_vehiclelist));
		}
	}

	/**
	 * @declaration: ( 5 )滑动监听控制
	 * @param index
	 *            起始位置、percent：位置百分比、px：位置像素值
	 * @return void
	 */
	@Override
	public void onPageScrolled(int index, float percent, int px) {

	}

	/**
	 * @declaration: ( 6 )监听页面改变
	 * @param index
	 *            当前页
	 * @return void
	 */
	@Override
	public void onPageSelected(int index) {

	}

	/**
	 * @declaration: 初始化界面控件
	 * @return void
	 */
	private void initWidget() {

		imageViewBack = (ImageView) this
				.findViewById(R.id.activity_vehicle_imageview_back);
		imageViewBack.setOnClickListener(this);

		textViewTitle = (TextView) this
				.findViewById(R.id.activity_vehicle_textview_title);

		textViewMap = (TextView) this
				.findViewById(R.id.activity_vehicle_textview_track);
		// The label shows "[0]" until the fragment reports its first count.
		textViewMap.setText(textViewMap.getText().toString() + "[" + 0 + "]");
		textViewMap.setOnClickListener(this);

		autoCompleteTextView = (AutoCompleteTextView) this
				.findViewById(R.id.activity_vehicle_autotext_plate);
		imageViewSearch = (ImageView) this
				.findViewById(R.id.activity_vehicle_imageview_delete);
		autoCompleteTextView.addTextChangedListener(watcher); // 搜索框监听
		imageViewSearch.setOnClickListener(this);
	}

	/**
	 * @declaration: ( 1 )初始化Fragment
	 * @return void
	 */
	private void initData() {

		listFragment = new ListFragment(application);
		listFragment.setIntf(new PagerSelect() {

			public void result(int index, Object result) {
				// Index -1 marks a search result; the result's string is parsed as an int, so a
				// non-numeric result throws NumberFormatException.
				if (index == -1) {
					// 搜索回调结果
					String label = getResources().getString(R.string.btn_track);
					amount = Integer.parseInt(result.toString());
					// For 35 the label turns red, is disabled, reads "[35]" and a toast appears;
					// for 12 it is enabled and reads "[12]"; a negative count disables it and
					// shows no count.
					if (amount >= 30) {
						// 三十辆车及以上
						textViewMap.setTextColor(getResources().getColor(
								R.color.red));
						textViewMap.setEnabled(false);
						label += "[" + amount + "]";
						Toast.makeText(VehicleActivity.this,
								getString(R.string.more_than_car),
								Toast.LENGTH_SHORT).show();
					} else if (amount >= 0) {
						// 30辆车以内
						textViewMap.setTextColor(getResources().getColor(
								R.drawable.sl_text_bule));
						textViewMap.setEnabled(true);
						label += "[" + amount + "]";
					} else {
						// 数量异常
						textViewMap.setEnabled(false);
					}
					// The label is rebuilt from btn_track every time, so counts from earlier
					// searches do not pile up.
					textViewMap.setText(label);
				}
			}
		});
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// replace: a list restored from a saved state (never built) leaves the container
		fragmentTransaction.replace(R.id.vehicleActivity_Fragment, listFragment);
		fragmentTransaction.commit();
	}

	/**
	 * @declaration: 输入框监听
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override // 监听输入框改变
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			find = true;
			// Edits made before the fragment's adapter exists only reset find and change nothing
			// else.
			if (listFragment != null && listFragment.adapter != null && application != null) {
				application.searchCar = autoCompleteTextView.getText()
						.toString();
				// Text made only of spaces counts as empty and collapses the list.
				if (!autoCompleteTextView.getText().toString().trim()
						.equals("")) {
					// 有输入时
					showDialog();
					if (isOpen) {
						listFragment.adapter.setExpandLevel(4);
						isOpen = false;
					}
				} else {
					// 无输入时
					isOpen = true;
					// Clearing collapses the list one level at a time, from 3 down to 1.
					listFragment.adapter.setExpandLevel(3);
					listFragment.adapter.setExpandLevel(2);
					listFragment.adapter.setExpandLevel(1);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only non-empty text posts the refresh, so clearing the box never calls
			// updateAdapater.
			if (!autoCompleteTextView.getText().toString().trim().equals(""))
				handler.sendEmptyMessage(-1);
		}
	};

	/**
	 * @declaration: 消息控制
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message message) {
			// -1 refreshes the fragment's list and 0 closes the matching dialog; other values are
			// ignored.
			if (message.what == -1) {
				listFragment.updateAdapater();
			}
			if (message.what == 0) {
				disDialog();
			}
		}
	};

	/**
	 * @declaration: 定时监测车辆
	 * @return void
	 */
	private void changCar() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				while (find) {
					// The first tick that sees a new value only stores it; if the next tick, 500
					// ms later, still sees the same value, message 0 closes the dialog, and it is
					// posted again on every tick after that while nothing changes.
					if (TSApplication.lastName.equals(thisName)) {
						handler.sendEmptyMessage(0);
					} else {
						thisName = TSApplication.lastName;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}

	/**
	 * @declaration: 等待框
	 * @return void
	 */
	private void showDialog() {
		// 先关闭上一个等待框，避免其无人关闭
		disDialog();
		dialog = new ProgressDialog(this);
		dialog.setMessage("\u6b63\u5728\u5339\u914d\u4e2d~");
		dialog.show();
	}

	/**
	 * @declaration: 关闭等待框
	 * @return void
	 */
	private void disDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * @declaration: 当前界面的焦点变化
	 * @return void
	 */
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// isUpDate follows window focus, so it is true only while this screen has focus.
		if (focus) {
			application.isUpDate = true;
		} else {
			application.isUpDate = false;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling thread, closes the matching dialog and clears the shared search term
		// so later screens do not inherit it.
		find = false;
		disDialog();
		application.searchCar = "";
	}
}
