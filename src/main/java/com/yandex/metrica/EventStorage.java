/*
 * Keeps analytics sessions and events in a SQLite database so they outlast the process until a
 * report sends them. A session row carries its start time, location and network. Events link to a
 * session by session_id and are numbered in insert order. Reports read sessions and their events
 * through cursors and then delete what was sent.
 */
package com.yandex.metrica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import unnamed.ReportProtos;

/**
 * Stored sessions and their events until a report has taken them.
 */
public class EventStorage extends SQLiteOpenHelper {

    public EventStorage( Context context ) {
        // Schema version 1; onUpgrade does nothing, so a schema change needs a version bump and
        // code there.
        super( context, "metrica_data.db", null, 1 );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        // id is the session's start in milliseconds, given by MetricaService; start_time is in
        // seconds.
        db.execSQL( "CREATE TABLE sessions (id INTEGER PRIMARY KEY, start_time INTEGER, lat REAL, lon REAL,"
                + " connection_type INTEGER, network_type TEXT, country_code INTEGER, operator_id INTEGER, cell_id INTEGER, lac INTEGER)" );
        // The AUTOINCREMENT number gives events their order and is the key used to delete sent
        // ones.
        db.execSQL( "CREATE TABLE events (number INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER,"
                + " name TEXT, value TEXT, type INTEGER, time INTEGER)" );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
    }

    /**
     * All sessions.
     */
    public Cursor getSessions() {
        return getReadableDatabase().query( "sessions", null, null, null, null, null, "id" );
    }

    public Cursor getSession( long sessionId ) {
        return getReadableDatabase().query( "sessions", null, "id = ?", new String[] { String.valueOf( sessionId ) }, null, null, null );
    }

    /**
     * The session's events in the order they were stored.
     */
    public Cursor getEvents( long sessionId ) {
        return getReadableDatabase().query( "events", null, "session_id = ?", new String[] { String.valueOf( sessionId ) }, null, null, "number" );
    }

    /**
     * Adds the row of a session that has events but no row, started now.
     */
    public void addSession( long sessionId ) {
        ContentValues row = new ContentValues();
        row.put( "id", sessionId );
        // Seconds, matching the start_time of rows written by MetricaService.
        row.put( "start_time", System.currentTimeMillis() / 1000 );
        addSession( row );
    }

    void addSession( ContentValues session ) {
        // insert gives -1 instead of throwing when the id already exists, so a duplicate session
        // is not added twice.
        getWritableDatabase().insert( "sessions", null, session );
    }

    /**
     * Deletes the events a report has taken.
     */
    public void deleteEvents( long sessionId, List<ReportProtos.Report.Session.Event> sent ) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // A single transaction, so either all sent events are removed or, on failure, none are.
        try {
            for ( ReportProtos.Report.Session.Event event : sent ) {
                // Matches by session and number, so each sent event must carry the number it was
                // stored with.
                db.delete( "events", "session_id = ? AND number = ?", new String[] { String.valueOf( sessionId ), String.valueOf( event.getNumber() ) } );
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteSession( long sessionId ) {
        getWritableDatabase().delete( "sessions", "id = ?", new String[] { String.valueOf( sessionId ) } );
    }

    void addEvent( long sessionId, String name, int type, String value ) {
        ContentValues row = new ContentValues();
        row.put( "session_id", sessionId );
        row.put( "name", name );
        row.put( "value", value );
        row.put( "type", type );
        row.put( "time", System.currentTimeMillis() / 1000 );
        getWritableDatabase().insert( "events", null, row );
    }

    long getEventCount() {
        // Counts the rows of every session, including the events stored under session 0.
        return DatabaseUtils.queryNumEntries( getReadableDatabase(), "events" );
    }

    long getEventCount( long sessionId ) {
        return DatabaseUtils.queryNumEntries( getReadableDatabase(), "events", "session_id = ?", new String[] { String.valueOf( sessionId ) } );
    }
}
