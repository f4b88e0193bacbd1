/*
 * Shows a dialog for editing one Favorite's name and URL and saving it to the services database.
 * The favorite comes from a constructor on first creation, or from the saved-instance Bundle
 * (written by onSaveInstanceState) when the system recreates the fragment. onCreateView fills the
 * two text fields from the favorite. The Save button copies both fields back into the favorite,
 * adds it when its database id is 0 and updates it otherwise, then dismisses the dialog. onDismiss
 * forwards to any listener set through setOnDismissListener, so the caller can react once the
 * dialog has closed.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlera.opdsbrowser.Favorite;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.OPDSBrowserDatabase;
import com.fenlera.opdsbrowser.R;

public class FavoritePropertiesDialogFragment extends DialogFragment {
    /**
     * Bundle key for the favorite being edited, so it survives recreation.
     */
    private static final String STATE_FAVORITE = "favorite";
    /**
     * Favorite being edited; the Save handler writes the typed name and URL into this same object
     * before storing it.
     */
    private Favorite mFavorite;
    /**
     * Optional; while null, dismissal is not reported to anyone.
     */
    private OnDismissListener mDismissListener;
    
    /**
     * For the system, which recreates the dialog with this constructor; onCreate then takes the
     * favorite back from the saved state.
     */
    public FavoritePropertiesDialogFragment() {
        super();
    }
    
    public FavoritePropertiesDialogFragment(Favorite favorite) {
        super();
        mFavorite = favorite;
    }
    
    /**
     * Wraps the three values in a new Favorite; on save, its database id decides between add and
     * update.
     */
    public FavoritePropertiesDialogFragment(long serviceId, String title, String url) {
        super();
        mFavorite = new Favorite(serviceId, title, url);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation the bundle is null and the favorite from the constructor is kept; on
        // recreation the no-argument constructor left it null, and it is restored here.
        if (savedInstanceState != null)
            mFavorite = (Favorite)savedInstanceState.getSerializable(STATE_FAVORITE);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate: without this, the favorite would be null after the system recreates
        // the dialog.
        outState.putSerializable(STATE_FAVORITE, mFavorite);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while building the view is logged, and the method returns whatever was
        // inflated so far, or null if inflation itself failed.
        View resultView = null;
        try {
            getDialog().setTitle(getActivity().getString(R.string.title_dialog_favorite));
            resultView = inflater.inflate(R.layout.dialog_favorite, container, false);
            ((TextView)resultView.findViewById(R.id.FavoriteUrl)).setText(mFavorite.getUrl());
            // A null name leaves the name field as the layout defines it.
            if (mFavorite.getName() != null) {
                ((TextView)resultView.findViewById(R.id.FavoriteName)).setText(mFavorite.getName());
            }
            View saveButton = resultView.findViewById(R.id.SaveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        OPDSBrowserApp app = OPDSBrowserApp.getInstance();
                        OPDSBrowserDatabase servicesDatabase = app.getServicesDatabase();
                        // Reads the fields through the dialog at click time, so the text the user
                        // typed is what gets stored.
                        String name = ((TextView)getDialog().findViewById(R.id.FavoriteName)).getText().toString();
                        mFavorite.setName(name);
                        String url = ((TextView)getDialog().findViewById(R.id.FavoriteUrl)).getText().toString();
                        mFavorite.setUrl(url);
                        // Id 0 marks a favorite not yet in the database, so it is inserted; any
                        // other id is an existing row and is updated.
                        if (mFavorite.getDbId() == 0) {
                            servicesDatabase.addFavorite(mFavorite);
                        } else {
                            servicesDatabase.updateFavorite(mFavorite);
                        }
                        // Dismissing runs onDismiss and so the listener; if saving throws, the
                        // dialog stays open and an error toast is shown instead.
                        FavoritePropertiesDialogFragment.this.dismiss();
                    } catch (Exception e) {
                        OPDSBrowserApp.safeExceptionTracker("BrowserActivity::AddToFavoritesDialogFragment::onCreateView::[]::OnClick", e);
                        OPDSBrowserApp.showErrorToast(getActivity(), e);
                        e.printStackTrace();
                    }
                }});
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::AddToFavoritesDialogFragment::onCreateView", e);
            e.printStackTrace();
        }
        return resultView;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
    
    /**
     * Must be called again after the system recreates the fragment, because only the favorite, not
     * the listener, is kept in the Bundle.
     */
    public void setOnDismissListener(OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }
}
