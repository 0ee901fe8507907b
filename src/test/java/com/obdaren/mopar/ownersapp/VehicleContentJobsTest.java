/*
 * Drives the app end to end under Robolectric against a stub server, acting as a user would: a
 * fresh install is walked to the add-vehicle screen or signed in, then vehicles are added by VIN,
 * by barcode scan or by year and model, downloaded, synced, edited, switched and deleted. Every
 * test shares the AppHost `host`, which launches activities, presses visible text and settles the
 * loopers, and the application singleton `app`, whose providers the tests read to check what was
 * stored. Background work finishes out of step with the UI, so many helpers poll: they settle the
 * host in short steps until a stored vehicle reaches the awaited state, then return whatever they
 * last read. Each test begins in servers(), which starts the stub server before building the host.
 */
package com.obdaren.mopar.ownersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.menu.MenuItemView;
import com.obdaren.mopar.ownersapp.myvehicles.AddVehicleActivity;
import com.obdaren.mopar.ownersapp.myvehicles.BarcodeScannerActivity;
import com.obdaren.mopar.ownersapp.myvehicles.FoundVehiclesActivity;
import com.obdaren.mopar.ownersapp.myvehicles.VehiclesManagerActivity;
import com.obdaren.mopar.ownersapp.myvehicles.VinHelperActivity;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceManager;
import com.obdaren.vehicleinfo.ram.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import stubserver.OtherServices;
import stubserver.StubServer;

/** Jobs 11-19: adding vehicles, downloading their content, keeping the catalog and the vehicles. */
@RunWith(AppRunner.class)
public class VehicleContentJobsTest {

    /**
     * Both VINs are 17 characters long; the stub's resolveVIN answers them with the catalog models
     * "1500" and "ProMaster", which the tests then look up by model.
     */
    private static final String RAM_1500_VIN = "3C6RR7LT5GG100001";
    private static final String PROMASTER_VIN = "3C6TRVDG4GE100002";

    /**
     * host.started holds the controllers of launched activities in launch order, so started.get(0)
     * is the splash screen of the current launch.
     */
    private AppHost host;
    private MoparApp app;

    @Before
    public void servers() throws Exception {
        // Started before the host exists, so the server is already answering when the app makes
        // its first requests.
        StubServer.start();
        host = new AppHost();
        app = MoparApp.getInstance();
        // Glide 3.7 publishes its instance before it registers the app's GlideModule (ImageUrl loader);
        // the add-vehicle flow first uses Glide on ImageCacheTask's thread while the vehicles manager
        // loads ImageUrl heroes on the main thread, so the library is set up first, as a warm app has it
        Glide.get(app);
    }

    // ---- what a user does -------------------------------------------------------------------

    /** A fresh install up to the add-vehicle screen: start dialogs, sign-in "Not Now", benefits "Skip". */
    private Activity toAddVehicle() throws Exception {
        // A press returns the activity on top once the host has settled, which is why the last
        // press can be checked as the add-vehicle screen.
        host.launch();
        host.passStartup();
        host.press("Not Now");
        Activity add = host.press("Skip");
        assertEquals(AddVehicleActivity.class, add.getClass());
        return add;
    }

    /** Touches the shown text as a finger would: the touch goes to the view, or the row holding it. */
    private Activity tap(String text) throws Exception {
        // An open dialog covers the activity, so its views are searched first and the top
        // activity's window only when the dialog does not show the text.
        Dialog d = AppHost.dialog();
        View v = d != null ? AppHost.find(d.getWindow().getDecorView(), text) : null;
        if (v == null) v = AppHost.find(host.top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Lets up to 10000 ms of work run and hands back whichever activity is then on top.
        return host.settle(10000);
    }

    /** Picks an entry of a drop-down list: a touch opens it, a touch on the entry chooses it. */
    private void choose(String title, String entry) throws Exception {
        // The first tap opens the drop-down; its entries show in a dialog or popup, which the
        // second tap searches first.
        tap(title);
        tap(entry);
    }

    /**
     * setText fires the field's text watchers as typing does, so enable rules and number
     * formatting react to it.
     */
    private void type(int field, String text) {
        ((EditText) host.top().findViewById(field)).setText(text);
    }

    /**
     * Only the top activity's window is read; text inside an open dialog is read through
     * AppHost.dialog() instead.
     */
    private List<String> shown() {
        return AppHost.texts(host.top().getWindow().getDecorView());
    }

    /**
     * Returns the first stored vehicle whose model matches, or null when none does; two vehicles
     * of one model would always yield the first.
     */
    private VehicleInfo stored(String model) {
        for (VehicleInfo v : app.vehiclesProvider.getAllVehicles()) if (v.model.equals(model)) return v;
        return null;
    }

    /** Waits until the download service has taken the vehicle to a final state (3 or 4). */
    private VehicleInfo downloaded(String model) throws Exception {
        // At most 100 rounds of 200 ms, about 20 s of app time; when no final state is reached the
        // last read is returned, possibly null, so the caller's assertion shows the state it got
        // stuck in.
        for (int i = 0; i < 100; i++) {
            VehicleInfo v = stored(model);
            if (v != null && (v.status == 3 || v.status == 4)) return v;
            host.settle(200);
        }
        return stored(model);
    }

    private void openMenu(MainAct main) throws Exception {
        main.findViewById(R.id.title_bar_menu_button).performClick();
        host.settle(1000);
        // Fails right away if the menu button did not open the menu, rather than later inside
        // menuItem.
        assertTrue("menu open", main.isMenuOpen());
    }

    /** An entry of a menu section, as the open menu shows it. */
    private static MenuItemView menuItem(MainAct main, String section, String entry) {
        // Every child of the container is cast to MenuItemView; each top-level item is a section
        // and only its subItems are searched for the entry.
        ViewGroup items = main.findViewById(R.id.menu_items_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            MenuItemView item = (MenuItemView) items.getChildAt(i);
            if (!item.titleView.getText().toString().equals(section)) continue;
            for (MenuItemView sub : item.subItems) if (sub.titleView.getText().toString().equals(entry)) return sub;
        }
        throw new AssertionError("no menu entry " + section + " > " + entry);
    }

    // ---- job 11: add a vehicle by VIN ------------------------------------------------------

    @Test
    public void job11_addVehicleByVin_resolvesTheVinAndOpensTheVehiclesManager() throws Exception {
        toAddVehicle();
        type(R.id.my_vehicles_vin, RAM_1500_VIN);
        type(R.id.my_vehicles_nickname, "Big Red");
        // Owning is stored as ownStatus 2, while job 13's lease choice stores 1.
        choose("Which describes your vehicle?", "I own this vehicle");
        host.press("Add Vehicle");

        assertEquals(VehiclesManagerActivity.class, host.top().getClass());
        assertTrue(shown().contains("VIN:" + RAM_1500_VIN));
        // Parse's resolveVIN gave the catalog id of the 2016 Ram 1500; the vehicle is stored with what was entered
        assertTrue(StubServer.requests.contains("POST api.parse.com/1/functions/resolveVIN"));
        // Waiting for the download ensures the record holds the id, nickname and status written
        // after the lookup and the pack download.
        VehicleInfo v = downloaded("1500");
        assertEquals(101, v.id);
        assertEquals(RAM_1500_VIN, v.vin);
        assertEquals("Big Red", v.nickname);
        assertEquals(2, v.ownStatus);
        // Status 3 is the state a finished download leaves, as every download test checks.
        assertEquals(3, v.status);
    }

    @Test
    public void addByVin_shortVinRefused_unknownVinOverlay_lookupFailureOffersRetry() throws Exception {
        Activity add = toAddVehicle();
        View addButton = add.findViewById(R.id.my_vehicles_add_vehicle_by_vin);

        // Sixteen characters keep Add Vehicle disabled; the next value is 17 characters, with a
        // letter O among them, and enables it.
        type(R.id.my_vehicles_vin, "3C6RR7LT5GG10000");
        assertFalse("16 characters", addButton.isEnabled());
        type(R.id.my_vehicles_vin, "3C6RR7LT5GG1000O1");
        assertTrue(addButton.isEnabled());

        // well formed, but resolveVIN knows no vehicle for it
        type(R.id.my_vehicles_vin, "1FTFW1ET5DFC10312");
        host.press("Add Vehicle");
        assertEquals(View.VISIBLE, add.findViewById(R.id.vin_not_recognized_overlay).getVisibility());
        assertTrue(shown().toString(), shown().contains("VIN scanning is not available for:\n1FTFW1ET5DFC10312\n"
                + "You can still add this vehicle by choosing its year and model."));
        assertTrue(app.vehiclesProvider.getAllVehicles().isEmpty());

        // the overlay's button leads to the year and model entry
        add.findViewById(R.id.vin_not_recognized_text_edit_button).performClick();
        host.settle(2000);
        assertEquals(View.GONE, add.findViewById(R.id.vin_not_recognized_overlay).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.my_vehicles_manual_options).getVisibility());

        // back on the VIN tab, the lookup service fails: the user may try again
        tap("VIN");
        type(R.id.my_vehicles_vin, RAM_1500_VIN);
        // While the path is in StubServer.down the stub fails that request, so the lookup errors
        // and the retry dialog opens.
        StubServer.down.add("api.parse.com/1/functions/resolveVIN");
        host.press("Add Vehicle");
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView()).contains("Please try again."));
        assertTrue(app.vehiclesProvider.getAllVehicles().isEmpty());
        // Cleared before Try Again so the retried lookup succeeds and the vehicle is stored.
        StubServer.down.clear();
        host.press("Try Again");
        assertEquals(VehiclesManagerActivity.class, host.top().getClass());
        assertEquals(RAM_1500_VIN, stored("1500").vin);
    }

    // ---- job 12: scan the VIN barcode ------------------------------------------------------

    /** The device has a camera with a flash (as MoparApp reads at start) and the user allowed the camera. */
    private void deviceWithCamera() {
        // Both features are set on the shadow package manager so that the scanner's camera and
        // flash checks pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The static flag is assigned by hand because MoparApp already read the feature when it
        // started, before these features were set.
        MoparApp.hasCamera = app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // A granted runtime permission lets the scanner open without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // its speaker plays the scanner's beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    /** The drawable a button shows on top. */
    private static int icon(View button) {
        // Assumes the button is a ViewGroup whose second child is an ImageView;
        // getCreatedFromResId yields the drawable resource id it was loaded from, so it can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) ((ViewGroup) button).getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    /** What the scanner's decoder hands on when the camera has read a barcode. */
    private void cameraReads(BarcodeScannerActivity scanner, String text) throws Exception {
        CompoundBarcodeView view = scanner.findViewById(R.id.barcode_scanner_barcode_view);
        // The decoder's private callback field on the inner barcode view is read by reflection and
        // called directly, just as a decoded camera frame would call it.
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        // A CODE_39 result with no raw bytes, result points or source image: only the text matters
        // to the scanner.
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.CODE_39), null));
        // The scanner may close and return its result to the add-vehicle screen, so the host is
        // settled before checking the top activity.
        host.settle(5000);
    }

    @Test
    public void job12_scanVinBarcode_returnsTheLookedUpVehicleToAddVehicle() throws Exception {
        deviceWithCamera();
        Activity add = toAddVehicle();
        add.findViewById(R.id.my_vehicles_scan_vin_button).performClick();
        Activity scanner = host.settle(5000);
        assertEquals(BarcodeScannerActivity.class, scanner.getClass());

        // a 2-D code holds one character before the 17 of the VIN
        cameraReads((BarcodeScannerActivity) scanner, "I" + PROMASTER_VIN);

        assertEquals(AddVehicleActivity.class, host.top().getClass());
        // The scanner drops the leading character and fills the VIN field with the remaining 17.
        assertEquals(PROMASTER_VIN, ((EditText) add.findViewById(R.id.my_vehicles_vin)).getText().toString());
        AppHost.find(add.getWindow().getDecorView(), "Add Vehicle").performClick();
        // the looked-up vehicle is added without a second lookup and handed back to the splash
        // (result 8) after the screen's 1.25 s pause, its pack still downloading as over a phone's
        // network: the splash opens the manager
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        host.settle(5000);
        // The splash started first, so it is host.started.get(0); being destroyed shows it
        // received result 8 and finished.
        assertTrue("the splash took result 8 and went", host.started.get(0).get().isDestroyed());
        assertEquals(VehiclesManagerActivity.class, host.top().getClass());
        // The pack was still downloading when the manager opened, so the test waits for a final
        // state before reading the VIN.
        assertEquals(PROMASTER_VIN, downloaded("ProMaster").vin);
    }

    @Test
    public void scanner_torchToggles_helpOpensVinHelp_andAnUnreadableCodeOffersToEditIt() throws Exception {
        deviceWithCamera();
        Activity add = toAddVehicle();
        add.findViewById(R.id.my_vehicles_scan_vin_button).performClick();
        BarcodeScannerActivity scanner = (BarcodeScannerActivity) host.settle(5000);

        View flash = scanner.findViewById(R.id.vin_scanner_flash);
        flash.performClick();
        // With the torch on, the icon shows the off action, and a second click restores the plain
        // flash icon.
        assertEquals("torch on: the icon offers off", R.drawable.icon_flash_off, icon(flash));
        flash.performClick();
        assertEquals(R.drawable.icon_flash, icon(flash));

        scanner.findViewById(R.id.vin_scanner_need_help).performClick();
        // Back from the VIN help returns to the scanner, which must still be there to read a code
        // afterwards.
        assertEquals(VinHelperActivity.class, host.settle(3000).getClass());
        host.top().onBackPressed();
        assertEquals(BarcodeScannerActivity.class, host.settle(3000).getClass());

        // 16 characters read: not a VIN; Edit hands the text back for editing
        cameraReads(scanner, "3C6TRVDG4GE10000");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.vin_not_recognized_overlay).getVisibility());
        host.press("Edit VIN");
        assertEquals(AddVehicleActivity.class, host.top().getClass());
        // The 16 characters are handed back unchanged, and the Add Vehicle button stays disabled
        // for them.
        assertEquals("3C6TRVDG4GE10000", ((EditText) add.findViewById(R.id.my_vehicles_vin)).getText().toString());
        assertFalse(add.findViewById(R.id.my_vehicles_add_vehicle_by_vin).isEnabled());
    }

    // ---- job 13: add a vehicle by year and model --------------------------------------------

    @Test
    public void job13_addVehicleManually_fromTheCatalogsYearsAndModels() throws Exception {
        toAddVehicle();
        tap("Add by Year and Model");
        // The years and models come from the stub's catalog; choosing the year fills the model
        // drop-down.
        choose("Select Year", "2016");
        choose("Select Model", "ProMaster");
        choose("Which describes your vehicle?", "I lease this vehicle");
        type(R.id.my_vehicles_nickname, "Work Van");
        host.press("Add Vehicle");

        assertEquals(VehiclesManagerActivity.class, host.top().getClass());
        VehicleInfo v = downloaded("ProMaster");
        // The catalog id of the chosen model; a vehicle added by year and model is stored with no
        // VIN.
        assertEquals(102, v.id);
        assertEquals(1, v.ownStatus);
        assertEquals("Work Van", v.nickname);
        assertEquals(3, v.status);
        assertNull(v.vin);
    }

    // ---- job 14: pick the account's vehicles to download ------------------------------------

    /** Signs in on the start screen's form; the account's vehicles are looked up on the way. */
    private Activity signIn(String email, String password) throws Exception {
        // Signing in replaces toAddVehicle's "Not Now": the account's vehicles are looked up after
        // the login request.
        host.launch();
        host.passStartup();
        type(R.id.login_email_entry, email);
        type(R.id.login_password_entry, password);
        host.press("Log In");
        // Polls up to 50 rounds of 200 ms for the found-vehicles list, then returns whatever is on
        // top so the caller's assertion reports it.
        for (int i = 0; i < 50 && !(host.top() instanceof FoundVehiclesActivity); i++) host.settle(200);
        return host.top();
    }

    /** The row of the found-vehicles list that shows this title. */
    private View row(String title) {
        View v = AppHost.find(host.top().getWindow().getDecorView(), title);
        assertNotNull(title, v);
        while (v.findViewById(R.id.found_vehicle_choose) == null) v = (View) v.getParent();
        return v;
    }

    /** Scrolls the found-vehicles list down to its buttons and presses one. */
    private void pressBelowList(String button) throws Exception {
        ListView list = host.top().findViewById(R.id.found_vehicles_list);
        // A ListView only lays out the rows near its selection, so selecting the last entry brings
        // the buttons below the list into view before the press.
        list.setSelection(list.getCount() - 1);
        host.settle(500);
        host.press(button);
    }

    @Test
    public void job14_pickAccountVehicles_onlyTheCheckedOnesDownload_theRestLaterFromTheMenu() throws Exception {
        Activity found = signIn("john.doe@example.com", "Drive2016!");
        assertEquals(FoundVehiclesActivity.class, found.getClass());
        assertTrue(shown().contains("We found 2 vehicles in your account."));
        CheckBox promaster = row("2016 Ram ProMaster").findViewById(R.id.found_vehicle_choose);
        assertTrue("preselected", promaster.isChecked());
        // Unchecking the preselected row keeps that vehicle from downloading now.
        promaster.performClick();
        assertFalse(promaster.isChecked());
        // Held before the press because the splash finishes once it receives result 8.
        Activity splash = host.started.get(0).get();
        pressBelowList("Download Selected Vehicles");

        assertEquals(VehiclesManagerActivity.class, host.top().getClass());
        assertTrue("result 8: the splash opened the manager and went", splash.isDestroyed());
        assertEquals(3, downloaded("1500").status);
        // The unchecked vehicle is still stored, with status 8 rather than a download state, and
        // tied to the account's user id.
        assertEquals("found, not downloaded", 8, stored("ProMaster").status);
        assertEquals("jdoe01", stored("1500").userId);

        // later, menu "Add Vehicle": the account's vehicles not downloaded yet
        host.settle(500);
        tap("2016 Ram 1500");
        MainAct main = (MainAct) host.top();
        openMenu(main);
        menuItem(main, "My Vehicles", "Add Vehicle").performClick();
        host.settle(2000);
        assertEquals(FoundVehiclesActivity.class, host.top().getClass());
        assertTrue(shown().contains("We found 1 vehicle in your account."));
        // The list offered later holds only the account's vehicles not yet downloaded.
        assertNull(AppHost.find(host.top().getWindow().getDecorView(), "2016 Ram 1500"));
        pressBelowList("Download Selected Vehicles");
        assertEquals(VehiclesManagerActivity.class, host.top().getClass());
        assertEquals(3, downloaded("ProMaster").status);
    }

    @Test
    public void foundVehicles_anUnsupportedVehicleCannotBeChecked() throws Exception {
        signIn("maria.lopez@example.com", "Haul2016!");
        assertTrue(shown().contains("We found 2 vehicles in your account."));
        View dakota = row("VIN: 1D7RW3GK0BS100005");
        // An unsupported vehicle's row hides the checkbox and shows the not-supported label
        // instead.
        assertEquals(View.GONE, dakota.findViewById(R.id.found_vehicle_choose).getVisibility());
        assertEquals(View.VISIBLE, dakota.findViewById(R.id.found_vehicle_not_supported).getVisibility());
        // Tapping the row's container does not select it; after the download the vehicle is still
        // stored, with status 6.
        dakota.findViewById(R.id.found_vehicle_choose_container).performClick();
        pressBelowList("Download Selected Vehicles");

        assertEquals(3, downloaded("1500").status);
        VehicleInfo unsupported = null;
        for (VehicleInfo v : app.vehiclesProvider.getAllVehicles()) if ("1D7RW3GK0BS100005".equals(v.vin)) unsupported = v;
        assertEquals(6, unsupported.status);
    }

    // ---- job 15: download vehicle and brand content ----------------------------------------

    @Test
    public void job15_downloadService_fetchesUnzipsAndImportsTheVehicleAndBrandPacks() throws Exception {
        final List<Integer> statuses = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Zero marks a broadcast without the extra; a status equal to the last one
                // recorded is skipped, so broadcasts 1, 1, 2, 3, 3 are recorded as [1, 2, 3].
                int s = intent.getIntExtra("status_change", 0);
                if (s != 0 && (statuses.isEmpty() || statuses.get(statuses.size() - 1) != s)) statuses.add(s);
            }
        }, new IntentFilter("download_service_intent"));
        toAddVehicle();
        type(R.id.my_vehicles_vin, RAM_1500_VIN);
        host.press("Add Vehicle");
        VehicleInfo v = downloaded("1500");

        assertEquals(3, v.status);
        assertTrue(v.selected);
        assertEquals("[1, 2, 3]", statuses.toString());
        List<Article> articles = app.documentsProvider.findDocuments(2016, "Ram", "1500", "EN_US", "US");
        assertEquals(8, articles.size());
        assertFalse("brand articles", app.documentsProvider.findDocuments(0, "Ram", "BRAND", "EN_US", "US").isEmpty());
        // The pack unpacks into the directory with the trailing underscore; the name without it is
        // the downloaded zip, which the test expects removed.
        File content = new File(app.getDir("content", Context.MODE_PRIVATE), "Ram_2016_1500_");
        assertTrue(new File(content, "toc.json").exists());
        assertTrue("web assets", new File(content, "commonltr.css").exists());
        assertFalse("zip removed", new File(app.getDir("content", Context.MODE_PRIVATE), "Ram_2016_1500").exists());
        assertTrue("heritage cache", new File(app.getDir("brand", Context.MODE_PRIVATE), "ram_EN_US_US.her").exists());
        // The pack also brings bookmarks, stored under the vehicle's catalog id.
        assertEquals("screen_topic_phone_pairing_uconnect", app.bookmarkProvider.getBookmarks(101).get(0).title);
        assertEquals("DS6L98", v.persHeroShotFile);
        // Downloading registers the VIN with the stub's recall tracker service.
        assertTrue(OtherServices.recallTrackers.toString().contains(RAM_1500_VIN));
    }

    // ---- job 16: catalog sync and content updates ------------------------------------------

    /** The app started again later (as withVehicle does): start dialogs, then the first screen. */
    private Activity relaunch() throws Exception {
        // Every still-live activity of the earlier launch is paused, stopped and destroyed, and
        // the list is cleared, so the new launch's splash becomes started.get(0).
        for (ActivityController<? extends Activity> c : host.started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        host.started.clear();
        host.launch();
        return host.passStartup();
    }

    /**
     * The same polling as downloaded, with the awaited state given as a predicate: up to 100
     * rounds of 200 ms, then the last read, even if it fails the test.
     */
    private VehicleInfo awaitStored(String model, Predicate<VehicleInfo> state) throws Exception {
        for (int i = 0; i < 100; i++) {
            VehicleInfo v = stored(model);
            if (v != null && state.test(v)) return v;
            host.settle(200);
        }
        return stored(model);
    }

    @Test
    public void job16_catalogSync_redownloadsAPackWhoseCatalogVersionIsHigher() throws Exception {
        host.withVehicle("1500");
        assertEquals(3, stored("1500").version);
        // as stored when an earlier run downloaded version 2 of the pack, which lacked the first article's page
        app.vehiclesProvider.updateVehicleInt("Ram", "1500", 2016, "EN_US", "US", "version", 2);
        File content = new File(app.getDir("content", Context.MODE_PRIVATE), "Ram_2016_1500_");
        // Indexing [0] throws if no file matches; deleting the page shows later whether the delta
        // was unpacked over the existing content.
        File page = content.listFiles((dir, name) -> name.endsWith("000000000001.html"))[0];
        assertTrue(page.delete());

        relaunch();
        assertEquals(3, awaitStored("1500", v -> v.version == 3).version);
        // The retrieveItem request carries version=2, the stored version, so the server can answer
        // with only the changes since then.
        assertTrue("the delta from the stored version", StubServer.requests.toString()
                .contains("/bundle/retrieveItem?itemtype=UG&brand=Ram&model=1500&year=2016&version=2&language=EN_US&market=US"));
        // The page may be written after the version is updated, so it is polled for up to 20
        // rounds of 200 ms.
        for (int i = 0; i < 20 && !page.exists(); i++) host.settle(200);
        assertTrue("unpacked over the stored content", page.exists());
        assertEquals(8, app.documentsProvider.findDocuments(2016, "Ram", "1500", "EN_US", "US").size());
        // the vehicle's images are cached with the server's ETag; the Mopar brand pack is there
        assertNotNull(app.imagesProvider.getEtagByUrl("/images/ram_1500_hero.png"));
        assertTrue(app.hasBrandData("mopar"));
    }

    @Test
    public void catalogSync_resumesADownloadThatDidNotFinish() throws Exception {
        host.withVehicle("1500");
        // the earlier run stopped with the download failed and its files gone
        app.vehiclesProvider.updateVehicleInt("Ram", "1500", 2016, "EN_US", "US", "status", 4);
        CommonUtils.deleteRecursively(new File(app.getDir("content", Context.MODE_PRIVATE), "Ram_2016_1500_"));

        relaunch();
        assertEquals(3, awaitStored("1500", v -> v.status == 3).status);
        assertTrue(new File(app.getDir("content", Context.MODE_PRIVATE), "Ram_2016_1500_/toc.json").exists());
    }

    // ---- job 17: vehicles manager ----------------------------------------------------------

    /** Adds the 2016 Ram 1500 by its VIN, as an owner; the manager then asks for its details. */
    private Activity addOwned1500() throws Exception {
        toAddVehicle();
        type(R.id.my_vehicles_vin, RAM_1500_VIN);
        choose("Which describes your vehicle?", "I own this vehicle");
        // The press lands on the vehicles manager, which asks for the new vehicle's purchase
        // details.
        Activity manager = host.press("Add Vehicle");
        assertEquals(VehiclesManagerActivity.class, manager.getClass());
        return manager;
    }

    @Test
    public void job17_vehiclesManager_detailsThenSelectingTheVehicleOpensTheMainScreen() throws Exception {
        addOwned1500();
        assertTrue(shown().contains("Purchase Date"));
        host.top().findViewById(R.id.my_vehicles_row_extra_startdate).performClick();
        host.settle(500);
        ((DatePickerDialog) AppHost.dialog()).updateDate(2016, Calendar.MARCH, 15);
        host.press("OK");
        assertTrue(shown().contains("Mar 15, 2016"));
        type(R.id.my_vehicles_row_purchase_miles, "12");
        type(R.id.my_vehicles_row_extra_current_miles, "12500");
        // Done saves the details and returns the manager to its vehicle list.
        host.press("Done");
        assertTrue(shown().contains("My Vehicles"));
        assertEquals(3, downloaded("1500").status);
        host.settle(500);

        // Tapping the vehicle's row makes it the active vehicle and opens the main screen.
        tap("VIN:" + RAM_1500_VIN);
        assertEquals(MainAct.class, host.top().getClass());
        VehicleInfo active = app.getActiveVehicle();
        assertEquals(101, active.id);
        Calendar bought = Calendar.getInstance();
        // clear() zeroes every field, time of day included, so the expected value is midnight
        // local time on the chosen day, matching what the picker stored.
        bought.clear();
        bought.set(2016, Calendar.MARCH, 15);
        assertEquals(bought.getTimeInMillis(), active.startDate);
        assertEquals(12, active.purchaseMiles);
        assertEquals(12500, active.currentMiles);

        // a second vehicle of the same year: the form opened after adding it shows that one alone
        openMenu((MainAct) host.top());
        menuItem((MainAct) host.top(), "My Vehicles", "Add Vehicle").performClick();
        host.settle(2000);
        tap("Add by Year and Model");
        choose("Select Year", "2016");
        choose("Select Model", "ProMaster");
        host.press("Add Vehicle");
        assertEquals(VehiclesManagerActivity.class, host.top().getClass());
        // After the second add, the manager's form shows only the newly added vehicle and not the
        // first one's row.
        assertTrue(shown().contains("Tell us more about your 2016 Ram ProMaster"));
        assertFalse(shown().contains("VIN:" + RAM_1500_VIN));
    }

    @Test
    public void vehiclesManager_deletingTheLastVehicleRemovesItsDataAndLeadsToAddVehicle() throws Exception {
        addOwned1500();
        host.press("Done");
        assertEquals(3, downloaded("1500").status);
        assertTrue(OtherServices.recallTrackers.toString().contains(RAM_1500_VIN));
        host.settle(500);

        // The camera must exist and be permitted before "Take Photo" is pressed, or the editor
        // would not ask for it.
        deviceWithCamera(); // the manager's editor asks for the camera on "Take Photo"
        host.top().findViewById(R.id.my_vehicles_launch_editor_button).performClick();
        host.settle(1000);
        host.top().findViewById(R.id.change_hero_shot_button).performClick();
        host.settle(500);
        host.press("Take Photo");
        // The last runtime permission request the manager made must be the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
        host.top().onBackPressed();
        host.settle(1000);

        host.press("Edit");
        // Edit mode shows each row's delete button; the confirmation dialog opens before anything
        // is removed.
        host.top().findViewById(R.id.my_vehicles_delete_vehicle_button).performClick();
        host.settle(500);
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView()).contains("Are you sure you want to remove this vehicle?"));
        host.press("Yes, remove");

        assertEquals(AddVehicleActivity.class, host.top().getClass());
        assertTrue(app.vehiclesProvider.getAllVehicles().isEmpty());
        assertFalse(new File(app.getDir("content", Context.MODE_PRIVATE), "Ram_2016_1500_").exists());
        // Removing the brand's last vehicle also deletes the brand's cache file, its brand record
        // and its brand articles.
        assertFalse("last Ram: the brand goes too", new File(app.getDir("brand", Context.MODE_PRIVATE), "ram_").exists());
        assertNull(app.brandsProvider.getBrand("ram"));
        assertTrue(app.documentsProvider.findDocuments(2016, "Ram", "1500", "EN_US", "US").isEmpty());
        assertTrue(app.documentsProvider.findDocuments(0, "Ram", "BRAND", "EN_US", "US").isEmpty());
        // The tracker is removed by a later request, so the test polls up to 20 rounds of 200 ms
        // before asserting.
        for (int i = 0; i < 20 && OtherServices.recallTrackers.toString().contains(RAM_1500_VIN); i++) host.settle(200);
        assertFalse("recall tracker removed", OtherServices.recallTrackers.toString().contains(RAM_1500_VIN));
    }

    // ---- job 18: edit the active vehicle -----------------------------------------------------

    /** Signs in, downloads the account's vehicles (all, or the 1500 alone) and opens the 1500 on the main screen. */
    private MainAct signedInWith1500(boolean both) throws Exception {
        signIn("john.doe@example.com", "Drive2016!");
        // Unchecks the second vehicle so that only the first downloads; with both true both are
        // left checked.
        if (!both) ((CheckBox) row("2016 Ram ProMaster").findViewById(R.id.found_vehicle_choose)).performClick();
        pressBelowList("Download Selected Vehicles");
        assertEquals(3, downloaded("1500").status);
        if (both) assertEquals(3, downloaded("ProMaster").status);
        host.settle(500);
        // Tapping the downloaded vehicle's row in the manager opens the main screen with it
        // active.
        tap("2016 Ram 1500");
        assertEquals(MainAct.class, host.top().getClass());
        return (MainAct) host.top();
    }

    private void openEditor(MainAct main) throws Exception {
        main.findViewById(R.id.vehicle_widget_edit_button).performClick();
        host.settle(1000);
        // The editor is shown inside the main screen, so its mileage box exists only while
        // editing.
        assertNotNull(main.findViewById(R.id.edit_vehicle_miles_box));
    }

    /** The gallery app the user picks a picture in: it hands back the picture's Uri in the media store. */
    private void galleryPicks(MainAct main, String image) throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The picture is copied into public storage and registered with the media store to get a
        // content Uri, which is then delivered as the answer to the app's image pick request.
        pictures.mkdirs();
        File picture = new File(pictures, "IMG_0007.png");
        Files.copy(StubServer.DATA.resolve("images").resolve(image), picture.toPath());
        Uri picked = MediaStoreOnDevice.add(picture);
        shadowOf(main).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK, new Intent().setData(picked));
        host.settle(3000);
    }

    /**
     * A camera app on the device takes the picture the user asks for with "Take Photo": it writes
     * the image to the output Uri the app's intent gives, then answers OK with no data.
     */
    private void cameraTakes(MainAct main, String image) throws Exception {
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        // A capture activity with an IMAGE_CAPTURE filter in the DEFAULT category lets the app's
        // implicit intent resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage must be mounted and writable for the app to create the picture's output
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        AppHost.find(AppHost.dialog().getWindow().getDecorView(), "Take Photo").performClick();
        // The capture request is taken from the started-for-result queue, so it must be the next
        // activity the app started.
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The image is written where the app's EXTRA_OUTPUT Uri points, as a camera app does; the
        // result carries no data because the picture is already in the file.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Files.copy(StubServer.DATA.resolve("images").resolve(image), out);
        }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        host.settle(3000);
    }

    /** The last odometer reading the owners service answered with. */
    private static int odometerOnServer() {
        // -1 while nothing is cached yet, so the polls below keep waiting until the service
        // answers.
        return MaintenanceManager.cachedSchedule == null ? -1 : MaintenanceManager.cachedSchedule.odometer;
    }

    @Test
    public void job18_editActiveVehicle_nicknameMileagePhoto_aLowerMileageAsksFirst() throws Exception {
        MainAct main = signedInWith1500(false);
        openEditor(main);
        type(R.id.edit_vehicle_nickname, "Daily Driver");
        type(R.id.edit_vehicle_miles_box, "15000");
        // The field reformats the typed number with a grouping separator, so 15000 reads "15,000".
        assertEquals("15,000", ((EditText) main.findViewById(R.id.edit_vehicle_miles_box)).getText().toString());
        host.press("Save");

        VehicleInfo v = stored("1500");
        assertEquals("Daily Driver", v.nickname);
        assertEquals(15000, v.currentMiles);
        assertNull("editor closed", main.findViewById(R.id.edit_vehicle_miles_box));
        // The main screen's title combines the new nickname with year, make and model.
        assertNotNull(AppHost.find(main.getWindow().getDecorView(), "Daily Driver 2016 Ram 1500"));
        // the owners service stored the reading and answered with the schedule at it
        for (int i = 0; i < 20 && odometerOnServer() != 15000; i++) host.settle(200);
        assertEquals(15000, odometerOnServer());

        // a lower reading, and a photo from the gallery
        openEditor(main);
        type(R.id.edit_vehicle_miles_box, "14000");
        main.findViewById(R.id.change_hero_shot_button).performClick();
        host.settle(500);
        host.press("Choose from Photos");
        galleryPicks(main, "ram_1500_hero.png");
        host.press("Save");
        // A reading lower than the stored 15000 opens a confirmation first; Cancel keeps the
        // editor open and saves nothing.
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView())
                .contains("The mileage you entered is lower than the mileage on record. Save it anyway?"));
        host.press("Cancel");
        assertEquals("nothing saved yet", 15000, stored("1500").currentMiles);
        assertNotNull("still editing", main.findViewById(R.id.edit_vehicle_miles_box));
        host.press("Save");
        // Saving again and confirming with OK stores the lower reading and the picked photo.
        host.press("OK");

        v = stored("1500");
        assertEquals(14000, v.currentMiles);
        assertNotNull(v.userPhoto);
        // The photo is copied into the app's user_photos directory and stored by file name.
        assertTrue(new File(app.getDir("user_photos", Context.MODE_PRIVATE), v.userPhoto).length() > 0);
        for (int i = 0; i < 20 && odometerOnServer() != 14000; i++) host.settle(200);
        assertEquals("a lower reading is stored only by StoreUEM", 14000, odometerOnServer());

        // a photo from the camera app replaces the gallery's
        deviceWithCamera();
        openEditor(main);
        main.findViewById(R.id.change_hero_shot_button).performClick();
        host.settle(500);
        cameraTakes(main, "ram_promaster_hero.png");
        host.press("Save");
        // Read from the record fetched before this save, so it holds the gallery photo's name.
        String galleryPhoto = v.userPhoto;
        v = stored("1500");
        assertNotEquals(galleryPhoto, v.userPhoto);
        assertTrue(new File(app.getDir("user_photos", Context.MODE_PRIVATE), v.userPhoto).length() > 0);
    }

    // ---- job 19: switch the active vehicle ----------------------------------------------------

    @Test
    public void job19_switchActiveVehicleFromTheMenu() throws Exception {
        MainAct main = signedInWith1500(true);
        openMenu(main);
        // Kept so that, after switching, the first section can be checked to show the newly active
        // vehicle.
        ViewGroup items = main.findViewById(R.id.menu_items_container);
        MenuItemView promaster = menuItem(main, "My Vehicles", "2016 Ram ProMaster");
        promaster.performClick();
        host.settle(2000);

        assertEquals("ProMaster", app.getActiveVehicle().model);
        // Only one vehicle is marked selected at a time: switching clears the old one's flag.
        assertTrue(stored("ProMaster").selected);
        assertFalse(stored("1500").selected);
        assertEquals("2016 Ram ProMaster", ((TextView) main.findViewById(R.id.vehicle_widget_title)).getText().toString());
        assertEquals("2016 Ram ProMaster", ((MenuItemView) items.getChildAt(0)).titleView.getText().toString());

        // removing the other vehicle in the vehicles manager leaves the ProMaster the active one
        openMenu(main);
        menuItem(main, "My Vehicles", "Edit Vehicles").performClick();
        host.settle(2000);
        host.press("Edit");
        View row = AppHost.find(host.top().getWindow().getDecorView(), "VIN:" + RAM_1500_VIN);
        while (row.findViewById(R.id.my_vehicles_delete_vehicle_button) == null) row = (View) row.getParent();
        row.findViewById(R.id.my_vehicles_delete_vehicle_button).performClick();
        host.settle(500);
        host.press("Yes, remove");
        assertNull(stored("1500"));
        // Removing a vehicle that is not active leaves the selection unchanged.
        assertTrue(stored("ProMaster").selected);
    }
}
