/*
 * Serves the identity host: /auth/id hands out a random salt and nonce, /auth/pass accepts one
 * answer per nonce and sets a session cookie, and the bundle calls answer only with that cookie,
 * while images and videos under data are served without one. Nonces and sessions live only in this
 * object's memory, so a restart signs everyone out and a nonce used twice fails with 403.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the identity/content server (idnUrl): the salt/nonce challenge and its check, the
 * session cookie, the catalog (data/catalog.json), version checks, the zip bundles built from the
 * sample manual in data/packs/ (vehicle, brand and "mopar" packs), images (data/images/) and the
 * manual's videos (data/videos/).
 */
class ContentService {

    /** The challenge password the app hashes (its own placeholder constant). */
    static final String PASSWORD = "IDN_PASSWORD_PLACEHOLDER";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> saltByNonce = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    boolean handle(StubServer.Request req) throws Exception {
        if (!req.host.startsWith("idn")) return false;
        switch (req.path) {
            case "/auth/id": {
                String salt = hex(8), nonce = hex(8);
                saltByNonce.put(nonce, salt);
                req.json(200, new JSONObject().put("salt", salt).put("nonce", nonce));
                return true;
            }
            case "/auth/pass": {
                String salt = saltByNonce.remove(req.q("nonce"));
                if (salt == null || !req.q("pass").equals(challenge(salt, req.q("nonce")))) {
                    req.send(403, "text/plain", "authentication failed");
                    return true;
                }
                String session = hex(16);
                sessions.add(session);
                req.header("Set-Cookie", "idn_session=" + session + "; Path=/; Secure");
                req.send(200, "text/plain", "ok");
                return true;
            }
            case "/bundle/items":
                if (signedIn(req)) items(req);
                return true;
            case "/bundle/retrieveItem":
                if (signedIn(req)) retrieveItem(req);
                return true;
            default:
                Path file = StubServer.DATA.resolve("images").resolve(req.path.substring(req.path.lastIndexOf('/') + 1));
                if (req.path.startsWith("/images/") && Files.isRegularFile(file)) {
                    req.header("Etag", "\"" + Files.getLastModifiedTime(file).toMillis() + "\"");
                    req.send(200, "image/png", Files.readAllBytes(file));
                    return true;
                }
                Path video = StubServer.DATA.resolve("videos").resolve(req.path.substring(req.path.lastIndexOf('/') + 1));
                if (req.path.startsWith("/videos/") && Files.isRegularFile(video)) {
                    req.send(200, "video/mp4", Files.readAllBytes(video));
                    return true;
                }
                return false;
        }
    }

    static String challenge(String salt, String nonce) throws Exception {
        return sha256(nonce + sha256(sha256(salt + sha256(PASSWORD))));
    }

    private boolean signedIn(StubServer.Request req) throws Exception {
        String cookie = req.header("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String p = part.trim();
                if (p.startsWith("idn_session=") && sessions.contains(p.substring("idn_session=".length()))) {
                    return true;
                }
            }
        }
        req.send(401, "text/plain", "no session");
        return false;
    }

    /** The catalog for a language, or with brand/model/year the one entry's id and version. */
    private void items(StubServer.Request req) throws Exception {
        JSONArray catalog = StubServer.readArray("catalog.json");
        JSONArray out = new JSONArray();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject e = catalog.getJSONObject(i);
            if (req.query.containsKey("brand")) {
                if (matches(e, req)) out.put(new JSONObject().put("id", e.getString("id")).put("version", e.getString("version")));
            } else {
                JSONObject entry = new JSONObject(e.toString());
                entry.remove("pack");
                entry.put("language", req.q("language"));
                entry.put("market", req.q("market"));
                out.put(entry);
            }
        }
        req.json(200, out);
    }

    private static boolean matches(JSONObject e, StubServer.Request req) throws Exception {
        String model = req.q("model");
        String year = req.q("year").isEmpty() ? "0" : req.q("year");
        if (req.q("brand").equalsIgnoreCase("mopar")) {
            return e.getString("brand").equalsIgnoreCase("mopar");
        }
        return e.getString("brand").equalsIgnoreCase(req.q("brand"))
                && (model.isEmpty() || e.getString("model").equalsIgnoreCase(model))
                && e.getString("year").equals(year);
    }

    /** The zip of the asked pack: the sample manual's files with the vehicle's names filled in. */
    private void retrieveItem(StubServer.Request req) throws Exception {
        JSONArray catalog = StubServer.readArray("catalog.json");
        JSONObject entry = null;
        for (int i = 0; i < catalog.length() && entry == null; i++) {
            if (matches(catalog.getJSONObject(i), req)) entry = catalog.getJSONObject(i);
        }
        if (entry == null) {
            req.send(404, "text/plain", "no such bundle");
            return;
        }
        req.send(200, "application/zip", zip(entry));
    }

    static byte[] zip(JSONObject entry) throws Exception {
        Path dir = StubServer.DATA.resolve("packs").resolve(entry.getString("pack"));
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(Files::isRegularFile).sorted().forEach(files::add);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                byte[] data = Files.readAllBytes(f);
                String name = f.getFileName().toString();
                if (name.endsWith(".json") || name.endsWith(".html")) {
                    data = new String(data, StandardCharsets.UTF_8)
                            .replace("{BRAND}", entry.optString("brand_display", entry.getString("brand")))
                            .replace("{MODEL}", entry.optString("model_display", entry.getString("model")))
                            .replace("{YEAR}", entry.getString("year"))
                            .replace("{TIMESTAMP}", entry.getString("timestamp"))
                            .getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    static String sha256(String s) throws Exception {
        return toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
