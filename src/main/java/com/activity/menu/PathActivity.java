/*
 * Replays a stored route on a WebView map, advancing through a JSON array of track points every
 * 500 ms and showing each point's time, speed and mileage. onCreate shows a loading dialog; after
 * a 500 ms background wait, a main-thread handler starts a 15 s timeout, binds the widgets, and
 * reads the route stored in the application's mapPath under the "path" intent extra. The bridge's
 * downOk, callable from page script as "CarWebMap", dismisses the dialog and centres the map on
 * the first point. If the dialog is still up at the timeout, an exit/retry dialog appears. The
 * play, seek, step and clear controls all share playIndex, which drawPath reads and the playback
 * handler advances.
 */
package com.activity.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galravio.application.TSApplication;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.DateManager;
import com.galravio.tools.LogSwitch;
import com.galravio.vm.ca416.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PathActivity extends FragmentActivity implements View.OnClickListener {
    
    private TSApplication application;
    
	/** 页面 */
	private WebView webView;
	private ImageView imageViewBack;
	/** 历史路径进度 */
	private SeekBar seekBarPlay;
	private ImageView imageViewRollBack;
	private ImageView imageViewPlay;
	private ImageView imageViewAdvance;
	private TextView textViewTime;
	private TextView textViewSpeed;
	private TextView textViewMile;
	private LinearLayout layoutState;

	private TextView textViewClean;

	/**
	 * Track point most recently read; initData sets it to the first point and drawPath updates it.
	 */
	private JSONObject objectCurrent;
	/**
	 * Parsed route; drawPath reads Latitude, Longitude, Angle, Time, Velocity and RunMile from
	 * each element.
	 */
	private JSONArray arrayPath;
	public InterfasMapHistory interfasMapHistory;
	/**
	 * Created during construction on the main thread. Bridge methods are called on a WebView
	 * background thread, so posting here runs loadUrl on the UI thread.
	 */
	private Handler jsHandler = new Handler();
	private DateManager dateManager;
	/**
	 * First point's coordinates, used by initDrawMap. They stay 0 if the route fails to parse.
	 */
	private double fristLat;
	private double fristLon;
	private static final String MAP_URL = "file:///android_asset/GoogleMapHistory.html";
	
	//提示框
	private ProgressDialog dialog = null;;
	
	private AlertDialog dialogState = null; 
	
	private final int SleepTime = 500;
	private final int Key_Add = 2;
	

	/**
	 * Runs on the main thread once delayView's wait ends. initWidget must come before initData,
	 * because initData configures seekBarPlay.
	 */
	private Handler myViewHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			startTimeRun();
			initWidget();
			initData();
		}
	};
	
	/** 显示路径道的index */
	private int playIndex;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Key_Add:
				// Each tick advances before drawing, so playback started at 0 first draws index 1.
				playIndex++;
				drawPath(playIndex);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself before sending the tick, so it repeats every SleepTime ms until
			// removeCallbacks. drawPath stops it once the index passes the last point.
			handler.postDelayed(this, SleepTime);
			handler.sendEmptyMessage(Key_Add);
		}
	};

    private final Context context = this;
    private final String TAG = getClass().getSimpleName();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_path);

		application = (TSApplication) getApplication();
		// The dialog shows at once, while widgets and data are bound about 500 ms later.
		delayView();
		addDialog();
	}

	private void delayView() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myViewHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_path_imageview_back:
			finish();
			break;
		case R.id.activity_path_imageview_rollback:
			// The step is one twentieth of the route: with 100 points, rewinding from 30 gives 25.
			// With fewer than 20 points the step is 0.
			int indexBack = seekBarPlay.getProgress() - (arrayPath.length() / 20);
			if (indexBack <= 0) {
			    indexBack = 0;
			}
			playIndex = indexBack;
			seekBarPlay.setProgress(playIndex);
			break;
		case R.id.activity_path_imageview_play:
            if (arrayPath.length() < 2) {
                Toast.makeText(context, getString(R.string.play_end), Toast.LENGTH_SHORT).show();
                break;
            }
			//在结尾时，点击播放，重新开始
			if (playIndex == arrayPath.length()) {
				interfasMapHistory.clearDrawPath();
			}
			// The tag holds the playing state as a Boolean, starting false in initWidget.
			if ((Boolean) imageViewPlay.getTag()) {
				handler.removeCallbacks(runnable);
				imageViewPlay.setImageResource(R.drawable.sl_btn_play);
				imageViewPlay.setTag(false);
			} else {
				if (playIndex >= arrayPath.length()) {
				    playIndex = 0;
				}
				handler.postDelayed(runnable, 10);
				imageViewPlay.setImageResource(R.drawable.sl_btn_pause);
				imageViewPlay.setTag(true);
			}
			break;
		case R.id.activity_path_imageview_advance:
			// Same step as rewind, clamped at the route length instead of 0.
			int indexAdvance = seekBarPlay.getProgress() + (arrayPath.length() / 20);
			if (indexAdvance >= arrayPath.length()) {
			    indexAdvance = arrayPath.length();
			}
			playIndex = indexAdvance;
			seekBarPlay.setProgress(playIndex);
			break;
		case R.id.activity_path_textview_clean:
			interfasMapHistory.clearDrawPath();
			break;
		}
	}

	/**
	 * 初始化界面控件
	 */
	private void initWidget() {
		imageViewBack = (ImageView) findViewById(R.id.activity_path_imageview_back);
		imageViewBack.setOnClickListener(this);
		imageViewBack.setVisibility(View.VISIBLE);
		textViewClean = (TextView) findViewById(R.id.activity_path_textview_clean);
		textViewClean.setOnClickListener(this);

		seekBarPlay = (SeekBar) findViewById(R.id.activity_path_progressbar);
		imageViewRollBack = (ImageView) findViewById(R.id.activity_path_imageview_rollback);
		imageViewRollBack.setOnClickListener(this);
		imageViewPlay = (ImageView) findViewById(R.id.activity_path_imageview_play);
		imageViewPlay.setOnClickListener(this);
		imageViewPlay.setTag(false);
		imageViewAdvance = (ImageView) findViewById(R.id.activity_path_imageview_advance);
		imageViewAdvance.setOnClickListener(this);

		layoutState = (LinearLayout) findViewById(R.id.activity_path_layout_state);
		layoutState.setVisibility(View.INVISIBLE);
		textViewTime = (TextView) findViewById(R.id.activity_path_textview_time);
		textViewSpeed = (TextView) findViewById(R.id.activity_path_textview_speed);
		textViewMile = (TextView) findViewById(R.id.activity_path_textview_mile);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		interfasMapHistory = new InterfasMapHistory();
		webView = (WebView) findViewById(R.id.webviewHistory);
		webView.getSettings().setJavaScriptEnabled(true);
		dateManager = new DateManager();

		String key = getIntent().getStringExtra("path");
		try {
			// The stored value is turned into a string and parsed again. Any failure here, such as
			// a missing key or an empty array, is only logged.
			arrayPath = new JSONArray(application.mapPath.get(key).toString());
			// The bar runs over point indices, so its maximum is the last index.
			seekBarPlay.setMax(arrayPath.length() - 1);
			objectCurrent = arrayPath.getJSONObject(0);
			fristLat = objectCurrent.getDouble("Latitude");
			fristLon = objectCurrent.getDouble("Longitude");
		} catch (Exception e) {
			e.printStackTrace();
			LogSwitch.e(TAG, "initData", "Exception", e);
		}

		seekBarPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Clears the map first so the trail restarts from the dropped position. Playback
				// resumes if the tag says it was playing; otherwise only that one point is drawn.
				textViewClean.performClick();
				if ((Boolean) imageViewPlay.getTag()) {
					handler.postDelayed(runnable, 10);
				} else {
					drawPath(playIndex);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Ticks pause during a drag, but the tag is left unchanged so onStopTrackingTouch
				// knows whether to resume.
				handler.removeCallbacks(runnable);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Fires for user drags and for drawPath's setProgress alike, keeping playIndex
				// matched to the bar.
				playIndex = progress;
				seekBarPlay.setProgress(progress);
			}
		});

		webView.loadUrl(MAP_URL);
		webView.addJavascriptInterface(interfasMapHistory, "CarWebMap");

	}

	/**
	 * 绘制当前路径
	 * 
	 * @param index
	 */
	private void drawPath(int index) {
		// Past the last point, playback ends: the button returns to play, ticks stop and the info
		// panel hides.
		if (index >= arrayPath.length()) {
			imageViewPlay.setTag(false);
			imageViewPlay.setImageResource(R.drawable.sl_btn_play);
			handler.removeCallbacks(runnable);
			layoutState.setVisibility(View.INVISIBLE);
		} else {
			try {
				// Shows the point's info, moves the bar, then sends the position and its Angle
				// value to the page.
				layoutState.setVisibility(View.VISIBLE);
				seekBarPlay.setProgress(index);
				objectCurrent = arrayPath.getJSONObject(index);
				textViewTime.setText(objectCurrent.getString("Time"));
				textViewSpeed.setText(objectCurrent.getString("Velocity") + "KM/H");
				textViewMile.setText(objectCurrent.getString("RunMile") + "KM");

				double lat = objectCurrent.getDouble("Latitude");
				double lon = objectCurrent.getDouble("Longitude");
				float rotation = (float) objectCurrent.getDouble("Angle");
				interfasMapHistory.drawPath(lat, lon, rotation);
			} catch (JSONException e) {
				LogSwitch.e(TAG, "drawPath", "JSONException", e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks so drawPath is not run after the activity is destroyed.
		handler.removeCallbacks(runnable);
	}

	/**
	 * 加入提示框
	 */
	private void addDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage(getString(R.string.rd_load));
		// Cancelable, so the user can dismiss it; the timeout then finds it hidden and shows no
		// failure dialog.
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * what 0 closes the screen; 1 retries by restarting the timeout, reloading the page and
	 * reshowing the loading dialog; 2 is the 15 s timeout.
	 */
	private Handler timeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				finish();
			} else if (msg.what == 1) {
                startTimeRun();
				disDialog();
				webView.loadUrl(MAP_URL);
				webView.addJavascriptInterface(interfasMapHistory, "CarWebMap");
				addDialog();
			} else if (msg.what == 2) {// 加载超时
				try {
					// A dialog still showing means downOk was not called in time. disDialog
					// returns false if it was already dismissed, so the failure dialog appears
					// only in the first case.
					if (disDialog()) {
						showDialogPasswd();
					}
                } catch (Exception e) {
                }
			}
		};
	};
	/**
	 * 开启计时Handler
	 */
	private void startTimeRun(){
		// Each call starts its own timer thread, which posts what 2 after 15 s.
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        try {
		            Thread.sleep(15000);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
		        timeHandler.sendEmptyMessage(2);
		    }
		}).start();
	}
	
	/**
	 * 移除提示框
	 */
	private Boolean disDialog() {
		// Returns true only if it actually dismissed a showing dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			return true;
		}
		return false;
	}
	
	/**
	 * 显示连接失败对话框
	 */
	private void showDialogPasswd() {
		dialogState = new AlertDialog.Builder(context).create();
		dialogState.setCancelable(true);
		dialogState.show();
		Window window = dialogState.getWindow();
		window.setContentView(R.layout.dialog_real_state);
		// exit_no closes the activity through what 0, and exit_yes retries through what 1.
		TextView exit_no = (TextView) window.findViewById(R.id.exit_no);
		TextView exit_yes = (TextView) window.findViewById(R.id.exit_yes);

		exit_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ClickFilter.filter()) {
					return;
				}
				timeHandler.sendEmptyMessage(0);
				dialogState.dismiss();
			}
		});
		exit_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ClickFilter.filter()) {
					return;
				}
				timeHandler.sendEmptyMessage(1);
				dialogState.dismiss();
			}
		});
	}
	
	/**
	 * Bridge object. Each method is annotated for script access and posts its work to jsHandler so
	 * that loadUrl runs on the UI thread.
	 */
	class InterfasMapHistory {

		@JavascriptInterface
		public void downOk() {
            disDialog();
			initDrawMap();
		}

		@JavascriptInterface
		public void initDrawMap() {
			jsHandler.post(new Runnable() {

				@Override
				public void run() {
					// Joins the doubles into a script call; for example, 22.5 and 113.9 give
					// javascript:historyInit(22.5,113.9).
					String str = fristLat + "," + fristLon;
					webView.loadUrl("javascript:historyInit(" + str + ")");
				}
			});
		}

		@JavascriptInterface
		public void drawPath(final double lat, final double lon,
				final float rotation) {
			jsHandler.post(new Runnable() {
				@Override
				public void run() {
					// For example, 22.5, 113.9 and 90.0 give javascript:drawPath(22.5,113.9,90.0).
					String str = lat + "," + lon + "," + rotation;
					webView.loadUrl("javascript:drawPath(" + str + ")");
				}
			});
		}

		@JavascriptInterface
		public void clearDrawPath() {
			jsHandler.post(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl("javascript:clearPath()");
				}
			});
		}
	}

}
