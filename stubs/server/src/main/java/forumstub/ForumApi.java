package forumstub;

import static forumstub.ForumStore.b;
import static forumstub.ForumStore.i;
import static forumstub.ForumStore.l;
import static forumstub.ForumStore.now;
import static forumstub.ForumStore.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mivarex.deviceinfosdk.EncryptUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the forum's API server, which can't be reached here: /api/mobile/index.php and /appapi2/index.php
 * by module, the logins /appapi2/bs_login.php, create.php and milogin.php, the uploaded images at /attachment.php
 * (avatars as /attachment.php?aid=N&v=, which the random suffix the app appends only extends) and the rules pages
 * at /rules.php. Every module works on the state of a ForumStore. Bodies of the calls the app encrypts (body_params
 * or the request body) are decoded with the EncryptUtils stand-in, the app id and the timestamp header; sessions are
 * the token header. Lists page by the query's page and pagesize, search by its body's.
 * Answers: {errornum, errormsg, Charset, Version, data}.
 */
final class ForumApi {
    /** The app id the app encrypts with (FORUM_APPID in utils/Constants.kt). */
    static final String APP_ID = "YOUR_FORUM_APP_ID";
    private static final Pattern ATTACHIMG = Pattern.compile("\\[attachimg]([^\\[]*)\\[/attachimg]");

    interface Module {
        JsonElement handle(Call c);
    }

    /** Ends a call with an error code, a message and (where the app needs one) data. */
    static final class ApiError extends RuntimeException {
        final String num;
        final transient JsonElement data;

        ApiError(String num, String msg) {
            this(num, msg, JsonNull.INSTANCE);
        }

        ApiError(String num, String msg, JsonElement data) {
            super(msg);
            this.num = num;
            this.data = data;
        }
    }

    /** One call: its parameters, decoded body, uploaded parts and session. */
    final class Call {
        final StubServer.Request req;
        final JsonObject user;
        final Map<String, Multipart.Part> parts;
        String num = "E00000";
        String msg = "成功";
        private JsonObject body;

        Call(StubServer.Request req) {
            this.req = req;
            user = store.session(req.header("token"));
            String type = req.header("Content-Type");
            parts = Multipart.is(type) ? Multipart.parse(req.body, type) : new HashMap<>();
        }

        String p(String name) {
            return req.param(name);
        }

        long n(String name, long otherwise) {
            String v = p(name);
            return v == null || !v.matches("-?\\d+") ? otherwise : Long.parseLong(v);
        }

        JsonObject me() {
            if (user == null) throw new ApiError("E00401", "请先登录");
            return user;
        }

        /** The decrypted JSON of body_params or of the request body. */
        JsonObject body() {
            if (body == null) {
                String enc = p("body_params");
                if (enc == null && parts.isEmpty()) enc = req.bodyText().trim();
                try {
                    if (enc.startsWith("\"")) enc = JsonParser.parseString(enc).getAsString();
                    String plain = EncryptUtils.getBsDecryptBody(enc, APP_ID, req.header("timestamp"));
                    body = JsonParser.parseString(plain).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiError("E00400", "请求内容无法解析");
                }
            }
            return body;
        }

        String text(String key) {
            return s(body(), key).trim();
        }

        /** A page of the rows by the query's page (from 1) and pagesize (20 by default). */
        <T> List<T> page(List<T> rows) {
            return page(rows, n("page", 1), n("pagesize", 20));
        }

        <T> List<T> page(List<T> rows, long page, long pageSize) {
            int size = (int) pageSize;
            int from = (int) Math.max(0, (page - 1) * size);
            return size <= 0 || from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(rows.size(), from + size));
        }
    }

    private final ForumStore store;
    private final Map<String, Module> modules = new HashMap<>();
    /** Account ids that bs_login answered with isnew 1: create.php makes their forum accounts. */
    private final java.util.Set<String> unregistered = new java.util.HashSet<>();

    private ForumApi(ForumStore store) {
        this.store = store;
        modules.put("forumindex", this::forumIndex);
        modules.put("appinformation4", this::home);
        modules.put("forumdisplay1", this::forumDisplay);
        modules.put("threadstick", this::sticky);
        modules.put("viewthread4", this::viewThread);
        modules.put("post_getreply3", this::commentDetail);
        modules.put("post_comment3", c -> post(c, true));
        modules.put("post_reply3", c -> post(c, false));
        modules.put("post_newthread2", this::newThread);
        modules.put("forum_postpraise", this::praise);
        modules.put("votepoll", this::vote);
        modules.put("votepolled", c -> threadList(c, t -> voted(t, c.n("uid", 0))));
        modules.put("favorite_list", c -> threadList(c, t -> favorited(t, c.n("uid", 0))));
        modules.put("favorite_action", this::favorite);
        modules.put("space_thread", this::spaceThread);
        modules.put("search", this::search);
        modules.put("user_detail", this::userDetail);
        modules.put("user_points", this::points);
        modules.put("usergroup", this::experience);
        modules.put("modify_profile", this::modifyProfile);
        modules.put("renameuser", this::rename);
        modules.put("modify_avatar", this::avatar);
        modules.put("report", this::report);
        modules.put("latest_version", c -> store.seed("app_version"));
        modules.put("notice_system", this::systemNotices);
        modules.put("notice_praise2", this::praiseNotices);
        modules.put("notice_comment3", this::commentNotices);
        modules.put("clean_notice", this::cleanNotices);
        modules.put("pm_list1", this::conversation);
        modules.put("send_pm", this::sendPm);
        modules.put("light_topic", this::lightTopics);
        modules.put("signin_remind", this::signRemind);
        modules.put("home_medal", this::rareMedals);
        modules.put("home_medal_view", this::rareMedalDetail);
        modules.put("medal_layer_open", c -> medalList(store.newlyUnlocked(c.me()), "medallist"));
        modules.put("common_medal", this::commonMedals);
        modules.put("common_medal_rule", this::medalRules);
        modules.put("common_medal_level", this::commonMedalLevels);
        modules.put("topicadmin", this::topicAdmin);
        modules.put("user_data_check", this::syncCheck);
        modules.put("data_sync", this::sync);
        modules.put("fortune_task_oltime", this::onlineTask);
        modules.put("test_encrypt", c -> object("uid", i(c.me(), "uid")));
    }

    static void register(StubServer server) {
        ForumApi api = new ForumApi(new ForumStore(server.url()));
        StubServer.Handler index = (req, res) -> api.answer(req, res, c -> api.module(c));
        server.route("/api/mobile/index.php", index);
        server.route("/appapi2/index.php", index);
        server.route("/appapi2/bs_login.php", (req, res) -> api.answer(req, res, api::bsLogin));
        server.route("/appapi2/create.php", (req, res) -> api.answer(req, res, api::create));
        server.route("/appapi2/milogin.php", (req, res) -> api.answer(req, res, api::miLogin));
        server.route("/attachment.php", api::attachment);
        server.route("/rules.php", (req, res) ->
                res.html("<html><body><p>" + s(api.store.seed("rules").getAsJsonObject(), req.param("type")) + "</p></body></html>"));
    }

    private void answer(StubServer.Request req, StubServer.Response res, Module module) {
        JsonObject answer = new JsonObject();
        synchronized (store) {
            Call c = new Call(req);
            try {
                JsonElement data = module.handle(c);
                answer.addProperty("errornum", c.num);
                answer.addProperty("errormsg", c.msg);
                answer.add("data", data);
            } catch (ApiError e) {
                answer.addProperty("errornum", e.num);
                answer.addProperty("errormsg", e.getMessage());
                answer.add("data", e.data);
            }
        }
        JsonElement data = answer.remove("data");
        answer.addProperty("Charset", "UTF-8");
        answer.addProperty("Version", 4);
        answer.add("data", data);
        res.json(answer);
    }

    private JsonElement module(Call c) {
        Module module = modules.get(String.valueOf(c.p("module")));
        if (module == null) throw new ApiError("E00404", "未知的接口");
        return module.handle(c);
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    private JsonObject forum(long fid) {
        JsonObject f = store.find("forums", "fid", fid);
        if (f == null) throw new ApiError("E00404", "版块不存在");
        return f;
    }

    private JsonObject thread(long tid, JsonObject viewer) {
        JsonObject t = store.thread(tid);
        if (t == null || !ForumStore.visible(t, viewer)) throw new ApiError("E00404", "主题不存在或已被隐藏");
        return t;
    }

    private JsonArray threads(List<JsonObject> rows, JsonObject viewer) {
        JsonArray out = new JsonArray();
        for (JsonObject t : rows) out.add(store.threadJson(t, viewer));
        return out;
    }

    private JsonObject threadList(Call c, Predicate<JsonObject> test) {
        List<JsonObject> rows = store.threads(c.user, test);
        rows.sort(Comparator.comparingLong((JsonObject t) -> l(t, "dateline")).reversed());
        JsonObject o = object("list", threads(c.page(rows), c.user));
        o.addProperty("totalnum", rows.size());
        return o;
    }

    private boolean voted(JsonObject t, long uid) {
        return !store.where("votes", v -> l(v, "tid") == l(t, "tid") && l(v, "uid") == uid).isEmpty();
    }

    private boolean favorited(JsonObject t, long uid) {
        return !store.where("favorites", f -> l(f, "tid") == l(t, "tid") && l(f, "uid") == uid).isEmpty();
    }

    private JsonObject noticeCounts(JsonObject u) {
        JsonObject o = new JsonObject();
        long uid = l(u, "uid");
        o.addProperty("system", u == null ? 0 : store.where("notices", n -> l(n, "uid") == uid && l(n, "dateline") > l(u, "read_system")).size());
        o.addProperty("post", u == null ? 0 : commentsOnMine(u, l(u, "read_post")).size());
        o.addProperty("praise", u == null ? 0 : likesOnMine(u, l(u, "read_praise")).size());
        o.addProperty("newpm", store.where("pms", m -> l(m, "touid") == uid && i(m, "isnew") == 1).size());
        o.addProperty("totalpm", store.where("pms", m -> l(m, "touid") == uid || l(m, "fromuid") == uid).size());
        o.addProperty("task", u == null ? 0 : (done(u, "signin") ? 0 : 1) + (done(u, "oltime") ? 0 : 1));
        return o;
    }

    private boolean done(JsonObject u, String task) {
        String table = task.equals("signin") ? "signins" : "tasks";
        return !store.where(table, t -> l(t, "uid") == l(u, "uid") && s(t, "date").equals(ForumStore.today())
                && (table.equals("signins") || s(t, "task").equals(task))).isEmpty();
    }

    // ---- forums and threads ----

    private JsonElement forumIndex(Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("changetime", String.valueOf(store.changetime));
        o.add("catlist", store.seed("categories"));
        JsonArray forums = new JsonArray();
        for (JsonObject f : store.all("forums")) forums.add(store.forumJson(f));
        o.add("forumlist", forums);
        return o;
    }

    /** The home page: banners, threads by latest activity, the viewer's notice counts, the shortcut grid. */
    private JsonElement home(Call c) {
        List<JsonObject> rows = store.threads(c.user, t -> true);
        rows.sort(Comparator.comparingLong(store::lastpost).reversed());
        JsonArray banners = new JsonArray();
        for (JsonElement e : store.seed("banners").getAsJsonArray()) {
            JsonObject banner = e.getAsJsonObject();
            banner.addProperty("image", store.url(s(banner, "image")));
            banners.add(banner);
        }
        JsonObject o = new JsonObject();
        o.add("banner", banners);
        o.add("infomation_list", threads(c.page(rows), c.user));
        o.addProperty("changetime", String.valueOf(rows.isEmpty() ? 0 : store.lastpost(rows.get(0))));
        o.add("noticecounts", noticeCounts(c.user));
        o.add("grid_list", store.seed("grid_list"));
        return o;
    }

    /** A forum's threads (sticky ones come from threadstick): by heats, by latest post, or digest only. */
    private JsonElement forumDisplay(Call c) {
        JsonObject f = forum(c.n("fid", 0));
        boolean digest = "digest".equals(c.p("filter"));
        List<JsonObject> rows = store.threads(c.user, t -> l(t, "fid") == l(f, "fid") && i(t, "displayorder") == 0
                && (!digest || i(t, "digest") > 0));
        rows.sort(Comparator.comparingLong((JsonObject t) -> "heats".equals(c.p("order")) ? store.heats(t) : store.lastpost(t)).reversed());
        return board(f, c.page(rows), rows.size(), c.user);
    }

    private JsonElement sticky(Call c) {
        JsonObject f = forum(c.n("fid", 0));
        List<JsonObject> rows = store.threads(c.user, t -> l(t, "fid") == l(f, "fid") && i(t, "displayorder") > 0);
        return board(f, rows, rows.size(), c.user);
    }

    private JsonObject board(JsonObject f, List<JsonObject> rows, int total, JsonObject viewer) {
        JsonObject o = object("forum", store.forumJson(f));
        o.add("threadlist", threads(rows, viewer));
        o.addProperty("totalnum", total);
        return o;
    }

    /** A thread with a page of its comments (each with its replies), ordered by floor, heats or newest first. */
    private JsonElement viewThread(Call c) {
        JsonObject t = thread(c.n("tid", 0), c.user);
        long tid = l(t, "tid");
        if (c.n("page", 1) <= 1) t.addProperty("views", i(t, "views") + 1);
        List<JsonObject> comments = store.where("posts", p -> l(p, "tid") == tid && !b(p, "first") && l(p, "rpid") == 0
                && ForumStore.visible(p, c.user));
        String order = String.valueOf(c.p("order"));
        if (order.equals("heats")) {
            comments.sort(Comparator.comparingInt((JsonObject p) -> store.praise(l(p, "pid")) + store.replies(l(p, "pid"), c.user).size()).reversed());
        } else if (order.equals("dateline")) {
            comments.sort(Comparator.comparingLong((JsonObject p) -> l(p, "dateline")).reversed());
        }
        JsonArray postlist = new JsonArray();
        for (JsonObject p : c.page(comments)) postlist.add(store.postJson(p, c.user, true));
        JsonObject first = store.firstPost(tid);
        JsonArray content = store.content(first);
        JsonObject body = new JsonObject();
        body.addProperty("pid", l(first, "pid"));
        body.addProperty("tid", tid);
        body.addProperty("author", s(store.user(l(first, "authorid")), "username"));
        body.addProperty("dateline", l(first, "dateline"));
        body.addProperty("praise_num", store.praise(l(first, "pid")));
        body.addProperty("praised", store.like(l(first, "pid"), c.user) == null ? "0" : "1");
        body.addProperty("postfrom", s(first, "postfrom"));
        body.addProperty("message", ForumMarkup.html(content));
        body.add("content", content);
        body.add("imagelist", ForumMarkup.imageUrls(content));
        JsonObject o = object("thread", store.threadJson(t, c.user));
        o.add("postlist", postlist);
        o.add("mainbody", body);
        o.addProperty("adminid", i(c.user, "adminid"));
        return o;
    }

    private JsonElement commentDetail(Call c) {
        JsonObject p = store.post(c.n("pid", 0));
        if (p == null || b(p, "first") || !ForumStore.visible(p, c.user)) throw new ApiError("E00404", "评论不存在");
        thread(l(p, "tid"), c.user);
        List<JsonObject> replies = store.replies(l(p, "pid"), c.user);
        JsonArray page = new JsonArray();
        for (JsonObject r : c.page(replies)) page.add(store.postJson(r, c.user, false));
        JsonObject o = object("comment", store.postJson(p, c.user, false));
        o.add("replies", page);
        o.addProperty("totalnum", replies.size());
        return o;
    }

    /**
     * Keeps the uploaded parts the message names in [attachimg]part[/attachimg] and binds each token to its
     * attachment id; tokens without an upload are dropped.
     */
    private String bindImages(Call c, String message) {
        Matcher m = ATTACHIMG.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Multipart.Part part = c.parts.get(m.group(1));
            String bound = part == null ? "" : "[attachimg]" + store.upload(part.data).aid + "[/attachimg]";
            m.appendReplacement(sb, Matcher.quoteReplacement(bound));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private JsonObject newPost(Call c, JsonObject t, String message, boolean first) {
        JsonObject p = new JsonObject();
        p.addProperty("pid", store.newId());
        p.addProperty("tid", l(t, "tid"));
        p.addProperty("authorid", i(c.me(), "uid"));
        p.addProperty("first", first);
        p.addProperty("dateline", now());
        p.addProperty("hide", 0);
        p.addProperty("postfrom", "");
        p.addProperty("message", bindImages(c, message));
        store.add("posts", p);
        return p;
    }

    /** A comment on the thread, or (with rpid) a reply to a comment or to another reply of it. */
    private JsonElement post(Call c, boolean comment) {
        JsonObject me = c.me();
        JsonObject t = thread(l(c.body(), "tid"), me);
        if (i(t, "closed") == 1) throw new ApiError("E00403", "主题已关闭，不能回复");
        String message = c.text("message");
        if (message.isEmpty()) throw new ApiError("E00400", "内容不能为空");
        JsonObject target = l(c.body(), "rpid") == 0 ? store.firstPost(l(t, "tid")) : store.post(l(c.body(), "rpid"));
        if (target == null || l(target, "tid") != l(t, "tid")) throw new ApiError("E00404", "回复的内容不存在");
        JsonObject p = newPost(c, t, message, false);
        p.addProperty("replied_pid", l(target, "pid"));
        p.addProperty("rpid", b(target, "first") ? 0 : l(target, "rpid") != 0 ? l(target, "rpid") : l(target, "pid"));
        store.credit(me, 1, comment ? "发表评论" : "发表回复", "回复主题《" + s(t, "subject") + "》");
        c.msg = comment ? "评论成功" : "回复成功";
        return store.postJson(p, me, true);
    }

    private JsonElement newThread(Call c) {
        JsonObject me = c.me();
        JsonObject f = forum(l(c.body(), "fid"));
        String subject = c.text("subject");
        String message = c.text("message");
        if (subject.isEmpty() || subject.length() > 80) throw new ApiError("E00400", "标题不能为空，且不超过80个字");
        if (message.isEmpty()) throw new ApiError("E00400", "内容不能为空");
        JsonObject t = new JsonObject();
        t.addProperty("tid", store.newId());
        t.addProperty("fid", l(f, "fid"));
        t.addProperty("authorid", i(me, "uid"));
        t.addProperty("subject", subject);
        t.addProperty("dateline", now());
        for (String zero : new String[] {"views", "digest", "displayorder", "special", "closed", "hide", "showtime"}) t.addProperty(zero, 0);
        t.add("threadtags", new JsonArray());
        t.addProperty("postfrom", "");
        store.add("threads", t);
        newPost(c, t, message, true);
        store.credit(me, 2, "发表主题", "发表主题《" + subject + "》");
        c.msg = "发布成功";
        return object("tid", l(t, "tid"));
    }

    private JsonElement praise(Call c) {
        JsonObject me = c.me();
        JsonObject p = store.post(c.n("pid", 0));
        if (p == null || l(p, "tid") != c.n("tid", 0)) throw new ApiError("E00404", "内容不存在");
        JsonObject like = store.like(l(p, "pid"), me);
        if (c.n("type", 1) == 1 && like == null) {
            like = object("uid", i(me, "uid"));
            like.addProperty("pid", l(p, "pid"));
            like.addProperty("dateline", now());
            store.add("likes", like);
        } else if (c.n("type", 1) == 2 && like != null) {
            store.remove("likes", like);
        }
        return JsonNull.INSTANCE;
    }

    private JsonElement vote(Call c) {
        JsonObject me = c.me();
        JsonObject t = thread(c.n("tid", 0), me);
        JsonObject poll = store.pollJson(t, me);
        if (poll == null || !b(poll, "allowvote")) throw new ApiError("E00403", poll == null ? "该主题不是投票" : "投票已结束或已投过票");
        JsonArray chosen = new JsonArray();
        for (String id : String.valueOf(c.p("polloptionids")).split(",")) {
            JsonPrimitive option = new JsonPrimitive(Long.parseLong(id.trim()));
            boolean known = false;
            for (JsonElement o : t.getAsJsonObject("poll").getAsJsonArray("options")) known |= o.getAsJsonObject().get("polloptionid").equals(option);
            if (known && !chosen.contains(option)) chosen.add(option);
        }
        int max = i(poll, "multiple") == 0 ? 1 : Math.max(1, i(poll, "maxchoices"));
        if (chosen.size() == 0 || chosen.size() > max) throw new ApiError("E00400", "最多可选" + max + "项");
        JsonObject v = object("tid", l(t, "tid"));
        v.addProperty("uid", i(me, "uid"));
        v.add("options", chosen);
        v.addProperty("dateline", now());
        store.add("votes", v);
        c.msg = "投票成功";
        return store.pollJson(t, me);
    }

    private JsonElement favorite(Call c) {
        JsonObject me = c.me();
        JsonObject t = thread(c.n("id", 0), me);
        JsonObject fav = store.favorite(l(t, "tid"), me);
        if ("delete".equals(c.p("op"))) {
            if (fav == null || l(fav, "favid") != c.n("favid", 0)) throw new ApiError("E00404", "收藏不存在");
            store.remove("favorites", fav);
            c.msg = "已取消收藏";
        } else {
            if (fav == null) {
                fav = object("favid", store.newId());
                fav.addProperty("uid", i(me, "uid"));
                fav.addProperty("tid", l(t, "tid"));
                fav.addProperty("dateline", now());
                store.add("favorites", fav);
            }
            c.msg = "收藏成功";
        }
        return object("favid", i(fav, "favid"));
    }

    /** A user's threads, threads they commented on or replied in, or threads whose post they liked. */
    private JsonElement spaceThread(Call c) {
        long uid = c.n("uid", 0) == 0 ? l(c.me(), "uid") : c.n("uid", 0);
        switch (String.valueOf(c.p("type"))) {
            case "reply":
                return threadList(c, t -> !store.where("posts", p -> l(p, "tid") == l(t, "tid") && !b(p, "first") && l(p, "authorid") == uid).isEmpty());
            case "praise":
                return threadList(c, t -> store.like(l(store.firstPost(l(t, "tid")), "pid"), object("uid", uid)) != null);
            default:
                return threadList(c, t -> l(t, "authorid") == uid);
        }
    }

    /** Threads whose title or text holds the words, by latest post, replies, views or posting time. */
    private JsonElement search(Call c) {
        String key = c.text("srchtxt").toLowerCase(Locale.ROOT);
        if (key.isEmpty()) throw new ApiError("E00400", "请输入关键词");
        List<JsonObject> rows = store.threads(c.user, t -> (s(t, "subject") + "\n"
                + ForumMarkup.plainText(store.content(store.firstPost(l(t, "tid"))))).toLowerCase(Locale.ROOT).contains(key));
        String order = s(c.body(), "orderby");
        rows.sort(Comparator.comparingLong((JsonObject t) -> {
            JsonObject view = store.threadJson(t, c.user);
            return order.equals("replies") || order.equals("views") || order.equals("dateline") ? l(view, order) : l(view, "lastpost");
        }).reversed());
        JsonObject o = object("list", threads(c.page(rows, l(c.body(), "page"), l(c.body(), "pagesize")), c.user));
        o.addProperty("totalnum", rows.size());
        return o;
    }

    private JsonElement lightTopics(Call c) {
        List<JsonObject> rows = store.threads(c.user, t -> l(t, "showtime") > 0);
        rows.sort(Comparator.comparingLong((JsonObject t) -> l(t, "showtime")).reversed());
        return object("list", threads(c.page(rows), c.user));
    }

    /** Moderators hide or show a thread (action=hide) or the listed posts (action=hidepost). */
    private JsonElement topicAdmin(Call c) {
        boolean posts = "hidepost".equals(c.p("action"));
        JsonObject fallback = posts ? object("uid", i(c.user, "uid")) : object("hide", 0);
        if (!ForumStore.moderator(c.user)) throw new ApiError("E00403", "没有管理权限", fallback);
        JsonObject t = store.thread(l(c.body(), "tid"));
        if (t == null || l(t, "fid") != l(c.body(), "fid")) throw new ApiError("E00404", "主题不存在", fallback);
        int hidden = i(c.body(), "hidden") == 0 ? 0 : 1;
        if (posts) {
            for (JsonElement pid : c.body().getAsJsonArray("topiclist")) {
                JsonObject p = store.post(pid.getAsLong());
                if (p != null && l(p, "tid") == l(t, "tid")) p.addProperty("hide", hidden);
            }
        } else {
            t.addProperty("hide", hidden);
        }
        c.msg = hidden == 1 ? "已隐藏" : "已取消隐藏";
        return posts ? fallback : object("hide", hidden);
    }

    private JsonElement report(Call c) {
        JsonObject me = c.me();
        JsonObject t = thread(c.n("tid", 0), me);
        String message = String.valueOf(c.p("message")).trim();
        if (message.isEmpty() || message.equals("null")) throw new ApiError("E00400", "请填写举报理由");
        JsonObject r = object("uid", i(me, "uid"));
        r.addProperty("tid", l(t, "tid"));
        r.addProperty("pid", c.n("pid", 0));
        r.addProperty("message", message);
        r.addProperty("dateline", now());
        store.add("reports", r);
        c.msg = "举报成功，我们会尽快处理";
        return object("unused", 0);
    }

    // ---- users ----

    private JsonElement userDetail(Call c) {
        JsonObject u = c.n("uid", 0) == 0 ? c.me() : store.user(c.n("uid", 0));
        if (u == null || !b(u, "registered")) throw new ApiError("E00404", "用户不存在");
        return store.userInfo(u, c.user, null);
    }

    private JsonArray creditLog(JsonObject u) {
        List<JsonObject> rows = store.where("credit_log", log -> l(log, "uid") == l(u, "uid"));
        rows.sort(Comparator.comparingLong((JsonObject log) -> l(log, "dateline")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject log : rows) {
            JsonObject item = object("operation", s(log, "operation"));
            item.addProperty("reward", (i(log, "reward") >= 0 ? "+" : "") + i(log, "reward"));
            String date = ForumStore.date(l(log, "dateline"));
            item.addProperty("created_at", date);
            item.addProperty("dateline", date);
            item.addProperty("text", s(log, "text"));
            item.addProperty("update", s(item, "reward"));
            out.add(item);
        }
        return out;
    }

    private JsonElement points(Call c) {
        JsonObject me = c.me();
        JsonObject o = new JsonObject();
        o.addProperty("total_points", i(me, "credits"));
        o.addProperty("points_rules_url", "/rules.php?type=points");
        List<JsonElement> log = new ArrayList<>();
        creditLog(me).forEach(log::add);
        JsonArray page = new JsonArray();
        c.page(log).forEach(page::add);
        o.add("points_list", page);
        return o;
    }

    /** Experience: the member group the credits reach and the next one (none at the top), the credit log, the rules. */
    private JsonElement experience(Call c) {
        JsonObject me = c.me();
        int credits = i(me, "credits");
        JsonArray members = new JsonArray();
        for (JsonObject g : store.all("usergroups")) {
            if (i(g, "groupid") >= 10 && credits < i(g, "creditslower") && members.size() < 2) members.add(g);
        }
        int next = members.size() < 2 ? 0 : i(members.get(1).getAsJsonObject(), "creditshigher");
        JsonObject o = new JsonObject();
        o.addProperty("experience", credits);
        o.addProperty("more_experience", next == 0 ? 0 : next - credits);
        o.add("members", members);
        List<JsonElement> log = new ArrayList<>();
        creditLog(me).forEach(log::add);
        JsonArray page = new JsonArray();
        c.page(log).forEach(page::add);
        o.add("credit_log", page);
        JsonArray description = new JsonArray();
        JsonObject rules = store.seed("rules").getAsJsonObject();
        JsonObject title = object("type", "title");
        title.addProperty("text", "经验与等级");
        description.add(title);
        JsonObject body = object("type", "body");
        body.addProperty("text", s(rules, "points") + "<br/>" + s(rules, "levels"));
        description.add(body);
        o.add("description", description);
        o.addProperty("level_rules_url", "/rules.php?type=levels");
        return o;
    }

    private JsonElement modifyProfile(Call c) {
        JsonObject me = c.me();
        JsonObject body = c.body();
        if (body.has("gender")) {
            int gender = Integer.parseInt(s(body, "gender"));
            if (gender < 0 || gender > 2) throw new ApiError("E00400", "性别无效");
            me.addProperty("gender", gender);
        }
        if (body.has("birthday")) me.addProperty("birthday", Long.parseLong(s(body, "birthday")));
        for (String key : new String[] {"mobile", "residence", "sightml", "weixin", "qq"}) {
            if (body.has(key)) me.addProperty(key, s(body, key));
        }
        c.msg = "资料已更新";
        return JsonNull.INSTANCE;
    }

    private JsonElement rename(Call c) {
        JsonObject me = c.me();
        String name = c.text("newusername");
        if (name.length() < 2 || name.length() > 10) throw new ApiError("E00400", "昵称须为2到10个字");
        for (JsonObject u : store.all("users")) {
            if (s(u, "username").equals(name) && l(u, "uid") != l(me, "uid")) throw new ApiError("E00409", "昵称已被使用");
        }
        me.addProperty("username", name);
        c.msg = "昵称已修改";
        return JsonNull.INSTANCE;
    }

    private JsonElement avatar(Call c) {
        JsonObject me = c.me();
        Multipart.Part part = c.parts.get("avatar");
        if (part == null) throw new ApiError("E00400", "请选择头像图片");
        ForumStore.Attachment a = store.upload(part.data);
        if (!a.type.startsWith("image/")) throw new ApiError("E00400", "头像须为图片");
        me.addProperty("avatar", "/attachment.php?aid=" + a.aid + "&v=");
        c.msg = "头像已更新";
        return new JsonPrimitive(a.url());
    }

    // ---- messages ----

    private List<JsonObject> commentsOnMine(JsonObject u, long since) {
        return store.where("posts", p -> {
            JsonObject target = store.post(l(p, "replied_pid"));
            return !b(p, "first") && l(p, "authorid") != l(u, "uid") && l(target, "authorid") == l(u, "uid") && l(p, "dateline") > since;
        });
    }

    private List<JsonObject> likesOnMine(JsonObject u, long since) {
        return store.where("likes", like -> l(like, "uid") != l(u, "uid")
                && l(store.post(l(like, "pid")), "authorid") == l(u, "uid") && l(like, "dateline") > since);
    }

    private static <T> List<T> newestFirst(List<T> rows, java.util.function.ToLongFunction<T> time) {
        rows.sort(Comparator.comparingLong(time).reversed());
        return rows;
    }

    private JsonElement systemNotices(Call c) {
        JsonObject me = c.me();
        List<JsonObject> rows = newestFirst(store.where("notices", n -> l(n, "uid") == l(me, "uid")), n -> l(n, "dateline"));
        JsonArray list = new JsonArray();
        for (JsonObject n : c.page(rows)) {
            JsonObject item = n.deepCopy();
            item.addProperty("author", s(store.user(l(n, "authorid")), "username"));
            list.add(item);
        }
        me.addProperty("read_system", now());
        JsonObject o = object("list", list);
        o.addProperty("count", rows.size());
        return o;
    }

    private JsonElement praiseNotices(Call c) {
        JsonObject me = c.me();
        List<JsonObject> rows = newestFirst(likesOnMine(me, 0), like -> l(like, "dateline"));
        JsonArray list = new JsonArray();
        for (JsonObject like : c.page(rows)) {
            JsonObject p = store.post(l(like, "pid"));
            JsonObject praiser = new JsonObject();
            JsonObject u = store.user(l(like, "uid"));
            praiser.addProperty("type", b(p, "first") ? "thread" : "post");
            praiser.addProperty("dateline", l(like, "dateline"));
            praiser.addProperty("praised_comment", ForumMarkup.plainText(store.content(p)));
            praiser.addProperty("uid", i(u, "uid"));
            praiser.addProperty("username", s(u, "username"));
            praiser.addProperty("sightml", s(u, "sightml"));
            praiser.addProperty("avatar", store.url(s(u, "avatar")));
            praiser.addProperty("postfrom", s(p, "postfrom"));
            praiser.addProperty("groupid", i(u, "groupid"));
            praiser.addProperty("groupname", s(store.group(u), "grouptitle"));
            praiser.addProperty("isadmingroup", ForumStore.moderator(u));
            JsonObject item = object("praiser", praiser);
            item.add("thread", store.threadJson(store.thread(l(p, "tid")), me));
            list.add(item);
        }
        JsonObject o = object("noticecounts", noticeCounts(me));
        o.add("list", list);
        me.addProperty("read_praise", now());
        return o;
    }

    /** Marks every notice of the viewer read: system notices, comments and likes. */
    private JsonElement cleanNotices(Call c) {
        JsonObject me = c.me();
        for (String read : new String[] {"read_system", "read_post", "read_praise"}) me.addProperty(read, now());
        return JsonNull.INSTANCE;
    }

    private JsonElement commentNotices(Call c) {
        JsonObject me = c.me();
        List<JsonObject> rows = newestFirst(commentsOnMine(me, 0), p -> l(p, "dateline"));
        JsonArray list = new JsonArray();
        for (JsonObject p : c.page(rows)) list.add(store.postJson(p, me, true));
        JsonObject o = object("noticecounts", noticeCounts(me));
        o.add("postlist", list);
        me.addProperty("read_post", now());
        return o;
    }

    private JsonObject message(JsonObject m, JsonObject me) {
        JsonObject from = store.user(l(m, "fromuid"));
        JsonObject to = store.user(l(m, "touid"));
        long other = l(m, "fromuid") == l(me, "uid") ? l(m, "touid") : l(m, "fromuid");
        JsonObject o = new JsonObject();
        o.addProperty("uid", l(me, "uid"));
        o.addProperty("plid", Math.min(l(me, "uid"), other) * 100000 + Math.max(l(me, "uid"), other));
        o.addProperty("pmtype", 1);
        o.addProperty("pmid", l(m, "pmid"));
        o.addProperty("dateline", l(m, "dateline"));
        JsonArray content = ForumMarkup.paragraphs(s(m, "message"), store::attachment);
        o.addProperty("message", ForumMarkup.plainText(content));
        o.add("content", content);
        o.addProperty("msgfromid", i(from, "uid"));
        o.addProperty("msgfrom", s(from, "username"));
        o.addProperty("msgfromavatar", store.url(s(from, "avatar")));
        o.addProperty("touid", i(to, "uid"));
        o.addProperty("tousername", s(to, "username"));
        o.addProperty("toavatar", store.url(s(to, "avatar")));
        return o;
    }

    /** The messages between the viewer and touid, newest first; they count as read. */
    private JsonElement conversation(Call c) {
        JsonObject me = c.me();
        long uid = l(me, "uid");
        long other = c.n("touid", 0);
        List<JsonObject> rows = newestFirst(store.where("pms", m -> l(m, "fromuid") == uid && l(m, "touid") == other
                || l(m, "fromuid") == other && l(m, "touid") == uid), m -> l(m, "pmid"));
        JsonArray list = new JsonArray();
        for (JsonObject m : c.page(rows)) {
            list.add(message(m, me));
            if (l(m, "touid") == uid) m.addProperty("isnew", 0);
        }
        JsonObject o = object("list", list);
        o.addProperty("count", rows.size());
        return o;
    }

    private JsonElement sendPm(Call c) {
        JsonObject me = c.me();
        JsonObject to = store.user(l(c.body(), "touid"));
        String message = c.text("message");
        if (to == null || !b(to, "registered") || l(to, "uid") == l(me, "uid")) throw new ApiError("E00404", "收信人不存在");
        if (message.isEmpty()) throw new ApiError("E00400", "内容不能为空");
        JsonObject m = object("pmid", store.newId());
        m.addProperty("fromuid", l(me, "uid"));
        m.addProperty("touid", l(to, "uid"));
        m.addProperty("message", message);
        m.addProperty("dateline", now());
        m.addProperty("isnew", 1);
        store.add("pms", m);
        c.msg = "发送成功";
        return JsonNull.INSTANCE;
    }

    private JsonElement signRemind(Call c) {
        return object("qiandao_status", c.user != null && done(c.user, "signin") ? 1 : 0);
    }

    private JsonElement onlineTask(Call c) {
        JsonObject me = c.me();
        if (!done(me, "oltime")) {
            JsonObject task = object("uid", i(me, "uid"));
            task.addProperty("task", "oltime");
            task.addProperty("date", ForumStore.today());
            store.add("tasks", task);
            store.credit(me, 1, "在线任务", "完成每日在线与阅读任务");
        }
        JsonArray done = new JsonArray();
        for (JsonObject t : store.where("tasks", t -> l(t, "uid") == l(me, "uid") && s(t, "date").equals(ForumStore.today()))) done.add(t);
        return done;
    }

    // ---- medals ----

    /** The medals under key, total the number of them lit (status 1). */
    private JsonObject medalList(JsonArray medals, String key) {
        int lit = 0;
        for (JsonElement m : medals) if (s(m.getAsJsonObject(), "status_value").equals("1")) lit++;
        JsonObject o = new JsonObject();
        o.addProperty("total", lit);
        o.add(key, medals);
        return o;
    }

    private JsonObject medal(long id, int type) {
        JsonObject m = store.find("medals", "medalid", id);
        if (m == null || i(m, "type") != type) throw new ApiError("E00404", "徽章不存在");
        return m;
    }

    private JsonObject member(Call c) {
        long uid = c.n("uid", 0);
        JsonObject u = uid == 0 ? c.me() : store.user(uid);
        if (u == null) throw new ApiError("E00404", "用户不存在");
        return u;
    }

    /** Rare medals of uid; action=log the viewer's applications, action=apply applies, action=verify re-reads. */
    private JsonElement rareMedals(Call c) {
        String action = String.valueOf(c.p("action"));
        if (action.equals("log")) {
            JsonObject me = c.me();
            JsonArray logs = new JsonArray();
            for (JsonObject log : newestFirst(store.where("medal_logs", g -> l(g, "uid") == l(me, "uid")), g -> l(g, "dateline"))) {
                JsonObject m = store.find("medals", "medalid", l(log, "medalid"));
                JsonObject item = log.deepCopy();
                item.addProperty("type", i(m, "type"));
                item.addProperty("image", store.url(s(m, "image")));
                item.addProperty("dateline", String.valueOf(l(log, "dateline")));
                item.addProperty("expiration", "0");
                item.addProperty("name", s(m, "name"));
                item.addProperty("description", s(m, "description"));
                item.addProperty("status_text", ForumStore.statusText(String.valueOf(i(log, "status"))));
                item.addProperty("medalImage", store.url(s(m, "image")));
                logs.add(item);
            }
            return object("medallogs", logs);
        }
        if (action.equals("apply")) return apply(c);
        JsonObject u = member(c);
        JsonArray medals = new JsonArray();
        for (JsonObject m : store.where("medals", m -> i(m, "type") == 2)) medals.add(store.medalBean(m, u));
        return action.equals("verify") ? new JsonObject() : medalList(medals, "medallist");
    }

    /** A rare medal application: needs the medal's credits and no pending or granted one; the first one says so. */
    private JsonElement apply(Call c) {
        JsonObject me = c.me();
        JsonObject m = medal(c.n("medalid", 0), 2);
        String status = store.status(m, me);
        if (status.equals("1") || status.equals("2")) throw new ApiError("E00098", status.equals("1") ? "你已拥有该徽章" : "申请正在审核中");
        if (status.equals("-1")) throw new ApiError("E00098", ForumStore.creditsNeeded(m));
        boolean first = store.where("medal_logs", g -> l(g, "uid") == l(me, "uid")).isEmpty();
        JsonObject log = object("id", store.newId());
        log.addProperty("uid", l(me, "uid"));
        log.addProperty("medalid", l(m, "medalid"));
        log.addProperty("dateline", now());
        log.addProperty("status", 2);
        log.addProperty("reason", "");
        store.add("medal_logs", log);
        c.num = first ? "E000001" : "E00000";
        c.msg = "申请已提交，请等待审核";
        return JsonNull.INSTANCE;
    }

    private JsonElement rareMedalDetail(Call c) {
        JsonObject m = medal(c.n("medal_id", 0), 2);
        return store.medalDetail(m, c.me(), store.ownedRare(m, c.me()) == null ? 0 : 1);
    }

    private JsonElement commonMedals(Call c) {
        JsonObject u = member(c);
        JsonArray medals = new JsonArray();
        for (JsonObject m : store.where("medals", m -> i(m, "type") == 1)) medals.add(store.medalBean(m, u));
        return medalList(medals, "medal_list");
    }

    private JsonElement medalRules(Call c) {
        JsonArray list = new JsonArray();
        for (JsonObject m : store.where("medals", m -> i(m, "type") == 1)) {
            JsonObject rule = object("medal_name", s(m, "name"));
            rule.addProperty("description", s(m, "description"));
            rule.addProperty("medal_event", s(m, "event_text"));
            rule.addProperty("medal_image", store.url(s(m, "image")));
            list.add(rule);
        }
        JsonObject o = object("common", s(store.seed("rules").getAsJsonObject(), "medals"));
        o.add("list", list);
        return o;
    }

    private JsonElement commonMedalLevels(Call c) {
        JsonObject m = medal(c.n("medal_id", 0), 1);
        JsonArray levels = new JsonArray();
        for (int level = 1; level <= m.getAsJsonArray("levels").size(); level++) levels.add(store.medalDetail(m, c.me(), level));
        return object("level_list", levels);
    }

    // ---- sync of an older account's history ----

    private JsonElement syncCheck(Call c) {
        JsonObject me = c.me();
        JsonObject partner = store.syncPartner(me);
        JsonObject bs = store.syncSide(me);
        JsonObject mi = store.syncSide(partner);
        boolean both = i(bs, "threads") + i(bs, "posts") > 0 && i(mi, "threads") + i(mi, "posts") > 0;
        JsonObject o = object("check_status", both ? 1 : 0);
        o.add("bs", bs);
        o.add("mi", mi);
        return o;
    }

    /** Merges the older account into this one: reserve 1 keeps this name and credits, 2 takes the older ones, 0 adds. */
    private JsonElement sync(Call c) {
        JsonObject me = c.me();
        JsonObject partner = store.syncPartner(me);
        int reserve = i(c.body(), "reserve");
        if (partner != null) {
            long from = l(partner, "uid");
            for (JsonObject t : store.where("threads", t -> l(t, "authorid") == from)) t.addProperty("authorid", l(me, "uid"));
            for (JsonObject p : store.where("posts", p -> l(p, "authorid") == from)) p.addProperty("authorid", l(me, "uid"));
            for (String table : new String[] {"likes", "favorites", "votes"}) {
                for (JsonObject row : store.where(table, row -> l(row, "uid") == from)) row.addProperty("uid", l(me, "uid"));
            }
            store.remove("users", partner);
            int credits = reserve == 1 ? i(me, "credits") : reserve == 2 ? i(partner, "credits") : i(me, "credits") + i(partner, "credits");
            store.credit(me, credits - i(me, "credits"), "数据同步", "合并历史账号数据");
            if (reserve == 2) me.addProperty("username", s(partner, "username"));
            me.addProperty("miuid", l(partner, "miuid"));
        }
        me.addProperty("issync", 1);
        c.msg = "同步完成";
        return store.userInfo(me, me, c.req.header("token"));
    }

    // ---- logins ----

    private JsonElement signedIn(Call c, JsonObject u) {
        c.msg = "登录成功";
        return store.userInfo(u, u, store.login(u));
    }

    /** Redeems a one-time code of the account login page: a forum user, or (isnew 1) one create.php still makes. */
    private JsonElement bsLogin(Call c) {
        Integer uid = LoginCodes.redeem(s(c.body(), "code"));
        JsonObject u = uid == null ? null : store.user(uid);
        if (u == null) throw new ApiError("E00401", "登录码无效或已过期");
        if (b(u, "registered")) return signedIn(c, u);
        unregistered.add(s(u, "bs_unionid"));
        c.msg = "请创建论坛账号";
        return store.userInfo(u, u, null);
    }

    private JsonElement create(Call c) {
        String unionid = s(c.body(), "bs_unionid");
        if (!unregistered.remove(unionid)) throw new ApiError("E00403", "请先使用账号登录");
        for (JsonObject u : store.all("users")) {
            if (s(u, "bs_unionid").equals(unionid)) {
                u.addProperty("registered", true);
                return signedIn(c, u);
            }
        }
        throw new ApiError("E00404", "账号不存在");
    }

    /** Xiaomi OAuth login: the user with this miuid, or a new forum user for it. */
    private JsonElement miLogin(Call c) {
        long miuid = l(c.body(), "miuid");
        if (miuid == 0 || s(c.body(), "access_token").isEmpty()) throw new ApiError("E00401", "授权无效");
        JsonObject u = store.find("users", "miuid", miuid);
        if (u == null) {
            u = object("uid", store.newId());
            u.addProperty("username", "小米用户" + miuid);
            u.addProperty("groupid", 10);
            u.addProperty("miuid", miuid);
            u.addProperty("registered", true);
            u.addProperty("avatar", "/attachment.php?aid=3&v=");
            u.addProperty("regdate", now());
            store.add("users", u);
        }
        return signedIn(c, u);
    }

    private void attachment(StubServer.Request req, StubServer.Response res) {
        String aid = String.valueOf(req.param("aid"));
        ForumStore.Attachment a;
        synchronized (store) {
            a = aid.matches("\\d+") ? store.attachment(Integer.parseInt(aid)) : null;
        }
        if (a == null) res.status(404).text("no attachment " + aid);
        else res.bytes(a.type, a.data);
    }
}
