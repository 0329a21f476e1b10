// Part of the replacement API server (stubs/server): the app's backend cannot be had, so this
// small server on localhost stands in for it, serving the routes the app calls.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Req.ApiError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The server's data: the seed catalogue (stations, songs, artists, tags, galleries, situations,
 * terms, session configuration) as the app's JSON shapes, plus what is made at run time: accounts,
 * sessions, votes, collections, recent stations, song rotation and skip counts, tracked events.
 */
final class Store {
    static final long HOUR_MILLIS = 3600 * 1000L;

    final String base;
    final JSONObject config;
    final Map<Integer, JSONObject> stations = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, List<Integer>> stationSongs = new HashMap<Integer, List<Integer>>();
    final Map<Integer, JSONObject> songs = new LinkedHashMap<Integer, JSONObject>();
    final Map<String, JSONObject> artists = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> tags = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> galleries = new LinkedHashMap<String, JSONObject>();
    final List<JSONObject> situations;

    final List<Account> accounts = new ArrayList<Account>();
    final Map<String, Integer> sessions = new HashMap<String, Integer>();
    final List<Vote> votes = new ArrayList<Vote>();
    final Map<String, Coll> collections = new LinkedHashMap<String, Coll>();
    final Map<Integer, LinkedList<Integer>> recents = new HashMap<Integer, LinkedList<Integer>>();
    final Map<String, Integer> rotation = new HashMap<String, Integer>();
    final Map<String, LinkedList<Long>> skips = new HashMap<String, LinkedList<Long>>();
    final Map<String, List<JSONObject>> tracked = new HashMap<String, List<JSONObject>>();
    private int nextAccountId = 1;
    private int nextVoteId = 1;
    private int nextCollectionId = 1;

    /** A user account; password, Facebook token or Google account say how it signs in. */
    static final class Account {
        int id;
        String username, displayName, email, password, tosVersion, fbToken, googleAccount;
        boolean linkedToGoogle, advertisingDisplay;
    }

    static final class Vote {
        String id, vote;
        int userId, stationId, songId;
    }

    static final class Coll {
        String id, title;
        int userId;
        final List<Integer> stationIds = new ArrayList<Integer>();
    }

    /** Reads the seed; "{base}" in it stands for this server's own base URL. */
    Store(String base, String seedText) {
        this.base = base;
        JSONObject seed = Json.parse(seedText.replace("{base}", base));
        config = seed.optJSONObject("config");
        for (JSONObject a : Json.objects(seed, "artists")) {
            artists.put(a.optString("id"), a);
        }
        for (JSONObject s : Json.objects(seed, "songs")) {
            JSONObject song = Json.obj("id", s.optInt("id"), "title", s.optString("title"),
                    "artist", artist(s.optString("artist_id")), "album", s.optString("album"),
                    "duration", s.optInt("duration"), "genre", s.optString("genre"),
                    "cover_url", s.optString("cover_url"));
            if (s.has("youtube_id")) {
                Json.put(song, "external_media", Json.obj("youtube", Json.obj("id", s.optString("youtube_id"))));
            }
            songs.put(s.optInt("id"), song);
        }
        for (JSONObject s : Json.objects(seed, "stations")) {
            List<Integer> songIds = Json.ints(s, "song_ids");
            Set<String> featured = new LinkedHashSet<String>();
            for (int songId : songIds) {
                featured.add(songs.get(songId).optJSONObject("artist").optString("id"));
            }
            List<JSONObject> featuredArtists = new ArrayList<JSONObject>();
            for (String artistId : featured) {
                if (featuredArtists.size() < 3) {
                    featuredArtists.add(artists.get(artistId));
                }
            }
            JSONObject station = Json.parse(s.toString());
            station.remove("song_ids");
            Json.put(station, "song_count", songIds.size());
            Json.put(station, "featured_artists", featuredArtists);
            stations.put(s.optInt("id"), station);
            stationSongs.put(s.optInt("id"), songIds);
        }
        for (JSONObject t : Json.objects(seed, "tags")) {
            tags.put(t.optString("id"), t);
        }
        for (JSONObject g : Json.objects(seed, "galleries")) {
            galleries.put(g.optString("id"), g);
        }
        situations = Json.objects(seed, "situations");
        for (JSONObject u : Json.objects(seed, "users")) {
            Account a = addAccount(u.optString("username"), u.optString("email"), u.optString("password"));
            a.id = u.optInt("id", a.id);
            a.displayName = u.optString("display_name", a.username);
            a.tosVersion = u.optString("tos_version", null);
            a.advertisingDisplay = u.optBoolean("advertising_display", false);
            nextAccountId = Math.max(nextAccountId, a.id + 1);
        }
    }

    String tosVersion() {
        return config.optJSONObject("tos").optString("version");
    }

    // ---- lookups answering 404 for unknown ids ----

    static ApiError notFound(String what, String id) {
        return new ApiError(404, "not_found", what + " not found: " + id);
    }

    static int toInt(String id, String what) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            throw notFound(what, id);
        }
    }

    JSONObject station(String id) {
        JSONObject s = stations.get(toInt(id, "Station"));
        if (s == null) {
            throw notFound("Station", id);
        }
        return s;
    }

    JSONObject song(String id) {
        JSONObject s = songs.get(toInt(id, "Song"));
        if (s == null) {
            throw notFound("Song", id);
        }
        return s;
    }

    JSONObject artist(String id) {
        return found(artists.get(id), "Artist", id);
    }

    JSONObject tag(String id) {
        return found(tags.get(id), "Tag", id);
    }

    JSONObject gallery(String id) {
        return found(galleries.get(id), "Gallery", id);
    }

    static JSONObject found(JSONObject o, String what, String id) {
        if (o == null) {
            throw notFound(what, id);
        }
        return o;
    }

    /** Finds a situation at any depth of the tree. */
    JSONObject situation(List<JSONObject> list, String id) {
        for (JSONObject s : list) {
            JSONObject hit = id.equals(s.optString("id")) ? s : situation(Json.objects(s, "situations"), id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** All situations of the tree, parents before their children. */
    void flatten(List<JSONObject> list, List<JSONObject> out) {
        for (JSONObject s : list) {
            out.add(s);
            flatten(Json.objects(s, "situations"), out);
        }
    }

    /** A situation as the app reads it, with at most maxSituations children and maxStations ids per level. */
    JSONObject situationJson(JSONObject s, int maxSituations, int maxStations) {
        List<JSONObject> children = new ArrayList<JSONObject>();
        for (JSONObject child : Json.objects(s, "situations")) {
            if (children.size() < maxSituations) {
                children.add(situationJson(child, maxSituations, maxStations));
            }
        }
        List<Integer> ids = Json.ints(s, "station_ids");
        return Json.obj("id", s.optString("id"), "title", s.optString("title"),
                "selected_message", s.optString("selected_message"), "icon", s.optString("icon"),
                "situations", children, "station_ids", ids.subList(0, Math.min(maxStations, ids.size())),
                "advertising", s.optJSONObject("advertising"));
    }

    // ---- accounts and sessions ----

    Account addAccount(String username, String email, String password) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.username = username;
        a.displayName = username;
        a.email = email;
        a.password = password;
        accounts.add(a);
        return a;
    }

    Account accountByName(String name) {
        for (Account a : accounts) {
            if (a.password != null && (name.equalsIgnoreCase(a.email) || name.equalsIgnoreCase(a.username))) {
                return a;
            }
        }
        return null;
    }

    /** The signed-in account of a session cookie, or null for the anonymous session. */
    Account account(String sessionId) {
        Integer id = sessionId == null ? null : sessions.get(sessionId);
        for (Account a : accounts) {
            if (id != null && a.id == id) {
                return a;
            }
        }
        return null;
    }

    String newSession(Account a) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, a.id);
        return sid;
    }

    /** The User shape; null gives the anonymous user (id 0). */
    JSONObject userJson(Account a) {
        return Json.obj("id", a == null ? 0 : a.id, "username", a == null ? "" : a.username,
                "display_name", a == null ? "" : a.displayName, "email", a == null ? "" : a.email,
                "image_url", base + "images/users/" + (a == null ? 0 : a.id) + ".png");
    }

    /** The session document for a signed-in account or (null) the anonymous session. */
    JSONObject sessionJson(Account a, String sessionId) {
        JSONObject linking = a == null ? Json.obj("mode", "none", "frequency_cap_seconds", 86400)
                : config.optJSONObject("google_linking");
        JSONObject configuration = Json.obj(
                "mo_pub", Json.obj("keywords", config.optJSONArray("mo_pub_keywords")),
                "google", Json.obj("linking", linking));
        return Json.obj("user", userJson(a), "session_id", a == null || sessionId == null ? "" : sessionId,
                "configuration", configuration,
                "features", Json.obj("advertising.display", a != null && a.advertisingDisplay),
                "tos_update", a != null && !tosVersion().equals(a.tosVersion),
                "is_linked_to_google", a != null && a.linkedToGoogle);
    }

    // ---- playback: rotation, skips, recents ----

    /** Picks the next song of a station for a listener, preferring the requested artist's songs. */
    JSONObject nextSong(String listener, int stationId, String requestArtist) {
        List<Integer> ids = stationSongs.get(stationId);
        if (ids.isEmpty()) {
            throw new ApiError(404, "not_found", "Station has no songs: " + stationId);
        }
        String key = listener + ":" + stationId;
        Integer pos = rotation.get(key);
        int pick = (pos == null ? 0 : pos) % ids.size();
        for (int i = 0; requestArtist != null && i < ids.size(); i++) {
            int index = (pick + i) % ids.size();
            if (requestArtist.equals(songs.get(ids.get(index)).optJSONObject("artist").optString("id"))) {
                pick = index;
                break;
            }
        }
        rotation.put(key, pick + 1);
        return songs.get(ids.get(pick));
    }

    /** Skips made in the last hour by a listener on a station (older ones are dropped). */
    LinkedList<Long> skips(String listener, int stationId) {
        String key = listener + ":" + stationId;
        if (!skips.containsKey(key)) {
            skips.put(key, new LinkedList<Long>());
        }
        LinkedList<Long> list = skips.get(key);
        long now = System.currentTimeMillis();
        for (Iterator<Long> it = list.iterator(); it.hasNext(); ) {
            if (now - it.next() >= HOUR_MILLIS) {
                it.remove();
            }
        }
        return list;
    }

    boolean skippable(String listener, int stationId) {
        return skips(listener, stationId).size() < config.optInt("skips_per_hour", 6);
    }

    void addRecent(Account a, int stationId) {
        if (!recents.containsKey(a.id)) {
            recents.put(a.id, new LinkedList<Integer>());
        }
        LinkedList<Integer> list = recents.get(a.id);
        list.remove(Integer.valueOf(stationId));
        list.addFirst(stationId);
        while (list.size() > 50) {
            list.removeLast();
        }
    }

    /** Stations sharing most genre and tags with the given one first; the station itself left out. */
    List<JSONObject> similar(JSONObject station) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject s : stations.values()) {
            if (s.optInt("id") != station.optInt("id")) {
                list.add(s);
            }
        }
        Collections.sort(list, (a, b) -> likeness(station, b) - likeness(station, a));
        return list;
    }

    private static int likeness(JSONObject a, JSONObject b) {
        int score = a.optString("genre").equals(b.optString("genre")) ? 2 : 0;
        List<String> tagsOfB = Json.strings(b, "tags");
        for (String tag : Json.strings(a, "tags")) {
            score += tagsOfB.contains(tag) ? 1 : 0;
        }
        return score;
    }

    // ---- votes and collections ----

    Vote vote(Account a, int stationId, int songId, String value) {
        Vote v = null;
        for (Vote old : votes) {
            if (old.userId == a.id && old.stationId == stationId && old.songId == songId) {
                v = old;
            }
        }
        if (v == null) {
            v = new Vote();
            v.id = String.valueOf(nextVoteId++);
            v.userId = a.id;
            v.stationId = stationId;
            v.songId = songId;
        }
        votes.remove(v);
        votes.add(v);
        v.vote = value;
        return v;
    }

    JSONObject voteJson(Vote v) {
        return Json.obj("id", v.id, "station", stations.get(v.stationId), "song", songs.get(v.songId), "vote", v.vote);
    }

    Coll addCollection(Account a, String title) {
        Coll c = new Coll();
        c.id = String.valueOf(nextCollectionId++);
        c.userId = a.id;
        c.title = title;
        collections.put(c.id, c);
        return c;
    }

    JSONObject collectionJson(Coll c) {
        return Json.obj("id", c.id, "title", c.title, "user_id", c.userId, "station_ids", c.stationIds);
    }

    static List<JSONObject> limit(List<JSONObject> list, int limit) {
        return list.subList(0, Math.max(0, Math.min(limit, list.size())));
    }

    static JSONArray array(List<JSONObject> list) {
        return new JSONArray(list);
    }
}
