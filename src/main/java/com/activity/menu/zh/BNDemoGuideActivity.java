/*
 * Hosts the navigation guide view created by BNRouteGuideManager and reads a route node and a car
 * ID from the intent extras. While isOK is true, a thread posts message 0 every two minutes, and
 * the handler opens a new SocketTCP to the CenterTCP address. socketResult logs in when the
 * connection is created, answers a reply of "1" with a real-time detail request for carID, and
 * parses any other reply into latLng before posting message 1. The handler compares that fix with
 * the previous one and offers a re-plan dialog; confirming it moves the navigation end node to the
 * car's position.
 */
package com.activity.menu.zh;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.activity.menu.BaseActivity;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BNRouteGuideManager;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.galravio.application.TSApplication;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.FileTools;
import com.galravio.vm.ca416.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class BNDemoGuideActivity extends BaseActivity {

	private BNRoutePlanNode mBNRoutePlanNode = null;

	private static final int MSG_SHOW = 1;

	private static final int MSG_HIDE = 2;

	/**
	 * Cleared in onDestroy, so the polling loop ends the next time it wakes, which can be up to
	 * two minutes later.
	 */
	private Boolean isOK = true;

	private TSApplication application;

	private SocketTCP socketTCP = null;// 通信类

	private BNRoutePlanNode eNode = null;

	/**
	 * Overwritten from the extras, and it becomes null when the bundle has no "carID" entry.
	 */
	private String carID = "0"; // 车ID

	private LatLng latLng = null;
	private LatLng previousLatLng = null;

	private View view = null;

	private AlertDialog alertDialog = null; // 重新规划的对话框

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		application = (TSApplication) getApplication();
		// Must run before onResume, which posts to layerHandler.
		createHandler();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
		}

		// If the manager returns null, no content view is set.
		view = BNRouteGuideManager.getInstance().onCreate(this,
				new BNRouteGuideManager.OnNavigationListener() {

					@Override
					public void onNaviGuideEnd() {
						BNRouteGuideManager.getInstance()
								.forceQuitNaviWithoutDialog();
						Intent intent = new Intent(BNDemoGuideActivity.this,
								BNDemoMainActivity.class);
						startActivity(intent);
						finish();
					}

					@Override
					public void notifyOtherAction(int actionType, int arg1,
							int arg2, Object obj) {

					}

				});
		if (view != null) {
			setContentView(view);
		}

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				mBNRoutePlanNode = (BNRoutePlanNode) bundle
						.getSerializable("routePlanNode");
				carID = bundle.getString("carID");
			}
		}
		startRun();
	}

	private void socketLine() {

		// IP stays null if objectUser has no CenterTCP value or the lookup throws.
		String IP = null;
		try {
			IP = application.objectUser.getString("CenterTCP");
		} catch (Exception e) {
		}
		// Every poll builds a new connection, and its events all go to socketResult.
		socketTCP = new SocketTCP(IP, socketResult);

	}

	private SocketResult socketResult = new SocketResult() {
		@Override
		public void result(int status, byte[] data) {
			String msg;
			byte[] send;
			if (status == HandlerKey.CREATE_SUCCESS) {
				// readUser selects the company login; otherwise the personal login is built from
				// the stored user car.
				if (FileTools.readUser(BNDemoGuideActivity.this)) {
					send = new MakeBytes(application).loginCenterCompany();
				} else {
					send = new MakeBytes(application)
							.loginCenterProson(FileTools
									.readUserCar(BNDemoGuideActivity.this));
				}
				socketTCP.sendMsg(send);
			} else if (status == HandlerKey.RECEIVE_DONE) {
				try {
					byte[] body = new MakeBytes(application).getMsg(data);
					msg = new String(body, "GBK");
					if (msg.equals("1")) {
						send = new MakeBytes(application)
								.getVehicleDetailRealTime(carID);
						socketTCP.sendMsg(send);
					} else {
						try {
							JSONObject mObject = new JSONObject(msg)
									.getJSONObject("Basic");
							String lng = mObject.getString("1");
							String lat = mObject.getString("2");
							// Keeps the text after the first '=' and drops the last character; for
							// example, "x=12.5;" becomes "12.5".
							lng = lng.substring(lng.indexOf("=") + 1,
									lng.length() - 1);
							lat = lat.substring(lat.indexOf("=") + 1,
									lat.length() - 1);
							latLng = new LatLng(Double.parseDouble(lng),
									Double.parseDouble(lat));
							// Message 1 reaches the handler's non-zero branch, which runs the
							// distance check.
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
	};

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message message) {
			try {
				if (message.what == 0) {
					socketLine();
				} else {
					// Offers a re-plan only when the car has moved more than 0.001 m since the
					// previous fix. previousLatLng is updated afterwards, so the first fix only sets the
					// baseline.
					if (latLng != null && previousLatLng != null) {
						// The first fix has no previous value, so it only sets the baseline.
						if (DistanceUtil.getDistance(latLng, previousLatLng) > 0.001) {
							showDialog();
						}
					}
					previousLatLng = latLng;
				}
			} catch (Exception e) {
			}
		};
	};

	private void startRun() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isOK) {
					handler.sendEmptyMessage(0);
					try {
						// Sleeps 120,000 ms, which is two minutes, between reconnects.
						Thread.sleep(2 * 60 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void showDialog() {
		try {
			// Only one dialog can exist at a time; each button sets the field back to null so that
			// a later fix can open a new one.
			if (alertDialog == null) {
				alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.show();
				// Not cancelable, so it closes only through one of its three clickable views.
				alertDialog.setCancelable(false);
				alertDialog.getWindow().setContentView(R.layout.dialog_exit);
				TextView textViewOk = (TextView) alertDialog.getWindow()
						.findViewById(R.id.tv1);
				TextView textViewCancel = (TextView) alertDialog.getWindow()
						.findViewById(R.id.tv_exit);
				TextView textViewInfo = (TextView) alertDialog.getWindow()
						.findViewById(R.id.textViewInfo);

				textViewInfo.setText(getString(R.string.re_planning));
				textViewOk.setText(getString(R.string.ok));
				textViewCancel.setText(getString(R.string.cancel));

				alertDialog.getWindow().findViewById(R.id.img_exit)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								alertDialog = null;
							}
						});

				textViewOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						alertDialog = null;
						reGuide();
					}
				});
				textViewCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						alertDialog = null;
					}
				});
			}
		} catch (Exception e) {
		}
	}

	private void reGuide() {
		// Uses the newest fix as the new end node; this runs only from the dialog, which is shown
		// only after latLng has been set.
		eNode = new BNRoutePlanNode(latLng.latitude, latLng.longitude, "", null,
				BNRoutePlanNode.CoordinateType.GCJ02);
		BNRouteGuideManager.getInstance().resetEndNodeInNavi(eNode);
	}

	@Override
	protected void onResume() {
		BNRouteGuideManager.getInstance().onResume();
		super.onResume();
		// The customized layer is shown 1000 ms after every resume.
		layerHandler.sendEmptyMessageDelayed(MSG_SHOW, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BNRouteGuideManager.getInstance().onPause();
	}

	@Override
	protected void onDestroy() {
		BNRouteGuideManager.getInstance().onDestroy();
		// Stops the polling loop after the guide manager has been destroyed.
		isOK = false;
		super.onDestroy();
		view = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key is consumed: it quits navigation and returns to BNDemoMainActivity, while
		// other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			BNRouteGuideManager.getInstance().forceQuitNaviWithoutDialog();
			Intent intent = new Intent(this, BNDemoMainActivity.class);
			startActivity(intent);
			finish();
		}
		return ret;
	}

	@Override
	protected void onStop() {
		BNRouteGuideManager.getInstance().onStop();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		BNRouteGuideManager.getInstance().onBackPressed(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		BNRouteGuideManager.getInstance().onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	private void addCustomizedLayerItems() {
		BNRouteGuideManager.getInstance().showCustomizedLayer(true);
	}

	private Handler layerHandler = null;

	private void createHandler() {
		if (layerHandler == null) {
			// Created only once and bound to the main looper; MSG_SHOW shows the customized layer
			// and MSG_HIDE hides it.
			layerHandler = new Handler(getMainLooper()) {
				public void handleMessage(Message msg) {
					if (msg.what == MSG_SHOW) {
						addCustomizedLayerItems();
					} else if (msg.what == MSG_HIDE) {
						BNRouteGuideManager.getInstance()
								.showCustomizedLayer(false);
					}
				}
			};
		}
	}

}
