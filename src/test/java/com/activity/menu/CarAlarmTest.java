/*
 * Drives the alarm query screen through its views under Robolectric. Each query test logs in
 * through TestEnv, opens the screen with the intent the menu started, sets a range on the picker's
 * wheels, types a plate or group, then waits on the result list or the latest toast. Other tests
 * tap the alarm service's notification and read the list it opens. One test turns the alarm switch
 * off in settings, starts the service and looks for a connection. TestEnv.end runs after every
 * test, and each wait has its own time limit.
 */
package com.activity.menu;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.unitMenu;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.galravio.TestEnv;
import com.galravio.activity.MenuActivity;
import com.galravio.application.TSApplication;
import com.galravio.datepicker.wheelview.WheelView;
import com.galravio.service.AlarmService;
import com.galravio.tools.ClickFilter;
import com.galravio.vm.ca416.R;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The alarm query screen, the alarm service's notifications and the settings page's alarm switch. */
@RunWith(RobolectricTestRunner.class)
public class CarAlarmTest {
	private static final int LIST = R.id.activity_history_listview;

	/** Logs in, waits for the fleet tree and the alarm server's Uid/Token, opens the menu's alarm page. */
	private static CarAlarmActivity openAlarms() {
		MenuActivity menu = unitMenu();
		TSApplication app = (TSApplication) menu.getApplication();
		// Both the fleet tree and the alarm server's Token must have arrived before the page is
		// opened; the wait allows 15000 ms.
		waitFor("fleet tree and alarm token", () -> app.vehicleLists.size() > 0 && app.alarmMap.get("Token") != null, 15000);
		click(menu.findViewById(R.id.imageView_arnm));
		// Under Robolectric the click only records the intent, so the activity is built from that
		// intent to receive the same extras.
		Intent i = shadowOf(menu).getNextStartedActivity();
		return Robolectric.buildActivity(CarAlarmActivity.class, i).setup().get();
	}

	/** Picks a custom range in the date popup, turning the picker's wheels as a user would. */
	private static void range(CarAlarmActivity a, int[] from, int[] to) {
		click(a.findViewById(R.id.activity_history_imageview_date));
		PopupWindow dates = shadowOf(a.getApplication()).getLatestPopupWindow();
		((Spinner) dates.getContentView().findViewById(R.id.layout_date_spinner)).setSelection(2);
		// Selecting item 2 opens a second popup with the wheels, told apart from the range popup
		// by comparing the latest popup with it.
		waitFor("picker", () -> shadowOf(a.getApplication()).getLatestPopupWindow() != dates, 5000);
		PopupWindow picker = shadowOf(a.getApplication()).getLatestPopupWindow();
		turn(picker, from);
		// One picker serves both fields: moving focus to the end field makes the next turn set the
		// end time.
		dates.getContentView().findViewById(R.id.editTextTimeEnd).requestFocus();
		turn(picker, to);
		click(dates.getContentView().findViewById(R.id.layout_date_textview_ok));
	}

	private static void turn(PopupWindow picker, int[] ymdhm) {
		int[] ids = {R.id.year, R.id.month, R.id.day, R.id.time, R.id.min};
		// Wheel items count from each wheel's first value, so the item index is the value minus
		// that minimum: year 2010 is item 10, month 12 is item 11, minute 59 is item 59.
		int[] min = {2000, 1, 1, 0, 0};
		for (int k = 0; k < ids.length; k++) {
			((WheelView) picker.getContentView().findViewById(ids[k])).setCurrentItem(ymdhm[k] - min[k]);
		}
	}

	private static void query(CarAlarmActivity a, String plateOrGroup) {
		((EditText) a.findViewById(R.id.activity_history_autotext_plate)).setText(plateOrGroup);
		click(a.findViewById(R.id.activity_history_imageview_search));
	}

	/** The list's rows, each the given fields of its map joined by '|'. */
	private static List<String> texts(Activity a, int listId, String... keys) {
		ListView list = (ListView) a.findViewById(listId);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) list.getItemAtPosition(i);
			// StringJoiner writes a missing key's null value as "null", so an absent field shows
			// in the joined row instead of failing.
			StringJoiner j = new StringJoiner("|");
			for (String k : keys) {
				j.add(row.get(k));
			}
			out.add(j.toString());
		}
		return out;
	}

	/** What a device does to an intent on its way to another activity: written to a parcel and read back. */
	private static Intent parcelled(Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// Rewinding to position 0 makes the read start at the written data. Extras that cannot
		// survive this round trip fail here as they would on a device.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Waits for the menu's alarm notification, taps it and returns the list it opens. */
	private static List<String> notifiedAlarms(MenuActivity menu) throws Exception {
		NotificationManager nm = (NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("alarm notification", () -> shadowOf(nm).size() > 0, 20000);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("您有车辆报警信息", shadowOf(n).getContentTitle());
		n.contentIntent.send();
		// Sending the PendingIntent starts the activity from the application, so the started
		// intent is read from the application's shadow, not the menu's.
		Intent tap = shadowOf(menu.getApplication()).getNextStartedActivity();
		assertEquals(CarAlarmNotifActvitiy.class.getName(), tap.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(CarAlarmNotifActvitiy.class, parcelled(tap)).setup().get();
		return texts(a, R.id.activity_car_alarm_listView1, "people", "type", "time", "warm");
	}

	/** The list view and its data agree: the data changes only on the main thread, the view told. */
	private static void agree(ListView list) {
		// ListView.getCount is the count the view last took from its adapter, so a difference
		// means the data changed without the view being told.
		assertEquals(list.getCount(), list.getAdapter().getCount());
	}

	/** Taps search as query does, but holds the main thread until the alarm reply is posted to it. */
	private static void queryHeld(CarAlarmActivity a, String plateOrGroup) throws Exception {
		((EditText) a.findViewById(R.id.activity_history_autotext_plate)).setText(plateOrGroup);
		// Waiting past ClickFilter.INTERVAL keeps the tap from being dropped as too soon after the
		// previous click; performClick then runs the listener directly.
		Thread.sleep(ClickFilter.INTERVAL + 10);
		a.findViewById(R.id.activity_history_imageview_search).performClick();
		agree((ListView) a.findViewById(LIST));
		// The private handler is read by reflection. A queued message with what 0 is taken as the
		// posted reply, and the loop fails once 15 s pass without one.
		Field f = CarAlarmActivity.class.getDeclaredField("handler");
		f.setAccessible(true);
		Handler h = (Handler) f.get(a);
		long end = System.currentTimeMillis() + 15000;
		while (!h.hasMessages(0)) {
			assertTrue("reply posted", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@After
	public void end() {
		TestEnv.end();
	}

	@Test
	public void queryListsAlarmsOfPlateAndGroup() throws Exception {
		CarAlarmActivity a = openAlarms();
		ListView list = (ListView) a.findViewById(LIST);
		// Two days are picked so that the plate's alarm and both vehicles' alarms for the group
		// fall inside the range.
		range(a, new int[] {2026, 12, 1, 0, 0}, new int[] {2026, 12, 2, 23, 59});
		query(a, "粤A10003");
		waitFor("plate's alarms", () -> list.getCount() > 0, 15000);
		String t1 = "Start : 2026-12-01 10:15:00\nEnd : 2026-12-01 10:20:00";
		assertEquals(Arrays.asList("粤A10003|" + t1 + "|报警信息: \n终端主电源欠压"), texts(a, LIST, "name", "time", "warm"));

		// A group is typed as its name followed by the car_group string.
		String group = "华南车队" + a.getString(R.string.car_group);
		queryHeld(a, group);
		// Checked again while the reply is still queued: the list must not have changed off the
		// main thread.
		agree(list);
		waitFor("group's alarms", () -> list.getCount() == 2, 15000);
		assertEquals(Arrays.asList("粤A10003|" + t1 + "|报警信息: \n终端主电源欠压",
				"粤A10002|Start : 2026-12-02 06:55:00\nEnd : 2026-12-02 07:05:00|报警信息: \n终端主电源欠压\n终端主电源掉电"), texts(a, LIST, "name", "time", "warm"));
		// The same group a second time is answered with the rd_havegot toast.
		query(a, group);
		assertEquals(a.getString(R.string.rd_havegot), ShadowToast.getTextOfLatestToast());

		click(a.findViewById(R.id.activity_history_textview_clean));
		assertEquals(0, list.getCount());
	}

	@Test
	public void queryToastsEmptyUnknownAndNoneFound() {
		CarAlarmActivity a = openAlarms();
		// An empty entry is refused with car_warn and a plate not in the fleet with no_car. A
		// known plate without alarms reaches the server and ends with its not-found toast and an
		// empty list.
		query(a, "");
		assertEquals(a.getString(R.string.car_warn), ShadowToast.getTextOfLatestToast());
		query(a, "粤Z99999");
		assertEquals(a.getString(R.string.no_car), ShadowToast.getTextOfLatestToast());
		query(a, "粤B20004");
		waitFor("not-found toast", () -> "没有搜索到报警信息".equals(ShadowToast.getTextOfLatestToast()), 15000);
		assertEquals(0, ((ListView) a.findViewById(LIST)).getCount());
	}

	@Test
	public void anEmptyReplyIsNoneFound() throws Exception {
		CarAlarmActivity a = openAlarms();
		// Port 0 lets the system pick a free port; a length of -1 sends a 200 with no body, so the
		// client gets an empty reply.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		empty.start();
		try {
			((TSApplication) a.getApplication()).objectUser.put("ChatServer", "127.0.0.1:" + empty.getAddress().getPort());
			// With ChatServer pointing at this server, this query gets the empty reply.
			query(a, "粤A10003");
			waitFor("not-found toast", () -> "没有搜索到报警信息".equals(ShadowToast.getTextOfLatestToast()), 15000);
			// Besides the toast, the loading dialog must be closed.
			assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		} finally {
			empty.stop(0);
		}
	}

	@Test
	public void alarmServiceNotifiesAndTheNotificationListsTheUsersAlarms() throws Exception {
		// The opened list holds four alarm rows, each with four fields joined by '|', and each
		// alarm on a line of its own.
		assertEquals(Arrays.asList(
				"车牌号:粤A10001|车辆类型:小型货车|报警时间:2026-12-01 08:12:00|报警:\n超速报警 .\n",
				"车牌号:粤A10003|车辆类型:客车|报警时间:2026-12-01 10:15:00|报警:\n紧急报警 .\n终端主电源欠压 .\n",
				"车牌号:粤A10002|车辆类型:重型货车|报警时间:2026-12-02 06:55:00|报警:\n终端主电源欠压 .\n终端主电源掉电 .\n",
				"车牌号:沪D50005|车辆类型:冷藏车|报警时间:2026-12-02 09:00:00|报警:\n超速预警 .\n超速报警 .\n"),
				notifiedAlarms(unitMenu()));
	}

	@Test
	public void switchOffIsStoredAndTheServiceSendsNoRequest() throws Exception {
		MenuActivity menu = unitMenu();
		click(menu.findViewById(R.id.imageView_service));
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0.0", ((TextView) set.findViewById(R.id.versonTextView)).getText().toString());
		ImageView sw = (ImageView) set.findViewById(R.id.activity_service_imageview_save);
		// The tag holds the switch state, true for on; turning it off stores "1" under carWarn in
		// the "user" preferences.
		assertEquals(true, sw.getTag());
		click(sw);
		assertEquals(false, sw.getTag());
		assertEquals("1", set.getSharedPreferences("user", Context.MODE_PRIVATE).getString("carWarn", null));

		// the service as the menu starts it: its poll thread checks the switch, then sleeps 30 s
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		AlarmService service = TestEnv.service(AlarmService.class);
		service.setApplication((TSApplication) menu.getApplication());
		service.startRun();
		// A new thread asleep with an AlarmService frame on its stack is taken as the poll thread
		// after its check; an unset socketTCP then shows no connection was made.
		waitFor("the poll thread asleep", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
				e -> !before.contains(e.getKey()) && e.getKey().getState() == Thread.State.TIMED_WAITING
						&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(AlarmService.class.getName()))), 5000);
		Field socket = AlarmService.class.getDeclaredField("socketTCP");
		socket.setAccessible(true);
		assertNull(socket.get(service));
	}

}
