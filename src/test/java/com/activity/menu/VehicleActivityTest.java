/*
 * Exercises the vehicle list screen and the parser for the vehicle tree under Robolectric. Most
 * tests log in through TestEnv, wait until the application's tree has two top groups and open the
 * list from the menu's vehicle button. rows() reads the labels of the visible rows after idling
 * the main looper, and row() finds a row by its label so that tests can expand groups, tick
 * checkboxes or open the more menu. The parser tests clear the application's fleet fields with
 * emptyFleet(), feed setVehicleGroup a reply built by group(), and check the resulting Node tree,
 * maps and lists. All of this state lives on the shared application object.
 */
package com.activity.menu;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.menu.zh.BNDemoMainActivity;
import com.galravio.activity.MenuActivity;
import com.galravio.TestEnv;
import com.galravio.activity.MenuActivityTest;
import com.galravio.application.TSApplication;
import com.galravio.bean.Node;
import com.galravio.socket.ParseVehicle;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VehicleActivityTest {

	@After
	public void end() {
		TestEnv.end();
	}

	@Test
	public void tickingTwoVehiclesAndTrackOpensTheMonitorWithThem() {
		VehicleActivity v = openFromMenu();
		TextView track = (TextView) v.findViewById(R.id.activity_vehicle_textview_track);
		// The Track label counts ticked vehicles and starts at zero.
		assertEquals("Track[0]", track.getText().toString());
		assertEquals("[华南车队, 华东车队]", rows(v).toString());
		// Clicking a group's label expands it in place, listing its subgroups and then its
		// vehicles under it.
		click(row(v, "华南车队"));
		click(row(v, "华东车队"));
		assertEquals("[华南车队, 广州分队, 深圳分队, 粤A10001, 华东车队, 沪D50005]", rows(v).toString());
		click(row(v, "粤A10001").findViewById(R.id.item_vehicle_list_checkbox));
		click(row(v, "沪D50005").findViewById(R.id.item_vehicle_list_checkbox));
		assertEquals("Track[2]", track.getText().toString());
		click(track);
		Intent monitor = shadowOf(v).getNextStartedActivity();
		assertEquals(MonitorActivity.class.getName(), monitor.getComponent().getClassName());
		// Tapping Track opens the monitor and leaves the ticked plates in allPlate, each plate
		// mapped to its vehicle ID.
		assertEquals(Map.of("粤A10001", "20001", "沪D50005", "20005"), app().allPlate);
	}

	@Test
	public void searchNarrowsRowsToMatchingPlates() {
		VehicleActivity v = openFromMenu();
		EditText search = (EditText) v.findViewById(R.id.activity_vehicle_autotext_plate);
		search.setText("粤A");
		// Typing starts a match behind a progress dialog; the test polls until no progress dialog
		// is showing.
		waitFor("the match to settle", () -> !matching(), 5000);
		// Each matching plate is shown with every group on its path, expanded.
		assertEquals("[华南车队, 广州分队, 天河组, 粤A10003, 粤A10002, 粤A10001]", rows(v).toString());
		search.setText("B2000");
		waitFor("the match to settle", () -> !matching(), 5000);
		// A piece from inside a plate also matches, leaving only the one vehicle and its two
		// groups.
		assertEquals("[华南车队, 深圳分队, 粤B20004]", rows(v).toString());
		// The delete icon clears the search and restores the collapsed top groups.
		click(v.findViewById(R.id.activity_vehicle_imageview_delete));
		assertEquals("[华南车队, 华东车队]", rows(v).toString());
	}

	@Test
	public void moreButtonOpensHistoryAlarmOrNavigationForThePlate() {
		VehicleActivity v = openFromMenu();
		click(row(v, "华东车队"));
		// Items 0, 1 and 2 of the more menu open these three screens, in this order.
		Class<?>[] targets = { HistoryActivity.class, CarAlarmActivity.class, BNDemoMainActivity.class };
		for (int i = 0; i < targets.length; i++) {
			// Each round reopens the row's more menu and picks item i; every target screen
			// receives the plate as its plate extra.
			click(row(v, "沪D50005").findViewById(R.id.iv_more));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent next = shadowOf(v).getNextStartedActivity();
			assertEquals(targets[i].getName(), next.getComponent().getClassName());
			assertEquals("沪D50005", next.getStringExtra("plate"));
		}
	}

	@Test
	public void carOnLineServiceFillsOnlineVehiclesShownInRows() {
		VehicleActivity v = openFromMenu();
		waitFor("online vehicles", () -> app().onLineCar.containsKey("20001"), 15000);
		// For each online vehicle the map holds its ID mapped to itself, plus the ID with "slpeck"
		// appended mapped to a number string; 20004 is absent.
		assertEquals(Map.of("20001", "20001", "20001slpeck", "52", "20002", "20002", "20002slpeck", "0",
				"20003", "20003", "20003slpeck", "0", "20005", "20005", "20005slpeck", "76"), app().onLineCar);
		click(row(v, "华南车队"));
		click(row(v, "深圳分队"));
		// A vehicle present in the online map gets the green icon, while 粤B20004's row gets the
		// gray one.
		assertEquals(R.drawable.car_green, icon(row(v, "粤A10001")));
		assertEquals(R.drawable.ic_gray_car, icon(row(v, "粤B20004")));
	}

	@Test
	public void rowsComeBackOnANewListViewAndAfterRecreation() {
		TestEnv.unitMenu();
		// Here the activity is built without the menu's intent, once the tree has both of its top
		// groups.
		waitFor("fleet tree", () -> app().node.getChildren().size() == 2, 15000);
		ActivityController<VehicleActivity> c = Robolectric.buildActivity(VehicleActivity.class).setup();
		FragmentManager fm = rowsShown(c.get()).getSupportFragmentManager();
		Fragment list = fm.findFragmentById(R.id.vehicleActivity_Fragment);
		// Detaching the list fragment and attaching it again, each step executed at once, rebuilds
		// its view with a new ListView that must show the same rows.
		fm.beginTransaction().detach(list).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(list).commit();
		fm.executePendingTransactions();
		assertEquals("[华南车队, 华东车队]", rows(rowsShown(c.get())).toString());
		// recreate() swaps in a new activity instance, so c.get() is called again to read the
		// rows.
		c.recreate();
		assertEquals("[华南车队, 华东车队]", rows(rowsShown(c.get())).toString());
		c.destroy();
	}

	@Test
	public void parseVehicleNestsGroupsFiveDeep() throws Exception {
		TSApplication app = emptyFleet();
		// Builds the chain L1 > L2 > L3 > L4 > L5 with 1, 1, 1, 0 and 0 vehicles, and a second top
		// group M1 with 2.
		JSONObject g3 = group("L3", "3", 1, group("L4", "4", 0, group("L5", "5", 0, null)));
		JSONObject g1 = group("L1", "1", 1, group("L2", "2", 1, g3));
		new ParseVehicle(app).setVehicleGroup(new JSONObject().put("Result", "1")
				.put("vehGroupList", new JSONArray().put(g1).put(group("M1", "9", 2, null))).toString(), app.node);
		// In the tree string each group lists its subgroups in brackets first, then its vehicles
		// as name=ID.
		assertEquals("[L1[L2[L3[L4[L5], L3-0=L3-0], L2-0=L2-0], L1-0=L1-0], M1[M1-0=M1-0, M1-1=M1-1]]",
				MenuActivityTest.tree(app.node));
		Node l5 = app.node.getChildren().get(0);
		// Four steps down the first child lead from L1 to L5, which sits at level 5, so a top
		// group is at level 1.
		for (int level = 2; level <= 5; level++) {
			l5 = l5.getChildren().get(0);
		}
		assertEquals(5, l5.getLevel());
		// groupMaps keys are the group name followed by the car_group string, mapped to the group
		// ID.
		assertEquals("4", app.groupMaps.get("L4" + app.getString(R.string.car_group)));
		// Six is the number of groups, L1 to L5 plus M1; five is the number of vehicles, 1 + 1 + 1
		// + 2.
		assertEquals(6, app.groupCars.size());
		assertEquals(5, app.vehicleLists.size());
		assertEquals("M1-1", app.vehicleMaps.get("M1-1"));
	}

	@Test
	public void parseVehicleKeepsVehiclesOfDeepGroupsAndThoseAfterOneWithoutVideo() throws Exception {
		TSApplication app = emptyFleet();
		// Here vehicles sit only at levels 4 and 5 of the chain.
		JSONObject g = group("L1", "1", 0, group("L2", "2", 0, group("L3", "3", 0, group("L4", "4", 1, group("L5", "5", 1, null)))));
		JSONObject m = group("M1", "9", 3, null);
		// Removing Vedios from M1's second vehicle still leaves that vehicle and the one after it
		// in the tree.
		m.getJSONArray("vehList").getJSONObject(1).remove("Vedios");
		new ParseVehicle(app).setVehicleGroup(new JSONObject().put("Result", "1")
				.put("vehGroupList", new JSONArray().put(g).put(m)).toString(), app.node);
		assertEquals("[L1[L2[L3[L4[L5[L5-0=L5-0], L4-0=L4-0]]]], M1[M1-0=M1-0, M1-1=M1-1, M1-2=M1-2]]",
				MenuActivityTest.tree(app.node));
		// Five is 1 in L4, 1 in L5 and 3 in M1.
		assertEquals(5, app.vehicleLists.size());
	}

	@Test
	public void thirtyTickedVehiclesTurnTrackRedAndDisabled() throws Exception {
		TSApplication app = emptyFleet();
		new ParseVehicle(app).setVehicleGroup(new JSONObject().put("Result", "1")
				.put("vehGroupList", new JSONArray().put(group("G", "7", 30, null))).toString(), app.node);
		VehicleActivity v = rowsShown(Robolectric.buildActivity(VehicleActivity.class).setup().get());
		TextView track = (TextView) v.findViewById(R.id.activity_vehicle_textview_track);
		int red = v.getResources().getColor(R.color.red);
		// Ticking the group's checkbox ticks all 30 of its vehicles; at 30 the label turns red and
		// disabled, and a toast warns.
		click(row(v, "G").findViewById(R.id.item_vehicle_list_checkbox));
		assertEquals("Track[30]", track.getText().toString());
		assertEquals(red, track.getCurrentTextColor());
		assertFalse(track.isEnabled());
		assertEquals(v.getString(R.string.more_than_car), ShadowToast.getTextOfLatestToast());
		// Expanding G and unticking one vehicle brings the count to 29, which enables the label
		// again and takes away its red.
		click(row(v, "G"));
		click(row(v, "G-0").findViewById(R.id.item_vehicle_list_checkbox));
		assertEquals("Track[29]", track.getText().toString());
		assertTrue(track.isEnabled());
		assertNotEquals(red, track.getCurrentTextColor());
	}

	/** Logs in, waits for the fleet tree and taps the menu's vehicle list. */
	private static VehicleActivity openFromMenu() {
		MenuActivity m = TestEnv.unitMenu();
		waitFor("fleet tree", () -> app().node.getChildren().size() == 2, 15000);
		click(m.findViewById(R.id.imageView_vehicle));
		Intent list = shadowOf(m).getNextStartedActivity();
		assertEquals(VehicleActivity.class.getName(), list.getComponent().getClassName());
		// Starts the list from the menu's own intent and returns once its rows have appeared.
		return rowsShown(Robolectric.buildActivity(VehicleActivity.class, list).setup().get());
	}

	private static VehicleActivity rowsShown(VehicleActivity v) {
		ListView list = (ListView) v.findViewById(R.id.fragment_list_listview);
		// Rows are filled after setup, so this polls for up to 5 s until the ListView has a child.
		waitFor("rows", () -> list.getChildCount() > 0, 5000);
		return v;
	}

	private static TSApplication app() {
		return (TSApplication) RuntimeEnvironment.getApplication();
	}

	/** The application's fleet fields as the menu leaves them before the tree arrives. */
	private static TSApplication emptyFleet() {
		TSApplication app = app();
		// The root node has an empty name and ID "0"; each container is new, so the parser's
		// output is the only thing the test sees.
		app.node = new Node("", "0");
		app.vehicleMaps = new HashMap<>();
		app.vehicleVedios = new HashMap<>();
		app.vehicleLists = new ArrayList<>();
		app.groupCars = new ArrayList<>();
		app.groupMaps = new HashMap<>();
		app.allPlate = new HashMap<>();
		return app;
	}

	/** A group of the tree reply with n vehicles (plate = VehID = name-i) and at most one child group. */
	private static JSONObject group(String name, String id, int n, JSONObject child) throws Exception {
		JSONArray vehicles = new JSONArray();
		for (int i = 0; i < n; i++) {
			// Each vehicle gets name-i as both ID and plate, with Vedios "0"; for example,
			// group("M1", "9", 2, null) yields M1-0 and M1-1.
			vehicles.put(new JSONObject().put("VehID", name + "-" + i).put("PlateNo", name + "-" + i).put("Vedios", "0"));
		}
		JSONObject g = new JSONObject().put("VehGroupName", name).put("VehGroupID", id).put("vehList", vehicles);
		// children is always present, as an empty array when there is no child group.
		return g.put("children", child == null ? new JSONArray() : new JSONArray().put(child));
	}

	/** The search's waiting box is up (the menu's loading box has closed by then). */
	private static boolean matching() {
		// Any progress dialog still showing counts as a match in progress.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	private static List<String> rows(Activity v) {
		ListView list = (ListView) v.findViewById(R.id.fragment_list_listview);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		// Only the child views that have been laid out are read, not every item in the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.vehicle_item_text)).getText().toString());
		}
		return names;
	}

	private static View row(Activity v, String name) {
		int i = rows(v).indexOf(name);
		assertTrue("no row " + name + " in " + rows(v), i >= 0);
		// The index from rows() is a child index of this same ListView, so it picks that row's
		// view.
		return ((ListView) v.findViewById(R.id.fragment_list_listview)).getChildAt(i);
	}

	private static int icon(View row) {
		// Returns the resource id the shadow recorded for the drawable, which can be compared with
		// R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.vehicle_item_img)).getDrawable()).getCreatedFromResId();
	}
}
