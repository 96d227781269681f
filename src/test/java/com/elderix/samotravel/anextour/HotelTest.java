/*
 * Opens the hotel screen the way a user does (main screen OK, search results, a tap on the hotel's
 * row) and checks each tab and action of Samo_HotelActivity against what the server returns.
 * mainScreen() starts the app through AppStart once per process; later calls only reboot and
 * relaunch Samo_MainActivity, then wait until Fragment_Filter.btnOK is a new, enabled button.
 * Started activities are taken from the application's queue with nextStarted() and run through the
 * full Robolectric lifecycle by launch(). tab() switches the TabHost and returns the child
 * activity from the screen's LocalActivityManager. ClaimsTest also uses launch().
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.host.AppStart;
import stubs.host.HostedTabs;

import static stubs.host.AppStart.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hotel screen's jobs, each from a row of the app's own search result against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostedTabs.RealTabHost.class, HostedTabs.RealTabSpec.class, HostedTabs.TabActivities.class })
public class HotelTest {

	static <T extends Activity> T launch(Class<T> c, Intent i) {
		// setup() runs create, start, post-create, resume and visible, so the views are attached
		// before the test reads them.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static Intent nextStarted() {
		// Pops the oldest unconsumed start from the application's queue, or returns null when none
		// is left; each call consumes one intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// Static, so it stays true for every later test of this class in the same process.
	static boolean started;

	/** The app starts once per process (test class); later tests open its main screen again, as the splash does. */
	static void mainScreen() throws Exception {
		if (!started) {
			started = true;
			// Only the first call in the process starts the app; it returns here and skips the
			// relaunch below.
			AppStart.start();
			return;
		}
		AppStart.boot();
		// The old button is kept so the wait can tell the new screen's button, which the fragment
		// writes to the static field, from the previous one; without it the wait could pass on a
		// stale but enabled button.
		final View oldOK = Fragment_Filter.btnOK;
		launch(Samo_MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), Samo_MainActivity.class));
		waitFor(() -> Fragment_Filter.btnOK != oldOK && Fragment_Filter.btnOK.isEnabled());
	}

	static Samo_HotelActivity openHotel(String hotel) throws Exception {
		mainScreen();
		return search(hotel);
	}

	/** The search the main screen's OK runs, then a tap on the first result row of the given hotel. */
	static Samo_HotelActivity search(String hotel) throws Exception {
		Fragment_Filter.btnOK.performClick();
		// The OK click queues the results activity, which is launched from that intent.
		final FragmentActivity_Search_Result results = launch(FragmentActivity_Search_Result.class, nextStarted());
		// lvSearch is polled because the results list appears only after the search completes.
		waitFor(() -> results.findViewById(R.id.lvSearch) != null);
		ListView lv = (ListView) results.findViewById(R.id.lvSearch);
		int row = 0;
		// Walks Samo_Data.PRICES to the first row whose hotel matches; if none matches, get()
		// throws IndexOutOfBoundsException.
		while (!Samo_Data.PRICES.get(row).get("hotel").equals(hotel))
			row++;
		// A null view is passed, with position and id both equal to the PRICES index.
		lv.performItemClick(null, row, row);
		return openHotel(nextStarted());
	}

	static Samo_HotelActivity openHotel(Intent intent) throws Exception {
		final Samo_HotelActivity h = launch(Samo_HotelActivity.class, intent);
		// Waits until tab() can return the booking tab's activity; tab() also selects that tab, so
		// every test starts on it.
		waitFor(() -> tab(h, "tab_hotelBron") != null);
		return h;
	}

	/** The activity the tab shows, once it is selected. */
	static Activity tab(Samo_HotelActivity h, String tag) {
		if (!tag.equals(h.tabHost.getCurrentTabTag()))
			h.tabHost.setCurrentTabByTag(tag);
		// The child activity is looked up by the same tag the tab uses; the lookup gives null
		// until that tab's activity exists.
		return h.mLocalActivityManager.getActivity(tag);
	}

	static String text(Activity a, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is not in the activity's layout.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void hotelOpensFromSearchResultWithNameAddressPictureAndContacts() throws Exception {
		final Samo_HotelActivity h = openHotel("SEA BREEZE");
		assertEquals("SEA BREEZE 3*", text(h, R.id.tvHotelName));
		assertEquals("Анталья, Турция", text(h, R.id.tvHotelState));
		assertTrue(text(h, R.id.tvEmail).contains("support@suntravel.example"));
		assertEquals(View.VISIBLE, h.findViewById(R.id.btnQuestions).getVisibility());
		// the picture from the server replaces the loading placeholder
		waitFor(() -> ((ImageView) h.findViewById(R.id.ivHotelPic)).getDrawable() instanceof BitmapDrawable);
		// Six tabs: booking, info, photo, map, and the two web search tabs used by the tests
		// below.
		assertEquals(6, h.tabHost.getTabWidget().getTabCount());
	}

	@Test
	public void bookingTabSelectsAnOfferAndBookOpensTheBookingForm() throws Exception {
		Samo_HotelActivity h = openHotel("SEA BREEZE");
		Activity bron = tab(h, "tab_hotelBron");
		// The offer rows are the children of flPriceHotelBron's first child, one per entry of
		// Samo_Data.PRICES_HOTEL_BRON and in the same order.
		ViewGroup rows = (ViewGroup) ((ViewGroup) bron.findViewById(R.id.flPriceHotelBron)).getChildAt(0);
		assertEquals(Samo_Data.PRICES_HOTEL_BRON.size(), rows.getChildCount());
		assertTrue(rows.getChildCount() > 1);
		// The second offer is chosen so the test shows that the selection, and not just the first
		// row, reaches the booking intent.
		Map<String, Object> offer = Samo_Data.PRICES_HOTEL_BRON.get(1);
		assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.tvRoomName)).getText().toString().startsWith(offer.get("room").toString()));
		rows.getChildAt(1).performClick();
		bron.findViewById(R.id.btnOK).performClick();
		Intent booking = nextStarted();
		assertEquals(Activity_BronInfo.class.getName(), booking.getComponent().getClassName());
		assertEquals(offer.get("id"), booking.getStringExtra("priceId"));
		// The hotel screen publishes the chosen offer as the same object in the static Price.
		assertSame(offer, Samo_HotelActivity.Price);
		// claimDocument is cleared so the wait below shows that the form loaded its own document.
		Samo_Data.claimDocument = null;
		final Activity form = launch(Activity_BronInfo.class, booking);
		waitFor(() -> Samo_Data.claimDocument != null);
		assertFalse(form.isFinishing());
	}

	@Test
	public void changingTheCheckInDateReopensTheHotelForThatDate() throws Exception {
		Samo_HotelActivity h = openHotel("SEA BREEZE");
		Activity bron = tab(h, "tab_hotelBron");
		bron.findViewById(R.id.llCalendar).performClick();
		// The calendar is a dialog fragment shown through a transaction, so the looper is idled
		// before looking it up by tag.
		ShadowLooper.idleMainLooper();
		CalendarDialog dlg = (CalendarDialog) ((android.support.v4.app.FragmentActivity) bron).getSupportFragmentManager()
				.findFragmentByTag("dlg_calendar");
		// Takes the item right after the selected date in the adapter's items; each item is a
		// year-month-day string, as the split below reads it.
		String day = (String) dlg.adapter.items.get(dlg.adapter.items.indexOf(dlg.getSelectedDate()) + 1);
		// The day's index in CalendarAdapter.dayString is used as the grid child's position.
		int pos = CalendarAdapter.dayString.indexOf(day);
		View cell = dlg.gridView.getChildAt(pos);
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		// A down and an up at the cell's centre, 50 ms apart, are passed to the dialog's own
		// onTouch as a tap on that day.
		dlg.onTouch(dlg.gridView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		dlg.onTouch(dlg.gridView, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		Intent again = nextStarted();
		assertEquals(Samo_HotelActivity.class.getName(), again.getComponent().getClassName());
		String[] ymd = day.split("-");
		// Builds day.month.year without leading zeros: the parts Y, 07, 05 give 5.7.Y.
		String checkIn = Integer.parseInt(ymd[2]) + "." + Integer.parseInt(ymd[1]) + "." + ymd[0];
		assertEquals(checkIn, again.getStringExtra("checkIn"));
		Samo_HotelActivity h2 = openHotel(again);
		assertTrue(text(tab(h2, "tab_hotelBron"), R.id.tvCheckInNights).contains(checkIn));
		// The reload must have asked for the chosen date: the first offer's checkIn equals it in
		// dMy form.
		assertEquals(Samo_Encoding.dMy(checkIn), Samo_Data.PRICES_HOTEL_BRON.get(0).get("checkIn"));
	}

	@Test
	public void checkInDialogClosedAfterARotationKeepsTheHotel() throws Exception {
		Activity bron = tab(openHotel("SEA BREEZE"), "tab_hotelBron");
		bron.findViewById(R.id.llCalendar).performClick();
		ShadowLooper.idleMainLooper();
		// Saving the state and building a new Activity_TabHotelBron from it acts as a rotation;
		// the restored FragmentManager re-creates the calendar under the same tag.
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(bron, state);
		Activity_TabHotelBron rotated = Robolectric.buildActivity(Activity_TabHotelBron.class, bron.getIntent()).setup(state).get();
		((CalendarDialog) rotated.getSupportFragmentManager().findFragmentByTag("dlg_calendar")).dismiss();
		ShadowLooper.idleMainLooper();
		// Dismissing the restored dialog must not finish the booking tab's activity.
		assertFalse(rotated.isFinishing());
	}

	@Test
	public void addToFavouritesStoresTheHotel() throws Exception {
		Samo_HotelActivity h = openHotel("SEA BREEZE");
		tab(h, "tab_hotelBron").findViewById(R.id.btnAddToFavorites).performClick();
		assertEquals(h.getString(R.string.has_added_to_favorites), ShadowToast.getTextOfLatestToast());
		// The favourite is looked up by the hotel's key, passed as a string.
		Cursor c = new Samo_DB(h).getReadableDatabase().rawQuery("SELECT name FROM favorite_hotels WHERE id = ?", new String[] { "1001" });
		assertTrue(c.moveToFirst());
		assertEquals("SEA BREEZE", c.getString(0));
	}

	@Test
	public void infoTabShowsDescriptionReviewsAddressPhoneStarsAndExtras() throws Exception {
		Activity info = tab(openHotel("SEA BREEZE"), "tab_hotelInfo");
		assertEquals("Lara Cd. 12, Antalya", text(info, R.id.tvAddress));
		assertEquals("+90 242 111 2233", text(info, R.id.tvTelephone));
		assertEquals("https://seabreeze.example/", text(info, R.id.tvWeb));
		assertEquals("3*", text(info, R.id.tvHotelType));
		assertEquals("Песчаный, 300 м", text(info, R.id.tvBeach));
		assertEquals("85", text(info, R.id.tvNumberOfRooms));
		// no fax: its label and value are hidden
		assertEquals(View.GONE, info.findViewById(R.id.tvFax).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.tvFaxConst).getVisibility());
		// The description is loaded into the WebView as data, so the shadow's last loaded data is
		// the HTML the tab built.
		String page = shadowOf((WebView) info.findViewById(R.id.tvHotelInfo)).getLastLoadData().data;
		// page is the assertion message, so a failure shows the HTML.
		assertTrue(page, page.contains("пляжа Лара") && page.contains("Anna") && page.contains("Оценка: <b>4</b>"));
	}

	@Test
	public void photoTabPagesWithItsIndicatorAndADoubleTapOpensTheGallery() throws Exception {
		Activity foto = tab(openHotel("SEA BREEZE"), "tab_hotelFoto");
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) foto.findViewById(R.id.pager);
		CirclePageIndicator indicator = (CirclePageIndicator) foto.findViewById(R.id.indicator);
		assertEquals(2, pager.getAdapter().getCount());
		// Moving the pager to page 1 must update the indicator's currentPage at once.
		pager.setCurrentItem(1);
		assertEquals(1, indicator.currentPage);
		ShadowLooper.idleMainLooper();
		// Idling lets the pager lay out page 1, which the test takes to be its last child.
		View page = pager.getChildAt(pager.getChildCount() - 1);
		assertEquals("SEA BREEZE 2", ((TextView) page.findViewById(R.id.tvFotoDescr)).getText().toString());
		View image = page.findViewById(R.id.ivFoto);
		// two double taps: only the first opens the gallery
		for (int t = 0; t < 800; t += 200) {
			image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		Intent gallery = nextStarted();
		assertEquals(Activity_HotelFoto.class.getName(), gallery.getComponent().getClassName());
		// The gallery opens at the pager's current page, 1.
		assertEquals(1, gallery.getIntExtra("pageNumber", -1));
		// A second start would mean that the second double tap also opened the gallery.
		assertNull(nextStarted());
		Activity_HotelFoto full = launch(Activity_HotelFoto.class, gallery);
		// The full-screen gallery starts on the page it was given, and its indicator follows.
		assertEquals(1, ((android.support.v4.view.ViewPager) full.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(1, ((CirclePageIndicator) full.findViewById(R.id.indicator)).currentPage);
	}

	@Test
	public void galleryRestoredAfterProcessDeathStillOpensOnDoubleTap() throws Exception {
		openHotel("SEA BREEZE");
		Intent gallery = new Intent(RuntimeEnvironment.getApplication(), Activity_HotelFoto.class).putExtra("pageNumber", 1);
		ActivityController<Activity_HotelFoto> gone = Robolectric.buildActivity(Activity_HotelFoto.class, gallery).setup();
		Bundle state = new Bundle();
		// State is saved before the gallery is destroyed, so the instance built from it below is
		// restored the way Android restores an activity after the process is killed.
		gone.saveInstanceState(state).pause().stop().destroy();
		ActivityController<Activity_HotelFoto> full = Robolectric.buildActivity(Activity_HotelFoto.class, gallery).setup(state);
		ShadowLooper.idleMainLooper();
		View image = full.get().findViewById(R.id.ivFoto);
		// t runs 0 and 200: one double tap.
		for (int t = 0; t < 400; t += 200) {
			image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		assertEquals(Activity_HotelFoto.class.getName(), nextStarted().getComponent().getClassName());
		full.pause().stop().destroy(); // the user leaves the gallery
	}

	@Test
	public void mapTabShowsTheFoundHotelsAndAnInfoWindowClickOpensTheHotelClicked() throws Exception {
		Activity map = tab(openHotel("SEA BREEZE"), "tab_hotelMap");
		SupportMapFragment f = (SupportMapFragment) ((android.support.v4.app.FragmentActivity) map).getSupportFragmentManager()
				.findFragmentById(R.id.map);
		GoogleMap m = f.getMap();
		assertEquals(15.5f, m.getCameraPosition().zoom, 0);
		// The camera starts at zoom 15.5 over the current hotel; the 1e-9 tolerance allows only
		// rounding.
		assertEquals(36.8529, m.getCameraPosition().target.latitude, 1e-9);
		((Spinner) map.findViewById(R.id.layers_spinner)).setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, m.getMapType());
		// the stand-in map's view (r7 wraps it): the open info window, then one row per marker
		ViewGroup markers = (ViewGroup) ((ViewGroup) f.getView()).getChildAt(0);
		// Three children: the info window at 0, then one child per hotel marker.
		assertEquals(3, markers.getChildCount());
		assertEquals("SEA BREEZE 3* (Анталья)", ((TextView) markers.getChildAt(1)).getText());
		View alanya = null;
		// Looks for the other hotel's marker by title; if none matches, alanya stays null and
		// performClick throws.
		for (int i = 1; i < markers.getChildCount(); i++)
			if (((TextView) markers.getChildAt(i)).getText().equals("ALANYA GARDEN 4* (Аланья)"))
				alanya = markers.getChildAt(i);
		alanya.performClick();
		// Clicking the marker fills the info window, whose snippet must contain the expected
		// figure for that hotel.
		assertTrue(((TextView) markers.getChildAt(0).findViewById(R.id.snippet)).getText().toString().contains("60200"));
		markers.getChildAt(0).performClick();
		Intent opened = nextStarted();
		// The info window click must start exactly one hotel screen.
		assertNull(nextStarted());
		// PricePos is that hotel's row index in Samo_Data.PRICES, or -1 if the extra is missing.
		int row = opened.getIntExtra("PricePos", -1);
		assertEquals("ALANYA GARDEN", Samo_Data.PRICES.get(row).get("hotel"));
		assertEquals("1003", opened.getStringExtra("hotelKey"));
		Samo_HotelActivity h = openHotel(opened);
		// Opening the intent must switch the static Price to the clicked hotel.
		assertEquals("ALANYA GARDEN", Samo_HotelActivity.Price.get("hotel"));
		assertEquals("ALANYA GARDEN 4*", text(h, R.id.tvHotelName));
	}

	@Test
	public void yandexAndGoogleTabsOpenABrowserSearchAndReturnToTheOffers() throws Exception {
		Samo_HotelActivity h = openHotel("SEA BREEZE");
		// Selecting a web search tab starts a browser intent and then switches back to the booking
		// tab.
		h.tabHost.setCurrentTabByTag("tab_yandex");
		Intent yandex = nextStarted();
		assertEquals(Intent.ACTION_VIEW, yandex.getAction());
		// The query is built from the hotel's name, stars and town joined by +, then encoded with
		// Samo_Encoding.URLEncodetoUTF8.
		assertEquals("http://yandex.ru/yandsearch?text=" + Samo_Encoding.URLEncodetoUTF8("отель+SEA BREEZE+3*+Анталья"), yandex.getDataString());
		assertEquals("tab_hotelBron", h.tabHost.getCurrentTabTag());
		h.tabHost.setCurrentTabByTag("tab_google");
		assertTrue(nextStarted().getDataString().startsWith("https://www.google.ru/search?q="));
		assertEquals("tab_hotelBron", h.tabHost.getCurrentTabTag());
	}

	@Test
	public void supportEmailAndPhoneOpenMailAndDialer() throws Exception {
		Samo_HotelActivity h = openHotel("SEA BREEZE");
		// a mail app but no Gmail: the app falls back to a plain send
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "org.example.mail";
		mailApp.activityInfo.name = "org.example.mail.Compose";
		shadowOf(h.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/octet-stream"), mailApp);
		// With checkActivities on, startActivity fails for intents that no activity resolves, so
		// only the registered mail app can take the send; the check is switched off right after
		// the click.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		h.findViewById(R.id.llEmail).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		Intent mail = nextStarted();
		// The send intent names no component, so it is not aimed at one specific app.
		assertNull(mail.getComponent());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@suntravel.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		h.findViewById(R.id.llPhone).performClick();
		// The phone row starts a tel: URI for the support number.
		assertEquals("tel:+74951112233", nextStarted().getDataString());
	}

	@Test
	public void stopSaleAndNoSeatOffersCannotBeChosenOrBooked() throws Exception {
		mainScreen();
		// the settings screen's stop-sale and seats filters off: the search lists such offers too
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("chbStopSale", false).putBoolean("chbFreightFilter", false).commit();
		// search() is used rather than openHotel(), so the preference change made after
		// mainScreen() applies to the search it runs.
		Activity bron = tab(search("LARA STAR"), "tab_hotelBron");
		ViewGroup rows = (ViewGroup) ((ViewGroup) bron.findViewById(R.id.flPriceHotelBron)).getChildAt(0);
		assertTrue(rows.getChildCount() > 0);
		// No row may have a click listener and OK must stay disabled, so no offer can be chosen or
		// booked.
		for (int i = 0; i < rows.getChildCount(); i++)
			assertFalse(rows.getChildAt(i).hasOnClickListeners());
		assertFalse(bron.findViewById(R.id.btnOK).isEnabled());
	}

	@Test
	public void hotelInfoErrorShowsTheServersMessageAndCancelClosesTheScreen() throws Exception {
		mainScreen();
		// price() loads PRICES so that PricePos 0 refers to a row, while the hotel key is one the
		// server does not know.
		Samo_Request.price();
		Intent unknown = new Intent(RuntimeEnvironment.getApplication(), Samo_HotelActivity.class)
				.putExtra("PricePos", 0).putExtra("hotelKey", "9999").putExtra("hotelImage", "");
		final Samo_HotelActivity h = launch(Samo_HotelActivity.class, unknown);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error: Hotel not found: 9999", shadowOf(dlg).getMessage().toString());
		// The negative button must close the hotel screen once the looper runs its handler.
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(h.isFinishing());
	}

	@Test
	public void aPriceRowThatIsGoneClosesTheHotelWithoutLoading() throws Exception {
		mainScreen();
		Samo_Request.price();
		Samo_HotelActivity h = launch(Samo_HotelActivity.class, new Intent(RuntimeEnvironment.getApplication(), Samo_HotelActivity.class)
				.putExtra("PricePos", Samo_Data.PRICES.size()));
		assertTrue(h.isFinishing());
		assertNull(h.task);
	}
}
