/*
 * Decides from the list of running processes whether the current process is the app's main one.
 * The same answer serves both counter start-up and crash handling.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Tells the application's main process (the one named after the package) from other processes
 */
public final class AppStateChecker {

    /**
     * Only the main process reports INIT and starts a session when the counter is created.
     */
    public static boolean shouldInitialize(final Context context) {
        // getRunningAppProcesses can return null, which the check below handles.
        final List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo info : processes) {
                // The first entry with this process's pid decides: it is the main process only
                // when the process name equals the package name.
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        // When the list is null or holds no entry for this pid, the process counts as the main
        // one.
        return true;
    }

    /**
     * A crash in the main process is always reported, through the service's start intent.
     */
    public static boolean shouldHandleCrash(final Context context) {
        return shouldInitialize(context);
    }
}
