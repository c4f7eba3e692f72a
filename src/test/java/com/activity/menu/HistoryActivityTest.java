/*
 * Tests the history screen the way a user reaches it: from the menu, typing a plate, opening the
 * range popup and turning the picker's wheels with real touch events. Each search then waits for
 * the loading dialog to close. Popup windows are found among all window views by an id they hold.
 * openWithCustomRange leaves the range popup in the static range field for its caller. Other tests
 * tap the result row and step both playback screens, web map and map SDK, against TRACK, and check
 * the range rules and the search timers.
 */
package com.activity.menu;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.unitMenu;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.activity.menu.zh.ZHPathActivity;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.galravio.TestEnv;
import com.galravio.application.TSApplication;
import com.galravio.datepicker.wheelview.WheelView;
import com.galravio.vm.ca416.R;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	/**
	 * Must be in the fleet the server sends; openWithCustomRange waits for it in vehicleMaps
	 * before typing it.
	 */
	static final String PLATE = "粤A10001";
	/** The stand-in's track of 粤A10001 on 2026-12-01: time, latitude, longitude, speed, mileage, heading. */
	static final String[][] TRACK = {
			{ "2026-12-01 08:00:00", "23.1291", "113.2644", "0", "12000", "0" },
			{ "2026-12-01 08:05:00", "23.1283", "113.2751", "42", "12003.1", "90" },
			{ "2026-12-01 08:10:00", "23.1219", "113.2908", "55", "12007.4", "110" },
			{ "2026-12-01 08:15:00", "23.1124", "113.3056", "60", "12011.9", "125" },
			{ "2026-12-01 08:20:00", "23.10657", "113.32452", "35", "12015.6", "90" } };

	/** The range popup (layout_date) of the last openWithCustomRange. */
	static View range;

	/** The shown window (popups included) holding a view with that id, or null. */
	static View window(int id) {
		// Idling first lets posted work show its popup before the window views are searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			// Only shown roots count, so a popup still listed after being hidden is skipped.
			if (root.isShown() && root.findViewById(id) != null) {
				return root;
			}
		}
		return null;
	}

	/** Drags a wheel by one row, as a finger would: up (1) shows the next value, down (-1) the previous. */
	static void drag(WheelView w, int dir) {
		int h = w.getChildAt(0).getHeight();
		assertTrue("wheel laid out", h > 0);
		// The finger goes down at 2.5 row heights, the middle of the third row, and ends one row
		// higher for dir 1 or one lower for -1. With rows 40 high, it moves from 100 to 60 or to
		// 140. The events are a second apart.
		float y = 2.5f * h, to = y - dir * h;
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, to, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, to, 0));
	}

	static int shown(WheelView w) {
		// Child 2 is taken as the middle row, the one drag's touch starts on; its label must parse
		// as a whole number.
		return Integer.parseInt(((TextView) w.getChildAt(2)).getText().toString());
	}

	/** Drags a wheel row by row until its middle row shows the value. */
	public static void turn(View picker, int id, int value) {
		WheelView w = (WheelView) picker.findViewById(id);
		// The direction is chosen again before each drag. A limit of 200 drags keeps a stuck wheel
		// from looping forever, and the assertion then reports it.
		for (int i = 0; i < 200 && shown(w) != value; i++) {
			drag(w, shown(w) < value ? 1 : -1);
		}
		assertEquals(value, shown(w));
	}

	/** Turns the picker's wheels to yyyy-MM-dd HH:mm. */
	public static void pick(View picker, int y, int mo, int d, int h, int mi) {
		turn(picker, R.id.year, y);
		turn(picker, R.id.month, mo);
		turn(picker, R.id.day, d);
		turn(picker, R.id.time, h);
		turn(picker, R.id.min, mi);
		// Idling lets the wheel changes reach the range popup's fields before they are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From the menu: opens history, types the plate, picks 2026-12-01 00:00 .. 2026-12-02 23:59 on the wheels. */
	static HistoryActivity openWithCustomRange() {
		Intent i = clickAndNext(unitMenu(), R.id.imageView_history);
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, i).setup().get();
		TSApplication app = (TSApplication) a.getApplication();
		waitFor("fleet", () -> app.vehicleMaps.containsKey(PLATE), 15000);
		((TextView) a.findViewById(R.id.activity_history_autotext_plate)).setText(PLATE);
		click(a.findViewById(R.id.activity_history_imageview_date));
		range = window(R.id.layout_date_spinner);
		((Spinner) range.findViewById(R.id.layout_date_spinner)).setSelection(2);
		// Item 2 of the spinner opens the picker as a second window, found by its year wheel.
		View picker = window(R.id.year);
		pick(picker, 2026, 12, 1, 0, 0);
		range.findViewById(R.id.editTextTimeEnd).requestFocus();
		pick(picker, 2026, 12, 2, 23, 59);
		// The fields show a tab between date and time.
		assertEquals("2026-12-01\t00:00", text(range, R.id.editTextTimeStart));
		assertEquals("2026-12-02\t23:59", text(range, R.id.editTextTimeEnd));
		return a;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static Intent clickAndNext(Activity a, int id) {
		click(a.findViewById(id));
		return shadowOf(a).getNextStartedActivity();
	}

	static ListView list(HistoryActivity a) {
		return (ListView) a.findViewById(R.id.activity_history_listview);
	}

	/** Searches and waits for the reply (the loading dialog closes). */
	static void search(HistoryActivity a) {
		click(a.findViewById(R.id.activity_history_imageview_search));
		Dialog loading = ShadowDialog.getLatestDialog(); // its own, not one an earlier test's screen shows later
		waitFor("reply", () -> !loading.isShowing(), 15000);
	}

	static Intent tapRow(HistoryActivity a) {
		// Idling lays out the list so its first row exists as a child to click.
		shadowOf(Looper.getMainLooper()).idle();
		click(list(a).getChildAt(0));
		return shadowOf(a).getNextStartedActivity();
	}

	/** The searches' 30 s timers, asleep. */
	static List<Thread> timers() {
		List<Thread> out = new ArrayList<>();
		Thread.getAllStackTraces().forEach((t, s) -> {
			// A search timer is any sleeping thread with a frame from a class nested in
			// HistoryActivity, found by the '$' in its class name. This can also catch timers of
			// earlier screens, which callers subtract.
			if (t.getState() == Thread.State.TIMED_WAITING
					&& Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(HistoryActivity.class.getName() + "$"))) {
				out.add(t);
			}
		});
		return out;
	}

	/** Ends a timer's 30 s at once (its sleep cut short) and runs what it posts. */
	static void timeUp(Thread timer) {
		// Interrupting cuts the sleep short; the wait lasts until the thread has ended.
		timer.interrupt();
		waitFor("timer", () -> !timer.isAlive(), 5000);
	}

	@After
	public void end() {
		TestEnv.end();
	}

	@Test
	public void queryAddsRowWithTrackOnceAndClearEmpties() throws Exception {
		HistoryActivity a = openWithCustomRange();
		click(range.findViewById(R.id.layout_date_textview_ok));
		search(a);
		TSApplication app = (TSApplication) a.getApplication();
		assertEquals(1, app.historyList.size());
		// The picked minutes gain seconds: :00 on the start and :59 on the end.
		assertEquals("2026-12-01 00:00:00", app.historyList.get(0).get("starDate"));
		assertEquals("2026-12-02 23:59:59", app.historyList.get(0).get("endDate"));
		// The track is stored under the plate, start and end joined with no separator.
		JSONArray track = app.mapPath.get(PLATE + "2026-12-01 00:00:002026-12-02 23:59:59");
		assertEquals(TRACK.length, track.length());
		for (int i = 0; i < TRACK.length; i++) {
			JSONObject p = track.getJSONObject(i);
			assertEquals(TRACK[i][0], p.getString("Time"));
			assertEquals(Double.parseDouble(TRACK[i][1]), p.getDouble("Latitude"), 1e-9);
			assertEquals(Double.parseDouble(TRACK[i][2]), p.getDouble("Longitude"), 1e-9);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list(a).getAdapter().getCount());

		// The same plate and range a second time is refused with rd_havegot and adds no row.
		click(a.findViewById(R.id.activity_history_imageview_search));
		assertEquals(a.getString(R.string.rd_havegot), ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.historyList.size());

		TextView plate = (TextView) a.findViewById(R.id.activity_history_autotext_plate);
		plate.setText("");
		click(a.findViewById(R.id.activity_history_imageview_search));
		assertEquals(a.getString(R.string.please_input_car), ShadowToast.getTextOfLatestToast());
		plate.setText("粤Z99999");
		click(a.findViewById(R.id.activity_history_imageview_search));
		assertEquals(a.getString(R.string.no_car), ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.historyList.size());

		click(a.findViewById(R.id.activity_history_textview_clean));
		assertEquals(0, list(a).getAdapter().getCount());
	}

	@Test
	public void anEarlierSearchsTimeoutLeavesTheNextSearchWaiting() throws Exception {
		HistoryActivity a = openWithCustomRange();
		click(range.findViewById(R.id.layout_date_textview_ok));
		// Timers already running are noted so each search's own timer can be picked out by
		// difference.
		List<Thread> old = timers();
		search(a);
		List<Thread> first = timers();
		first.removeAll(old);
		click(a.findViewById(R.id.activity_history_textview_clean));
		// A listening socket that never answers keeps the second search waiting, so only its timer
		// can end it.
		try (ServerSocket silent = new ServerSocket(0)) {
			((TSApplication) a.getApplication()).objectUser.put("server", "127.0.0.1:" + silent.getLocalPort());
			click(a.findViewById(R.id.activity_history_imageview_search));
			Dialog loading = ShadowDialog.getLatestDialog();
			List<Thread> second = timers();
			second.removeAll(old);
			second.removeAll(first);
			assertEquals(1, first.size());
			assertEquals(1, second.size());
			// The first search's timer runs out while the second search is waiting. It must
			// neither close the second search's loading dialog nor show a toast.
			timeUp(first.get(0));
			assertTrue(loading.isShowing());
			assertEquals(null, ShadowToast.getTextOfLatestToast());
			timeUp(second.get(0));
			assertFalse(loading.isShowing());
			assertEquals(a.getString(R.string.Network_timeout), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Queries the picked range as a new user would and taps the row; returns the playback intent. */
	static Intent queryAndTapRow() {
		HistoryActivity a = openWithCustomRange();
		click(range.findViewById(R.id.layout_date_textview_ok));
		search(a);
		return tapRow(a);
	}

	static void step(Runnable frame, BooleanSupplier playing) {
		// Each step moves the main looper 100 ms and samples a frame, for at most 100 steps or 10
		// s of looper time. Playback must have stopped by then.
		for (int n = 0; n < 100 && playing.getAsBoolean(); n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			frame.run();
		}
		assertFalse("play stops at the end", playing.getAsBoolean());
	}

	static String state(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.activity_path_textview_time) + " "
				+ text(a.getWindow().getDecorView(), R.id.activity_path_textview_speed) + " "
				+ text(a.getWindow().getDecorView(), R.id.activity_path_textview_mile);
	}

	static String state(String[] p) {
		// The text the playback labels show for a track point: speed 42 and mileage 12003.1 give
		// "<time> 42KM/H 12003.1KM".
		return p[0] + " " + p[3] + "KM/H " + p[4] + "KM";
	}

	@Test
	public void playbackDrawsTrackPointsInOrderUntilEnd() throws Exception {
		Intent i = queryAndTapRow();
		assertEquals(PathActivity.class.getName(), i.getComponent().getClassName());
		PathActivity p = Robolectric.buildActivity(PathActivity.class, i).setup().get();
		WebView web = (WebView) p.findViewById(R.id.webviewHistory);
		waitFor("page", () -> shadowOf(web).getLastLoadedUrl() != null, 5000);
		assertEquals("file:///android_asset/GoogleMapHistory.html", shadowOf(web).getLastLoadedUrl());
		((PathActivity.InterfasMapHistory) shadowOf(web).getJavascriptInterface("CarWebMap")).downOk();
		// The page's JavaScript does not run here, so its load callback is called by hand above.
		// After idling, the activity has loaded historyInit at the first point.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:historyInit(" + TRACK[0][1] + "," + TRACK[0][2] + ")", shadowOf(web).getLastLoadedUrl());

		View play = p.findViewById(R.id.activity_path_imageview_play);
		click(play);
		List<String> drawn = new ArrayList<>();
		step(() -> {
			String url = shadowOf(web).getLastLoadedUrl() + " " + state(p);
			// Several steps can sample the same frame, so each distinct url and state is kept
			// once, and the initial historyInit is left out.
			if (!url.startsWith("javascript:historyInit") && !drawn.contains(url)) {
				drawn.add(url);
			}
		}, () -> (Boolean) play.getTag());
		// The first tick advances before drawing: the start point is historyInit's.
		List<String> want = new ArrayList<>();
		for (int k = 1; k < TRACK.length; k++) {
			// The heading is written as a double, so 90 appears as 90.0.
			want.add("javascript:drawPath(" + TRACK[k][1] + "," + TRACK[k][2] + "," + TRACK[k][5] + ".0) " + state(TRACK[k]));
		}
		assertEquals(want, drawn);
		// The state panel is hidden once playback ends.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.activity_path_layout_state).getVisibility());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chinesePlaybackDrawsPolylineAndMarker() throws Exception {
		Intent i = queryAndTapRow();
		assertEquals(ZHPathActivity.class.getName(), i.getComponent().getClassName());
		ZHPathActivity z = Robolectric.buildActivity(ZHPathActivity.class, i).setup().get();
		BaiduMap map = ((MapView) z.findViewById(R.id.bmapView)).getMap();
		waitFor("whole track", () -> map.getPolylines().size() == 1, 5000);
		assertEquals(TRACK.length, map.getPolylines().get(0).getPoints().size());
		assertEquals(2, map.getMarkers().size());

		View play = z.findViewById(R.id.activity_path_imageview_play);
		click(play);
		List<String> frames = new ArrayList<>(), shown = new ArrayList<>();
		step(() -> {
			String f = state(z);
			// A frame is kept only once the state text has a time: text starting with a space is
			// skipped, and so are repeats.
			if (map.getPolylines().size() == 1 && !shown.contains(f) && !f.startsWith(" ")) {
				shown.add(f);
				List<LatLng> line = map.getPolylines().get(0).getPoints();
				List<Marker> car = map.getMarkers();
				LatLng end = line.get(line.size() - 1);
				assertEquals(1, car.size());
				// The car marker must sit on the very LatLng object that ends the drawn line, not
				// just an equal one.
				assertSame(end, car.get(0).getPosition());
				frames.add(f + " " + line.size() + " " + end.latitude + "," + end.longitude);
			}
		}, () -> (Boolean) play.getTag());
		List<String> want = new ArrayList<>();
		for (int k = 0; k < TRACK.length; k++) {
			// A line needs two points: the first frame draws the first segment.
			int last = Math.max(k, 1);
			// For k = 0 and k = 1 the line has 2 points ending at TRACK[1]; for k = 3 it has 4
			// points ending at TRACK[3].
			want.add(state(TRACK[k]) + " " + (last + 1) + " " + TRACK[last][1] + "," + TRACK[last][2]);
		}
		assertEquals(want, frames);
	}

	@Test
	public void chinesePlaybackLeftWithinTheFirstSecond() {
		// The activity is destroyed at once. After the delayed setup's time has passed, the
		// missing play button shows that the setup did not fill the destroyed screen.
		ZHPathActivity z = Robolectric.buildActivity(ZHPathActivity.class).setup().pause().stop().destroy().get();
		long later = System.currentTimeMillis() + 1500;
		waitFor("the delayed setup's time", () -> System.currentTimeMillis() > later, 5000);
		assertEquals(null, z.findViewById(R.id.activity_path_imageview_play));
	}

	@Test
	public void rangeOverThreeDaysOrNegativeShowsCheckText() {
		HistoryActivity a = openWithCustomRange();
		TextView ok = (TextView) range.findViewById(R.id.layout_date_textview_ok);
		View picker = window(R.id.year);
		assertEquals(a.getString(R.string.btn_ok), ok.getText().toString());
		pick(picker, 2026, 12, 4, 0, 0); // 12-01 00:00:00 .. 12-04 00:00:59: just over three days
		assertEquals(a.getString(R.string.check_date), ok.getText().toString());
		// With an invalid range, tapping ok leaves the popup open.
		click(ok);
		assertTrue(range.isShown());
		// Day 1 00:00:00 to day 3 23:59:59 is just under three days, so ok returns.
		pick(picker, 2026, 12, 3, 23, 59);
		assertEquals(a.getString(R.string.btn_ok), ok.getText().toString());
		// An end before the start is refused too.
		pick(picker, 2026, 11, 30, 23, 59);
		assertEquals(a.getString(R.string.check_date), ok.getText().toString());
		// An end one minute after the start is accepted.
		pick(picker, 2026, 12, 1, 0, 1);
		assertEquals(a.getString(R.string.btn_ok), ok.getText().toString());
		click(ok);
		assertFalse(range.isShown());
		// Closing the range popup closes the picker window with it.
		assertEquals(null, window(R.id.year));
	}
}
