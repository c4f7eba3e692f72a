package com.galravio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galravio.activity.LoginActivity;
import com.galravio.activity.MenuActivity;
import com.galravio.data.DataKey;
import com.galravio.data.DataProvider;
import com.galravio.service.AlarmService;
import com.galravio.service.CarOnLineService;
import com.galravio.tools.ClickFilter;
import com.galravio.vm.ca416.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.TrackServer;

/** Shared test helpers: the tracking-server stand-in, waiting on the main looper, logging in through the UI. */
public final class TestEnv {
	private static TrackServer server;

	private TestEnv() {
	}

	/** The stand-in, started once per test JVM; the version check is pointed at it too. */
	public static synchronized TrackServer server() {
		if (server == null) {
			try {
				server = TrackServer.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		DataKey.versionServer = server.httpAddress();
		return server;
	}

	/** Runs the main looper, its clock following real time, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs, last = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
			last = now;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks as a user would, past ClickFilter's double-click guard. */
	public static void click(View view) {
		try {
			Field f = ClickFilter.class.getDeclaredField("lastClickTime");
			f.setAccessible(true);
			f.setLong(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes bindService reach the real services, as Android does. */
	public static void bindServices() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends android.app.Service> c : java.util.Arrays.asList(CarOnLineService.class, AlarmService.class)) {
			android.app.Service s = Robolectric.buildService(c).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c),
					new ComponentName(app, c), s.onBind(new Intent()));
		}
	}

	/** Creates the manifest's provider, as Android does when the app starts (Robolectric creates it lazily). */
	public static void provider() {
		if (DataProvider.uri == null) {
			Robolectric.setupContentProvider(DataProvider.class, "com.galravio.vm.ca416");
		}
	}

	/** Launches the manifest's launcher activity, as the app starts. */
	public static LoginActivity launch() {
		provider();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Points the login page at the stand-in through the settings page, as a user would. */
	public static LoginActivity openLogin() {
		return openLogin(server().tcpAddress());
	}

	/** Points the login page at the given address through the settings page. */
	public static LoginActivity openLogin(String address) {
		LoginActivity a = launch();
		click(a.findViewById(R.id.activity_login_imageview_setting));
		((EditText) a.findViewById(R.id.fragment_setting_edittext_server)).setText(address);
		click(a.findViewById(R.id.fragment_setting_textview_save));
		return a;
	}

	/** Fills the login page and taps Login. */
	public static void tapLogin(Activity a, String account, String pwd) {
		((EditText) a.findViewById(R.id.fragment_login_edittext_user)).setText(account);
		((EditText) a.findViewById(R.id.fragment_login_edittext_pwd)).setText(pwd);
		click(a.findViewById(R.id.fragment_login_textview_login));
	}

	/** Logs in; returns the intent of the activity the login starts. */
	public static Intent login(Activity a, String account, String pwd) {
		tapLogin(a, account, pwd);
		final Intent[] started = new Intent[1];
		waitFor("login", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null || a.isFinishing(), 15000);
		return started[0];
	}

	/** A unit login with the stand-in's account; returns the menu, opened with the login's intent. */
	public static MenuActivity unitMenu() {
		return unitMenu(server());
	}

	/** A unit login at the given stand-in; returns the menu. */
	public static MenuActivity unitMenu(TrackServer at) {
		return menu(login(openLogin(at.tcpAddress()), "fleet", "fleet123"));
	}

	/** Opens the menu a login started, its services bound as Android binds them. */
	public static MenuActivity menu(Intent login) {
		assertEquals(MenuActivity.class.getName(), login.getComponent().getClassName());
		bindServices();
		return Robolectric.buildActivity(MenuActivity.class, login).setup().get();
	}
}
