/*
 * Drives the claims screens through Robolectric after a real booking made with BookingTest's
 * steps. stored() reads the first row of the local claims table, and each test compares the views
 * against that row and its JSON. Server-side changes are made with browse(), which fetches the
 * claim's direct page with confirm=1, so a later refresh or reload sees the claim as paid. Network
 * failures come from pointing Samo_Connect.baseUrl at an unreachable local port, restored in
 * finally blocks. After every test, statics are reset the way MainSearchTest resets them.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import stubs.host.AppStart;
import stubs.host.HostedTabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My claims: list with status refresh, details, reload, pay and the error dialogs, each from the menu after a booking made in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostedTabs.RealTabHost.class, HostedTabs.RealTabSpec.class, HostedTabs.TabActivities.class })
public class ClaimsTest {

	/** Leaves the process-start statics as a new process has them. */
	@After
	public void freshProcess() {
		// The reset is an instance method of MainSearchTest, so a throwaway instance is created;
		// both test classes then clear the same statics through one method.
		new MainSearchTest().freshProcess();
	}

	/** Books two tourists from the hotel's booking tab as a user does (BookingTest's steps); returns the result screen. */
	static Activity book() throws Exception {
		Activity_BronInfo ab = BookingTest.form();
		BookingTest.fill(ab);
		((CheckBox) ab.findViewById(R.id.cbContract)).setChecked(true);
		ab.findViewById(R.id.btnRecalc).performClick();
		// Recalculation and booking each start background work, so settle() waits after each click
		// before the next step acts on the form.
		BookingTest.settle(ab);
		ab.findViewById(R.id.btnBron).performClick();
		BookingTest.settle(ab);
		// next() takes the intent the booking started and open() launches it; the tests use that
		// result screen's context for database reads and menu clicks.
		return BookingTest.open(BookingTest.next(ab));
	}

	/** A column of the first stored claim. */
	static String stored(Context c, String column) {
		// Rows are ordered by _id, so the first row is the earliest inserted claim; moveToFirst's
		// result is not checked, so on an empty table getString throws rather than returning null.
		Cursor cur = new Samo_DB(c).getReadableDatabase().rawQuery("SELECT * FROM claims ORDER BY _id", null);
		cur.moveToFirst();
		return cur.getString(cur.getColumnIndex(column));
	}

	/** What a browser gets from the url. */
	static String browse(String url) throws Exception {
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// \A matches only at the start of input, so the delimiter never occurs again and
			// next() returns the whole body as one token; an empty body makes next() throw
			// NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	// Clicks a menu item and checks that the next started intent targets c by class name, then
	// launches c with that same intent. getNextStartedActivity pops the oldest unconsumed start,
	// so a start left over from an earlier step would be checked instead.
	static <T extends Activity> T openFromMenu(Activity from, int item, Class<T> c) {
		shadowOf(from).clickMenuItem(item);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return HotelTest.launch(c, i);
	}

	/** Menu → My claims (once its status refresh is done) → tap on the claim. */
	static Activity_ClaimsDetails openDetails(Activity from) throws Exception {
		Activity_MyClaims mc = openFromMenu(from, R.id.myClaims, Activity_MyClaims.class);
		// Waits on the static Fragment_ClaimsTitle.Task so the refresh has finished writing the
		// claims table before the row click and the stored() check below.
		AppStart.waitFor(() -> Fragment_ClaimsTitle.Task.getStatus() == AsyncTask.Status.FINISHED);
		shadowOf((ListView) mc.findViewById(android.R.id.list)).performItemClick(0);
		Intent details = shadowOf(mc).getNextStartedActivity();
		// The details screen is keyed by guid, so the extra must equal the guid of the first
		// stored row, which these tests treat as list position 0.
		assertEquals(stored(mc, "guid"), details.getStringExtra("guid"));
		return HotelTest.launch(Activity_ClaimsDetails.class, details);
	}

	/** The error dialog the screen shows (not a progress dialog, nor one of an earlier screen). */
	static AlertDialog errorDialog(Class<? extends Activity> screen) throws Exception {
		AppStart.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog) && screen.isInstance(d.getOwnerActivity());
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Samo_Data.error holds the message the failed request left, so the dialog text must be
		// "Error: " followed by it.
		assertEquals("Error: " + Samo_Data.error, shadowOf(d).getMessage().toString());
		return d;
	}

	/** The claim's update time ("edate") as My claims stored it from the server. */
	static long updated(Context c) throws Exception {
		// The pattern's Z expects a numeric offset, and parse throws ParseException for any other
		// form; getTime gives epoch milliseconds to compare with System.currentTimeMillis.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(stored(c, "edate")).getTime();
	}

	@Test
	public void myClaimsListsTheBookedClaimWithStatusRefreshedFromServer() throws Exception {
		long booked = System.currentTimeMillis() / 1000 * 1000; // the server's times have whole seconds
		Activity result = book();
		assertEquals("psNotPaid", stored(result, "payStatus"));
		openFromMenu(result, R.id.myClaims, Activity_MyClaims.class);
		AppStart.waitFor(() -> Fragment_ClaimsTitle.Task.getStatus() == AsyncTask.Status.FINISHED);
		// edate must lie between the truncated booking time and now; truncating, e.g. 12345 ms to
		// 12000, keeps a server time of 12000 from failing the lower bound.
		assertTrue(updated(result) >= booked && updated(result) <= System.currentTimeMillis()); // updated when booked
		// The one-second sleep makes paid later than any edate set at booking, so the updated(mc)
		// >= paid check below shows that the refresh stored a new time.
		Thread.sleep(1000);
		long paid = System.currentTimeMillis() / 1000 * 1000;
		browse(Samo_Request.touristClaimDirectUrl(stored(result, "number")) + "&confirm=1"); // the customer pays on the operator's page

		// Opening My claims again starts a new refresh; the wait polls the database until that
		// refresh has stored psPaid.
		Activity_MyClaims mc = openFromMenu(result, R.id.myClaims, Activity_MyClaims.class);
		AppStart.waitFor(() -> "psPaid".equals(stored(mc, "payStatus")));
		ListView lv = (ListView) mc.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		JSONObject claim = new JSONObject(stored(mc, "jsonClaim"));
		// The row texts come from the stored JSON and the Price map the booking used, so the
		// expected strings are built from those same sources.
		assertEquals("Заявка № " + claim.getString("providerNumber"), BookingTest.text(row, R.id.tvClaimNumber));
		assertEquals(Samo_HotelActivity.Price.get("tour"), BookingTest.text(row, R.id.tvTour));
		assertEquals("SEA BREEZE " + Samo_HotelActivity.Price.get("star") + " (" + Samo_HotelActivity.Price.get("town") + ")", BookingTest.text(row, R.id.tvHotel));
		assertEquals(Samo_HotelActivity.Price.get("checkIn") + ", ночей: " + Samo_HotelActivity.Price.get("nights"), BookingTest.text(row, R.id.tvFlight));
		// The status line joins two lookups in Samo_Data.status: the claim's status code, then its
		// pay status code.
		assertEquals(Samo_Data.status.get(stored(mc, "status")) + " " + Samo_Data.status.get("psPaid"), BookingTest.text(row, R.id.tvStatus));
		assertTrue(updated(mc) >= paid); // updated when paid
		// The row shows edate reformatted by Samo_Encoding.dMyHHmm, so the same call gives the
		// expected text.
		assertEquals(Samo_Encoding.dMyHHmm(stored(mc, "edate")), BookingTest.text(row, R.id.tvUpated));
		assertTrue(Samo_Data.operatorList.size() > 0); // operator_list came with the refresh (the row's logo)
	}

	@Test
	public void claimOpensItsDetailsFromTheStoredClaim() throws Exception {
		// The literal expectations below depend on the data BookingTest.fill enters and on what
		// the server returns for that booking.
		Activity_ClaimsDetails d = openDetails(book());
		JSONObject claim = new JSONObject(stored(d, "jsonClaim"));
		assertEquals("Заявка № " + claim.getString("providerNumber"), BookingTest.text(d, R.id.tvClaimBron));
		assertEquals("SUN TRAVEL", BookingTest.text(d, R.id.tvtouroperator));
		assertTrue(BookingTest.text(d, R.id.tvtourdates).startsWith(Samo_HotelActivity.Price.get("checkIn") + " - "));
		assertEquals(Samo_Data.status.get(stored(d, "status")) + " " + Samo_Data.status.get("psNotPaid"), BookingTest.text(d, R.id.tvStatus));
		assertEquals("827 EUR (37200 RUB)", BookingTest.text(d, R.id.tvPay));
		assertTrue(BookingTest.text(d, R.id.tvBuyer).contains("IVANOV IVAN") && BookingTest.text(d, R.id.tvBuyer).contains("79161234567"));
		ViewGroup tourists = (ViewGroup) d.findViewById(R.id.llTourists);
		// Two tourists were booked, so llTourists has two children, and the second child shows the
		// second tourist.
		assertEquals(2, tourists.getChildCount());
		assertEquals("IVANOVA ANNA", BookingTest.text(tourists.getChildAt(1), R.id.tvName));
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.llAllHotels)).getChildCount());
		assertEquals(2, ((ViewGroup) d.findViewById(R.id.llFreights)).getChildCount());
		assertEquals(View.VISIBLE, d.findViewById(R.id.btnPay).getVisibility()); // an operator's claim can be paid
	}

	@Test
	public void reloadStoresTheClaimAsTheServerNowHasIt() throws Exception {
		Activity_ClaimsDetails d = openDetails(book());
		// The screen starts from the stored JSON, so before the server-side payment it still says
		// psNotPaid.
		assertEquals("psNotPaid", new JSONObject(stored(d, "jsonClaim")).getString("payStatus"));
		browse(Samo_Request.touristClaimDirectUrl(stored(d, "number")) + "&confirm=1");

		d.findViewById(R.id.btnReload).performClick();
		Instrumentation in = ShadowInstrumentation.getInstrumentation(); // Home while it reloads
		// Pause, save state and stop are called in the order Android uses when the user leaves, so
		// the reload's result must be stored even though the screen is no longer in front.
		in.callActivityOnPause(d);
		in.callActivityOnSaveInstanceState(d, new Bundle());
		in.callActivityOnStop(d);
		// d.task is the screen's reload task; its status becomes FINISHED only after its
		// post-execute step has run.
		AppStart.waitFor(() -> d.task.getStatus() == AsyncTask.Status.FINISHED);
		JSONObject claim = new JSONObject(stored(d, "jsonClaim"));
		assertEquals("psPaid", claim.getString("payStatus"));
		// After payment, the debt of the first money entry in the stored JSON must be 0.
		assertEquals(0, claim.getJSONArray("moneys").getJSONObject(0).getJSONArray("money").getJSONObject(0).getInt("debt"));
		// The reload's progress dialog must be closed even though the activity was stopped in the
		// meantime.
		assertTrue(!d.dialogProgress.isShowing());
	}

	@Test
	public void payOpensTheServersPaymentPageInTheBrowser() throws Exception {
		Activity_ClaimsDetails d = openDetails(book());
		while (shadowOf(d).getNextStartedActivity() != null) ; // screens started before
		d.findViewById(R.id.btnPay).performClick();
		// The pay button must start a VIEW intent whose data is the payment page's URL.
		Intent browser = BookingTest.next(d);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String page = browse(browser.getDataString());
		// The page is fetched for real and must name the stored claim number; the page is passed
		// as the assertion message, so a failure shows it.
		assertTrue(page, page.contains("Заявка " + stored(d, "number")));
	}

	@Test
	public void myClaimsErrorDialogRelogsIn() throws Exception {
		Activity result = book();
		// Saves the URL to restore it later and the session id to detect the relogin by a change.
		String base = Samo_Connect.baseUrl, sid = Samo_Connect.sid;
		Samo_Connect.baseUrl = "http://127.0.0.1:1/api/"; // the server can't be reached
		try {
			openFromMenu(result, R.id.myClaims, Activity_MyClaims.class);
			AlertDialog d = errorDialog(Activity_MyClaims.class);
			// The URL is restored before the button is pressed so that the relogin it starts can
			// reach the server.
			Samo_Connect.baseUrl = base;
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Try to relogin to server"
			// The relogin is detected only by sid changing; the finally restores the URL even if
			// the dialog or the wait fails.
			AppStart.waitFor(() -> !sid.equals(Samo_Connect.sid));
		} finally {
			Samo_Connect.baseUrl = base;
		}
		assertNotEquals(sid, Samo_Connect.sid);
		// operatorList() is a real request on the new sid, so a non-empty list shows that the
		// server accepted the session.
		assertTrue(Samo_Request.operatorList().size() > 0); // the new session is accepted
		// errCode must be back at -1 after the successful relogin.
		assertEquals(-1, Samo_Connect.errCode);
	}

	@Test
	public void failedReloadKeepsTheStoredClaimAndItsRetryReloads() throws Exception {
		Activity_ClaimsDetails d = openDetails(book());
		// The JSON from before any reload is kept to show that a failed reload does not overwrite
		// it.
		String before = stored(d, "jsonClaim"), base = Samo_Connect.baseUrl;
		// Paying on the server first makes the retry's result differ from before, which proves
		// that the retry reloaded.
		browse(Samo_Request.touristClaimDirectUrl(stored(d, "number")) + "&confirm=1");
		Samo_Connect.baseUrl = "http://127.0.0.1:1/api/";
		try {
			d.findViewById(R.id.btnReload).performClick();
			AlertDialog dialog = errorDialog(Activity_ClaimsDetails.class);
			assertEquals(before, stored(d, "jsonClaim"));
			assertTrue(BookingTest.text(d, R.id.tvClaimBron).length() > 0); // the stored claim is still shown
			Samo_Connect.baseUrl = base;
			// The positive button is the retry; it is pressed only after the URL is reachable
			// again.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper(); // the button's handler runs on the main looper
			AppStart.waitFor(() -> d.task.getStatus() == AsyncTask.Status.FINISHED);
		} finally {
			Samo_Connect.baseUrl = base;
		}
		assertEquals("psPaid", new JSONObject(stored(d, "jsonClaim")).getString("payStatus"));
	}

	@Test
	public void myClaimsTurnedWhileTheirStatusRefreshesShowTheRefreshedStatus() throws Exception {
		Activity result = book();
		// The claim is paid before My claims opens, so the list can show psPaid only once the
		// refresh has finished and updated it.
		browse(Samo_Request.touristClaimDirectUrl(stored(result, "number")) + "&confirm=1");
		shadowOf(result).clickMenuItem(R.id.myClaims);
		// create().start() without resume, so recreate() happens while the refresh task is still
		// running.
		ActivityController<Activity_MyClaims> mc = Robolectric.buildActivity(Activity_MyClaims.class, shadowOf(result).getNextStartedActivity()).create().start();
		mc.recreate(); // the phone is turned while the refresh runs
		AppStart.waitFor(() -> Fragment_ClaimsTitle.Task.getStatus() == AsyncTask.Status.FINISHED);
		ListView lv = (ListView) mc.get().findViewById(android.R.id.list);
		// The row is taken from mc.get(), the recreated instance, so the refreshed status must
		// reach the new activity and not only the destroyed one.
		assertEquals(Samo_Data.status.get(stored(result, "status")) + " " + Samo_Data.status.get("psPaid"), BookingTest.text(lv.getAdapter().getView(0, null, lv), R.id.tvStatus));
	}

	@Test
	public void aRowReusedFromAClaimWithoutHotelShowsTheNextClaimsHotel() throws Exception {
		Activity result = book();
		JSONObject flightOnly = new JSONObject(stored(result, "jsonClaim"));
		flightOnly.remove("hotels");
		// Inserts a copy of every stored row with the same guid, number and statuses but JSON
		// without hotels; with the one booked claim, this makes a second, flight-only row.
		new Samo_DB(result).getWritableDatabase().execSQL("INSERT INTO claims (guid, number, status, payStatus, jsonClaim) SELECT guid, number, status, payStatus, ? FROM claims", new Object[] { flightOnly.toString() });
		Activity_MyClaims mc = openFromMenu(result, R.id.myClaims, Activity_MyClaims.class);
		AppStart.waitFor(() -> Fragment_ClaimsTitle.Task.getStatus() == AsyncTask.Status.FINISHED);
		ListView lv = (ListView) mc.findViewById(android.R.id.list);
		// A null convertView makes the adapter inflate a fresh row for the flight-only claim,
		// whose hotel line is hidden.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals(View.GONE, row.findViewById(R.id.tvHotel).getVisibility());
		row = lv.getAdapter().getView(0, row, lv); // the list hands the row on to the claim above
		// A recycled row keeps the GONE it was given, so binding the claim with a hotel must make
		// both the hotel value and its label visible again.
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvHotel).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvHotelConst).getVisibility());
	}

	@Test
	public void claimStoredWithoutItsNumberShowsTheErrorOnPayAndReload() throws Exception {
		Activity result = book();
		// Clears the number in every stored row, which here is the one booked claim.
		new Samo_DB(result).getWritableDatabase().execSQL("UPDATE claims SET number = NULL"); // as stored from a booking reply without one
		Activity_ClaimsDetails d = openDetails(result);
		while (shadowOf(d).getNextStartedActivity() != null) ; // screens started before
		d.findViewById(R.id.btnPay).performClick();
		// The pay request is not held in a task field, so the wait uses the AsyncTask pool's
		// active count reaching 0; idling the main looper then lets the dialog be posted.
		AppStart.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		ShadowLooper.idleMainLooper();
		errorDialog(Activity_ClaimsDetails.class).dismiss();
		// A missing number must not start a browser.
		assertNull(shadowOf(d).getNextStartedActivity()); // no browser
		String before = stored(d, "jsonClaim");
		d.findViewById(R.id.btnReload).performClick();
		AppStart.waitFor(() -> d.task.getStatus() == AsyncTask.Status.FINISHED);
		errorDialog(Activity_ClaimsDetails.class);
		// A reload without a number must end in the error and leave the stored JSON unchanged.
		assertEquals(before, stored(d, "jsonClaim"));
	}
}
