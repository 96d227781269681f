/*
 * Static helpers that format stack traces, drain streams, compare the API level, read the saved
 * API key and report device facts for the requests. init reads the app's version once into static
 * fields, and the two version getters return those cached values, "" and 0 until init succeeds.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stack traces, stream reading and the device/app facts the requests carry
 */
public final class MetricaUtils {
    /**
     * These defaults remain when init was never called or when it failed.
     */
    private static String appVersionName = "";
    private static int appVersionCode;

    /**
     * The prefix (may be null) followed by the stack trace; "" for no throwable.
     */
    public static String format(final String prefix, final Throwable error) {
        final StringWriter out = new StringWriter();
        if (prefix != null) {
            out.append(prefix);
        }
        if (error != null) {
            // The autoflushing PrintWriter writes straight into the StringWriter. With both
            // arguments null, the result is an empty string.
            error.printStackTrace(new PrintWriter(out, true));
        }
        return out.toString();
    }

    public static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 8 KB chunks until read returns -1. The stream is left open for the caller to
        // close.
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean checkSdkVersion(final int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    /**
     * The key Counter.setApiKey saved, or "".
     */
    public static String getApiKey(final Context context) {
        // Reads the file named after the package plus "_securepreferences", through
        // SharedPrefsAccess.
        return SharedPrefsAccess.getPreferences(context, "_securepreferences").getString("api_pref_key", "");
    }

    /**
     * Caches the app's version for the report requests.
     */
    public static void init(final Context context) {
        // Any exception leaves the values cached before, including the defaults.
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package without a versionName is stored as "".
            appVersionName = info.versionName == null ? "" : info.versionName;
            appVersionCode = info.versionCode;
        } catch (final Exception e) {}
    }

    public static String getAppVersionName() {
        return appVersionName;
    }

    public static int getAppVersionCode() {
        return appVersionCode;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(final Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenDpi(final Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float getScaleFactor(final Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getLocale(final Context context) {
        final Locale locale = context.getResources().getConfiguration().locale;
        // Joins language and country with "_", so "en" and "US" give "en_US", and a locale without
        // a country gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * Offset of the default time zone from UTC now, in seconds.
     */
    public static int getTimeZoneOffset() {
        // getOffset includes daylight saving at the current instant. Milliseconds become seconds,
        // so 10800000 ms gives 10800 for UTC+3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
