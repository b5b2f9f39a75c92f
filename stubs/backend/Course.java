/*
 * Part of the backend stand-in (see Backend): what a user does with a video or a topic on its
 * details screens: the details themselves (getDNDetail, getProjectDetail), browse history,
 * collections, comments, reports and bargains (砍价), and the lists of them. A WeChat friend's help
 * on a bargain is the operator call helpBargain: each help cuts a fifth of the way from the price
 * to the bargain's floor (half the price), and the price stops at the floor.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Course {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public static class Comment {
        public final String commentID = "c" + NEXT_ID.incrementAndGet();
        public final String videoID;
        public final String userID;
        public final String content;
        public final Date time = new Date();

        Comment(String videoID, String userID, String content) {
            this.videoID = videoID;
            this.userID = userID;
            this.content = content;
        }
    }

    public static class Report {
        public final String videoID;
        public final String userID;
        public final String reportContent;

        Report(String videoID, String userID, String reportContent) {
            this.videoID = videoID;
            this.userID = userID;
            this.reportContent = reportContent;
        }
    }

    /** A friend's help on a bargain: who, and how much the price dropped. */
    public static class Help {
        public final String wxName;
        public final String wxImage;
        public final double bargainingPrice;
        public final String bargainingTime = Catalog.now();

        Help(String wxName, String wxImage, double bargainingPrice) {
            this.wxName = wxName;
            this.wxImage = wxImage;
            this.bargainingPrice = bargainingPrice;
        }
    }

    /** A user's bargain on a video: the price when it started, its floor and the friends' helps. */
    public static class Bargain {
        public final String bargainID = "b" + NEXT_ID.incrementAndGet();
        public final String userID;
        public final String videoID;
        public final double videoPrice;
        public final double minPrice;
        public final List<Help> helps = Collections.synchronizedList(new ArrayList<Help>());

        Bargain(String userID, String videoID, double videoPrice) {
            this.userID = userID;
            this.videoID = videoID;
            this.videoPrice = videoPrice;
            this.minPrice = cents(videoPrice / 2);
        }

        public synchronized double cut() {
            double cut = 0;
            for (Help help : helps) {
                cut += help.bargainingPrice;
            }
            return cents(cut);
        }

        public double price() {
            return cents(videoPrice - cut());
        }

        /** "ing" until the price reaches the floor, then "yes". */
        public String state() {
            return price() > minPrice ? "ing" : "yes";
        }
    }

    private static Course instance;
    private final Backend backend;
    /** userID → the videos the user browsed (or collected), oldest first. */
    public final Map<String, Set<String>> browsed = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> collected = new ConcurrentHashMap<>();
    public final List<Comment> comments = Collections.synchronizedList(new ArrayList<Comment>());
    public final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());
    /** userID + "/" + videoID → the user's bargain on the video. */
    public final Map<String, Bargain> bargains = new ConcurrentHashMap<>();

    Course(Backend backend) {
        this.backend = backend;
        instance = this;
        backend.signedIn("/2/xddDN/getDNDetail", this::detail);
        backend.signedIn("/2/xddDN/getProjectDetail", this::topicDetail);
        backend.signedIn("/2/xddDN/customerHandle", this::customerHandle);
        backend.signedIn("/2/xddDN/cancelCollect", this::cancelCollect);
        backend.signedIn("/2/xddDN/getMyCollectOrBuyVideo", this::myVideos);
        backend.signedIn("/2/xddDN/getMyBuyproject", this::myTopics);
        backend.signedIn("/2/xddDN/getCommentsList", this::commentList);
        backend.signedIn("/2/xddDN/comments", this::comment);
        backend.signedIn("/2/xddDN/deleteComment", this::deleteComment);
        backend.signedIn("/2/xddDN/reportVideo", this::report);
        backend.signedIn("/2/xddDN/postBargaining", this::postBargaining);
        backend.signedIn("/2/xddDN/bargainingVideoUserList", this::bargainHelpers);
        backend.signedIn("/2/xddDN/bargainingVideoList", this::myBargains);
    }

    /** The running backend's Course. */
    public static Course get() {
        return instance;
    }

    static double cents(double yuan) {
        return Math.round(yuan * 100) / 100.0;
    }

    public static Catalog.Video video(String id) {
        synchronized (Catalog.get().videos) {
            for (Catalog.Video video : Catalog.get().videos) {
                if (video._id.equals(id)) {
                    return video;
                }
            }
        }
        return null;
    }

    public static Catalog.Topic topic(String id) {
        synchronized (Catalog.get().topics) {
            for (Catalog.Topic topic : Catalog.get().topics) {
                if (topic.projectID.equals(id)) {
                    return topic;
                }
            }
        }
        return null;
    }

    /** What this user pays for the video now: the bargained price while a bargain runs. */
    public double price(String userID, Catalog.Video video) {
        Bargain bargain = bargains.get(userID + "/" + video._id);
        return bargain == null ? video.price : Math.min(video.price, bargain.price());
    }

    /** Whether the user may watch the video: their own, free, bought, or in a topic they bought. */
    public boolean canWatch(String userID, Catalog.Video video) {
        if (video.userID.equals(userID) || video.chargeType.equals("free") || Orders.get().bought(userID, video._id)) {
            return true;
        }
        for (String id : Orders.get().purchases(userID)) {
            Catalog.Topic topic = topic(id);
            if (topic != null && topic.projectVideoArr.contains(video._id)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> set(Map<String, Set<String>> map, String userID) {
        return map.computeIfAbsent(userID, k -> Collections.synchronizedSet(new LinkedHashSet<String>()));
    }

    private Object detail(Backend.Call call) {
        Catalog.Video video = video(call.param("_id"));
        if (video == null) {
            return Backend.fail("视频不存在");
        }
        String me = call.user.userID;
        Bargain bargain = bargains.get(me + "/" + video._id);
        Map<String, Object> reply = Backend.success();
        reply.put("isMine", String.valueOf(video.userID.equals(me)));
        reply.put("buyStatus", String.valueOf(!video.userID.equals(me) && !video.chargeType.equals("free") && canWatch(me, video)));
        reply.put("collectStatus", String.valueOf(set(collected, me).contains(video._id)));
        reply.put("bargainState", bargain == null ? "no" : bargain.state());
        reply.put("videoPrice", price(me, video));
        reply.put("videoDetile", Catalog.get().json(video));
        return reply;
    }

    private Object topicDetail(Backend.Call call) {
        Catalog.Topic topic = topic(call.param("projectID"));
        if (topic == null) {
            return Backend.fail("专题不存在");
        }
        List<Object> lessons = new ArrayList<>();
        for (String id : topic.projectVideoArr) {
            Catalog.Video video = video(id);
            if (video != null) {
                lessons.add(Catalog.get().json(video));
            }
        }
        Map<String, Object> reply = Backend.success();
        reply.put("isMine", String.valueOf(topic.userID.equals(call.user.userID)));
        reply.put("ifBuy", String.valueOf(Orders.get().bought(call.user.userID, topic.projectID)));
        reply.put("project", Catalog.get().json(topic));
        reply.put("projectVideoArr", lessons);
        return reply;
    }

    /** controlType browse puts the video first in the user's history; collect adds it to the collection. */
    private Object customerHandle(Backend.Call call) {
        Catalog.Video video = video(call.param("ID"));
        if (video == null) {
            return Backend.fail("视频不存在");
        }
        Set<String> set;
        switch (call.param("controlType")) {
            case "browse":
                set = set(browsed, call.user.userID);
                set.remove(video._id);
                set.add(video._id);
                video.browseNum++;
                return Backend.success();
            case "collect":
                if (set(collected, call.user.userID).add(video._id)) {
                    video.collectionNum++;
                }
                return Backend.success();
            default:
                return Backend.fail("controlType不正确");
        }
    }

    private Object cancelCollect(Backend.Call call) {
        Catalog.Video video = video(call.param("ID"));
        if (video == null || !set(collected, call.user.userID).remove(video._id)) {
            return Backend.fail("未收藏该视频");
        }
        video.collectionNum--;
        return Backend.success();
    }

    /** The user's collected, bought or browsed videos, newest first. */
    private Object myVideos(Backend.Call call) {
        List<String> source;
        switch (call.param("controlType")) {
            case "collect":
                source = new ArrayList<>(set(collected, call.user.userID));
                break;
            case "browse":
                source = new ArrayList<>(set(browsed, call.user.userID));
                break;
            case "buy":
                source = Orders.get().purchases(call.user.userID);
                break;
            default:
                return Backend.fail("controlType不正确");
        }
        List<String> ids = Catalog.newestFirst(source, id -> video(id) != null);
        List<Object> list = new ArrayList<>();
        for (String id : Catalog.page(ids, call)) {
            list.add(Catalog.get().json(video(id)));
        }
        Map<String, Object> reply = Backend.success();
        reply.put("allCount", ids.size());
        reply.put("videoList", list);
        return reply;
    }

    private Object myTopics(Backend.Call call) {
        List<String> ids = Catalog.newestFirst(Orders.get().purchases(call.user.userID), id -> topic(id) != null);
        List<Object> list = new ArrayList<>();
        for (String id : Catalog.page(ids, call)) {
            list.add(Catalog.get().json(topic(id)));
        }
        Map<String, Object> reply = Backend.success();
        reply.put("allCount", ids.size());
        reply.put("projectList", list);
        return reply;
    }

    /** A video's comments, newest first, with the writer's name and avatar. */
    private Object commentList(Backend.Call call) {
        String videoID = call.param("id");
        List<Comment> matches = Catalog.newestFirst(comments, c -> c.videoID.equals(videoID));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Comment comment : Catalog.page(matches, call)) {
            Accounts.User writer = backend.accounts.user(comment.userID);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("commentID", comment.commentID);
            item.put("content", comment.content);
            item.put("name", writer == null ? "" : writer.name);
            item.put("headPortrait", writer == null ? "" : writer.headPortrait);
            item.put("date", new SimpleDateFormat("yyyy-MM-dd").format(comment.time));
            item.put("time", new SimpleDateFormat("HH:mm").format(comment.time));
            item.put("isMine", String.valueOf(comment.userID.equals(call.user.userID)));
            list.add(item);
        }
        Map<String, Object> reply = Backend.success();
        reply.put("allCount", matches.size());
        reply.put("commentsList", list);
        return reply;
    }

    private Object comment(Backend.Call call) {
        if (video(call.param("id")) == null) {
            return Backend.fail("视频不存在");
        }
        if (call.param("content").isEmpty()) {
            return Backend.fail("请填写评论");
        }
        comments.add(new Comment(call.param("id"), call.user.userID, call.param("content")));
        return Backend.success();
    }

    private Object deleteComment(Backend.Call call) {
        String id = call.param("commentID");
        if (!comments.removeIf(c -> c.commentID.equals(id) && c.userID.equals(call.user.userID))) {
            return Backend.fail("只能删除自己的评论");
        }
        return Backend.success();
    }

    private Object report(Backend.Call call) {
        if (video(call.param("id")) == null) {
            return Backend.fail("视频不存在");
        }
        if (call.param("reportContent").isEmpty()) {
            return Backend.fail("请选择举报原因");
        }
        reports.add(new Report(call.param("id"), call.user.userID, call.param("reportContent")));
        return Backend.success();
    }

    /** Starts the user's bargain on a paid video (or answers the one already running). */
    private Object postBargaining(Backend.Call call) {
        Catalog.Video video = video(call.param("videoID"));
        if (video == null) {
            return Backend.fail("视频不存在");
        }
        if (canWatch(call.user.userID, video)) {
            return Backend.fail("无需砍价");
        }
        Bargain bargain = bargains.computeIfAbsent(call.user.userID + "/" + video._id, k -> new Bargain(call.user.userID, video._id, video.price));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("minPrice", String.valueOf(bargain.minPrice));
        info.put("shareUrl", "https://share.example/bargain/index.html?bargainID=" + bargain.bargainID);
        info.put("bargainState", bargain.state());
        Map<String, Object> reply = Backend.success();
        reply.put("bargainInfo", info);
        return reply;
    }

    private Object bargainHelpers(Backend.Call call) {
        Bargain bargain = bargains.get(call.user.userID + "/" + call.param("videoID"));
        Map<String, Object> reply = Backend.success();
        reply.put("bargainPeopleArray", bargain == null ? new ArrayList<Help>() : new ArrayList<>(bargain.helps));
        return reply;
    }

    private Object myBargains(Backend.Call call) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Bargain bargain : bargains.values()) {
            Catalog.Video video = video(bargain.videoID);
            if (bargain.userID.equals(call.user.userID) && video != null) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("videoID", video._id);
                item.put("videoTitle", video.title);
                item.put("videoImage", video.imageUrl);
                item.put("videoPrice", bargain.videoPrice);
                item.put("bargainedPrice", bargain.cut());
                list.add(item);
            }
        }
        Map<String, Object> reply = Backend.success();
        reply.put("bargainingVideoList", list);
        return reply;
    }

    /**
     * Operator call: a WeChat friend opened the bargain's share link and helped. Answers the help,
     * or null when there is no such bargain or its price is already at the floor.
     */
    public Help helpBargain(String bargainID, String wxName, String wxImage) {
        for (Bargain bargain : bargains.values()) {
            if (bargain.bargainID.equals(bargainID)) {
                synchronized (bargain) {
                    double cut = Math.min(cents((bargain.videoPrice - bargain.minPrice) / 5), cents(bargain.price() - bargain.minPrice));
                    if (cut <= 0) {
                        return null;
                    }
                    Help help = new Help(wxName, wxImage, cut);
                    bargain.helps.add(help);
                    return help;
                }
            }
        }
        return null;
    }
}
