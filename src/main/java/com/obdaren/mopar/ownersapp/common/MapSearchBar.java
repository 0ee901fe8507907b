/*
 * Address search bar for a map. Typing more than two characters sends the text to the Google
 * Places autocomplete service, and the returned descriptions fill a list that slides open beneath
 * the field. Choosing a row writes it into the field without starting a new search and reports it
 * to the SearchResultListener, which also hears when results appear and when the search is
 * cleared. Child views are looked up in onFinishInflate, so the bar must be inflated from a layout
 * holding those IDs, with a listener set before the user interacts.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSearchBar extends LinearLayout implements AddressAdapter.ItemSelectedListener, TextDownloadTask.ResultCallback {

    /**
     * True from the start of the show animation until the end of the hide animation; it guards
     * both against repeats.
     */
    boolean resultsVisible;
    /**
     * Backing list shared with resultsAdapter; onResult refills it in place and then notifies the
     * adapter.
     */
    ArrayList<String> results;
    AddressAdapter resultsAdapter;
    EditText searchEntry;
    View resultsContainer, addressContainer, cancelButton;
    ListView resultsList;
    SearchResultListener searchResultListener;
    /**
     * Turned off briefly by onItemSelected so that writing the chosen address does not start a
     * search.
     */
    boolean textWatcherEnabled = true;

    public MapSearchBar(Context context) {
        super(context);
    }

    public MapSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapSearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(SearchResultListener listener) {
        searchResultListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        addressContainer = findViewById(R.id.address_search_entry_container);
        searchEntry = (EditText) findViewById(R.id.map_address_search_entry);
        cancelButton = findViewById(R.id.map_cancel_search_button);
        resultsContainer = findViewById(R.id.map_search_results_container);
        resultsList = (ListView) findViewById(R.id.map_search_results_list_view);
        results = new ArrayList<>();

        resultsAdapter = new AddressAdapter(getContext(), R.layout.address_search_list_item, results, this);
        searchEntry.setTypeface(MoparApp.robotoRegular);
        resultsList.setAdapter(resultsAdapter);

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the field does not search, because the watcher needs more than two
                // characters.
                hideResults();
                searchEntry.setText("");
                searchResultListener.onSearchCleared();
            }
        });

        searchEntry.addTextChangedListener(new TextWatcher() {

            String previousText = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saved before each edit so afterTextChanged can skip changes that leave the text
                // the same, such as setText with identical text.
                previousText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (textWatcherEnabled && value.length() > 2 && !value.equals(previousText))
                    searchPlaces(value);
            }
        });
    }

    private void searchPlaces(final String input) {
        if(CommonUtils.isNetworkAvailable(getContext())){
            try {
                // Input is URL-encoded as UTF-8, and the query asks for geocode results limited to
                // one country; TextDownloadTask delivers the response body to onResult.
                String url = "&input=" + URLEncoder.encode(input, "utf8") + "&types=geocode";
                new TextDownloadTask(this).execute(
                        "https://maps.googleapis.com/maps/api/place/autocomplete/json?sensor=false&key=YOUR_GOOGLE_API_KEY&components=country:us" + url);
            } catch (UnsupportedEncodingException e) {
            }
        }
        else{
            // When offline, a dialog is shown whose retry runs the same search again and re-checks
            // the network.
            CommonUtils.showNoInternetDialog(getContext(), new CommonUtils.DialogCallback() {

                @Override
                public void onRetry() {
                    searchPlaces(input);
                }

                @Override
                public void onCancel() {}

                @Override
                public void onConfirm() {}
            });
        }
    }

    @Override
    public void onResult(String result) {

        try {
            // On a JSON error the list keeps what it held, or the entries added before the
            // failure, yet the results are still shown and the adapter refreshed.
            JSONObject json = new JSONObject(result);
            JSONArray predictions = json.getJSONArray("predictions");
            results.clear();

            // Each prediction contributes its description without the ", United States" text, so
            // "Austin, TX, United States" becomes "Austin, TX".
            for (int i = 0; i < predictions.length(); i++)
                results.add(predictions.getJSONObject(i).getString("description").replace(", United States", ""));

        } catch (JSONException e) {
        }
        showResults();
        resultsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(String address) {
        textWatcherEnabled = false;
        searchEntry.setText(address);
        textWatcherEnabled = true;
        searchResultListener.onSearchCleared();
        searchResultListener.onAddressChosen(address);
        hideResults();
    }

    private void showResults() {

        // The listener is told each time results arrive, even when the list is already open and
        // only its contents change.
        searchResultListener.onResultsShown();

        float itemHeight = getResources().getDimension(R.dimen.address_search_row_height);
        float margins = 4 * getResources().getDisplayMetrics().density;
        // The open height fits five rows plus 4 dp; with 48 dp rows at density 2, that is 8 + 5*96
        // = 488 px.
        int sum = (int) (margins + itemHeight * 5);

        if (!resultsVisible) {

            HeightAnimation heightAnimation = new HeightAnimation(resultsContainer, sum);
            heightAnimation.setDuration(150);

            heightAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    invalidate();
                }
            });

            Log.d("MAP SEARCH", "SHOW RESULTS");
            resultsVisible = true;
            cancelButton.setVisibility(View.VISIBLE);
            // Widening the right padding to one element size keeps typed text clear of the cancel
            // button that now shows.
            searchEntry.setPadding(searchEntry.getPaddingLeft(), searchEntry.getPaddingTop(), (int) getResources().getDimension(R.dimen.general_element_size),
                    searchEntry.getPaddingBottom());
            resultsContainer.startAnimation(heightAnimation);
        }
    }

    protected void hideResults() {
        if (resultsVisible) {
            HeightAnimation heightAnimation = new HeightAnimation(resultsContainer, 0);
            heightAnimation.setDuration(150);

            heightAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // State resets only when the animation ends, so a showResults call during
                    // hiding still sees resultsVisible as true and does not reopen.
                    resultsVisible = false;
                    cancelButton.setVisibility(View.GONE);
                    // Right padding goes back to matching the left padding.
                    searchEntry.setPadding(searchEntry.getPaddingLeft(), searchEntry.getPaddingTop(), searchEntry.getPaddingLeft(), searchEntry.getPaddingBottom());
                    invalidate();
                }
            });

            Log.d("MAP SEARCH", "HIDE RESULTS");
            resultsContainer.startAnimation(heightAnimation);
        }
    }

    public interface SearchResultListener {

        public void onResultsShown();

        public void onSearchCleared();

        public void onAddressChosen(String result);
    }

    /**
     * Sets the target's layout height each frame to targetHeight scaled by interpolated time, so
     * it always grows from zero; a target of 0 keeps the height at zero throughout.
     */
    class HeightAnimation extends Animation {

        View target;
        final int targetHeight;

        public HeightAnimation(View v, int targetHeight) {
            target = v;
            this.targetHeight = targetHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            target.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
            target.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Declares that this animation changes the view's bounds.
            return true;
        }
    }
}
