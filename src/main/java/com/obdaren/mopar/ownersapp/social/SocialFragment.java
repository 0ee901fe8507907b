/*
 * Shows two horizontally scrolling rows of social feed items for the active vehicle's brand: one
 * filled with feed type 2 (Facebook) and one with type 1 (Twitter). onCreate captures the host
 * activity, the app and the vehicle, and onCreateView inflates and tints the layout.
 * onActivityCreated then starts a CursorLoader on the social feed items URI. Each delivery from
 * that loader re-reads both lists from the app's provider and hands them to the rows, together
 * with shared MutableInt scroll holders. onResume uses those holders to restore each row's
 * horizontal offset.
 */
package com.obdaren.mopar.ownersapp.social;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ConProvSocialFeedItems;
import com.obdaren.mopar.ownersapp.data.FeedItem;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

import org.apache.commons.lang3.mutable.MutableInt;

public class SocialFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    protected MainAct activity;
    protected MoparApp app;

    private VehicleInfo vehicle;
    private View rootView;
    private ScrollableRow facebookRow;
    private ScrollableRow twitterRow;

    /**
     * Scroll offsets for the two rows. -1 means there is nothing to restore, and onResume() skips that
     * case.
     */
    public MutableInt facebookScroll = new MutableInt(-1);
    public MutableInt twitterScroll = new MutableInt(-1);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts here, after onCreateView has assigned facebookRow and twitterRow, so
        // loadFeeds can use both rows when onLoadFinished calls it. The id 0 and the null args are
        // never read by onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainAct and its application a MoparApp, or these casts throw
        // ClassCastException.
        activity = (MainAct)getActivity();
        app = (MoparApp)activity.getApplication();
        // The vehicle is read only once, here. setupTitleBar and loadFeeds both dereference it, so
        // it must be non-null by the time the view is created.
        vehicle = app.getActiveVehicle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.social, container, false);

        // setup facebook row icon
        rootView.findViewById(R.id.social_facebook_row_icon_container).setBackgroundColor(MoparApp.brandMainColor);
        ((ImageView)rootView.findViewById(R.id.social_facebook_row_icon)).setColorFilter(MoparApp.brandSecondaryColor);

        // setup twitter row icon
        rootView.findViewById(R.id.social_twitter_row_icon_container).setBackgroundColor(MoparApp.brandMainColor);
        ((ImageView)rootView.findViewById(R.id.social_twitter_row_icon)).setColorFilter(MoparApp.brandSecondaryColor);

        // Writes into the host activity's shared title bar: it sets the title and hides both
        // right-hand buttons.
        setupTitleBar();

        facebookRow = (ScrollableRow)rootView.findViewById(R.id.social_facebook_row);
        twitterRow = (ScrollableRow)rootView.findViewById(R.id.social_twitter_row);

        return rootView;
    }

    /**
     * Both feeds are looked up by the brand id of the same vehicle; only the second argument, the
     * feed type, differs. The MutableInt objects given to the rows are the same ones that onResume
     * reads.
     */
    private void loadFeeds() {
        // feed type 2: facebook
        ArrayList<FeedItem> facebookFeed = activity.app.socialFeedItemsProvider.getItemsByBrand(MoparApp.getBrandId(vehicle.brand), 2);
        facebookRow.setItems(activity, facebookFeed, facebookScroll);

        // feed type 1: twitter
        ArrayList<FeedItem> twitterFeed = activity.app.socialFeedItemsProvider.getItemsByBrand(MoparApp.getBrandId(vehicle.brand), 1);
        twitterRow.setItems(activity, twitterFeed, twitterScroll);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A value of -1 skips the restore. post queues the scroll on the row's message queue, so
        // it runs after this callback returns. The offset is read when the runnable runs, not when
        // it is posted.
        if (facebookScroll.getValue().intValue() != -1) {
            facebookRow.post(new Runnable() {
                @Override
                public void run() {
                    facebookRow.scrollTo(facebookScroll.getValue(), 0);
                }
            });
        }

        if (twitterScroll.getValue().intValue() != -1) {
            twitterRow.post(new Runnable() {
                @Override
                public void run() {
                    twitterRow.scrollTo(twitterScroll.getValue(), 0);
                }
            });
        }
    }

    private void setupTitleBar() {
        // The title is the brand display name, a space, and the localized social title string.
        activity.titleBarTitle.setText(vehicle.brandDisplay + " " + activity.getStringSafe(R.string.Social_Social_Content_Title));
        activity.titleBarRightButton.setVisibility(View.GONE);
        activity.titleBarRightTextButton.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Only _id is requested because onLoadFinished never reads any column of the cursor; a
        // delivery just triggers loadFeeds.
        String[] projection = { "_id" };
        return new CursorLoader(getActivity(), ConProvSocialFeedItems.contentUri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Every delivery rebuilds both rows from the provider.
        loadFeeds();
    }

    /**
     * Nothing needs releasing, because no reference to the cursor is kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
}
