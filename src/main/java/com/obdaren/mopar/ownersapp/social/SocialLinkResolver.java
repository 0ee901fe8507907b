/*
 * Builds social-link records from the app's vehicle catalog and the user's active vehicles, saves
 * them, and resolves their redirecting links into stored URLs and display names. syncFeeds is
 * synchronized on the class, so two syncs cannot interleave their saves, but the resolving threads
 * it starts run outside that lock. It saves one brand record per brand (source type 1) and one
 * record per social user vehicle (source type 2), and it calls resolveLinks after each save.
 * resolveLinks starts one thread per record. For each link, that thread reads the redirect target
 * and writes columns through socialFeedInfoProvider.update, keyed by vehicle id. lastPathSegment,
 * siteName and lookupFlickrUserId turn a resolved URL into a display name.
 */
package com.obdaren.mopar.ownersapp.social;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.BrandSocial;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.myvehicles.ResolvableLink;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SocialLinkResolver {

    /**
     * Returns without doing anything when the user has no active vehicles or the catalog in
     * app.vehicles is empty.
     */
    public static synchronized void syncFeeds(final MoparApp app) {
        ArrayList<VehicleInfo> userVehicles = app.vehiclesProvider.getActiveVehicles();

        if (userVehicles == null || userVehicles.size() == 0)
            return;

        // collect the brands of the user's vehicles
        ArrayList<String> brandNames = new ArrayList<String>();
        // "mopar" is seeded first, so its brand record is written even when no user vehicle has
        // that brand. Names are lowercased before the contains check, so "Ram" and "RAM" give a
        // single "ram".
        brandNames.add("mopar");
        for (int i = 0; i < userVehicles.size(); i++) {
            String brand = userVehicles.get(i).brand.toLowerCase(Locale.ENGLISH);

            if (!brandNames.contains(brand))
                brandNames.add(brand);
        }

        if (app.vehicles.size() == 0)
            return;

        // collect the user's enabled vehicles that have at least one social link
        ArrayList<VehicleInfo> socialVehicles = new ArrayList<VehicleInfo>();

        // A catalog vehicle qualifies when it is enabled, its id matches a user vehicle, and at
        // least one of its blog, twitter, facebook, youtube or flickr links is non-empty. Each
        // continue moves to the next user vehicle, not the next catalog vehicle, so a catalog
        // vehicle is added once per user vehicle sharing its id.
        for (int i = 0; i < app.vehicles.size(); i++) {
            VehicleInfo v = app.vehicles.get(i);
            if (!v.isEnabled())
                continue;
            for (int j = 0; j < userVehicles.size(); j++) {
                if (userVehicles.get(j).id == v.id) {
                    if (v.blog != null && !v.blog.isEmpty()) {
                        socialVehicles.add(v);
                        continue;
                    }

                    if (v.twitter != null && !v.twitter.isEmpty()) {
                        socialVehicles.add(v);
                        continue;
                    }

                    if (v.facebook != null && !v.facebook.isEmpty()) {
                        socialVehicles.add(v);
                        continue;
                    }

                    if (v.youtube != null && !v.youtube.isEmpty()) {
                        socialVehicles.add(v);
                        continue;
                    }

                    if (v.flickr != null && !v.flickr.isEmpty()) {
                        socialVehicles.add(v);
                    }
                }
            }
        }

        // store the social links of the first enabled status-0 vehicle of each brand
        for (int i = 0; i < brandNames.size(); i++) {
            String brand = brandNames.get(i);

            for (int j = 0; j < app.vehicles.size(); j++) {
                VehicleInfo v = app.vehicles.get(j);
                // The brand comparison ignores case, because the names in brandNames are lowercase
                // and catalog brands may not be. Only enabled vehicles with status 0 can supply
                // the brand record.
                if (!v.isEnabled() || !v.brand.equalsIgnoreCase(brand) || v.status != 0)
                   continue;

                BrandSocial bs = new BrandSocial();
                bs.vehicleId = v.id;
                // source type 1: brand
                bs.sourceType = 1;
                bs.brandName = brand;
                bs.blogUrl = v.blog;
                bs.twitterUrl = v.twitter;
                bs.facebookUrl = v.facebook;
                bs.youtubeUrl = v.youtube;
                bs.flickrUrl = v.flickr;

                // resolveLinks is given the record only after it has been saved; its later updates
                // are keyed by bs.vehicleId.
                app.socialFeedInfoProvider.save(bs);
                resolveLinks(bs, app);

                // Stops at the first matching vehicle, so each brand gets at most one brand
                // record.
                break;
            }
        }

        // store the social links of each of the user's social vehicles
        for (int i = 0; i < socialVehicles.size(); i++) {
            VehicleInfo v = socialVehicles.get(i);

            BrandSocial bs = new BrandSocial();
            bs.vehicleId = v.id;
            // source type 2: vehicle
            bs.sourceType = 2;
            // brandName and brandCode both hold the lowercased brand. Unlike brand records,
            // vehicle records also carry the vehicle's status.
            bs.brandName = v.brand.toLowerCase(Locale.ENGLISH);
            bs.status = v.status;
            bs.brandCode = v.brand.toLowerCase(Locale.ENGLISH);
            bs.blogUrl = v.blog;
            bs.twitterUrl = v.twitter;
            bs.facebookUrl = v.facebook;
            bs.youtubeUrl = v.youtube;
            bs.flickrUrl = v.flickr;

            app.socialFeedInfoProvider.save(bs);
            resolveLinks(bs, app);
        }
    }

    /**
     * Does nothing for a null record. Otherwise it returns right after starting a background
     * thread, so the resolved columns appear in the provider some time later.
     */
    public static void resolveLinks(BrandSocial bs, final MoparApp app) {
        if (bs == null)
            return;

        // The list is filled completely before Thread.start, so the new thread sees every link; it
        // is final because the Runnable captures it.
        final ArrayList<ResolvableLink> links = new ArrayList<ResolvableLink>();

        // build list of urls to resolve (kinds: 0 blog, 1 twitter, 2 facebook, 3 youtube, 4 flickr)
        if (bs.blogUrl != null && !bs.blogUrl.isEmpty())
            links.add(new ResolvableLink(bs.vehicleId, 0, bs.blogUrl));

        if (bs.twitterUrl != null && !bs.twitterUrl.isEmpty())
            links.add(new ResolvableLink(bs.vehicleId, 1, bs.twitterUrl));

        if (bs.facebookUrl != null && !bs.facebookUrl.isEmpty())
            links.add(new ResolvableLink(bs.vehicleId, 2, bs.facebookUrl));

        if (bs.youtubeUrl != null && !bs.youtubeUrl.isEmpty())
            links.add(new ResolvableLink(bs.vehicleId, 3, bs.youtubeUrl));

        if (bs.flickrUrl != null && !bs.flickrUrl.isEmpty())
            links.add(new ResolvableLink(bs.vehicleId, 4, bs.flickrUrl));

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // resolve each url
                for (int i = 0; i < links.size(); i++) {
                    ResolvableLink link = links.get(i);
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(link.url).openConnection();
                        // With redirects off, the Location header of the first response is the
                        // resolved target. When that header is missing, new URL(null) throws
                        // MalformedURLException. The catch below swallows it and leaves
                        // link.resolvedUrl unchanged.
                        connection.setInstanceFollowRedirects(false);
                        final URL resolvedUrl = new URL(connection.getHeaderField("Location"));
                        link.resolvedUrl = resolvedUrl.toString();
                    }
                    catch (Exception e) {}

                    // Skips links that stayed unresolved or that CommonUtils.isHttpUrl rejects;
                    // nothing is written for them.
                    if (link.resolvedUrl == null || !CommonUtils.isHttpUrl(link.resolvedUrl))
                        continue;

                    // store the resolved url and its display name
                    String id;
                    String displayName;
                    // The kind chosen in resolveLinks picks the column pair. The resolved URL is
                    // always stored, and the display column is written only when a non-empty name
                    // was derived. Blog names come from siteName; Twitter, Facebook and YouTube
                    // names come from lastPathSegment. Flickr names come from a synchronous API
                    // call on this same thread.
                    switch (link.kind) {
                        case 0:
                            app.socialFeedInfoProvider.update(link.id, "blog_resolved_url", link.resolvedUrl);
                            displayName = siteName(link.resolvedUrl);
                            if (displayName != null && !displayName.isEmpty())
                                app.socialFeedInfoProvider.update(link.id, "blog_display_url", displayName);
                            break;
                        case 1:
                            app.socialFeedInfoProvider.update(link.id, "twitter_resolved_url", link.resolvedUrl);
                            id = lastPathSegment(link.resolvedUrl);
                            if (id != null && !id.isEmpty())
                                app.socialFeedInfoProvider.update(link.id, "twitter_display_url", id);
                            break;
                        case 2:
                            app.socialFeedInfoProvider.update(link.id, "facebook_resolved_url", link.resolvedUrl);
                            id = lastPathSegment(link.resolvedUrl);
                            if (id != null && !id.isEmpty())
                                app.socialFeedInfoProvider.update(link.id, "facebook_display_url", id);
                            break;
                        case 3:
                            app.socialFeedInfoProvider.update(link.id, "youtube_resolved_url", link.resolvedUrl);
                            id = lastPathSegment(link.resolvedUrl);
                            if (id != null && !id.isEmpty())
                                app.socialFeedInfoProvider.update(link.id, "youtube_display_url", id);
                            break;
                        case 4:
                            app.socialFeedInfoProvider.update(link.id, "flickr_resolved_url", link.resolvedUrl);
                            id = lookupFlickrUserId(link.resolvedUrl);
                            if (id != null && !id.isEmpty())
                                app.socialFeedInfoProvider.update(link.id, "flickr_display_url", id);
                            break;
                    }
                }
            }
        })).start();
    }

    public static String lastPathSegment(String url) {
        if (url == null) return null;

        // strip / off end
        if (url.lastIndexOf("/") + 1 == url.length())
            url = url.substring(0, url.length() - 1);
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static String siteName(String url) {
        if (url == null || url.isEmpty()) return null;

        // strip / off end
        if (url.lastIndexOf("/") + 1 == url.length())
             url = url.substring(0, url.length() - 1);

        int end = url.lastIndexOf(".com");
        if (end < 0) return null;
        url = url.substring(0, end);
        return url.substring(url.lastIndexOf(".") + 1);
    }

    /**
     * Looks up a Flickr user id through the flickr.urls.lookupUser REST method. The last path
     * segment of the link is rebuilt into a photos URL, which is sent URL-encoded. Returns null on
     * a null input, on a non-200 response, or on any exception, which is printed. The call blocks,
     * so it belongs on a background thread like the one in resolveLinks.
     */
    public static String lookupFlickrUserId(String url) {
        if (url == null)
            return null;
        url = lastPathSegment(url);
        if (url == null)
            return null;

        url = "http://www.flickr.com/photos/" + url;

        try {
            String reqUrl = "http://api.flickr.com/services/rest/?&method=flickr.urls.lookupUser&api_key=YOUR_FLICKR_API_KEY&url=" + URLEncoder.encode(url, "UTF-8") + "&format=json";
            URL _url = new URL(reqUrl);
            HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == 200) {
                String s = CommonUtils.readStream(conn.getInputStream());
                int i = s.indexOf("{");
                // Keeps only the text from the first "{" to the last "}", so any wrapper around
                // the JSON object is dropped before parsing.
                s = s.substring(i, s.lastIndexOf("}") + 1);

                JSONObject json = new JSONObject(s);
                return json.getJSONObject("user").getString("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
