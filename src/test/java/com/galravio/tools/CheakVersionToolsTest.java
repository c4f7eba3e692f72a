package com.galravio.tools;

import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.server;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.galravio.TestEnv;
import com.galravio.activity.MenuActivity;
import com.galravio.vm.ca416.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheakVersionToolsTest {

	@After
	public void end() {
		TestEnv.end();
	}

	@Test
	public void newerVersionOffersUpdateAndForeignSignerIsRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server().setVersion("1", "1.0.1");
		try {
			MenuActivity menu = TestEnv.unitMenu();
			AlertDialog d = nextUpgradeDialog(menu, 0);
			assertEquals(menu.getString(R.string.upgrade_immediately), shadowOf(d).getMessage().toString());
			assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
			click(d.getButton(AlertDialog.BUTTON_POSITIVE));
			Dialog progress = ShadowDialog.getLatestDialog();
			TextView message = progress.findViewById(android.R.id.message);
			List<String> shown = new ArrayList<>(List.of(message.getText().toString()));
			message.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					shown.add(s.toString());
				}
			});
			String fail = menu.getString(R.string.load_fail);
			waitFor("download and signer check", () -> fail.equals(shown.get(shown.size() - 1)), 15000);
			assertTrue(shown.toString(), shown.contains(menu.getString(R.string.have_downloaded) + "100%"));
			// the failure stays on screen until the user closes the box
			assertTrue(progress.isShowing());
			progress.onBackPressed();
			assertFalse(progress.isShowing());
			assertFalse(new File(Environment.getExternalStorageDirectory(),
					menu.getPackageName() + "/apk/update-1.0.1.apk").exists());
			assertNull(shadowOf(menu).getNextStartedActivity());

			// not forced: OK and cancel; cancel downloads nothing
			server().setVersion("0", "1.0.1");
			MenuActivity again = Robolectric.buildActivity(MenuActivity.class, menu.getIntent()).setup().get();
			d = nextUpgradeDialog(again, 1);
			assertEquals(menu.getString(R.string.upgrade_select), shadowOf(d).getMessage().toString());
			assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
			click(d.getButton(AlertDialog.BUTTON_NEGATIVE));
			assertFalse(d.isShowing());
			assertEquals(d, ShadowDialog.getLatestDialog());

			// not newer: no dialog
			server().setVersion("1", "1.0.0");
			Robolectric.buildActivity(MenuActivity.class, menu.getIntent()).setup();
			waitFor("version check", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().startsWith(CheakVersionTools.class.getName() + "$")) {
						return true;
					}
				}
				return false;
			}), 15000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertEquals(2, upgradeDialogs(menu).size());
		} finally {
			server().setVersion("0", "1.0.1");
		}
	}

	@Test
	public void updateWithoutStorageSaysFailedInAClosableBox() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		server().setVersion("1", "1.0.1");
		try {
			MenuActivity menu = TestEnv.unitMenu();
			click(nextUpgradeDialog(menu, 0).getButton(AlertDialog.BUTTON_POSITIVE));
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(menu.getString(R.string.load_fail),
					((TextView) progress.findViewById(android.R.id.message)).getText().toString());
			progress.onBackPressed();
			assertFalse(progress.isShowing());
		} finally {
			server().setVersion("0", "1.0.1");
		}
	}

	private static List<AlertDialog> upgradeDialogs(MenuActivity menu) {
		List<AlertDialog> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && menu.getString(R.string.version_upgrade).equals(
					String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				out.add((AlertDialog) d);
			}
		}
		return out;
	}

	private static AlertDialog nextUpgradeDialog(MenuActivity menu, int before) {
		waitFor("upgrade dialog", () -> upgradeDialogs(menu).size() > before, 15000);
		AlertDialog d = upgradeDialogs(menu).get(before);
		assertTrue(d.isShowing());
		return d;
	}
}
