/*
 * Exercises the dealer finder, brand forms, parking reminder and its alarms, social feeds, parts
 * links, heritage screens, coupons, connected services and infotainment through Robolectric, then
 * checks the rules behind them in smaller tests. Most tests call start, which runs StubServer and
 * opens MainAct with a vehicle stored, or signIn, which goes through the real sign-in and vehicle
 * download; each creates the AppHost held in host. The helpers find views by their shown text,
 * climb to the nearest clickable parent and settle the main looper. outside waits for an intent
 * with no component, which is how a hand-off to another app (maps, dialer, browser, store) is told
 * apart from one of the app's own screens.
 */
package com.obdaren.mopar.ownersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.data.FeedItem;
import com.obdaren.mopar.ownersapp.heritage.HeritageSlideshowActivity;
import com.obdaren.mopar.ownersapp.parkingreminder.FiveMinutesWarningReceiver;
import com.obdaren.mopar.ownersapp.parkingreminder.ParkingExpiredReceiver;
import com.obdaren.mopar.ownersapp.social.SocialFeedLoader;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.vehicleinfo.ram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Jobs 43-52: dealers, loyalty forms, parking reminder and alarms, social feeds, parts,
 * heritage, coupons, connected services and infotainment, each from the app's start against the
 * stand-in servers; then the rules those jobs rest on.
 */
@RunWith(AppRunner.class)
public class ToolsLifestyleJobsTest {

    /**
     * Null until start or signIn assigns a fresh host; the rule tests that call neither never use
     * it.
     */
    private AppHost host;

    // ---------------------------------------------------------------------------------------------
    // The jobs

    @Test
    public void job43FindDealerListsDealersNearTheLocationWithDetails() throws Exception {
        start();
        // The location is set before the finder opens, so the finder searches around that point.
        locationAt(42.66, -83.24);
        menu("Find a Dealer");
        // The list button switches the finder from its map to the list of dealers.
        host.top().findViewById(R.id.find_location_list_button).performClick();
        host.settle(1000);

        List<String> shown = AppHost.texts(content());
        // Dealers are listed nearest first, so the nearer name's index must come before the
        // farther one; the distance sits two texts after the name.
        int auburn = shown.indexOf("Auburn Hills Ram"), troy = shown.indexOf("Troy Chrysler Jeep");
        assertTrue(shown.toString(), auburn >= 0 && troy > auburn);
        assertEquals("1.9 miles", shown.get(auburn + 2));
        // twelve dealers lie within the 100-mile radius; the first ten are listed
        assertEquals(10, ((ListView) host.top().findViewById(R.id.find_location_list_view)).getAdapter().getCount());

        // a listed dealer's address: directions to that dealer
        click("1800 Maple Road\nTroy, MI 48084");
        // Tapping an address asks before leaving; OK hands a maps intent to another app, running
        // from the user's location to the dealer's coordinates.
        host.settle(300);
        click("OK");
        assertEquals("http://maps.google.com/maps?saddr=42.66,-83.24&daddr=42.5584,-83.1499", outside(1000).getDataString());

        // Tapping the name opens the dealer's details: a number per department, hours per weekday,
        // and the site.
        tap("Auburn Hills Ram");
        shown = AppHost.texts(content());
        assertTrue(shown.toString(), shown.containsAll(List.of("Sales", "248-555-0400", "Parts",
                "248-555-0401", "Service", "248-555-0402", "www.auburnhillsram.example")));
        assertEquals("08:00 AM - 06:00 PM", text(R.id.wednesday_hours));
        assertEquals("08:00 AM - 08:00 PM", text(R.id.thursday_hours));
        assertEquals("08:00 AM - 03:00 PM", text(R.id.saturday_hours));

        click("248-555-0401");
        // The number is dialled with its dashes stripped, through ACTION_DIAL, so the user still
        // places the call.
        Intent dial = outside(2000);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2485550401", dial.getDataString());

        ((MainAct) host.top()).titleBarRightButton.performClick();
        // The title bar's right button on the details saves the dealer, which then exists in
        // dealersProvider under its code.
        assertTrue(MoparApp.getInstance().dealersProvider.dealerExists("60001"));

        tap("www.auburnhillsram.example");
        assertEquals(WebViewActivity.class, host.top().getClass());
        // The site opens inside the app's WebViewActivity, with the scheme added in front of the
        // bare host name.
        assertEquals("http://www.auburnhillsram.example", loadedUrl());
    }

    @Test
    public void job44LoyaltyTileOpensTheBrandFormsInTheWebView() throws Exception {
        start();
        // Each loyalty tile opens a brand form in the in-app WebView; back returns to the
        // dashboard before the second tile is tapped.
        tap("Schedule a Test Drive");
        assertEquals(WebViewActivity.class, host.top().getClass());
        assertEquals("http://m.beta-motors.example/en/mobile/apps/satd-form.html", loadedUrl());
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).contains("Schedule a Test Drive"));
        host.top().onBackPressed();
        host.settle(1000);

        tap("Get a Quote");
        assertEquals("http://m.beta-motors.example/en/mobile/apps/gaq-form.html", loadedUrl());
    }

    @Test
    public void job45ParkHereKeepsThePlaceAndGivesWalkingDirections() throws Exception {
        start();
        locationAt(42.6501, -83.2351);
        menu("Parking Reminder");
        // This second location arrives after the screen has opened, and it becomes the position
        // the parking is stored at, as asserted below.
        fix(42.6502, -83.2352); // the next fix centres the map on the user
        host.settle(500);

        // Park Here Now stores the position along with an address for it, and switches the screen
        // to its parked state with a Reset button.
        tap("Park Here Now");
        assertTrue(AppHost.texts(content()).toString(),
                AppHost.texts(content()).containsAll(List.of("You are parked at", "1000 Chrysler Drive\nAuburn Hills, MI 48326", "Reset")));
        MoparApp app = MoparApp.getInstance();
        assertTrue(app.getBooleanPreference("is_parked", false));
        // Coordinates are kept as a double's raw bits in a long preference, so they are read back
        // with longBitsToDouble.
        assertEquals(42.6502, Double.longBitsToDouble(app.getLongPreference("parked_lat", 0)), 1e-9);
        assertEquals(-83.2352, Double.longBitsToDouble(app.getLongPreference("parked_lng", 0)), 1e-9);
        assertEquals("1000 Chrysler Drive", app.getStringPreference("parked_addr_line1", null));
        assertEquals("Auburn Hills, MI 48326", app.getStringPreference("parked_addr_line2", null));

        host.top().findViewById(R.id.parking_reminder_walk_to_vehicle_button).performClick();
        host.settle(300);
        click("OK");
        // Both ends of the walking directions are the same point here, because the current
        // location is the parked one; the intent adds a walking flag.
        assertEquals("http://maps.google.com/maps?saddr=42.6502,-83.2352&daddr=42.6502,-83.2352&dirflg=w", outside(2000).getDataString());

        // the dashboard's parking tile shows the static map of the place
        menu("Dashboard");
        // Once parked, the dashboard's parking tile is visible and holds an image.
        ImageView map = host.top().findViewById(R.id.parkingReminderMapView);
        assertTrue(map.isShown());
        assertNotNull(map.getDrawable());
        menu("Parking Reminder");
        tap("Reset");
        // Reset clears the flag and sets the stored latitude back to 0, and the screen offers Park
        // Here Now again.
        assertFalse(app.getBooleanPreference("is_parked", true));
        assertEquals(0L, app.getLongPreference("parked_lat", 1));
        assertTrue(AppHost.texts(content()).contains("Park Here Now"));
    }

    /**
     * The parking code reads the clock Robolectric moves (its package instrumented, the clock set to
     * today first), so the alarms and the times they compare come due together as on a device.
     */
    @Test
    @Config(instrumentedPackages = {"com.obdaren.mopar.ownersapp.parkingreminder"})
    public void job46TimerWarnsFiveMinutesAheadAndNotifiesOnExpiry() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Auto-scheduling fires each scheduled alarm when the looper's clock passes its time, so
        // idling the looper below triggers the alarms.
        ShadowAlarmManager.setAutoSchedule(true);
        start();
        locationAt(42.6501, -83.2351);
        menu("Parking Reminder");
        host.top().findViewById(R.id.parking_reminder_set_timer_button).performClick();
        host.settle(500);
        // Park Now starts the timer, and Yes accepts the offered five-minute warning.
        host.top().findViewById(R.id.parking_reminder_park_now_button).performClick();
        host.settle(500);
        tap("Yes"); // the five-minute warning

        MoparApp app = MoparApp.getInstance();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two alarms are pending (the warning and the expiry), and the parking service is running.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(app.getBooleanPreference("parking_alarm5min", false));
        assertTrue(host.services.containsKey("com.obdaren.mopar.ownersapp.parkingreminder.ParkingAlarmService"));
        long expiry = app.getLongPreference("parking_timestamp", 0);
        // The expiry is compared with SystemClock.uptimeMillis because that is the clock
        // Robolectric advances for the app.
        long left = (expiry - SystemClock.uptimeMillis()) / 1000; // by the clock the app reads
        assertTrue(String.valueOf(left), left > 14 * 60 && left < 15 * 60); // the 15 minutes set, less the seconds since

        // Ten minutes on, the warning falls due: a 500 ms vibration and the warning dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        host.settle(300);
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView()).contains("Your parking will expire in five minutes."));
        tap("OK");

        // Five more minutes reach the expiry: notification 333 is posted, and both the timestamp
        // and the warning flag are cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.settle(300);
        Notification expired = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(333);
        assertNotNull(expired);
        assertEquals("Your parking timer has expired.", expired.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0L, app.getLongPreference("parking_timestamp", 1));
        assertFalse(app.getBooleanPreference("parking_alarm5min", true));

        Intent[] opens = shadowOf(expired.contentIntent).getSavedIntents();
        // The last saved intent is the one the notification opens: SplashAct with launch_to 5.
        Intent open = opens[opens.length - 1];
        assertEquals(SplashAct.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("launch_to", -1));
        expired.contentIntent.send();
        host.settle(1000);
        // Either activity is accepted, because the splash may already have handed on to MainAct
        // when the settle ends.
        assertTrue(host.top() instanceof SplashAct || host.top() instanceof MainAct);
    }

    @Test
    public void job47SocialFeedsShowTheBrandsPostsAndOpenOne() throws Exception {
        start();
        MoparApp app = MoparApp.getInstance();
        int ram = MoparApp.getBrandId("ram");
        // The test reads list 2 as the brand's Facebook posts and list 1 as its Twitter posts; the
        // dashboard has already loaded three of each.
        assertEquals(3, app.socialFeedItemsProvider.getItemsByBrand(ram, 2).size());
        assertEquals(3, app.socialFeedItemsProvider.getItemsByBrand(ram, 1).size());

        menu("Ram Social");
        List<String> shown = AppHost.texts(content());
        assertEquals("Ram Social", ((MainAct) host.top()).titleBarTitle.getText().toString());
        String post = "The 2016 Ram 1500 is ready for winter. Book your service check www.carmaker.example/ram/service #RamLife";
        // The same post text appears twice, once in each network's card.
        assertEquals(shown.toString(), 2, shown.stream().filter(post::equals).count()); // a Facebook and a Twitter card
        assertTrue(shown.contains("Meet the ProMaster, built for the job. @RamTrucks #WorkHard"));

        tap(post);
        TextView text = (TextView) AppHost.find(content(), post);
        assertNotNull(AppHost.texts(content()).toString(), text);
        Spanned spanned = (Spanned) text.getText();
        // The opened post shows its text with exactly one clickable link, the address inside the
        // text; clicking it sends a browser intent with the scheme added.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        Intent browser = outside(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.carmaker.example/ram/service", browser.getDataString());
    }

    @Test
    public void job48PartsOpenTheResolvedLinkOrTellTheLinkFailed() throws Exception {
        start();
        // Without an activity that resolves http and https the app does not open links, so one is
        // registered first.
        installBrowser();
        menu("Parts, Accessories & Gear");
        assertTrue(AppHost.texts(content()).containsAll(List.of("Ram Gear", "1500 Accessories", "Acme Gear")));

        click("Ram Gear");
        // The intent carries the address that the entry's link redirects to; each click waits on a
        // server round trip, so the wait is longer.
        assertEquals("http://www.vehicle-services.example/ram/accessories", outside(5000).getDataString());
        click("1500 Accessories");
        assertEquals("http://www.vehicle-services.example/ram/1500/accessories", outside(5000).getDataString());

        click("Acme Gear"); // its link answers without a redirect
        // With no redirect, no intent is sent and the server error dialog shows instead.
        assertNull(outside(2000));
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView()).contains("We could not reach the server."));
    }

    @Test
    public void job49HeritageShowsTheStoryTheIntroOnceAndTheSlideshowInLandscape() throws Exception {
        start();
        // turned on the dashboard, before the heritage screen was ever opened: the brand's story
        turn("+land");
        // Landscape on the dashboard opens the slideshow, even before the heritage screen has ever
        // been visited.
        assertEquals(HeritageSlideshowActivity.class, host.top().getClass());
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).containsAll(List.of("Let's Take a Ride", "The Beginnings", "Today")));
        host.top().onBackPressed();
        // Back, then portrait again, restores the dashboard before the menu entry is used.
        turn("+port");

        menu("Ram Heritage");
        // The first visit shows an intro dialog; its OK stores visited_heritage, so the second
        // visit shows no dialog.
        assertNotNull(AppHost.dialog());
        tap("OK");
        assertTrue(MoparApp.getInstance().getBooleanPreference("visited_heritage", false));
        List<String> shown = AppHost.texts(content());
        assertTrue(shown.toString(), shown.containsAll(List.of("Let's Take a Ride", "The Beginnings", "Today",
                "The story of Ram in a few stops.", "Early years", "The first Ram trucks were built to work.")));

        menu("Ram Heritage");
        assertNull(AppHost.dialog());

        turn("+land");
        // Landscape on the heritage screen opens the same slideshow.
        assertEquals(HeritageSlideshowActivity.class, host.top().getClass());
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).containsAll(List.of("Let's Take a Ride", "The Beginnings", "Today")));
    }

    @Test
    public void job50CouponsOpenTheConfiguredPage() throws Exception {
        start();
        menu("Coupons");
        assertEquals(WebViewActivity.class, host.top().getClass());
        // the served config's page, not the app's fallback (http://coupons.example/coupons)
        assertEquals(com.parse.ParseConfig.getCurrentConfig().getString("couponURL"), loadedUrl());
        // Together with the line above, this shows the served config was read and carries the
        // expected page.
        assertEquals("http://coupons.example/offers", loadedUrl());
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).contains("Notifications"));
    }

    @Test
    public void job51ConnectedServicesOffersTheAppOrOpensIt() throws Exception {
        signIn("2016 Ram 1500"); // its radio (R1) equipment is not RA3/RA4: no Infotainment
        openMenu();
        // Only the menu container is searched, so texts elsewhere with the same title do not
        // count.
        assertNull(AppHost.find(host.top().findViewById(R.id.menu_items_container), "Infotainment"));
        clickMenuItem("Connected Services");
        host.settle(3000);
        // AppHost.texts prefixes button labels with "[button]".
        assertTrue(AppHost.texts(content()).containsAll(List.of("[button] Get the App", "[button] Learn More")));
        tap("Learn More");
        assertEquals("http://www.vehicle-services.example", loadedUrl());
        host.top().onBackPressed();
        host.settle(1000);
        click("Get the App");
        // Without the companion app installed, Get the App opens its store page.
        assertEquals("market://details?id=com.autonet.carkey", outside(1000).getDataString());

        // with the companion app installed the menu entry opens it
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.autonet.carkey";
        // Registers the companion package with a launcher activity, so the app's lookup finds it
        // installed.
        shadowOf(host.top().getPackageManager()).installPackage(companion);
        ComponentName launcher = new ComponentName("com.autonet.carkey", "com.autonet.carkey.Main");
        shadowOf(host.top().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.top().getPackageManager()).addIntentFilterForActivity(launcher, main);
        openMenu();
        clickMenuItem("Connected Services");
        // Once the companion is installed, the menu entry sends a link in the companion's own
        // scheme that names this app's package.
        assertEquals("com.autonet.carkey://?moparapp=com.obdaren.mopar.ownersapp", outside(1000).getDataString());
    }

    @Test
    public void job52InfotainmentLinksLeaveTheAppOnlyWhenConfirmed() throws Exception {
        signIn("2016 Ram ProMaster"); // its radio (R1) equipment is RA3: no Connected Services
        openMenu();
        // This vehicle offers Infotainment and no Connected Services, the reverse of job51.
        assertNull(AppHost.find(host.top().findViewById(R.id.menu_items_container), "Connected Services"));
        clickMenuItem("Infotainment");
        host.settle(3000);
        assertTrue(AppHost.texts(content()).containsAll(List.of("Learn More", "Download the App", "Disclosures")));

        tap("Learn More");
        // Learn More asks before leaving the app; after Cancel, half a second passes with no
        // intent sent.
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView()).contains("You are about to leave the app. Continue?"));
        click("Cancel");
        assertNull(outside(500));

        tap("Learn More");
        click("OK");
        // After OK the view intent goes out; the download link goes through the same confirmation.
        assertEquals("http://www.infotainment.example", outside(1000).getDataString());
        tap("Download the App");
        click("OK");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.infotainment", outside(1000).getDataString());
    }

    // ---------------------------------------------------------------------------------------------
    // The rules behind them

    @Test
    public void dealersByTypedAddressFavouritesFormsAndDirections() throws Exception {
        start();
        locationAt(42.66, -83.24);
        menu("Find a Dealer");

        // loyalty forms of the brand (Ram's site domain differs from its name)
        click("Schedule a Test Drive");
        host.settle(1000);
        assertEquals("http://m.beta-motors.example/en/mobile/apps/satd-form.html", loadedUrl());
        host.top().onBackPressed();
        host.settle(1000);

        // a typed address: suggestions, then the dealers near the chosen one
        ((EditText) host.top().findViewById(R.id.map_address_search_entry)).setText("Capitol");
        // Typing part of an address brings suggestions after a settle; choosing one moves the
        // search to that address.
        host.settle(1000);
        tap("300 Capitol Avenue, Lansing, MI 48933");
        host.top().findViewById(R.id.find_location_list_button).performClick();
        host.settle(500);
        List<String> shown = AppHost.texts(content());
        int lansing = shown.indexOf("Lansing Ram");
        assertTrue(shown.toString(), lansing > 0 && shown.indexOf("Auburn Hills Ram") < 0);
        // Around the chosen address a different dealer is nearest, ranked "1" in the text just
        // before its name, and the earlier nearest dealer is out of range.
        assertEquals("1", shown.get(lansing - 1));

        // a dealer with no phones, hours or site listed; saved as a favourite
        tapDealer("East Lansing Ram");
        shown = AppHost.texts(content());
        // A dealer with nothing listed shows placeholder texts for phones, hours and site; the
        // right button then saves it as a favourite before going back.
        assertTrue(shown.toString(), shown.containsAll(List.of("Phone number not listed", "Call for hours", "Website not listed")));
        ((MainAct) host.top()).titleBarRightButton.performClick();
        host.top().onBackPressed();
        host.settle(500);

        // favourites only
        ((MainAct) host.top()).titleBarRightButton.performClick();
        // On the list screen the right button opens the options, and the favourites-only filter
        // leaves just the saved dealer.
        host.settle(300);
        tap("Show My Dealers Only");
        ListView list = (ListView) host.top().findViewById(R.id.find_location_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppHost.texts(list).contains("East Lansing Ram"));

        // directions from the details: from the user's fix to the dealer
        tapDealer("East Lansing Ram");
        click("2800 Grand River Avenue\nEast Lansing, MI 48823");
        // Directions from the details still start at the user's location, not at the searched
        // address.
        assertEquals("http://maps.google.com/maps?saddr=42.66,-83.24&daddr=42.737,-84.4839", outside(1000).getDataString());
    }

    @Test
    public void parkingAlarmsActOnlyAtTheirTimeAndWhileTheAppIsUp() throws Exception {
        // Works on the application directly with no host: the receivers are driven by broadcasts,
        // and the looper is idled so they run.
        MoparApp app = MoparApp.getInstance();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the five-minute warning with no MainAct up: dropped, the flag kept
        app.setBooleanPreference("parking_alarm5min", true);
        app.setLongPreference("parking_timestamp", System.currentTimeMillis() + 300000);
        app.sendBroadcast(new Intent(app, FiveMinutesWarningReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppHost.dialog());
        assertTrue(app.getBooleanPreference("parking_alarm5min", false));

        // an expiry broadcast a minute early: nothing
        app.setLongPreference("parking_timestamp", System.currentTimeMillis() + 60000);
        app.sendBroadcast(new Intent(app, ParkingExpiredReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // A minute before the stored time, the receiver posts nothing.
        assertEquals(0, shadowOf(notifications).size());

        // on time: the notification, and the state cleared so a repeat does nothing
        app.setLongPreference("parking_timestamp", System.currentTimeMillis());
        app.sendBroadcast(new Intent(app, ParkingExpiredReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        // The receiver clears both the timestamp and the warning flag when it posts, so after
        // cancelAll the next broadcast finds the timestamp at 0 and posts nothing.
        assertEquals(0L, app.getLongPreference("parking_timestamp", 1));
        assertFalse(app.getBooleanPreference("parking_alarm5min", true));
        notifications.cancelAll();
        app.sendBroadcast(new Intent(app, ParkingExpiredReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // a broadcast that comes late still alerts
        app.setLongPreference("parking_timestamp", System.currentTimeMillis() - 5000);
        app.sendBroadcast(new Intent(app, ParkingExpiredReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Any stored time at or before now counts as due, so a broadcast five seconds late still
        // posts.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void socialLoaderStoresEachPostOnceWithItsTimeAndNothingOnFailure() throws Exception {
        StubServer.start();
        MoparApp app = MoparApp.getInstance();
        int jeep = MoparApp.getBrandId("jeep");

        // The loader is called directly and has stored its posts by the time it returns, so they
        // are read right after; the second Facebook fetch adds no duplicates.
        SocialFeedLoader.fetchFacebookPosts("jeep", jeep);
        SocialFeedLoader.fetchFacebookPosts("jeep", jeep);
        SocialFeedLoader.fetchTwitterPosts("jeep", jeep);
        ArrayList<FeedItem> facebook = app.socialFeedItemsProvider.getItemsByBrand(jeep, 2);
        ArrayList<FeedItem> twitter = app.socialFeedItemsProvider.getItemsByBrand(jeep, 1);
        assertEquals(2, facebook.size());
        assertEquals(2, twitter.size());
        long trailSeason = Instant.parse("2016-11-01T12:00:00Z").toEpochMilli();
        for (List<FeedItem> items : List.of(facebook, twitter)) {
            FeedItem first = items.stream().filter(i -> i.title.startsWith("Trail season")).findFirst().get();
            // Each post's time is parsed from the feed into epoch milliseconds, and each post
            // keeps an image.
            assertEquals(trailSeason, first.createdAt.longValue());
            assertNotNull(first.image);
        }
        assertEquals("https://twitter.com/jeep/status/2201",
                twitter.stream().filter(i -> i.title.startsWith("Trail season")).findFirst().get().link);

        int ram = MoparApp.getBrandId("ram");
        SocialFeedLoader.fetchFacebookPosts("no-such-page", ram);
        SocialFeedLoader.fetchTwitterPosts("no_such_user", ram);
        // Unknown pages or users store nothing for the brand, and the fetch throws nothing.
        assertEquals(0, app.socialFeedItemsProvider.getItemsByBrand(ram, 2).size());
        assertEquals(0, app.socialFeedItemsProvider.getItemsByBrand(ram, 1).size());
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** The app as after an earlier run with the Ram 1500 stored: MainAct with its dashboard. */
    private void start() throws Exception {
        // The server starts before the host, so the first requests are answered.
        StubServer.start();
        host = new AppHost();
        host.withVehicle("1500");
        assertTrue(host.top() instanceof MainAct);
    }

    /**
     * John from the app's start: signed in, his vehicles (with their VINs) downloaded from the
     * found-vehicles screen, and the one with that title picked.
     */
    private void signIn(String vehicle) throws Exception {
        StubServer.start();
        host = new AppHost();
        host.launch();
        host.passStartup();
        ((EditText) host.top().findViewById(R.id.login_email_entry)).setText("john.doe@example.com");
        ((EditText) host.top().findViewById(R.id.login_password_entry)).setText("Drive2016!");
        host.top().findViewById(R.id.login_signin_button).performClick();
        // Polls up to 50 settles of 300 ms for the splash to give way after sign-in.
        for (int i = 0; i < 50 && host.top() instanceof SplashAct; i++) host.settle(300);
        host.top().findViewById(R.id.found_vehicles_download).performClick();
        // Then waits, for up to 100 settles, until every vehicle's status is 3 or 6.
        for (int i = 0; i < 100 && MoparApp.getInstance().vehiclesProvider.getAllVehicles().stream()
                .anyMatch(v -> v.status != 3 && v.status != 6); i++) host.settle(300);
        host.settle(500); // the list takes the last status broadcast
        // The vehicle is picked by its title on the found-vehicles list, which opens MainAct.
        tap(vehicle);
        assertTrue(host.top() instanceof MainAct);
    }

    /** Location allowed, providers on and a fix at that point (the device's last known place). */
    private void locationAt(double lat, double lng) {
        // Both permissions and the enabled network provider are set before a location is handed
        // over.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix(lat, lng);
    }

    private void fix(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The time is set to now so the location reads as current.
        location.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow takes this as the network provider's new location.
        shadowOf(manager).simulateLocation(location);
    }

    /** A browser on the device, for the links the app checks can be opened before opening them. */
    private void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // ACTION_VIEW with the DEFAULT category and the http and https schemes is what an implicit
        // link intent needs in order to resolve to this activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Turns the device (qualifiers "+land" or "+port"): the top activity gets the new configuration. */
    private void turn(String orientation) throws Exception {
        Activity top = host.top();
        // Only the top activity's controller gets the new configuration; activities below it keep
        // the old one.
        RuntimeEnvironment.setQualifiers(orientation);
        for (ActivityController<? extends Activity> c : host.started) {
            if (c.get() == top) c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        }
        host.settle(1000);
    }

    private void openMenu() throws Exception {
        MainAct main = (MainAct) host.top();
        // The menu button toggles, so it is pressed only while the menu is closed.
        if (!main.isMenuOpen()) {
            main.findViewById(R.id.title_bar_menu_button).performClick();
            host.settle(1000);
        }
    }

    private void menu(String item) throws Exception {
        openMenu();
        clickMenuItem(item);
        // The longer settle lets screens that load from the server finish.
        host.settle(3000);
    }

    /** Scrolls the dealer list to the row of that dealer and taps it. */
    private void tapDealer(String name) throws Exception {
        ListView list = (ListView) host.top().findViewById(R.id.find_location_list_view);
        // Builds each row from the adapter rather than scrolling the list, and clicks the first
        // row whose texts contain the name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.texts(row).contains(name)) {
                row.performClick();
                host.settle(3000);
                return;
            }
        }
        throw new AssertionError("the list holds no \"" + name + "\"");
    }

    /** Clicks the menu row with that title. */
    private void clickMenuItem(String item) {
        // Searches only the menu container, so texts elsewhere with the same title do not match.
        View v = AppHost.find(host.top().findViewById(R.id.menu_items_container), item);
        if (v == null) throw new AssertionError("the menu shows no \"" + item + "\"");
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Clicks the view showing that text (the nearest one up that takes clicks) and settles. */
    private void tap(String text) throws Exception {
        click(text);
        host.settle(3000);
    }

    /** Clicks the view showing that text, in the dialog if one shows, without settling. */
    private void click(String text) {
        // The dialog is searched first, so its buttons (such as OK) win over same-named views
        // beneath it.
        View v = AppHost.dialog() != null ? AppHost.find(AppHost.dialog().getWindow().getDecorView(), text) : null;
        if (v == null) v = AppHost.find(host.top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Runs the main looper until the app hands an intent to another app (one without a component). */
    private static Intent outside(long millis) throws Exception {
        // Advances the looper 100 ms and sleeps 50 ms each round until the wall-clock deadline;
        // each started intent is taken off the queue, and those naming a component (the app's own
        // screens) are dropped.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) return next;
            Thread.sleep(50);
        }
        // Null when nothing left the app in time, which tests use to show that a cancelled link
        // sent nothing.
        return null;
    }

    private View content() {
        return host.top().findViewById(R.id.main_content_container);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private String loadedUrl() {
        return shadowOf((WebView) host.top().findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
