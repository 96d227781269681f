package unnamed;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Report request for the records kept under session id 0
 */
public class LegacyReportRequest extends ReportRequest {

    public LegacyReportRequest(final com.yandex.metrica.EventStorage storage, final com.yandex.metrica.RequestSettings settings, final com.yandex.metrica.AppInfo appInfo) {
        super(storage, settings, appInfo);
    }

    /**
     * Collect all stored sessions for report request
     *
     * @return list of collected sessions
     */
    @Override
    protected ArrayList<ReportProtos.Report.Session> collectSessions() {
        Cursor cursorMigration = null;
        Cursor cursorSession = null;
        try {
            // Both cursors are opened and closed here, before the base class queries again. If
            // storage.getEvents(0L) has a row while queryCursor has none, storage.addSession(0L) is called first.
            cursorMigration = this.storage.getEvents(0L);
            cursorSession = this.queryCursor();
            if (cursorMigration != null && cursorMigration.moveToFirst()) {
                if (cursorSession == null || !cursorSession.moveToFirst()) {
                    this.storage.addSession(0L);
                }
            }
        } finally {
            if (cursorSession != null && !cursorSession.isClosed()) {
                cursorSession.close();
            }
            if (cursorMigration != null && !cursorMigration.isClosed()) {
                cursorMigration.close();
            }
        }
        return super.collectSessions();
    }

    @Override
    protected Cursor queryCursor() {
        return this.storage.getSession(0L);
    }

    /**
     * Unlike the base class, id 0 is not skipped, so records under id 0 are reported.
     */
    @Override
    protected boolean isInitialRecord(final long recordId) {
        return false;
    }

    /**
     * Returns the fixed API key used for these reports
     * @return API key
     */
    @Override
    protected String getApiKey() {
        // A fixed key replaces the one from settings.
        return "13";
    }

    static {
        LegacyReportRequest.class.getSimpleName();
    }
}
