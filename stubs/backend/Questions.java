/*
 * Part of the backend stand-in (see Backend): the questions users ask (问答), listed newest first
 * by grade, subject and asker, paged by start/count with allCount the number of all matches.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Questions {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** A question, with the fields of the app's QuestionBean.Project (name and avatar come from the asker's account). */
    public static class Question {
        public final String id = "q" + NEXT_ID.incrementAndGet();
        public final String userID;
        public final String time = Catalog.now();
        public String grade = "";
        public String subjects = "";
        public String content = "";
        public String anquImage = "";
        public int browseNum;
        public int answerNum;

        public Question(String userID) {
            this.userID = userID;
        }
    }

    private static Questions instance;
    private final Backend backend;
    public final List<Question> questions = Collections.synchronizedList(new ArrayList<Question>());

    Questions(Backend backend) {
        this.backend = backend;
        instance = this;
        backend.signedIn("/2/xddDN/getAnQuLists", this::list);
    }

    /** The running backend's Questions. */
    public static Questions get() {
        return instance;
    }

    public JsonObject json(Question question) {
        JsonObject json = Backend.GSON.toJsonTree(question).getAsJsonObject();
        Accounts.User asker = backend.accounts.user(question.userID);
        json.addProperty("name", asker == null ? "" : asker.name);
        json.addProperty("headPortrait", asker == null ? "" : asker.headPortrait);
        return json;
    }

    /** Empty grade, subjects or userID params match every question. */
    private Object list(Backend.Call call) {
        String grade = call.param("grade");
        String subjects = call.param("subjects");
        String userID = call.param("userID");
        List<Question> matches = Catalog.newestFirst(questions, q -> (grade.isEmpty() || q.grade.equals(grade))
                && (subjects.isEmpty() || q.subjects.equals(subjects)) && (userID.isEmpty() || q.userID.equals(userID)));
        List<JsonObject> list = new ArrayList<>();
        for (Question question : Catalog.page(matches, call)) {
            list.add(json(question));
        }
        Map<String, Object> reply = Backend.success();
        reply.put("allCount", matches.size());
        reply.put("list", list);
        return reply;
    }
}
