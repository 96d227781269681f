/*
 * Exercises the home-screen widget the way a launcher and the app-widget service would. Helpers
 * bind widget ids on the shadow AppWidgetManager and open the configure activity named in the
 * provider metadata. The update broadcast is delivered by hand, and the test reads the views the
 * manager keeps for each id. Each test then waits with AppStart.waitFor on a condition over views,
 * dialogs or the AsyncTask pool. The shown text is compared with the cheapest result of the same
 * search sent directly through Samo_Request, or the test checks the intent a tap starts. Each test
 * uses its own widget id, and preference keys are a prefix plus the id, so each widget reads its
 * own settings.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.host.AppStart;

import static stubs.host.AppStart.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget under Robolectric's app-widget host, against the stand-in tour server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app;
	AppWidgetManager mgr;

	@Before
	public void boot() throws Exception {
		AppStart.boot();
		app = RuntimeEnvironment.getApplication();
		// Robolectric shadows this manager, so bindAppWidgetId and getViewFor can be used on it.
		mgr = AppWidgetManager.getInstance(app);
	}

	@Test
	public void configuringWidgetAndPressingOkShowsCheapestTourForItsSearch() throws Exception {
		Callable<Boolean> idle = new Callable<Boolean>() { // every background load has ended and posted its result
			public Boolean call() {
				// Casts the shared AsyncTask pool to ThreadPoolExecutor to count running tasks.
				// Zero means no load is still in flight.
				return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
			}
		};
		waitFor(idle); // a load left by an earlier test logs before this one counts
		ShadowLooper.idleMainLooper();
		// Clearing the log only after the wait means the count below sees only logs written by
		// this test's configure screen.
		ShadowLog.clear();
		WidgetConfig cfg = configure(11);
		waitFor(idle);
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowLog.getLogsForTag("widget_config").size()); // one state load, none alongside it
		pick(cfg, cfg.spTownFrom, "Санкт-Петербург");
		pick(cfg, cfg.spState, "Турция");
		cfg.findViewById(R.id.rbNextMonth).performClick();
		cfg.npNightTo.setValue(7);
		userSets(cfg.npNightFrom, 10); // "to" follows "from" up
		assertEquals(10, cfg.npNightTo.getValue());
		cfg.findViewById(R.id.btnWidgetOk).performClick();
		assertTrue(cfg.isFinishing());
		// The configure screen finishes with RESULT_OK and echoes the same widget id, which a
		// launcher needs before it adds the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
		assertEquals(11, shadowOf(cfg).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		waitFor(loaded(11));
		// The direct search uses town 2 and state 10 for these picks. Next month spans day(1) to
		// day(32), and after the sync both ends of the nights range are 10.
		assertEquals(expected("2", "10", day(1), day(32), 10, 10, "Санкт-Петербург-Турция"), shown(11));
	}

	@Test
	public void datesChosenInCalendarAreSearchedAndShownWhenWidgetSettingsReopen() throws Exception {
		WidgetConfig cfg = configure(12);
		cfg.findViewById(R.id.rbSelectDays).performClick();
		ShadowLooper.idleMainLooper();
		// chooseDate returns the begin button's label, a prefix plus the chosen day in dMy form.
		assertEquals("от " + Samo_Encoding.dMy(day(3)), chooseDate(cfg, R.id.btnDategBeg, 3));
		assertEquals("до " + Samo_Encoding.dMy(day(10)), chooseDate(cfg, R.id.btnDategEnd, 10));
		cfg.findViewById(R.id.btnWidgetOk).performClick();
		waitFor(loaded(12));
		Intent search = tap(12);
		// The tap's search intent carries the chosen dates in yMd form, although the buttons show
		// dMy.
		assertEquals(Samo_Encoding.yMd(day(3)), search.getStringExtra("attribute_date_beg"));
		assertEquals(Samo_Encoding.yMd(day(10)), search.getStringExtra("attribute_date_end"));

		// The settings icon starts Widget.ACTION_CONFIG. Building the configure screen from that
		// intent shows the dates stored for id 12.
		widget(12).findViewById(R.id.ivSettings).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Widget.ACTION_CONFIG, settings.getAction());
		WidgetConfig again = Robolectric.buildActivity(WidgetConfig.class, settings).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("от " + Samo_Encoding.dMy(day(3)), text(again, R.id.btnDategBeg));
		assertEquals("до " + Samo_Encoding.dMy(day(10)), text(again, R.id.btnDategEnd));
	}

	@Test
	public void selectDaysWithoutPickingSearchesTheDefaultDatesItShows() throws Exception {
		WidgetConfig cfg = configure(13);
		cfg.findViewById(R.id.rbSelectDays).performClick();
		ShadowLooper.idleMainLooper();
		// Without a pick, the buttons show today+1 and today+8, and OK searches exactly those
		// dates.
		assertEquals("от " + Samo_Encoding.dMy(day(1)), text(cfg, R.id.btnDategBeg));
		assertEquals("до " + Samo_Encoding.dMy(day(8)), text(cfg, R.id.btnDategEnd));
		cfg.findViewById(R.id.btnWidgetOk).performClick();
		waitFor(loaded(13));
		Intent search = tap(13);
		assertEquals(Samo_Encoding.yMd(day(1)), search.getStringExtra("attribute_date_beg"));
		assertEquals(Samo_Encoding.yMd(day(8)), search.getStringExtra("attribute_date_end"));
	}

	@Test
	public void hostUpdateAndRefreshButtonLoadCheapestTourOfNextWeek() throws Exception {
		hostUpdate(14);
		// a new widget: Moscow, any country (tried at random), next week, 3 to 14 nights
		String country = shown(14).split(" ")[0].substring("Москва-".length());
		// stateId turns the shown name into the id the direct search needs. Town 1 goes with the
		// Москва- prefix, and a new widget searches 3 to 14 nights.
		assertEquals(expected("1", stateId(country), day(1), day(8), 3, 14, "Москва-" + country), shown(14));

		widget(14).findViewById(R.id.ivRefresh).performClick();
		// The refresh click only records a broadcast, so it is delivered to the receiver by hand.
		deliverBroadcast();
		// While the load runs, the title shows the update text and the progress bar is visible.
		// loaded then waits for the bar to be GONE.
		assertEquals("Обновление", text(widget(14), R.id.tvTownName));
		assertEquals(View.VISIBLE, widget(14).findViewById(R.id.progress_bar).getVisibility());
		waitFor(loaded(14));
		assertEquals(View.GONE, widget(14).findViewById(R.id.progress_bar).getVisibility());
		assertTrue(shown(14), shown(14).startsWith("Москва-"));
	}

	@Test
	public void tapOnWidgetOpensMainScreenWhichSearchesWithWidgetSettings() throws Exception {
		WidgetConfig cfg = configure(15);
		pick(cfg, cfg.spState, "Египет");
		cfg.findViewById(R.id.btnWidgetOk).performClick();
		waitFor(loaded(15));
		Intent open = tap(15);
		assertEquals(Samo_MainActivity.class.getName(), open.getComponent().getClassName());
		// Emptied so that the wait below can only be satisfied by prices from this search.
		Samo_Data.PRICES.clear();
		Fragment_Filter.loading = null; // no main screen made yet in this process, as after the app's exit
		Samo_MainActivity.rotate_count = 0;
		final Activity main = Robolectric.buildActivity(Samo_MainActivity.class, open).setup().get();
		waitFor(new Callable<Boolean>() { // the filter loads with the widget's search and starts it
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		Intent results = shadowOf(main).getNextStartedActivity();
		assertEquals(FragmentActivity_Search_Result.class.getName(), results.getComponent().getClassName());
		// The results screen is built from the started intent, and the wait ends once PRICES has
		// entries.
		Robolectric.buildActivity(FragmentActivity_Search_Result.class, results).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Samo_Data.PRICES.size() > 0;
			}
		});
		// The search carried town 1 and state 20 from the widget, the default dates today+1 to
		// today+8, and 3 to 14 nights.
		assertEquals("1", Samo_Data.TOWNFROM.getSelectedId());
		assertEquals("20", Samo_Data.STATE.getSelectedId());
		assertEquals(Samo_Encoding.dMy(day(1)), Samo_Data.CHECKIN_BEG.get("selected"));
		assertEquals(Samo_Encoding.dMy(day(8)), Samo_Data.CHECKIN_END.get("selected"));
		assertEquals(3, Samo_Data.nights_from);
		assertEquals(14, Samo_Data.nights_to);
		// Every returned price has state Египет, so the search used the widget's country.
		for (Map<String, Object> p : Samo_Data.PRICES)
			assertEquals("Египет", p.get("state"));
	}

	@Test
	public void configScreenShowsOneErrorAndCancelsWhenServerFails() throws Exception {
		// baseUrl is static, so it is restored in finally even when an assertion fails.
		String server = Samo_Connect.baseUrl;
		try {
			Samo_Connect.baseUrl = "http://127.0.0.1:1/api/"; // nothing listens there
			WidgetConfig cfg = Robolectric.buildActivity(WidgetConfig.class, configureIntent(16)).setup().get();
			waitFor(errorShown(cfg));
			assertEquals(2, ShadowDialog.getShownDialogs().size()); // the progress dialog and one error
			((AlertDialog) cfg.errorDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(cfg.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(cfg).getResultCode());
		} finally {
			Samo_Connect.baseUrl = server;
		}
	}

	@Test
	public void widgetShowsFailureTextAndRefreshButtonWhenNoTourOrNoServer() throws Exception {
		// Widget 18 gets state 30 and 1 to 2 nights under the same prefix-plus-id keys the
		// configure screen uses. commit writes them before the update reads them.
		app.getSharedPreferences(WidgetConfig.WIDGET_PREF, 0).edit().putString(WidgetConfig.pref_state_id + 18, "30")
				.putInt(WidgetConfig.pref_nights_from + 18, 1).putInt(WidgetConfig.pref_nights_to + 18, 2).commit();
		String server = Samo_Connect.baseUrl;
		for (int id : new int[] {18, 19}) // 18: no tour of 1-2 nights; 19: no server
			try {
				if (id == 19)
					Samo_Connect.baseUrl = "http://127.0.0.1:1/api/";
				// Both failures end in the same failure text, with the refresh button visible.
				hostUpdate(id);
				assertEquals("Не удалось загрузить данные", text(widget(id), R.id.tvTownName));
				assertEquals(View.VISIBLE, widget(id).findViewById(R.id.ivRefresh).getVisibility());
			} finally {
				Samo_Connect.baseUrl = server;
			}
	}

	// --- the host's part and the user's gestures

	/** Binds the id and opens the configure activity named in the provider info, as a launcher does; returns it loaded. */
	WidgetConfig configure(int id) throws Exception {
		// Binding makes the manager know the id and its provider, so the widget's views can later
		// be read with getViewFor.
		shadowOf(mgr).bindAppWidgetId(id, new ComponentName(app, Widget.class));
		final WidgetConfig cfg = Robolectric.buildActivity(WidgetConfig.class, configureIntent(id)).setup().get();
		// Ready once the state spinner has more than one row and the progress dialog has closed.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cfg.spState.getCount() > 1 && !cfg.dialogProgress.isShowing();
			}
		});
		return cfg;
	}

	/** Binds the id and sends the update broadcast, as the app-widget service does at the update period. */
	void hostUpdate(int id) throws Exception {
		ComponentName provider = new ComponentName(app, Widget.class);
		shadowOf(mgr).bindAppWidgetId(id, provider);
		// The component is set explicitly so that deliverBroadcast can find the receiver class to
		// create.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		deliverBroadcast();
		waitFor(loaded(id));
	}

	Intent configureIntent(int id) throws Exception {
		// Loads the receiver's appwidget-provider XML and skips to its first start tag, the root
		// element. That element's android:configure attribute names the activity to open.
		XmlResourceParser info = app.getPackageManager().getReceiverInfo(new ComponentName(app, Widget.class), PackageManager.GET_META_DATA)
				.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (info.next() != XmlResourceParser.START_TAG);
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.setClassName(app, info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
	}

	/** Android hands an explicit broadcast to a new instance of the receiver it names; Robolectric registers none from the manifest. */
	void deliverBroadcast() throws Exception {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = null; // the newest explicit one: the analytics service broadcasts too, at its own time
		// The loop keeps overwriting last, so it ends on the newest intent with a component. A new
		// receiver is created by reflection and given that intent.
		for (Intent i : sent) if (i.getComponent() != null) last = i;
		((BroadcastReceiver) Class.forName(last.getComponent().getClassName()).newInstance()).onReceive(app, last);
	}

	/** Selects the row with this name as a user does, then waits for the screen's loads. */
	void pick(final WidgetConfig cfg, Spinner spinner, String name) throws Exception {
		// Every row whose name matches is selected, so with duplicate names the last one wins. If
		// nothing matches, the selection is left as it was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (name.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		ShadowLooper.idleMainLooper();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait also ends when an error dialog exists, so a failed load does not keep
				// it waiting.
				return !cfg.dialogProgress.isShowing() || cfg.errorDialog != null;
			}
		});
	}

	static void userSets(android.widget.NumberPicker picker, int value) {
		int old = picker.getValue();
		picker.setValue(value);
		// setValue does not call the change listener, so the listener is called by hand with the
		// old and new values, as a user scroll would.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	/** Opens the date button's calendar, taps the day today+days and returns the button's text. */
	String chooseDate(WidgetConfig cfg, int button, int days) throws Exception {
		cfg.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		// The calendars of both date buttons are looked up under the tag date_beg.
		CalendarDialog dlg = (CalendarDialog) cfg.getSupportFragmentManager().findFragmentByTag("date_beg");
		GridView grid = dlg.gridView;
		// dayString is read as a static list of xmlDate strings for the shown page. A result of -1
		// means the day is not on this page.
		int pos = CalendarAdapter.dayString.indexOf(Samo_Encoding.xmlDate(day(days)));
		while (pos < 0) { // a later month
			dlg.v.findViewById(R.id.next).performClick();
			ShadowLooper.idleMainLooper();
			pos = CalendarAdapter.dayString.indexOf(Samo_Encoding.xmlDate(day(days)));
		}
		// getChildAt counts from the first visible cell, so the adapter position is shifted by
		// getFirstVisiblePosition.
		View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the cell's centre, 50 ms apart, form a tap that the grid turns into
		// an item click.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		return text(cfg, button);
	}

	/** Taps the widget's text and returns the activity intent it starts. */
	Intent tap(int id) {
		widget(id).findViewById(R.id.tvTownName).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	// --- reading what is shown

	View widget(int id) {
		return shadowOf(mgr).getViewFor(id);
	}

	String shown(int id) {
		// Title and price text joined by ' | ', the same shape that expected builds.
		return text(widget(id), R.id.tvTownName) + " | " + text(widget(id), R.id.tvSumma);
	}

	static String text(Object screen, int viewId) {
		// Accepts an Activity or any View, for example the widget view returned by the manager.
		View v = screen instanceof Activity ? ((Activity) screen).findViewById(viewId) : ((View) screen).findViewById(viewId);
		return ((TextView) v).getText().toString();
	}

	Callable<Boolean> loaded(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				View w = widget(id);
				// The view is null until the manager holds views for this id. A GONE progress bar
				// means the last load has finished.
				return w != null && w.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
			}
		};
	}

	static Callable<Boolean> errorShown(final WidgetConfig cfg) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return cfg.errorDialog != null && !cfg.dialogProgress.isShowing();
			}
		};
	}

	static Calendar day(int fromToday) {
		Calendar c = Calendar.getInstance();
		// day(0) is now and day(1) is tomorrow. add rolls over month and year ends, so day(32) can
		// fall two months ahead.
		c.add(Calendar.DATE, fromToday);
		return c;
	}

	static String stateId(String name) {
		// Asks the server for the states of town 1 on every call. An unknown name gives null.
		for (Map<String, Object> s : Samo_Request.getState("1"))
			if (name.equals(s.get("name")))
				return s.get("id").toString();
		return null;
	}

	/** What the widget should show: the stand-in's cheapest tour for this search, asked for directly. */
	static String expected(String town, String state, Calendar beg, Calendar end, int from, int till, String title) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		// The fixed keys ADULT 2 and FREIGHT 1 are sent along with the town, state, yMd dates and
		// night range of the case under test.
		q.put("ADULT", "2");
		q.put("TOWNFROMINC", town);
		q.put("STATEINC", state);
		q.put("CHECKIN_BEG", Samo_Encoding.yMd(beg));
		q.put("CHECKIN_END", Samo_Encoding.yMd(end));
		q.put("NIGHTS_FROM", "" + from);
		q.put("NIGHTS_TILL", "" + till);
		q.put("FREIGHT", "1");
		Map<String, Object> best = null;
		// Keeps the price with the lowest discoCost, compared as floats. On a tie the earlier
		// price stays.
		for (Map<String, Object> p : new Samo_ArrayList(Samo_JSONConverter.convert(Samo_Request.getPrices(q).getJSONArray("PRICES"))))
			if (best == null || Float.parseFloat(p.get("discoCost").toString()) < Float.parseFloat(best.get("discoCost").toString()))
				best = p;
		int n = Integer.parseInt(best.get("nights").toString());
		// For a 7-night best price, this gives '<title> <checkIn> на 7 <word from getNightsText> |
		// от <price> <currency>'.
		return title + " " + best.get("checkIn") + " на " + n + " " + Samo_Data.getNightsText(RuntimeEnvironment.getApplication(), n)
				+ " | от " + best.get("price") + " " + best.get("currency");
	}
}
