/*
 * Stand-in for the app's backend (a game-streaming site's server), used by tests and the README's
 * start. One plain HTTP server on a loopback port (the JDK's com.sun.net.httpserver) answers every
 * host the app's server setting (chushoulu.kas) points at: the API (/jellyfish-server/), the chat
 * room (/jellyfish-chatroom/), the update check (/osm-common/osmcommon, XML), the push-IP lookup
 * (/dnionpush), the cloud-store upload (CloudStore), the files it is asked for (/files/<name>) and
 * the web pages the app opens. Site keeps what it is sent in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {
    /** The placeholder key util/HttpUtils.sign (and the app's RequestSigner) signs with. */
    static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";

    private final HttpServer http;
    final Site site = new Site(this);
    final CloudStore store = new CloudStore();
    private final Map<String, byte[]> files = new HashMap<>();
    /** {path, fields} of the requests, newest last. */
    private final List<Object[]> requests = new ArrayList<>();
    /** app_name -> {versionCode, versionName, desc, file name} of the newest release. */
    private final Map<String, String[]> releases = new HashMap<>();

    /** A request as the handlers see it: form/query fields decoded, multipart file parts apart. */
    static class Req {
        String method, path, host;
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        byte[] body;
        String header(String name) { return headers.get(name.toLowerCase()); }
        Map<String, String> headers = new HashMap<>();
    }

    /** An answer: status, content type, body and extra headers. */
    static class Answer {
        int status = 200;
        String type;
        byte[] body;
        Map<String, String> headers = new HashMap<>();
        Answer(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Answer(int status, String type, String text) { this(status, type, text.getBytes(StandardCharsets.UTF_8)); }
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on 127.0.0.1:" + server.port());
    }

    // ---- test-facing --------------------------------------------------------------------------

    /** Fields of the last request whose path ends with pathEnd (e.g. "chat/send.htm"), or null. */
    public synchronized Map<String, String> lastRequest(String pathEnd) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (((String) requests.get(i)[0]).endsWith(pathEnd)) {
                @SuppressWarnings("unchecked")
                Map<String, String> fields = (Map<String, String>) requests.get(i)[1];
                return fields;
            }
        }
        return null;
    }

    /** Bytes served at /files/<name> (update APK, libcsfun.so, patch.apk, splash.png ...). */
    public synchronized void setFile(String name, byte[] bytes) { files.put(name, bytes); }

    synchronized boolean hasFile(String name) { return files.containsKey(name); }

    /**
     * Makes the update check for appName (the app's package, com.jalvebex.funcso, com.jalvebex.newbee)
     * offer this release; its file is served at /files/<fileName>.
     */
    public synchronized void setRelease(String appName, int versionCode, String versionName, String desc,
                                        String fileName, byte[] bytes) {
        files.put(fileName, bytes);
        releases.put(appName, new String[] {String.valueOf(versionCode), versionName, desc, fileName});
    }

    /** The users, rooms, posts, comments ... the site keeps. */
    public Site site() { return site; }

    /** The cloud store: uploaded keys and their bytes. */
    public CloudStore store() { return store; }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            if (ex.getRequestURI().getPath().endsWith("/rqd/async")) {
                // the crash reporter's uploads (binary bodies): taken and dropped
                readAll(ex.getRequestBody());
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            Req req = read(ex);
            synchronized (this) {
                requests.add(new Object[] {req.path, req.params});
                if (requests.size() > 2000) requests.remove(0); // the chat poll asks every second
                answer = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, "text/plain", String.valueOf(e));
        }
        for (Map.Entry<String, String> h : answer.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (answer.type != null) ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        // "api/profile//update.htm" and apiBaseUrl + "/m/..." give double slashes: one is meant
        req.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        req.host = ex.getRequestHeaders().getFirst("Host");
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        req.body = readAll(ex.getRequestBody());
        String type = req.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(req.body, StandardCharsets.ISO_8859_1), req.params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(req, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
        return req;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(Req req, String boundary) {
        byte[] b = req.body;
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2; // past the boundary line's CRLF
            int next = indexOf(b, sep, start);
            if (next < 0 || start > b.length) break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(b, headEnd + 4, next - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) {
                req.files.put(name, content);
                req.fileNames.put(name, fileName);
            } else if (name != null) {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Answer route(Req req) throws Exception {
        String p = req.path;
        if (p.startsWith("/jellyfish-server/api/") || p.startsWith("/jellyfish-chatroom/chat/")) {
            Object answer = site.api(p.substring(p.indexOf('/', 1) + 1), req);
            return answer instanceof Answer ? (Answer) answer : json(answer);
        }
        if (p.equals("/osm-common/osmcommon")) return update(req);
        if (p.equals("/dnionpush")) {
            // the push-IP lookup: the RTMP host the push URLs name, this server's own host
            List<String> ips = Collections.singletonList(hostName(req));
            return json(obj("sug", ips, "bak", ips));
        }
        if (p.startsWith("/files/")) {
            byte[] bytes = files.get(p.substring(7));
            return bytes == null ? new Answer(404, "text/plain", "no such file") : new Answer(200, "application/octet-stream", bytes);
        }
        if (p.startsWith("/cdn/")) {
            byte[] bytes = store.get(URLDecoder.decode(p.substring(5), "UTF-8"));
            return bytes == null ? new Answer(404, "text/plain", "no such key") : new Answer(200, "application/octet-stream", bytes);
        }
        if (p.startsWith("/img/") && p.endsWith(".png")) return new Answer(200, "image/png", png(p.substring(5)));
        Answer upload = store.handle(req);
        if (upload != null) return upload;
        String page = site.page(p, req);
        if (page != null) return new Answer(200, "text/html; charset=utf-8", page);
        return new Answer(404, "text/plain", "not found: " + p);
    }

    /** The update check: XML in the form UpdateService and UpdateManager parse. */
    private Answer update(Req req) {
        Map<String, String> p = req.params;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        String[] release = releases.get(p.get("app_name"));
        if (!signed(p, "appsig")) {
            xml.append("<response rc=\"-1\"><message>sign error</message></response>");
        } else if (release == null || Integer.parseInt(release[0]) <= parseInt(p.get("app_version"), 0)) {
            xml.append("<response rc=\"1\"><message>no update</message></response>");
        } else {
            xml.append("<response rc=\"0\">")
                    .append("<apk_updateDesc>").append(esc(release[2])).append("</apk_updateDesc>")
                    .append("<apk_version>").append(esc(release[1])).append("</apk_version>")
                    .append("<apk_versionCode>").append(release[0]).append("</apk_versionCode>")
                    .append("<apk_versionName>").append(esc(release[1])).append("</apk_versionName>")
                    .append("<uri>").append(esc(base(req) + "/files/" + release[3])).append("</uri>")
                    .append("</response>");
        }
        return new Answer(200, "text/xml; charset=utf-8", xml.toString());
    }

    // ---- helpers shared with Site and CloudStore ------------------------------------------------

    /**
     * True if p carries no signature field, or the field holds the app's signature. The app signs
     * RequestParams.toString() ("k=v&...", values unencoded) with util/HttpUtils.sign: it splits that
     * text again on '&' and '=' (keeping the part after the first '='; "k" alone gives "k=null"),
     * sorts the names case-insensitively and takes the lowercase hex MD5 of
     * SIGN_KEY + "&" + "k=v&...". This does the same over the fields received, so values holding
     * '&' or '=' check out as the app signed them.
     */
    static boolean signed(Map<String, String> p, String signField) {
        String sign = p.get(signField);
        if (sign == null) return true;
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().equals(signField)) continue;
            query.append(query.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        Map<String, String> pairs = new HashMap<>();
        for (String param : query.toString().split("&")) {
            String[] pair = param.split("=");
            if (pair.length > 0) pairs.put(pair[0], pair.length > 1 ? pair[1] : null);
        }
        List<String> keys = new ArrayList<>(pairs.keySet());
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        StringBuilder toSign = new StringBuilder(SIGN_KEY);
        for (String k : keys) toSign.append('&').append(k).append('=').append(pairs.get(k));
        return sign.equals(md5(toSign.toString()));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    static long parseLong(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** "http://host:port" as the client addressed this server. */
    static String base(Req req) { return "http://" + (req.host != null ? req.host : "127.0.0.1"); }

    static String hostName(Req req) {
        String h = req.host != null ? req.host : "127.0.0.1";
        return h.contains(":") ? h.substring(0, h.lastIndexOf(':')) : h;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Answer json(Object value) {
        return new Answer(200, "application/json;charset=UTF-8", toJson(value));
    }

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** A small solid picture for the images the site names (preset avatars, gift and notice icons). */
    private static byte[] png(String name) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
