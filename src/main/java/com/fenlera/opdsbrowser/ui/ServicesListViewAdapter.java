/*
 * Fills each service row from the cursor, putting the Url column into the ServiceUrl text view and
 * the Name column into ServiceName. Both newView and bindView pass through setupView, so a freshly
 * inflated row already shows its text; a row layout lacking either id simply skips that field.
 */
package com.fenlera.opdsbrowser.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fenlera.opdsbrowser.R;

public class ServicesListViewAdapter extends SimpleCursorAdapter {
    /**
     * Layout id kept because newView inflates the row itself instead of using the base class's
     * inflation.
     */
    private int mLayoutResId = 0;

    public ServicesListViewAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        mLayoutResId = layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Cursor boundCursor = getCursor();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(mLayoutResId, parent, false);
        setupView(view, boundCursor);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        setupView(view, cursor);
    }

    private void setupView(View view, Cursor cursor) {
        int idx = cursor.getColumnIndex("Url");
        String url = cursor.getString(idx);
        TextView textView = (TextView) view.findViewById(R.id.ServiceUrl);
        if (textView != null)
            textView.setText(url);

        idx = cursor.getColumnIndex("Name");
        String name = cursor.getString(idx);
        textView = (TextView) view.findViewById(R.id.ServiceName);
        if (textView != null)
            textView.setText(name);

    }

}
