/*
 * Routes each request by host or path to a canned answer built from the JSON files under the data
 * folder, and returns false for a request it does not cover. Recall trackers and analytics event
 * names are kept only in the two static collections, which every installation and thread shares
 * and which are never written to disk.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the other services the app calls: Parse (cloud functions resolveVIN,
 * createRecallTracker and removeRecallTracker, config, the DynamicWidget class, installations and
 * analytics events), recalls and vehicle equipment by VIN, dealers near a point and dealer details,
 * repair shops by ZIP, the Google Maps web services (geocoding both ways, place autocomplete, the
 * static map image), the one-hop redirects of the catalog's social, parts and article links, and
 * the pages the app only displays, and the brands' Facebook page posts and Twitter timelines.
 * Data: recalls.json, dealers.json, shops.json, addresses.json, dynamic-widgets.json, links.json,
 * social.json, parse-config.json and vehicles.json/catalog.json in data/.
 */
public class OtherServices {

    /** Analytics events received, by name (kept so that a test can see them). */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Recall trackers kept per installation object id: the VINs. */
    public static final Map<String, Set<String>> recallTrackers = new ConcurrentHashMap<>();

    boolean handle(StubServer.Request req) throws Exception {
        if (req.host.equals("api.parse.com")) {
            parse(req);
        } else if (req.host.equals("graph.facebook.com")) {
            facebook(req);
        } else if (req.host.equals("api.twitter.com")) {
            twitter(req);
        } else if (req.path.equals("/vinrecall/VINRecallServlet")) {
            recalls(req);
        } else if (req.path.equals("/veqpws/VehicleClassEquipmentsServlet.do")) {
            JSONObject v = StubServer.readObject("vehicles.json").optJSONObject(req.q("vin").toUpperCase(Locale.US));
            JSONArray classes = new JSONArray();
            if (v != null) classes.put(new JSONObject().put("id", "R1").put("equipment", new JSONObject().put("equipment_code", v.getString("equipment_code"))));
            req.json(200, new JSONObject().put("vi_Service", new JSONObject().put("vehicle_details", new JSONObject()
                    .put("standard_equipment", new JSONObject().put("class", classes))
                    .put("optional_equipment", new JSONObject().put("class", new JSONArray())))));
        } else if (req.path.equals("/hostd/getlocatedealersmobile.json")) {
            dealers(req);
        } else if (req.path.equals("/hostd/getdealerinfo.json")) {
            dealerInfo(req);
        } else if (req.path.equals("/api/locator") && req.host.equals("autobodylocator.com")) {
            shops(req);
        } else if (req.path.equals("/maps/api/geocode/json")) {
            geocode(req);
        } else if (req.path.equals("/maps/api/place/autocomplete/json")) {
            // Unlike Google's Place Autocomplete, this only matches the input as a substring of
            // the addresses in addresses.json, and it ignores the key, location bias and types
            // parameters.
            JSONArray predictions = new JSONArray();
            JSONArray addresses = StubServer.readArray("addresses.json");
            for (int i = 0; i < addresses.length(); i++) {
                String formatted = addresses.getJSONObject(i).getString("formatted_address");
                if (formatted.toLowerCase(Locale.US).contains(req.q("input").toLowerCase(Locale.US))) {
                    predictions.put(new JSONObject().put("description", formatted + ", United States"));
                }
            }
            req.json(200, new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions));
        } else if (req.path.equals("/maps/api/staticmap")) {
            // Always a plain grey PNG of the asked size, unlike the Static Maps API, which draws
            // the map for the given center, zoom and markers; a missing size throws here instead
            // of getting the API's error reply.
            String[] size = req.q("size").split("x");
            req.send(200, "image/png", png(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        } else if (req.path.equals("/services/rest/") || req.path.equals("/services/rest")) {
            // flickr.urls.lookupUser: the user id is the last path segment of the asked url
            String url = req.q("url");
            // Flickr would return the account's own NSID, but here the id is always the last path
            // segment plus @N00, method and api_key are ignored, and the reply is always wrapped
            // in jsonFlickrApi even when nojsoncallback=1 is asked.
            String name = url.substring(url.replaceAll("/+$", "").lastIndexOf('/') + 1).replace("/", "");
            req.send(200, "application/json", "jsonFlickrApi(" + new JSONObject().put("stat", "ok")
                    .put("user", new JSONObject().put("id", name + "@N00").put("username", new JSONObject().put("_content", name))) + ")");
        } else {
            JSONObject links = StubServer.readObject("links.json");
            String target = links.optString(req.host + req.path, null);
            if (target != null) {
                req.header("Location", target);
                req.send(302, "text/html", "");
            } else if (links.getJSONArray("pages").toString().contains("\"" + req.host + "\"")) {
                req.send(200, "text/html;charset=utf-8", "<html><head><title>" + req.host + "</title></head><body><h1>"
                        + req.host + "</h1><p>" + req.path + "</p></body></html>");
            } else {
                return false;
            }
        }
        return true;
    }

    private void parse(StubServer.Request req) throws Exception {
        String p = req.path.replaceFirst("^/1/", "");
        JSONObject body = req.body.length == 0 ? new JSONObject() : new JSONObject(new String(req.body, StandardCharsets.UTF_8));
        if (p.startsWith("functions/")) {
            String fn = p.substring("functions/".length());
            if (fn.equals("resolveVIN")) {
                req.json(200, new JSONObject().put("result", resolveVin(body.optString("vin"))));
            } else if (fn.equals("createRecallTracker") || fn.equals("removeRecallTracker")) {
                Set<String> vins = recallTrackers.computeIfAbsent(body.optString("installationObjectId"), k -> ConcurrentHashMap.newKeySet());
                if (fn.startsWith("create")) vins.add(body.optString("vin")); else vins.remove(body.optString("vin"));
                req.json(200, new JSONObject().put("result", "ok"));
            } else {
                req.json(400, new JSONObject().put("code", 141).put("error", "function not found: " + fn));
            }
        } else if (p.equals("config")) {
            req.json(200, new JSONObject().put("params", StubServer.readObject("parse-config.json")));
        } else if (p.startsWith("events/")) {
            events.add(p.substring("events/".length()) + (body.has("dimensions") ? " " + body.get("dimensions") : ""));
            req.json(200, new JSONObject());
        } else if (p.startsWith("classes/_Installation") || p.startsWith("installations")) {
            // Unlike Parse, a create sends no Location header, an update answers with objectId and
            // createdAt besides updatedAt, both times are one fixed value, and the installation's
            // fields are never stored.
            String id = p.contains("/") && p.lastIndexOf('/') > p.indexOf('/') ? p.substring(p.lastIndexOf('/') + 1)
                    : UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            req.json(p.contains("/") && p.lastIndexOf('/') > p.indexOf('/') ? 200 : 201, new JSONObject().put("objectId", id)
                    .put("createdAt", "2016-11-01T00:00:00.000Z").put("updatedAt", "2016-11-01T00:00:00.000Z"));
        } else if (p.equals("classes/DynamicWidget")) {
            // the SDK sends a find as a POST with its parameters in the JSON body; a GET has them in the URL
            String w = body.optString("where", req.q("where"));
            // Only an equality on Brand is honoured; other where constraints, limit, skip and
            // order are ignored, while Parse would apply them.
            JSONObject where = new JSONObject(w.isEmpty() ? "{}" : w);
            JSONArray rows = StubServer.readArray("dynamic-widgets.json"), results = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
                if (!where.has("Brand") || where.getString("Brand").equals(row.getString("Brand"))) {
                    JSONObject image = row.getJSONObject("image");
                    image.put("url", "https://idn.identity-provider.example/images/" + image.getString("name"));
                    results.put(row);
                }
            }
            req.json(200, new JSONObject().put("results", results));
        } else {
            req.json(404, new JSONObject().put("code", 101).put("error", "not found: " + p));
        }
    }

    /**
     * Graph API: a page's posts (GET /{page}/posts, newest first, the asked fields only, at most
     * limit, default 25) and a post's picture (GET /{post id}/picture). Needs an access_token.
     */
    private void facebook(StubServer.Request req) throws Exception {
        String[] parts = req.path.replaceFirst("^/(v[0-9.]+/)?", "").split("/");
        // Any non-empty access_token is accepted, whereas the Graph API rejects an invalid or
        // expired one.
        if (req.q("access_token").isEmpty()) {
            req.json(400, new JSONObject().put("error", new JSONObject().put("message", "An active access token must be used to query information about the current user.")
                    .put("type", "OAuthException").put("code", 2500)));
            return;
        }
        JSONObject social = StubServer.readObject("social.json");
        if (parts.length == 2 && parts[1].equals("picture")) {
            String[] id = parts[0].split("_");
            for (java.util.Iterator<String> names = social.keys(); names.hasNext(); ) {
                JSONObject account = social.getJSONObject(names.next());
                JSONArray posts = account.getJSONArray("posts");
                for (int i = 0; id.length == 2 && i < posts.length(); i++) {
                    JSONObject post = posts.getJSONObject(i);
                    if (account.getString("page_id").equals(id[0]) && post.getString("id").equals(id[1]) && post.has("picture")) {
                        req.send(200, "image/png", java.nio.file.Files.readAllBytes(StubServer.DATA.resolve("images").resolve(post.getString("picture"))));
                        return;
                    }
                }
            }
        }
        JSONObject account = parts.length == 2 && parts[1].equals("posts") ? socialAccount(social, parts[0]) : null;
        if (account == null) {
            req.json(404, new JSONObject().put("error", new JSONObject().put("message", "(#803) Some of the aliases you requested do not exist: " + parts[0])
                    .put("type", "OAuthException").put("code", 803)));
            return;
        }
        List<String> fields = java.util.Arrays.asList((req.q("fields").isEmpty() ? "id,message,created_time" : req.q("fields")).split(","));
        int limit = req.q("limit").isEmpty() ? 25 : Integer.parseInt(req.q("limit"));
        JSONArray posts = account.getJSONArray("posts"), data = new JSONArray();
        java.text.SimpleDateFormat in = socialDate("yyyy-MM-dd'T'HH:mm:ss"), out = socialDate("yyyy-MM-dd'T'HH:mm:ssZ");
        for (int i = 0; i < posts.length() && i < limit; i++) {
            JSONObject post = posts.getJSONObject(i);
            String id = account.getString("page_id") + "_" + post.getString("id");
            JSONObject all = new JSONObject().put("id", id).put("message", post.getString("text"))
                    .put("created_time", out.format(in.parse(post.getString("created"))));
            if (post.has("picture")) all.put("full_picture", "https://graph.facebook.com/" + id + "/picture");
            if (post.has("link")) all.put("link", post.getString("link"));
            if (post.has("video")) all.put("source", post.getString("video"));
            JSONObject shown = new JSONObject();
            for (String f : fields) if (all.has(f)) shown.put(f, all.get(f));
            data.put(shown);
        }
        // No paging object is added, unlike the Graph API, so a client asking for a next page
        // finds none.
        req.json(200, new JSONObject().put("data", data));
    }

    /**
     * Twitter REST 1.1: a user's timeline (GET /1.1/statuses/user_timeline.json?screen_name=,
     * newest first, at most count, default 20) with the post's picture as its media entity, and
     * the picture itself (GET /media/{name}, served here as only this host is covered). Needs a
     * bearer token.
     */
    private void twitter(StubServer.Request req) throws Exception {
        if (req.path.startsWith("/media/")) {
            java.nio.file.Path file = StubServer.DATA.resolve("images").resolve(req.path.substring("/media/".length()).replace("/", ""));
            if (java.nio.file.Files.isRegularFile(file)) req.send(200, "image/png", java.nio.file.Files.readAllBytes(file));
            else req.json(404, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", 34).put("message", "Sorry, that page does not exist."))));
            return;
        }
        String auth = req.header("Authorization");
        // Any non-empty bearer token passes, whereas Twitter rejects an invalid or expired one
        // with code 89.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
            req.json(400, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", 215).put("message", "Bad Authentication data."))));
            return;
        }
        JSONObject account = req.path.equals("/1.1/statuses/user_timeline.json") ? socialAccount(StubServer.readObject("social.json"), req.q("screen_name")) : null;
        if (account == null) {
            req.json(404, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", 34).put("message", "Sorry, that page does not exist."))));
            return;
        }
        // since_id, max_id, exclude_replies and include_rts are ignored here, though Twitter's
        // user_timeline honours them.
        int count = req.q("count").isEmpty() ? 20 : Integer.parseInt(req.q("count"));
        JSONArray posts = account.getJSONArray("posts"), tweets = new JSONArray();
        java.text.SimpleDateFormat in = socialDate("yyyy-MM-dd'T'HH:mm:ss"), out = socialDate("EEE MMM dd HH:mm:ss Z yyyy");
        for (int i = 0; i < posts.length() && i < count; i++) {
            JSONObject post = posts.getJSONObject(i);
            JSONObject entities = new JSONObject().put("hashtags", new JSONArray()).put("urls", new JSONArray());
            if (post.has("picture")) {
                entities.put("media", new JSONArray().put(new JSONObject().put("type", "photo")
                        .put("media_url_https", "https://api.twitter.com/media/" + post.getString("picture"))));
            }
            tweets.put(new JSONObject().put("id_str", post.getString("id")).put("id", Long.parseLong(post.getString("id")))
                    .put("text", post.getString("text")).put("created_at", out.format(in.parse(post.getString("created"))))
                    .put("entities", entities).put("user", new JSONObject().put("screen_name", req.q("screen_name"))));
        }
        req.json(200, tweets);
    }

    /** The account of social.json with that name (any case) or page id, or null. */
    private static JSONObject socialAccount(JSONObject social, String name) throws Exception {
        for (java.util.Iterator<String> keys = social.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject account = social.getJSONObject(key);
            if (key.equalsIgnoreCase(name) || account.getString("page_id").equals(name)) return account;
        }
        return null;
    }

    private static java.text.SimpleDateFormat socialDate(String pattern) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The catalog id of the vehicle the VIN names, or "" for an unknown VIN. */
    static String resolveVin(String vin) throws Exception {
        JSONObject v = StubServer.readObject("vehicles.json").optJSONObject(vin.toUpperCase(Locale.US));
        if (v == null) return "";
        JSONArray catalog = StubServer.readArray("catalog.json");
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject e = catalog.getJSONObject(i);
            if (e.getString("brand").equalsIgnoreCase(v.getString("brand")) && e.getString("model").equalsIgnoreCase(v.getString("model"))
                    && e.getString("year").equals(v.getString("year"))) {
                return e.getString("id");
            }
        }
        return "";
    }

    private void recalls(StubServer.Request req) throws Exception {
        JSONArray recalls = StubServer.readObject("recalls.json").optJSONArray(req.q("vin").toUpperCase(Locale.US));
        JSONObject out;
        if (recalls == null) {
            out = new JSONObject().put("recall_status", "failure").put("recall_status_desc", "No Incomplete Recall Exists");
        } else {
            out = new JSONObject().put("recall_status", "success").put("RecallDetails", recalls);
        }
        req.send(200, "text/plain", "<pre>" + out + "</pre>");
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.toRadians(lat2 - lat1), s = Math.toRadians(lon2 - lon1);
        double a = Math.sin(r / 2) * Math.sin(r / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(s / 2) * Math.sin(s / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void dealers(StubServer.Request req) throws Exception {
        double lat = Double.parseDouble(req.q("lat")), lon = Double.parseDouble(req.q("lon"));
        double radius = req.q("radius").isEmpty() ? 100 : Double.parseDouble(req.q("radius"));
        JSONArray all = StubServer.readArray("dealers.json");
        List<JSONObject> near = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            double dist = miles(lat, lon, d.getDouble("latitude"), d.getDouble("longitude"));
            if (dist <= radius) {
                JSONObject out = new JSONObject();
                for (String k : new String[]{"address", "city", "dealerCode", "name", "state", "zipCode", "eSchedulingURL"}) out.put(k, d.getString(k));
                out.put("latitude", d.get("latitude").toString()).put("longitude", d.get("longitude").toString())
                        .put("distance", String.format(Locale.US, "%.2f", dist));
                near.add(out);
            }
        }
        near.sort((a, b) -> Double.compare(Double.parseDouble(a.optString("distance")), Double.parseDouble(b.optString("distance"))));
        req.json(200, new JSONArray().put(new JSONObject().put("result", "SUCCESS")
                .put("data", new JSONObject().put("dealers", new JSONArray(near)))));
    }

    private void dealerInfo(StubServer.Request req) throws Exception {
        JSONArray all = StubServer.readArray("dealers.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (d.getString("dealerCode").equals(req.q("dealerCode"))) {
                req.json(200, new JSONArray().put(new JSONObject().put("result", "SUCCESS").put("data", new JSONObject()
                        .put("dealer", d.getJSONObject("details")).put("dealerHours", d.getJSONArray("hours")))));
                return;
            }
        }
        req.json(200, new JSONArray().put(new JSONObject().put("result", "FAILURE").put("data", new JSONObject())));
    }

    private void shops(StubServer.Request req) throws Exception {
        JSONObject place = null;
        JSONArray addresses = StubServer.readArray("addresses.json");
        for (int i = 0; i < addresses.length() && place == null; i++) {
            if (addresses.getJSONObject(i).getString("zip").equals(req.q("zip"))) place = addresses.getJSONObject(i);
        }
        JSONArray shops = StubServer.readArray("shops.json");
        List<JSONObject> near = new ArrayList<>();
        double range = req.q("range").isEmpty() ? 150 : Double.parseDouble(req.q("range"));
        for (int i = 0; place != null && i < shops.length(); i++) {
            JSONObject s = shops.getJSONObject(i);
            JSONObject gps = s.getJSONObject("gps_coords");
            double dist = miles(place.getDouble("lat"), place.getDouble("lng"), gps.getDouble("lat"), gps.getDouble("long"));
            if (dist <= range) {
                near.add(s.put("distance", dist));
            }
        }
        near.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        int max = req.q("max_return").isEmpty() ? 5 : Integer.parseInt(req.q("max_return"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < near.size() && i < max; i++) list.put(near.get(i));
        req.json(200, new JSONObject().put("shop_list", list));
    }

    private void geocode(StubServer.Request req) throws Exception {
        JSONArray addresses = StubServer.readArray("addresses.json");
        JSONObject best = null;
        if (!req.q("latlng").isEmpty()) {
            String[] ll = req.q("latlng").split(",");
            // Reverse geocoding gives only the nearest listed address closer than 25 miles, or
            // ZERO_RESULTS, whereas Google returns several results of different precision; the key
            // is ignored.
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]), bestDist = 25;
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject a = addresses.getJSONObject(i);
                double d = miles(lat, lng, a.getDouble("lat"), a.getDouble("lng"));
                if (d < bestDist) {
                    bestDist = d;
                    best = a;
                }
            }
        } else {
            String q = req.q("address").toLowerCase(Locale.US).replace(", united states", "");
            for (int i = 0; i < addresses.length() && best == null; i++) {
                JSONObject a = addresses.getJSONObject(i);
                if (!q.isEmpty() && (a.getString("formatted_address").toLowerCase(Locale.US).contains(q) || a.getString("zip").equals(q))) best = a;
            }
        }
        if (best == null) {
            req.json(200, new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()));
            return;
        }
        JSONArray components = new JSONArray();
        String[][] parts = {{"number", "street_number"}, {"street", "route"}, {"city", "locality"}, {"county", "administrative_area_level_2"},
                {"state", "administrative_area_level_1"}, {"zip", "postal_code"}};
        for (String[] part : parts) {
            String v = best.getString(part[0]);
            // Google gives abbreviated short_name values such as a state's code, but here
            // short_name and long_name are always the same string.
            components.put(new JSONObject().put("short_name", v).put("long_name", v).put("types", new JSONArray().put(part[1])));
        }
        JSONObject result = new JSONObject().put("formatted_address", best.getString("formatted_address")).put("address_components", components)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", best.getDouble("lat")).put("lng", best.getDouble("lng"))));
        req.json(200, new JSONObject().put("status", "OK").put("results", new JSONArray().put(result)));
    }

    /** A plain light-grey PNG of the asked size (the static map is a renderer's picture). */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) raw.write(new byte[]{(byte) 0xdd, (byte) 0xe3, (byte) 0xe8});
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w,
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
