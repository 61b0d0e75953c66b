/*
 * Sends a form-encoded POST to a path under the app's configured base address and returns the
 * response body as one string. It shares the session cookie with ApplicationAttrs: it reads the
 * stored value before sending and overwrites it with the first part of any Set-Cookie header after
 * reading the reply.
 */
package com.talneza.molishuwu.server;

import android.content.Context;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.util.ApplicationAttrs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

//登录、注册、找回密码用，不检查登录状态；有session时带上cookie
public class MainLoginService {

	public String post(Context context, String url, Map<String, Object> params) throws Exception {
		String CHARSET = "UTF-8";
		//参数拼接为 k1=v1&k2=v2（null值发送为"null"）
		StringBuilder data = new StringBuilder();
		if(params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if(data.length() > 0) {
					data.append("&");
				}
				// Each key and value is URL-encoded in UTF-8, in the map's iteration order, so
				// {a=1, b="x y"} becomes a=1&b=x+y.
				data.append(URLEncoder.encode(entry.getKey(), CHARSET)).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
			}
		}

		ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
		String urlPath = context.getString(R.string.appIp) + url.trim();
		HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
		if(applicationAttrs.getSessionId() != null) {
			conn.setRequestProperty("cookie", applicationAttrs.getSessionId());
		}

		// Every request header, the cookie included, must be set before this call opens the
		// connection.
		OutputStream os = conn.getOutputStream();
		os.write(data.toString().getBytes(CHARSET));
		os.flush();
		os.close();
		StringBuilder sb = new StringBuilder();
		BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), CHARSET));
		String line;
		while((line = responseReader.readLine()) != null) {
			// readLine drops line breaks, so a multi-line body comes back joined into one line.
			sb.append(line);
		}
		responseReader.close();

		//保存session：JSESSIONID=...
		String cookie = conn.getHeaderField("Set-Cookie");
		if(cookie != null) {
			applicationAttrs.setSessionId(cookie.split(";")[0]);
		}
		return sb.toString();
	}
}
