/*
 * Drives MainAct end to end under AppRunner. Each test starts StubServer, gets MainAct from the
 * shared AppHost with a stored vehicle, and taps real views. It then waits with host.settle before
 * asserting on menu rows, dashboard tiles, the fragment in the main content container, started
 * intents, dialogs, and recorded requests or analytics events. The navigation helpers (openMenu,
 * tapMenu, openArticle, row, link) and the read helpers (titles, rowTitles, adapterTitles,
 * shownDocument, content) are shared by all tests. Some helpers reach private fields by
 * reflection, so renaming those fields breaks the tests. tapMenu only finds rows inside the menu
 * container, so most paths call openMenu first.
 */
package com.obdaren.mopar.ownersapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.accidentassistant.AccidentAssistantFragment2;
import com.obdaren.mopar.ownersapp.fragments.PartsFragment;
import com.obdaren.mopar.ownersapp.fragments.RoadsideFragment;
import com.obdaren.mopar.ownersapp.heritage.HeritageSlideshowActivity;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.menu.BookmarkList;
import com.obdaren.mopar.ownersapp.menu.MenuEntry;
import com.obdaren.mopar.ownersapp.menu.MenuItemView;
import com.obdaren.mopar.ownersapp.reference.FeedbackActivity;
import com.obdaren.mopar.ownersapp.reference.ReferenceDocumentFragment;
import com.obdaren.mopar.ownersapp.reference.ReferenceFragment;
import com.obdaren.mopar.ownersapp.reference.ReferenceFragment2;
import com.obdaren.mopar.ownersapp.reference.ReferenceRecommendedFragment;
import com.obdaren.mopar.ownersapp.social.SocialFragment;
import com.obdaren.mopar.ownersapp.widget.MediaPlayerActivity;
import com.obdaren.vehicleinfo.ram.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.OtherServices;
import stubserver.StubServer;

/**
 * Jobs 20-30: the main screen and its menu, the dashboard tiles and the owner's manual, driven
 * from MainAct with a Ram 1500 stored by an earlier run.
 */
@RunWith(AppRunner.class)
public class MainManualJobsTest {

    /**
     * JUnit 4 makes a new instance for every test method, so each test has its own host and its
     * own host.started list.
     */
    private final AppHost host = new AppHost();

    @Before
    public void servers() throws Exception {
        // This runs before each test body, so a test can still add to StubServer.down before its
        // first launch, as the streaming-video test does.
        StubServer.start();
    }

    // ---- job 20: main screen and menu

    @Test
    public void job20_mainScreenBuildsTheMenuInOrderWithItsConditionsAndTheHero() throws Exception {
        // The cast fails with ClassCastException if the stored vehicle did not lead to MainAct.
        MainAct main = (MainAct) host.withVehicle("1500");
        // the title bar is dark, so that the white menu button and title show on it
        assertEquals(main.getResources().getColor(R.color.p2_title_bar_background),
                ((ColorDrawable) main.titleBar.getBackground()).getColor());
        // openMenu asserts isMenuOpen, so a failure here means the menu button did not open the
        // menu.
        openMenu(main);

        ViewGroup items = main.findViewById(R.id.menu_items_container);
        // Top-level rows are read in container order. titles casts every child to MenuItemView, so
        // any other kind of child in the container fails the test.
        assertEquals(asList("2016 Ram 1500", "Tools", "Lifestyle", "Help & Settings", "My Vehicles", "Log In"), titles(items));
        MenuItemView vehicle = (MenuItemView) items.getChildAt(0);
        // The vehicle section's three subsections; the index of each is used below (1 for care, 2
        // for the reference rows).
        assertEquals(asList("Dashboard", "Everyday Care", "Reference"), titles(vehicle.subItems));
        // never signed in and no VIN: no maintenance, service contract or Jeep Wave
        assertEquals(asList("Recalls"), titles(vehicle.subItems.get(1).subItems));
        // The reference subsection. Its last row, My Bookmarks, is the BookmarkList that
        // bookmarkList finds by type.
        assertEquals(asList("Reference Essentials", "By Category", "A-Z Index", "Maintenance Videos", "My Bookmarks"),
                titles(vehicle.subItems.get(2).subItems));
        // no VIN: both connectivity entries
        assertEquals(asList("Accident Assistant", "Roadside Assistance", "Connected Services", "Infotainment", "Find a Dealer",
                "Parking Reminder"), titles(((MenuItemView) items.getChildAt(1)).subItems));
        // the brand pack's heritage cache and customer-care article are there
        assertEquals(asList("Ram Social", "Parts, Accessories & Gear", "Ram Heritage", "Coupons"),
                titles(((MenuItemView) items.getChildAt(2)).subItems));
        assertEquals(asList("My Profile", "Tutorial Settings", "About", "Legal", "Privacy", "Customer Care"),
                titles(((MenuItemView) items.getChildAt(3)).subItems));
        // With one stored vehicle, My Vehicles lists that vehicle first, then the add and edit
        // rows. Later tests tap its first subitem to reselect the vehicle.
        assertEquals(asList("2016 Ram 1500", "Add Vehicle", "Edit Vehicles"), titles(((MenuItemView) items.getChildAt(4)).subItems));

        // a section opens on a tap
        MenuItemView tools = (MenuItemView) items.getChildAt(1);
        // The click on the section row toggles it. The settle gives the expansion time to finish
        // before isExpanded is read.
        tools.performClick();
        host.settle(1000);
        assertTrue(tools.isExpanded());

        // the hero: the vehicle's image from the content server
        ImageView hero = main.findViewById(R.id.menu_hero_shot);
        assertEquals(View.VISIBLE, hero.getVisibility());
        assertNotNull(hero.getDrawable());
        // heroShotLoaded is static on MainAct, so it reflects class-wide state rather than this
        // instance alone.
        assertTrue(MainAct.heroShotLoaded);
        // Glide still holds the heroes' bitmaps (menu and dashboard): a canvas refuses a recycled one
        for (int id : new int[] {R.id.menu_hero_shot, R.id.heroShot}) {
            ImageView shown = main.findViewById(id);
            // The cast to BitmapDrawable means a drawable of another type in either hero also
            // fails the test.
            assertFalse(((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
        }
    }

    @Test
    public void job20_backAtTheRootAsksBeforeLeavingAndLandscapeOpensTheSlideshow() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        // At the root of the back stack, back asks a question instead of leaving.
        main.onBackPressed();
        host.settle(300);
        View question = AppHost.dialog().getWindow().getDecorView();
        assertTrue(AppHost.texts(question).contains("You are about to leave the app. Continue?"));
        // Cancel must dismiss the question and keep the activity running. dialog() is null
        // afterwards.
        host.press("Cancel");
        assertFalse(main.isFinishing());
        assertNull(AppHost.dialog());
        main.onBackPressed();
        // The second back shows the question again. OK is proved only by the analytics event,
        // which awaitEvent polls for up to 50 settles of 200 ms.
        host.press("OK");
        awaitEvent("User_Left_Application_Confirm");

        // "+land" adds the landscape qualifier to the current ones. The change is then delivered
        // through the controller that started this MainAct, which makes MainAct react to it.
        RuntimeEnvironment.setQualifiers("+land");
        controllerOf(main).configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // getNextStartedActivity removes the start it returns, so each recorded start can be read
        // only once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HeritageSlideshowActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void job20_21_aVinAndAnEarlierSignInBringTheirEntriesAndTilesAndAnExpiredSessionGoesToSignIn() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();
        // an owner who signed in on an earlier run (session since gone) and whose 1500 has its VIN
        app.setBooleanPreference("user_ever_logged_in", true);
        MoparApp.userEverLoggedIn = true;
        com.obdaren.mopar.ownersapp.data.VehicleInfo v = app.getActiveVehicle();
        // The VIN is written into the stored vehicle row identified by the active vehicle's brand,
        // model, year, language and market. The vehicle is reselected from My Vehicles below so
        // that the dashboard is rebuilt after this write.
        app.vehiclesProvider.updateVehicleString(v.brand, v.model, v.year, v.language, v.market, "vin", "3C6RR7LT5GG100001");

        openMenu(main);
        tapMenu(main, "My Vehicles");
        // Index 4 is My Vehicles, by the order the first test checks. Its first subitem is the
        // active vehicle.
        MenuItemView myVehicles = (MenuItemView) ((ViewGroup) main.findViewById(R.id.menu_items_container)).getChildAt(4);
        myVehicles.subItems.get(0).performClick();
        host.settle(1000);
        View dash = content(main).getView();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.widgetsLayoutRecalls).getVisibility());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.widgetsLayoutMaintenance).getVisibility());

        openMenu(main);
        ViewGroup items = main.findViewById(R.id.menu_items_container);
        MenuItemView vehicle = (MenuItemView) items.getChildAt(0);
        // With a VIN and an earlier sign-in, Maintenance and Service Contract now come before
        // Recalls.
        assertEquals(asList("Maintenance", "Service Contract", "Recalls"), titles(vehicle.subItems.get(1).subItems));
        // a VIN whose model code is not ra3/ra4: the connect entry only
        assertEquals(asList("Accident Assistant", "Roadside Assistance", "Connected Services", "Find a Dealer",
                "Parking Reminder"), titles(((MenuItemView) items.getChildAt(1)).subItems));

        // Without a live session, Maintenance makes MainAct finish and hand over to SplashAct.
        tapMenu(main, "Maintenance");
        assertTrue(main.isFinishing());
        Activity splash = host.top();
        assertEquals("SplashAct", splash.getClass().getSimpleName());
        // launch_to must be 6. The -1 is only the default for a missing extra, so -1 here means
        // SplashAct got no launch_to at all.
        assertEquals(6, splash.getIntent().getIntExtra("launch_to", -1));
    }

    // ---- job 21: dashboard

    @Test
    public void job21_dashboardTilesOpenTheirScreens() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        View dash = content(main).getView();
        // not parked, no VIN, never signed in: no parking, recalls or maintenance tile
        assertEquals(View.GONE, dash.findViewById(R.id.widgetsLayoutParking).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.widgetsLayoutRecalls).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.widgetsLayoutMaintenance).getVisibility());
        assertEquals("2016 Ram 1500", ((TextView) dash.findViewById(R.id.vehicle_widget_title)).getText().toString());

        // Each tapAndBack opens one tile's fragment, backs out, and checks that the dashboard
        // fragment is back. Every tile is therefore tried from the same dashboard.
        tapAndBack(main, R.id.accidentAssistantArticleLayout, AccidentAssistantFragment2.class);
        tapAndBack(main, R.id.roadAssistLayout, RoadsideFragment.class);
        tapAndBack(main, R.id.emergencyProcLayout, ReferenceFragment.class);
        tapAndBack(main, R.id.referenceEssentialsLayout, ReferenceRecommendedFragment.class);
        tapAndBack(main, R.id.referenceArticleLayout, ReferenceDocumentFragment.class);
        tapAndBack(main, R.id.partsTitleLayout, PartsFragment.class);
        tapAndBack(main, R.id.socialTitleLayout, SocialFragment.class);

        // The test-drive tile starts an activity rather than swapping a fragment, so the result is
        // read from the activity that settle returns.
        main.findViewById(R.id.testDriveLayout).performClick();
        Activity web = host.settle(1000);
        assertEquals(WebViewActivity.class, web.getClass());
        assertEquals("Schedule a Test Drive", web.getIntent().getStringExtra("title"));
    }

    // ---- job 22: dynamic promo tile

    @Test
    public void job22_promoTileShowsTheBrandsParseRowAndOpensItsUrl() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        View tile = content(main).getView().findViewById(R.id.widgetsDynamic);
        assertEquals(View.VISIBLE, tile.getVisibility());
        List<String> shown = AppHost.texts(tile);
        assertTrue(shown.toString(), shown.contains("Winter Service Special"));
        assertTrue(shown.toString(), shown.contains("Get your truck ready for winter."));

        main.findViewById(R.id.dashboard_widget_dynamic_content_container).performClick();
        Activity web = host.settle(1000);
        assertEquals(WebViewActivity.class, web.getClass());
        // The promo row's url and title are passed unchanged as extras to WebViewActivity.
        assertEquals("http://coupons.example/winter", web.getIntent().getStringExtra("url"));
        assertEquals("Winter Service Special", web.getIntent().getStringExtra("title"));

        // a Jeep asks for its own row, which is switched off: no promo on its dashboard
        int fetched = widgetQueries();
        // A second vehicle on the same host. It is then reselected from My Vehicles before its
        // dashboard is read.
        MainAct jeep = (MainAct) host.withVehicle("Wrangler");
        openMenu(jeep);
        tapMenu(jeep, "My Vehicles");
        tapMenu(jeep, "2016 Jeep Wrangler");
        View dash = content(jeep).getView();
        assertEquals("2016 Jeep Wrangler", ((TextView) dash.findViewById(R.id.vehicle_widget_title)).getText().toString());
        // One more query shows that the second vehicle asked for its own row instead of reusing
        // the first vehicle's kept row. GONE shows that a switched-off row hides the tile.
        assertEquals(fetched + 1, widgetQueries());
        assertEquals(View.GONE, dash.findViewById(R.id.widgetsDynamic).getVisibility());
    }

    @Test
    public void job22_promoRowIsKeptForADayThenFetchedAgainAndOfflineTheTileHides() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        int fetched = widgetQueries();
        // At least one query was made while the first dashboard was built.
        assertTrue(fetched > 0);

        showDashboardFromMenu(main);
        // Reshowing the dashboard within a day reuses the kept row, so the query count is
        // unchanged.
        assertEquals("within 24 h the kept row is shown", fetched, widgetQueries());
        assertEquals(View.VISIBLE, content(main).getView().findViewById(R.id.widgetsDynamic).getVisibility());

        // This subtracts 24 h plus one minute from every kept row's timestamp: 86,400,000 + 60,000
        // = 86,460,000 ms. That puts each row just past one day old.
        ageWidgetCache(24 * 60 * 60 * 1000L + 60000);
        showDashboardFromMenu(main);
        assertEquals("a day later it is fetched again", fetched + 1, widgetQueries());
        assertEquals(View.VISIBLE, content(main).getView().findViewById(R.id.widgetsDynamic).getVisibility());

        ageWidgetCache(24 * 60 * 60 * 1000L + 60000);
        // The row is stale again and the device is offline. No query is counted, and the tile
        // hides instead of showing the stale row.
        setOnline(false);
        showDashboardFromMenu(main);
        assertEquals(fetched + 1, widgetQueries());
        assertEquals(View.GONE, content(main).getView().findViewById(R.id.widgetsDynamic).getVisibility());
    }

    // ---- job 23: search the manual

    @Test
    public void job23_searchListsMatchingTitlesAndOpensOne() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        openMenu(main);
        EditText search = main.findViewById(R.id.manual_search_entry);
        // A touch before typing, as on a device. Results are read only after a settle.
        touch(search);
        host.settle(300);
        search.setText("tire");
        host.settle(300);
        ListView results = main.findViewById(R.id.manual_search_results);
        // Only one manual title contains "tire".
        assertEquals(asList("Changing a Flat Tire"), listTexts(results));

        row(results, "Changing a Flat Tire").performClick();
        host.settle(1000);
        assertEquals("Changing a Flat Tire", shownDocument(main));
        // Choosing a result opens the article and closes the menu.
        assertFalse(main.isMenuOpen());

        openMenu(main);
        touch(search);
        // With a query that matches nothing, the count is read from the adapter. listTexts would
        // populate child rows, and there are none.
        search.setText("zzz");
        host.settle(300);
        assertEquals(0, results.getAdapter().getCount());
    }

    // ---- job 24: browse the manual

    @Test
    public void job24_browseRecommendedCategoriesAndTheIndex() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        openMenu(main);
        tapMenu(main, "Reference Essentials");
        assertEquals(ReferenceRecommendedFragment.class, content(main).getClass());
        ListView recommended = content(main).getView().findViewById(R.id.reference_categories_list);
        // Recommended and category rows carry their title in reference_row_title; article rows use
        // omRowIndTitle, as below.
        assertEquals(asList("Getting Started", "Audio and Connectivity"), rowTitles(recommended, R.id.reference_row_title));

        row(recommended, "Getting Started").performClick();
        host.settle(500);
        assertEquals(ReferenceFragment.class, content(main).getClass());
        ListView articles = content(main).getView().findViewById(R.id.reference_categories_list);
        assertEquals(asList("Keys and Remote", "Adjusting the Seats"), rowTitles(articles, R.id.omRowIndTitle));

        openMenu(main);
        tapMenu(main, "By Category");
        ListView categories = content(main).getView().findViewById(R.id.reference_categories_list);
        assertEquals(asList("Getting Started", "Instrument Panel", "Emergency Procedures", "Audio and Connectivity",
                "Vehicle Maintenance", "Service Contracts"), rowTitles(categories, R.id.reference_row_title));
        // The document counts follow the category order: Getting Started holds the two articles
        // listed above, and every other category holds one.
        assertEquals(asList("2", "1", "1", "1", "1", "1"), rowTitles(categories, R.id.reference_row_doc_count));

        openMenu(main);
        tapMenu(main, "A-Z Index");
        View index = content(main).getView();
        ListView az = index.findViewById(R.id.reference_categories_list);
        // adapterTitles reads every adapter item, not only the populated child rows, and casts
        // each one to Article.
        assertEquals(asList("Adjusting the Seats", "Changing a Flat Tire", "Keys and Remote", "Notes and Disclaimers",
                "Oil Change Intervals", "Pairing Your Phone", "Service Contracts", "Warning Lights", "Warranty"),
                adapterTitles(az));
        // The bar shows one letter per distinct first letter, in title order. Nine titles give
        // eight letters, because Warning Lights and Warranty share W.
        assertEquals(asList("A", "C", "K", "N", "O", "P", "S", "W"), AppHost.texts(index.findViewById(R.id.index_abc_container)));
        // the quick-scroll: a touch on the bar's third letter (K) brings its first title to the top
        View bar = index.findViewById(R.id.quickscroll);
        // The bar is taken as eight equal slots. y = height × 2.5 / 8 is the middle of slot index
        // 2 (from 2/8 to 3/8 of the height), which is K in A, C, K, and so on. x is 1.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 2.5f / 8, 0));
        host.settle(1000);
        // pointToPosition(1, 1) is the adapter position of the row at the list's top-left corner,
        // which is the first visible row.
        assertEquals("Keys and Remote", ((Article) az.getItemAtPosition(az.pointToPosition(1, 1))).title);
    }

    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1280dp")
    public void job24_25_30_onATabletTwoPanesAFooterHistoryAndTheEmergencyTileToTheReferenceList() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        // The qualifiers in @Config give a 720dp smallest width, which the app must classify as a
        // tablet.
        assertTrue(MoparApp.isTabletDevice());
        main.findViewById(R.id.emergencyProcLayout).performClick();
        host.settle(500);
        // On a tablet the emergency tile opens the two-pane ReferenceFragment2. The phone test
        // opens ReferenceFragment.
        assertEquals(ReferenceFragment2.class, content(main).getClass());

        openMenu(main);
        tapMenu(main, "By Category");
        Fragment twoPane = content(main);
        assertEquals(ReferenceFragment2.class, twoPane.getClass());
        // Both panes use the list id reference_categories_list, so each list is looked up under
        // its own pane container first.
        ListView left = twoPane.getView().findViewById(R.id.reference_tablet_left_bar).findViewById(R.id.reference_categories_list);
        assertEquals("Getting Started", rowTitles(left, R.id.reference_row_title).get(0));
        // the first topic's articles at once, another topic's on a tap
        assertEquals(asList("Keys and Remote", "Adjusting the Seats"), rowTitles(rightList(twoPane), R.id.omRowIndTitle));
        row(left, "Emergency Procedures").performClick();
        host.settle(500);
        assertEquals(asList("Changing a Flat Tire"), rowTitles(rightList(twoPane), R.id.omRowIndTitle));

        // an article, a linked one, then the footer's back and forward
        row(left, "Getting Started").performClick();
        host.settle(500);
        ListView right = rightList(twoPane);
        View keys = row(right, "Keys and Remote");
        // performItemClick needs the adapter position, which is the child index plus the first
        // visible position. For example, child 0 with first visible 0 gives position 0.
        right.performItemClick(keys, right.indexOfChild(keys) + right.getFirstVisiblePosition(), 0);
        host.settle(500);
        // The link is routed through the page's client, as a tap would be, so the linked article
        // joins the history.
        link(content(main).getView().findViewById(R.id.reference_webview), "file:///GUID-3f2a0c1e-0000-4000-8000-000000000002.html");
        host.settle(500);
        assertEquals("Adjusting the Seats", shownDocument(main));
        // The footer's back and forward move through that history, first to the first article and
        // then to the linked one again.
        content(main).getView().findViewById(R.id.reference_document_back_button).performClick();
        host.settle(500);
        assertEquals("Keys and Remote", shownDocument(main));
        content(main).getView().findViewById(R.id.reference_document_forward_button).performClick();
        host.settle(500);
        assertEquals("Adjusting the Seats", shownDocument(main));
    }

    // ---- job 25: read an article

    @Test
    public void job25_articleShowsItsLocalPageAndRoutesItsLinks() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        openArticle(main, "Getting Started", "Keys and Remote");
        WebView web = content(main).getView().findViewById(R.id.reference_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page is loaded from a local file under the vehicle's folder, not from the network.
        assertTrue(page, page.startsWith("file:///") && page.endsWith("/Ram_2016_1500_/GUID-3f2a0c1e-0000-4000-8000-000000000001.html"));
        assertTrue(readFile(page.substring("file://".length())).contains("comes with two key fobs"));

        // a link to another article: that article, with the first one kept in the history
        link(web, "file:///GUID-3f2a0c1e-0000-4000-8000-000000000002.html");
        host.settle(500);
        assertEquals("Adjusting the Seats", shownDocument(main));
        // The history holds the first article and the linked one.
        assertEquals(2, main.detailStack.size());
        // Back pops the linked article and shows the first one again.
        main.onBackPressed();
        host.settle(500);
        assertEquals("Keys and Remote", shownDocument(main));

        // a phone number dials
        web = content(main).getView().findViewById(R.id.reference_webview);
        link(web, "tel:1-800-555-0100");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dashes in the link are gone from the dial intent's data, which holds only digits
        // after "tel:".
        assertEquals("tel:18005550100", dial.getDataString());

        // a video link plays
        link(web, "https://idn.identity-provider.example/videos/tire.mp4");
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The player gets the title of the article the link came from.
        assertEquals("Keys and Remote", video.getStringExtra("datitle"));

        // an outside link asks first, then opens where its redirect points, in the browser
        installBrowser();
        link(web, "http://www.carmaker.example/owners/service");
        host.settle(300);
        View question = AppHost.dialog().getWindow().getDecorView();
        assertTrue(AppHost.texts(question).contains("You are about to leave the app. Continue?"));
        AppHost.find(question, "OK").performClick();
        // awaitStarted polls because the final url arrives after the redirect is followed. Starts
        // with other actions are consumed and dropped.
        Intent opened = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("http://www.vehicle-services.example/service", opened.getDataString());
    }

    @Test
    public void job25_26_warrantyHasNoBookmarkToggleALinkToAMissingArticleStaysAndABookmarkTogglesOff() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();
        int vehicleId = app.getActiveVehicle().id;
        openMenu(main);
        tapMenu(main, "Reference");
        tapMenu(main, "Warranty");
        assertEquals("Warranty", shownDocument(main));
        // The warranty document shows no bookmark toggle. An ordinary article shows it, as checked
        // next.
        assertEquals(View.GONE, main.titleBarRightButton.getVisibility());

        openArticle(main, "Getting Started", "Keys and Remote");
        assertEquals(View.VISIBLE, main.titleBarRightButton.getVisibility());
        WebView web = content(main).getView().findViewById(R.id.reference_webview);
        // Neither a link to an article the manual doesn't have nor the notes link changes the
        // article. The history keeps its single entry.
        link(web, "file:///GUID-00000000-0000-0000-0000-000000000000.html");
        link(web, "file:///notes.html");
        host.settle(300);
        assertEquals("Keys and Remote", shownDocument(main));
        assertEquals(1, main.detailStack.size());

        // Each press flips the bookmark and updates the hint text.
        main.titleBarRightButton.performClick();
        // bookmarkKeys reads MenuEntry.title, which holds a key such as screen_topic_keys rather
        // than the shown title.
        assertTrue(bookmarkKeys(app, vehicleId).contains("screen_topic_keys"));
        assertEquals("Bookmark saved", main.titleBarRightHint.getText().toString());
        main.titleBarRightButton.performClick();
        assertFalse(bookmarkKeys(app, vehicleId).contains("screen_topic_keys"));
        assertEquals("Bookmark removed", main.titleBarRightHint.getText().toString());
    }

    // ---- job 26: bookmarks

    @Test
    public void job26_bookmarkFromTheArticleListedInTheMenuAndDeletedThere() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();
        int vehicleId = app.getActiveVehicle().id;
        openArticle(main, "Getting Started", "Keys and Remote");
        main.titleBarRightButton.performClick();
        host.settle(300);
        // The bookmark is checked in the provider, not only in the menu.
        assertTrue(bookmarkKeys(app, vehicleId).contains("screen_topic_keys"));

        openMenu(main);
        tapMenu(main, "Reference");
        BookmarkList list = bookmarkList(main);
        // the warranty clause, the phone pairing article bookmarked at download, and the new one
        assertEquals(asList("Warranty", "Pairing Your Phone", "Keys and Remote"), titles(list.subItems));

        // edit mode, then the row's delete button
        ((View) field(list, BookmarkList.class, "pencilIcon")).performClick();
        MenuItemView keys = list.subItems.get(2);
        View delete = (View) field(keys, MenuItemView.class, "deleteView");
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        host.settle(500);
        assertFalse(bookmarkKeys(app, vehicleId).contains("screen_topic_keys"));
        // Deleting one bookmark leaves the others in the provider.
        assertTrue(bookmarkKeys(app, vehicleId).contains("screen_topic_phone_pairing_uconnect"));

        // a listed bookmark opens its article
        tapMenu(main, "Pairing Your Phone");
        assertEquals("Pairing Your Phone", shownDocument(main));
    }

    // ---- job 27: article feedback

    @Test
    public void job27_feedbackGoesOutAsAnAnalyticsEvent() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        openArticle(main, "Getting Started", "Keys and Remote");
        content(main).getView().findViewById(R.id.reference_document_feedback_button).performClick();
        Activity feedback = host.settle(500);
        assertEquals(FeedbackActivity.class, feedback.getClass());
        // an untouched form can't be sent
        touch(feedback.findViewById(R.id.feedback_submit_button));
        host.settle(300);
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.feedback_content_entry)).setText("The fob picture is missing");
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        host.settle(300);
        assertTrue(feedback.isFinishing());
        // The event text is matched as quoted key-value pairs, so both the feedback text and the
        // article title must appear in it exactly.
        String event = awaitEvent("User_Comment_Added");
        assertTrue(event, event.contains("\"Feedback\":\"The fob picture is missing\""));
        assertTrue(event, event.contains("\"Document\":\"Keys and Remote\""));
    }

    // ---- job 28: videos

    @Test
    public void job28_videoListPlaysTheLocalCopy() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        MoparApp app = MoparApp.getInstance();
        String url = "https://idn.identity-provider.example/videos/tire.mp4";
        // This waits up to 50 × 200 ms = 10 s of settles for the download to record its file name.
        // getVideoByUrl must return a row for this url throughout, or .file throws.
        for (int i = 0; i < 50 && app.videosProvider.getVideoByUrl(url).file == null; i++) host.settle(200);
        // The file is resolved under the app's "videos" directory, opened with mode 0, which is
        // MODE_PRIVATE.
        File local = new File(app.getDir("videos", 0), app.videosProvider.getVideoByUrl(url).file);
        assertTrue("downloaded copy", local.length() > 0);

        openMenu(main);
        tapMenu(main, "Maintenance Videos");
        ListView videos = content(main).getView().findViewById(R.id.manual_videos_list);
        assertEquals(asList("Changing a Flat Tire"), rowTitles(videos, R.id.document_title));
        // Every media source reports a 3000 ms duration and no preparation delay, so the shadow
        // player can prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(videos, "Changing a Flat Tire").performClick();
        MediaPlayerActivity player = (MediaPlayerActivity) host.settle(500);
        // With a local copy, the player gets the file's uri rather than the remote url.
        assertEquals(android.net.Uri.fromFile(local), player.getIntent().getParcelableExtra("uri"));
        assertEquals("Changing a Flat Tire", player.getIntent().getStringExtra("datitle"));
        // The player only plays once its surface exists and the video size is known.
        play(player);
        assertTrue(player.isPlaying());
    }

    @Test
    public void job28_withoutALocalCopyTheVideoStreamsAndOfflineItAsksToRetry() throws Exception {
        // the video download failed on the earlier run
        StubServer.down.add("idn.identity-provider.example/videos/");
        MainAct main = (MainAct) host.withVehicle("1500");
        String url = "https://idn.identity-provider.example/videos/tire.mp4";
        // No local file name means the earlier download never completed.
        assertNull(MoparApp.getInstance().videosProvider.getVideoByUrl(url).file);

        openMenu(main);
        tapMenu(main, "Maintenance Videos");
        ListView videos = content(main).getView().findViewById(R.id.manual_videos_list);
        setOnline(false);
        row(videos, "Changing a Flat Tire").performClick();
        host.settle(300);
        // Offline, the tap starts no player. A dialog with an OK button is shown instead.
        assertEquals(MainAct.class, host.top().getClass());
        View retry = AppHost.dialog().findViewById(R.id.dialog_mopar_ok_button);
        // The device goes back online before retry, so the same tap goes on to stream.
        setOnline(true);
        retry.performClick();
        Activity player = host.settle(500);
        assertEquals(MediaPlayerActivity.class, player.getClass());
        // Without a local copy, the player gets the remote url itself.
        assertEquals(android.net.Uri.parse(url), player.getIntent().getParcelableExtra("uri"));
    }

    // ---- job 29: roadside assistance

    @Test
    public void job29_roadsideShowsTheBrandArticleAndItsNumberDials() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        openMenu(main);
        tapMenu(main, "Roadside Assistance");
        assertEquals(RoadsideFragment.class, content(main).getClass());
        assertEquals("Roadside Assistance", main.titleBarTitle.getText().toString());
        WebView web = content(main).getView().findViewById(R.id.webview_fragment);
        String page = shadowOf(web).getLastLoadedUrl();
        // The roadside page comes from the brand's folder rather than the vehicle's.
        assertTrue(page, page.endsWith("/ram_/GUID-3f2a0c1e-0000-4000-8000-000000000025.html"));
        // The page itself holds the number that is tapped next.
        assertTrue(readFile(page.substring("file://".length())).contains("tel:18005550199"));

        link(web, "tel:18005550199");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:18005550199", dial.getDataString());
    }

    // ---- job 30: emergency procedures

    @Test
    public void job30_emergencyTileOpensTheEmergencyCategory() throws Exception {
        MainAct main = (MainAct) host.withVehicle("1500");
        main.findViewById(R.id.emergencyProcLayout).performClick();
        host.settle(500);
        assertEquals(ReferenceFragment.class, content(main).getClass());
        View shown = content(main).getView();
        // The category title confirms that the tile jumped straight to the emergency category, not
        // the category list.
        assertEquals("Emergency Procedures", ((TextView) shown.findViewById(R.id.reference_title)).getText().toString());
        assertEquals(asList("Changing a Flat Tire"), rowTitles((ListView) shown.findViewById(R.id.reference_categories_list), R.id.omRowIndTitle));
        // the back arrow returns to the dashboard
        main.titleBarLeftButton.performClick();
        host.settle(500);
        assertEquals("DashboardFragment", content(main).getClass().getSimpleName());
    }

    // ---- helpers

    private void openMenu(MainAct main) throws Exception {
        // The settle lets the menu finish opening before isMenuOpen is checked.
        main.findViewById(R.id.title_bar_menu_button).performClick();
        host.settle(1000);
        assertTrue("menu open", main.isMenuOpen());
    }

    private static void touch(View v) {
        // The arguments to MotionEvent.obtain are downTime 0, eventTime 0, action, x 1, y 1 and
        // metaState 0. The touch lands at the view's top-left corner.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the menu row with that title (the row view takes the click, not its label). */
    private void tapMenu(MainAct main, String title) throws Exception {
        // AppHost.find is tried first. findAny then covers rows inside closed sections.
        View label = AppHost.find(main.findViewById(R.id.menu_items_container), title);
        if (label == null) label = findAny(main.findViewById(R.id.menu_items_container), title);
        assertNotNull("menu row " + title, label);
        View v = label;
        while (!(v instanceof MenuItemView)) v = (View) v.getParent();
        v.performClick();
        host.settle(1000);
    }

    /** A view with that text, shown or not (rows of closed sections). */
    private static View findAny(View v, String text) {
        // Depth-first search in child order, with the view itself checked first. The first match
        // wins, and visibility is ignored.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findAny(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list's row (a direct child) that shows the text. */
    private static View row(ListView list, String text) {
        // populateItems turns adapter items into child rows. Only direct children are searched, so
        // only rows that have been laid out can be found.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findAny(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        // The failure lists every text in the list, so a wrong or renamed title is easy to spot.
        throw new AssertionError("no row " + text + " in " + listTexts(list));
    }

    private static List<String> listTexts(ListView list) {
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.addAll(AppHost.texts(list.getChildAt(i)));
        return out;
    }

    /** The text of the view with that id in each row of the list. */
    private static List<String> rowTitles(ListView list, int id) {
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a TextView of that id are skipped, so the result can be shorter than
            // the number of rows.
            View t = list.getChildAt(i).findViewById(id);
            if (t instanceof TextView) out.add(((TextView) t).getText().toString());
        }
        return out;
    }

    private static List<String> adapterTitles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Article) list.getAdapter().getItem(i)).title);
        return out;
    }

    private static ListView rightList(Fragment twoPane) {
        return twoPane.getView().findViewById(R.id.reference_tablet_contents).findViewById(R.id.reference_categories_list);
    }

    /** By Category, the category, then the article in its list. */
    private void openArticle(MainAct main, String category, String title) throws Exception {
        openMenu(main);
        tapMenu(main, "By Category");
        row((ListView) content(main).getView().findViewById(R.id.reference_categories_list), category).performClick();
        host.settle(1000);
        ListView articles = content(main).getView().findViewById(R.id.reference_categories_list);
        View r = row(articles, title);
        articles.performItemClick(r, articles.indexOfChild(r) + articles.getFirstVisiblePosition(), 0);
        host.settle(1000);
        assertEquals(title, shownDocument(main));
    }

    /** The title of the article shown, if an article is shown. */
    private static String shownDocument(MainAct main) {
        Fragment f = content(main);
        // Any other fragment gives its simple class name, and an empty container gives null. A
        // failed title assertion therefore shows what was on screen instead.
        if (!(f instanceof ReferenceDocumentFragment)) return f == null ? null : f.getClass().getSimpleName();
        return ((TextView) f.getView().findViewById(R.id.reference_category_title)).getText().toString();
    }

    /** A tap on a link in the page: the web view asks its client first, as it does on a device. */
    private static void link(WebView web, String url) {
        // Only when the client declines the url is it loaded into the view, matching a device. The
        // web view must have a client set.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
    }

    private static String readFile(String path) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A browser on the device: an activity that views http(s) links. */
    private static void installBrowser() {
        // The activity is registered by component name, then given a filter so that implicit http
        // and https view intents resolve to it.
        android.content.ComponentName browser = new android.content.ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so a filter without it would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** Waits for an activity start with that action (one the host does not run, e.g. the browser). */
    private static Intent awaitStarted(String action) throws Exception {
        // This polls up to 100 times with 50 ms pauses, about 5 s in all. Each round idles the
        // main looper and then gives other threads time to run.
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started with " + action);
    }

    private static List<String> bookmarkKeys(MoparApp app, int vehicleId) {
        List<String> keys = new ArrayList<>();
        List<MenuEntry> entries = app.bookmarkProvider.getBookmarks(vehicleId);
        // A null list from the provider gives an empty key list, not an exception.
        if (entries != null) for (MenuEntry e : entries) keys.add(e.title);
        return keys;
    }

    private static BookmarkList bookmarkList(MainAct main) {
        MenuItemView vehicle = (MenuItemView) ((ViewGroup) main.findViewById(R.id.menu_items_container)).getChildAt(0);
        // The BookmarkList is found by type inside the vehicle section's reference subsection.
        for (MenuItemView v : vehicle.subItems.get(2).subItems) if (v instanceof BookmarkList) return (BookmarkList) v;
        throw new AssertionError("no bookmark list");
    }

    private static Object field(Object o, Class<?> cls, String name) throws Exception {
        // getDeclaredField only searches cls itself, so cls must be the class that declares the
        // field, not a subclass.
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The system creates the player's surface; the player then prepares and starts. */
    private void play(MediaPlayerActivity player) throws Exception {
        SurfaceView surface = player.findViewById(R.id.surface);
        // Every callback registered on the fake holder is told that the surface exists, as the
        // system would do.
        for (android.view.SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        host.settle(1000);
        // the decoder reports the picture size once it knows it
        player.onVideoSizeChanged((android.media.MediaPlayer) field(player, MediaPlayerActivity.class, "mediaPlayer"), 640, 360);
        host.settle(500);
    }

    private static List<String> titles(ViewGroup container) {
        List<MenuItemView> rows = new ArrayList<>();
        // Every child is cast to MenuItemView, so a container with other views fails here.
        for (int i = 0; i < container.getChildCount(); i++) rows.add((MenuItemView) container.getChildAt(i));
        return titles(rows);
    }

    private static List<String> titles(List<MenuItemView> rows) {
        List<String> out = new ArrayList<>();
        for (MenuItemView row : rows) out.add(row.titleView.getText().toString());
        return out;
    }

    private static Fragment content(MainAct main) {
        // Whatever fragment currently fills main_content_container, or null when there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_container);
    }

    private void tapAndBack(MainAct main, int tileId, Class<? extends Fragment> screen) throws Exception {
        main.findViewById(tileId).performClick();
        host.settle(500);
        // The check is on the exact class, so a subclass of the expected screen would fail.
        assertEquals(screen, content(main).getClass());
        main.onBackPressed();
        host.settle(500);
        // The dashboard is matched by simple name, since DashboardFragment is not imported here.
        assertEquals("back on the dashboard", "DashboardFragment", content(main).getClass().getSimpleName());
    }

    private void showDashboardFromMenu(MainAct main) throws Exception {
        openMenu(main);
        tapMenu(main, "Dashboard");
        // An extra settle after tapMenu's own, so that the dashboard and its promo lookup have
        // finished before requests are counted.
        host.settle(500);
    }

    /** The Parse queries for the promo row the stand-in received. */
    private static int widgetQueries() {
        int n = 0;
        // The request list is copied before it is scanned, so requests recorded meanwhile do not
        // disturb the loop. Requests are counted by substring.
        for (String r : new ArrayList<>(StubServer.requests)) if (r.contains("api.parse.com/1/classes/DynamicWidget")) n++;
        return n;
    }

    /** Time passing for the promo rows kept in memory. */
    @SuppressWarnings("unchecked")
    private static void ageWidgetCache(long millis) throws Exception {
        // This reaches DynamicWidgetCache's private cache map. Lowering each kept row's timestamp
        // makes that row look older by millis.
        Object cache = field(com.obdaren.mopar.ownersapp.api.DynamicWidgetCache.getInstance(),
                com.obdaren.mopar.ownersapp.api.DynamicWidgetCache.class, "cache");
        for (Object w : ((java.util.Map<String, Object>) cache).values()) {
            ((com.obdaren.mopar.ownersapp.api.DynamicWidget) w).timestamp -= millis;
        }
    }

    /** The device's connection comes and goes. */
    private static void setOnline(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. Online is a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    @SuppressWarnings("unchecked")
    private ActivityController<MainAct> controllerOf(MainAct main) {
        // Only controllers the host started are searched, so an activity created any other way
        // fails here.
        for (ActivityController<? extends Activity> c : host.started) {
            if (c.get() == main) return (ActivityController<MainAct>) c;
        }
        throw new AssertionError("MainAct not started by the host");
    }

    private String awaitEvent(String name) throws Exception {
        for (int i = 0; i < 50; i++) {
            // Events are matched by prefix on a copy of the list. The wait is up to 50 settles of
            // 200 ms, and the failure message prints every recorded event.
            for (String e : new ArrayList<>(OtherServices.events)) if (e.startsWith(name)) return e;
            host.settle(200);
        }
        throw new AssertionError("no analytics event " + name + " in " + OtherServices.events);
    }
}
