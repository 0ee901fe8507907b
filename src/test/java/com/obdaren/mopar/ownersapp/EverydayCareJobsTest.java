/*
 * Drives the app end to end under Robolectric through AppHost. Each test starts StubServer and
 * signs in through the real login and vehicle-download screens. It then walks menus, dialogs and
 * views by their shown text, and asserts both what the screens show and which request strings
 * StubServer recorded. Control passes through signIn, menu, tap and click, and every wait goes
 * through until, which keeps calling host.settle so background work and the main looper can
 * finish. StubServer.down is the shared switch that makes chosen hosts or paths fail, and tests
 * clear it before retrying.
 */
package com.obdaren.mopar.ownersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.data.ConProvMaintenance;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.everydaycare.JeepWaveWebViewActivity;
import com.obdaren.mopar.ownersapp.everydaycare.RecallCardView;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.vehicleinfo.ram.R;
import com.parse.ParseInstallation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.OtherServices;
import stubserver.StubServer;

/**
 * Jobs 31-37, everyday care: each from the app's start, signed in through the login screen as a
 * returning owner whose account vehicle was downloaded, against the stand-in servers.
 */
@RunWith(AppRunner.class)
public class EverydayCareJobsTest {

    /**
     * Accounts and VINs the tests sign in with and then look for, character for character, in
     * recorded requests and on screen; they must match what StubServer serves for these accounts.
     */
    static final String ANNA = "anna.smith@example.com", ANNA_PASSWORD = "Trail2016!", WRANGLER_VIN = "1C4UHGCJ8GK726350";
    static final String JOHN = "john.doe@example.com", JOHN_PASSWORD = "Drive2016!", RAM_VIN = "3C2AU1TE2WL446083";

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppHost and
     * its own list of started activity controllers.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs before every test, so each sign-in has servers answering from its first request.
     */
    @Before
    public void servers() throws Exception {
        StubServer.start();
    }

    // ---- job 31: Jeep Wave loyalty ----

    @Test
    public void jeepWaveEligibilityStoredAndPortalOpensFromTheMenuWithItsCookies() throws Exception {
        // The eligibility request must already be recorded right after sign-in, so the app asks
        // for it while the vehicle is set up, not when the menu item is opened.
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        assertTrue(received("GET brand.partsclub.example/api/v1/jeepWaveStatus?vinNumber=" + WRANGLER_VIN));
        assertTrue("flag stored", MoparApp.getInstance().vehiclesProvider.getSelectedVehicle().jeepWaveEligible);

        menu("Jeep Wave");
        // page() stays null until the web view has been given its HTML through
        // loadDataWithBaseURL, so this one wait covers both the activity starting and the page
        // being loaded.
        until(() -> host.top() instanceof JeepWaveWebViewActivity && page() != null, 8000);
        WebView web = host.top().findViewById(R.id.webview);
        String html = page();
        assertTrue(html, html.contains("Welcome, Anna") && html.contains(WRANGLER_VIN));
        // Cookies are read for the URL the app keeps in jeepUrl; all three cookie names must
        // appear in the one cookie string the manager returns.
        String cookies = CookieManager.getInstance().getCookie(MoparApp.jeepUrl);
        assertTrue(cookies, cookies.contains("ASP.NET_SessionId=") && cookies.contains("FedAuth=") && cookies.contains("FedAuth1="));

        // the page's links, as a tap hands them to the web view's client
        List<String> links = hrefs(html);
        // Hands the first href to the web view client as a tap would; a true result means the
        // client handled the URL itself, and here it starts a dial intent instead of loading the
        // page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(0)));
        Intent dial = shadowOf(host.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:18005550199", dial.getDataString());
        // The second href is expected to finish the portal activity, which leaves MainAct on top
        // once the looper has settled.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(1)));
        host.settle(500);
        assertTrue("decline closes the portal", host.top() instanceof MainAct);
    }

    // ---- job 32: recalls ----

    @Test
    public void recallsFromTheMenuShowOneCardPerOpenRecallOfTheOwnersVehicles() throws Exception {
        signIn(JOHN, JOHN_PASSWORD, "2016 Ram 1500");
        menu("Recalls");
        // Two cards are expected because this account's two vehicles each have one open recall in
        // StubServer's data.
        until(() -> cards().size() == 2, 5000);
        // the stand-in was asked for each VIN (last 8 characters)
        assertTrue(received("GET www.recall-service.example/vinrecall/VINRecallServlet?vin=GG100001&service=json"));
        assertTrue(received("GET www.recall-service.example/vinrecall/VINRecallServlet?vin=GE100002&service=json"));
        List<RecallCardView> cards = cards();
        assertEquals(2, cards.size());
        // AppHost.texts gives the texts shown inside one card; contains on the list checks each
        // string for equality, not as a substring.
        List<String> first = AppHost.texts(cards.get(0)), second = AppHost.texts(cards.get(1));
        assertTrue(first.toString(), first.contains("2016 Ram 1500") && first.contains(RAM_VIN) && first.contains("16V012000")
                && first.contains("The airbag inflator may rupture in a crash."));
        assertTrue(second.toString(), second.contains("16V027000") && second.contains("The tailgate latch may not hold in rough use."));
        // The title bar carries the number of recall cards in brackets, so two cards give a count
        // of 2.
        assertEquals("Recalls (2)", ((MainAct) host.top()).titleBarTitle.getText().toString());

        // learn more slides in its panel; look up other recalls opens the web page
        tap("Learn More");
        assertEquals("Learn More", ((MainAct) host.top()).titleBarTitle.getText().toString());
        tap("Look Up Another VIN");
        assertEquals(WebViewActivity.class, host.top().getClass());
        // The web activity gets its address through the url extra, which is compared here in full.
        assertEquals("http://recalls.example", host.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void recallsFromTheDashboardTileAndFromARecallPush() throws Exception {
        signIn(JOHN, JOHN_PASSWORD, "2016 Ram 1500");
        // until returns the probe's last value, so tile is the found view itself; if it never
        // appears, tile is null and the next line fails.
        TextView tile = until(() -> (TextView) content().findViewById(R.id.recalls_widget_row_title), 5000);
        assertEquals("2016 Ram 1500", tile.getText().toString().trim());
        // The counter on the tile holds the number of open recalls for that vehicle, matching the
        // two cards shown after the tap.
        assertEquals("2", ((TextView) content().findViewById(R.id.recalls_widget_row_counter)).getText().toString());
        click(tile);
        until(() -> cards().size() == 2, 5000);
        assertEquals(2, cards().size());

        // the owner leaves the app; a recall push's notification is opened
        showDashboardAgain();
        ActivityController<? extends Activity> main = controllerOf(host.top());
        // Pausing and stopping puts MainAct in the background while its controller stays in
        // host.started for the later newIntent.
        main.pause().stop();
        // The package restriction keeps the broadcast inside this app; the JSON in com.parse.Data
        // carries the action the app's push handling looks at.
        Intent push = new Intent("com.parse.push.intent.OPEN").setPackage(MoparApp.getInstance().getPackageName());
        push.putExtra("com.parse.Data", "{\"alert\":\"Recall\",\"action\":\"com.example.VIN_RECALL\"}");
        MoparApp.getInstance().sendBroadcast(push);
        // Idling the main looper runs the broadcast receiver before the started activities are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // MainAct is singleTop and on top of its task: the system hands it the intent
        Intent opened = shadowOf(MoparApp.getInstance()).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("recall_notification_launch", false));
        // Robolectric only records started activities and does not deliver them, so the test feeds
        // the intent to the running MainAct through newIntent and walks it back through restart,
        // start and resume.
        main.newIntent(opened).restart().start().resume();
        until(() -> cards().size() == 2, 8000);
        assertEquals(2, cards().size());

        // the app closed: the notification opens the app at the recalls
        for (ActivityController<? extends Activity> c : host.started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        MoparApp.getInstance().sendBroadcast(push);
        // The app's start path runs again, and passStartup gets past its screens before MainAct
        // shows the recalls.
        host.settle(1000);
        host.passStartup();
        until(() -> host.top() instanceof MainAct && cards().size() == 2, 8000);
        assertEquals(2, cards().size());
    }

    @Test
    public void recallsShowNoRecallsWhenNoneAreOpen() throws Exception {
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        menu("Recalls");
        // The empty state shows as text in the content, with no cards built.
        until(() -> AppHost.find(content(), "No open recalls found") != null, 5000);
        assertNotNull(AppHost.find(content(), "No open recalls found"));
        assertEquals(0, cards().size());
    }

    @Test
    public void recallServiceFailureShowsTheErrorAndRetryFetchesAgain() throws Exception {
        signIn(JOHN, JOHN_PASSWORD, "2016 Ram 1500");
        // Only the recall host fails, and it is added after sign-in so that the sign-in and
        // vehicle download themselves still succeed.
        StubServer.down.add("www.recall-service.example");
        menu("Recalls");
        until(() -> AppHost.dialog() != null, 5000);
        assertNotNull("error dialog", AppHost.dialog());
        assertEquals(0, cards().size());
        StubServer.down.clear();
        // Try Again in the error dialog must send the recall requests again; the host is up once
        // more, so both cards arrive.
        host.press("Try Again");
        until(() -> cards().size() == 2, 5000);
        assertEquals(2, cards().size());
    }

    // ---- job 33: recall trackers ----

    @Test
    public void recallTrackerCreatedWhenTheVehicleIsDownloadedAndRemovedWhenItIsDeleted() throws Exception {
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        // StubServer keys recall trackers by the Parse installation's objectId, so the same id is
        // used for the lookups below.
        String installation = ParseInstallation.getCurrentInstallation().getObjectId();
        assertTrue(OtherServices.recallTrackers.get(installation).contains(WRANGLER_VIN));

        deleteVehicle("2016 Jeep Wrangler");
        // Removal runs asynchronously after the delete confirmation, so the test waits for the
        // tracker to go.
        until(() -> !OtherServices.recallTrackers.get(installation).contains(WRANGLER_VIN), 5000);
        assertFalse(OtherServices.recallTrackers.get(installation).contains(WRANGLER_VIN));
        assertTrue(received("POST api.parse.com/1/functions/removeRecallTracker"));
    }

    @Test
    public void failedTrackerCallsAreQueuedAndSentWhenTheConnectionComesBackOrTheAppStarts() throws Exception {
        // Added before sign-in so that the create call made during the vehicle download fails and
        // the vehicle is queued in pendingRecallVehicles.
        StubServer.down.add("api.parse.com/1/functions/createRecallTracker");
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        MoparApp app = MoparApp.getInstance();
        String installation = ParseInstallation.getCurrentInstallation().getObjectId();
        // pendingRecallVehicles can still be null before anything is queued, hence the null check
        // inside the probe.
        until(() -> app.pendingRecallVehicles != null && app.pendingRecallVehicles.size() == 1, 5000);
        assertEquals(WRANGLER_VIN, app.pendingRecallVehicles.get(0).vin);
        // containsKey comes first because get on an installation with no trackers would return
        // null.
        assertFalse(OtherServices.recallTrackers.containsKey(installation) && OtherServices.recallTrackers.get(installation).contains(WRANGLER_VIN));

        // the service back, the connection comes back
        StubServer.down.clear();
        // The connectivity broadcast is what makes the app resend the queued create call.
        connectivityChanged();
        until(() -> app.pendingRecallVehicles.isEmpty(), 5000);
        assertTrue(OtherServices.recallTrackers.get(installation).contains(WRANGLER_VIN));

        // deleted while offline: queued for removal
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline, so the removal is queued in
        // vehiclesCopyB instead of being sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        deleteVehicle("2016 Jeep Wrangler");
        assertEquals(WRANGLER_VIN, app.vehiclesCopyB.get(0).vin);
        assertTrue(OtherServices.recallTrackers.get(installation).contains(WRANGLER_VIN));
        // back online, the app started again: the queue is sent
        shadowOf(cm).setActiveNetworkInfo(online);
        // The app is launched again while the queue still holds the vehicle; the start path sends
        // the queued removal, which empties vehiclesCopyB.
        host.launch();
        host.passStartup();
        until(() -> app.vehiclesCopyB.isEmpty(), 5000);
        assertFalse(OtherServices.recallTrackers.get(installation).contains(WRANGLER_VIN));
    }

    // ---- job 34: maintenance schedule and mileage ----

    @Test
    public void maintenanceShowsTheScheduleAndEditingTheMileageStoresItAndAsksTheScheduleAgain() throws Exception {
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        menu("Maintenance");
        // The wait ends on a schedule line, whose bullet is part of the shown text.
        until(() -> AppHost.find(content(), "• Rotate tires") != null, 5000);
        List<String> shown = AppHost.texts(content());
        // Mileages are shown with thousands separators, so the raw value 21000 appears as 21,000.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("21,000", "As of Sep 30, 2016", "24,000",
                "• Change engine oil and filter", "• Rotate tires")));

        tap("Edit");
        ((EditText) content().findViewById(R.id.mileageBox)).setText("25000");
        tap("Save");
        until(() -> AppHost.find(content(), "32,000") != null, 5000);
        // The prefix match ends at OAuth_token=, so whatever token follows it is not compared.
        assertTrue(received("GET www.b2csvcs.automaker.example/OAuthsvcmntws/OAuthSvcmntwsControllerServlet?action=StoreUEM&vin="
                + WRANGLER_VIN + "&uem=25000&userid=asmith02&responsemode=u&responsetype=json&OAuth_appid=secure&OAuth_token=", true));
        shown = AppHost.texts(content());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("25,000", "32,000", "• Change engine oil and filter",
                "• Rotate tires", "• Replace engine air filter", "• Replace brake fluid")));
        VehicleInfo stored = MoparApp.getInstance().vehiclesProvider.getSelectedVehicle();
        // The saved mileage is written onto the selected vehicle as well as sent to the server.
        assertEquals(25000, stored.currentMiles);

        // a mileage past what a whole number holds is not taken: the box stays open, nothing is sent
        tap("Edit");
        ((EditText) content().findViewById(R.id.mileageBox)).setText("99999999999");
        tap("Save");
        assertTrue(content().findViewById(R.id.mileageBox).isShown());
        // A contains match finds the value wherever it would sit in any recorded request.
        assertFalse(received("uem=99999999999", false));
        assertEquals(25000, MoparApp.getInstance().vehiclesProvider.getSelectedVehicle().currentMiles);
    }

    // ---- job 35: service history ----

    @Test
    public void serviceHistoryMergesDealerAndOwnerRecordsNewestFirstAndFilters() throws Exception {
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        menu("Maintenance");
        tap("History");
        // Three rows combine dealer and owner records for this vehicle.
        until(() -> historyRows().size() == 3, 5000);
        List<List<String>> rows = historyRows();
        assertEquals(3, rows.size());
        // Rows come newest date first, whatever their source, so an owner entry heads the list
        // ahead of a dealer record.
        assertTrue(rows.get(0).toString(), rows.get(0).containsAll(Arrays.asList("Sep 12, 2016", "My Entry", "20,400 miles", "Quick Lube")));
        assertTrue(rows.get(1).toString(), rows.get(1).containsAll(Arrays.asList("Jul 2, 2016", "Dealer", "16,300 miles", "Detroit Jeep")));
        assertTrue(rows.get(2).toString(), rows.get(2).containsAll(Arrays.asList("Mar 12, 2016", "My Entry", "4,100 miles", "Self")));

        // system Back on the filters: the list again
        click(content().findViewById(R.id.filtersButton));
        host.settle(1000);
        back();
        assertEquals(3, historyRows().size());

        // dealer records off: the owner's only
        click(content().findViewById(R.id.filtersButton));
        host.settle(1000);
        // Tapping the source's label switches dealer records off before Apply.
        tap("Dealer Maintenance");
        tap("Apply");
        until(() -> historyRows().size() == 2, 3000);
        assertEquals(2, historyRows().size());
        assertTrue(historyRows().get(1).contains("Mar 12, 2016"));

        // every source, category Tire Rotation only: the owner's record of that category
        click(content().findViewById(R.id.filtersButton));
        host.settle(1000);
        // Clear All resets the selection first, so only the taps that follow decide what Apply
        // filters on.
        tap("Clear All");
        tap("My Maintenance");
        tap("Tire Rotation");
        tap("Apply");
        until(() -> historyRows().size() == 1, 3000);
        assertEquals(1, historyRows().size());
        assertTrue(historyRows().get(0).contains("Mar 12, 2016"));
    }

    @Test
    public void serviceHistoryOfAVehicleWithoutDealerRecordsShowsItsEmptyState() throws Exception {
        signIn(JOHN, JOHN_PASSWORD, "2016 Ram ProMaster");
        menu("Maintenance");
        tap("History");
        // until returns the probe's last Boolean, so a timeout yields false and this assertion
        // fails.
        assertTrue(until(() -> {
            View none = content().findViewById(R.id.noRecordsTextView);
            return none != null && none.isShown();
        }, 5000));
        // A vehicle with no dealer records shows its empty state, not an error dialog.
        assertNull(AppHost.dialog());
        assertEquals(0, historyRows().size());
    }

    // ---- job 36: add, edit and delete a service record ----

    @Test
    public void serviceRecordIsAddedEditedAndDeletedOnTheServerFirst() throws Exception {
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        menu("Maintenance");
        tap("History");
        until(() -> historyRows().size() == 3, 5000);
        tap("Add");
        back(); // system Back on the add form: the list again
        assertEquals(3, historyRows().size());
        tap("Add");
        // a required field missing: Save refused
        ((EditText) content().findViewById(R.id.serviceProviderBox)).setText("Trail Garage");
        ((EditText) content().findViewById(R.id.locationBox)).setText("Moab, UT");
        ((EditText) content().findViewById(R.id.mileageBox)).setText("21500");
        // No category has been chosen yet, so Save must send nothing; the contains match rules out
        // any ModifyServiceHistory request.
        tap("Save");
        assertFalse(received("action=ModifyServiceHistory", false));
        // Choosing this category is what the request below carries as category=3.
        tap("Brakes");
        // a photo from the gallery
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", jpeg);
        android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/801");
        shadowOf(host.top().getContentResolver()).registerInputStreamSupplier(picture, () -> new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        click(content().findViewById(R.id.photoButton));
        // The photo button starts an activity for a result; receiveResult hands back the URI as if
        // the gallery had returned it.
        Intent pick = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
        shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        host.settle(1500);
        click(content().findViewById(R.id.dateBox));
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) AppHost.dialog();
        // DatePickerDialog months count from zero, so month 9 here appears as 10 in servicedate
        // and as Oct in the row.
        picker.updateDate(2016, 9, 20);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
        tap("Save");
        until(() -> historyRows().size() == 4, 5000);
        assertTrue(received("GET www.b2csvcs.automaker.example/OAuthNcvhstws/OAuthNcvhstwsControllerServlet?action=ModifyServiceHistory&vin="
                + WRANGLER_VIN + "&userid=asmith02&servicedate=10-20-2016&serviceprovider=Trail+Garage&location=Moab%2C+UT&category=3&odometer=21500&responsetype=json&responsemode=I", false));
        List<String> added = historyRows().get(0);
        assertTrue(added.toString(), added.containsAll(Arrays.asList("Oct 20, 2016", "My Entry", "21,500 miles", "Trail Garage")));

        // system Back on the record: the list again
        tap("Trail Garage");
        back();
        assertEquals(4, historyRows().size());
        // edit: open it, Edit, change the mileage, Save
        tap("Trail Garage");
        tap("Edit");
        EditText mileage = content().findViewById(R.id.mileageBox);
        mileage.setText("21600");
        tap("Save");
        until(() -> AppHost.find(content(), "21,600 miles") != null, 5000);
        assertTrue(received("&odometer=21600&responsetype=json&responsemode=U", false));
        // The local record whose title is 1000 (the same value as servicehistoryid in the delete
        // request below) must hold the edited mileage.
        assertEquals(21600, ConProvMaintenance.getInstance(host.top()).getRecordsByVin(WRANGLER_VIN).stream()
                .filter(r -> "1000".equals(r.title)).findFirst().get().mileage);
        // Edit, clear the photos, Cancel: the photo is back and shown
        tap("Edit");
        // Clearing the photos and then cancelling must discard the change, so the single photo
        // comes back and its wrapper shows again.
        click(content().findViewById(R.id.clearPhotosButton));
        tap("Cancel");
        ViewGroup photos = content().findViewById(R.id.photosLayout);
        assertTrue(content().findViewById(R.id.photosLayoutWrapper).isShown());
        assertEquals(1, photos.getChildCount());
        // delete: the server first, then the local row
        click(content().findViewById(R.id.deleteButton));
        host.settle(300);
        tap("Yes, delete");
        until(() -> historyRows().size() == 3, 5000);
        // The delete request names the record by the same id that the local row's title holds.
        assertTrue(received("action=DeleteServiceHistory&vin=" + WRANGLER_VIN + "&userid=asmith02&servicehistoryid=1000", false));
        assertEquals(3, historyRows().size());
    }

    // ---- job 37: service contract ----

    @Test
    public void serviceContractShowsStatusDealerDatesMileagesAndPlan() throws Exception {
        signIn(JOHN, JOHN_PASSWORD, "2016 Ram 1500");
        menu("Service Contract");
        until(() -> AppHost.find(content(), "Auburn Hills Ram") != null, 5000);
        // The request sends the VIN both as KEY and as VIN, along with the owner's last name; the
        // empty SCNO and ODOM parameters must appear too.
        assertTrue(received("GET www.chrysler.com/srvcont/CustomerController?KEY=" + RAM_VIN + "&VIN=" + RAM_VIN
                + "&LNAME=Doe&PGM=summary&module=MainInq&SCNO=&ODOM=&service=json"));
        // Dealer, dates, mileages and plan are each checked as exact shown strings.
        List<String> shown = AppHost.texts(content());
        // the plan ran out on 2023-03-15
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Your service contract is not current", "Auburn Hills Ram",
                "400 Dealer Road", "Auburn Hills, MI 48326", "Mar 15, 2016", "Mar 15, 2023", "12,500 miles", "100,000 miles",
                "Maximum Care 7 years / 100,000 miles")));
    }

    @Test
    public void serviceContractNotFoundForErrorCodeOne() throws Exception {
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        // the service failing: the error with Try Again
        StubServer.down.add("www.chrysler.com");
        menu("Service Contract");
        until(() -> AppHost.dialog() != null, 5000);
        assertNull(AppHost.find(content(), "No service contract was found for this vehicle."));
        StubServer.down.clear();
        // Once the host is up, Try Again fetches again, and this account's answer leads to the
        // not-found text with no dialog left.
        host.press("Try Again");
        until(() -> AppHost.find(content(), "No service contract was found for this vehicle.") != null, 5000);
        assertNotNull(AppHost.find(content(), "No service contract was found for this vehicle."));
        assertNull(AppHost.dialog());
    }

    // ---- rules and error paths these jobs rest on ----

    @Test
    public void jeepWaveNeedsTheEligibilityAnswer() throws Exception {
        // Only the eligibility path fails; the request is still recorded, but the flag stays
        // false.
        StubServer.down.add("brand.partsclub.example/api/v1/jeepWaveStatus");
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        assertTrue(received("GET brand.partsclub.example/api/v1/jeepWaveStatus?vinNumber=" + WRANGLER_VIN));
        assertFalse(MoparApp.getInstance().vehiclesProvider.getSelectedVehicle().jeepWaveEligible);
        openMenu();
        // Without a positive answer the menu has no portal item, while other items such as Recalls
        // are still listed.
        assertNull(AppHost.find(host.top().findViewById(R.id.main_menu_container), "Jeep Wave"));
        assertNotNull(AppHost.find(host.top().findViewById(R.id.main_menu_container), "Recalls"));
    }

    @Test
    public void maintenanceFailuresOfferRetryAndARecordIsStoredOnlyOnceTheServerHasIt() throws Exception {
        // The whole maintenance path prefix fails from sign-in on, so opening Maintenance first
        // shows the error dialog.
        StubServer.down.add("www.b2csvcs.automaker.example/OAuthsvcmntws");
        signIn(ANNA, ANNA_PASSWORD, "2016 Jeep Wrangler");
        menu("Maintenance");
        until(() -> AppHost.dialog() != null, 5000);
        StubServer.down.clear();
        host.press("Try Again");
        until(() -> AppHost.find(content(), "24,000") != null, 5000);
        assertNotNull(AppHost.find(content(), "24,000"));

        // a mileage below the one on record is saved only once confirmed
        tap("Edit");
        ((EditText) content().findViewById(R.id.mileageBox)).setText("20000");
        tap("Save");
        // A mileage below the one on record asks for confirmation first; Cancel leaves nothing
        // sent.
        assertNotNull(AppHost.find(AppHost.dialog().getWindow().getDecorView(), "The mileage you entered is lower than the mileage on record. Save it anyway?"));
        host.press("Cancel");
        assertFalse(received("action=StoreUEM", false));

        // a record the server refuses is not stored on the device; Try Again sends it once it is up
        tap("History");
        until(() -> historyRows().size() == 3, 5000);
        tap("Add");
        ((EditText) content().findViewById(R.id.mileageBox)).setText("21500");
        tap("Brakes");
        // Only the history service fails, and only after the list has loaded, so this save is the
        // only call that fails.
        StubServer.down.add("www.b2csvcs.automaker.example/OAuthNcvhstws");
        tap("Save");
        until(() -> AppHost.dialog() != null, 5000);
        // Three local records after the failed save show that the refused record was not written
        // on the device.
        assertEquals(3, ConProvMaintenance.getInstance(host.top()).getRecordsByVin(WRANGLER_VIN).size());
        StubServer.down.clear();
        host.press("Try Again");
        until(() -> historyRows().size() == 4, 5000);
        assertEquals(4, ConProvMaintenance.getInstance(host.top()).getRecordsByVin(WRANGLER_VIN).size());
    }

    // ---- fixture and helpers ----

    /**
     * A returning owner: the app's start, its dialogs, the login screen with the account's e-mail
     * and password, the account's vehicles downloaded from the found-vehicles screen, and the one
     * with the given title picked in the vehicles manager. Returns MainAct.
     */
    Activity signIn(String email, String password, String vehicle) throws Exception {
        // launch plus passStartup leaves the login screen on top.
        host.launch();
        host.passStartup();
        Activity login = host.top();
        ((EditText) login.findViewById(R.id.login_email_entry)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_entry)).setText(password);
        login.findViewById(R.id.login_signin_button).performClick();
        // Sign-in leaves SplashAct once the account has been checked; up to 15 s are allowed.
        until(() -> !(host.top() instanceof SplashAct), 15000);
        // The download button on the found-vehicles screen fetches the account's vehicles.
        host.top().findViewById(R.id.found_vehicles_download).performClick();
        until(() -> {
            // Waits until every vehicle's status is 3 or 6; an empty vehicle list passes at once.
            for (VehicleInfo v : MoparApp.getInstance().vehiclesProvider.getAllVehicles()) if (v.status != 3 && v.status != 6) return false;
            return true;
        }, 30000);
        host.settle(500);
        // The vehicle row is found by its title text anywhere in the window, then clicked through
        // its nearest clickable ancestor.
        View row = AppHost.find(host.top().getWindow().getDecorView(), vehicle);
        click(row);
        until(() -> host.top() instanceof MainAct, 10000);
        host.settle(1000);
        return host.top();
    }

    void back() throws Exception {
        // Calls onBackPressed directly, then settles long enough for fragment transitions to
        // finish.
        host.top().onBackPressed();
        host.settle(2000);
    }

    void showDashboardAgain() throws Exception {
        // Goes back to the dashboard through the menu and waits for the recall tile to be present.
        menu("Dashboard");
        until(() -> content().findViewById(R.id.recalls_widget_row_title) != null, 3000);
        assertEquals(0, cards().size());
    }

    ActivityController<? extends Activity> controllerOf(Activity a) {
        // Linear search over the controllers AppHost started; an activity not started through host
        // fails the test.
        for (ActivityController<? extends Activity> c : host.started) if (c.get() == a) return c;
        throw new AssertionError("not started: " + a);
    }

    void connectivityChanged() throws Exception {
        // The package restriction delivers the connectivity broadcast only to this app's
        // receivers.
        MoparApp.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(MoparApp.getInstance().getPackageName()));
        host.settle(500);
    }

    /** Deletes the vehicle in the vehicles manager (menu Edit Vehicles, Edit, delete, Yes). */
    void deleteVehicle(String title) throws Exception {
        menu("Edit Vehicles");
        // The vehicles manager has to be on top before its Edit button is pressed.
        until(() -> host.top() instanceof com.obdaren.mopar.ownersapp.myvehicles.VehiclesManagerActivity, 3000);
        host.press("Edit");
        View row = AppHost.find(host.top().getWindow().getDecorView(), title);
        while (row.findViewById(R.id.my_vehicles_delete_vehicle_button) == null) row = (View) row.getParent();
        row.findViewById(R.id.my_vehicles_delete_vehicle_button).performClick();
        host.settle(500);
        host.press("Yes, remove");
    }

    /**
     * Unlike Supplier, the probe may throw checked exceptions from view lookups.
     */
    interface Probe<T> { T get() throws Exception; }

    /** Settles until the probe gives true / a value, or the time is up; returns its last answer. */
    <T> T until(Probe<T> probe, long ms) throws Exception {
        // The probe runs at least once even when ms is 0; any non-null value other than
        // Boolean.FALSE ends the loop.
        long end = System.currentTimeMillis() + ms;
        T value = probe.get();
        while ((value == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
            // Each round settles 300 ms of app work before probing again, so a 5000 ms limit gives
            // roughly a dozen or more probes.
            host.settle(300);
            value = probe.get();
        }
        return value;
    }

    static boolean received(String request) {
        // Exact match through the collection's contains, with no prefix or substring test.
        return StubServer.requests.contains(request);
    }

    /** Whether the stand-in received a request that starts with (or, not whole, contains) the text. */
    static boolean received(String request, boolean prefix) {
        // Iterates while holding the requests list's monitor.
        synchronized (StubServer.requests) {
            for (String r : StubServer.requests) if (prefix ? r.startsWith(request) : r.contains(request)) return true;
        }
        return false;
    }

    /** The history list's rows as the user scrolls through them: the texts of each shown row. */
    List<List<String>> historyRows() {
        // An empty result stands both for a list that is missing or hidden and for one with no
        // rows.
        List<List<String>> rows = new ArrayList<>();
        android.widget.ListView list = content().findViewById(R.id.itemsList);
        if (list == null || list.getAdapter() == null || !list.isShown()) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no recycled view, so rows past
            // the screen are counted too; rows with no text are skipped.
            List<String> texts = AppHost.texts(list.getAdapter().getView(i, null, list));
            if (!texts.isEmpty()) rows.add(texts);
        }
        return rows;
    }

    View content() {
        // Every lookup in content() goes through the activity on top, which the callers expect to
        // be MainAct.
        return host.top().findViewById(R.id.main_content_container);
    }

    /** Opens the main menu if closed and taps the item with that text. */
    void menu(String item) throws Exception {
        openMenu();
        click(AppHost.find(host.top().findViewById(R.id.main_menu_container), item));
        host.settle(2000);
    }

    void openMenu() throws Exception {
        Activity main = host.top();
        // Clicks the menu button only when the menu container is hidden, so an open menu is not
        // pressed again.
        if (main.findViewById(R.id.main_menu_container).getVisibility() != View.VISIBLE) {
            main.findViewById(R.id.title_bar_menu_button).performClick();
            host.settle(1000);
        }
    }

    /** Taps the view with that text in the dialog showing, else in MainAct's content. */
    void tap(String text) throws Exception {
        Dialog d = AppHost.dialog();
        // A showing dialog is searched first, so its buttons take priority over the same text in
        // the activity behind it.
        View v = d != null ? AppHost.find(d.getWindow().getDecorView(), text) : null;
        // If the dialog has no such text, the activity's whole window is searched, not just the
        // content container.
        if (v == null) v = AppHost.find(host.top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        click(v);
        host.settle(2000);
    }

    /** Clicks the view or the nearest one around it that takes clicks, as a tap on it does. */
    static void click(View v) {
        View target = v;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
    }

    List<RecallCardView> cards() {
        List<RecallCardView> out = new ArrayList<>();
        // Cards are looked for only while MainAct is on top; any other activity gives an empty
        // list.
        if (host.top() instanceof MainAct) collect(content(), RecallCardView.class, out);
        return out;
    }

    static <T> void collect(View v, Class<T> type, List<T> out) {
        // Depth-first walk, so views are collected in layout order, parent before children.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The HTML the Jeep Wave portal's web view was given, or null. */
    String page() {
        WebView web = host.top().findViewById(R.id.webview);
        // Null until loadDataWithBaseURL has been called on the web view.
        if (web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null) return null;
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static List<String> hrefs(String html) {
        List<String> out = new ArrayList<>();
        // Captures only double-quoted href values, in the order they appear in the HTML.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) out.add(m.group(1));
        return out;
    }
}
