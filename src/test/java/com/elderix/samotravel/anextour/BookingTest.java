/*
 * Robolectric tests that drive the booking form, Activity_BronInfo, along the user's path: main
 * screen, hotel search, the hotel's booking tab, its OK button, then the form. Each test checks
 * one job: server-filled content, validation, saved tourists, flight and service changes,
 * recalculation, the booking itself, or a side screen. Helpers at the bottom carry the shared
 * steps. form opens the form, fill types two tourists and the buyer, field finds an input by
 * tourist and tag index, and until polls a condition while running the main looper, which settle
 * and next build on. Static app state such as Samo_Data is shared, and some tests alter it.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elderix.widget.LNameEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubs.host.AppStart;
import stubs.host.HostedTabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The booking jobs, each from the hotel screen's Book as the app opens it, against the stand-in tour server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostedTabs.RealTabHost.class, HostedTabs.RealTabSpec.class, HostedTabs.TabActivities.class })
public class BookingTest {

	@Test
	public void bookTwoTouristsFromAppStart() throws Exception {
		// Sets both static flags before AppStart.start, so the start runs with them already true.
		Activity_Logo.firstOpened = HotelTest.started = true;
		AppStart.start();
		Activity tab = HotelTest.tab(HotelTest.search("SEA BREEZE"), "tab_hotelBron");
		tab.findViewById(R.id.btnOK).performClick();
		Activity_BronInfo ab = (Activity_BronInfo) open(next(tab));
		settle(ab);
		fill(ab);
		ab.findViewById(R.id.btnRecalc).performClick();
		settle(ab);
		ab.findViewById(R.id.btnBron).performClick();
		// Booking without the contract box ticked must show this message and must not start the
		// booking task.
		assertEquals("Необходимо согласие с условиями договора", message());
		assertNull(ab.Task.bron);
		((android.widget.CheckBox) ab.findViewById(R.id.cbContract)).setChecked(true);
		ab.findViewById(R.id.btnBron).performClick();
		settle(ab);
		// The next started activity is the claim screen, and the form must finish itself.
		Activity br = open(next(ab));
		assertTrue(ab.isFinishing());
		// The claim number comes from the server's answer held in Samo_Data.claimDocument, and the
		// screen must show it with the "ST-" prefix.
		String number = Samo_Data.claimDocument.get("number").toString();
		assertEquals("Заявка № ST-" + number, text(br, R.id.tvClaimBron));
		assertEquals("Ожидание Не прочитана Не оплачена", text(br, R.id.tvStatus));
		assertEquals("IVANOV IVAN\n79161234567\nIVAN@MAIL.RU", text(br, R.id.tvBuyer));
		assertEquals("827 EUR (37200 RUB)", text(br, R.id.tvPay));
		assertEquals("IVANOV IVAN", text(((ViewGroup) br.findViewById(R.id.llTourists)).getChildAt(0), R.id.tvName));
		assertEquals("IVANOVA ANNA", text(((ViewGroup) br.findViewById(R.id.llTourists)).getChildAt(1), R.id.tvName));
		assertEquals(1, ((ViewGroup) br.findViewById(R.id.llAllHotels)).getChildCount());
		assertEquals(2, ((ViewGroup) br.findViewById(R.id.llFreights)).getChildCount());
		assertEquals("Страховка базовая 30000 EUR", text(((ViewGroup) br.findViewById(R.id.llServices)).getChildAt(0), R.id.tvItemText));
		// The booked claim must also be stored locally, with status csNotReaded.
		Cursor c = new Samo_DB(br).getReadableDatabase().rawQuery("select number, status from claims", null);
		assertTrue(c.moveToFirst());
		assertEquals(number + " csNotReaded", c.getString(0) + " " + c.getString(1));
		assertEquals("IVANOVA ANNA", Samo_Data.getTourist(Samo_Request.touristClaimInfo(number), 1, "lname"));
	}

	@Test
	public void formShowsClaimFromServer() throws Exception {
		Activity_BronInfo ab = form();
		assertEquals("SUN TRAVEL", text(ab, R.id.tvtouroperator));
		assertEquals("827 EUR (37200 RUB)", text(ab, R.id.tvCost));
		// A fresh form shows the price without strike-through, meaning it is current.
		assertEquals(0, ((TextView) ab.findViewById(R.id.tvCost)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		assertEquals(1, ((ViewGroup) ab.findViewById(R.id.llAllHotels)).getChildCount());
		assertTrue(text(ab.findViewById(R.id.llFlights), R.id.tvFlightText).contains("SU 2134"));
		assertEquals("* Групповой трансфер", text(ab.findViewById(R.id.llOrderedServices), R.id.tvItemText));
		assertEquals("* Страховка базовая 30000 EUR", text(ab.llTourists.findViewWithTag("tourist1").findViewById(R.id.llindServices), R.id.tvItemText));
		assertEquals(2, ab.llTourists.getChildCount());
		assertEquals(3, ((ViewGroup) ab.findViewById(R.id.llBuyer)).getChildCount());
		// Field index 14 of the first tourist is a country spinner that must list every
		// Samo_Data.COUNTRY entry.
		Spinner country = (Spinner) ab.llTourists.findViewWithTag("tourist0").findViewById(R.id.llTourist_Info0).findViewWithTag(14).findViewById(R.id.spTouristItem);
		assertEquals(Samo_Data.COUNTRY.size(), country.getCount());
		// Before booking, the claim document has no number.
		assertNull(Samo_Data.claimDocument.get("number"));
	}

	@Test
	public void emptyFieldBadEmailOrDateIsMarkedAndBlocksBook() throws Exception {
		Activity_BronInfo ab = form();
		fill(ab);
		((android.widget.CheckBox) ab.findViewById(R.id.cbContract)).setChecked(true);
		// Indices follow fill: 5 is the second tourist's last name, 4 is the buyer's e-mail, 3 is
		// the first tourist's birth date.
		EditText lname = field(ab, 1, 5), email = field(ab, -1, 4), born = field(ab, 0, 3);
		lname.setText("");
		ab.findViewById(R.id.btnBron).performClick();
		// Each failed check must mark one field with an error and stop the booking. The empty last
		// name must also take focus.
		assertNotNull(lname.getError());
		assertTrue(lname.hasFocus());
		lname.setText("IVANOVA");
		email.setText("IVAN@MAIL");
		ab.findViewById(R.id.btnBron).performClick();
		assertNull(lname.getError());
		assertNotNull(email.getError());
		email.setText("IVAN@MAIL.RU");
		// 31 February does not exist, so the date check must reject it even though the format is
		// right.
		born.setText("31.02.1980");
		ab.findViewById(R.id.btnBron).performClick();
		assertNotNull(born.getError());
		assertNull(ab.Task.bron);
		assertNull(shadowOf(ab).getNextStartedActivity());
	}

	@Test
	public void savedTouristLoadsIntoForm() throws Exception {
		Activity_BronInfo ab = form();
		fill(ab);
		// Recalculating is the step that stores the typed tourists for the saved-tourist list.
		ab.findViewById(R.id.btnRecalc).performClick(); // saves the tourists locally
		settle(ab);
		View add = ab.llTourists.findViewWithTag("tourist1").findViewById(R.id.btnAddTourist);
		assertTrue(add.isEnabled());
		add.performClick();
		ListView lv = list(ab, "dlg_add_tourist_1");
		// Both tourists typed by fill must be offered. The first row's lname column is "IVANOV
		// IVAN".
		assertEquals(2, lv.getCount());
		assertEquals("IVANOV IVAN", ((Cursor) lv.getItemAtPosition(0)).getString(((Cursor) lv.getItemAtPosition(0)).getColumnIndex("lname")));
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		idle();
		// Choosing the saved tourist fills the second tourist's last name (5), birth date (3) and
		// document number (9) from the first tourist's data, and the Book button must then be
		// disabled.
		assertEquals("IVANOV", field(ab, 1, 5).getText().toString());
		assertEquals("01.02.1980", field(ab, 1, 3).getText().toString());
		assertEquals("1234567", field(ab, 1, 9).getText().toString());
		assertFalse(Activity_BronInfo.btnBronEnabled);
	}

	@Test
	public void turningTheScreenWhileTheClaimLoadsKeepsWaitingForIt() throws Exception {
		Activity tab = HotelTest.tab(HotelTest.openHotel("SEA BREEZE"), "tab_hotelBron");
		tab.findViewById(R.id.btnOK).performClick();
		Intent booking = next(tab);
		// AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this blocking task holds back
		// every task queued there until the latch opens.
		final CountDownLatch answer = new CountDownLatch(1); // a slow server: the app's requests queue behind this one
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { answer.await(); } catch (InterruptedException e) { } });
		ActivityController<Activity_BronInfo> c;
		try {
			// The activity is recreated as on rotation while its load is still held back, so the
			// form is not built yet and has no Book button.
			c = Robolectric.buildActivity(Activity_BronInfo.class, booking).setup().recreate();
			assertNull(c.get().findViewById(R.id.btnBron));
		} finally {
			// Opened in finally so a failed assertion cannot leave the executor blocked for later
			// tests.
			answer.countDown();
		}
		// settle must wait on the recreated activity, which must still receive the claim.
		settle(c.get());
		assertEquals("SUN TRAVEL", text(c.get(), R.id.tvtouroperator));
	}

	@Test
	public void changeFlightAsksServer() throws Exception {
		Activity_BronInfo ab = form();
		ab.findViewById(R.id.llFlights).findViewById(R.id.rlFlight).performClick();
		ListView lv = list(ab, "dlg_transp_100");
		// Skips disabled rows and the flight already chosen, SU 2134, so the first other flight is
		// picked.
		int pos = 0;
		while (!lv.getAdapter().isEnabled(pos) || ((Map) lv.getItemAtPosition(pos)).get("name").equals("SU 2134")) pos++;
		// Making every row's view first, as the list does when drawn, before the click.
		for (int i = 0; i < lv.getCount(); i++) lv.getAdapter().getView(i, null, lv); // as the list draws its rows
		lv.performItemClick(null, pos, 0);
		settle(ab);
		// The test expects Samo_Connect.errCode below zero after the change request.
		assertTrue(Samo_Connect.errCode < 0);
		String flight = text(ab.findViewById(R.id.llFlights), R.id.tvFlightText);
		// Both the shown flight and the claim's transports must now carry the picked flight's name
		// and uid.
		assertTrue(flight, flight.contains(((Map) lv.getItemAtPosition(pos)).get("name").toString()));
		assertTrue(Samo_Data.claimDocument.get("transports").toString().contains(((Map) lv.getItemAtPosition(pos)).get("uid").toString()));
	}

	@Test
	public void addCommonAndPerTouristServices() throws Exception {
		Activity_BronInfo ab = form();
		ab.findViewById(R.id.btnAddService).performClick();
		// Choosing S4 sends the services to the server, which answers with new variants.
		pick(list(ab, "dlg_grouop_services"), "S4"); // one-item transfer group; the meeting group depends on it
		settle(ab);
		assertEquals("* Индивидуальный трансфер", text(ab.findViewById(R.id.llOrderedServices), R.id.tvItemText));
		assertTrue(Samo_Data.variants.toString().contains("Встреча с табличкой")); // offered by the server once S4 is in
		ab.llTourists.findViewWithTag("tourist0").findViewById(R.id.btnAddIndService).performClick();
		idle();
		pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMultiChoice), "S6");
		ViewGroup ind = (ViewGroup) ab.llTourists.findViewWithTag("tourist0").findViewById(R.id.llindServices);
		// The excursion S6 joins the end of the first tourist's list, and the Book button must be
		// disabled until a recalculation.
		assertEquals("Обзорная экскурсия", text(ind.getChildAt(ind.getChildCount() - 1), R.id.tvItemText));
		assertFalse(Activity_BronInfo.btnBronEnabled);
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMultiChoice);
		pick(lv, "S1"); // the required insurance stays
		pick(lv, "S6"); // the optional excursion goes back
		// Tapping S1 again must keep the required insurance, while tapping S6 again removes it,
		// leaving one row.
		assertEquals(1, ind.getChildCount());
	}

	@Test
	public void recalculateRefreshesStalePrice() throws Exception {
		Activity_BronInfo ab = form();
		fill(ab);
		((android.widget.CheckBox) ab.findViewById(R.id.cbContract)).setChecked(true);
		ab.findViewById(R.id.btnBron).performClick();
		idle();
		// Booking without recalculation gets this server message, and the price must be struck
		// through as stale.
		assertEquals("Пожалуйста, пересчитайте заявку", message());
		assertTrue((((TextView) ab.findViewById(R.id.tvCost)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		ab.llTourists.findViewWithTag("tourist0").findViewById(R.id.btnAddIndService).performClick();
		idle();
		pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMultiChoice), "S6");
		ab.findViewById(R.id.btnRecalc).performClick();
		settle(ab);
		assertTrue(Activity_BronInfo.btnBronEnabled);
		assertEquals(0, ((TextView) ab.findViewById(R.id.tvCost)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		// After adding S6 and recalculating, Book is enabled again, the price is current and
		// differs from the first one, and the recalc hint is hidden.
		assertFalse(text(ab, R.id.tvCost), text(ab, R.id.tvCost).equals("827 EUR (37200 RUB)"));
		assertEquals(View.INVISIBLE, ab.findViewById(R.id.tvRecalc).getVisibility());
	}

	@Test
	public void contractScreenShowsOperatorContract() throws Exception {
		Activity_BronInfo ab = form();
		ab.findViewById(R.id.btnContract).performClick();
		Intent i = next(ab);
		// The contract button must start a screen with action "contract" in its extras.
		assertEquals("contract", i.getStringExtra("action"));
		final Activity contract = open(i);
		// The first TextView shows the wait string until the contract loads, so the test polls
		// until that text changes.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !text(contract.getWindow().getDecorView(), 0).equals(contract.getString(R.string.wait));
			}
		});
		assertTrue(text(contract.getWindow().getDecorView(), 0).contains("SUN TRAVEL"));
	}

	@Test
	public void contactsOpenFromFormMenu() throws Exception {
		Activity_BronInfo ab = form();
		// The instruction menu item must open the contacts screen, which shows the provider's
		// support e-mail and phone.
		shadowOf(ab).clickMenuItem(R.id.instruction);
		Activity contacts = open(next(ab));
		assertEquals(Activity_Contacts.class, contacts.getClass());
		assertTrue(text(contacts, R.id.tvEmail).contains(Samo_Data.provider.get("supportEmail").toString()));
		assertTrue(text(contacts, R.id.tvPhone).contains(Samo_Data.provider.get("supportPhone").toString()));
	}

	@Test
	public void agentMapOpensOnMapsStandIn() throws Exception {
		HotelTest.mainScreen();
		// Loads the agent towns and the agents of the selected town first, because the map screen
		// reads Samo_Data.agents.
		Samo_Request.agentTownList("");
		Samo_Request.agentInTownList(Samo_Data.agentTownList.getSelectedId());
		Activity_AgentMap map = (Activity_AgentMap) open(new Intent(Samo_MainActivity.activity, Activity_AgentMap.class));
		assertTrue(Samo_Data.agents.size() > 0);
		// The map must have one marker per agent, in the same order, and a non-empty list beside
		// it.
		assertEquals(Samo_Data.agents.size(), map.markers.size());
		assertEquals(Samo_Data.agents.get(0).get("name"), map.markers.get(0).getTitle());
		assertTrue(((ListView) map.findViewById(R.id.lvAgents)).getCount() > 0);
	}

	@Test
	public void unavailableTourShowsServerError() throws Exception {
		HotelTest.mainScreen();
		// The booking form opens directly with a priceId the server answers with an error.
		Activity_BronInfo ab = (Activity_BronInfo) open(new Intent(Samo_MainActivity.activity, Activity_BronInfo.class).putExtra("priceId", "0-0-20000101-7-2-"));
		settle(ab);
		assertTrue(message(), message().startsWith("Tour is not available"));
		// The form is not built, so it has no Book button.
		assertNull(ab.findViewById(R.id.btnBron));
	}

	@Test
	public void nameFieldsTakeLatinCapitalsAndSplitAtFirstSpace() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LNameEditText name = (LNameEditText) a.getLayoutInflater().inflate(R.layout.item_tourist_lname, null).findViewById(R.id.etTouristItem);
		EditText phone = (EditText) a.getLayoutInflater().inflate(R.layout.item_tourist_phone, null).findViewById(R.id.etTouristItem);
		// true keeps the part before the first space and false the part after it, so "IVANOV IVAN
		// PETROVICH" gives "IVANOV" and "IVANOV IVAN" gives "IVAN".
		name.setText(true, "IVANOV IVAN PETROVICH");
		assertEquals("IVANOV", name.getText().toString());
		name.setText(false, "IVANOV IVAN");
		assertEquals("IVAN", name.getText().toString());
		name.append("ovich");
		name.append("Ш");
		name.append("-");
		// Lowercase "ovich" and the Cyrillic letter are refused, while "-" is taken.
		assertEquals("IVAN-", name.getText().toString());
		phone.setText("+7 916");
		// The phone field refuses "+7 916" as a whole, since "+" and the space are not digits, yet
		// it takes "7916".
		assertEquals("", phone.getText().toString());
		phone.append("7916");
		assertEquals("7916", phone.getText().toString());
	}

	// ---- the app's own path to the booking form: main screen, search, the hotel's booking tab, Book (HotelTest's steps)

	static Activity_BronInfo form() throws Exception {
		// The same path as in bookTwoTouristsFromAppStart, but it starts from HotelTest.openHotel
		// instead of AppStart.
		Activity tab = HotelTest.tab(HotelTest.openHotel("SEA BREEZE"), "tab_hotelBron");
		tab.findViewById(R.id.btnOK).performClick();
		Activity_BronInfo ab = (Activity_BronInfo) open(next(tab));
		settle(ab);
		return ab;
	}

	/** Two adults and the buyer, as a user types them. */
	static void fill(Activity_BronInfo ab) {
		// Each row lines up with f. For example, tourist 0 at k=2 puts "01.02.1980" into field
		// index 3, and field indices 2, 6 and 7 are left untouched.
		String[][] t = { { "IVAN", "IVANOV", "01.02.1980", "IVAN", "IVANOV", "45", "1234567", "01.02.2030" },
				{ "ANNA", "IVANOVA", "03.04.1982", "ANNA", "IVANOVA", "45", "7654321", "01.02.2031" } };
		int[] f = { 0, 1, 3, 4, 5, 8, 9, 10 };
		for (int i = 0; i < 2; i++)
			for (int k = 0; k < f.length; k++)
				field(ab, i, f[k]).setText(t[i][k]);
		// Buyer fields 0, 2 and 4 hold name, phone and e-mail.
		field(ab, -1, 0).setText("IVANOV IVAN");
		field(ab, -1, 2).setText("79161234567");
		field(ab, -1, 4).setText("IVAN@MAIL.RU");
	}

	/** A tourist's (or, for -1, the buyer's) input row, found by its field index as saveInfo finds it. */
	static EditText field(Activity_BronInfo ab, int tourist, int index) {
		// Tourists sit in blocks tagged "tourist0", "tourist1" and so on, and each input row
		// inside a block is tagged with its Integer index.
		View block = tourist < 0 ? ab.findViewById(R.id.llBuyer) : ab.llTourists.findViewWithTag("tourist" + tourist).findViewById(R.id.llTourist_Info0);
		return (EditText) block.findViewWithTag(index).findViewById(R.id.etTouristItem);
	}

	static ListView list(Activity_BronInfo ab, String tag) throws Exception {
		// Running the looper first lets the DialogFragment show its dialog before it is looked up
		// by tag.
		idle();
		Dialog d = ((DialogFragment) ab.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		return (ListView) d.findViewById(R.id.lvMultiChoice);
	}

	/** Taps the service row with this uid, as the user does. */
	static void pick(ListView lv, String uid) throws Exception {
		for (int i = 0; i < lv.getCount(); i++)
			if (uid.equals(lv.getItemAtPosition(i))) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idle();
				return;
			}
		// A uid missing from the list fails the test here instead of silently passing.
		throw new AssertionError(uid + " not offered");
	}

	static String message() {
		idle();
		// The latest dialog must be an AlertDialog, or the cast throws.
		return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static void settle(final Activity_BronInfo ab) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The form is settled when each of its four tasks is either unset or FINISHED and
				// the progress dialog is not showing.
				for (AsyncTask t : new AsyncTask[] { ab.Task.loadCountry, ab.Task.reCalc, ab.Task.bron, ab.Task.changeServices })
					if (t != null && t.getStatus() != AsyncTask.Status.FINISHED) return false;
				return ab.dialogProgress == null || !ab.dialogProgress.isShowing();
			}
		});
	}

	static void until(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		// Checks before each round, then runs the main looper and sleeps 50 ms, giving up after
		// 300 rounds, about 15 s plus the looper work.
		for (int i = 0; i < 300 && !(ok = done.call()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("timed out", ok);
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static Intent next(final Activity a) throws Exception {
		final Intent[] i = new Intent[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the activity has recorded a started activity.
				return (i[0] = shadowOf(a).getNextStartedActivity()) != null;
			}
		});
		return i[0];
	}

	static Activity open(Intent i) throws Exception {
		// Needs an explicit intent, because the component's class name chooses the activity to
		// build, and setup runs it through to resumed.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	static View find(View v, Class<?> c) {
		// Searches depth-first and returns v itself when it already matches.
		if (c.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				if (find(((ViewGroup) v).getChildAt(k), c) != null) return find(((ViewGroup) v).getChildAt(k), c);
		return null;
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of view id in v, or of its first TextView for id 0. */
	static String text(View v, int id) {
		// The view found must be a TextView, or the cast throws.
		return ((TextView) (id == 0 ? find(v, TextView.class) : v.findViewById(id))).getText().toString();
	}

	@Test
	public void flightsOfAGroupNumberedPast127OfferTheirAlternatives() throws Exception {
		Activity_BronInfo ab = form();
		// Appending "000" to each groupId in the claim's and the variants' first transport entry,
		// so group 1 reads 1000.
		for (Map doc : new Map[] { Samo_Data.claimDocument, Samo_Data.variants }) // group 1 becomes 1000, as a server may number it
			for (Object t : (java.util.List) ((Map) ((java.util.List) doc.get("transports")).get(0)).get("transport"))
				((Map) t).put("groupId", ((Map) t).get("groupId") + "000");
		ab.findViewById(R.id.llFlights).findViewById(R.id.rlFlight).performClick();
		ListView lv = list(ab, "dlg_transp_100");
		int flights = 0;
		for (int i = 0; i < lv.getCount(); i++) if (((Map) lv.getItemAtPosition(i)).containsKey("uid")) flights++;
		// Only flight rows carry a uid, and three of them must still be offered under the
		// renumbered group.
		assertEquals(3, flights);
	}

	@Test
	public void perTouristServiceIsAddedToAClaimWithoutServices() throws Exception {
		Activity_BronInfo ab = form();
		Samo_Data.claimDocument.put("services", new java.util.ArrayList<Object>()); // as a claim with no services comes
		ab.llTourists.findViewWithTag("tourist0").findViewById(R.id.btnAddIndService).performClick();
		idle();
		pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMultiChoice), "S6");
		// S6 must end up in the claim's services even though the list started empty.
		assertTrue(Samo_Data.claimDocument.get("services").toString().contains("S6"));
	}
}
