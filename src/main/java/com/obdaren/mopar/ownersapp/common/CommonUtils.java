/*
 * Static Android helpers shared by the app's screens and services: styled and native dialogs, a
 * full data reset when the device language changes, the parking-reminder notification and alarm
 * cancellation, background download of emergency videos, file work (zip extraction, asset copying,
 * recursive delete), and small string, stream and validation routines. The class keeps no state of
 * its own; it reads and writes static fields on MoparApp (locale, apiConfig, vehicleNames,
 * displayDensity, robotoRegular) and reads MainAct.instance. applyLanguageChange depends on order:
 * it refreshes MoparApp.locale first, then compares it with the stored "language" preference, and
 * resetAppData writes that preference back after wiping everything. showExitDialog, sendEmail and
 * showDialogFromResources all go through showMoparDialog and report the user's choice through
 * DialogCallback.
 */
package com.obdaren.mopar.ownersapp.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.DynamicWidgetCache;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.parkingreminder.FiveMinutesWarningReceiver;
import com.obdaren.mopar.ownersapp.parkingreminder.ParkingAlarmService;
import com.obdaren.mopar.ownersapp.parkingreminder.ParkingExpiredReceiver;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds only static methods; any shared state they touch lives in static fields of MoparApp and
 * MainAct, not here.
 */
public class CommonUtils {
    /**
     * Loads Bitmap from the APK assets
     *
     * @param context - an instance of the application context
     * @param name - path of the asset
     * @return the decoded bitmap, or null if the asset could not be read
     */
    public synchronized static Bitmap loadAssetBitmap(Context context, String name) {
        // Starts as null so that an IOException from opening the asset leaves the method returning
        // null; decodeStream also yields null for data it cannot decode. Being static
        // synchronized, concurrent calls are serialized on the CommonUtils class lock.
        Bitmap bmp = null;
        InputStream is = null;
        AssetManager am = context.getAssets();

        try {
            is = am.open(name);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException ie) {
        }
        return bmp;
    }

    public static void showPlayServicesError(Activity activity, int resultCode) {
        // A dialog cannot be shown on the window of a finishing activity, so the call does nothing
        // in that case or when no activity is given.
        if (activity == null || activity.isFinishing())
            return;

        // The last argument is the request code the resolution activity reports back through
        // onActivityResult. getErrorDialog returns null when Play Services has no dialog for this
        // result code, which is when the plain fallback alert below is built instead.
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                resultCode, activity,
                69);
        if (errorDialog != null)
            errorDialog.show();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            builder.setTitle("GOOGLE PLAY SERVICES UNAVAILABLE");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setMessage("Google Play Services are unavailable. Please install Google Play Services and try again.");
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static void deleteRecursively(File file) {
        // Each child is deleted directly, which works for files and empty directories. For a
        // non-empty subdirectory that first delete fails, and the recursive call empties it and
        // then removes it. The final delete on the argument runs after its children are gone,
        // because File.delete only removes empty directories.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f: files) {
                if (f != null) {
                    f.delete();
                    deleteRecursively(f);
                }
            }
        }
        file.delete();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Returns true only when an active network exists and reports itself connected; with no
        // network the active info is null and the result is false.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
            return true;

        return false;
    }

    /**
     * Converts a stream to a string.
     *
     * @param stream - an InputStream object
     * @return String representation of the stream. If an exception occurred
     * return value is null
     */
    public static String readStreamToString(InputStream stream) {
        // Sizes the buffer from stream.available(), performs one read, closes the stream and
        // decodes with the platform default charset. Any exception leaves the null result in
        // place.
        String outputString = null;
        try {
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            outputString = new String(buffer);
        } catch (Exception ex) {
        }

        return outputString;
    }

    public static void showParkingExpiredNotification(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_parking_timer)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setWhen(0L)
                        .setContentText(context.getString(R.string.Parking_Reminder_Parking_Reminder_Timer_Timer_Has_Expired))
                        .setDefaults(Notification.DEFAULT_SOUND);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, SplashAct.class);
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the intent look like a launcher start of
        // SplashAct, and CLEAR_TOP with SINGLE_TOP reuses an existing SplashAct at the top of the
        // task instead of stacking another copy. The int extra launch_to = 5 is handed to
        // SplashAct along with it.
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.putExtra("launch_to", 5);
        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(SplashAct.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        // With FLAG_UPDATE_CURRENT, a PendingIntent that already exists for request code 0 keeps
        // its identity but has its extras replaced by those of notifyIntent.
        PendingIntent notifyPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notifyPendingIntent);
        // Posting under a fixed id (333) replaces an earlier parking notification instead of
        // adding a second one.
        NotificationManager mNotifyMgr =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds an anonymous Notification object from the builder, and
        // passes it to the NotificationManager
        mNotifyMgr.notify(333, mBuilder.build());
    }

    /**
     * Stops ParkingAlarmService, then cancels both parking alarms in AlarmManager. Neither step
     * depends on the other succeeding.
     */
    public static void cancelParkingAlarms(Context context) {
        // Stop the service
        context.stopService(new Intent(context, ParkingAlarmService.class));

        // Cancel the timer and alarms
        Intent fiveMinutesWarningIntent = new Intent(
                context.getApplicationContext(), FiveMinutesWarningReceiver.class);
        Intent parkingExpiredIntent = new Intent(
                context.getApplicationContext(), ParkingExpiredReceiver.class);

        // AlarmManager.cancel matches a PendingIntent by request code and by an equal intent (here
        // the receiver component), so these request codes and receiver classes must equal the ones
        // used when the alarms were set. FLAG_CANCEL_CURRENT also cancels any existing
        // PendingIntent that matches before a new one is created.
        PendingIntent pendingFiveWarningIntent = PendingIntent
                .getBroadcast(context,
                        334455,
                        fiveMinutesWarningIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent pendingParkingExpiredIntent = PendingIntent
                .getBroadcast(context,
                        334456,
                        parkingExpiredIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingFiveWarningIntent);
        am.cancel(pendingParkingExpiredIntent);
    }

    public static boolean isHttpUrl(String url) {
        return url != null &&
                (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static void showExitDialog(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            // The cancel and confirm buttons each subscribe a different push channel, so the
            // choice is recorded either way. onRetry is left empty because showMoparDialog never
            // calls it.
            showMoparDialog(activity.getString(R.string.AppAlert_Alert_Content_Title_Content),
                    null, activity.getString(R.string.AppAlert_Alert_Content_Cancel_Button), activity.getString(R.string.AppAlert_Alert_Content_Accept_Button),
                    activity, new DialogCallback() {
                        @Override
                        public void onCancel() {

                            ((MoparApp)activity.getApplicationContext())
                                    .subscribePushChannel("User_Left_Application_Reject");
                        }

                        @Override
                        public void onRetry() {
                        }

                        @Override
                        public void onConfirm() {
                            ((MoparApp)activity.getApplicationContext())
                                    .subscribePushChannel("User_Left_Application_Confirm");
                            // Passing true moves the whole task to the background without
                            // finishing the activity, so the app resumes where it was.
                            activity.moveTaskToBack(true);
                        }
                    });
        }
    }

    /**
     * Receives the button result of the dialogs in this class. showMoparDialog calls onCancel and
     * onConfirm, showNoInternetDialog calls onCancel and onRetry, and showNativeDialog calls
     * onConfirm and onCancel.
     */
    public interface DialogCallback {
        void onRetry();
        void onCancel();
        void onConfirm();
    }

    public static void setLanguageFromLocale() {
        // Only the language part of the default locale is checked, so "es" in any region (es_ES,
        // es_US) maps to ES_MX, and every other language, French included, maps to EN_US.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("es")) {
            MoparApp.locale = "ES_MX";
        }
        else {
            MoparApp.locale = "EN_US";
        }
    }

    /**
     * Returns true when the device language no longer matches the last stored one, after wiping
     * app data and restarting at SplashAct. On a first run the stored value defaults to EN_US, so
     * an English device triggers no reset and a Spanish device does.
     */
    public static boolean applyLanguageChange(Activity activity) {
        boolean changed = false;

        MoparApp app = (MoparApp) activity.getApplication();
        // This must run before the comparison, because it refreshes MoparApp.locale from the
        // current device locale.
        setLanguageFromLocale();
        String lastLanguage = app.getStringPreference("language", "EN_US");
        if (!lastLanguage.equals(MoparApp.locale)) {
            CommonUtils.resetAppData(app, true, activity);
            changed = true;
        }

        return changed;
    }

    /**
     * Wipes every cached piece of app state: the in-memory vehicle list, three preference files,
     * the content and brand directories, Glide's disk cache, every provider table, the session,
     * the current screen, the widget cache, parking alarms and the API config. When resetApp is
     * true it then restarts the UI at SplashAct. activity must be non-null, because it is used to
     * cancel the alarms.
     */
    public static void resetAppData(final MoparApp app, boolean resetApp, final Activity activity) {
        app.vehicles.clear();

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("dealer_locator_options", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences(SplashAct.class.getSimpleName(), Context.MODE_PRIVATE).edit().clear().commit();

        // Written after the default preferences are cleared, so that the next applyLanguageChange
        // finds the current language stored and does not reset again.
        app.setStringPreference("language", MoparApp.locale);

        CommonUtils.deleteRecursively(app.getDir("content", Context.MODE_PRIVATE));
        CommonUtils.deleteRecursively(app.getDir("brand", Context.MODE_PRIVATE));

        // Glide's clearDiskCache must not run on the main thread, so it runs on a throwaway worker
        // thread. The rest of the reset does not wait for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(MoparApp.getInstance()).clearDiskCache();
            }
        }).start();

        // delete the cache database
        app.bookmarkProvider.deleteAll();
        app.dealersProvider.deleteAll();
        app.socialFeedInfoProvider.deleteAll();
        app.vehiclesProvider.deleteAll();
        app.brandsProvider.deleteAll();

        app.videosProvider.deleteAll();
        app.imagesProvider.deleteAll();
        app.bundleTimestampsProvider.deleteAll();
        app.categoriesProvider.deleteAll();
        app.documentsProvider.deleteAll();

        app.checklistsProvider.deleteAll();

        MoparApp.resetSession(app);
        app.setCurrentScreen(null);
        DynamicWidgetCache.getInstance().clearCache();
        CommonUtils.cancelParkingAlarms(activity);

        MoparApp.apiConfig = null;

        // SplashAct recreates itself in place. Any other activity starts SplashAct and finishes
        // itself, so the user cannot navigate back to a screen built on the cleared data.
        if (resetApp) {
            if (activity instanceof SplashAct)
                activity.recreate();
            else {
                activity.startActivity(new Intent(activity, SplashAct.class));
                activity.finish();
            }
        }
    }

    public static Dialog showNoInternetDialog(Context context, DialogCallback callback) {
        // Returns null, and shows nothing, when there is no context or the activity is finishing.
        // Otherwise it returns the dialog already shown so the caller can dismiss it later.
        if (context == null || (context instanceof Activity && ((Activity)context).isFinishing()))
            return null;

        final Dialog dialog = new Dialog(context, R.style.mopar_dialog_p2_theme);

        dialog.setContentView(R.layout.dialog_no_internet_first_launch_warning);
        dialog.setCanceledOnTouchOutside(false);
        // Neither touch outside nor the back key closes the dialog, so it only ends through one of
        // its two buttons. callback must be non-null, because both buttons call it without a
        // check.
        dialog.setCancelable(false);
        dialog.show();

        final DialogCallback dialogCallback = callback;
        TextView cancelText = (TextView) dialog.findViewById(R.id.dialog_mopar_cancel_button);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogCallback.onCancel();
            }
        });

        TextView okText = (TextView) dialog.findViewById(R.id.dialog_mopar_ok_button);
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogCallback.onRetry();
            }
        });

        return dialog;
    }

    public static String[] jsonArrayToStrings(JSONArray jsonArray) throws JSONException {
        // Sizes the result to the array's length, so an empty JSONArray gives a zero-length array.
        // getString throws JSONException if an index cannot be read as a string.
        String[] stringArray = new String[jsonArray.length()];

        for (int i=0; i< jsonArray.length(); i++) {
            stringArray[i] = jsonArray.getString(i);
        }

        return stringArray;
    }

    public static String joinWithComma(String[] vals) {
        // Puts a comma between elements with no spaces and no escaping: {"a","b","c"} gives
        // "a,b,c", a single element gives just that element, an empty array gives "", and a null
        // element is appended as "null".
        StringBuilder sb = new StringBuilder();

        for (int i=0; i< vals.length; i++) {
            sb.append(vals[i]);
            if (i != vals.length-1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Without the %03d padding, 5 ms would read as .5 instead of .005. For example, now = 1234005
     * ms gives "1234" + "." + "005", which parses to 1234.005 seconds.
     */
    public static double currentTimestamp() {
        long now = System.currentTimeMillis();
        // Seconds with the milliseconds as a zero-padded fraction
        return Double.parseDouble(now / 1000 + "." + String.format(Locale.US, "%03d", now % 1000));
    }

    public static int blendColors(int color1, int color2, float ratio) {
        // Linear mix per RGB channel, where ratio 0 gives color1 and ratio 1 gives color2. Pure
        // red and pure blue at 0.25 give r = 191.25 and b = 63.75, which truncate to 191 and 63.
        // Alpha is not blended, because Color.rgb always returns an opaque color.
        final float inverseRatio = 1f - ratio;
        final float r = Color.red(color1) * inverseRatio
                + Color.red(color2) * ratio;
        final float g = Color.green(color1) * inverseRatio
                + Color.green(color2) * ratio;
        final float b = Color.blue(color1) * inverseRatio
                + Color.blue(color2) * ratio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public static void showMoparDialog(String title, String subTitle, String cancelButtonTitle,
                                       String okButtonTitle, Context context,
                                       DialogCallback callback) {
        // Same guard as the other dialogs: it does nothing with a null context or a finishing
        // activity, since nothing could be shown there.
        if (context == null || (context instanceof Activity && ((Activity)context).isFinishing()))
            return;

        final Dialog dialog = new Dialog(context, R.style.mopar_dialog_p2_theme);

        dialog.setContentView(R.layout.dialog_mopar);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by touch outside or by the back key, so the buttons are
        // the only way out.
        dialog.setCancelable(false);
        dialog.show();

        TextView tx = null;
        tx = (TextView) dialog.findViewById(R.id.dialog_mopar_text);
        tx.setText(title);

        tx = (TextView) dialog.findViewById(R.id.dialog_mopar_subtext);
        // A null subTitle collapses the subtext view entirely with GONE, so it takes no space,
        // instead of leaving an empty line.
        if (subTitle == null) {
            tx.setVisibility(View.GONE);
        }
        else {
            tx.setText(subTitle);
        }

        tx = (TextView) dialog.findViewById(R.id.dialog_mopar_cancel_button);
        final DialogCallback dialogCallback = callback;

        // A null cancelButtonTitle hides the cancel button, which leaves a single-button alert.
        // The OK button below is always shown and wired, and callback may be null for both
        // buttons.
        if (cancelButtonTitle == null) {
            tx.setVisibility(View.GONE);
        }
        else {
            tx.setText(cancelButtonTitle);
            tx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (dialogCallback != null) {
                        dialogCallback.onCancel();
                    }
                }
            });
        }

        tx = (TextView) dialog.findViewById(R.id.dialog_mopar_ok_button);
        tx.setText(okButtonTitle);

        tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (dialogCallback != null) {
                    dialogCallback.onConfirm();
                }
            }
        });
    }

    public static void showNativeDialog(String title, String message, String cancelButtonTitle,
                                        String okButtonTitle, Context context,
                                        final DialogCallback callback) {
        // Unlike showMoparDialog, callback must be non-null, because both button listeners call it
        // directly.
        if (context == null || (context instanceof Activity && ((Activity)context).isFinishing()))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A custom title view is used so its font and size match the message. The 5 dp padding is
        // converted to pixels with MoparApp.displayDensity: at density 3.0 that is 15 px.
        if (title != null) {
            TextView titleTv = new TextView(context);
            titleTv.setText(title);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            int padding = Math.round(MoparApp.displayDensity * 5.0F);
            titleTv.setPadding(padding, padding, padding, padding);
            titleTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            titleTv.setTypeface(MoparApp.robotoRegular);
            builder.setCustomTitle(titleTv);
        }

        TextView textTv = new TextView(context);
        textTv.setText(message);
        textTv.setGravity(Gravity.CENTER_HORIZONTAL);
        textTv.setTypeface(MoparApp.robotoRegular);
        textTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.native_dialog_text_padding);
        textTv.setPadding(padding, padding, padding, padding);
        builder.setView(textTv);

        builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onConfirm();
            }
        });
        // A null cancelButtonTitle leaves the dialog with only the positive button, which calls
        // onConfirm.
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback.onCancel();
                }
            });
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void downloadVideosInBackground(final MoparApp app) {
        if(app != null){
            // Runs on a minimum-priority worker thread, and videos are downloaded one after
            // another on that thread. Any exception from the providers or the downloads is
            // swallowed and ends the whole pass.
            Thread downloadVideosThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<VehicleInfo> myVehicles = app.vehiclesProvider.getVehicles();
                        for (int i = 0; i < myVehicles.size(); i++)
                        {
                            VehicleInfo curVehicle = myVehicles.get(i);
                            // Only vehicles with status 3 are considered. Among their videos, only
                            // type "emergency" with a URL is fetched, and only when the stored
                            // record for that URL exists and has no local file yet.
                            if (curVehicle.status == 3) {
                                ArrayList<VideoItem> vehicleVideos = app.videosProvider.getVideosForVehicle(curVehicle.year, curVehicle.brand,
                                        curVehicle.model, curVehicle.language, curVehicle.market);
                                for (int j = 0; j < vehicleVideos.size(); j++) {
                                    VideoItem video = vehicleVideos.get(j);
                                    if (video != null && video.type != null && !video.type.isEmpty() &&
                                            video.type.equals("emergency") && video.url != null) {
                                        VideoItem dbVideo = app.videosProvider.getVideoByUrl(video.url);
                                        if (dbVideo != null && dbVideo.file == null) {
                                            downloadVideo(video, app);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                    }
                }
            });
            downloadVideosThread.setPriority(Thread.MIN_PRIORITY);
            downloadVideosThread.start();
        }
    }

    protected static void downloadVideo(VideoItem video, MoparApp app) {
        if (video == null) {
            return;
        }

        String videoUrl = video.url;

        // Skip the file if it has already been downloaded
        if (MoparApp.vehicleNames.contains(videoUrl)) {
            return;
        }

        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream out = null;

        try {
            URL url = new URL(videoUrl);

            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(60000);
            c.connect();

            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The URL is recorded as soon as the server answers 200, before the body is read,
                // so any later call for the same URL returns early at the check above.
                MoparApp.vehicleNames.add(videoUrl);
            }
            else {
                return;
            }

            // getContentLength returns -1 when the server sends no length. In that case the size
            // check below never matches and the file is deleted.
            video.size = c.getContentLength();

            String fileExt = videoUrl.substring(videoUrl.lastIndexOf("."),
                    videoUrl.length());
            if (fileExt != null) {
                UUID uDID = UUID.randomUUID();
                video.file = uDID.toString() + fileExt;
            }
            else {
                return;
            }

            // Create a new file and write to it
            File file = new File(app.getDir("videos", Context.MODE_PRIVATE),
                    "/" + video.file);

            byte[] buffer = new byte[1024];
            int ret = -1;
            in = c.getInputStream();
            out = new FileOutputStream(file.toString());
            while ((ret = in.read(buffer)) > 0) {
                out.write(buffer, 0, ret);
            }
            // The database row only gets the new file name when the bytes on disk equal the
            // advertised length. Otherwise the partial file is removed and the row keeps a null
            // file.
            if (file.length() == video.size) {
                app.videosProvider.updateVideo(video);
            }
            else {
                file.delete();
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        finally {
            // Each resource is closed in its own try, so a failure to close one does not skip
            // closing the others or the disconnect.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Unzip a zip file. Will overwrite existing elements.
     *
     * @param zipFile Full path of the zip file you'd like to unzip.
     * @param newPath Full path of the directory you'd like to unzip to.
     * @throws java.io.IOException if the archive cannot be read or an entry cannot be written
     */
    public static void unzipFile(String zipFile, String newPath) throws IOException {
        // Extracts every entry of the archive under newPath and then deletes the archive. newPath
        // must end with a separator, because entry names are appended to it directly: "/data/out"
        // + "a.txt" gives "/data/outa.txt", which fails the containment check and is skipped.
        final int BUFFER = 2048;
        int count;
        FileInputStream fis = new FileInputStream(zipFile);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry entry;
        ZipFile zipfile = new ZipFile(zipFile);
        String targetPath = new File(newPath).getCanonicalPath();

        while ((entry = zis.getNextEntry()) != null) {

            byte data[] = new byte[BUFFER];

            // Skip entries that would be written outside of the target directory
            File outFile = new File(newPath + entry.getName());
            // The canonical path must lie under targetPath plus a separator. With newPath
            // "/data/out/", an entry named "../x" resolves to "/data/x" and is skipped, and so is
            // any entry whose canonical path is targetPath itself.
            if (!outFile.getCanonicalPath().startsWith(targetPath + File.separator)) {
                continue;
            }
            if (entry.isDirectory()) {
                outFile.mkdirs();
                continue;
            }
            // Archives may list files without listing their directories first, so the parent chain
            // is created for each file.
            outFile.getParentFile().mkdirs();

            // Write the file to the disk
            FileOutputStream fos = new FileOutputStream(outFile);
            BufferedOutputStream dest = new BufferedOutputStream(fos, data.length);

            while ((count = zis.read(data, 0, data.length)) != -1) {
                dest.write(data, 0, count);
            }

            // Close the file and stream
            dest.flush();
            dest.close();

        }

        // Close the zip file
        zis.close();
        fis.close();

        // Delete the Zip File now that it's unzipped
        File file = new File(zipFile);
        // The archive is only deleted after every entry has been extracted. An IOException partway
        // through propagates before this point and leaves the zip on disk.
        file.delete();
    }

    /**
     * fullPath must end with a separator, because each asset name is appended to it. The assets
     * keep their names at the destination, and copyAssetToFile's success results are ignored.
     */
    public static void copyWebAssets(MoparApp app, String fullPath) {
        copyAssetToFile(app, "commonltr.css", fullPath + "commonltr.css");
        copyAssetToFile(app, "caution.png", fullPath + "caution.png");
        copyAssetToFile(app, "caution@2x.png", fullPath + "caution@2x.png");
        copyAssetToFile(app, "play-circle.png", fullPath + "play-circle.png");
        copyAssetToFile(app, "play-circle@2x.png", fullPath + "play-circle@2x.png");
        copyAssetToFile(app, "play.png", fullPath + "play.png");
        copyAssetToFile(app, "play@2x.png", fullPath + "play@2x.png");
        copyAssetToFile(app, "weblink.png", fullPath + "weblink.png");
        copyAssetToFile(app, "weblink@2x.png", fullPath + "weblink@2x.png");
    }

    /**
     * Returns false on any exception while opening the asset or writing the file, and true
     * otherwise. mkdir creates only the immediate parent directory, so the directory above it must
     * already exist.
     */
    public static boolean copyAssetToFile(MoparApp app, String assetPath, String toPath) {
        AssetManager assetManager = app.getAssets();
        InputStream in = null;
        OutputStream out = null;
        File file = new File(toPath);

        // Create the content directories
        file.getParentFile().mkdir();

        try {
            in = assetManager.open(assetPath);
            out = new FileOutputStream(file);

            // Stream to the file
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static void hideKeyboard(Activity activity) {
        if(activity != null && !activity.isFinishing()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Uses the window token of the activity's root content view, so the keyboard is hidden
            // whichever view holds focus.
            imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }

    public static void toggleKeyboard(Activity activity, View v) {
        if(activity != null && !activity.isFinishing()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
            // SHOW_FORCED keeps it open until it is explicitly hidden.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point point = new Point();
        // Display.getSize reports the area available to the app, which can be smaller than the
        // physical screen because of system bars.
        display.getSize(point);
        return point;
    }

    public static String resolveRedirectUrl(String url) throws IOException {
        // Redirects are turned off so that reading the header returns the first hop's Location
        // instead of the final page. The request runs on the calling thread, so the caller must
        // not be on the main thread. With no Location header, new URL(null) throws
        // MalformedURLException, which is an IOException.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        URL realUrl = new URL(location);

        return realUrl.toString();
    }

    public static void dialPhoneNumber(Context context, String phoneNumber) {
        // Digits only, so "(555) 123-4567" is dialled as 5551234567. ACTION_DIAL opens the dialer
        // with the number filled in but does not place the call.
        phoneNumber = stripNonDigits(phoneNumber);

        // Construct the intent based on the phoneNumber
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));

        // Send the intent if the activity is still alive
        if (!(context instanceof Activity) || !((Activity)context).isFinishing()) {
            context.startActivity(intent);
        }
    }

    public static String stripNonDigits(final String contents) {
        // Null and empty input both give "". A leading plus sign is removed too: "+1 555" gives
        // "1555".
        if (contents == null || contents.isEmpty()) return "";

        // Replace all groups of non digits with the empty string
        return contents.replaceAll("\\D+", "");
    }

    public static void sendEmail(final Activity activity, final String destinationEmail, final String subject, final String message,
                                 final ArrayList<Uri> attachments) {

        // The same confirmation dialog as the exit prompt is shown first, and the email intent is
        // only built when the user confirms. The cancel and retry callbacks do nothing.
        showDialogFromResources(activity, new DialogCallback() {
            @Override
            public void onRetry() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                Intent mailIntent;
                // More than one kind of attachment needs ACTION_SEND_MULTIPLE with a list of
                // stream URIs. A null or empty list falls back to a plain ACTION_SEND.
                if (attachments != null && attachments.size() > 0) {
                    mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                }
                else {
                    mailIntent = new Intent(Intent.ACTION_SEND);
                }

                // Destination email address
                if (CommonUtils.isValidEmail(destinationEmail)) {
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {destinationEmail});
                }

                if (subject != null && !subject.isEmpty()) {
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                mailIntent.setType("text/html");

                if (message != null && !message.isEmpty()) {
                    mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                }

                // The chooser result comes back to the activity's onActivityResult with request
                // code 4.
                activity.startActivityForResult(Intent.createChooser(mailIntent, "Email:"), 4);
            }
        });
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input gives false before the pattern is applied. Otherwise the whole
        // string must match Android's built-in email pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    private static void showDialogFromResources(Context context, DialogCallback callback) {
        CommonUtils.showMoparDialog(context.getString(R.string.AppAlert_Alert_Content_Title_Content),
                null, context.getString(R.string.AppAlert_Alert_Content_Cancel_Button),
                context.getString(R.string.AppAlert_Alert_Content_Accept_Button), context, callback);
    }

    /**
     * Does nothing when no MainAct instance is set or it is finishing, so the warning only appears
     * while that activity is alive. MainAct.instance is cast to Activity, so it must be an
     * activity.
     */
    public static void showFiveMinuteWarning() {
        final Context context = MainAct.instance;

        if (context != null && !((Activity) context).isFinishing()) {
            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);

            // Vibrate for 500 milliseconds
            vibrator.vibrate(500);

            // Create message
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.Parking_Reminder_Parking_Reminder_Timer_Five_Minutes_Left))
                    .setMessage(context.getString(R.string.Parking_Reminder_Parking_Reminder_Timer_Will_Expire_In_Five))
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // The neutral button needs a listener to appear, but the dialog
                                // dismisses itself on click, so no work is done here.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Nothing to do, the dialog closes itself
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

    }

    public static void openRedirectUrl(final Activity activity, final String url) {
        // The redirect lookup is network I/O, so it runs on a new thread. If it fails, redirectUrl
        // stays "", isHttpUrl rejects it, and nothing is opened.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String redirectUrl = "";

                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).
                            openConnection();
                    c.setInstanceFollowRedirects(false);
                    URL location = new URL(c.getHeaderField("Location"));
                    redirectUrl = location.toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (CommonUtils.isHttpUrl(redirectUrl)) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(redirectUrl));

                    // Checking resolveActivity first avoids ActivityNotFoundException when no
                    // installed app can open the link.
                    if (viewIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(viewIntent);
                    }
                }
            }
        }).start();
    }

    public static boolean isValidPassword(String password) {
        // Requires at least eight characters including at least one digit and one ASCII letter.
        // "abc12345" passes, while "abcdefgh" and "1234567" fail. "." does not match line
        // terminators, so a password containing a newline fails. password must be non-null,
        // because Pattern.matcher rejects null.
        String pattern= "^(?=.*[0-9])(?=.*[a-zA-Z]).{8,}$";

        Pattern patternObject = Pattern.compile(pattern);
        Matcher matcherObject = patternObject.matcher(password);

        if (matcherObject.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads characters in 1 KB chunks until end of stream, using the platform default charset,
     * then closes the reader, which also closes the stream. An empty stream gives "".
     */
    public static String readStream(InputStream stream) throws IOException {
        final int BUFFER_SIZE = 1024;
        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        StringBuilder sb = new StringBuilder();
        char[] rawBuffer = new char[BUFFER_SIZE];
        int readSize;
        while ((readSize = inputStreamReader.read(rawBuffer)) != -1) {
            sb.append(rawBuffer, 0, readSize);
        }
        inputStreamReader.close();

        return sb.toString();
    }

    public static String formatPhoneNumber(String phone) {
        // Accepts only strings of exactly ten characters and returns null for anything else, null
        // and blank included. "5551234567" becomes "555-123-4567". The characters are not checked
        // to be digits.
        if (phone == null || phone.trim().isEmpty() || phone.length() != 10) return null;

        return phone.substring(0, 3) + "-" + phone.substring(3, 6)+"-"+phone.substring(6);
    }
}
