package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Utility class for app maximum install/update time of its {@link PackageInfo}
 */
public final class PackageTimeUtils {

    /**
     * Return maximum between <code>info.firstInstallTime</code>, <code>info.lastUpdateTime</code> and file <b>last modified time</b> of given <code>packageName</code>
     * @param packageManager PackageManager for this app
     * @param packageName app package name to query
     * @return date of the latest update of the application/file on disk
     */
    public static final long getPackageLastModified(final PackageManager packageManager, final String packageName) {
        // -1 marks a source that could not be read. If both sources fail, the result is -1.
        long packageLastUpdateTime = -1;
        long packageFileLastModifiedTime = -1;
        try {
            // Install and update times are read only when MetricaUtils.checkSdkVersion(Build.VERSION_CODES.FROYO)
            // passes. Failures such as an unknown package are ignored.
            if (MetricaUtils.checkSdkVersion(Build.VERSION_CODES.FROYO)) {
                final PackageInfo info = packageManager.getPackageInfo(packageName, 0);
                packageLastUpdateTime = Math.max(info.firstInstallTime, info.lastUpdateTime);
            }
        } catch (final Exception e) {}
        try {
            final String packagePath = packageManager.getApplicationInfo(packageName, 0).sourceDir;
            final File f = new File(packagePath);
            if (f.exists()) {
                packageFileLastModifiedTime = f.lastModified();
            }
        } catch (final Exception e) {}
        // Example: install 1000, update 2000 and file 1500 give 2000.
        return Math.max(packageLastUpdateTime, packageFileLastModifiedTime);
    }

}
