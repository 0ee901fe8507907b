package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for OAuth sign-in (oauthUrl), the owners services (b2cServicesUrl), the service
 * contract service and the loyalty (Jeep Wave) service and portal. Users, their vehicles, dealer
 * service records, schedules and contracts come from data/users.json and data/vehicles.json;
 * tokens, profile changes, stored mileages and owner service records (starting from each
 * vehicle's owner_history) are kept in memory.
 */
class OwnersServices {

    private final SecureRandom random = new SecureRandom();
    private JSONArray users;
    private JSONObject vehicles;
    /** access token -> uid, refresh token -> uid, portal session -> portal body */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> portalSessions = new ConcurrentHashMap<>();
    /** vin -> owner service records */
    private final Map<String, List<JSONObject>> ownerRecords = new ConcurrentHashMap<>();
    private int nextServiceId = 1000;

    private synchronized void load() throws Exception {
        if (users == null) {
            users = StubServer.readArray("users.json");
            vehicles = StubServer.readObject("vehicles.json");
        }
    }

    boolean handle(StubServer.Request req) throws Exception {
        load();
        if (req.host.startsWith("oauth") && req.path.equals("/as/token.oauth2")) {
            token(req);
        } else if (req.host.contains("services") || req.host.contains("b2csvcs")) {
            if (!req.path.startsWith("/OAuth")) return false;
            if (req.path.endsWith("GetTempPwdServlet")) {
                req.json(200, lnr(new JSONObject().put("status", user(req.q("PRF_EMAIL")) != null)));
                return true;
            }
            JSONObject user = user(tokens.get(req.q("OAuth_token")));
            if (user == null) {
                req.json(401, new JSONObject().put("error", "invalid_token").put("error_description", "Access token is not valid"));
                return true;
            }
            owners(req, user);
        } else if (req.path.equals("/srvcont/CustomerController") && req.host.endsWith("chrysler.com")) {
            contract(req);
        } else if (req.host.contains("vip.") || req.host.contains("partsclub")) {
            loyalty(req);
        } else {
            return false;
        }
        return true;
    }

    private JSONObject user(String name) throws Exception {
        if (name == null) return null;
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("uid").equalsIgnoreCase(name) || u.getJSONObject("profile").getString("email").equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private void token(StubServer.Request req) throws Exception {
        JSONObject user = null;
        if ("password".equals(req.q("grant_type"))) {
            JSONObject u = user(req.q("username"));
            if (u != null && u.getString("password").equals(req.q("password"))) user = u;
        } else if ("refresh_token".equals(req.q("grant_type"))) {
            user = user(refreshTokens.get(req.q("refresh_token")));
        }
        if (user == null) {
            req.json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid username or password"));
            return;
        }
        String access = newToken(), refresh = newToken();
        tokens.put(access, user.getString("uid"));
        refreshTokens.put(refresh, user.getString("uid"));
        // The stub sends expires_in 3600 but never records when a token was issued and never
        // removes entries from tokens or refreshTokens. An access token here therefore stays valid
        // for as long as the server runs. An OAuth server instead rejects a token once the
        // lifetime it announced has passed.
        JSONObject out = new JSONObject().put("access_token", access).put("expires_in", 3600).put("token_type", "Bearer");
        if ("password".equals(req.q("grant_type"))) out.put("refresh_token", refresh);
        req.json(200, out);
    }

    private static JSONObject lnr(JSONObject body) throws Exception {
        return new JSONObject().put("lnr_service", body);
    }

    private void owners(StubServer.Request req, JSONObject user) throws Exception {
        JSONObject profile = user.getJSONObject("profile");
        String action = req.q("action");
        if (req.path.endsWith("LDAPvalidationServlet")) {
            JSONObject u = user(req.q("PRF_EMAIL"));
            req.json(200, lnr(u == null ? new JSONObject().put("status", false) : new JSONObject().put("status", true).put("uid", u.getString("uid"))));
        } else if (req.path.endsWith("GetProfileServlet")) {
            if (!user.getString("uid").equalsIgnoreCase(req.q("USERNAME"))) {
                req.json(200, lnr(new JSONObject().put("status", false)));
                return;
            }
            JSONObject out = new JSONObject(profile.toString()).put("uid", user.getString("uid")).put("status", true)
                    .put("loginTime", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date()));
            req.json(200, lnr(out));
        } else if (req.path.endsWith("UpdateProfileServlet")) {
            String[][] fields = {{"PRF_EMAIL", "email"}, {"PRF_GIVENNAME", "firstname"}, {"PRF_MIDDLENAME", "middleName"},
                    {"PRF_FAMILYNAME", "lastname"}, {"PRF_HOMEAREACODE", "homePhoneAreaCode"}, {"PRF_HOMEPHONENUMBER", "homePhoneNumber"},
                    {"PRF_HOMEADDRESSLINE1", "addressLine1"}, {"PRF_HOMEADDRESSLINE2", "addressLine2"}, {"PRF_HOMEADDRESSSTATE", "state"},
                    {"PRF_HOMEADDRESSCITY", "city"}, {"PRF_HOMEADDRESSZIPCODE", "zip"}};
            boolean ok = req.q("userPassword").equals(req.q("confirmUserPassword"));
            if (ok) {
                for (String[] f : fields) {
                    if (req.query.containsKey(f[0])) profile.put(f[1], req.q(f[0]));
                }
                if (!req.q("userPassword").isEmpty()) user.put("password", req.q("userPassword"));
            }
            req.json(200, lnr(new JSONObject().put("status", ok)));
        } else if ("REQUESTVEHICLE".equals(action)) {
            JSONArray list = new JSONArray();
            JSONArray vins = user.getJSONArray("vins");
            for (int i = 0; i < vins.length(); i++) {
                JSONObject v = vehicles.getJSONObject(vins.getString(i));
                list.put(new JSONObject().put("vehicle_details", new JSONObject().put("model_year", v.getString("year"))
                        .put("vehicle_brand", v.getString("brand")).put("vehicle_desc", v.getString("desc"))
                        .put("VIN", vins.getString(i)).put("purchase_date", v.getString("purchase_date"))
                        .put("asgnDealerName", v.getString("dealer"))));
            }
            req.json(200, new JSONObject().put("ocu_service", new JSONObject().put("status", "success")
                    .put("customerId", user.getString("customerId")).put("owner_vehicle_info", list)));
        } else if ("MaintSchedule".equals(action) || "StoreUEM".equals(action)) {
            maintenance(req, action);
        } else if ("ViewServiceHistory".equals(action) || "ModifyServiceHistory".equals(action) || "DeleteServiceHistory".equals(action)) {
            ownerHistory(req, action);
        } else if ("viewservicehistory".equals(action)) {
            dealerHistory(req);
        } else {
            req.json(404, new JSONObject().put("error", "unknown action"));
        }
    }

    private JSONObject vehicle(String vin) throws Exception {
        return vehicles.optJSONObject(vin == null ? "" : vin.toUpperCase(Locale.US));
    }

    private static JSONObject failure(String service, String description) throws Exception {
        return new JSONObject().put(service, new JSONObject().put("status", "failure").put("error_desc", description));
    }

    /**
     * Next service every "interval" miles above the last reading; recommendations by that mileage.
     * StoreUEM stores the given reading and answers with the schedule at it.
     */
    private void maintenance(StubServer.Request req, String action) throws Exception {
        JSONObject v = vehicle(req.q("vin"));
        if (v == null) {
            req.json(200, failure("msws_service", "Invalid VIN"));
            return;
        }
        int uem = req.q("uem").matches("\\d+") ? Integer.parseInt(req.q("uem")) : 0;
        JSONObject service = new JSONObject().put("status", "success").put("vin", req.q("vin")).put("user_id", req.q("userid"));
        String today = new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date());
        if ("StoreUEM".equals(action)) {
            // the stored reading, and the schedule at it
            v.put("mileage", uem).put("mileage_date", today);
        } else if (uem > v.getInt("mileage")) {
            // a schedule asked at a higher mileage takes it as the latest reading
            v.put("mileage", uem).put("mileage_date", today);
        }
        int odometer = v.getInt("mileage");
        int interval = v.getJSONObject("schedule").getInt("interval");
        int next = (odometer / interval + 1) * interval;
        JSONArray recs = new JSONArray();
        JSONArray items = v.getJSONObject("schedule").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (next % item.getInt("every") == 0) {
                recs.put(new JSONObject().put("ser_rec_priority", item.getString("priority")).put("ser_rec_desc", item.getString("desc")));
            }
        }
        service.put("maintenance_schedule", new JSONObject().put("future_maintenance_mileage", next)
                .put("last_odometer_reading", v.getInt("mileage")).put("last_odometer_reading_date", v.getString("mileage_date")));
        service.put("service_recommendation_future", new JSONObject().put("service_rec", recs));
        req.json(200, new JSONObject().put("msws_service", service));
    }

    private void ownerHistory(StubServer.Request req, String action) throws Exception {
        // The app's delete call sends the user id as vin and the VIN as userid.
        String vin = vehicle(req.q("vin")) != null ? req.q("vin").toUpperCase(Locale.US) : req.q("userid").toUpperCase(Locale.US);
        if (vehicle(vin) == null) {
            req.json(200, failure("ncsvchstry_service", "Invalid VIN"));
            return;
        }
        if (!ownerRecords.containsKey(vin)) {
            // the owner records already on file for the vehicle
            List<JSONObject> list = new ArrayList<>();
            JSONArray known = vehicle(vin).optJSONArray("owner_history");
            for (int i = 0; known != null && i < known.length(); i++) list.add(new JSONObject(known.getJSONObject(i).toString()));
            ownerRecords.putIfAbsent(vin, list);
        }
        List<JSONObject> records = ownerRecords.get(vin);
        JSONObject service = new JSONObject().put("status", "success").put("vin", vin);
        synchronized (records) {
            if ("ViewServiceHistory".equals(action)) {
                JSONArray categories = StubServer.readArray("service-categories.json");
                service.put("service_category_list", new JSONObject().put("service_category_details", categories));
                service.put("service_history_records", new JSONObject().put("service_details", new JSONArray(records)));
            } else {
                String id = req.q("servicehistoryid");
                JSONObject found = null;
                for (Iterator<JSONObject> it = records.iterator(); it.hasNext(); ) {
                    JSONObject r = it.next();
                    if (r.getString("service_id").equals(id)) {
                        found = r;
                        if ("DeleteServiceHistory".equals(action)) it.remove();
                    }
                }
                if ("ModifyServiceHistory".equals(action)) {
                    if (req.q("servicedate").isEmpty() || req.q("category").isEmpty() || !req.q("odometer").matches("\\d+")) {
                        req.json(200, failure("ncsvchstry_service", "Missing required field"));
                        return;
                    }
                    if (found == null) {
                        found = new JSONObject().put("service_id", String.valueOf(nextServiceId++));
                        records.add(found);
                    }
                    found.put("service_category", req.q("category")).put("service_date", req.q("servicedate"))
                            .put("location", req.q("location")).put("odometer_reading", Integer.parseInt(req.q("odometer")))
                            .put("service_provider", req.q("serviceprovider"))
                            .put("service_desc", req.q("servicedesc").isEmpty() ? "{}" : req.q("servicedesc"));
                } else if (found == null) {
                    req.json(200, failure("ncsvchstry_service", "No such service record"));
                    return;
                }
                service.put("service_id", found.getString("service_id"));
            }
        }
        req.json(200, new JSONObject().put("ncsvchstry_service", service));
    }

    private void dealerHistory(StubServer.Request req) throws Exception {
        JSONObject v = vehicle(req.q("vin"));
        JSONArray records = v == null ? new JSONArray() : v.optJSONArray("dealer_history");
        JSONObject service = new JSONObject().put("Status", "success");
        if (records == null || records.length() == 0) {
            service.put("Status", "failure").put("Error_Code", "2000");
        } else {
            service.put("Error_Code", "0").put("Vehicle_Service_History", new JSONObject().put("Service_Details", records));
        }
        req.json(200, new JSONObject().put("VSI_Service", service));
    }

    private void contract(StubServer.Request req) throws Exception {
        JSONObject v = vehicle(req.q("VIN"));
        JSONObject contract = v == null ? null : v.optJSONObject("contract");
        if (contract == null || !contract.getString("last_name").equalsIgnoreCase(req.q("LNAME").trim())) {
            req.json(200, new JSONObject().put("error_code", "1"));
            return;
        }
        JSONObject summary = new JSONObject(contract.toString());
        summary.remove("last_name");
        req.json(200, new JSONObject().put("error_code", "0").put("contract_summary", summary));
    }

    private void loyalty(StubServer.Request req) throws Exception {
        if (req.path.equals("/api/v1/jeepWaveStatus")) {
            String auth = req.header("Authorization");
            JSONObject v = vehicle(req.q("vinNumber"));
            if (auth == null || !auth.startsWith("Basic ")) {
                req.json(401, new JSONObject().put("errorCode", "401").put("errorMessage", "Not authorized"));
            } else if (v == null) {
                req.json(200, new JSONObject().put("errorCode", "404").put("errorMessage", "Unknown VIN"));
            } else {
                req.json(200, new JSONObject().put("vinVerificationResponse", v.optBoolean("jeep_wave")));
            }
        } else if (req.path.equals("/owner/oauth") && "POST".equals(req.method)) {
            JSONObject body = new JSONObject(new String(req.body, StandardCharsets.UTF_8));
            if (tokens.get(body.optString("AccessToken")) == null) {
                req.send(403, "text/html;charset=utf-8", "<html><body>Not signed in</body></html>");
                return;
            }
            String session = newToken();
            portalSessions.put(session, body);
            req.header("Location", "/owner/home");
            req.header("Set-Cookie", "ASP.NET_SessionId=" + session + "; path=/");
            req.header("Set-Cookie", "FedAuth=" + newToken() + "; path=/");
            req.header("Set-Cookie", "FedAuth1=" + newToken() + "; path=/");
            req.send(302, "text/html;charset=utf-8", "");
        } else if (req.path.equals("/owner/home")) {
            String cookie = req.header("Cookie");
            JSONObject body = null;
            if (cookie != null && cookie.contains("FedAuth1=")) {
                for (String part : cookie.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("ASP.NET_SessionId=")) body = portalSessions.get(p.substring("ASP.NET_SessionId=".length()));
                }
            }
            if (body == null) {
                req.send(403, "text/html;charset=utf-8", "<html><body>Session expired</body></html>");
                return;
            }
            req.send(200, "text/html;charset=utf-8", "<html><body><h1>Welcome, " + body.optString("FirstName")
                    + "</h1><p>Vehicle " + body.optString("VIN") + "</p><p><a href=\"http://jeepwavephone/18005550199\">Call Jeep Wave</a></p>"
                    + "<p><a href=\"http://jeepwavedecline\">No thanks</a></p></body></html>");
        } else {
            req.send(404, "text/plain", "no such page");
        }
    }
}
