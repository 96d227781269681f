/*
 * Shows each cursor row's "lname" column as one list item with its check mark hidden, and picks
 * the item's background by the row's place in the cursor: alone, first, last or middle. newView
 * inflates and fills a new item. bindView refills a reused item the same way but sets the selector
 * variants of the four backgrounds.
 */
package com.elderix.samotravel.anextour;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class TouristsAdapter extends CursorAdapter {

    public TouristsAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ((TextView) view.findViewById(R.id.tvMulti_text)).setText(cursor.getString(cursor.getColumnIndex("lname")));
        view.findViewById(R.id.ivChecked).setVisibility(View.GONE);

        // A single-row cursor is both first and last, so this test must come before the separate
        // first and last tests; with three rows, row 0 gets top, row 1 center and row 2 bottom.
        if (cursor.isFirst() && cursor.isLast()) {
            view.setBackgroundResource(R.drawable.both_selector);
        } else if (cursor.isFirst()) {
            view.setBackgroundResource(R.drawable.top_selector);
        } else if (cursor.isLast()) {
            view.setBackgroundResource(R.drawable.bottom_selector);
        } else {
            view.setBackgroundResource(R.drawable.center_selector);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates through the static activity field rather than the context passed in, with a
        // null parent, so nothing is attached to the list here.
        View view = Samo_MainActivity.activity.getLayoutInflater().inflate(R.layout.item_multichoice, null);
        ((ImageView) view.findViewById(R.id.ivChecked)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tvMulti_text)).setText(cursor.getString(cursor.getColumnIndex("lname")));

        if (cursor.isFirst() && cursor.isLast()) {
            view.setBackgroundResource(R.drawable.both);
        } else if (cursor.isFirst()) {
            view.setBackgroundResource(R.drawable.top);
        } else if (cursor.isLast()) {
            view.setBackgroundResource(R.drawable.bottom);
        } else {
            view.setBackgroundResource(R.drawable.center);
        }
        return view;
    }
}
