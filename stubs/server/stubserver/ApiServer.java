// Part of the replacement API server (stubs/server): the app's backend cannot be had, so this
// small server on localhost stands in for it, serving the routes the app calls.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Req.ApiError;
import stubserver.Store.Account;
import stubserver.Store.Coll;
import stubserver.Store.Vote;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Replacement for the app's backend, which cannot be had: serves the API routes that the app
 * calls on localhost from a seed file, with accounts, sessions, terms, search,
 * playback, votes, collections and recents kept in memory. Also stands in for Google's token
 * check (oauth2/v1/tokeninfo) and serves audio, images and plain pages for the URLs it hands out.
 */
public final class ApiServer {
    private static final String GOOGLE_TOKEN_PREFIX = "standin-google:";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Store store;
    private final List<Object[]> routes = new ArrayList<Object[]>();

    /** One route's work: gets the request and the path segments matched by "*". */
    private interface Handler {
        Object run(Req r, String[] args) throws Exception;
    }

    /** A non-JSON reply. */
    private static final class Page {
        final int status;
        final String type;
        final byte[] bytes;

        Page(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Page html(String title, String body) throws IOException {
            String text = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body>" + body + "</body></html>";
            return new Page(200, "text/html; charset=utf-8", text.getBytes("UTF-8"));
        }
    }

    private ApiServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        addSessionRoutes();
        addUserRoutes();
        addStationRoutes();
        addCatalogueRoutes();
    }

    /** Binds to localhost on the port (0 picks a free one), loads the seed and starts serving. */
    public static ApiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
            String base = "http://localhost:" + http.getAddress().getPort() + "/";
            File seed = new File(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
            InputStream in = new FileInputStream(seed);
            String seedText;
            try {
                seedText = new String(Req.readAll(in), "UTF-8");
            } finally {
                in.close();
            }
            ApiServer server = new ApiServer(http, new Store(base, seedText));
            http.createContext("/", server::serve);
            http.setExecutor(server.pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The JSON bodies posted to a tracking route ("situation/track" or "link/google/log"), oldest first. */
    public List<JSONObject> getTracked(String route) {
        synchronized (store) {
            List<JSONObject> list = store.tracked.get(route);
            return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
        }
    }

    /** For tests: publishes a new terms version, so signed-in users see tos_update until they accept it. */
    public void setTosVersion(String version) {
        synchronized (store) {
            Json.put(store.config.optJSONObject("tos"), "version", version);
        }
    }

    /** For tests: turns the display-ads feature of an account on or off. */
    public void setAdvertisingDisplay(String email, boolean on) {
        synchronized (store) {
            store.accountByName(email).advertisingDisplay = on;
        }
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("API server on http://localhost:" + server.getPort() + "/");
    }

    // ---- transport ----

    private void on(String method, String pattern, Handler handler) {
        routes.add(new Object[] {method, pattern.split("/"), handler});
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        Req r = null;
        try {
            r = new Req(ex);
            Object out;
            synchronized (store) {
                out = dispatch(r);
            }
            if (out instanceof Page) {
                status = ((Page) out).status;
                type = ((Page) out).type;
                bytes = ((Page) out).bytes;
            } else {
                bytes = out.toString().getBytes("UTF-8");
            }
        } catch (ApiError e) {
            status = e.status;
            bytes = e.body().toString().getBytes("UTF-8");
        } catch (Exception e) {
            status = 500;
            bytes = Json.obj("code", "server", "message", String.valueOf(e)).toString().getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        for (String cookie : r == null ? new ArrayList<String>() : r.cookies) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream body = ex.getResponseBody();
        body.write(bytes);
        body.close();
    }

    private Object dispatch(Req r) throws Exception {
        String[] p = r.path;
        if (r.method.equals("GET") && p[0].equals("images") && p.length > 1) {
            return new Page(200, "image/png", png(String.join("/", p).hashCode()));
        }
        if (r.method.equals("GET") && p[0].equals("listen") && p.length == 3 && p[2].endsWith(".m4a")) {
            // An "ftyp" box: enough bytes to stand for an AAC file that nobody decodes.
            byte[] audio = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0,
                    'M', '4', 'A', ' ', 'm', 'p', '4', '2'};
            return new Page(200, "audio/mp4", audio);
        }
        for (Object[] route : routes) {
            String[] pattern = (String[]) route[1];
            if (!route[0].equals(r.method) || pattern.length != p.length) {
                continue;
            }
            List<String> args = new ArrayList<String>();
            boolean match = true;
            for (int i = 0; i < p.length && match; i++) {
                if (pattern[i].equals("*")) {
                    args.add(p[i]);
                } else {
                    match = pattern[i].equals(p[i]);
                }
            }
            if (match) {
                return ((Handler) route[2]).run(r, args.toArray(new String[0]));
            }
        }
        throw new ApiError(404, "not_found", "No such route: " + r.method + " /" + String.join("/", p));
    }

    /** A small square PNG in a colour taken from the seed number. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, (seed & 0xffffff) | (x + y < 16 ? 0x202020 : 0));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    /** The signed-in account, or 401 for the anonymous session. */
    private Account me(Req r) {
        Account a = store.account(r.sessionId);
        if (a == null) {
            throw new ApiError(401, "auth", "Please sign in first.");
        }
        return a;
    }

    /** The signed-in account when the path names it, 403 for someone else's id. */
    private Account self(Req r, String userId) {
        Account a = me(r);
        if (!String.valueOf(a.id).equals(userId)) {
            throw new ApiError(403, "forbidden", "This belongs to another user.");
        }
        return a;
    }

    /** Whose rotation and skips these are: the account, else the session cookie. */
    private String listener(Req r) {
        Account a = store.account(r.sessionId);
        return a != null ? "u" + a.id : "s" + r.sessionId;
    }

    /** The account of a stand-in Google token "standin-google:account:scope", or null. */
    private static String[] googleToken(String token) {
        if (token == null || !token.startsWith(GOOGLE_TOKEN_PREFIX)) {
            return null;
        }
        String[] parts = token.substring(GOOGLE_TOKEN_PREFIX.length()).split(":", 2);
        return parts[0].isEmpty() ? null : new String[] {parts[0], parts.length > 1 ? parts[1] : ""};
    }

    /** Case-insensitive substring search of a field, honouring limit. */
    private static List<JSONObject> search(Req r, Collection<JSONObject> items, String field) {
        String query = r.get("query") == null ? "" : r.get("query").trim().toLowerCase(Locale.ROOT);
        int limit = r.intParam("limit", 20);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : items) {
            if (!query.isEmpty() && out.size() < limit && o.optString(field).toLowerCase(Locale.ROOT).contains(query)) {
                out.add(o);
            }
        }
        return out;
    }

    private List<JSONObject> stationsOf(Collection<Integer> ids) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Integer id : ids) {
            if (store.stations.containsKey(id)) {
                out.add(store.stations.get(id));
            }
        }
        return out;
    }

    // ---- session, sign-in, terms, linking ----

    /** Checks the terms, opens a session with a cookie and answers the User. */
    private JSONObject signIn(Req r, Account a) {
        String current = store.tosVersion();
        if (current.equals(r.get("tos_version"))) {
            a.tosVersion = current;
        } else if (!current.equals(a.tosVersion)) {
            throw new ApiError(403, "tos:existing", "The terms of service have changed. Please review and accept them.");
        }
        r.cookies.add("sessionid=" + store.newSession(a) + "; Path=/");
        return store.userJson(a);
    }

    /** First sign-in with a Facebook or Google identity: the terms must come with it. */
    private Account newIdentity(Req r, String name, String email) {
        if (!store.tosVersion().equals(r.get("tos_version"))) {
            throw new ApiError(403, "tos:new", "Please review and accept the terms of service.");
        }
        return store.addAccount(name, email, null);
    }

    private JSONObject refusedUser(String message) {
        return Json.put(store.userJson(null), "message", message);
    }

    private void addSessionRoutes() {
        on("GET", "session", (r, a) -> store.sessionJson(store.account(r.sessionId), r.sessionId));
        on("GET", "logout", (r, a) -> {
            store.sessions.remove(r.sessionId);
            r.cookies.add("sessionid=; Path=/; Max-Age=0");
            return store.sessionJson(null, null);
        });
        on("POST", "new-user", (r, a) -> {
            String username = r.get("username"), email = r.get("email"), password = r.get("password");
            int year = r.intParam("birth_year", 0);
            if (username == null || username.trim().isEmpty()) {
                return refusedUser("Please choose a username.");
            } else if (email == null || !email.contains("@")) {
                return refusedUser("Please enter a valid email address.");
            } else if (password == null || password.isEmpty()) {
                return refusedUser("Please choose a password.");
            } else if (year < 1900 || year > Calendar.getInstance().get(Calendar.YEAR)) {
                return refusedUser("Please enter a valid birth year.");
            } else if (store.accountByName(email) != null) {
                return refusedUser("An account with this email address already exists.");
            } else if (store.accountByName(username) != null) {
                return refusedUser("This username is taken.");
            } else if (!store.tosVersion().equals(r.get("tos_version"))) {
                throw new ApiError(403, "tos:new", "Please review and accept the terms of service.");
            }
            Account account = store.addAccount(username.trim(), email.trim(), password);
            account.tosVersion = store.tosVersion();
            return store.userJson(account);
        });
        on("POST", "login/pw", (r, a) -> {
            Account account = store.accountByName(r.get("username") == null ? "" : r.get("username").trim());
            if (account == null || !account.password.equals(r.get("password"))) {
                return refusedUser("Incorrect email or password.");
            }
            return signIn(r, account);
        });
        on("POST", "login/fb", (r, a) -> {
            String token = r.get("fb_token");
            if (token == null || token.isEmpty()) {
                throw new ApiError(401, "auth", "Facebook did not confirm this sign-in.");
            }
            for (Account account : store.accounts) {
                if (token.equals(account.fbToken)) {
                    return signIn(r, account);
                }
            }
            Account account = newIdentity(r, "listener" + (store.accounts.size() + 1), "");
            account.displayName = "Facebook listener";
            account.fbToken = token;
            return signIn(r, account);
        });
        on("POST", "login/google", (r, a) -> {
            String[] token = googleToken(r.get("access_token"));
            if (token == null) {
                throw new ApiError(401, "auth", "Google did not confirm this sign-in.");
            }
            for (Account account : store.accounts) {
                if (token[0].equals(account.googleAccount)) {
                    return signIn(r, account);
                }
            }
            Account account = newIdentity(r, token[0].replaceAll("@.*", ""), token[0]);
            account.googleAccount = token[0];
            return signIn(r, account);
        });
        // In this stub, the tokeninfo route accepts only tokens that googleToken can parse, and it
        // reads the account and scope out of the token text itself. Google's endpoint instead
        // checks the token with Google.
        on("POST", "oauth2/v1/tokeninfo", (r, a) -> {
            String[] token = googleToken(r.get("access_token"));
            if (token == null) {
                // Google's own error shape, which has no "code".
                return new Page(400, "application/json", Json.obj("error", "invalid_token").toString().getBytes("UTF-8"));
            }
            // The expires_in value here is always 3600, whereas Google's tokeninfo reports the
            // seconds left on the token.
            return Json.obj("email", token[0], "scope", token[1], "expires_in", 3600);
        });
        on("POST", "link/google", (r, a) -> {
            Account account = me(r);
            if (googleToken(r.get("access_token")) == null) {
                throw new ApiError(400, "invalid_token", "Google did not confirm the link.");
            }
            account.linkedToGoogle = true;
            return Json.obj("is_linked_to_google", true, "pcampaign_id", r.get("pcampaign_id"),
                    "strings", store.config.optJSONObject("google_linked_strings"));
        });
        on("GET", "tos", (r, a) -> store.config.optJSONObject("tos"));
        on("POST", "tos/accept", (r, a) -> {
            Account account = me(r);
            if (!store.tosVersion().equals(r.need("tos_version"))) {
                throw new ApiError(400, "bad_request", "These are not the current terms of service.");
            }
            account.tosVersion = store.tosVersion();
            return Json.obj("tos_version", account.tosVersion);
        });
        on("GET", "terms/*", (r, a) -> {
            if (!a[0].equals("new") && !a[0].equals("existing")) {
                throw Store.notFound("Page", a[0]);
            }
            JSONObject tos = store.config.optJSONObject("tos");
            return Page.html("Terms of Service", (a[0].equals("existing")
                    ? "<p>Our terms have changed since you last accepted them.</p>" : "") + tos.optString("html"));
        });
        on("GET", "reset-password", (r, a) -> Page.html("Reset password",
                "<h1>Reset your password</h1><p>Enter your email address and we will send you a link.</p>"
                        + "<form><input type=\"email\" name=\"email\"><button>Send</button></form>"));
        for (final String route : new String[] {"situation/track", "link/google/log"}) {
            on("POST", route, (r, a) -> {
                JSONObject body = r.json();
                if (!store.tracked.containsKey(route)) {
                    store.tracked.put(route, new ArrayList<JSONObject>());
                }
                store.tracked.get(route).add(body);
                JSONArray events = body.optJSONArray("events");
                return Json.obj("received", events == null ? 0 : events.length());
            });
        }
    }

    // ---- the user's votes, collections and recent stations ----

    private void addUserRoutes() {
        on("GET", "user/*/stations", (r, a) -> {
            self(r, a[0]);
            List<Integer> recent = store.recents.get(Integer.parseInt(a[0]));
            List<JSONObject> list = stationsOf(recent == null ? new ArrayList<Integer>() : recent);
            return Json.obj("recent", Json.obj("stations", Store.limit(list, r.intParam("limit", 20))));
        });
        on("GET", "user/*/song-votes", (r, a) -> {
            Account account = self(r, a[0]);
            String kind = r.get("vote");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = store.votes.size() - 1; i >= 0; i--) {
                Vote v = store.votes.get(i);
                if (v.userId == account.id && (kind == null || kind.equals(v.vote))) {
                    list.add(store.voteJson(v));
                }
            }
            return Store.array(Store.limit(list, r.intParam("limit", 50)));
        });
        on("POST", "station/*/song/*/vote/*", (r, a) -> {
            Account account = me(r);
            JSONObject station = store.station(a[0]);
            JSONObject song = store.song(a[1]);
            if (!a[2].equals("UP") && !a[2].equals("DOWN")) {
                throw new ApiError(400, "bad_request", "A vote is UP or DOWN.");
            }
            return store.voteJson(store.vote(account, station.optInt("id"), song.optInt("id"), a[2]));
        });
        on("DELETE", "user-song-vote/*", (r, a) -> {
            Account account = me(r);
            for (Vote v : store.votes) {
                if (v.id.equals(a[0]) && v.userId == account.id) {
                    store.votes.remove(v);
                    return Json.obj("id", v.id, "deleted", true);
                }
            }
            throw Store.notFound("Vote", a[0]);
        });
        on("GET", "collection/user/*", (r, a) -> {
            Account account = self(r, a[0]);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Coll c : store.collections.values()) {
                if (c.userId == account.id) {
                    list.add(store.collectionJson(c));
                }
            }
            return Store.array(list);
        });
        on("POST", "collection/user/*/create", (r, a) ->
                store.collectionJson(store.addCollection(self(r, a[0]), r.need("title").trim())));
        on("POST", "collection/*/add-station", (r, a) -> {
            Coll c = ownCollection(r, a[0]);
            Integer id = store.station(r.need("station")).optInt("id");
            if (!c.stationIds.contains(id)) {
                c.stationIds.add(id);
            }
            return store.collectionJson(c);
        });
        on("POST", "collection/*/remove-station", (r, a) -> {
            Coll c = ownCollection(r, a[0]);
            c.stationIds.remove(Integer.valueOf(Store.toInt(r.need("station"), "Station")));
            return store.collectionJson(c);
        });
    }

    private Coll ownCollection(Req r, String id) {
        Account account = me(r);
        Coll c = store.collections.get(id);
        if (c == null || c.userId != account.id) {
            throw Store.notFound("Collection", id);
        }
        return c;
    }

    // ---- stations and playback ----

    private void addStationRoutes() {
        on("GET", "station/multi", (r, a) -> {
            List<Integer> ids = new ArrayList<Integer>();
            for (String id : r.all("id")) {
                ids.add(store.station(id).optInt("id"));
            }
            return Store.array(stationsOf(ids));
        });
        on("GET", "station/*", (r, a) -> store.station(a[0]));
        on("GET", "station/dname/*", (r, a) -> {
            for (JSONObject s : store.stations.values()) {
                if (s.optString("dasherized_name").equals(a[0])) {
                    return s;
                }
            }
            throw Store.notFound("Station", a[0]);
        });
        on("GET", "station/*/similar", (r, a) ->
                Store.array(Store.limit(store.similar(store.station(a[0])), r.intParam("limit", 10))));
        on("POST", "station/*/next", (r, a) -> {
            JSONObject station = store.station(a[0]);
            int id = station.optInt("id");
            String listener = listener(r);
            JSONObject song = store.nextSong(listener, id, r.get("request_artist"));
            Account account = store.account(r.sessionId);
            if (account != null) {
                store.addRecent(account, id);
            }
            String listenUrl = store.base + "listen/" + station.optString("dasherized_name") + "/" + song.optInt("id") + ".m4a";
            return Json.obj("song", song, "version", "aac", "listen_url", listenUrl,
                    "skippable", store.skippable(listener, id));
        });
        on("POST", "station/*/song/*/notify-play", (r, a) -> {
            int id = store.station(a[0]).optInt("id");
            store.song(a[1]);
            String listener = listener(r);
            if ("1".equals(r.get("skip")) && store.skippable(listener, id)) {
                store.skips(listener, id).add(System.currentTimeMillis());
            }
            return Json.obj("skippable", store.skippable(listener, id));
        });
        on("GET", "listen/*", (r, a) -> {
            for (JSONObject s : store.stations.values()) {
                if (s.optString("dasherized_name").equals(a[0])) {
                    return Page.html(s.optString("name"), "<h1>" + s.optString("name") + "</h1><p>"
                            + s.optString("description") + "</p>");
                }
            }
            throw Store.notFound("Station", a[0]);
        });
        on("GET", "search/station", (r, a) -> Store.array(search(r, store.stations.values(), "name")));
    }

    // ---- artists, tags, galleries, situations ----

    private void addCatalogueRoutes() {
        on("GET", "search/artist", (r, a) -> Store.array(search(r, store.artists.values(), "name")));
        on("GET", "artist/*/stations", (r, a) -> {
            String artistId = store.artist(a[0]).optString("id");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject s : store.stations.values()) {
                for (int songId : store.stationSongs.get(s.optInt("id"))) {
                    JSONObject artist = store.songs.get(songId).optJSONObject("artist");
                    if (artistId.equals(artist.optString("id")) && !list.contains(s)) {
                        list.add(s);
                    }
                }
            }
            return Store.array(Store.limit(list, r.intParam("limit", 10)));
        });
        on("GET", "tags", (r, a) -> {
            String site = r.get("site");
            boolean featuredOnly = "true".equals(r.get("featured"));
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject t : store.tags.values()) {
                if ((!featuredOnly || t.optBoolean("featured")) && (site == null || site.equals(t.optString("site")))) {
                    list.add(t);
                }
            }
            return Store.array(list);
        });
        on("GET", "tags/id/*", (r, a) -> store.tag(a[0]));
        on("GET", "gallery/tag/*", (r, a) -> {
            store.tag(a[0]);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject g : store.galleries.values()) {
                if (a[0].equals(g.optString("tag_id"))) {
                    list.add(g);
                }
            }
            return Store.array(list);
        });
        on("GET", "gallery/id/*", (r, a) -> store.gallery(a[0]));
        on("GET", "situation/targeted", (r, a) -> {
            int maxSituations = r.intParam("max_situations", Integer.MAX_VALUE);
            int maxStations = r.intParam("max_stations", Integer.MAX_VALUE);
            String id = r.get("situation_id");
            if (id != null) {
                JSONObject s = Store.found(store.situation(store.situations, id), "Situation", id);
                return store.situationJson(s, maxSituations, maxStations);
            }
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject s : Store.limit(store.situations, maxSituations)) {
                list.add(store.situationJson(s, maxSituations, maxStations));
            }
            return Store.array(list);
        });
        on("GET", "search/situation", (r, a) -> {
            List<JSONObject> all = new ArrayList<JSONObject>();
            store.flatten(store.situations, all);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject s : search(r, all, "title")) {
                list.add(Json.obj("id", s.optString("id"), "title", s.optString("title"),
                        "selected_message", s.optString("selected_message"), "icon", s.optString("icon")));
            }
            return Store.array(list);
        });
    }
}
