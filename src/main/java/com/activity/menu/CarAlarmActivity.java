/*
 * Lets the user pick a vehicle or group by name and a time range, then fetches that target's alarm
 * records over HTTP and lists them. A search click builds a query URL from the shared application
 * state and starts a worker thread that downloads and parses the JSON. Parsed rows go to the
 * main-thread handler, which appends them to the application-wide alarmHistoryMaps list shown by
 * CarAlarmAdapter. A separate 30-second timer thread, tagged with a run number, closes the
 * progress dialog if no answer has come. The date popup sets startDate and endDate from a spinner
 * (today, yesterday, custom); in custom mode a picker calls back into operation().
 */
package com.activity.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galravio.adapter.CarAlarmAdapter;
import com.galravio.adapter.FilterAdapter;
import com.galravio.application.TSApplication;
import com.galravio.datepicker.DatePickerPopWindow;
import com.galravio.interfas.IOperation;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.DateManager;
import com.galravio.tools.FileTools;
import com.galravio.vm.ca416.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both the screen's buttons and the date popup's OK label, and as
 * the IOperation callback that receives each date chosen in the picker.
 */
public class CarAlarmActivity extends BaseActivity implements OnClickListener,IOperation {

	private Spinner spinner;
	private TextView textViewClean;
	private AutoCompleteTextView editTextPlant;
	private EditText editTextTimeStart;
	private EditText editTextTimeEnd;
	private TextView textViewOK;
	private ImageView imageViewDate;
	private ImageView imageViewSearch;
	private ImageView imageViewBack;
	private RelativeLayout layoutTitle;
	public ListView reportListView;
	private CarAlarmAdapter carAlarmAdapter;
	private DatePickerPopWindow popWindow = null;
	/**
	 * Both bounds use the pattern "yyyy-MM-dd HH:mm:ss"; they go verbatim into the URL and into
	 * the range text that checkRequest compares.
	 */
	private String startDate = null;
	private String endDate = null;
	/**
	 * Holds whichever bound is being edited and seeds the picker's initial date.
	 */
	private String tempDate = null;
	/**选中时间写入目标：0 开始时间，1 结束时间*/
	private int tag = 3;
	/**
	 * Union of plate names and group names; a search runs only if the typed text matches one entry
	 * exactly, so with no vehicle data this list stays empty and every search shows no_car.
	 */
	private ArrayList<String> carAndGroup = null;
	/**
	 * Filled at search time from vehicleMaps or groupMaps and sent as the id parameter.
	 */
	private String id = "";
	private Boolean isGroup = true;//当前查询类型true group false人车
	private SocketTCP socketTCP;
	private PopupWindow window;
	private TSApplication application;
	/**
	 * Sent as the alarmTypelist parameter as a comma-separated list; only spaces in the URL are
	 * encoded, so this text goes through as written.
	 */
	private String alarmList = "终端主电源欠压,终端主电源掉电";
	private String token = "";
	/**
	 * Sent as the index parameter and reset to 0 whenever the response is not a JSON array.
	 */
	private int index = 0;
	/**查询次数，超时只对最近一次查询有效*/
	private int timeRuns = 0;
	private ProgressDialog dialog;
	
	private String url = "";
	/**
	 * Reassigned to a new HashMap for each parsed row, so the rows never share one map.
	 */
	private Map<String, String> map = null;
	private final Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_track);
		application = (TSApplication) getApplication();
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
		closeSocket();
	}
	
	private void initWidget(){
		layoutTitle = (RelativeLayout) findViewById(R.id.activity_history_layout_title);
		imageViewBack = (ImageView) findViewById(R.id.activity_history_imageview_back);
		imageViewBack.setOnClickListener(this);
		editTextPlant = (AutoCompleteTextView) findViewById(R.id.activity_history_autotext_plate);
		imageViewSearch = (ImageView) findViewById(R.id.activity_history_imageview_search);
		imageViewSearch.setOnClickListener(this);
		imageViewDate = (ImageView) findViewById(R.id.activity_history_imageview_date);
		imageViewDate.setOnClickListener(this);
		textViewClean = (TextView) findViewById(R.id.activity_history_textview_clean);
		textViewClean.setOnClickListener(this);
		reportListView = (ListView) findViewById(R.id.activity_history_listview);
		//default query range: today
		String year = new DateManager().getNormalDateYear();
		String month = new DateManager().getNormalDateMonth();
		String day = new DateManager().getNormalDateDay();
		String endTodayHour = new DateManager().getNormalDateHour();
		String endTodayMinute = new DateManager().getNormalDateMinute();
		// The default range runs from midnight to the end of the current minute, e.g. hour 14 and
		// minute 05 give an end of "14:05:59".
		startDate = year+"-"+month+"-"+day+" "+"00:"+"00:"+"00";
		endDate = year+"-"+month+"-"+day+" "+endTodayHour+":"+endTodayMinute+":59";
	}
	
	private void initData(){
		// Must exist before any search, because startTimeRun's timeout and both handlers dismiss
		// it through disDialog.
		dialog = new ProgressDialog(context);
		// The adapter is bound to the application's list, so results outlive this activity, and
		// clearing or appending in place only needs notifyDataSetChanged.
		carAlarmAdapter = new CarAlarmAdapter(application.alarmHistoryMaps, context);
		reportListView.setAdapter(carAlarmAdapter);
		//auto
		int layout = R.layout.layout_autotext;
		carAndGroup = new ArrayList<String>();
		// toArray never returns null, so the branch depends on the list being non-empty.
		String[] items = application.vehicleLists.toArray(new String[0]);
		if(items != null && items.length > 0){
			//have car/team data
			String plate = getIntent().getStringExtra("plate");
			if(plate != null && plate.length() > 0){
				editTextPlant.setText(plate);
				editTextPlant.setSelection(plate.length());
			}
			carAndGroup.addAll(application.vehicleLists);
			carAndGroup.addAll(application.groupCars);
			//auto
			FilterAdapter<String> adapter = new FilterAdapter<String>(CarAlarmActivity.this, layout, carAndGroup);
			editTextPlant.setAdapter(adapter);
			// Picking a suggestion runs the same path as tapping search, including the ClickFilter
			// check.
			editTextPlant.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					imageViewSearch.performClick();
				}
			});
		}else{
			//no car/team data
			String carNumber = FileTools.readUserCar(context);
			editTextPlant.setEnabled(false);
			editTextPlant.setText(carNumber);
		}
	}
	
	@Override
	public void onClick(View v) {
		// A click is handled only when ClickFilter.filter() returns false.
		if(!ClickFilter.filter()){
			switch (v.getId()) {
			case R.id.activity_history_imageview_back:
				finish();
				break;
			case R.id.activity_history_textview_clean:
				// Clearing alarmUserMaps as well means checkRequest no longer sees a match, so the
				// same search can run again.
				application.alarmHistoryMaps.clear();
				application.alarmUserMaps.clear();
				carAlarmAdapter.notifyDataSetChanged();
				break;
			case R.id.activity_history_imageview_search:
				if("".equals(editTextPlant.getText().toString())){
					Toast.makeText(context, getString(R.string.car_warn), Toast.LENGTH_SHORT).show();
					break;
				}
				if(carAndGroup == null || !carAndGroup.contains(editTextPlant.getText().toString())){
					Toast.makeText(context, getString(R.string.no_car), Toast.LENGTH_SHORT).show();
					break;
				}
				// A true result means this plate and range are already listed; checkRequest shows
				// a toast and nothing is fetched.
				if(!checkRequest(editTextPlant.getText().toString(),startDate,endDate)){
					// The timer starts first so it takes the newest run number; any older timer
					// still pending is then ignored.
					startTimeRun();
					dialog.setMessage(getString(R.string.rd_load));
					dialog.setCancelable(true);
					dialog.show();
					// Old rows are removed because the handler appends to the list instead of
					// replacing it.
					application.alarmHistoryMaps.clear();
					carAlarmAdapter.notifyDataSetChanged();
					String carID = application.vehicleMaps.get(editTextPlant.getText().toString());
					String groupID = application.groupMaps.get(editTextPlant.getText().toString());
					if(carID != null){
						//查询的是人车
						id = carID;
						isGroup = false;
					}
					// The group check runs second, so a name that appears in both maps is queried
					// as a group.
					if(groupID != null){
						//查询的是组
						id = groupID;
						isGroup = true;
					}
					getAlarmInfo(getUrl());
				}
				break;
			case R.id.activity_history_imageview_date:
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(imageViewDate.getWindowToken(), 0);
				selectDate();
				break;
			case R.id.layout_date_textview_ok:
				String buttonName = textViewOK.getText().toString();
				String ok = getResources().getString(R.string.btn_ok);
				// When operation rejected the range, the label reads check_date instead, and the
				// popup stays open.
				if(ok.equals(buttonName)){
					//结束对话框
					window.dismiss();
					closeTimePicker();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 获取报警信息URL
	 * @return 报警查询URL
	 */
	private String getUrl(){
		String ip = "";
		try {
			// If reading ChatServer throws, ip stays empty and token keeps its previous value.
			ip = application.objectUser.getString("ChatServer");
			token = application.alarmMap.get("Token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		url = "http://" + ip
				+ "/v1/RPAlarm?&uid="
				+ application.alarmMap.get("Uid")
				+ "&from=" 
				+ this.startDate
				+ "&to=" 
				+ this.endDate
				+ "&id="
				+ this.id
				+ "&isGroup="
				+ this.isGroup
				+ "&alarmTypelist="
				+ this.alarmList
				+ "&token="
				+ this.token			
				+ "&index="
				+ this.index
				+ "&r=0.1214456909801811";
		// The space between date and time becomes %20, e.g. "… 00:00:00" becomes "…%2000:00:00".
		url = url.replaceAll(" ", "%20");
		return url;
	}
	
	/**
	 * 选择查询时间对话框
	 */
	private void selectDate(){
		// The popup is built once; later calls reuse its widgets and listeners and only show it
		// again.
		if(window != null){
			window.showAsDropDown(layoutTitle);
			String[] items = getResources().getStringArray(R.array.inner_date);
			// items[2] is the custom-range entry, so the picker reopens and both fields become
			// editable.
			if(spinner.getSelectedItem().toString().equals(items[2])){
				//custom time
				showTimePicker();
				editTextTimeStart.setEnabled(true);
				editTextTimeEnd.setEnabled(true);
			}
		}else{
			View view = LinearLayout.inflate(context, R.layout.layout_date, null);
			//time text start
			editTextTimeStart = (EditText) view.findViewById(R.id.editTextTimeStart);
			editTextTimeEnd = (EditText) view.findViewById(R.id.editTextTimeEnd);
			// Focus on the start field sets tag to 0, so the next operation callback writes
			// startDate; the end field does the same with tag 1.
			editTextTimeStart.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						showTimePicker();
						tag = 0;
						editTextTimeStart.setSelection(editTextTimeStart.getText().toString().length());
						editTextTimeStart.setTextColor(Color.BLUE);
						editTextTimeEnd.setTextColor(Color.BLACK);
						tempDate = startDate;
					}
				}
			});
			editTextTimeEnd.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						showTimePicker();
						tag = 1;
						editTextTimeStart.setTextColor(Color.BLACK);
						editTextTimeEnd.setTextColor(Color.BLUE);
						editTextTimeEnd.setSelection(editTextTimeEnd.getText().toString().length());
						tempDate = endDate;
					}
				}
			});
			//time text end
			spinner = (Spinner) view.findViewById(R.id.layout_date_spinner);
			String[] items = getResources().getStringArray(R.array.inner_date);
			int layout = android.R.layout.simple_dropdown_item_1line;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, layout, items);
			spinner.setAdapter(adapter);
			if(spinner.getSelectedItem().toString().equals(items[2])){
				//custom time
				showTimePicker();
				editTextTimeStart.setEnabled(true);
				editTextTimeEnd.setEnabled(true);
			}
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Every new spinner choice resets the OK label, undoing a check_date state
					// left by operation.
					textViewOK.setText(getResources().getString(R.string.btn_ok));
					if(position == 0){
						//Today
						String year = new DateManager().getNormalDateYear();
						String month = new DateManager().getNormalDateMonth();
						String day = new DateManager().getNormalDateDay();
						
						String endTodayHour = new DateManager().getNormalDateHour();
						String endTodayMinute = new DateManager().getNormalDateMinute();
						// The fields show minutes only, while startDate and endDate keep seconds
						// for the query.
						editTextTimeStart.setText(year+"-"+month+"-"+day+" "+"00:"+"00");
						editTextTimeEnd.setText(year+"-"+month+"-"+day+" "+endTodayHour+":"+endTodayMinute);
						editTextTimeStart.setTextColor(Color.BLACK);
						editTextTimeEnd.setTextColor(Color.BLACK);
						editTextTimeStart.setEnabled(false);
						editTextTimeEnd.setEnabled(false);
						//real query date
						startDate = year+"-"+month+"-"+day+" "+"00:"+"00:"+"00";
						endDate = year+"-"+month+"-"+day+" "+endTodayHour+":"+endTodayMinute+":59";
						textViewOK.setText(getResources().getString(R.string.btn_ok));
						closeTimePicker();
					}else if (position == 1) {
						//Yestoday
						//real query date 
						startDate = new DateManager().getLastStartDate();
						endDate = new DateManager().getLastEndDate();
						// substring(0, 16) keeps "yyyy-MM-dd HH:mm" and drops the seconds.
						editTextTimeStart.setText(startDate.substring(0, 16));
						editTextTimeEnd.setText(endDate.substring(0, 16));
						editTextTimeStart.setTextColor(Color.BLACK);
						editTextTimeEnd.setTextColor(Color.BLACK);
						editTextTimeStart.setEnabled(false);
						editTextTimeEnd.setEnabled(false);
						textViewOK.setText(getResources().getString(R.string.btn_ok));
						closeTimePicker();
					}else if (position == 2) {
						//inner date
						editTextTimeStart.setEnabled(true);
						editTextTimeEnd.setEnabled(true);
						editTextTimeStart.setTextColor(Color.BLUE);
						tag = 0;
						tempDate = startDate;
						showTimePicker();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			textViewOK = (TextView) view.findViewById(R.id.layout_date_textview_ok);
			textViewOK.setOnClickListener(this);
			
			DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			// The popup is not focusable; the key listener below closes it on back.
			window = new PopupWindow(view, width, height, false);
			window.setContentView(view);
			window.showAsDropDown(layoutTitle);
			view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					// Back closes the popup and consumes the key, so the activity does not finish.
					if(keyCode == KeyEvent.KEYCODE_BACK){
						window.dismiss();
						result = true;
					}
					return result;
				}
			});
		}
	}
	
	/**
	 * 打开时间选择对话框
	 */
	private void showTimePicker(){
		try {
			// Only one picker is shown at a time; a picker that is already showing is left as it
			// is.
			if(popWindow == null || !popWindow.isShowing()){
				// Removing the separators turns "yyyy-MM-dd HH:mm:ss" into a 14-digit string; if
				// tempDate is still null, the exception is swallowed and no picker appears.
				String pickerDate = tempDate.replaceAll("-", "");
				pickerDate = pickerDate.replaceAll(":", "");
				pickerDate = pickerDate.replaceAll(" ", "");
				popWindow = new DatePickerPopWindow(CarAlarmActivity.this, pickerDate,this);
		        popWindow.showAtLocation(layoutTitle, Gravity.BOTTOM, 0, 0);
			}
		}	 catch (Exception e) {
		}
	}
	/**
	 * 关闭时间选择对话框
	 */
	private void closeTimePicker(){
		if(popWindow != null && popWindow.isShowing()){
			popWindow.dismiss();
			// Setting the field to null makes the next showTimePicker build a fresh picker seeded
			// with the current tempDate.
			popWindow = null;
		}
	}
	
	private Handler timeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the run number: after two searches, timeRuns is 2 and the first timer's
			// message, with arg1 1, is dropped.
			if(msg.arg1 != timeRuns){
				//an earlier search's timer
				return;
			}
			closeSocket();
			// The timeout toast appears only if the dialog was still open; if results came first,
			// the handler has already closed it.
			if(disDialog()){
				Toast.makeText(context, context.getString(R.string.Network_timeout), Toast.LENGTH_SHORT).show();
			}
		}
	};
	private void startTimeRun(){
		// Pre-increment gives each search a new number before its thread captures it.
		final int run = ++timeRuns;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupted sleep falls through and posts the timeout early.
					Thread.sleep(30*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timeHandler.obtainMessage(1, run, 0).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Returns true only when this call actually dismissed a visible dialog.
	 */
	private Boolean disDialog(){
		Boolean disResult = false;
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
			disResult = true;
		}
		return disResult;
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries parsed rows; saving the plate and the range text in the same format
			// checkRequest builds lets an identical repeat search be detected.
			if(msg.what == 0){
				application.alarmHistoryMaps.addAll((ArrayList<Map<String, String>>) msg.obj);
				String rangeText = getString(R.string.rd_starttime) + " : " + startDate + "\n" +
						getString(R.string.rd_endtime) + " : " + endDate;
				application.alarmUserMaps.put("name", editTextPlant.getText().toString());
				application.alarmUserMaps.put("time", rangeText);
				carAlarmAdapter.notifyDataSetChanged();
				//close key board
				offKeyBoard(context, editTextPlant);
			}
			if(msg.what == 1){
				Toast.makeText(context, "没有搜索到报警信息", Toast.LENGTH_SHORT).show();
			}
			// The dialog closes for both outcomes, so the timer's later message finds it hidden
			// and shows no toast.
			disDialog();
		}
	};
	private boolean checkRequest(String plantNo,String start,String end){
		boolean result = false;
		try {
			// Before any search or after clean, "name" is missing, so the null throws, the
			// exception is swallowed and the request proceeds.
			String listedPlant = application.alarmUserMaps.get("name");
			boolean matches = listedPlant.equals(editTextPlant.getText().toString());
			String time = application.alarmUserMaps.get("time");
			String rangeText = getString(R.string.rd_starttime) + " : " + startDate + "\n" +
					getString(R.string.rd_endtime) + " : " + endDate;
			// The range text is rebuilt from the current bounds, so moving either bound by one
			// minute makes the texts differ and allows a new request.
			if(matches && time.equals(rangeText)){
				matches = true;
			}else{
				matches = false;
			}
			if(matches){
				result = true;
				String remind = getResources().getString(R.string.rd_havegot);
				Toast.makeText(context, remind, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	private void offKeyBoard(Context context,AutoCompleteTextView autoCompleteTextView){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
	}
	@Override
	public void operation(String date) {
		// tag selects the field; it starts at 3, so a callback before any focus updates neither
		// bound.
		if(tag == 0){
			editTextTimeStart.setText(date);
			editTextTimeStart.setSelection(editTextTimeStart.getText().toString().length());
			// ":00" on the start and ":59" on the end include the whole boundary minutes; any tab
			// becomes a space so the pattern below can parse the date.
			startDate = date+":00";
			startDate = startDate.replace("\t", " ");
			tempDate = startDate;
		}else if (tag == 1) {
			editTextTimeEnd.setText(date);
			editTextTimeEnd.setSelection(editTextTimeEnd.getText().toString().length());
			endDate = date+":59";
			endDate = endDate.replace("\t", " ");
			tempDate = endDate;
		}
		//判断查询时间范围
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date start = simpleDateFormat.parse(startDate);
			Date end = simpleDateFormat.parse(endDate);
			
			GregorianCalendar calStart = new GregorianCalendar();
			GregorianCalendar calEnd = new GregorianCalendar();
			calStart.setTime(start);
			calEnd.setTime(end);
			long interval = calEnd.getTimeInMillis() -calStart.getTimeInMillis();
			// 3*24*60*60*1000 is 259,200,000 ms and fits in an int; 00:00:00 to 23:59:59 of one
			// day (86,399,000 ms) passes, while equal bounds (0) or a span over three days fail.
			if(interval < 3*24*60*60*1000 && interval > 0){
				//满足条件 OK
				textViewOK.setText(getResources().getString(R.string.btn_ok));
			}else{
				// The check_date label keeps OK from closing the popup, and the picker reopens for
				// correction.
				textViewOK.setText(getResources().getString(R.string.check_date));
				showTimePicker();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * request car alarm data
	 * @param urlGet
	 */
	private void getAlarmInfo(final String urlGet){
		// The request runs off the main thread; its results return through handler messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpGet request = new HttpGet(urlGet);
				try {
					HttpResponse httpResponse = new DefaultHttpClient().execute(request);
					String retSrc = EntityUtils.toString(httpResponse.getEntity());
					//去掉转义符和首尾引号
					retSrc = retSrc.replaceAll("\\\\", "");
					if(retSrc.length() > 1){
						retSrc = retSrc.substring(1, retSrc.length()-1);
					}
					paresData(retSrc);
				} catch (ParseException e) {
					disDialog();
				} catch (IOException e) {
					disDialog();
				}
			}
		}).start();
	}
	
	private void paresData(String data){
		try {
			// Each element's E becomes the name, C and D form the time text, and the C value of
			// each entry in F is collected into warm.
			if(data.startsWith("[")){
				JSONArray jsonArray = new JSONArray(data);
				ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					map = new HashMap<String, String>();
					map.put("name", jsonObject.getString("E"));
					String time = getString(R.string.rd_starttime) + " : " + jsonObject.getString("C") + "\n" +
							getString(R.string.rd_endtime) + " : " + jsonObject.getString("D");
					map.put("time", time);
					//解析报警状态
					JSONArray alarmArray = jsonObject.getJSONArray("F");
					String warm = "";
					for (int j = 0; j < alarmArray.length(); j++) {
						JSONObject alarmObject = alarmArray.getJSONObject(j);
						// A newline is placed only between entries, e.g. "A" and "B" give "A\nB".
						warm += (warm.isEmpty() ? "" : "\n") + alarmObject.getString("C"); //报警信息
					}
					map.put("warm", "报警信息: "+"\n"+warm);
					rows.add(map);
				}
				// All rows go to the main thread in one message, so the list updates once.
				handler.obtainMessage(0, rows).sendToTarget();
			}else{
				//没有查到数据
				index = 0;
				handler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON error closes the dialog but sends no handler message, so no toast appears.
			disDialog();
		}
	}
	
	/**
	 * close tcp socket
	 */
	private void closeSocket(){
		if(socketTCP != null){
			socketTCP.close();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// carAndGroup is created in initData and released here together with the activity.
		carAndGroup.clear();
		carAndGroup = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
