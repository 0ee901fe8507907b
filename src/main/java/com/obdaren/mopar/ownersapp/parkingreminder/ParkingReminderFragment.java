/*
 * Drives the three tab buttons of a parking reminder screen (map, timer, walk-to-vehicle) and
 * writes the matching text and visibility into views owned by the parent ParkingReminderFragment2
 * held in host. State comes from app preferences: is_parked, is_timed, parked_lat/parked_lng,
 * parked_addr_line1/2 and parking_timestamp. A java.util.Timer ticks once a second and posts
 * updateCountdown to the activity handler, which redraws the timer icon text and pushes remaining
 * seconds to host.timerFragment. ReverseGeocodeTask looks up a street address for the parked
 * coordinates and saves it to preferences, where updateControls reads it back. onCreate must run
 * before onCreateView, because the view setup already reads app and host.
 */
package com.obdaren.mopar.ownersapp.parkingreminder;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.DoneCallback;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontImageButton;
import com.obdaren.mopar.ownersapp.common.MapFragment2;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives onMapReady from MapFragment2 to place the camera once the map exists.
 */
public class ParkingReminderFragment extends Fragment implements MapFragment2.MapReadyCallback {
    protected MoparApp app;
    /**
     * Filled either from preferences in updateControls or by ReverseGeocodeTask, and shown as two
     * lines joined by a newline.
     */
    String addressLine1 = "";
    String addressLine2 = "";
    private ParkingReminderFragment2 host;
    private com.google.android.gms.maps.GoogleMap map;
    private CustomFontImageButton showMapButton;
    private CustomFontImageButton walkButton;
    private CustomFontImageButton timerButton;
    private MapFragment2 mapProvider;
    private View rootView;
    private int buttonPaddingTop;
    private View showMapTab;
    private View walkTab;
    private View timerTab;
    private Typeface typeface;
    /**
     * Expiry time in epoch milliseconds, reloaded from the parking_timestamp preference; 0 means
     * no timer is set and the plain timer icon is shown.
     */
    private long parkingTimestamp;
    /**
     * Text drawn inside timerIcon, rebuilt on every countdown tick.
     */
    private String timeText = "";
    /**
     * Selected tab; exactly one tab indicator is made visible for it in updateTabs.
     */
    ParkingMode mode = ParkingMode.LOCATION;
    /**
     * Loaded from preferences once in onCreate; package-private so other code in this package can
     * change them before calling updateControls.
     */
    boolean isParked;
    boolean isTimed = false;
    // Circle with the remaining time drawn inside, used as the timer button icon
    private Drawable timerIcon = new Drawable() {
        Paint circlePaint = new Paint();
        Paint textPaint = new Paint();
        // Sizes are given per hundredth of the canvas height and scaled in draw, so the icon fits
        // any button height.
        private final float radius = 33f;
        private final float strokeWidth = 4.2f;
        private final float outerRadius = 37f;
        private final float centerY = 44f;
        private final float textSize = 16f;
        private final float textOffset = 42.5f;
        private final float textBaseline = 49.5f;
        private ColorFilter colorFilter;

        @Override
        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter cf) {
            colorFilter = cf;
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void draw(Canvas canvas) {
            // With a canvas 200 px high, ratio is 2, so the stroke is 8.4 px, the radius 66 px,
            // the text 32 px tall and its baseline at 99 px.
            float ratio = canvas.getHeight() / 100f;
            circlePaint.setColor(Color.BLACK);
            circlePaint.setAntiAlias(true);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(strokeWidth * ratio);
            circlePaint.setColorFilter(colorFilter);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(textSize * ratio);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(typeface);
            textPaint.setColorFilter(colorFilter);
            float width = textPaint.measureText(timeText);
            // Circle and text are both centred on x = 0; the text is shifted left by half its
            // measured width for that.
            canvas.drawCircle(0, centerY * ratio, radius * ratio, circlePaint);
            canvas.drawText(timeText, -width / 2, textBaseline * ratio, textPaint);
        }
    };
    /**
     * hoursLeft holds whole hours and minutesLeft holds total minutes, not minutes within the
     * hour; both cache the last tick so the host text is rebuilt only when a minute passes.
     */
    private int hoursLeft = 0;
    private int minutesLeft = 0;
    /**
     * Null whenever no countdown is running; cancelTimer and refreshTimerButton rely on that to
     * avoid a second timer.
     */
    private Timer countdownTimer;
    /**
     * Each listener is called at the end of every updateControls call.
     */
    List<DoneCallback> listeners = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needs app and host set by onCreate, since updateControls below writes straight into host
        // views.
        rootView = inflater.inflate(R.layout.pr_control_frag, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        showMapButton = (CustomFontImageButton) rootView.findViewById(R.id.parking_reminder_show_map_button);
        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the tab already selected does nothing, so the host fragment isn't
                // swapped again.
                if (mode == ParkingMode.LOCATION) {
                    return;
                }
                mode = ParkingMode.LOCATION;
                host.showLocationFragment();
                updateTabs();
                updateControls();
            }
        });

        showMapTab = rootView.findViewById(R.id.parking_reminder_show_map_button_tab);
        timerTab = rootView.findViewById(R.id.parking_reminder_set_timer_button_tab);
        walkTab = rootView.findViewById(R.id.parking_reminder_walk_to_vehicle_button_tab);

        timerButton = (CustomFontImageButton) rootView.findViewById(R.id.parking_reminder_set_timer_button);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == ParkingMode.TIMER) {
                    return;
                }
                // Subscribes to a push channel named after this navigation before the mode switch.
                app.subscribePushChannel("User_Navigated_Parking_Timer");
                mode = ParkingMode.TIMER;
                host.showTimerFragment();
                updateTabs();
                updateControls();
            }
        });
        // Captured before refreshTimerButton swaps the drawable, so the custom timer icon later
        // gets the button's original top padding as its drawable padding.
        buttonPaddingTop = timerButton.getCompoundPaddingTop();

        walkButton = (CustomFontImageButton) rootView.findViewById(R.id.parking_reminder_walk_to_vehicle_button);
        walkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless parked; updateControls also disables the button in that
                // case.
                if (isParked) {
                    app.subscribePushChannel("User_Navigated_WalkToVehicle");
                    mode = ParkingMode.WALK;
                    confirmWalkToVehicle();
                }
            }
        });

        // Controls and tabs are set from the stored state first, then refreshTimerButton may start
        // the countdown.
        updateControls();
        updateTabs();
        refreshTimerButton();
        return rootView;
    }

    void updateControls() {
        // Rebuilds the host texts for the current mode and parked/timed state, sets the button
        // enable states, then notifies listeners.
        if (mode == ParkingMode.LOCATION) {
            if (isParked) {
                // Coordinates are stored as raw long bit patterns; a missing key gives 0, which
                // decodes to 0.0.
                host.parkedLat = Double.longBitsToDouble(app.getLongPreference("parked_lat", 0));
                host.parkedLng = Double.longBitsToDouble(app.getLongPreference("parked_lng", 0));
                addressLine1 = app.getStringPreference("parked_addr_line1", "");
                addressLine2 = app.getStringPreference("parked_addr_line2", "");

                host.youreParkedAtText.setText(R.string.Parking_Reminder_Parking_Reminder_Content_Parked_At);
                host.parkedAddressText.setText(addressLine1 + "\n" + addressLine2);
                host.parkNowButton.setText(R.string.Parking_Reminder_Parking_Reminder_Content_Reset_Button);
                host.parkNowButton.setGravity(Gravity.CENTER);
                // While the host is loading, its layout and spinner visibility are left as they
                // are so the loading view stays on screen.
                if (!host.loading) {
                    host.youreParkedAtLayout.setVisibility(View.VISIBLE);
                    host.loadingSpinner.setVisibility(View.GONE);
                    host.spinnerLayout.setVisibility(View.GONE);
                }
                host.parkedAddressText.setVisibility(View.VISIBLE);

                timerButton.setEnabled(true);
                showMapButton.setEnabled(true);
            } else {
                host.parkNowButton.setText(R.string.Parking_Reminder_Parking_Reminder_Content_Park_Now_Button);
                host.parkNowButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                if (!host.loading) {
                    host.youreParkedAtLayout.setVisibility(View.GONE);
                    host.loadingSpinner.setVisibility(View.GONE);
                    host.spinnerLayout.setVisibility(View.GONE);
                }
                host.parkedAddressText.setVisibility(View.GONE);
                host.loadingSpinner.setVisibility(View.GONE);

                timerButton.setEnabled(true);
                showMapButton.setEnabled(true);
            }
        } else {
            // Uses the cached hours/minutes from the last tick; before any tick both are 0.
            if (isTimed) {
                showTimeRemaining(hoursLeft, minutesLeft);
            } else {
                host.parkNowButton.setText(R.string.Parking_Reminder_Parking_Reminder_Content_Timer_Default_Text);
                host.parkNowButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                host.youreParkedAtLayout.setVisibility(View.GONE);
                host.parkedAddressText.setVisibility(View.GONE);
                host.loadingSpinner.setVisibility(View.GONE);

                timerButton.setEnabled(true);
                showMapButton.setEnabled(true);
            }
        }

        // Walking directions only make sense with a saved parking spot, so the walk tab follows
        // isParked.
        if (isParked) {
            walkButton.setEnabled(true);
        } else {
            walkButton.setEnabled(false);
        }

        notifyListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so app, host and the two flags are ready for the first
        // updateControls.
        app = (MoparApp) getActivity().getApplication();
        host = (ParkingReminderFragment2) getParentFragment();
        isParked = app.getBooleanPreference("is_parked", false);
        isTimed = app.getBooleanPreference("is_timed", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Colours come from static brand fields, so they are applied again on every resume;
        // refreshTimerButton restarts the countdown that onPause stopped.
        applyButtonColors();
        refreshTimerButton();
    }

    /**
     * The countdown stops here and restarts through refreshTimerButton in onResume().
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelTimer();
    }

    /**
     * Safe to call when no timer runs; setting the field to null lets refreshTimerButton schedule
     * a new one.
     */
    public void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    private void updateCountdown() {
        // Ticks arrive through a posted Runnable and can land after the fragment is detached, when
        // getResources would fail.
        if (isAdded()) {
            String label;
            String leftAmt = "";

            // Seconds left, rounded. Example: 5,430,000 ms ahead gives t = 5430, mins = 90, hrs =
            // 1, days = 0, so the label is 1 plus the hour abbreviation followed by 30 plus the
            // minute abbreviation.
            int t = Math.round((parkingTimestamp - System.currentTimeMillis()) / 1000f);

            // Floor division keeps past times negative: t = -5 gives mins = -1, hrs = -1, days =
            // -1, which reaches the expired branch.
            int mins = (int) Math.floor(t / 60f);
            int hrs = (int) Math.floor(mins / 60f);
            int days = (int) Math.floor(hrs / 24f);

            Resources res = getResources();
            String daysText = res.getString(R.string.Social_Social_Content_Days);
            String dayAbbr = res.getString(R.string.Parking_Reminder_Parking_Reminder_Timer_Days_Abbv);
            String hourAbbr = res.getString(R.string.Parking_Reminder_Parking_Reminder_Timer_Hour_abbreviation);
            String minuteAbbr = res.getString(R.string.Parking_Reminder_Parking_Reminder_Timer_Minutes_abbreviation);
            String secondAbbr = res.getString(R.string.Parking_Reminder_Parking_Reminder_Timer_Seconds_abbv);

            label = getString(R.string.Dashboard_Widgets_Parking_Reminder_Expired_Title);
            // More than 30 days shows only the day count with the full word; shorter spans show
            // two units, such as days and hours or minutes and seconds. Under one minute, mins is
            // 0 and seconds alone are counted.
            if (days > 30) {
                label = days + " " + daysText;
            } else if (days > 0) {
                label = days + dayAbbr;
                leftAmt = " " + (hrs - 24 * days) + hourAbbr;
            } else if (hrs > 0) {
                label = hrs + hourAbbr;
                leftAmt = " " + (mins - 60 * hrs) + minuteAbbr;

            } else if (mins >= 0) {
                label = mins + minuteAbbr;
                leftAmt = " " + (t - 60 * mins) + secondAbbr;

            } else {
                // Expired: the label stays the expired title and the timer stops, so ticks end
                // until the next refreshTimerButton.
                cancelTimer();
            }

            timeText = label + leftAmt;
            timerButton.invalidate();

            // Host text changes only when hours or total minutes change, and only on the timer or
            // walk tab.
            if (hoursLeft != hrs || minutesLeft != mins) {
                hoursLeft = hrs;
                minutesLeft = mins;
                // time is changed
                if (mode != ParkingMode.LOCATION) {
                    showTimeRemaining(hrs, mins);
                }
            }

            // The timer sub-fragment gets the raw second count on every tick, negative once
            // expired.
            if (host != null && host.timerFragment != null) {
                host.timerFragment.setRemainingSeconds(t);
            }

        }
    }

    private void showTimeRemaining(int hoursLeft1, int minutesLeft1) {
        // Reloads the timestamp so the clock time shown matches the stored expiry.
        parkingTimestamp = app.getLongPreference("parking_timestamp", 0);
        // Expiry as a 12-hour clock time with AM/PM marker.
        CharSequence timeString = DateFormat.format("hh:mm a", new Date(parkingTimestamp));
        host.parkedAddressText.setVisibility(View.VISIBLE);

        String remainingLabel = null;
        Resources res = getResources();
        // Negative values mean the expiry has passed; then the expired title and expiry time are
        // shown instead.
        if (hoursLeft1 >= 0 && minutesLeft1 >= 0) {
            String hours = "";
            String minutes = "";
            if (hoursLeft1 == 1) {
                hours = " " +hoursLeft1 + " " + res.getString(R.string.Parking_Reminder_Parking_Reminder_Content_Hour_Title_Singular);
            } else if(hoursLeft1 > 1) {
                hours = " " +hoursLeft1 + " " + res.getString(R.string.Parking_Reminder_Parking_Reminder_Content_Hour_Title);
            }

            // minutesLeft1 is a total, so whole hours are removed. Example: 1 hour and 90 total
            // minutes gives 30, shown as "1 hour" then "30 minutes", a semicolon, a newline and
            // the expiry time.
            int minutesOfHour = minutesLeft1 - hoursLeft1*60;
            if (minutesOfHour == 1) {
                minutes = " " +minutesOfHour + " " + res.getString(R.string.Parking_Reminder_Parking_Reminder_Content_Minute_Title_Singular)+";\n" + timeString;
            } else {
                minutes = " " +minutesOfHour + " " + res.getString(R.string.Parking_Reminder_Parking_Reminder_Content_Minute_Title)+";\n" + timeString;
            }

            host.youreParkedAtText.setText(res.getString(R.string.Parking_Reminder_Parking_Reminder_Content_Parking_Reminder_Parking_will_expire));
            remainingLabel = new String(res.getString(R.string.Parking_Reminder_Parking_Reminder_Content_Parking_Reminder_Text_In)+hours +minutes );
        } else {
            // The expiry clock time follows the expired-at label after a space.
            host.youreParkedAtText.setText(res.getString(R.string.Dashboard_Widgets_Parking_Reminder_Expired_Title));
            remainingLabel = new String((res.getString(R.string.Dashboard_Widgets_Parking_Reminder_Expired_At_Time)+" "+timeString));
        }

        host.parkedAddressText.setText(remainingLabel);
        host.parkNowButton.setText(R.string.Parking_Reminder_Parking_Reminder_Content_Reset_Button);
        host.parkNowButton.setGravity(Gravity.CENTER);
        host.loadingSpinner.setVisibility(View.GONE);
        host.youreParkedAtLayout.setVisibility(View.VISIBLE);
        host.parkedAddressText.setVisibility(View.VISIBLE);
        timerButton.setEnabled(true);
        showMapButton.setEnabled(true);
    }

    /**
     * Chooses the timer button icon from the stored timestamp and starts the one-second countdown
     * when a timer exists.
     */
    void refreshTimerButton() {
        parkingTimestamp = app.getLongPreference("parking_timestamp", 0);

        if (parkingTimestamp != 0) {
            timerButton.setCompoundDrawablePadding(buttonPaddingTop);
            timerButton.setCompoundDrawablesWithIntrinsicBounds(null, timerIcon, null, null);
            // Runs one update at once so the icon has text before the first scheduled tick.
            updateCountdown();
            if (countdownTimer == null) {
                countdownTimer = new Timer();
                // First run with no delay, then every 1000 ms; the null check keeps at most one
                // timer per fragment.
                countdownTimer.scheduleAtFixedRate(new CountdownTask(), 0, 1000);
            }
        } else {
            // No timer: the static icon with the spacing from the dimension resource.
            timerButton.setCompoundDrawablePadding((int) getResources().getDimension(com.obdaren.vehicleinfo.ram.R.dimen.parking_reminder_button_text_spacing));
            Drawable icon = getResources().getDrawable(R.drawable.pr_icon_timer);
            timerButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }

        timerButton.refreshColors();
    }

    /**
     * INVISIBLE rather than GONE keeps each tab's space, so the layout doesn't shift when the
     * selection moves.
     */
    void updateTabs() {
        switch (mode) {
            case LOCATION:
                showMapTab.setVisibility(View.VISIBLE);
                timerTab.setVisibility(View.INVISIBLE);
                walkTab.setVisibility(View.INVISIBLE);
                break;

            case TIMER:
                showMapTab.setVisibility(View.INVISIBLE);
                timerTab.setVisibility(View.VISIBLE);
                walkTab.setVisibility(View.INVISIBLE);
                break;

            case WALK:
                showMapTab.setVisibility(View.INVISIBLE);
                timerTab.setVisibility(View.INVISIBLE);
                walkTab.setVisibility(View.VISIBLE);
                break;
        }
        // Indicator colours are set from the current brand colour on every call.
        showMapTab.setBackgroundColor(MoparApp.brandMainColor);
        timerTab.setBackgroundColor(MoparApp.brandMainColor);
        walkTab.setBackgroundColor(MoparApp.brandMainColor);
    }

    /**
     * The same pressed, inactive, active and active-text colours are applied to all three buttons.
     */
    private void applyButtonColors() {
        showMapButton.setPressedColor(MoparApp.brandPressedColor);
        showMapButton.setInactiveColor(getResources().getColor(R.color.mopar_gray_inactive));
        showMapButton.setActiveColor(MoparApp.brandMainColor);
        showMapButton.setActiveTextColor(0xff231f20);

        walkButton.setPressedColor(MoparApp.brandPressedColor);
        walkButton.setInactiveColor(getResources().getColor(R.color.mopar_gray_inactive));
        walkButton.setActiveColor(MoparApp.brandMainColor);
        walkButton.setActiveTextColor(0xff231f20);

        timerButton.setPressedColor(MoparApp.brandPressedColor);
        timerButton.setInactiveColor(getResources().getColor(R.color.mopar_gray_inactive));
        timerButton.setActiveColor(MoparApp.brandMainColor);
        timerButton.setActiveTextColor(0xff231f20);
    }

    @Override
    public void onMapReady() {
        // Only the first ready call places the camera; later calls keep the user's view.
        if (map != null) {
            return;
        }
        map = mapProvider.getMap();
        // Fixed fallback position and wide zoom used while not parked; when parked, the host's
        // stored coordinates and zoom constant replace them.
        double lat = 39.436193, lng = -97.609864;
        float zoomLevel = 3.2f;

        if (isParked) {
            lat = host.parkedLat;
            lng = host.parkedLng;
            zoomLevel = ParkingReminderFragment2.zoomLevel;
        }

        com.google.android.gms.maps.CameraUpdate position = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoomLevel);
        map.moveCamera(position);
    }

    public void openDirections() {
        String currentLatLng = "";
        // The start address is left empty when the host has no last known location.
        if (host.lastLocation != null) {
            currentLatLng = host.lastLocation.getLatitude() + "," + host.lastLocation.getLongitude();
        }
        // Builds a Maps directions URL from the current spot to the parked coordinates; dirflg=w
        // asks for walking directions.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + currentLatLng + "&daddr=" + host.parkedLat + "," + host.parkedLng + "&dirflg=w"));

        // Aims the intent at the Maps app first; if no activity resolves it, the same URL is sent
        // without a package so any viewer that handles it can open it.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // try without google maps app
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + currentLatLng + "&daddr=" + host.parkedLat + "," + host.parkedLng + "&dirflg=w")));
        }
    }

    /**
     * Only the accept button leads to openDirections; cancel and retry do nothing.
     */
    private void confirmWalkToVehicle() {
        CommonUtils.showMoparDialog(getString(R.string.AppAlert_Alert_Content_Title_Content), null,
                getString(R.string.AppAlert_Alert_Content_Cancel_Button), getString(R.string.AppAlert_Alert_Content_Accept_Button),
                getActivity(), new CommonUtils.DialogCallback() {

                    @Override
                    public void onRetry() {
                    }

                    @Override
                    public void onConfirm() {
                        openDirections();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Runs on the Timer thread, so the work is posted to the handler of MainAct, which the hosting
     * activity must be; view updates then run on that handler's thread.
     */
    private class CountdownTask extends TimerTask {
        public void run() {
            ((MainAct) (getActivity())).getHandler().post(new Runnable() {
                public void run() {
                    updateCountdown();
                }
            });
        }
    }

    /**
     * Called once per updateControls, after all host views and buttons are set.
     */
    private void notifyListeners() {
        for (DoneCallback listener : listeners) {
            listener.onDone();
        }
    }

    /**
     * LOCATION is the map tab, TIMER the timer tab and WALK the walk-to-vehicle tab.
     */
    enum ParkingMode {LOCATION, TIMER, WALK}

    /**
     * Each call starts a new task that uses host.parkedLat and host.parkedLng as they are when it
     * runs.
     */
    public void fetchAddress() {
        new ReverseGeocodeTask().execute();
    }

    private class ReverseGeocodeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Calls host.setLoading with false and an empty text before the lookup starts, then
            // with true and the two address lines when it ends.
            host.setLoading(false, "");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            host.setLoading(true, addressLine1 + "\n" + addressLine2);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url;
            HttpURLConnection conn = null;
            String streetName = "";
            String streetNumber = "";
            String city = "";
            String county = "";
            String state = "";
            String zip = "";
            String district = "";
            try {
                // Reverse geocoding request to the Maps geocoding web service, asking for English
                // results.
                url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + host.parkedLat + ","
                        + host.parkedLng + "&language=en&sensor=true";
                conn = (HttpURLConnection) (new URL(url)).openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String result = CommonUtils.readStream(conn.getInputStream());
                    JSONObject jsonResponse = new JSONObject(result);

                    String status = jsonResponse.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        JSONArray jsonArray = (JSONArray) jsonResponse.get("results");
                        // Only the first result is used; an empty results array throws here, which
                        // skips the save and keeps the previous address.
                        JSONObject resultObj = jsonArray.getJSONObject(0);
                        JSONArray addressComponentArray = resultObj.getJSONArray("address_components");
                        for (int j = 0; j < addressComponentArray.length(); j++) {
                            JSONObject addrComponentObj = addressComponentArray.getJSONObject(j);
                            JSONArray typeArray = addrComponentObj.getJSONArray("types");
                            // A component can list several types; each match overwrites its field,
                            // so the last matching component wins.
                            for (int k = 0; k < typeArray.length(); k++) {
                                String addrComponent = typeArray.getString(k);
                                if (addrComponent.equalsIgnoreCase("street_number")) {
                                    streetNumber = addrComponentObj.getString("short_name");
                                }
                                if (addrComponent.equalsIgnoreCase("postal_code")) {
                                    zip = addrComponentObj.getString("short_name");
                                }
                                if (addrComponent.equalsIgnoreCase("administrative_area_level_1")) {
                                    state = addrComponentObj.getString("short_name");
                                }
                                if (addrComponent.equalsIgnoreCase("sublocality")) {
                                    district = addrComponentObj.getString("short_name");
                                }
                                if (addrComponent.equalsIgnoreCase("route")) {
                                    streetName = addrComponentObj.getString("short_name");
                                }
                                if (addrComponent.equalsIgnoreCase("locality")) {
                                    city = addrComponentObj.getString("short_name");
                                }
                                if (addrComponent.equalsIgnoreCase("administrative_area_level_2")) {
                                    county = addrComponentObj.getString("short_name");
                                }
                            }
                        }
                    }
                }
                if (streetNumber == null || streetNumber.isEmpty()) {
                    addressLine1 = streetName;
                } else {
                    addressLine1 = streetNumber + " " + streetName;
                }

                if (district != null && !district.isEmpty()) {
                    addressLine2 = district + ", " + state + " " + zip;
                } else if (city != null && !city.isEmpty()) {
                    addressLine2 = city + ", " + state + " " + zip;
                } else if (county != null && !county.isEmpty()) {
                    addressLine2 = county + ", " + state + " " + zip;
                } else {
                    addressLine2 = state + " " + zip;
                }

                // Saved so updateControls reads the same address on later calls and after a
                // restart.
                app.setStringPreference("parked_addr_line1", addressLine1);
                app.setStringPreference("parked_addr_line2", addressLine2);

            } catch (Exception e) {
                // Network, HTTP or JSON errors are only logged; the address fields keep their
                // previous values.
                e.printStackTrace();
            } finally {
                // The connection is closed on success and on error alike.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        ;
    }
}
