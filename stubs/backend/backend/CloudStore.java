/*
 * Stand-in for the app's backend (a game-streaming site's server), used by tests and the README's
 * start: the cloud-store upload host the Qiniu Android SDK 7.3.15 talks to (its zone pointed at this
 * server). Form upload: multipart POST / with token, key, crc32 and file. Resumable upload (v1):
 * POST /mkblk/<blockSize> and /bput/<ctx>/<offset> with "Authorization: UpToken <token>" and a chunk
 * as body, answering {ctx, crc32, offset ...}; then POST /mkfile/<size>/key/<urlsafe-base64 key>
 * with the blocks' last ctx comma-joined. Both end with {"key":..,"hash":..}. It keeps the bytes by
 * key; the site serves them at /cdn/<key>. Upload tokens are "ak:sig:urlsafe-base64(policy)" as the
 * SDK parses them, the sig an HMAC-SHA1 of the policy that this store checks.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudStore {
    private static final String ACCESS_KEY = "standin";
    private static final byte[] SECRET = "standin-secret".getBytes(StandardCharsets.UTF_8);
    private static final int BLOCK = 4 * 1024 * 1024;

    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();
    private long nextCtx = 1, nextReq = 1;

    /** Uploaded keys in upload order, with their bytes. */
    public Map<String, byte[]> objects() {
        synchronized (this) { return new LinkedHashMap<>(objects); }
    }

    public synchronized byte[] get(String key) { return key == null ? null : objects.get(key); }

    /** An upload token for bucket, good for an hour. */
    synchronized String token(String bucket) {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = b64(("{\"scope\":\"" + bucket + "\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + b64(hmac(policy)) + ":" + policy;
    }

    /** Answers an upload call, or null if the request is none. */
    synchronized BackendServer.Answer handle(BackendServer.Req req) {
        String p = req.path;
        if (!"POST".equals(req.method)) return null;
        if (p.equals("/")) {
            if (!valid(req.params.get("token"))) return answer(401, "{\"error\":\"bad token\"}");
            byte[] data = req.files.get("file");
            if (data == null) return answer(400, "{\"error\":\"file is empty\"}");
            String crc = req.params.get("crc32");
            if (crc != null && BackendServer.parseLong(crc, -1) != crc32(data)) return answer(406, "{\"error\":\"crc32 not match\"}");
            return stored(req.params.get("key"), data);
        }
        if (!p.startsWith("/mkblk/") && !p.startsWith("/bput/") && !p.startsWith("/mkfile/")) return null;
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("UpToken ") || !valid(auth.substring(8))) return answer(401, "{\"error\":\"bad token\"}");
        String[] seg = p.substring(1).split("/");
        if (seg[0].equals("mkblk")) {
            String ctx = "ctx" + nextCtx++;
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(req.body, 0, req.body.length);
            blocks.put(ctx, block);
            return chunk(ctx, req);
        }
        if (seg[0].equals("bput")) {
            ByteArrayOutputStream block = blocks.get(seg[1]);
            if (block == null) return answer(400, "{\"error\":\"no such ctx\"}");
            if (BackendServer.parseLong(seg[2], -1) != block.size()) return answer(400, "{\"error\":\"offset mismatch\"}");
            block.write(req.body, 0, req.body.length);
            return chunk(seg[1], req);
        }
        // mkfile/<size>[/key/<b64>][/mimeType/<b64>][/fname/<b64>][/x:name/<b64>]
        String key = null;
        for (int i = 2; i + 1 < seg.length; i += 2) {
            if (seg[i].equals("key")) key = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (String ctx : new String(req.body, StandardCharsets.UTF_8).split(",")) {
            ByteArrayOutputStream block = blocks.remove(ctx.trim());
            if (block == null) return answer(400, "{\"error\":\"no such ctx\"}");
            file.write(block.toByteArray(), 0, block.size());
        }
        if (file.size() != BackendServer.parseLong(seg[1], -1)) return answer(400, "{\"error\":\"size mismatch\"}");
        return stored(key, file.toByteArray());
    }

    private BackendServer.Answer chunk(String ctx, BackendServer.Req req) {
        byte[] body = req.body;
        return answer(200, BackendServer.toJson(BackendServer.obj("ctx", ctx, "checksum", "", "crc32", crc32(body),
                "offset", blocks.get(ctx).size(), "host", BackendServer.base(req),
                "expired_at", System.currentTimeMillis() / 1000 + 86400)));
    }

    private BackendServer.Answer stored(String key, byte[] data) {
        String hash = etag(data);
        if (key == null) key = hash;
        objects.put(key, data);
        return answer(200, BackendServer.toJson(BackendServer.obj("key", key, "hash", hash)));
    }

    private BackendServer.Answer answer(int status, String json) {
        // the SDK takes a reply as its store's only with an X-Reqid, and parses only application/json
        BackendServer.Answer a = new BackendServer.Answer(status, "application/json", json);
        a.headers.put("X-Reqid", "standin" + nextReq++);
        return a;
    }

    private boolean valid(String token) {
        if (token == null) return false;
        String[] parts = token.split(":");
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(b64(hmac(parts[2])))) return false;
        Matcher m = Pattern.compile("\"deadline\":(\\d+)").matcher(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        return m.find() && Long.parseLong(m.group(1)) > System.currentTimeMillis() / 1000;
    }

    private static byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().encodeToString(b); }

    private static long crc32(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return crc.getValue();
    }

    /** The store's hash: 0x16 + SHA-1 of a file up to 4 MB, else 0x96 + SHA-1 of the 4 MB blocks' SHA-1s. */
    private static String etag(byte[] data) {
        try {
            MessageDigest all = MessageDigest.getInstance("SHA-1");
            int blocks = 0;
            byte[] last = null;
            for (int at = 0; at < data.length || blocks == 0; at += BLOCK) {
                MessageDigest one = MessageDigest.getInstance("SHA-1");
                one.update(data, at, Math.min(BLOCK, data.length - at));
                last = one.digest();
                all.update(last);
                blocks++;
            }
            byte[] sha = blocks == 1 ? last : all.digest();
            byte[] out = new byte[21];
            out[0] = (byte) (blocks == 1 ? 0x16 : 0x96);
            System.arraycopy(sha, 0, out, 1, 20);
            return b64(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
