package com.yandex.metrica;

import android.content.Context;

/**
 * The app as the requests see it: its context, id and current session.
 */
public class b {

    private final Context a;
    private volatile long c;

    public b( Context context ) {
        a = context;
    }

    public Context b() {
        return a;
    }

    /**
     * Id of the session events are stored under now (0 until one starts).
     */
    public long e() {
        return c;
    }

    void a( long sessionId ) {
        c = sessionId;
    }

    public String g() {
        return a.getPackageName();
    }
}
