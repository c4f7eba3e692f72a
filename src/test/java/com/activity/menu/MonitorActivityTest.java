/*
 * Checks the vehicle monitor in its two forms under Robolectric. One is the web map, whose WebView
 * is shadowed to record each loadUrl; the other is the map SDK screen, chosen under a Chinese
 * locale. openMonitor ticks two plates in the application's allPlate map and opens the activity
 * from the menu's intent, and the page's part is played by calling its JavaScript bridge by hand.
 * Tests look at marker calls, left and right selection, real-time text, the retry prompt, marker
 * icons and rotation, the info window and the refresh connections.
 */
package com.activity.menu;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.server;
import static com.galravio.TestEnv.unitMenu;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.activity.menu.zh.ZHMonitorActivity;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.galravio.TestEnv;
import com.galravio.activity.MenuActivity;
import com.galravio.application.TSApplication;
import com.galravio.bean.CarLatBean;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The map monitor: web map (MonitorActivity) and map SDK (ZHMonitorActivity, Chinese locale). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MonitorActivityTest.Page.class)
public class MonitorActivityTest {
	/**
	 * The page the web monitor loads once positions are in; counting its loads shows whether a
	 * retry happened.
	 */
	private static final String MAP_URL = "file:///android_asset/GoogleMap.html";

	/** The WebView, keeping every loadUrl call (the page's JavaScript does not run here). */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		final List<String> loaded = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The url is kept unescaped and still passed on, so the shadow's last loaded url keeps
			// working.
			loaded.add(unescape(url));
			super.loadUrl(url);
		}
	}

	/** Undoes the \\uXXXX escapes the activity writes into its JavaScript strings. */
	static String unescape(String s) {
		Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(b).toString();
	}

	/** Logs in, ticks 粤A10001 (driving) and 粤A10003 (alarm) as the vehicle list does, opens the menu's monitor. */
	static <T extends Activity> ActivityController<T> openMonitor(Class<T> expected) {
		MenuActivity menu = unitMenu();
		TSApplication app = (TSApplication) menu.getApplication();
		// Each entry maps a plate to an id; the SDK test finds markers by titles made of that id
		// and the plate.
		app.allPlate.put("粤A10001", "20001");
		app.allPlate.put("粤A10003", "20003");
		click(menu.findViewById(R.id.imageView_monitor));
		Intent i = shadowOf(menu).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(expected, i).setup();
	}

	@After
	public void end() {
		TestEnv.end();
	}

	@Test
	public void webMapGetsOneMarkerPerVehicleAndTheRealTimeText() {
		MonitorActivity a = openMonitor(MonitorActivity.class).get();
		WebView web = a.findViewById(R.id.webview);
		Page page = Shadow.extract(web);
		waitFor("positions, then the page", () -> page.loaded.contains(MAP_URL), 15000);
		// the page, once loaded, as GoogleMap.html does it
		MonitorActivity.InterfasMap bridge = (MonitorActivity.InterfasMap) page.getJavascriptInterface("CarWebMap");
		// As the page would: report loading done, then ask for the markers. One marker call per
		// ticked plate is expected.
		bridge.downOk();
		bridge.setCarOfMap();
		waitFor("markers", () -> page.loaded.stream().filter(u -> u.startsWith("javascript:androidAddMarker(")).count() == 2, 5000);
		// The driving vehicle gets the green icon and the alarm vehicle the red one.
		assertTrue(page.loaded.toString(), page.loaded.contains(
				"javascript:androidAddMarker(23.10657,113.32452,'粤A10001','file:///android_asset/car_green.png')"));
		assertTrue(page.loaded.toString(), page.loaded.contains(
				"javascript:androidAddMarker(23.12468,113.3612,'粤A10003','file:///android_asset/car_red.png')"));

		// Selection wraps over the two vehicles: right gives 1, then 0, and left from 0 goes back
		// to 1.
		click(a.findViewById(R.id.activity_monitor_imageview_right));
		assertEquals("javascript:choseCar(1)", shadowOf(web).getLastLoadedUrl());
		click(a.findViewById(R.id.activity_monitor_imageview_right));
		assertEquals("javascript:choseCar(0)", shadowOf(web).getLastLoadedUrl());
		click(a.findViewById(R.id.activity_monitor_imageview_left));
		assertEquals("javascript:choseCar(1)", shadowOf(web).getLastLoadedUrl());

		// a marker tapped in the page asks for its vehicle's real-time text
		bridge.getVehicleRealTime("粤A10003");
		waitFor("real-time text", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:getCarIngoRel("), 15000);
		// The last recorded load holds the unescaped text.
		String text = page.loaded.get(page.loaded.size() - 1);
		assertTrue(text, text.contains("Speed:0km/h<br>Mileage:45102.3km<br>GPS time:2026-12-02 09:29:45<br>"));

		// a first position without a number gets no marker; the other vehicle keeps its own
		List<String> markers = page.loaded.stream().filter(u -> u.startsWith("javascript:androidAddMarker(")).collect(Collectors.toList());
		List<CarLatBean> positions = ReflectionHelpers.getField(a, "vehiclePosition");
		positions.get(0).setLatitude("纬度=N");
		page.loaded.clear();
		bridge.setCarOfMap();
		// Idling lets any posted loads run before they are counted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, page.loaded.size());
		assertTrue(page.loaded.toString(), markers.contains(page.loaded.get(0)));
	}

	@Test
	public void paresJsonShowsLabelsInTheUsersLanguage() {
		MonitorActivity a = Robolectric.buildActivity(MonitorActivity.class).setup().get();
		// interfasMap is created by the delayed start, so it is waited for before use.
		waitFor("the delayed start", () -> a.interfasMap != null, 5000);
		// Basic lines come first and State lines after, each label and value ending in <br>.
		assertEquals("Speed:0km/h<br>Mileage:80211.0km<br>GPS time:2026-12-02 09:28:10<br>Vehicle state:offline<br>"
				+ "ACC state:ACC off<br>Positioning:not located<br>", a.interfasMap.paresJson("{'Basic':{'3':'速度=0公里/小时','5':'里程=80211.0公里',"
				+ "'7':'GPS时间=2026-12-02 09:28:10','9':'车辆状态=离线'},'State':{'1':'ACC状态=ACC关','2':'定位状态=未定位'}}"));
		// longer labels first; a reply cut short keeps the lines read before the fault
		assertEquals("Speed:52km/h<br>Mileage:1km<br>GPS time:x<br>Driving info:driving<br>",
				a.interfasMap.paresJson("{'Basic':{'3':'速度=52公里/小时','5':'里程=1公里','7':'GPS时间=x','9':'行驶信息=行驶'}}"));
	}

	@Test
	public void pageNotLoadedIn15sOffersRetry() {
		MonitorActivity a = openMonitor(MonitorActivity.class).get();
		WebView web = a.findViewById(R.id.webview);
		Page page = Shadow.extract(web);
		// The prompt with exit_yes appears when the page has not loaded in time; the wait allows
		// 25000 ms.
		waitFor("the retry/close prompt", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.getWindow().findViewById(R.id.exit_yes) != null;
		}, 25000);
		// The page was loaded once before the retry.
		assertEquals(1, page.loaded.stream().filter(MAP_URL::equals).count());
		// The server's position changes before the retry and is restored in finally, so later
		// tests see the old one.
		server().setPosition("20001", 23.2, 113.4);
		try {
			click(ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.exit_yes));
			// retry: loading again, positions fetched again, the page loaded again
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			waitFor("the page again", () -> page.loaded.stream().filter(MAP_URL::equals).count() == 2, 15000);
		} finally {
			server().setPosition("20001", 23.106570, 113.324520);
		}
		// the page's markers are the new positions only, and right wraps over the two vehicles
		((MonitorActivity.InterfasMap) page.getJavascriptInterface("CarWebMap")).setCarOfMap();
		waitFor("markers", () -> page.loaded.stream().filter(u -> u.startsWith("javascript:androidAddMarker(")).count() == 2, 5000);
		assertTrue(page.loaded.toString(), page.loaded.contains(
				"javascript:androidAddMarker(23.2,113.4,'粤A10001','file:///android_asset/car_green.png')"));
		click(a.findViewById(R.id.activity_monitor_imageview_right));
		click(a.findViewById(R.id.activity_monitor_imageview_right));
		// Two taps on right from the start wrap back to 0.
		assertEquals("javascript:choseCar(0)", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "zh")
	public void mapSdkMarkersWithStateIconAndInfoWindowWithAddress() {
		ActivityController<ZHMonitorActivity> c = openMonitor(ZHMonitorActivity.class);
		ZHMonitorActivity a = c.get();
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		waitFor("markers", () -> map.getMarkers().size() == 2, 15000);
		Marker driving = null, alarm = null;
		for (Marker m : map.getMarkers()) {
			// Markers are found by their title, the plate's id and the plate joined by a colon.
			if (m.getTitle().equals("20001:粤A10001")) {
				driving = m;
			} else if (m.getTitle().equals("20003:粤A10003")) {
				alarm = m;
			}
		}
		assertEquals(R.drawable.car_green, driving.getIcon().getResourceId());
		// The rotation is 360 minus the heading: the alarm vehicle's 270 gives 90, and the 90.5
		// set below gives 269.5.
		assertEquals(270f, driving.getRotate(), 0);
		assertEquals(23.10657, driving.getPosition().latitude, 0);
		assertEquals(113.32452, driving.getPosition().longitude, 0);
		assertEquals(R.drawable.car_red, alarm.getIcon().getResourceId());
		assertEquals(90f, alarm.getRotate(), 0);

		// The listener is called directly. The info window first shows the plate and a prompt, and
		// a tap on the window loads the details and the address.
		map.getOnMarkerClickListener().onMarkerClick(alarm);
		TextView title = map.getInfoWindow().getView().findViewById(R.id.layout_infowindow_textview_title);
		TextView content = map.getInfoWindow().getView().findViewById(R.id.layout_infowindow_textview_content);
		assertEquals("车牌号:粤A10003\n点击加载更多...", title.getText().toString());
		click(map.getInfoWindow().getView());
		waitFor("details and address", () -> content.getText().toString().contains("Address: "), 15000);
		assertEquals("车牌号:粤A10003", title.getText().toString());
		assertEquals("速度:0公里/小时\n方向:270度\n里程:45102.3公里\nSystem时间:2026-12-02 09:29:45\n"
				+ "行驶信息:正常\nACC状态:ACC开\n定位状态:定位\nFault or alarm 1 :紧急报警\nFault or alarm 2 :终端主电源欠压\n"
				+ "Address: lat 23.12468, lon 113.36120", content.getText().toString());

		// right goes on from the tapped marker to the other vehicle
		click(a.findViewById(R.id.activity_monitor_imageview_right));
		assertEquals("车牌号:粤A10001\n点击加载更多...", title.getText().toString());
		click(map.getInfoWindow().getView());
		waitFor("details and address", () -> content.getText().toString().contains("Address: "), 15000);
		assertTrue(content.getText().toString(), content.getText().toString()
				.endsWith("Fault or alarm :none\nAddress: lat 23.10657, lon 113.32452"));

		// a heading with a fraction, as the reply's parse keeps it, is drawn too
		List<CarLatBean> positions = ReflectionHelpers.getField(a, "vehiclePosition");
		positions.get(0).setDirection("90.5");
		// initOverlay redraws from vehiclePosition; the count staying at 2 shows the old markers
		// were replaced, not added to.
		a.initOverlay();
		assertEquals(2, map.getMarkers().size());
		assertTrue(map.getMarkers().stream().anyMatch(m -> m.getRotate() == 269.5f));

		click(a.findViewById(R.id.img_traffic_btn));
		assertTrue(map.isTrafficEnabled());
		c.pause().stop().destroy();
	}

	@Test
	public void mapSdkLeftBeforeTheDelayedStart() {
		// The screen is destroyed before its delayed start; once that time passes, socketTCP must
		// still be unset.
		ZHMonitorActivity a = Robolectric.buildActivity(ZHMonitorActivity.class).setup().pause().stop().destroy().get();
		long later = System.currentTimeMillis() + 1000;
		waitFor("the delayed start's time", () -> System.currentTimeMillis() > later, 5000);
		assertEquals(null, ReflectionHelpers.getField(a, "socketTCP"));
	}

	/** The SocketTCP's own socket, once it has made one. */
	static java.net.Socket socket(Object tcp) {
		return ReflectionHelpers.getField(tcp, "socket");
	}

	@Test
	@Config(qualifiers = "zh")
	public void mapSdkRefreshClosesTheConnectionsItReplaces() {
		ActivityController<ZHMonitorActivity> c = openMonitor(ZHMonitorActivity.class);
		ZHMonitorActivity a = c.get();
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		waitFor("markers", () -> map.getMarkers().size() == 2, 15000);
		// the 10-second refresh comes, and a refresh is tapped before its connection is answered
		android.os.Handler poll = ReflectionHelpers.getField(a, "refishHandler");
		// Dispatching message 0 directly runs one periodic refresh now, on this thread.
		poll.dispatchMessage(poll.obtainMessage(0));
		Object first = ReflectionHelpers.getField(a, "socketTCP");
		click(a.findViewById(R.id.activity_monitor_image_refresh));
		// Tapping refresh replaces socketTCP; both the replaced connection and the new one must
		// end closed.
		Object second = ReflectionHelpers.getField(a, "socketTCP");
		waitFor("both connections closed", () -> socket(first) != null && socket(first).isClosed()
				&& socket(second) != null && socket(second).isClosed(), 15000);
		// The markers stay at two after both refreshes.
		assertEquals(2, map.getMarkers().size());
		c.pause().stop().destroy();

		// a unit user with no vehicle ticked: the center refuses the refresh's login, and the next
		// refresh closes that connection
		((TSApplication) a.getApplication()).allPlate.clear();
		// The same intent builds a fresh screen with no plates ticked.
		c = Robolectric.buildActivity(ZHMonitorActivity.class, a.getIntent()).setup();
		ZHMonitorActivity b = c.get();
		// refresh is set by the delayed start, so the tap waits for it.
		waitFor("the delayed start", () -> ReflectionHelpers.getField(b, "refresh") != null, 5000);
		click(b.findViewById(R.id.activity_monitor_image_refresh));
		Object refused = ReflectionHelpers.getField(b, "socketTCP");
		// One second of wall time is allowed for the refusal to arrive; the refused connection is
		// still connected afterwards.
		long answered = System.currentTimeMillis() + 1000;
		waitFor("the refusal", () -> System.currentTimeMillis() > answered, 5000);
		assertTrue(socket(refused).isConnected());
		// The next refresh closes the connection it replaces.
		click(b.findViewById(R.id.activity_monitor_image_refresh));
		waitFor("the refused connection closed", () -> socket(refused).isClosed(), 15000);
		c.pause().stop().destroy();
	}
}
