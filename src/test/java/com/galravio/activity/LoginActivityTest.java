package com.galravio.activity;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.login;
import static com.galravio.TestEnv.openLogin;
import static com.galravio.TestEnv.server;
import static com.galravio.TestEnv.tapLogin;
import static org.robolectric.Shadows.shadowOf;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galravio.data.QueryData;
import com.galravio.vm.ca416.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void unitLoginOpensMenuAndStoresAccount() throws Exception {
		LoginActivity a = openLogin().get();
		Intent next = login(a, "fleet", "fleet123");
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		JSONObject stored = new JSONObject(new QueryData(a).select("user"));
		assertEquals("fleet", stored.getString("account"));
		assertEquals(server().tcpAddress(), stored.getString("server"));
	}

	@Test
	public void wrongPasswordSaysLoginFailed() {
		LoginActivity a = openLogin().get();
		tapLogin(a, "fleet", "wrong");
		String failed = a.getString(R.string.rd_loginfail);
		waitFor("failure message", () -> failed.equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 15000);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
