// Working replacement for the app's API, places, map-tile and photo servers, which can't be had
// here: a small HTTP server on the loopback address that does their work over its own data file
// (resource apiserver/data.json: trails with lines, waypoints, attractions, images, reviews,
// itineraries and nearby links, and a few places). An uploaded photo comes back as the bytes that
// were sent, a data-file photo as one solid generated colour per image id. Accounts, logins, trail
// relations, credits, new reviews and new images live in memory while it runs. Tests and the start
// command start it and set the system property "traillink.host" to its url.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubApiServer {

    // Reads the data file's transient fields too; GSON writes only the DTO fields.
    private static final Gson READ = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    // The app's DateUtcAdapter format.
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)(\\.png)?");
    // The app's two image URL forms: photos/<slug>_<id>_<size>.jpg and ImageHandler.ashx?id=<id>&t=<size>.
    private static final Pattern PHOTO = Pattern.compile("(?i)/photos/.*_(\\d+)_[^_/]+\\.jpg");
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final double EARTH_MILES = 3958.8;
    private static byte[] tilePng;

    // region Data

    static final class Data {
        String minAndroidVersion;
        Map<String, String> states;
        List<Trail> trails;
        List<Image> images;
        List<Review> reviews;
        List<Place> places;
    }

    /** A trail: its TrailDto fields, then (transient) the server's own. */
    static final class Trail {
        long trailId;
        String trailName, description, acctStatus, states, counties, surfaces, activities, category, detailUrl, parking;
        double length;
        Long imageThumb, heroThumb;
        float lat, lon;
        int tokenCost;
        boolean isTopTrail, hasSpatial;
        transient String city, zip;
        transient double[][][] lines;
        transient List<JsonObject> waypoints, attractions;
        transient List<Long> nearby;
        transient JsonObject itinerary;
    }

    /** TrailImageDto, plus the account that uploaded it (none for the data file's images). */
    static final class Image {
        long imageId;
        Long trailId;
        String title, caption, displayName;
        transient Long acctId;
    }

    /** TrailReviewDto, its date as the app's DateUtcAdapter writes it. */
    static final class Review {
        long reviewId;
        Long trailId, submitterAcctId, submitterImageId;
        String title, reviewText, reviewDate, submitterName;
        Integer rating;
    }

    /** A place as the Places web service gives it, plus where it is and what it is. */
    static final class Place {
        String place_id, name, formatted_address, formatted_phone_number, website;
        Double rating;
        transient String description, zip;
        transient List<String> types;
        transient double lat, lng;
    }

    static final class Account {
        long acctId;
        JsonObject profile;
        String password;
        int credits;
        final List<Relation> relations = new ArrayList<>();
    }

    /** TrailRelationResponseDto. */
    static final class Relation {
        final long trailId;
        final String relation;

        Relation(long trailId, String relation) {
            this.trailId = trailId;
            this.relation = relation;
        }
    }

    // endregion

    private final HttpServer server;
    private final Data data;
    private final List<Image> images;
    private final List<Review> reviews;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** Uploaded images by image id, as they were sent. */
    private final Map<Long, Reply> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 10000;
    public final int port;
    public final String url;

    private StubApiServer(int port) throws IOException {
        try (Reader in = new InputStreamReader(
                Objects.requireNonNull(StubApiServer.class.getResourceAsStream("data.json"), "apiserver/data.json"), UTF_8)) {
            data = READ.fromJson(in, Data.class);
        }
        images = new ArrayList<>(data.images);
        reviews = new ArrayList<>(data.reviews);
        // The default executor runs every exchange on one thread, so the state needs no locks.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        this.url = "http://127.0.0.1:" + this.port;
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static StubApiServer start(int port) throws IOException {
        return new StubApiServer(port);
    }

    public static StubApiServer start() throws IOException {
        return start(0);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url);
    }

    // region HTTP

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class Req {
        final String method, path;
        final String[] seg;
        final Map<String, String> query;
        final byte[] body;
        final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String trimmed = path.replaceAll("^/+|/+$", "");
            seg = trimmed.isEmpty() ? new String[0] : trimmed.split("/");
            query = form(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        /** Matches the method and the path's segments; "*" matches any one segment. */
        boolean is(String method, String pattern) {
            String[] p = pattern.split("/");
            if (!this.method.equals(method) || p.length != seg.length) return false;
            for (int i = 0; i < p.length; i++) {
                if (!p[i].equals("*") && !p[i].equalsIgnoreCase(seg[i])) return false;
            }
            return true;
        }

        long id(int i) {
            return Long.parseLong(seg[i]);
        }

        JsonObject json() {
            JsonElement e = JsonParser.parseString(new String(body, UTF_8));
            if (!e.isJsonObject()) throw new Fail(400, "A JSON object body is needed");
            return e.getAsJsonObject();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(new Req(ex));
        } catch (Fail f) {
            reply = json(f.status, f.getMessage());
        } catch (NumberFormatException | JsonParseException | IllegalStateException | UnsupportedOperationException
                | NullPointerException | IndexOutOfBoundsException e) {
            reply = json(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = json(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(UTF_8));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    private Reply route(Req q) {
        Matcher tile = TILE.matcher(q.path);
        if (q.method.equals("GET") && tile.matches()) return tile(tile);
        Matcher photo = PHOTO.matcher(q.path);
        if (q.method.equals("GET") && photo.matches()) return image(Long.parseLong(photo.group(1)));
        if (q.is("GET", "ImageHandler.ashx")) return image(Long.parseLong(q.query.getOrDefault("id", "")));
        if (q.path.startsWith("/maps/api/place/")) return places(q);

        if (q.is("POST", "oauth.ashx")) return login(q);
        if (q.is("GET", "fbauth.ashx") || q.is("GET", "GoogleAuth.ashx")) {
            throw new Fail(401, "Facebook and Google sign-in are not available on this server");
        }
        if (q.is("GET", "v1.7/Mobile/CheckAndroidVersion")) {
            String version = q.query.getOrDefault("version", "");
            return json(200, compareVersions(version, data.minAndroidVersion) >= 0);
        }

        // Trails
        if (q.is("GET", "v1.7/Trails")) return json(200, search(q.query));
        if (q.is("GET", "v1.7/Trails/Itinerary")) {
            return json(200, data.trails.stream().filter(t -> t.itinerary != null)
                    .sorted(Comparator.comparing(t -> t.trailName)).map(this::itinerary).collect(Collectors.toList()));
        }
        if (q.is("GET", "v1.7/Trails/*")) return json(200, dto(trail(q.id(2)), null));
        if (q.is("GET", "v1.7/Trails/*/Nearby")) {
            Trail from = trail(q.id(2));
            return json(200, from.nearby.stream().map(this::trail)
                    .map(t -> new Object[]{t, miles(t, from.lat, from.lon)})
                    .sorted(Comparator.comparingDouble(o -> (Double) o[1]))
                    .map(o -> dto((Trail) o[0], (Double) o[1])).collect(Collectors.toList()));
        }
        if (q.is("GET", "v1.7/Trails/*/Lines")) {
            JsonArray points = new JsonArray();
            double[][][] lines = trail(q.id(2)).lines;
            for (int i = 0; i < lines.length; i++) {
                for (double[] p : lines[i]) {
                    JsonObject o = new JsonObject();
                    o.addProperty("latitude", p[0]);
                    o.addProperty("longitude", p[1]);
                    o.addProperty("lineNum", i + 1);
                    points.add(o);
                }
            }
            return json(200, points);
        }
        if (q.is("GET", "v1.7/Trails/*/WayPoints")) return json(200, trail(q.id(2)).waypoints);
        if (q.is("GET", "v1.7/Trails/*/Attractions")) return json(200, trail(q.id(2)).attractions);
        if (q.is("GET", "v1.7/Trails/*/Itinerary")) {
            Trail t = trail(q.id(2));
            if (t.itinerary == null) throw new Fail(404, "Trail " + t.trailId + " has no itinerary");
            JsonObject detail = t.itinerary.deepCopy();
            detail.remove("description");
            return json(200, detail);
        }
        if (q.is("GET", "v1.7/Trails/*/Images")) {
            long id = trail(q.id(2)).trailId;
            return json(200, images.stream().filter(i -> Objects.equals(i.trailId, id)).collect(Collectors.toList()));
        }
        if (q.is("POST", "v1.7/Trails/*/Images")) return json(200, addTrailImage(q));
        if (q.is("PUT", "v1.7/Trails/*/Images/*")) return json(200, updateTrailImage(q));
        if (q.is("GET", "v1.7/Trails/*/Reviews")) {
            long id = trail(q.id(2)).trailId;
            return json(200, newestFirst(r -> Objects.equals(r.trailId, id)));
        }
        if (q.is("POST", "v1.7/Trails/*/Reviews")) return json(200, addReview(q));

        // Accounts
        if (q.is("POST", "v1.7/Accounts")) return createAccount(q);
        if (q.is("GET", "v1.7/me")) return json(200, me(signed(q)));
        if (q.is("DELETE", "v1.7/Accounts/*")) {
            Account a = own(q);
            accounts.remove(a.acctId);
            tokens.values().removeIf(x -> x == a);
            return json(200, true);
        }
        if (q.is("GET", "v1.7/Accounts/*/Trails")) return accountTrails(q);
        if (q.is("POST", "v1.7/Accounts/*/Trails")) return json(200, addRelation(q));
        if (q.is("DELETE", "v1.7/Accounts/*/Trails/*")) {
            Account a = own(q);
            String relation = q.query.getOrDefault("relation", "");
            if (!relation.equals("FAV") && !relation.equals("CMP")) {
                throw new Fail(400, "Only FAV and CMP relations can be removed");
            }
            long trailId = q.id(4);
            a.relations.removeIf(r -> r.trailId == trailId && r.relation.equals(relation));
            return json(200, true);
        }
        if (q.is("GET", "v1.7/Accounts/*/Trails/Images")) {
            long id = q.id(2);
            return json(200, images.stream().filter(i -> Objects.equals(i.acctId, id)).collect(Collectors.toList()));
        }
        if (q.is("GET", "v1.7/Accounts/*/Trails/Reviews")) {
            long id = q.id(2);
            return json(200, newestFirst(r -> Objects.equals(r.submitterAcctId, id)));
        }
        if (q.is("POST", "v1.7/Accounts/*/Images")) {
            Account a = own(q);
            if (q.body.length == 0) throw new Fail(400, "No image in the body");
            long imageId = nextId++;
            uploads.put(imageId, upload(q));
            a.profile.addProperty("imageId", imageId);
            return json(200, imageId);
        }
        if (q.is("POST", "v1.7/Accounts/*/Receipts")) {
            own(q);
            throw new Fail(402, "No purchase can be verified on this server");
        }
        throw new Fail(404, "Not found: " + q.method + " " + q.path);
    }

    // endregion

    // region Accounts

    /** Account names are the e-mail and, when set, the user name; both case-insensitive. */
    private static boolean named(Account a, String name) {
        return !name.isEmpty() && (name.equalsIgnoreCase(str(a.profile, "email")) || name.equalsIgnoreCase(str(a.profile, "userName")));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String displayName(Account a) {
        String full = str(a.profile, "fullName");
        if (full.isEmpty()) full = (str(a.profile, "firstName") + " " + str(a.profile, "lastName")).trim();
        return full.isEmpty() ? str(a.profile, "userName") : full;
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Reply createAccount(Req q) {
        JsonObject user = q.json();
        String email = str(user, "email").trim(), userName = str(user, "userName").trim(), password = str(user, "password");
        if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "An e-mail and a password are needed");
        for (Account a : accounts.values()) {
            if (named(a, email) || named(a, userName)) throw new Fail(400, "That e-mail or user name is already taken");
        }
        for (String key : Arrays.asList("password", "authToken", "authTokenSecret", "subscriptionExpireDate")) user.remove(key);
        // Registered without a user name, the e-mail is the user name as well.
        if (userName.isEmpty()) user.addProperty("userName", email);
        Account a = new Account();
        a.acctId = nextId++;
        a.password = password;
        a.profile = user;
        accounts.put(a.acctId, a);
        // The client reads the body as a String: the new account's id.
        return json(200, String.valueOf(a.acctId));
    }

    /** xAuth login: the form's user name (e-mail or user name) and password give a fresh token pair. */
    private Reply login(Req q) {
        Map<String, String> f = form(new String(q.body, UTF_8));
        String name = f.getOrDefault("x_auth_username", "").trim();
        Account a = accounts.values().stream().filter(x -> named(x, name)).findFirst().orElse(null);
        if (a == null || !a.password.equals(f.getOrDefault("x_auth_password", ""))) {
            throw new Fail(403, "Wrong user name or password");
        }
        String token = newToken(), secret = newToken();
        tokens.put(token, a);
        return new Reply(200, "text/plain; charset=utf-8", ("oauth_token=" + token + "&oauth_token_secret=" + secret).getBytes(UTF_8));
    }

    /**
     * The account of a signed call, from the oauth_token of its OAuth 1.0a Authorization header as
     * signpost writes it (OAuth oauth_consumer_key="..", ..., oauth_token=".."). The signature is not
     * verified here: the token alone names the account.
     */
    private Account signed(Req q) {
        String header = q.ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = header == null ? null : TOKEN.matcher(header);
        Account a = m != null && m.find() ? tokens.get(URLDecoder.decode(m.group(1), UTF_8)) : null;
        if (a == null) throw new Fail(401, "Unknown or missing OAuth token");
        return a;
    }

    /** The signed call's account, which must be the one the path names (segment 2). */
    private Account own(Req q) {
        Account a = signed(q);
        if (a.acctId != q.id(2)) throw new Fail(403, "This token belongs to another account");
        return a;
    }

    private static long count(Account a, String... relations) {
        List<String> wanted = Arrays.asList(relations);
        return a.relations.stream().filter(r -> wanted.contains(r.relation)).count();
    }

    /** UserDto with the account's counts. No subscription can be bought here, so no expiry date. */
    private JsonObject me(Account a) {
        JsonObject user = a.profile.deepCopy();
        user.addProperty("acctId", a.acctId);
        user.addProperty("fullName", displayName(a));
        user.addProperty("availableTokenCount", a.credits);
        user.addProperty("favoriteTrailCount", count(a, "FAV"));
        user.addProperty("completedTrailCount", count(a, "CMP"));
        user.addProperty("subscriptionTrailCount", count(a, "SBS"));
        user.addProperty("tokenTrailCount", count(a, "TKN", "FRE"));
        user.addProperty("reviewCount", reviews.stream().filter(r -> Objects.equals(r.submitterAcctId, a.acctId)).count());
        user.addProperty("photoCount", images.stream().filter(i -> Objects.equals(i.acctId, a.acctId)).count());
        return user;
    }

    /** All relations, or with ?relation=X only those; none of X answers 404. */
    private Reply accountTrails(Req q) {
        Account a = own(q);
        String relation = q.query.get("relation");
        List<Relation> list = a.relations.stream()
                .filter(r -> relation == null || r.relation.equals(relation)).collect(Collectors.toList());
        if (relation != null && list.isEmpty()) {
            throw new Fail(404, relation.equals("FRE") ? "None redeemed yet: this account has not used its free map"
                    : "None yet: this account has no " + relation + " trails");
        }
        return json(200, list);
    }

    /**
     * FAV and CMP are added freely. TKN spends the trail's credits and is refused without them; FRE
     * is allowed once per account. A trail already unlocked costs nothing again.
     */
    private boolean addRelation(Req q) {
        Account a = own(q);
        JsonObject body = q.json();
        Trail t = trail(body.get("trailId").getAsLong());
        String relation = str(body, "relation");
        boolean unlocked = a.relations.stream()
                .anyMatch(r -> r.trailId == t.trailId && (r.relation.equals("TKN") || r.relation.equals("FRE")));
        switch (relation) {
            case "FAV":
            case "CMP":
                break;
            case "FRE":
                if (unlocked) return true;
                if (count(a, "FRE") > 0) throw new Fail(403, "This account has already used its free map");
                break;
            case "TKN":
                if (unlocked) return true;
                int cost = Math.max(1, t.tokenCost);
                if (a.credits < cost) {
                    throw new Fail(402, "Not enough map credits: " + cost + " needed, " + a.credits + " available");
                }
                a.credits -= cost;
                break;
            default:
                throw new Fail(400, "Relation " + relation + " can't be added here");
        }
        if (a.relations.stream().noneMatch(r -> r.trailId == t.trailId && r.relation.equals(relation))) {
            a.relations.add(new Relation(t.trailId, relation));
        }
        return true;
    }

    // endregion

    // region Trails

    private Trail trail(long id) {
        return data.trails.stream().filter(t -> t.trailId == id).findFirst()
                .orElseThrow(() -> new Fail(404, "No trail with id " + id));
    }

    private List<Review> trailReviews(long trailId) {
        return reviews.stream().filter(r -> Objects.equals(r.trailId, trailId)).collect(Collectors.toList());
    }

    private float ratingAverage(long trailId) {
        double avg = trailReviews(trailId).stream().filter(r -> r.rating != null).mapToInt(r -> r.rating).average().orElse(0);
        return Math.round(avg * 10) / 10f;
    }

    /** TrailDto, with the review figures and, when given, the distance in miles from the search point. */
    private JsonObject dto(Trail t, Double miles) {
        JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
        o.addProperty("reviewCount", trailReviews(t.trailId).size());
        o.addProperty("ratingAverage", ratingAverage(t.trailId));
        o.addProperty("hasItinerary", t.itinerary != null);
        if (miles != null) o.addProperty("distanceFromSearch", (float) (Math.round(miles * 10) / 10.0));
        return o;
    }

    /** ItineraryDto. */
    private JsonObject itinerary(Trail t) {
        JsonObject o = new JsonObject();
        o.addProperty("apiId", t.trailId);
        o.addProperty("trailName", t.trailName);
        o.addProperty("description", str(t.itinerary, "description"));
        o.addProperty("activities", t.activities);
        o.addProperty("acctStatus", t.acctStatus);
        o.addProperty("counties", t.counties);
        o.addProperty("length", t.length);
        o.addProperty("ratingAverage", ratingAverage(t.trailId));
        o.addProperty("states", t.states);
        o.addProperty("reviewCount", trailReviews(t.trailId).size());
        o.addProperty("isTopTrail", t.isTopTrail);
        o.addProperty("surfaces", t.surfaces);
        o.addProperty("detailurl", t.detailUrl);
        if (t.imageThumb != null) o.addProperty("imagethumb", String.valueOf(t.imageThumb));
        return o;
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_MILES * Math.asin(Math.sqrt(a));
    }

    /** Miles from a point to the nearest of the trail's centre and line points. */
    private static double miles(Trail t, double lat, double lon) {
        double best = haversine(lat, lon, t.lat, t.lon);
        for (double[][] line : t.lines) {
            for (double[] p : line) best = Math.min(best, haversine(lat, lon, p[0], p[1]));
        }
        return best;
    }

    /** A state filter matches a trail state by code or by name, in any case. */
    private boolean stateMatches(String code, String wanted) {
        return wanted.equalsIgnoreCase(code) || wanted.equalsIgnoreCase(data.states.get(code));
    }

    private static List<String> list(String value, String separator) {
        if (value == null) return new ArrayList<>();
        return Arrays.stream(value.split(separator)).map(String::trim)
                .filter(s -> !s.isEmpty() && !s.equalsIgnoreCase("Any")).collect(Collectors.toList());
    }

    /** True when no values are wanted or the trail has any of them. */
    private static boolean anyOf(List<String> wanted, String trailValues) {
        if (wanted.isEmpty()) return true;
        List<String> has = list(trailValues, ",");
        return wanted.stream().anyMatch(w -> has.stream().anyMatch(w::equalsIgnoreCase));
    }

    /** The town a city (with its state) or a zip names, from the places data. */
    private Place town(String city, String state, String zip) {
        for (Place p : data.places) {
            if (!p.types.contains("locality")) continue;
            if (zip != null && zip.equals(p.zip)) return p;
            String placeState = p.description.split(", ")[1];
            if (city != null && city.equalsIgnoreCase(p.name) && (state == null || stateMatches(placeState, state))) return p;
        }
        return null;
    }

    /**
     * Trails/ search: keyword, state, city or zip (as a point from the places data when known, else
     * the trail's own town), lat/lon, distance (miles, default 50 around a point), limit, length
     * "min|max", activities, cat and surfaces (comma-separated, "Any" = no filter).
     */
    private List<JsonObject> search(Map<String, String> f) {
        String keyword = f.getOrDefault("keyword", "").trim().toLowerCase(Locale.US);
        String state = f.get("state"), city = f.get("city"), zip = f.get("zip");
        double[] point = null;
        if (f.containsKey("lat") && f.containsKey("lon")) {
            point = new double[]{Double.parseDouble(f.get("lat")), Double.parseDouble(f.get("lon"))};
        } else if (city != null || zip != null) {
            Place p = town(city, state, zip);
            if (p != null) point = new double[]{p.lat, p.lng};
        }
        double distance = Double.parseDouble(f.getOrDefault("distance", "50"));
        double minLength = 0, maxLength = Double.MAX_VALUE;
        if (f.containsKey("length")) {
            String[] range = f.get("length").split("\\|");
            minLength = Double.parseDouble(range[0]);
            if (range.length > 1) maxLength = Double.parseDouble(range[1]);
        }
        List<String> activities = list(f.get("activities"), ","), types = list(f.get("cat"), ","),
                surfaces = list(f.get("surfaces"), ",");

        List<Object[]> found = new ArrayList<>();
        for (Trail t : data.trails) {
            String text = (t.trailName + " " + t.description + " " + t.counties + " " + t.city).toLowerCase(Locale.US);
            if (!keyword.isEmpty() && !text.contains(keyword)) continue;
            if (state != null && list(t.states, ",").stream().noneMatch(code -> stateMatches(code, state))) continue;
            if (point == null && city != null && !city.equalsIgnoreCase(t.city)) continue;
            if (point == null && zip != null && !zip.equals(t.zip)) continue;
            if (t.length < minLength || t.length > maxLength) continue;
            if (!anyOf(activities, t.activities) || !anyOf(types, t.category) || !anyOf(surfaces, t.surfaces)) continue;
            Double miles = point == null ? null : miles(t, point[0], point[1]);
            if (miles != null && miles > distance) continue;
            found.add(new Object[]{t, miles});
        }
        found.sort(Comparator.comparing(o -> o[1] == null ? 0 : (Double) o[1]));
        int limit = Integer.parseInt(f.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        return found.stream().limit(limit).map(o -> dto((Trail) o[0], (Double) o[1])).collect(Collectors.toList());
    }

    private List<Review> newestFirst(java.util.function.Predicate<Review> filter) {
        return reviews.stream().filter(filter)
                .sorted(Comparator.comparing((Review r) -> r.reviewDate).reversed()).collect(Collectors.toList());
    }

    private long addReview(Req q) {
        Account a = signed(q);
        Trail t = trail(q.id(2));
        JsonObject body = q.json();
        int rating = body.has("rating") && !body.get("rating").isJsonNull() ? body.get("rating").getAsInt() : 0;
        if (rating < 1 || rating > 5) throw new Fail(400, "A rating from 1 to 5 is needed");
        Review r = new Review();
        r.reviewId = nextId++;
        r.trailId = t.trailId;
        r.title = str(body, "title");
        r.reviewText = str(body, "reviewText");
        r.rating = rating;
        r.reviewDate = LocalDateTime.now(ZoneOffset.UTC).format(DATE);
        r.submitterName = displayName(a);
        r.submitterAcctId = a.acctId;
        if (a.profile.has("imageId")) r.submitterImageId = a.profile.get("imageId").getAsLong();
        reviews.add(r);
        return r.reviewId;
    }

    /** A new image from the raw bytes of the body. */
    private long addTrailImage(Req q) {
        Account a = signed(q);
        Trail t = trail(q.id(2));
        if (q.body.length == 0) throw new Fail(400, "No image in the body");
        Image i = new Image();
        i.imageId = nextId++;
        i.trailId = t.trailId;
        i.title = "";
        i.caption = "";
        i.displayName = displayName(a);
        i.acctId = a.acctId;
        images.add(i);
        uploads.put(i.imageId, upload(q));
        return i.imageId;
    }

    /** Title and caption of an image the account uploaded. */
    private boolean updateTrailImage(Req q) {
        Account a = signed(q);
        long trailId = q.id(2), imageId = q.id(4);
        Image i = images.stream().filter(x -> x.imageId == imageId && Objects.equals(x.trailId, trailId)).findFirst()
                .orElseThrow(() -> new Fail(404, "No image " + imageId + " on trail " + trailId));
        if (!Objects.equals(i.acctId, a.acctId)) throw new Fail(403, "Only the uploader can change this image");
        JsonObject body = q.json();
        if (body.has("title")) i.title = str(body, "title");
        if (body.has("caption")) i.caption = str(body, "caption");
        return true;
    }

    /** Compares dotted versions part by part as numbers; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? Integer.parseInt(x[i].trim()) : 0, yi = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (xi != yi) return Integer.compare(xi, yi);
        }
        return 0;
    }

    // endregion

    // region Places and tiles

    /** The Places web service's place object. */
    private static JsonObject place(Place p) {
        JsonObject o = GSON.toJsonTree(p).getAsJsonObject();
        if (p.formatted_address == null) o.addProperty("formatted_address", p.description);
        JsonObject location = new JsonObject();
        location.addProperty("lat", p.lat);
        location.addProperty("lng", p.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        o.add("geometry", geometry);
        return o;
    }

    /**
     * Query parameters other than those read below, such as the key, are ignored, while the Places
     * web service answers REQUEST_DENIED when no valid key is sent.
     */
    private Reply places(Req q) {
        JsonObject answer = new JsonObject();
        switch (q.path) {
            case "/maps/api/place/autocomplete/json": {
                String input = q.query.getOrDefault("input", "").trim().toLowerCase(Locale.US);
                JsonArray predictions = new JsonArray();
                // Each prediction holds only description and place_id, unlike the Places web
                // service, which also sends fields such as terms, types and matched substrings.
                // Any location bias in the query is ignored.
                data.places.stream()
                        .filter(p -> !input.isEmpty() && p.description.toLowerCase(Locale.US).contains(input))
                        .sorted(Comparator.comparing(p -> !p.description.toLowerCase(Locale.US).startsWith(input)))
                        .limit(5)
                        .forEach(p -> {
                            JsonObject o = new JsonObject();
                            o.addProperty("description", p.description);
                            o.addProperty("place_id", p.place_id);
                            predictions.add(o);
                        });
                answer.add("predictions", predictions);
                answer.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
                return json(200, answer);
            }
            case "/maps/api/place/details/json": {
                String id = q.query.getOrDefault("place_id", "");
                Place p = data.places.stream().filter(x -> x.place_id.equals(id)).findFirst().orElse(null);
                answer.addProperty("status", p == null ? "NOT_FOUND" : "OK");
                if (p != null) answer.add("result", place(p));
                // An unknown place_id answers HTTP 404 here, whereas the Places web service
                // answers HTTP 200 and reports the failure only in the body's status field.
                return json(p == null ? 404 : 200, answer);
            }
            case "/maps/api/place/nearbysearch/json": {
                String[] at = q.query.getOrDefault("location", "").split(",");
                if (at.length != 2) throw new Fail(400, "location=lat,lng is needed");
                double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
                // A missing radius falls back to 5000 metres and has no upper cap, and rankby is
                // ignored. The Places web service refuses a nearby search that has neither a
                // radius nor rankby=distance with INVALID_REQUEST, and caps the radius at 50000
                // metres.
                double radiusMiles = Double.parseDouble(q.query.getOrDefault("radius", "5000")) / 1609.344;
                String keyword = q.query.getOrDefault("keyword", "").trim().toLowerCase(Locale.US);
                JsonArray results = new JsonArray();
                // The keyword is matched only against the place's name and types, with underscores
                // read as spaces, while the Places web service matches it against all the content
                // it holds for a place.
                data.places.stream()
                        .filter(p -> haversine(lat, lng, p.lat, p.lng) <= radiusMiles)
                        .filter(p -> (p.name + " " + String.join(" ", p.types).replace('_', ' ')).toLowerCase(Locale.US).contains(keyword))
                        .sorted(Comparator.comparingDouble(p -> haversine(lat, lng, p.lat, p.lng)))
                        .forEach(p -> results.add(place(p)));
                // Every match comes back in this one answer with no next_page_token, unlike the
                // Places web service, which returns nearby results in pages of at most twenty.
                answer.add("results", results);
                answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
                return json(200, answer);
            }
            default:
                throw new Fail(404, "Not found: " + q.path);
        }
    }

    /** A plain PNG of one colour. */
    private static byte[] solidPng(int rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A plain 256x256 PNG, made once, for any tile that exists at its zoom. */
    private static Reply tile(Matcher m) {
        int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
        if (z > 22 || x >= 1 << z || y >= 1 << z) throw new Fail(404, "No tile " + z + "/" + x + "/" + y);
        synchronized (StubApiServer.class) {
            if (tilePng == null) tilePng = solidPng(0xE8E4D8, 256, 256);
        }
        return new Reply(200, "image/png", tilePng);
    }

    /** The body of an image upload with its media type. */
    private static Reply upload(Req q) {
        String type = q.ex.getRequestHeaders().getFirst("Content-Type");
        return new Reply(200, type == null ? "application/octet-stream" : type, q.body);
    }

    /** An uploaded image as sent; a data-file image as a 320x240 PNG of the image id's own colour. */
    private Reply image(long id) {
        Reply uploaded = uploads.get(id);
        if (uploaded != null) return uploaded;
        if (data.images.stream().noneMatch(i -> i.imageId == id)) throw new Fail(404, "No image with id " + id);
        // Hues a golden-ratio turn apart, so that neighbouring ids differ.
        return new Reply(200, "image/png", solidPng(Color.HSBtoRGB((float) (id * 0.618034 % 1), 0.6f, 0.85f), 320, 240));
    }

    // endregion
}
