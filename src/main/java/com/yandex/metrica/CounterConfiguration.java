/*
 * Keeps every setting in one Bundle under the CFG_ keys. Setters and getters share the object
 * lock, and toBundle hands out a copy, so values can travel with each event without the caller's
 * later changes reaching them.
 */
package com.yandex.metrica;

import android.os.Bundle;

/**
 * The counter's settings. They travel to the service as the Bundle toBundle() with every event.
 */
public class CounterConfiguration {

    /**
     * MetricaService reads these keys from the Bundle it receives, so a renamed key leaves that
     * setting at the service's default.
     */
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

    /**
     * A key that was never set is simply absent, and the service then uses its own default for it.
     */
    private final Bundle values = new Bundle();

    public CounterConfiguration() {
        // Crash and report sending are on by default; every other flag reads false until it is
        // set.
        setReportCrashesEnabled( true );
        setReportsEnabled( true );
    }

    public synchronized void setApiKey( String apiKey ) { values.putString( API_KEY, apiKey ); }

    public synchronized void setDispatchPeriod( int dispatchPeriodSeconds ) { values.putInt( DISPATCH_PERIOD, dispatchPeriodSeconds ); }

    public synchronized void setMaxReportsCount( int maxReportsCount ) { values.putInt( MAX_REPORTS_COUNT, maxReportsCount ); }

    public synchronized void setSessionTimeout( int sessionTimeoutSeconds ) { values.putInt( SESSION_TIMEOUT, sessionTimeoutSeconds ); }

    public synchronized void setReportCrashesEnabled( boolean reportCrashes ) { values.putBoolean( REPORT_CRASHES, reportCrashes ); }

    public synchronized void setReportsEnabled( boolean reportsEnabled ) { values.putBoolean( REPORTS_ENABLED, reportsEnabled ); }

    public synchronized void setTrackLocationEnabled( boolean trackLocation ) { values.putBoolean( TRACK_LOCATION, trackLocation ); }

    /**
     * Set by the crash handler: the crash goes to the service by startService.
     */
    public synchronized void setCrashToService( boolean crashToService ) { values.putBoolean( CRASH_TO_SERVICE, crashToService ); }

    public synchronized void setCustomReportUrl( String reportUrl ) { values.putString( REPORT_URL, reportUrl ); }

    public synchronized void setCustomAppVersion( String appVersion ) { values.putString( APP_VERSION, appVersion ); }

    /**
     * Both coordinates are written together; MetricaService checks only LAT before it reads LON.
     */
    public synchronized void setLocation( double latitude, double longitude ) {
        values.putDouble( LAT, latitude );
        values.putDouble( LON, longitude );
    }

    /**
     * Bundle.getBoolean gives false for a missing key.
     */
    public synchronized boolean isReportCrashesEnabled() { return values.getBoolean( REPORT_CRASHES ); }

    public synchronized boolean isReportsEnabled() { return values.getBoolean( REPORTS_ENABLED ); }

    public synchronized boolean isCrashToService() { return values.getBoolean( CRASH_TO_SERVICE ); }

    /**
     * A copy taken under the lock, so later setter calls do not change a Bundle that was already
     * sent.
     */
    public synchronized Bundle toBundle() { return new Bundle( values ); }
}
