package com.yandex.metrica;

import android.os.Bundle;

import unnamed.ErrorFormatter;
import unnamed.StringChecks;

/**
 * What the startup and report requests send: device, SDK and app facts, the ids the startup
 * answer gave, and the base URL (the custom report URL if set, else system property
 * metrica.baseUrl, else the analytics host).
 */
public class e {

    private String a, b, c, d, e, f, g, h, i, j, k, l, m, n;
    private int o, p, q, r;
    private float s;

    public void a( String uuid ) { a = uuid; }
    public void b( String deviceId ) { b = deviceId; }
    public void c( String platform ) { c = platform; }
    public void d( String sdkVersion ) { d = sdkVersion; }
    public void e( String manufacturer ) { e = manufacturer; }
    public void f( String model ) { f = model; }
    public void g( String osVersion ) { g = osVersion; }
    public void h( String locale ) { h = locale; }
    public void i( String apiKey ) { i = apiKey; }
    public void a( int screenWidth ) { o = screenWidth; }
    public void b( int screenHeight ) { p = screenHeight; }
    public void c( int screenDpi ) { q = screenDpi; }
    public void a( float scaleFactor ) { s = scaleFactor; }

    /**
     * The SDK's own facts.
     */
    public void g() {
        j = "2";
        k = "1.00";
    }

    /**
     * The app's version, as ErrorFormatter.init read it.
     */
    public void h() {
        l = ErrorFormatter.getAppVersionName();
        r = ErrorFormatter.getAppVersionCode();
    }

    /**
     * Takes the API key, report URL and app version the counter's configuration sets.
     */
    void a( Bundle configuration ) {
        if ( !StringChecks.isEmpty( configuration.getString( CounterConfiguration.API_KEY ) ) ) {
            i = configuration.getString( CounterConfiguration.API_KEY );
        }
        m = configuration.getString( CounterConfiguration.REPORT_URL );
        n = configuration.getString( CounterConfiguration.APP_VERSION );
    }

    public String a() { return a; }
    public String b() { return j; }
    public String c() { return k; }
    public String d() { return d; }
    public String e() { return b; }
    public String f() { return c; }
    public String i() { return i; }
    public String j() { return e; }
    public String k() { return f; }
    public String l() { return g; }
    public int m() { return o; }
    public int n() { return p; }
    public int o() { return q; }
    public float p() { return s; }
    public String q() { return h; }
    public String r() { return StringChecks.isEmpty( n ) ? l : n; }
    public int s() { return r; }

    public String t() {
        return StringChecks.isEmpty( m ) ? System.getProperty( "metrica.baseUrl", "https://startup.mobile.yandex.net/" ) : m;
    }

    /**
     * Startup is done once the server has given both a uuid and a device id.
     */
    public boolean u() {
        return !StringChecks.isEmpty( a ) && !StringChecks.isEmpty( b );
    }
}
