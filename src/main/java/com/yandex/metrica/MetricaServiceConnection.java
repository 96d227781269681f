/*
 * Binds the metrics service on demand and lets it go after a delay. bind cancels any pending
 * release and binds only when not already bound. unbindLater queues the unbind task on the main
 * looper 10 s ahead, and cancelUnbind or a later bind removes it again. When a binder that is an
 * IMetricaService arrives, the counter given to setCounter is told to send its pending events, so
 * setCounter must be called before the first connection.
 */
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
class MetricaServiceConnection implements ServiceConnection {

    private final Context context;
    /**
     * Built on the main looper, so the delayed unbind always runs on the main thread, whichever
     * thread calls unbindLater.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() );
    private Counter counter;
    /**
     * Volatile because isConnected and getService read it without the lock, while the connection
     * callbacks and the unbind task write it.
     */
    private volatile IMetricaService service;
    /**
     * Guarded by this object's monitor. It holds what bindService returned, so after a failed bind
     * it stays false and the next bind tries again.
     */
    private boolean bound;

    private final Runnable unbind = new Runnable() {
        @Override
        public void run() {
            // Takes the same lock as bind, so a bind and the delayed unbind cannot interleave on
            // the bound flag.
            synchronized ( MetricaServiceConnection.this ) {
                if ( bound ) {
                    context.unbindService( MetricaServiceConnection.this );
                    bound = false;
                    service = null;
                }
            }
        }
    };

    MetricaServiceConnection( Context context ) {
        this.context = context;
    }

    void setCounter( Counter counter ) {
        this.counter = counter;
    }

    boolean isConnected() {
        return service != null;
    }

    IMetricaService getService() {
        return service;
    }

    synchronized void bind() {
        // Removing the pending unbind first keeps a release scheduled earlier from dropping the
        // binding this call keeps.
        handler.removeCallbacks( unbind );
        if ( !bound ) {
            bound = context.bindService( ServiceIntentFactory.createServiceIntent( context ), this, Context.BIND_AUTO_CREATE );
        }
    }

    /**
     * Lets the service go 10 s from now.
     */
    void unbindLater() {
        handler.removeCallbacks( unbind );
        // Removing first leaves at most one pending unbind, and each call pushes the deadline back
        // to 10 s after the latest call.
        handler.postDelayed( unbind, 10000 );
    }

    void cancelUnbind() {
        handler.removeCallbacks( unbind );
    }

    @Override
    public void onServiceConnected( ComponentName name, IBinder service ) {
        // Any other binder type leaves service null, and then no pending events are sent.
        this.service = service instanceof IMetricaService ? (IMetricaService) service : null;
        if ( this.service != null ) {
            counter.sendPendingEvents();
        }
    }

    @Override
    public void onServiceDisconnected( ComponentName name ) {
        // Only the reference is dropped. bound stays true, so a later unbind still calls
        // unbindService and bind does not bind a second time.
        service = null;
    }
}
