/*
 * Robolectric tests that use the accident assistant the way a user would: they click visible
 * texts, type into fields and answer gallery and permission requests. Each test then checks both
 * the screens and what the content providers stored, plus the intents the app started. start()
 * must be called first because it sets host and main, which every helper uses. click, press and
 * tap settle the host after each action. The clickNoSettle helpers do not, so an intent the click
 * started can be read straight away. A gallery pick is simulated by registering JPEG bytes under a
 * media-store URI and returning that URI as the activity result.
 */
package com.obdaren.mopar.ownersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.accidentassistant.AccidentData;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentPerson;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentVehicle;
import com.obdaren.mopar.ownersapp.accidentassistant.InsuranceRecord;
import com.obdaren.mopar.ownersapp.accidentassistant.PhotoStorage;
import com.obdaren.mopar.ownersapp.data.ConProvAccident;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentPeople;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentVehicles;
import com.obdaren.mopar.ownersapp.data.ConProvInsurance;
import com.obdaren.mopar.ownersapp.map.FindLocationFragment;
import com.obdaren.mopar.ownersapp.map.LocationModel;
import com.obdaren.mopar.ownersapp.parkingreminder.ParkingExpiredReceiver;
import com.obdaren.vehicleinfo.ram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Jobs 38-42, the accident assistant, run from the app's start (a stored Ram 1500, the menu's
 * Tools -> Accident Assistant or the dashboard tile) against the stand-in servers.
 */
@RunWith(AppRunner.class)
public class AccidentAssistantJobsTest {

    /**
     * Both fields are null until start() runs.
     */
    private AppHost host;
    private MainAct main;

    /** The app started with the Ram 1500 stored by an earlier run: its dashboard. */
    private void start() throws Exception {
        // The stub server is started before the host builds the app.
        StubServer.start();
        host = new AppHost();
        // withVehicle brings the app up with a stored vehicle and returns its activity. The cast
        // assumes that activity is MainAct.
        main = (MainAct) host.withVehicle("1500");
    }

    /** Menu -> Tools -> Accident Assistant; Continue on its alert. */
    private void openFromMenu() throws Exception {
        main.titleBarMenuButton.performClick();
        // The pause lets the menu open before its items are searched for.
        host.settle(500);
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menu_items_container);
        click(menu, "Tools");
        // "Accident Assistant" is clicked only after "Tools", because the second item is looked up
        // after the first click has settled.
        click(menu, "Accident Assistant");
        assertEquals("Accident Assistant", title());
        press("Continue");
    }

    /** The dashboard's accident assistant tile; Continue on the alert. */
    private void openFromTile() throws Exception {
        click(main.findViewById(R.id.main_content_container), "Help when you need it after an accident");
        assertEquals("Accident Assistant", title());
        press("Continue");
    }

    /** Clicks the nearest clickable view holding that text (a row, not only its label) and settles. */
    private void click(View root, String text) throws Exception {
        // When the text is missing, the assertion lists every text under root, so a failure shows
        // what the screen held instead.
        View v = AppHost.find(root, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\" in " + AppHost.texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        host.settle(1000);
    }

    /** Clicks that text in the dialog showing, else on the screen (title bar included). */
    private void press(String text) throws Exception {
        // A showing dialog takes priority, so a button text that also appears on the screen behind
        // it is matched inside the dialog.
        View root = AppHost.dialog() != null ? AppHost.dialog().getWindow().getDecorView() : main.getWindow().getDecorView();
        click(root, text);
    }

    /** Clicks the shown view with that id on the screen and settles. */
    private void tap(int id) throws Exception {
        View v = main.findViewById(id);
        // A view that is missing or hidden fails the test instead of receiving a click a user
        // could not make.
        assertTrue("view shown", v != null && v.isShown());
        v.performClick();
        host.settle(1000);
    }

    /**
     * setText runs the field's text watchers, which is how typing a name enables Save in the
     * insurance test.
     */
    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private String title() {
        return main.titleBarTitle.getText().toString();
    }

    private List<String> screen() {
        return AppHost.texts(main.findViewById(R.id.main_content_container));
    }

    /**
     * A picture in the gallery: a content URI of the media store, as the system's picker returns
     * it, readable through the content resolver.
     */
    private Uri galleryPicture(long id, java.awt.Color color) throws Exception {
        // Draws a 640x480 picture in one flat color and encodes it as JPEG, giving the app real
        // image bytes to decode.
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 640, 480);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        final byte[] jpeg = out.toByteArray();
        // The id makes each picture's URI distinct. An id never registered, such as 999, gives a
        // URI that cannot be read.
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        // The supplier returns a new stream on every call, so the app can open the same picture
        // more than once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        return uri;
    }

    /** Taps a photo button: the app asks the system for a gallery pick; the user picks the picture. */
    private void pickPhoto(int buttonId, Uri picture) throws Exception {
        main.findViewById(buttonId).performClick();
        // Checks that the button asked the system for an image pick before any result is fed back.
        ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
        assertNotNull("a gallery pick was asked for", asked);
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        host.settle(300);
        // Delivers RESULT_OK with the picture's URI, as the picker would, then waits long enough
        // for the app to copy and show it.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picture));
        host.settle(1500);
    }

    @Test
    public void job38_knowWhatToDo() throws Exception {
        start();
        openFromMenu();
        assertTrue(screen().toString(), screen().contains("Know What to Do"));
        press("Know What to Do");
        assertEquals("Know What to Do", title());
        // The first text on the guide page must be its opening instruction.
        assertTrue(screen().toString(), screen().get(0).startsWith("If anyone is hurt"));
        // The title bar's left button returns to the assistant's main screen.
        tap(R.id.title_bar_left_button);
        assertEquals("Accident Assistant", title());
        assertTrue(screen().contains("Document an Accident"));
    }

    @Test
    public void job39_insuranceCards() throws Exception {
        start();
        openFromMenu();
        press("Add Your Insurance Information");
        assertEquals("Add Insurance", title());
        // every field empty: Save is off, and a tap on it stores nothing
        assertFalse(main.titleBarRightTextButton.isEnabled());
        press("Save");
        assertEquals("Add Insurance", title());
        // With nothing typed, the insurance store must still be empty after the Save press.
        ConProvInsurance store = ConProvInsurance.getInstance(main);
        assertEquals(0, store.getAllInsurance().size());

        type(R.id.nameBox, "Great Lakes Mutual");
        // Typing the name alone is enough to enable Save.
        assertTrue(main.titleBarRightTextButton.isEnabled());
        type(R.id.addressBox, "200 Renaissance Center");
        type(R.id.address2Box, "Suite 4");
        type(R.id.cityBox, "Detroit");
        type(R.id.stateBox, "MI");
        type(R.id.zipBox, "48243");
        type(R.id.policyNumberBox, "GLM-778812");
        type(R.id.startDateBox, "01/01/2016");
        type(R.id.endDateBox, "12/31/2016");
        type(R.id.carInfoBox, "2016 Ram 1500");
        type(R.id.vinBox, "3C6RR7LT5GG100001");
        pickPhoto(R.id.photoButton, galleryPicture(501, java.awt.Color.BLUE));
        assertTrue("card photo shown", main.findViewById(R.id.cardLayout).isShown());
        press("Save");

        assertEquals("My Insurance Information", title());
        List<String> shown = screen();
        // City, state and ZIP are shown together on one line as "Detroit, MI 48243".
        assertTrue(shown.toString(), shown.contains("Great Lakes Mutual") && shown.contains("GLM-778812")
                && shown.contains("Detroit, MI 48243") && shown.contains("3C6RR7LT5GG100001"));
        List<InsuranceRecord> stored = store.getAllInsurance();
        assertEquals(1, stored.size());
        InsuranceRecord card = stored.get(0);
        assertEquals("12/31/2016", card.endDate);
        assertEquals("2016 Ram 1500", card.carInfo);
        // The stored URI points to a non-empty file, so the app kept its own copy of the pick
        // rather than the gallery URI 501.
        assertTrue("card photo kept as a file", new File(card.photoUri.getPath()).length() > 0);

        // edit: Edit, the row's pencil, change the policy number, Save
        press("Edit");
        tap(R.id.editButton);
        assertEquals("GLM-778812", ((EditText) main.findViewById(R.id.policyNumberBox)).getText().toString());
        type(R.id.policyNumberBox, "GLM-990001");
        press("Save");
        stored = store.getAllInsurance();
        assertEquals(1, stored.size());
        assertEquals("GLM-990001", stored.get(0).policyNumber);
        assertEquals("Great Lakes Mutual", stored.get(0).name);
        // Editing without picking a new photo keeps the same photo URI.
        assertEquals(card.photoUri, stored.get(0).photoUri);
        assertTrue(screen().toString(), screen().contains("GLM-990001"));

        // a picture that can't be read, picked while editing: refused, the card keeps its photo
        tap(R.id.editButton);
        // Picture 999 was never registered, so reading it fails.
        pickPhoto(R.id.photoButton, Uri.parse("content://media/external/images/media/999"));
        assertEquals("Unable to add photo", dialogTexts().get(0));
        press("OK");
        press("Save");
        // After the failed pick the card keeps its old URI, and that file still has content.
        assertEquals(card.photoUri, store.getAllInsurance().get(0).photoUri);
        assertTrue(new File(card.photoUri.getPath()).length() > 0);

        // back on the list, still editing: the row's remove button, then Done
        tap(R.id.removeButton);
        press("Done");
        assertEquals(0, store.getAllInsurance().size());
    }

    /** The device's location: GPS on, with a fix at that point. */
    private void deviceAt(double lat, double lng) {
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and the fix is simulated, so location requests the app makes receive this
        // point.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** A parking reminder's expiry alarm set earlier, as the parking timer sets it. */
    private PendingIntent runningParkingTimer() {
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Uses the same request code, receiver and flag as the parking timer, so an equal
        // PendingIntent built by the app would match or cancel this one.
        PendingIntent expiry = PendingIntent.getBroadcast(main.getApplication(), 334456,
                new Intent(main.getApplication(), ParkingExpiredReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        // The alarm is set to go off one hour (3,600,000 ms) ahead on the elapsed-realtime clock.
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3600000, expiry);
        return expiry;
    }

    private boolean isScheduled(PendingIntent operation) {
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Compares each scheduled alarm's operation with equals, so a cancelled timer no longer
        // appears in the list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (operation.equals(alarm.operation)) return true;
        }
        return false;
    }

    /** The system's permission prompt the app raised: the user allows. */
    private void allowPermissions() throws Exception {
        // Takes the app's last permission request, grants every permission it named, and then
        // calls the result callback by hand with that request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull("the app asked for permissions", asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        host.settle(2000);
    }

    @Test
    public void job40_documentAnAccident() throws Exception {
        start();
        openFromMenu();
        // The fix is set before the screen opens, so the map can start from it.
        deviceAt(42.6512, -83.2351);
        press("Document an Accident");
        assertEquals("Document an Accident", title());

        // location: the map opens on the device's fix, an address search moves it, Save keeps its centre
        tap(R.id.mapLocationButton);
        // The first map opening raises the permission prompt. The test then backs out and opens
        // the map again, when the fix is shown as the address text.
        allowPermissions();
        assertEquals("Accident Location", title());
        tap(R.id.title_bar_left_button);
        assertEquals("Document an Accident", title());
        tap(R.id.mapLocationButton);
        assertEquals("1000 Chrysler Drive\nAuburn Hills", text(R.id.addressTextView));
        // The parking alarm is set before the address search, so the test can show that searching
        // and saving a location leave it scheduled.
        PendingIntent parkingTimer = runningParkingTimer();
        type(R.id.map_address_search_entry, "500 Big");
        // The pause lets the search results list fill before a result is clicked.
        host.settle(1500);
        click(main.findViewById(R.id.map_search_results_list_view), "500 Big Beaver Road, Troy, MI 48084");
        assertEquals("500 Big Beaver Road\nTroy", text(R.id.addressTextView));
        assertTrue("a parking timer running from before stays set", isScheduled(parkingTimer));
        press("Save");
        assertEquals("Document an Accident", title());
        AccidentData accident = ConProvAccident.getInstance(main).getAccident();
        assertEquals("500 Big Beaver Road\nTroy", accident.description);
        // The saved coordinates are those of the chosen search result, not the device's fix at
        // 42.6512, -83.2351.
        assertEquals(42.562, accident.latitude, 1e-6);
        assertEquals(-83.144, accident.longitude, 1e-6);
        assertTrue("map snapshot kept", new File(accident.photoUri.getPath()).length() > 0);

        // a photo of the scene
        pickPhoto(R.id.takePhotosButton, galleryPicture(601, java.awt.Color.GRAY));

        // a vehicle involved, with its car, insurance card and plate photos
        tap(R.id.vehicles_involved_addButton);
        assertEquals("Vehicle", title());
        type(R.id.vehicleNicknameBox, "Blue sedan");
        type(R.id.yearMakeModelBox, "2014 Ford Focus");
        type(R.id.insuranceBox, "Lakeside Insurance 55-1200");
        type(R.id.licensePlateBox, "MI CBK 4471");
        pickPhoto(R.id.carPictureButton, galleryPicture(602, java.awt.Color.BLUE));
        pickPhoto(R.id.insurancePictureButton, galleryPicture(603, java.awt.Color.WHITE));
        pickPhoto(R.id.licensePlatePictureButton, galleryPicture(604, java.awt.Color.YELLOW));
        press("Save");

        // a person involved, with a licence photo
        tap(R.id.addButton);
        assertEquals("Person", title());
        type(R.id.fullNameBox, "Dana Reyes");
        type(R.id.roleInAccidentBox, "Other driver");
        type(R.id.driversLicenseBox, "R200-555-123-456");
        type(R.id.addressBox, "100 Main Street, Auburn Hills, MI 48326");
        type(R.id.phoneNumberBox, "2485550199");
        type(R.id.emailBox, "dana.reyes@example.com");
        pickPhoto(R.id.driversLicensePictureButton, galleryPicture(605, java.awt.Color.RED));
        press("Save");

        // notes
        press("What Happened");
        type(R.id.notesTextBox, "Rear-ended at the light on Big Beaver.");
        press("Save");

        // all kept in the providers ...
        List<AccidentVehicle> vehicles = ConProvAccidentVehicles.getInstance(main).listVehicles();
        assertEquals(1, vehicles.size());
        assertEquals("MI CBK 4471", vehicles.get(0).plate);
        assertNotNull(vehicles.get(0).photo1Uri);
        assertNotNull(vehicles.get(0).photo2Uri);
        assertNotNull(vehicles.get(0).photo3Uri);
        List<AccidentPerson> people = ConProvAccidentPeople.getInstance(main).listPeople();
        assertEquals(1, people.size());
        assertEquals("Other driver", people.get(0).role);
        assertNotNull(people.get(0).photoUri);
        accident = ConProvAccident.getInstance(main).getAccident();
        // One scene photo was picked, so exactly one path is stored.
        assertEquals(1, accident.photoPaths.size());
        assertEquals("Rear-ended at the light on Big Beaver.", accident.notes);

        // ... and shown again on return
        tap(R.id.title_bar_left_button);
        assertEquals("Accident Assistant", title());
        press("Document an Accident");
        List<String> shown = screen();
        assertTrue(shown.toString(), shown.contains("Blue sedan") && shown.contains("Dana Reyes")
                && shown.contains("500 Big Beaver Road\nTroy") && shown.contains("Rear-ended at the light on Big Beaver."));

        // the person's row: dial, e-mail, map
        click(main.findViewById(R.id.peopleList), "Dana Reyes");
        main.findViewById(R.id.phoneNumberButton).performClick();
        // getNextStartedActivity removes the intent from the queue, so each later read sees the
        // next one started.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2485550199", dial.getDataString());
        tap(R.id.emailButton);
        // OK is clicked without settling so the chooser it starts is the next intent read.
        clickNoSettle("OK");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("dana.reyes@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        host.settle(500);
        tap(R.id.addressButton);
        clickNoSettle("OK");
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address is passed as saddr exactly as typed, with its spaces and commas not encoded.
        assertEquals("http://maps.google.com/maps?saddr=100 Main Street, Auburn Hills, MI 48326", map.getDataString());
        host.settle(300);
    }

    /** An accident documented in an earlier run: a vehicle with a car photo, a person, a scene photo, location and notes. */
    private void storedAccident() {
        AccidentVehicle vehicle = new AccidentVehicle();
        vehicle.name = "Blue sedan";
        vehicle.yearMakeModel = "2014 Ford Focus";
        vehicle.plate = "MI CBK 4471";
        // createPhotoUri gives each photo a file URI named after the given file, which the
        // attachment checks later match by file-name ending.
        vehicle.photo1Uri = PhotoStorage.createPhotoUri(main, "car.jpg");
        ConProvAccidentVehicles.getInstance(main).insertVehicle(vehicle, false);
        AccidentPerson person = new AccidentPerson();
        person.name = "Dana Reyes";
        person.phone = "(248) 555-0199";
        person.email = "dana.reyes@example.com";
        person.photoUri = PhotoStorage.createPhotoUri(main, "licence.jpg");
        ConProvAccidentPeople.getInstance(main).insertPerson(person, false);
        AccidentData accident = new AccidentData();
        accident.description = "500 Big Beaver Road\nTroy";
        accident.latitude = 42.562;
        accident.longitude = -83.144;
        accident.notes = "Rear-ended at the light.";
        accident.photoPaths = java.util.Collections.singletonList(PhotoStorage.createPhotoUri(main, "scene.jpg").toString());
        ConProvAccident.getInstance(main).saveAccident(accident);
    }

    @Test
    public void job41_emailTheAccidentReport() throws Exception {
        start();
        storedAccident();
        openFromTile();
        press("Document an Accident");
        assertTrue(screen().toString(), screen().contains("Blue sedan"));
        press("Email Report");
        // Sending mail first warns that the user is leaving the app.
        assertEquals("You are about to leave the app. Continue?", dialogTexts().get(0));
        clickNoSettle("OK");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With photos present the mail is SEND_MULTIPLE in HTML.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals("Accident Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        for (String part : new String[]{"Vehicles Involved", "Blue sedan", "MI CBK 4471", "People Involved", "Dana Reyes",
                "(248) 555-0199", "Location", "500 Big Beaver Road", "What Happened", "Rear-ended at the light."}) {
            assertTrue(part + " in " + body, body.contains(part));
        }
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments come in section order: the vehicle's photo, then the person's, then the
        // scene photo.
        assertEquals(3, attached.size());
        assertTrue(attached.toString(), attached.get(0).getPath().endsWith("car.jpg")
                && attached.get(1).getPath().endsWith("licence.jpg") && attached.get(2).getPath().endsWith("scene.jpg"));
    }

    @Test
    public void job42_findARepairShop() throws Exception {
        start();
        openFromMenu();
        deviceAt(42.6512, -83.2351);
        // The link is clicked without settling, so its VIEW intent can be read immediately.
        clickNoSettleOnScreen("Learn more");
        assertEquals("https://www.repair-network.example/learn-more", shadowOf(main).getNextStartedActivity().getDataString());
        press("Find a Repair Shop");
        allowPermissions();
        assertEquals("Find a Repair Shop", title());
        // An information dialog about collision repair shops appears once the permission is
        // granted.
        assertEquals("Collision Repair Shops", dialogTexts().get(0));
        press("OK");

        // the device's fix -> reverse geocoded ZIP 48326 -> the shops near it, nearest first, on the map and in the list
        ListView list = (ListView) main.findViewById(R.id.find_location_list_view);
        // The shops must come back nearest first, and each must also be a map marker.
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"Hills Collision", "Troy Body Works", "Motor City Auto Body"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((LocationModel) list.getAdapter().getItem(i)).getLocation().name);
        }
        assertEquals(3, shopMap().dealerMarkers.size());
        // The list button switches to the list, where each row shows its distance, such as 1.6
        // miles.
        tap(R.id.find_location_list_button);
        assertTrue(screen().toString(), screen().contains("1.6 miles"));

        // details: hours, phone, appointment page, directions
        click(list, "Hills Collision");
        assertEquals("Shop Details", title());
        List<String> shown = screen();
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Hills Collision", "248-555-0777",
                "Monday", "8:00 AM - 6:00 PM", "Saturday", "9:00 AM - 1:00 PM", "Sunday", "Closed", "Welcome to Hills Collision.")));
        main.findViewById(R.id.location_phone_number).performClick();
        assertEquals("tel:2485550777", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.location_make_appt_button).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The appointment button opens the shop's booking page inside the app's own
        // WebViewActivity.
        assertEquals("https://www.repair-network.example/shops/S001/appointment", page.getStringExtra("url"));
        main.findViewById(R.id.location_address).performClick();
        Intent directions = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions run from the device's fix (saddr) to the shop's coordinates (daddr).
        assertEquals("http://maps.google.com/maps?saddr=42.6512,-83.2351&daddr=42.6712,-83.2201", directions.getDataString());
        tap(R.id.title_bar_left_button);
        assertEquals("Find a Repair Shop", title());
    }

    // ---- the rules, branches and error paths the jobs rest on ----

    /** The dialog's texts. */
    private static List<String> dialogTexts() {
        // Assumes a dialog is showing.
        return AppHost.texts(AppHost.dialog().getWindow().getDecorView());
    }

    @Test
    public void photoLimitsAnUnreadablePickAndNoShopsWithoutAnAddress() throws Exception {
        // Starts with 19 of the 20 allowed photos already stored: 10 scene photos plus 9 licence
        // photos.
        start();
        // stored from an earlier run: 10 scene photos and 9 people with a licence photo = 19 of 20
        AccidentData accident = new AccidentData();
        accident.photoPaths = new java.util.ArrayList<>();
        // Ten scene photos already reach the report's own limit of 10.
        for (int i = 0; i < 10; i++) accident.photoPaths.add(PhotoStorage.createPhotoUri(main, "scene" + i + ".jpg").toString());
        ConProvAccident.getInstance(main).saveAccident(accident);
        for (int i = 0; i < 9; i++) {
            AccidentPerson person = new AccidentPerson();
            person.name = "Witness " + i;
            person.photoUri = PhotoStorage.createPhotoUri(main, "licence" + i + ".jpg");
            ConProvAccidentPeople.getInstance(main).insertPerson(person, false);
        }
        openFromTile();
        press("Document an Accident");

        // 10 photos on the report: the report's own limit, no picker
        main.findViewById(R.id.takePhotosButton).performClick();
        // At the limit no picker is started, and an alert explains why.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        assertEquals("You can add up to 10 photos here.", dialogTexts().get(0));
        press("OK");

        // a vehicle: its first photo is the 20th, and counts before it is saved, so a second is refused
        tap(R.id.vehicles_involved_addButton);
        // The car photo is the 20th overall. It counts at once, before the vehicle is saved, so
        // the next pick would be the 21st.
        pickPhoto(R.id.carPictureButton, galleryPicture(701, java.awt.Color.BLUE));
        main.findViewById(R.id.insurancePictureButton).performClick();
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        assertEquals("You have reached the limit of 20 photos in total. Delete a photo to add another.", dialogTexts().get(0));
        press("OK");

        // replacing the car photo with a picture that can't be read: refused, the first one stays
        pickPhoto(R.id.carPictureButton, Uri.parse("content://media/external/images/media/999"));
        assertEquals("Unable to add photo", dialogTexts().get(0));
        press("OK");
        press("Save");
        List<AccidentVehicle> vehicles = ConProvAccidentVehicles.getInstance(main).listVehicles();
        assertEquals(1, vehicles.size());
        // No nickname was typed, so the vehicle is saved under the default name "Vehicle 1".
        assertEquals("Vehicle 1", vehicles.get(0).name);
        assertTrue(new File(vehicles.get(0).photo1Uri.getPath()).length() > 0);
        // The refused insurance photo leaves the second photo slot empty.
        assertNull(vehicles.get(0).photo2Uri);

        // a repair shop search where the fix has no address (no ZIP): no shops, the map stays usable
        tap(R.id.title_bar_left_button);
        // This point gives no address or ZIP, so the shop search has nothing to query.
        deviceAt(40.0, -100.0);
        press("Find a Repair Shop");
        allowPermissions();
        press("OK");
        assertEquals(0, shopMap().dealerMarkers.size());
        ListView list = (ListView) main.findViewById(R.id.find_location_list_view);
        // No adapter and an empty adapter are both accepted as "no shops".
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
        // The list button still works with no results and stays on the same screen.
        tap(R.id.find_location_list_button);
        assertEquals("Find a Repair Shop", title());
    }

    @Test
    public void clearAllAndTheInsuranceCardByMail() throws Exception {
        start();
        storedAccident();
        InsuranceRecord card = new InsuranceRecord();
        card.name = "Great Lakes Mutual";
        card.policyNumber = "GLM-778812";
        card.endDate = "12/31/2016";
        card.photoUri = PhotoStorage.createPhotoUri(main, "card.jpg");
        ConProvInsurance.getInstance(main).insertInsurance(card);
        openFromMenu();

        // the stored card, e-mailed from its row: its details and its photo
        assertTrue(screen().toString(), screen().contains("Great Lakes Mutual\nPolicy Number: GLM-778812\nExpiration Date: 12/31/2016"));
        press("My Insurance Information");
        // Clicking the card's row, then confirming OK, mails that card.
        click(main.findViewById(R.id.insuranceLayout), "Great Lakes Mutual");
        clickNoSettle("OK");
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Insurance Information") && body.contains("Policy Number: GLM-778812")
                && body.contains("Expiration Date: 12/31/2016"));
        // The only attachment is the card's own photo.
        assertEquals(java.util.Collections.singletonList(card.photoUri), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        host.settle(300);
        tap(R.id.title_bar_left_button);

        // Clear All (the screen's button, not the photo strip's) asks first: "No, keep it" keeps everything
        press("Document an Accident");
        press("Edit");
        tap(R.id.utilityButton);
        assertEquals("Delete all of the information you entered about this accident?", dialogTexts().get(0));
        press("No, keep it");
        press("Done");
        assertEquals(1, ConProvAccidentVehicles.getInstance(main).listVehicles().size());
        // "Yes, delete" removes the vehicles, people, location, photos (their files too) and notes
        File carPhoto = new File(ConProvAccidentVehicles.getInstance(main).listVehicles().get(0).photo1Uri.getPath());
        File scenePhoto = new File(Uri.parse(ConProvAccident.getInstance(main).getAccident().photoPaths.get(0)).getPath());
        press("Edit");
        tap(R.id.utilityButton);
        press("Yes, delete");
        assertEquals(0, ConProvAccidentVehicles.getInstance(main).listVehicles().size());
        assertEquals(0, ConProvAccidentPeople.getInstance(main).listPeople().size());
        AccidentData accident = ConProvAccident.getInstance(main).getAccident();
        assertNull(accident.description);
        assertNull(accident.notes);
        assertEquals(0, accident.photoPaths.size());
        assertFalse(carPhoto.exists() || scenePhoto.exists());
        // Deleting everything leaves edit mode, so the right button reads Edit again.
        assertEquals("Edit", main.titleBarRightTextButton.getText().toString());

        // an empty report still goes out, as a plain message without attachments
        press("Email Report");
        clickNoSettle("OK");
        mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no photos the mail is a plain SEND that carries no stream extra.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertNull(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Vehicles Involved"));
    }

    /** Clicks that text on the screen (its nearest clickable view) without settling. */
    private void clickNoSettleOnScreen(String text) {
        View v = AppHost.find(main.findViewById(R.id.main_content_container), text);
        // Fails with just the text if it is missing. Otherwise it uses the same walk up to a
        // clickable ancestor as click.
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** The repair shop screen's map (a FindLocationFragment inside it). */
    private FindLocationFragment shopMap() {
        // Follows the fragment nesting: the content container's fragment, its child tagged
        // "FindRepairShop", then that child's first fragment, which is assumed to be the map.
        return (FindLocationFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_container)
                .getChildFragmentManager().findFragmentByTag("FindRepairShop").getChildFragmentManager().getFragments().get(0);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Clicks that text in the dialog without settling, so that what the click started can be looked at. */
    private void clickNoSettle(String text) {
        // Unlike click, it does not walk up to a parent, so the matched view itself must handle
        // the click.
        View v = AppHost.find(AppHost.dialog().getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
    }
}
