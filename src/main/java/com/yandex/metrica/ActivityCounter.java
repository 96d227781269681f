/*
 * Keeps a process-wide count of resumed activities guarded by the class lock; onResume reports a
 * return when the count was zero after at least one pause.
 */
package com.yandex.metrica;

import android.app.Activity;

/**
 * Counts resumed activities to tell when the app comes back from the background.
 */
final class ActivityCounter {

    private static int resumedCount;
    private static boolean pausedOnce;

    /**
     * True when every activity had been paused before this resume.
     */
    static synchronized boolean onResume( Activity activity ) {
        // The first resume ever gives false because no pause has happened yet. Example: resume
        // (false), pause, resume (true).
        boolean back = resumedCount == 0 && pausedOnce;
        resumedCount++;
        return back;
    }

    static synchronized void onPause( Activity activity ) {
        if ( resumedCount > 0 ) {
            resumedCount--;
        }
        pausedOnce = true;
    }
}
