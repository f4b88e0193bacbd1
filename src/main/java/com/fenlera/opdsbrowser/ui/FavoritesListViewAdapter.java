/*
 * Binds favorites cursor rows to a row layout, writing the Url and Name columns into the
 * FavoriteUrl and FavoriteName text views. newView inflates the layout and fills it from the
 * adapter's own cursor, while bindView fills a reused row from the cursor it is given. A text view
 * missing from the layout is skipped.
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

public class FavoritesListViewAdapter extends SimpleCursorAdapter {
    private int mLayoutResId = 0;

    public FavoritesListViewAdapter(Context context, int layoutResId, Cursor cursor, String[] from, int[] to) {
        super(context, layoutResId, cursor, from, to);
        mLayoutResId = layoutResId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // CursorAdapter moves its own cursor to the row before calling newView, so this and the
        // parameter refer to the same row.
        final Cursor c = getCursor();
        LayoutInflater inflater = LayoutInflater.from(context);
        View resultView = inflater.inflate(mLayoutResId, parent, false);
        setupView(resultView, c);
        return resultView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        setupView(view, cursor);
    }

    private void setupView(View view, Cursor cursor) {
        // The cursor must contain both the Url and Name columns, since a missing column gives
        // index -1 here.
        int colPos = cursor.getColumnIndex("Url");
        String url = cursor.getString(colPos);
        TextView textView = (TextView)view.findViewById(R.id.FavoriteUrl);
        if (textView != null) {
            textView.setText(url);
        }
        colPos = cursor.getColumnIndex("Name");
        String name = cursor.getString(colPos);
        textView = (TextView)view.findViewById(R.id.FavoriteName);
        if (textView != null) {
            textView.setText(name);
        }
    }
}
