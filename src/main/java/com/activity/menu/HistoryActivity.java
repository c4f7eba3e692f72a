/*
 * Queries a vehicle's track history for a chosen plate and time range over a TCP socket and lists
 * each completed query. A drop-down popup with a spinner and a date picker sets startDate and
 * endDate, which are kept as "yyyy-MM-dd HH:mm:ss" strings; tag decides which end operation()
 * updates, and tempDate seeds the picker. A search first checks the shared historyList for the
 * same plate and range. It then sends the request once the socket reports it is connected, while a
 * 30-second timer closes the socket and dialog if nothing came back. Replies go into the
 * application's historyList and into mapPath under plate plus start plus end.
 */
package com.activity.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import com.galravio.adapter.FilterAdapter;
import com.galravio.adapter.HistoryAdapter;
import com.galravio.application.TSApplication;
import com.galravio.data.HandlerKey;
import com.galravio.datepicker.DatePickerPopWindow;
import com.galravio.interfas.IOperation;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.DateManager;
import com.galravio.tools.FileTools;
import com.galravio.tools.LogSwitch;
import com.galravio.vm.ca416.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends BaseActivity implements View.OnClickListener,IOperation {
	private final Context context = HistoryActivity.this;
	private final String TAG = this.getClass().getSimpleName();
	private ImageView imageViewBack;
	private RelativeLayout layoutTitle;
	private AutoCompleteTextView editTextPlant;
	private ImageView imageViewSearch;
	private ImageView imageViewDate;
	private TextView textViewClean;
	public ListView reportListView;
	private TSApplication application;
	private HistoryAdapter mHistoryAdapter;
	private PopupWindow window;
	private ProgressDialog dialog;
	private Spinner spinner;
	private EditText editTextTimeStart;
	private EditText editTextTimeEnd;
	private TextView textViewOK;
	private DatePickerPopWindow popWindow = null;
	
	/**
	 * Set only in single-car mode (no vehicle list); when non-null it is sent instead of the ID
	 * looked up from the plate.
	 */
	private String carPlateID;//车牌的ID
	private String startDate = null;//开始时间
	private String endDate = null;//结束时间
	/**
	 * Date the picker opens at; operation() also updates it, so a reopened picker starts from the
	 * last pick.
	 */
	private String tempDate = null;
	/**
	 * A value of 0 makes operation() write the start field and 1 the end field; the initial 3
	 * makes it change neither and only re-check the range.
	 */
	private int tag = 3;
	/**
	 * Replaced on each search; onPause and the timeout close the latest one.
	 */
	private SocketTCP socketTCP;
	/** Counts the searches; only the latest search's timer acts. */
	private int timeRuns = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_track);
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
		// Closes any open query connection when the screen leaves the foreground.
		if (socketTCP != null) {
			socketTCP.close();
		}
	}
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}
	private void initWidget(){
		layoutTitle = (RelativeLayout) findViewById(R.id.activity_history_layout_title);
		imageViewBack = (ImageView) findViewById(R.id.activity_history_imageview_back);
		imageViewBack.setOnClickListener(this);
		editTextPlant = (AutoCompleteTextView) findViewById(R.id.activity_history_autotext_plate);
		Intent intent = getIntent();
        String plant = intent.getStringExtra("plate");
        if (plant != null&&plant.length()>0) {
			editTextPlant.setText(plant);
			editTextPlant.setSelection(plant.length());
		}
		imageViewSearch = (ImageView) findViewById(R.id.activity_history_imageview_search);
		imageViewSearch.setOnClickListener(this);
		imageViewDate = (ImageView) findViewById(R.id.activity_history_imageview_date);
		imageViewDate.setOnClickListener(this);
		textViewClean = (TextView) findViewById(R.id.activity_history_textview_clean);
		textViewClean.setOnClickListener(this);
		reportListView = (ListView) findViewById(R.id.activity_history_listview);
		
		
		String year = new DateManager().getNormalDateYear();
		String month = new DateManager().getNormalDateMonth();
		String day = new DateManager().getNormalDateDay();
		String endTodayHour = new DateManager().getNormalDateHour();
		String endTodayMinute = new DateManager().getNormalDateMinute();
		// The default range is today from midnight to the current minute; at 14:05 the end time
		// becomes 14:05:59.
		startDate = year + "-" + month + "-" +day + " " + "00:"+ "00:"+ "00";
		endDate = year + "-" + month + "-" +day + " " + endTodayHour+ 
				":"+ endTodayMinute+":"+"59";
	}
	
	private void initData(){
		dialog = new ProgressDialog(context);
		mHistoryAdapter = new HistoryAdapter(context, application.historyList,application);
		reportListView.setAdapter(mHistoryAdapter);
			// vehicleLists is converted only to test whether it has entries; the adapter uses the
			// list itself.
			String[] autoPlant = application.vehicleLists.toArray(new String[0]);
			if (autoPlant != null && autoPlant.length > 0) {
				FilterAdapter<String> adapter = new FilterAdapter<String>(HistoryActivity.this,R.layout.layout_autotext, application.vehicleLists);
				editTextPlant.setAdapter(adapter);
				editTextPlant.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Choosing a suggested plate starts the search at once.
						imageViewSearch.performClick();
					}
				});
			}else{
				// With no vehicle list the account is handled as a single car: its ID and name
				// come from FileTools and the plate field is locked.
				carPlateID = FileTools.readID(context);
				String carName = FileTools.readUserCar(context);
				editTextPlant.setEnabled(false);
				editTextPlant.setText(carName);
			}
	}
	
	public void onClick(View v) {
		// When ClickFilter.filter() returns true the click is dropped.
		if(!ClickFilter.filter()){
			
		switch (v.getId()) {
		case R.id.activity_history_imageview_back:
			finish();
			break;
		case R.id.activity_history_textview_clean://清除历史轨迹的列表
			application.historyList.clear();
			mHistoryAdapter.notifyDataSetChanged();
			break;
		case R.id.activity_history_imageview_search://历史轨迹的查询
			offKeyBoard(HistoryActivity.this,editTextPlant);
			String plantNo = editTextPlant.getText().toString();
			String vehID = null;
			// checkRequest shows its own toast when the same plate and range is already listed,
			// and then nothing is sent.
			boolean alreadyListed = checkRequest(plantNo,startDate,endDate);
			if (!alreadyListed) {
				// Plate checks run only when vehicleMaps exists and FileTools.readUser is true;
				// otherwise vehID may stay null and the request uses whichever ID is chosen below.
				if(application.vehicleMaps!=null){
					vehID = application.vehicleMaps.get(plantNo);
					if (FileTools.readUser(context)){
						if (plantNo.isEmpty()) {
							Toast.makeText(HistoryActivity.this,R.string.please_input_car,Toast.LENGTH_SHORT).show();
							break;
						}
						if(vehID==null){
							Toast.makeText(HistoryActivity.this,R.string.no_car,Toast.LENGTH_SHORT).show();
							break;
						}
					}
				}
			
				final byte[] historyInfo;
				// carPlateID takes precedence over the plate lookup.
				if (carPlateID == null) {
					historyInfo = new MakeBytes(application).historyPkg(vehID,startDate,endDate);
				} else {
					historyInfo = new MakeBytes(application).historyPkg(carPlateID,startDate,endDate);
				}
				
				String center = null;
				try {
					// If objectUser has no "server" entry, the exception is logged and center
					// stays null.
					center = application.objectUser.getString("server");
				} catch (Exception e) {
					 LogSwitch.e(TAG, "onClick", "Exception", e);
				}
				
				if(dialog!=null){
					dialog.setMessage(getString(R.string.rd_load));
					dialog.setCancelable(true);
					dialog.show();
				}
				// The timer starts before the socket, so every search, even one that never
				// connects, is bounded by it.
				startTimeRun();
				// Copies the range now because the popup can change startDate and endDate while
				// the reply is pending; the list entry and its mapPath key use these copies.
				final String queryStart = startDate, queryEnd = endDate;//the queried range
				socketTCP = new SocketTCP(center, new SocketResult() {
				
					public void result(int state, byte[] socketPkg) {
						// State 0 is treated as connected: only then is the request sent. State 32
						// carries the reply and state 1 or 33 a failure.
						if (state == HandlerKey.CREATE_SUCCESS) {
							socketTCP.sendMsg(historyInfo);
						}else if(state == HandlerKey.RECEIVE_DONE){
							// Leaves the plate field disabled in single-car mode and enabled
							// otherwise.
							editTextPlant.setEnabled(carPlateID == null);
							byte[] socketData= new MakeBytes(application).
									getMsg(socketPkg);//处理socketPkg
							socketTCP.close();
							try {
								// The payload is GBK-encoded JSON; Result must be "1", and
								// anything else shows query_failed and ends here.
								String resultString = new String(socketData,"GBK");
								JSONObject jsonObject = new JSONObject(resultString);
								String result = jsonObject.getString("Result");//返回的查询结果
								if (!result.equals("1")) {
									disDialog();
									Toast.makeText(context,R.string.query_failed, 
											Toast.LENGTH_SHORT).show();
									return;
								}
								// The keys "plant", "starDate" and "endDate" are the ones
								// checkRequest compares, so they must stay in step with it; "key"
								// matches the mapPath key below.
								Map<String,String> map = new HashMap<String, String>();
								map.put("plant", plantNo);
								map.put("amount", "");
								map.put("starDate", queryStart);
								map.put("endDate", queryEnd);
								map.put("key", plantNo+queryStart+queryEnd);
								// Inserting at index 0 keeps the newest query at the top of the
								// list.
								application.historyList.add(0, map);
								mHistoryAdapter.notifyDataSetChanged();
								JSONArray jsonArray = jsonObject.getJSONArray("VehHistorical");
								String key = plantNo+queryStart+queryEnd;
								// The track points are stored under plate+start+end, the same
								// string as the entry's "key" value.
								application.mapPath.put(key, jsonArray);
							} catch (Exception e) {
								LogSwitch.e(TAG, "result", "Exception", e);
								Toast.makeText(context,R.string.query_failed, 
										Toast.LENGTH_SHORT).show();
							}
							// Runs after both the success path and a caught parse error.
							disDialog();
						}else if(state == HandlerKey.CREATE_FAIL || state == HandlerKey.RECEIVE_TIMEOUT){
							if(dialog!=null){
								dialog.setMessage(getString(R.string.rd_loadfail));
								dialog.setCancelable(true);
								editTextPlant.setEnabled(carPlateID == null);
							}
								disDialog();
								Toast.makeText(context,R.string.rd_loadfail, 
										Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			break;
		case R.id.layout_date_textview_ok:
			// OK closes the popup only while its label is btn_ok; operation() swaps the label to
			// check_date for an out-of-range selection, so OK does nothing until the range is
			// fixed.
			String sure = textViewOK.getText().toString();
			String text = getResources().getString(R.string.btn_ok);
			if(text.equals(sure)){
				window.dismiss();
				closeTimePicker();
			}
			break;
		case R.id.activity_history_imageview_date:
			// Hides the keyboard before the popup opens.
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(imageViewDate.getWindowToken(),0);
			selectDate();
			break;
		default:
			break;
		}
		}
	}

	private void selectDate() {
		// The popup is built once and then only reshown; if the custom entry (index 2) is
		// selected, the picker opens again too.
		if(window!=null){
			window.showAsDropDown(layoutTitle);
			String[] str = getResources().getStringArray(R.array.inner_date);
			if(spinner.getSelectedItem().toString().equals(str[2])){
				showTimePicker();
				editTextTimeStart.setEnabled(true);
				editTextTimeEnd.setEnabled(true);
			}
			return;
		}
		View view = LinearLayout.inflate(context, R.layout.layout_date, null);
		editTextTimeStart = (EditText)view.findViewById(R.id.editTextTimeStart);
        editTextTimeEnd = (EditText)view.findViewById(R.id.editTextTimeEnd);
        editTextTimeStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// Focusing the start field sets tag 0 and highlights it in blue, so picks from the
			// picker go to startDate.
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
        
        editTextTimeEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// Same as the start field, but tag 1 routes picks to endDate.
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showTimePicker();
					tag = 1;
					editTextTimeStart.setTextColor(Color.BLACK);
					editTextTimeEnd.setTextColor(Color.BLUE);
					editTextTimeEnd.setSelection(editTextTimeEnd.getText().toString().length());
					tempDate = endDate;
				}
			}
		});
        
        spinner = (Spinner)view.findViewById(R.id.layout_date_spinner);
        String[] str = getResources().getStringArray(R.array.inner_date);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, str);
        spinner.setAdapter(adapter);
        // Opens the picker straight away if the spinner starts on the custom entry.
        if(spinner.getSelectedItem().toString().equals(str[2])){
			showTimePicker();
			editTextTimeStart.setEnabled(true);
			editTextTimeEnd.setEnabled(true);
		}
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Each selection first resets the OK label, so an earlier check_date warning is
				// cleared.
				textViewOK.setText(getResources().getString(R.string.btn_ok));
				// Index 0 is today up to the current minute, index 1 the range from DateManager's
				// last start and end, and index 2 a custom range edited through the picker; the
				// first two lock both fields.
				if(position==0){
					String year = new DateManager().getNormalDateYear();
					String month = new DateManager().getNormalDateMonth();
					String day = new DateManager().getNormalDateDay();
					String endTodayHour = new DateManager().getNormalDateHour();
					String endTodayMinute = new DateManager().getNormalDateMinute();
					
					// The fields show only minutes, while startDate and endDate carry seconds: 00
					// at the start and 59 at the end.
					editTextTimeStart.setText(year+"-"+month+"-"+day+" "+"00:"+
					        "00");
				
				    editTextTimeEnd.setText(year+"-"+month+"-"+day+" "+endTodayHour+":"+
				                   endTodayMinute);
				    editTextTimeStart.setTextColor(Color.BLACK);
					editTextTimeEnd.setTextColor(Color.BLACK);
				    
				    editTextTimeStart.setEnabled(false);
				    editTextTimeEnd.setEnabled(false);
				    startDate = year + "-" + month + "-" +day + " " + "00:"+ "00:"+ "00";
				    endDate = year + "-" + month + "-" +day + " " + endTodayHour+ 
							":"+ endTodayMinute+":"+"59";
				    textViewOK.setText(getResources().getString(R.string.btn_ok));
				    closeTimePicker();
				}else if(position==1){
				    startDate = new DateManager().getLastStartDate();
				    endDate = new DateManager().getLastEndDate();
					
					// substring(0, 16) cuts a "yyyy-MM-dd HH:mm:ss" value to "yyyy-MM-dd HH:mm"
					// for display.
					editTextTimeStart.setText(startDate.substring(0, 16));
				
				    editTextTimeEnd.setText(endDate.substring(0, 16));
				    editTextTimeStart.setTextColor(Color.BLACK);
					editTextTimeEnd.setTextColor(Color.BLACK);
				    
				    editTextTimeStart.setEnabled(false);
				    editTextTimeEnd.setEnabled(false);
				    textViewOK.setText(getResources().getString(R.string.btn_ok));
				    closeTimePicker();
				}else if(position==2){
					editTextTimeStart.setEnabled(true);
				    editTextTimeEnd.setEnabled(true);
				    editTextTimeStart.setTextColor(Color.BLUE);
				    // Custom mode starts with the start field active, so the picker opens at
				    // startDate.
				    tag = 0;
				    tempDate = startDate;
				    showTimePicker();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        textViewOK = (TextView)view.findViewById(R.id.layout_date_textview_ok);
        textViewOK.setOnClickListener(this);
        DisplayMetrics metric = new DisplayMetrics(); 
         getWindowManager().getDefaultDisplay().getMetrics(metric);

        
        // Full width, not focusable (the false argument), and anchored below the title bar.
        window = new PopupWindow(view,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, false);
		window.setContentView(view);
		window.showAsDropDown(layoutTitle);
		// Back on the popup view dismisses it and consumes the key.
		view.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					window.dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	
	
	private void showTimePicker() {
		try {
			// Only one picker is shown at a time; once closed (by closeTimePicker or its own bar)
			// the next call creates a fresh one at tempDate.
			if (popWindow == null || !popWindow.isShowing()) {
				// Strips separators, so "yyyy-MM-dd HH:mm:ss" reaches the picker as the 14 digits
				// yyyyMMddHHmmss.
				String date = tempDate.replaceAll("-", "").replaceAll(":", "")
						.replaceAll(" ", "");
				// This activity is passed as the IOperation, so the picker reports each choice
				// through operation().
				popWindow = new DatePickerPopWindow(this, date, this);
				popWindow.showAtLocation(layoutTitle, Gravity.BOTTOM, 0, 0);
			}
		} catch (Exception e) {
		}
	}

	private void closeTimePicker() {
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
			// Clearing the reference lets showTimePicker build a new picker next time.
			popWindow = null;
		}
	}
	
	private void startTimeRun() {
			// The run number taken here travels in the message, so the handler can tell whether a
			// newer search started since.
			final int run = ++timeRuns;
			new Thread(new Runnable() {
				public void run() {
					// 线程睡眠
					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// arg1 carries the run number to timeHandler's handleMessage.
					timeHandler.obtainMessage(1, run, 0).sendToTarget();

				}

			}).start();

	}
	/**
	 * Fires after the timeout even if the reply already arrived; the toast appears only if the
	 * dialog was still showing. An earlier search's timer does nothing.
	 */
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// A newer search has started, so this timer is stale.
			if (msg.arg1 != timeRuns) {
				return;
			}
			socketTCP.close();
			// disDialog returns true only if the dialog was still up, meaning no reply or failure
			// arrived within the 30 seconds.
			if (disDialog()) {
				Toast.makeText(context, context.getString(R.string.Network_timeout), Toast.LENGTH_SHORT)
						.show();
			}
			
		}

	};
	/**
	 * Returns true only when it actually dismissed a showing dialog; it returns false if the
	 * dialog is null or already closed.
	 */
	private Boolean disDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
				return true;
			}

		}
		return false;
	}
	
	
	/**
	 * Returns true, and shows rd_havegot, when some historyList entry has exactly this plate,
	 * start and end; the three checks chain through flag, so a miss on any one clears it. Example:
	 * an entry for plate A from 08:00:00 to 10:30:59 matches only a new search with those same
	 * three strings. An exception while scanning ends the scan and returns the result found so
	 * far.
	 */
	private boolean checkRequest(String plateNo,String start,String end){
		boolean rs = false;
		try {
			for(int i =0;i<application.historyList.size();i++){
				String plant = application.historyList.get(i).get("plant");
				boolean flag = false;
				if(plant.equals(plateNo)){
					flag = true;
				}
				String star = application.historyList.get(i).get("starDate");
				if(flag&&star.equals(start)){
					flag = true;
				}else{
					flag = false;
				}
				String listedEnd = application.historyList.get(i).get("endDate");
				if(flag&&listedEnd.equals(end)){
					flag = true;
				}else{
					flag = false;
				}
				if(flag){
					rs = true;
					String msg = context.getResources().getString(R.string.rd_havegot);
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					break;
				}
			}
		} catch (Exception e) {
		}
		
		return rs;
	}
	
	private void offKeyBoard(Context context,AutoCompleteTextView edittext){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext.getWindowToken(),0);
	}
	
	/**
	 * Called by the date picker with the chosen time, which after seconds are added must parse as
	 * yyyy-MM-dd HH:mm:ss. It updates the field selected by tag, stores the value with :00 or :59
	 * appended and any tab replaced by a space, then re-checks the whole range.
	 */
	public void operation(String str) {
		if(tag == 0){
			editTextTimeStart.setText(str);
			editTextTimeStart.setSelection(editTextTimeStart.getText().toString().length());
			startDate = str+":00";
			startDate = startDate.replace("\t", " ");
			tempDate = startDate;
		}else if(tag == 1){
			editTextTimeEnd.setText(str);
			editTextTimeEnd.setSelection(editTextTimeEnd.getText().toString().length());
			endDate = str+":59";
			endDate = endDate.replace("\t", " ");
			tempDate = endDate;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date startDataD = sdf.parse(startDate);
			Date endDataD = sdf.parse(endDate);
			GregorianCalendar gcaStart = new GregorianCalendar();
			GregorianCalendar gcaEnd   = new GregorianCalendar();
			gcaStart.setTime(startDataD);
			gcaEnd.setTime(endDataD);
			// Example: 08:00:00 to 10:30:59 on the same day gives 9,059,000 ms, inside the
			// 259,200,000 ms limit, so the OK label is restored.
			long rangeMillis = gcaEnd.getTimeInMillis()-gcaStart.getTimeInMillis();
			// the selected range must be positive and shorter than three days
			if (rangeMillis<3*24*60*60*1000&&rangeMillis>0) {
				textViewOK.setText(getResources().getString(R.string.btn_ok));
			}else{
				textViewOK.setText(getResources().getString(R.string.check_date));
				// A rejected range reopens the picker for another choice.
				showTimePicker();
			}
		} catch (Exception e) {
			// A date that does not parse leaves the OK label as it was.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
