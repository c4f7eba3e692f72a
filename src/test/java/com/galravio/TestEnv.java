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
import com.galravio.rewrite.FixedPager;
import com.galravio.service.AlarmService;
import com.galravio.service.CarOnLineService;
import com.galravio.tools.ClickFilter;
import com.galravio.vm.ca416.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.TrackServer;

/** Shared test helpers: the tracking-server stand-in, waiting on the main looper, logging in through the UI. */
public final class TestEnv {
	private static TrackServer server;
	/** The services this test started; end() destroys them. */
	private static final List<ServiceController<?>> services = new ArrayList<>();

	private TestEnv() {
	}

	/** The stand-in, started once per test JVM; the version check is pointed at it too. */
	public static synchronized TrackServer server() {
		// Started once; every later call in the same JVM returns the same server.
		if (server == null) {
			try {
				server = TrackServer.start();
			} catch (Exception e) {
				// Wrapped so callers need no throws clause.
				throw new IllegalStateException(e);
			}
		}
		// Assigned on every call, not only at start, so each caller leaves the version check
		// pointed at this server.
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
			// Advances the looper clock by the real time since the last step, at least 1 ms, so
			// delayed messages come due as on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
			last = now;
		}
		// Runs whatever the final state change posted before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks as a user would, past ClickFilter's double-click guard. */
	public static void click(View view) {
		try {
			// Resets ClickFilter's static last-click time, so each click counts as a new one and
			// is not dropped as a double click.
			Field f = ClickFilter.class.getDeclaredField("lastClickTime");
			f.setAccessible(true);
			f.setLong(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		view.performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates a service as Android does; end() destroys it. */
	public static <T extends android.app.Service> T service(Class<T> c) {
		// create() runs onCreate. The controller is kept so end() can call onDestroy.
		ServiceController<T> s = Robolectric.buildService(c).create();
		services.add(s);
		return s.get();
	}

	/** Ends what the test started: its services get onDestroy, as when Android stops them. */
	public static void end() {
		for (ServiceController<?> s : services) {
			s.destroy();
		}
		services.clear();
	}

	/** Makes bindService reach the real services, as Android does. */
	public static void bindServices() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends android.app.Service> c : java.util.Arrays.asList(CarOnLineService.class, AlarmService.class)) {
			android.app.Service s = service(c);
			// From here on, a bindService for an intent of c gets this instance's binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c),
					new ComponentName(app, c), s.onBind(new Intent()));
		}
	}

	/** Creates the manifest's provider, as Android does when the app starts (Robolectric creates it lazily). */
	public static void provider() {
		// uri stays null until the provider has been created, so it is set up once.
		if (DataProvider.uri == null) {
			Robolectric.setupContentProvider(DataProvider.class, "com.galravio.vm.ca416");
		}
	}

	/** Launches the manifest's launcher activity, as the app starts. */
	public static LoginActivity launch() {
		provider();
		// setup() runs create, start, resume and visible, so the views are laid out and sized.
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
		pageTurned(a);
		((EditText) a.findViewById(R.id.fragment_setting_edittext_server)).setText(address);
		click(a.findViewById(R.id.fragment_setting_textview_save));
		pageTurned(a);
		return a;
	}

	/** Runs the frames a device draws while the login pager turns (Robolectric draws none), until it rests. */
	private static void pageTurned(Activity a) {
		FixedPager pager = (FixedPager) a.findViewById(R.id.activity_login_fixedpager);
		// Done when scrollX equals currentItem × width, for example 1 × 480 = 480. At most 100
		// frames of 16 ms, which is 1.6 s of looper time.
		for (int i = 0; i < 100 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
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
		// Stops when an activity starts or when the login screen finishes. In the second case the
		// result is null.
		waitFor("login", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null || a.isFinishing(), 15000);
		return started[0];
	}

	/** A unit login with the stand-in's account; returns the menu, opened with the login's intent. */
	public static MenuActivity unitMenu() {
		return menu(login(openLogin(), "fleet", "fleet123"));
	}

	/** Opens the menu a login started, its services bound as Android binds them. */
	public static MenuActivity menu(Intent login) {
		// Fails unless the login started the menu.
		assertEquals(MenuActivity.class.getName(), login.getComponent().getClassName());
		// Bound before the menu is built, so the menu's bindService calls reach real services.
		bindServices();
		return Robolectric.buildActivity(MenuActivity.class, login).setup().get();
	}
}
