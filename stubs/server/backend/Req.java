//后台服务器替身（BackendServer）的一部分：解析一次请求。
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

//一次请求：表单或multipart参数、上传的文件、session
class Req {
	final Map<String, String> p = new HashMap<String, String>();
	byte[] file;
	String sid, newSid;
	JSONObject user;

	Req(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			form(query);
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("multipart")) {
			multipart(new String(body, ISO_8859_1));
		} else {
			form(new String(body, UTF_8));
		}
		Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("cookie")));
		sid = m.find() ? m.group(1) : null;
	}

	private void form(String s) {
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
	}

	//边界为******：从第一个边界开始按name取
	private void multipart(String s) {
		int start = s.indexOf("--******");
		if (start < 0) {
			return;
		}
		for (String part : s.substring(start + 8).split("--\\*{6}")) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (part.startsWith("--") || head < 0 || !name.find()) {
				continue;
			}
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			if (part.substring(0, head).contains("filename=")) {
				file = value.getBytes(ISO_8859_1);
			} else {
				put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
			}
		}
	}

	private void put(String k, String v) {
		if (!v.isEmpty() && !v.equals("null")) {
			p.put(k, v);
		}
	}

	String s(String k) {
		return p.get(k);
	}

	int i(String k, int def) {
		return p.containsKey(k) ? (int) Double.parseDouble(p.get(k)) : def;
	}
}
