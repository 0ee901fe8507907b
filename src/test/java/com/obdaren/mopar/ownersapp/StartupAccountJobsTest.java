/*
 * Drives the app through Robolectric from its launch through the start-up dialogs, the catalog
 * load, the walkthrough, sign-in, registration, password reset, privacy, the account authenticator
 * and the menu's log-out and log-in. After each step it checks screens, dialogs, preferences and
 * AccountManager state. Each test starts StubServer first so the app's network calls are answered.
 * The helpers settle the main looper and find views by the text they show. until polls because
 * sign-in and catalog loading finish on the app's own threads. toSignInForm chains launch,
 * passStartup and the walkthrough's button into the starting point most tests share.
 */
package com.obdaren.mopar.ownersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.myvehicles.AddVehicleActivity;
import com.obdaren.mopar.ownersapp.myvehicles.FoundVehiclesActivity;
import com.obdaren.mopar.ownersapp.splash.AccountHelper;
import com.obdaren.mopar.ownersapp.splash.AuthenticationService;
import com.obdaren.mopar.ownersapp.splash.BenefitsActivity;
import com.obdaren.mopar.ownersapp.splash.ForgotPasswordActivity;
import com.obdaren.mopar.ownersapp.splash.PrivacyActivity;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.mopar.ownersapp.splash.UnifiedRegistrationActivity;
import com.obdaren.vehicleinfo.ram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Jobs 1-10: start-up and account, each from the app's start against the stand-in servers. */
@RunWith(AppRunner.class)
public class StartupAccountJobsTest {

    /**
     * JUnit builds a new test instance for each test, so every test starts with its own host and
     * its own list of started activities.
     */
    private final AppHost host = new AppHost();

    interface Cond {
        /**
         * Declared to throw so the lambdas passed to until can call code with checked exceptions.
         */
        boolean ok() throws Exception;
    }

    /** Settles until the condition holds (work on the app's own threads, e.g. the sign-in). */
    private void until(Cond cond) throws Exception {
        // Polls against a 20-second wall-clock deadline, settling 200 ms between checks; the
        // assert re-checks the condition so a timeout fails with "condition not reached" instead
        // of returning quietly.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.ok() && System.currentTimeMillis() < end) host.settle(200);
        assertTrue("condition not reached", cond.ok());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private boolean onScreen(String text) {
        // Searches only the top activity's window; dialogs are separate windows, so their texts
        // are read through dialogText or retryDialog.
        return AppHost.find(host.top().getWindow().getDecorView(), text) != null;
    }

    private static String dialogText() {
        // Joins the dialog's texts in view order, one per line, so a whole dialog (message, then
        // buttons) is compared at once; gives an empty string when no dialog shows.
        return AppHost.dialog() == null ? "" : String.join("\n", AppHost.texts(AppHost.dialog().getWindow().getDecorView()));
    }

    /** The catalog's retry dialog while it shows, wherever it stands among the start's dialogs. */
    private static Dialog retryDialog() {
        // Walks every dialog shown so far and skips dismissed ones, because the retry dialog is
        // not always the latest one shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppHost.find(d.getWindow().getDecorView(), "Try Again") != null) return d;
        }
        return null;
    }

    /** A fresh install up to the sign-in form: start-up dialogs, catalog, walkthrough done. */
    private Activity toSignInForm() throws Exception {
        // The walkthrough's OK exists only once the catalog has loaded, so the server must already
        // be running when this is called.
        host.launch();
        host.passStartup();
        host.press("OK"); // the walkthrough's done button
        return host.top();
    }

    /**
     * Sets both fields directly and leaves the remember-me checkbox as it is; job4 relies on it
     * being checked without touching it.
     */
    private void enter(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.login_email_entry)).setText(email);
        ((EditText) a.findViewById(R.id.login_password_entry)).setText(password);
    }

    @Test
    public void job1_appInitialisationSetsEndpointsFontsBrandAndProviders() throws Exception {
        StubServer.start();
        host.launch();
        // launch creates the application, so the static endpoints, fonts, colours and providers
        // are read only after it.
        MoparApp app = MoparApp.getInstance();
        // app_environment "prod": the production endpoints
        assertEquals("https://oauth.automaker.example", MoparApp.oauthUrl);
        assertEquals("https://www.b2csvcs.automaker.example", MoparApp.b2cServicesUrl);
        assertEquals("https://idn.identity-provider.example", MoparApp.idnUrl);
        assertEquals("https://brand.partsclub.example", MoparApp.jeepUrl);
        assertNotNull(MoparApp.robotoRegular);
        assertNotNull(MoparApp.robotoCondensedBold);
        // the branded (Ram) build's colours
        assertTrue(MoparApp.isBrandedApp);
        assertEquals(app.getResources().getColor(R.color.ram_brand_main), MoparApp.brandMainColor);
        assertNotNull(app.vehiclesProvider);
        assertNotNull(app.checklistsProvider);
        assertNotNull(app.documentsProvider);
        assertTrue(com.facebook.FacebookSdk.isInitialized());
    }

    @Test
    public void job2_launchRunsTheStartupDialogsInOrderAndLoadsTheCatalog() throws Exception {
        StubServer.start();
        // The start-up dialogs appear one at a time, each only after the previous one is pressed:
        // the end-of-service notice, the driver warning, the licence agreement and the
        // notifications prompt.
        Activity splash = host.launch();
        assertEquals(SplashAct.class, splash.getClass());
        assertTrue(dialogText(), dialogText().startsWith("It's the end of the road for this App."));
        host.press("Close");
        // driver warning, every launch
        assertEquals("For your safety, do not use this app while driving.\nOK", dialogText());
        host.press("OK");
        assertTrue(dialogText(), dialogText().startsWith("End User License Agreement"));
        host.press("OK");
        // Accepting the licence and the notifications is written to the "user_preferences" file;
        // notifications are also switched on in the default preferences.
        SharedPreferences userPrefs = splash.getSharedPreferences("user_preferences", 0);
        assertTrue(userPrefs.getBoolean("eula", false));
        assertTrue(dialogText(), dialogText().startsWith("Stay Informed"));
        host.press("OK");
        assertTrue(userPrefs.getBoolean("push_notifications", false));
        assertTrue(prefs().getBoolean("push_notifications_enabled", false));
        // The catalog loads off the main thread, so the walkthrough's text is awaited; the dialog
        // check after it shows nothing else was left open.
        until(() -> onScreen("Vehicle Reference")); // catalog loaded: the walkthrough
        assertTrue(MoparApp.getInstance().vehicles.size() > 0);
        assertNull(AppHost.dialog());
    }

    @Test
    public void job3_walkthroughDoneClearsTheFlagAndShowsTheSignInForm() throws Exception {
        StubServer.start();
        host.launch();
        host.passStartup();
        // The flag is still true while the walkthrough shows; its OK stores false and fades the
        // sign-in form in to full opacity.
        assertTrue(prefs().getBoolean("show_walkthrough", true));
        assertTrue(onScreen("Vehicle Reference"));
        host.press("OK");
        assertFalse(prefs().getBoolean("show_walkthrough", true));
        assertFalse(onScreen("Vehicle Reference"));
        View form = host.top().findViewById(R.id.login_view_container);
        assertEquals(1f, form.getAlpha(), 0.01f);
        assertTrue(onScreen("Log In"));
    }

    @Test
    public void job4_signInWithRememberMeReachesTheAccountsVehicles() throws Exception {
        StubServer.start();
        Activity splash = toSignInForm();
        enter(splash, "john.doe@example.com", "Drive2016!");
        host.press("Log In");
        // Sign-in runs on the app's threads; the found-vehicles screen reaching the top marks
        // success, and it must list both of the account's vehicles.
        until(() -> host.top() instanceof FoundVehiclesActivity);
        View list = host.top().getWindow().getDecorView();
        assertNotNull(AppHost.find(list, "2016 Ram 1500"));
        assertNotNull(AppHost.find(list, "2016 Ram ProMaster"));

        MoparApp app = MoparApp.getInstance();
        assertTrue(app.isLoggedIn());
        assertEquals("jdoe01", app.getLoginSession().uid);
        SharedPreferences p = prefs();
        // The sign-in is written through to the default preferences: token, user id, first name
        // and the logged-in flags, including a per-user "user_known_" flag.
        assertFalse(p.getString("oauth_session_access_token", "").isEmpty());
        assertEquals("jdoe01", p.getString("user_session_uid", null));
        assertEquals("John", p.getString("user_session_firstname", null));
        assertTrue(p.getBoolean("user_logged_in", false));
        assertTrue(p.getBoolean("user_ever_logged_in", false));
        assertTrue(p.getBoolean("user_known_jdoe01", false));
        String storedPassword = p.getString("user_session_password", "");
        // The stored password differs from the typed one but decrypts back to it with the key
        // AccountHelper keeps.
        assertNotEquals("Drive2016!", storedPassword);
        assertEquals("Drive2016!", AccountHelper.decryptWithStoredKey(app, storedPassword));
        // remember me: the account in AccountManager, its password encrypted
        assertTrue(p.getBoolean("remember_me", false));
        assertEquals("john.doe@example.com", p.getString("last_user", null));
        AccountManager am = AccountManager.get(app);
        // Exactly one account of the app's package type exists, named by the e-mail, and its
        // password is held encrypted in the same way as in preferences.
        Account[] accounts = am.getAccountsByType(app.getPackageName());
        assertEquals(1, accounts.length);
        assertEquals("john.doe@example.com", accounts[0].name);
        assertNotEquals("Drive2016!", am.getPassword(accounts[0]));
        assertEquals("Drive2016!", AccountHelper.decryptWithStoredKey(app, am.getPassword(accounts[0])));
    }

    @Test
    public void job5_notNowShowsTheBenefitsBackStaysSkipGoesOn() throws Exception {
        StubServer.start();
        Activity splash = toSignInForm();
        host.press("Not Now");
        // Not Now opens the benefits screen without signing in.
        assertEquals(BenefitsActivity.class, host.top().getClass());
        assertTrue(onScreen("Vehicle History"));
        host.top().onBackPressed(); // result 9: back on the sign-in form
        // Back finishes the benefits screen, and the very same splash instance is on top again,
        // not a new one.
        host.settle(1000);
        assertEquals(splash, host.top());
        host.press("Not Now");
        // Skip moves on; since no vehicle is stored, the next screen is AddVehicleActivity.
        host.press("Skip"); // result 8: the next screen; no stored vehicle -> add one
        assertEquals(AddVehicleActivity.class, host.top().getClass());
    }

    @Test
    public void job6_registerOpensTheRegistrationForm() throws Exception {
        StubServer.start();
        toSignInForm();
        host.press("Register");
        Activity reg = host.top();
        assertEquals(UnifiedRegistrationActivity.class, reg.getClass());
        assertEquals("Register", ((TextView) reg.findViewById(R.id.webview_title)).getText().toString());
        // Robolectric's WebView shadow records the last URL requested without rendering it, so the
        // test checks what the screen asked to load.
        assertEquals("https://www.automaker.example/universal/registration.html",
                shadowOf((WebView) reg.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void job7_forgotPasswordSendsTheRequestAndConfirms() throws Exception {
        StubServer.start();
        toSignInForm();
        host.press("Forgot Password?");
        Activity forgot = host.top();
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        View submit = forgot.findViewById(R.id.title_bar_right_text_button);
        EditText email = forgot.findViewById(R.id.emailBox);
        email.setText("john.doe@example");
        // The submit button follows the e-mail field's validity on each change, so an address with
        // nothing after the domain's dot keeps it disabled.
        assertFalse("an invalid e-mail is refused", submit.isEnabled());
        email.setText("nobody@example.com"); // no such account: the error dialog, Cancel stays
        assertTrue(submit.isEnabled());
        // An unknown address gets the same dialog as a network failure, and Cancel leaves the
        // reset screen on top so the user can try again.
        submit.performClick();
        until(() -> AppHost.dialog() != null);
        assertEquals("We could not reach the server. Please try again.\nCancel\nTry Again", dialogText());
        host.press("Cancel");
        assertEquals(forgot, host.top());
        email.setText("john.doe@example.com");
        submit.performClick();
        until(() -> AppHost.dialog() != null);
        // A known address gets the confirmation, and its OK finishes the reset screen, leaving the
        // splash on top.
        assertTrue(dialogText(), dialogText().startsWith("Check Your Email"));
        host.press("OK");
        assertTrue(forgot.isFinishing());
        assertEquals(SplashAct.class, host.top().getClass());
    }

    @Test
    public void job8_privacyShowsThePolicyPage() throws Exception {
        StubServer.start();
        toSignInForm();
        host.press("Privacy");
        Activity privacy = host.top();
        assertEquals(PrivacyActivity.class, privacy.getClass());
        assertEquals("Privacy", ((TextView) privacy.findViewById(R.id.webview_title)).getText().toString());
        assertEquals("https://www.automaker.example/universal/privacy.html",
                shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void job9_theAccountAuthenticatorIsBoundAndRefusesToAddAccounts() throws Exception {
        // Needs no server: it only checks the service the manifest declares for the authenticator
        // action, and the binder that service returns.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, found.size());
        assertEquals(AuthenticationService.class.getName(), found.get(0).serviceInfo.name);

        // The authenticator's binder checks that the caller holds ACCOUNT_MANAGER, so the
        // permission is granted to the application first.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IBinder binder = Robolectric.buildService(AuthenticationService.class, intent).create().get().onBind(intent);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
        // Collects whatever the authenticator reports through the response: a result Bundle, or a
        // code-and-message string from onError.
        final List<Object> answers = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { answers.add(value); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { answers.add(code + " " + message); }
        };
        authenticator.addAccount(response, app.getPackageName(), null, null, new Bundle());
        // addAccount answers at once through onResult with an error bundle (code 0, message
        // "error") and no account name.
        assertEquals(1, answers.size());
        Bundle refused = (Bundle) answers.get(0);
        assertEquals(0, refused.getInt(AccountManager.KEY_ERROR_CODE, -1));
        assertEquals("error", refused.getString(AccountManager.KEY_ERROR_MESSAGE));
        assertFalse(refused.containsKey(AccountManager.KEY_ACCOUNT_NAME));
        // every other call answers nothing (null)
        authenticator.getAuthToken(response, new Account("john.doe@example.com", app.getPackageName()), "token", new Bundle());
        // The count staying at one is how the test sees that getAuthToken sent no callback.
        assertEquals(1, answers.size());
    }

    /** Taps the shown row with that text (the nearest view that takes clicks), as a finger would. */
    private Activity tap(String text) throws Exception {
        // Matches by shown text in the top window, then walks up the parents to the first view
        // with a click listener, since the text often sits in a TextView inside a clickable row;
        // if none has one, the root is clicked. It settles up to 5000 ms and returns the activity
        // then on top.
        View v = AppHost.find(host.top().getWindow().getDecorView(), text);
        assertNotNull("nothing shows \"" + text + "\"", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return host.settle(5000);
    }

    @Test
    public void job10_logOutAndLogInFromTheMenu() throws Exception {
        StubServer.start();
        // withVehicle opens MainAct with a vehicle already stored and no one signed in, so the
        // menu offers Log In.
        MainAct main = (MainAct) host.withVehicle("1500");
        main.titleBarMenuButton.performClick();
        host.settle(500);
        tap("Log In");
        Activity splash = host.top();
        assertEquals(SplashAct.class, splash.getClass());
        // The menu's Log In opens the splash with launch_to 6, and only the end-of-service notice
        // comes before the form.
        assertEquals(6, splash.getIntent().getIntExtra("launch_to", -1));
        host.press("Close"); // the end-of-service notice
        // The re-login form offers Cancel instead of Not Now, which is how it is told apart from a
        // first-start form.
        assertTrue("re-login form", onScreen("Cancel") && !onScreen("Not Now"));
        enter(splash, "john.doe@example.com", "Drive2016!");
        host.press("Log In");
        until(() -> host.top() instanceof FoundVehiclesActivity);
        host.press("Cancel"); // result 8: the next screen
        // After the found-vehicles screen's Cancel, MainAct is back on top and the splash that
        // started the sign-in has been destroyed.
        assertTrue("the splash that asked opened it and went", splash.isDestroyed());
        main = (MainAct) host.top();
        main.titleBarMenuButton.performClick();
        host.settle(500);
        // While someone is signed in, the menu has no Log In entry; after logging out Log In
        // returns and Log Out goes.
        assertFalse(onScreen("Log In"));
        tap("Log Out");
        // Log Out asks first; AppHost.texts marks this dialog's buttons with a "[button]" prefix.
        assertEquals("Are you sure you want to log out?\n[button] Cancel\n[button] OK", dialogText());
        host.press("OK");
        MoparApp app = MoparApp.getInstance();
        // OK drops the in-memory session and the stored logged-in flag.
        assertFalse(app.isLoggedIn());
        assertNull(app.getLoginSession());
        assertFalse(prefs().getBoolean("user_logged_in", true));
        main.titleBarMenuButton.performClick();
        host.settle(500);
        assertFalse(onScreen("Log Out"));
        // Log In again: the sign-in form with the remembered account filled in
        tap("Log In");
        splash = host.top();
        assertEquals(SplashAct.class, splash.getClass());
        assertEquals(6, splash.getIntent().getIntExtra("launch_to", -1));
        // Remember me from the earlier sign-in fills both fields of the next form, the password
        // decrypted back to its typed value.
        assertEquals("john.doe@example.com", ((EditText) splash.findViewById(R.id.login_email_entry)).getText().toString());
        assertEquals("Drive2016!", ((EditText) splash.findViewById(R.id.login_password_entry)).getText().toString());
    }

    // ---- the rules and error paths the jobs rest on ----

    @Test
    public void aFailedCatalogLoadShowsTheRetryDialogAndTryAgainLoadsIt() throws Exception {
        StubServer.start();
        // Starting and then stopping leaves nothing answering, so the catalog request fails.
        StubServer.stop(); // the servers can't be reached
        host.launch();
        host.passStartup(); // the failure's dialog may come before, among or after the start's own
        until(() -> retryDialog() != null);
        assertEquals("We could not reach the server. Please try again.\nCancel\nTry Again",
                String.join("\n", AppHost.texts(retryDialog().getWindow().getDecorView())));
        // The catalog stays empty until a load succeeds.
        assertEquals(0, MoparApp.getInstance().vehicles.size());
        // Restarted before Try Again so the second load can reach it.
        StubServer.start();
        AppHost.find(retryDialog().getWindow().getDecorView(), "Try Again").performClick();
        until(() -> onScreen("Vehicle Reference")); // loaded: the walkthrough follows
        assertTrue(MoparApp.getInstance().vehicles.size() > 0);
    }

    @Test
    public void aSignedInUsersNextStartRestoresTheSessionAndSkipsTheForm() throws Exception {
        StubServer.start();
        Activity splash = toSignInForm();
        enter(splash, "john.doe@example.com", "Drive2016!");
        host.press("Log In");
        until(() -> host.top() instanceof FoundVehiclesActivity);
        // Kept to compare with the client that the next start rebuilds from preferences.
        String refreshToken = prefs().getString("oauth_session_refresh_token", null);
        // Every started activity is paused, stopped and destroyed so none lives on into the second
        // launch; the list is then emptied so top() sees only the new ones.
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : host.started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        host.started.clear();
        // the next start: a new process holds no session in memory
        MoparApp.serviceClient = null;
        // Statics outlive the first launch in the same JVM, so the service client and the private
        // static session fields are set to null, the fields through reflection; the next launch
        // then has to rebuild them from preferences.
        for (String name : new String[]{"loginSession", "loggedIn"}) {
            java.lang.reflect.Field f = MoparApp.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        host.launch();
        host.passStartup();
        // The restored session skips the form and, with no vehicle stored, leads straight to
        // AddVehicleActivity.
        until(() -> host.top() instanceof AddVehicleActivity); // no vehicle downloaded yet
        MoparApp app = MoparApp.getInstance();
        assertTrue(app.isLoggedIn());
        assertEquals("jdoe01", app.getLoginSession().uid);
        // The rebuilt session holds the decrypted password, the e-mail sign-in flag, and a client
        // with the same refresh token.
        assertEquals("Drive2016!", app.getLoginSession().password);
        assertTrue(app.getLoginSession().signedInWithEmail);
        assertNotNull(MoparApp.serviceClient);
        assertEquals(refreshToken, MoparApp.serviceClient.refreshToken);
    }

    @Test
    public void signInRefusesAnEmptyFieldShowsWrongCredentialsAndWithoutRememberMeKeepsNoAccount() throws Exception {
        StubServer.start();
        Activity splash = toSignInForm();
        View signIn = splash.findViewById(R.id.login_signin_button);
        enter(splash, "john.doe@example.com", "");
        host.press("Log In");
        // With the password empty nothing is sent: the button stays enabled, no service client is
        // created and no dialog shows.
        assertTrue("an empty field sends nothing", signIn.isEnabled());
        assertNull(MoparApp.serviceClient);
        assertNull(AppHost.dialog());

        enter(splash, "john.doe@example.com", "Wrong2016!");
        host.press("Log In");
        until(() -> AppHost.dialog() != null);
        assertTrue(dialogText(), dialogText().startsWith("Login Failed"));
        // A wrong password brings the Login Failed dialog, and the button stays disabled until
        // that dialog is dismissed.
        assertFalse(signIn.isEnabled());
        host.press("OK");
        assertTrue(signIn.isEnabled());
        assertFalse(MoparApp.getInstance().isLoggedIn());

        ((android.widget.CheckBox) splash.findViewById(R.id.login_remember_me)).setChecked(false);
        // With remember me unchecked and a sign-in by user id, nothing about the user is kept
        // afterwards: no last user, no account, an empty stored password, and a cleared password
        // field.
        enter(splash, "jdoe01", "Drive2016!"); // the user id signs in too
        host.press("Log In");
        until(() -> host.top() instanceof FoundVehiclesActivity);
        MoparApp app = MoparApp.getInstance();
        assertEquals("jdoe01", app.getLoginSession().uid);
        assertFalse(prefs().getBoolean("remember_me", true));
        assertNull(prefs().getString("last_user", null));
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getPackageName()).length);
        assertEquals("", ((EditText) splash.findViewById(R.id.login_password_entry)).getText().toString());
        assertEquals("", prefs().getString("user_session_password", null));
    }
}
