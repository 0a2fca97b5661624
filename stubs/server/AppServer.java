// Stand-in for the app maker's server (questionbank.example, updates.example, coupon.example,
// apps.example and the pay/licence hosts), which is not available here. Plain JDK HttpServer with
// all state in memory; tests start it in-process and route the app's plain-http requests to it
// through the JVM's http.proxyHost/http.proxyPort properties. Licence and payment calls always
// refuse, so nothing here makes the app paid.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AppServer {
	/** Key texts of the app's two DES schemes (Encryptor = "enc1", IdEncoder = "enc2"). */
	public static final String KEY1 = "KEY_PLACEHOLDER", KEY2 = "DES_KEY_PLACEHOLDER";
	public static final String COOKIE_NAME = "kjcjsid";

	public static class User {
		public int id, sex, grade;
		public String phone, name, password, phoneId, androidId;
		/** Real-name record; null = none (GetTrueName refuses, shiming 0). */
		public String trueName, idNumber;
	}

	public static class Reply {
		public int id, userId, sex, grade;
		public String appid, quesid, userName, content;
		public long time;
	}

	public static class ErrorReport {
		public String quesid, appid, content, contact;
		public long time;
	}

	public static class Backup {
		public String appid, payload;
		public long time;
	}

	/** An outline entry: a group (fid = outline root) or a section (fid = group cid). */
	public static class Outline {
		public int cid, fid, tag;
		public String title, content;
	}

	public static class Deletion {
		public String ver, id, table;
	}

	public static class RecommendApp {
		public String mode, name, purl, uri, pic, info;
	}

	// ---- state (public so tests can seed and inspect it) ----
	/** SYSINFO attributes of data/kjcj/yun20190118.xml, in output order. */
	public final Map<String, String> config = new LinkedHashMap<>();
	/** Element text of SYSINFO (the update notes). */
	public String updateNotes = "1.优化答题体验\n2.修复已知问题";
	public final Map<Integer, User> users = new LinkedHashMap<>();
	/** Session cookie "kjcjsid=<hex>" → user id. */
	public final Map<String, Integer> sessions = new HashMap<>();
	/** User ids allowed to delete others' replies (DelTopic) and to use DelALL. */
	public final Set<Integer> admins = new HashSet<>();
	/** Last SMS code per phone (register and cancel-account codes alike), until a register or cancel uses it. */
	public final Map<String, String> smsCodes = Collections.synchronizedMap(new LinkedHashMap<>());
	public final List<Reply> replies = new ArrayList<>();
	public final List<ErrorReport> errorReports = new ArrayList<>();
	/** Cloud backup per user id. */
	public final Map<Integer, Backup> backups = new LinkedHashMap<>();
	public final List<Outline> outline = new ArrayList<>();
	/** zydata/tikudel/tiku&lt;appid&gt;.htm: root "version" and "dellist". */
	public int delVersion = 0;
	public final List<Deletion> deletions = new ArrayList<>();
	/** Change records served at zydata/tikuchange/tiku&lt;appid&gt;.htm (SyncQuestionsTask), all values strings. */
	public final List<Map<String, String>> changes = new ArrayList<>();
	public final List<RecommendApp> recommends = new ArrayList<>();
	/** Web pages by path without leading slash, e.g. "data/kjcj/web/yinsi.html". */
	public final Map<String, String> pages = new LinkedHashMap<>();
	/** "content" fields received by api/PayReport. */
	public final List<String> payReports = new ArrayList<>();
	/** Every request as "METHOD host/path?query". */
	public final List<String> requestLog = new CopyOnWriteArrayList<>();
	/** When non-null, the first two fields of PostReply "message" / Del* "deldata" must match. */
	public String authHead, replyAuth, deleteAuth;

	private HttpServer http;
	private ExecutorService pool;
	private int nextUserId = 1001, nextReplyId = 1;
	private final SecureRandom random = new SecureRandom();
	private static final byte[] PNG = makePng();

	public AppServer() {
		config.put("moneymode", "0");
		config.put("payver", "0");
		config.put("dagangver", "1");
		config.put("priceinfo", "19.6:19.6:36.8^183^半年包(183天)|29.6:29.6:68.8^365^1年包(365天)|39.6:39.6:98.8^1095^3年包(1095天)");
		config.put("ad", "1");
		config.put("bulu", "0");
		config.put("qq", "800000000");
		config.put("domain", "questionbank.example");
		config.put("version", "89");
		config.put("versionname", "8.0");
		config.put("url", "http://questionbank.example/apk/kjcj.apk");
		config.put("payword", "开通VIP后可使用全部题目与解析*#68#*如有疑问请联系客服QQ");

		addOutline(101, 1, "第一章 会计概述", 2, null);
		addOutline(1011, 101, "第一节 会计概念与目标", 0, "<p>会计是以货币为主要计量单位，反映和监督一个单位经济活动的一种经济管理工作。</p>");
		addOutline(1012, 101, "第二节 会计基本假设", 0, "<p>会计基本假设包括会计主体、持续经营、会计分期和货币计量。</p>");
		addOutline(102, 1, "第二章 资产", 1, null);
		addOutline(1021, 102, "第一节 货币资金", 0, "<p>货币资金包括库存现金、银行存款和其他货币资金。</p>");

		addRecommend("1", "初级会计考试题库", "http://apps.example/apk/kjcj.apk", "com.solnerel.kaoshi.kjcj",
				"http://apps.example/apk/pic/kjcj.png", "初级会计职称考试历年真题与模拟题");
		addRecommend("1", "中级会计考试题库", "http://apps.example/apk/zjkj.apk", "com.solnerel.kaoshi.zjkj",
				"http://apps.example/apk/pic/zjkj.png", "中级会计职称三科章节练习");
		addRecommend("0", "注册会计师题库", "http://apps.example/apk/cpa.apk", "com.solnerel.kaoshi.cpa",
				"http://apps.example/apk/pic/cpa.png", "注会六科真题与考点");

		pages.put("data/kjcj/web/gaige.html", page("考试改革", "<p>初级会计职称考试科目为《初级会计实务》和《经济法基础》，实行无纸化考试。</p>"));
		pages.put("data/kjcj/web/yinsi.html", page("隐私政策", "<p>我们仅收集提供服务所必需的信息，不会向第三方出售您的个人信息。</p>"));
		pages.put("data/kjcj/web/user.html", page("用户协议", "<p>使用本应用即表示您同意遵守本协议的全部条款。</p>"));
		pages.put("data/copyright/huanji.html", page("换机说明", "<p>更换手机后，请在“切换VIP”中输入新手机的序列号完成转移。</p>"));
		pages.put("BBSManage/initpassword", page("找回密码", "<p>请联系客服QQ，提供注册手机号以重置密码。</p>"));
	}

	// ---- lifecycle ----
	public static AppServer start(int port) throws IOException {
		AppServer s = new AppServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.port());
	}

	// ---- seeding helpers ----
	public synchronized User addUser(String phone, String name, String password, int sex) {
		User u = new User();
		u.id = nextUserId++;
		u.phone = phone;
		u.name = name;
		u.password = password;
		u.sex = sex;
		u.grade = 301;
		users.put(u.id, u);
		return u;
	}

	/** Opens a session for the user; returns the cookie "name=value" the app would hold. */
	public synchronized String newSession(int userId) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder(COOKIE_NAME + "=");
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		sessions.put(sb.toString(), userId);
		return sb.toString();
	}

	public synchronized void setRealName(int userId, String trueName, String idNumber) {
		User u = users.get(userId);
		u.trueName = trueName;
		u.idNumber = idNumber;
	}

	public synchronized Reply addReply(String appid, String quesid, int userId, String content) {
		User u = users.get(userId);
		Reply r = new Reply();
		r.id = nextReplyId++;
		r.appid = appid;
		r.quesid = quesid;
		r.userId = userId;
		r.userName = u != null ? u.name : "匿名用户";
		r.sex = u != null ? u.sex : 0;
		r.grade = u != null ? u.grade : 0;
		r.content = content;
		r.time = System.currentTimeMillis();
		replies.add(r);
		return r;
	}

	public synchronized Outline addOutline(int cid, int fid, String title, int tag, String content) {
		Outline o = new Outline();
		o.cid = cid;
		o.fid = fid;
		o.title = title;
		o.tag = tag;
		o.content = content;
		outline.add(o);
		return o;
	}

	/** Adds a deletion record and raises delVersion to at least ver. */
	public synchronized Deletion addDeletion(int ver, int quesid, String table) {
		Deletion d = new Deletion();
		d.ver = "" + ver;
		d.id = "" + quesid;
		d.table = table;
		deletions.add(d);
		delVersion = Math.max(delVersion, ver);
		return d;
	}

	public synchronized RecommendApp addRecommend(String mode, String name, String purl, String uri, String pic, String info) {
		RecommendApp a = new RecommendApp();
		a.mode = mode;
		a.name = name;
		a.purl = purl;
		a.uri = uri;
		a.pic = pic;
		a.info = info;
		recommends.add(a);
		return a;
	}

	// ---- request handling ----
	/** A reply: status, content type and body. */
	private static class Out {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		String cookie;
	}

	private static class In {
		String method, host, path, lower;
		Map<String, String> query, form;
		Headers headers;
		byte[] body;

		String h(String name) {
			return headers.getFirst(name);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		In in = new In();
		in.method = ex.getRequestMethod();
		in.headers = ex.getRequestHeaders();
		URI uri = ex.getRequestURI();
		in.host = uri.getHost() != null ? uri.getHost() : in.h("Host");
		String path = decode(uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("^/", ""));
		in.path = path;
		in.lower = path.toLowerCase();
		in.query = parseForm(uri.getRawQuery());
		in.body = readAll(ex.getRequestBody());
		String ct = in.h("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
			in.form = parseMultipart(in.body, ct);
		} else {
			in.form = parseForm(new String(in.body, StandardCharsets.ISO_8859_1));
		}
		Out out;
		synchronized (this) {
			requestLog.add(in.method + " " + in.host + "/" + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
			try {
				out = route(in);
			} catch (RuntimeException e) {
				out = json(obj("IsSuccess", false, "Result", "服务器错误：" + e));
				out.status = 500;
			}
		}
		if (out == null) {
			out = new Out();
			out.status = 404;
			out.type = "text/html; charset=utf-8";
			out.body = page("404", "<p>页面不存在</p>").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		if (out.cookie != null) ex.getResponseHeaders().add("Set-Cookie", out.cookie);
		byte[] body = out.body == null ? new byte[0] : out.body;
		ex.sendResponseHeaders(out.status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private Out route(In in) {
		String p = in.lower;
		if (p.startsWith("userlogin2/")) return login(in);
		if (p.startsWith("api/")) {
			switch (p.substring(4)) {
				case "sendsms": return sendSms(in, false);
				case "sendsmszhuxiao": return sendSms(in, true);
				case "userregister2": return register(in);
				case "usermodify": return modify(in);
				case "userzhuxiao": return cancelAccount(in);
				case "gettruename": return trueName(in);
				case "getreplydata": return replyList(in, false);
				case "getreplydatanew": return replyList(in, true);
				case "postreply": return postReply(in);
				case "deltopic": return delete(in, false);
				case "delall": return delete(in, true);
				case "postjiucuo": return errorReport(in);
				case "getbijidata": return noteIds(in);
				case "tikucloud": return "POST".equals(in.method) ? backup(in) : restore(in);
				case "getbacktime": return backupTime(in);
				case "daganglist": return outlineList(in);
				case "daganginfo": return outlineInfo(in);
				case "payreport":
					payReports.add(in.form.getOrDefault("content", ""));
					return json(obj("IsSuccess", true, "Result", "已记录"));
				// licence and payment: always refuse
				case "androidcheck":
				case "androidchecktwo": return refuse("未找到该设备的授权记录");
				case "verifyorder":
				case "verifyordertwo": return refuse("未查询到支付记录");
				case "fcodeactive": return refuse("激活码无效");
				case "switchsninan": return refuse("未找到可转移的授权记录");
				case "userauthorization": return refuse("未授权");
				default: return null;
			}
		}
		if (p.endsWith("data/kjcj/yun20190118.xml")) return configXml();
		if (p.equals("apk/rec_kaoshi.xml")) return recommendXml();
		if (p.startsWith("zydata/tikudel/tiku") && p.endsWith(".htm")) return deletionList();
		if (p.startsWith("zydata/tikuchange/tiku") && p.endsWith(".htm")) return changeList();
		if (p.matches(".*\\.(png|jpg|jpeg|gif|bmp|webp)")) return bytes(PNG, "image/png");
		if (p.endsWith(".apk")) return bytes("PK\u0003\u0004 placeholder apk".getBytes(StandardCharsets.ISO_8859_1), "application/vnd.android.package-archive");
		String html = pages.get(in.path);
		if (html == null) {
			for (Map.Entry<String, String> e : pages.entrySet()) {
				if (e.getKey().toLowerCase().equals(p)) html = e.getValue();
			}
		}
		if (html != null) {
			Out o = new Out();
			o.type = "text/html; charset=utf-8";
			o.body = html.getBytes(StandardCharsets.UTF_8);
			return o;
		}
		return null;
	}

	// ---- accounts ----
	private Out login(In in) {
		String account = in.form.getOrDefault("account", "").trim();
		String pw = decrypt(in.form.get("password"), KEY1);
		User u = null;
		for (User x : users.values()) {
			if (account.equals(x.phone) || account.equals(x.name)) u = x;
		}
		if (u == null || pw == null || !pw.equals(u.password)) {
			return json(obj("IsSuccess", false, "Result", "账号或密码错误！"));
		}
		u.phoneId = in.form.getOrDefault("imei", u.phoneId);
		Out o = json(userObj(u, "登录成功！"));
		o.cookie = newSession(u.id);
		return o;
	}

	private String userObj(User u, String msg) {
		return obj("IsSuccess", true, "Result", msg, "Ugrade", u.grade, "phone", u.phone, "UserId", u.id,
				"Sex", u.sex, "shiming", u.trueName != null ? 1 : 0, "username", u.name);
	}

	private Out sendSms(In in, boolean cancel) {
		String plain = decrypt(in.form.get("content"), KEY2);
		String[] f = plain == null ? new String[0] : plain.split("\\|", -1);
		if (f.length < (cancel ? 3 : 4) || f[0].isEmpty() || f[1].isEmpty()) {
			return json(obj("IsSuccess", false, "Result", "请求数据无效！"));
		}
		String ts = in.h("TimeMillis");
		if (ts != null && !ts.trim().equals(f[2])) {
			return json(obj("IsSuccess", false, "Result", "请求校验失败！"));
		}
		User u = byPhone(f[0]);
		if (!cancel && u != null) return json(obj("IsSuccess", false, "Result", "该手机号已注册！"));
		if (cancel && u == null) return json(obj("IsSuccess", false, "Result", "该手机号未注册！"));
		smsCodes.put(f[0], f[1]);
		return json(obj("IsSuccess", true, "Result", "验证码已发送，请注意查收短信"));
	}

	private Out register(In in) {
		Map<String, String> f = in.form;
		String pw = decrypt(f.get("password"), KEY1);
		String name = f.getOrDefault("Uname", "").trim(), phone = f.getOrDefault("phone", "").trim();
		if (pw == null || pw.isEmpty() || name.isEmpty() || phone.isEmpty()) {
			return json(obj("IsSuccess", false, "Result", "注册信息不完整！"));
		}
		if (byPhone(phone) != null) return json(obj("IsSuccess", false, "Result", "该手机号已注册！"));
		if (byName(name) != null) return json(obj("IsSuccess", false, "Result", "该用户名已被使用！"));
		if (!f.getOrDefault("code", "").equals(smsCodes.get(phone))) return json(obj("IsSuccess", false, "Result", "验证码不正确！"));
		smsCodes.remove(phone);
		User u = addUser(phone, name, pw, toInt(f.get("sex"), 0));
		u.grade = toInt(f.get("grade"), 301);
		u.phoneId = f.get("phoneid");
		u.androidId = f.get("Aid");
		Out o = json(userObj(u, "注册成功！"));
		o.cookie = newSession(u.id);
		return o;
	}

	private Out modify(In in) {
		Map<String, String> f = in.form;
		User u = users.get(toInt(f.get("userid"), -1));
		if (u == null) return json(obj("IsSuccess", false, "Result", "用户不存在！"));
		String name = f.getOrDefault("Uname", "").trim();
		if (name.isEmpty()) return json(obj("IsSuccess", false, "Result", "用户名不能为空！"));
		User other = byName(name);
		if (other != null && other != u) return json(obj("IsSuccess", false, "Result", "该用户名已被使用！"));
		String pw = f.getOrDefault("password", "null");
		if (!"null".equals(pw)) {
			pw = decrypt(pw, KEY1);
			if (pw == null || pw.isEmpty()) return json(obj("IsSuccess", false, "Result", "密码无效！"));
			u.password = pw;
		}
		u.name = name;
		u.sex = toInt(f.get("sex"), u.sex);
		return json(obj("IsSuccess", true, "Result", "修改成功！", "username", u.name, "Sex", u.sex));
	}

	private Out cancelAccount(In in) {
		User u = users.get(toInt(decrypt(in.form.get("userid"), KEY1), -1));
		if (u == null || !u.phone.equals(in.form.get("phone"))) {
			return json(obj("IsSuccess", false, "Result", "账号信息不符，注销失败！"));
		}
		if (!in.form.getOrDefault("code", "").equals(smsCodes.get(u.phone))) return json(obj("IsSuccess", false, "Result", "验证码不正确！"));
		smsCodes.remove(u.phone);
		users.remove(u.id);
		backups.remove(u.id);
		admins.remove(u.id);
		sessions.values().removeIf(id -> id == u.id);
		return json(obj("IsSuccess", true, "Result", "账号已注销！"));
	}

	private Out trueName(In in) {
		User u = users.get(toInt(in.query.get("userid"), -1));
		if (u == null || u.trueName == null) return json(obj("IsSuccess", false, "Result", "尚未实名认证"));
		return json(obj("IsSuccess", true, "Result", "已实名认证", "truename", u.trueName, "shenfenID", u.idNumber));
	}

	// ---- replies (notes) ----
	private Out replyList(In in, boolean ownFirst) {
		Map<String, String> q = in.query;
		int page = Math.max(0, toInt(q.get("pageid"), 0)), size = Math.max(1, toInt(q.get("itemnum"), 10));
		int me = ownFirst ? toInt(q.get("userid"), 0) : 0;
		List<Reply> list = new ArrayList<>();
		for (Reply r : replies) {
			if (eq(r.quesid, q.get("quesid")) && eqApp(r.appid, q.get("appid"))) list.add(r);
		}
		list.sort((a, b) -> {
			int own = Boolean.compare(b.userId == me && me != 0, a.userId == me && me != 0);
			if (own != 0) return own;
			int t = Long.compare(b.time, a.time);
			return t != 0 ? t : Integer.compare(b.id, a.id);
		});
		StringBuilder sb = new StringBuilder("[");
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = page * size; i < list.size() && i < (page + 1) * size; i++) {
			Reply r = list.get(i);
			User u = users.get(r.userId);
			if (sb.length() > 1) sb.append(',');
			sb.append(obj("RID", r.id, "RUName", u != null ? u.name : r.userName, "RUID", r.userId, "RContent", r.content,
					"Ugrade", u != null ? u.grade : r.grade, "Sex", u != null ? u.sex : r.sex, "RTime", fmt.format(new Date(r.time))));
		}
		return json(sb.append(']').toString());
	}

	private Out postReply(In in) {
		String[] m = split3(decrypt(in.h("message"), KEY1));
		if (m == null || !auth(m, replyAuth)) return json(obj("IsSuccess", false, "Result", "请求校验失败！"));
		User u = users.get(toInt(m[2], -1));
		if (u == null) return json(obj("IsSuccess", false, "Result", "请先登录！"));
		String quesid = in.h("quesid"), content = in.form.getOrDefault("content", "").trim();
		if (quesid == null || quesid.isEmpty()) return json(obj("IsSuccess", false, "Result", "题目编号无效！"));
		if (content.isEmpty()) return json(obj("IsSuccess", false, "Result", "回复内容不能为空！"));
		addReply(in.h("appid"), quesid.trim(), u.id, content);
		return json(obj("IsSuccess", true, "Result", "提交成功！"));
	}

	private Out delete(In in, boolean all) {
		String[] m = split3(decrypt(in.h("deldata"), KEY1));
		if (m == null || !auth(m, deleteAuth)) return json(obj("IsSuccess", false, "Result", "请求校验失败！"));
		Integer me = sessionUser(in.h("Cookie"));
		if (me == null || !users.containsKey(me)) return json(obj("IsSuccess", false, "Result", "请先登录！"));
		Reply target = null;
		for (Reply r : replies) {
			if (r.id == toInt(m[2], -1)) target = r;
		}
		if (target == null) return json(obj("IsSuccess", false, "Result", "该评论不存在！"));
		boolean admin = admins.contains(me);
		if (all ? !admin : !(admin || target.userId == me)) return json(obj("IsSuccess", false, "Result", "没有删除权限！"));
		int n = 0;
		for (Iterator<Reply> it = replies.iterator(); it.hasNext(); ) {
			Reply r = it.next();
			if (r == target || all && eq(r.quesid, target.quesid) && eq(r.appid, target.appid)) {
				it.remove();
				n++;
			}
		}
		return json(obj("IsSuccess", true, "Result", all ? "已删除该题下的" + n + "条评论！" : "删除成功！"));
	}

	private Out errorReport(In in) {
		ErrorReport e = new ErrorReport();
		e.quesid = in.h("quesid");
		e.appid = in.h("appid");
		e.contact = decode(in.h("contact"));
		e.content = in.form.getOrDefault("content", "").trim();
		e.time = System.currentTimeMillis();
		if (e.content.isEmpty()) return json(obj("IsSuccess", false, "Result", "纠错内容不能为空！"));
		errorReports.add(e);
		return json(obj("IsSuccess", true, "Result", "提交成功，感谢您的反馈！"));
	}

	private Out noteIds(In in) {
		int uid = toInt(in.query.get("userid"), -1);
		Set<String> ids = new LinkedHashSet<>();
		for (Reply r : replies) {
			if (r.userId == uid && eqApp(r.appid, in.query.get("appid"))) ids.add(r.quesid);
		}
		StringBuilder sb = new StringBuilder("[");
		for (String id : ids) sb.append(sb.length() > 1 ? "," : "").append(q(id));
		return json(sb.append(']').toString());
	}

	// ---- cloud backup ----
	private Out backup(In in) {
		String plain = decrypt(in.h("message"), KEY1);
		int bar = plain == null ? -1 : plain.indexOf('|');
		User u = bar < 0 ? null : users.get(toInt(plain.substring(0, bar), -1));
		Integer session = bar < 0 ? null : sessionUser(plain.substring(bar + 1));
		if (u == null || session == null || session != u.id) return json(obj("IsSuccess", false, "Result", "登录已失效，请重新登录！"));
		String payload = in.form.getOrDefault("content", "");
		if (payload.isEmpty()) return json(obj("IsSuccess", false, "Result", "没有可备份的数据！"));
		Backup b = new Backup();
		b.appid = in.h("appid");
		b.payload = payload;
		b.time = System.currentTimeMillis();
		backups.put(u.id, b);
		return json(obj("IsSuccess", true, "Result", "备份成功！"));
	}

	private Backup backupOf(In in) {
		User u = byName(decode(in.h("username")));
		Backup b = u == null ? null : backups.get(u.id);
		return b != null && eqApp(b.appid, in.h("appid")) ? b : null;
	}

	private Out restore(In in) {
		Backup b = backupOf(in);
		if (b == null) return json(obj("IsSuccess", false, "Result", "云端没有您的备份数据！"));
		return json(obj("IsSuccess", true, "Result", b.payload));
	}

	private Out backupTime(In in) {
		Backup b = backupOf(in);
		if (b == null) return json(obj("IsSuccess", false, "Result", "暂无云端备份"));
		return json(obj("IsSuccess", true, "Result", "上次备份：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(b.time))));
	}

	// ---- outline ----
	private Out outlineList(In in) {
		Set<Integer> inTree = new HashSet<>();
		inTree.add(toInt(in.query.get("fatherid"), -1));
		List<Outline> found = new ArrayList<>();
		for (boolean grew = true; grew; ) {
			grew = false;
			for (Outline o : outline) {
				if (!found.contains(o) && inTree.contains(o.fid)) {
					found.add(o);
					inTree.add(o.cid);
					grew = true;
				}
			}
		}
		StringBuilder sb = new StringBuilder("[");
		for (Outline o : outline) {
			if (!found.contains(o)) continue;
			if (sb.length() > 1) sb.append(',');
			sb.append(obj("title", o.title, "cid", o.cid, "fid", o.fid, "tag", o.tag));
		}
		return json(sb.append(']').toString());
	}

	private Out outlineInfo(In in) {
		int cid = toInt(in.query.get("classid"), -1);
		for (Outline o : outline) {
			if (o.cid == cid && o.content != null) return json(q(o.content));
		}
		return null;
	}

	// ---- question-bank lists, config, recommend ----
	private Out deletionList() {
		StringBuilder sb = new StringBuilder("{\"version\":").append(q("" + delVersion)).append(",\"dellist\":[");
		for (int i = 0; i < deletions.size(); i++) {
			Deletion d = deletions.get(i);
			sb.append(i > 0 ? "," : "").append(obj("ver", d.ver, "id", d.id, "table", d.table));
		}
		return json(sb.append("]}").toString());
	}

	private Out changeList() {
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, String> c : changes) {
			List<Object> kv = new ArrayList<>();
			for (Map.Entry<String, String> e : c.entrySet()) {
				kv.add(e.getKey());
				kv.add(e.getValue());
			}
			sb.append(sb.length() > 1 ? "," : "").append(obj(kv.toArray()));
		}
		return json(sb.append(']').toString());
	}

	private Out configXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root><SYSINFO");
		for (Map.Entry<String, String> e : config.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(xml(e.getValue())).append('"');
		}
		sb.append('>').append(xml(updateNotes)).append("</SYSINFO></root>\n");
		return bytes(sb.toString().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
	}

	private Out recommendXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>");
		for (RecommendApp a : recommends) {
			sb.append("<pinfo mode=\"").append(xml(a.mode)).append("\"><name>").append(xml(a.name))
					.append("</name><purl>").append(xml(a.purl)).append("</purl><uri>").append(xml(a.uri))
					.append("</uri><pic>").append(xml(a.pic)).append("</pic><info>").append(xml(a.info)).append("</info></pinfo>");
		}
		return bytes(sb.append("</root>\n").toString().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
	}

	// ---- helpers ----
	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) return u;
		}
		return null;
	}

	private User byName(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) return u;
		}
		return null;
	}

	/** User id of the session cookie found anywhere in the text ("a=b; kjcjsid=..."), or null. */
	private Integer sessionUser(String cookies) {
		if (cookies == null) return null;
		for (String c : cookies.split(";")) {
			Integer id = sessions.get(c.trim());
			if (id != null) return id;
		}
		return null;
	}

	private static String[] split3(String plain) {
		String[] f = plain == null ? null : plain.split("\\|", -1);
		return f != null && f.length == 3 ? f : null;
	}

	private boolean auth(String[] f, String second) {
		return (authHead == null || authHead.equals(f[0])) && (second == null || second.equals(f[1]));
	}

	private static boolean eq(String a, String b) {
		return a != null && b != null && a.trim().equals(b.trim());
	}

	/** A missing appid on either side matches any. */
	private static boolean eqApp(String a, String b) {
		return a == null || b == null || a.trim().equals(b.trim());
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static Out refuse(String msg) {
		return json(obj("IsSuccess", false, "Result", msg));
	}

	private static Out json(String s) {
		return bytes(s.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private static Out bytes(byte[] b, String type) {
		Out o = new Out();
		o.body = b;
		o.type = type;
		return o;
	}

	/** A JSON object from key, value pairs; String values quoted, numbers and booleans bare. */
	static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0) sb.append(',');
			sb.append(q((String) kv[i])).append(':');
			Object v = kv[i + 1];
			sb.append(v == null ? "null" : v instanceof String ? q((String) v) : v.toString());
		}
		return sb.append('}').toString();
	}

	/** A JSON string literal. */
	static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	/** URL-decodes as UTF-8; text that is not valid URL-encoding is returned as is. */
	private static String decode(String s) {
		if (s == null) return null;
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) m.put(decode(pair), "");
			else m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return m;
	}

	/** Lenient multipart reader: part name from name="…", value URL-decoded as the app encodes it. */
	private static Map<String, String> parseMultipart(byte[] body, String contentType) {
		Map<String, String> m = new LinkedHashMap<>();
		String boundary = "*****";
		int bi = contentType.toLowerCase().indexOf("boundary=");
		if (bi >= 0) boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote("--" + boundary))) {
			if (part.startsWith("--")) break;
			int end = part.indexOf("\r\n\r\n"), skip = 4;
			if (end < 0) {
				end = part.indexOf("\n\n");
				skip = 2;
			}
			if (end < 0) continue;
			String head = part.substring(0, end);
			int ni = head.indexOf("name=\"");
			if (ni < 0) continue;
			String name = head.substring(ni + 6, head.indexOf('"', ni + 6));
			String value = part.substring(end + skip);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			else if (value.endsWith("\n")) value = value.substring(0, value.length() - 1);
			m.put(name, decode(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
		}
		return m;
	}

	/** DES/CBC/PKCS5 with the app's IV, key = first 8 bytes of the key text; Base64 (MIME) in. Null on failure. */
	public static String decrypt(String base64, String keyText) {
		if (base64 == null) return null;
		try {
			return new String(des(Cipher.DECRYPT_MODE, keyText,
					Base64.getMimeDecoder().decode(base64.trim().replace(' ', '+'))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The app's side of the scheme (Base64 with no line breaks), for tests and throwaway clients. */
	public static String encrypt(String plain, String keyText) {
		try {
			return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, keyText, plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] des(int mode, String keyText, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyText.getBytes(StandardCharsets.UTF_8))),
				new IvParameterSpec(new byte[] { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF }));
		return c.doFinal(data);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/** A 16x16 solid grey PNG. */
	private static byte[] makePng() {
		int w = 16, h = 16;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w * 3; x++) raw[y * (1 + w * 3) + 1 + x] = (byte) 0x99;
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[1024];
		byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int[] ints = { data.length, (int) crc.getValue() };
		out.write(new byte[] { (byte) (ints[0] >>> 24), (byte) (ints[0] >>> 16), (byte) (ints[0] >>> 8), (byte) ints[0] }, 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		out.write(new byte[] { (byte) (ints[1] >>> 24), (byte) (ints[1] >>> 16), (byte) (ints[1] >>> 8), (byte) ints[1] }, 0, 4);
	}
}
