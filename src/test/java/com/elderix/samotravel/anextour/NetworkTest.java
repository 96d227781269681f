/*
 * Checks that a request sent with a spoiled session id logs in again and is repeated. A GET for
 * departure towns still returns data and leaves a new sid. A calc POST after broninit ends with
 * errCode -1 and the same moneys total it had before the sid was spoiled.
 */
package com.elderix.samotravel.anextour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The session rules of the app's network layer, against the stand-in tour server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	@Test
	public void expiredSessionLogsInAgainAndRepeatsGetAndPost() throws Exception {
		AppStart.start();
		Samo_Connect.sid = "expired";
		assertTrue(Samo_Request.getTownFrom().size() > 0);
		assertNotEquals("expired", Samo_Connect.sid);

		// Loads prices and starts a booking from the first one, so the claim document has a moneys
		// value to compare against.
		Samo_Request.price();
		Samo_Request.broninit(Samo_Data.PRICES.get(0).get("id").toString());
		Object cost = Samo_Data.claimDocument.get("moneys");
		Samo_Connect.sid = "expired";
		Samo_Request.calc();
		assertEquals(-1, Samo_Connect.errCode);
		assertEquals(cost.toString(), Samo_Data.claimDocument.get("moneys").toString());
	}
}
