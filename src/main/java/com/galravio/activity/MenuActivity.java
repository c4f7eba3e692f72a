/*
 * Main menu after login that sets up all per-session data and background work. It picks a layout
 * from FileTools.readUser, then resets the application-wide collections and starts a version
 * check. It then opens a TCP socket to the "server" address from the stored user JSON and sends
 * the prebuilt vehicle-group request once the socket reports success. The vehicle list it receives
 * is decoded as GBK and parsed into application.node. A progress dialog with a 60-second timeout
 * covers the load, and a failure or timeout sends the user back to LoginActivity. It also binds
 * the online-car and alarm services and fetches alarm credentials over HTTP into
 * application.alarmMap. Menu icons fade and open feature screens.
 */
package com.galravio.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.menu.BaseActivity;
import com.activity.menu.CarAlarmActivity;
import com.activity.menu.HistoryActivity;
import com.activity.menu.MonitorActivity;
import com.activity.menu.SettingActivity;
import com.activity.menu.VehicleActivity;
import com.activity.menu.zh.BNDemoMainActivity;
import com.activity.menu.zh.ZHMonitorActivity;
import com.galravio.application.TSApplication;
import com.galravio.bean.Node;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.SocketResult;
import com.galravio.service.AlarmService;
import com.galravio.service.CarOnLineService;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.ParseVehicle;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.CheakVersionTools;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.FileTools;
import com.galravio.vm.ca416.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 菜单 界面
 * 
 * @ClassName: MenuActivity
 */
public class MenuActivity extends BaseActivity implements View.OnClickListener {

	/** 返回键 **/
	private ImageView imageViewExit;
	/**
	 * The vehicle and arnm views are assigned only when readUser is true, so they stay null with
	 * the other layout; the other views are always looked up.
	 */
	private ImageView imageView_vehicle, imageView_monitor, imageView_monito,
			imageView_history, imageView_service, imageView_arnm;
	private TextView textView_vehicle, textView_monitor, textView_monito,
			textView_history, textView_service, textView_arnm;
	private AlertDialog alertDialog;
	private AnimationSet animationSet, animationSetEnd;

	private ProgressDialog dialog;
	private TSApplication application;
	private SocketTCP socketTCP;

	/**
	 * Request bytes built in getAllVehicle and sent on CREATE_SUCCESS; the send needs this built
	 * before the socket reports success.
	 */
	private byte[] vehiclePackage;

	private final Context context = this;

	private CheakVersionTools cheakVersionTools;
	
	/**
	 * Stays null on a fresh launch. onWindowFocusChanged uses that to show the loading dialog only
	 * when the activity was not restored from saved state.
	 */
	private Bundle saveBundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		saveBundle = savedInstanceState;
		if (FileTools.readUser(context)){
			setContentView(R.layout.activity_menu);
		}else{
			setContentView(R.layout.activity_menu_proson);
		}
		
		
		application = (TSApplication) getApplication();
		// Must precede initData, because the socket and service code that initData starts fill the
		// collections created here.
		initAllData();
		cheakVersionTools = new CheakVersionTools(this);
		cheakVersionTools.cheakApp();
		initAnima();
		initAnimaEnd();
		initWidget();
		initData();
	}

	/**
	 * 初始化 全局 Data数据
	 */
	private void initAllData() {

		// Every session collection is replaced with a new empty instance, so data from an earlier
		// login, such as after "switch user", does not carry over.
		application.vehicleMaps = new HashMap<>();
		application.vehicleLists = new ArrayList<>();

		application.mapPath = new HashMap<>();

		application.allVehicles = new ArrayList<>();

		application.node = new Node("", "0");

		application.allPlate = new HashMap<>();

		application.historyList = new ArrayList<>();

		application.vehicleVedios = new HashMap<>();

		application.onLineCar = new HashMap<>();

		application.alarmMap = new HashMap<>();

		application.groupMaps = new HashMap<>();

		application.groupCars = new ArrayList<>();

		application.alarmHistoryMaps = new ArrayList<>();

		application.alarmUserMaps = new HashMap<>();
		
		application.isUpDate=false;
	}

	/**
	 * 监听按钮事件--初始化控件动画
	 */
	private void initAnima() {

		animationSet = new AnimationSet(true);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
		// Zero duration with full-to-none alpha. The clicked icon then receives animationSetEnd
		// straight away, and since a view runs one animation at a time, the visible effect is
		// mainly the 100 ms fade back in.
		alphaAnimation.setDuration(0);

		animationSet.addAnimation(alphaAnimation);
	}

	private void initAnimaEnd() {
		animationSetEnd = new AnimationSet(true);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
		alphaAnimation.setDuration(100);

		animationSetEnd.addAnimation(alphaAnimation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back never finishes the menu; the task goes to the background, so the bound services
			// and socket work continue.
			moveTaskToBack(true);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * 监听按钮事件
	 */
	@Override
	public void onClick(View view) {
		if(!ClickFilter.filter()){
			switch (view.getId()) {
			case R.id.activity_menu_imageview_exit:
				// 退出并前往登录界面
				try {
					// setContentView is called after show(), so the custom exit layout replaces
					// the dialog's own content. Any exception from the setup below is swallowed
					// and no dialog controls are wired.
					alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.show();
					alertDialog.setCancelable(false);
					alertDialog.getWindow().setContentView(R.layout.dialog_exit);
		
					TextView choseUserTextView = (TextView) alertDialog.getWindow()
							.findViewById(R.id.tv1);
					TextView exitTextView = (TextView) alertDialog.getWindow()
							.findViewById(R.id.tv_exit);
					TextView infoTextView = (TextView) alertDialog.getWindow()
							.findViewById(R.id.textViewInfo);
		
					infoTextView.setText(getString(R.string.to_exit));
					choseUserTextView.setText(getString(R.string.switch_user));
					exitTextView.setText(getString(R.string.exit));
		
					alertDialog.getWindow().findViewById(R.id.img_exit)
							.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View view) {
									alertDialog.dismiss();
								}
							});
		
					choseUserTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Switching user opens the login screen and finishes this activity,
							// which leads to onDestroy unbinding the services.
							alertDialog.dismiss();
							startActivity(new Intent(MenuActivity.this,
									LoginActivity.class));
							finish();
						}
					});
		
					exitTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Exit only finishes the activity; the dialog is not dismissed first.
							finish();
						}
					});
	
				} catch (Exception e) {
				}
				break;
			case R.id.imageView_vehicle:
				imageView_vehicle.startAnimation(animationSet);
				imageView_vehicle.startAnimation(animationSetEnd);
				startActivity(new Intent(context, VehicleActivity.class));
				break;
			case R.id.imageView_monitor:
				imageView_monitor.startAnimation(animationSet);
				imageView_monitor.startAnimation(animationSetEnd);
				// Chooses the monitor screen by device language. For example, a locale of zh_CN
				// gives "zh" and opens ZHMonitorActivity, while en_US opens MonitorActivity.
				if (!"zh".equals(Locale.getDefault().getLanguage().toString())) {
					startActivity(new Intent(context, MonitorActivity.class));
				} else {
					startActivity(new Intent(context, ZHMonitorActivity.class));
				}
				break;
			case R.id.imageView_arnm:
				imageView_arnm.startAnimation(animationSet);
				imageView_arnm.startAnimation(animationSetEnd);
				startActivity(new Intent(context, CarAlarmActivity.class));
				break;
			case R.id.imageView_monito:
				imageView_monito.startAnimation(animationSet);
				imageView_monito.startAnimation(animationSetEnd);
				startActivity(new Intent(context, BNDemoMainActivity.class));
				break;
			case R.id.imageView_history:
				imageView_history.startAnimation(animationSet);
				imageView_history.startAnimation(animationSetEnd);
				startActivity(new Intent(context, HistoryActivity.class));
				break;
			case R.id.imageView_service:
				imageView_service.startAnimation(animationSet);
				imageView_service.startAnimation(animationSetEnd);
				startActivity(new Intent(context, SettingActivity.class));
				break;
			}
		}
		
	}

	/**
	 * 初始化 控件
	 */
	private void initWidget() {
		imageView_monito = (ImageView) findViewById(R.id.imageView_monito);
		imageViewExit = (ImageView) findViewById(R.id.activity_menu_imageview_exit);
		imageViewExit.setOnClickListener(this);
		imageView_monitor = (ImageView) findViewById(R.id.imageView_monitor);
		imageView_history = (ImageView) findViewById(R.id.imageView_history);
		imageView_service = (ImageView) findViewById(R.id.imageView_service);

		textView_monito = (TextView) findViewById(R.id.textView_monito);
		textView_monitor = (TextView) findViewById(R.id.textView_monitor);
		textView_history = (TextView) findViewById(R.id.textView_history);
		textView_service = (TextView) findViewById(R.id.textView_service);

		textView_monito.setText(getString(R.string.tracking));
		textView_monitor.setText(getString(R.string.map_monitor));
		textView_history.setText(getString(R.string.history_track));
		textView_service.setText(getString(R.string.service));

		imageView_monito.setOnClickListener(this);
		imageView_monitor.setOnClickListener(this);
		imageView_history.setOnClickListener(this);
		imageView_service.setOnClickListener(this);

		// The vehicle list and alarm entries exist only in the layout chosen when readUser is
		// true, so they are looked up and wired only in that case.
		if (FileTools.readUser(context)) {
			imageView_arnm = (ImageView) findViewById(R.id.imageView_arnm);
			textView_arnm = (TextView) findViewById(R.id.textView_arnm);
			textView_arnm.setText(getString(R.string.car_alarm));
			imageView_arnm.setOnClickListener(this);

			imageView_vehicle = (ImageView) findViewById(R.id.imageView_vehicle);
			textView_vehicle = (TextView) findViewById(R.id.textView_vehicle);

			imageView_vehicle.setOnClickListener(this);

			textView_vehicle.setText(getString(R.string.vehicle_list));
		}
		
	}
	
	/**
	 * 初始化 Data
	 */
	private void initData() {
		
		FileTools.readUser(context).booleanValue();
		getAllVehicle();
		startService();
		
		// A limit of 2 keeps any colon in the password: "bob:a:b" gives ["bob", "a:b"]. The string
		// must contain a colon, or user[1] below is out of range.
		String[] user = application.nameOrPasswd.split(":", 2);
		
		try {
			// Builds the validate URL from the "ChatServer" host with URL-encoded credentials. For
			// example, user "bob" and password "p w" give "/v1/validate?user=bob&psw=p+w". A
			// missing key or an encoding failure skips the alarm request silently.
			String preUrl = "http://" + application.objectUser.getString("ChatServer"), argsName = "/v1/validate?user="
					+ URLEncoder.encode(user[0], "UTF-8"), argsPwd = "&psw=" + URLEncoder.encode(user[1], "UTF-8");
			getAlarmInfo(preUrl+argsName+argsPwd);
		} catch (JSONException | UnsupportedEncodingException e1) {
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 运行 等待太久 等下 结束动画
		if (saveBundle == null && FileTools.readUser(context) && dialog == null) {
			startTimeRun();
			dialog = new ProgressDialog(context);
			dialog.setMessage(getResources().getString(R.string.rd_load));
			dialog.setCancelable(false);
			dialog.show();
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 获取Vehicle全局变量
	 */
	private void getAllVehicle() {

		try {
			JSONObject object = application.objectUser;
			// Any missing key ("server", "ID", "Token") or other failure skips the rest of this
			// block silently, leaving socketTCP and vehiclePackage as they were.
			String address = object.getString("server");
			socketTCP = new SocketTCP(address, socketResult);

			String id = object.getString("ID"), token = object
					.getString("Token");
			vehiclePackage = new MakeBytes(application).vehicleGroupInfo(id,
					token);

		} catch (Exception e) {
		}

	}

	/**
	 * socket 请求回调接口
	 */
	private SocketResult socketResult = new SocketResult() {

		@Override
		public void result(int state, byte[] bytes) {

			switch (state) {
			case HandlerKey.CREATE_SUCCESS:
				// 连接上了 获取车辆列表
				socketTCP.sendMsg(vehiclePackage);
				break;
			case HandlerKey.CREATE_FAIL:
				// Without a loading dialog there is nothing to report, so a failed connection is
				// ignored. Otherwise the dialog shows the failure text and becomes cancelable, and
				// dismissing it returns to the login screen.
				if (dialog == null) break;
				String msg = getResources().getString(R.string.rd_loadfail);
				dialog.setMessage(msg);
				dialog.setCancelable(true);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						startActivity(new Intent(context, LoginActivity.class));
						finish();
					}
				});
				break;
			case HandlerKey.RECEIVE_DONE:
				// 获取到车辆信息回来 呈现给 界面
				socketTCP.close();
				// Dismissing here also makes the later timeout a no-op, because disDialog then
				// returns false and no timeout dialog appears.
				disDialog();
				MakeBytes makeBytes = new MakeBytes(application);
				// getMsg extracts the payload from the raw reply. It is decoded as GBK, parsed
				// into application.node, and then parseVehicle.clearAll() is called. If the decode
				// throws, parsing is skipped.
				byte[] body = makeBytes.getMsg(bytes);
				String vehicleList = null;
				ParseVehicle parseVehicle = null;
				try {
					vehicleList = new String(body, "GBK");
					parseVehicle = new ParseVehicle(context);
					parseVehicle.setVehicleGroup(vehicleList,
							application.node);
					parseVehicle.clearAll();
				} catch (UnsupportedEncodingException e) {
				}

				break;
			}

		}
	};

	/**
	 * 加载时间超过1分钟 超时处理
	 */
	private Handler timeHandler = new Handler() {
		// Runs on the thread that created the activity, so it can touch dialogs. It fires once
		// after the 60-second wait whatever the outcome, and always closes the socket. The timeout
		// dialog, which leads back to login on dismiss, appears only if the loading dialog was
		// still showing.
		public void handleMessage(Message msg) {
			socketTCP.close();
			if (disDialog()) {
				ProgressDialog timeoutDialog = ProgressDialog.show(context, "",
						context.getString(R.string.Network_timeout));
				timeoutDialog.setCancelable(true);
				timeoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						startActivity(new Intent(context, LoginActivity.class));
						finish();
					}
				});
			}
		};
	};

	/**
	 * 1分钟判断
	 */
	private void startTimeRun() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 1 * 60 * 1000 = 60,000 ms. An interrupt ends the wait early, but the message
					// is still sent.
					Thread.sleep(1 * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timeHandler.sendEmptyMessage(1);
			}
		}).start();
	}

	/**
	 * 消失 Dialog
	 * 
	 * @return
	 */
	private Boolean disDialog() {
		// Reports whether a visible dialog was actually closed; the timeout handler uses this to
		// tell "still loading" from "already finished or failed".
		Boolean dismissed = false;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dismissed = true;
		}
		return dismissed;
	}

	/**
	 * 启动服务 更新缓存车辆服务器
	 */
	private void startService() {
		Intent bindIntent = new Intent(context, CarOnLineService.class);
		// Both services are bound with BIND_AUTO_CREATE, so binding creates them if needed;
		// onDestroy unbinds both.
		bindService(bindIntent, carOnLineConnection, BIND_AUTO_CREATE);
		
		Intent intent = new Intent(context, AlarmService.class);
		bindService(intent, alarmConnection, BIND_AUTO_CREATE);
	}
	private ServiceConnection carOnLineConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			CarOnLineService.MyBinder myBinder = (CarOnLineService.MyBinder) binder;
			CarOnLineService carOnLineService = myBinder.getService();
			// The service receives the application before getCarOnLine and startRuns are called on
			// it, in that order.
			carOnLineService.setApplication(application);
			carOnLineService.getCarOnLine();
			carOnLineService.startRuns();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private AlarmService alarmService;
	
	private ServiceConnection alarmConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			AlarmService.MyBindAlarm myBinder = (AlarmService.MyBindAlarm) binder;
		    alarmService = myBinder.getAlarmService();
			// Keeps the service reference for onDestroy and passes the application before startRun
			// is called.
			alarmService.setApplication(application);
			
			alarmService.startRun();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	/**
	 * 获取自己的告警信息
	 * 
	 */
	private void getAlarmInfo(final String urlGet) {
		new Thread(new Runnable() {
			public void run() {

				HttpGet request = new HttpGet(urlGet);
				HttpResponse response;
				try {
					response = new DefaultHttpClient().execute(request);
					// 得到应答的字符串，这也是一个 JSON 格式
					String retSrc = EntityUtils.toString(response.getEntity());
					// All backslashes are removed, then the first and last characters are dropped.
					// For example, a 10-character body keeps the 8 between them, and bodies of
					// length 0 or 1 are left as they are. The remainder is parsed as JSON.
					retSrc = retSrc.replaceAll("\\\\", "");
					if (retSrc.length() > 1) {
						retSrc = retSrc.substring(1, retSrc.length() - 1);
					}
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retSrc);
						// Only "Uid" and "Token" are copied. If either key is missing, the
						// JSONException is caught and alarmMap may hold just "Uid". Network and
						// parse errors leave alarmMap untouched.
						application.alarmMap.put("Uid",
								jsonObject.getString("Uid"));
						application.alarmMap.put("Token",
								jsonObject.getString("Token"));
					} catch (JSONException e) {
					}
				} catch (ParseException e) {
				} catch (IOException e) {
				}
			}
		}).start();
	}

	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		unbindService(carOnLineConnection);
		unbindService(alarmConnection);
		
		try {
			// Any exception here, including one from a service that never connected, is swallowed
			// so teardown finishes.
			alarmService.closeNotification();
		} catch (Exception e) {
		}
		
	}
}
