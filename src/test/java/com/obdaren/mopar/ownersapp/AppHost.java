/*
 * Drives the app's activities and services under Robolectric the way the system would. launch
 * builds the launcher activity. settle then idles the main looper in steps and drains what the app
 * asked for: a started activity is built or routed to an existing singleTop/singleTask instance, a
 * finished one is destroyed and its result delivered, and a started service is created or reused.
 * The started list is the back stack in start order; stopped marks which entries sit at the back,
 * so they are restarted rather than paused twice; resultTo links each for-result activity to its
 * caller until it finishes. The static helpers read and search view trees, and press, passStartup
 * and withVehicle build user steps from them, all after launch has filled started.
 */
package com.obdaren.mopar.ownersapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.myvehicles.MyVehiclesUtils;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric: launches the manifest's launcher activity
 * with the launcher intent, runs the main looper while the app's background work finishes, and
 * starts each activity the app asks for, as the system would. What runs is the app's own code.
 */
public class AppHost {

    /**
     * Every controller built, in start order, finished and destroyed ones included; the newest one
     * neither finishing nor destroyed is the top, and tests read this list to reach a controller
     * directly.
     */
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** For each activity started for a result: the activity that asked, its intent and request code. */
    private final Map<Activity, Object[]> resultTo = new HashMap<>();
    /** The activities that went to the back (paused and stopped). */
    private final List<Activity> stopped = new ArrayList<>();
    /** The services the app started, by class name, as the system keeps one instance of each. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows by one per startCommand across all services, so each delivery gets a distinct start
     * id.
     */
    private int startId;

    /** Launches the launcher activity (MAIN/LAUNCHER in the manifest) and lets it settle. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Glide 3.7 publishes its instance before it registers the manifest's module, so a first
        // use from two threads at once can miss the app's ImageUrl loader: set it up first.
        Glide.get(app);
        // Registers MediaStoreOnDevice under the media store authority before any activity is
        // created, so the app's first media store query already reaches it.
        Robolectric.setupContentProvider(MediaStoreOnDevice.class, MediaStore.AUTHORITY);
        // The package manager resolves this from the manifest's launcher filter; a null result
        // would make start throw on getComponent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        // Five seconds of settling lets the first screen's work run and any activity it starts be
        // built.
        return settle(5000);
    }

    private void start(Intent intent) throws Exception {
        // A null caller means no calling activity or package is recorded on the new one.
        start(intent, (Activity) null);
    }

    /** Creates the activity; one started for a result knows its caller before it is created, as on a device. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity calling) throws Exception {
        // The class comes from the intent's component, so only explicit intents can be started; a
        // class the test class path lacks throws ClassNotFoundException.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        if (calling != null) {
            // Set on the shadow before setup, so onCreate already sees getCallingActivity and
            // getCallingPackage.
            shadowOf(c.get()).setCallingActivity(calling.getComponentName());
            shadowOf(c.get()).setCallingPackage(calling.getPackageName());
        }
        // setup runs create, start, postCreate, resume and visible in one go; the new controller
        // is the last entry and so becomes the top.
        started.add(c.setup());
    }

    /**
     * Starts the activity another one started, that one going to the back as on a device. As
     * Android does, an intent for a single-top activity already on top (launchMode singleTop or the
     * flag) or for a single-task one in the stack goes to that instance's onNewIntent, the
     * activities above a single-task one being finished.
     */
    private void start(Intent intent, ActivityController<? extends Activity> caller, int requestCode) throws Exception {
        // The launch mode comes from the manifest entry of the target; getActivityInfo throws if
        // the activity is not declared.
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // Walks from the newest live activity down. Without singleTask the loop breaks after the
        // first live one, so singleTop reuse happens only when that top activity is also the
        // caller; with singleTask the whole stack is searched for an instance.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = started.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) continue;
            boolean same = c.get().getClass().getName().equals(intent.getComponent().getClassName());
            // Example: stack [MainAct, A, B] and B starts MainAct declared singleTask: B and A do
            // not match, MainAct at index 0 does, B and A are finished and destroyed, MainAct is
            // restarted and gets the intent.
            if (same && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || (singleTop && c == caller))) {
                for (int j = started.size() - 1; j > i; j--) {
                    if (!started.get(j).get().isDestroyed()) started.get(j).get().finish();
                }
                closeFinished();
                // stopped.remove both tells whether the instance went to the back and takes it off
                // that list; a stopped one returns through restart and start, a live one is only
                // paused, and onNewIntent arrives either way before resume.
                if (stopped.remove(c.get())) c.restart().start(); else c.pause();
                c.newIntent(intent);
                c.resume();
                return;
            }
            if (mode != ActivityInfo.LAUNCH_SINGLE_TASK) break;
        }
        // A caller that already called finish is not moved to the back; closeFinished destroys it
        // on a later round.
        if (caller != null && !caller.get().isFinishing()) {
            caller.pause().stop();
            stopped.add(caller.get());
        }
        // The caller is recorded on the new activity only for a for-result start, that is
        // requestCode >= 0; settle passes -1 when no result was asked.
        start(intent, caller != null && requestCode >= 0 ? caller.get() : null);
        if (caller != null && requestCode >= 0) {
            // The new activity is now the last entry; its caller and the intent it was started
            // with are kept until closeFinished hands over the result.
            resultTo.put(started.get(started.size() - 1).get(), new Object[]{caller.get(), intent});
        }
    }

    /** Pauses and stops the activity unless it already went to the back, then destroys it. */
    private void close(ActivityController<? extends Activity> c) {
        // The remove both checks and clears the stopped mark, so a destroyed activity never stays
        // in stopped.
        if (!stopped.remove(c.get())) c.pause().stop();
        c.destroy();
    }

    /**
     * Same walk as top, but returns the controller, and null when every activity is finishing or
     * destroyed.
     */
    private ActivityController<? extends Activity> topController() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return started.get(i);
        }
        return null;
    }

    /**
     * Destroys the activities that finished, hands each result to the activity that asked for it
     * and brings the one below back to the front. Returns whether any finished.
     */
    private boolean closeFinished() {
        boolean any = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(started)) {
            Activity a = c.get();
            if (!a.isFinishing() || a.isDestroyed()) continue;
            any = true;
            // Worked out before close: the finishing activity counts as the top when it sits above
            // the newest live one or none is live. Example: [MainAct stopped, Detail finishing]
            // gives live top index 0 and Detail index 1, so MainAct is restarted below; a
            // finishing activity under a live one leaves the front alone.
            boolean wasTop = topController() == null || started.indexOf(c) > started.indexOf(topController());
            close(c);
            Object[] to = resultTo.remove(a);
            if (to != null && !((Activity) to[0]).isDestroyed()) {
                // The result code and data the finished activity set go to its caller, together
                // with the intent it was started with; nothing is sent when the caller was
                // destroyed in the meantime.
                shadowOf((Activity) to[0]).receiveResult((Intent) to[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            ActivityController<? extends Activity> below = topController();
            // Only an activity marked stopped is brought back through restart, start and resume;
            // one that is merely paused is left as it is.
            if (wasTop && below != null && stopped.remove(below.get())) below.restart().start().resume();
        }
        return any;
    }

    /** Creates the service on its first start (or after it stopped itself) and hands it the intent. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        // An intent with no component is consumed and dropped, so implicit service starts never
        // run.
        if (intent.getComponent() == null) return;
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        // A service that stopped itself gets a new instance on its next start, as the system
        // creates one again; a running one gets the intent in the same instance.
        if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, c);
        }
        // Runs onStartCommand with flags 0 and the next start id.
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /** The activity on top: the last started one that is not finishing. */
    public Activity top() {
        // Falls back to the newest entry when every activity is finishing or destroyed, so the
        // result is never null once something was started; with started empty it throws.
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return started.get(started.size() - 1).get();
    }

    /**
     * Runs the main looper, its clock moving on 100 ms a step (and waits for background threads
     * to post back), until nothing is pending for a while or the time is up; starts the
     * activities the app started on the way.
     */
    public Activity settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        // Ends after ten quiet rounds in a row, or when the real-time budget runs out, whichever
        // comes first; each round moves the looper clock 100 ms and also sleeps 50 ms of real
        // time.
        while (System.currentTimeMillis() < end && quiet < 10) {
            // idleFor moves the looper clock on 100 ms, running posted tasks and delayed ones that
            // fall due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Taken before the next intent is read, so the caller is the activity that was on top
            // when the start was requested.
            ActivityController<? extends Activity> caller = topController();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // The for-result record is read from the top activity; when there is one, its
                // request code links the new activity to that caller.
                ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
                // Implicit intents such as a dial or a browser view are consumed here but never
                // started.
                if (next.getComponent() != null) start(next, caller, forResult == null ? -1 : forResult.requestCode);
                quiet = 0;
                // Activity starts are handled before finished activities and services, and each
                // event resets the quiet count and starts a new round at once.
                continue;
            }
            if (closeFinished()) {
                quiet = 0;
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                startService(service);
                quiet = 0;
                continue;
            }
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // A round is quiet only when nothing is due now and nothing is scheduled later (next
            // task time 0); a pending delayed task, such as a repeating timer, keeps quiet at 0
            // until the time is up.
            quiet = looper.isIdle() && looper.getNextScheduledTaskTime().toMillis() == 0 ? quiet + 1 : 0;
            // Real sleep gives background threads time to post their results back to the main
            // looper.
            Thread.sleep(50);
        }
        return top();
    }

    /** The dialog showing, if any. */
    public static Dialog dialog() {
        // Only the most recent dialog is checked: once it is dismissed the result is null, even if
        // an older dialog is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts and buttons shown in a view tree, one a line ("[button] text" for buttons). */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String hint = ((TextView) v).getHint() == null ? "" : ((TextView) v).getHint().toString();
            // An empty text falls back to the hint, and blank lines are dropped. Example: an empty
            // EditText with hint "Email" gives "Email", and a Button reading " OK " gives
            // "[button] OK".
            String text = t == null || t.length() == 0 ? hint : t.toString();
            if (!text.trim().isEmpty()) out.add((v instanceof Button ? "[button] " : "") + text.trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth first in child order, so the lines follow the layout's order.
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The shown view whose text is the given one, in a view tree (null if none). */
    public static View find(View v, String text) {
        // Matches the whole text exactly, with no trimming and no hint fallback, unlike texts; the
        // first match in depth-first order wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view with that text, in the dialog showing or else the top activity, and settles. */
    public Activity press(String text) throws Exception {
        Dialog d = dialog();
        // The showing dialog is searched first, so a view with the same text behind it is not
        // clicked.
        View v = d != null ? find(d.getWindow().getDecorView(), text) : null;
        if (v == null) v = find(top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        v.performClick();
        // Ten seconds of settling for the work the click starts.
        return settle(10000);
    }

    /**
     * Answers the start-up dialogs as a user who goes on: Close on the end-of-service notice, OK on
     * the driver warning, the EULA and the push opt-in (those the app shows). Stops at any other dialog.
     */
    public Activity passStartup() throws Exception {
        // At most six dialogs are answered, so a dialog that keeps coming back cannot loop
        // forever.
        for (int i = 0; i < 6 && dialog() != null; i++) {
            View root = dialog().getWindow().getDecorView();
            // A dialog with neither Close nor OK is left showing and ends the loop.
            if (find(root, "Close") == null && find(root, "OK") == null) break;
            // Close wins when a dialog shows both.
            press(find(root, "Close") != null ? "Close" : "OK");
        }
        return settle(5000);
    }

    /**
     * A vehicle already stored, as after an earlier run: launches the app, passes the start-up
     * dialogs, downloads the catalog's vehicle of that model through the app's own download code,
     * then launches the app again and passes its dialogs and first-run screens (walkthrough, sign-in
     * not now, benefits skip). Returns the activity on top: MainAct with the vehicle.
     */
    public Activity withVehicle(String model) throws Exception {
        launch();
        passStartup();
        MoparApp app = MoparApp.getInstance();
        // The model is matched ignoring case; when nothing matches, nothing is downloaded and the
        // app is still launched again.
        for (VehicleInfo v : app.vehicles) {
            if (v.model.equalsIgnoreCase(model)) MyVehiclesUtils.downloadVehicleContent(v, app);
        }
        settle(20000);
        // Every activity of the first run is destroyed and the list cleared, so the second launch
        // starts from an empty stack while the application object and what it stored stay.
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isDestroyed()) close(c);
        }
        started.clear();
        launch();
        passStartup();
        // the first-run screens a returning user went through: walkthrough, sign-in (not now), benefits (skip)
        for (int i = 0; i < 4 && !(top() instanceof MainAct); i++) {
            View root = top().getWindow().getDecorView();
            String answer = find(root, "Not Now") != null ? "Not Now" : find(root, "Skip") != null ? "Skip" : "OK";
            if (find(root, answer) == null) break;
            press(answer);
        }
        return top();
    }

    /** Draws a view tree into a PNG file. */
    public static File screenshot(View root, String path) throws Exception {
        // A view not laid out yet, with width or height 0, is drawn at 480 by 800.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
