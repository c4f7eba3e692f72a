/*
 * Shows the live positions of one or more vehicles on a Baidu map and refreshes them every 10
 * seconds over TCP. onCreate waits 500 ms in delayView, and then myViewHandler builds the views
 * and sends a first request, either for all of a company's vehicles (init) or for a single
 * personal vehicle (initProson). It also starts the polling thread. Each request logs in on
 * connect, sends the data request when the reply is "1", and parses the JSON into vehiclePosition,
 * which initOverlay redraws as markers. Tapping an info window calls getVehicleRealTime, whose
 * reply paresJson turns into text before reverse geocoding appends an address.
 */
package com.activity.menu.zh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.menu.BaseActivity;
import com.activity.menu.VehicleActivity;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.galravio.application.TSApplication;
import com.galravio.bean.CarLatBean;
import com.galravio.data.HandlerKey;
import com.galravio.interfas.SocketResult;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.tools.ClickFilter;
import com.galravio.tools.FileTools;
import com.galravio.tools.FormaterByte;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 综合-实时监控
 */
public class ZHMonitorActivity extends BaseActivity implements
		View.OnClickListener, OnGetGeoCoderResultListener {

	/**
	 * Created in initView with this activity as listener, so reverse-geocode results arrive in
	 * onGetReverseGeoCodeResult; onDestroy destroys it.
	 */
	private GeoCoder mSearch = null;

	private ImageView imageViewBack;// 返回键

	private TextView textViewSelect;// 更换车辆

	private ImageView imageViewLeft;// 左切换

	private ImageView imageViewRight;// 右切换

	private ImageView refresh;// 手动刷新

	private MapView mMapView;

	private BaiduMap mBaiduMap;

	private UiSettings mUiSettings;

	private TSApplication application = null;

	/**
	 * Filled in initView; initOverlay picks the icon index from the vehicle's state text.
	 */
	private BitmapDescriptor[] bitmapDescriptor = new BitmapDescriptor[4];

	/**
	 * Index into markers of the vehicle whose info window is shown; it survives redraws,
	 * showInfoWindows resets it by title match, and the left and right buttons step it with
	 * wrap-around.
	 */
	private int currentIndex = 0;

	private Context context = null;

	/**
	 * Zero until the first successful redraw, which zooms to level 12 and increments it; later
	 * redraws only pan.
	 */
	private int isFirst = 0;

	private View viewInfo;

	private TextView infoTextView;

	private TextView infoTextViewTitle;

	private CoordinateConverter converter = null;

	/**
	 * Last bean built by the personal-user reply parser.
	 */
	private CarLatBean bean = null;

	/**
	 * Set in initOverlay from the current marker and replaced in paresJson by the converted detail
	 * position that is sent to reverse geocoding.
	 */
	private LatLng lag = null;

	/**
	 * Parallel to vehiclePosition: markers[i] is drawn from vehiclePosition.get(i), and each title
	 * is "id:plate", which showInfoWindows splits.
	 */
	private Marker[] markers;

	private Animation anim = null;

	private LinearInterpolator lir = null;

	/**
	 * Stays true until delayView posts the init message; onResume and onKeyDown read it to tell
	 * whether setup has been started, and onDestroy clears it so a destroy inside the 500 ms wait
	 * skips setup.
	 */
	private Boolean isOK = true;

	/**
	 * Volatile because the polling thread reads it while onDestroy, on the main thread, clears it
	 * to end the loop.
	 */
	private volatile Boolean isRefresh = true;

	private Bundle saveBundle;

	// 判断是否有窗口打开
	private Boolean iswindowOpen = false;

	// 车牌号
	private String plate;
	// 车辆集合
	private Map<String, String> selectVehicles;
	// 解析报文后的车辆ID
	private String vehicles;
	// 车辆ID+车牌集合
	private List<CarLatBean> vehiclePosition;
	// 获取循环中实时定位车辆ID
	private String vehicleId;
	// 信息框对象
	private InfoWindow infoWindow = null;
	// 获取车辆基本信息的TCP连接，关闭
	private SocketTCP socketTCP;
	// 获取车辆详细信息的TCP连接，关闭
	private SocketTCP socketTCPRealTime;

	/**
	 * Traffic layer state, flipped by the traffic button in onClick.
	 */
	private boolean isTraffic = false;

	private ImageView traffic;

	/**
	 * 综合-实时监控
	 */
	public ZHMonitorActivity() {
		super();
		// Stored so the handlers and socket callbacks can reach the activity as a Context.
		this.context = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.saveBundle = savedInstanceState;
		setContentView(R.layout.activity_zh_monitor);
		// The map and all views are looked up only after delayView's wait, so until then mMapView
		// and the other view fields are null.
		delayView();
	}

	// 延时后在主线程初始化界面并启动定时刷新
	private Handler myViewHandler = new Handler() {
		// Created during construction, so it runs on the main thread; readUser true selects the
		// company path, false the personal path.
		public void handleMessage(Message msg) {

			initView();
			if (FileTools.readUser(context)) {
				init();
			} else {
				initProson();
			}
			// 加载刷新任务
			new Thread(new Runnable() {
				public void run() {
					// This handler runs once per delayView, so only one polling thread is started;
					// each pass sleeps 10 s and then asks refishHandler for a refresh.
					while (isRefresh) {
						try {
							// 每隔10秒刷新一次
							Thread.sleep(1000 * 10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// No refresh once onDestroy has ended polling during the sleep.
						if (isRefresh) {
							refishHandler.sendEmptyMessage(0);
						}
					}
				}
			}).start();
		};
	};

	/**
	 * Uses the company request only when readUser is true and init built a vehicle list; otherwise
	 * it falls back to the personal request, including for a company user whose list was empty or
	 * too long.
	 */
	private Handler refishHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (FileTools.readUser(context) && vehicles != null
					&& vehicles.length() > 0) {
				getVehicleDetail(vehicles);
			} else {
				getVehicleDetailProson();
			}
		};
	};

	/**
	 * 开启延时加载
	 */
	private void delayView() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Checked after the sleep so that onDestroy during the wait prevents setup;
				// clearing it marks that setup has been posted.
				if (isOK) {
					myViewHandler.sendEmptyMessage(0);
					isOK = false;
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		// Before setup has been posted the map view does not exist yet, so the call is skipped.
		if (!isOK) {
			mMapView.onResume();
		}
		super.onResume();
	}

	/**
	 * 初始化VIEW
	 */
	private void initView() {
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		application = (TSApplication) getApplication();

		// 绿色(行驶)，灰色(其他)，红色(故障或报警)，停车图标(停车)
		bitmapDescriptor[0] = BitmapDescriptorFactory
				.fromResource(R.drawable.car_green);
		bitmapDescriptor[1] = BitmapDescriptorFactory
				.fromResource(R.drawable.car_gray);
		bitmapDescriptor[2] = BitmapDescriptorFactory
				.fromResource(R.drawable.car_red);
		bitmapDescriptor[3] = BitmapDescriptorFactory
				.fromResource(R.drawable.car_stop);
		// 实例化信息框的view
		viewInfo = LayoutInflater.from(ZHMonitorActivity.this).inflate(
				R.layout.layout_infowindow, null);
		// The info window view is inflated once and reused; showInfoWindows and paresJson write
		// into these two text views.
		infoTextView = (TextView) viewInfo
				.findViewById(R.id.layout_infowindow_textview_content);
		infoTextViewTitle = (TextView) viewInfo
				.findViewById(R.id.layout_infowindow_textview_title);

		// 返回
		imageViewBack = (ImageView) findViewById(R.id.activity_monitor_imageview_back);
		imageViewBack.setOnClickListener(this);
		// 更换车辆
		textViewSelect = (TextView) findViewById(R.id.activity_history_textview_select);
		textViewSelect.setOnClickListener(this);
		// 其他车辆
		imageViewLeft = (ImageView) findViewById(R.id.activity_monitor_imageview_left);
		imageViewLeft.setOnClickListener(this);
		// 其他车辆
		imageViewRight = (ImageView) findViewById(R.id.activity_monitor_imageview_right);
		imageViewRight.setOnClickListener(this);
		// 手动刷新
		refresh = (ImageView) findViewById(R.id.activity_monitor_image_refresh);
		refresh.setOnClickListener(this);
		// 实时路况
		traffic = (ImageView) findViewById(R.id.img_traffic_btn);
		traffic.setOnClickListener(this);

		// 地图初始化
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		mUiSettings = mBaiduMap.getUiSettings();
		// 禁用旋转手势
		mUiSettings.setRotateGesturesEnabled(false);
		// 地图点击事件处理
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			public boolean onMapPoiClick(MapPoi mapPoi) {
				return false;
			}

			public void onMapClick(LatLng latLng) {
			}
		});
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 点击监听
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			// Returning true marks the marker click as handled after the info window is shown.
			public boolean onMarkerClick(Marker marker) {

				showInfoWindows(marker);

				return true;
			}
		});

	}

	/**
	 * 切换车辆,管理员模式用至少一辆车
	 */
	private void init() {
		// 获取全部车辆的车辆Id
		selectVehicles = application.allPlate;

		// 两个跳转按钮与车辆选择图标的展现
		vehiclePosition = new ArrayList<CarLatBean>();

		// With no vehicles, or with 30 or more, only the select button is shown (red at 30 or
		// more) and no request is sent, so vehicles stays null. Example: 30 entries turn the text
		// red and return.
		if (selectVehicles == null || selectVehicles.size() <= 0
				|| selectVehicles.size() >= 30) {

			textViewSelect.setVisibility(View.VISIBLE);

			if (selectVehicles != null && selectVehicles.size() > 29) {
				textViewSelect.setTextColor(Color.RED);
			}
			return;
		}

		// 只要选择了车就有跳转的展现
		imageViewLeft.setVisibility(View.VISIBLE);
		imageViewRight.setVisibility(View.VISIBLE);

		// 循环所有的车辆ID
		Iterator<String> keys = selectVehicles.keySet().iterator();
		// Joins the map's values in key order with a trailing comma: values "11" and "12" give
		// "11,12,". The reply parser later walks the same keys in the same order, so the reply
		// array must follow this order.
		StringBuilder builder = new StringBuilder();
		while (keys.hasNext()) {
			String key = keys.next();
			builder.append(selectVehicles.get(key) + ",");
		}
		vehicles = builder.toString();

		// Anything longer than one character counts as a non-empty list.
		if (vehicles.length() > 1) {
			getVehicleDetail(vehicles);
		}
	}

	/**
	 * 初始化个人用户的车辆信息
	 */
	private void initProson() {
		// 获取车辆位置信息容器
		if (vehiclePosition == null) {
			// Keeps an existing list so markers already drawn still have matching data.
			vehiclePosition = new ArrayList<CarLatBean>();
		}
		// 发送获取汽车位置的请求
		getVehicleDetailProson();
	}

	/**
	 * 显示信息框
	 */
	private void showInfoWindows(Marker marker) {
		LatLng llInfo = marker.getPosition();
		// The window is anchored at the marker with a y offset of -110.
		infoWindow = new InfoWindow(viewInfo, llInfo, -110);
		// 设置当前 position
		if (this.markers != null) {
			// When two markers share a title, the last match wins.
			for (int i = 0; i < markers.length; i++) {
				if (marker.getTitle().equals(markers[i].getTitle())) {
					currentIndex = i;
				}
			}
		}
		// Titles are built in initOverlay as "id:plate"; the id drives getVehicleRealTime and the
		// plate the window title.
		String[] str = marker.getTitle().split(":");

		vehicleId = str[0];

		plate = str[1];
		infoTextView.setText("");
		// Details are hidden until a tap loads them.
		infoTextView.setVisibility(View.GONE);

		infoTextViewTitle.setText("车牌号:" + str[1] + "\n" + "点击加载更多...");

		// A tap fetches details and sets iswindowOpen, so every later redraw also refreshes the
		// details.
		viewInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				getVehicleRealTime();
				iswindowOpen = true;
			}
		});

		mBaiduMap.showInfoWindow(infoWindow);
	}

	/**
	 * 撒点图层
	 */
	public void initOverlay() {
		try {
			int count = vehiclePosition.size();
			// Clearing removes every overlay, including an open info window, before all markers
			// are rebuilt.
			this.mBaiduMap.clear();
			markers = null;
			markers = new Marker[count];

			for (int index = 0; index < count; index++) {
				// 经度
				String lg = vehiclePosition.get(index).getLongitude();
				// 纬度
				String lat = vehiclePosition.get(index).getLatitude();

				// The '=' index found in the longitude is also used to cut the latitude, so both
				// strings need the same prefix length; the number ends one character before the
				// end. Example: "x=116.40;" gives 116.40.
				int flag = lg.indexOf("=");

				Double lonDouble = Double.parseDouble(lg.substring(flag + 1,
						lg.length() - 1));
				Double latDouble = Double.parseDouble(lat.substring(flag + 1,
						lat.length() - 1));

				LatLng latLngs = new LatLng(latDouble, lonDouble);
				// Converts each point from the SDK's COMMON type to the map's own coordinates
				// before placing the marker.
				this.converter = new CoordinateConverter();
				this.converter.from(CoordinateConverter.CoordType.COMMON);
				this.converter.coord(latLngs);
				latLngs = converter.convert();

				OverlayOptions overlayOptions_marker = null;

				String state = vehiclePosition.get(index).getOnLine();

				// The direction was stripped to digits and '.' when parsed, so a fractional value
				// such as 90.5 is read whole.
				float direction = Float.valueOf(vehiclePosition.get(index)
						.getDirection());

				// States are checked in this order with contains, so the first matching text
				// decides the icon. The SDK rotates counterclockwise, so 360 - direction turns the
				// icon clockwise by the heading: a heading of 90 gives rotate(270).
				if (state.contains("行驶")) {
					overlayOptions_marker = new MarkerOptions().position(latLngs)
							.icon(bitmapDescriptor[0]).anchor(0.5f, 0.5f)
							.rotate(360 - direction);

				} else if (state.contains("故障或报警")) {

					overlayOptions_marker = new MarkerOptions().position(latLngs)
							.icon(bitmapDescriptor[2]).anchor(0.5f, 0.5f)
							.rotate(360 - direction);

				} else if (state.contains("停车")) {

					overlayOptions_marker = new MarkerOptions().position(latLngs)
							.icon(bitmapDescriptor[3]).anchor(0.5f, 0.5f)
							.rotate(360 - direction);

				} else {

					overlayOptions_marker = new MarkerOptions().position(latLngs)
							.icon(bitmapDescriptor[1]).anchor(0.5f, 0.5f)
							.rotate(360 - direction);

				}

				markers[index] = (Marker) this.mBaiduMap
						.addOverlay(overlayOptions_marker);

				// Company ids arrive as "prefix=value" and only the part after '=' goes into the
				// title; personal ids come already bare from FileTools.readID.
				if (FileTools.readUser(context)) {
					// 设置车辆信息
					markers[index]
							.setTitle(vehiclePosition.get(index).getId()
									.split("=")[1]
									+ ":"
									+ vehiclePosition.get(index)
											.getCarNumber());
				} else {
					// 设置车辆信息
					markers[index]
							.setTitle(vehiclePosition.get(index).getId()
									+ ":"
									+ vehiclePosition.get(index)
											.getCarNumber());
				}

			}

			// 显示信息框
			showInfoWindows(markers[currentIndex]);
			// 获取信息框位置
			this.lag = markers[currentIndex].getPosition();
			// 判断是否有窗口打开，刷新信息框
			if (iswindowOpen) {
				// Keeps an open detail window current on each poll.
				getVehicleRealTime();
			}
			// 如果程序第一次进入
			MapStatusUpdate u;
			// The first redraw zooms to level 12 on the current vehicle, and later ones keep the
			// user's zoom.
			if (isFirst == 0) {
				// 缩放地图到指定位置
				u = MapStatusUpdateFactory.newLatLngZoom(lag, 12);
				isFirst += 1;
			} else {
				u = MapStatusUpdateFactory.newLatLng(lag);
			}
			this.mBaiduMap.animateMapStatus(u);

			// Stops the refresh-button spin started in onClick.
			refresh.clearAnimation();
		} catch (Exception e) {
			// Any failure while redrawing, such as indexing markers when the list is empty, ends
			// here; markers built so far stay and the spinner stops.
			refresh.clearAnimation();
		}
	}

	/**
	 * 定位车辆
	 */
	private void latCar(LatLng lag) {
		// 更新地图状态
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(lag);
		this.mBaiduMap.animateMapStatus(u);
	}

	/**
	 * 获取车辆信息
	 */
	private void getVehicleDetail(final String vehicles) {

		String center = null;
		try {
			// The server address comes from the user JSON; if it is missing, center stays null and
			// is passed on as is.
			center = application.objectUser.getString("CenterTCP");
		} catch (Exception e1) {
		}
		// The previous connection is closed, whether it is still waiting or was left by a
		// rejected login or a failed parse, so connections do not pile up.
		if (socketTCP != null) {
			socketTCP.close();
		}

		// SocketResult state 0 is handled as "connected", which triggers the login. State 32
		// carries a reply. The reply "1" is treated as login accepted and triggers the data
		// request, "0" is ignored, and anything else is parsed as GBK JSON. Each reply acts on its
		// own connection (own[0]), also after a newer one has replaced socketTCP.
		final SocketTCP[] own = new SocketTCP[1];
		socketTCP = own[0] = new SocketTCP(center, new SocketResult() {

			@SuppressWarnings("static-access")
			@Override
			public void result(int state, byte[] result) {
				try {
					// On connect, it logs in as a company when readUser is true, otherwise as a
					// personal user with the stored plate.
					if (state == HandlerKey.CREATE_SUCCESS) {
						// 管理员登录用户
						byte[] loginBytes;

						if (FileTools.readUser(context)) {
							loginBytes = new MakeBytes(application)
									.loginCenterCompany();

						} else {
							String str = FileTools.readUserCar(context);
							loginBytes = new MakeBytes(application)
									.loginCenterProson(str);
						}

						own[0].sendMsg(loginBytes);

					} else if (state == HandlerKey.RECEIVE_DONE) {

						// 获取报文信息
						byte[] bs = new MakeBytes(application).getMsg(result);

						// Decoded with the default charset only to compare against "1" and "0";
						// vehicle data is decoded again as GBK.
						String reply = new String(bs);

						if (reply.equals("1")) {
							byte[] loginBytes;
							if (FileTools.readUser(context)) {
								loginBytes = new MakeBytes(application)
										.getVehicleDetail(vehicles);

							} else {
								@SuppressWarnings("static-access")
								String CarID = FileTools.readID(context);
								loginBytes = new MakeBytes(application)
										.getVehicleDetail(CarID);
							}

							own[0].sendMsg(loginBytes);

						} else if (!reply.equals("0")) {
							try {
								String vehicle = new String(bs, "GBK");

								JSONArray array = new JSONArray(vehicle);

								// Pairs the i-th array element with the i-th plate key and stops
								// at the shorter of the two. Example: 3 keys and 2 elements give 2
								// beans.
								Iterator<String> keys = selectVehicles
										.keySet().iterator();

								int i = 0;

								// The list is emptied before parsing, so a parse that fails
								// halfway leaves only the vehicles read so far.
								if (vehiclePosition != null) {
									vehiclePosition.clear();
								}
								while (keys.hasNext() && i < array.length()) {
									String key = keys.next();
									// 循环获取数组
									JSONObject object = array.getJSONObject(i);

									// 封装到bean中
									CarLatBean bean = new CarLatBean();
									// 设置车牌号
									bean.setCarNumber(key);
									// id
									bean.setId(object.getString("0"));
									// 经度
									bean.setLongitude(object.getString("1"));
									// 纬度
									bean.setLatitude(object.getString("2"));
									// 车辆方向
									String regEx = "[^0-9.]";
									// Removes every character that is not a digit or '.', so
									// "dir=45" becomes "45".
									Pattern pattern = Pattern.compile(regEx);
									Matcher m = pattern.matcher(object
											.getString("3"));
									bean.setDirection(m.replaceAll("").trim());
									// 车辆状态
									bean.setOnLine(object.getString("4"));
									// 添加容器中
									vehiclePosition.add(bean);

									i++;
								}

								// Closed before redrawing, since each poll opens a fresh
								// connection.
								own[0].close();
								// 处理获取到的数据
								initOverlay();
							} catch (Exception e) {
								// A parse error still redraws with whatever the list holds.
								initOverlay();
							}

						}
					}
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * 获取车辆位置信息--个人用户登录，用车牌和车辆ID即可
	 */
	@SuppressWarnings("static-access")
	private void getVehicleDetailProson() {

		// Same address lookup as the company request. Closing the old connection keeps only one
		// position request open.
		String center = null;
		try {
			center = application.objectUser.getString("CenterTCP");
		} catch (Exception e1) {
		}
		if (socketTCP != null) {
			socketTCP.close();
		}
		final SocketTCP[] own = new SocketTCP[1];
		socketTCP = own[0] = new SocketTCP(center, new SocketResult() {

			@Override
			public void result(int state, byte[] result) {
				try {
					if (state == HandlerKey.CREATE_SUCCESS) {
						// Logs in with the plate stored on the device.
						String plateNo = FileTools.readUserCar(context);
						// 个人用户登录用户
						byte[] loginBytes = new MakeBytes(application)
								.loginCenterProson(plateNo);

						new FormaterByte().toHexString(loginBytes);

						own[0].sendMsg(loginBytes);

					} else if (state == HandlerKey.RECEIVE_DONE) {

						// 获取报文信息
						byte[] bs = new MakeBytes(application).getMsg(result);

						String reply = new String(bs);

						// After login, it asks for the stored vehicle id's data.
						if (reply.equals("1")) {
							String id = FileTools.readID(context);
							byte[] loginBytes = new MakeBytes(application)
									.getVehicleDetailRealTimep(id);

							own[0].sendMsg(loginBytes);

							new FormaterByte().toHexString(loginBytes);
						} else if (!reply.equals("0")) {
							try {
								// Clears the list so that it holds only this one vehicle.
								if (vehiclePosition != null
										&& vehiclePosition.size() > 0) {
									vehiclePosition.clear();
								}

								String vehicle = new String(bs, "GBK");

								JSONArray array = new JSONArray(vehicle);

								// Only the first element is read; plate and id come from local
								// storage, not from the reply.
								JSONObject jsonObject2 = array.getJSONObject(0);

								// 封装到bean中
								bean = new CarLatBean();
								// 设置车牌号
								bean.setCarNumber(FileTools
										.readUserCar(context));
								// id
								bean.setId(FileTools.readID(context));
								// 纬度
								bean.setLatitude(jsonObject2.getString("2"));
								// 经度
								bean.setLongitude(jsonObject2.getString("1"));

								String regEx = "[^0-9.]";
								Pattern pattern = Pattern.compile(regEx);
								Matcher m = pattern.matcher(jsonObject2
										.getString("3"));
								bean.setDirection(m.replaceAll("").trim());
								// 车辆状态
								bean.setOnLine(jsonObject2.getString("4"));

								// 添加
								vehiclePosition.add(bean);

								// On a parse error the catch below skips the redraw, so the map
								// keeps its previous markers.
								own[0].close();

								initOverlay();
							} catch (Exception e) {

							}

						}
					}
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * 获取车辆详细状态
	 */
	private void getVehicleRealTime() {

		// Login follows the same company or personal choice as the position request.
		String center = null;
		try {
			center = application.objectUser.getString("CenterTCP");
		} catch (Exception e1) {
		}

		if (socketTCPRealTime != null) {
			socketTCPRealTime.close();
		}
		// This uses a separate connection from socketTCP so that a detail request does not replace
		// the position polling connection. Each reply acts on its own connection (own[0]).
		final SocketTCP[] own = new SocketTCP[1];
		socketTCPRealTime = own[0] = new SocketTCP(center, new SocketResult() {

			@SuppressWarnings("static-access")
			@Override
			public void result(int state, byte[] result) {
				try {
					if (state == HandlerKey.CREATE_SUCCESS) {

						// 管理员登录用户
						byte[] loginBytes;

						if (FileTools.readUser(context)) {
							loginBytes = new MakeBytes(application)
									.loginCenterCompany();

						} else {

							loginBytes = new MakeBytes(application)
									.loginCenterProson(FileTools
											.readUserCar(context));
						}

						own[0].sendMsg(loginBytes);

					} else if (state == HandlerKey.RECEIVE_DONE) {

						// 获取报文信息
						byte[] bs = new MakeBytes(application).getMsg(result);

						String reply = new String(bs);

						// Requests details for vehicleId, which showInfoWindows set from the
						// tapped marker's title.
						if (reply.equals("1")) {
							byte[] loginBytes = new MakeBytes(application)
									.getVehicleDetailRealTime(vehicleId);
							own[0].sendMsg(loginBytes);

						} else if (!reply.equals("0")) {
							try {

								// Closed first, because one detail reply completes the exchange.
								own[0].close();

								String vehicle = new String(bs, "GBK");

								paresJson(vehicle);
							} catch (Exception e) {

							}
						}
					}
				} catch (Exception e) {

				}
			}
		});

	}

	/**
	 * 解析json数据
	 */
	private void paresJson(String json) {
		// 车辆详细状态
		StringBuffer buffer = new StringBuffer();
		// 经度
				String lg = "";
				// 纬度
				String lat = "";
		try {
			// The reply needs "Basic", "State" and "Alarm" objects; a missing one raises
			// JSONException, and the text appended up to that point is still shown.
			JSONObject jsonObject = new JSONObject(json);

			// 基本信息
			JSONObject jsonObject2 = jsonObject.getJSONObject("Basic");

			// Key "1" is the longitude and key "2" the latitude. Both need the "prefix=value" form,
			// and the last character is trimmed.
			if (!jsonObject2.isNull("1")) {// 经度
				lg = jsonObject2.getString("1");
				// 变成可支持的类型
				lg = lg.substring(lg.indexOf("=") + 1, lg.length() - 1);
			}

			if (!jsonObject2.isNull("2")) {// 纬度
				lat = jsonObject2.getString("2");
				// 变成可支持的类型
				lat = lat.substring(lat.indexOf("=") + 1, lat.length() - 1);
			}

			if (!jsonObject2.isNull("3")) {
				// Keys 3, 4 and 5 of Basic are shown as they arrive, one per line.
				buffer.append(jsonObject2.getString("3") + "\n");
			}

			if (!jsonObject2.isNull("4")) {
				buffer.append(jsonObject2.getString("4") + "\n");
			}

			if (!jsonObject2.isNull("5")) {
				buffer.append(jsonObject2.getString("5") + "\n");
			}

			if (!jsonObject2.isNull("7")) {
				// Key 7 is a time field reformatted by getTime.
				buffer.append(getTime(jsonObject2.getString("7")) + "\n");
			}

			if (!jsonObject2.isNull("10")) {
				// Square brackets are removed from key 10.
				String string = jsonObject2.getString("10").replace("[", "")
						.replace("]", "");
				buffer.append(string + "\n");
			}

			// 状态
			JSONObject jsonObject3 = jsonObject.getJSONObject("State");

			if (!jsonObject3.isNull("1")) {
				buffer.append(jsonObject3.getString("1") + "\n");
			}

			if (!jsonObject3.isNull("2")) {
				buffer.append(jsonObject3.getString("2") + "\n");
			}

			// 报警
			JSONObject jsonObject4 = jsonObject.getJSONObject("Alarm");
			// Numbers alarms in the order found. Example: if keys 1 and 9 are present, they are
			// shown as alarm 1 and alarm 2.
			int count = 0;
			if (!jsonObject4.isNull("1")) {
				count += 1;
				buffer.append(context.getString(R.string.fault_or_alarm)
						+ count + " :" + jsonObject4.getString("1") + "\n");
			}

			if (!jsonObject4.isNull("3")) {
				count += 1;
				buffer.append(context.getString(R.string.fault_or_alarm)
						+ count + " :" + jsonObject4.getString("3") + "\n");
			}

			if (!jsonObject4.isNull("7")) {
				count += 1;
				buffer.append(context.getString(R.string.fault_or_alarm)
						+ count + " :" + jsonObject4.getString("7") + "\n");

			}

			if (!jsonObject4.isNull("9")) {
				count += 1;
				buffer.append(context.getString(R.string.fault_or_alarm)
						+ count + " :" + jsonObject4.getString("9") + "\n");

			}

			if (!jsonObject4.isNull("10")) {
				count += 1;
				buffer.append(context.getString(R.string.fault_or_alarm)
						+ count + " :" + jsonObject4.getString("10") + "\n");

			}

			// With no alarm keys, a single "none" line is shown instead.
			if (count == 0) {
				buffer.append(context.getString(R.string.fault_or_alarm)
						+ ":" + context.getString(R.string.is_null) + "\n");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Every '=' becomes ':', and "GPS" is replaced by the localized system-time label.
		String str = buffer.toString()
				.replaceAll("=", ":").replace("0-00-00 00:00:00", "— — —  —：—：— ");
		str = str.replaceAll("GPS",context.getString(R.string.system_time));
		// 设置标题
		infoTextViewTitle.setText("车牌号:" + plate);
		
		// 设置内容
		infoTextView.setText(str);

		// The detail text is shown before geocoding; the address is appended later.
		infoTextView.setVisibility(View.VISIBLE);
//经纬度
		 lag = new LatLng(Double.parseDouble(lat), Double.parseDouble(lg));
		 // If Basic lacked key 1 or 2, the empty lat or lg string makes parseDouble throw just
		 // before this, after the text is set, and no geocode is requested. Otherwise the detail
		 // position is converted like the markers and stored in lag.
		 this.converter = new CoordinateConverter();
		 this.converter.from(CoordinateConverter.CoordType.COMMON);
		 this.converter.coord(lag);
		 lag = converter.convert();
		// 地理反编码,获取地址
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(lag));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 返回
		case R.id.activity_monitor_imageview_back:
			finish();
			
			break;
			// 手动刷新
		case R.id.activity_monitor_image_refresh:

			// Skips the click when ClickFilter.filter returns true.
			if (!ClickFilter.filter()) {

				// The spin continues until initOverlay clears it.
				anim = AnimationUtils.loadAnimation(context,
						R.anim.dialog_anim);
				lir = new LinearInterpolator();
				anim.setInterpolator(lir);
				refresh.startAnimation(anim);

				if (FileTools.readUser(context) && vehicles != null
						&& vehicles.length() > 0) {
					getVehicleDetail(vehicles);
				} else {
					getVehicleDetailProson();
				}

			}
			break;
		// 更换车辆
		case R.id.activity_history_textview_select:
			// Switching vehicles closes this screen; VehicleActivity is expected to start a new
			// one.
			startActivity(new Intent(ZHMonitorActivity.this,
					VehicleActivity.class));
			finish();

			break;
		// 左跳转
		case R.id.activity_monitor_imageview_left:
			try {
				if (markers != null && markers.length >= 1) {
					// 左跳转=-1，右跳转+1
					currentIndex--;
					// Adding the length keeps the index non-negative: with 3 markers, index 0
					// becomes -1 and then (3 - 1) % 3 = 2.
					currentIndex = (markers.length + currentIndex)
							% markers.length;
					latCar(markers[currentIndex].getPosition());
					showInfoWindows(markers[currentIndex]);
					// Moving to another vehicle stops redraws from refreshing details until the
					// new window is tapped.
					iswindowOpen = false;
				}
			} catch (Exception e) {

			}
			break;
		// 右跳转
		case R.id.activity_monitor_imageview_right:
			try {
				if (markers != null && markers.length >= 1) {
					// 左跳转=-1，右跳转+1
					currentIndex++;
					// With 3 markers, index 2 becomes 3 % 3 = 0.
					currentIndex = currentIndex % markers.length;
					latCar(markers[currentIndex].getPosition());
					showInfoWindows(markers[currentIndex]);
					iswindowOpen = false;
				}
			} catch (Exception e) {

			}
			break;
		// 切换路况图层
		case R.id.img_traffic_btn:
			// Flips the flag, swaps the button icon and sets the map's traffic layer to match.
			if (!isTraffic) {
				isTraffic = true;
				traffic.setImageResource(R.drawable.ic_traffic_1);
				mBaiduMap.setTrafficEnabled(isTraffic);
			} else {
				isTraffic = false;
				traffic.setImageResource(R.drawable.ic_traffic_0);
				mBaiduMap.setTrafficEnabled(isTraffic);
			}
			break;
		}
	}

	/**
	 * Takes "label=value" and returns "label:value". A value longer than 19 characters is reduced
	 * to the text inside its first [...], and a shorter one is kept whole. A string without '='
	 * throws at times[1].
	 */
	private String getTime(String str) {
		String s = "";
		String[] times = str.split("=");
		if (times[1].length() > "0000-00-00 00:00:00".length()) {
			try {
				s = times[1].split("\\[")[1].split("\\]")[0];
			} catch (Exception e) {

			}
		} else {
			s = times[1];
		}
		try {
			s = times[0] + ":" + s;
		} catch (Exception e) {
			s = times[0] + ":" + "0000-00-00 00:00:00";
		}

		return s;
	}

	@Override
	protected void onPause() {
		// The map's pause is forwarded once the delayed initView has made the map.
		if (mMapView != null) {
			// Skipped while setup has not yet created the map.
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The map and the geocoder exist once the delayed initView has run.
		if (mMapView != null) {
			// 关闭定位图层
			mBaiduMap.setMyLocationEnabled(false);
			mBaiduMap.clear();
			mMapView.onDestroy();
			// The geocoder is created in the same setup step as the map, so the map check covers
			// it too.
			mSearch.destroy();
		}
		if (socketTCP != null) {
			socketTCP.close();
		}
		if (socketTCPRealTime != null) {
			socketTCPRealTime.close();
		}
		mMapView = null;
		mBaiduMap = null;
		// Stops a delayed setup that has not yet been posted.
		isOK = false;
		// The polling loop sees this after its current sleep and stops sending refreshes.
		isRefresh = false;
		markers = null;
		mSearch = null;
		viewInfo = null;
		bitmapDescriptor = null;
		selectVehicles = null;
		vehiclePosition = null;
		converter = null;
		bean = null;
		lag = null;
		anim = null;
		lir = null;
		saveBundle = null;
		plate = null;
		vehicles = null;
		vehicleId = null;
		infoWindow = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses are ignored until the delayed init has run. After that, the back key closes
		// the screen and other keys keep their usual handling.
		if (isOK) {
			return false;
		}
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		finish();
		return true;
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	/**
	 * 反地理编码获取地址
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
		// Appends the address to the detail text, then shows infoWindow again so the map displays
		// the longer text; any failure is ignored.
		try {
			String address = arg0.getAddress();
			if (address != null && address.length() > 0) {
				infoTextView.setText(infoTextView.getText().toString() + this.getString(R.string.address)
						+ address);
				infoTextView.setVisibility(View.VISIBLE);
			}
			// 显示信息框
			mBaiduMap.showInfoWindow(infoWindow);
		} catch (Exception e) {
		}
	}

}
