/*
 * State and answers of the webservice stand-in (see WebserviceStandIn): users, auth tokens,
 * instant-login keys, entitlements, purchases, push tokens and topics, bookmark lists and video
 * markers, seeded from the data files under /webservice/ on the class path. Every answer is
 * computed from this state and the request. All methods lock this object, since requests arrive
 * from a thread pool.
 */
package com.callavia.stubs.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInState {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final long TOKEN_SECONDS = 30L * 24 * 3600;
    static final long PURCHASE_SECONDS = 30L * 24 * 3600;
    static final long SEEDED_ENTITLEMENT_SECONDS = 365L * 24 * 3600;
    private static final Map<String, String> SERVICE_NAMES = Map.of("digital", "Digital access");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern NOW_OFFSET = Pattern.compile("\\{now([+-]\\d+)m}");

    /** A request: method, path without trailing slash, decoded query or form parameters. */
    record Req(String method, String path, Map<String, String> params) {
        String get(String name) { return params.get(name); }
        String need(String name) {
            String v = params.get(name);
            if (v == null || v.isBlank()) throw new ApiError(400, "Missing parameter: " + name);
            return v;
        }
    }

    /** An answer: status, content type, body and, for a redirect, its location. */
    record Reply(int status, String contentType, byte[] body, String location) {
        Reply(int status, String contentType, byte[] body) { this(status, contentType, body, null); }
        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        static Reply ok(JsonElement body) { return json(200, body); }
        static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
        static Reply error(int status, String message) { return json(status, obj("message", message)); }
    }

    /** Thrown by a handler to answer with status and {"message": ...}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    static final class User {
        final String id, email;
        String password, screenName;
        User(String id, String email, String password, String screenName) {
            this.id = id; this.email = email; this.password = password; this.screenName = screenName;
        }
    }
    record Token(String email, long expires) {}
    record Entitlement(String serviceId, long expires) {}
    record Purchase(String token, String email, String productId, long expires) {}

    private final SecureRandom random = new SecureRandom();
    private long nextId = 2001;
    private final Supplier<String> selfUrl; // "https://127.0.0.1:PORT", known once bound

    // seed data (read-only after load)
    private final Map<String, JsonObject> articles = new LinkedHashMap<>();
    private final Map<String, String> topicNames = new LinkedHashMap<>();
    private final List<JsonObject> publications = new ArrayList<>();
    private final List<JsonObject> editions = new ArrayList<>();
    private final List<JsonObject> pages = new ArrayList<>();
    private final Map<String, JsonArray> profileVersions = new LinkedHashMap<>();
    private final JsonObject accessRules;
    private final String scheduleXml;

    // mutable state; maps keyed by email are keyed by its lower-case form
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, String> loginKeys = new LinkedHashMap<>();      // key -> email
    private final Map<String, String> latestLoginKey = new LinkedHashMap<>(); // email -> key
    private final Map<String, Map<String, Entitlement>> entitlements = new LinkedHashMap<>();
    private final Set<String> paidPurchaseTokens = new LinkedHashSet<>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private final Map<String, Set<String>> pushTopics = new LinkedHashMap<>();
    private final Map<String, Map<String, List<String>>> bookmarks = new LinkedHashMap<>();
    private final Map<String, LinkedHashMap<String, Long>> markers = new LinkedHashMap<>();

    StandInState(Supplier<String> selfUrl) {
        this.selfUrl = selfUrl;
        for (JsonElement e : resource("articles.json").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            articles.put(str(a, "id"), a);
        }
        for (JsonElement e : resource("topics.json").getAsJsonArray())
            topicNames.put(str(e.getAsJsonObject(), "id"), str(e.getAsJsonObject(), "name"));
        resource("publications.json").getAsJsonArray().forEach(e -> publications.add(e.getAsJsonObject()));
        resource("editions.json").getAsJsonArray().forEach(e -> editions.add(e.getAsJsonObject()));
        resource("pages.json").getAsJsonArray().forEach(e -> pages.add(e.getAsJsonObject()));
        for (JsonElement e : resource("profile_versions.json").getAsJsonArray())
            profileVersions.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject().getAsJsonArray("versions"));
        accessRules = resource("access_rules.json").getAsJsonObject();
        scheduleXml = new String(resourceBytes("live_schedule.xml"), StandardCharsets.UTF_8);
        long now = now();
        for (JsonElement e : resource("users.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            User user = new User(str(u, "id"), str(u, "email"), str(u, "password"), str(u, "screen_name"));
            users.put(key(user.email), user);
            if (u.has("entitlements"))
                for (JsonElement s : u.getAsJsonArray("entitlements"))
                    grant(user.email, s.getAsString(), now + SEEDED_ENTITLEMENT_SECONDS);
        }
    }

    // ---------------------------------------------------------------- test accessors

    synchronized void markPurchasePaid(String purchaseToken) { paidPurchaseTokens.add(purchaseToken); }

    synchronized List<String> bookmarkList(String email, String list) {
        List<String> ids = bookmarks.getOrDefault(key(email), Map.of()).get(list);
        return ids == null ? List.of() : List.copyOf(ids);
    }

    synchronized Set<String> topicsOf(String pushToken) {
        Set<String> t = pushTopics.get(pushToken);
        return t == null ? Set.of() : Set.copyOf(t);
    }

    synchronized boolean isRegistered(String pushToken) { return pushTopics.containsKey(pushToken); }

    synchronized Long marker(String email, String assetId) {
        Map<String, Long> m = markers.get(key(email));
        return m == null ? null : m.get(assetId);
    }

    synchronized String instantLoginKey(String email) { return latestLoginKey.get(key(email)); }

    synchronized boolean hasEntitlement(String email) {
        long now = now();
        return entitlements.getOrDefault(key(email), Map.of()).values().stream().anyMatch(e -> e.expires() > now);
    }

    synchronized void addUser(String email, String password, String screenName) {
        User existing = users.get(key(email));
        if (existing != null) {
            existing.password = password;
            existing.screenName = screenName;
        } else {
            users.put(key(email), new User(newId(), email, password, screenName));
        }
    }

    // ---------------------------------------------------------------- editorial

    synchronized Reply getArticle(Req r) {
        JsonObject a = articles.get(r.need("id"));
        if (a == null) throw new ApiError(404, "No asset with id " + r.get("id"));
        return Reply.ok(a.deepCopy());
    }

    synchronized Reply search(Req r) {
        int limit = intParam(r, "l", 10), offset = intParam(r, "o", 0);
        Set<String> types = csv(r.get("t"));
        Set<String> sections = csv(r.params().containsKey("c[]") ? r.get("c[]") : r.get("c"));
        Set<String> excluded = csv(r.get("nsa"));
        String author = blankToNull(r.get("a"));
        String text = blankToNull(r.get("q"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject a : articles.values()) {
            Set<String> tags = lowerSet(a.getAsJsonArray("section_tags"));
            if (!types.isEmpty() && !types.contains(str(a, "type").toLowerCase(Locale.ROOT))) continue;
            if (!sections.isEmpty() && tags.stream().noneMatch(sections::contains)) continue;
            if (tags.stream().anyMatch(excluded::contains)) continue;
            if (author != null && !hasAuthor(a, author)) continue;
            if (text != null && !containsText(a, text)) continue;
            hits.add(a);
        }
        if ("true".equalsIgnoreCase(r.get("recommend")))
            hits.sort(Comparator.comparing((JsonObject a) -> instant(str(a, "start_time"))).reversed());
        JsonArray rows = new JsonArray();
        for (int i = offset; i < hits.size() && i < offset + limit; i++) {
            JsonObject row = hits.get(i).deepCopy();
            row.remove("content");
            rows.add(row);
        }
        JsonObject out = obj("total", hits.size());
        out.add("rows", rows);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- app: profile, notifications, purchase

    synchronized Reply profileVersions(Req r) {
        String id = r.need("id");
        JsonArray versions = profileVersions.get(id);
        if (versions == null) throw new ApiError(404, "Unknown profile " + id);
        JsonObject out = obj("id", id);
        out.add("versions", versions.deepCopy());
        return Reply.ok(out);
    }

    synchronized Reply notification(Req r) {
        String action = r.need("action");
        String token = r.get("token") == null ? "" : r.get("token");
        switch (action) {
            case "register" -> {
                if (token.isBlank()) throw new ApiError(400, "Missing parameter: token");
                pushTopics.computeIfAbsent(token, t -> new LinkedHashSet<>());
                return Reply.ok(obj("success", true));
            }
            case "subscribe", "unsubscribe" -> {
                String topic = r.need("topic");
                Set<String> topics = pushTopics.get(token);
                if (topics == null) throw new ApiError(400, "Device token is not registered");
                if (action.equals("subscribe")) topics.add(topic); else topics.remove(topic);
                JsonObject out = obj("success", true);
                out.add("topics", GSON.toJsonTree(new ArrayList<>(topics)));
                return Reply.ok(out);
            }
            case "topics" -> {
                JsonArray list = new JsonArray();
                for (String id : pushTopics.getOrDefault(token, Set.of())) {
                    JsonObject t = obj("id", id);
                    t.addProperty("name", topicNames.getOrDefault(id, id));
                    list.add(t);
                }
                JsonObject out = new JsonObject();
                out.add("topics", list);
                return Reply.ok(out);
            }
            default -> throw new ApiError(400, "Unknown action: " + action);
        }
    }

    synchronized Reply purchase(Req r) {
        if (!"verify".equals(r.get("action"))) throw new ApiError(400, "Unsupported action");
        User user = authed(r);
        String payload = r.need("payload");
        String product = r.need("product_id");
        if (!paidPurchaseTokens.contains(payload)) throw new ApiError(402, "The purchase could not be verified");
        Purchase earlier = purchases.get(payload);
        if (earlier != null && !earlier.email().equalsIgnoreCase(user.email))
            throw new ApiError(409, "This purchase is already linked to another account");
        long expires = earlier != null ? earlier.expires() : now() + PURCHASE_SECONDS;
        purchases.put(payload, new Purchase(payload, user.email, product, expires));
        grant(user.email, "digital", expires);
        JsonObject out = obj("success", true);
        out.addProperty("product_id", product);
        out.addProperty("expires", expires);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- user

    synchronized Reply authenticate(Req r) {
        User user;
        String loginKey = blankToNull(r.get("key"));
        if (loginKey != null) {
            String email = loginKeys.remove(loginKey);
            if (email == null) throw new ApiError(401, "Invalid username or password");
            latestLoginKey.remove(key(email), loginKey);
            user = users.get(key(email));
        } else {
            String name = r.get("user"), password = r.get("password");
            if (name == null || password == null) throw new ApiError(400, "user and password are required");
            user = withPassword(name, password);
        }
        if (user == null) throw new ApiError(401, "Invalid username or password");
        return Reply.ok(withAuth(userJson(user), user));
    }

    synchronized Reply check(Req r) { return Reply.ok(userJson(authed(r))); }

    /** The site's login page: a form posting email and password to /users/login/submit. */
    Reply loginPage(Req r) { return loginForm(""); }

    /**
     * The login form's post, checked against the users. A login is handed to the app as
     * WebLoginActivity expects it: a redirect to /users/login/done?authtoken=TOKEN&expires=SECONDS
     * on this host. A wrong email or password answers the form again with the message.
     */
    synchronized Reply webLogin(Req r) {
        User user = withPassword(r.get("email") == null ? "" : r.get("email"), r.get("password"));
        if (user == null) return loginForm("Invalid username or password");
        JsonObject token = withAuth(new JsonObject(), user).getAsJsonObject("authtoken");
        return new Reply(303, "text/plain; charset=utf-8", new byte[0], selfUrl.get()
                + "/users/login/done?authtoken=" + str(token, "value") + "&expires=" + token.get("expires"));
    }

    private static Reply loginForm(String message) {
        String page = "<!DOCTYPE html><html><body><form method=\"post\" action=\"/users/login/submit\"><p>" + message
                + "</p><input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Log in</button></form></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    synchronized Reply logout(Req r) {
        String token = r.get("authtoken");
        if (token != null) tokens.remove(token);
        return Reply.text("true");
    }

    synchronized Reply changeScreenName(Req r) {
        User user = authed(r);
        String name = r.get("screen_name");
        if (name == null || name.isBlank()) throw new ApiError(400, "Screen name cannot be empty");
        user.screenName = name.trim();
        return Reply.ok(userJson(user));
    }

    synchronized Reply changePassword(Req r) {
        User user = authed(r);
        String password = r.get("password");
        if (password == null || password.isEmpty()) throw new ApiError(400, "Password cannot be empty");
        user.password = password;
        return Reply.ok(obj("success", true));
    }

    synchronized Reply createUser(Req r) {
        String email = r.get("email") == null ? "" : r.get("email").trim();
        String password = r.get("password");
        if (!EMAIL.matcher(email).matches()) throw new ApiError(400, "A valid email address is required");
        if (password == null || password.isEmpty()) throw new ApiError(400, "A password is required");
        if (users.containsKey(key(email))) throw new ApiError(409, "An account with this email already exists");
        User user = new User(newId(), email, password, email.substring(0, email.indexOf('@')));
        users.put(key(email), user);
        JsonObject out = userJson(user);
        return Reply.ok("true".equalsIgnoreCase(r.get("return_auth")) ? withAuth(out, user) : out);
    }

    synchronized Reply sendInstantLoginEmail(Req r) {
        User user = users.get(key(r.get("user") == null ? "" : r.get("user").trim()));
        if (user == null) return Reply.text("false");
        String loginKey = randomHex(16);
        loginKeys.put(loginKey, user.email);
        latestLoginKey.put(key(user.email), loginKey);
        return Reply.text("true");
    }

    synchronized Reply publicProfile(Req r) {
        User user = users.get(key(r.need("user").trim()));
        if (user == null) throw new ApiError(404, "User not found");
        JsonObject out = obj("screen_name", user.screenName);
        out.addProperty("id", user.id);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- access

    synchronized Reply rules(Req r) {
        if (!"app".equals(r.get("type"))) throw new ApiError(400, "Unsupported rules type");
        return Reply.ok(accessRules.deepCopy());
    }

    synchronized Reply accessUser(Req r) {
        User user = authed(r);
        long now = now();
        JsonArray list = new JsonArray();
        for (Entitlement e : entitlements.getOrDefault(key(user.email), Map.of()).values()) {
            if (e.expires() <= now) continue;
            JsonObject o = obj("service_id", e.serviceId());
            o.addProperty("name", SERVICE_NAMES.getOrDefault(e.serviceId(), e.serviceId()));
            o.addProperty("expires", e.expires());
            list.add(o);
        }
        JsonObject out = obj("user_id", user.id);
        out.add("entitlements", list);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- e-edition

    synchronized Reply listPublications(Req r) {
        JsonArray out = new JsonArray();
        publications.forEach(p -> out.add(p.deepCopy()));
        return Reply.ok(out);
    }

    synchronized Reply listEditions(Req r) {
        String pubId = r.get("pub_id") == null ? "" : r.get("pub_id");
        String match = null;
        for (JsonObject p : publications) {
            String id = str(p, "id");
            if (id.equals(pubId) || id.replace("&", "").replace(" ", "").equals(pubId)) match = id;
        }
        if (match == null) return Reply.json(404, new JsonArray());
        JsonArray out = new JsonArray();
        for (JsonObject e : editions) if (match.equals(str(e, "pub_id"))) out.add(e.deepCopy());
        return Reply.ok(out);
    }

    synchronized Reply listPages(Req r) {
        String editionId = r.need("edition_id");
        if (edition(editionId) == null) throw new ApiError(404, "Unknown edition " + editionId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : pages) if (editionId.equals(str(p, "edition_id"))) found.add(p);
        found.sort(Comparator.comparingInt(p -> p.get("number").getAsInt()));
        JsonArray list = new JsonArray();
        found.forEach(p -> list.add(p.deepCopy()));
        JsonObject out = new JsonObject();
        out.add("pages", list);
        return Reply.ok(out);
    }

    synchronized Reply getPage(Req r) {
        String pageId = r.need("page_id");
        for (JsonObject p : pages) if (pageId.equals(str(p, "id"))) return Reply.ok(p.deepCopy());
        throw new ApiError(404, "Unknown page " + pageId);
    }

    synchronized Reply mergePdf(Req r) {
        String uuid = r.need("uuid");
        if (edition(uuid) == null) throw new ApiError(404, "Unknown edition " + uuid);
        JsonObject out = obj("uuid", uuid);
        out.addProperty("url", selfUrl.get() + "/tncms/eedition/mergepdf/files/" + uuid + ".pdf");
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- video markers

    synchronized Reply setMarker(Req r) {
        User user = authed(r);
        String assetId = r.need("asset_id");
        long seconds;
        try {
            seconds = Long.parseLong(r.need("seconds").trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "seconds must be a whole number");
        }
        if (seconds < 0) throw new ApiError(400, "seconds must not be negative");
        LinkedHashMap<String, Long> m = markers.computeIfAbsent(key(user.email), k -> new LinkedHashMap<>());
        m.remove(assetId); // re-insert so the newest marker is last
        m.put(assetId, seconds);
        return Reply.text("null");
    }

    synchronized Reply recentMarkers(Req r) {
        User user = authed(r);
        List<Map.Entry<String, Long>> entries = new ArrayList<>(markers.getOrDefault(key(user.email), new LinkedHashMap<>()).entrySet());
        JsonArray list = new JsonArray();
        for (int i = entries.size() - 1; i >= 0; i--) { // most recent first
            JsonObject o = obj("asset_id", entries.get(i).getKey());
            o.addProperty("seconds", entries.get(i).getValue());
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("markers", list);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- bookmark lists

    synchronized Reply addAsset(Req r) {
        User user = authed(r);
        String list = r.need("list"), asset = r.need("asset");
        List<String> ids = bookmarks.computeIfAbsent(key(user.email), k -> new LinkedHashMap<>())
                .computeIfAbsent(list, k -> new ArrayList<>());
        if (!ids.contains(asset)) ids.add(asset);
        return Reply.ok(obj("success", true));
    }

    synchronized Reply removeAsset(Req r) {
        User user = authed(r);
        String list = r.need("list"), asset = r.need("asset");
        List<String> ids = bookmarks.getOrDefault(key(user.email), Map.of()).get(list);
        if (ids != null) ids.remove(asset);
        return Reply.ok(obj("success", true));
    }

    synchronized Reply getLists(Req r) {
        User user = authed(r);
        JsonObject out = new JsonObject();
        out.add("results", GSON.toJsonTree(new ArrayList<>(bookmarks.getOrDefault(key(user.email), Map.of()).keySet())));
        return Reply.ok(out);
    }

    synchronized Reply getAssets(Req r) {
        User user = authed(r);
        String list = r.need("list");
        JsonArray results = new JsonArray();
        for (String id : bookmarks.getOrDefault(key(user.email), Map.of()).getOrDefault(list, List.of())) {
            JsonObject a = articles.get(id);
            JsonObject o = obj("id", id);
            if (a == null) {
                o.addProperty("title", "");
                o.addProperty("start_time", "");
                o.addProperty("type", list.endsWith("s") ? list.substring(0, list.length() - 1) : list);
            } else {
                for (String f : new String[] {"title", "start_time", "type", "preview_url"})
                    if (a.has(f)) o.add(f, a.get(f).deepCopy());
                if (a.has("media") && a.getAsJsonObject("media").has("url"))
                    o.add("media", obj("url", str(a.getAsJsonObject("media"), "url")));
            }
            results.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- live video schedule

    /** The schedule XML with each {now+Nm} / {now-Nm} (minutes) filled in as an ISO-8601 UTC time. */
    Reply liveSchedule(Req r) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Matcher m = NOW_OFFSET.matcher(scheduleXml);
        StringBuilder sb = new StringBuilder();
        while (m.find())
            m.appendReplacement(sb, now.plus(Long.parseLong(m.group(1)), ChronoUnit.MINUTES).toString());
        m.appendTail(sb);
        return new Reply(200, "application/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    /** The user with this email and password, or null. */
    private User withPassword(String email, String password) {
        User user = users.get(key(email));
        return user != null && user.password.equals(password) ? user : null;
    }

    /** The user owning the request's authtoken; 401 when missing, unknown or expired. */
    private User authed(Req r) {
        String value = r.get("authtoken");
        Token t = value == null ? null : tokens.get(value);
        if (t != null && t.expires() <= now()) {
            tokens.remove(value);
            t = null;
        }
        User user = t == null ? null : users.get(key(t.email()));
        if (user == null) throw new ApiError(401, "Invalid or expired auth token");
        return user;
    }

    private JsonObject withAuth(JsonObject out, User user) {
        String value = randomHex(24);
        long expires = now() + TOKEN_SECONDS;
        tokens.put(value, new Token(user.email, expires));
        out.addProperty("auth_assertion_url", selfUrl.get() + "/tncms/auth/assert?token=" + randomHex(16));
        JsonObject token = obj("value", value);
        token.addProperty("expires", expires);
        out.add("authtoken", token);
        return out;
    }

    private static JsonObject userJson(User u) {
        JsonObject o = obj("id", u.id);
        o.addProperty("screen_name", u.screenName);
        o.addProperty("email", u.email);
        return o;
    }

    private void grant(String email, String serviceId, long expires) {
        Map<String, Entitlement> m = entitlements.computeIfAbsent(key(email), k -> new LinkedHashMap<>());
        Entitlement old = m.get(serviceId);
        if (old == null || old.expires() < expires) m.put(serviceId, new Entitlement(serviceId, expires));
    }

    private JsonObject edition(String id) {
        for (JsonObject e : editions) if (id.equals(str(e, "id"))) return e;
        return null;
    }

    private static boolean hasAuthor(JsonObject a, String email) {
        if (!a.has("authors")) return false;
        for (JsonElement e : a.getAsJsonArray("authors"))
            if (email.equalsIgnoreCase(str(e.getAsJsonObject(), "email"))) return true;
        return false;
    }

    private static boolean containsText(JsonObject a, String text) {
        StringBuilder sb = new StringBuilder(str(a, "title")).append('\n');
        if (a.has("content")) for (JsonElement p : a.getAsJsonArray("content")) sb.append(p.getAsString()).append('\n');
        String plain = sb.toString().replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
        return plain.contains(text.toLowerCase(Locale.ROOT));
    }

    private static int intParam(Req r, String name, int fallback) {
        String v = blankToNull(r.get(name));
        if (v == null) return fallback;
        try {
            int n = Integer.parseInt(v.trim());
            if (n < 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " must be a non-negative whole number");
        }
    }

    private static Set<String> csv(String value) {
        Set<String> out = new LinkedHashSet<>();
        if (value != null)
            for (String s : value.split(",")) if (!s.isBlank()) out.add(s.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    private static Set<String> lowerSet(JsonArray array) {
        Set<String> out = new LinkedHashSet<>();
        if (array != null) array.forEach(e -> out.add(e.getAsString().toLowerCase(Locale.ROOT)));
        return out;
    }

    private static Instant instant(String iso) {
        try {
            return OffsetDateTime.parse(iso).toInstant();
        } catch (DateTimeParseException | NullPointerException e) {
            return Instant.EPOCH;
        }
    }

    static JsonObject obj(String name, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean b) o.addProperty(name, b);
        else if (value instanceof Number n) o.addProperty(name, n);
        else o.addProperty(name, String.valueOf(value));
        return o;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String blankToNull(String s) { return s == null || s.isBlank() ? null : s; }
    private static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }
    private static long now() { return System.currentTimeMillis() / 1000; }
    private String newId() {
        while (true) {
            String id = String.valueOf(nextId++);
            if (users.values().stream().noneMatch(u -> u.id.equals(id))) return id;
        }
    }
    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static JsonElement resource(String name) {
        return JsonParser.parseString(new String(resourceBytes(name), StandardCharsets.UTF_8));
    }

    private static byte[] resourceBytes(String name) {
        try (InputStream in = StandInState.class.getResourceAsStream("/webservice/" + name)) {
            if (in == null) throw new IllegalStateException("seed resource /webservice/" + name + " is not on the class path");
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed resource /webservice/" + name, e);
        }
    }
}
