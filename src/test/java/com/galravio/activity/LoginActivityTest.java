package com.galravio.activity;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.launch;
import static com.galravio.TestEnv.login;
import static com.galravio.TestEnv.openLogin;
import static com.galravio.TestEnv.provider;
import static com.galravio.TestEnv.server;
import static com.galravio.TestEnv.tapLogin;
import static org.robolectric.Shadows.shadowOf;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.galravio.application.TSApplication;
import com.galravio.data.DataKey;
import com.galravio.data.DataProvider;
import com.galravio.data.HandlerKey;
import com.galravio.data.QueryData;
import com.galravio.rewrite.FixedPager;
import com.galravio.socket.MakeBytes;
import com.galravio.socket.SocketTCP;
import com.galravio.vm.ca416.R;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void unitLoginOpensMenuAndStoresAccount() throws Exception {
		LoginActivity a = openLogin();
		Intent next = login(a, "fleet", "fleet123");
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		// The saved user row must hold the account and the server address that the settings page
		// stored.
		JSONObject stored = new JSONObject(new QueryData(a).select("user"));
		assertEquals("fleet", stored.getString("account"));
		assertEquals(server().tcpAddress(), stored.getString("server"));
	}

	@Test
	public void wrongPasswordSaysLoginFailed() {
		LoginActivity a = openLogin();
		tapLogin(a, "fleet", "wrong");
		String failed = a.getString(R.string.rd_loginfail);
		waitFor("failure message", () -> failed.equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 15000);
		// The dialog is checked before the long idle below, so both the message and its staying up
		// afterwards are proved.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// the failed login ends there: no timeout notice follows and closes the message
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void uncheckedRememberStoresNoPassword() throws Exception {
		LoginActivity a = openLogin();
		((EditText) a.findViewById(R.id.fragment_login_edittext_user)).setText("fleet");
		((EditText) a.findViewById(R.id.fragment_login_edittext_pwd)).setText("fleet123");
		// One click on the remember row leaves it unchecked, as the stored state=false below
		// confirms.
		click(a.findViewById(R.id.fragment_login_layout_save));
		click(a.findViewById(R.id.fragment_login_textview_login));
		// peekNextStartedActivity leaves the intent queued; it only marks the moment the login has
		// finished and stored its row.
		waitFor("login", () -> shadowOf(a).peekNextStartedActivity() != null, 15000);
		JSONObject stored = new JSONObject(new QueryData(a).select("user"));
		assertFalse(stored.getBoolean("state"));
		assertEquals("", stored.getString("pwd"));
	}

	@Test
	public void leavingDuringLoginEndsIt() throws Exception {
		provider();
		// This server accepts the connection but never writes, so the login stays waiting for a
		// reply.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			((TSApplication) RuntimeEnvironment.getApplication()).objectUser = new JSONObject().put("server",
					"127.0.0.1:" + silent.getLocalPort());
			ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
			tapLogin(c.get(), "fleet", "fleet123");
			// accept returns once the login has connected, so the screen is torn down in the
			// middle of a login.
			try (Socket s = silent.accept()) {
				c.pause().stop().destroy();
				// no timeout notice reaches the closed screen, and its connection is closed
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
				// Reading to end of stream proves the app closed its side. The five-second timeout
				// makes the read throw instead of hanging if it does not.
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				while (in.read() >= 0) {
				}
			}
		}
	}

	@Test
	public void settingsPageChecksSavesAndRecoversTheAddress() throws Exception {
		LoginActivity a = launch();
		click(a.findViewById(R.id.activity_login_imageview_setting));
		FixedPager pager = (FixedPager) a.findViewById(R.id.activity_login_fixedpager);
		// The page index changes at once, even though the scroll animation has not run.
		assertEquals(1, pager.getCurrentItem());
		EditText server = (EditText) a.findViewById(R.id.fragment_setting_edittext_server);
		TextView save = (TextView) a.findViewById(R.id.fragment_setting_textview_save);
		// empty, then not an address: Save off; an address (the default, below) turns it on
		for (String bad : new String[] { "", "256.1.1.1:2001" }) {
			server.setText(bad);
			assertFalse(bad, save.isEnabled());
		}
		// Recover puts back DataKey.server, a valid address, so Save turns on.
		click(a.findViewById(R.id.fragment_setting_layout_recover));
		assertEquals(DataKey.server, server.getText().toString());
		assertTrue(save.isEnabled());
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Caps the accept below at ten seconds, so a login that goes elsewhere fails the test
			// instead of hanging it.
			listener.setSoTimeout(10000);
			server.setText("127.0.0.1:" + listener.getLocalPort());
			click(save);
			// Saving turns the pager back to page 0, the login form.
			assertEquals(0, pager.getCurrentItem());
			tapLogin(a, "fleet", "fleet123");
			listener.accept().close(); // the login goes to the saved address
		}
	}

	@Test
	public void noServerGivesTimeoutToast() throws Exception {
		int port;
		// The socket is bound and then closed, leaving a port with no listener, so the login's
		// connect fails.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		LoginActivity a = openLogin("127.0.0.1:" + port);
		tapLogin(a, "fleet", "fleet123");
		String timeout = a.getString(R.string.Network_timeout);
		waitFor("timeout toast", () -> timeout.equals(ShadowToast.getTextOfLatestToast()), 15000);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void secondStartFillsRememberedAccountOfChosenType() {
		// The first login remembers the unit account.
		login(openLogin(), "fleet", "fleet123");
		LoginActivity second = launch();
		assertForm(second, "fleet", "fleet123", R.string.btn_login);
		// The radio button switches to the personal type, and no personal account is remembered
		// yet, so the form is empty.
		click(second.findViewById(R.id.fragment_login_check_RadioButton));
		assertForm(second, "", "", R.string.btn_login_proson);
		// the remembered unit account's server is used for the personal login too
		Intent menu = login(second, "粤C30006", "car123");
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// The last login was personal, so a fresh start opens on that type with its account
		// filled; switching back shows the unit account, kept alongside it.
		LoginActivity third = launch();
		assertForm(third, "粤C30006", "car123", R.string.btn_login_proson);
		click(third.findViewById(R.id.fragment_login_check_RadioButton));
		assertForm(third, "fleet", "fleet123", R.string.btn_login);
	}

	@Test
	public void framesCarryLengthXorAndTrailerAndGetMsgJoinsBodies() throws Exception {
		// 150 copies of 粤 take 300 bytes in GBK, two each, so the frame is over 255 bytes and the
		// high byte of its two-byte big-endian length is nonzero.
		TSApplication app = (TSApplication) RuntimeEnvironment.getApplication();
		MakeBytes mb = new MakeBytes(app);
		String account = "粤".repeat(150);
		byte[] f = mb.loginServer("1", account, "pw");
		assertArrayEquals(new byte[] { 0x28, 0x2a, (byte) (f.length >> 8), (byte) f.length, (byte) 0xaa, 0, 2 },
				Arrays.copyOf(f, 7));
		assertTrue(f.length > 300);
		// The checksum byte is the XOR of every byte before the last three.
		int xor = 0;
		for (int i = 0; i < f.length - 3; i++) {
			xor ^= f[i];
		}
		assertEquals((byte) xor, f[f.length - 3]);
		assertArrayEquals(new byte[] { 0x2a, 0x29 }, Arrays.copyOfRange(f, f.length - 2, f.length));
		byte[] body = mb.getMsg(f);
		// getMsg strips the 19 framing bytes around the GBK JSON body.
		assertEquals(f.length - 19, body.length);
		assertEquals(account, new JSONObject(new String(body, "GBK")).getString("Account"));
		// two frames of one read are joined; a cut-off third one is left out
		byte[] g = mb.loginServer("2", "b", "c");
		// all holds f, then g, then g without its last 5 bytes: 2 full frames and 1 cut short
		// before its checksum and trailer.
		byte[] all = new byte[f.length + g.length * 2 - 5];
		System.arraycopy(f, 0, all, 0, f.length);
		System.arraycopy(g, 0, all, f.length, g.length);
		System.arraycopy(g, 0, all, f.length + g.length, g.length - 5);
		assertEquals(new String(body, "GBK") + new String(mb.getMsg(g), "GBK"), new String(mb.getMsg(all), "GBK"));
	}

	@Test
	public void queryDataUpdateReplacesTheRowOfTheSameName() {
		provider();
		QueryData q = new QueryData(RuntimeEnvironment.getApplication());
		// Three distinct type/name pairs are written, and the fourth write hits the same pair as
		// the first.
		q.update("user", "fleet", "{\"n\":1}");
		q.update("customer", "粤C30006", "{\"n\":2}");
		q.update("user", "depot", "{\"n\":3}");
		q.update("user", "fleet", "{\"n\":4}");
		assertEquals("{\"n\":4}", q.select("user"));
		assertEquals("{\"n\":2}", q.select("customer"));
		// The two-argument select is an existence check on a type and name.
		assertTrue(q.select("user", "depot"));
		// Querying the provider directly shows that the second fleet write replaced the row
		// instead of adding one.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.uri,
				new String[] { "json" }, "type = ? and name = ?", new String[] { "user", "fleet" }, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void providerUpdatesQueriesAndDeletesTheRowOfAnIdUri() {
		provider();
		ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("type", "user");
		v.put("name", "fleet");
		// The same values are inserted twice, giving two rows. The id URI of the first one must
		// update, query and delete only that row, hence the counts of 1.
		Uri row = r.insert(DataProvider.uri, v);
		r.insert(DataProvider.uri, v);
		v.put("json", "{\"n\":1}");
		assertEquals(1, r.update(row, v, null, null));
		try (Cursor c = r.query(row, new String[] { "json" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("{\"n\":1}", c.getString(0));
		}
		assertEquals(1, r.delete(row, null, null));
	}

	@Test
	public void socketDeliversAMessageEndingAFullReadAndReportsAReset() throws Exception {
		MakeBytes mb = new MakeBytes((TSApplication) RuntimeEnvironment.getApplication());
		// The account is padded with one-byte 'a's by 8192 minus the length of the empty-account
		// frame, so the whole frame is exactly 8192 bytes.
		byte[] frame = mb.loginServer("1", "a".repeat(8192 - mb.loginServer("1", "", "pw").length), "pw");
		List<Integer> states = new ArrayList<>();
		List<byte[]> got = new ArrayList<>();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The callback gets a state code with each event; only RECEIVE_DONE carries a message,
			// which is kept.
			SocketTCP tcp = new SocketTCP("127.0.0.1:" + listener.getLocalPort(), (state, data) -> {
				states.add(state);
				if (state == HandlerKey.RECEIVE_DONE) {
					got.add(data);
				}
			});
			try (Socket peer = listener.accept()) {
				waitFor("connection", () -> states.contains(HandlerKey.CREATE_SUCCESS), 5000);
				peer.getOutputStream().write(frame); // one 8 KB frame, read whole
				waitFor("message", () -> got.size() == 1, 5000);
				assertArrayEquals(frame, got.get(0));
				peer.setSoLinger(true, 0); // closing now resets the connection
			}
			// The reset must come through as RECEIVE_TIMEOUT.
			waitFor("reset reported", () -> states.contains(HandlerKey.RECEIVE_TIMEOUT), 5000);
			tcp.close();
		}
	}

	/**
	 * The login button's text shows which login type is chosen: btn_login for a unit,
	 * btn_login_proson for a personal account.
	 */
	private static void assertForm(Activity a, String account, String pwd, int button) {
		assertEquals(account, ((TextView) a.findViewById(R.id.fragment_login_edittext_user)).getText().toString());
		assertEquals(pwd, ((TextView) a.findViewById(R.id.fragment_login_edittext_pwd)).getText().toString());
		assertEquals(a.getString(button), ((TextView) a.findViewById(R.id.fragment_login_textview_login)).getText().toString());
	}
}
