/*
 * Drives the My tourists screen through Robolectric, starting from the main menu, and checks both
 * the visible list rows and the rows of the tourists table in the app's SQLite database. Shared
 * helpers open the list and open a row. On a phone the row opens as its own activity; on a large
 * landscape screen it opens in a pane beside the list. Other helpers fill the form by field tags,
 * save it, and delete through the context menu. Every test starts from the main screen that
 * HotelTest.mainScreen builds. After each test, MainSearchTest's reset runs, so static data from
 * one test does not reach the next.
 */
package com.elderix.samotravel.anextour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.host.HostedTabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My tourists: list, add, edit and save, delete from the context menu, and loading a saved tourist into the booking form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostedTabs.RealTabHost.class, HostedTabs.RealTabSpec.class, HostedTabs.TabActivities.class })
public class MyTouristsTest {

	// Each test here ends with the same reset the main-search tests use, so every test begins from
	// the same process state.
	@After
	public void freshProcess() {
		new MainSearchTest().freshProcess();
	}

	/** The main screen (the app started once per process, then opened again as the splash does) → menu → My tourists. */
	static ActivityController<Activity_MyTourists> myTourists() throws Exception {
		HotelTest.mainScreen();
		shadowOf(Samo_MainActivity.activity).clickMenuItem(R.id.myTourists);
		// The menu click only records the intent it started. That intent is taken from the main
		// activity's shadow and used to build the list screen. setup() runs the activity through
		// create, start, resume and visible before it is returned.
		return Robolectric.buildActivity(Activity_MyTourists.class, shadowOf(Samo_MainActivity.activity).getNextStartedActivity()).setup();
	}

	// Joins the text1 label of every adapter row with '|'. Each row view is built fresh through
	// getView with no convertView, so this works before the ListView has laid out any children. An
	// empty adapter gives an empty string.
	static String rows(Activity mt) {
		ListView lv = (ListView) mt.findViewById(android.R.id.list);
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s += (i > 0 ? "|" : "") + ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text1)).getText();
		return s;
	}

	/** Taps a row of the list; on a phone the tourist opens in its own screen. */
	static Activity_TouristsDetails openTourist(Activity mt, int row) {
		// Fires the list's item click for that position. The intent the list then started is read
		// from its shadow and built into a details activity.
		shadowOf((ListView) mt.findViewById(android.R.id.list)).performItemClick(row);
		Intent i = shadowOf(mt).getNextStartedActivity();
		return Robolectric.buildActivity(Activity_TouristsDetails.class, i).setup().get();
	}

	// Form rows are found by integer tag inside llTourist_Info0, and each row holds its own
	// etTouristItem. Tags 3 to 13 are text fields, and tag 2 holds the spinner.
	static EditText field(Activity d, int tag) {
		return (EditText) d.findViewById(R.id.llTourist_Info0).findViewWithTag(tag).findViewById(R.id.etTouristItem);
	}

	/** Types a tourist into the form (4/5: the two halves of lname) and saves it. */
	static void fillAndSave(Activity d) {
		// v[tag - 3] maps tags 3..13 onto these eleven values. For example, tag 5 gets PETROVA,
		// tag 9 gets 0123456 and tag 11 gets 01.01.2020, and later assertions read these back as
		// the surname, pnumber and pgiven.
		String[] v = { "01.02.1985", "ANNA", "PETROVA", "ANNA@EXAMPLE.COM", "79160000000", "45", "0123456", "01.01.2030", "01.01.2020", "OVD", "MOSCOW" };
		for (int tag = 3; tag < 14; tag++)
			field(d, tag).setText(v[tag - 3]);
		((Spinner) d.findViewById(R.id.llTourist_Info0).findViewWithTag(2).findViewById(R.id.spTouristItem)).setSelection(1);
		d.findViewById(R.id.btnSaveTourist).performClick();
		// Drains whatever the save posted to the main looper before the caller checks the list,
		// the toast or the table.
		ShadowLooper.idleMainLooper();
	}

	static Cursor tourists(Activity a) {
		// Opens a new Samo_DB on the same context and reads every tourist ordered by id, so cursor
		// positions follow insertion order.
		return new Samo_DB(a).getReadableDatabase().rawQuery("SELECT * FROM tourists ORDER BY id", null);
	}

	static String column(Cursor c, int row, String name) {
		c.moveToPosition(row);
		return c.getString(c.getColumnIndex(name));
	}

	/** Long-presses a row and picks the context menu's only item. */
	static void deleteRow(Activity mt, int row) {
		ListView lv = (ListView) mt.findViewById(android.R.id.list);
		// populateItems makes the ListView create its child rows, so getChildAt(row) returns a
		// real view to show the context menu for.
		shadowOf(lv).populateItems();
		lv.showContextMenuForChild(lv.getChildAt(row));
		// The context menu is read as the latest AlertDialog. Its first entry must be the delete
		// text before that entry is clicked.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mt.getString(R.string.delete_tourist), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	@Test
	public void listAddEditAndSave() throws Exception {
		Activity_MyTourists mt = myTourists().get();
		assertEquals("new", rows(mt)); // an empty table gets a placeholder
		mt.findViewById(R.id.rlAddTourists).performClick();
		// The add button appends a row labelled NEW after the placeholder row labelled new, so the
		// tourist to fill is row 1.
		assertEquals("new|NEW", rows(mt));

		fillAndSave(openTourist(mt, 1));
		assertEquals(mt.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertEquals("new|PETROVA ANNA", rows(mt));
		Cursor c = tourists(mt);
		// Dates typed as dd.MM.yyyy are stored as yyyy-MM-dd, so 01.02.1985 becomes 1985-02-01.
		assertEquals("1985-02-01", column(c, 1, "born"));
		assertEquals("FEMALE", column(c, 1, "sex"));
		assertEquals("2030-01-01", column(c, 1, "pexpire"));
		assertEquals("ANNA@EXAMPLE.COM", column(c, 1, "email"));

		Activity_TouristsDetails d = openTourist(mt, 1); // edit: the form shows what was saved
		// The stored lname PETROVA ANNA is split back into two fields: the surname goes to tag 5
		// and the first name to tag 4.
		assertEquals("PETROVA", field(d, 5).getText().toString());
		assertEquals("ANNA", field(d, 4).getText().toString());
		assertEquals("01.02.1985", field(d, 3).getText().toString());
		assertEquals(1, ((Spinner) d.findViewById(R.id.llTourist_Info0).findViewWithTag(2).findViewById(R.id.spTouristItem)).getSelectedItemPosition());
		field(d, 9).setText("7654321");
		d.findViewById(R.id.btnSaveTourist).performClick();
		c = tourists(mt);
		// There are still two rows, so saving the opened tourist updated it instead of inserting
		// another.
		assertEquals(2, c.getCount());
		assertEquals("7654321", column(c, 1, "pnumber"));
		assertEquals("PETROVA ANNA", column(c, 1, "lname"));

		d = openTourist(mt, 0); // a surname alone
		field(d, 5).setText("SIDOROV");
		field(d, 4).setText("");
		d.findViewById(R.id.btnSaveTourist).performClick();
		// With an empty first name, the label is the surname alone with no trailing space, and the
		// row order is unchanged.
		assertEquals("SIDOROV|PETROVA ANNA", rows(mt));
	}

	@Test
	public void aFirstVersionDatabaseIsUpgradedAndKeepsTheIssueDate() throws Exception {
		// Creates a version-1 SamoDB file before the app first opens its database. This tourists
		// table has no pgiven column.
		SQLiteDatabase v1 = RuntimeEnvironment.getApplication().openOrCreateDatabase("SamoDB", 0, null);
		v1.execSQL("create table tourists (id integer primary key autoincrement, lname text, born text, pserie text, pnumber text, pexpire text, pgivenorg text,"
				+ " pgivencode text, address text, phone text, mobile text, email text, sex text, human text, name text, nationality text, bornplace text,"
				+ " bornplaceKey text, uid text, additional text, ptype text)");
		// Marking the file as version 1 makes the app's database helper upgrade it when myTourists
		// first reads the list.
		v1.setVersion(1);
		v1.close();
		Activity_MyTourists mt = myTourists().get();
		fillAndSave(openTourist(mt, 0));
		// Tag 11's value 01.01.2020 reaches pgiven, a column the version-1 schema lacked, so the
		// upgrade added it.
		assertEquals("2020-01-01", column(tourists(mt), 0, "pgiven"));
	}

	@Test
	public void deleteFromContextMenuThenSaveAnotherAndPlaceholderForTheLast() throws Exception {
		Activity_MyTourists mt = myTourists().get();
		mt.findViewById(R.id.rlAddTourists).performClick();
		// Deleting the placeholder at row 0 leaves only the added NEW row and shows the delete
		// toast.
		deleteRow(mt, 0);
		assertEquals("NEW", rows(mt));
		assertEquals(mt.getString(R.string.delete), ShadowToast.getTextOfLatestToast());
		fillAndSave(openTourist(mt, 0)); // a tourist opened after a delete is saved
		assertEquals("PETROVA ANNA", rows(mt));
		deleteRow(mt, 0); // the last one: a new placeholder takes its place
		assertEquals("new", rows(mt));
		// The placeholder that replaces the last tourist is a table row too, so exactly one row
		// remains.
		assertEquals(1, tourists(mt).getCount());
	}

	@Test
	public void savedTouristLoadsIntoTheBookingForm() throws Exception {
		Activity_MyTourists mt = myTourists().get();
		fillAndSave(openTourist(mt, 0));

		// Opens the booking form, then presses the add-tourist button of slot tourist0. That opens
		// a dialog listing the saved tourists, here only the one just saved.
		Activity_BronInfo ab = BookingTest.form();
		ab.llTourists.findViewWithTag("tourist0").findViewById(R.id.btnAddTourist).performClick();
		ListView lv = BookingTest.list(ab, "dlg_add_tourist_0");
		assertEquals(1, lv.getCount());
		// The list-level performItemClick needs a view, so a fresh row view from the adapter is
		// passed for position 0.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ShadowLooper.idleMainLooper();
		// Choosing the tourist copies it into Samo_Data slot 0 with lname whole. The booking form
		// then splits lname into tags 5 and 4, as the My tourists form does.
		assertEquals("PETROVA ANNA", Samo_Data.getTourist(0, "lname"));
		assertEquals("PETROVA", BookingTest.field(ab, 0, 5).getText().toString());
		assertEquals("ANNA", BookingTest.field(ab, 0, 4).getText().toString());
		assertEquals("01.02.1985", BookingTest.field(ab, 0, 3).getText().toString());
		assertEquals("0123456", BookingTest.field(ab, 0, 9).getText().toString());
	}

	@Test
	public void listTurnedOnAPhoneStartsNoTouristScreen() throws Exception {
		ActivityController<Activity_MyTourists> list = myTourists();
		openTourist(list.get(), 0).finish(); // a tourist looked at, then Back
		list.recreate(); // e.g. the phone is turned
		// A recreated list must not start the details screen of a tourist that was already closed.
		assertNull(shadowOf(list.get()).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void listTurnedAfterTheTouristOpenBesideItWasDeletedShowsNoForm() throws Exception {
		ActivityController<Activity_MyTourists> list = myTourists();
		// On a large landscape screen the item click shows the form in the list's own layout; no
		// activity is started.
		shadowOf((ListView) list.get().findViewById(android.R.id.list)).performItemClick(0);
		ShadowLooper.idleMainLooper();
		deleteRow(list.get(), 0); // the only one: a placeholder takes its place, its form stays open
		list.recreate(); // the tablet is turned: the form opens again for the deleted tourist
		ShadowLooper.idleMainLooper();
		// After the recreate, no form pane exists for the deleted tourist.
		assertNull(list.get().findViewById(R.id.llTourist_Info0));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void onALargeScreenTouristsOpenBesideTheListAreSavedWhenAnotherIsChosenAndAFreshListShowsItsFirst() throws Exception {
		ActivityController<Activity_MyTourists> list = myTourists();
		Activity_MyTourists mt = list.get();
		ListView lv = (ListView) mt.findViewById(android.R.id.list);
		shadowOf(lv).performItemClick(0);
		ShadowLooper.idleMainLooper();
		fillAndSave(mt);
		mt.findViewById(R.id.rlAddTourists).performClick(); // the added tourist opens in the pane
		ShadowLooper.idleMainLooper();
		// The pane now shows the added tourist, whose surname field holds the NEW label.
		assertEquals("NEW", field(mt, 5).getText().toString());
		field(mt, 9).setText("999");
		shadowOf(lv).performItemClick(0); // choosing another tourist saves the open one first
		ShadowLooper.idleMainLooper();
		assertEquals("PETROVA", field(mt, 5).getText().toString());
		// Row 1 is the added tourist, stored with the 999 typed just before another row was
		// chosen.
		assertEquals("999", column(tourists(mt), 1, "pnumber"));
		assertNull(shadowOf(mt).getNextStartedActivity());

		list.pause().saveInstanceState(new Bundle()).stop().destroy(); // Home, then the screen is left
		// A list screen opened from the menu again shows row 0's form, not the tourist that was
		// open before.
		Activity_MyTourists again = myTourists().get();
		ShadowLooper.idleMainLooper();
		assertEquals("NEW", field(again, 5).getText().toString()); // its first tourist, not the form kept before
	}
}
