/*
 * Groups the service's context with the id of the session that new events go under, shared by
 * MetricaService and its requests.
 */
package com.yandex.metrica;

import android.content.Context;

/**
 * The app as the requests see it: its context, id and current session.
 */
public class AppInfo {

    private final Context context;
    /**
     * Volatile, so a session started on one thread is seen by readers on other threads.
     */
    private volatile long sessionId;

    public AppInfo( Context context ) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Id of the session events are stored under now (0 until one starts).
     */
    public long getSessionId() {
        return sessionId;
    }

    void setSessionId( long sessionId ) {
        this.sessionId = sessionId;
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}
