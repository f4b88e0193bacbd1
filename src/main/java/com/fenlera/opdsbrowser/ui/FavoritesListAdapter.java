/*
 * Inflates each row from the layout resource id given to the constructor, for both new and reused
 * rows. Both paths run through setupView, which leaves the view unchanged, so rows show only what
 * the layout itself contains.
 */
package com.fenlera.opdsbrowser.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public class FavoritesListAdapter extends CursorAdapter {
    private int mLayoutResId = 0;
    
    public FavoritesListAdapter(Context context, int layoutResId, Cursor c) {
        // true turns on CursorAdapter's automatic requery when the cursor's content changes.
        super(context, c, true);
        mLayoutResId = layoutResId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View resultView = inflater.inflate(mLayoutResId, parent, false);
        setupView(resultView, context, cursor);
        return resultView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        setupView(view, context, cursor);
    }
    
    private void setupView(View view, Context context, Cursor cursor) {
    }
}
