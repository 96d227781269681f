/*
 * Checks rules behind the main screen by driving Samo_Data, Samo_Request, adapters and dialogs
 * directly: an unreachable server, "any" in multi-choice lists, the merging of price offers,
 * hotels by resort, currency conversion and contract loading. Each test begins with main(), which
 * boots the host, resets statics, builds Samo_MainActivity and waits until the filter has loaded.
 * The statics are reset again after every test, because Samo_Data, Fragment_Filter and
 * Samo_Connect keep their state across tests in the same JVM.
 */
package com.elderix.samotravel.anextour;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.host.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths the main screen's jobs rest on: network layer, lists, prices. */
@RunWith(RobolectricTestRunner.class)
public class MainSearchRulesTest {

	/** The main screen as the splash opens it, loaded from the stand-in server. */
	static Samo_MainActivity main() throws Exception {
		AppStart.boot();
		// The reset runs before the activity is built, so price limits and PAGES_COUNT start at
		// their new-process values.
		new MainSearchTest().freshProcess();
		Samo_MainActivity m = Robolectric.buildActivity(Samo_MainActivity.class).setup().get();
		// Waits until OK is enabled and the hotel row no longer reads "Loading..".
		MainSearchTest.loaded();
		return m;
	}

	@After
	public void freshProcess() {
		new MainSearchTest().freshProcess();
	}

	@Test
	public void anUnreachableServerDuringAFilterChangeShowsTheErrorDialog() throws Exception {
		Samo_MainActivity m = main();
		// baseUrl is static. The old value is restored in finally so that later tests still reach
		// the server.
		String base = Samo_Connect.baseUrl;
		// Nothing is expected to answer at this local address, so the request that the country
		// change triggers fails.
		Samo_Connect.baseUrl = "http://127.0.0.1:9/api/";
		try {
			// Picking another country makes the filter reload its lists from the server, which is
			// the request that fails here.
			MainSearchTest.tap(openStates(m), 1);
			MainSearchTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals("Error: Server not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			Samo_Connect.baseUrl = base;
		}
	}

	static ListView openStates(Samo_MainActivity m) {
		// Row 0 of the filter opens the country dialog, which is shown under the tag dlg_stateto.
		Fragment_Filter.lvFilter.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		return (ListView) ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dlg_stateto")).getDialog().findViewById(R.id.lvMultiChoice);
	}

	@Test
	public void rowZeroMeansAnyInMultiChoiceLists() throws Exception {
		main();
		MultiChoiceAdapter meal = new MultiChoiceAdapter(Samo_Data.MEAL);
		// A fresh selection encodes as "0", which means any meal.
		assertEquals("0", Samo_Data.MEAL.getIntList());
		meal.setChecked(2); // all were checked: only HB stays
		Samo_Data.MEAL.setSelection(meal.getItemsCheckedArray());
		assertEquals("2", Samo_Data.MEAL.getIntList());
		assertEquals("HB", Samo_Data.MEAL.getSelectedNames());
		// No setSelection call follows, yet MEAL already reports the row, so the adapter's checks
		// reach MEAL directly. Two names are shortened to the first one plus ", ...".
		meal.setChecked(1);
		assertEquals("1,2", Samo_Data.getIntList(Samo_Data.MEAL));
		assertEquals("BB, ...", Samo_Data.MEAL.getSelectedNames());
		meal.setChecked(3); // every meal checked: "any" again
		Samo_Data.MEAL.setSelection(meal.getItemsCheckedArray());
		assertEquals("0", Samo_Data.MEAL.getIntList());
		Samo_Data.MEAL.setSelection(new int[]{0, 0, 0, 0}); // nothing checked counts as any
		assertEquals("Любое", Samo_Data.MEAL.getSelectedNames());
		// While MEAL is "any", the request leaves the MEAL key out altogether.
		assertTrue(!MainSearchTest.request().containsKey("MEAL"));
	}

	@Test
	public void resultsKeepTheCheapestOfferPerHotelDateAndNights() throws Exception {
		main();
		Map<String, String> params = MainSearchTest.request();
		// price() fills Samo_Data.PRICES with the merged offers. getPrices fetches the raw list
		// for the same params so the two can be compared.
		Samo_Request.price();
		JSONArray raw = Samo_Request.getPrices(params).getJSONArray("PRICES");
		Set<String> keys = new HashSet<String>();
		for (Map<String, Object> p : Samo_Data.PRICES)
			assertTrue(keys.add(p.get("hotel") + ";" + p.get("checkIn") + ";" + p.get("nights")));
		boolean merged = false;
		for (int i = 0; i < raw.length(); i++) {
			JSONObject r = raw.getJSONObject(i);
			for (Map<String, Object> p : Samo_Data.PRICES)
				if (p.get("hotel").equals(r.get("hotel")) && p.get("checkIn").equals(r.get("checkIn")) && p.get("nights").equals(r.get("nights"))) {
					// The offer that was kept costs no more than any raw offer with the same key.
					assertTrue(Integer.parseInt(p.get("discoCost").toString()) <= r.getInt("discoCost"));
					// A different id shows that a raw offer was dropped in favour of another offer
					// for the same hotel, date and nights.
					merged |= !p.get("id").equals(r.get("id"));
				}
		}
		assertTrue("two operators offer the same hotel and day", merged);
		java.util.ArrayList<Map<String, Object>> cents = Samo_JSONConverter.convert(raw);
		for (Map<String, Object> p : cents)
			p.put("discoCost", p.get("discoCost") + ".50"); // costs with a fractional part
		assertEquals(Samo_Data.PRICES.size(), Samo_Request.grouping_prices(cents).size());
	}

	@Test
	public void hotelsOfAResortAreNotListedForAnotherWhoseKeyStartsWithItsKey() throws Exception {
		main();
		assertEquals(1, Samo_Data.getHotelsByTown(",1010").size()); // resort 101's hotels are not resort 1010's; row 0 is "any"
	}

	@Test
	public void pricesAreShownAndTypedInTheChosenCurrency() throws Exception {
		Samo_MainActivity m = main();
		// The price row and its dialog now show dollars, while Samo_Data keeps roubles.
		Samo_MainActivity.settings.edit().putString("listCurrency", "840").commit(); // USD, 35 roubles
		Samo_Data.price_min = 35000;
		Fragment_Filter.lvFilter.performItemClick(null, 8, 8);
		ShadowLooper.idleMainLooper();
		Dialog price = ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dlg_price")).getDialog();
		// 35000 roubles / 35 = 1000 dollars in the minimum field.
		assertEquals("1000", ((EditText) price.findViewById(R.id.etSBMinValue)).getText().toString());
		MainSearchTest.enter(price, R.id.etSBMaxValue, "2000");
		MainSearchTest.ok(price, R.id.btnDialogOk);
		// The typed 2000 dollars is stored as 2000 * 35 = 70000 roubles. The row and COSTMAX below
		// stay in dollars.
		assertEquals(70000, Samo_Data.price_max);
		assertEquals("от 1000 до 2000", MainSearchTest.row(8));
		assertEquals("2000", MainSearchTest.request().get("COSTMAX"));
	}

	@Test
	public void contractOfTheOffersOperatorOrTheError() throws Exception {
		main();
		Samo_Request.price();
		// A copy, so the later put of operatorKey leaves the map inside Samo_Data.PRICES
		// unchanged.
		Activity_BronInfo.Price = new HashMap<String, Object>(Samo_Data.PRICES.get(0)); // as the booking screen keeps it
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_Contract.class).putExtra("action", "contract");
		Activity_Contract c = Robolectric.buildActivity(Activity_Contract.class, i).setup().get();
		// The contract screen names the operator of the chosen offer.
		MainSearchTest.waitFor(() -> MainSearchTest.textOf(c).contains("Туроператор " + Samo_Data.PRICES.get(0).get("operator")));
		// An operator key the server does not know yields the error text in place of a contract.
		Activity_BronInfo.Price.put("operatorKey", "99");
		Activity_Contract e = Robolectric.buildActivity(Activity_Contract.class, i).setup().get();
		MainSearchTest.waitFor(() -> MainSearchTest.textOf(e).equals("Error: Operator not found"));
	}
}
