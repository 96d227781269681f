package com.elderix.samotravel.anextour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

import stubs.host.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Login, session and search through the app's own network layer, against the stand-in tour server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	static final String PASS = Samo_Data.pass;
	static boolean started;

	/** The app starts once per class (one process); each test then works on the filter it loaded. */
	@Before
	public void boot() throws Exception {
		Samo_Data.pass = PASS;
		if (!started) AppStart.start();
		else AppStart.boot();
		started = true;
	}

	@Test
	public void loginThenSearchListsOffersCheapestFirstAndPages() {
		Samo_Request.price();
		ArrayList<Map<String, Object>> first = new ArrayList<Map<String, Object>>(Samo_Data.PRICES);
		assertTrue(first.size() > 0 && Samo_Data.PAGES_COUNT > 1);
		for (int i = 1; i < first.size(); i++)
			assertTrue(Integer.valueOf(first.get(i - 1).get("discoCost").toString()) <= Integer.valueOf(first.get(i).get("discoCost").toString()));
		Samo_Request.price(2);
		assertEquals(2, Samo_Data.PAGE);
		assertTrue(Samo_Data.PRICES.size() > first.size());
	}

	@Test
	public void wrongPasswordFailsTheDigestCheckAndTheRightOneLogsIn() {
		Samo_Data.pass = "wrong";
		assertEquals("Authorization error", Samo_Connect.login(Samo_Data.login, Samo_Data.pass));
		assertTrue(Samo_Connect.errCode >= 0);
		Samo_Data.pass = PASS;
		String sid = Samo_Connect.login(Samo_Data.login, Samo_Data.pass);
		assertEquals(Samo_Connect.sid, sid);
		assertEquals(-1, Samo_Connect.errCode);
	}

	@Test
	public void expiredSessionLogsInAgainAndRepeatsGetAndPost() {
		Samo_Connect.sid = "expired";
		assertTrue(Samo_Request.getTownFrom().size() > 0);
		assertNotEquals("expired", Samo_Connect.sid);

		Samo_Request.price();
		Samo_Request.broninit(Samo_Data.PRICES.get(0).get("id").toString());
		Object cost = Samo_Data.claimDocument.get("moneys");
		Samo_Connect.sid = "expired";
		Samo_Request.calc();
		assertEquals(-1, Samo_Connect.errCode);
		assertEquals(cost.toString(), Samo_Data.claimDocument.get("moneys").toString());
	}
}
