/*
 * Fetches a brand's recent posts from two social services and turns each post into a FeedItem
 * tagged with that brand and a source code. Each public fetch builds its request URL and calls
 * download, which does one blocking GET and returns the body as a string. The fetch then parses
 * the JSON into a list and passes the complete list to MoparApp.saveSocialFeedItems. If any post
 * lacks a required field, or a date fails to parse, an exception is caught and printed, and
 * nothing from that call is saved. The two fetches share no state and can run in either order.
 */
package com.obdaren.mopar.ownersapp.social;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.FeedItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a brand's latest Facebook page posts (source 2) and Twitter timeline (source 1) and
 * stores them as feed items of that brand. Both calls block, so they run on worker threads. Posts
 * already stored (same id) are kept as they are; on any failure nothing is stored.
 */
public final class SocialFeedLoader {

    /**
     * Stored on every item through setSource so the two feeds stay apart in storage: tweets get 1
     * and Facebook posts get 2.
     */
    private static final int SOURCE_TWITTER = 1;
    private static final int SOURCE_FACEBOOK = 2;

    private SocialFeedLoader() {
    }

    /**
     * Asks the Graph API for the page's posts and reads the top-level "data" array. Each post
     * becomes one item: "id" and "created_time" are required, so getString throws when either is
     * missing. Message, picture, link and video source are optional.
     */
    public static void fetchFacebookPosts(String facebookPageId, int brandId) {
        // A null or empty page id returns before any request, so a brand without a page costs no
        // network call.
        if (facebookPageId == null || facebookPageId.isEmpty())
            return;
        try {
            // The page id is URL-encoded because it is placed in the path, so a space or slash in
            // it cannot change the request's shape.
            String url = "https://graph.facebook.com/" + URLEncoder.encode(facebookPageId, "UTF-8")
                    + "/posts?fields=id,message,full_picture,link,source,created_time&access_token=YOUR_FACEBOOK_ACCESS_TOKEN";
            // No Authorization header is sent, because the token travels in the query string. A
            // body that is not an object holding "data" throws here.
            JSONArray posts = new JSONObject(download(url, null)).getJSONArray("data");
            ArrayList<FeedItem> items = new ArrayList<FeedItem>();
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                FeedItem item = new FeedItem();
                item.setFbId(post.getString("id"));
                item.setSource(SOURCE_FACEBOOK);
                item.setBrand(brandId);
                // optString with a null fallback leaves a missing key as null on the item rather
                // than as an empty string.
                item.setTitle(post.optString("message", null));
                item.setImage(post.optString("full_picture", null));
                item.setLink(post.optString("link", null));
                item.setVideo(post.optString("source", null));
                // The raw timestamp text is kept in time and is also handed to
                // setCreatedAtFromString to set the numeric creation time.
                item.time = post.getString("created_time");
                item.setCreatedAtFromString(item.time);
                items.add(item);
            }
            // Saving happens once, after the loop, so a failure on any post means none of the
            // batch is stored.
            MoparApp.saveSocialFeedItems(items);
        } catch (Exception e) {
            // Errors are only printed: the caller gets no return value or exception, and cannot
            // tell an empty feed from a failed one.
            e.printStackTrace();
        }
    }

    /**
     * Reads the user's timeline, whose body is a bare JSON array of tweets. Each tweet's required
     * "id_str", "text" and "created_at" fields fill the item. The date is parsed with a US-locale
     * pattern, so English day and month names parse whatever the device's locale is.
     */
    public static void fetchTwitterPosts(String twitterHandle, int brandId) {
        if (twitterHandle == null || twitterHandle.isEmpty())
            return;
        try {
            // The handle is URL-encoded here because it is a query value.
            String url = "https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name="
                    + URLEncoder.encode(twitterHandle, "UTF-8");
            // The bearer token goes in the Authorization header, the only call that passes one to
            // download.
            JSONArray tweets = new JSONArray(download(url, "Bearer YOUR_TWITTER_BEARER_TOKEN"));
            // Twitter dates look like "Wed Aug 27 13:08:45 +0000 2008".
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            ArrayList<FeedItem> items = new ArrayList<FeedItem>();
            for (int i = 0; i < tweets.length(); i++) {
                JSONObject tweet = tweets.getJSONObject(i);
                FeedItem item = new FeedItem();
                // The string form of the tweet id is stored through the same setter the Facebook
                // posts use, so both sources share one id field.
                item.setFbId(tweet.getString("id_str"));
                item.setSource(SOURCE_TWITTER);
                item.setBrand(brandId);
                item.setTitle(tweet.getString("text"));
                // Both "entities" and its "media" array are optional. A tweet without them keeps a
                // null image, and when several media are present only the first one's https URL is
                // used.
                JSONArray media = tweet.optJSONObject("entities") != null
                        ? tweet.getJSONObject("entities").optJSONArray("media") : null;
                if (media != null && media.length() > 0) {
                    item.setImage(media.getJSONObject(0).optString("media_url_https", null));
                }
                item.setLink("https://twitter.com/" + twitterHandle + "/status/" + item.fbId);
                item.time = tweet.getString("created_at");
                // For "Wed Aug 27 13:08:45 +0000 2008", the pattern reads the +0000 offset, and
                // getTime gives epoch milliseconds in UTC. A date in any other shape throws
                // ParseException, which drops the whole batch.
                item.setCreatedAt(format.parse(item.time).getTime());
                items.add(item);
            }
            MoparApp.saveSocialFeedItems(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the connection and sends a GET, adding the Authorization header only when one is
     * given. Any status other than 200 throws, including other 2xx codes. On success the stream is
     * read to a string by CommonUtils.readStream.
     */
    private static String download(String url, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // getResponseCode is what sends the request. It is called a second time only to build
            // the message, and it then returns the stored code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            return CommonUtils.readStream(connection.getInputStream());
        } finally {
            // The connection is disconnected in finally, so it is released both after a successful
            // read and after the non-200 throw.
            connection.disconnect();
        }
    }
}
