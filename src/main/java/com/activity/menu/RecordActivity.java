/*
 * Lets the user look up a vehicle's records for a plate number and a time range, and keeps each
 * answered query as a history entry. A search click resolves the plate to a vehicle ID and rejects
 * a range already in the history. It then opens a SocketTCP connection whose callback sends the
 * query packet, decodes the reply and puts a new entry at the front of the shared history list. A
 * two-page pager shows the list first, and picking an entry hands its stored JSON array to the
 * detail page. The date popup is built on first use, and its fields feed the next query.
 */
package com.activity.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galravio.adapter.FilterAdapter;
import com.galravio.adapter.FragmentAdapter;
import com.galravio.application.TSApplication;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.PagerSelect;
import com.galravio.interfas.SocketResult;
import com.galravio.rewrite.FixedPager;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.DateManager;
import com.galravio.tools.FileTools;
import com.galravio.tools.FormaterByte;
import com.galravio.tools.LogSwitch;
import com.galravio.vm.ca416.R;
import com.quarevex.report.DetailFragment;
import com.quarevex.report.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends FragmentActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * 参数
	 */
	private List<Fragment> listFragments;
	private FragmentAdapter adapter;
	/**
	 * Static, so the history outlives this activity instance. The newest entry sits at index 0,
	 * and each map uses the keys plant, starDate, endDate and jsonArray, which checkRequest and
	 * the list callback read back.
	 */
	private static List<Map<String, String>> listHistory;
	/**
	 * Query range strings. initData sets them to the start of today and the current time, the
	 * spinner assigns them for its preset choices, and obtainTime overwrites them from the popup
	 * fields once those exist.
	 */
	private String startDate;
	private String endDate;
	private ProgressDialog dialog;
	private TSApplication application;
	private final Context context = this;

	/**
	 * 控件
	 */
	private RelativeLayout layoutTitle;/* 标题栏 */
	private ImageView imageViewBack; /* 返回 */
	private AutoCompleteTextView editTextPlant;/* 车牌 */
	private EditText editTextStart;/* 开始时间 */
	private EditText editTextEnd;/* 结束时间 */
	private TextView textViewOK; /* 确定 */
	private TextView textViewClean; /* 清除 */
	private ImageView imageViewSearch; /* 搜索 */
	private ImageView imageViewDate; /* 选择时间 */
	private ListFragment listFragment; /* 记录列表 */
	private DetailFragment detailFragment; /* 记录明细 */
	/**
	 * Replaced on each search; onPause closes only the latest one.
	 */
	private SocketTCP socketTCP;
	private PopupWindow window;
	private Spinner spinner;
	private FixedPager fixedPager;

	/**
	 * 参数
	 */
	private final String TAG = this.getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		initWidget();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the connection of the most recent search whenever the screen is paused.
		if (socketTCP != null) {
			socketTCP.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back on the detail page returns to the list page instead of leaving; back on the
			// list page finishes the activity.
			if (fixedPager.getCurrentItem() != 0) {
				fixedPager.setCurrentItem(0);
			} else {
				finish();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {

		// When ClickFilter.filter returns true the whole click is dropped, so no branch below runs
		// for that tap.
		if (ClickFilter.filter())
			return;
		switch (v.getId()) {
		case R.id.activity_notes_imageview_back:

			if (fixedPager.getCurrentItem() != 0) {
				fixedPager.setCurrentItem(0);
			} else {
				finish();
			}
			break;
		case R.id.activity_notes_textview_clean:
			// Clearing the static list also empties the history for later instances, and the list
			// page is shown again.
			listHistory.clear();
			listFragment.updateListView(listHistory);
			fixedPager.setCurrentItem(0);
			break;

		case R.id.activity_notes_imageview_search:
			// 切换到记录

			// 配置数据

			fixedPager.setCurrentItem(0);
			final String plantNo = editTextPlant.getText().toString();
			String vehID = null;
			// When readUser is true, the plate is looked up in vehicleMaps. Otherwise the stored
			// ID is used, and the search stops unless the typed plate matches the stored car name.
			if (FileTools.readUser(context)) {
				vehID = application.vehicleMaps.get(plantNo);
			} else {
				vehID = FileTools.readID(context);
				if (!FileTools.readUserCar(context).equals(
						editTextPlant.getText().toString())) {
					break;
				}
			}

			// When vehicleMaps exists, a null ID ends the search. A known ID locks the plate field
			// until a reply or a failure unlocks it.
			if (application.vehicleMaps != null) {
				if (vehID == null) {
					break;
				}
				editTextPlant.setEnabled(false);
			}

			// 请求记录

			obtainTime();
			// obtainTime copies the popup fields into startDate and endDate. A repeat of a stored
			// plate and range shows a toast and unlocks the plate field instead of querying again.
			if (checkRequest(plantNo, startDate, endDate)) {
				editTextPlant.setEnabled(true);
				break;
			}
			dialog.setMessage("Loading");
			dialog.setCancelable(true);
			dialog.show();
			// The packet is built before connecting so the callback can send it as soon as the
			// socket reports success.
			final byte[] send = new MakeBytes(application).RecordPkg(
					vehID, startDate, endDate);
			System.out.println(new FormaterByte().toHexString(send));
			String Server = null;
			try {
				// A missing server entry is only logged, which leaves Server null when SocketTCP
				// is created.
				Server = application.objectUser.getString("server");
			} catch (Exception e) {
				LogSwitch.e(TAG, "onClick", "Exception", e);
			}
			final String start = startDate, end = endDate; // the queried range
			socketTCP = new SocketTCP(Server, new SocketResult() {

				@Override
				public void result(int state, byte[] data) {
					// Callback codes: 0 means connected, so the query is sent. 1 or 33 means the
					// connection failed; the dialog stays up with a fail message. 32 means a reply
					// arrived.
					if (state == HandlerKey.CREATE_SUCCESS) { // socket 已经建立，发送查询包
						socketTCP.sendMsg(send);
					} else if (state == HandlerKey.CREATE_FAIL || state == HandlerKey.RECEIVE_TIMEOUT) { // 连接失败
						// On failure the dialog stays up with a fail message and is made
						// cancelable so the user can dismiss it. The plate field is unlocked for a
						// retry.
						dialog.setMessage("Load Fail");
						dialog.setCancelable(true);
						editTextPlant.setEnabled(true);
					} else if (state == HandlerKey.RECEIVE_DONE) { // 接收报文，解析
						editTextPlant.setEnabled(true);
						// getMsg extracts the body from the raw reply, and the socket is then
						// closed. The body is read as GBK text holding a JSON object.
						byte[] buffer = new MakeBytes(application).getMsg(data);
						socketTCP.close();

						try {
							String body = new String(buffer, "GBK");
							JSONObject jsonObject = new JSONObject(body);
							String Reslut = jsonObject.getString("Reslut");
							// Only a Reslut of "1" adds an entry. Any other value, or a parse
							// error caught below, still dismisses the dialog but leaves the
							// history unchanged.
							if (Reslut.equals("1")) {
								Map<String, String> map = new HashMap<String, String>();
								map.put("plant", plantNo);
								map.put("starDate", start);
								map.put("endDate", end);
								String jsonArray = jsonObject.getJSONArray(
										"DriveRecordList").toString();
								map.put("jsonArray", jsonArray);
								// Inserting at index 0 keeps the newest result at the top of the
								// list page.
								listHistory.add(0, map);
								listFragment.updateListView(listHistory);
							}
						} catch (Exception e) {
							LogSwitch.e(TAG, "result", "Exception", e);

						}
						// The entry keeps the range captured when the query was sent.
						dialog.dismiss();
					}
				}
			});
			break;
		case R.id.activity_notes_imageview_date:
			// 选择日期
			selectDate();
			break;
		case R.id.layout_date_textview_ok: // 确定
			// The OK button doubles as a check button. After the fields are edited its text reads
			// btn_check, and a tap then sorts the two dates through compareDate, writes them back
			// and switches the text to btn_ok. Only a tap while it reads btn_ok closes the popup.
			String buttonName = textViewOK.getText().toString();
			String ok = getResources().getString(R.string.btn_ok);
			if (ok.equals(buttonName)) {
				window.dismiss();
			} else {
				String startDate = editTextStart.getText().toString();
				String endDate = editTextEnd.getText().toString();
				String[] date = { startDate, endDate };
				date = new DateManager().compareDate(date);
				this.editTextStart.setText(date[0]);
				this.editTextStart.setSelection(date[0].length());
				this.editTextEnd.setText(date[1]);
				this.editTextEnd.setSelection(date[1].length());
				this.textViewOK.setText(ok);
			}

			break;
		}
	}

	/**
	 * The popup fields are null until selectDate first runs. Before that, the range stays at
	 * whatever startDate and endDate already hold, by default today from midnight to now.
	 */
	public void obtainTime() {
		if (editTextStart != null) {
			this.startDate = editTextStart.getText().toString();
		}
		if (editTextEnd != null)
			this.endDate = editTextEnd.getText().toString();
	}

	public void pkgOfQuery() {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {

		// Swiping is disabled on the list page, so the detail page is reached only by picking an
		// entry. On the detail page, swiping back is allowed.
		if (index == 0) {
			fixedPager.isCanScroll = false;
		} else {
			fixedPager.isCanScroll = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		// Refreshing on every focus change shows the static history again after the activity is
		// recreated.
		listFragment.updateListView(listHistory);
		super.onWindowFocusChanged(hasFocus);
	}

	/* 记录输入内容 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String plant = editTextPlant.getText().toString();

			String vehID = application.vehicleMaps
					.get(plant);

			// The search icon is shown only while the typed plate maps to a vehicle ID.
			if (vehID != null) {
				imageViewSearch.setVisibility(View.VISIBLE);
			} else {
				imageViewSearch.setVisibility(View.INVISIBLE);
			}
		}
	};

	/* 监听变量值 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any edit to a custom date puts the button back into check mode, so the new range is
			// sorted before the popup can be closed.
			textViewOK.setText(RecordActivity.this.getResources().getString(
					R.string.btn_check));
		}
	};

	private void initWidget() {

		application = (TSApplication) this.getApplication();
		layoutTitle = (RelativeLayout) this
				.findViewById(R.id.activity_notes_layout_title);
		imageViewBack = (ImageView) this
				.findViewById(R.id.activity_notes_imageview_back);
		imageViewBack.setOnClickListener(this);

		editTextPlant = (AutoCompleteTextView) this
				.findViewById(R.id.activity_notes_autotext_plate);
		editTextPlant.addTextChangedListener(watcher);

		imageViewSearch = (ImageView) this
				.findViewById(R.id.activity_notes_imageview_search);
		imageViewSearch.setOnClickListener(this);
		imageViewDate = (ImageView) this
				.findViewById(R.id.activity_notes_imageview_date);
		imageViewDate.setOnClickListener(this);
		textViewClean = (TextView) findViewById(R.id.activity_notes_textview_clean);
		textViewClean.setOnClickListener(this);

		fixedPager = (FixedPager) this
				.findViewById(R.id.activity_notes_fixedpager);

	}

	private void initData() {
		// Default range runs from the start of today at 00:00:00 up to the current date and time.
		startDate = new DateManager().getNormalDate() + " 00:00:00";
		endDate = new DateManager().getNormalDateAndTime();
		dialog = new ProgressDialog(context);

		// The list is created only once per process, so entries from earlier visits remain.
		if (listHistory == null) {
			listHistory = new ArrayList<Map<String, String>>();
		}

		listFragment = new ListFragment(context, new PagerSelect() {

			@Override
			public void result(int index, Object object) {

				// The callback passes the target page and, as object, the entry's position in
				// listHistory. The stored JSON array and plate of that entry are handed to the
				// detail page.
				fixedPager.setCurrentItem(index);
				int postion = Integer.parseInt(object.toString());
				String array = listHistory.get(postion).get("jsonArray");
				try {
					JSONArray jsonArray = new JSONArray(array);
					String plantNo = listHistory.get(postion).get("plant");
					detailFragment.updateListView(jsonArray, plantNo);
				} catch (JSONException e) {
					LogSwitch.e(TAG, "initData", "JSONException", e);
				}
			}

		});
		detailFragment = new DetailFragment(context);
		// Page order matters: index 0 is the list and index 1 the detail page, which the back
		// handling and onPageSelected rely on.
		listFragments = new ArrayList<Fragment>();
		listFragments.add(listFragment);
		listFragments.add(detailFragment);

		adapter = new FragmentAdapter(getSupportFragmentManager(),
				listFragments);
		fixedPager.setAdapter(adapter);
		fixedPager.setOnPageChangeListener(this);

		int layout = R.layout.layout_autotext;
		String[] array = application.vehicleLists
				.toArray(new String[0]);

		if (array != null) {
			// The adapter suggests plates from vehicleLists as the user types.
			FilterAdapter<String> adapter = new FilterAdapter<String>(this,
					layout, application.vehicleLists);
			editTextPlant.setAdapter(adapter);
		} else {
			String name = FileTools.readUserCar(context);
			// The watcher is removed before setText so it cannot hide the search icon. The icon is
			// then shown directly for the stored car.
			editTextPlant.removeTextChangedListener(watcher);
			editTextPlant.setText(name);
			imageViewSearch.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns true when a stored entry has the same plate, start and end strings, and shows a
	 * toast on the first match. For example, an entry for plate P with start S and end E blocks a
	 * query for P, S, E, but P and S with a different end pass.
	 */
	private boolean checkRequest(String plant, String starDate, String endDate) {
		boolean found = false;
		for (int i = 0; i < listHistory.size(); i++) {
			boolean samePlant, sameStart, sameRange;
			String savedPlant = listHistory.get(i).get("plant");
			samePlant = savedPlant.equals(plant);
			String savedStart = listHistory.get(i).get("starDate");
			sameStart = samePlant && savedStart.equals(starDate);
			String savedEnd = listHistory.get(i).get("endDate");
			sameRange = sameStart && savedEnd.equals(endDate);
			if (sameRange) {
				found = true;
				String remind = getResources().getString(R.string.rd_havegot);
				Toast.makeText(context, remind, Toast.LENGTH_LONG).show();
				break;
			}
		}
		return found;
	}

	private void selectDate() {
		// The popup is built once and reused, so its fields and spinner keep their last state
		// between openings.
		if (window != null) {
			window.showAsDropDown(layoutTitle);
		} else {
			View view = LinearLayout.inflate(context, R.layout.layout_date,
					null);
			spinner = (Spinner) view.findViewById(R.id.layout_date_spinner);
			String[] array = getResources().getStringArray(R.array.inner_date);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, array);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int postion, long id) {
					// Watchers are detached first so the setText calls below do not flip the
					// button into check mode.
					editTextStart.removeTextChangedListener(textWatcher);
					editTextEnd.removeTextChangedListener(textWatcher);
					textViewOK.setText(getResources()
							.getString(R.string.btn_ok));
					// Position 0 sets today and position 1 the range from DateManager's last start
					// and end, both with the fields locked. Position 2 unlocks the fields with the
					// current values and reattaches the watchers after filling them.
					if (postion == 0) {
						// 今天
						startDate = new DateManager().getNormalDate()
								+ " 00:00:00";
						endDate = new DateManager().getNormalDateAndTime();
						updateEditText(false);
					} else if (postion == 1) {
						// 最近一次
						startDate = new DateManager().getLastStartDate();
						endDate = new DateManager().getLastEndDate();
						updateEditText(false);
					} else if (postion == 2) {
						// 日期选择
						updateEditText(true);
						textViewOK.setText(getResources().getString(
								R.string.btn_check));
						editTextStart.addTextChangedListener(textWatcher);
						editTextEnd.addTextChangedListener(textWatcher);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			editTextStart = (EditText) view.findViewById(R.id.editTextTimeStart);
			editTextEnd = (EditText) view.findViewById(R.id.editTextTimeEnd);
			editTextEnd.setText(endDate);

			textViewOK = (TextView) view
					.findViewById(R.id.layout_date_textview_ok);
			textViewOK.setOnClickListener(this);
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			window.setOutsideTouchable(true);
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setFocusable(true);
			window.setContentView(view);
			window.showAsDropDown(layoutTitle);
		}
	}

	/**
	 * Writes startDate and endDate into both fields, moves each cursor to the end, and uses grey
	 * text when the fields are locked.
	 */
	private void updateEditText(boolean editable) {
		this.editTextStart.setEnabled(editable);
		this.editTextEnd.setEnabled(editable);
		this.editTextStart.setText(startDate);
		this.editTextStart.setSelection(startDate.length());
		this.editTextEnd.setText(endDate);
		this.editTextEnd.setSelection(endDate.length());
		if (editable) {
			editTextStart.setTextColor(RecordActivity.this.getResources()
					.getColor(R.color.word_title));
			editTextEnd.setTextColor(RecordActivity.this.getResources()
					.getColor(R.color.word_title));
		} else {
			editTextStart.setTextColor(RecordActivity.this.getResources()
					.getColor(R.color.word_gray));
			editTextEnd.setTextColor(RecordActivity.this.getResources()
					.getColor(R.color.word_gray));
		}
	}

}
