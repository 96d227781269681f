/*
 * Serves a read-only, one-column table whose single row is the stored device id, or an empty
 * string before one is stored. Every write operation does nothing.
 */
package com.yandex.metrica;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import unnamed.SharedPrefsAccess;

/**
 * Answers the device id the analytics server gave this app (column DEVICE_ID), at the URI
 * pattern DEVICE_ID_URI filled with the package name.
 */
public class MetricaContentProvider extends ContentProvider {

    public static final String DEVICE_ID_URI = "content://%s.MetricaContentProvider/DEVICE_ID";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        // The URI, projection, selection and sort are ignored; every query gets the same one-row
        // cursor.
        MatrixCursor cursor = new MatrixCursor( new String[] { "DEVICE_ID" } );
        // Read fresh on every query, so a device id stored later shows up without restarting the
        // provider.
        cursor.addRow( new Object[] { SharedPrefsAccess.getPreferences( getContext(), "_bidoptpreferences" ).getString( "PREF_KEY_DEVICE_ID_", "" ) } );
        return cursor;
    }

    @Override
    public String getType( Uri uri ) {
        return null;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values ) {
        // Insert, delete and update change nothing and report no row affected.
        return null;
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs ) {
        return 0;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
        return 0;
    }
}
