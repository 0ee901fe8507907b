/*
 * Robolectric tests that drive the app through AppHost and a stub HTTP server, covering the
 * screens reached from the main menu, push handling, recovery after connectivity returns, the
 * endpoint switcher, and the content providers and database. The static helpers find views by
 * their text, click them, poll with until, and compose these steps into signIn. Tests read the
 * outcome from views, preferences, notifications and StubServer.requests. For requests, a test
 * records the list size as before and then inspects only the sublist from there, so requests from
 * startup and sign-in are left out.
 */
package com.obdaren.mopar.ownersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.obdaren.mopar.ownersapp.api.UserSession;
import com.obdaren.mopar.ownersapp.common.DialogActivity;
import com.obdaren.mopar.ownersapp.data.*;
import com.obdaren.mopar.ownersapp.everydaycare.RecallsFragment;
import com.obdaren.mopar.ownersapp.myvehicles.FoundVehiclesActivity;
import com.obdaren.mopar.ownersapp.myvehicles.MyVehiclesUtils;
import com.obdaren.mopar.ownersapp.splash.AccountHelper;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.vehicleinfo.ram.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import stubserver.OtherServices;
import stubserver.StubServer;

/** Jobs 53-62: help and settings screens, push, connectivity, the endpoint switcher and the data store. */
@RunWith(AppRunner.class)
public class HelpSettingsJobsTest {

    @Before
    public void servers() throws Exception {
        // Runs before every test, so each test's network calls have the stub server to answer
        // them.
        StubServer.start();
    }

    /**
     * Lets the conditions passed to until be lambdas that call code throwing checked exceptions.
     */
    interface Cond {
        boolean ok() throws Exception;
    }

    /**
     * Checks c, then asks the host to settle for 300 ms, and repeats until c holds or the
     * wall-clock deadline passes. It returns one last check, so a condition that comes true during
     * the final settle still counts. Some callers ignore the result and rely on the assertions
     * that follow.
     */
    static boolean until(AppHost host, Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok() && System.currentTimeMillis() < end) host.settle(300);
        return c.ok();
    }

    static View shown(Activity a, String text) {
        // Searches the activity's whole decor view and returns null when nothing shows the text;
        // tests use this both to assert presence and to assert absence.
        return AppHost.find(a.getWindow().getDecorView(), text);
    }

    static String dialogText() {
        // With no dialog open this gives an empty string, so a contains assertion fails cleanly
        // rather than throwing.
        Dialog d = AppHost.dialog();
        return d == null ? "" : String.join("\n", AppHost.texts(d.getWindow().getDecorView()));
    }

    /** Clicks the view showing that text, or its nearest ancestor that takes clicks (menu rows). */
    static Activity tap(AppHost host, String text, long ms) throws Exception {
        // Searches from the top activity's decor view.
        return tap(host, host.top().getWindow().getDecorView(), text, ms);
    }

    static Activity tap(AppHost host, View root, String text, long ms) throws Exception {
        View v = AppHost.find(root, text);
        // Fails at once, naming the text, rather than clicking nothing.
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Returns the activity on top after settling, because the click may have started another
        // one.
        return host.settle(ms);
    }

    /** Opens the main menu (when closed) and picks the entry with that text. */
    static Activity menu(AppHost host, String text) throws Exception {
        Activity main = openMenu(host);
        // Searching only inside the menu's item container keeps a menu label from matching the
        // same text elsewhere, such as a screen title.
        return tap(host, main.findViewById(R.id.menu_items_container), text, 2000);
    }

    static Activity openMenu(AppHost host) throws Exception {
        Activity main = host.top();
        // Clicks the menu button only when the menu is hidden, so calling this while it is open
        // does not toggle it closed.
        if (main.findViewById(R.id.main_menu_container).getVisibility() != View.VISIBLE) {
            main.findViewById(R.id.title_bar_menu_button).performClick();
            host.settle(1000);
        }
        return main;
    }

    /** The page the web view of the shown help screen was given (HTML data, or the URL it loads). */
    static String page(Activity main) {
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.webview_fragment));
        // Prefers HTML handed over with a base URL, as the About and Legal screens use. Otherwise
        // it falls back to the last URL loaded, as for Privacy, and gives null if neither was
        // used.
        return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl();
    }

    /** Signs in through the login screen the menu's Log In opens, and comes back to MainAct. */
    static Activity signIn(AppHost host, String email, String password) throws Exception {
        menu(host, "Log In");
        // The login screen is read from the top of the stack only after the host has passed
        // startup.
        host.passStartup();
        Activity login = host.top();
        ((EditText) login.findViewById(R.id.login_email_entry)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_entry)).setText(password);
        host.press("Log In");
        // Sign-in ends on either screen, depending on whether the account has vehicles to offer.
        until(host, () -> host.top() instanceof FoundVehiclesActivity || host.top() instanceof MainAct, 20000);
        // the account's other vehicle is offered for download: not now
        if (host.top() instanceof FoundVehiclesActivity) host.press("Cancel");
        // Waits again after the cancel so the activity returned is MainAct.
        until(host, () -> host.top() instanceof MainAct, 10000);
        return host.top();
    }

    static void enter(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String decrypt(String stored) throws Exception {
        // Stored passwords are encrypted, so tests compare them through this with the plain text.
        return AccountHelper.decryptWithStoredKey(MoparApp.getInstance(), stored);
    }

    @Test
    public void myProfileIsFetchedAndShownThenSavedReauthenticatingForANewPassword() throws Exception {
        AppHost host = new AppHost();
        host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();
        signIn(host, "john.doe@example.com", "Drive2016!");

        Activity main = menu(host, "My Profile");
        // The profile comes from the server, so the test waits for the name to appear.
        assertTrue(until(host, () -> shown(main, "John Doe") != null, 5000));
        assertNotNull(shown(main, "john.doe@example.com"));
        assertNotNull(shown(main, "100 Main Street"));
        assertNotNull(shown(main, "Auburn Hills MI 48326"));
        assertNotNull(shown(main, "248-555-0123"));

        // push notifications toggle
        main.findViewById(R.id.pushNotificationsToggle).performClick();
        // The default passed is the opposite of the expected value, so a missing key would fail
        // the assertion; the same holds two lines below.
        assertFalse(app.getBooleanPreference("push_notifications_enabled", true));
        main.findViewById(R.id.pushNotificationsToggle).performClick();
        assertTrue(app.getBooleanPreference("push_notifications_enabled", false));

        tap(host, "Edit", 500);
        enter(main, R.id.firstNameBox, "Johnny");
        enter(main, R.id.phoneNumberBox, "3135550199");
        enter(main, R.id.oldPasswordBox, "Drive2016!");
        enter(main, R.id.newPasswordBox, "Cruise2017x");
        enter(main, R.id.confirmPasswordBox, "Cruise2017x");
        // Only requests from the save onward are examined.
        int before = StubServer.requests.size();
        tap(host, "Done", 500);
        // The shown name joins the first and last names, so the change to "Johnny" appears as
        // "Johnny Doe".
        assertTrue(until(host, () -> shown(main, "Johnny Doe") != null, 10000));
        // The ten digits entered, 3135550199, are shown grouped 3-3-4 as 313-555-0199.
        assertNotNull(shown(main, "313-555-0199"));
        // Edit works again after a save
        tap(host, "Edit", 500);
        assertNotNull(shown(main, "Done"));

        // re-authenticated with the current password, then updated with the new one
        java.util.List<String> sent = StubServer.requests.subList(before, StubServer.requests.size());
        int auth = -1, update = -1;
        for (int i = 0; i < sent.size(); i++) {
            // The password is form-encoded, so "!" is sent as %21. Each index keeps the last
            // matching request.
            if (sent.get(i).contains("/as/token.oauth2?grant_type=password") && sent.get(i).contains("password=Drive2016%21")) auth = i;
            if (sent.get(i).contains("/OAuthlnrws/UpdateProfileServlet")) update = i;
        }
        // The re-authentication must come before the update. The message lists what was sent.
        assertTrue(sent.toString(), auth >= 0 && update > auth);
        String u = sent.get(update);
        // The ten-digit phone is split: area code 313 and number 5550199.
        assertTrue(u, u.contains("USERNAME=jdoe01") && u.contains("PRF_GIVENNAME=Johnny") && u.contains("PRF_HOMEAREACODE=313")
                && u.contains("PRF_HOMEPHONENUMBER=5550199") && u.contains("userPassword=Cruise2017x"));

        // the stored session and the account follow
        UserSession stored = UserSession.loadSession(app);
        assertEquals("Johnny", stored.firstname);
        assertEquals("313", stored.homePhoneAreaCode);
        assertEquals("5550199", stored.homePhoneNumber);
        // The password preference is stored encrypted and must now hold the new password.
        assertEquals("Cruise2017x", decrypt(app.getStringPreference("user_session_password", "")));
        AccountManager am = AccountManager.get(app);
        Account[] accounts = am.getAccountsByType(app.getPackageName());
        // Exactly one account of the app's type must remain, with its password re-encrypted to the
        // new one.
        assertEquals(1, accounts.length);
        assertEquals("john.doe@example.com", accounts[0].name);
        assertEquals("Cruise2017x", decrypt(am.getPassword(accounts[0])));
    }

    @Test
    public void myProfileRefusesInvalidInputAndAWrongCurrentPassword() throws Exception {
        AppHost host = new AppHost();
        host.withVehicle("1500");
        signIn(host, "john.doe@example.com", "Drive2016!");
        Activity main = menu(host, "My Profile");
        until(host, () -> shown(main, "John Doe") != null, 5000);
        tap(host, "Edit", 500);
        // Requests are counted from here, so the later loop sees only those the form caused.
        int before = StubServer.requests.size();

        // only letters and spaces go into a name
        enter(main, R.id.middleNameBox, "J4");
        // The filter rejects the whole entry, so even the letter J is not kept.
        assertEquals("", ((EditText) main.findViewById(R.id.middleNameBox)).getText().toString());

        // a new password not confirmed: Done stays off
        enter(main, R.id.oldPasswordBox, "Drive2016!");
        enter(main, R.id.newPasswordBox, "Cruise2017x");
        enter(main, R.id.confirmPasswordBox, "Cruise2017y");
        // With the confirmation different from the new password, Done stays disabled.
        assertFalse(shown(main, "Done").isEnabled());
        // The password fields are emptied so the next Done checks only the other fields.
        enter(main, R.id.oldPasswordBox, "");
        enter(main, R.id.newPasswordBox, "");
        enter(main, R.id.confirmPasswordBox, "");

        // Each bad value maps to one message: an empty last name needs a value, 483 is three
        // digits where five are needed, and 31355 is five digits where ten are needed.
        enter(main, R.id.lastNameBox, "");
        enter(main, R.id.emailBox, "john.doe@");
        enter(main, R.id.zipBox, "483");
        enter(main, R.id.phoneNumberBox, "31355");
        tap(host, "Done", 1000);
        assertNotNull(shown(main, "This field is required"));
        assertNotNull(shown(main, "Enter a valid 5-digit ZIP code"));
        assertNotNull(shown(main, "Enter a valid 10-digit phone number"));

        // fields mended, but the current password is wrong: refused after the re-authentication
        enter(main, R.id.lastNameBox, "Doe");
        enter(main, R.id.emailBox, "john.doe@example.com");
        enter(main, R.id.zipBox, "48326");
        enter(main, R.id.phoneNumberBox, "2485550123");
        // Every other field is valid now, so only the current password can fail.
        enter(main, R.id.oldPasswordBox, "Wrong2016!");
        enter(main, R.id.newPasswordBox, "Cruise2017x");
        enter(main, R.id.confirmPasswordBox, "Cruise2017x");
        tap(host, "Done", 1000);
        assertTrue(until(host, () -> shown(main, "The current password is not correct") != null, 10000));
        // A failed re-authentication must never be followed by an update request.
        for (String r : StubServer.requests.subList(before, StubServer.requests.size())) {
            assertFalse(r, r.contains("UpdateProfileServlet"));
        }
    }

    @Test
    public void tutorialSettingsResetPutsTheWalkthroughAndCoachMarksBack() throws Exception {
        AppHost host = new AppHost();
        host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();
        // These are the flags the reset is expected to restore.
        String[] flags = {"show_walkthrough", "show_coachs_marks_main_menu", "show_coachs_marks_accident_assistant",
                "show_coachs_marks_document_accident", "show_coachs_marks_reference_bookmark"};
        // tutorials the user has been through
        for (String f : flags) app.setBooleanPreference(f, false);

        Activity main = menu(host, "Tutorial Settings");
        assertTrue(shown(main, "Reset Tutorials").isEnabled());
        host.press("Reset Tutorials");
        assertTrue(dialogText().contains("The tutorials have been reset"));
        // The default false means only a stored true passes.
        for (String f : flags) assertTrue(f, app.getBooleanPreference(f, false));

        host.press("OK");
        // After OK the menu container is still shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_container).getVisibility());
    }

    @Test
    public void aboutShowsTheTemplateWithTheBrandIntroAndContentVersions() throws Exception {
        AppHost host = new AppHost();
        host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();

        Activity main = menu(host, "About");
        assertNotNull(shown(main, "About"));
        String html = page(main);
        assertTrue(html.contains("<h1 class=\"topictitle1\">Your vehicle</h1>"));
        assertTrue("brand intro", html.contains("Welcome to the Ram family."));
        assertTrue(html.contains("<h1 class=\"topictitle1\">About this app</h1>"));
        // The template's placeholders are filled with the active vehicle's content version and the
        // app and brand timestamps. The double space in the brand label must match the page
        // exactly.
        assertTrue(html.contains("Content version: " + app.getActiveVehicle().version));
        assertTrue(html.contains("Acme Timestamp: " + app.bundleTimestampsProvider.getAppTimestamp()));
        assertTrue(html.contains("Brand  Timestamp: " + app.bundleTimestampsProvider.getBrandTimestamp("ram")));
        // A placeholder left unfilled would still show as %s.
        assertFalse("every placeholder filled", html.contains("%s"));
    }

    @Test
    public void legalShowsTheTermsWithTheVehiclesDisclaimerDocument() throws Exception {
        AppHost host = new AppHost();
        host.withVehicle("1500");

        Activity main = menu(host, "Legal");
        assertNotNull(shown(main, "Legal"));
        String html = page(main);
        assertTrue(html.contains("<h1 class=\"topictitle1\">Terms of Service</h1>"));
        assertTrue(html.contains("Trademarks"));
        // This text comes from the vehicle's disclaimer document, not from the terms.
        assertTrue("vehicle disclaimer", html.contains("This guide describes the 2016 Ram 1500."));
        assertFalse(html.contains("%s"));
    }

    @Test
    public void privacyShowsThePrivacyPageInAWebView() throws Exception {
        AppHost host = new AppHost();
        host.withVehicle("1500");

        Activity main = menu(host, "Privacy");
        assertNotNull(shown(main, "Privacy"));
        // Privacy is loaded as a URL, not as HTML data, so page returns the URL.
        assertEquals("https://www.carmaker.example/universal/privacy.html", page(main));
    }

    @Test
    public void customerCareShowsTheBrandArticleOnlyWhenItExists() throws Exception {
        AppHost host = new AppHost();
        host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();

        Activity main = menu(host, "Customer Care");
        assertNotNull(shown(main, "Customer Care"));
        // This screen uses its own web view, unlike the About and Legal screens.
        String url = shadowOf((WebView) main.findViewById(R.id.reference_webview)).getLastLoadedUrl();
        // The article loaded comes from the brand's content folder.
        assertTrue(url, url.contains("ram_/") && url.endsWith(".html"));

        // without the brand's customer care article the menu has no such entry
        app.getContentResolver().delete(com.obdaren.mopar.ownersapp.data.ConProvDocuments.contentUri, "resource_key=?",
                new String[]{"screen_topic_cass_customer_care"});
        // picking the vehicle again in My Vehicles rebuilds the menu
        openMenu(host);
        View myVehicles = AppHost.find(main.findViewById(R.id.menu_items_container), "My Vehicles");
        // Searching from two levels above the My Vehicles label reaches the vehicle listed under
        // it; tapping the vehicle picks it again.
        tap(host, (View) myVehicles.getParent().getParent(), "2016 Ram 1500", 2000);
        openMenu(host);
        View items = main.findViewById(R.id.menu_items_container);
        // Privacy still being listed shows the menu was rebuilt rather than emptied.
        assertNotNull(AppHost.find(items, "Privacy"));
        assertNull(AppHost.find(items, "Customer Care"));
    }

    /** A Parse push as the Parse service hands it to the app: the RECEIVE broadcast with com.parse.Data. */
    static Intent push(String action, String alert) throws Exception {
        // The action picks the handling and the alert is the message text; both travel as one JSON
        // string extra.
        org.json.JSONObject data = new org.json.JSONObject().put("action", action).put("alert", alert);
        // Limiting the broadcast to the app's package means only its own receiver gets the push.
        return new Intent("com.parse.push.intent.RECEIVE").setPackage(MoparApp.getInstance().getPackageName())
                .putExtra("com.parse.Data", data.toString());
    }

    static android.support.v4.app.Fragment shownFragment(Activity main) {
        // Reads whatever fragment fills the main content area.
        return ((MainAct) main).getSupportFragmentManager().findFragmentById(R.id.main_content_container);
    }

    @Test
    public void pushNotificationsFollowTheSettingAndWhetherTheAppIsInFront() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // notifications turned off: nothing
        app.setBooleanPreference("push_notifications_enabled", false);
        // With the setting off, the push leaves the same activity on top and posts no
        // notification.
        app.sendBroadcast(push("com.example.push.RECALL", "Recall notice"));
        host.settle(1000);
        assertEquals(main, host.top());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // on, app in front: the in-app dialog; View Now opens the recalls
        app.setBooleanPreference("push_notifications_enabled", true);
        app.sendBroadcast(push("com.example.push.RECALL", "Recall notice"));
        host.settle(1000);
        // In front, the push opens a dialog activity instead of posting a notification. The
        // dialog's text comes from the action, not from the alert.
        assertEquals(DialogActivity.class, host.top().getClass());
        assertTrue(dialogText().contains("A new recall may affect one of your vehicles."));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        host.press("View Now");
        assertEquals(main, host.top());
        // View Now goes back to the main screen with the recalls fragment.
        assertTrue(shownFragment(main) instanceof RecallsFragment);

        // app in the background (home pressed): a notification; opening it shows the coupons
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : host.started) {
            // Pausing and stopping only the main activity's controller puts the app in the
            // background, as pressing home would.
            if (c.get() == main) c.pause().stop();
        }
        host.settle(500);
        app.sendBroadcast(push("com.example.push.COUPON_NOTIFICATION", "A new coupon is waiting"));
        host.settle(1000);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        // In the background the alert text becomes the notification text.
        assertEquals("A new coupon is waiting", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // Firing the content intent stands for the user opening the notification; the coupon
        // action leads to a web view on the offers page.
        n.contentIntent.send();
        host.settle(3000);
        assertEquals(WebViewActivity.class, host.top().getClass());
        assertEquals("http://coupons.example/offers", shadowOf((WebView) host.top().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void connectivityRegainedResumesDownloadsRefreshesRecallsAndSyncsRecallTrackers() throws Exception {
        AppHost host = new AppHost();
        host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();
        VehicleInfo v = app.getActiveVehicle();
        // the 1500's VIN was registered earlier; no recalls are known for it yet
        app.vehiclesProvider.updateVehicleString(v.brand, v.model, v.year, v.language, v.market, "vin", "3C6RR7LT5GG100001");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo connected = cm.getActiveNetworkInfo();

        // offline: the ProMaster (registered by VIN) is added, its download can't get through
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        StubServer.down.add("idn.identity-provider.example/bundle");
        VehicleInfo pro = null;
        // The last ProMaster among the app's vehicles is used; none would make the next line
        // throw.
        for (VehicleInfo c : app.vehicles) if (c.model.equals("ProMaster")) pro = c;
        pro.vin = "3C6TRVDG4GE100002";
        MyVehiclesUtils.downloadVehicleContent(pro, app);
        // The assertion labels status 4 as the kept failure.
        until(host, () -> app.vehiclesProvider.findVehicle("Ram", "ProMaster", 2016, "EN_US", "US").status == 4, 15000);
        assertEquals("the failure is kept", 4, app.vehiclesProvider.findVehicle("Ram", "ProMaster", 2016, "EN_US", "US").status);

        // a change that leaves the device offline does nothing
        int before = StubServer.requests.size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(2000);
        assertEquals(4, app.vehiclesProvider.findVehicle("Ram", "ProMaster", 2016, "EN_US", "US").status);
        for (String r : StubServer.requests.subList(before, StubServer.requests.size())) {
            assertFalse(r, r.contains("recall"));
        }

        // connectivity regained
        StubServer.down.clear();
        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // All four results are awaited together because they come from separate work started by
        // the one broadcast.
        until(host, () -> app.vehiclesProvider.findVehicle("Ram", "ProMaster", 2016, "EN_US", "US").status == 3
                && !OtherServices.recallTrackers.isEmpty() && MoparApp.apiConfig != null && MoparApp.apiConfig.recalls != null, 15000);
        // The assertion labels status 3 as the resumed download.
        assertEquals("download resumed", 3, app.vehiclesProvider.findVehicle("Ram", "ProMaster", 2016, "EN_US", "US").status);
        assertTrue("recall tracker synced", OtherServices.recallTrackers.values().iterator().next().contains("3C6TRVDG4GE100002"));
        assertEquals("recalls refreshed", 2, MoparApp.apiConfig.recalls.size());
        // The recall query sends the VIN's last eight characters: 3C6RR7LT5GG100001 gives
        // GG100001.
        assertTrue(StubServer.requests.contains("GET www.recall-service.example/vinrecall/VINRecallServlet?vin=GG100001&service=json"));
    }

    @Test
    public void endpointSwitcherAppliesAndSavesTheChoicesAndMainActResyncsAndRestarts() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();

        // Started for a result from the main screen, so MainAct receives the switcher's outcome.
        main.startActivityForResult(new Intent(main, EndpointSwitcherActivity.class), 1111);
        Activity sw = host.settle(1000);
        assertEquals(EndpointSwitcherActivity.class, sw.getClass());
        // the environment in use is marked
        assertEquals(View.VISIBLE, sw.findViewById(R.id.endpoint_tweddle_prod_check).getVisibility());
        assertEquals(View.VISIBLE, sw.findViewById(R.id.endpoint_fca_prod_check).getVisibility());
        assertEquals(View.VISIBLE, sw.findViewById(R.id.endpoint_jeep_wave_prod_check).getVisibility());

        tap(host, "Identity: Staging", 300);
        tap(host, "Services: Test", 300);
        tap(host, "Loyalty: Staging", 300);
        // Picking Test in one group moves its check mark, so only one choice per group is marked.
        assertEquals(View.VISIBLE, sw.findViewById(R.id.endpoint_fca_test_check).getVisibility());
        assertEquals(View.INVISIBLE, sw.findViewById(R.id.endpoint_fca_prod_check).getVisibility());
        int before = StubServer.requests.size();
        host.press("OK");

        // OK applies the choices to the static URLs at once.
        assertEquals("https://idnstage.identity-provider.example", MoparApp.idnUrl);
        assertEquals("https://oauth-test.automaker.example", MoparApp.oauthUrl);
        assertEquals("https://test.b2csvcs.automaker.example", MoparApp.b2cServicesUrl);
        assertEquals("https://test.", MoparApp.wwwUrlPrefix);
        assertEquals("https://brand-uat.partsclub.example", MoparApp.jeepUrl);
        android.content.SharedPreferences saved = app.getSharedPreferences("EndpointSwitcherActivity", Context.MODE_PRIVATE);
        // Defaults of -9 mean a missing key fails. Each saved value is the index of the choice
        // made in that group.
        assertEquals(1, saved.getInt("tweddle_environment", -9));
        assertEquals(2, saved.getInt("fca_environment", -9));
        assertEquals(1, saved.getInt("jeep_wave_environment", -9));

        // MainAct took RESULT_OK: data reset, content resynced from the chosen server, app restarted
        assertTrue(main.isFinishing() || main.isDestroyed());
        assertEquals(SplashAct.class, host.top().getClass());
        // The reset clears the stored vehicles.
        assertTrue(app.vehiclesProvider.getAllVehicles().isEmpty());
        boolean resynced = false;
        for (String r : StubServer.requests.subList(before, StubServer.requests.size())) {
            // Content must be fetched again from the staging identity host that was just chosen.
            resynced |= r.startsWith("GET idnstage.identity-provider.example/bundle/items");
        }
        assertTrue(resynced);
    }

    @Test
    public void dataStoreProvidersRunInThisProcessOverTheCreatedDatabase() throws Exception {
        AppHost host = new AppHost();
        // No vehicle is set up here; only the app start runs.
        host.launch();
        host.passStartup();
        MoparApp app = MoparApp.getInstance();

        // each provider MoparApp reaches: the manifest's instance, in this process, answering on its authority
        Object[][] providers = {
                {app.socialFeedItemsProvider, ConProvSocialFeedItems.contentUri}, {app.bookmarkProvider, ConProvBookmark.contentUri},
                {app.vehiclesProvider, ConProvVehicles.contentUri}, {app.socialFeedInfoProvider, ConProvSocialFeedInfo.contentUri},
                {app.dealersProvider, ConProvDealers.contentUri}, {app.videosProvider, ConProvVideos.contentUri},
                {app.brandsProvider, ConProvBrands.contentUri}, {app.imagesProvider, ConProvImages.contentUri},
                {app.bundleTimestampsProvider, ConProvBundleTimestamps.contentUri}, {app.categoriesProvider, ConProvCategories.contentUri},
                {app.documentsProvider, ConProvDocuments.contentUri}, {app.checklistsProvider, ConProvChecklists.contentUri},
                {ConProvAccident.getInstance(app), ConProvAccident.contentUri}, {ConProvAccidentPeople.getInstance(app), ConProvAccidentPeople.contentUri},
                {ConProvAccidentVehicles.getInstance(app), ConProvAccidentVehicles.contentUri}, {ConProvInsurance.getInstance(app), ConProvInsurance.contentUri},
                {ConProvMaintenance.getInstance(app), ConProvMaintenance.contentUri}};
        for (Object[] p : providers) {
            Uri uri = (Uri) p[1];
            assertNotNull(uri.toString(), p[0]);
            // Every authority shares the package-based prefix and every URI has the same path.
            assertTrue(uri.toString(), uri.getAuthority().startsWith(app.getPackageName() + ".data.mopar") && uri.getPath().equals("/statuses"));
            // The class the system resolves for the authority must be the class of the object the
            // app uses, so both come from the manifest entry.
            assertEquals(uri.toString(), p[0].getClass().getName(), app.getPackageManager().resolveContentProvider(uri.getAuthority(), 0).name);
            // A non-null cursor shows the provider answers through the content resolver.
            android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null);
            assertNotNull(uri.toString(), c);
            c.close();
        }
        // what the start stored is there: the catalog's brands and the content timestamps
        assertNotNull(app.brandsProvider.getBrand("ram"));

        // Opened read-only straight from the file, so the test sees what was created on disk.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("moparapp.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The schema version must match what the providers create.
        assertEquals(14, db.getVersion());
        java.util.Set<String> tables = new java.util.TreeSet<>();
        // Only tables named with the mopar_ prefix are counted, which leaves out SQLite's and
        // Android's own tables.
        android.database.Cursor t = db.rawQuery("select name from sqlite_master where type = 'table' and name like 'mopar_%'", null);
        while (t.moveToNext()) tables.add(t.getString(0));
        t.close();
        db.close();
        assertEquals(18, tables.size());
    }
}
