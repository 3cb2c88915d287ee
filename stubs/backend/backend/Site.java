/*
 * Stand-in for the app's backend (a game-streaming site's server), used by tests and the README's
 * start: the API under /jellyfish-server/ and the chat room under /jellyfish-chatroom/. It keeps in
 * memory what it is sent (users, rooms, posts, comments, message board, videos, admins, bans, chat,
 * system messages) and computes each answer from the request and that state. Answers use the
 * {code, message, data} envelope; code 401 for a bad or missing token, 403 for a room that is not
 * the caller's, 1001 for a heartbeat of a room that is not live.
 */
package backend;

import static backend.BackendServer.base;
import static backend.BackendServer.obj;
import static backend.BackendServer.parseInt;
import static backend.BackendServer.parseLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

public class Site {
    public static class User {
        public long uid, roomId;
        public String account, password, token, nickname, avatar = "", gender = "male";
        public String bankCard = "", idCard = "", phone = "";
        public int point, professional;
        /** Set by the profile completion (api/profile//update.htm); until then forceUpdateProfile=1. */
        public boolean profileDone;
    }

    public static class Room {
        public long id, ownerUid;
        public String name, announcement = "", gameName = "", pushKey;
        public boolean live;
        public int liveSourceId, style, subscriberCount;
        /** When the last bang went off (ms); gifts after it count towards the next. */
        public long bangTime;
        public final List<Long> managers = new ArrayList<>();
        /** uid -> ban, in the order made. */
        public final Map<Long, Ban> bans = new LinkedHashMap<>();
        public final Set<Long> viewers = new HashSet<>();
        public final List<Map<String, String>> qos = new ArrayList<>();
    }

    public static class Ban {
        public long id, uid;
        public String typeName;
    }

    public static class Post {
        public long id, ownerUid, createdTime;
        /** 0 video, 1 text/pictures. */
        public int type;
        public String content = "";
        /** {url or key, width, height} */
        public final List<String[]> attachments = new ArrayList<>();
        public Video video;
    }

    public static class Comment {
        public long id, lineId, authorUid, replyId = -1, replyUid, createdTime;
        public String content;
        boolean read;
    }

    public static class BoardMessage {
        public long id, ownerUid, authorUid, replyId, replyUid, createdTime;
        public String content;
        public final List<String> attachments = new ArrayList<>();
        boolean read;
    }

    public static class Video {
        public long id, ownerUid, postId, createdTime;
        public String key, name, gameName, desc = "", screenshot = "", watermark;
        public int playCount, giftCount;
        public boolean deleted;
    }

    public static class Notice {
        public long id, uid, createdTime;
        public String title, content, url;
        boolean read;
    }

    public static class ChatLine {
        public long id, roomId, uid, createdTime;
        /** 1 chat, 2 broadcast gift, 3 gift, 4 room notice. */
        public int type;
        public String content, giftName;
        public int giftId, giftPoint, giftCount;
    }

    /** Thrown by a handler to answer {code, message}. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** Paths the app calls without a token. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("api/timestamp/get.htm",
            "api/chushou-login.htm", "api/room/get-online-count.htm", "api/gamezone/gamevideo/get.htm",
            "api/gamezone/video/comment/flow/down.htm", "api/opening/screen/get.htm"));

    /** The bang levels: name and the points that must be passed to fire it. */
    private static final Object[][] BANGS = {{"小炮", 100}, {"中炮", 300}, {"大炮", 600}};

    /** The game catalogue of the category panel: category -> games. */
    private static final String[][] CATALOGUE = {
            {"手机游戏", "塔防大战", "赛车竞速", "消除乐园"},
            {"网络游戏", "星际对战", "荒野求生"},
            {"单机游戏", "像素世界", "迷宫探险"}};

    private final BackendServer server;
    private long nextId = 1, nextUid = 10001, nextRoomId = 1000001;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<BoardMessage> board = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<ChatLine> chat = new ArrayList<>();

    Site(BackendServer server) { this.server = server; }

    // ---- test-facing --------------------------------------------------------------------------

    /** Signs account in as the sign-in endpoint does (creating it on first sign-in); its token, or null. */
    public String signIn(String account, String password) {
        synchronized (server) {
            try {
                return login(account, password).token;
            } catch (Fail f) {
                return null;
            }
        }
    }

    public User user(String account) {
        synchronized (server) {
            for (User u : users.values()) if (u.account.equals(account)) return u;
            return null;
        }
    }

    public Room room(long roomId) { synchronized (server) { return rooms.get(roomId); } }

    public List<Post> posts() { synchronized (server) { return new ArrayList<>(posts); } }

    public List<Comment> comments() { synchronized (server) { return new ArrayList<>(comments); } }

    public List<BoardMessage> boardMessages() { synchronized (server) { return new ArrayList<>(board); } }

    public List<Video> videos() { synchronized (server) { return new ArrayList<>(videos); } }

    public List<Notice> notices() { synchronized (server) { return new ArrayList<>(notices); } }

    public List<ChatLine> chat(long roomId) {
        synchronized (server) { return filter(chat, c -> c.roomId == roomId); }
    }

    /** A viewer (created by nickname if new) says content in the room's chat. */
    public void addChat(long roomId, String nickname, String content) {
        synchronized (server) {
            User fan = fan(nickname);
            if (rooms.get(roomId).live) rooms.get(roomId).viewers.add(fan.uid);
            chatLine(roomId, fan.uid, 1, content);
        }
    }

    /** A viewer sends count gifts worth point each; broadcast ones go to the gift bar (type 2). */
    public void addGift(long roomId, String nickname, String giftName, int point, int count, boolean broadcast) {
        synchronized (server) {
            User fan = fan(nickname);
            if (rooms.get(roomId).live) rooms.get(roomId).viewers.add(fan.uid);
            ChatLine line = chatLine(roomId, fan.uid, broadcast ? 2 : 3, "送出 " + giftName + " x" + count);
            line.giftName = giftName;
            line.giftId = Math.abs(giftName.hashCode() % 1000);
            line.giftPoint = point;
            line.giftCount = count;
        }
    }

    /** A viewer leaves a message on the board of the room's owner; its id. */
    public long addBoardMessage(long roomId, String nickname, String content) {
        synchronized (server) {
            return boardMessage(rooms.get(roomId).ownerUid, fan(nickname), content, null, null).id;
        }
    }

    /** A viewer comments on a post (timeline id); its id. */
    public long addComment(long timelineId, String nickname, String content) {
        synchronized (server) {
            return comment(post(timelineId), fan(nickname), content, -1).id;
        }
    }

    public void addSystemMessage(String account, String title, String content, String url) {
        synchronized (server) {
            notice(user(account).uid, title, content, url);
        }
    }

    // ---- the API ------------------------------------------------------------------------------

    /** Answers one API or chat call: an envelope map, or an Answer (the timestamp's plain text). */
    Object api(String path, BackendServer.Req req) {
        Map<String, String> p = req.params;
        try {
            if (!BackendServer.signed(p, "_sign")) throw new Fail(400, "签名错误");
            User me = null;
            if (p.get("token") != null) {
                me = tokens.get(p.get("token"));
                if (me == null) throw new Fail(401, "登录已失效，请重新登录");
            } else if (!OPEN.contains(path)) {
                throw new Fail(401, "请先登录");
            }
            return call(path, req, p, me);
        } catch (Fail f) {
            return obj("code", f.code, "message", f.getMessage());
        }
    }

    private Object call(String path, BackendServer.Req req, Map<String, String> p, User me) {
        switch (path) {
            case "api/timestamp/get.htm":
                return new BackendServer.Answer(200, "text/plain", String.valueOf(System.currentTimeMillis()));
            case "api/chushou-login.htm": {
                User u = login(p.get("username"), p.get("password"));
                return ok(obj("token", u.token, "user", user(u, req), "roomList", Collections.singletonList(room(rooms.get(u.roomId), req))));
            }
            case "api/token/verify.htm":
                return ok(null);
            case "api/profile/detail.htm": {
                User u = p.containsKey("uid") ? users.get(parseLong(p.get("uid"), 0)) : me;
                if (u == null) throw new Fail(404, "用户不存在");
                return ok(obj("user", user(u, req), "roomList", Collections.singletonList(room(rooms.get(u.roomId), req)),
                        "verifyInfo", obj("bankCard", u.bankCard, "idCard", u.idCard, "phone", u.phone),
                        "forceUpdateProfile", u.profileDone ? 0 : 1));
            }

            // live room
            case "api/live-room/get-push-url.htm": {
                Room r = ownRoom(me, p.get("roomId"));
                r.pushKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                return ok(obj("pushUrl", "rtmp://" + BackendServer.hostName(req) + "/live/" + r.id + "_" + r.pushKey,
                        "liveSourceId", parseInt(p.get("liveSourceId"), 0)));
            }
            case "api/live-room/online.htm": {
                Room r = ownRoom(me, p.get("roomId"));
                r.live = true;
                r.viewers.clear();
                r.liveSourceId = parseInt(p.get("liveSourceId"), 0);
                r.style = parseInt(p.get("style"), 0);
                if (p.get("gameName") != null) r.gameName = p.get("gameName");
                if (p.get("roomName") != null && !p.get("roomName").isEmpty()) r.name = p.get("roomName");
                return ok(null);
            }
            case "api/live-room/offline.htm":
                ownRoom(me, p.get("roomId")).live = false;
                return ok(null);
            case "api/qos/rec.htm":
                ownRoom(me, p.get("roomId")).qos.add(new LinkedHashMap<>(p));
                return ok(null);
            case "api/rec-duration/heartbeat.htm":
                if (!ownRoom(me, p.get("roomId")).live) throw new Fail(1001, "直播已断开");
                return ok(null);
            case "api/live-room/update-game.htm":
                ownRoom(me, p.get("roomId")).gameName = need(p, "gameName");
                return ok(null);
            case "api/room/update-announcement.htm":
                ownRoom(me, p.get("id")).announcement = need(p, "announcement");
                return ok(null);
            case "api/room/get-online-count.htm":
                return ok(anyRoom(p.get("roomId")).viewers.size());
            case "api/live-point/get.htm": {
                Room r = anyRoom(p.get("roomId"));
                List<Object> bangs = new ArrayList<>();
                for (int i = 0; i < BANGS.length; i++) {
                    bangs.add(obj("bangName", BANGS[i][0], "bangPoint", BANGS[i][1],
                            "readyIcon", base(req) + "/img/bang_ready" + i + ".png", "bangIcon", base(req) + "/img/bang" + i + ".png"));
                }
                List<Object> gifts = new ArrayList<>();
                Set<Integer> seen = new HashSet<>();
                for (ChatLine c : chat) {
                    if (c.roomId == r.id && c.giftName != null && seen.add(c.giftId)) {
                        gifts.add(obj("id", c.giftId, "name", c.giftName, "desc", "", "icon", base(req) + "/img/gift" + c.giftId + ".png", "point", c.giftPoint));
                    }
                }
                return ok(obj("point", livePoint(r), "bangTime", r.bangTime, "bangList", bangs, "giftList", gifts));
            }
            case "api/live-point/bang.htm": {
                Room r = ownRoom(me, p.get("roomId"));
                if (livePoint(r) <= (Integer) BANGS[0][1]) throw new Fail(1, "火力不足，还不能放炮");
                r.bangTime = System.currentTimeMillis();
                return ok(obj("bangTime", r.bangTime));
            }

            // chat room and its privileges
            case "chat/send.htm": {
                Room r = anyRoom(p.get("roomId"));
                if (r.bans.containsKey(me.uid)) throw new Fail(1, "你已被禁言");
                if (r.live && r.ownerUid != me.uid) r.viewers.add(me.uid);
                chatLine(r.id, me.uid, 1, need(p, "content"));
                return ok(null);
            }
            case "chat/get.htm": {
                Room r = anyRoom(p.get("roomId"));
                long after = parseLong(p.get("breakpoint"), -1);
                List<ChatLine> lines = filter(chat, c -> c.roomId == r.id && c.id > after);
                if (after < 0 && lines.size() > 20) lines = lines.subList(lines.size() - 20, lines.size());
                List<Object> items = new ArrayList<>();
                for (ChatLine c : lines) items.add(chatItem(c, req));
                String bp = lines.isEmpty() ? String.valueOf(Math.max(after, 0)) : String.valueOf(lines.get(lines.size() - 1).id);
                return ok(obj("breakpoint", bp, "items", items));
            }
            case "api/chat/privilege/ban.htm": {
                Room r = managedRoom(me, p.get("roomId"));
                User u = users.get(parseLong(p.get("uid"), 0));
                if (u == null) throw new Fail(404, "用户不存在");
                if (u.uid == r.ownerUid) throw new Fail(1, "不能禁言主播");
                if (!r.bans.containsKey(u.uid)) {
                    Ban b = new Ban();
                    b.id = nextId++;
                    b.uid = u.uid;
                    b.typeName = "禁言";
                    r.bans.put(u.uid, b);
                    chatLine(r.id, me.uid, 4, u.nickname + " 被禁言");
                }
                return ok(null);
            }
            case "api/chat/privilege/free.htm": {
                Room r = managedRoom(me, p.get("roomId"));
                int freed = 0;
                for (String k : need(p, "keyword").split(",")) {
                    for (Long uid : new ArrayList<>(r.bans.keySet())) {
                        if (k.trim().equals(String.valueOf(uid)) || k.trim().equals(users.get(uid).nickname)) {
                            r.bans.remove(uid);
                            freed++;
                        }
                    }
                }
                if (freed == 0) throw new Fail(404, "该用户未被禁言");
                return ok(null);
            }
            case "api/room/blacklist/get-list.htm": {
                Room r = managedRoom(me, p.get("roomId"));
                String kw = p.get("keyword");
                List<Ban> bans = new ArrayList<>(r.bans.values());
                Collections.reverse(bans);
                bans = filter(bans, b -> kw == null || kw.isEmpty() || users.get(b.uid).nickname.contains(kw) || String.valueOf(b.uid).equals(kw));
                return ok(page(bans, b -> b.id, p, b -> {
                    Map<String, Object> item = user(users.get(b.uid), req);
                    item.put("meta", obj("silentTypeName", b.typeName));
                    return item;
                }));
            }
            case "api/rec/room/manager/list.htm": {
                Room r = anyRoom(p.get("roomId"));
                List<Object> list = new ArrayList<>();
                for (Long uid : r.managers) list.add(user(users.get(uid), req));
                return ok(obj("managerList", list));
            }
            case "api/rec/room/manager/add.htm": {
                Room r = rooms.get(me.roomId);
                String kw = need(p, "keyword").trim();
                User u = null;
                for (User x : users.values()) if (x.nickname.equals(kw) || String.valueOf(x.uid).equals(kw)) u = x;
                if (u == null) throw new Fail(404, "用户不存在");
                if (u.uid == me.uid) throw new Fail(1, "不能添加自己为房管");
                if (r.managers.contains(u.uid)) throw new Fail(1, "该用户已是房管");
                r.managers.add(u.uid);
                return ok(null);
            }
            case "api/rec/room/manager/delete.htm":
                if (!rooms.get(me.roomId).managers.remove(Long.valueOf(parseLong(p.get("uid"), 0)))) throw new Fail(404, "该用户不是房管");
                return ok(null);

            // uploads and videos
            case "api/upload/up-token.htm":
                return ok(server.store.token(parseInt(p.get("type"), 1) == 1 ? "video" : "image"));
            case "api/upload/notify.htm":
                if (server.store.get(p.get("uri")) == null) throw new Fail(404, "文件不存在");
                return ok(null);
            case "api/category-panel/get.htm": {
                List<Object> cats = new ArrayList<>();
                for (int i = 0; i < CATALOGUE.length; i++) {
                    List<Object> games = new ArrayList<>();
                    for (int j = 1; j < CATALOGUE[i].length; j++) games.add(obj("id", (i + 1) * 100 + j, "name", CATALOGUE[i][j]));
                    cats.add(obj("categoryId", i + 1, "categoryName", CATALOGUE[i][0], "games", games));
                }
                return ok(cats);
            }
            case "api/game/suggest.htm": {
                String q = need(p, "name").toLowerCase();
                Set<String> names = new java.util.LinkedHashSet<>();
                for (String[] cat : CATALOGUE) names.addAll(Arrays.asList(cat).subList(1, cat.length));
                for (Video v : videos) names.add(v.gameName);
                for (Room r : rooms.values()) names.add(r.gameName);
                List<Object> list = new ArrayList<>();
                for (String n : names) if (n != null && !n.isEmpty() && n.toLowerCase().contains(q)) list.add(obj("id", gameId(n), "name", n));
                return ok(list);
            }
            case "api/gamezone/upload/upload.htm": {
                Video v = new Video();
                v.id = nextId++;
                v.ownerUid = me.uid;
                v.key = need(p, "uri");
                v.name = need(p, "name");
                v.gameName = p.get("gameName") == null ? "" : p.get("gameName");
                if (p.get("desc") != null) v.desc = p.get("desc");
                if (p.get("screenshot") != null) v.screenshot = p.get("screenshot");
                v.watermark = p.get("watermarkState");
                v.createdTime = System.currentTimeMillis();
                videos.add(v);
                Post post = newPost(me, 0, v.desc);
                post.video = v;
                v.postId = post.id;
                notice(me.uid, "视频已发布", "你的视频《" + v.name + "》已发布", "");
                return ok(obj("videoId", v.id));
            }
            case "api/gamezone/upload/get-list.htm": {
                // 0: published videos; -1: videos whose file never reached the store (failed)
                int type = parseInt(p.get("type"), 0);
                List<Video> mine = filter(videos, v -> !v.deleted && v.ownerUid == me.uid && state(v) == type);
                Collections.reverse(mine);
                return ok(page(mine, v -> v.id, p, v -> video(v, req)));
            }
            case "api/gamezone/upload/delete.htm": {
                Video v = video(p.get("videoId"));
                if (v.ownerUid != me.uid) throw new Fail(403, "无权删除");
                v.deleted = true;
                return ok(null);
            }
            case "api/gamezone/gamevideo/get.htm": {
                Video v = video(p.get("videoId"));
                Map<String, Object> info = video(v, req);
                info.put("lineId", v.postId);
                info.put("lineType", 0);
                info.put("gameId", gameId(v.gameName));
                info.put("creator", user(users.get(v.ownerUid), req));
                Room r = rooms.get(users.get(v.ownerUid).roomId);
                return ok(obj("isSubscribe", false, "fansNum", String.valueOf(r.subscriberCount), "roomId", String.valueOf(r.id),
                        "playUrl", url(v.key, req), "video", info));
            }
            case "api/gamezone/video/comment/flow/down.htm": {
                Video v = video(p.get("videoId"));
                return ok(page(commentsOf(v.postId), c -> c.id, p, c -> comment(c, req)));
            }
            case "api/gamezone/gamevideo/add-comment.htm": {
                Video v = video(p.get("videoId"));
                return ok(comment(comment(post(v.postId), me, need(p, "comment"), -1), req));
            }
            case "api/gamezone/gamevideo/played.htm":
                video(p.get("videoId")).playCount++;
                return ok(null);

            // system messages and counts
            case "api/system-message/rec/list.htm": {
                List<Notice> mine = filter(notices, n -> n.uid == me.uid);
                Collections.reverse(mine);
                Map<String, Object> page = page(mine, n -> n.id, p, n -> {
                    n.read = true;
                    return obj("id", n.id, "title", n.title, "content", n.content, "createdTime", n.createdTime,
                            "icon", base(req) + "/img/notice.png", "url", n.url.startsWith("/") ? base(req) + n.url : n.url);
                });
                return ok(page);
            }
            case "api/system-message/rec/get-unread-count.htm":
                return ok(filter(notices, n -> n.uid == me.uid && !n.read).size());
            case "api/system-message/rec/get-unread-count-v2.htm": {
                int cmt = receivedComments(me, false).size();
                int msg = filter(board, b -> b.ownerUid == me.uid && b.authorUid != me.uid && !b.read).size();
                int sys = filter(notices, n -> n.uid == me.uid && !n.read).size();
                return ok(obj("timelineCommentCount", cmt, "messageBoardCount", msg, "count", cmt + msg + sys));
            }

            // space: posts and their comments
            case "api/rec/space/timeline/flow/down.htm": {
                List<Post> mine = filter(posts, x -> x.ownerUid == me.uid);
                Collections.reverse(mine);
                return ok(page(mine, x -> x.id, p, x -> {
                    List<Object> sample = new ArrayList<>();
                    for (Comment c : commentsOf(x.id)) if (sample.size() < 3) sample.add(comment(c, req));
                    return obj("main", dynamic(x, req), "sampleComments", sample);
                }));
            }
            case "api/rec/space/timeline/detail.htm": {
                Post x = post(parseLong(p.get("timelineId"), 0));
                return ok(obj("main", dynamic(x, req), "comments", page(commentsOf(x.id), c -> c.id, p, c -> comment(c, req))));
            }
            case "api/rec/space/timeline/del.htm": {
                Post x = post(parseLong(p.get("timelineId"), 0));
                if (x.ownerUid != me.uid) throw new Fail(403, "无权删除");
                posts.remove(x);
                comments.removeIf(c -> c.lineId == x.id);
                return ok(null);
            }
            case "api/rec/space/timeline/comment/add.htm":
                return ok(comment(comment(post(parseLong(p.get("timelineId"), 0)), me, need(p, "comment"),
                        parseLong(p.get("replyId"), -1)), req));
            case "api/rec/space/timeline/comment/del.htm": {
                long id = parseLong(p.get("commentId"), 0);
                Comment c = first(comments, x -> x.id == id);
                if (c == null) throw new Fail(404, "评论不存在");
                if (c.authorUid != me.uid && post(c.lineId).ownerUid != me.uid) throw new Fail(403, "无权删除");
                comments.remove(c);
                return ok(null);
            }
            case "api/rec/space/timeline/happen/add.htm": {
                Post x = newPost(me, 1, p.get("content") == null ? "" : p.get("content"));
                String att = p.get("attachments");
                if (att != null && !att.isEmpty()) {
                    String[] keys = att.split(","), px = p.get("pixels") == null ? new String[0] : p.get("pixels").split(",");
                    for (int i = 0; i < keys.length; i++) {
                        String[] wh = i < px.length ? px[i].split("x") : new String[] {"0", "0"};
                        x.attachments.add(new String[] {keys[i].trim(), wh[0], wh.length > 1 ? wh[1] : "0"});
                    }
                }
                return ok(dynamic(x, req));
            }
            case "api/rec/space/timeline/comment/down-by-uid.htm": {
                List<Comment> got = receivedComments(me, true);
                Collections.reverse(got);
                Map<String, Object> page = page(got, c -> c.id, p, c -> {
                    c.read = true;
                    return obj("comment", comment(c, req), "main", dynamic(post(c.lineId), req));
                });
                return ok(page);
            }

            // message board
            case "api/rec/message/board/flow/down.htm": {
                List<BoardMessage> mine = filter(board, b -> b.ownerUid == me.uid && b.replyId == 0);
                Collections.reverse(mine);
                for (BoardMessage b : board) if (b.ownerUid == me.uid) b.read = true;
                return ok(page(mine, b -> b.id, p, b -> boardItem(b, req)));
            }
            case "api/rec/message/board/add.htm": {
                long to = parseLong(p.get("replyMessageId"), 0);
                String att = p.get("attachments");
                List<String> keys = att == null || att.isEmpty() ? null : Arrays.asList(att.split(","));
                BoardMessage parent = first(board, b -> b.id == to);
                BoardMessage b;
                if (parent != null) {
                    b = boardMessage(parent.ownerUid, me, need(p, "content"), parent, keys);
                } else if (rooms.containsKey(to)) {
                    b = boardMessage(rooms.get(to).ownerUid, me, need(p, "content"), null, keys);
                } else {
                    throw new Fail(404, "留言不存在");
                }
                return ok(boardItem(b, req));
            }
            case "api/rec/message/board/del.htm": {
                long id = parseLong(p.get("messageId"), 0);
                BoardMessage b = first(board, x -> x.id == id);
                if (b == null) throw new Fail(404, "留言不存在");
                if (b.ownerUid != me.uid && b.authorUid != me.uid) throw new Fail(403, "无权删除");
                board.removeIf(x -> x == b || x.replyId == b.id);
                return ok(null);
            }
            case "api/rec/message/board/flow/down-reply.htm": {
                long id = parseLong(p.get("messageBoardId"), 0);
                BoardMessage main = first(board, x -> x.id == id);
                if (main == null) throw new Fail(404, "留言不存在");
                List<Object> items = new ArrayList<>();
                for (BoardMessage b : board) if (b.replyId == main.id) items.add(boardItem(b, req));
                return ok(obj("main", boardItem(main, req), "replyList", obj("count", items.size(), "breakpoint", "", "items", items)));
            }

            // profile
            case "api/opening/screen/get.htm":
                // the opening ad is the file a test set as splash.png, if any
                if (!server.hasFile("splash.png")) return ok(obj());
                return ok(obj("duration", 3, "imageUrl", base(req) + "/files/splash.png", "canSkip", true,
                        "clickUrl", base(req) + "/jellyfish-server/m/anchor/rule.htm"));
            case "api/profile/update.htm": {
                if (p.get("nickname") != null) me.nickname = validNickname(me, p.get("nickname"));
                if (p.get("gender") != null) me.gender = validGender(p.get("gender"));
                if (p.get("avatar") != null) me.avatar = p.get("avatar");
                me.profileDone = true;
                return ok(user(me, req));
            }
            case "api/profile/update-avatar.htm":
                me.avatar = need(p, "avatar");
                return ok(obj("avatar", url(me.avatar, req)));
            case "api/profile/update-gender.htm":
                me.gender = validGender(p.get("gender"));
                return ok(obj("gender", me.gender));
            case "api/profile/is-nickname-valid.htm":
                validNickname(me, p.get("nickname"));
                return ok(null);
            case "api/user/preset/get.htm": {
                List<Object> avatars = new ArrayList<>();
                for (int i = 1; i <= 3; i++) avatars.add(base(req) + "/img/avatar" + i + ".png");
                return ok(obj("recommendAvatarList", avatars));
            }
            case "api/share/info.htm": {
                String type = p.get("type"), key = p.get("targetKey");
                String title, url, content, thumb;
                if ("4".equals(type)) {
                    Video v = video(key);
                    title = v.name;
                    content = v.desc;
                    url = base(req) + "/video/" + v.id;
                    thumb = url(v.screenshot, req);
                } else {
                    Room r = anyRoom(key);
                    User owner = users.get(r.ownerUid);
                    title = r.name;
                    content = r.announcement.isEmpty() ? owner.nickname + "正在直播" : r.announcement;
                    url = base(req) + "/room/" + r.id;
                    thumb = url(owner.avatar, req);
                }
                return ok(obj("shareInfo", obj("source", Arrays.asList(1, 2, 3, 4, 5), "thumbnail", thumb, "title", title,
                        "url", url, "content", content)));
            }
            default:
                throw new Fail(404, "接口不存在: " + path);
        }
    }

    // ---- web pages ----------------------------------------------------------------------------

    /** The web pages the app opens, as plain HTML; null if none at that path. */
    String page(String path, BackendServer.Req req) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String title, body;
        if (path.startsWith("/room/")) {
            Room r = rooms.get(parseLong(name, 0));
            if (r == null) return null;
            title = r.name;
            body = "<p>" + BackendServer.esc(r.announcement) + "</p><p>" + (r.live ? "直播中：" + BackendServer.esc(r.gameName) : "未开播") + "</p>";
        } else if (path.startsWith("/video/")) {
            Video v = first(videos, x -> x.id == parseLong(name, 0) && !x.deleted);
            if (v == null) return null;
            title = v.name;
            body = "<p>" + BackendServer.esc(v.desc) + "</p><video src=\"" + url(v.key, req) + "\" controls></video>";
        } else if (name.equals("rule.htm")) {
            title = "主播规则";
            body = "<p>直播内容须遵守平台规则，违规的直播间将被禁播。</p>";
        } else if (name.equals("id-card.htm")) {
            User u = tokens.get(req.params.get("token"));
            title = "实名认证";
            body = "<p>" + (u != null && !u.idCard.isEmpty() ? "已认证" : "请提交身份证信息完成实名认证。") + "</p>";
        } else if (name.equals("bang-guide.htm")) {
            title = "放炮说明";
            body = "<p>观众送出礼物积累火力，火力满后即可放炮。</p>";
        } else if (name.equals("agreement.htm")) {
            title = "视频上传协议";
            body = "<p>上传的视频须为本人录制，不得含有违规内容。</p>";
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + BackendServer.esc(title) + "</title></head><body><h1>"
                + BackendServer.esc(title) + "</h1>" + body + "</body></html>";
    }

    // ---- state helpers ------------------------------------------------------------------------

    private User login(String account, String password) {
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) throw new Fail(1, "请输入账号和密码");
        User u = null;
        for (User x : users.values()) if (x.account.equals(account)) u = x;
        if (u == null) u = newUser(account);
        if (u.password == null) u.password = password;
        if (!u.password.equals(password)) throw new Fail(1, "账号或密码错误");
        tokens.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u);
        return u;
    }

    private User newUser(String account) {
        User u = new User();
        u.uid = nextUid++;
        u.account = account;
        u.nickname = account;
        users.put(u.uid, u);
        Room r = new Room();
        r.id = nextRoomId++;
        r.ownerUid = u.uid;
        r.name = account + "的直播间";
        rooms.put(r.id, r);
        u.roomId = r.id;
        notice(u.uid, "欢迎", "欢迎来到直播平台，开播前请阅读主播规则。", "/jellyfish-server/m/anchor/rule.htm");
        return u;
    }

    private User fan(String nickname) {
        for (User u : users.values()) if (u.nickname.equals(nickname)) return u;
        return newUser(nickname);
    }

    private Room anyRoom(String roomId) {
        Room r = rooms.get(parseLong(roomId, 0));
        if (r == null) throw new Fail(404, "房间不存在");
        return r;
    }

    private Room ownRoom(User me, String roomId) {
        Room r = anyRoom(roomId);
        if (r.ownerUid != me.uid) throw new Fail(403, "无权操作该房间");
        return r;
    }

    private Room managedRoom(User me, String roomId) {
        Room r = anyRoom(roomId);
        if (r.ownerUid != me.uid && !r.managers.contains(me.uid)) throw new Fail(403, "无权操作该房间");
        return r;
    }

    private Post post(long id) {
        Post x = first(posts, y -> y.id == id);
        if (x == null) throw new Fail(404, "动态不存在");
        return x;
    }

    private Video video(String id) {
        Video v = first(videos, x -> x.id == parseLong(id, 0) && !x.deleted);
        if (v == null) throw new Fail(404, "视频不存在");
        return v;
    }

    private Post newPost(User me, int type, String content) {
        Post x = new Post();
        x.id = nextId++;
        x.ownerUid = me.uid;
        x.type = type;
        x.content = content;
        x.createdTime = System.currentTimeMillis();
        posts.add(x);
        return x;
    }

    private Comment comment(Post x, User author, String content, long replyId) {
        Comment c = new Comment();
        c.id = nextId++;
        c.lineId = x.id;
        c.authorUid = author.uid;
        c.content = content;
        c.createdTime = System.currentTimeMillis();
        Comment to = first(comments, y -> y.id == replyId);
        if (to != null) {
            c.replyId = to.id;
            c.replyUid = to.authorUid;
        }
        comments.add(c);
        return c;
    }

    /** Newest first. */
    private List<Comment> commentsOf(long lineId) {
        List<Comment> list = filter(comments, c -> c.lineId == lineId);
        Collections.reverse(list);
        return list;
    }

    /** Comments others left on my posts or in reply to me (only unread ones unless all). */
    private List<Comment> receivedComments(User me, boolean all) {
        return filter(comments, c -> c.authorUid != me.uid && (all || !c.read)
                && (c.replyUid == me.uid || first(posts, x -> x.id == c.lineId && x.ownerUid == me.uid) != null));
    }

    private BoardMessage boardMessage(long ownerUid, User author, String content, BoardMessage parent, List<String> keys) {
        BoardMessage b = new BoardMessage();
        b.id = nextId++;
        b.ownerUid = ownerUid;
        b.authorUid = author.uid;
        b.content = content;
        b.createdTime = System.currentTimeMillis();
        if (parent != null) {
            b.replyId = parent.replyId != 0 ? parent.replyId : parent.id;
            b.replyUid = parent.authorUid;
        }
        if (keys != null) b.attachments.addAll(keys);
        board.add(b);
        return b;
    }

    private void notice(long uid, String title, String content, String url) {
        Notice n = new Notice();
        n.id = nextId++;
        n.uid = uid;
        n.title = title;
        n.content = content;
        n.url = url;
        n.createdTime = System.currentTimeMillis();
        notices.add(n);
    }

    /** The room's gift points since its last bang. */
    private int livePoint(Room r) {
        int point = 0;
        for (ChatLine c : chat) if (c.roomId == r.id && c.createdTime > r.bangTime) point += c.giftPoint * c.giftCount;
        return point;
    }

    private ChatLine chatLine(long roomId, long uid, int type, String content) {
        ChatLine c = new ChatLine();
        c.id = nextId++;
        c.roomId = roomId;
        c.uid = uid;
        c.type = type;
        c.content = content;
        c.createdTime = System.currentTimeMillis();
        chat.add(c);
        return c;
    }

    private int state(Video v) { return server.store.get(v.key) != null ? 0 : -1; }

    private static int gameId(String name) {
        for (int i = 0; i < CATALOGUE.length; i++) {
            for (int j = 1; j < CATALOGUE[i].length; j++) if (CATALOGUE[i][j].equals(name)) return (i + 1) * 100 + j;
        }
        return 0;
    }

    private String validNickname(User me, String nickname) {
        String n = nickname == null ? "" : nickname.trim();
        if (n.isEmpty()) throw new Fail(1, "昵称不能为空");
        if (n.length() > 16) throw new Fail(1, "昵称不能超过16个字");
        for (User u : users.values()) if (u != me && u.nickname.equals(n)) throw new Fail(1, "昵称已被使用");
        return n;
    }

    private static String validGender(String gender) {
        if (!"male".equals(gender) && !"female".equals(gender)) throw new Fail(1, "性别无效");
        return gender;
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(1, "缺少参数: " + name);
        return v;
    }

    // ---- JSON views ---------------------------------------------------------------------------

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = obj("code", 0, "message", "");
        if (data != null) m.put("data", data);
        return m;
    }

    /** One page, newest first: items older than the breakpoint (an id), pageSize of them (20). */
    private static <T> Map<String, Object> page(List<T> newestFirst, java.util.function.ToLongFunction<T> id,
                                                Map<String, String> p, Function<T, Object> view) {
        long before = parseLong(p.get("breakpoint"), Long.MAX_VALUE);
        int size = parseInt(p.get("pageSize"), 20);
        List<Object> items = new ArrayList<>();
        String bp = "";
        for (T t : newestFirst) {
            if (id.applyAsLong(t) >= before || items.size() >= size) continue;
            items.add(view.apply(t));
            bp = String.valueOf(id.applyAsLong(t));
        }
        return obj("count", newestFirst.size(), "breakpoint", bp, "items", items);
    }

    /** A key the cloud store holds becomes its URL here; a URL stays as it is. */
    private static String url(String keyOrUrl, BackendServer.Req req) {
        if (keyOrUrl == null || keyOrUrl.isEmpty() || keyOrUrl.startsWith("http")) return keyOrUrl == null ? "" : keyOrUrl;
        return base(req) + "/cdn/" + keyOrUrl;
    }

    private Map<String, Object> user(User u, BackendServer.Req req) {
        return obj("uid", String.valueOf(u.uid), "nickname", u.nickname, "avatar", url(u.avatar, req), "gender", u.gender,
                "rank", obj("point", u.point));
    }

    private Map<String, Object> room(Room r, BackendServer.Req req) {
        User owner = users.get(r.ownerUid);
        return obj("id", r.id, "name", r.name, "announcement", r.announcement, "logo", url(owner.avatar, req),
                "creator", user(owner, req), "subscriberCount", r.subscriberCount, "shareUrl", base(req) + "/room/" + r.id,
                "professional", owner.professional);
    }

    private Map<String, Object> video(Video v, BackendServer.Req req) {
        byte[] bytes = server.store.get(v.key);
        return obj("videoId", v.id, "name", v.name, "gameName", v.gameName, "desc", v.desc, "playCount", v.playCount,
                "commentCount", commentsOf(v.postId).size(), "giftCount", v.giftCount, "screenshot", url(v.screenshot, req),
                "duration", 0, "size", bytes == null ? 0 : bytes.length, "state", v.deleted ? -1 : state(v));
    }

    private Map<String, Object> dynamic(Post x, BackendServer.Req req) {
        Map<String, Object> m = obj("lineId", x.id, "lineType", x.type, "creator", user(users.get(x.ownerUid), req),
                "commentCount", commentsOf(x.id).size(), "content", x.content, "createdTime", x.createdTime);
        if (x.video != null) {
            m.putAll(video(x.video, req));
            m.put("gameId", gameId(x.video.gameName));
        }
        List<Object> atts = new ArrayList<>();
        for (int i = 0; i < x.attachments.size(); i++) {
            String[] a = x.attachments.get(i);
            String u = url(a[0], req);
            atts.add(obj("index", i, "type", 1, "url", u, "width", parseInt(a[1], 0), "height", parseInt(a[2], 0),
                    "thumbnail", u, "smallerThumbnail", u));
        }
        m.put("attachmentList", atts);
        return m;
    }

    private Map<String, Object> comment(Comment c, BackendServer.Req req) {
        Map<String, Object> m = obj("id", c.id, "lineId", c.lineId, "creator", user(users.get(c.authorUid), req),
                "replyId", c.replyId, "content", c.content, "createdTime", c.createdTime);
        if (c.replyUid != 0 && users.containsKey(c.replyUid)) m.put("replyUser", user(users.get(c.replyUid), req));
        return m;
    }

    private Map<String, Object> boardItem(BoardMessage b, BackendServer.Req req) {
        List<Object> atts = new ArrayList<>();
        for (String k : b.attachments) atts.add(obj("type", 1, "url", url(k.trim(), req)));
        Map<String, Object> m = obj("id", b.id, "content", b.content, "type", 1, "creator", user(users.get(b.authorUid), req),
                "attachmentList", atts, "replyCount", filter(board, x -> x.replyId == b.id).size(), "replyId", b.replyId,
                "createdTime", b.createdTime);
        if (b.replyUid != 0) m.put("replyUser", user(users.get(b.replyUid), req));
        return m;
    }

    private Map<String, Object> chatItem(ChatLine c, BackendServer.Req req) {
        User u = users.get(c.uid);
        Map<String, Object> m = obj("id", c.id, "roomId", c.roomId, "content", c.content, "type", c.type, "recOnly", 0,
                "createdTime", c.createdTime, "user", obj("uid", u.uid, "nickname", u.nickname, "avatar", url(u.avatar, req)));
        if (c.giftName != null) {
            m.put("metaInfo", obj("gift", obj("id", c.giftId, "name", c.giftName, "icon", base(req) + "/img/gift" + c.giftId + ".png",
                    "point", c.giftPoint), "barrageStyle", 0, "count", c.giftCount, "sendType", c.type == 2 ? 1 : 0));
        }
        return m;
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T t : list) if (keep.test(t)) out.add(t);
        return out;
    }

    private static <T> T first(List<T> list, Predicate<T> match) {
        for (T t : list) if (match.test(t)) return t;
        return null;
    }
}
