/*
 * Part of the backend stand-in (see Backend): what a user says of the app (feedback).
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
    }

    private Object postFeedback(Backend.Call call) {
        if (call.param("content").isEmpty() || call.param("email").isEmpty()) {
            return Backend.fail("请填写意见和联系方式");
        }
        feedback.add(new Feedback(call.user.userID, call.param("content"), call.param("email")));
        return Backend.success();
    }
}
