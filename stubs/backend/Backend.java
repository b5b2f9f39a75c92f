/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server that answers the
 * paths the app calls, in the JSON shapes its beans read, from state kept from earlier calls.
 * Operator data (grades, subjects, covers, banners, the latest version) comes from seed.json.
 * Start it with `Backend.start(port)`, or run its main with the port as the argument.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

    /** A backend call: returns the reply as an object that Gson writes. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** One request: its params (query and form), its JSON body, and the signed-in user. */
    public static class Call {
        public final String path;
        public final Map<String, String> params;
        public final JsonObject json;
        public final byte[] body;
        public final Map<String, String> headers;
        public Accounts.User user;

        Call(String path, Map<String, String> params, JsonObject json, byte[] body, Map<String, String> headers) {
            this.path = path;
            this.params = params;
            this.json = json;
            this.body = body;
            this.headers = headers;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static Backend running;

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> signedIn = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final JsonObject seed;
    public final Accounts accounts;
    public final Profile profile;

    private Backend(int port) throws IOException {
        seed = readSeed();
        accounts = new Accounts(this);
        profile = new Profile(this);
        new Social(this);
        new Catalog(this);
        new Questions(this);
        new Uploads(this);
        new Publishing(this);
        new Course(this);
        new Orders(this);
        new Wallet(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("backend listening on http://127.0.0.1:" + port);
    }

    /** Starts the backend on this port, or answers the one already running in this JVM. */
    public static synchronized Backend start(int port) throws IOException {
        if (running == null) {
            running = new Backend(port);
        }
        return running;
    }

    public static synchronized Backend get() {
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    /** A path that anyone may call. */
    public void open(String path, Route route) {
        routes.put(path, route);
        signedIn.put(path, false);
    }

    /** A path that needs the userID and token headers of a signed-in user. */
    public void signedIn(String path, Route route) {
        routes.put(path, route);
        signedIn.put(path, true);
    }

    /** The server's log; it also stands in for the SMS gateway. */
    public void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    public List<String> logLines() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static Map<String, Object> success() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("flag", "success");
        return reply;
    }

    public static Map<String, Object> fail(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("flag", "fail");
        reply.put("message", message);
        return reply;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonObject json = null;
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (contentType != null && contentType.startsWith("application/json") && body.length > 0) {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            Map<String, String> headers = new HashMap<>();
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
            }
            Call call = new Call(path, params, json, body, headers);
            Route route = routes.get(path);
            Object result;
            if (route == null) {
                status = 404;
                result = fail("no such path");
            } else if (signedIn.get(path) && (call.user = accounts.session(headers.get("userid"), headers.get("token"))) == null) {
                result = fail("tokenOutDate");
            } else {
                result = route.handle(call);
            }
            if (result instanceof byte[]) {
                reply = (byte[]) result;
                type = "application/octet-stream";
            } else {
                reply = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
            log(exchange.getRequestMethod() + " " + path + " " + params + " -> " + status);
        } catch (Exception e) {
            status = 500;
            reply = GSON.toJson(fail(String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
            log(exchange.getRequestMethod() + " " + path + " failed: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject readSeed() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
