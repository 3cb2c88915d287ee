// Stand-in for the downloadable play-URL resolver (patch.apk, class
// com.jalvebex.newbee.external.LiveInfoResolver) that parser.PatchManager loads with a DexClassLoader:
// the real part is not available. It asks the API host it is given for the video
// (api/gamezone/gamevideo/get.htm) and answers the video's playUrl as the one source, protocol 1
// (a plain http file), standard definition only. Only java.* is used, as the loader's parent is the
// boot class loader. aapt.sh packs it as the asset "patch".
package com.jalvebex.newbee.external;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveInfoResolver {
	/** json: {"videoId", "secretKey", "chushouApiHost"}; answers {code, message, data:[{protocol, name, sdPlayUrl}]}. */
	public String resolve(String json) {
		try {
			String url = "http://" + field(json, "chushouApiHost") + "api/gamezone/gamevideo/get.htm?videoId="
					+ URLEncoder.encode(field(json, "videoId"), "UTF-8");
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			in.close();
			String answer = body.toString("UTF-8");
			String code = field(answer, "code");
			if (!"0".equals(code)) {
				return "{\"code\":" + code + ",\"message\":\"" + quote(field(answer, "message")) + "\"}";
			}
			return "{\"code\":0,\"message\":\"\",\"data\":[{\"protocol\":\"1\",\"name\":\"\",\"sdPlayUrl\":\""
					+ quote(field(answer, "playUrl")) + "\"}]}";
		} catch (Exception e) {
			return "{\"code\":-1,\"message\":\"" + quote(e.toString()) + "\"}";
		}
	}

	/** The first value of name in json: a string (unescaped) or a number. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
		if (!m.find()) {
			return "";
		}
		if (m.group(2) == null) {
			return m.group(1);
		}
		StringBuilder out = new StringBuilder();
		String s = m.group(2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	private static String quote(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}
}
