package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The forum server's state: users and groups, categories and forums, threads and their posts, likes, favourites,
 * votes, reports, notices, private messages, medals, credits, uploaded images and sessions. Seeded from
 * forum-seed.json (images from images/); the API changes it, and the views here build the JSON shapes the app reads.
 */
final class ForumStore {
    static final long TOKEN_LIFETIME = 30L * 24 * 3600;

    final String base;
    private final JsonObject db;
    private final Map<Integer, Attachment> attachments = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private int nextId = 1000;
    /** The forum list's version: when it last changed. */
    long changetime = now();

    /** An uploaded or seeded image, served at its URL. */
    final class Attachment implements ForumMarkup.Image {
        final int aid;
        final byte[] data;
        String type = "application/octet-stream";
        int width;
        int height;

        Attachment(int aid, byte[] data) {
            this.aid = aid;
            this.data = data;
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    reader.setInput(in);
                    type = "image/" + reader.getFormatName().toLowerCase();
                    width = reader.getWidth(0);
                    height = reader.getHeight(0);
                }
            } catch (IOException e) {
                // not an image: kept as plain data
            }
        }

        @Override
        public String url() {
            return base + "/attachment.php?aid=" + aid;
        }

        @Override
        public int width() {
            return width;
        }

        @Override
        public int height() {
            return height;
        }
    }

    ForumStore(String base) {
        this.base = base;
        try (Reader in = new InputStreamReader(resource("forum-seed.json"), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(in).getAsJsonObject();
            for (JsonObject a : all("attachments")) {
                attachments.put(i(a, "aid"), new Attachment(i(a, "aid"), resource("images/" + s(a, "file")).readAllBytes()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream resource(String name) {
        return ForumStore.class.getResourceAsStream(name);
    }

    // ---- rows ----

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String today() {
        return LocalDate.now(ZoneId.systemDefault()).toString();
    }

    /** Epoch seconds as the date the screens show (yyyy-MM-dd). */
    static String date(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    static long startOfToday() {
        return LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static long l(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static int i(JsonObject o, String key) {
        return (int) l(o, key);
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean b(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    int newId() {
        return nextId++;
    }

    /** The rows of a table, in order. */
    List<JsonObject> all(String table) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(table)) rows.add(e.getAsJsonObject());
        return rows;
    }

    List<JsonObject> where(String table, Predicate<JsonObject> test) {
        List<JsonObject> rows = all(table);
        rows.removeIf(test.negate());
        return rows;
    }

    JsonObject find(String table, String key, long value) {
        for (JsonObject row : all(table)) if (l(row, key) == value) return row;
        return null;
    }

    void add(String table, JsonObject row) {
        db.getAsJsonArray(table).add(row);
    }

    void remove(String table, JsonObject row) {
        db.getAsJsonArray(table).remove(row);
    }

    JsonElement seed(String key) {
        return db.get(key).deepCopy();
    }

    /** Relative paths of the seed (/attachment.php?aid=...) as full URLs of this server. */
    String url(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    Attachment attachment(int aid) {
        return attachments.get(aid);
    }

    Attachment upload(byte[] data) {
        Attachment a = new Attachment(newId(), data);
        attachments.put(a.aid, a);
        return a;
    }

    // ---- users and sessions ----

    JsonObject user(long uid) {
        return find("users", "uid", uid);
    }

    static boolean moderator(JsonObject u) {
        return i(u, "adminid") >= 1 && i(u, "adminid") <= 3;
    }

    /** Starts a session for the user: its token, valid for TOKEN_LIFETIME. The day's first login earns a credit. */
    String login(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JsonObject session = new JsonObject();
        session.addProperty("uid", i(u, "uid"));
        session.addProperty("expire", now() + TOKEN_LIFETIME);
        sessions.put(token, session);
        u.addProperty("logins", i(u, "logins") + 1);
        if (!s(u, "lastlogin").equals(today())) credit(u, 1, "每日登录", "每日首次登录");
        u.addProperty("lastlogin", today());
        return token;
    }

    /** The user a token belongs to, or null for none, an unknown or an expired one. */
    JsonObject session(String token) {
        JsonObject session = token == null ? null : sessions.get(token);
        return session == null || l(session, "expire") < now() ? null : user(l(session, "uid"));
    }

    long expire(String token) {
        return l(sessions.get(token), "expire");
    }

    /** Adds credits with a log entry; a member's group follows the credits. */
    void credit(JsonObject u, int reward, String operation, String text) {
        int credits = i(u, "credits") + reward;
        u.addProperty("credits", credits);
        if (i(u, "groupid") >= 10) {
            for (JsonObject g : all("usergroups")) {
                if (i(g, "groupid") >= 10 && credits >= i(g, "creditshigher") && credits < i(g, "creditslower")) {
                    u.addProperty("groupid", i(g, "groupid"));
                }
            }
        }
        JsonObject log = new JsonObject();
        log.addProperty("uid", i(u, "uid"));
        log.addProperty("operation", operation);
        log.addProperty("reward", reward);
        log.addProperty("dateline", now());
        log.addProperty("text", text);
        add("credit_log", log);
    }

    JsonObject group(JsonObject u) {
        return find("usergroups", "groupid", i(u, "groupid"));
    }

    /** The fields every author view carries. */
    void author(JsonObject o, JsonObject u) {
        o.addProperty("author", s(u, "username"));
        o.addProperty("authorid", i(u, "uid"));
        o.addProperty("avatar", url(s(u, "avatar")));
        o.addProperty("sightml", s(u, "sightml"));
        o.addProperty("groupname", s(group(u), "grouptitle"));
        o.addProperty("isadmingroup", moderator(u));
        o.addProperty("gender", i(u, "gender"));
    }

    /** A user's activity: threads, posts (comments and replies), praise received, favourites. */
    int stat(JsonObject u, String what) {
        int uid = i(u, "uid");
        switch (what) {
            case "threads":
                return where("threads", t -> i(t, "authorid") == uid).size();
            case "posts":
                return where("posts", p -> i(p, "authorid") == uid && !b(p, "first")).size();
            case "favorite":
                return where("favorites", f -> i(f, "uid") == uid).size();
            case "vote":
                return where("votes", v -> i(v, "uid") == uid).size();
            default:
                return where("likes", like -> i(like, "uid") != uid && i(post(l(like, "pid")), "authorid") == uid).size();
        }
    }

    JsonObject userInfo(JsonObject u, JsonObject viewer, String token) {
        boolean me = viewer != null && i(viewer, "uid") == i(u, "uid");
        JsonObject p = new JsonObject();
        p.addProperty("favoritecount", stat(u, "favorite"));
        p.addProperty("groupid", i(u, "groupid"));
        p.addProperty("isme", me);
        p.addProperty("groupname", s(group(u), "grouptitle"));
        p.addProperty("isadmingroup", moderator(u));
        p.addProperty("credits", i(u, "credits"));
        p.addProperty("sightml", s(u, "sightml"));
        p.addProperty("onlinetime", s(u, "onlinetime"));
        for (String key : new String[] {"mobile", "weixin", "qq", "residence"}) p.addProperty(key, me ? s(u, key) : "");
        p.addProperty("birthday", l(u, "birthday"));
        JsonArray owned = new JsonArray();
        StringBuilder ids = new StringBuilder();
        for (JsonObject m : all("medals")) {
            if (owns(u, m)) {
                owned.add(medalBean(m, u));
                ids.append(ids.length() > 0 ? "," : "").append(i(m, "medalid"));
            }
        }
        p.addProperty("medals", ids.toString());
        p.addProperty("avatar", url(s(u, "avatar")));
        p.addProperty("regdate", l(u, "regdate"));
        p.addProperty("gender", i(u, "gender"));
        p.addProperty("bs_points", i(u, "bs_points"));
        p.add("user_medals", owned);
        p.addProperty("vote", stat(u, "vote"));
        p.addProperty("posts", stat(u, "posts"));
        p.addProperty("favorite", stat(u, "favorite"));

        JsonObject o = new JsonObject();
        o.addProperty("uid", i(u, "uid"));
        o.addProperty("miuid", l(u, "miuid"));
        o.addProperty("username", s(u, "username"));
        o.addProperty("token", token);
        o.addProperty("token_expire", token == null ? 0 : expire(token));
        o.add("profile", p);
        o.addProperty("isfirstpost", stat(u, "threads") == 0);
        o.addProperty("isfirstlogin", i(u, "logins") <= 1);
        o.addProperty("isnew", b(u, "registered") ? 0 : 1);
        o.addProperty("bs_unionid", s(u, "bs_unionid"));
        o.addProperty("unionid", s(u, "bs_unionid"));
        o.addProperty("medalsUnlocked", owned.size());
        o.addProperty("issync", i(u, "issync"));
        o.addProperty("isshow", syncPartner(u) != null ? 1 : 0);
        o.addProperty("is_fuck_sync", false);
        return o;
    }

    /** The older account whose history the user has not merged yet, or null. */
    JsonObject syncPartner(JsonObject u) {
        return i(u, "issync") == 1 || l(u, "mi_uid") == 0 ? null : user(l(u, "mi_uid"));
    }

    JsonObject syncSide(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", i(u, "uid"));
        o.addProperty("credits", i(u, "credits"));
        o.addProperty("threads", u == null ? 0 : stat(u, "threads"));
        o.addProperty("posts", u == null ? 0 : stat(u, "posts"));
        o.addProperty("groupname", s(group(u), "grouptitle"));
        o.addProperty("favorite", u == null ? 0 : stat(u, "favorite"));
        o.addProperty("username", s(u, "username"));
        return o;
    }

    // ---- threads and posts ----

    JsonObject thread(long tid) {
        return find("threads", "tid", tid);
    }

    JsonObject post(long pid) {
        return find("posts", "pid", pid);
    }

    JsonObject firstPost(long tid) {
        for (JsonObject p : all("posts")) if (l(p, "tid") == tid && b(p, "first")) return p;
        return null;
    }

    /** Hidden threads and posts show to moderators and their authors only. */
    static boolean visible(JsonObject row, JsonObject viewer) {
        return i(row, "hide") == 0 || moderator(viewer) || (viewer != null && l(row, "authorid") == l(viewer, "uid"));
    }

    List<JsonObject> threads(JsonObject viewer, Predicate<JsonObject> test) {
        return where("threads", t -> visible(t, viewer) && test.test(t));
    }

    List<JsonObject> replies(long pid, JsonObject viewer) {
        return where("posts", p -> l(p, "rpid") == pid && visible(p, viewer));
    }

    int praise(long pid) {
        return where("likes", like -> l(like, "pid") == pid).size();
    }

    JsonObject like(long pid, JsonObject u) {
        for (JsonObject like : all("likes")) if (l(like, "pid") == pid && l(like, "uid") == l(u, "uid")) return like;
        return null;
    }

    long lastpost(JsonObject t) {
        long last = l(t, "dateline");
        for (JsonObject p : all("posts")) if (l(p, "tid") == l(t, "tid")) last = Math.max(last, l(p, "dateline"));
        return last;
    }

    int heats(JsonObject t) {
        long tid = l(t, "tid");
        return i(t, "views") / 10 + 2 * where("posts", p -> l(p, "tid") == tid && !b(p, "first")).size()
                + 3 * praise(l(firstPost(tid), "pid"));
    }

    JsonArray content(JsonObject post) {
        return ForumMarkup.paragraphs(s(post, "message"), attachments::get);
    }

    JsonObject threadJson(JsonObject t, JsonObject viewer) {
        long tid = l(t, "tid");
        JsonObject first = firstPost(tid);
        JsonArray content = content(first);
        JsonArray images = ForumMarkup.imageUrls(content);
        String text = ForumMarkup.plainText(content);
        JsonObject poll = pollJson(t, viewer);
        JsonObject fav = favorite(tid, viewer);
        JsonObject o = new JsonObject();
        o.addProperty("pid", l(first, "pid"));
        author(o, user(l(t, "authorid")));
        o.addProperty("groupid", i(user(l(t, "authorid")), "groupid"));
        o.addProperty("tid", tid);
        o.addProperty("fid", l(t, "fid"));
        o.addProperty("views", i(t, "views"));
        o.addProperty("replies", where("posts", p -> l(p, "tid") == tid && !b(p, "first") && l(p, "rpid") == 0).size());
        o.addProperty("allreplies", where("posts", p -> l(p, "tid") == tid && !b(p, "first")).size());
        o.addProperty("message", text);
        o.addProperty("subject", s(t, "subject"));
        o.addProperty("summary", text.length() > 80 ? text.substring(0, 80) : text);
        o.addProperty("showtype", 3);
        o.addProperty("lastpost", lastpost(t));
        o.addProperty("postfrom", s(t, "postfrom"));
        o.add("images", images);
        o.addProperty("dateline", l(t, "dateline"));
        o.addProperty("special", i(t, "special"));
        o.addProperty("closed", i(t, "closed"));
        o.add("special_poll", poll);
        o.addProperty("voteclosed", poll != null && i(poll, "allowvotetype") == 5 ? 1 : 0);
        o.addProperty("voters", poll == null ? 0 : i(poll, "voterscount"));
        o.addProperty("isfavorited", fav == null ? 0 : 1);
        o.addProperty("favid", i(fav, "favid"));
        o.add("threadtags", t.get("threadtags"));
        o.addProperty("shareurl", base + "/forum.php?mod=viewthread&tid=" + tid);
        o.addProperty("image", images.size() > 0 ? images.get(0).getAsString() : "");
        o.addProperty("digest", i(t, "digest"));
        o.addProperty("showtime", l(t, "showtime"));
        o.addProperty("heats_status", heats(t) >= 30 ? 1 : 0);
        o.addProperty("hide", String.valueOf(i(t, "hide")));
        return o;
    }

    JsonObject favorite(long tid, JsonObject viewer) {
        for (JsonObject f : all("favorites")) if (l(f, "tid") == tid && viewer != null && l(f, "uid") == l(viewer, "uid")) return f;
        return null;
    }

    /** A comment or reply; a comment carries its replies. */
    JsonObject postJson(JsonObject p, JsonObject viewer, boolean withReplies) {
        long pid = l(p, "pid");
        JsonObject t = thread(l(p, "tid"));
        JsonObject replied = post(l(p, "replied_pid"));
        JsonArray content = content(p);
        List<JsonObject> replies = replies(pid, viewer);
        JsonObject o = new JsonObject();
        author(o, user(l(p, "authorid")));
        o.addProperty("dateline", l(p, "dateline"));
        o.addProperty("fid", l(t, "fid"));
        o.addProperty("pid", pid);
        o.addProperty("tid", l(p, "tid"));
        o.addProperty("heats", praise(pid) + replies.size());
        o.addProperty("closed", i(t, "closed"));
        o.addProperty("position", where("posts", q -> l(q, "tid") == l(p, "tid") && l(q, "pid") <= pid).size());
        o.addProperty("praise_num", praise(pid));
        o.addProperty("replynum", replies.size());
        o.addProperty("isstick", 0);
        o.addProperty("message", ForumMarkup.plainText(content));
        o.add("content", content);
        o.add("imagelist", ForumMarkup.imageUrls(content));
        o.addProperty("praised", like(pid, viewer) == null ? "0" : "1");
        o.addProperty("postfrom", s(p, "postfrom"));
        JsonArray nested = new JsonArray();
        if (withReplies) for (JsonObject r : replies) nested.add(postJson(r, viewer, false));
        o.add("replies", nested);
        o.add("thread", threadJson(t, viewer));
        o.addProperty("replied_user", s(user(l(replied, "authorid")), "username"));
        o.addProperty("replied_uid", l(replied, "authorid"));
        o.addProperty("replied_pid", l(p, "replied_pid"));
        o.addProperty("rpid", l(p, "rpid"));
        o.addProperty("reply_id", l(p, "rpid") != 0 ? l(p, "rpid") : pid);
        o.addProperty("hide", String.valueOf(i(p, "hide")));
        o.addProperty("adminid", i(viewer, "adminid"));
        return o;
    }

    /** The thread's poll as the viewer sees it: 4 voted already, 5 past its deadline, else 1 open. */
    JsonObject pollJson(JsonObject t, JsonObject viewer) {
        if (i(t, "special") != 1) return null;
        JsonObject poll = t.getAsJsonObject("poll");
        long tid = l(t, "tid");
        List<JsonObject> votes = where("votes", v -> l(v, "tid") == tid);
        JsonObject mine = null;
        for (JsonObject v : votes) if (viewer != null && l(v, "uid") == l(viewer, "uid")) mine = v;
        long left = l(poll, "expiration") - now();
        JsonArray options = new JsonArray();
        for (JsonElement e : poll.getAsJsonArray("options")) {
            JsonObject option = e.getAsJsonObject().deepCopy();
            JsonElement id = option.get("polloptionid");
            int count = 0;
            for (JsonObject v : votes) if (v.getAsJsonArray("options").contains(id)) count++;
            option.addProperty("votes", count);
            option.addProperty("myvoted", mine != null && mine.getAsJsonArray("options").contains(id));
            option.addProperty("percent", votes.isEmpty() ? 0f : 100f * count / votes.size());
            options.add(option);
        }
        JsonObject o = new JsonObject();
        o.add("polloptions", options);
        o.addProperty("expiration", left > 0 ? l(poll, "expiration") : 0);
        o.addProperty("multiple", i(poll, "multiple"));
        o.addProperty("maxchoices", i(poll, "maxchoices"));
        o.addProperty("voterscount", votes.size());
        o.addProperty("visiblepoll", i(poll, "visiblepoll"));
        o.addProperty("allowvotetype", mine != null ? 4 : left <= 0 ? 5 : 1);
        JsonArray remain = new JsonArray();
        long r = Math.max(left, 0);
        for (long unit : new long[] {86400, 3600, 60, 1}) {
            remain.add(r / unit);
            r %= unit;
        }
        o.add("remaintime", remain);
        o.addProperty("allowvote", viewer != null && mine == null && left > 0 && i(t, "closed") == 0);
        return o;
    }

    JsonObject forumJson(JsonObject f) {
        long fid = l(f, "fid");
        List<JsonObject> threads = where("threads", t -> l(t, "fid") == fid && i(t, "hide") == 0);
        int posts = 0;
        int today = 0;
        for (JsonObject t : threads) {
            for (JsonObject p : where("posts", p -> l(p, "tid") == l(t, "tid"))) {
                posts++;
                if (l(p, "dateline") >= startOfToday()) today++;
            }
        }
        JsonObject o = f.deepCopy();
        o.addProperty("threads", threads.size());
        o.addProperty("posts", posts);
        o.addProperty("todayposts", today);
        o.addProperty("icon", url(s(f, "icon")));
        o.addProperty("banner", url(s(f, "banner")));
        JsonArray sublist = new JsonArray();
        for (JsonElement sub : f.getAsJsonArray("sublist")) {
            JsonObject full = forumJson(find("forums", "fid", sub.getAsLong()));
            JsonObject brief = new JsonObject();
            for (String key : new String[] {"fid", "name", "threads", "posts", "todayposts", "icon"}) brief.add(key, full.get(key));
            sublist.add(brief);
        }
        o.add("sublist", sublist);
        for (JsonElement c : o.getAsJsonArray("classlist")) c.getAsJsonObject().addProperty("fid", fid);
        return o;
    }

    // ---- medals ----

    /** Level of a common medal reached by the user's activity (0: not lit). */
    int level(JsonObject medal, JsonObject u) {
        int stat = stat(u, s(medal, "event"));
        int level = 0;
        for (JsonElement threshold : medal.getAsJsonArray("levels")) if (stat >= threshold.getAsInt()) level++;
        return level;
    }

    JsonObject ownedRare(JsonObject medal, JsonObject u) {
        for (JsonObject um : all("user_medals")) if (l(um, "uid") == l(u, "uid") && l(um, "medalid") == l(medal, "medalid")) return um;
        return null;
    }

    /** The user's latest application for the medal, or null. */
    JsonObject application(JsonObject medal, JsonObject u) {
        JsonObject last = null;
        for (JsonObject log : all("medal_logs")) if (l(log, "uid") == l(u, "uid") && l(log, "medalid") == l(medal, "medalid")) last = log;
        return last;
    }

    boolean owns(JsonObject u, JsonObject medal) {
        return i(medal, "type") == 1 ? level(medal, u) > 0 : ownedRare(medal, u) != null;
    }

    /** Rare: 1 owned, 2 applying, 3 not passed, -2 may apply, -1 requirement not met. Common: 1 lit, 0 not. */
    String status(JsonObject medal, JsonObject u) {
        if (i(medal, "type") == 1) return level(medal, u) > 0 ? "1" : "0";
        if (ownedRare(medal, u) != null) return "1";
        JsonObject application = application(medal, u);
        if (application != null && i(application, "status") != 1) return String.valueOf(i(application, "status"));
        return i(u, "credits") >= i(medal, "credits") ? "-2" : "-1";
    }

    /** Why a rare medal can't be applied for yet. */
    static String creditsNeeded(JsonObject medal) {
        return "积分达到" + i(medal, "credits") + "才可申请";
    }

    static String statusText(String status) {
        switch (status) {
            case "1":
                return "已获得";
            case "2":
                return "审核中";
            case "3":
                return "未通过";
            case "-2":
                return "可申请";
            case "0":
                return "未点亮";
            default:
                return "未达成";
        }
    }

    JsonObject medalBean(JsonObject m, JsonObject u) {
        String status = status(m, u);
        JsonObject o = new JsonObject();
        o.addProperty("medalid", i(m, "medalid"));
        o.addProperty("name", s(m, "name"));
        o.addProperty("available", 1);
        o.addProperty("image", url(s(m, "image")));
        o.addProperty("type", i(m, "type"));
        o.addProperty("description", s(m, "description"));
        o.addProperty("status_text", statusText(status) + (i(m, "type") == 1 && level(m, u) > 0 ? " Lv." + level(m, u) : ""));
        o.addProperty("status_value", status);
        o.addProperty("medalImage", url(s(m, "image")));
        o.addProperty("errormsg", status.equals("-1") ? creditsNeeded(m) : s(application(m, u), "reason"));
        o.addProperty("event_text", s(m, "event_text"));
        return o;
    }

    JsonObject medalDetail(JsonObject m, JsonObject u, int level) {
        JsonObject owned = ownedRare(m, u);
        JsonObject o = new JsonObject();
        o.addProperty("medal_id", i(m, "medalid"));
        o.addProperty("medal_name", s(m, "name"));
        o.addProperty("medal_level", level);
        o.addProperty("event_text", s(m, "event_text"));
        o.addProperty("image", url(s(m, "image")));
        boolean common = i(m, "type") == 1;
        o.addProperty("total", common ? m.getAsJsonArray("levels").get(level - 1).getAsInt() : i(m, "credits"));
        o.addProperty("status", common ? (level(m, u) >= level ? 1 : 0) : Integer.parseInt(status(m, u)));
        o.addProperty("description", s(m, "description"));
        o.addProperty("dateline", owned == null ? "" : date(l(owned, "dateline")));
        return o;
    }

    /** Medals (and common medal levels) the user holds and has not been shown yet; they count as shown afterwards. */
    JsonArray newlyUnlocked(JsonObject u) {
        if (!u.has("shown")) u.add("shown", new JsonArray());
        JsonArray shown = u.getAsJsonArray("shown");
        JsonArray fresh = new JsonArray();
        for (JsonObject m : all("medals")) {
            if (!owns(u, m)) continue;
            String key = i(m, "medalid") + ":" + (i(m, "type") == 1 ? level(m, u) : 1);
            if (!shown.contains(new JsonPrimitive(key))) {
                shown.add(key);
                fresh.add(medalBean(m, u));
            }
        }
        return fresh;
    }
}
