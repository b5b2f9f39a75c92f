/*
 * Part of the backend stand-in (see Backend): upload tokens (getDNVideoToken, getDNVideoToken2),
 * the uploads that the Qiniu stand-in (com.qiniu.android.storage.UploadManager) posts with them to
 * /upload, and the stored files, served back under /files/<key>; <file url>?avinfo answers a
 * video's duration, read from its MP4 header, in the shape of Qiniu's avinfo.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Uploads {

    /** An upload token: who asked for it, the key it is bound to (videos) and when it expires. */
    static class Grant {
        final String userID;
        final String key;
        final long expires = System.currentTimeMillis() + 3600 * 1000L;

        Grant(String userID, String key) {
            this.userID = userID;
            this.key = key;
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    /** key → the stored bytes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Uploads(Backend backend) {
        this.backend = backend;
        backend.signedIn("/2/xddDN/getDNVideoToken", this::token);
        backend.signedIn("/2/xddDN/getDNVideoToken2", this::token);
        backend.open("/upload", this::upload);
    }

    /** A token for one upload; a video's token comes with the key the video is stored under. */
    private Object token(Backend.Call call) {
        String type = call.param("uploadType");
        if (!type.equals("image") && !type.equals("video")) {
            return Backend.fail("uploadType不正确");
        }
        // Qiniu's upload tokens are put policies signed with an access key that carry their own
        // scope and deadline; here a token is 16 random bytes written as 32 hex digits, which
        // means nothing by itself and is checked only against grants, with the one-hour expiry
        // that Grant sets.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        String key = type.equals("video") ? call.user.userID + "video" + System.currentTimeMillis() : null;
        grants.put(token.toString(), new Grant(call.user.userID, key));
        Map<String, Object> reply = new LinkedHashMap<>(Backend.success());
        reply.put("qiniuToken", token.toString());
        if (key != null) {
            reply.put("qiniuKey", key);
        }
        return reply;
    }

    private Object upload(Backend.Call call) {
        Map<String, byte[]> parts = multipart(call);
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : "";
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
        byte[] data = parts.get("file");
        Grant grant = grants.get(token);
        if (grant == null || grant.expires < System.currentTimeMillis()) {
            return error("invalid upload token");
        }
        // An upload without a key fails here, where Qiniu stores such a file under its content
        // hash.
        if (key.isEmpty() || (grant.key != null && !grant.key.equals(key))) {
            return error("key does not match the token");
        }
        if (data == null) {
            return error("file is missing");
        }
        files.put(key, data);
        backend.open("/files/" + key, c -> file(key, c));
        backend.log("stored " + key + " (" + data.length + " bytes) for " + grant.userID);
        // Qiniu's default reply to an upload also gives the file's hash; this one gives only the
        // key.
        return Collections.singletonMap("key", key);
    }

    /** The stored bytes, or with ?avinfo the video's duration in seconds. */
    private Object file(String key, Backend.Call call) {
        byte[] data = files.get(key);
        if (!call.params.containsKey("avinfo")) {
            return data;
        }
        double seconds = mp4Duration(data);
        if (seconds < 0) {
            return error("not an MP4 video");
        }
        // Qiniu's avinfo reads any audio or video and also gives a format object and each stream's
        // codec fields; here only an MP4 header is read, and the reply holds one stream with only
        // its duration, as a string with three decimals.
        Map<String, String> stream = Collections.singletonMap("duration", String.format(Locale.ROOT, "%.3f", seconds));
        return Collections.singletonMap("streams", Collections.singletonList(stream));
    }

    private static Map<String, Object> error(String message) {
        return Collections.singletonMap("error", message);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Backend.Call call) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = call.headers.get("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[call.body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(call.body, 0, data, 2, call.body.length);
        byte[] blankLine = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headEnd = indexOf(data, blankLine, start);
            int next = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(data, start, headEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, headEnd + 4, next));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Seconds from an MP4 file's movie header (moov/mvhd), or -1 when it has none. */
    static double mp4Duration(byte[] data) {
        try {
            int[] moov = box(data, 0, data.length, "moov");
            int[] mvhd = moov == null ? null : box(data, moov[0], moov[1], "mvhd");
            if (mvhd == null) {
                return -1;
            }
            int start = mvhd[0];
            boolean wide = data[start] == 1;
            long timescale = uint(data, start + (wide ? 20 : 12), 4);
            long duration = uint(data, start + (wide ? 24 : 16), wide ? 8 : 4);
            return timescale == 0 ? -1 : (double) duration / timescale;
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** The content range {start, end} of the first box of this type in [from, to), or null. */
    private static int[] box(byte[] data, int from, int to, String type) {
        int at = from;
        while (at + 8 <= to) {
            long size = uint(data, at, 4);
            int header = 8;
            if (size == 1) {
                size = uint(data, at + 8, 8);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < header || at + size > to) {
                return null;
            }
            if (new String(data, at + 4, 4, StandardCharsets.ISO_8859_1).equals(type)) {
                return new int[]{at + header, (int) (at + size)};
            }
            at += size;
        }
        return null;
    }

    private static long uint(byte[] data, int at, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[at + i] & 0xff);
        }
        return value;
    }
}
