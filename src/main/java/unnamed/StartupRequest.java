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
 * prepare runs only while storage.u() is false. A parsed response stores the values from
 * storage.a() and storage.e() in preferences and broadcasts storage.e().
 */
public class StartupRequest extends RequestTask {
    String buildId;
    Context context;
    com.yandex.metrica.e storage;
    com.yandex.metrica.AppInfo appInfo;

    public StartupRequest(final Context context, final String buildId, final com.yandex.metrica.e storage, final com.yandex.metrica.AppInfo appInfo) {
        this.context = context;
        this.storage = storage;
        this.buildId = buildId;
        this.appInfo = appInfo;
        final com.yandex.metrica.e settings = this.storage;
        // Values saved by handleResponse are read back here. The uid key includes appInfo.getPackageName(),
        // so each value of it gets its own entry, while the device id key is shared.
        final SharedPreferences options = SharedPrefsAccess.getPreferences(this.context, "_bidoptpreferences");
        settings.a(options.getString("PREF_KEY_UID_" + this.appInfo.getPackageName(), ""));
        settings.b(options.getString("PREF_KEY_DEVICE_ID_", ""));
        // With no saved device id, the content provider is queried instead, and that query yields
        // "" on failure.
        if (settings.e() == null || settings.e().length() == 0) {
            settings.b(this.queryDeviceId());
        }
        settings.i(ErrorFormatter.getApiKey(this.context));
        settings.c("android");
        settings.g();
        ErrorFormatter.init(this.context);
        settings.h();
        settings.d(buildId);
        // Manufacturer, model and OS version are URL-encoded here before they reach settings.
        settings.e(URLEncoder.encode(ErrorFormatter.getManufacturer()));
        settings.f(URLEncoder.encode(Build.MODEL));
        settings.g(URLEncoder.encode(Build.VERSION.RELEASE));
        settings.a(ErrorFormatter.getScreenWidth(this.context));
        settings.b(ErrorFormatter.getScreenHeight(this.context));
        settings.c(ErrorFormatter.getScreenDpi(this.context));
        settings.a(ErrorFormatter.getScaleFactor(this.context));
        settings.h(ErrorFormatter.getLocale(this.context));
    }

    /**
     * Prepares to send request
     * @return <code>true<code/> if request is ready to send otherwise <code>false</code>
     */
    @Override
    public boolean prepare() {
        if (!this.storage.u()) {
            final StringBuilder url = new StringBuilder(this.storage.t());
            url.append("analytics/startup?");
            // uuid is left out when empty, so the query then starts with deviceid.
            if (!StringChecks.isEmpty(this.storage.a())) {
                url.append("uuid=").append(this.storage.a()).append("&");
            }
            url.append("deviceid=")
                    .append(this.storage.e())
                    .append("&app_platform=")
                    .append(this.storage.f())
                    .append("&protocol_version=")
                    .append(this.storage.b())
                    .append("&analytics_sdk_version=")
                    .append(this.storage.d())
                    .append("&analytics_sdk_version_name=")
                    .append(this.storage.c())
                    .append("&model=")
                    .append(this.storage.k())
                    .append("&manufacturer=")
                    .append(this.storage.j())
                    .append("&os_version=")
                    .append(this.storage.l())
                    .append("&screen_width=")
                    .append(this.storage.m())
                    .append("&screen_height=")
                    .append(this.storage.n())
                    .append("&screen_dpi=")
                    .append(this.storage.o())
                    .append("&scalefactor=")
                    .append(this.storage.p())
                    .append("&locale=")
                    .append(this.storage.q());
            this.setUrl(url.toString());
            return true;
        }
        return false;
    }

    @Override
    public boolean handleResponse() {
        // Returning false makes the worker retry. Preferences are written only after a parse that
        // reached the end of the document.
        final boolean hasNewValues = this.parseStartupResponse();
        if (hasNewValues) {
            final com.yandex.metrica.e settings = this.storage;
            final SharedPreferences myPrefs = SharedPrefsAccess.getPreferences(this.context, "_bidoptpreferences");
            final SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (!StringChecks.isEmpty(settings.a())) {
                prefsEditor.putString("PREF_KEY_UID_" + this.appInfo.getPackageName(), settings.a());
            }
            if (!StringChecks.isEmpty(settings.e())) {
                prefsEditor.putString("PREF_KEY_DEVICE_ID_", settings.e());
            }
            // commit writes synchronously, so the values are saved before the broadcast.
            prefsEditor.commit();
            if (!StringChecks.isEmpty(settings.e())) {
                // The broadcast goes out only when storage.e() is non-empty.
                final Intent intent = new Intent("com.yandex.metrica.intent.action.SYNC");
                intent.putExtra("CAUSE", "CAUSE_DEVICE_ID");
                intent.putExtra("SYNC_DATA", settings.e());
                this.context.sendBroadcast(intent);
            }
        }
        return hasNewValues;
    }

    /**
     * Reads uuid and device_id elements from an XML body and passes them to storage.a and
     * storage.b. Returns false for a null body, any parse error, or a document whose first element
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
                parser.setInput(in, (String) null);
                int eventType = -1;
                boolean reachedStartupSection = false;
                String textValue = null;
                // Event codes are XmlPullParser constants: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG,
                // 4 TEXT.
                while ((eventType = parser.next()) != 1) {
                    if (eventType == 2) {
                        if (parser.getName().equals("startup")) {
                            reachedStartupSection = true;
                        }
                        // a response that does not open with <startup> is rejected
                        if (!reachedStartupSection) {
                            return false;
                        }
                    } else if (eventType == 3) {
                        // textValue is never reset, so an end tag with no text of its own takes
                        // the most recent text, which may be whitespace between tags.
                        final String name = parser.getName();
                        if (name.equals("uuid")) {
                            this.storage.a(textValue);
                        } else if (name.equals("device_id")) {
                            this.storage.b(textValue);
                        }
                    } else {
                        if (eventType != 4) {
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

    /**
     * Returns "" when the provider gives no cursor, no row or a null value, or when the query
     * throws.
     */
    private String queryDeviceId() {
        String deviceId = "";
        Cursor cursor = null;
        final String packageName = this.context.getPackageName();
        final String contentProviderPath = String.format(Locale.US, MetricaContentProvider.b, packageName);
        try {
            cursor = this.context.getContentResolver().query(Uri.parse(contentProviderPath), (String[]) null, (String) null, (String[]) null, (String) null);
            if (cursor != null && cursor.moveToFirst()) {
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
