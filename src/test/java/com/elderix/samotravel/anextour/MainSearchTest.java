/*
 * Runs the main screen's jobs end to end, each test beginning with start(), which resets statics
 * and launches the app through its launcher. Helpers act as a user would. open taps a filter row
 * and finds its dialog by fragment tag; tap, ok, enter, dragMax and tapDay work on views inside
 * dialogs; waitFor polls until background loads finish. Results are read in two forms: the filter
 * row's text through row(), and the search parameters setPriceRequestDefaultParams builds through
 * request(). freshProcess also runs after every test, since statics of Samo_Data, Fragment_Filter
 * and Samo_MainActivity outlive a test in this JVM.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.host.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs (issue 4), each from the app's start against the stand-in tour server. */
@RunWith(RobolectricTestRunner.class)
public class MainSearchTest {

	/**
	 * The activity from the latest start(). open and search find fragments and started intents
	 * through it.
	 */
	Samo_MainActivity main;

	/** The statics a new process starts with (they outlive a test in this JVM); also left so for later tests. */
	@After
	public void freshProcess() {
		Activity_Logo.firstOpened = true;
		Fragment_Filter.loading = null;
		Samo_MainActivity.rotate_count = 0;
		// The price range goes back to its absolute limits, so no test inherits another test's
		// price filter.
		Samo_Data.price_min = Samo_Data.price_abs_min;
		Samo_Data.price_max = Samo_Data.price_abs_max;
		Samo_Data.PAGES_COUNT = -1;
	}

	/** Starts the app as a new process would, from its launcher. */
	Samo_MainActivity start() throws Exception {
		// The reset comes first so the app boots from new-process statics. A second start() in a
		// test therefore carries the filter over only through what the app saved.
		freshProcess();
		return main = (Samo_MainActivity) AppStart.start();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 400 rounds of 20 ms of looper time plus a 25 ms real sleep, about 18 s in all. The
		// sleep gives other threads time to deliver their results.
		for (int i = 0; i < 400 && !done.call(); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // a frame: layout and scroll callbacks run
			Thread.sleep(25);
		}
		// The final check fails the test when the condition was never met, rather than letting it
		// pass quietly.
		assertTrue(done.call());
	}

	/** Taps filter row pos and returns the dialog it opens. */
	Dialog open(int pos, String tag) throws Exception {
		// The row is clicked without a view; position and id are both the row index.
		Fragment_Filter.lvFilter.performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void tap(ListView lv, int pos) {
		// A real row view is built and passed in, so item listeners that read the clicked view get
		// one.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	static Map<String, String> request() {
		Map<String, String> p = new HashMap<String, String>();
		// Fills p with the parameters a search would send, so tests check those values and not
		// just the screen.
		Samo_Request.setPriceRequestDefaultParams(p);
		return p;
	}

	static String row(int i) {
		// Filter rows as used here: 0 town and country, 2 and 3 first and last date, 4 nights, 6
		// tourists, 8 price, 10 meal, 11 stars, 12 resorts, 13 hotels.
		return Fragment_Filter.adapterFilter.getItem(i).toString();
	}

	static void loaded() throws Exception {
		// Both conditions are needed, since an enabled OK button alone does not show that the
		// hotel row has finished loading.
		waitFor(() -> Fragment_Filter.btnOK.isEnabled() && !row(13).equals("Loading.."));
	}

	@Test
	public void departureTownFromNearestTownDialogAndCountryReloadOptions() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted and the same coordinates are set on all three
		// providers, so whichever provider the app asks returns them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
			Location l = new Location(p);
			l.setLatitude(59.9);
			l.setLongitude(30.3);
			shadowOf(lm).setLastKnownLocation(p, l);
		}
		start();
		loaded();
		// dialog 36 names the nearest town, Saint Petersburg, and offers to change it
		assertEquals("2", Samo_MainActivity.settings.getString("listTown", null));
		assertTrue(row(0), row(0).startsWith("Санкт-Петербург - "));
		ShadowAlertDialog d36 = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(d36.getMessage().toString().contains("Санкт-Петербург"));
		// The negative button declines the proposed town and leads to the departure town list,
		// dlg_townfrom.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		ListView towns = (ListView) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dlg_townfrom")).getDialog().findViewById(R.id.lvMultiChoice);
		// Row 0 of that list is Moscow, which is sent as TOWNFROMINC 1.
		tap(towns, 0);
		loaded();
		assertEquals("Москва - Турция", row(0));
		assertEquals("1", request().get("TOWNFROMINC"));
		// Moscow has three countries; Thailand reloads resorts and hotels
		ListView states = (ListView) open(0, "dlg_stateto").findViewById(R.id.lvMultiChoice);
		assertEquals(3, states.getAdapter().getCount());
		tap(states, 2);
		loaded();
		assertEquals("Москва - Таиланд", row(0));
		assertEquals("30", request().get("STATEINC"));
		// subList(1, 2) skips row 0, which is "any", and leaves the first resort.
		assertEquals("[Пхукет]", Samo_Data.TOWNTO.getArrayListByKey("name").subList(1, 2).toString());
	}

	/** Taps a day cell of an open calendar, paging to the next month when the day is not in the grid. */
	static void tapDay(Dialog cal, Calendar day) throws Exception {
		GridView g = (GridView) cal.findViewById(R.id.gridview);
		// dayString holds the dates the grid shows. A missing date turns only one page, so the day
		// must fall in the current or the next month.
		if (CalendarAdapter.dayString.indexOf(Samo_Encoding.xmlDate(day)) < 0) cal.findViewById(R.id.next).performClick();
		ShadowLooper.idleMainLooper();
		// GridView children are only the visible cells, so the child index is the adapter index
		// minus the first visible position.
		View cell = g.getChildAt(CalendarAdapter.dayString.indexOf(Samo_Encoding.xmlDate(day)) - g.getFirstVisiblePosition());
		float x = (cell.getLeft() + cell.getRight()) / 2f, y = (cell.getTop() + cell.getBottom()) / 2f;
		// A real down and up at the cell's centre, so the grid's own touch handling decides which
		// day was tapped.
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	static Calendar today(int plus) {
		// Days are counted from Samo_Request.trim of now, as the app counts them, so the dates
		// compare equal.
		Calendar c = Samo_Request.trim(Calendar.getInstance());
		c.add(Calendar.DATE, plus);
		return c;
	}

	@Test
	public void firstAndLastDatesOnlyOnDaysWithDepartures() throws Exception {
		start();
		tap((ListView) open(0, "dlg_stateto").findViewById(R.id.lvMultiChoice), 1); // Egypt: every third day from day 3
		loaded();
		// With departures on days 3, 6, 9, 12, 15 and so on, the first date defaults to day 3.
		assertEquals(Samo_Encoding.dMy(today(3)), row(2));
		Dialog cal = open(2, "dlg_dep_from");
		tapDay(cal, today(4));
		assertTrue("a day without departures is not taken", cal.isShowing());
		tapDay(cal, today(6));
		assertTrue(!cal.isShowing());
		assertEquals(Samo_Encoding.dMy(today(6)), row(2));
		assertEquals(Samo_Encoding.yMd(today(6)), request().get("CHECKIN_BEG"));
		// Day 12 is a departure day, so it is taken as the last date.
		tapDay(open(3, "dlg_dep_till"), today(12));
		assertEquals(Samo_Encoding.dMy(today(12)), row(3));
		assertEquals(Samo_Encoding.yMd(today(12)), request().get("CHECKIN_END"));
		tapDay(open(2, "dlg_dep_from"), today(15)); // a first day after the last one moves the last to the next day
		// The tapped first date is 15, so the last date becomes 15 + 1 = 16.
		assertEquals(Samo_Encoding.dMy(today(16)), row(3));
		Calendar late = today(0), next; // a day the next month lacks, e.g. 31 January: two pages on show March
		do {
			late.add(Calendar.DATE, 1);
			next = (Calendar) late.clone();
			next.set(Calendar.DATE, 1);
			next.add(Calendar.MONTH, 1);
		} while (late.get(Calendar.DATE) <= next.getActualMaximum(Calendar.DATE));
		// Sets the stored first date directly, so the calendar opens on that month.
		Samo_Data.CHECKIN_BEG.put("selected", Samo_Encoding.dMy(late));
		cal = open(2, "dlg_dep_from");
		cal.findViewById(R.id.next).performClick();
		cal.findViewById(R.id.next).performClick();
		// next was the first day of the following month; one more month gives the month two pages
		// on, for example 1 March from 1 February.
		next.add(Calendar.MONTH, 1);
		assertTrue(CalendarAdapter.dayString.contains(Samo_Encoding.xmlDate(next)));
	}

	static void ok(Dialog d, int id) {
		d.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void enter(Dialog d, int id, String text) {
		EditText et = (EditText) d.findViewById(id);
		et.setText(text);
		// The Enter key makes the field apply its text, which is how a typed value reaches the
		// bar.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Drags the bar's right thumb to the given share of its width. */
	static void dragMax(Dialog d, int barId, float share) {
		View bar = d.findViewById(barId);
		float y = bar.getHeight() / 2f, w = bar.getWidth();
		// The press starts at w - 1, where the right thumb sits while the range is at its default
		// maximum.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w * share, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w * share, y, 0));
	}

	@Test
	public void nightsAndPriceRanges() throws Exception {
		start();
		Dialog nights = open(4, "dlg_nights");
		enter(nights, R.id.etSBMinValue, ""); // a cleared field leaves the bar as it was
		enter(nights, R.id.etSBMinValue, "5");
		// With a drag to half the width, the bar's rounding only allows checking the result
		// against a range, here strictly between 10 and 20 nights.
		dragMax(nights, 321, 0.5f);
		String max = ((EditText) nights.findViewById(R.id.etSBMaxValue)).getText().toString();
		assertTrue(max, Integer.parseInt(max) > 10 && Integer.parseInt(max) < 20);
		ok(nights, R.id.btnDialogOk);
		assertEquals("от 5 до " + max, row(4));
		assertEquals("5", request().get("NIGHTS_FROM"));
		assertEquals(max, request().get("NIGHTS_TILL"));

		Dialog price = open(8, "dlg_price");
		// Non-numeric text in the maximum field is ignored; the asserts below show that the drag
		// sets the maximum.
		enter(price, R.id.etSBMaxValue, "abc");
		enter(price, R.id.etSBMinValue, "30000");
		dragMax(price, 123, 0.4f);
		ok(price, R.id.btnDialogOk);
		assertEquals(30000, Samo_Data.price_min);
		// A drag to 0.4 of the width lands near 100000.
		assertTrue(Samo_Data.price_max > 90000 && Samo_Data.price_max < 110000);
		assertEquals("от 30000 до " + Samo_Data.price_max, row(8));
		assertEquals("30000", request().get("COSTMIN"));
		assertEquals("" + Samo_Data.price_max, request().get("COSTMAX"));
	}

	@Test
	public void adultsAndChildrenWithAges() throws Exception {
		start();
		Fragment_Filter.lvFilter.performItemClick(null, 6, 6);
		ShadowLooper.idleMainLooper();
		// The tourists dialog is tagged "dlg Child", with a space.
		Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dlg Child")).getDialog();
		// The default two adults drop to one, which is sent as ADULT 1.
		d.findViewById(R.id.btnRemoveAdult).performClick();
		d.findViewById(R.id.btnAddChild).performClick();
		d.findViewById(R.id.btnAddChild).performClick();
		ListView children = (ListView) d.findViewById(R.id.lvChild);
		for (int i = 0; i < 5; i++)
			children.getAdapter().getView(0, null, children).findViewById(R.id.btnPlusAge).performClick();
		assertEquals("5", ((TextView) children.getAdapter().getView(0, null, children).findViewById(R.id.etChildAge)).getText().toString());
		ok(d, R.id.btnDialogOk);
		// The row shows the total count of people: 1 adult + 2 children = 3.
		assertEquals("3", row(6));
		Map<String, String> r = request();
		assertEquals("1", r.get("ADULT"));
		assertEquals("2", r.get("CHILD"));
		assertEquals("5,0", r.get("AGES"));
	}

	@Test
	public void mealsStarsAndResorts() throws Exception {
		start();
		Dialog meal = open(10, "dlg_meal");
		tap((ListView) meal.findViewById(R.id.lvMultiChoice), 3); // all checked: a tap keeps only AI
		ok(meal, R.id.btnOK);
		Dialog stars = open(11, "dlg_stars");
		tap((ListView) stars.findViewById(R.id.lvMultiChoice), 2);
		tap((ListView) stars.findViewById(R.id.lvMultiChoice), 3); // 4* and 5*
		ok(stars, R.id.btnOK);
		Dialog towns = open(12, "dlg_dep_town");
		tap((ListView) towns.findViewById(R.id.lvMultiChoice), 2); // Кемер
		ok(towns, R.id.btnOK);
		assertEquals("AI", row(10));
		assertEquals("4*, ...", row(11));
		assertEquals("Кемер", row(12));
		Map<String, String> r = request();
		// AI is meal key 3, the stars are sent as 4,5, and Кемер is resort 102.
		assertEquals("3", r.get("MEAL"));
		assertEquals("4,5", r.get("STARS"));
		assertEquals("102", r.get("TOWNTO"));
	}

	/** OK on the phone layout opens the results screen, which runs the search. */
	FragmentActivity_Search_Result search() throws Exception {
		Fragment_Filter.btnOK.performClick();
		ShadowLooper.idleMainLooper();
		// Robolectric only records the started intent. The results activity is therefore built
		// from it by hand.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(FragmentActivity_Search_Result.class.getName(), i.getComponent().getClassName());
		FragmentActivity_Search_Result res = Robolectric.buildActivity(FragmentActivity_Search_Result.class, i).setup().get();
		// OK stays disabled while the search runs and is enabled again when it ends.
		waitFor(() -> Fragment_Filter.btnOK.isEnabled());
		ShadowLooper.idleMainLooper();
		return res;
	}

	@Test
	public void searchEndingInTheBackgroundShowsItsResultOnReturn() throws Exception {
		start();
		Fragment_Filter.btnOK.performClick();
		ShadowLooper.idleMainLooper();
		ActivityController<FragmentActivity_Search_Result> c = Robolectric.buildActivity(FragmentActivity_Search_Result.class, shadowOf(main).getNextStartedActivity()).setup();
		// Pause, save state and stop put the results screen in the background while its task still
		// runs.
		c.pause().saveInstanceState(new Bundle()).stop();
		// The task is static. Waiting until it is FINISHED means the result arrives while the
		// screen is stopped.
		waitFor(() -> FragmentActivity_Search_Result.task.getStatus() == AsyncTask.Status.FINISHED);
		c.restart().resume();
		ShadowLooper.idleMainLooper();
		// After the restart, the results fragment fills the content view.
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof Fragment_Search_Result);
	}

	static void assertPriceOrder(ListView lv) {
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			// Costs are compared as integers, so the order must hold across the page boundary as
			// well.
			Map a = (Map) lv.getAdapter().getItem(i - 1), b = (Map) lv.getAdapter().getItem(i);
			if (b == null) break; // the progress footer
			assertTrue(Integer.parseInt(a.get("discoCost").toString()) <= Integer.parseInt(b.get("discoCost").toString()));
		}
	}

	@Test
	public void searchListsToursInPriceOrderAndLoadsTheNextPageOnScroll() throws Exception {
		start();
		ListView lv = (ListView) search().findViewById(R.id.lvSearch);
		assertEquals(1, Samo_Data.PAGE);
		assertTrue(Samo_Data.PAGES_COUNT > 1);
		int first = Samo_Data.PRICES.size();
		assertTrue(first > 0);
		assertPriceOrder(lv);
		// Selecting the last tour brings the footer below it into view, and that triggers the load
		// of page 2.
		lv.setSelection(first - 1); // the last tour: the footer below it comes into view
		waitFor(() -> Samo_Data.PAGE == 2 && !Fragment_Search_Result.loading);
		ShadowLooper.idleMainLooper();
		assertTrue(lv.getAdapter().getCount() > first);
		assertPriceOrder(lv);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPanesWidenAnEmptySearchOrShowNoResult() throws Exception {
		start();
		assertTrue(Samo_MainActivity.withDetails);
		tap((ListView) open(0, "dlg_stateto").findViewById(R.id.lvMultiChoice), 2); // Thailand: 11 or 13 nights
		loaded();
		Dialog nights = open(4, "dlg_nights");
		// Thailand offers only 11 or 13 nights, so a 12-night search finds nothing and is widened
		// to 11–13, as the row shows.
		enter(nights, R.id.etSBMaxValue, "12");
		enter(nights, R.id.etSBMinValue, "12");
		ok(nights, R.id.btnDialogOk);
		Fragment_Filter.btnOK.performClick();
		waitFor(() -> Fragment_Filter.btnOK.isEnabled());
		ShadowLooper.idleMainLooper();
		assertEquals("по вашему запросу результатов не найдено, параметры поиска автоматически расширены.", ShadowToast.getTextOfLatestToast().toLowerCase());
		assertEquals("от 11 до 13", row(4));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_search) instanceof Fragment_Search_Result);
		assertTrue(Samo_Data.PRICES.size() > 0);

		Dialog price = open(8, "dlg_price");
		// A maximum of 1000 is below every offer, so PAGES_COUNT is 0 and the noResult fragment
		// takes the pane.
		enter(price, R.id.etSBMaxValue, "1000");
		ok(price, R.id.btnDialogOk);
		Fragment_Filter.btnOK.performClick();
		waitFor(() -> Fragment_Filter.btnOK.isEnabled());
		ShadowLooper.idleMainLooper();
		assertEquals(0, Samo_Data.PAGES_COUNT);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_search) instanceof Fragment_noResult);
	}

	@Test
	public void instructionFromTheMenu() throws Exception {
		start();
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.instruction).isVisible());
		shadowOf(main).clickMenuItem(R.id.instruction);
		Intent i = shadowOf(main).getNextStartedActivity();
		// The instruction opens in the same Activity_Contract as contracts, chosen by the "action"
		// extra.
		assertEquals("instruction", i.getStringExtra("action"));
		Activity_Contract c = Robolectric.buildActivity(Activity_Contract.class, i).setup().get();
		waitFor(() -> textOf(c).contains("Как забронировать тур"));
	}

	static String textOf(Activity a) {
		// Assumes the content view's first child is a ScrollView whose first child is the text.
		ScrollView sv = (ScrollView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) sv.getChildAt(0)).getText().toString();
	}

	/** Picks entry which of a list preference through its dialog, as a tap would. */
	static void choose(PreferenceFragment f, String key, int which) throws Exception {
		click(f, key);
		// The latest dialog is the one that the preference click opened, and its ListView holds
		// the entries.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(null, which, which);
		ShadowLooper.idleMainLooper();
	}

	static void click(PreferenceFragment f, String key) {
		ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
		// Preference rows are found by key, so their order does not matter; a key that is missing
		// clicks nothing.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (key.equals(((Preference) lv.getAdapter().getItem(i)).getKey()))
				lv.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsChangeTheSearchDefaults() throws Exception {
		start();
		shadowOf(main).clickMenuItem(R.id.settings);
		PrefActivity pa = Robolectric.buildActivity(PrefActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		PreferenceFragment f = (PreferenceFragment) pa.getFragmentManager().findFragmentById(android.R.id.content);
		choose(f, "listState", 1); // Egypt
		loaded();
		assertEquals("Москва - Египет", row(0));
		choose(f, "listCurrency", 1); // USD
		click(f, "chbStopSale");
		click(f, "chbFreightFilter");
		// Changing the town keeps the saved country, as the row and the listState summary show.
		choose(f, "listTown", 2); // Yekaterinburg, the saved country kept
		loaded();
		assertEquals("Екатеринбург - Египет", row(0));
		assertEquals("Египет", f.findPreference("listState").getSummary());
		Map<String, String> r = request();
		assertEquals("3", r.get("TOWNFROMINC"));
		assertEquals("20", r.get("STATEINC"));
		assertEquals("840", r.get("CURRENCYINC"));
		// One click on each checkbox leaves STOPSALE and FREIGHT at "0".
		assertEquals("0", r.get("STOPSALE"));
		assertEquals("0", r.get("FREIGHT"));
	}

	@Test
	public void filterSavedAndRestoredAtTheNextStart() throws Exception {
		start();
		Dialog nights = open(4, "dlg_nights");
		enter(nights, R.id.etSBMaxValue, "12");
		enter(nights, R.id.etSBMinValue, "10");
		ok(nights, R.id.btnDialogOk);
		Fragment_Filter.lvFilter.performItemClick(null, 6, 6);
		ShadowLooper.idleMainLooper();
		Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dlg Child")).getDialog();
		d.findViewById(R.id.btnAddChild).performClick();
		ListView children = (ListView) d.findViewById(R.id.lvChild);
		for (int i = 0; i < 4; i++)
			children.getAdapter().getView(0, null, children).findViewById(R.id.btnPlusAge).performClick();
		ok(d, R.id.btnDialogOk);

		// freshProcess clears the statics, so the nights and tourists seen after this start must
		// have come from what the app saved.
		start();
		loaded();
		assertEquals("от 10 до 12", row(4));
		// Two adults by default plus the one child gives 3.
		assertEquals("3", row(6));
		Map<String, String> r = request();
		assertEquals("4", r.get("AGES"));
		assertEquals("10", r.get("NIGHTS_FROM"));
	}

	static View rowView(ListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	static int rowOf(ListView lv, String name) {
		// Searches from the end, so a hotel that appears twice, under recently seen and in the
		// main list, yields its main-list row.
		for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--)
			if (name.equals(((Map) lv.getAdapter().getItem(i)).get("name"))) return i;
		return -1;
	}

	int count(String table) {
		// Opens the app's own database through Samo_DB, so the test sees what the app stored.
		SQLiteDatabase db = new Samo_DB(main).getReadableDatabase();
		Cursor c = db.rawQuery("select * from " + table, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void hotelsWithFavouritesAndRecentlySeen() throws Exception {
		start();
		FragmentActivity_Search_Result res = search();
		((ListView) res.findViewById(R.id.lvSearch)).performItemClick(null, 0, 0);
		String seen = Samo_Data.PRICES.get(0).get("hotel").toString();
		Robolectric.buildActivity(Samo_HotelActivity.class, shadowOf(res).getNextStartedActivity()).setup();
		waitFor(() -> count("overlooked_hotels") == 1);

		ListView hotels = (ListView) open(13, "dlg_hotel").findViewById(R.id.lvMultiChoice);
		assertEquals(seen, ((Map) hotels.getAdapter().getItem(3)).get("name")); // under the recently seen header
		int lara = rowOf(hotels, "LARA STAR");
		// Adding to favourites moves LARA STAR up under the favourites header at row 2, and the
		// test then checks that its rows offer removal.
		rowView(hotels, lara).findViewById(R.id.btnAddToFavorites).performClick();
		assertEquals("LARA STAR", ((Map) hotels.getAdapter().getItem(2)).get("name")); // under the favourites header
		assertTrue(rowView(hotels, rowOf(hotels, "LARA STAR")).findViewById(R.id.btnDelFromFavorites) != null); // both rows offer removal
		((ViewGroup) rowView(hotels, 0)).getChildAt(1).performClick(); // the "any" row off: nothing chosen
		((ViewGroup) rowView(hotels, 2)).getChildAt(1).performClick();
		((ViewGroup) rowView(hotels, 4)).getChildAt(1).performClick(); // the recently seen one: two rows each, counted once
		((ViewGroup) rowView(hotels, rowOf(hotels, "KEMER PALACE"))).getChildAt(1).performClick();
		ok(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dlg_hotel")).getDialog(), R.id.btnOK);
		assertEquals(seen + ", ...", row(13)); // three of Turkey's four hotels, not "any"
		// Three hotel keys are sent: the seen hotel is counted once although it has two rows.
		assertEquals("1001,1002,1004", request().get("HOTELS"));

		// the favourite is kept in SQLite: the next dialog shows it and its remove button drops it
		hotels = (ListView) open(13, "dlg_hotel").findViewById(R.id.lvMultiChoice);
		assertEquals("LARA STAR", ((Map) hotels.getAdapter().getItem(2)).get("name"));
		rowView(hotels, 2).findViewById(R.id.btnDelFromFavorites).performClick();
		// The remove button deletes the favourite from SQLite, leaving the table empty.
		assertEquals(0, count("favorite_hotels"));
	}

	@Test
	public void hotelsOfAOneHotelCountryWithItRecentlySeen() throws Exception {
		start();
		tap((ListView) open(0, "dlg_stateto").findViewById(R.id.lvMultiChoice), 2); // Thailand: one hotel, 11 or 13 nights
		loaded();
		Dialog nights = open(4, "dlg_nights");
		enter(nights, R.id.etSBMaxValue, "13");
		ok(nights, R.id.btnDialogOk);
		FragmentActivity_Search_Result res = search();
		((ListView) res.findViewById(R.id.lvSearch)).performItemClick(null, 0, 0);
		Robolectric.buildActivity(Samo_HotelActivity.class, shadowOf(res).getNextStartedActivity()).setup();
		waitFor(() -> count("overlooked_hotels") == 1);
		ListView hotels = (ListView) open(13, "dlg_hotel").findViewById(R.id.lvMultiChoice);
		assertEquals(6, hotels.getAdapter().getCount()); // any; favourites; recently seen, its row; hotels, its row
		// Row 5 is the hotel's row in the main list, after its row under recently seen.
		assertEquals("PATONG VIEW", ((TextView) rowView(hotels, 5).findViewById(R.id.tvMulti_text)).getText().toString());
	}
}
