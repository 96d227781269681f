package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import unnamed.AppStateChecker;
import unnamed.ErrorFormatter;
import unnamed.ServiceIntentFactory;
import unnamed.SharedPrefsAccess;
import unnamed.StringChecks;

/**
 * A single instance is created by initialize. All reporting runs on the single-thread executor k,
 * so tasks execute in submission order.
 */
public final class Counter {

    private static Counter b = null;

    /**
     * Holds the handler that was installed before this class loaded.
     * setReportCrashesEnabled(false) restores it.
     */
    private final static Thread.UncaughtExceptionHandler j;

    /**
     * Service manager. 
     */
    private MetricaServiceConnection c_3 = null;

    /**
     * Application context.
     */
    private final Context a_4;

    /**
     * Whether the INIT event still has to be reported.
     */
    private boolean d = false;

    /**
     * Whether the stored referrer still has to be reported.
     */
    private boolean e = true;

    /**
     * Should start new session if is set to <code>true</code>.
     */
    private boolean f = false;

    /**
     * Synchronizes states between application and service (to prevent twice reporting of INIT and START_NEW_SESSION_AFTER_INITIALIZING events). 
     */
    private Object g = new Object();

    /**
     * Counter configuration.
     */
    private CounterConfiguration h = new CounterConfiguration();
    
    /**
     * Holds events submitted while c_3.isConnected() was false, until sendPendingEvents() replays them.
     */
    private List<c> i;
    
    private ExecutorService k;

    static {
        Counter.class.getSimpleName();
        j = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Runs a b task for the crash on k and waits for it before passing the exception on to j.
     */
    private Thread.UncaughtExceptionHandler l = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread mainThread, final Throwable ex) {
            Future<?> sent = null;
            if ( AppStateChecker.shouldHandleCrash( a_4 ) ) {
                h.setCrashToService( true );
                b task = new b( ex );
                sent = k.submit( task );
            } else {
                if ( h.isReportCrashesEnabled() ) {
                    b task = new b( ex );
                    sent = k.submit( task );
                }
            }

            // The report is handed over before j ends the process.
            try {
                if ( sent != null ) {
                    sent.get();
                }
            } catch ( Exception e ) {
            }

            j.uncaughtException( mainThread,  ex );
        }

    };

    /**
     * The order matters: the crash handler is installed first, then the stored API key is loaded
     * into h before any event can run.
     */
    private Counter( Context context ) {
        k = Executors.newSingleThreadExecutor(); 

        Log.println(Log.INFO, "[YANDEX_METRICA_LIB]", "> Initializing of Metrica, build type: RELEASE_v100");

        a_4 = context.getApplicationContext();

        i = new Vector<c>( ); 
        
        Thread.setDefaultUncaughtExceptionHandler(l);

        c_3 = new MetricaServiceConnection( a_4 );
        c_3.setCounter( this );

        d();
       
        if (AppStateChecker.shouldInitialize( context ) ) {
            SharedPreferences preferences = SharedPrefsAccess.getPreferences( a_4, "_initpreferences" );
            String p = preferences.getString("init_event_pref_key", null);
            // d is true only when "init_event_pref_key" has never been written, meaning INIT has
            // not yet been delivered.
            d = p == null ? true : false;
            f = true;
        }
    }

    /**
     * Reloads the saved API key into h. A missing or empty key leaves h unchanged. Every report
     * path calls this first.
     */
    private void d() {
        SharedPreferences preferences = SharedPrefsAccess.getPreferences( a_4, "_securepreferences" );
        String key = preferences.getString( "api_pref_key", null );
        if ( !StringChecks.isEmpty( key ) ) {
            h.setApiKey( key );
        }
    }


    /**
     * The first context wins. Later calls ignore their argument and return the existing instance.
     */
    private static synchronized Counter a(Context context) {
        if( b == null) { 
            b = new Counter( context ); 
        }
        return b;
    }

    public static synchronized void initialize(Context context) {
        a(context);
    }

    /**
     * Returns null until initialize has run.
     */
    public static Counter sharedInstance() { 
        return b; 
    }

    void a( c e ) {
        k.execute( new d( e ) );
    }

    public void onResumeActivity( Activity activity ) {
        c_3.cancelUnbind();
        String activityName = activity.getClass().getSimpleName();

        a( new c( activityName, 2 ) );
        if ( ActivityCounter.onResume( activity ) ) {
            a( new c( "PURGE_AFTER_CAME_OUT_BACKGROUND", 256 ) );
        } 
    }

    public void onPauseActivity( Activity activity ) {
        c_3.unbindLater();
        String activityName = activity.getClass().getSimpleName();

        a( new c( activityName, 3 ) );
        ActivityCounter.onPause( activity );
    }

    public void reportEvent( String eventName ) {
        String ename = eventName == null ? "" : eventName;
        c_3.cancelUnbind();
        a( new c( ename, 1 ) );
    }

    public void reportError( String message, Throwable error ) {
        String msg = message == null ? "" : message;
        c_3.cancelUnbind();
        String stacktrace = ErrorFormatter.format( null, error );
        a( new c( stacktrace, msg, 5 ) );
    }

    public void reportUnhandledException( Throwable e ) {
        if ( h.isReportsEnabled() ) {
            a( e );
        }
    }

    void a(Throwable e) { 
        k.execute( new b(e) ); 
    }

    void sendPendingEvents() {
        if ( !i.isEmpty() ) {  
            k.execute( new a() ); 
        }
    }

    static void b() {
    }

    public void setSessionTimeout(int sessionTimeOut) {
        h.setSessionTimeout( sessionTimeOut );
    }

    public void startNewSessionManually() {
        a( new c( "START_SESSION_MANUALLY", 512 ) );

    }

    public void setMaxReportsCount(int maxReportsCount) {
        h.setMaxReportsCount( maxReportsCount );
    }

    public void setDispatchPeriod(int dispatchPeriodSeconds) {
        h.setDispatchPeriod( dispatchPeriodSeconds );
    }

    public void setReportsEnabled(boolean enable) {
        h.setReportsEnabled( enable );
    }

    public void setReportCrashesEnabled(boolean enabled) {
        Thread.setDefaultUncaughtExceptionHandler( enabled ? l : j );
        h.setReportCrashesEnabled( enabled );
    }

    public void sendEventsBuffer() {
        a( new c( "SEND_EVENTS_BUFFER_FORCIBLY", 256 ) );
    }

    public void setApiKey(String apiKey) {
        h.setApiKey( apiKey );
        if ( !StringChecks.isEmpty( apiKey ) ) {
            SharedPreferences preferences = SharedPrefsAccess.getPreferences( a_4, "_securepreferences" );
            preferences.edit().putString( "api_pref_key", apiKey ).commit();
        }
    }

    public void setCustomReportUrl( String url ) {
        h.setCustomReportUrl( url );
    }

    public void setCustomAppVersion( String appVersion ) {
        h.setCustomAppVersion( appVersion );
    }

    public void setLocation( double latitude, double longitude ) {
        h.setLocation( latitude, longitude );
    }

    public void setTrackLocationEnabled( boolean trackLocationEnabled ) {
        h.setTrackLocationEnabled( trackLocationEnabled );
    }


    /**
     * An event record: a is the name, b the type code, and c the value. The three-argument
     * constructor takes the value first. Codes used here: 0 INIT, 1 event, 2 resume, 3 pause, 4
     * crash, 5 error, 6 referrer, 256 and 512 control events.
     */
    private static class c {
        private final String a;
        private String c;

        private final int b;

        public c( String name, int type ) {
            a = name;
            b = type;
            c = "";
        }

        public c( String value, String name, int type ) {
            this( name, type );
            c = value;
        }
    }

    /**
     * Reports a single event, or queues it until the service is connected.
     */
    private final class d implements Runnable {

        private final c b;

        public d(c e) {
            this.b = e;
        }

        @Override
        public void run() {
            // When h.isReportsEnabled() is false, the event is dropped rather than queued.
            if ( h.isReportsEnabled() ) {
                try {  
                    if ( c_3.isConnected() ) {
                        IMetricaService activeSvc = c_3.getService();
                        if (activeSvc != null) {

                            if (activeSvc != null) {
                                d();
                                // INIT takes priority and also clears f, so
                                // START_NEW_SESSION_AFTER_INITIALIZING is never sent alongside
                                // INIT.
                                if ( ( d || f ) ) {
                                    synchronized(g) {
                                        if( d ) {
                                            activeSvc.reportEvent( "INIT", 0, "", h.toBundle() );
                                            d = false;
                                            f = false;
                                        } else if ( f ) {
                                            activeSvc.reportEvent(
                                                    "START_NEW_SESSION_AFTER_INITIALIZING", 512, "", h.toBundle() );
                                            f = false;
                                        }
                                    }
                                }

                                SharedPreferences preferences = SharedPrefsAccess.getPreferences( a_4, "_initpreferences" );
                                // Marks INIT as done after each delivery, so the next process
                                // starts with d false.
                                preferences.edit().clear().putString("init_event_pref_key", "DONE").commit();

                                if (b != null) {
                                    activeSvc.reportEvent(b.a, b.b, b.c, h.toBundle());
                                }

                                // e is cleared only when a real referrer was sent. Otherwise the
                                // referrer is checked again on every report.
                                if ( e ) {
                                    SharedPreferences referrerPreferences = SharedPrefsAccess.getPreferences( a_4, "_referrerpreferences" );
                                    String refl = referrerPreferences.getString( "PREF_KEY_REFERRER", null );
                                    if ( refl != null && !"NONE".equals( refl ) ) {
                                        e = false;
                                        activeSvc.reportEvent( refl, 6, "", h.toBundle() );
                                    }
                                    referrerPreferences.edit().clear().putString( "init_event_pref_key", "NONE"  ).commit();
                                }                                
                            }
                        }
                    } else {
                        // Queued in i while not connected. A later sendPendingEvents() call replays it.
                        i.add( b );
                        c_3.bind();                                
                    }
                } catch ( Exception ex ) {
                    // On any exception the event is not sent, and c_3.bind() is called.
                    c_3.bind(); 
                }
            }
        }
    }

    /**
     * Reports a crash through the connected service or by starting the service.
     */
    private final class b implements Runnable {

        private final Throwable b;

        public b(Throwable error) {
            this.b = error;
        }

        @Override
        public void run() {
            String message = ErrorFormatter.format( null, b );

            // When h.isCrashToService() is true or c_3.isConnected() is false, the crash travels as intent extras in a
            // startService call. Otherwise it is reported directly, like an ordinary event.
            if ( h.isCrashToService() || !c_3.isConnected() ) { 
                d();
                // Start an Android Service with an intention to send the error.
                Intent bootIntent = ServiceIntentFactory.createServiceIntent( a_4 );
                bootIntent.putExtra( "EXTRA_KEY_KEY_START_EVENT", message );
                bootIntent.putExtra( "EXTRA_KEY_KEY_START_TYPE", 4 );
                bootIntent.putExtra( "EXTRA_KEY_LIB_CFG", h.toBundle() );

                synchronized(g) {
                    if ( d ) {
                        // The pending INIT goes with the intent, and the flag and preference are
                        // cleared here so INIT is not also sent from this process.
                        bootIntent.putExtra( "EXTRA_KEY_INIT_EVENT", d );

                        SharedPreferences preferences = SharedPrefsAccess.getPreferences( a_4, "_initpreferences" );
                        preferences.edit().clear().putString("init_event_pref_key", "DONE").commit();
                        d = false;
                    }
                }

                a_4.startService(bootIntent);
            } else {
                c_3.unbindLater();
                IMetricaService activeSvc = c_3.getService();
                if (activeSvc != null) {
                    try {
                        // A crash event with type 4, whose name is the formatted stack trace.
                        c event = new c( message, 4 );

                        if (activeSvc != null) {
                            d();
                            if ( ( d || f ) ) {
                                synchronized(g) {
                                    if( d ) {
                                        activeSvc.reportEvent( "INIT", 0, "", h.toBundle() );
                                        d = false;
                                        f = false;
                                    } else if ( f ) {
                                        activeSvc.reportEvent(
                                                "START_NEW_SESSION_AFTER_INITIALIZING", 512, "", h.toBundle() );
                                        f = false;
                                    }
                                }
                            }

                            SharedPreferences preferences = SharedPrefsAccess.getPreferences( a_4, "_initpreferences" );
                            preferences.edit().clear().putString("init_event_pref_key", "DONE").commit();

                            if (event != null) {
                                activeSvc.reportEvent(event.a, event.b, event.c, h.toBundle());
                            }

                            if ( e ) {
                                SharedPreferences referrerPreferences = SharedPrefsAccess.getPreferences( a_4, "_referrerpreferences" );
                                String refl = referrerPreferences.getString( "PREF_KEY_REFERRER", null );
                                if ( refl != null && !"NONE".equals( refl )  ) {
                                    e = false;
                                    activeSvc.reportEvent( refl, 6, "", h.toBundle() );
                                }
                                referrerPreferences.edit().clear().putString( "init_event_pref_key", "NONE" ).commit();
                            }                                
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
    
    /**
     * Sends the events queued while the service was not connected.
     */
    private final class a implements Runnable {

        @Override
        public void run() {
            IMetricaService activeSvc = c_3.getService();
            // Without a service the events stay queued for the next connection.
            if ( activeSvc == null ) {
                return;
            }
            try {
                // Copies the queue and then clears it. Since i.add runs only inside d on the same
                // executor, nothing can be added between these two lines.
                List<c> pEvents = new ArrayList<c>( i ); 
                i.clear();

                for ( c event : pEvents ) {
                    if (activeSvc != null) {
                        d();

                        if ( ( d || f ) ) {
                            synchronized(g) {
                                if( d ) {
                                    activeSvc.reportEvent( "INIT", 0, "", h.toBundle() );
                                    d = false;
                                    f = false;
                                } else if ( f ) {
                                    activeSvc.reportEvent(
                                            "START_NEW_SESSION_AFTER_INITIALIZING", 512, "", h.toBundle() );
                                    f = false;
                                }
                            }
                        }

                        SharedPreferences preferences = SharedPrefsAccess.getPreferences( a_4, "_initpreferences" );
                        preferences.edit().clear().putString("init_event_pref_key", "DONE").commit();

                        if (event != null) {
                            activeSvc.reportEvent(event.a, event.b, event.c, h.toBundle());
                        }

                        if ( e ) {
                            SharedPreferences referrerPreferences = SharedPrefsAccess.getPreferences( a_4, "_referrerpreferences" );
                            String refl = referrerPreferences.getString( "PREF_KEY_REFERRER", null );
                            if ( refl != null && !"NONE".equals( refl ) ) {
                                e = false;
                                activeSvc.reportEvent( refl, 6, "", h.toBundle() );
                            }
                            referrerPreferences.edit().clear().putString( "init_event_pref_key", "NONE" ).commit();
                        }                                
                    }
                }
            } catch (Exception ex) {
            }
        }
    }


}
