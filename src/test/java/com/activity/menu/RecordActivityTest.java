/*
 * Drives the record screen under Robolectric after a unit login. open() waits for the fleet data,
 * starts the screen with an intent, types the plate and opens the date-range popup at spinner
 * entry 2. check() types a range and presses the popup's button, asserting that its label turns
 * from check to ok. The tests query and expand rows, point the server at a port with no listener,
 * or verify how check() rewrites bad ranges. The fields a and range are set by open() and read by
 * every later helper, so each test calls open() first.
 */
package com.activity.menu;

import static com.activity.menu.HistoryActivityTest.PLATE;
import static com.activity.menu.HistoryActivityTest.window;
import static com.activity.menu.HistoryActivityTest.text;
import static com.galravio.TestEnv.click;
import static com.galravio.TestEnv.unitMenu;
import static com.galravio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galravio.TestEnv;
import com.galravio.application.TSApplication;
import com.galravio.vm.ca416.R;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
	/**
	 * The screen under test; it stays null until open() runs.
	 */
	private RecordActivity a;
	/**
	 * The date popup's root view, found through its spinner id; check() and the tests reach the
	 * time fields and the button through it.
	 */
	private View range;

	/** After a unit login, starts the screen by an intent, types the plate and opens a custom range. */
	private void open() {
		TSApplication app = (TSApplication) unitMenu().getApplication();
		// Polls for up to 15 s until the login's fleet map holds the test plate, so the screen
		// starts after the vehicle data has arrived.
		waitFor("fleet", () -> app.vehicleMaps.containsKey(PLATE), 15000);
		a = Robolectric.buildActivity(RecordActivity.class, new Intent(app, RecordActivity.class)).setup().get();
		((TextView) a.findViewById(R.id.activity_notes_autotext_plate)).setText(PLATE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_notes_imageview_search).getVisibility());
		click(a.findViewById(R.id.activity_notes_imageview_date));
		range = window(R.id.layout_date_spinner);
		((Spinner) range.findViewById(R.id.layout_date_spinner)).setSelection(2);
		// Idling the main looper runs the callbacks queued by the selection, so the time fields
		// are in place before anything is typed into them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the range and taps the check button. */
	private void check(String start, String end) {
		((TextView) range.findViewById(R.id.editTextTimeStart)).setText(start);
		((TextView) range.findViewById(R.id.editTextTimeEnd)).setText(end);
		TextView ok = (TextView) range.findViewById(R.id.layout_date_textview_ok);
		// The first tap checks the typed range and may rewrite both fields; the label then reads
		// ok, so a second tap is what accepts the range.
		assertEquals(a.getString(R.string.btn_check), ok.getText().toString());
		click(ok);
		assertEquals(a.getString(R.string.btn_ok), ok.getText().toString());
	}

	private ListView list(int id) {
		// Idles the main looper first, so adapter changes posted by earlier clicks are applied
		// before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) a.findViewById(id);
	}

	@After
	public void end() {
		TestEnv.end();
	}

	@Test
	public void queryAddsRowWhoseExpandListsRecords() {
		open();
		check("2026-12-01 00:00:00", "2026-12-02 23:59:59");
		// This second tap on the button, now labelled ok, accepts the range and closes the popup.
		click(range.findViewById(R.id.layout_date_textview_ok));
		assertFalse(range.isShown());
		click(a.findViewById(R.id.activity_notes_imageview_search));
		// The latest dialog is taken right after the tap, and its closing marks the arrival of the
		// reply.
		Dialog loading = ShadowDialog.getLatestDialog(); // its own, not one an earlier test's screen shows later
		waitFor("reply", () -> !loading.isShowing(), 15000);
		ListView rows = list(R.id.fragment_report_list);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(PLATE, text(rows.getChildAt(0), R.id.layout_history_textview_plant));

		// Tapping a row's play icon moves the pager to page 1 and fills the detail list with that
		// row's two records.
		click(rows.getChildAt(0).findViewById(R.id.layout_history_imageview_play));
		assertEquals(1, ((ViewPager) a.findViewById(R.id.activity_notes_fixedpager)).getCurrentItem());
		ListView detail = list(R.id.fragment_report_detail);
		assertEquals(2, detail.getAdapter().getCount());
		String first = detail.getAdapter().getItem(0).toString(), second = detail.getAdapter().getItem(1).toString();
		assertTrue(first, first.startsWith(PLATE) && first.contains("StartTime: 2026-12-01 08:00:00")
				&& first.contains("EndTime: 2026-12-01 08:20:00") && first.contains("Driver: 张伟"));
		assertTrue(second, second.contains("StartTime: 2026-12-01 13:10:00") && second.contains("Driver: 李强"));

		// Repeating the search for the same plate and range only shows the already-got toast; the
		// list keeps its single row.
		click(a.findViewById(R.id.activity_notes_imageview_search));
		assertEquals(a.getString(R.string.rd_havegot), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(R.id.fragment_report_list).getAdapter().getCount());

		click(a.findViewById(R.id.activity_notes_textview_clean));
		assertEquals(0, list(R.id.fragment_report_list).getAdapter().getCount());
	}

	@Test
	public void aFailedConnectionSaysSoAndFreesThePlate() throws Exception {
		open();
		int port;
		// Binding port 0 yields a free port, and the block closes the socket, so nothing listens
		// on that port and the connection fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		((TSApplication) a.getApplication()).objectUser.put("server", "127.0.0.1:" + port);
		click(range.findViewById(R.id.layout_date_textview_ok));
		click(a.findViewById(R.id.activity_notes_imageview_search));
		View plate = a.findViewById(R.id.activity_notes_autotext_plate);
		// The end of the failure is seen when the plate field is enabled again; only then is the
		// progress dialog's message checked.
		waitFor("plate field free again", plate::isEnabled, 15000);
		assertEquals("Load Fail", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void checkCutsRangeOverThreeDaysAndMendsNegative() {
		open();
		// A start a month before the end is cut to exactly one day before it: 2026-12-02 23:59:59
		// minus 24 h gives 2026-12-01 23:59:59.
		check("2026-11-01 00:00:00", "2026-12-02 23:59:59");
		assertEquals("2026-12-01 23:59:59", text(range, R.id.editTextTimeStart));
		assertEquals("2026-12-02 23:59:59", text(range, R.id.editTextTimeEnd));
		// A start 2 h after the end becomes 6 h before it: 08:00:00 minus 6 h gives 02:00:00, and
		// the end stays unchanged.
		check("2026-12-02 10:00:00", "2026-12-02 08:00:00");
		assertEquals("2026-12-02 02:00:00", text(range, R.id.editTextTimeStart));
		assertEquals("2026-12-02 08:00:00", text(range, R.id.editTextTimeEnd));
	}
}
