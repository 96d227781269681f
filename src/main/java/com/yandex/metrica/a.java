package com.yandex.metrica;

import android.app.Activity;

/**
 * Counts resumed activities to tell when the app comes back from the background.
 */
final class a {

    private static int a;
    private static boolean b;

    /**
     * True when every activity had been paused before this resume.
     */
    static synchronized boolean a( Activity activity ) {
        boolean back = a == 0 && b;
        a++;
        return back;
    }

    static synchronized void b( Activity activity ) {
        if ( a > 0 ) {
            a--;
        }
        b = true;
    }
}
