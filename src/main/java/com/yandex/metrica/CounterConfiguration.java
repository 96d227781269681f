package com.yandex.metrica;

import android.os.Bundle;

/**
 * The counter's settings. They travel to the service as the Bundle m() with every event.
 */
public class CounterConfiguration {

    static final String API_KEY = "CFG_API_KEY";
    static final String DISPATCH_PERIOD = "CFG_DISPATCH_PERIOD";
    static final String MAX_REPORTS_COUNT = "CFG_MAX_REPORTS_COUNT";
    static final String SESSION_TIMEOUT = "CFG_SESSION_TIMEOUT";
    static final String REPORT_CRASHES = "CFG_REPORT_CRASHES_ENABLED";
    static final String REPORTS_ENABLED = "CFG_REPORTS_ENABLED";
    static final String TRACK_LOCATION = "CFG_TRACK_LOCATION_ENABLED";
    static final String CRASH_TO_SERVICE = "CFG_CRASH_TO_SERVICE";
    static final String REPORT_URL = "CFG_CUSTOM_REPORT_URL";
    static final String APP_VERSION = "CFG_CUSTOM_APP_VERSION";
    static final String LAT = "CFG_LATITUDE";
    static final String LON = "CFG_LONGITUDE";

    private final Bundle a = new Bundle();

    public CounterConfiguration() {
        a( true );
        b( true );
    }

    public synchronized void a( String apiKey ) { a.putString( API_KEY, apiKey ); }

    public synchronized void a( int dispatchPeriodSeconds ) { a.putInt( DISPATCH_PERIOD, dispatchPeriodSeconds ); }

    public synchronized void b( int maxReportsCount ) { a.putInt( MAX_REPORTS_COUNT, maxReportsCount ); }

    public synchronized void c( int sessionTimeoutSeconds ) { a.putInt( SESSION_TIMEOUT, sessionTimeoutSeconds ); }

    public synchronized void a( boolean reportCrashes ) { a.putBoolean( REPORT_CRASHES, reportCrashes ); }

    public synchronized void b( boolean reportsEnabled ) { a.putBoolean( REPORTS_ENABLED, reportsEnabled ); }

    public synchronized void c( boolean trackLocation ) { a.putBoolean( TRACK_LOCATION, trackLocation ); }

    /**
     * Set by the crash handler: the crash goes to the service by startService.
     */
    public synchronized void d( boolean crashToService ) { a.putBoolean( CRASH_TO_SERVICE, crashToService ); }

    public synchronized void b( String reportUrl ) { a.putString( REPORT_URL, reportUrl ); }

    public synchronized void c( String appVersion ) { a.putString( APP_VERSION, appVersion ); }

    public synchronized void a( double latitude, double longitude ) {
        a.putDouble( LAT, latitude );
        a.putDouble( LON, longitude );
    }

    public synchronized boolean e() { return a.getBoolean( REPORT_CRASHES ); }

    public synchronized boolean f() { return a.getBoolean( REPORTS_ENABLED ); }

    public synchronized boolean l() { return a.getBoolean( CRASH_TO_SERVICE ); }

    public synchronized Bundle m() { return new Bundle( a ); }
}
