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
import unnamed.MetricaUtils;
import unnamed.ServiceIntentFactory;
import unnamed.SharedPrefsAccess;
import unnamed.StringChecks;

/**
 * A single instance is created by initialize. All reporting runs on the single-thread executor,
 * so tasks execute in submission order.
 */
public final class Counter {

    private static Counter instance = null;

    /**
     * Holds the handler that was installed before this class loaded.
     * setReportCrashesEnabled(false) restores it.
     */
    private final static Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Service manager. 
     */
    private MetricaServiceConnection serviceConnection = null;

    /**
     * Application context.
     */
    private final Context appContext;

    /**
     * Whether the INIT event still has to be reported.
     */
    private boolean initPending = false;

    /**
     * Whether the stored referrer still has to be reported.
     */
    private boolean referrerPending = true;

    /**
     * Should start new session if is set to <code>true</code>.
     */
    private boolean newSessionPending = false;

    /**
     * Synchronizes states between application and service (to prevent twice reporting of INIT and START_NEW_SESSION_AFTER_INITIALIZING events). 
     */
    private Object stateLock = new Object();

    /**
     * Counter configuration.
     */
    private CounterConfiguration configuration = new CounterConfiguration();
    
    /**
     * Holds events submitted while serviceConnection.isConnected() was false, until sendPendingEvents() replays them.
     */
    private List<Event> pendingEvents;
    
    private ExecutorService executor;

    static {
        Counter.class.getSimpleName();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Runs a CrashTask for the crash on executor and waits for it before passing the exception on to previousHandler.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread mainThread, final Throwable ex) {
            Future<?> sent = null;
            if ( AppStateChecker.shouldHandleCrash( appContext ) ) {
                configuration.setCrashToService( true );
                sent = executor.submit( new CrashTask( ex ) );
            } else {
                if ( configuration.isReportCrashesEnabled() ) {
                    sent = executor.submit( new CrashTask( ex ) );
                }
            }

            // The report is handed over before previousHandler ends the process.
            try {
                if ( sent != null ) {
                    sent.get();
                }
            } catch ( Exception e ) {
            }

            previousHandler.uncaughtException( mainThread,  ex );
        }

    };

    /**
     * The order matters: the crash handler is installed first, then the stored API key is loaded
     * into configuration before any event can run.
     */
    private Counter( Context context ) {
        executor = Executors.newSingleThreadExecutor(); 

        Log.println(Log.INFO, "[YANDEX_METRICA_LIB]", "> Initializing of Metrica, build type: RELEASE_v100");

        appContext = context.getApplicationContext();

        pendingEvents = new Vector<Event>( ); 
        
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        serviceConnection = new MetricaServiceConnection( appContext );
        serviceConnection.setCounter( this );

        loadApiKey();
       
        if (AppStateChecker.shouldInitialize( context ) ) {
            SharedPreferences preferences = SharedPrefsAccess.getPreferences( appContext, "_initpreferences" );
            String initState = preferences.getString("init_event_pref_key", null);
            // initPending is true only when "init_event_pref_key" has never been written, meaning INIT has
            // not yet been delivered.
            initPending = initState == null ? true : false;
            newSessionPending = true;
        }
    }

    /**
     * Reloads the saved API key into configuration. A missing or empty key leaves configuration unchanged. Every report
     * path calls this first.
     */
    private void loadApiKey() {
        SharedPreferences preferences = SharedPrefsAccess.getPreferences( appContext, "_securepreferences" );
        String key = preferences.getString( "api_pref_key", null );
        if ( !StringChecks.isEmpty( key ) ) {
            configuration.setApiKey( key );
        }
    }


    /**
     * The first context wins. Later calls ignore their argument and return the existing instance.
     */
    private static synchronized Counter getInstance(Context context) {
        if( instance == null) { 
            instance = new Counter( context ); 
        }
        return instance;
    }

    public static synchronized void initialize(Context context) {
        getInstance(context);
    }

    /**
     * Returns null until initialize has run.
     */
    public static Counter sharedInstance() { 
        return instance; 
    }

    void submit( Event event ) {
        executor.execute( new EventTask( event ) );
    }

    public void onResumeActivity( Activity activity ) {
        serviceConnection.cancelUnbind();
        String activityName = activity.getClass().getSimpleName();

        submit( new Event( activityName, 2 ) );
        if ( ActivityCounter.onResume( activity ) ) {
            submit( new Event( "PURGE_AFTER_CAME_OUT_BACKGROUND", 256 ) );
        } 
    }

    public void onPauseActivity( Activity activity ) {
        serviceConnection.unbindLater();
        String activityName = activity.getClass().getSimpleName();

        submit( new Event( activityName, 3 ) );
        ActivityCounter.onPause( activity );
    }

    public void reportEvent( String eventName ) {
        String ename = eventName == null ? "" : eventName;
        serviceConnection.cancelUnbind();
        submit( new Event( ename, 1 ) );
    }

    public void reportError( String message, Throwable error ) {
        String msg = message == null ? "" : message;
        serviceConnection.cancelUnbind();
        submit( new Event( MetricaUtils.format( null, error ), msg, 5 ) );
    }

    public void reportUnhandledException( Throwable e ) {
        if ( configuration.isReportsEnabled() ) {
            reportCrash( e );
        }
    }

    void reportCrash(Throwable e) { 
        executor.execute( new CrashTask(e) ); 
    }

    void sendPendingEvents() {
        if ( !pendingEvents.isEmpty() ) {  
            executor.execute( new PendingEventsTask() ); 
        }
    }

    static void b() {
    }

    public void setSessionTimeout(int sessionTimeOut) {
        configuration.setSessionTimeout( sessionTimeOut );
    }

    public void startNewSessionManually() {
        submit( new Event( "START_SESSION_MANUALLY", 512 ) );

    }

    public void setMaxReportsCount(int maxReportsCount) {
        configuration.setMaxReportsCount( maxReportsCount );
    }

    public void setDispatchPeriod(int dispatchPeriodSeconds) {
        configuration.setDispatchPeriod( dispatchPeriodSeconds );
    }

    public void setReportsEnabled(boolean enable) {
        configuration.setReportsEnabled( enable );
    }

    public void setReportCrashesEnabled(boolean enabled) {
        Thread.setDefaultUncaughtExceptionHandler( enabled ? crashHandler : previousHandler );
        configuration.setReportCrashesEnabled( enabled );
    }

    public void sendEventsBuffer() {
        submit( new Event( "SEND_EVENTS_BUFFER_FORCIBLY", 256 ) );
    }

    public void setApiKey(String apiKey) {
        configuration.setApiKey( apiKey );
        if ( !StringChecks.isEmpty( apiKey ) ) {
            SharedPreferences preferences = SharedPrefsAccess.getPreferences( appContext, "_securepreferences" );
            preferences.edit().putString( "api_pref_key", apiKey ).commit();
        }
    }

    public void setCustomReportUrl( String url ) {
        configuration.setCustomReportUrl( url );
    }

    public void setCustomAppVersion( String appVersion ) {
        configuration.setCustomAppVersion( appVersion );
    }

    public void setLocation( double latitude, double longitude ) {
        configuration.setLocation( latitude, longitude );
    }

    public void setTrackLocationEnabled( boolean trackLocationEnabled ) {
        configuration.setTrackLocationEnabled( trackLocationEnabled );
    }


    /**
     * An event record: its name, type code and value. The three-argument
     * constructor takes the value first. Codes used here: 0 INIT, 1 event, 2 resume, 3 pause, 4
     * crash, 5 error, 6 referrer, 256 and 512 control events.
     */
    private static class Event {
        private final String name;
        private String value;

        private final int type;

        public Event( String name, int type ) {
            this.name = name;
            this.type = type;
            value = "";
        }

        public Event( String value, String name, int type ) {
            this( name, type );
            this.value = value;
        }
    }

    /**
     * Reports a single event, or queues it until the service is connected.
     */
    private final class EventTask implements Runnable {

        private final Event event;

        public EventTask(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            // When configuration.isReportsEnabled() is false, the event is dropped rather than queued.
            if ( configuration.isReportsEnabled() ) {
                try {  
                    if ( serviceConnection.isConnected() ) {
                        IMetricaService activeSvc = serviceConnection.getService();
                        if (activeSvc != null) {

                            if (activeSvc != null) {
                                loadApiKey();
                                // INIT takes priority and also clears newSessionPending, so
                                // START_NEW_SESSION_AFTER_INITIALIZING is never sent alongside
                                // INIT.
                                if ( ( initPending || newSessionPending ) ) {
                                    synchronized(stateLock) {
                                        if( initPending ) {
                                            activeSvc.reportEvent( "INIT", 0, "", configuration.toBundle() );
                                            initPending = false;
                                            newSessionPending = false;
                                        } else if ( newSessionPending ) {
                                            activeSvc.reportEvent(
                                                    "START_NEW_SESSION_AFTER_INITIALIZING", 512, "", configuration.toBundle() );
                                            newSessionPending = false;
                                        }
                                    }
                                }

                                SharedPreferences preferences = SharedPrefsAccess.getPreferences( appContext, "_initpreferences" );
                                // Marks INIT as done after each delivery, so the next process
                                // starts with initPending false.
                                preferences.edit().clear().putString("init_event_pref_key", "DONE").commit();

                                if (event != null) {
                                    activeSvc.reportEvent(event.name, event.type, event.value, configuration.toBundle());
                                }

                                // referrerPending is cleared only when a real referrer was sent. Otherwise the
                                // referrer is checked again on every report.
                                if ( referrerPending ) {
                                    SharedPreferences referrerPreferences = SharedPrefsAccess.getPreferences( appContext, "_referrerpreferences" );
                                    String refl = referrerPreferences.getString( "PREF_KEY_REFERRER", null );
                                    if ( refl != null && !"NONE".equals( refl ) ) {
                                        referrerPending = false;
                                        activeSvc.reportEvent( refl, 6, "", configuration.toBundle() );
                                    }
                                    referrerPreferences.edit().clear().putString( "init_event_pref_key", "NONE"  ).commit();
                                }                                
                            }
                        }
                    } else {
                        // Queued in pendingEvents while not connected. A later sendPendingEvents() call replays it.
                        pendingEvents.add( event );
                        serviceConnection.bind();                                
                    }
                } catch ( Exception ex ) {
                    // On any exception the event is not sent, and serviceConnection.bind() is called.
                    serviceConnection.bind(); 
                }
            }
        }
    }

    /**
     * Reports a crash through the connected service or by starting the service.
     */
    private final class CrashTask implements Runnable {

        private final Throwable error;

        public CrashTask(Throwable error) {
            this.error = error;
        }

        @Override
        public void run() {
            String message = MetricaUtils.format( null, error );

            // When configuration.isCrashToService() is true or serviceConnection.isConnected() is false, the crash travels as intent extras in a
            // startService call. Otherwise it is reported directly, like an ordinary event.
            if ( configuration.isCrashToService() || !serviceConnection.isConnected() ) { 
                loadApiKey();
                // Start an Android Service with an intention to send the error.
                Intent bootIntent = ServiceIntentFactory.createServiceIntent( appContext );
                bootIntent.putExtra( "EXTRA_KEY_KEY_START_EVENT", message );
                bootIntent.putExtra( "EXTRA_KEY_KEY_START_TYPE", 4 );
                bootIntent.putExtra( "EXTRA_KEY_LIB_CFG", configuration.toBundle() );

                synchronized(stateLock) {
                    if ( initPending ) {
                        // The pending INIT goes with the intent, and the flag and preference are
                        // cleared here so INIT is not also sent from this process.
                        bootIntent.putExtra( "EXTRA_KEY_INIT_EVENT", initPending );

                        SharedPreferences preferences = SharedPrefsAccess.getPreferences( appContext, "_initpreferences" );
                        preferences.edit().clear().putString("init_event_pref_key", "DONE").commit();
                        initPending = false;
                    }
                }

                appContext.startService(bootIntent);
            } else {
                serviceConnection.unbindLater();
                IMetricaService activeSvc = serviceConnection.getService();
                if (activeSvc != null) {
                    try {
                        // A crash event with type 4, whose name is the formatted stack trace.
                        Event event = new Event( message, 4 );

                        if (activeSvc != null) {
                            loadApiKey();
                            if ( ( initPending || newSessionPending ) ) {
                                synchronized(stateLock) {
                                    if( initPending ) {
                                        activeSvc.reportEvent( "INIT", 0, "", configuration.toBundle() );
                                        initPending = false;
                                        newSessionPending = false;
                                    } else if ( newSessionPending ) {
                                        activeSvc.reportEvent(
                                                "START_NEW_SESSION_AFTER_INITIALIZING", 512, "", configuration.toBundle() );
                                        newSessionPending = false;
                                    }
                                }
                            }

                            SharedPreferences preferences = SharedPrefsAccess.getPreferences( appContext, "_initpreferences" );
                            preferences.edit().clear().putString("init_event_pref_key", "DONE").commit();

                            if (event != null) {
                                activeSvc.reportEvent(event.name, event.type, event.value, configuration.toBundle());
                            }

                            if ( referrerPending ) {
                                SharedPreferences referrerPreferences = SharedPrefsAccess.getPreferences( appContext, "_referrerpreferences" );
                                String refl = referrerPreferences.getString( "PREF_KEY_REFERRER", null );
                                if ( refl != null && !"NONE".equals( refl )  ) {
                                    referrerPending = false;
                                    activeSvc.reportEvent( refl, 6, "", configuration.toBundle() );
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
    private final class PendingEventsTask implements Runnable {

        @Override
        public void run() {
            IMetricaService activeSvc = serviceConnection.getService();
            // Without a service the events stay queued for the next connection.
            if ( activeSvc == null ) {
                return;
            }
            try {
                // Copies the queue and then clears it. Since pendingEvents.add runs only inside EventTask on the same
                // executor, nothing can be added between these two lines.
                List<Event> pEvents = new ArrayList<Event>( pendingEvents ); 
                pendingEvents.clear();

                for ( Event event : pEvents ) {
                    if (activeSvc != null) {
                        loadApiKey();

                        if ( ( initPending || newSessionPending ) ) {
                            synchronized(stateLock) {
                                if( initPending ) {
                                    activeSvc.reportEvent( "INIT", 0, "", configuration.toBundle() );
                                    initPending = false;
                                    newSessionPending = false;
                                } else if ( newSessionPending ) {
                                    activeSvc.reportEvent(
                                            "START_NEW_SESSION_AFTER_INITIALIZING", 512, "", configuration.toBundle() );
                                    newSessionPending = false;
                                }
                            }
                        }

                        SharedPreferences preferences = SharedPrefsAccess.getPreferences( appContext, "_initpreferences" );
                        preferences.edit().clear().putString("init_event_pref_key", "DONE").commit();

                        if (event != null) {
                            activeSvc.reportEvent(event.name, event.type, event.value, configuration.toBundle());
                        }

                        if ( referrerPending ) {
                            SharedPreferences referrerPreferences = SharedPrefsAccess.getPreferences( appContext, "_referrerpreferences" );
                            String refl = referrerPreferences.getString( "PREF_KEY_REFERRER", null );
                            if ( refl != null && !"NONE".equals( refl ) ) {
                                referrerPending = false;
                                activeSvc.reportEvent( refl, 6, "", configuration.toBundle() );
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
