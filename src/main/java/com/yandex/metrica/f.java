package com.yandex.metrica;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import unnamed.ServiceIntentFactory;

/**
 * Keeps the counter bound to the metrics service. On connection the counter replays the events
 * it queued meanwhile; after a pause the binding is let go unless the app comes back first.
 */
class f implements ServiceConnection {

    private final Context a;
    private final Handler b = new Handler( Looper.getMainLooper() );
    private Counter c;
    private volatile IMetricaService d;
    private boolean e;

    private final Runnable h = new Runnable() {
        @Override
        public void run() {
            synchronized ( f.this ) {
                if ( e ) {
                    a.unbindService( f.this );
                    e = false;
                    d = null;
                }
            }
        }
    };

    f( Context context ) {
        a = context;
    }

    void a( Counter counter ) {
        c = counter;
    }

    boolean c() {
        return d != null;
    }

    IMetricaService g() {
        return d;
    }

    synchronized void a() {
        b.removeCallbacks( h );
        if ( !e ) {
            e = a.bindService( ServiceIntentFactory.createServiceIntent( a ), this, Context.BIND_AUTO_CREATE );
        }
    }

    /**
     * Lets the service go 10 s from now.
     */
    void d() {
        b.removeCallbacks( h );
        b.postDelayed( h, 10000 );
    }

    void e() {
        b.removeCallbacks( h );
    }

    @Override
    public void onServiceConnected( ComponentName name, IBinder service ) {
        d = service instanceof IMetricaService ? (IMetricaService) service : null;
        if ( d != null ) {
            c.a();
        }
    }

    @Override
    public void onServiceDisconnected( ComponentName name ) {
        d = null;
    }
}
