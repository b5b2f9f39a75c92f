/*
 * Part of the backend stand-in (see Backend): what a user says of the app (feedback), and the
 * user's own profile (getMySetting, updateMySetting: avatar, name, gender, intro on Accounts.User).
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Profile {

    public static class Feedback {
        public final String userID;
        public final String content;
        public final String email;
        public final long time = System.currentTimeMillis();

        Feedback(String userID, String content, String email) {
            this.userID = userID;
            this.content = content;
            this.email = email;
        }
    }

    public final List<Feedback> feedback = Collections.synchronizedList(new ArrayList<Feedback>());

    Profile(Backend backend) {
        backend.signedIn("/2/xddDN/postFeedback", this::postFeedback);
        backend.signedIn("/2/xddDN/getMySetting", this::getMySetting);
        backend.signedIn("/2/xddDN/updateMySetting", this::updateMySetting);
    }

    private Object getMySetting(Backend.Call call) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("headPortrait", call.user.headPortrait);
        data.put("name", call.user.name);
        data.put("personalProfile", call.user.personalProfile);
        data.put("gender", call.user.gender);
        Map<String, Object> reply = Backend.success();
        reply.put("data", data);
        return reply;
    }

    /** Writes the four fields as sent; the name may not be empty, the gender is 男, 女 or none. */
    private Object updateMySetting(Backend.Call call) {
        String gender = call.param("gender");
        if (call.param("name").isEmpty() || !(gender.isEmpty() || gender.equals("男") || gender.equals("女"))) {
            return Backend.fail("资料格式不正确");
        }
        call.user.name = call.param("name");
        call.user.headPortrait = call.param("headPortrait");
        call.user.gender = gender;
        call.user.personalProfile = call.param("personalProfile");
        return Backend.success();
    }

    private Object postFeedback(Backend.Call call) {
        if (call.param("content").isEmpty() || call.param("email").isEmpty()) {
            return Backend.fail("请填写意见和联系方式");
        }
        feedback.add(new Feedback(call.user.userID, call.param("content"), call.param("email")));
        return Backend.success();
    }
}
