/*
 * Builds and sends one report of stored sessions and their records, then deletes what the server
 * accepted. prepare builds the URL from settings, calls collectSessions, which reads sessions
 * through queryCursor and records through buildSession, and keeps the result in report before
 * compressing it into the body. totalSize sums the serialized size of each piece added, and both
 * loops stop once it reaches 260096. handleResponse reads report on HTTP 200, so prepare must run
 * first. LegacyReportRequest overrides the queryCursor, isInitialRecord, getApiKey and
 * collectSessions hooks.
 */
package unnamed;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Sends the stored sessions as one protobuf report, gzipped when possible. The report built in
 * prepare is kept in report, so handleResponse acts on exactly the sessions that were sent, and
 * retries resend the same body.
 */
public class ReportRequest extends RequestTask {
    com.yandex.metrica.EventStorage storage;
    com.yandex.metrica.RequestSettings settings;
    com.yandex.metrica.AppInfo appInfo;
    /**
     * Running total of serialized bytes added to the report; reset by prepare and raised by
     * collectSessions and createEventRecord, it bounds both the session loop and the record loop.
     */
    int totalSize;
    /**
     * Set to null at the start of each build and filled once collectSessions returns.
     */
    ReportProtos.Report report;

    public ReportRequest(final com.yandex.metrica.EventStorage storage, final com.yandex.metrica.RequestSettings settings, final com.yandex.metrica.AppInfo appInfo) {
        this.totalSize = 0;
        this.storage = storage;
        this.settings = settings;
        this.appInfo = appInfo;
    }

    /**
     * Prepare report request. Returns <code>true</code> if success or <code>false</code> otherwise
     * @return <code>true</code> if success or <code>false</code> otherwise
     */
    @Override
    public boolean prepare() {
        // Skips the task unless settings.hasStartupIds() is true. StartupRequest prepares only in the opposite
        // case.
        if (this.settings.hasStartupIds()) {
            StringBuilder url = new StringBuilder(this.settings.getBaseUrl());
            try {
                this.report = null;
                this.totalSize = 0;
                // Settings values are appended as they come; no encoding happens here.
                url.append("report?uuid=")
                        .append(this.settings.getUuid())
                        .append("&app_platform=")
                        .append(this.settings.getPlatform())
                        .append("&analytics_sdk_version=")
                        .append(this.settings.getSdkVersion())
                        .append("&app_version_name=")
                        .append(this.settings.getAppVersion());
                // The base getApiKey returns settings.getApiKey(), while LegacyReportRequest
                // returns its own fixed key.
                url.append("&api_key=")
                        .append(this.getApiKey())
                        .append("&deviceid=")
                        .append(this.settings.getDeviceId())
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
                        .append(this.settings.getLocale())
                        .append("&app_id=")
                        .append(this.appInfo.getPackageName())
                        .append("&ver=")
                        .append(this.settings.getAppVersionCode());
                this.setUrl(url.toString());

                final ArrayList<ReportProtos.Report.Session> sessions = this.collectSessions();
                // Send time is whole seconds since the epoch, cast to int, with the current zone
                // offset from buildTime.
                this.report = ReportProtos.Report.newBuilder()
                        .setSendTime(buildTime((int) (System.currentTimeMillis() / 1000L))).addAllSessions(sessions)
                        .build();

                // compress the report
                final byte[] body = this.report.toByteArray();
                // setBody also switches the task to POST, so NetworkRequestThread writes the body;
                // a gzip failure sends the raw bytes marked identity instead.
                try {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final GZIPOutputStream gzip = new GZIPOutputStream(baos);
                    gzip.write(body, 0, body.length);
                    gzip.finish();
                    this.setBody(baos.toByteArray());
                    this.setEncoding("gzip");
                } catch (Exception e) {
                    this.setBody(body);
                    this.setEncoding("identity");
                }
                return true;
            } catch (Exception e2) {
                // Any failure while building, such as a storage error, returns false so the worker
                // sends nothing for this task.
                return false;
            }
        }
        return false;
    }

    /**
     * Returns API key from the settings
     * @return API key
     */
    protected String getApiKey() {
        return this.settings.getApiKey();
    }

    @Override
    public boolean handleResponse() {
        // Only exactly 200 counts; any other code, including other 2xx codes, returns false and
        // the worker resends the same body.
        final boolean success = this.getResponseCode() == HttpURLConnection.HTTP_OK;
        if (success) {
            for (final ReportProtos.Report.Session session : this.report.getSessionsList()) {
                // Deletes only the records that were in the sent session, so records left out by
                // the size cap stay for the next report.
                this.storage.deleteEvents(session.getId(), session.getEventsList());
                // storage.deleteSession is called only for sessions other than appInfo.getSessionId() whose storage.getEvents
                // cursor is now empty.
                if (session.getId() != this.appInfo.getSessionId()) {
                    final Cursor left = this.storage.getEvents(session.getId());
                    if (left.getCount() == 0) {
                        this.storage.deleteSession(session.getId());
                    }
                    left.close();
                }
            }
        }
        return success;
    }

    /**
     * Supplies the rows collectSessions walks; LegacyReportRequest narrows it to session 0.
     */
    protected Cursor queryCursor() {
        return this.storage.getSessions();
    }

    /**
     * Rows for which this returns true are skipped by collectSessions and add nothing to
     * totalSize; here that is the row with id 0.
     */
    protected boolean isInitialRecord(final long recordId) {
        return 0L == recordId;
    }

    /**
     * Returns collected sessions formed to the list of protobuf sessions considering the limit for sending
     * @return list of sessions for request
     */
    protected ArrayList<ReportProtos.Report.Session> collectSessions() {
        final ArrayList<ReportProtos.Report.Session> sessions = new ArrayList<ReportProtos.Report.Session>();
        // create sessions
        final Cursor cursor = this.queryCursor();
        // An empty cursor yields an empty list, and prepare still sends a report with no sessions.
        if (cursor.moveToFirst()) {
            final ContentValues session = new ContentValues();
            do {
                DatabaseUtils.cursorRowToContentValues(cursor, session);
                final long sessionId = session.getAsLong("id");
                if (!this.isInitialRecord(sessionId)) {
                    final int firstEventTimestamp = session.getAsInteger("start_time");
                    final ReportProtos.Time startTime = buildTime(firstEventTimestamp);
                    this.totalSize += startTime.getSerializedSize();
                    ReportProtos.Report.Session.SessionDesc.Location geoInfo = null;
                    // Location is added only when lat is present; lon is then read from the same
                    // row without its own check.
                    if (session.getAsDouble("lat") != null) {
                        final double lat = session.getAsDouble("lat");
                        final double lon = session.getAsDouble("lon");
                        geoInfo = ReportProtos.Report.Session.SessionDesc.Location.newBuilder().setLat(lat).setLon(lon).build();
                        this.totalSize += geoInfo.getSerializedSize();
                    }
                    ReportProtos.Report.Session.SessionDesc.NetworkInfo radioInfo = null;
                    if (session.get("connection_type") != null) {
                        // Any connection type other than 1 is sent as 0.
                        final int connectionType = session.getAsInteger("connection_type") == 1 ? 1 : 0;
                        final String networkType = session.getAsString("network_type");
                        // Missing country, operator, cell and lac values are sent as 0.
                        final int mcc = (session.getAsInteger("country_code") != null) ? session.getAsInteger("country_code") : 0;
                        final int mnc = (session.getAsInteger("operator_id") != null) ? session.getAsInteger("operator_id") : 0;
                        final int cellId = (session.getAsInteger("cell_id") != null) ? session.getAsInteger("cell_id") : 0;
                        final int lac = (session.getAsInteger("lac") != null) ? session.getAsInteger("lac") : 0;
                        final SharedPreferences prefs = SharedPrefsAccess.getPreferences(this.appInfo.getContext(), "_phonepreferences");
                        // Signal strength is read from shared preferences at report time, so every
                        // session in this report carries the same value, 0 if none is saved.
                        final int signalStrength = prefs.getInt("signalStrength", 0);
                        radioInfo = ReportProtos.Report.Session.SessionDesc.NetworkInfo.newBuilder()
                                .setConnectionType(ReportProtos.Report.Session.SessionDesc.NetworkInfo.ConnectionType.valueOf(connectionType))
                                .setCellInfo(ReportProtos.Report.Session.SessionDesc.NetworkInfo.CellInfo.newBuilder()
                                        .setNetworkType(networkType)
                                        .setCountryCode(mcc)
                                        .setOperatorId(mnc)
                                        .setCellId(cellId)
                                        .setLac(lac)
                                        .setSignalStrength(signalStrength)
                                        .build())
                                .build();
                        this.totalSize += radioInfo.getSerializedSize();
                    }
                    // buildSession adds records until totalSize reaches 260096, and the outer loop
                    // tests the same cap after it returns. Example: if totalSize is 259900 when
                    // the record loop starts and each record adds 100, the second record brings it
                    // to 260100, the record loop stops, and no further session is read.
                    sessions.add(buildSession(sessionId, startTime, geoInfo, radioInfo));
                }
            } while (cursor.moveToNext() && this.totalSize < 260096);
        }
        cursor.close();
        return sessions;
    }

    /**
     * Builds a Session with its description and the records from storage.getEvents(sessionId). The records
     * loop uses the same size cap, so a session may be sent with only some of its records.
     */
    private ReportProtos.Report.Session buildSession(final long sessionId, final ReportProtos.Time startTime,
            final ReportProtos.Report.Session.SessionDesc.Location geoInfo,
            final ReportProtos.Report.Session.SessionDesc.NetworkInfo radioInfo) {
        final ReportProtos.Report.Session.Builder builder = ReportProtos.Report.Session.newBuilder();
        builder.setId(sessionId);
        final ReportProtos.Report.Session.SessionDesc.Builder sessionDesc = ReportProtos.Report.Session.SessionDesc.newBuilder();
        sessionDesc.setStartTime(startTime);
        sessionDesc.setLocale(settings.getLocale());
        if (geoInfo != null) {
            sessionDesc.setLocation(geoInfo);
        }
        if (radioInfo != null) {
            sessionDesc.setNetworkInfo(radioInfo);
        }
        builder.setSessionDesc(sessionDesc.build());
        // Records are read per session from storage at report time.
        final Cursor records = this.storage.getEvents(sessionId);
        if (records.moveToFirst()) {
            final ContentValues record = new ContentValues();
            do {
                DatabaseUtils.cursorRowToContentValues(records, record);
                final String key = record.getAsString("name");
                final String value = record.getAsString("value");
                final Integer number = record.getAsInteger("number");
                final Integer timestamp = record.getAsInteger("time");
                final int type = record.getAsInteger("type");
                // continue in a do-while jumps to the loop condition, so the cap is still tested
                // after each record. Types with no case, such as 3, are left out of the report.
                switch (type) {
                    // The stored name goes to the event name for types 1 and 5 and to the event
                    // value for types 4 and 6; type 5 also sends the stored value.
                    case 0: {
                        builder.addEvents(this.createEventRecord(number, timestamp, "", ReportProtos.Report.Session.Event.EventType.EVENT_INIT, ""));
                        continue;
                    }
                    case 1: {
                        builder.addEvents(this.createEventRecord(number, timestamp, key, ReportProtos.Report.Session.Event.EventType.EVENT_CLIENT, ""));
                        continue;
                    }
                    case 2: {
                        builder.addEvents(this.createEventRecord(number, timestamp, "", ReportProtos.Report.Session.Event.EventType.EVENT_START, ""));
                        continue;
                    }
                    case 4: {
                        builder.addEvents(this.createEventRecord(number, timestamp, "", ReportProtos.Report.Session.Event.EventType.EVENT_CRASH, key));
                        continue;
                    }
                    case 5: {
                        builder.addEvents(this.createEventRecord(number, timestamp, key, ReportProtos.Report.Session.Event.EventType.EVENT_ERROR, value));
                        continue;
                    }
                    case 6: {
                        builder.addEvents(this.createEventRecord(number, timestamp, "", ReportProtos.Report.Session.Event.EventType.EVENT_REFERRER, key));
                        continue;
                    }
                    case 7: {
                        builder.addEvents(this.createEventRecord(number, timestamp, "", ReportProtos.Report.Session.Event.EventType.EVENT_ALIVE, ""));
                        continue;
                    }
                }
            } while (records.moveToNext() && this.totalSize < 260096);
        }
        records.close();
        return builder.build();
    }

    private ReportProtos.Report.Session.Event createEventRecord(final int number, final int timestamp, final String name,
            final ReportProtos.Report.Session.Event.EventType type, final String value) {
        final ReportProtos.Report.Session.Event record = ReportProtos.Report.Session.Event.newBuilder()
                .setNumber(number).setTime(timestamp).setName(name).setType(type).setValue(value).build();
        // This is how record sizes reach totalSize and so the cap of both loops.
        this.totalSize += record.getSerializedSize();
        return record;
    }

    private static ReportProtos.Time buildTime(final int timestamp) {
        // The zone offset is the one MetricaUtils.getTimeZoneOffset returns now, at report time,
        // not when the session or record was stored.
        return ReportProtos.Time.newBuilder().setTimestamp(timestamp).setTimeZone(MetricaUtils.getTimeZoneOffset()).build();
    }

    static {
        ReportRequest.class.getSimpleName();
    }
}
