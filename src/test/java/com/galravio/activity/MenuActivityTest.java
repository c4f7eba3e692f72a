/*
 * Tests the menu opened after a login. It covers the unit menu's fleet tree and alarm token loaded
 * into TSApplication, the personal menu's smaller set of icons, and a dropped TCP connection with
 * an empty HTTP error reply. It also covers the exit dialog's two choices. Menus come from
 * TestEnv.menu, which binds CarOnLineService and AlarmService. tree() turns a Node tree into
 * bracketed text for a single comparison.
 */
package com.galravio.activity;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.menu;
import static com.galravio.TestEnv.unitMenu;
import static com.galravio.TestEnv.login;
import static com.galravio.TestEnv.openLogin;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.galravio.TestEnv;
import com.galravio.application.TSApplication;
import com.galravio.bean.Node;
import com.galravio.vm.ca416.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * Destroys the services TestEnv created, so their onDestroy runs and no test inherits
	 * another's running services.
	 */
	@After
	public void end() {
		TestEnv.end();
	}

	@Test
	public void unitMenuLoadsFleetTreeAndAlarmToken() {
		MenuActivity m = unitMenu();
		TSApplication app = (TSApplication) m.getApplication();
		// The tree and the token both arrive in the background, so the test waits for two top
		// groups and a Token entry.
		waitFor("fleet tree and alarm token", () -> app.node.getChildren().size() == 2
				&& app.alarmMap.containsKey("Token"), 15000);
		// groups first, then the group's own vehicles; ids "myGroup" for groups, VehID for vehicles
		assertEquals("[华南车队[广州分队[天河组[夜班组, 粤A10003=20003], 粤A10002=20002], 深圳分队[粤B20004=20004], "
				+ "粤A10001=20001], 华东车队[沪D50005=20005]]", tree(app.node));
		// Levels count from the root: 华南车队 is 1, 广州分队 2, 天河组 3.
		Node tianhe = app.node.getChildren().get(0).getChildren().get(0).getChildren().get(0);
		assertEquals(3, tianhe.getLevel());
		assertEquals(5, app.vehicleMaps.size());
		assertEquals("20004", app.vehicleMaps.get("粤B20004"));
		assertEquals(5, app.vehicleLists.size());
		assertTrue(app.vehicleLists.contains("沪D50005"));
		String suffix = m.getString(R.string.car_group);
		// The tree has six groups (华南, 广州, 天河, 夜班, 深圳, 华东), each stored with the car_group suffix.
		assertEquals(6, app.groupCars.size());
		assertTrue(app.groupCars.contains("夜班组" + suffix));
		assertEquals("1111", app.groupMaps.get("天河组" + suffix));
		assertEquals("1001", app.alarmMap.get("Uid"));
		assertFalse(app.alarmMap.get("Token").isEmpty());
	}

	@Test
	public void personalLoginOpensPersonalMenu() {
		LoginActivity a = openLogin();
		click(a.findViewById(R.id.fragment_login_check_RadioButton));
		Intent i = login(a, "粤C30006", "car123");
		MenuActivity m = menu(i);
		// The personal menu's layout has no vehicle or alarm icons.
		assertNull(m.findViewById(R.id.imageView_vehicle));
		assertNull(m.findViewById(R.id.imageView_arnm));
		click(m.findViewById(R.id.imageView_history));
		assertEquals("com.activity.menu.HistoryActivity", shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordWithSignsGetsTheAlarmToken() {
		MenuActivity m = menu(login(openLogin(), "yard", "yard:co&1+"));
		TSApplication app = (TSApplication) m.getApplication();
		waitFor("alarm token", () -> app.alarmMap.containsKey("Token"), 15000);
		assertEquals("1003", app.alarmMap.get("Uid"));
	}

	@Test
	public void droppedConnectionAndEmptyReplyLeaveTheMenuRunning() throws Exception {
		LoginActivity a = openLogin();
		click(a.findViewById(R.id.fragment_login_check_RadioButton));
		Intent i = login(a, "粤C30006", "car123");
		TSApplication app = (TSApplication) a.getApplication();
		// Collects exceptions from any thread, so a background crash fails the final assert
		// instead of ending the run; the old handler comes back in finally.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		CountDownLatch asked = new CountDownLatch(1);
		web.createContext("/", ex -> {
			// A length of -1 sends the headers with no body.
			ex.sendResponseHeaders(500, -1); // an error with an empty body
			ex.close();
			asked.countDown();
		});
		web.start();
		try (ServerSocket drops = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Both addresses are changed before menu(i), so the menu's services connect to these
			// two local servers.
			app.objectUser.put("server", "127.0.0.1:" + drops.getLocalPort())
					.put("ChatServer", "127.0.0.1:" + web.getAddress().getPort());
			menu(i);
			drops.accept().close();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// One more second of looper time lets the failed replies be handled before the crash
			// list is checked.
			long until = System.currentTimeMillis() + 1000;
			waitFor("the replies", () -> System.currentTimeMillis() > until, 5000);
			assertEquals(List.of(), crashes);
		} finally {
			web.stop(0);
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void exitDialogSwitchesUserOrExits() {
		MenuActivity m = unitMenu();
		TSApplication app = (TSApplication) m.getApplication();
		waitFor("fleet tree", () -> app.node.getChildren().size() == 2, 15000);
		click(m.findViewById(R.id.activity_menu_imageview_exit));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(exit.findViewById(R.id.tv_exit));
		// tv1 switches user: the login screen starts and the menu finishes.
		click(exit.findViewById(R.id.tv1));
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertTrue(m.isFinishing());

		// Built with no login intent; the test waits for the application's tree to be loaded again
		// before using the dialog.
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity again = c.get();
		waitFor("fleet tree", () -> app.node.getChildren().size() == 2, 15000);
		click(again.findViewById(R.id.activity_menu_imageview_exit));
		click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_exit));
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
		c.pause().stop().destroy();
		// After destroy, the application records both service bindings as unbound.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
	}

	/** The tree as text: a group with its children in brackets, a vehicle as plate=VehID. */
	public static String tree(Node node) {
		// Each child's parent link is checked. A group with no children returns "", so it prints
		// as its name alone, like 夜班组.
		List<String> parts = new ArrayList<>();
		for (Node c : node.getChildren()) {
			assertEquals(node, c.getParent());
			parts.add(c.isGroup() ? c.getName() + tree(c) : c.getName() + "=" + c.getId());
		}
		return parts.isEmpty() ? "" : parts.toString();
	}
}
