// Stand-in for Syrania's backend server, which cannot be had here. It is a small, in-memory
// replacement for the calls listed in shared/api.md, listening on 127.0.0.1 only: device sessions,
// accounts, children, guardians, connections and invites, subscription checkout, driver readiness,
// live runs moved by GPS fixes, parents' notifications and straight-line road routes, all worked
// out from the requests it receives. Nothing is stored on disk. It never makes an account Plus,
// never starts a trial and never confirms a payment by itself: only a test's own call of
// markOrderPaid or grantPlus does that.
package com.syrania.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyraniaBackend {
    private static final ZoneId MANILA = ZoneId.of("Asia/Manila");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).withZone(MANILA);
    private static final long MINUTE = 60_000L, DAY = 86_400_000L;
    private static final double ARRIVAL_METERS = 80, SPEED_MPS = 25 / 3.6; // an assumed 25 km/h
    private static final int MONTHLY = 17_900, ANNUAL = 178_800, STUDENT = 4_900, GUARDIAN = 5_900;
    private static final String LINK = "https://links.example/invite?token=";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String[] DRIVER_FIELDS = {"serviceName", "driverName", "honorific", "driverMobile",
            "vehicleType", "vehicleName", "plateNumber", "pickupTime"};
    // Parent profile fields, each with the other names the setup draft may use for it.
    private static final String[][] PARENT_FIELDS = {{"name", "parentName"}, {"relationship", "parentRelationship"},
            {"pickupAddress", "address"}, {"pickupLat", "lat"}, {"pickupLng", "lng"}};

    private static final class Fail extends RuntimeException {
        final int status;
        final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static final class Account {
        final String uid, email, role;
        JSONObject profile = new JSONObject(), acceptance;
        boolean manual;                    // driver: manual route arrangement
        String interval = "monthly";
        long periodEnd;                    // Syrania+ paid until (0: never had it)
        String runId = "";                 // driver: the current run
        final List<Addon> addons = new ArrayList<>();
        final List<JSONObject> guardians = new ArrayList<>();
        final List<JSONObject> events = new ArrayList<>();
        final Map<String, String> pushTokens = new LinkedHashMap<>();
        Account(String uid, String email, String role) { this.uid = uid; this.email = email; this.role = role; }
    }

    // A parent's child, or a driver's roster student (roster true).
    private static final class Kid {
        final String id, owner, fullName, grade, school;
        final boolean roster;
        String pickupAddress = "", attendance = "riding", attendanceDay = "";
        Double schoolLat, schoolLng, pickupLat, pickupLng;
        Kid(String id, Account owner, String fullName, String grade, String school) {
            this.id = id; this.owner = owner.uid; this.roster = owner.role.equals("driver");
            this.fullName = fullName; this.grade = grade; this.school = school;
        }
    }

    private static final class Connection {
        final String id, childId, studentId, parentUid, driverUid;
        final long createdAt = System.currentTimeMillis();
        Connection(String id, Kid child, Kid student) {
            this.id = id; childId = child.id; studentId = student.id; parentUid = child.owner; driverUid = student.owner;
        }
    }

    private static final class Invite {
        final String id, token, inviter;
        final long createdAt = System.currentTimeMillis(), expiresAt = createdAt + 7 * DAY;
        String childId = "", studentId = "", status = "active", acceptedBy = "", connectionId = "";
        boolean alreadyConnected;
        Invite(String id, String token, String inviter) { this.id = id; this.token = token; this.inviter = inviter; }
    }

    private static final class Addon { String id, type, status = "active"; long periodEnd; }

    private static final class Order {
        final String id, uid;
        final long createdAt = System.currentTimeMillis();
        String status = "quoted", paymentStatus = "unpaid", checkoutUrl;
        JSONObject quote;
        boolean acknowledged;
        Order(String id, String uid) { this.id = id; this.uid = uid; }
    }

    private static final class Stop {
        String id, kind, name, address, state = "pending";
        double lat, lng;
        long arrivedAt, leftAt;
        final List<String> kids = new ArrayList<>();
    }

    private static final class Run {
        final String id, driver, direction;
        final long startedAt = System.currentTimeMillis();
        final List<Stop> stops;
        String status = "live";
        long endedAt;
        JSONObject fix;
        Run(String id, String driver, String direction, List<Stop> stops) { this.id = id; this.driver = driver; this.direction = direction; this.stops = stops; }
    }

    private static final class Plan { JSONObject model; final List<Stop> stops = new ArrayList<>(); }

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Kid> kids = new LinkedHashMap<>();
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Run> runs = new LinkedHashMap<>();
    private HttpServer server;
    private int boundPort;
    private JSONObject appUpdate;
    private final Set<String> daysOff = new HashSet<>();

    public SyraniaBackend(int port) { this.port = port; }

    public synchronized int start() {
        if (server != null) return boundPort;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), boundPort != 0 ? boundPort : port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        boundPort = server.getAddress().getPort();
        return boundPort;
    }

    /** Stops answering; a later start() listens on the same port again, with the same data. */
    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String baseUrl() { return "http://127.0.0.1:" + boundPort; }

    /** Test only: the payment of this order is confirmed, and the account gets what it paid for. */
    public synchronized void markOrderPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) throw new IllegalArgumentException("Unknown order " + orderId);
        if (order.paymentStatus.equals("confirmed") || order.status.equals("updated")) return;
        order.paymentStatus = "confirmed";
        order.status = "paid";
        apply(accounts.get(order.uid), order.quote);
    }

    /** Test only: the account becomes Plus for one month (monthly plan). */
    public synchronized void grantPlus(String uid) {
        Account account = accounts.get(uid);
        if (account == null) throw new IllegalArgumentException("Unknown account " + uid);
        account.periodEnd = plus(Math.max(now(), account.periodEnd), false);
    }

    /** Test only: GET /api/account then offers this app version as an update. */
    public synchronized void publishAppUpdate(int versionCode, String versionName) {
        try {
            appUpdate = obj("versionCode", versionCode, "versionName", versionName,
                    "url", "https://updates.example/api/app-update/download");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test only: the driver's service does not run on that Manila day (classes are suspended). */
    public synchronized void dayOff(String driverUid, LocalDate day) {
        daysOff.add(driverUid + ":" + day);
    }

    /** Test only: the push tokens an account registered, with their platforms. */
    public synchronized Map<String, String> pushTokens(String uid) {
        return new LinkedHashMap<>(accounts.get(uid).pushTokens);
    }

    public static void main(String[] args) {
        SyraniaBackend backend = new SyraniaBackend(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        backend.start();
        System.out.println(backend.baseUrl());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), text, exchange.getRequestHeaders()).toString();
            }
        } catch (Fail f) {
            status = f.status;
            reply = error(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = error("INTERNAL", String.valueOf(e));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String error(String code, String message) {
        return "{\"error\":" + JSONObject.quote(message) + ",\"code\":" + JSONObject.quote(code) + "}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            String key = at < 0 ? pair : pair.substring(0, at), value = at < 0 ? "" : pair.substring(at + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private Object route(String method, String path, Map<String, String> q, String text, Headers headers) throws Exception {
        if (path.equals("/api/firebase-config") && method.equals("GET")) return obj("apiKey", "AIzaSyStandInSyraniaLocalKey0000000000",
                "appId", "1:1234567890:android:0123456789abcdef", "projectId", "syrania-local",
                "storageBucket", "syrania-local.appspot.com", "messagingSenderId", "1234567890");
        if (!path.startsWith("/api/")) throw fail(404, "NOT_FOUND", "No such endpoint.");
        JSONObject who = caller(headers.getFirst("Authorization"));
        String uid = who.optString("sub");
        String sent = headers.getFirst("X-Syrania-Session"), current = sessions.get(uid);
        if (path.equals("/api/auth/session")) return session(method, uid, sent, current);
        if (current != null && sent != null && !sent.equals(current)) throw replaced();
        JSONObject body;
        try {
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw fail(400, "BAD_JSON", "The request body is not a JSON object.");
        }
        Account me = accounts.get(uid);
        switch (method + " " + path) {
            case "GET /api/account": return accountView(need(me));
            case "POST /api/account": return createAccount(uid, who, body);
            case "PATCH /api/account":
                setProfile(need(me), body);
                return accountView(me);
            case "POST /api/children": return addKid(need(me), body);
            case "POST /api/children/attendance": return attendance(need(me), body);
            case "POST /api/guardians": return addGuardian(need(me, "parent"), body);
            case "GET /api/subscription": return subscription(need(me));
            case "POST /api/subscription/checkout": return checkout(need(me, "parent"), body);
            case "POST /api/subscription/addons": return cancelAddon(need(me, "parent"), body);
            case "GET /api/connection-invites":
                if (q.containsKey("token")) return inviteView(invite(q.get("token")), uid);
                return "1".equals(q.get("students")) ? kidList(need(me)) : inviteList(uid);
            case "POST /api/connection-invites": return inviteAction(need(me), body);
            case "GET /api/driver/readiness": return plan(need(me, "driver"), direction(q.get("direction"))).model;
            case "POST /api/driver/readiness":
                need(me, "driver").manual = body.optBoolean("manual");
                return plan(me, direction(body.optString("direction", q.get("direction")))).model;
            case "POST /api/live-trip": return liveTrip(need(me, "driver"), body);
            case "GET /api/live-trip":
                if (need(me).role.equals("driver")) return obj("role", "driver", "run", runs.containsKey(me.runId) ? runView(runs.get(me.runId)) : null);
                return parentTrips(me);
            case "POST /api/gps": return gps(need(me, "driver"), body);
            case "GET /api/gps": return latestFix(need(me), q.get("runId"));
            case "GET /api/road-route": return roadRoute(q);
            case "GET /api/notifications": return notifications(need(me));
            case "POST /api/push/subscriptions": return push(need(me), body);
            default: throw fail(404, "NOT_FOUND", "No such endpoint: " + method + " " + path);
        }
    }

    // ---- identity and sessions ----

    private static JSONObject caller(String header) {
        if (header != null && header.startsWith("Bearer ")) {
            String[] parts = header.substring(7).trim().split("\\.", -1);
            try {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                if (!str(claims, "sub").isEmpty()) return claims;
            } catch (Exception ignored) {
                // falls through to the 401 below
            }
        }
        throw fail(401, "UNAUTHENTICATED", "Sign in required.");
    }

    private Object session(String method, String uid, String sent, String current) throws Exception {
        switch (method) {
            case "POST":
                StringBuilder token = new StringBuilder();
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                for (byte b : bytes) token.append(String.format("%02x", b));
                sessions.put(uid, token.toString());
                return obj("sessionToken", token.toString());
            case "GET":
                // With no session at all nothing was replaced: the app creates one.
                if (current != null && !current.equals(sent)) throw replaced();
                return obj("ok", true);
            case "DELETE":
                if (current != null && current.equals(sent)) sessions.remove(uid);
                return obj("ok", true);
            default: throw fail(405, "METHOD_NOT_ALLOWED", "Use POST, GET or DELETE.");
        }
    }

    private static Fail replaced() {
        return fail(409, "SESSION_REPLACED", "This account was signed in on another device.");
    }

    // ---- accounts, children, guardians ----

    private Object createAccount(String uid, JSONObject who, JSONObject body) throws Exception {
        if (accounts.containsKey(uid)) throw fail(409, "ACCOUNT_EXISTS", "This account is already set up.");
        JSONObject acceptance = body.optJSONObject("acceptance") != null ? body.optJSONObject("acceptance") : body;
        if (!acceptance.optBoolean("termsAccepted")) throw bad("Accept the Terms of Service and Privacy Policy to continue.");
        String role = str(body, "role").toLowerCase(Locale.ROOT);
        if (role.isEmpty()) role = body.has("serviceName") || body.has("driverName") || body.has("plateNumber") ? "driver" : "parent";
        if (!role.equals("parent") && !role.equals("driver")) throw bad("role must be parent or driver.");
        Account a = new Account(uid, str(who, "email"), role);
        a.acceptance = obj("termsAccepted", true, "authorityConfirmed", acceptance.optBoolean("authorityConfirmed"),
                "termsVersion", str(acceptance, "termsVersion"), "privacyVersion", str(acceptance, "privacyVersion"),
                "acceptedAt", iso(now()));
        List<Kid> children = new ArrayList<>();
        if (role.equals("parent")) {
            if (str(body, "name").isEmpty() && str(body, "parentName").isEmpty()) body.put("name", str(who, "name"));
            setProfile(a, body);
            JSONArray list = body.optJSONArray("children");
            if (list == null) {
                list = new JSONArray();
                if (!str(body, "childName").isEmpty()) list.put(obj("fullName", str(body, "childName"),
                        "grade", str(body, "childGrade"), "school", str(body, "childSchool")));
                Object more = body.opt("additionalChildren");
                JSONArray extra = more instanceof JSONArray ? (JSONArray) more
                        : more instanceof String && !((String) more).isEmpty() ? new JSONArray((String) more) : new JSONArray();
                for (int i = 0; i < extra.length(); i++) list.put(extra.opt(i));
            }
            if (list.length() == 0) throw bad("Add at least one child.");
            if (list.length() > 10) throw bad("You can add up to 10 children during setup.");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.optJSONObject(i);
                if (c == null) throw bad("Each child must be an object.");
                children.add(kidFrom(a, c, children));
            }
        } else {
            setProfile(a, body);
        }
        accounts.put(uid, a);
        for (Kid k : children) kids.put(k.id, k);
        return accountView(a);
    }

    // Copies the role's fields present in the body into the profile, keeping it only when it all checks out.
    private void setProfile(Account a, JSONObject body) throws Exception {
        JSONObject p = new JSONObject(a.profile.toString());
        if (a.role.equals("driver")) {
            for (String key : DRIVER_FIELDS) if (body.has(key)) p.put(key, str(body, key));
            if (p.optString("serviceName").length() < 2) throw bad("Enter the school service name.");
            if (p.optString("driverName").length() < 2) throw bad("Enter the driver’s name.");
            if (!p.optString("honorific").matches("|Kuya|Ate")) throw bad("honorific must be Kuya or Ate.");
            if (p.optString("driverMobile").replaceAll("[^0-9]", "").length() < 7) throw bad("Enter a valid mobile number.");
            if (p.optString("plateNumber").isEmpty()) throw bad("Enter the plate number.");
            if (time(p.optString("pickupTime")) == null) throw bad("Enter the morning pick-up time as HH:mm.");
            a.profile = p;
            return;
        }
        JSONObject pickup = body.optJSONObject("pickup");
        for (String[] names : PARENT_FIELDS) {
            for (int i = 0; i < names.length; i++) {
                JSONObject source = pickup != null && pickup.has(names[i]) ? pickup : body;
                if (!source.has(names[i]) || source.isNull(names[i])) continue;
                if (names[0].endsWith("Lat") || names[0].endsWith("Lng")) p.put(names[0], coordinate(source, names[i], names[0].endsWith("Lat") ? 90 : 180));
                else p.put(names[0], str(source, names[i]));
                break;
            }
        }
        if (p.optString("name").length() < 2) throw bad("Enter the guardian’s complete name.");
        if (p.optString("relationship").isEmpty()) throw bad("Select your relationship to the child.");
        if (p.has("pickupLat") != p.has("pickupLng")) throw bad("The pickup point needs both lat and lng.");
        a.profile = p;
    }

    private Kid kidFrom(Account a, JSONObject c, List<Kid> pending) throws Exception {
        Kid k = new Kid("ch_" + random(16), a, str(c, "fullName").isEmpty() ? str(c, "name") : str(c, "fullName"),
                str(c, "grade"), str(c, "school"));
        if (k.fullName.length() < 2) throw bad("Enter each child’s complete name.");
        List<Kid> same = kidsOf(a.uid);
        same.addAll(pending);
        for (Kid other : same) if (other.fullName.equalsIgnoreCase(k.fullName)) throw fail(409, "DUPLICATE_CHILD", "Each child must have a different full name.");
        k.schoolLat = coordinate(c, "schoolLat", 90);
        k.schoolLng = coordinate(c, "schoolLng", 180);
        k.pickupLat = coordinate(c, "pickupLat", 90);
        k.pickupLng = coordinate(c, "pickupLng", 180);
        k.pickupAddress = str(c, "pickupAddress");
        if ((k.schoolLat == null) != (k.schoolLng == null) || (k.pickupLat == null) != (k.pickupLng == null)) throw bad("A location needs both lat and lng.");
        return k;
    }

    private Object addKid(Account a, JSONObject body) throws Exception {
        Kid k = kidFrom(a, body, new ArrayList<>());
        kids.put(k.id, k);
        return kidView(k);
    }

    private Object attendance(Account a, JSONObject body) throws Exception {
        String status = str(body, "status");
        if (!status.equals("riding") && !status.equals("not_riding")) throw bad("status must be riding or not_riding.");
        Kid k = ownKid(a, str(body, "childId")), target = source(k);
        target.attendance = status;
        target.attendanceDay = LocalDate.now(MANILA).toString();
        return kidView(k);
    }

    private Object addGuardian(Account a, JSONObject body) throws Exception {
        String name = str(body, "name"), email = str(body, "email").toLowerCase(Locale.ROOT);
        if (name.length() < 2) throw bad("Enter the guardian’s complete name.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("Enter a valid email address.");
        if (email.equalsIgnoreCase(a.email)) throw fail(409, "GUARDIAN_EXISTS", "That is your own email address.");
        for (JSONObject g : a.guardians) if (g.optString("email").equals(email)) throw fail(409, "GUARDIAN_EXISTS", "This guardian is already in your family.");
        JSONObject guardian = obj("id", "gd_" + random(16), "name", name, "email", email,
                "relationship", str(body, "relationship"), "createdAt", iso(now()));
        a.guardians.add(guardian);
        return guardian;
    }

    private JSONObject accountView(Account a) throws Exception {
        JSONObject profile = new JSONObject(a.profile.toString());
        profile.put("uid", a.uid).put("email", a.email).put("acceptance", a.acceptance);
        if (a.role.equals("driver")) profile.put("manual", a.manual);
        JSONArray conns = new JSONArray(), guardians = new JSONArray();
        for (Connection c : connections.values()) if (a.uid.equals(c.parentUid) || a.uid.equals(c.driverUid)) conns.put(connectionView(c));
        for (JSONObject g : a.guardians) guardians.put(g);
        return obj("uid", a.uid, "role", a.role, "profile", profile, "children", kidList(a), "connections", conns,
                "guardians", guardians, "appUpdate", appUpdate);
    }

    private JSONArray kidList(Account a) throws Exception {
        JSONArray out = new JSONArray();
        for (Kid k : kidsOf(a.uid)) out.put(kidView(k));
        return out;
    }

    private JSONObject kidView(Kid k) throws Exception {
        Connection c = k.roster ? byStudent(k.id) : byChild(k.id);
        double[] pickup = pickup(source(k)), school = school(k, source(k));
        JSONObject v = obj("id", k.id, "fullName", k.fullName, "grade", k.grade, "school", k.school,
                "pickupAddress", pickupAddress(source(k)), "rideStatus", c == null && k.roster ? "unassigned" : rideStatus(source(k)),
                "connected", c == null ? 0 : 1);
        if (pickup != null) v.put("pickupLat", pickup[0]).put("pickupLng", pickup[1]);
        if (school != null) v.put("schoolLat", school[0]).put("schoolLng", school[1]);
        if (c != null) {
            JSONObject link = connectionView(c);
            for (String key : new String[]{"connectionId", "driverName", "honorific", "serviceName", "driverMobile", "vehicleType",
                    "vehicleName", "plateNumber", "pickupTime", "nextRideAt", "parentName", "parentRelationship"}) v.put(key, link.opt(key));
            if (k.roster) v.put("childId", c.childId);
        }
        if (!k.roster) {
            v.put("homeArrival", completion(k, "dropoff", true));
            v.put("schoolArrival", completion(k, "pickup", true));
        }
        return v;
    }

    private JSONObject connectionView(Connection c) throws Exception {
        Account d = accounts.get(c.driverUid), p = accounts.get(c.parentUid);
        Kid child = kids.get(c.childId);
        JSONObject v = obj("id", c.id, "connectionId", c.id, "status", "connected", "childId", c.childId, "studentId", c.studentId,
                "childName", child.fullName, "grade", child.grade, "school", child.school, "createdAt", iso(c.createdAt),
                "parentUid", p.uid, "parentName", p.profile.optString("name"), "parentRelationship", p.profile.optString("relationship"),
                "pickupAddress", pickupAddress(child), "driverUid", d.uid, "nextRideAt", nextRide(d));
        for (String key : DRIVER_FIELDS) v.put(key, d.profile.optString(key));
        return v;
    }

    // ---- subscription ----

    private JSONObject subscription(Account a) throws Exception {
        boolean plus = a.periodEnd > now();
        Order pending = null;
        for (Order o : orders.values()) {
            if (o.uid.equals(a.uid) && !o.acknowledged && (o.paymentStatus.equals("pending") || o.paymentStatus.equals("confirmed"))
                    && (pending == null || o.createdAt >= pending.createdAt)) pending = o;
        }
        return obj("hasPlus", plus, "status", plus ? "PLUS" : a.periodEnd > 0 ? "EXPIRED" : "FREE",
                "trialEligible", a.role.equals("parent") && a.periodEnd == 0, "billingInterval", a.interval,
                "trialEndsAt", JSONObject.NULL, "currentPeriodEndsAt", a.periodEnd > 0 ? iso(a.periodEnd) : JSONObject.NULL,
                "config", obj("monthlyPriceCentavos", MONTHLY, "annualPriceCentavos", ANNUAL, "currency", "PHP", "trialDays", 30),
                "renewal", renewal(a), "familyAddons", family(a),
                "paymentStatus", pending == null ? "none" : pending.paymentStatus,
                "pendingOrderId", pending == null ? JSONObject.NULL : pending.id);
    }

    private JSONObject renewal(Account a) throws Exception {
        if (a.periodEnd == 0) return null;
        long left = a.periodEnd - now();
        boolean expired = left <= 0, soon = !expired && left < 7 * DAY;
        String date = DATE.format(Instant.ofEpochMilli(a.periodEnd));
        return obj("state", expired ? "EXPIRED" : "MANUAL_ACTIVE", "tone", expired ? "danger" : soon ? "warning" : "success",
                "title", expired ? "Syrania+ has ended" : soon ? "Syrania+ ends soon" : "Syrania+ is active",
                "message", (expired ? "Your access ended on " : "Your access runs until ") + date
                        + ". Renewals require a new payment; you won’t be charged automatically.",
                "action", expired || soon ? "RENEW" : null, "cta", "Renew Syrania+", "actionAvailable", true,
                "dateLabel", expired ? "Access ended" : "Access until", "dateText", date);
    }

    // Members take paid add-on slots in order: the first child and the account holder are included.
    private JSONObject family(Account a) throws Exception {
        boolean plus = a.periodEnd > now();
        List<Addon> studentSlots = addons(a, "student", false), guardianSlots = addons(a, "guardian", false);
        List<Kid> mine = kidsOf(a.uid);
        JSONArray students = new JSONArray(), guardians = new JSONArray(), slots = new JSONArray();
        for (int i = 0; i < mine.size(); i++) {
            Addon slot = i > 0 && i - 1 < studentSlots.size() ? studentSlots.get(i - 1) : null;
            students.put(member(mine.get(i).id, mine.get(i).fullName, "grade", mine.get(i).grade, i == 0, slot, plus));
        }
        guardians.put(member(a.uid, a.profile.optString("name"), "relationship", a.profile.optString("relationship"), true, null, plus));
        for (int i = 0; i < a.guardians.size(); i++) {
            JSONObject g = a.guardians.get(i);
            guardians.put(member(g.optString("id"), g.optString("name"), "relationship", g.optString("relationship"), false,
                    i < guardianSlots.size() ? guardianSlots.get(i) : null, plus));
        }
        for (int i = Math.max(0, mine.size() - 1); i < studentSlots.size(); i++) slots.put(slot(studentSlots.get(i)));
        for (int i = a.guardians.size(); i < guardianSlots.size(); i++) slots.put(slot(guardianSlots.get(i)));
        int s = addons(a, "student", true).size(), g = addons(a, "guardian", true).size();
        return obj("summary", obj("additionalStudents", s, "additionalGuardians", g, "totalCentavos", s * STUDENT + g * GUARDIAN),
                "prices", obj("studentMonthlyCentavos", STUDENT, "guardianMonthlyCentavos", GUARDIAN),
                "students", students, "guardians", guardians, "availableSlots", slots);
    }

    private static JSONObject member(String id, String name, String detailKey, String detail, boolean included, Addon slot, boolean plus) throws Exception {
        return obj("profileId", id, "name", name, detailKey, detail, "included", included,
                "entitled", plus && (included || slot != null),
                "status", included ? "included" : slot == null ? "payment_required" : slot.status,
                "addonId", slot == null ? JSONObject.NULL : slot.id,
                "currentPeriodEnd", slot == null ? JSONObject.NULL : iso(slot.periodEnd));
    }

    private static JSONObject slot(Addon addon) throws Exception {
        return obj("type", addon.type, "addonId", addon.id, "status", addon.status, "currentPeriodEnd", iso(addon.periodEnd));
    }

    // Paid add-ons of a type still within their period; only those not ending when activeOnly.
    private List<Addon> addons(Account a, String type, boolean activeOnly) {
        List<Addon> out = new ArrayList<>();
        for (Addon addon : a.addons) {
            if (addon.type.equals(type) && addon.periodEnd > now() && (!activeOnly || addon.status.equals("active"))) out.add(addon);
        }
        return out;
    }

    private Object checkout(Account a, JSONObject body) throws Exception {
        String action = str(body, "action").toUpperCase(Locale.ROOT);
        Order order = orders.get(str(body, "orderId"));
        if (order != null && !order.uid.equals(a.uid)) order = null;
        if (action.equals("REVIEW")) {
            if (order == null || !order.status.equals("quoted")) {
                order = new Order("ord_" + random(20), a.uid);
                orders.put(order.id, order);
            }
            order.quote = quote(a, body);
            return orderView(a, order);
        }
        if (order == null) throw fail(409, "review_required", "Please review your plan again before paying.");
        switch (action) {
            case "CHECKOUT":
                if (order.status.equals("quoted")) {
                    JSONObject fresh = quote(a, order.quote);
                    for (String key : new String[]{"billingCycle", "additionalStudents", "additionalGuardians"}) {
                        if (body.has(key) && !str(body, key).equals(str(order.quote, key))) throw fail(409, "review_required", "Your selection changed. Please review it again.");
                    }
                    if (fresh.optInt("dueNowCentavos") != order.quote.optInt("dueNowCentavos")) throw fail(409, "review_required", "Your plan changed. Please review it again.");
                    if (order.quote.optInt("dueNowCentavos") == 0) {
                        apply(a, order.quote);
                        order.status = "updated";
                        order.paymentStatus = "not_required";
                    } else {
                        order.status = "pending";
                        order.paymentStatus = "pending";
                        order.checkoutUrl = "https://checkout.paymongo.com/cs_" + random(24);
                    }
                }
                return orderView(a, order);
            case "VERIFY": return orderView(a, order);
            case "ACKNOWLEDGE":
                order.acknowledged = true;
                return orderView(a, order);
            default: throw bad("action must be REVIEW, CHECKOUT, VERIFY or ACKNOWLEDGE.");
        }
    }

    // Prices the requested totals against what the account already has.
    private JSONObject quote(Account a, JSONObject request) throws Exception {
        String cycle = str(request, "billingCycle").isEmpty() ? "monthly" : str(request, "billingCycle");
        if (!cycle.equals("monthly") && !cycle.equals("annual")) throw bad("billingCycle must be monthly or annual.");
        int students = count(request, "additionalStudents"), guardians = count(request, "additionalGuardians");
        String intent = str(request, "intent").equals("renew") ? "renew" : "update";
        boolean chargeBase = a.periodEnd <= now() || intent.equals("renew") || !cycle.equals(a.interval);
        List<Addon> haveStudents = addons(a, "student", true), haveGuardians = addons(a, "guardian", true);
        int addedStudents = Math.max(0, students - haveStudents.size()), addedGuardians = Math.max(0, guardians - haveGuardians.size());
        JSONArray remove = new JSONArray();
        JSONObject family = family(a);
        for (int i = students; i < haveStudents.size(); i++) remove.put(removal(haveStudents.get(i), family));
        for (int i = guardians; i < haveGuardians.size(); i++) remove.put(removal(haveGuardians.get(i), family));
        int base = cycle.equals("annual") ? ANNUAL : MONTHLY;
        return obj("billingCycle", cycle, "intent", intent, "additionalStudents", students, "additionalGuardians", guardians,
                "addedStudents", addedStudents, "addedGuardians", addedGuardians, "chargeBase", chargeBase, "baseCentavos", base,
                "studentUnitDueNowCentavos", STUDENT, "guardianUnitDueNowCentavos", GUARDIAN,
                "studentMonthlyCentavos", STUDENT, "guardianMonthlyCentavos", GUARDIAN,
                "dueNowCentavos", (chargeBase ? base : 0) + addedStudents * STUDENT + addedGuardians * GUARDIAN,
                "currency", "PHP", "addonBillingMode", "monthly", "addonCoverageStart", JSONObject.NULL,
                "addonCoverageEnd", JSONObject.NULL, "remove", remove);
    }

    private static JSONObject removal(Addon addon, JSONObject family) throws Exception {
        String holder = "";
        for (String key : new String[]{"students", "guardians"}) {
            JSONArray members = family.optJSONArray(key);
            for (int i = 0; i < members.length(); i++) {
                if (addon.id.equals(members.optJSONObject(i).optString("addonId"))) holder = members.optJSONObject(i).optString("profileId");
            }
        }
        return obj("addonId", addon.id, "type", addon.type, "profileId", holder, "end", iso(addon.periodEnd));
    }

    private JSONObject orderView(Account a, Order o) throws Exception {
        return obj("id", o.id, "orderId", o.id, "status", o.status, "paymentStatus", o.paymentStatus,
                "subscriptionStatus", a.periodEnd > now() ? "active" : "inactive", "quote", o.quote,
                "amountCentavos", o.quote.optInt("dueNowCentavos"), "checkoutUrl", o.checkoutUrl, "createdAt", iso(o.createdAt));
    }

    // What a paid (or free) order gives the account.
    private void apply(Account a, JSONObject quote) {
        long now = now();
        if (quote.optBoolean("chargeBase")) {
            boolean annual = quote.optString("billingCycle").equals("annual");
            a.periodEnd = plus(Math.max(now, a.periodEnd), annual);
            a.interval = annual ? "annual" : "monthly";
        }
        for (int i = 0; i < quote.optInt("addedStudents") + quote.optInt("addedGuardians"); i++) {
            Addon addon = new Addon();
            addon.id = "ad_" + random(16);
            addon.type = i < quote.optInt("addedStudents") ? "student" : "guardian";
            addon.periodEnd = plus(now, false);
            a.addons.add(addon);
        }
        JSONArray remove = quote.optJSONArray("remove");
        for (int i = 0; remove != null && i < remove.length(); i++) {
            for (Addon addon : a.addons) if (addon.id.equals(remove.optJSONObject(i).optString("addonId"))) addon.status = "cancel_at_period_end";
        }
    }

    private Object cancelAddon(Account a, JSONObject body) throws Exception {
        if (!str(body, "action").equals("cancel")) throw bad("action must be cancel.");
        for (Addon addon : a.addons) {
            if (!addon.id.equals(str(body, "addonId"))) continue;
            if (addon.status.equals("active")) addon.status = "cancel_at_period_end";
            return subscription(a);
        }
        throw fail(404, "ADDON_NOT_FOUND", "That add-on was not found.");
    }

    // ---- connection invites ----

    private Object inviteAction(Account a, JSONObject body) throws Exception {
        String action = str(body, "action");
        if (action.equals("create")) {
            Invite i = new Invite("inv_" + random(16), "c_" + random(40), a.uid);
            if (a.role.equals("parent")) i.childId = ownKid(a, str(body, "childId")).id;
            else i.studentId = ownKid(a, str(body, "serviceStudentId")).id;
            invites.put(i.token, i);
            return inviteView(i, a.uid);
        }
        Invite i = invite(str(body, "token"));
        if (action.equals("cancel")) {
            if (!i.inviter.equals(a.uid)) throw fail(403, "NOT_OWNER", "Only the person who created this invitation can cancel it.");
            if (status(i).equals("active")) i.status = "cancelled";
            return inviteView(i, a.uid);
        }
        if (!action.equals("accept")) throw bad("action must be create, accept or cancel.");
        if (i.inviter.equals(a.uid)) throw fail(409, "OWN_INVITE", "Share this invitation with the other person; you can’t accept your own.");
        if (i.status.equals("accepted") && i.acceptedBy.equals(a.uid)) return inviteView(i, a.uid);
        if (!status(i).equals("active")) throw fail(409, "INVITE_UNAVAILABLE", status(i).equals("expired")
                ? "This invitation has expired." : "This invitation is no longer available.");
        Account inviter = accounts.get(i.inviter);
        if (inviter.role.equals(a.role)) throw fail(403, "WRONG_ROLE", a.role.equals("parent")
                ? "Only a school-service driver can accept this invitation." : "Only a parent or guardian can accept this invitation.");
        Kid child, student;
        if (a.role.equals("parent")) {
            child = ownKid(a, str(body, "childId"));
            student = kids.get(i.studentId);
        } else {
            child = kids.get(i.childId);
            student = rosterFor(a, child);
        }
        Connection existing = byChild(child.id);
        i.alreadyConnected = existing != null && existing.driverUid.equals(student.owner);
        if (!i.alreadyConnected) {
            if (existing != null) connections.remove(existing.id);
            Connection old = byStudent(student.id);
            if (old != null) connections.remove(old.id);
            existing = new Connection("cn_" + random(16), child, student);
            connections.put(existing.id, existing);
        }
        i.status = "accepted";
        i.acceptedBy = a.uid;
        i.connectionId = existing.id;
        return inviteView(i, a.uid);
    }

    // The driver's roster student for an accepted parent invite: a free one of the same name, or a new one.
    private Kid rosterFor(Account driver, Kid child) {
        for (Kid k : kidsOf(driver.uid)) if (k.fullName.equalsIgnoreCase(child.fullName) && byStudent(k.id) == null) return k;
        Kid k = new Kid("ch_" + random(16), driver, child.fullName, child.grade, child.school);
        kids.put(k.id, k);
        return k;
    }

    private Invite invite(String token) {
        Invite i = invites.get(token == null ? "" : token.trim());
        if (i == null) throw fail(404, "INVITE_NOT_FOUND", "This invitation was not found. Check the link and try again.");
        return i;
    }

    private String status(Invite i) { return i.status.equals("active") && now() > i.expiresAt ? "expired" : i.status; }

    private JSONObject inviteView(Invite i, String viewer) throws Exception {
        Account inviter = accounts.get(i.inviter);
        boolean fromDriver = inviter.role.equals("driver");
        Kid subject = kids.get(fromDriver ? i.studentId : i.childId);
        JSONObject v = obj("id", i.id, "token", i.token, "link", LINK + i.token, "status", status(i), "owner", viewer.equals(i.inviter),
                "inviterRole", inviter.role, "inviterName", fromDriver ? driverName(inviter) : inviter.profile.optString("name"),
                "serviceName", fromDriver ? inviter.profile.optString("serviceName") : null,
                "childName", subject.fullName, "grade", subject.grade, "school", subject.school,
                "createdAt", iso(i.createdAt), "expiresAt", iso(i.expiresAt), "alreadyConnected", i.alreadyConnected);
        if (viewer.equals(i.inviter)) v.put("childId", i.childId).put("serviceStudentId", i.studentId);
        if (i.status.equals("accepted")) {
            Connection c = connections.get(i.connectionId);
            v.put("connected", c != null ? connectionView(c) : obj("status", "disconnected", "childName", subject.fullName, "grade", subject.grade));
        }
        return v;
    }

    private JSONArray inviteList(String uid) throws Exception {
        List<Invite> mine = new ArrayList<>();
        for (Invite i : invites.values()) if (i.inviter.equals(uid) || i.acceptedBy.equals(uid)) mine.add(0, i);
        JSONArray out = new JSONArray();
        for (Invite i : mine) out.put(inviteView(i, uid));
        return out;
    }

    // ---- driver readiness and runs ----

    // The driver's run for a direction from the roster: who rides, who needs setup, and the stop order.
    private Plan plan(Account d, String direction) throws Exception {
        boolean pickup = direction.equals("pickup");
        int riding = 0, notRiding = 0, needsSetup = 0;
        List<String> issues = new ArrayList<>();
        List<Stop> homes = new ArrayList<>(), schools = new ArrayList<>();
        JSONArray students = new JSONArray();
        List<Kid> roster = kidsOf(d.uid);
        for (Kid s : roster) {
            Connection c = byStudent(s.id);
            Kid child = c == null ? null : kids.get(c.childId);
            double[] home = child == null ? null : pickup(child), school = school(s, child);
            String problem = child == null ? "connect a parent" : home == null ? "set the home pickup point" : "";
            String ride = child == null ? "unassigned" : rideStatus(child);
            students.put(obj("id", s.id, "fullName", s.fullName, "childId", child == null ? null : child.id, "rideStatus", ride, "issue", problem));
            if (!problem.isEmpty()) {
                needsSetup++;
                issues.add(s.fullName + ": " + problem);
            } else if (ride.equals("not_riding")) {
                notRiding++;
            } else {
                riding++;
                homes.add(stop("home", child.fullName, pickupAddress(child), home, child.id));
                // The school is a stop when its point is known; otherwise a pick-up run ends at the last home.
                if (school == null) continue;
                Stop at = null;
                for (Stop other : schools) if (meters(other.lat, other.lng, school[0], school[1]) <= ARRIVAL_METERS) at = other;
                if (at == null) schools.add(at = stop("school", child.school.isEmpty() ? "School" : child.school, child.school, school, null));
                at.kids.add(child.id);
            }
        }
        double[] anchor = schools.isEmpty() ? null : new double[]{schools.get(0).lat, schools.get(0).lng};
        if (!d.manual && anchor != null) {
            if (pickup) {
                // farthest home from school first, then always the nearest remaining stop
                Stop far = homes.get(0);
                for (Stop h : homes) if (meters(h.lat, h.lng, anchor[0], anchor[1]) > meters(far.lat, far.lng, anchor[0], anchor[1])) far = h;
                homes = nearest(homes, far.lat, far.lng);
                schools = nearest(schools, homes.get(homes.size() - 1).lat, homes.get(homes.size() - 1).lng);
            } else {
                homes = nearest(homes, anchor[0], anchor[1]);
            }
        }
        Plan plan = new Plan();
        plan.stops.addAll(homes);
        if (pickup) plan.stops.addAll(schools);
        double distance = 0;
        double[] at = pickup ? null : anchor;
        JSONArray stops = new JSONArray();
        for (Stop s : plan.stops) {
            if (at != null) distance += meters(at[0], at[1], s.lat, s.lng);
            at = new double[]{s.lat, s.lng};
            stops.put(obj("kind", s.kind, "name", s.name, "address", s.address, "lat", s.lat, "lng", s.lng));
        }
        int minutes = plan.stops.isEmpty() ? 0 : (int) Math.ceil(distance / SPEED_MPS / 60 + plan.stops.size());
        plan.model = obj("direction", direction, "afternoon", !pickup, "checked", true, "canStart", !roster.isEmpty() && needsSetup == 0,
                "manual", d.manual, "riding", riding, "notRiding", notRiding, "needsSetup", needsSetup, "minutes", minutes,
                "issue", String.join("; ", issues), "error", "", "students", students, "stops", stops);
        return plan;
    }

    private Stop stop(String kind, String name, String address, double[] point, String kid) {
        Stop s = new Stop();
        s.id = "st_" + random(12);
        s.kind = kind;
        s.name = name;
        s.address = address;
        s.lat = point[0];
        s.lng = point[1];
        if (kid != null) s.kids.add(kid);
        return s;
    }

    private static List<Stop> nearest(List<Stop> items, double lat, double lng) {
        List<Stop> left = new ArrayList<>(items), out = new ArrayList<>();
        while (!left.isEmpty()) {
            Stop best = left.get(0);
            for (Stop s : left) if (meters(lat, lng, s.lat, s.lng) < meters(lat, lng, best.lat, best.lng)) best = s;
            left.remove(best);
            out.add(best);
            lat = best.lat;
            lng = best.lng;
        }
        return out;
    }

    private Object liveTrip(Account d, JSONObject body) throws Exception {
        String action = str(body, "action");
        Run current = runs.get(d.runId);
        if (action.equals("start")) {
            String direction = direction(str(body, "direction"));
            if (current != null && current.status.equals("live")) {
                if (current.direction.equals(direction)) return runView(current);
                throw fail(409, "TRIP_ACTIVE", "Finish the current run first.");
            }
            Plan plan = plan(d, direction);
            if (!plan.model.optBoolean("canStart")) throw fail(409, "SETUP_REQUIRED", plan.model.optString("issue").isEmpty()
                    ? "Add your students before starting a run." : "Complete student setup first: " + plan.model.optString("issue"));
            if (plan.stops.isEmpty()) throw fail(409, "NO_RIDERS", "No students are riding this run.");
            Run r = new Run("run_" + random(16), d.uid, direction, plan.stops);
            runs.put(r.id, r);
            d.runId = r.id;
            for (String kid : kidsIn(r)) event(r, kid, "trip_started");
            return runView(r);
        }
        if (!action.equals("finish")) throw bad("action must be start or finish.");
        if (current == null) throw fail(409, "NO_LIVE_TRIP", "No run is in progress.");
        if (current.status.equals("live")) {
            current.status = "finished";
            current.endedAt = now();
        }
        d.runId = "";
        return runView(current);
    }

    private JSONObject runView(Run r) throws Exception {
        JSONArray stops = new JSONArray(), stopIds = new JSONArray(), stopNames = new JSONArray();
        String next = null;
        for (Stop s : r.stops) {
            JSONArray childIds = new JSONArray();
            for (String kid : s.kids) childIds.put(kid);
            stops.put(obj("stopId", s.id, "kind", s.kind, "name", s.name, "address", s.address, "lat", s.lat, "lng", s.lng,
                    "state", s.state, "childIds", childIds, "arrivedAt", s.arrivedAt, "leftAt", s.leftAt));
            if (s.kind.equals("home")) {
                stopIds.put(s.id);
                stopNames.put(s.name);
            }
            if (next == null && !s.state.equals("done")) next = s.id;
        }
        return obj("runId", r.id, "direction", r.direction, "status", r.status, "startedAt", r.startedAt, "endedAt", r.endedAt,
                "stops", stops, "stopIds", stopIds, "stopNames", stopNames, "nextStopId", next, "lastFix", r.fix);
    }

    private Object gps(Account d, JSONObject body) throws Exception {
        Run r = runs.get(d.runId);
        if (r == null) throw fail(409, "NO_LIVE_TRIP", "Start a run before sending GPS fixes.");
        double lat = coordinate(body, "lat", 90) == null ? Double.NaN : body.optDouble("lat");
        double lng = coordinate(body, "lng", 180) == null ? Double.NaN : body.optDouble("lng");
        if (Double.isNaN(lat) || Double.isNaN(lng)) throw bad("A fix needs lat and lng.");
        double heading = body.optDouble("heading", 0);
        long at = body.optLong("at", 0);
        r.fix = obj("lat", lat, "lng", lng, "heading", Double.isFinite(heading) ? heading : 0, "at", at > 0 ? at : now(), "runId", r.id);
        if (r.status.equals("live")) advance(r, lat, lng);
        return runView(r);
    }

    // Moves the run: arrived within 80 m of the next stop, picked up / dropped off when leaving it.
    private void advance(Run r, double lat, double lng) throws Exception {
        for (Stop s : r.stops) if (s.state.equals("arrived") && meters(lat, lng, s.lat, s.lng) > ARRIVAL_METERS) leave(r, s);
        for (Stop s : r.stops) {
            if (s.state.equals("done") || s.state.equals("arrived")) continue;
            if (meters(lat, lng, s.lat, s.lng) > ARRIVAL_METERS) break;
            arrive(r, s);
        }
        for (Stop s : r.stops) if (!s.state.equals("done")) return;
        r.status = "completed";
        r.endedAt = now();
        for (String kid : kidsIn(r)) event(r, kid, "trip_completed");
    }

    private void arrive(Run r, Stop s) throws Exception {
        for (Stop earlier : r.stops) {
            if (earlier == s) break;
            if (earlier.state.equals("arrived")) leave(r, earlier);
        }
        s.state = "arrived";
        s.arrivedAt = now();
        if (s.kind.equals("school")) {
            s.state = "done";
            s.leftAt = s.arrivedAt;
            for (String kid : s.kids) if (home(r, kid).state.equals("done")) event(r, kid, "school_arrived");
            return;
        }
        for (String kid : s.kids) event(r, kid, "driver_arrived");
        if (r.direction.equals("dropoff") && s == r.stops.get(r.stops.size() - 1)) leave(r, s);
    }

    private void leave(Run r, Stop s) throws Exception {
        s.state = "done";
        s.leftAt = now();
        if (!s.kind.equals("home")) return;
        for (String kid : s.kids) {
            if (r.direction.equals("pickup")) {
                event(r, kid, "student_picked_up");
            } else {
                event(r, kid, "student_dropped_off");
                event(r, kid, "home_arrival_confirmed");
            }
        }
    }

    private void event(Run r, String childId, String type) throws Exception {
        Kid k = kids.get(childId);
        Account parent = accounts.get(k.owner);
        boolean pickup = r.direction.equals("pickup");
        String who = driverName(accounts.get(r.driver)), name = k.fullName.split("\\s+")[0];
        String[] text = switch (type) {
            case "trip_started" -> new String[]{"Trip started", who + " started the " + (pickup ? "pick-up" : "drop-off") + " run."};
            case "driver_arrived" -> new String[]{"Service arrived", who + " is at your " + (pickup ? "pickup" : "drop-off") + " point."};
            case "student_picked_up" -> new String[]{"Picked up", name + " is on the way to school."};
            case "student_dropped_off" -> new String[]{"Dropped off", name + " was dropped off at home."};
            case "home_arrival_confirmed" -> new String[]{"Arrived home", name + " arrived safely at home."};
            case "school_arrived" -> new String[]{"Arrived at school", name + " arrived safely at school."};
            default -> new String[]{"Trip completed", "The " + (pickup ? "pick-up" : "drop-off") + " run is complete."};
        };
        JSONObject payload = obj("childId", childId, "childName", k.fullName, "direction", pickup ? "home_to_school" : "school_to_home",
                "runId", r.id);
        long pickedUpAt = pickup ? home(r, childId).leftAt : r.startedAt;
        if (pickedUpAt > 0) payload.put("pickedUpAt", pickedUpAt);
        parent.events.add(obj("id", "ev_" + random(16), "type", type, "tripId", r.id + ":" + childId, "studentRef", k.fullName,
                "createdAt", now(), "title", text[0], "body", text[1], "payload", payload));
    }

    private static Stop home(Run r, String kid) {
        for (Stop s : r.stops) if (s.kind.equals("home") && s.kids.contains(kid)) return s;
        return null;
    }

    private static List<String> kidsIn(Run r) {
        List<String> out = new ArrayList<>();
        for (Stop s : r.stops) if (s.kind.equals("home")) out.addAll(s.kids);
        return out;
    }

    // ---- what parents see of a run ----

    private Object parentTrips(Account a) throws Exception {
        if (a.periodEnd <= now()) throw fail(403, "PLUS_REQUIRED", "Live trips are part of Syrania+.");
        JSONArray trips = new JSONArray(), lastTrips = new JSONArray();
        long next = 0;
        List<Kid> mine = kidsOf(a.uid);
        int covered = 1 + addons(a, "student", false).size();
        JSONObject last = null;
        for (int i = 0; i < mine.size() && i < covered; i++) {
            Kid k = mine.get(i);
            JSONObject done = completion(k, null, false);
            if (done != null) lastTrips.put(done);
            if (done != null && (last == null || done.optLong("completedAt") > last.optLong("completedAt"))) last = done;
            Run latest = null;
            for (Run r : runs.values()) if (home(r, k.id) != null) latest = r;
            if (latest != null) {
                JSONObject trip = childTrip(latest, k);
                if (latest.status.equals("live") || trip.optBoolean("completed") && today(trip.optLong("completedAt"))) trips.put(trip);
            }
            Connection c = byChild(k.id);
            long ride = c == null ? 0 : nextRide(accounts.get(c.driverUid));
            if (ride > 0 && (next == 0 || ride < next)) next = ride;
        }
        return obj("trips", trips, "nextRideAt", next, "lastTrip", last, "lastTrips", lastTrips);
    }

    private JSONObject childTrip(Run r, Kid k) throws Exception {
        Account d = accounts.get(r.driver);
        boolean pickup = r.direction.equals("pickup");
        Stop home = home(r, k.id), school = null;
        for (Stop s : r.stops) if (s.kind.equals("school") && s.kids.contains(k.id)) school = s;
        boolean atSchool = school != null && school.state.equals("done");
        String status = atSchool || !pickup && home.state.equals("done") ? "completed"
                : home.state.equals("done") ? "picked_up" : home.state.equals("arrived") ? "arrived" : "on_the_way";
        boolean onBoard = pickup ? status.equals("picked_up") : !status.equals("completed");
        String type = !pickup ? "home" : home.state.equals("done") ? "school" : "pickup";
        Stop target = type.equals("school") ? school : home;
        String mobile = d.profile.optString("driverMobile"), schoolName = school != null ? school.name : k.school;
        long completedAt = pickup ? (atSchool ? school.arrivedAt : 0) : home.leftAt;
        return obj("runId", r.id, "childId", k.id, "childName", k.fullName, "direction", r.direction,
                "tripDirection", pickup ? "home_to_school" : "school_to_home", "runStatus", r.status, "status", status,
                "statusLabel", status.replace('_', ' ').toUpperCase(Locale.ROOT), "dropOff", !pickup,
                "arrived", status.equals("arrived"), "completed", status.equals("completed"), "atSchool", atSchool,
                "onBoard", onBoard, "routeToFinalDestination", onBoard, "destinationType", type,
                "destinationKind", type.equals("pickup") ? "PICK UP AT" : "DROP OFF AT",
                "address", target.address, "destinationLabel", type.equals("school") ? target.name : "Home",
                "destinationLat", target.lat, "destinationLng", target.lng, "school", schoolName, "schoolName", schoolName,
                "homeAddress", home.address, "driver", driverName(d), "driverMobile", mobile, "vehicle", vehicle(d),
                "serviceName", d.profile.optString("serviceName"), "canCall", !mobile.isEmpty(), "canMessage", !mobile.isEmpty(),
                "startedAt", r.startedAt, "arrivalAt", home.arrivedAt, "pickedUpAt", pickup ? home.leftAt : r.startedAt,
                "departedSchoolAt", pickup ? 0 : r.startedAt, "completedAt", completedAt, "lastFix", r.fix,
                "eta", eta(r, k, target, type));
    }

    // Straight-line distance from the last fix through the stops still ahead, plus a minute per earlier stop.
    private JSONObject eta(Run r, Kid k, Stop target, String type) throws Exception {
        JSONObject eta = obj("available", false, "destinationType", type, "childId", k.id, "runId", r.id, "computedAt", now());
        if (r.fix == null || !r.status.equals("live") || target.state.equals("done")) return eta;
        double lat = r.fix.optDouble("lat"), lng = r.fix.optDouble("lng"), distance = 0;
        int earlier = 0;
        for (Stop s : r.stops) {
            if (s.state.equals("done")) continue;
            distance += meters(lat, lng, s.lat, s.lng);
            lat = s.lat;
            lng = s.lng;
            if (s == target) break;
            earlier++;
        }
        return eta.put("available", true).put("etaSeconds", Math.round(distance / SPEED_MPS) + earlier * 60L)
                .put("distanceMeters", Math.round(distance));
    }

    // The child's latest completed trip (of a direction, or any; today only when asked), in lastTrip form.
    private JSONObject completion(Kid k, String direction, boolean todayOnly) throws Exception {
        JSONObject best = null;
        for (Run r : runs.values()) {
            if (home(r, k.id) == null || direction != null && !r.direction.equals(direction)) continue;
            JSONObject trip = childTrip(r, k);
            long at = trip.optLong("completedAt");
            if (!trip.optBoolean("completed") || todayOnly && !today(at) || best != null && at <= best.optLong("completedAt")) continue;
            best = trip.put("status", r.direction.equals("pickup") ? "arrived_at_school" : "arrived_at_home");
        }
        return best;
    }

    private Object latestFix(Account me, String runId) throws Exception {
        Run r = runs.get(runId == null || runId.isEmpty() ? me.runId : runId);
        if (r == null) throw fail(404, "RUN_NOT_FOUND", "That run was not found.");
        boolean allowed = r.driver.equals(me.uid);
        for (String kid : kidsIn(r)) allowed |= kids.get(kid).owner.equals(me.uid) && me.periodEnd > now();
        if (!allowed) throw fail(403, "FORBIDDEN", "This run is not shared with you.");
        if (r.fix == null) throw fail(404, "NO_FIX", "Waiting for the driver’s GPS.");
        return r.fix;
    }

    private Object roadRoute(Map<String, String> q) throws Exception {
        double[] p = new double[4];
        String[] names = {"originLat", "originLng", "destinationLat", "destinationLng"};
        for (int i = 0; i < 4; i++) {
            try {
                p[i] = Double.parseDouble(q.getOrDefault(names[i], ""));
            } catch (NumberFormatException e) {
                p[i] = Double.NaN;
            }
            if (!(Math.abs(p[i]) <= (i % 2 == 0 ? 90 : 180))) throw bad(names[i] + " must be a coordinate.");
        }
        double distance = meters(p[0], p[1], p[2], p[3]);
        int steps = (int) Math.max(1, Math.min(50, Math.ceil(distance / 200)));
        JSONArray path = new JSONArray();
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            path.put(obj("lat", p[0] + (p[2] - p[0]) * f, "lng", p[1] + (p[3] - p[1]) * f));
        }
        return obj("path", path, "distanceMeters", Math.round(distance), "durationSeconds", Math.round(distance / SPEED_MPS),
                "straightLine", true);
    }

    private Object notifications(Account a) {
        JSONArray out = new JSONArray();
        for (int i = a.events.size() - 1; i >= 0; i--) out.put(a.events.get(i));
        return out;
    }

    private Object push(Account a, JSONObject body) throws Exception {
        String token = str(body, "token");
        if (token.isEmpty()) throw bad("token is required.");
        a.pushTokens.put(token, str(body, "platform"));
        return obj("ok", true, "token", token, "platform", str(body, "platform"));
    }

    // ---- lookups ----

    private static Account need(Account a) {
        if (a == null) throw fail(404, "ACCOUNT_NOT_FOUND", "Finish setting up your account first.");
        return a;
    }

    private static Account need(Account a, String role) {
        if (!need(a).role.equals(role)) throw fail(403, role.toUpperCase(Locale.ROOT) + "_ONLY", "This is for " + role + " accounts.");
        return a;
    }

    private Kid ownKid(Account a, String id) {
        if (id.isEmpty()) throw fail(400, "CHILD_REQUIRED", "Choose a student first.");
        Kid k = kids.get(id);
        if (k == null || !k.owner.equals(a.uid)) throw fail(404, "CHILD_NOT_FOUND", "That student was not found.");
        return k;
    }

    private List<Kid> kidsOf(String uid) {
        List<Kid> out = new ArrayList<>();
        for (Kid k : kids.values()) if (k.owner.equals(uid)) out.add(k);
        return out;
    }

    private Connection byChild(String id) {
        for (Connection c : connections.values()) if (c.childId.equals(id)) return c;
        return null;
    }

    private Connection byStudent(String id) {
        for (Connection c : connections.values()) if (c.studentId.equals(id)) return c;
        return null;
    }

    // A connected roster student follows its parent's child record (attendance, pickup point).
    private Kid source(Kid k) {
        Connection c = k.roster ? byStudent(k.id) : null;
        return c == null ? k : kids.get(c.childId);
    }

    private static String rideStatus(Kid k) {
        return k.attendanceDay.equals(LocalDate.now(MANILA).toString()) ? k.attendance : "riding";
    }

    private double[] pickup(Kid k) {
        if (k.pickupLat != null) return new double[]{k.pickupLat, k.pickupLng};
        JSONObject p = accounts.get(k.owner).profile;
        return k.roster || !p.has("pickupLat") ? null : new double[]{p.optDouble("pickupLat"), p.optDouble("pickupLng")};
    }

    private String pickupAddress(Kid k) {
        return !k.pickupAddress.isEmpty() || k.roster ? k.pickupAddress : accounts.get(k.owner).profile.optString("pickupAddress");
    }

    // The school's point: from the child, the roster student, or else any record of a school of that name.
    private double[] school(Kid student, Kid child) {
        List<Kid> known = new ArrayList<>(kids.values());
        known.add(0, student);
        if (child != null) known.add(0, child);
        for (Kid k : known) {
            boolean named = !k.school.isEmpty() && (k.school.equalsIgnoreCase(student.school) || child != null && k.school.equalsIgnoreCase(child.school));
            if (k.schoolLat != null && (k == child || k == student || named)) return new double[]{k.schoolLat, k.schoolLng};
        }
        return null;
    }

    private static String driverName(Account d) {
        String name = d.profile.optString("driverName"), honorific = d.profile.optString("honorific");
        return honorific.isEmpty() || name.matches("(?i)^(Kuya|Ate)\\s+.*") ? name : honorific + " " + name;
    }

    private static String vehicle(Account d) {
        String name = d.profile.optString("vehicleName").isEmpty() ? d.profile.optString("vehicleType") : d.profile.optString("vehicleName");
        String plate = d.profile.optString("plateNumber");
        return name.isEmpty() || plate.isEmpty() ? name + plate : name + " · " + plate;
    }

    // The next pick-up at the driver's pickupTime on a day the service runs (Manila), still "next" until 30 minutes after it.
    private long nextRide(Account d) {
        LocalTime time = time(d.profile.optString("pickupTime"));
        if (time == null) return 0;
        LocalDate day = LocalDate.now(MANILA);
        for (int i = 0; i < 8; i++, day = day.plusDays(1)) {
            if (daysOff.contains(d.uid + ":" + day)) continue;
            long at = day.atTime(time).atZone(MANILA).toInstant().toEpochMilli();
            if (at + 30 * MINUTE >= now()) return at;
        }
        return 0;
    }

    // ---- small helpers ----

    private static JSONObject obj(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    private static int count(JSONObject o, String key) {
        int value = o.optInt(key, -1);
        if (!o.has(key)) return 0;
        if (value < 0 || value > 20) throw bad(key + " must be between 0 and 20.");
        return value;
    }

    private static Double coordinate(JSONObject o, String key, double limit) {
        if (!o.has(key) || o.isNull(key)) return null;
        double value = o.optDouble(key, Double.NaN);
        if (!(Math.abs(value) <= limit)) throw bad(key + " must be a number between -" + (int) limit + " and " + (int) limit + ".");
        return value;
    }

    private static LocalTime time(String value) {
        try {
            return value.matches("\\d{2}:\\d{2}") ? LocalTime.parse(value) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String direction(String value) {
        String v = value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        if (v.isEmpty() || v.equals("pickup") || v.equals("morning")) return "pickup";
        if (v.equals("dropoff") || v.equals("afternoon")) return "dropoff";
        throw bad("direction must be pickup or dropoff.");
    }

    private static long plus(long from, boolean year) {
        ZonedDateTime start = Instant.ofEpochMilli(from).atZone(MANILA);
        return (year ? start.plusYears(1) : start.plusMonths(1)).toInstant().toEpochMilli();
    }

    private static boolean today(long at) {
        return at > 0 && Instant.ofEpochMilli(at).atZone(MANILA).toLocalDate().equals(LocalDate.now(MANILA));
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private String random(int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return out.toString();
    }

    private static String iso(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    private static long now() { return System.currentTimeMillis(); }

    private static Fail bad(String message) { return fail(400, "BAD_REQUEST", message); }

    private static Fail fail(int status, String code, String message) { return new Fail(status, code, message); }
}
