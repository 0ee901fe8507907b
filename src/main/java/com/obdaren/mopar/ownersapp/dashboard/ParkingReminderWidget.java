/*
 * Dashboard card for the parking reminder: it can show a static map of the parked spot and a
 * countdown to the reminder time. The parent DashboardFragment's parked and timed flags set which
 * sections start visible. refreshExpireState then reads the stored timestamp and starts a
 * one-second Timer when it is non-zero. Each tick hops from the timer thread to the activity's
 * handler and updates the clock until the time passes; it then shows the expired alert and cancels
 * the timer. The map image is fetched after layout, sized to its container, on an AsyncTask.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.ExtendedTextView;
import com.obdaren.mopar.ownersapp.parkingreminder.ParkingReminderFragment2;
import com.obdaren.vehicleinfo.ram.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ParkingReminderWidget extends Fragment implements View.OnClickListener {

  private RelativeLayout titleLayout;
  private RelativeLayout mapTitleLayout;
  private LinearLayout parkingLayout;
  private ImageView arrow;
  private ExtendedTextView clockText;
  protected MainAct mainAct;
  private ExtendedTextView expireText;
  private MoparApp app;
  private View rootView;
  private ExtendedTextView expiredAlertText;
  private ImageView mapView;
  private Timer timer;
  /**
   * Set once the expired alert has been shown; refreshExpireState resets it to false.
   */
  private boolean expired = false;
  /**
   * Epoch milliseconds read from the parking_timestamp preference; zero is treated as no reminder.
   */
  private long parkedTimestamp;
  private ImageView mapPin;

  private double parkedLat, parkedLng;

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.dashboard_widget_parking_reminder, container, false);

    mainAct = (MainAct) getActivity();
    app = ((MoparApp) mainAct.getApplication());

    initViews();

    return rootView;
  }

  private void initViews() {

    titleLayout = (RelativeLayout) rootView.findViewById(R.id.parkingReminderTitleLayout);
    titleLayout.setOnTouchListener(new HighlightTouchListener(titleLayout, mainAct));

    mapTitleLayout = (RelativeLayout) rootView.findViewById(R.id.parkingMapTitleLayout);
    mapView = (ImageView) rootView.findViewById(R.id.parkingReminderMapView);

    parkingLayout = (LinearLayout) rootView.findViewById(R.id.parkingReminderLayout);

    arrow = (ImageView) rootView.findViewById(R.id.parkingReminderArrow);

    clockText = (ExtendedTextView) rootView.findViewById(R.id.parkingReminderClock);
    expiredAlertText = (ExtendedTextView) rootView.findViewById(R.id.parkingReminderExpiredAlert);
    expiredAlertText.setTextColor(MoparApp.brandMainColor);
    expireText = (ExtendedTextView) rootView.findViewById(R.id.parkingReminderExpire);

    mapPin = (ImageView) rootView.findViewById(R.id.parking_reminder_map_pin);
    mapPin.setColorFilter(MoparApp.brandMainColor);

    clockText.setTextColor(MoparApp.brandMainColor);

    arrow.setColorFilter(MoparApp.brandMainColor);

    titleLayout.setOnClickListener(this);

    // Requires the parent fragment to be a DashboardFragment; the cast fails otherwise.
    if (((DashboardFragment) getParentFragment()).parked) {

      mapTitleLayout.setVisibility(View.VISIBLE);
    } else {

      mapTitleLayout.setVisibility(View.GONE);
    }

    if (((DashboardFragment) getParentFragment()).timed) {

      parkingLayout.setVisibility(View.VISIBLE);
    } else {

      parkingLayout.setVisibility(View.GONE);
    }

    // Runs after the timed-flag check, so a stored timestamp of zero hides the countdown section
    // even when timed is true.
    refreshExpireState();

    // The map is fetched only when the parked flag made its section visible.
    if (mapTitleLayout.getVisibility() == View.VISIBLE) loadParkedMap();
  }

  private void loadParkedMap() {

    // Coordinates are stored as the raw bits of a double in long preferences; a missing key yields
    // bits 0, which decode to 0.0.
    parkedLat = Double.longBitsToDouble(app.getLongPreference("parked_lat", 0));
    parkedLng = Double.longBitsToDouble(app.getLongPreference("parked_lng", 0));

    // Get the Width and Height for the Map View Layout
    final ViewTreeObserver viewObserver = rootView.getViewTreeObserver();
    // A dead observer cannot take listeners, and in that case no map is requested.
    if (viewObserver.isAlive()) {

      viewObserver.addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

              // Removed on the first call so the map is requested once rather than on every later
              // layout pass.
              rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

              // Sizes are read here because they are zero before layout; the image is requested at
              // the container's exact pixel size, e.g. 720 by 300 gives size=720x300.
              mapWidth = mapTitleLayout.getWidth();
              mapHeight = mapTitleLayout.getHeight();

              String url =
                  "http://maps.google.com/maps/api/staticmap?center="
                      + parkedLat
                      + ","
                      + parkedLng
                      + "&zoom=17&size="
                      + mapWidth
                      + "x"
                      + mapHeight
                      + "&sensor=false";

              new ParkedMapImageTask(mapView).execute(url);
            }
          });
    }
  }

  int mapWidth, mapHeight;

  /**
   * Raw AsyncTask: the URL string arrives as params[0], the download and decode run on a worker
   * thread, and the bitmap is set on the UI thread.
   */
  class ParkedMapImageTask extends AsyncTask {

    ImageView target;

    public ParkedMapImageTask(ImageView target) {

      this.target = target;
    }

    @Override
    protected Object doInBackground(Object[] params) {

      Bitmap bitmap = this.decodeImage((String) params[0]);
      return bitmap;
    }

    @Override
    protected void onPostExecute(Object result) {
      this.showBitmap((Bitmap) result);
    }

    protected Bitmap decodeImage(String... urls) {

      Bitmap bitmap = null;

      String thisUrl = urls[0];

      try {

        URL request = new URL(thisUrl);

        InputStream inputStream = request.openStream();

        bitmap = BitmapFactory.decodeStream(inputStream);

      } catch (Exception e) {

        if (e.getMessage() != null) Log.e("Error", e.getMessage());

        e.printStackTrace();
      }

      // Stays null when opening or decoding fails, and setImageBitmap(null) then leaves the view
      // with no image.
      return bitmap;
    }

    protected void showBitmap(Bitmap image) {

      target.setImageBitmap(image);
    }
  }

  private void refreshExpireState() {

    parkedTimestamp = app.getLongPreference("parking_timestamp", 0);

    // Formatted in 12-hour form with an AM/PM marker.
    CharSequence at = DateFormat.format("hh:mm a", new Date(parkedTimestamp));

    expireText.setVisibility(View.VISIBLE);

    String atTheTime = getResources().getString(R.string.Dashboard_Widgets_Parking_Reminder_Expire_Text);

    expireText.setText(atTheTime + " " + at + ".");

    clockText.setVisibility(View.VISIBLE);
    expiredAlertText.setVisibility(View.GONE);

    // Reset here so the next tick past the deadline shows the alert again.
    expired = false;

    if (parkedTimestamp != 0) {

      parkingLayout.setVisibility(View.VISIBLE);

      // The null check keeps a second refresh from scheduling a second timer; a delay of 0 makes
      // the first tick run at once.
      if (timer == null) {
        timer = new Timer();
        final int delay = 0, period = 1000;
        timer.scheduleAtFixedRate(new ClockTickTask(), delay, period);
      }

    } else {

      stopTimer();

      parkingLayout.setVisibility(View.GONE);
    }
  }

  private class ClockTickTask extends TimerTask {

    @Override
    public void run() {

      // TimerTask runs off the UI thread, so views are touched only inside the Runnable posted to
      // the activity's handler. Nothing is posted once the fragment is detached and getActivity()
      // returns null.
      if ((MainAct) getActivity() != null) {

        ((MainAct) getActivity()).getHandler().post(new Runnable() {

          @Override
          public void run() {

            tick();
          }
        });
      }
    }
  }

  private void tick() {

    long timeRemaining = parkedTimestamp - System.currentTimeMillis();

    // A negative remainder means the reminder time has passed; the first such tick swaps to the
    // alert and stops the timer.
    if (timeRemaining < 0) {

      timeRemaining = -timeRemaining;

      if (!expired) {

        expireText.setVisibility(View.GONE);
        clockText.setVisibility(View.GONE);
        expiredAlertText.setVisibility(View.VISIBLE);

        String expiredAtTheTime =
            getResources().getString(R.string.Dashboard_Widgets_Parking_Reminder_Expired_At_Time);

        expiredAlertText.setText(
            expiredAtTheTime
                + " "
                + DateFormat.format("hh:mm a", new Date(parkedTimestamp)));

        stopTimer();

        expired = true;

        return;
      }
    }

    // Worked example: 3,723,000 ms left gives hours 1, minutes 62 - 60 = 2 and seconds 3723 - 120
    // - 3600 = 3, shown as 01:02:03. Hours are not capped at 24.
    long hours = (timeRemaining / (1000 * 60 * 60));
    long minutes = timeRemaining / (1000 * 60) - (hours) * 60;
    long seconds = timeRemaining / 1000 - (minutes * 60) - (hours * 60 * 60);

    String clock =
        String.format("%02d", hours)
            + ":"
            + String.format("%02d", minutes)
            + ":"
            + String.format("%02d", seconds);

    setClockText(clock);
  }

  public void setClockText(String clockString) {

    clockText.setText(clockString);

    clockText.invalidate();
  }

  /**
   * Nulls the field after cancelling so that repeated calls do nothing and a later
   * refreshExpireState can schedule a new timer.
   */
  public void stopTimer() {

    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  @Override
  public void onClick(View v) {

    app.subscribePushChannel("User_Navigated_ParkingReminder");

    // The new screen is stored on MainAct before it is shown, replacing any instance held there
    // earlier.
    mainAct.parkingReminderFragment = new ParkingReminderFragment2();
    mainAct.showFragment(mainAct.parkingReminderFragment, getId());
  }
}
