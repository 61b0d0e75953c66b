//后台服务器的替身：代替app真实的后台（接口 /data/...，文件 /upload/...），127.0.0.1:18080，JDK HttpServer + fastjson，数据全在内存里。
//初始数据来自 stubs/server/backend/seed.json；只由测试和启动类调用。
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	static final String COIN = "00000000000000000010";
	static final SecureRandom RANDOM = new SecureRandom();
	static final Map<String, Api> routes = new HashMap<String, Api>();
	static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	//页面（按id和imageID）、页面所在的书、句子（listMore，按id）
	static final Map<String, JSONObject> pages = new HashMap<String, JSONObject>(), bookOf = new HashMap<String, JSONObject>(), sentences = new HashMap<String, JSONObject>();
	static JSONObject db;
	static HttpServer server;
	static int seq = 1000;

	interface Api {
		JSONObject call(Req q) throws Exception;
	}

	static class NoUser extends RuntimeException {
	}

	/*----------------------------测试用的接口----------------------------*/

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		db = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/backend/seed.json")), UTF_8));
		for (String k : new String[] {"sessions", "codes"}) {
			db.put(k, new JSONObject());
		}
		for (JSONObject b : t("books")) {
			for (Map.Entry<String, Object> e : db.getJSONObject("bookDefaults").entrySet()) {
				b.putIfAbsent(e.getKey(), e.getValue());
			}
			for (JSONObject p : objs(b.getJSONArray("contentJsonList"))) {
				for (String k : new String[] {"id", "imageID"}) {
					pages.put(p.getString(k), p);
					bookOf.put(p.getString(k), b);
				}
				for (JSONObject s : objs(p.getJSONArray("listMore"))) {
					sentences.put(s.getString("id"), s);
				}
			}
		}
		for (JSONObject u : t("users")) {
			coupons(u);
		}
		routes();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", BackendServer::handle);
		server.start();
	}

	//服务器的全部数据（表名 -> JSONArray），测试读取用
	public static synchronized JSONObject data() {
		return db;
	}

	//给账号（id、用户名、邮箱或手机号）加钻石
	public static synchronized void credit(String account, int diamonds) {
		JSONObject u = one("users", "id", account) != null ? one("users", "id", account) : account(account);
		u.put("moliDiamod", u.getIntValue("moliDiamod") + diamonds);
	}

	//确认最近一个未支付的订单（getAlipaySign/getWeixinSign生成），返回该订单，没有则null
	public static synchronized JSONObject confirmOrder() {
		// With real Alipay or WeChat Pay, an order is marked paid when the payment service
		// notifies the server. Here nothing does that, so an order stays at paid 0 until a test
		// calls this. It always takes the last unpaid order added, whichever user made it.
		List<JSONObject> l = all("orders", "paid", 0);
		if (l.isEmpty()) {
			return null;
		}
		JSONObject o = l.get(l.size() - 1), u = one("users", "id", o.get("userID"));
		o.put("paid", 1);
		u.put("moliDiamod", u.getIntValue("moliDiamod") + o.getIntValue("num"));
		add("diamondLog", "userID", u.get("id"), "type", 1, "payType", o.get("payType"), "num", o.get("num"));
		return o;
	}

	//提供新版本的app
	public static synchronized void offerVersion(int versionCode, String versionName) throws IOException {
		String apk = "/apk/mlsw" + versionCode + ".apk";
		files.put(apk, Media.zip(new HashMap<String, byte[]>()));
		db.put("version", obj("versionCode", versionCode, "versionName", versionName, "size", "1M", "description", versionName, "apk", "http://127.0.0.1:18080/upload" + apk));
	}

	//所有session失效
	public static synchronized void expireSessions() {
		db.getJSONObject("sessions").clear();
	}

	//最后发给手机号或邮箱的验证码
	public static synchronized String lastCode(String phoneOrEmail) {
		return db.getJSONObject("codes").getString(phoneOrEmail);
	}

	//书的版本加1，app会看到新版本
	public static synchronized void bumpBookVersion(String bookID) {
		JSONObject b = one("books", "id", bookID);
		b.put("version", b.getIntValue("version") + 1);
	}

	//某个路径送出这些字节（null：恢复原来的文件）
	public static synchronized void replaceFile(String path, byte[] b) {
		if (b == null) {
			files.remove(path);
		} else {
			files.put(path, b);
		}
	}

	/*----------------------------请求处理----------------------------*/

	static synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), UTF_8).trim();
			if (path.startsWith("/upload/")) {
				byte[] b = file(path.substring(7));
				if (b == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
				} else {
					send(ex, "application/octet-stream", b);
				}
				return;
			}
			Api api = routes.get(path);
			if (api == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			Req q = new Req(ex);
			q.user = one("users", "id", q.sid == null ? null : db.getJSONObject("sessions").getString(q.sid));
			JSONObject r;
			try {
				r = api.call(q);
			} catch (NoUser e) {
				r = res(9, "请先登录");
			} catch (Exception e) {
				e.printStackTrace();
				r = res(500, String.valueOf(e));
			}
			if (q.newSid != null) {
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + q.newSid + "; Path=/");
			}
			send(ex, "application/json;charset=UTF-8", JSON.toJSONString(r, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	static void send(HttpExchange ex, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	//上传的文件、书包（由seed数据生成）、其它按扩展名给占位文件
	static byte[] file(String path) throws IOException {
		Matcher m = Pattern.compile("/pack/(\\w+)/\\1\\.zip").matcher(path);
		if (files.containsKey(path)) {
			return files.get(path);
		}
		if (m.matches() && one("books", "id", m.group(1)) != null) {
			return bookPack(one("books", "id", m.group(1)));
		}
		return Media.placeholder(path);
	}

	//<id>/<id>.txt（version为书的版本减1）加上页面用到的图片、声音（按文件名）
	static byte[] bookPack(JSONObject b) throws IOException {
		String id = b.getString("id");
		JSONObject txt = (JSONObject) b.clone();
		txt.put("version", b.getIntValue("version") - 1);
		String json = JSON.toJSONString(txt, SerializerFeature.DisableCircularReferenceDetect);
		Map<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
		zip.put(id + "/", null);
		zip.put(id + "/" + id + ".txt", json.getBytes(UTF_8));
		Matcher m = Pattern.compile("/[\\w/]*/(\\w+)\\.(png|jpg|gif|mp3|mp4)").matcher(json);
		while (m.find()) {
			zip.put(id + "/" + m.group(1) + "." + m.group(2), Media.placeholder(m.group()));
			if (!m.group(2).startsWith("mp")) {
				zip.put(id + "/" + m.group(1) + "_thumb." + m.group(2), Media.placeholder(m.group()));
				zip.put(id + "/" + m.group(1) + "_270x270." + m.group(2), Media.placeholder(m.group()));
			}
		}
		return Media.zip(zip);
	}

	/*----------------------------数据工具----------------------------*/

	static JSONObject res(int state, Object msg) {
		return obj("state", state, "msg", msg == null ? "" : msg);
	}

	static JSONObject ok(Object msg) {
		return res(0, msg);
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static JSONArray arr(String table) {
		if (db.getJSONArray(table) == null) {
			db.put(table, new JSONArray());
		}
		return db.getJSONArray(table);
	}

	static List<JSONObject> objs(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Object o : a == null ? new JSONArray() : a) {
			l.add((JSONObject) o);
		}
		return l;
	}

	static List<JSONObject> t(String table) {
		return objs(arr(table));
	}

	static boolean match(JSONObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			if (!String.valueOf(kv[i + 1]).equals(o.getString((String) kv[i]))) {
				return false;
			}
		}
		return true;
	}

	static List<JSONObject> all(String table, Object... kv) {
		return filter(t(table), o -> match(o, kv));
	}

	static JSONObject one(String table, Object... kv) {
		List<JSONObject> l = all(table, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	static JSONObject add(String table, Object... kv) {
		JSONObject o = obj(kv);
		o.putIfAbsent("time", now());
		arr(table).add(o);
		return o;
	}

	static void remove(String table, Object... kv) {
		arr(table).removeIf(o -> match((JSONObject) o, kv));
	}

	static List<JSONObject> filter(List<JSONObject> l, Predicate<JSONObject> p) {
		l.removeIf(p.negate());
		return l;
	}

	//按time从新到旧
	static List<JSONObject> newest(List<JSONObject> l) {
		Collections.reverse(l);
		l.sort(Comparator.comparing((JSONObject o) -> o.getString("time")).reversed());
		return l;
	}

	//按offset、length分页（没有则全部）
	static JSONArray page(List<JSONObject> l, Req q, Function<JSONObject, Object> f) {
		int from = Math.min(q.i("offset", 0), l.size());
		return map(l.subList(from, Math.min(from + q.i("length", l.size()), l.size())), f);
	}

	static JSONArray map(List<JSONObject> l, Function<JSONObject, Object> f) {
		JSONArray a = new JSONArray();
		for (JSONObject o : l) {
			a.add(f.apply(o));
		}
		return a;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String id(String prefix) {
		return prefix + (++seq);
	}

	static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
	}

	static String save(String path, byte[] b) {
		files.put(path, b);
		return path;
	}

	static JSONObject me(Req q) {
		if (q.user == null) {
			throw new NoUser();
		}
		return q.user;
	}

	static String uid(Req q) {
		return me(q).getString("id");
	}

	static JSONObject book(String id) {
		return one("books", "id", id);
	}

	static JSONObject account(String name) {
		for (JSONObject u : t("users")) {
			if (name != null && (name.equals(u.getString("email")) || name.equals(u.getString("phoneNum")) || name.equals(u.getString("userName")))) {
				return u;
			}
		}
		return null;
	}

	/*----------------------------输出格式----------------------------*/

	static JSONObject userOut(JSONObject u) {
		JSONObject o = (JSONObject) u.clone();
		o.remove("password");
		o.put("userID", u.get("id"));
		int listen = 0, coins = 0;
		for (JSONObject l : all("listenLog", "userID", u.get("id"))) {
			listen += l.getIntValue("seconds");
		}
		for (JSONObject l : all("toolsLog", "userID", u.get("id"), "toolsID", COIN)) {
			coins += l.getIntValue("num");
		}
		o.put("listenDuration", listen);
		o.put("toolsCountList", new JSONArray(Collections.singletonList(obj("id", COIN, "toolsID", COIN, "toolsCount", coins))));
		return o;
	}

	//列表里的其他用户
	static JSONObject who(Object userID, Object... kv) {
		JSONObject u = one("users", "id", userID), o = obj(kv);
		o.put("userID", userID);
		o.put("nickname", u.get("nickname"));
		o.put("portraitUser", u.get("portraitUser"));
		o.put("description", u.get("description"));
		return o;
	}

	static JSONObject bookOut(JSONObject b, Req q) {
		JSONObject o = (JSONObject) b.clone(), a = one("users", "id", b.get("userID"));
		o.remove("contentJsonList");
		o.put("pack", "/pack/" + b.get("id") + "/" + b.get("id") + ".zip");
		o.put("nickname", a.get("nickname"));
		o.put("portraitUser", a.get("portraitUser"));
		o.put("isCollect", q.user != null && one("collects", "userID", q.user.get("id"), "moliID", b.get("id")) != null ? 1 : 0);
		return o;
	}

	static JSONObject books(List<JSONObject> l, Req q) {
		return ok(page(l, q, b -> bookOut(b, q)));
	}

	static List<JSONObject> books(JSONArray ids) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Object id : ids) {
			l.add(book((String) id));
		}
		return l;
	}

	static List<JSONObject> publicBooks() {
		return newest(all("books", "isPublic", 1));
	}

	static boolean friends(Object a, Object b) {
		return one("friends", "askUserID", a, "otherUserID", b, "state", 1) != null || one("friends", "askUserID", b, "otherUserID", a, "state", 1) != null;
	}

	//isPublic：1公开，2好友（订阅者也可见），3自己
	static boolean visible(JSONObject b, Req q) {
		String me = q.user == null ? null : q.user.getString("id"), author = b.getString("userID");
		int pub = b.getIntValue("isPublic");
		return pub == 1 || author.equals(me) || pub == 2 && (friends(me, author) || one("subscribes", "userID", me, "friendID", author) != null);
	}

	static boolean owned(JSONObject b, String userID) {
		return b.getIntValue("price") == 0 || b.getString("userID").equals(userID) || one("buys", "userID", userID, "moliID", b.get("id")) != null;
	}

	//我的收藏、喜欢、阅读、购买
	static JSONObject myBooks(String table, Req q) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject x : newest(all(table, "userID", uid(q)))) {
			l.add(book(x.getString("moliID")));
		}
		String name = q.s("bookName");
		return books(filter(l, b -> name == null || b.getString("name").contains(name)), q);
	}

	static JSONObject collectionOut(JSONObject c) {
		JSONObject o = (JSONObject) c.clone();
		o.put("nickname", one("users", "id", c.get("userID")).get("nickname"));
		o.put("bookSum", all("books", "collectionID", c.get("id")).size());
		return o;
	}

	static JSONObject groupOut(JSONObject g, Req q) {
		JSONObject o = (JSONObject) g.clone();
		o.put("num", all("members", "groupID", g.get("id")).size());
		o.put("newMessageNum", g.getString("userID").equals(uid(q)) ? all("applies", "groupID", g.get("id")).size() : 0);
		return o;
	}

	static JSONObject groups(List<JSONObject> l, Req q) {
		return ok(obj("count", l.size(), "list", page(newest(l), q, g -> groupOut(g, q))));
	}

	static boolean member(JSONObject g, String userID) {
		return one("members", "groupID", g.get("id"), "userID", userID) != null;
	}

	//新账号的优惠券
	static void coupons(JSONObject u) {
		for (JSONObject c : t("couponTypes")) {
			JSONObject k = (JSONObject) c.clone();
			k.put("id", id("K"));
			k.put("userID", u.get("id"));
			k.put("isUsed", 0);
			arr("coupons").add(k);
		}
	}

	static List<JSONObject> validCoupons(Req q, boolean valid) {
		String now = now();
		return filter(all("coupons", "userID", uid(q)), c -> valid == (c.getIntValue("isUsed") == 0 && c.getString("endingTimeStr").compareTo(now) > 0));
	}

	//按天合计（yyyy-MM-dd）
	static JSONObject perDay(String table, String key, Req q) {
		Map<String, Integer> days = new TreeMap<String, Integer>(Comparator.reverseOrder());
		for (JSONObject l : all(table, "userID", uid(q))) {
			days.merge(l.getString("time").substring(0, 10), l.getIntValue(key), Integer::sum);
		}
		List<JSONObject> l = new ArrayList<JSONObject>();
		days.forEach((day, n) -> l.add(obj("time", day, "totals", n)));
		return ok(page(l, q, x -> x));
	}

	//在所有书的页面里找 word 相同且有 key 的项
	static JSONObject findWord(Object node, String word, String key) {
		if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			if (o.getString("word") != null && o.getString("word").equalsIgnoreCase(word) && o.getString(key) != null) {
				return o;
			}
			node = new JSONArray(new ArrayList<Object>(o.values()));
		}
		if (node instanceof JSONArray) {
			for (Object o : (JSONArray) node) {
				JSONObject r = findWord(o, word, key);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	static boolean spend(JSONObject u, int num) {
		if (u.getIntValue("moliDiamod") < num) {
			return false;
		}
		u.put("moliDiamod", u.getIntValue("moliDiamod") - num);
		add("diamondLog", "userID", u.get("id"), "type", 2, "num", num);
		return true;
	}

	static JSONObject order(Req q, int payType) {
		return add("orders", "id", id("O"), "userID", uid(q), "num", q.i("num", 0), "price", q.s("price"), "subject", q.s("subject"), "payType", payType, "paid", 0);
	}

	/*----------------------------账号----------------------------*/

	static JSONObject login(Req q, JSONObject u) {
		q.newSid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		db.getJSONObject("sessions").put(q.newSid, u.get("id"));
		return ok(userOut(u));
	}

	static JSONObject newUser(Object... kv) {
		JSONObject u = add("users", "id", id("U"), "sex", "2", "portraitUser", "/portrait/default.png", "moliDiamod", 0, "hasEnrollMatch", 0, "subscriptPrice", 0);
		u.putAll(obj(kv));
		coupons(u);
		return u;
	}

	static JSONObject register(Req q, String key, String to) {
		if (one("users", key, to) != null) {
			return res(1, "该账号已注册");
		}
		if (!verified(to)) {
			return res(2, "验证码未验证");
		}
		if (one("users", "nickname", q.s("nickname")) != null) {
			return res(3, "昵称已被使用");
		}
		arr("verified").remove(to);
		return login(q, newUser(key, to, "nickname", q.s("nickname"), "password", q.s("password")));
	}

	//验证码：打印到stdout，lastCode可读
	static JSONObject sendCode(String to) {
		if (to == null) {
			return res(1, "号码为空");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		db.getJSONObject("codes").put(to, code);
		System.out.println("[backend] code for " + to + ": " + code);
		return ok("验证码已发送");
	}

	static JSONObject checkCode(String to, String code) {
		if (code == null || !code.equals(db.getJSONObject("codes").getString(to))) {
			return res(1, "验证码错误");
		}
		arr("verified").add(to);
		return ok("");
	}

	static boolean verified(String to) {
		return to != null && arr("verified").contains(to);
	}

	static JSONObject newPassword(Req q, String key, String to) {
		JSONObject u = one("users", key, to);
		if (u == null || !verified(to)) {
			return res(1, "验证未通过");
		}
		if (q.s("passwordNewAgain") != null && !q.s("passwordNewAgain").equals(q.s("passwordNew"))) {
			return res(2, "两次密码不一致");
		}
		u.put("password", q.s("passwordNew"));
		arr("verified").remove(to);
		return ok("密码修改成功");
	}

	/*----------------------------接口----------------------------*/

	static void on(String path, Api api) {
		routes.put(path, api);
	}

	static void routes() {
		on("/data/isLogin", q -> res(q.user == null ? 1 : 0, ""));
		on("/data/loginByEmailAndUserNameAndPhoneNum", q -> {
			JSONObject u = account(q.s("accountName"));
			if (u == null) {
				return res(1, "账号不存在");
			}
			if (q.s("password") == null || !q.s("password").equals(u.getString("password"))) {
				return res(2, "密码错误");
			}
			return login(q, u);
		});
		on("/data/visitorLogin", q -> {
			JSONObject u = one("users", "mac", q.s("mac"));
			if (u == null) {
				u = newUser("nickname", "游客", "mac", q.s("mac"), "guest", 1);
			}
			JSONObject r = login(q, u);
			r.put("id", u.get("id"));
			return r;
		});
		on("/data/otherLoginForMoli", q -> {
			JSONObject u = one("users", "socialID", q.s("socialID"), "socialType", q.s("type"));
			if (u != null) {
				return login(q, u);
			}
			JSONObject r = login(q, newUser("socialID", q.s("socialID"), "socialType", q.s("type"), "nickname", q.s("nickName")));
			r.put("state", 1);
			return r;
		});
		on("/data/exit", q -> {
			db.getJSONObject("sessions").remove(q.sid);
			return ok("");
		});
		on("/data/appuser/registerNew", q -> register(q, "email", q.s("email")));
		on("/data/appuser/registerByPhoneNum", q -> register(q, "phoneNum", q.s("phoneNum")));
		on("/data/appuser/isPhoneSignUp", q -> res(one("users", "phoneNum", q.s("phoneNum")) == null ? 0 : 1, ""));
		on("/data/appuser/isEmailSignUp", q -> res(one("users", "email", q.s("email")) == null ? 0 : 1, ""));
		on("/data/yxb/sendSmsCode", q -> sendCode(q.s("phone")));
		on("/data/yxb/checkSmsCode", q -> checkCode(q.s("phone"), q.s("qrCode")));
		on("/data/moli/sendEmailCode", q -> sendCode(q.s("email")));
		on("/data/moli/checkEmailCode", q -> checkCode(q.s("email"), q.s("qrCode")));
		on("/data/forgot/forgotPasswordServlet", q -> one("users", "email", q.s("email")) == null ? res(1, "邮箱未注册") : sendCode(q.s("email")));
		on("/data/forgot/getSecurityCode", q -> {
			for (Map.Entry<String, Object> e : db.getJSONObject("codes").entrySet()) {
				if (e.getValue().equals(q.s("securityCode"))) {
					return checkCode(e.getKey(), q.s("securityCode"));
				}
			}
			return res(1, "验证码错误");
		});
		on("/data/forgot/getNewPassword", q -> newPassword(q, "email", q.s("email")));
		on("/data/forgot/getNewPasswordByPhone", q -> newPassword(q, "phoneNum", q.s("phone")));
		on("/data/appuser/getMyself", q -> ok(userOut(me(q))));
		on("/data/appuser/getUserInfo", q -> {
			JSONObject u = one("users", "id", q.s("userID"));
			return u == null ? res(1, "") : ok(userOut(u));
		});
		on("/data/appuser/save", q -> {
			JSONObject u = me(q), other = one("users", "nickname", q.s("nickname"));
			if (other != null && other != u) {
				return res(1, "昵称已被使用");
			}
			for (String k : new String[] {"phoneNum", "email"}) {
				if (q.s(k) != null && (!verified(q.s(k)) || one("users", k, q.s(k)) != null)) {
					return res(2, "验证未通过");
				}
				arr("verified").remove(q.s(k));
			}
			for (String k : new String[] {"nickname", "sex", "age", "address", "description", "phoneNum", "email"}) {
				if (q.s(k) != null) {
					u.put(k, q.s(k));
				}
			}
			return ok(userOut(u));
		});
		on("/data/appuser/password", q -> {
			JSONObject u = me(q);
			if (q.s("oldPW") == null || !q.s("oldPW").equals(u.getString("password"))) {
				return res(1, "原密码错误");
			}
			if (q.s("newPW1") == null || !q.s("newPW1").equals(q.s("newPW2"))) {
				return res(2, "两次密码不一致");
			}
			u.put("password", q.s("newPW1"));
			return ok("");
		});
		on("/data/appuser/imageSave", q -> {
			JSONObject u = me(q);
			if (q.file == null) {
				return res(1, "");
			}
			u.put("portraitUser", save("/portrait/" + u.get("id") + "/" + id("F") + ".png", q.file));
			return ok(u.get("portraitUser"));
		});

		//首页、列表
		on("/data/moli/getMoliBookCounts", q -> ok(obj("bookSum", publicBooks().size())));
		on("/data/moli/getLastVersionForAndroid", q -> ok(db.get("version")));
		on("/data/moli/getLatestMoLiList", q -> books(publicBooks(), q));
		on("/data/moli/getMoLiListByCategory", q -> books(publicBooks(), q));
		on("/data/moLiBookAppIndexDisplay/getAppIndexDisplayContent", q -> ok(page(t("index"), q, x -> {
			JSONObject o = (JSONObject) x.clone();
			o.remove("books");
			o.put("bookList", map(books(x.getJSONArray("books")).subList(0, Math.min(6, x.getJSONArray("books").size())), b -> bookOut(b, q)));
			return o;
		})));
		on("/data/moLiBookAppIndexDisplay/getAppIndexDisplayAllBook", q -> books(books(one("index", "id", q.s("indexDisplayID")).getJSONArray("books")), q));
		on("/data/moli/getMoLiBanner", q -> ok(arr("banners")));
		on("/data/moli/banner/getMoLiBannerBtn", q -> ok(arr("bannerBtns")));
		on("/data/moli/getMoLiBookByMoliID", q -> book(q.s("moliID")) == null ? res(1, "") : ok(bookOut(book(q.s("moliID")), q)));
		on("/data/moli/getUserMoliLike", q -> myBooks("likes", q));
		on("/data/moli/getUserMoliRead", q -> myBooks("reads", q));
		on("/data/moli/getUserMoliCollect", q -> myBooks("collects", q));
		on("/data/moli/getUserBuyBookList", q -> myBooks("buys", q));
		on("/data/moli/addOrCancleUserMoliCollect", q -> {
			if (one("collects", "userID", uid(q), "moliID", q.s("moliID")) != null) {
				remove("collects", "userID", uid(q), "moliID", q.s("moliID"));
				return res(1, "");
			}
			add("collects", "userID", uid(q), "moliID", book(q.s("moliID")).get("id"));
			return ok("");
		});
		on("/data/moliBookGradedRead/getAppBookGradedRead", q -> ok(page(t("graded"), q, g -> obj("id", g.get("id"), "name", g.get("name"), "description", g.get("description"), "img", g.get("img"), "bookSum", g.getJSONArray("books").size()))));
		on("/data/moliBookGradedRead/getBookByGradedReadID", q -> books(books(one("graded", "id", q.s("gradedReadID")).getJSONArray("books")), q));
		on("/data/moli/getBookByCollectionID", q -> {
			JSONObject c = one("collections", "id", q.s("collectionID"));
			if (c == null) {
				return res(1, "");
			}
			List<JSONObject> l = filter(newest(all("books", "collectionID", c.get("id"))), b -> visible(b, q));
			return ok(obj("bookCollection", collectionOut(c), "bookList", page(l, q, b -> bookOut(b, q))));
		});
		on("/data/moli/getMoLiListByUser", q -> books(filter(newest(all("books", "userID", q.s("userID"))), b -> visible(b, q) && (q.s("collectionID") == null || q.s("collectionID").equals(b.getString("collectionID")))), q));
		on("/data/moli/getMoLiListByUserIsFriend", q -> books(filter(newest(all("books", "userID", q.s("userID"))), b -> b.getIntValue("isPublic") <= 2), q));
		on("/data/moli/searchMoliBookNameAll", q -> books(filter(publicBooks(), b -> q.s("bookName") == null || b.getString("name").toLowerCase().contains(q.s("bookName").toLowerCase())), q));
		on("/data/moli/getSimilarBook", q -> {
			JSONObject b = book(q.s("bookID"));
			List<JSONObject> l = filter(publicBooks(), x -> x != b && (x.get("userID").equals(b.get("userID")) || x.get("collectionID").equals(b.get("collectionID"))));
			return books(l.subList(0, Math.min(6, l.size())), q);
		});
		on("/data/moli/getCreatedUser", q -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject u : t("users")) {
				int sum = all("books", "userID", u.get("id")).size();
				if (sum > 0 && (q.s("nickname") == null || u.getString("nickname").contains(q.s("nickname")))) {
					l.add(who(u.get("id"), "id", u.get("id"), "sex", u.get("sex"), "bookSum", sum, "subscribeNum", all("subscribes", "friendID", u.get("id")).size(), "subscriptPrice", u.get("subscriptPrice")));
				}
			}
			return ok(page(l, q, x -> x));
		});

		//读书
		on("/data/moli/isBookBuy", q -> res(owned(book(q.s("bookID")), uid(q)) ? 0 : 1, ""));
		on("/data/moli/addBookBuy", q -> {
			JSONObject u = me(q), b = book(q.s("bookID"));
			if (owned(b, uid(q))) {
				return ok("");
			}
			if (q.i("num", -1) != b.getIntValue("price")) {
				return res(2, "价格不符");
			}
			if (!spend(u, b.getIntValue("price"))) {
				return res(1, "钻石不足");
			}
			add("buys", "userID", u.get("id"), "moliID", b.get("id"), "num", b.get("price"));
			return ok("");
		});
		on("/data/moli/isBookShare", q -> res(one("shares", "userID", uid(q), "moliID", q.s("bookID")) != null ? 0 : 1, ""));
		on("/data/moli/addBookShare", q -> {
			remove("shares", "userID", uid(q), "moliID", q.s("bookID"));
			add("shares", "userID", uid(q), "moliID", q.s("bookID"));
			return ok("");
		});
		on("/data/moli/addMoliReadNum", q -> {
			JSONObject b = book(q.s("moliID"));
			b.put("readNum", b.getIntValue("readNum") + 1);
			remove("reads", "userID", uid(q), "moliID", b.get("id"));
			add("reads", "userID", uid(q), "moliID", b.get("id"));
			return ok("");
		});
		on("/data/moli/addMoliLikeCount", q -> {
			JSONObject b = book(q.s("moliID"));
			if (one("likes", "userID", uid(q), "moliID", b.get("id")) == null) {
				b.put("like", b.getIntValue("like") + 1);
				add("likes", "userID", uid(q), "moliID", b.get("id"));
			}
			return ok("");
		});
		on("/data/moli/getProxyList", q -> ok(page(all("proxies", "moliID", q.s("moliID")), q, x -> obj("proxy", x.get("proxy")))));
		on("/data/moli/addMoliToolsLog", q -> {
			add("toolsLog", "userID", uid(q), "contentID", q.s("contentID"), "toolsID", q.s("toolsID"), "num", q.i("toolsNum", 1));
			return ok("");
		});
		on("/data/moli/addUserListenDuration", q -> {
			add("listenLog", "userID", uid(q), "seconds", q.i("seconds", 0));
			return ok("");
		});
		on("/data/moli/getUserContentTools", q -> {
			int n = 0;
			for (JSONObject l : all("toolsLog", "userID", uid(q), "contentID", q.s("contentID"), "toolsID", COIN)) {
				n += l.getIntValue("num");
			}
			return ok(obj("id", q.s("contentID"), "toolsID", COIN, "toolsCount", n));
		});
		on("/data/moli/getAudioByWord", q -> {
			JSONObject w = findWord(arr("books"), q.s("word"), "audio");
			return w == null ? res(1, "") : ok(obj("audio", w.get("audio")));
		});
		on("/data/voice/getIDByWord", q -> {
			JSONObject w = findWord(arr("books"), q.s("word"), "swf");
			return w == null ? res(1, "") : ok(w.getString("swf").replaceAll(".*/|\\..*", ""));
		});
		on("/data/moli/addUserUseIFlyNum", q -> {
			add("ifly", "userID", uid(q), "moliID", q.s("moliID"));
			return ok("");
		});
		//跟读（每页一个录音）
		on("/data/moli/addUserContentAudioUpload", q -> {
			if (q.file == null) {
				return res(1, "");
			}
			remove("follows", "userID", uid(q), "contentID", q.s("contentID"));
			String audio = save("/follow/" + uid(q) + "/" + id("F") + ".mp3", q.file);
			add("follows", "userID", uid(q), "moliID", q.s("moliID"), "contentID", q.s("contentID"), "audio", audio);
			return ok(obj("audio", audio));
		});
		on("/data/moli/getUserContentRecordByContent", q -> ok(map(all("follows", "userID", uid(q), "contentID", q.s("contentID")), f -> obj("audio", f.get("audio")))));
		on("/data/moli/addUserContentRecordForMatch", q -> {
			for (String c : String.valueOf(q.s("allContentID")).split(",")) {
				if (one("follows", "userID", uid(q), "contentID", c) == null) {
					return res(5, "");
				}
			}
			add("matches", "userID", uid(q), "moliID", q.s("moliID"), "allContentID", q.s("allContentID"));
			return ok("");
		});

		//热点（用户在页面上标的字）
		on("/data/moli/getHotspotUserByImage", q -> ok(page(newest(all("hots", "imageID", q.s("imageID"))), q, h -> who(h.get("userID")))));
		on("/data/moli/getImageHotspotByUser", q -> {
			JSONObject h = one("hots", "imageID", q.s("imageID"), "userID", q.s("userID"));
			return h == null ? res(1, "") : ok(h);
		});
		on("/data/moli/uploadUserAudio", q -> q.file == null ? res(1, "") : ok(obj("audioPath", save("/hot/" + uid(q) + "/" + id("F") + ".mp3", q.file))));
		on("/data/moli/addUserImageHotSpotNew", q -> {
			JSONArray separate = JSON.parseArray(q.s("separate") == null ? "[]" : q.s("separate"));
			JSONObject h = one("hots", "userID", uid(q), "imageID", q.s("imageID"));
			if (separate.isEmpty()) {
				remove("hots", "userID", uid(q), "imageID", q.s("imageID"));
				return res(3, "");
			}
			if (h == null) {
				h = add("hots", "id", id("H"), "userID", uid(q), "imageID", pages.get(q.s("imageID")).get("imageID"));
			}
			h.put("rowNum", q.i("rowNum", 0));
			h.put("colNum", q.i("colNum", 0));
			h.put("separate", separate);
			h.put("time", now());
			return ok(h.get("id"));
		});
		on("/data/moli/getMoliUserImageHotspot", q -> ok(page(newest(all("hots", "userID", uid(q))), q, h -> {
			JSONObject o = (JSONObject) h.clone(), b = bookOf.get(h.getString("imageID"));
			o.put("bookName", b.get("name"));
			o.put("bookType", b.get("type"));
			o.put("imagePath", pages.get(h.getString("imageID")).get("imagePath"));
			return o;
		})));

		//句子录音
		on("/data/moli/addUserAudioUpload", q -> {
			String s = q.s("sentenceID");
			if (q.file == null || s == null) {
				return res(1, "");
			}
			if (!s.contains("-")) {
				remove("records", "userID", uid(q), "sentenceID", s);
			}
			String audio = save("/record/" + uid(q) + "/" + id("F") + ".mp3", q.file);
			return ok(add("records", "id", id("R"), "userID", uid(q), "contentID", q.s("contentID"), "moliID", bookOf.get(q.s("contentID")).get("id"), "sentenceID", s, "audio", audio));
		});
		on("/data/moli/getUserRecordByContent", q -> ok(page(all("records", "userID", q.s("userID"), "contentID", q.s("contentID")), q, r -> obj("id", r.get("id"), "sentenceID", r.get("sentenceID"), "audio", r.get("audio")))));
		on("/data/moli/deleteUserRecord", q -> {
			if (one("records", "id", q.s("recordID"), "userID", uid(q)) == null) {
				return res(1, "");
			}
			remove("records", "id", q.s("recordID"));
			return ok("");
		});
		on("/data/moli/getOtherRecordByContentID", q -> {
			Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
			for (JSONObject r : newest(all("records", "contentID", q.s("contentID")))) {
				if (!r.get("userID").equals(uid(q))) {
					users.putIfAbsent(r.getString("userID"), who(r.get("userID")));
				}
			}
			return ok(page(new ArrayList<JSONObject>(users.values()), q, x -> x));
		});
		on("/data/moli/getMoliBookUserRecordCount", q -> ok(obj("recordCount", filter(all("records", "userID", uid(q), "moliID", q.s("moliID")), r -> sentences.containsKey(r.getString("sentenceID"))).size())));
		//全部句子都录了才打包：<bookId>/<录音id>!<句子id>.mp3
		on("/data/moli/packUserSentenceRecord", q -> {
			JSONObject b = book(q.s("moliID"));
			String bid = b.getString("id");
			Map<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
			zip.put(bid + "/", null);
			for (JSONObject p : objs(b.getJSONArray("contentJsonList"))) {
				for (JSONObject s : objs(p.getJSONArray("listMore"))) {
					JSONObject r = one("records", "userID", uid(q), "sentenceID", s.get("id"));
					if (r == null) {
						return res(5, "");
					}
					zip.put(bid + "/" + r.get("id") + "!" + s.get("id") + ".mp3", files.get(r.getString("audio")));
				}
			}
			JSONObject k = one("packs", "userID", uid(q), "moliID", bid);
			if (k == null) {
				String id = id("P");
				k = add("packs", "id", id, "userID", uid(q), "moliID", bid, "packPath", "/userrecord/" + id + "/" + bid + ".zip", "version", 0);
			}
			k.put("version", k.getIntValue("version") + 1);
			files.put(k.getString("packPath"), Media.zip(zip));
			return ok(k.get("id"));
		});
		on("/data/moli/getMoliRecordPackageUser", q -> ok(page(newest(all("packs", "moliID", q.s("moliID"))), q, k -> who(k.get("userID"), "id", k.get("id"), "packPath", k.get("packPath"), "version", k.get("version")))));
		on("/data/moli/getUserHistoryRecord", q -> ok(page(newest(all("records", "userID", uid(q))), q, r -> {
			JSONObject s = sentences.get(r.getString("sentenceID"));
			return obj("id", r.get("id"), "createTime", r.get("time"), "bookName", book(r.getString("moliID")).get("name"), "sentenceOriginal", s == null ? "" : s.get("original"),
					"sentenceID", r.get("sentenceID"), "imagePath", pages.get(r.getString("contentID")).get("imagePath"), "audio", r.get("audio"));
		})));

		//作者、订阅、优惠券、支付
		on("/data/friend/getMoliFriendInfo", q -> {
			JSONObject f = one("users", "id", q.s("friendID"));
			if (f == null) {
				return res(1, "");
			}
			String fid = f.getString("id"), me = uid(q);
			List<JSONObject> l = newest(all("books", "userID", fid));
			int[] count = new int[4];
			JSONArray covers = new JSONArray();
			for (JSONObject b : l) {
				count[b.getIntValue("isPublic")]++;
				if (covers.size() < 5) {
					covers.add(obj("img", b.get("cover")));
				}
			}
			JSONArray collections = new JSONArray(), comments = new JSONArray();
			for (JSONObject c : all("collections", "userID", fid)) {
				collections.add(collectionOut(c));
			}
			for (JSONObject c : newest(all("comments", "friendID", fid))) {
				comments.add(obj("title", c.get("title"), "comment", c.get("comment"), "score", c.get("score"), "timeStr", c.get("time"), "nickname", one("users", "id", c.get("userID")).get("nickname")));
			}
			return ok(who(fid, "id", fid, "descriptionLong", f.get("descriptionLong"), "subscriptPrice", f.get("subscriptPrice"), "bookTotalCount", l.size(), "bookPublicCount", count[1],
					"bookFriendCount", count[2], "bookSelfCount", count[3], "friendBuyCount", all("subscribes", "friendID", fid).size(),
					"isFriend", friends(me, fid) ? 1 : one("friends", "askUserID", me, "otherUserID", fid, "state", 0) != null ? 2 : 0,
					"collectionList", collections, "commentList", comments, "coverPathList", covers));
		});
		on("/data/moli/isSubscribeMoliFriend", q -> res(uid(q).equals(q.s("friendID")) || one("subscribes", "userID", uid(q), "friendID", q.s("friendID")) != null ? 0 : 1, ""));
		//num为订阅价，或用一张有效优惠券打折后的价
		on("/data/moli/addSubscribeMoliFriend", q -> {
			JSONObject u = me(q), f = one("users", "id", q.s("friendID"));
			if (one("subscribes", "userID", u.get("id"), "friendID", f.get("id")) != null) {
				return ok("");
			}
			int price = f.getIntValue("subscriptPrice"), num = q.i("num", -1);
			boolean coupon = false;
			for (JSONObject c : validCoupons(q, true)) {
				coupon |= (int) (price * c.getDoubleValue("couponsDiscount")) == num;
			}
			if (num != price && !coupon) {
				return res(2, "价格不符");
			}
			if (!spend(u, num)) {
				return res(1, "钻石不足");
			}
			add("subscribes", "userID", u.get("id"), "friendID", f.get("id"), "num", num);
			return ok("");
		});
		on("/data/moli/userUseCoupons", q -> {
			JSONObject c = one("coupons", "id", q.s("couponsID"), "userID", uid(q), "isUsed", 0);
			if (c == null) {
				return res(1, "");
			}
			c.put("isUsed", 1);
			c.put("useType", q.s("useType"));
			c.put("otherID", q.s("otherID"));
			return ok("");
		});
		on("/data/moli/getUserCouponDataList", q -> ok(validCoupons(q, true)));
		on("/data/moli/getUserCouponInvalidDataList", q -> ok(validCoupons(q, false)));
		on("/data/moli/getMoliFiendCommentDataList", q -> ok(page(newest(all("comments", "friendID", q.s("friendID"))), q, c -> obj("title", c.get("title"), "comment", c.get("comment"), "score", c.get("score"),
				"timeStr", c.get("time"), "nickname", one("users", "id", c.get("userID")).get("nickname")))));
		on("/data/moli/addUserComment", q -> {
			add("comments", "friendID", q.s("friendID"), "userID", uid(q), "title", q.s("title"), "comment", q.s("comment"), "score", q.i("score", 0));
			return ok("");
		});
		//friendID订阅了的作者
		on("/data/moli/getUserSubscribeDataList", q -> ok(page(newest(all("subscribes", "userID", q.s("friendID"))), q, s -> who(s.get("friendID"), "id", s.get("friendID"), "timeStr", s.get("time")))));
		on("/data/moli/getAlipaySign", q -> {
			JSONObject o = order(q, 1);
			// A real Alipay app-payment order string also carries the merchant's partner and
			// seller fields and is signed with the merchant's RSA key. Here it holds only these
			// four fields, and sign is a plain lower-case MD5 of the string.
			String info = "out_trade_no=\"" + o.get("id") + "\"&subject=\"" + o.get("subject") + "\"&total_fee=\"" + o.get("price") + "\"&num=\"" + o.get("num") + "\"";
			return ok(obj("orderInfo", info, "sign", md5(info)));
		});
		on("/data/moli/getWeixinSign", q -> {
			JSONObject o = order(q, 2);
			String nonce = UUID.randomUUID().toString().replace("-", ""), time = String.valueOf(new Date().getTime() / 1000);
			// WeChat Pay's APP sign is the upper-case MD5 of the sorted key=value pairs plus the
			// merchant API key. This sign is a lower-case MD5 of bare values joined in a fixed
			// order, with num and price mixed in. prepayid is this server's own order id rather
			// than one issued by WeChat's unified-order call.
			return ok(obj("appid", "wxmolishuwu", "partnerid", "1900000109", "prepayid", o.get("id"), "package", "Sign=WXPay", "noncestr", nonce, "timestamp", time,
					"sign", md5("wxmolishuwu" + "1900000109" + o.get("id") + o.get("num") + o.get("price") + nonce + time)));
		});
		//充值num为正，消费为负（MainDiamondAdapter显示时取反）
		on("/data/moli/getUserDiamondLog", q -> ok(page(newest(all("diamondLog", "userID", uid(q))), q, d -> obj("timeStr", d.get("time"), "type", d.get("type"), "payType", d.get("payType"),
				"num", d.getIntValue("type") == 1 ? d.getIntValue("num") : -d.getIntValue("num")))));
		on("/data/moli/getUserToolsLog", q -> perDay("toolsLog", "num", q));
		on("/data/moli/getUserListenDurationLog", q -> perDay("listenLog", "seconds", q));
		on("/data/moli/addUserFeedback", q -> {
			add("feedback", "userID", uid(q), "contact", q.s("contact"), "content", q.s("content"));
			return ok("");
		});

		//好友：friends表 state 0申请中，1好友
		on("/data/friend/askAddFriend", q -> {
			String me = uid(q), other = q.s("otherUserID");
			if (one("users", "id", other) == null || me.equals(other) || friends(me, other)) {
				return res(1, "");
			}
			remove("friends", "askUserID", me, "otherUserID", other);
			add("friends", "askUserID", me, "otherUserID", other, "message", q.s("message"), "state", 0);
			return ok("");
		});
		on("/data/friend/friendList", q -> {
			String me = uid(q);
			return ok(page(newest(filter(all("friends", "state", 1), f -> f.get("askUserID").equals(me) || f.get("otherUserID").equals(me))), q, f -> {
				Object other = f.get("askUserID").equals(me) ? f.get("otherUserID") : f.get("askUserID");
				return who(other, "otherID", other, "time", f.get("time"), "message", f.get("message"));
			}));
		});
		on("/data/friend/beAskedList", q -> ok(page(newest(all("friends", "otherUserID", uid(q), "state", 0)), q, f -> who(f.get("askUserID"), "otherID", f.get("askUserID"), "time", f.get("time"), "message", f.get("message")))));
		on("/data/friend/agreeOrDenyFriend", q -> {
			JSONObject f = one("friends", "askUserID", q.s("otherUserID"), "otherUserID", uid(q), "state", 0);
			if (f == null) {
				return res(1, "");
			}
			if (q.i("operateType", 1) == 0) {
				f.put("state", 1);
				f.put("time", now());
			} else {
				remove("friends", "askUserID", q.s("otherUserID"), "otherUserID", uid(q));
			}
			return ok("");
		});
		on("/data/friend/removeFriend", q -> {
			if (!friends(uid(q), q.s("otherUserID"))) {
				return res(1, "");
			}
			remove("friends", "askUserID", uid(q), "otherUserID", q.s("otherUserID"));
			remove("friends", "askUserID", q.s("otherUserID"), "otherUserID", uid(q));
			return ok("");
		});
		on("/data/friend/isFriend", q -> {
			String me = uid(q), other = q.s("otherUserID");
			return res(me.equals(other) || friends(me, other) ? 0 : one("friends", "askUserID", me, "otherUserID", other, "state", 0) != null ? 2 : 1, "");
		});

		//学习小组：members成员，applies入组申请
		on("/data/LearnGroup/getUserAddedLearnGroup", q -> groups(filter(t("groups"), g -> member(g, uid(q))), q));
		on("/data/LearnGroup/getUserUnaddLearnGroup", q -> groups(filter(t("groups"), g -> !member(g, uid(q))), q));
		on("/data/LearnGroup/getUserCreatedLearnGroup", q -> ok(page(newest(all("groups", "userID", uid(q))), q, g -> groupOut(g, q))));
		on("/data/LearnGroup/applyLearnGroup", q -> {
			JSONObject g = one("groups", "id", q.s("groupID"));
			if (g == null || member(g, uid(q))) {
				return res(1, "");
			}
			remove("applies", "groupID", g.get("id"), "userID", uid(q));
			add("applies", "id", id("Y"), "groupID", g.get("id"), "userID", uid(q), "content", q.s("content"));
			return ok("");
		});
		on("/data/LearnGroup/creatLearnGroup", q -> {
			String id = id("G");
			add("groups", "id", id, "groupName", q.s("groupName"), "description", q.s("description"), "userID", uid(q), "img", q.file == null ? "/group/default.png" : save("/group/" + id + "/" + id("F") + ".png", q.file));
			add("members", "groupID", id, "userID", uid(q));
			return ok(id);
		});
		on("/data/LearnGroup/editLearnGroup", q -> {
			JSONObject g = one("groups", "id", q.s("groupID"), "userID", uid(q));
			if (g == null) {
				return res(1, "");
			}
			g.put("groupName", q.s("groupName"));
			g.put("description", q.s("description"));
			if (q.file != null) {
				g.put("img", save("/group/" + g.get("id") + "/" + id("F") + ".png", q.file));
			}
			return ok("");
		});
		on("/data/LearnGroup/getGroupByGroupID", q -> {
			JSONObject g = one("groups", "id", q.s("groupID"));
			return g == null ? res(1, "") : ok(groupOut(g, q));
		});
		on("/data/LearnGroup/getLearnGroupUserList", q -> {
			JSONObject g = one("groups", "id", q.s("groupID"));
			return ok(page(all("members", "groupID", g.get("id")), q, m -> who(m.get("userID"), "id", m.get("userID"), "groupID", g.get("id"), "adminID", g.get("userID"))));
		});
		on("/data/LearnGroup/getApplyLearnGroupDataList", q -> ok(page(newest(all("applies", "groupID", q.s("groupID"))), q, a -> who(a.get("userID"), "id", a.get("id"), "groupID", a.get("groupID"), "content", a.get("content")))));
		on("/data/LearnGroup/agreeLearnGroupApply", q -> {
			JSONObject a = one("applies", "id", q.s("applyID")), g = a == null ? null : one("groups", "id", a.get("groupID"), "userID", uid(q));
			if (g == null) {
				return res(1, "");
			}
			remove("applies", "id", a.get("id"));
			if (!member(g, a.getString("userID"))) {
				add("members", "groupID", g.get("id"), "userID", a.get("userID"));
			}
			return ok("");
		});
		on("/data/LearnGroup/refuseLearnGroupApply", q -> {
			JSONObject a = one("applies", "id", q.s("applyID"));
			if (a == null || one("groups", "id", a.get("groupID"), "userID", uid(q)) == null) {
				return res(1, "");
			}
			remove("applies", "id", a.get("id"));
			return ok("");
		});
		//管理员踢人或成员自己退出；管理员不能退出
		on("/data/LearnGroup/deleteMember", q -> {
			JSONObject g = one("groups", "id", q.s("groupID"));
			String u = q.s("userID");
			if (g == null || u == null || u.equals(g.getString("userID")) || !uid(q).equals(g.getString("userID")) && !uid(q).equals(u)) {
				return res(1, "");
			}
			remove("members", "groupID", g.get("id"), "userID", u);
			return ok("");
		});
		on("/data/LearnGroup/dismissGroup", q -> {
			JSONObject g = one("groups", "id", q.s("groupID"), "userID", uid(q));
			if (g == null) {
				return res(1, "");
			}
			for (String table : new String[] {"members", "applies"}) {
				remove(table, "groupID", g.get("id"));
			}
			remove("groups", "id", g.get("id"));
			return ok("");
		});
		//成员的句子录音，按书分组
		on("/data/LearnGroup/getAddedLearnGroupInfo", q -> {
			Map<Object, JSONObject> byBook = new LinkedHashMap<Object, JSONObject>();
			for (JSONObject r : newest(all("records", "userID", q.s("userID")))) {
				JSONObject b = book(r.getString("moliID"));
				if (q.s("moliID") == null || q.s("moliID").equals(b.get("id"))) {
					byBook.computeIfAbsent(b.get("id"), k -> obj("moliID", k, "name", b.get("name"), "coverPath", b.get("cover"), "recordTime", r.get("time"), "recordList", new JSONArray()))
							.getJSONArray("recordList").add(obj("audio", r.get("audio")));
				}
			}
			return ok(page(new ArrayList<JSONObject>(byBook.values()), q, x -> x));
		});
	}
}
