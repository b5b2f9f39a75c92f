/*
 * Part of the backend stand-in (see Backend): the videos and topics (专题) teachers publish, and the
 * home, category and search lists over them; also the operator's grade and subject lists, banners
 * and latest app version from seed.json, whose files (banner images, video covers in covers/, the
 * update package) it serves under /files/<name>. Lists come newest first, paged by start/count, with allCount/total the number
 * of all matches.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public class Catalog {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** A video, with the fields of the app's VideoList (userInfo is added from the owner's account). */
    public static class Video {
        public final String _id = "v" + NEXT_ID.incrementAndGet();
        public final String userID;
        public final String createAt = now();
        public String title = "";
        public String detail = "";
        public String videoUrl = "";
        public String imageUrl = "";
        public String grade = "";
        public String subjects = "";
        /** "free" or "charge". */
        public String chargeType = "free";
        /** "yes" when the operator recommends it. */
        public String recommended = "no";
        public int price;
        public int collectionNum;
        public int browseNum;
        public int peopleBuy;
        public List<String> courseImages = new ArrayList<>();

        public Video(String userID) {
            this.userID = userID;
        }
    }

    /** A topic: a teacher's bundle of videos (projectVideoArr holds their _ids). */
    public static class Topic {
        public final String projectID = "p" + NEXT_ID.incrementAndGet();
        public final String userID;
        public final String createAt = now();
        public String projectTitle = "";
        public String projectIntro = "";
        public String projectGrade = "";
        public String projectSubjects = "";
        /** "free", or the discount in tenths ("9" is 10% off). */
        public String discount = "free";
        public String discountBeforePrice = "0";
        public String discountAfterPrice = "0";
        public int buyNumber;
        public List<String> projectVideoArr = new ArrayList<>();

        public Topic(String userID) {
            this.userID = userID;
        }
    }

    private static Catalog instance;
    private final Backend backend;
    public final List<Video> videos = Collections.synchronizedList(new ArrayList<Video>());
    public final List<Topic> topics = Collections.synchronizedList(new ArrayList<Topic>());

    Catalog(Backend backend) {
        this.backend = backend;
        instance = this;
        backend.open("/2/xddDN/getHomeLabelList", this::labels);
        backend.signedIn("/2/xddDN/getHomeLunDate", this::homeData);
        backend.signedIn("/2/xddDN/getRecommonVideo", call -> videoPage(call, "videoList", v -> v.recommended.equals("yes")));
        backend.signedIn("/2/xddDN/getMyFreeList", call -> videoPage(call, "list", v -> v.chargeType.equals("free")));
        backend.signedIn("/2/xddDN/getMyFocusVideo", call -> videoPage(call, "list", v -> Social.get().isFollowing(call.user.userID, v.userID)));
        backend.signedIn("/2/xddDN/getHomeVideoDate", this::homeVideos);
        backend.signedIn("/2/xddDN/getProjectList", call -> topicPage(call, "allCount", t -> true));
        backend.signedIn("/2/xddDN/search", this::search);
        List<String> files = new ArrayList<>();
        backend.seed.getAsJsonArray("banners").forEach(name -> files.add(name.getAsString()));
        backend.seed.getAsJsonArray("covers").forEach(name -> files.add("covers/" + name.getAsString()));
        files.add(backend.seed.getAsJsonObject("androidVersion").get("androidDownloadUrl").getAsString());
        for (String name : files) {
            backend.open("/files/" + name, call -> {
                try (InputStream in = Catalog.class.getResourceAsStream("/backend/" + name)) {
                    return in.readAllBytes();
                }
            });
        }
    }

    /** The address under which the backend that took this call serves a seed file. */
    static String fileUrl(Backend.Call call, String name) {
        return "http://" + call.headers.get("host") + "/files/" + name;
    }

    /** The running backend's Catalog. */
    public static Catalog get() {
        return instance;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** The page of a newest-first list that the call's start and count ask for. */
    static <T> List<T> page(List<T> all, Backend.Call call) {
        int start = Math.max(0, Math.min(call.intParam("start", 0), all.size()));
        int count = Math.max(0, call.intParam("count", 20));
        return new ArrayList<>(all.subList(start, Math.min(all.size(), start + count)));
    }

    static <T> List<T> newestFirst(List<T> list, Predicate<T> filter) {
        List<T> matches = new ArrayList<>();
        synchronized (list) {
            for (T item : list) {
                if (filter.test(item)) {
                    matches.add(0, item);
                }
            }
        }
        return matches;
    }

    /** A video as the app's VideoList reads it, with its owner's name and avatar as userInfo. */
    public JsonObject json(Video video) {
        JsonObject json = Backend.GSON.toJsonTree(video).getAsJsonObject();
        Accounts.User owner = backend.accounts.user(video.userID);
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("name", owner == null ? "" : owner.name);
        userInfo.addProperty("headPortrait", owner == null ? "" : owner.headPortrait);
        json.add("userInfo", userInfo);
        return json;
    }

    /** A topic as the app's topic rows read it, with its owner's name and avatar. */
    public JsonObject json(Topic topic) {
        JsonObject json = Backend.GSON.toJsonTree(topic).getAsJsonObject();
        Accounts.User owner = backend.accounts.user(topic.userID);
        json.addProperty("name", owner == null ? "" : owner.name);
        json.addProperty("headPortrait", owner == null ? "" : owner.headPortrait);
        return json;
    }

    private Object labels(Backend.Call call) {
        Map<String, Object> reply = Backend.success();
        reply.put("gradeList", backend.seed.get("gradeList"));
        reply.put("labelList", backend.seed.get("labelList"));
        return reply;
    }

    /** The banners and the latest app version (from the seed), and the user's unread alerts. */
    private Object homeData(Backend.Call call) {
        Map<String, Object> reply = Backend.success();
        reply.put("messageCount", Social.get().unreadAlerts(call.user.userID));
        JsonObject version = backend.seed.getAsJsonObject("androidVersion");
        for (String key : version.keySet()) {
            reply.put(key, version.get(key));
        }
        reply.put("androidDownloadUrl", fileUrl(call, version.get("androidDownloadUrl").getAsString()));
        List<JsonObject> banners = new ArrayList<>();
        for (JsonElement name : backend.seed.getAsJsonArray("banners")) {
            JsonObject banner = new JsonObject();
            banner.addProperty("imageSrcAppUrl", fileUrl(call, name.getAsString()));
            banners.add(banner);
        }
        reply.put("shufflingList", banners);
        return reply;
    }

    /** A category tab: the videos of a grade and subject (only recommended ones when recommended=yes). */
    private Object homeVideos(Backend.Call call) {
        String grade = call.param("grade");
        String subjects = call.param("subjects");
        boolean recommended = call.param("recommended").equals("yes");
        return videoPage(call, "videoList", v -> (grade.isEmpty() || v.grade.equals(grade))
                && (subjects.isEmpty() || v.subjects.equals(subjects)) && (!recommended || v.recommended.equals("yes")));
    }

    private Object videoPage(Backend.Call call, String listName, Predicate<Video> filter) {
        return videoPage(call, listName, "allCount", filter);
    }

    private Object videoPage(Backend.Call call, String listName, String countName, Predicate<Video> filter) {
        List<Video> matches = newestFirst(videos, filter);
        List<JsonObject> list = new ArrayList<>();
        for (Video video : page(matches, call)) {
            list.add(json(video));
        }
        Map<String, Object> reply = Backend.success();
        reply.put(countName, matches.size());
        reply.put(listName, list);
        return reply;
    }

    private Object topicPage(Backend.Call call, String countName, Predicate<Topic> filter) {
        List<Topic> matches = newestFirst(topics, filter);
        List<JsonObject> list = new ArrayList<>();
        for (Topic topic : page(matches, call)) {
            list.add(json(topic));
        }
        Map<String, Object> reply = Backend.success();
        reply.put(countName, matches.size());
        reply.put("projectList", list);
        return reply;
    }

    /** Videos and topics by title, and teachers (users who publish videos) by name, that hold the content. */
    private Object search(Backend.Call call) {
        String content = call.param("content");
        switch (call.param("searchType")) {
            case "video":
                return videoPage(call, "list", "total", v -> v.title.contains(content));
            case "project":
                return topicPage(call, "total", t -> t.projectTitle.contains(content));
            case "teacher":
                Set<String> teachers = new LinkedHashSet<>();
                for (Video video : newestFirst(videos, v -> true)) {
                    Accounts.User user = backend.accounts.user(video.userID);
                    if (user != null && user.name.contains(content)) {
                        teachers.add(user.userID);
                    }
                }
                List<Map<String, Object>> list = new ArrayList<>();
                for (String id : page(new ArrayList<>(teachers), call)) {
                    Map<String, Object> item = Social.person(backend.accounts.user(id));
                    item.put("ifFacus", String.valueOf(Social.get().isFollowing(call.user.userID, id)));
                    list.add(item);
                }
                Map<String, Object> reply = Backend.success();
                reply.put("total", teachers.size());
                reply.put("list", list);
                return reply;
            default:
                return Backend.fail("searchType不正确");
        }
    }
}
