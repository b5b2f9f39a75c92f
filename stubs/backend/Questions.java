/*
 * Part of the backend stand-in (see Backend): the questions users ask (问答), listed newest first
 * by grade, subject and asker, paged by start/count with allCount the number of all matches; their
 * browse counts, and the answers (text or a picture) given to each, listed newest first.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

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

    /** An answer to a question: text (countent, so spelt as the app sends it) or a picture. */
    public static class Answer {
        public final String questionID;
        public final String userID;
        public final String time = Catalog.now();
        public final String countent;
        public final String anquImage;

        public Answer(String questionID, String userID, String countent, String anquImage) {
            this.questionID = questionID;
            this.userID = userID;
            this.countent = countent;
            this.anquImage = anquImage;
        }
    }

    private static Questions instance;
    private final Backend backend;
    public final List<Question> questions = Collections.synchronizedList(new ArrayList<Question>());
    public final List<Answer> answers = Collections.synchronizedList(new ArrayList<Answer>());

    Questions(Backend backend) {
        this.backend = backend;
        instance = this;
        backend.signedIn("/2/xddDN/getAnQuLists", this::list);
        backend.signedIn("/2/xddDN/postAnQu", this::ask);
        backend.signedIn("/2/xddDN/postAnQuIncreaseBrowse", this::browse);
        backend.signedIn("/2/xddDN/getAnQuCommentsList", this::answers);
        backend.signedIn("/2/xddDN/postAnQuestion", this::answer);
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

    public Question question(String id) {
        synchronized (questions) {
            for (Question question : questions) {
                if (question.id.equals(id)) {
                    return question;
                }
            }
        }
        return null;
    }

    private boolean seedHas(String list, String value) {
        return backend.seed.getAsJsonArray(list).contains(new JsonPrimitive(value));
    }

    /** A question needs a grade and a subject of the seed's lists and some text; the picture is optional. */
    private Object ask(Backend.Call call) {
        if (!seedHas("gradeList", call.param("grade")) || !seedHas("labelList", call.param("subjects"))) {
            return Backend.fail("请选择年级和课程");
        }
        if (call.param("content").isEmpty()) {
            return Backend.fail("请填写题目内容");
        }
        Question question = new Question(call.user.userID);
        question.grade = call.param("grade");
        question.subjects = call.param("subjects");
        question.content = call.param("content");
        question.anquImage = call.param("anquImage");
        questions.add(question);
        return Backend.success();
    }

    private Object browse(Backend.Call call) {
        Question question = question(call.param("id"));
        if (question == null) {
            return Backend.fail("问题不存在");
        }
        synchronized (question) {
            question.browseNum++;
        }
        return Backend.success();
    }

    private Object answers(Backend.Call call) {
        String id = call.param("id");
        if (question(id) == null) {
            return Backend.fail("问题不存在");
        }
        List<Answer> matches = Catalog.newestFirst(answers, a -> a.questionID.equals(id));
        List<JsonObject> list = new ArrayList<>();
        for (Answer answer : Catalog.page(matches, call)) {
            JsonObject json = Backend.GSON.toJsonTree(answer).getAsJsonObject();
            Accounts.User user = backend.accounts.user(answer.userID);
            json.addProperty("name", user == null ? "" : user.name);
            json.addProperty("headPortrait", user == null ? "" : user.headPortrait);
            list.add(json);
        }
        Map<String, Object> reply = Backend.success();
        reply.put("allCount", matches.size());
        reply.put("list", list);
        return reply;
    }

    /** An answer is text or a picture; each one counts in the question's answerNum. */
    private Object answer(Backend.Call call) {
        Question question = question(call.param("id"));
        if (question == null) {
            return Backend.fail("问题不存在");
        }
        if (call.param("countent").isEmpty() && call.param("anquImage").isEmpty()) {
            return Backend.fail("请输入内容");
        }
        synchronized (question) {
            answers.add(new Answer(question.id, call.user.userID, call.param("countent"), call.param("anquImage")));
            question.answerNum++;
        }
        return Backend.success();
    }
}
