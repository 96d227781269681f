/*
 * Takes events through the binder or a start intent, keeps them in EventStorage under the current
 * session and sends them with queued requests. handleEvent, synchronized, applies the latest
 * configuration, starts sessions, stores the event and decides between sending now and scheduling
 * a later send. dispatch, on either thread, cancels the pending timer, queues the startup and
 * report requests and schedules a recheck. The scheduler thread and binder calls share storage,
 * scheduledDispatch, pausedAt and currentConfiguration, and the shared lock keeps them consistent.
 */
package com.yandex.metrica;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.LegacyReportRequest;
import unnamed.NetworkRequestThread;
import unnamed.ReportRequest;
import unnamed.SharedPrefsAccess;
import unnamed.StartupRequest;

/**
 * The metrics service. It keeps each event in the current session (EventStorage), gets the uuid and device id
 * from the analytics server (StartupRequest), and sends the stored events (ReportRequest, and
 * LegacyReportRequest for those kept under session 0, before any session started) when
 * maxReportsCount are stored, on a crash or a SEND_EVENTS_BUFFER (256) event, when the app lets
 * the service go, and a dispatch period after the first unsent event.
 */
public class MetricaService extends Service {

    private EventStorage storage;
    private RequestSettings settings;
    private AppInfo appInfo;
    /**
     * Queued requests run in the order they were queued, with startup ahead of the reports that
     * dispatch adds after it.
     */
    private final NetworkRequestThread requestThread = new NetworkRequestThread();
    private StartupRequest startupRequest;
    private ReportRequest reportRequest;
    private LegacyReportRequest legacyReportRequest;
    /**
     * A single thread, so at most one timed dispatch runs at a time; dispatchTask runs on it.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduledDispatch;
    /**
     * Empty until the first event brings a configuration, so the defaults in handleEvent and
     * dispatch apply until then.
     */
    private Bundle currentConfiguration = new Bundle();
    /**
     * When the last activity paused (ms), 0 while one is resumed.
     */
    private long pausedAt;
    private PhoneStateListener signalStrengthListener;

    /**
     * Runs dispatch on the scheduler thread, where it takes the same lock as handleEvent.
     */
    private final Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            dispatch();
        }
    };

    private final class MetricaBinder extends Binder implements IMetricaService {
        @Override
        public void reportEvent( String name, int type, String value, Bundle configuration ) {
            handleEvent( name, type, value, configuration );
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new EventStorage( this );
        settings = new RequestSettings();
        appInfo = new AppInfo( this );
        startupRequest = new StartupRequest( this, "100", settings, appInfo );
        reportRequest = new ReportRequest( storage, settings, appInfo );
        legacyReportRequest = new LegacyReportRequest( storage, settings, appInfo );
        // Queued at creation, so the uuid and device id are requested before any event arrives.
        requestThread.enqueue( startupRequest );
        signalStrengthListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged( SignalStrength signalStrength ) {
                // commit writes synchronously, so the value is stored before the callback returns.
                SharedPrefsAccess.getPreferences( MetricaService.this, "_phonepreferences" ).edit()
                        .putInt( "signalStrength", signalStrength.getGsmSignalStrength() ).commit();
            }
        };
        ( (TelephonyManager) getSystemService( TELEPHONY_SERVICE ) ).listen( signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
    }

    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind gets a new binder, but all of them feed the same service state.
        return new MetricaBinder();
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        dispatch();
        // Sends what is stored as the app lets go; false means onRebind is not called on a later
        // bind.
        return false;
    }

    /**
     * A crash sent by Counter when it could not use the binding, with INIT if that was pending.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null && intent.hasExtra( "EXTRA_KEY_KEY_START_EVENT" ) ) {
            Bundle configuration = intent.getBundleExtra( "EXTRA_KEY_LIB_CFG" );
            // INIT goes first so the crash is stored in a session that has already started.
            if ( intent.getBooleanExtra( "EXTRA_KEY_INIT_EVENT", false ) ) {
                handleEvent( "INIT", 0, "", configuration );
            }
            // A missing type counts as 4, which handleEvent sends at once.
            handleEvent( intent.getStringExtra( "EXTRA_KEY_KEY_START_EVENT" ), intent.getIntExtra( "EXTRA_KEY_KEY_START_TYPE", 4 ), "", configuration );
        }
        // A killed service is not restarted just to redeliver this intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ( (TelephonyManager) getSystemService( TELEPHONY_SERVICE ) ).listen( signalStrengthListener, PhoneStateListener.LISTEN_NONE );
        // After shutdown, the isShutdown check in dispatch stops it from scheduling on the closed
        // executor.
        scheduler.shutdown();
        super.onDestroy();
    }

    /**
     * Codes: 0 INIT (starts a session), 2 resume (starts a session after sessionTimeout paused),
     * 3 pause (not stored), 256 send now, 512 start a session; the rest are stored as they come.
     */
    synchronized void handleEvent( String name, int type, String value, Bundle configuration ) {
        // The newest configuration replaces the old one; a null leaves the last one in effect.
        if ( configuration != null ) {
            currentConfiguration = configuration;
            settings.setConfiguration( configuration );
        }
        long now = System.currentTimeMillis();
        switch ( type ) {
            case 3:
                // A pause only stamps the time; nothing is stored and no send is triggered.
                pausedAt = now;
                return;
            case 256:
                dispatch();
                return;
            case 512:
                startSession( now );
                return;
            case 0:
                startSession( now );
                break;
            case 2:
                // Example: with the default timeout of 10 s, pausing at t and resuming at t +
                // 15000 ms gives 15000 > 10000, so a new session starts.
                if ( pausedAt > 0 && now - pausedAt > currentConfiguration.getInt( CounterConfiguration.SESSION_TIMEOUT, 10 ) * 1000L ) {
                    startSession( now );
                }
                // Cleared so that a second resume without a pause does not start another session.
                pausedAt = 0;
                break;
        }
        // Before any session starts the id is 0, so these events are the ones LegacyReportRequest
        // sends.
        storage.addEvent( appInfo.getSessionId(), name, type, value );
        // Type 4 sends at once; otherwise sending starts when the total stored reaches
        // maxReportsCount (default 7), counting every session.
        if ( type == 4 || storage.getEventCount() >= currentConfiguration.getInt( CounterConfiguration.MAX_REPORTS_COUNT, 7 ) ) {
            dispatch();
        } else if ( scheduledDispatch == null ) {
            // Only the first unsent event starts the timer (default 90 s); later events wait for
            // it rather than pushing it back.
            scheduledDispatch = scheduler.schedule( dispatchTask, currentConfiguration.getInt( CounterConfiguration.DISPATCH_PERIOD, 90 ), TimeUnit.SECONDS );
        }
    }

    /**
     * Queues the startup request (it skips itself once done) and the reports of what is stored,
     * then looks again a dispatch period later for what a report left (cut off or failed).
     */
    private synchronized void dispatch() {
        if ( scheduledDispatch != null ) {
            // false lets a dispatch that is already running finish; the field is cleared so the
            // next event or recheck can schedule again.
            scheduledDispatch.cancel( false );
            scheduledDispatch = null;
        }
        long all = storage.getEventCount();
        // Nothing is queued or rescheduled when the store is empty or the service is being
        // destroyed.
        if ( all > 0 && !scheduler.isShutdown() ) {
            long legacy = storage.getEventCount( 0 );
            // Startup is queued ahead of the reports so they can use the ids it fetches.
            requestThread.enqueue( startupRequest );
            if ( legacy > 0 ) {
                requestThread.enqueue( legacyReportRequest );
            }
            if ( all > legacy ) {
                requestThread.enqueue( reportRequest );
            }
            // The recheck sends what a report left; it stops once the store is empty.
            scheduledDispatch = scheduler.schedule( dispatchTask, currentConfiguration.getInt( CounterConfiguration.DISPATCH_PERIOD, 90 ), TimeUnit.SECONDS );
        }
    }

    /**
     * Starts a session: its row holds the start, the location and the network.
     */
    private void startSession( long now ) {
        ContentValues row = new ContentValues();
        // The id is the start in milliseconds, so later sessions have larger ids and getSessions
        // lists them in start order.
        row.put( "id", now );
        row.put( "start_time", now / 1000 );
        // Coordinates set through CounterConfiguration take precedence over the device's last
        // known location.
        if ( currentConfiguration.containsKey( CounterConfiguration.LAT ) ) {
            row.put( "lat", currentConfiguration.getDouble( CounterConfiguration.LAT ) );
            row.put( "lon", currentConfiguration.getDouble( CounterConfiguration.LON ) );
        } else if ( currentConfiguration.getBoolean( CounterConfiguration.TRACK_LOCATION ) ) {
            // Without the location permission the lookup throws SecurityException, and the row is
            // stored without lat and lon.
            try {
                Location location = ( (LocationManager) getSystemService( Context.LOCATION_SERVICE ) ).getLastKnownLocation( LocationManager.PASSIVE_PROVIDER );
                if ( location != null ) {
                    row.put( "lat", location.getLatitude() );
                    row.put( "lon", location.getLongitude() );
                }
            } catch ( SecurityException ex ) {
            }
        }
        NetworkInfo network = ( (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
        if ( network != null ) {
            // 1 for Wi-Fi and 0 for any other connection type.
            row.put( "connection_type", network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0 );
            row.put( "network_type", network.getTypeName() == null ? "" : network.getTypeName() );
            String operator = ( (TelephonyManager) getSystemService( TELEPHONY_SERVICE ) ).getNetworkOperator();
            // The first three digits are the country code and the rest the operator. Example:
            // "12345" gives 123 and 45; strings of four characters or fewer are skipped.
            if ( operator != null && operator.length() > 4 ) {
                row.put( "country_code", Integer.parseInt( operator.substring( 0, 3 ) ) );
                row.put( "operator_id", Integer.parseInt( operator.substring( 3 ) ) );
            }
        }
        // The row is stored before the id switches, so new events always refer to a session that
        // has a row.
        storage.addSession( row );
        appInfo.setSessionId( now );
    }
}
