// Stands in for the app's backend: every endpoint the app calls (users, sessions, push, contacts,
// challenges, timeline, uploads, rankings, statistics, favourites, usage conditions and the zipped
// database downloads), routed by file name and working over this in-memory store. POST
// push/sendPush.php (title, body, option, id, url, app_id) creates a push message for tests.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

/**
 * All handlers share the fields below, and handle is synchronized, so requests run one at a time
 * over this in-memory store and nothing survives a restart.
 */
public class Backend {

    /**
     * Kept in users under its lowercased username; lat and lon stay NaN until position() stores a
     * reported place, and challenges is a TreeSet so challenge ids come out in ascending order.
     */
    static class User {
        int id;
        String username, email, password, fbPassword = "", name = "", surname = "", gender = "", country = "", activityPrefer = "";
        long birthday, modified;
        int weight, height, privacyMedia, privacyTracks, sharePosition;
        String avatarUrl = "";
        double lat = Double.NaN, lon = Double.NaN;
        long locationTs;
        /**
         * Every login adds a new id here and logout removes only the one it is given, so one user
         * can hold several sessions at once.
         */
        final Set<String> sessions = new HashSet<>();
        final Set<Integer> challenges = new TreeSet<>();
        final List<String> favorites = new ArrayList<>();
        final Set<String> acceptedConditions = new HashSet<>();
    }

    /**
     * One uploaded track, photo or video; kind is "track", "photo" or "video", and f keeps every
     * request parameter from the upload so later statistics can read fields such as distance or
     * duration through d.
     */
    static class Item {
        int id;
        User user;
        String kind, type = "", name = "", date = "", time = "", appId = "", url = "", thumb = "", kml = "", layout = "";
        long ts;
        int resortId, challengeId;
        double lat = Double.NaN, lon = Double.NaN;
        final Map<String, String> f = new HashMap<>();

        /**
         * A missing key reads as "0" and an unparsable value as 0, so sums never fail: f holding
         * distance "12.5" gives 12.5, and "abc" gives 0.
         */
        double d(String k) {
            try {
                return Double.parseDouble(f.getOrDefault(k, "0"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * readBy holds the device tokens that have already been sent this message; the unread query
     * skips those tokens.
     */
    static class Push {
        int id;
        String title, body, option, elementId, url, appId;
        final Set<String> readBy = new HashSet<>();
    }

    /**
     * Folder of the database files that the download endpoints zip and that resortName queries.
     */
    final Path dbDir;
    /**
     * Insertion order is registration order, and that order carries through to search results,
     * contact lists and standings rows that tie.
     */
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Item> items = new ArrayList<>();
    final List<Push> pushes = new ArrayList<>();
    /**
     * Both sets hold pair() strings. A confirmed contact is stored in both directions; a request
     * is stored once, from sender to recipient.
     */
    final Set<String> contacts = new HashSet<>(), requests = new HashSet<>();
    /**
     * Uploaded bytes by stored file name, served back by media() under /media/.
     */
    final Map<String, byte[]> blobs = new HashMap<>();
    final List<Map<String, String>> sessionsLog = new ArrayList<>();
    /**
     * Resort names read from data.db, cached by id, including empty answers.
     */
    final Map<Integer, String> resortNames = new HashMap<>();
    /**
     * One counter feeds users, pushes and items alike, so ids are unique across all three but have
     * gaps within each kind: user 1, then push 2, then track 3.
     */
    int nextId = 1;

    Backend(Path dbDir) {
        this.dbDir = dbDir;
        // Set before thumbnail() creates its first BufferedImage, so the AWT drawing can run
        // without a display.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Prefixes are tested first (/media/, /maps/), then the zipped database pattern, then the last
     * path segment; a name that matches none of these gives null.
     */
    synchronized Server.Response handle(Server.Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("/media/")) return media(p.substring(7));
        if (p.startsWith("/maps/")) return paperMap(p.substring(6));
        // For "/files/pois_12.sqlite.zip" the group is "pois_12.sqlite", which is looked up in
        // dbDir and sent zipped under that entry name.
        Matcher m = Pattern.compile(".*/(pois_\\d+\\.sqlite|RTDATA_\\d+\\.db)\\.zip").matcher(p);
        if (m.matches()) return zip(dbFile(m.group(1)), m.group(1));
        // Only the segment after the last '/' is matched, so "/a/b/checkUser.php" and
        // "/checkUser.php" reach the same handler.
        switch (p.substring(p.lastIndexOf('/') + 1)) {
            case "checkUser.php": return checkUser(r);
            case "registerUser.php": return register(r);
            case "loginUserFB.php": return login(r);
            case "logoutUser.php": return logout(r);
            case "recover_password.html": return recover(r);
            case "getExtrainfo.php": return getExtraInfo(r);
            case "updateExtrainfo.php": return updateExtraInfo(r);
            case "getUserAvatar.php": return avatarUrl(r);
            case "uploadAvatar.php": return uploadAvatar(r);
            case "setDeviceToken.php": return deviceToken(r);
            case "getFavorites.php": return favorites(r, false);
            case "setFavorites.php": return favorites(r, true);
            case "setNewAppSession.php": return appSession(r);
            case "setAcceptedUsageConditions.php": return acceptConditions(r);
            case "getPushFromID.php": return pushes(r, true);
            case "getUnreadPushMessages.php": return pushes(r, false);
            case "sendPush.php": return sendPush(r);
            case "searchUsersbyGroups.php": return search(r);
            case "addContact.php": return addContact(r);
            case "confirmContact.php": return confirmContact(r);
            case "deleteContact.php": return deleteContact(r);
            case "getContacts.php": return listContacts(r, false);
            case "getContactsWithPositionIncludeOffline.php": return listContacts(r, true);
            case "listChallenges.php": return listChallenges(r);
            case "inputChallenges.php": return inputChallenges(r);
            case "getStandings.php": return standings(r);
            case "getRankings.php": return rankings(r);
            case "userResortStats.php": return statistics(r);
            case "timelineActivity.php": return timeline(r);
            case "profile_statistics.php": return profile(r);
            case "uploadTrack.php": return uploadTrack(r);
            case "uploadGeophoto.php": return uploadPhoto(r);
            case "deleteActivity.php": return deleteActivity(r);
            // The SQL argument is what versioned() runs to read the version stored in that
            // database file.
            case "getnewappdb.php": return versioned(r, "app.db", "SELECT value FROM Metadata WHERE key='version'");
            case "getstringsdb.php": return versioned(r, "strings.db", "SELECT value FROM Metadata LIMIT 1");
            case "data.db.zip": return zip(dbFile("data.db"), "data.db");
            default: return null;
        }
    }

    // ---- users

    static Map<String, Object> map(Object... kv) {
        // Reads the arguments as key, value, key, value; keys must be Strings, and an odd count
        // throws ArrayIndexOutOfBoundsException. LinkedHashMap keeps the argument order.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Server.Response ok(Object... kv) {
        // "result" goes in first, so a "result" key among the extra pairs would replace "success".
        Map<String, Object> m = map("result", "success");
        m.putAll(map(kv));
        return Server.Response.json(m);
    }

    static Server.Response error(String message) {
        return Server.Response.json(map("result", "error", "message", message));
    }

    static String b64(String s) {
        try {
            // Spaces become '+' before decoding, because form encoding turns '+' into a space. The
            // MIME decoder skips characters outside the alphabet; input it still rejects comes
            // back unchanged.
            return new String(Base64.getMimeDecoder().decode(s.trim().replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    User user(String name) {
        // Trims and lowercases the same way register() builds its keys, so "  Alice " finds
        // "alice"; a null name gives null.
        return name == null ? null : users.get(name.trim().toLowerCase(Locale.ROOT));
    }

    User byEmail(String email) {
        // A linear scan that ignores case, so the first registered match wins.
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User byId(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    User session(Server.Request r) {
        User u = user(r.p("username"));
        // A known username alone is not enough; the sessionid must be one this user got from login
        // and has not logged out.
        return u != null && u.sessions.contains(r.p("sessionid")) ? u : null;
    }

    Server.Response checkUser(Server.Request r) {
        // When an email parameter is present, only the email is checked and the username is
        // ignored; the error reply also names the account that holds that email.
        if (r.params.containsKey("email")) {
            User u = byEmail(r.p("email"));
            return u == null ? ok("message", "notexists") : Server.Response.json(map("result", "error", "message", "alreadyexistsemail", "username", u.username));
        }
        return user(r.p("username")) == null ? ok("message", "notexists") : error("alreadyexistsusername");
    }

    Server.Response register(Server.Request r) {
        String name = r.p("username").trim(), email = r.p("email").trim(), pass = r.p("password");
        // The checks run in this order, so empty username and a malformed email together report
        // "nousername".
        if (name.isEmpty()) return error("nousername");
        if (email.isEmpty()) return error("noemail");
        if (pass.trim().isEmpty()) return error("nopassword");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("emailnomatch");
        if (byEmail(email) != null) return error("alreadyexistsemail");
        if (user(name) != null) return error("alreadyexistsusername");
        User u = new User();
        u.id = nextId++;
        u.username = name;
        u.email = email;
        // Stored trimmed; login trims the incoming password too, so surrounding spaces never
        // matter.
        u.password = pass.trim();
        u.name = r.p("name");
        u.surname = r.p("surname");
        u.gender = r.p("gender");
        u.birthday = birthday(r.p("birthday"));
        u.modified = System.currentTimeMillis() / 1000;
        // The lowercased key is what makes "Alice" and "alice" the same account in the check two
        // lines up.
        users.put(name.toLowerCase(Locale.ROOT), u);
        return ok("message", "userregistered", "username", name);
    }

    /**
     * Expects day, month and year split by '-' or '/', as in DD/MM/YYYY, turned into epoch seconds
     * at midnight in the Europe/London zone; too few parts, non-numbers or an impossible date give
     * 0.
     */
    static long birthday(String s) {
        try {
            String[] d = s.trim().split("[-/]");
            return LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0])).atStartOfDay(ZoneId.of("Europe/London")).toEpochSecond();
        } catch (Exception e) {
            return 0;
        }
    }

    Server.Response login(Server.Request r) {
        String id = r.p("userid").trim(), pass = r.p("password").trim();
        if (id.isEmpty()) return error("nouserid");
        if (pass.isEmpty()) return error("nopassword");
        // The userid is tried as a username first and then as an email.
        User u = user(id) != null ? user(id) : byEmail(id);
        if (u == null) return error("usernotfound");
        boolean facebook = r.p("loginType").equals("facebook");
        // The first facebook login whose password differs from the account password stores that
        // password as fbPassword; later facebook logins accept either one. Account password "x",
        // facebook login with "tok": fbPassword becomes "tok" and the check below passes.
        if (facebook && u.fbPassword.isEmpty() && !u.password.equals(pass)) u.fbPassword = pass;
        if (!u.password.equals(pass) && !(facebook && u.fbPassword.equals(pass))) return error("wrongpassword");
        // Login fills profile fields only where they are still empty, so it never overwrites data
        // set through updateExtraInfo.
        if (u.name.isEmpty()) u.name = r.p("name");
        if (u.surname.isEmpty()) u.surname = r.p("surname");
        if (u.gender.isEmpty()) u.gender = r.p("gender");
        if (u.birthday == 0) u.birthday = birthday(r.p("birthday"));
        // A random UUID without dashes, giving 32 hex characters, which session() later checks.
        String sid = UUID.randomUUID().toString().replace("-", "");
        u.sessions.add(sid);
        String full = (u.name + " " + u.surname).trim();
        // fullname falls back to the username when name and surname are both empty.
        return ok("message", "loginok", "username", u.username, "sessionid", sid, "fullname", full.isEmpty() ? u.username : full);
    }

    Server.Response logout(Server.Request r) {
        User u = session(r);
        if (u == null) return error("nosession");
        u.sessions.remove(r.p("sessionid"));
        return ok("message", "logout");
    }

    Server.Response recover(Server.Request r) {
        // Tries the value as an email first, then as a username; nothing is sent, the reminder is
        // only logged.
        User u = byEmail(r.p("value")) != null ? byEmail(r.p("value")) : user(r.p("value"));
        if (u == null) return error("nouser");
        System.err.println("server: password reminder for " + u.username + " sent to " + u.email);
        return ok("message", "sent");
    }

    Server.Response getExtraInfo(Server.Request r) {
        // The username arrives Base64-encoded in usernameb64 and is decoded through b64().
        User u = user(b64(r.p("usernameb64")));
        if (u == null) return error("usernotfound");
        return ok("modified", u.modified, "user_name", u.name, "user_surname", u.surname, "user_birthday", String.valueOf(u.birthday),
                "gender", u.gender, "country", u.country, "user_weight", u.weight, "user_height", u.height, "activity_prefer", u.activityPrefer,
                "privacy_media", u.privacyMedia, "privacy_tracks", u.privacyTracks, "share_position", u.sharePosition);
    }

    /**
     * Parses through double, so "12.7" gives 12 (truncated toward zero) and "abc" gives 0.
     */
    static int i(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same rule as i() but to long, so "1.6e9" gives 1600000000.
     */
    static long l(String s) {
        try {
            return (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Replaces every profile field from the request at once, not only those the client changed.
     */
    Server.Response updateExtraInfo(Server.Request r) {
        User u = user(b64(r.p("usernameb64")));
        if (u == null) return error("usernotfound");
        u.name = r.p("user_name");
        u.surname = r.p("user_surname");
        u.birthday = l(r.p("user_birthday"));
        u.gender = r.p("gender");
        u.country = r.p("country");
        u.weight = i(r.p("user_weight"));
        u.height = i(r.p("user_height"));
        u.activityPrefer = r.p("activity_prefer");
        u.privacyMedia = i(r.p("privacy_media"));
        u.privacyTracks = i(r.p("privacy_tracks"));
        u.sharePosition = i(r.p("share_position"));
        // An empty modified parameter stamps the current time in epoch seconds.
        u.modified = r.p("modified").isEmpty() ? System.currentTimeMillis() / 1000 : l(r.p("modified"));
        return ok("message", "updated");
    }

    Server.Response avatarUrl(Server.Request r) {
        User u = user(r.p("username"));
        // Plain text rather than JSON: the stored avatar URL, or an empty body for an unknown
        // user.
        return Server.Response.text(200, "text/plain; charset=utf-8", u == null ? "" : u.avatarUrl);
    }

    Server.Response uploadAvatar(Server.Request r) {
        User u = session(r);
        byte[] file = r.files.get("file");
        // The session is checked before the file, so a request missing both reports "nosession".
        if (u == null) return error("nosession");
        if (file == null) return error("nofile");
        // nanoTime in the name gives each upload a new URL, so a fresh avatar is not confused with
        // an earlier one.
        u.avatarUrl = store(r, "avatar_" + u.id + "_" + System.nanoTime() + ".jpg", file);
        return ok("url", u.avatarUrl);
    }

    /**
     * Bytes stay in memory under name; the URL uses https and the request's host, and media()
     * serves it.
     */
    String store(Server.Request r, String name, byte[] data) {
        blobs.put(name, data);
        return "https://" + r.host + "/media/" + name;
    }

    Server.Response media(String name) {
        byte[] b = blobs.get(name);
        if (b == null) return null;
        // The content type follows the extension; anything not .png, .mp4 or .kml is sent as JPEG.
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".kml")
                ? "application/vnd.google-earth.kml+xml" : "image/jpeg";
        return Server.Response.of(200, type, b);
    }

    // The paper maps named in the seed data: image files in the folder that run.sh names (stubs/server/maps).
    Server.Response paperMap(String name) throws IOException {
        // The folder comes from the maps.dir property (default "maps", resolved from the working
        // directory); after normalizing, only a regular file directly inside it is sent, so
        // "a/b.png" or "../b.png" have another parent and give null. Every file goes out as
        // image/png.
        Path dir = Paths.get(System.getProperty("maps.dir", "maps")).toAbsolutePath(), f = dir.resolve(name).normalize();
        return f.getParent().equals(dir) && Files.isRegularFile(f) ? Server.Response.of(200, "image/png", Files.readAllBytes(f)) : null;
    }

    Server.Response deviceToken(Server.Request r) {
        // The device token itself is not stored; this only updates the user's position when lat
        // and lon are given.
        position(user(r.p("username")), r);
        return ok("message", "tokensaved");
    }

    void position(User u, Server.Request r) {
        // Needs both lat and lon; a value that is not a number makes Double.parseDouble throw out
        // of the handler. locationTs is in epoch seconds.
        if (u == null || r.p("lat").isEmpty() || r.p("lon").isEmpty()) return;
        u.lat = Double.parseDouble(r.p("lat"));
        u.lon = Double.parseDouble(r.p("lon"));
        u.locationTs = System.currentTimeMillis() / 1000;
    }

    Server.Response appSession(Server.Request r) {
        // The reply carries the number of sessions logged since start, counting this one.
        sessionsLog.add(new LinkedHashMap<>(r.params));
        position(user(r.p("username")), r);
        return ok("session", sessionsLog.size());
    }

    Server.Response favorites(Server.Request r, boolean set) {
        User u = user(b64(r.p("usernameb64")));
        if (u == null) return error("usernotfound");
        if (set) {
            // Setting replaces the whole list: " 3,5,,3" keeps 3 and 5 in that order, dropping
            // blanks and repeats, and the reply joins it back as "3,5".
            u.favorites.clear();
            for (String id : r.p("favorites").split(",")) if (!id.trim().isEmpty() && !u.favorites.contains(id.trim())) u.favorites.add(id.trim());
        }
        return ok("message", String.join(",", u.favorites));
    }

    Server.Response acceptConditions(Server.Request r) {
        User u = user(r.p("username"));
        if (u == null) return error("usernotfound");
        // A set, so accepting the same conditions id twice keeps a single entry.
        u.acceptedConditions.add(r.p("id_conditions"));
        return ok("message", "accepted");
    }

    // ---- push

    Server.Response pushes(Server.Request r, boolean byId) {
        String token = r.p("device_token"), app = r.p("app_id");
        List<Object> out = new ArrayList<>();
        for (Push p : pushes) {
            // By id, only the push whose id equals idpush matches, read or not; otherwise the push
            // must be unread by this token and either carry no app_id or match the request's.
            // Every match is marked read for this token.
            boolean match = byId ? String.valueOf(p.id).equals(r.p("idpush")) : !p.readBy.contains(token) && (p.appId.isEmpty() || p.appId.equals(app));
            if (!match) continue;
            p.readBy.add(token);
            // The element id goes through i(), so a non-numeric id is sent as 0.
            Map<String, Object> m = map("title", p.title, "aps", map("alert", map("body", p.body)), "element", map("option", p.option, "id", i(p.elementId)));
            if (!p.url.isEmpty()) m.put("url", p.url);
            out.add(m);
        }
        return Server.Response.json(out);
    }

    Server.Response sendPush(Server.Request r) {
        Push p = new Push();
        // Takes its id from the shared counter, so push ids interleave with user and item ids.
        p.id = nextId++;
        p.title = r.p("title");
        p.body = r.p("body");
        p.option = r.p("option");
        p.elementId = r.p("id");
        p.url = r.p("url");
        p.appId = r.p("app_id");
        pushes.add(p);
        return ok("id", p.id);
    }

    // ---- contacts

    static String pair(String a, String b) {
        // Lowercased and joined with a newline; order matters, so pair(a,b) and pair(b,a) differ,
        // which is how requests keep their direction.
        return a.toLowerCase(Locale.ROOT) + "\n" + b.toLowerCase(Locale.ROOT);
    }

    Server.Response search(Server.Request r) {
        User u = session(r);
        // The username check runs before the session check, so an absent username reports
        // "nousername" rather than "nosessionid".
        if (r.p("username").isEmpty()) return error("nousername");
        if (u == null) return error("nosessionid");
        String q = r.p("usernamesearch").trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return error("nousernamesearch");
        // Case-insensitive substring match on the username or on "name surname", leaving out the
        // caller: "ann" finds "Joanna".
        List<String> found = users.values().stream().filter(x -> x != u && (x.username.toLowerCase(Locale.ROOT).contains(q)
                || (x.name + " " + x.surname).toLowerCase(Locale.ROOT).contains(q))).map(x -> x.username).collect(Collectors.toList());
        return found.isEmpty() ? error("usernamenoexists") : ok("users", found);
    }

    Server.Response addContact(Server.Request r) {
        User u = session(r), c = user(r.p("unamecontact"));
        if (u == null) return error("nosessionid");
        if (c == null || c == u) return error("usernamenoexists");
        if (contacts.contains(pair(u.username, c.username))) return error("alredycontacts");
        // If the other user had already asked, adding them confirms the contact both ways instead
        // of sending a second request.
        if (requests.remove(pair(c.username, u.username))) {
            contacts.add(pair(u.username, c.username));
            contacts.add(pair(c.username, u.username));
            return ok("message", "contactconfirmed");
        }
        requests.add(pair(u.username, c.username));
        return ok("message", "requestsent");
    }

    Server.Response confirmContact(Server.Request r) {
        User u = session(r), c = user(r.p("unamecontact"));
        if (u == null) return error("nosessionid");
        // Only a request from c to this user can be confirmed; a request this user sent cannot be
        // confirmed from this side.
        if (c == null || !requests.remove(pair(c.username, u.username))) return error("norequest");
        contacts.add(pair(u.username, c.username));
        contacts.add(pair(c.username, u.username));
        return ok("message", "contactconfirmed");
    }

    Server.Response deleteContact(Server.Request r) {
        User u = session(r), c = user(r.p("unamecontact"));
        if (u == null) return error("nosessionid");
        if (c == null) return error("usernamenoexists");
        // The single '|' runs all four removals even after one succeeds, clearing contacts and
        // requests in both directions.
        boolean any = contacts.remove(pair(u.username, c.username)) | contacts.remove(pair(c.username, u.username))
                | requests.remove(pair(u.username, c.username)) | requests.remove(pair(c.username, u.username));
        return any ? ok("message", "contactdeleted") : error("nocontact");
    }

    /** status: 1 contact, 0 request waiting for this user's confirmation; requests this user sent are not listed. */
    Server.Response listContacts(Server.Request r, boolean positionsOnly) {
        User u = session(r);
        if (u == null) return error("nosessionid");
        List<Object> list = new ArrayList<>();
        for (User c : users.values()) {
            int status = contacts.contains(pair(u.username, c.username)) ? 1 : requests.contains(pair(c.username, u.username)) ? 0 : -1;
            // With positionsOnly, waiting requests are left out as well, so only confirmed
            // contacts are listed.
            if (status < 0 || (positionsOnly && status != 1)) continue;
            Map<String, Object> m = map("username", c.username, "status", status, "currentimage", c.avatarUrl, "profileimage", c.avatarUrl,
                    "personalmessage", "");
            // A position shows only for a confirmed contact whose sharePosition is 1 and who has
            // reported a place; otherwise lat and lon are -1 in the positions list and 0 in the
            // plain one.
            boolean shows = status == 1 && c.sharePosition == 1 && !Double.isNaN(c.lat);
            m.put("lat", shows ? c.lat : positionsOnly ? -1 : 0);
            m.put("lon", shows ? c.lon : positionsOnly ? -1 : 0);
            m.put("location_timestamp", shows ? c.locationTs : 0);
            list.add(m);
        }
        return ok("contacts", list);
    }

    // ---- challenges

    Server.Response listChallenges(Server.Request r) {
        User u = user(r.p("username"));
        // A user with no account has joined no challenge.
        if (u == null) return ok("challenge", Collections.emptyList());
        // Ids come out ascending because User.challenges is a TreeSet.
        return ok("challenge", u.challenges.stream().map(id -> map("id", id)).collect(Collectors.toList()));
    }

    Server.Response inputChallenges(Server.Request r) {
        User u = user(r.p("username"));
        // Replies fail for an unknown user or an empty challenge list, using "fail" rather than
        // the usual error shape.
        if (u == null || r.p("challenge_id").trim().isEmpty()) return Server.Response.json(map("result", "fail"));
        for (String id : r.p("challenge_id").split(",")) {
            if (id.trim().isEmpty()) continue;
            // Any action other than "unjoin" joins. Ids go through i(), so a non-numeric id joins
            // or leaves challenge 0.
            if (r.p("action").equals("unjoin")) u.challenges.remove(i(id));
            else u.challenges.add(i(id));
        }
        return Server.Response.json(map("result", "success"));
    }

    Server.Response standings(Server.Request r) {
        int challenge = i(r.p("challenge_id"));
        User me = user(b64(r.p("username")));
        Set<User> people = new LinkedHashSet<>();
        // Participants are users who joined the challenge plus anyone with an item tagged with it,
        // even without joining.
        for (User u : users.values()) if (u.challenges.contains(challenge)) people.add(u);
        List<Item> its = items.stream().filter(x -> x.challengeId == challenge).collect(Collectors.toList());
        its.forEach(x -> people.add(x.user));
        // The challenge counts as tracking when it has any track, or no items at all; only photos
        // make it a geophotos challenge. Tracking sums distance, geophotos counts photos.
        boolean tracking = its.stream().anyMatch(x -> x.kind.equals("track")) || its.isEmpty();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (User u : people) {
            List<Item> own = its.stream().filter(x -> x.user == u && x.kind.equals(tracking ? "track" : "photo")).collect(Collectors.toList());
            double v1 = tracking ? own.stream().mapToDouble(x -> x.d("distance")).sum() : own.size();
            // value2 sums duration over the same items in either mode.
            long v2 = own.stream().mapToLong(x -> (long) x.d("duration")).sum();
            rows.add(map("username", u.username, "user_id", u.id, "avatar", u.avatarUrl, "value1", num(v1), "value2", v2));
        }
        // Sorted by value1 descending, parsed back from num()'s string; List.sort is stable, so
        // ties keep participant order. Positions are 1-based ints.
        rows.sort((a, b) -> Double.compare(Double.parseDouble((String) b.get("value1")), Double.parseDouble((String) a.get("value1"))));
        Map<String, Object> mine = null;
        for (int k = 0; k < rows.size(); k++) {
            rows.get(k).put("position", k + 1);
            // The caller is matched by username, decoded from Base64; when the caller is not in
            // the rows, "me" is an empty map.
            if (me != null && rows.get(k).get("username").equals(me.username)) mine = rows.get(k);
        }
        return ok("type", tracking ? "tracking" : "geophotos", "rankings", map("ranking", rows, "me", mine == null ? map() : mine),
                "value1_type", tracking ? "distance" : "photos", "value2_type", "time", "showorder", 1);
    }

    // ---- uploads and timeline

    static String season(long ts) {
        // Months from September on open a season: a track in October of year Y gives "Y-(Y+1)",
        // one in March of Y gives "(Y-1)-Y". UTC decides the month.
        LocalDate d = Instant.ofEpochSecond(ts).atZone(ZoneOffset.UTC).toLocalDate();
        int y = d.getMonthValue() >= 9 ? d.getYear() : d.getYear() - 1;
        return y + "-" + (y + 1);
    }

    static String day(long ts) {
        // The UTC calendar day in ISO form; value() counts distinct ones for "days".
        return Instant.ofEpochSecond(ts).atZone(ZoneOffset.UTC).toLocalDate().toString();
    }

    Item newItem(Server.Request r, User u, String kind) {
        Item it = new Item();
        it.id = nextId++;
        it.user = u;
        it.kind = kind;
        // Every request parameter is copied, so statistics later read fields such as distance,
        // duration or max_speed from here.
        it.f.putAll(r.params);
        long appTs = l(r.p("app_timestamp"));
        // A positive app_timestamp wins, otherwise upload time; date defaults to that instant's
        // UTC day.
        it.ts = appTs > 0 ? appTs : System.currentTimeMillis() / 1000;
        it.date = r.p("date").isEmpty() ? day(it.ts) : r.p("date");
        it.time = r.p("time");
        it.name = r.p("name");
        // Tracks read the resort from resort_id and photos or videos from id_resort.
        it.resortId = i(r.p(kind.equals("track") ? "resort_id" : "id_resort"));
        it.challengeId = i(r.p("challenge_id"));
        it.appId = r.p("app_id");
        return it;
    }

    Server.Response uploadTrack(Server.Request r) throws IOException {
        User u = session(r);
        byte[] kml = r.files.get("kml");
        if (u == null) return error("nosession");
        if (kml == null) return error("nofile");
        Item it = newItem(r, u, "track");
        // An empty type is stored as "untagged", so rankings and statistics still group it.
        it.type = r.p("type").isEmpty() ? "untagged" : r.p("type");
        // The same stored KML URL serves as both share URL and kml_track.
        it.url = it.kml = store(r, "track_" + it.id + ".kml", kml);
        String line = "";
        // Picks the longest <coordinates> block by trimmed length; among blocks of equal length
        // the first is kept.
        Matcher m = Pattern.compile("<coordinates>([^<]*)</coordinates>").matcher(new String(kml, StandardCharsets.UTF_8));
        while (m.find()) if (m.group(1).trim().length() > line.length()) line = m.group(1).trim();
        List<double[]> points = new ArrayList<>();
        // KML gives longitude,latitude[,altitude], so "2.1,42.5,1800" becomes {42.5, 2.1}; tokens
        // with fewer than two parts are skipped, and a non-number throws out of the upload.
        for (String t : line.split("\\s+")) {
            String[] c = t.split(",");
            if (c.length >= 2) points.add(new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[0])});
        }
        // The first point becomes the item's position; with no points lat and lon stay NaN, and
        // timelineEntry leaves them out.
        if (!points.isEmpty()) {
            it.lat = points.get(0)[0];
            it.lon = points.get(0)[1];
        }
        it.thumb = store(r, "track_" + it.id + ".png", thumbnail(points));
        items.add(it);
        return ok("id", it.id, "url", it.url);
    }

    static byte[] thumbnail(List<double[]> pts) throws IOException {
        // Draws on 200 by 200 pixels with a 10-pixel margin, scaling both axes by the same span so
        // the shape keeps its proportions, and flips y so north is up. Span 0.01 with a point
        // 0.005 east of minLon: x = 10 + 180 * 0.5 = 100.
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        g.setColor(new Color(0x0497D3));
        g.setStroke(new BasicStroke(3));
        double minLat = pts.stream().mapToDouble(p -> p[0]).min().orElse(0), maxLat = pts.stream().mapToDouble(p -> p[0]).max().orElse(1);
        double minLon = pts.stream().mapToDouble(p -> p[1]).min().orElse(0), maxLon = pts.stream().mapToDouble(p -> p[1]).max().orElse(1);
        // The 1e-9 floor avoids dividing by zero when every point is the same; with fewer than two
        // points no line is drawn and the image stays white.
        double span = Math.max(Math.max(maxLat - minLat, maxLon - minLon), 1e-9);
        for (int k = 1; k < pts.size(); k++) {
            g.drawLine((int) (10 + 180 * (pts.get(k - 1)[1] - minLon) / span), (int) (190 - 180 * (pts.get(k - 1)[0] - minLat) / span),
                    (int) (10 + 180 * (pts.get(k)[1] - minLon) / span), (int) (190 - 180 * (pts.get(k)[0] - minLat) / span));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    Server.Response uploadPhoto(Server.Request r) throws IOException {
        User u = session(r);
        byte[] file = r.files.get("file");
        if (u == null) return error("nosession");
        if (file == null) return error("nofile");
        // A video is told apart only by the uploaded file name ending in .mp4, ignoring case.
        boolean video = r.fileNames.get("file").toLowerCase(Locale.ROOT).endsWith(".mp4");
        Item it = newItem(r, u, video ? "video" : "photo");
        if (!r.p("lat").isEmpty()) it.lat = Double.parseDouble(r.p("lat"));
        // Longitude arrives as "long" here, unlike "lon" elsewhere.
        if (!r.p("long").isEmpty()) it.lon = Double.parseDouble(r.p("long"));
        it.url = store(r, it.kind + "_" + it.id + (video ? ".mp4" : ".jpg"), file);
        it.thumb = it.url;
        if (!video) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
            // Wider than tall gives "horizontal", square or taller gives "vertical"; bytes ImageIO
            // cannot read leave layout empty.
            if (img != null) it.layout = img.getWidth() > img.getHeight() ? "horizontal" : "vertical";
        }
        items.add(it);
        return ok("id", it.id, "url", it.url);
    }

    Server.Response deleteActivity(Server.Request r) {
        User u = session(r);
        if (u == null) return error("nosession");
        boolean track = r.p("type").equals("track");
        // Removes only the caller's own item with that id; type "track" must match a track, and
        // any other type matches a photo or video.
        return items.removeIf(x -> x.id == i(r.p("id")) && x.user == u && x.kind.equals("track") == track) ? ok() : error("notfound");
    }

    static int privacy(Item it) {
        // Tracks follow the owner's privacyTracks, photos and videos privacyMedia; the public
        // timeline lists only items where this is 0.
        return it.kind.equals("track") ? it.user.privacyTracks : it.user.privacyMedia;
    }

    Map<String, Object> timelineEntry(Item it) {
        boolean track = it.kind.equals("track");
        // Duration is divided by 1000 to get seconds: "3725000" gives 3725 s, shown as "01h 02m
        // 05s". Photos and videos show their time parameter instead.
        long secs = (long) it.d("duration") / 1000;
        Map<String, Object> m = map("username", it.user.username, "avatar", it.user.avatarUrl, "url_thumbnail", it.thumb, "type", it.kind,
                "timestamp", it.ts, "id_resort", it.resortId, "share_url", it.url, "privacity", privacy(it), "resort_name", resortName(it.resortId),
                "city", "", "country", it.user.country, "date", it.date,
                "time", track ? String.format("%02dh %02dm %02ds", secs / 3600, secs / 60 % 60, secs % 60) : it.time, "layout", it.layout);
        if (!Double.isNaN(it.lat)) {
            m.put("lat", it.lat);
            m.put("lon", it.lon);
        }
        if (track) {
            m.put("track_id", it.id);
            m.put("kml_track", it.kml);
            m.put("track_type", it.type);
            m.put("track_name", it.name);
            // Ascent and descent are sent as absolute values, so either sign in the upload reads
            // the same.
            m.put("statistics", Arrays.asList(map("key", "distance", "value", it.d("distance")), map("key", "ascent", "value", num(Math.abs(it.d("height_diff_pos")))),
                    map("key", "descend", "value", num(Math.abs(it.d("height_diff_neg"))))));
        } else {
            m.put("photo_id", it.id);
            m.put("url_photo", it.url);
        }
        return m;
    }

    /** One user's items (username, Base64), one track (track_id), or else everyone's public ones. */
    Server.Response timeline(Server.Request r) {
        String filter = r.p("filter");
        User who = user(b64(r.p("username")));
        // A username that is given but unknown, outside type "others", returns an empty list
        // instead of falling back to public items.
        if (!r.p("type").equals("others") && r.params.containsKey("username") && who == null) return ok("content", new ArrayList<>());
        // track_id takes priority over the other choices; otherwise a known user's own items are
        // shown, all of them regardless of privacy, and type "others" shows only public ones.
        boolean one = r.params.containsKey("track_id"), own = who != null && !r.p("type").equals("others");
        long before = r.p("timestamp").isEmpty() ? Long.MAX_VALUE : l(r.p("timestamp"));
        // A request without timestamp has no upper bound; timestamp is inclusive. Default page
        // size is 15, so offset 15 with no limit gives the second page.
        int offset = i(r.p("offset")), limit = r.p("limit").isEmpty() ? 15 : i(r.p("limit"));
        // filter "tracks" keeps tracks, "media" keeps the rest, and any other value keeps both.
        // Sorting is newest first, the higher id first on equal timestamps.
        List<Object> out = items.stream()
                .filter(x -> filter.equals("tracks") ? x.kind.equals("track") : !filter.equals("media") || !x.kind.equals("track"))
                .filter(x -> one ? x.id == i(r.p("track_id")) : own ? x.user == who : privacy(x) == 0)
                .filter(x -> r.p("resorts").isEmpty() || Arrays.asList(r.p("resorts").split(",")).contains(String.valueOf(x.resortId)))
                .filter(x -> x.ts <= before)
                .sorted((a, b) -> a.ts != b.ts ? Long.compare(b.ts, a.ts) : b.id - a.id)
                .skip(offset).limit(limit).map(this::timelineEntry).collect(Collectors.toList());
        return ok("content", out);
    }

    // ---- statistics, rankings, profile

    static double value(List<Item> ts, String tipus) {
        // "drop", "time", "days" and "ascent" pick their sums; any other tipus, including
        // "distance", sums distance.
        switch (tipus) {
            case "drop": return ts.stream().mapToDouble(x -> Math.abs(x.d("height_diff_neg"))).sum();
            case "time": return ts.stream().mapToDouble(x -> x.d("duration")).sum();
            case "days": return ts.stream().map(x -> day(x.ts)).distinct().count();
            case "ascent": return ts.stream().mapToDouble(x -> Math.abs(x.d("height_diff_pos"))).sum();
            default: return ts.stream().mapToDouble(x -> x.d("distance")).sum();
        }
    }

    List<Item> tracks() {
        return items.stream().filter(x -> x.kind.equals("track")).collect(Collectors.toList());
    }

    static String num(double v) {
        // Whole values lose the ".0": 12.0 gives "12", 12.5 gives "12.5". Rankings and standings
        // parse these strings back when sorting.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    Server.Response rankings(Server.Request r) {
        String tipus = r.p("tipus").isEmpty() ? "distance" : r.p("tipus");
        User me = user(b64(r.p("username")));
        List<Item> base = tracks().stream()
                .filter(x -> r.p("resort_id").isEmpty() || String.valueOf(x.resortId).equals(r.p("resort_id")))
                .filter(x -> r.p("app_id").isEmpty() || x.appId.isEmpty() || x.appId.equals(r.p("app_id")))
                .collect(Collectors.toList());
        // The seasons the backend runs: those of the stored tracks and always the current one.
        List<String> seasons = Stream.concat(base.stream().map(x -> season(x.ts)), Stream.of(season(Instant.now().getEpochSecond())))
                .distinct().sorted().collect(Collectors.toList());
        // "last" takes the greatest season string; the "Y-(Y+1)" form makes that the latest. An
        // empty temporades keeps every season.
        String season = r.p("temporades").equals("last") ? (seasons.isEmpty() ? "" : seasons.get(seasons.size() - 1)) : r.p("temporades");
        // The activity list comes from all matching tracks, before the season, activity and
        // contacts filters.
        List<String> activities = base.stream().map(x -> x.type).distinct().sorted().collect(Collectors.toList());
        List<Item> chosen = base.stream()
                .filter(x -> season.isEmpty() || season(x.ts).equals(season))
                .filter(x -> r.p("activity").isEmpty() || x.type.equals(r.p("activity")))
                .filter(x -> !r.p("onlycontacts").equals("1") || me == null || x.user == me || contacts.contains(pair(me.username, x.user.username)))
                .collect(Collectors.toList());
        // Grouping keeps the order users first appear, which ties keep after the stable sort
        // below.
        Map<User, List<Item>> byUser = chosen.stream().collect(Collectors.groupingBy(x -> x.user, LinkedHashMap::new, Collectors.toList()));
        List<Map<String, Object>> rows = new ArrayList<>();
        byUser.forEach((u, list) -> rows.add(map("username", u.username, "user_id", u.id, "avatar", u.avatarUrl, "value", num(value(list, tipus)))));
        rows.sort((a, b) -> Double.compare(Double.parseDouble((String) b.get("value")), Double.parseDouble((String) a.get("value"))));
        // A caller with no ranked track gets position "0" and value "0". Positions here are
        // strings, unlike the ints in standings.
        Map<String, Object> mine = map("username", me == null ? "" : me.username, "position", "0", "value", "0");
        for (int k = 0; k < rows.size(); k++) {
            rows.get(k).put("position", String.valueOf(k + 1));
            if (me != null && rows.get(k).get("username").equals(me.username)) {
                mine.put("position", String.valueOf(k + 1));
                mine.put("value", rows.get(k).get("value"));
            }
        }
        return ok("activities", activities, "tipus", Arrays.asList("distance", "drop", "time", "days"), "temporades", seasons,
                "ranking", rows.subList(0, Math.min(50, rows.size())), "me", mine);
    }

    static Map<String, Object> statItem(String season, String activity, int resort, List<Item> ts) {
        // n is at least 1, so an empty list divides by 1 instead of 0. The means are per track;
        // speed_mean averages each track's mean_speed.
        int n = Math.max(ts.size(), 1);
        double dist = value(ts, "distance"), time = value(ts, "time"), asc = value(ts, "ascent"), desc = value(ts, "drop");
        return map("season_id", season, "activity_type", activity, "resort_id", resort, "tracks_different", ts.size(),
                "days_different", (long) value(ts, "days"), "time_total", (long) time, "time_mean", (long) (time / n),
                "distance_total", dist, "distance_mean", dist / n,
                "speed_max", ts.stream().mapToDouble(x -> x.d("max_speed")).max().orElse(0),
                "speed_mean", ts.stream().mapToDouble(x -> x.d("mean_speed")).sum() / n,
                "height_max", ts.stream().mapToDouble(x -> x.d("max_height")).max().orElse(0),
                "height_min", ts.stream().mapToDouble(x -> x.d("min_height")).min().orElse(0),
                "ascent_total", asc, "ascent_mean", asc / n, "descent_total", desc, "descent_mean", desc / n,
                "distance_ascent_total", ts.stream().mapToDouble(x -> x.d("distance_pos")).sum(),
                "distance_descent_total", ts.stream().mapToDouble(x -> x.d("distance_neg")).sum());
    }

    static List<Object> statItems(List<Item> ts) {
        List<Object> out = new ArrayList<>();
        // Every combination of season, activity type and resort gets an entry when it holds any
        // track. Season "0" covers all seasons and resort 0 all resorts. Untagged tracks of season
        // S at resort 5 give (S,untagged,0), (S,untagged,5), ("0",untagged,0) and
        // ("0",untagged,5).
        List<String> seasons = ts.stream().map(x -> season(x.ts)).distinct().sorted().collect(Collectors.toList());
        // "0" is appended after sorting, so the all-seasons entries come after every real season.
        seasons.add("0");
        List<Integer> resorts = new ArrayList<>(Collections.singletonList(0));
        ts.stream().map(x -> x.resortId).filter(x -> x != 0).distinct().sorted().forEach(resorts::add);
        for (String s : seasons)
            for (String a : ts.stream().map(x -> x.type).distinct().sorted().collect(Collectors.toList()))
                for (int res : resorts) {
                    List<Item> sel = ts.stream().filter(x -> (s.equals("0") || season(x.ts).equals(s)) && x.type.equals(a) && (res == 0 || x.resortId == res))
                            .collect(Collectors.toList());
                    if (!sel.isEmpty()) out.add(statItem(s, a, res, sel));
                }
        return out;
    }

    Server.Response statistics(Server.Request r) {
        // Looks the user up by numeric id, unlike the Base64 username in other endpoints; the app
        // id arrives Base64-encoded.
        User u = byId(i(r.p("user_id")));
        if (u == null) return error("usernotfound");
        String app = b64(r.p("appid"));
        List<Item> own = tracks().stream().filter(x -> x.user == u).collect(Collectors.toList());
        // App statistics keep the user's tracks for this app plus those with no app id.
        List<Item> appOwn = own.stream().filter(x -> x.appId.isEmpty() || x.appId.equals(app)).collect(Collectors.toList());
        return ok("content", map("skitude_statistics", statItems(own), "app_statistics", statItems(appOwn)));
    }

    static Map<String, Object> indicator(double v, double best) {
        // Percent of the best, rounded: 30 against a best of 40 gives 75; a best of 0 or less
        // gives 0.
        return map("value", num(v), "percent", best <= 0 ? 0 : (int) Math.round(100 * v / best));
    }

    Server.Response profile(Server.Request r) {
        User u = user(b64(r.p("username")));
        if (u == null) return error("usernotfound");
        List<Item> all = tracks();
        List<String> allTypes = all.stream().map(x -> x.type).distinct().collect(Collectors.toList());
        // Grouped per activity type in a TreeMap, so activities come out alphabetically.
        Map<String, List<Item>> mine = all.stream().filter(x -> x.user == u).collect(Collectors.groupingBy(x -> x.type, TreeMap::new, Collectors.toList()));
        List<Object> activities = new ArrayList<>();
        String main = "";
        for (Map.Entry<String, List<Item>> e : mine.entrySet()) {
            // main_activity is the type with the most tracks; only a strictly larger count
            // replaces it, so ties keep the alphabetically first.
            if (main.isEmpty() || e.getValue().size() > mine.get(main).size()) main = e.getKey();
            // others groups every track of this type by user, the caller included, so the caller's
            // value never exceeds best and percentages stay at or below 100.
            Map<User, List<Item>> others = all.stream().filter(x -> x.type.equals(e.getKey())).collect(Collectors.groupingBy(x -> x.user));
            Map<String, Object> a = map("name", e.getKey());
            Map<String, Map<String, Object>> ind = new LinkedHashMap<>();
            String[][] keys = {{"distance", "distance"}, {"days", "days"}, {"time", "time"}, {"descent", "drop"}, {"ascent", "ascent"}};
            for (String[] k : keys) {
                double best = others.values().stream().mapToDouble(l -> value(l, k[1])).max().orElse(0);
                double v = value(e.getValue(), k[1]);
                // Time totals are divided by 1000 on both sides, the same scaling timelineEntry
                // uses to reach seconds; the percent itself does not change.
                ind.put(k[0], indicator(k[0].equals("time") ? v / 1000 : v, k[0].equals("time") ? best / 1000 : best));
            }
            double bestSpeed = others.values().stream().flatMap(List::stream).mapToDouble(x -> x.d("max_speed")).max().orElse(0);
            double speed = e.getValue().stream().mapToDouble(x -> x.d("max_speed")).max().orElse(0);
            int bestCount = others.values().stream().mapToInt(List::size).max().orElse(1);
            // resistance is the time percent and experience the days percent; speed compares the
            // best max_speed; polivalence is the share of all known types this user has done, the
            // same on every activity (2 of 4 gives 50); addiction compares track counts with the
            // busiest user of that type.
            a.put("radar", map("resistance", String.valueOf(ind.get("time").get("percent")), "experience", String.valueOf(ind.get("days").get("percent")),
                    "speed", String.valueOf(bestSpeed <= 0 ? 0 : Math.round(100 * speed / bestSpeed)),
                    "polivalence", String.valueOf(Math.round(100.0 * mine.size() / Math.max(allTypes.size(), 1))),
                    "addiction", String.valueOf(Math.round(100.0 * e.getValue().size() / bestCount))));
            a.putAll(ind);
            activities.add(a);
        }
        return ok("content", map("avatar", u.avatarUrl, "user_id", u.id, "username", u.username, "main_activity", main, "activities", activities));
    }

    // ---- database downloads

    Path dbFile(String name) {
        // A missing file is logged and gives null; callers then return null themselves.
        if (Files.isRegularFile(dbDir.resolve(name))) return dbDir.resolve(name);
        System.err.println("server: no database file " + name + " in " + dbDir);
        return null;
    }

    static String sqlite(Path db, String sql, String... cmd) {
        try {
            // Runs the sqlite3 command line tool read-only; each cmd goes in as a -cmd before the
            // database path.
            List<String> args = new ArrayList<>(Arrays.asList("sqlite3", "-readonly"));
            for (String c : cmd) args.addAll(Arrays.asList("-cmd", c));
            args.add(db.toString());
            args.add(sql);
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            // All output is read before waitFor, so a large answer cannot fill the pipe and stall
            // the process. Errors are merged into the output, and a non-zero exit or any exception
            // gives "".
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return p.waitFor() == 0 ? out : "";
        } catch (Exception e) {
            return "";
        }
    }

    String resortName(int id) {
        Path db = dbDir.resolve("data.db");
        if (!Files.isRegularFile(db) || id == 0) return "";
        // Resort 0 or a missing data.db gives "". The id is bound to :id through ".parameter set",
        // and the result, empty or not, is cached per id.
        return resortNames.computeIfAbsent(id, k -> sqlite(db, "SELECT name FROM Resorts_data WHERE _id = :id", ".parameter set :id " + k));
    }

    Server.Response versioned(Server.Request r, String name, String versionSql) throws IOException {
        Path db = dbFile(name);
        if (db == null) return null;
        try {
            // A version the database does not hold beyond the one asked for (have 3, asked 3) gets
            // this fixed byte array instead of the file; asked 2 gets the full zip. Either value
            // failing to parse as a number also sends the full file.
            double have = Double.parseDouble(sqlite(db, versionSql)), asked = Double.parseDouble(r.p("version"));
            if (have <= asked) return Server.Response.of(200, "application/zip", new byte[]{0x50, 0x4b, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        } catch (NumberFormatException e) {
            System.err.println("server: version of " + db + " or request unreadable, sending the file");
        }
        return zip(db, name);
    }

    /**
     * Builds the whole archive in memory with one entry named entry; a null file, as dbFile()
     * returns when it is missing, gives null.
     */
    static Server.Response zip(Path file, String entry) throws IOException {
        if (file == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(Files.readAllBytes(file));
            z.closeEntry();
        }
        return Server.Response.of(200, "application/zip", bytes.toByteArray());
    }
}
