/*
 * Every request is logged, then checked against the down list, then offered to the content, owners
 * and other handlers in that order. The first handler that returns true answers it, so a host and
 * path claimed by an earlier handler never reaches a later one. Any exception from a handler
 * becomes a 500 whose body is the exception text.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.http.spi.JettyHttpServer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app calls, which can't be had here: the identity/content server,
 * OAuth sign-in, the owners services, the service contract and loyalty services, Parse, recalls,
 * dealers, repair shops, the maps web services, social links and display-only pages. One HTTPS server on port 443 and one HTTP server on port 80 of this machine answer
 * every host name; the JVM reaches them through its hosts file (data/hosts, given with
 * -Djdk.net.hosts.file) and trusts their self-signed certificate (data/server.p12) through
 * -Djavax.net.ssl.trustStore=data/truststore.p12. The app's URLs stay as written. The answers are
 * computed from the request and the small data in data/; what clients change is kept in memory.
 * Both are Jetty's, through its com.sun.net.httpserver API: they take a request target as the app
 * sends it ("//hostd/..."), which the JDK's own server refuses in its later builds.
 */
public class StubServer {

    public static final Path DATA = Paths.get(System.getProperty("user.dir"), "stubs", "server", "data");

    private static StubServer running;

    /** Every request received, as "METHOD host/path?query" (kept so that a test can see them). */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Services taken down: a request whose host + path starts with one of these is answered 503
     * (e.g. "www.recall-service.example"), a Parse cloud function 400 with code 141 (e.g.
     * "api.parse.com/1/functions/createRecallTracker").
     */
    public static final Set<String> down = ConcurrentHashMap.newKeySet();

    private static boolean isDown(Request req) {
        for (String d : down) if ((req.host + req.path).startsWith(d)) return true;
        return false;
    }

    private final JettyHttpServer https;
    private final JettyHttpServer http;
    final ContentService content = new ContentService();
    final OwnersServices owners = new OwnersServices();
    final OtherServices others = new OtherServices();

    /**
     * Starts the servers; later calls from the same class loader return the running ones. Servers
     * started from another class loader (an earlier test's Robolectric sandbox) are stopped first,
     * so each test gets servers with fresh state.
     */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            Object earlier = System.getProperties().get(StubServer.class.getName());
            if (earlier instanceof Runnable) ((Runnable) earlier).run();
            running = new StubServer();
            System.getProperties().put(StubServer.class.getName(), (Runnable) StubServer::stop);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.http.stop(0);
            running = null;
        }
    }

    private StubServer() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setSslContext(sslContext());
        https = server(new InetSocketAddress(local, 443), new SslConnectionFactory(tls, "http/1.1"));
        http = server(new InetSocketAddress(local, 80), null);
        https.start();
        try {
            http.start();
        } catch (RuntimeException e) {
            https.stop(0);
            throw e;
        }
    }

    /** A server on the address, HTTPS when given TLS; request targets pass as sent. */
    private JettyHttpServer server(InetSocketAddress address, SslConnectionFactory tls) throws IOException {
        HttpConfiguration config = new HttpConfiguration();
        config.setUriCompliance(UriCompliance.LEGACY);
        Server server = new Server();
        server.setHandler(new ContextHandlerCollection());
        HttpConnectionFactory http = new HttpConnectionFactory(config);
        ServerConnector connector = tls == null ? new ServerConnector(server, http) : new ServerConnector(server, tls, http);
        connector.setHost(address.getAddress().getHostAddress());
        connector.setPort(address.getPort());
        server.addConnector(connector);
        JettyHttpServer result = new JettyHttpServer(server, false, config);
        result.bind(address, 0); // takes the connector above
        result.createContext("/", this::handle);
        return result;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DATA.resolve("server.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request req = new Request(ex);
            requests.add(req.method + " " + req.host + req.target);
            if (isDown(req) && req.path.startsWith("/1/functions/")) {
                // a failing Parse cloud function: its error shape (the SDK does not retry it)
                req.json(400, new JSONObject().put("code", 141).put("error", "service unavailable"));
            } else if (isDown(req)) {
                req.json(503, new JSONObject().put("code", 1).put("error", "service unavailable"));
            } else if (!content.handle(req) && !owners.handle(req) && !others.handle(req)) {
                req.send(404, "text/plain", "no such page: " + req.host + req.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new Request(ex).send(500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** One request: its host, path, query parameters, headers and body, and the ways to answer it. */
    static class Request {
        final HttpExchange ex;
        final String host;
        final String path;
        final String target;
        final String method;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            // the request line's target as sent ("//hostd/..." must not read as an authority)
            String raw = ex.getRequestURI().getRawQuery();
            target = ex.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw);
            path = ex.getRequestURI().getRawPath().replaceAll("//+", "/");
            method = ex.getRequestMethod();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(out);
            body = out.toByteArray();
        }

        String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        boolean hostIs(String... names) {
            for (String n : names) if (host.equals(n)) return true;
            return false;
        }

        void header(String name, String value) {
            ex.getResponseHeaders().add(name, value);
        }

        void send(int code, String type, byte[] data) throws IOException {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }

        void send(int code, String type, String text) throws IOException {
            send(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        void json(int code, Object json) throws IOException {
            send(code, "application/json;charset=utf-8", json.toString());
        }
    }

    static JSONObject readObject(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
    }

    static JSONArray readArray(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
    }

    /** Runs the servers until the process ends (the README's start runs them inside its own JVM). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }
}
