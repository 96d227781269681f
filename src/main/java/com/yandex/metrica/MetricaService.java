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
 * The metrics service. It keeps each event in the current session (d), gets the uuid and device id
 * from the analytics server (StartupRequest), and sends the stored events (ReportRequest, and
 * LegacyReportRequest for those kept under session 0, before any session started) when
 * maxReportsCount are stored, on a crash or a SEND_EVENTS_BUFFER (256) event, when the app lets
 * the service go, and a dispatch period after the first unsent event.
 */
public class MetricaService extends Service {

    private EventStorage a;
    private RequestSettings b;
    private AppInfo c;
    private final NetworkRequestThread d = new NetworkRequestThread();
    private StartupRequest e;
    private ReportRequest f;
    private LegacyReportRequest g;
    private final ScheduledExecutorService h = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> i;
    private Bundle j = new Bundle();
    /**
     * When the last activity paused (ms), 0 while one is resumed.
     */
    private long k;
    private PhoneStateListener l;

    private final Runnable m = new Runnable() {
        @Override
        public void run() {
            b();
        }
    };

    private final class n extends Binder implements IMetricaService {
        @Override
        public void reportEvent( String name, int type, String value, Bundle configuration ) {
            a( name, type, value, configuration );
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        a = new EventStorage( this );
        b = new RequestSettings();
        c = new AppInfo( this );
        e = new StartupRequest( this, "100", b, c );
        f = new ReportRequest( a, b, c );
        g = new LegacyReportRequest( a, b, c );
        d.enqueue( e );
        l = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged( SignalStrength signalStrength ) {
                SharedPrefsAccess.getPreferences( MetricaService.this, "_phonepreferences" ).edit()
                        .putInt( "signalStrength", signalStrength.getGsmSignalStrength() ).commit();
            }
        };
        ( (TelephonyManager) getSystemService( TELEPHONY_SERVICE ) ).listen( l, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return new n();
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        b();
        return false;
    }

    /**
     * A crash sent by Counter when it could not use the binding, with INIT if that was pending.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null && intent.hasExtra( "EXTRA_KEY_KEY_START_EVENT" ) ) {
            Bundle configuration = intent.getBundleExtra( "EXTRA_KEY_LIB_CFG" );
            if ( intent.getBooleanExtra( "EXTRA_KEY_INIT_EVENT", false ) ) {
                a( "INIT", 0, "", configuration );
            }
            a( intent.getStringExtra( "EXTRA_KEY_KEY_START_EVENT" ), intent.getIntExtra( "EXTRA_KEY_KEY_START_TYPE", 4 ), "", configuration );
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ( (TelephonyManager) getSystemService( TELEPHONY_SERVICE ) ).listen( l, PhoneStateListener.LISTEN_NONE );
        h.shutdown();
        super.onDestroy();
    }

    /**
     * Codes: 0 INIT (starts a session), 2 resume (starts a session after sessionTimeout paused),
     * 3 pause (not stored), 256 send now, 512 start a session; the rest are stored as they come.
     */
    synchronized void a( String name, int type, String value, Bundle configuration ) {
        if ( configuration != null ) {
            j = configuration;
            b.setConfiguration( configuration );
        }
        long now = System.currentTimeMillis();
        switch ( type ) {
            case 3:
                k = now;
                return;
            case 256:
                b();
                return;
            case 512:
                c( now );
                return;
            case 0:
                c( now );
                break;
            case 2:
                if ( k > 0 && now - k > j.getInt( CounterConfiguration.SESSION_TIMEOUT, 10 ) * 1000L ) {
                    c( now );
                }
                k = 0;
                break;
        }
        a.addEvent( c.getSessionId(), name, type, value );
        if ( type == 4 || a.getEventCount() >= j.getInt( CounterConfiguration.MAX_REPORTS_COUNT, 7 ) ) {
            b();
        } else if ( i == null ) {
            i = h.schedule( m, j.getInt( CounterConfiguration.DISPATCH_PERIOD, 90 ), TimeUnit.SECONDS );
        }
    }

    /**
     * Queues the startup request (it skips itself once done) and the reports of what is stored,
     * then looks again a dispatch period later for what a report left (cut off or failed).
     */
    private synchronized void b() {
        if ( i != null ) {
            i.cancel( false );
            i = null;
        }
        long all = a.getEventCount();
        if ( all > 0 && !h.isShutdown() ) {
            long legacy = a.getEventCount( 0 );
            d.enqueue( e );
            if ( legacy > 0 ) {
                d.enqueue( g );
            }
            if ( all > legacy ) {
                d.enqueue( f );
            }
            i = h.schedule( m, j.getInt( CounterConfiguration.DISPATCH_PERIOD, 90 ), TimeUnit.SECONDS );
        }
    }

    /**
     * Starts a session: its row holds the start, the location and the network.
     */
    private void c( long now ) {
        ContentValues row = new ContentValues();
        row.put( "id", now );
        row.put( "start_time", now / 1000 );
        if ( j.containsKey( CounterConfiguration.LAT ) ) {
            row.put( "lat", j.getDouble( CounterConfiguration.LAT ) );
            row.put( "lon", j.getDouble( CounterConfiguration.LON ) );
        } else if ( j.getBoolean( CounterConfiguration.TRACK_LOCATION ) ) {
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
            row.put( "connection_type", network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0 );
            row.put( "network_type", network.getTypeName() == null ? "" : network.getTypeName() );
            String operator = ( (TelephonyManager) getSystemService( TELEPHONY_SERVICE ) ).getNetworkOperator();
            if ( operator != null && operator.length() > 4 ) {
                row.put( "country_code", Integer.parseInt( operator.substring( 0, 3 ) ) );
                row.put( "operator_id", Integer.parseInt( operator.substring( 3 ) ) );
            }
        }
        a.addSession( row );
        c.setSessionId( now );
    }
}
