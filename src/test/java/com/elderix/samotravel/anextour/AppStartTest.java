/*
 * Starts the app as its launcher does and checks that the main screen opens with the search filter
 * loaded from the server.
 */
package com.elderix.samotravel.anextour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensMainScreenWithFilterLoadedFromServer() throws Exception {
		// AppStart.start returns the activity that opens, and the main screen must be first. The
		// rows text must show the chosen departure town and country, and the town, country and
		// hotel lists must be filled.
		assertEquals(Samo_MainActivity.class, AppStart.start().getClass());
		String rows = AppStart.rows();
		assertTrue(rows, rows.contains(Samo_Data.TOWNFROM.getSelectedName() + " - " + Samo_Data.STATE.getSelectedName()));
		assertTrue(rows, Samo_Data.TOWNFROM.size() > 1 && Samo_Data.STATE.size() > 0 && Samo_Data.HOTELS.size() > 1);
		assertTrue(rows, rows.contains(Samo_Encoding.dMy(Samo_Request.getDateBeg())));
		assertTrue(Fragment_Filter.btnOK.isEnabled());
		// A second start in the same test, with static state kept, must again land on the main
		// screen.
		assertEquals("relaunched while the process lives", Samo_MainActivity.class, AppStart.start().getClass());
	}
}
