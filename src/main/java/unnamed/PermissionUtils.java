package unnamed;

import android.content.pm.PackageManager;

/**
 * Util class for permission checks
 */
public final class PermissionUtils {

    /**
     * Check application by given permission
     * @param permission permission to check or null
     * @param packageName package name to this application
     * @return true if app has given <code>permission</code> or <code>permission</code> is null
     */
    public static final boolean hasPermission(final PackageManager packageManager, final String packageName, final String permission) {
        // A null permission counts as granted without asking the package manager.
        return permission == null || packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
    }

}
