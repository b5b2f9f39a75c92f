/*
 * Part of the backend stand-in (see Backend): users, sessions and SMS codes, with the sign-up,
 * sign-in and password calls.
 */
package backend;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    public static class User {
        public final String userID;
        public final String telephone;

        User(String telephone, String userID) {
            this.telephone = telephone;
            this.userID = userID;
        }

        public String pwd;
        public String name;
        public String inviteCode;
        public String grade = "";
        public String gender = "";
        public String personalProfile = "";
        public String headPortrait = "";
        /** The wallet balance (assets) and the income from sales not yet withdrawn, in yuan. */
        public double balance;
        public double income;
    }

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersById = new ConcurrentHashMap<>();
    private final Map<String, User> usersByPhone = new ConcurrentHashMap<>();
    /** token → userID; each sign-in adds a token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** phone + "/" + codeType → the code last sent. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private int nextId = 1;

    Accounts(Backend backend) {
        this.backend = backend;
        backend.open("/2/xddDN/getValidCode", this::sendCode);
        backend.open("/2/xddDN/userRegister", this::register);
        backend.open("/2/xddDN/userLogin", this::login);
        backend.open("/2/xddDN/userCodeLogin", this::codeLogin);
        backend.open("/2/xddDN/resetPassword", this::resetPassword);
    }

    /** The user that these headers sign in, or null. */
    public User session(String userId, String token) {
        if (userId == null || token == null) {
            return null;
        }
        return userId.equals(sessions.get(token)) ? usersById.get(userId) : null;
    }

    public User user(String userId) {
        return userId == null ? null : usersById.get(userId);
    }

    private Object sendCode(Backend.Call call) {
        String phone = call.param("telephone");
        String type = call.param("codeType");
        if (!phone.matches("1[0-9]{10}")) {
            return Backend.fail("手机号格式不正确");
        }
        if (type.equals("regist") && usersByPhone.containsKey(phone)) {
            return Backend.fail("该手机号已注册");
        }
        if ((type.equals("resetPwd") || type.equals("payPwd")) && !usersByPhone.containsKey(phone)) {
            return Backend.fail("该手机号未注册");
        }
        if (!type.equals("regist") && !type.equals("login") && !type.equals("resetPwd") && !type.equals("payPwd")) {
            return Backend.fail("codeType不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "/" + type, code);
        backend.log("SMS to " + phone + " (" + type + "): " + code);
        return Backend.success();
    }

    private boolean codeMatches(String phone, String code, String... types) {
        for (String type : types) {
            if (!code.isEmpty() && code.equals(codes.get(phone + "/" + type))) {
                return true;
            }
        }
        return false;
    }

    /** Checks a code sent to this phone for this codeType, and uses it up (Wallet: payPwd). */
    boolean useCode(String phone, String code, String type) {
        return codeMatches(phone, code, type) && codes.remove(phone + "/" + type) != null;
    }

    private synchronized Object register(Backend.Call call) {
        String phone = call.param("telephone");
        String pwd = call.param("pwd");
        String name = call.param("name");
        // A new number that signed in with a login code finishes its registration with that code.
        if (!codeMatches(phone, call.param("validCode"), "regist", "login")) {
            return Backend.fail("验证码错误");
        }
        if (usersByPhone.containsKey(phone)) {
            return Backend.fail("该手机号已注册");
        }
        if (pwd.isEmpty() || name.isEmpty()) {
            return Backend.fail("请填写密码和昵称");
        }
        User user = new User(phone, "u" + (nextId++));
        user.pwd = pwd;
        user.name = name;
        user.inviteCode = String.format("%06d", random.nextInt(1000000));
        usersById.put(user.userID, user);
        usersByPhone.put(phone, user);
        codes.remove(phone + "/regist");
        codes.remove(phone + "/login");
        return signIn(user);
    }

    private Object login(Backend.Call call) {
        User user = usersByPhone.get(call.param("telephone"));
        if (user == null) {
            Map<String, Object> reply = Backend.fail("该手机号未注册");
            reply.put("isNew", true);
            return reply;
        }
        if (!user.pwd.equals(call.param("pwd"))) {
            return Backend.fail("密码错误");
        }
        return signIn(user);
    }

    private Object codeLogin(Backend.Call call) {
        String phone = call.param("telephone");
        if (!codeMatches(phone, call.param("validCode"), "login")) {
            return Backend.fail("验证码错误");
        }
        User user = usersByPhone.get(phone);
        if (user == null) {
            // The code stays valid: the app finishes the registration with it.
            Map<String, Object> reply = Backend.fail("请设置密码和昵称完成注册");
            reply.put("isNew", true);
            return reply;
        }
        codes.remove(phone + "/login");
        return signIn(user);
    }

    private Object resetPassword(Backend.Call call) {
        String phone = call.param("telephone");
        User user = usersByPhone.get(phone);
        if (user == null) {
            return Backend.fail("该手机号未注册");
        }
        if (!codeMatches(phone, call.param("validCode"), "resetPwd")) {
            return Backend.fail("验证码错误");
        }
        if (call.param("resetPwd").isEmpty()) {
            return Backend.fail("请填写新密码");
        }
        user.pwd = call.param("resetPwd");
        codes.remove(phone + "/resetPwd");
        return Backend.success();
    }

    private Map<String, Object> signIn(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), user.userID);
        Map<String, Object> reply = new LinkedHashMap<>(Backend.success());
        reply.put("isNew", false);
        reply.put("userID", user.userID);
        reply.put("token", token.toString());
        reply.put("inviteCode", user.inviteCode);
        reply.put("telephone", user.telephone);
        reply.put("name", user.name);
        return reply;
    }
}
