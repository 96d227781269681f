/*
 * Starts the app with a wrong password and checks that the error dialog appears. It then restores
 * the password and checks that the dialog's positive button logs in again and loads the filter.
 * Both waits poll the main looper up to 200 times, 50 ms apart, so each gives up after about 10 s.
 */
package com.elderix.samotravel.anextour;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.host.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {

	@Test
	public void wrongPasswordShowsErrorDialogWhoseReloginLoadsTheFilter() throws Exception {
		// Samo_Data.pass is static and outlives this test, so the real value is kept here to be
		// put back before the relogin.
		String pass = Samo_Data.pass;
		AppStart.boot();
		Samo_Data.pass = "wrong";
		Robolectric.buildActivity(Samo_MainActivity.class).setup();
		AlertDialog dialog = null;
		// The dialog comes from a background login, so the loop sleeps real time and idles the
		// main looper until a dialog exists or 200 rounds pass.
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull(dialog);
		assertEquals("Error: Authorization error", shadowOf(dialog).getMessage().toString());
		// The password is restored before the click, because the relogin that the button starts
		// must read the correct one.
		Samo_Data.pass = pass;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 200 && !Fragment_Filter.btnOK.isEnabled(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(Fragment_Filter.btnOK.isEnabled());
		// The message argument prints the rows the server returned, in case the chosen departure
		// town is missing from them.
		assertTrue(AppStart.rows(), AppStart.rows().contains(Samo_Data.TOWNFROM.getSelectedName()));
	}
}
