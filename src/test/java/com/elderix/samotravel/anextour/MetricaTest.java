/*
 * Checks the analytics Counter end to end. Events reach MetricaServer grouped by session and
 * report; INIT goes first and only once; events wait until the service is bound; a report stops at
 * its size cap; every cursor read is closed; and a crash reaches the service while its worker is
 * busy. startCounter clears the Counter singleton by reflection and reruns the application's
 * onCreate, so each call acts as a new process. Tests register a Recorder binder or a real
 * MetricaService with Robolectric's bindService table, and reflection puts KeptCursors storage
 * into the service and its ReportRequest.
 */
package com.elderix.samotravel.anextour;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Binder;
import android.os.Bundle;

import com.yandex.metrica.Counter;
import com.yandex.metrica.IMetricaService;
import com.yandex.metrica.MetricaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.host.AppStart;
import stubs.server.MetricaServer;
import unnamed.ReportRequest;

import static stubs.host.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetricaTest {

	/** The Counter MyApplication makes for this test's application, as in a new process (the singleton outlives Robolectric's per-test app). */
	static Counter startCounter() throws Exception {
		// The static instance is set to null so that sharedInstance after onCreate returns the
		// Counter just made.
		Field instance = Counter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		RuntimeEnvironment.getApplication().onCreate();
		return Counter.sharedInstance();
	}

	/** The events the analytics server received in the session that holds the given event: "report TYPE name". */
	static List<String> session(String event) {
		List<String> all = MetricaServer.events(), out = new ArrayList<String>();
		String id = null;
		// Server lines read "report session TYPE name". The session id is taken from the last line
		// that ends with the event.
		for (String e : all) if (e.endsWith(" " + event)) id = e.split(" ")[1];
		// Keeps only that session's lines and drops their session field, for example "7 12
		// EVENT_CLIENT a" becomes "7 EVENT_CLIENT a".
		for (String e : all) if (id != null && e.split(" ")[1].equals(id)) out.add(e.split(" ", 3)[0] + " " + e.split(" ", 3)[2]);
		return out;
	}

	@Test
	public void startBookingAndErrorReachTheAnalyticsServer() throws Exception {
		startCounter();
		Activity_Logo.firstOpened = true;
		AppStart.start();
		// nanoTime makes the names unique, so events from earlier runs stored on the same server
		// never match.
		final String town = "Town" + System.nanoTime();
		Counter.sharedInstance().reportEvent("BronInfo " + town);
		Counter.sharedInstance().reportEvent("BronResult " + town);
		Counter.sharedInstance().reportError("no claim " + town, new IllegalStateException());
		// Sends at once instead of waiting for the dispatch period.
		Counter.sharedInstance().sendEventsBuffer();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return session("BronInfo " + town).size() == 5;
			}
		});
		List<String> got = session("BronInfo " + town);
		// All five lines share the report id of the first, so they went out in one report.
		String r = got.get(0).split(" ")[0];
		assertEquals(Arrays.asList(r + " EVENT_INIT ", r + " EVENT_CLIENT connection ok", r + " EVENT_CLIENT BronInfo " + town,
				r + " EVENT_CLIENT BronResult " + town, r + " EVENT_ERROR no claim " + town), got);
	}

	static class Recorder extends Binder implements IMetricaService {
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		public void reportEvent(String name, int type, String value, Bundle configuration) {
			// Records "type name": INIT arrives with type 0 and client events with type 1.
			got.add(type + " " + name);
		}
	}

	@Test
	public void eventsWaitForTheServiceAndInitIsSentOnceFirst() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Recorder service = new Recorder();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MetricaService.class), service);
		Counter counter = startCounter();
		counter.reportEvent("a");
		counter.reportEvent("b");
		// Waits until binding has been requested. The extra 200 ms then shows that no event
		// reaches the Recorder before the connection is delivered.
		for (int i = 0; i < 100 && shadowOf(app).getBoundServiceConnections().isEmpty(); i++) Thread.sleep(20);
		Thread.sleep(200);
		assertTrue(service.got.isEmpty());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.got.size() == 3;
			}
		});
		assertEquals("0 INIT", service.got.get(0));
		// INIT comes first; a and b may follow in either order.
		assertTrue(service.got.containsAll(Arrays.asList("1 a", "1 b")));
		counter.reportEvent("c");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.got.size() == 4;
			}
		});
		// the next start of the app: INIT was delivered, so only a new session starts
		startCounter().reportEvent("d");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.got.size() == 6;
			}
		});
		// Type 512 starts the new session, and INIT is not sent again.
		assertEquals(Arrays.asList("1 c", "512 START_NEW_SESSION_AFTER_INITIALIZING", "1 d"), service.got.subList(3, 6));
	}

	@Test
	public void aReportStopsAtItsSizeCapAndTheRestGoesNextWithoutResendingSentEvents() throws Exception {
		AppStart.boot();
		Counter counter = startCounter();
		counter.setDispatchPeriod(3); // long enough to store all four before the first look
		char[] big = new char[100000];
		Arrays.fill(big, 'x');
		final String tag = System.nanoTime() + new String(big);
		// Each event carries about 100000 characters, so the cap lets the first report hold INIT
		// and events 1 to 3 and moves event 4 into a later report.
		for (int i = 1; i <= 4; i++) counter.reportEvent(i + tag);
		counter.sendEventsBuffer();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return session("4" + tag).size() == 5;
			}
		});
		List<String> got = session("4" + tag);
		String r = got.get(0).split(" ")[0];
		for (int i = 1; i <= 3; i++) assertEquals(r + " EVENT_CLIENT " + i + tag, got.get(i));
		// Event 4 went out in a report with a higher id than the first one.
		assertTrue(Integer.parseInt(got.get(4).split(" ")[0]) > Integer.parseInt(r));
		Thread.sleep(3500);
		// After more than one dispatch period, the session still holds the same lines, so nothing
		// that was already sent went out again.
		assertEquals(got, session("4" + tag));
	}

	/** The service's storage, keeping every cursor it hands out. */
	static class KeptCursors extends com.yandex.metrica.EventStorage {
		final List<Cursor> cursors = Collections.synchronizedList(new ArrayList<Cursor>());

		KeptCursors(Context context) {
			super(context);
		}

		@Override
		public Cursor getSessions() {
			return keep(super.getSessions());
		}

		@Override
		public Cursor getEvents(long session) {
			return keep(super.getEvents(session));
		}

		Cursor keep(Cursor c) {
			cursors.add(c);
			return c;
		}
	}

	@Test
	public void aReportClosesTheCursorsItReads() throws Exception {
		MetricaServer.startShared();
		Application app = RuntimeEnvironment.getApplication();
		MetricaService service = Robolectric.setupService(MetricaService.class);
		final KeptCursors storage = new KeptCursors(service); // the service's and its report's storage
		Field field = MetricaService.class.getDeclaredField("storage");
		field.setAccessible(true);
		// The storage is replaced in both the service and its reportRequest, so every cursor
		// either of them opens passes through keep.
		field.set(service, storage);
		field = MetricaService.class.getDeclaredField("reportRequest");
		field.setAccessible(true);
		Object report = field.get(service);
		field = ReportRequest.class.getDeclaredField("storage");
		field.setAccessible(true);
		field.set(report, storage);
		// The binding returns the real service's binder, so events go through its storage.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MetricaService.class), service.onBind(null));
		Counter counter = startCounter();
		counter.reportEvent("first session");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until two events are stored before the second session begins.
				return DatabaseUtils.queryNumEntries(storage.getReadableDatabase(), "events") == 2;
			}
		});
		// Session ids are start times in ms, so the wait keeps the two ids apart.
		Thread.sleep(10); // the next session's id is its start in ms
		counter.startNewSessionManually();
		counter.reportEvent("second session");
		counter.sendEventsBuffer();
		// the sessions, the events of each, then the first session again, emptied and no longer current
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return storage.cursors.size() == 4;
			}
		});
		// Gives the report time to close the last cursor after it has been handed out.
		Thread.sleep(200);
		for (Cursor c : storage.cursors) assertTrue(c.isClosed());
	}

	@Test
	public void aCrashIsHandedToTheServiceBeforeItGoesOn() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Recorder service = new Recorder() {
			public void reportEvent(String name, int type, String value, Bundle configuration) {
				super.reportEvent(name, type, value, configuration);
				try {
					// Sleeping inside the "slow" event holds the counter's worker in this call for
					// 300 ms.
					if (name.equals("slow")) Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MetricaService.class), service);
		Counter counter = startCounter();
		counter.reportEvent("a");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.got.size() == 2;
			}
		});
		counter.reportEvent("slow"); // the counter's worker is still busy with it when the app crashes
		Throwable crash = new IllegalStateException("crash " + System.nanoTime());
		try {
			// Calls the handler the Counter installed directly, as the runtime would for an
			// uncaught exception.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		} catch (NullPointerException none) { // this host had no handler before the counter's to pass the crash on to
		}
		List<Intent> started = shadowOf(app).getAllStartedServices(); // the binding's intent, then the crash's
		// The crash goes out as a started service intent whose extra holds its message, while the
		// worker is still in the slow call.
		assertTrue(String.valueOf(started.get(started.size() - 1).getStringExtra("EXTRA_KEY_KEY_START_EVENT")).contains(crash.getMessage()));
	}
}
