/*
 * Runs the navigation screens end to end under Robolectric. After a unit login with a GPS fix set
 * on the shadow location manager, the menu's monitor button opens the plate search screen. Its
 * search starts the guide screen with the phone's fix as the route start and the vehicle ID as an
 * extra. The guide screen stores a first position; the test then moves the vehicle on the test
 * server, cuts the wait short with nextCheck() and accepts the re-plan. Last, the search screen
 * gets an empty plate, an unknown plate, and a search it leaves before the reply arrives.
 */
package com.activity.menu.zh;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.unitMenu;
import static com.galravio.TestEnv.server;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BNRouteGuideManager;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.galravio.TestEnv;
import com.galravio.activity.MenuActivity;
import com.galravio.application.TSApplication;
import com.galravio.vm.ca416.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BNDemoMainActivityTest {

	@After
	public void end() {
		TestEnv.end();
	}

	@Test
	public void plateSearchOpensGuideAndOffersReplanWhenVehicleMoves() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MenuActivity menu = unitMenu();
		// the phone's position, as the device's GPS reports it
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(23.1291);
		phone.setLongitude(113.2644);
		phone.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
		TSApplication app = (TSApplication) menu.getApplication();
		// Polls for up to 15 s until the fleet map holds the plate, before the monitor button is
		// used.
		waitFor("fleet tree", () -> app.vehicleMaps.containsKey("粤A10001"), 15000);

		click(menu.findViewById(R.id.imageView_monito));
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(BNDemoMainActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<BNDemoMainActivity> mainScreen = Robolectric.buildActivity(BNDemoMainActivity.class, open).setup();
		BNDemoMainActivity main = mainScreen.get();
		TextView plate = main.findViewById(R.id.activity_history_autotext_plate1);
		plate.setText("粤A10001");
		click(main.findViewById(R.id.activity_history_imageview_search));
		Intent[] guide = new Intent[1];
		// The one-element array lets the lambda keep the intent it polls for, waiting up to 20 s.
		waitFor("guide screen", () -> (guide[0] = shadowOf(main).getNextStartedActivity()) != null, 20000);
		// A refused key check only shows this toast, and the search still goes on to the guide
		// screen.
		assertTrue(ShadowToast.showedToast("key校验失败, the stand-in has no licence service; key refused"));
		assertEquals(BNDemoGuideActivity.class.getName(), guide[0].getComponent().getClassName());
		assertEquals("20001", guide[0].getStringExtra("carID"));
		// The start node carries the phone's GPS fix set above.
		BNRoutePlanNode start = (BNRoutePlanNode) guide[0].getSerializableExtra("routePlanNode");
		assertEquals(113.2644, start.getLongitude(), 1e-9);
		assertEquals(23.1291, start.getLatitude(), 1e-9);

		ActivityController<BNDemoGuideActivity> guideScreen = Robolectric.buildActivity(BNDemoGuideActivity.class, guide[0]).setup();
		BNDemoGuideActivity g = guideScreen.get();
		// The guide screen sets the route's end to the vehicle's position on the test server.
		BNRoutePlanNode end = BNRouteGuideManager.getInstance().getEndNode();
		assertEquals(113.324520, end.getLongitude(), 1e-9);
		assertEquals(23.106570, end.getLatitude(), 1e-9);
		// the guide screen shows nothing of its first check: it only keeps the position to compare with
		waitFor("first position check", () -> ReflectionHelpers.getField(g, "previousLatLng") != null, 15000);
		server().setPosition("20001", 23.2, 113.4);
		try {
			nextCheck();
			waitFor("re-plan question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewInfo) != null, 15000);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(g.getString(R.string.re_planning),
					((TextView) d.findViewById(R.id.textViewInfo)).getText().toString());
			// Tapping tv1 accepts the re-plan, which moves the end node to the vehicle's new
			// position.
			click(d.findViewById(R.id.tv1));
			end = BNRouteGuideManager.getInstance().getEndNode();
			assertEquals(113.4, end.getLongitude(), 1e-9);
			assertEquals(23.2, end.getLatitude(), 1e-9);
		} finally {
			// Runs even when an assertion fails, so the server's position is restored and the
			// guide screen is closed.
			server().setPosition("20001", 23.106570, 113.324520);
			guideScreen.pause().stop().destroy();
		}

		plate.setText("");
		click(main.findViewById(R.id.activity_history_imageview_search));
		// An empty plate gives the please-input toast, and an unknown plate gives the no-car
		// toast.
		assertEquals(main.getString(R.string.please_input_car), ShadowToast.getTextOfLatestToast());
		plate.setText("粤Z99999");
		click(main.findViewById(R.id.activity_history_imageview_search));
		assertEquals(main.getString(R.string.no_car), ShadowToast.getTextOfLatestToast());

		// the screen left while its route is planned: the vehicle's late position plans nothing
		plate.setText("粤A10001");
		click(main.findViewById(R.id.activity_history_imageview_search));
		// The screen is destroyed right after the search, then waitFor idles for about 3 s, within
		// its 5 s limit, so a late reply would have time to arrive.
		mainScreen.pause().stop().destroy();
		long later = System.currentTimeMillis() + 3000;
		waitFor("the position's reply", () -> System.currentTimeMillis() > later, 5000);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** Cuts short the guide screen's two-minute wait between position checks, as if it had passed. */
	private static void nextCheck() {
		// Interrupts every thread whose stack holds a frame of a nested class of
		// BNDemoGuideActivity; a thread interrupted while in sleep or wait gets an
		// InterruptedException at once.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().startsWith(BNDemoGuideActivity.class.getName() + "$")) {
					t.interrupt();
				}
			}
		}
	}
}
