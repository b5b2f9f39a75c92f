/*
 * Part of the backend stand-in (see Backend): who follows whom, the user's grade, the me tab's
 * header (getNumAndHead) and the alerts a user has (counted as unread on the home data): the app's
 * own push call makes one when its user follows someone or comments on someone's video, and the
 * alert list pages them newest first, marking one or all read.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Social {

    /** An alert for userID (a new fan, a comment on a video); state "no" until read. */
    public static class Alert {
        public final String id;
        public final String userID;
        public final String fromUserID;
        public final String pushType;
        public String videoId = "";
        public String videoImage = "";
        public String state = "no";
        public final long time = System.currentTimeMillis();

        public Alert(String id, String userID, String fromUserID, String pushType) {
            this.id = id;
            this.userID = userID;
            this.fromUserID = fromUserID;
            this.pushType = pushType;
        }
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static Social instance;
    private final Backend backend;
    /** follower's userID → the userIDs they follow, in the order followed. */
    public final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
    public final List<Alert> alerts = Collections.synchronizedList(new ArrayList<Alert>());

    Social(Backend backend) {
        this.backend = backend;
        instance = this;
        backend.signedIn("/xddDN/getIfGrade", this::getGrade);
        backend.signedIn("/xddDN/postMyGrade", this::postGrade);
        backend.signedIn("/2/xddDN/postMyGrade", this::postGrade);
        backend.signedIn("/2/xddDN/getNumAndHead", this::numAndHead);
        backend.signedIn("/2/xddDN/getMyFacusOrFans", this::focusOrFans);
        backend.signedIn("/2/xddDN/focusOn", this::focusOn);
        backend.signedIn("/2/xddDN/cancelFocusOn", this::cancelFocusOn);
        backend.signedIn("/2/xddDN/push", this::push);
        backend.signedIn("/2/xddDN/getMyPushList", this::pushList);
        backend.signedIn("/2/xddDN/postPushMessage", this::markRead);
        backend.signedIn("/2/xddDN/postPushAllMessage", this::markAllRead);
    }

    /** The running backend's Social. */
    public static Social get() {
        return instance;
    }

    public boolean isFollowing(String userID, String otherUserID) {
        Set<String> set = follows.get(userID);
        return set != null && set.contains(otherUserID);
    }

    public List<String> following(String userID) {
        Set<String> set = follows.get(userID);
        if (set == null) {
            return new ArrayList<>();
        }
        synchronized (set) {
            return new ArrayList<>(set);
        }
    }

    public List<String> fans(String userID) {
        List<String> fans = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : follows.entrySet()) {
            if (entry.getValue().contains(userID)) {
                fans.add(entry.getKey());
            }
        }
        return fans;
    }

    public int unreadAlerts(String userID) {
        int count = 0;
        synchronized (alerts) {
            for (Alert alert : alerts) {
                if (alert.userID.equals(userID) && alert.state.equals("no")) {
                    count++;
                }
            }
        }
        return count;
    }

    private Object getGrade(Backend.Call call) {
        Map<String, Object> reply = Backend.success();
        reply.put("grade", call.user.grade);
        return reply;
    }

    /** The grade comes as a param (or, from MainActivity, as a header) and must be one of the seed's grades. */
    private Object postGrade(Backend.Call call) {
        String grade = call.param("grade").isEmpty() && call.headers.get("grade") != null ? call.headers.get("grade") : call.param("grade");
        for (int i = 0; i < backend.seed.getAsJsonArray("gradeList").size(); i++) {
            if (backend.seed.getAsJsonArray("gradeList").get(i).getAsString().equals(grade)) {
                call.user.grade = grade;
                return Backend.success();
            }
        }
        return Backend.fail("请选择年级");
    }

    private Object numAndHead(Backend.Call call) {
        Accounts.User user = call.user;
        Map<String, Object> reply = Backend.success();
        reply.put("headPortrait", user.headPortrait);
        reply.put("name", user.name);
        reply.put("grade", user.grade);
        reply.put("personalProfile", user.personalProfile);
        reply.put("gender", user.gender);
        reply.put("fans", fans(user.userID).size());
        reply.put("focus", following(user.userID).size());
        return reply;
    }

    /** The people one follows (controlType facus) or one's fans (fans), as userID, name, headPortrait. */
    private Object focusOrFans(Backend.Call call) {
        String type = call.param("controlType");
        if (!type.equals("facus") && !type.equals("fans")) {
            return Backend.fail("controlType不正确");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : type.equals("facus") ? following(call.user.userID) : fans(call.user.userID)) {
            Accounts.User user = backend.accounts.user(id);
            if (user != null) {
                list.add(person(user));
            }
        }
        Map<String, Object> reply = Backend.success();
        reply.put("list", list);
        return reply;
    }

    static Map<String, Object> person(Accounts.User user) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("userID", user.userID);
        item.put("name", user.name);
        item.put("headPortrait", user.headPortrait);
        return item;
    }

    private Object focusOn(Backend.Call call) {
        String other = call.param("otherUserID");
        if (backend.accounts.user(other) == null) {
            return Backend.fail("用户不存在");
        }
        if (other.equals(call.user.userID)) {
            return Backend.fail("不能关注自己");
        }
        follows.computeIfAbsent(call.user.userID, k -> Collections.synchronizedSet(new LinkedHashSet<String>())).add(other);
        return Backend.success();
    }

    private Object cancelFocusOn(Backend.Call call) {
        Set<String> set = follows.get(call.user.userID);
        if (set == null || !set.remove(call.param("otherUserID"))) {
            return Backend.fail("未关注该用户");
        }
        return Backend.success();
    }

    /**
     * An alert for another user about what the caller did: "focus" once the caller follows
     * pushedUserID, "comments" on a video, for its owner, with the video's cover.
     */
    private Object push(Backend.Call call) {
        String type = call.param("pushType");
        String to = call.param("pushedUserID");
        Alert alert;
        if (type.equals("focus")) {
            if (!isFollowing(call.user.userID, to)) {
                return Backend.fail("未关注该用户");
            }
            alert = new Alert("a" + NEXT_ID.incrementAndGet(), to, call.user.userID, type);
        } else if (type.equals("comments")) {
            Catalog.Video video = null;
            synchronized (Catalog.get().videos) {
                for (Catalog.Video v : Catalog.get().videos) {
                    if (v._id.equals(call.param("videoId"))) {
                        video = v;
                    }
                }
            }
            if (video == null) {
                return Backend.fail("视频不存在");
            }
            if (video.userID.equals(call.user.userID)) {
                return Backend.fail("不能通知自己");
            }
            alert = new Alert("a" + NEXT_ID.incrementAndGet(), video.userID, call.user.userID, type);
            alert.videoId = video._id;
            alert.videoImage = video.imageUrl;
        } else {
            return Backend.fail("pushType不正确");
        }
        alerts.add(alert);
        return Backend.success();
    }

    /** The user's alerts, newest first, with the name and avatar of who made them. */
    private Object pushList(Backend.Call call) {
        List<Alert> mine = Catalog.newestFirst(alerts, a -> a.userID.equals(call.user.userID));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Alert alert : Catalog.page(mine, call)) {
            Map<String, Object> item = person(backend.accounts.user(alert.fromUserID));
            item.remove("userID");
            item.put("id", alert.id);
            item.put("pushType", alert.pushType);
            item.put("state", alert.state);
            item.put("videoId", alert.videoId);
            item.put("videoImage", alert.videoImage);
            list.add(item);
        }
        Map<String, Object> reply = Backend.success();
        reply.put("allCount", mine.size());
        reply.put("pushList", list);
        return reply;
    }

    private Object markRead(Backend.Call call) {
        for (Alert alert : Catalog.newestFirst(alerts, a -> a.userID.equals(call.user.userID))) {
            if (alert.id.equals(call.param("id"))) {
                alert.state = "yes";
                return Backend.success();
            }
        }
        return Backend.fail("通知不存在");
    }

    private Object markAllRead(Backend.Call call) {
        for (Alert alert : Catalog.newestFirst(alerts, a -> a.userID.equals(call.user.userID))) {
            alert.state = "yes";
        }
        return Backend.success();
    }
}
