/*
 * A stand-in for the publisher's webservice, used by the app's tests and by the run command while
 * the real webservice cannot be reached. It is a small working HTTPS server on 127.0.0.1 that
 * serves exactly the paths the app's webservice client (APIService) calls, with the parameters it
 * sends. It keeps its own state in memory (users, auth tokens, instant-login keys, entitlements,
 * purchases, push tokens and topics, bookmark lists, video markers), seeded at start from the data
 * files on the class path under /webservice/, and computes every answer from that state and the
 * request. The user-info (API key and secret) part of the request URL is ignored. It also serves
 * the site's login page that WebLoginActivity shows (/users/login); a login there is handed to the
 * app by a redirect to /users/login/done?authtoken=TOKEN&expires=SECONDS.
 *
 * The TLS key comes from the PKCS12 keystore named by system property stub.keystore, password
 * stub.keystore.password (default "changeit").
 */
package com.callavia.stubs.webservice;

import com.callavia.stubs.webservice.StandInState.ApiError;
import com.callavia.stubs.webservice.StandInState.Reply;
import com.callavia.stubs.webservice.StandInState.Req;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebserviceStandIn {
    private static final String V1 = "/tncms/webservice/v1/";

    private record Route(String method, Function<Req, Reply> handler) {}

    private final HttpsServer server;
    private final ExecutorService pool;
    private final StandInState state;
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();

    private WebserviceStandIn(HttpsServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
        this.state = new StandInState(() -> "https://127.0.0.1:" + port());
        StandInState s = state;
        get(V1 + "editorial/get", s::getArticle);
        get(V1 + "editorial/search", s::search);
        get(V1 + "app/profile_versions", s::profileVersions);
        get(V1 + "app/notification", s::notification);
        post(V1 + "app/purchase", s::purchase);
        post(V1 + "user/authenticate", s::authenticate);
        get(V1 + "user/check", s::check);
        get(V1 + "user/logout", s::logout);
        post(V1 + "user/get", s::check);
        post(V1 + "user/change_screen_name", s::changeScreenName);
        post(V1 + "user/change_password", s::changePassword);
        post(V1 + "user/create", s::createUser);
        get(V1 + "user/send_instant_login_email", s::sendInstantLoginEmail);
        post(V1 + "user/get_public_profile", s::publicProfile);
        get(V1 + "access/rules", s::rules);
        post(V1 + "access/user", s::accessUser);
        get(V1 + "eedition/list_publications", s::listPublications);
        get(V1 + "eedition/list_editions", s::listEditions);
        get(V1 + "eedition/list_pages", s::listPages);
        get(V1 + "eedition/get_page", s::getPage);
        get("/tncms/eedition/mergepdf", s::mergePdf);
        post(V1 + "video/set_marker", s::setMarker);
        post(V1 + "video/get_recent_markers", s::recentMarkers);
        post(V1 + "assetlist/add_asset", s::addAsset);
        post(V1 + "assetlist/remove_asset", s::removeAsset);
        post(V1 + "assetlist/get_lists", s::getLists);
        post(V1 + "assetlist/get_assets", s::getAssets);
        get("/live/schedule.xml", s::liveSchedule);
        get("/users/login", s::loginPage);
        post("/users/login/submit", s::webLogin);
    }

    private void get(String path, Function<Req, Reply> h) { routes.put(path, new Route("GET", h)); }
    private void post(String path, Function<Req, Reply> h) { routes.put(path, new Route("POST", h)); }

    /** Starts the stand-in on 127.0.0.1 over HTTPS; port 0 picks any free port. */
    public static WebserviceStandIn start(int port) {
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "webservice-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            WebserviceStandIn standIn = new WebserviceStandIn(server, pool);
            server.createContext("/", standIn::handle);
            server.start();
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the webservice stand-in on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** What the app puts after "https://KEY:SECRET@": "127.0.0.1:PORT/". */
    public String baseUrlWithoutPrefix() { return "127.0.0.1:" + port() + "/"; }

    /** Purchase verification answers unpaid unless a test marked the purchase token paid. */
    public void markPurchasePaid(String purchaseToken) { state.markPurchasePaid(purchaseToken); }

    public List<String> bookmarkList(String email, String list) { return state.bookmarkList(email, list); }
    public Set<String> topicsOf(String pushToken) { return state.topicsOf(pushToken); }
    public boolean isRegistered(String pushToken) { return state.isRegistered(pushToken); }
    public Long marker(String email, String assetId) { return state.marker(email, assetId); }
    /** The newest unused instant-login key sent to this email, or null. */
    public String instantLoginKey(String email) { return state.instantLoginKey(email); }
    public boolean hasEntitlement(String email) { return state.hasEntitlement(email); }
    public void addUser(String email, String password, String screenName) { state.addUser(email, password, screenName); }
    /** While set, requests to the path (e.g. "/tncms/webservice/v1/access/rules") answer 503. */
    public void setFailing(String path, boolean fail) { if (fail) failing.add(path); else failing.remove(path); }

    public static void main(String[] args) throws InterruptedException {
        WebserviceStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("webservice stand-in on https://127.0.0.1:" + standIn.port() + "/");
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Route route = routes.get(path);
            if (failing.contains(path)) {
                reply = Reply.error(503, "Service unavailable");
            } else if (route == null) {
                reply = Reply.error(404, "Not found");
            } else if (!route.method().equals(ex.getRequestMethod())) {
                reply = Reply.error(405, "Method not allowed");
            } else {
                String raw = route.method().equals("GET") ? ex.getRequestURI().getRawQuery() : body(ex.getRequestBody());
                reply = route.handler().apply(new Req(route.method(), path, parse(raw)));
            }
        } catch (ApiError e) {
            reply = Reply.error(e.status, e.getMessage());
        } catch (IllegalArgumentException e) {
            reply = Reply.error(400, "Malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "Internal error: " + e);
        }
        try (ex) {
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            if (reply.location() != null) ex.getResponseHeaders().set("Location", reply.location());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
    }

    private static String body(InputStream in) {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read request body", e);
        }
    }

    /** Query string or form body to decoded parameters; the first value of a repeated name wins. */
    private static Map<String, String> parse(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(name, value);
        }
        return out;
    }

    private static SSLContext sslContext() {
        String file = System.getProperty("stub.keystore");
        if (file == null || file.isBlank())
            throw new IllegalStateException("system property stub.keystore must name a PKCS12 keystore");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load keystore " + file, e);
        }
    }
}
