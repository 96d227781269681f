/*
 * Obtains the uuid and device id from the startup endpoint and keeps them in shared preferences.
 * The constructor fills settings with the saved ids, a device id from the content provider when
 * none is saved, and device and app values; prepare builds a GET URL from them;
 * NetworkRequestThread sends it and calls handleResponse, which parses the XML body into settings,
 * then saves and broadcasts the ids. The constructor reads the same preference keys that
 * handleResponse writes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.yandex.metrica.MetricaContentProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * prepare runs only while settings.hasStartupIds() is false. A parsed response stores the values from
 * settings.getUuid() and settings.getDeviceId() in preferences and broadcasts settings.getDeviceId().
 */
public class StartupRequest extends RequestTask {
    /**
     * Passed to settings.setSdkVersion and sent as analytics_sdk_version.
     */
    String buildId;
    Context context;
    com.yandex.metrica.RequestSettings settings;
    com.yandex.metrica.AppInfo appInfo;

    public StartupRequest(final Context context, final String buildId, final com.yandex.metrica.RequestSettings settings, final com.yandex.metrica.AppInfo appInfo) {
        this.context = context;
        this.settings = settings;
        this.buildId = buildId;
        this.appInfo = appInfo;
        // Values saved by handleResponse are read back here. The uid key includes appInfo.getPackageName(),
        // so each value of it gets its own entry, while the device id key is shared.
        final SharedPreferences options = SharedPrefsAccess.getPreferences(this.context, "_bidoptpreferences");
        // An absent saved uuid becomes an empty string, which prepare then leaves out of the URL.
        settings.setUuid(options.getString("PREF_KEY_UID_" + this.appInfo.getPackageName(), ""));
        settings.setDeviceId(options.getString("PREF_KEY_DEVICE_ID_", ""));
        // The content provider is asked only when no saved device id exists.
        if (settings.getDeviceId() == null || settings.getDeviceId().length() == 0) {
            settings.setDeviceId(this.queryDeviceId());
        }
        settings.setApiKey(MetricaUtils.getApiKey(this.context));
        settings.setPlatform("android");
        settings.initSdkVersions();
        MetricaUtils.init(this.context);
        settings.initAppVersion();
        settings.setSdkVersion(buildId);
        // Manufacturer, model and OS version are URL-encoded once here; prepare appends every
        // value without further encoding.
        settings.setManufacturer(URLEncoder.encode(MetricaUtils.getManufacturer()));
        settings.setModel(URLEncoder.encode(Build.MODEL));
        settings.setOsVersion(URLEncoder.encode(Build.VERSION.RELEASE));
        settings.setScreenWidth(MetricaUtils.getScreenWidth(this.context));
        settings.setScreenHeight(MetricaUtils.getScreenHeight(this.context));
        settings.setScreenDpi(MetricaUtils.getScreenDpi(this.context));
        settings.setScaleFactor(MetricaUtils.getScaleFactor(this.context));
        settings.setLocale(MetricaUtils.getLocale(this.context));
    }

    /**
     * Prepares to send request
     * @return <code>true<code/> if request is ready to send otherwise <code>false</code>
     */
    @Override
    public boolean prepare() {
        if (!this.settings.hasStartupIds()) {
            final StringBuilder url = new StringBuilder(this.settings.getBaseUrl());
            url.append("analytics/startup?");
            // Example: with uuid "abc" the URL continues analytics/startup?uuid=abc&deviceid=, and
            // with an empty uuid it continues analytics/startup?deviceid=.
            if (!StringChecks.isEmpty(this.settings.getUuid())) {
                url.append("uuid=").append(this.settings.getUuid()).append("&");
            }
            url.append("deviceid=")
                    .append(this.settings.getDeviceId())
                    .append("&app_platform=")
                    .append(this.settings.getPlatform())
                    .append("&protocol_version=")
                    .append(this.settings.getProtocolVersion())
                    .append("&analytics_sdk_version=")
                    .append(this.settings.getSdkVersion())
                    .append("&analytics_sdk_version_name=")
                    .append(this.settings.getSdkVersionName())
                    .append("&model=")
                    .append(this.settings.getModel())
                    .append("&manufacturer=")
                    .append(this.settings.getManufacturer())
                    .append("&os_version=")
                    .append(this.settings.getOsVersion())
                    .append("&screen_width=")
                    .append(this.settings.getScreenWidth())
                    .append("&screen_height=")
                    .append(this.settings.getScreenHeight())
                    .append("&screen_dpi=")
                    .append(this.settings.getScreenDpi())
                    .append("&scalefactor=")
                    .append(this.settings.getScaleFactor())
                    .append("&locale=")
                    .append(this.settings.getLocale());
            this.setUrl(url.toString());
            // No body is set, so the task stays a GET.
            return true;
        }
        return false;
    }

    @Override
    public boolean handleResponse() {
        // Success depends only on the body parsing; the response code is not checked, and a false
        // result makes the worker retry.
        final boolean hasNewValues = this.parseStartupResponse();
        if (hasNewValues) {
            final SharedPreferences myPrefs = SharedPrefsAccess.getPreferences(this.context, "_bidoptpreferences");
            final SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (!StringChecks.isEmpty(settings.getUuid())) {
                prefsEditor.putString("PREF_KEY_UID_" + this.appInfo.getPackageName(), settings.getUuid());
            }
            if (!StringChecks.isEmpty(settings.getDeviceId())) {
                prefsEditor.putString("PREF_KEY_DEVICE_ID_", settings.getDeviceId());
            }
            // commit writes synchronously, so the saved keys are on disk before the broadcast.
            prefsEditor.commit();
            if (!StringChecks.isEmpty(settings.getDeviceId())) {
                // The broadcast goes out only when settings.getDeviceId() is non-empty.
                final Intent intent = new Intent("com.yandex.metrica.intent.action.SYNC");
                intent.putExtra("CAUSE", "CAUSE_DEVICE_ID");
                intent.putExtra("SYNC_DATA", settings.getDeviceId());
                this.context.sendBroadcast(intent);
            }
        }
        return hasNewValues;
    }

    /**
     * Reads uuid and device_id elements from an XML body and passes them to settings.setUuid and
     * settings.setDeviceId. Returns false for a null body, any parse error, or a document whose first element
     * is not startup. Otherwise it returns true, even if neither element appears. Values set
     * before an error are kept.
     */
    public boolean parseStartupResponse() {
        boolean result = false;
        if (this.getResponseBody() != null) {
            final ByteArrayInputStream in = new ByteArrayInputStream(this.getResponseBody());
            try {
                final XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                final XmlPullParser parser = pullParserFactory.newPullParser();
                // A null encoding lets the parser detect it from the input.
                parser.setInput(in, null);
                int eventType = -1;
                boolean reachedStartupSection = false;
                // Holds the latest text event, and each end tag uses it: <uuid>abc</uuid> sets the
                // uuid to abc.
                String textValue = null;
                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Example: <startup><uuid>a</uuid></startup> passes, while
                        // <root><startup/></root> returns false at <root>.
                        if (parser.getName().equals("startup")) {
                            reachedStartupSection = true;
                        }
                        // a response that does not open with <startup> is rejected
                        if (!reachedStartupSection) {
                            return false;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        final String name = parser.getName();
                        if (name.equals("uuid")) {
                            this.settings.setUuid(textValue);
                        } else if (name.equals("device_id")) {
                            this.settings.setDeviceId(textValue);
                        }
                    } else {
                        if (eventType != XmlPullParser.TEXT) {
                            continue;
                        }
                        textValue = parser.getText();
                    }
                }
                result = true;
            } catch (Throwable tr) {
            } finally {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        return result;
    }

    private String queryDeviceId() {
        String deviceId = "";
        Cursor cursor = null;
        final String packageName = this.context.getPackageName();
        // DEVICE_ID_URI is a format string filled with this app's package name; Locale.US keeps
        // the formatting independent of the device locale.
        final String contentProviderPath = String.format(Locale.US, MetricaContentProvider.DEVICE_ID_URI, packageName);
        try {
            cursor = this.context.getContentResolver().query(Uri.parse(contentProviderPath), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row's DEVICE_ID column is used; a null value becomes an empty
                // string at the return.
                deviceId = cursor.getString(cursor.getColumnIndex("DEVICE_ID"));
            }
        } catch (Exception e) {
            deviceId = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (deviceId == null) ? "" : deviceId;
    }

    static {
        StartupRequest.class.getSimpleName();
    }
}
