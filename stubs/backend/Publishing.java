/*
 * Part of the backend stand-in (see Backend): teacher verification (getAuditInfo,
 * openUploadVideoAudit, and the operator's review: approve or refuse with a reason), the videos
 * and topics a verified teacher publishes, edits and deletes (kept in Catalog's lists), the video
 * covers the operator offers (seed.json "covers", which Catalog serves), and a
 * teacher's page and info (getMyMainInfo, updateMyMainInfo).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Publishing {

    /** A verification: the papers sent, reviewStatus "audit", "auditFailed" or "auditSuccess", and why it failed. */
    public static class Audit {
        public final Map<String, String> data = new LinkedHashMap<>();
        public String reviewStatus = "audit";
        public String authReason = "";
    }

    /** What a teacher says of their teaching on their page. */
    public static class TeacherInfo {
        public String name;
        public List<String> grade = new ArrayList<>();
        public List<String> subjects = new ArrayList<>();
        public String first;
        public String introduce;
    }

    private static final String[] DISCOUNTS = {"free", "10", "9", "8", "7", "6", "5"};
    private static Publishing instance;
    private final Backend backend;
    /** userID → the user's latest verification. */
    public final Map<String, Audit> audits = new ConcurrentHashMap<>();
    /** userID → the teacher info they saved. */
    public final Map<String, TeacherInfo> teachers = new ConcurrentHashMap<>();

    Publishing(Backend backend) {
        this.backend = backend;
        instance = this;
        backend.signedIn("/2/xddDN/getAuditInfo", this::auditInfo);
        backend.signedIn("/2/xddDN/openUploadVideoAudit", this::submitAudit);
        backend.signedIn("/2/xddDN/insertDNVideoInfo", call -> saveVideo(call, null));
        backend.signedIn("/2/xddDN/updateDNVideoInfo", call -> saveVideo(call, ownVideo(call)));
        backend.signedIn("/2/xddDN/deleteMyVideo", this::deleteVideo);
        backend.signedIn("/2/xddDN/getMyUploadVideo", this::myVideos);
        backend.signedIn("/2/xddDN/postMyFocusVideo", this::focusVideo);
        backend.signedIn("/2/xddDN/getImageList", this::covers);
        backend.signedIn("/2/xddDN/postProject", call -> saveTopic(call, null));
        backend.signedIn("/2/xddDN/modifyProject", call -> saveTopic(call, ownTopic(call)));
        backend.signedIn("/2/xddDN/deleteProject", this::deleteTopic);
        backend.signedIn("/2/xddDN/getMyMainInfo", this::mainInfo);
        backend.signedIn("/2/xddDN/updateMyMainInfo", this::updateMainInfo);
    }

    /** The running backend's Publishing. */
    public static Publishing get() {
        return instance;
    }

    /** Operator: approves the user's pending verification. */
    public boolean approve(String userID) {
        return review(userID, "auditSuccess", "");
    }

    /** Operator: refuses the user's pending verification, telling why. */
    public boolean refuse(String userID, String reason) {
        return review(userID, "auditFailed", reason);
    }

    private boolean review(String userID, String status, String reason) {
        Audit audit = audits.get(userID);
        if (audit == null || !audit.reviewStatus.equals("audit")) {
            return false;
        }
        audit.authReason = reason;
        audit.reviewStatus = status;
        return true;
    }

    public boolean verified(String userID) {
        Audit audit = audits.get(userID);
        return audit != null && audit.reviewStatus.equals("auditSuccess");
    }

    private Object auditInfo(Backend.Call call) {
        Audit audit = audits.get(call.user.userID);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("data", audit == null ? null : audit.data);
        info.put("reviewStatus", audit == null ? "" : audit.reviewStatus);
        info.put("authReason", audit == null ? "" : audit.authReason);
        Map<String, Object> reply = Backend.success();
        reply.put("auditInfo", info);
        return reply;
    }

    /** A new application, when there is none yet or the last one was refused. */
    private Object submitAudit(Backend.Call call) {
        Audit old = audits.get(call.user.userID);
        if (old != null && !old.reviewStatus.equals("auditFailed")) {
            return Backend.fail(old.reviewStatus.equals("audit") ? "您的身份信息正在审核中" : "您的身份信息审核已经成功");
        }
        JsonObject data = call.json == null ? null : call.json.getAsJsonObject("data");
        Audit audit = new Audit();
        for (String key : new String[]{"name", "documentType", "documentNumber", "documentImage"}) {
            String value = data == null || !data.has(key) || data.get(key).isJsonNull() ? "" : data.get(key).getAsString().trim();
            if (value.isEmpty()) {
                return Backend.fail("请填写完整的信息");
            }
            audit.data.put(key, value);
        }
        audits.put(call.user.userID, audit);
        return Backend.success();
    }

    private Catalog.Video ownVideo(Backend.Call call) {
        synchronized (Catalog.get().videos) {
            for (Catalog.Video video : Catalog.get().videos) {
                if (video._id.equals(call.param("ID")) && video.userID.equals(call.user.userID)) {
                    return video;
                }
            }
        }
        return null;
    }

    private boolean seedHas(String list, String value) {
        for (JsonElement item : backend.seed.getAsJsonArray(list)) {
            if (item.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Publishes a new video (video null) or updates the user's own one, after checking each field. */
    private Object saveVideo(Backend.Call call, Catalog.Video video) {
        if (!verified(call.user.userID)) {
            return Backend.fail("请先完成实名认证");
        }
        if (video == null && call.path.endsWith("updateDNVideoInfo")) {
            return Backend.fail("视频不存在");
        }
        String chargeType = call.param("chargeType");
        int price = call.intParam("price", -1);
        for (String key : new String[]{"title", "detail", "videoUrl", "imageUrl"}) {
            if (call.param(key).isEmpty()) {
                return Backend.fail("请填写完整的信息");
            }
        }
        if (!seedHas("gradeList", call.param("grade")) || !seedHas("labelList", call.param("subjects"))) {
            return Backend.fail("请选择年级和课程");
        }
        if (!(chargeType.equals("free") && price == 0) && !(chargeType.equals("charge") && price > 0)) {
            return Backend.fail("请填写课程价格");
        }
        List<String> images = new ArrayList<>();
        if (!call.param("courseImages").isEmpty()) {
            for (JsonElement image : JsonParser.parseString(call.param("courseImages")).getAsJsonArray()) {
                images.add(image.getAsString());
            }
        }
        if (video == null) {
            video = new Catalog.Video(call.user.userID);
            Catalog.get().videos.add(video);
        }
        video.title = call.param("title");
        video.detail = call.param("detail");
        video.videoUrl = call.param("videoUrl");
        video.imageUrl = call.param("imageUrl");
        video.grade = call.param("grade");
        video.subjects = call.param("subjects");
        video.chargeType = chargeType;
        video.price = price;
        video.courseImages = images;
        Map<String, Object> reply = Backend.success();
        reply.put("_id", video._id);
        return reply;
    }

    /** Deletes the user's own video, and takes it out of their topics. */
    private Object deleteVideo(Backend.Call call) {
        Catalog.Video video = ownVideo(call);
        if (video == null) {
            return Backend.fail("视频不存在");
        }
        Catalog.get().videos.remove(video);
        synchronized (Catalog.get().topics) {
            for (Catalog.Topic topic : Catalog.get().topics) {
                topic.projectVideoArr.remove(video._id);
            }
        }
        return Backend.success();
    }

    private Object myVideos(Backend.Call call) {
        List<Catalog.Video> mine = Catalog.newestFirst(Catalog.get().videos, v -> v.userID.equals(call.user.userID));
        List<JsonObject> list = new ArrayList<>();
        for (Catalog.Video video : Catalog.page(mine, call)) {
            list.add(Catalog.get().json(video));
        }
        Map<String, Object> reply = Backend.success();
        reply.put("allCount", mine.size());
        reply.put("videoList", list);
        return reply;
    }

    /** After a publish: the user's videos reach their fans' focus lists, which are computed from the follows. */
    private Object focusVideo(Backend.Call call) {
        Map<String, Object> reply = Backend.success();
        reply.put("fans", Social.get().fans(call.user.userID).size());
        return reply;
    }

    /** The operator's covers, at this server's address. */
    private Object covers(Backend.Call call) {
        List<String> urls = new ArrayList<>();
        for (JsonElement name : backend.seed.getAsJsonArray("covers")) {
            urls.add(Catalog.fileUrl(call, "covers/" + name.getAsString()));
        }
        Map<String, Object> reply = Backend.success();
        reply.put("imageList", urls);
        return reply;
    }

    private Catalog.Topic topic(String projectID) {
        synchronized (Catalog.get().topics) {
            for (Catalog.Topic topic : Catalog.get().topics) {
                if (topic.projectID.equals(projectID)) {
                    return topic;
                }
            }
        }
        return null;
    }

    private Catalog.Topic ownTopic(Backend.Call call) {
        Catalog.Topic topic = topic(call.param("projectID"));
        return topic != null && topic.userID.equals(call.user.userID) ? topic : null;
    }

    /**
     * Creates a topic (topic null) or changes the user's own one from the projectInfo JSON: at least
     * two of the user's own videos; the prices come from the videos' prices and the discount.
     */
    private Object saveTopic(Backend.Call call, Catalog.Topic topic) {
        if (!verified(call.user.userID)) {
            return Backend.fail("请先完成实名认证");
        }
        if (topic == null && call.path.endsWith("modifyProject")) {
            return Backend.fail("专题不存在");
        }
        JsonObject info = JsonParser.parseString(call.param("projectInfo")).getAsJsonObject();
        Map<String, String> fields = new LinkedHashMap<>();
        for (String key : new String[]{"projectTitle", "projectIntro", "projectGrade", "projectSubjects", "discount"}) {
            fields.put(key, info.has(key) && !info.get(key).isJsonNull() ? info.get(key).getAsString().trim() : "");
            if (fields.get(key).isEmpty()) {
                return Backend.fail("请填写完整的信息");
            }
        }
        String discount = fields.get("discount");
        if (!Arrays.asList(DISCOUNTS).contains(discount)) {
            return Backend.fail("折扣不正确");
        }
        List<String> ids = new ArrayList<>();
        int before = 0;
        JsonArray videoIds = info.has("projectVideoArr") ? info.getAsJsonArray("projectVideoArr") : new JsonArray();
        for (JsonElement id : videoIds) {
            Catalog.Video video = null;
            synchronized (Catalog.get().videos) {
                for (Catalog.Video v : Catalog.get().videos) {
                    if (v._id.equals(id.getAsString()) && v.userID.equals(call.user.userID) && !ids.contains(v._id)) {
                        video = v;
                    }
                }
            }
            if (video == null) {
                return Backend.fail("视频不存在");
            }
            ids.add(video._id);
            before += video.price;
        }
        if (ids.size() < 2) {
            return Backend.fail("请至少选择两个视频添加到专题里");
        }
        if (topic == null) {
            topic = new Catalog.Topic(call.user.userID);
            Catalog.get().topics.add(topic);
        }
        topic.projectTitle = fields.get("projectTitle");
        topic.projectIntro = fields.get("projectIntro");
        topic.projectGrade = fields.get("projectGrade");
        topic.projectSubjects = fields.get("projectSubjects");
        topic.discount = discount;
        topic.projectVideoArr = ids;
        topic.discountBeforePrice = String.valueOf(before);
        topic.discountAfterPrice = String.valueOf(discount.equals("free") ? 0.0 : Math.round(before * Integer.parseInt(discount) * 10) / 100.0);
        Map<String, Object> reply = Backend.success();
        reply.put("projectID", topic.projectID);
        return reply;
    }

    private Object deleteTopic(Backend.Call call) {
        Catalog.Topic topic = ownTopic(call);
        if (topic == null) {
            return Backend.fail("专题不存在");
        }
        Catalog.get().topics.remove(topic);
        return Backend.success();
    }

    /** A user's page: who they are, their teacher info, videos and topics, and whether the caller follows them. */
    private Object mainInfo(Backend.Call call) {
        String other = call.param("otherUserID");
        Accounts.User user = other.isEmpty() ? call.user : backend.accounts.user(other);
        if (user == null) {
            return Backend.fail("用户不存在");
        }
        Map<String, Object> myInfo = Social.person(user);
        myInfo.put("gender", user.gender);
        myInfo.put("personalProfile", user.personalProfile);
        myInfo.put("certificationState", audits.containsKey(user.userID) ? audits.get(user.userID).reviewStatus : "");
        myInfo.put("teacherInfo", teachers.get(user.userID));
        List<JsonObject> videos = new ArrayList<>();
        for (Catalog.Video video : Catalog.newestFirst(Catalog.get().videos, v -> v.userID.equals(user.userID))) {
            videos.add(Catalog.get().json(video));
        }
        List<JsonObject> topics = new ArrayList<>();
        for (Catalog.Topic topic : Catalog.newestFirst(Catalog.get().topics, t -> t.userID.equals(user.userID))) {
            topics.add(Catalog.get().json(topic));
        }
        Map<String, Object> reply = Backend.success();
        reply.put("ifMine", String.valueOf(user == call.user));
        reply.put("ifFacus", String.valueOf(Social.get().isFollowing(call.user.userID, user.userID)));
        reply.put("myInfo", myInfo);
        reply.put("videoList", videos);
        reply.put("projectList", topics);
        return reply;
    }

    /** Saves the teacher info of the JSON body {"teacherInfo": {...}}; its name becomes the user's name. */
    private Object updateMainInfo(Backend.Call call) {
        JsonObject json = call.json == null ? null : call.json.getAsJsonObject("teacherInfo");
        TeacherInfo info = json == null ? null : Backend.GSON.fromJson(json, TeacherInfo.class);
        if (info == null || info.name == null || info.name.trim().isEmpty() || info.first == null || info.first.isEmpty()
                || info.introduce == null || info.introduce.isEmpty() || info.grade == null || info.grade.isEmpty()
                || info.subjects == null || info.subjects.isEmpty()) {
            return Backend.fail("请填写完整的信息");
        }
        for (String grade : info.grade) {
            if (!seedHas("gradeList", grade)) {
                return Backend.fail("年级不正确");
            }
        }
        for (String subject : info.subjects) {
            if (!seedHas("labelList", subject) && !subject.equals("other")) {
                return Backend.fail("科目不正确");
            }
        }
        info.name = info.name.trim();
        call.user.name = info.name;
        teachers.put(call.user.userID, info);
        return Backend.success();
    }
}
