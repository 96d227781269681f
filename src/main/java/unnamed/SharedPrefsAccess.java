/*
 * Opens the app's private SharedPreferences files, one file per suffix.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The metrics client's preference files: one per suffix, named after the package
 */
public final class SharedPrefsAccess {

    public static SharedPreferences getPreferences(final Context context, final String suffix) {
        // The file name is the package name followed by the suffix, so each suffix names a
        // separate file.
        return context.getSharedPreferences(context.getPackageName() + suffix, Context.MODE_PRIVATE);
    }
}
