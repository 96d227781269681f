package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.host.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My claims: list with status refresh, details, reload, pay and the error dialogs, each after a booking made by the app. */
@RunWith(RobolectricTestRunner.class)
public class ClaimsTest {

	/** Runs the main looper until cond holds, while the app's background tasks talk to the stand-in. */
	static void waitFor(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Starts the app from its launcher as in a fresh process. */
	static Activity start() throws Exception {
		new MainSearchTest().freshProcess();
		return AppStart.start();
	}

	/** Leaves the process-start statics as a new process has them. */
	@After
	public void freshProcess() {
		new MainSearchTest().freshProcess();
	}

	/** Opens the booking form for the first offer the server finds, as the hotel screen's Book button does. */
	static Activity_BronInfo openBookingForm(Activity main) throws Exception {
		Samo_Request.price();
		Samo_HotelActivity.Price = Samo_Data.PRICES.get(0);
		Samo_Request.price(Samo_HotelActivity.Price);
		Activity_BronInfo b = Robolectric.buildActivity(Activity_BronInfo.class, new Intent(main, Activity_BronInfo.class)
				.putExtra("priceId", Samo_HotelActivity.Price.get("id").toString())).setup().get();
		waitFor(() -> b.Task.reCalc != null && b.Task.reCalc.getStatus() == AsyncTask.Status.FINISHED);
		return b;
	}

	/** Fills the claim's tourists and buyer and runs the booking screen's own Bron task, as its Bron button does. */
	static void book(Activity main) throws Exception {
		Activity_BronInfo b = openBookingForm(main);
		for (int i = 0; i < 2; i++) {
			String[] f = { "name", i == 0 ? "IVAN" : "MARIA", "lname", "IVANOV", "born", "1980-01-0" + (i + 1), "pserie", "72",
					"pnumber", "12345" + i, "pexpire", "2030-01-01", "pgivenorg", "OVD", "pgivencode", "770-00" + i };
			for (int k = 0; k < f.length; k += 2)
				Samo_Data.setTouristField(i, f[k], f[k + 1]);
		}
		Samo_Data.setBuyerField("name", "IVANOV IVAN");
		Samo_Data.setBuyerField("phone", "79161234567");
		Samo_Data.setBuyerField("email", "IVAN@EXAMPLE.COM");
		b.Task.bron = new Activity_BronInfo.Bron();
		b.Task.bron.link(b);
		b.Task.bron.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		waitFor(b::isFinishing);
	}

	/** A column of the first stored claim. */
	static String stored(Context c, String column) {
		Cursor cur = new Samo_DB(c).getReadableDatabase().rawQuery("SELECT * FROM claims ORDER BY _id", null);
		cur.moveToFirst();
		return cur.getString(cur.getColumnIndex(column));
	}

	/** What a browser gets from the url. */
	static String browse(String url) throws Exception {
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	static <T extends Activity> T openFromMenu(Activity from, int item, Class<T> c) {
		shadowOf(from).clickMenuItem(item);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Main menu → My claims (waiting for its status refresh) → tap on the claim. */
	static Activity_ClaimsDetails openDetails(Activity main) throws Exception {
		Activity_MyClaims mc = openFromMenu(main, R.id.myClaims, Activity_MyClaims.class);
		waitFor(() -> Fragment_ClaimsTitle.Task.getStatus() == AsyncTask.Status.FINISHED);
		ListView lv = (ListView) mc.findViewById(android.R.id.list);
		shadowOf(lv).performItemClick(0);
		Intent details = shadowOf(mc).getNextStartedActivity();
		assertEquals(stored(mc, "guid"), details.getStringExtra("guid"));
		return Robolectric.buildActivity(Activity_ClaimsDetails.class, details).setup().get();
	}

	static AlertDialog errorDialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error: " + Samo_Data.error, shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void myClaimsListsTheBookedClaimWithStatusRefreshedFromServer() throws Exception {
		Activity main = start();
		book(main);
		String number = stored(main, "number");
		assertEquals("psNotPaid", stored(main, "payStatus"));
		browse(Samo_Request.touristClaimDirectUrl(number) + "&confirm=1"); // the customer pays on the operator's page

		Activity_MyClaims mc = openFromMenu(main, R.id.myClaims, Activity_MyClaims.class);
		waitFor(() -> "psPaid".equals(stored(mc, "payStatus")));
		assertEquals("psPaid", stored(mc, "payStatus"));
		ListView lv = (ListView) mc.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		JSONObject claim = new JSONObject(stored(mc, "jsonClaim"));
		assertEquals("Заявка № " + claim.getString("providerNumber"), text(row, R.id.tvClaimNumber));
		assertEquals(Samo_HotelActivity.Price.get("tour"), text(row, R.id.tvTour));
		assertEquals(Samo_HotelActivity.Price.get("hotel") + " " + Samo_HotelActivity.Price.get("star") + " (" + Samo_HotelActivity.Price.get("town") + ")", text(row, R.id.tvHotel));
		assertEquals(Samo_HotelActivity.Price.get("checkIn") + ", ночей: " + Samo_HotelActivity.Price.get("nights"), text(row, R.id.tvFlight));
		assertEquals(Samo_Data.status.get(stored(mc, "status")) + " " + Samo_Data.status.get("psPaid"), text(row, R.id.tvStatus));
		assertEquals(Samo_Encoding.dMyHHmm(stored(mc, "edate")), text(row, R.id.tvUpated));
		assertTrue(Samo_Data.operatorList.size() > 0); // operator_list came with the refresh (the row's logo)
	}

	@Test
	public void claimOpensItsDetailsFromTheStoredClaim() throws Exception {
		Activity main = start();
		book(main);
		Activity_ClaimsDetails d = openDetails(main);
		View v = d.getWindow().getDecorView();
		JSONObject claim = new JSONObject(stored(d, "jsonClaim"));
		assertEquals("Заявка № " + claim.getString("providerNumber"), text(v, R.id.tvClaimBron));
		assertEquals(claim.getJSONArray("provider").getJSONObject(0).getString("name"), text(v, R.id.tvtouroperator));
		assertTrue(text(v, R.id.tvtourdates).startsWith(Samo_HotelActivity.Price.get("checkIn") + " - "));
		assertEquals(Samo_Data.status.get(stored(d, "status")) + " " + Samo_Data.status.get("psNotPaid"), text(v, R.id.tvStatus));
		assertTrue(text(v, R.id.tvBuyer).contains("IVANOV IVAN") && text(v, R.id.tvBuyer).contains("79161234567"));
		ViewGroup tourists = (ViewGroup) d.findViewById(R.id.llTourists);
		assertEquals(2, tourists.getChildCount());
		assertEquals("IVANOV", text(tourists.getChildAt(1), R.id.tvName));
		assertEquals("OVD 770-001", text(tourists.getChildAt(1), R.id.tvDocum2)); // the issuing office's code, under the claim's own key
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.llAllHotels)).getChildCount());
		assertEquals(2, ((ViewGroup) d.findViewById(R.id.llFreights)).getChildCount());
		assertEquals(View.VISIBLE, d.findViewById(R.id.btnPay).getVisibility()); // an operator's claim can be paid
	}

	@Test
	public void reloadStoresTheClaimAsTheServerNowHasIt() throws Exception {
		Activity main = start();
		book(main);
		Activity_ClaimsDetails d = openDetails(main);
		assertEquals("psNotPaid", new JSONObject(stored(d, "jsonClaim")).getString("payStatus"));
		browse(Samo_Request.touristClaimDirectUrl(stored(d, "number")) + "&confirm=1");

		d.findViewById(R.id.btnReload).performClick();
		waitFor(() -> d.task.getStatus() == AsyncTask.Status.FINISHED);
		JSONObject claim = new JSONObject(stored(d, "jsonClaim"));
		assertEquals("psPaid", claim.getString("payStatus"));
		assertEquals(0, claim.getJSONArray("moneys").getJSONObject(0).getJSONArray("money").getJSONObject(0).getInt("debt"));
		assertTrue(!d.dialogProgress.isShowing());
	}

	@Test
	public void payOpensTheServersPaymentPageInTheBrowser() throws Exception {
		Activity main = start();
		book(main);
		Activity_ClaimsDetails d = openDetails(main);
		while (shadowOf(d).getNextStartedActivity() != null) ; // screens started before
		d.findViewById(R.id.btnPay).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		Intent browser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String page = browse(browser.getDataString());
		assertTrue(page, page.contains("Заявка " + stored(d, "number")) && page.contains("Оплатить"));
	}

	@Test
	public void myClaimsErrorDialogRelogsIn() throws Exception {
		Activity main = start();
		book(main);
		String base = Samo_Connect.baseUrl, sid = Samo_Connect.sid;
		Samo_Connect.baseUrl = "http://127.0.0.1:1/api/"; // the server can't be reached
		try {
			openFromMenu(main, R.id.myClaims, Activity_MyClaims.class);
			AlertDialog d = errorDialog();
			Samo_Connect.baseUrl = base;
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Try to relogin to server"
			waitFor(() -> !sid.equals(Samo_Connect.sid));
		} finally {
			Samo_Connect.baseUrl = base;
		}
		assertNotEquals(sid, Samo_Connect.sid);
		assertTrue(Samo_Request.operatorList().size() > 0); // the new session is accepted
		assertEquals(-1, Samo_Connect.errCode);
	}

	@Test
	public void failedReloadKeepsTheStoredClaimAndItsRetryReloads() throws Exception {
		Activity main = start();
		book(main);
		Activity_ClaimsDetails d = openDetails(main);
		String before = stored(d, "jsonClaim"), base = Samo_Connect.baseUrl;
		browse(Samo_Request.touristClaimDirectUrl(stored(d, "number")) + "&confirm=1");
		Samo_Connect.baseUrl = "http://127.0.0.1:1/api/";
		try {
			d.findViewById(R.id.btnReload).performClick();
			AlertDialog dialog = errorDialog();
			assertEquals(before, stored(d, "jsonClaim"));
			assertTrue(text(d.getWindow().getDecorView(), R.id.tvClaimBron).length() > 0); // the stored claim is still shown
			Samo_Connect.baseUrl = base;
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> d.task.getStatus() == AsyncTask.Status.FINISHED);
		} finally {
			Samo_Connect.baseUrl = base;
		}
		assertEquals("psPaid", new JSONObject(stored(d, "jsonClaim")).getString("payStatus"));
	}
}
