/*
 * Answers the app's calls from the state in db, which the constructor fills from the seed JSON
 * along with the banner PNGs, the icon and the update package it serves as fixed files. serve
 * reads only the URL path and a form-encoded request body; the query string is never parsed. While
 * holding the server's lock, it serves a fixed file, a seeded HTML page or the recharge page, or
 * else routes the call through handle to the user, account or borrow handlers, which read and
 * change db in place. A Fail becomes a JSON refusal with its code, a null reply becomes 404, and
 * any other exception becomes 500.
 */
package com.zaltemex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * 后端替身：代替 app 所连接的借贷平台后端（真实后端无法获得）。
 * Stands in for the lending backend the app talks to, which cannot be had: a small HTTP server
 * (JDK com.sun.net.httpserver) on 127.0.0.1. Its whole state lives in {@link #db} (org.json),
 * seeded from backend-seed.json on the class path; every reply is computed from that state and
 * the request, following ../shared/api.md. Any host and scheme map to the same paths.
 * SMS is a device: sendSms draws a random 6-digit code per phone, keeps it and prints it.
 * Recharge and withdrawal go through a payment gateway (a billing service): the stand-in answers
 * with the gateway page, records the order as unpaid and completes no payment.
 * Seed times are written as "now", "now-3d", "now+2h", "now-30m" or "month:-2:12" (day 12 of the
 * month two months before the current one, 10:00); they become Unix seconds, or milliseconds for
 * the keys in MS_KEYS.
 */
public class BackendServer {

	private static final List<String> MS_KEYS = Arrays.asList("out_time", "end_time", "create_time", "add_time");
	private static final List<String> ACCOUNT_PATHS = Arrays.asList("myAccount.html", "accountCash.html", "bid.html",
			"myInvest.html", "log.html", "tiyanjinList.html", "box.html", "set.html", "invite.html", "myInvestPeople.html", "riLi.html");
	private static final List<String> MONEY_PATHS = Arrays.asList("tender.html", "autoPlan.html", "buy.html", "experTender.html",
			"getHongbaoList.html", "planTenderList.html", "subPlanTenderList.html", "list.html", "recordList.html", "add.html");
	private static final int PAGE_SIZE = 10;

	/** A business refusal: answered as {resultCode, resultDesc}. */
	private static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	/** The whole in-memory state. Read it (and change it) under a lock on this server. */
	public final JSONObject db;
	private final HttpServer server;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();

	private BackendServer(int port) throws Exception {
		InputStream in = BackendServer.class.getResourceAsStream("/backend-seed.json");
		db = (JSONObject) resolveTimes("", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		in.close();
		for (JSONObject b : all("banners"))
			files.put("/" + b.getString("pic"), png(Color.decode(b.getString("color")), 640, 240));
		files.put("/img/app.png", png(new Color(0x2E7D32), 96, 96));
		files.put(URI.create(db.getJSONObject("version").getString("apkurl")).getPath(), apk());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::serve);
		server.start();
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The last SMS code drawn for the phone, or null when none was sent. */
	public synchronized String smsCode(String phone) {
		JSONObject s = db.optJSONObject("sms").optJSONObject(phone);
		return s == null ? null : s.optString("code");
	}

	/** The token of the user with this phone (issued now if the user has none), or null. */
	public synchronized String tokenOf(String phone) {
		try {
			JSONObject u = userByName(phone);
			return u == null ? null : tokenFor(u);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) {
		BackendServer s = start(Integer.getInteger("backend.port", 8080));
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + "/");
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").trim();
			Map<String, String> p = new HashMap<String, String>();
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			byte[] out;
			String type = "application/json; charset=UTF-8";
			synchronized (this) {
				if (files.containsKey(path)) {
					out = files.get(path);
					type = path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
				} else if (db.getJSONObject("pages").has(path)) {
					JSONArray page = db.getJSONObject("pages").getJSONArray(path);
					out = html(page.getString(0), "<p>" + page.getString(1) + "</p>").getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=UTF-8";
				} else if (path.equals("/android/account/appRecharge.html")) {
					out = recharge(p).getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=UTF-8";
				} else {
					JSONObject reply;
					try {
						reply = handle(path, p);
					} catch (Fail f) {
						reply = new JSONObject().put("resultCode", f.code).put("resultDesc", f.getMessage());
					}
					out = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static void form(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	// ---------------------------------------------------------------- dispatch

	private JSONObject handle(String path, Map<String, String> p) throws Exception {
		String a = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/android/user/"))
			return userPath(a, p);
		if (path.startsWith("/android/account/"))
			return accountPath(a, p);
		if (path.startsWith("/android/borrow/"))
			return borrowPath(a, p);
		if (path.equals("/apkUpload/versonupdate.json"))
			return new JSONObject(db.getJSONObject("version").toString());
		return null;
	}

	private JSONObject userPath(String a, Map<String, String> p) throws Exception {
		switch (a) {
		case "login.html": {
			JSONObject u = userByName(arg(p, "username"));
			if (u == null)
				throw new Fail("02", "该用户不存在");
			if (!u.getString("password").equals(arg(p, "password")))
				throw new Fail("01", "密码错误");
			return ok("登录成功").put("user", userJson(u));
		}
		case "getUserByToken.html":
			return ok("成功").put("user", userJson(auth(p)));
		case "sendSms.html": {
			String phone = arg(p, "phone");
			if (!phone.matches("1\\d{10}"))
				throw new Fail("02", "手机号码格式不正确");
			String code = String.format("%06d", random.nextInt(1000000));
			db.getJSONObject("sms").put(phone, new JSONObject().put("code", code).put("used", false).put("addtime", nowS()));
			System.out.println("[SMS to " + phone + "] 验证码 " + code);
			return ok("验证码已发送");
		}
		case "register.html": {
			String phone = arg(p, "phone"), pwd = arg(p, "password"), inviter = arg(p, "inviteusername");
			if (!phone.matches("1\\d{10}"))
				throw new Fail("02", "手机号码格式不正确");
			if (userByName(phone) != null)
				throw new Fail("02", "该手机号已注册");
			if (pwd.length() < 6)
				throw new Fail("02", "密码至少6位");
			if (!inviter.isEmpty() && userByName(inviter) == null)
				throw new Fail("02", "推荐人不存在");
			useSms(phone, arg(p, "validCode"));
			String id = newId();
			JSONObject u = new JSONObject().put("id", id).put("username", phone).put("phone", phone).put("password", pwd)
					.put("paypwd", "").put("paypwd_status", "0").put("nickname", "").put("realname", "").put("card_id", "")
					.put("fuiou_status", 0).put("gesture_lock", "").put("invite_code", inviteCode())
					.put("inviter", inviter.isEmpty() ? "" : userByName(inviter).getString("username"))
					.put("invite_reward", 0).put("use_money", 0).put("experMoney", 2888).put("addtime", nowS());
			db.getJSONArray("users").put(u);
			db.getJSONArray("exper_logs").put(new JSONObject().put("user_id", id).put("addtime", nowS()).put("account", "2888.00")
					.put("typename", "体验金发放").put("remark", "注册赠送体验金2888元"));
			return ok("注册成功").put("token", tokenFor(u));
		}
		case "setGestureLock.html": {
			JSONObject u = auth(p);
			String g = arg(p, "gesture_lock");
			if (!g.matches("\\d*"))
				throw new Fail("02", "手势密码格式不正确");
			u.put("gesture_lock", g);
			return ok("手势密码设置成功");
		}
		case "updateNickname.html": {
			JSONObject u = auth(p);
			if (arg(p, "nickname").isEmpty())
				throw new Fail("02", "请输入昵称");
			if (!u.getString("nickname").isEmpty())
				throw new Fail("02", "昵称只能设置一次");
			u.put("nickname", arg(p, "nickname"));
			return ok("昵称设置成功");
		}
		case "updateDlPwd.html":
		case "updatejyPwd.html": {
			JSONObject u = auth(p);
			String key = a.equals("updateDlPwd.html") ? "password" : "paypwd";
			if (u.getString(key).isEmpty())
				throw new Fail("02", "您还未设置交易密码，请先开通存管账户");
			if (!u.getString(key).equals(arg(p, "password")))
				throw new Fail("02", "原密码错误");
			if (arg(p, "newpassword").length() < 6)
				throw new Fail("02", "新密码至少6位");
			u.put(key, arg(p, "newpassword"));
			return ok("修改成功");
		}
		case "updatepwd.html":
		case "wjjyPwd.html": {
			JSONObject u = userByName(arg(p, "username"));
			if (u == null)
				throw new Fail("02", "该用户不存在");
			if (arg(p, "password").length() < 6)
				throw new Fail("02", "新密码至少6位");
			useSms(u.getString("phone"), arg(p, "validcode"));
			u.put(a.equals("updatepwd.html") ? "password" : "paypwd", arg(p, "password"));
			return ok("重置成功");
		}
		case "realnameCertification.html": {
			JSONObject u = auth(p);
			if (u.getInt("fuiou_status") == 1)
				throw new Fail("02", "您已开通存管账户");
			if (arg(p, "realname").isEmpty() || !arg(p, "card_id").matches("\\d{17}[\\dXx]|\\d{15}"))
				throw new Fail("02", "请输入正确的姓名和身份证号");
			if (arg(p, "capAcntNo").length() < 12 || arg(p, "parent_bank_id").isEmpty())
				throw new Fail("02", "请输入正确的银行卡号并选择开户银行");
			if (!u.getString("password").equals(arg(p, "lpassword")))
				throw new Fail("02", "登录密码错误");
			if (arg(p, "password").length() < 6)
				throw new Fail("02", "交易密码至少6位");
			u.put("realname", arg(p, "realname")).put("card_id", arg(p, "card_id")).put("paypwd", arg(p, "password"))
					.put("fuiou_status", 1).put("bank", new JSONObject().put("account", arg(p, "capAcntNo"))
							.put("bank", arg(p, "parent_bank_id")).put("prov_id", arg(p, "prov_id")).put("city_id", arg(p, "city_id")));
			return ok("存管账户开通成功");
		}
		case "getCity.html": {
			JSONArray cities = db.getJSONObject("cities").optJSONArray(arg(p, "prov"));
			return ok("成功").put("list", cities == null ? new JSONArray() : new JSONArray(cities.toString()));
		}
		case "getUserBank.html": {
			JSONObject u = auth(p), bank = u.optJSONObject("bank");
			JSONObject r = ok("成功");
			if (bank != null)
				r.put("bank", new JSONObject().put("account", bank.getString("account")).put("bank", bank.getString("bank")));
			return r;
		}
		case "addUserMessage.html": {
			if (arg(p, "message").isEmpty() || arg(p, "phone").isEmpty())
				throw new Fail("02", "请填写意见和联系方式");
			db.getJSONArray("feedback").put(new JSONObject().put("message", arg(p, "message")).put("phone", arg(p, "phone"))
					.put("addtime", nowS()));
			return ok("感谢您的反馈");
		}
		case "findUserProblem.html": {
			String q = arg(p, "title");
			for (JSONObject f : all("faq")) {
				JSONArray keys = f.getJSONArray("keys");
				for (int i = 0; i < keys.length(); i++)
					if (!q.isEmpty() && q.contains(keys.getString(i)))
						return ok("成功").put("problem", new JSONObject().put("content", f.getString("content")));
			}
			throw new Fail("02", "抱歉，暂时没有找到相关答案，请换个问法或拨打客服电话咨询");
		}
		case "index.html": {
			JSONArray borrows = new JSONArray(), cas = new JSONArray(), pics = new JSONArray();
			for (JSONObject b : all("borrows"))
				if (b.getString("status").equals("1"))
					borrows.put(borrowJson(b));
			for (JSONObject c : all("cas"))
				if (c.getString("status").equals("1"))
					cas.put(caJson(c));
			for (JSONObject b : all("banners"))
				pics.put(new JSONObject().put("pic", b.getString("pic")).put("url", b.getString("url")).put("name", b.getString("name")));
			return ok("成功").put("borrowList", borrows).put("caList", cas).put("scrollPic", pics);
		}
		default:
			return null;
		}
	}

	private JSONObject accountPath(String a, Map<String, String> p) throws Exception {
		if (!ACCOUNT_PATHS.contains(a))
			return null;
		JSONObject u = auth(p);
		String uid = u.getString("id");
		switch (a) {
		case "myAccount.html":
			return account(u);
		case "accountCash.html": {
			double money = money(arg(p, "money"));
			if (!(money >= 100))
				throw new Fail("02", "提现金额不能少于100元");
			if (u.optJSONObject("bank") == null)
				throw new Fail("02", "请先开通存管账户并绑定银行卡");
			if (money > u.getDouble("use_money"))
				throw new Fail("02", "可用余额不足");
			JSONObject order = payment(uid, "cash", money);
			String card = u.getJSONObject("bank").getString("account");
			return ok("已提交至支付网关").put("returnStr", html("存管银行提现", "<p>订单号：" + order.getString("id") + "</p><p>提现金额："
					+ s2(money) + " 元</p><p>到账银行卡：尾号" + card.substring(card.length() - 4)
					+ "</p><p>状态：等待支付网关处理，未完成</p><p>支付网关暂不可用，本次提现未完成，账户余额未变动。</p>"));
		}
		case "bid.html":
		case "myInvest.html": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			String phase = a.equals("bid.html") ? "bidding" : arg(p, "type").equals("1") ? "repaying" : "finished";
			for (JSONObject t : mine("tenders", uid)) {
				JSONObject b = byId("borrows", t.getString("borrow_id"));
				if (!phase(t, b).equals(phase))
					continue;
				double m = t.getDouble("money"), repay = m + interest(b, m);
				rows.add(new JSONObject().put("borrow_name", b.getString("name")).put("account", s2(m)).put("money", s2(m))
						.put("apr", "" + b.get("apr")).put("time_limit", b.getString("isday").equals("1")
								? b.getString("time_limit_day") : b.getString("time_limit"))
						.put("isday", Integer.parseInt(b.getString("isday"))).put("repayment_account", r2(repay))
						.put("borrow_id", b.getString("id")).put("tender_id", t.getString("id")).put("addtime", t.getLong("addtime"))
						.put("typename", "投标").put("remark", "投资" + b.getString("name")).put("status", b.getString("status")));
			}
			return ok("成功").put("borrowList", page(rows, p, "addtime"));
		}
		case "log.html": {
			List<String> types = p.containsKey("account_type") ? Arrays.asList(arg(p, "account_type").split(",")) : null;
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject l : mine("logs", uid))
				if (types == null || types.contains(l.getString("type")))
					rows.add(new JSONObject().put("addtime", l.getLong("addtime")).put("money", s2(l.getDouble("money")))
							.put("typename", l.getString("typename")).put("remark", l.getString("remark")));
			return ok("成功").put("accountLogList", page(rows, p, "addtime"));
		}
		case "tiyanjinList.html": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject l : mine("exper_logs", uid))
				rows.add(new JSONObject(l, new String[] { "addtime", "account", "typename", "remark" }));
			return ok("成功").put("experList", page(rows, p, "addtime"));
		}
		case "box.html": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject m : mine("mails", uid))
				rows.add(new JSONObject(m, new String[] { "id", "name", "content", "addtime", "status" }));
			return ok("成功").put("msgList", page(rows, p, "addtime"));
		}
		case "set.html": {
			JSONObject m = byId("mails", arg(p, "id"));
			if (m == null || !m.getString("user_id").equals(uid))
				throw new Fail("02", "该消息不存在");
			m.put("status", "1");
			return ok("已读");
		}
		case "invite.html": {
			double reward = 0;
			int real = 0, investing = 0;
			for (JSONObject f : invitees(u)) {
				reward += f.getDouble("invite_reward");
				real += f.getString("realname").isEmpty() ? 0 : 1;
				investing += mine("tenders", f.getString("id")).isEmpty() ? 0 : 1;
			}
			return ok("成功").put("hongbaocount", s2(reward)).put("realcount", "" + real).put("totalRecords", "" + investing);
		}
		case "myInvestPeople.html": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject f : invitees(u))
				rows.add(new JSONObject().put("realname", f.getString("realname")).put("username", mask(f.getString("username")))
						.put("recevie_yesaccount", s2(f.getDouble("invite_reward"))).put("addtime", f.getLong("addtime")));
			return ok("成功").put("list", page(rows, p, "addtime"));
		}
		case "riLi.html": {
			JSONArray col = new JSONArray(), rep = new JSONArray();
			for (JSONObject t : mine("tenders", uid)) {
				JSONObject b = byId("borrows", t.getString("borrow_id"));
				if (phase(t, b).matches("bidding|transferred"))
					continue;
				for (JSONObject c : periods(b, t.getDouble("money")))
					col.put(new JSONObject().put("borrow_name", b.getString("name")).put("addtime", t.getLong("addtime"))
							.put("interest", c.getString("interest")).put("capital", c.getString("capital")).put("repay_time", c.getLong("repay_time")));
			}
			for (JSONObject b : mine("borrows", uid))
				if (!phase(b).equals("bidding"))
					for (JSONObject c : periods(b, b.getDouble("account")))
						rep.put(new JSONObject().put("borrow_name", b.getString("name")).put("addtime", b.getLong("addtime"))
								.put("interest", c.getString("interest")).put("capital", c.getString("capital"))
								.put("repayment_time", c.getLong("repay_time")));
			return ok("成功").put("collectionList", col).put("repaymentList", rep);
		}
		default:
			return null;
		}
	}

	private JSONObject borrowPath(String a, Map<String, String> p) throws Exception {
		switch (a) {
		case "index.html": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject b : all("borrows"))
				if (!b.getString("status").matches("[024]"))
					rows.add(b);
			rows.sort(Comparator.comparingLong((JSONObject b) -> b.optLong("addtime")).reversed());
			JSONArray list = new JSONArray();
			for (JSONObject b : rows.subList(0, Math.min(PAGE_SIZE, rows.size())))
				list.put(borrowJson(b));
			return ok("成功").put("borrowList", list);
		}
		case "borrowList.html":
		case "listCas.html": {
			boolean cas = a.equals("listCas.html");
			String type = arg(p, "type"), status = arg(p, "status"), limit = arg(p, "sLimit");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject x : all(cas ? "cas" : "borrows")) {
				if (!cas && !type.isEmpty() && !type.equals(x.getString("type")))
					continue;
				String s = x.getString("status");
				boolean okStatus = status.equals("1") ? s.equals("1") : status.equals("10") ? s.matches("[67]")
						: status.equals("12") ? s.equals(cas ? "3" : "8") : !s.equals("0");
				double months = !cas && x.getString("isday").equals("1") ? Double.parseDouble(x.getString("time_limit_day")) / 30
						: Double.parseDouble(x.getString("time_limit"));
				boolean okLimit = limit.equals("1-3") ? months <= 3 : limit.equals("3-6") ? months > 3 && months <= 6
						: limit.equals("6-9") ? months > 6 && months <= 9 : limit.equals("9-12") ? months > 9 && months < 12
								: limit.equals("12") ? months >= 12 : true;
				if (okStatus && okLimit)
					rows.add(cas ? caJson(x) : borrowJson(x));
			}
			return ok("成功").put("borrowList", page(rows, p, cas ? "verify_time" : "addtime"));
		}
		case "borrowDetial.html": {
			JSONObject u = optAuth(p), b = byId("borrows", arg(p, "borrow_id"));
			if (b == null)
				throw new Fail("03", "该标不存在");
			JSONArray plan = new JSONArray();
			for (JSONObject c : periods(b, b.getDouble("account")))
				plan.put(new JSONObject(c, new String[] { "real_order", "order", "repay_time", "capital", "interest" }));
			return ok("成功").put("showFlag", u != null).put("borrow", borrowJson(b)).put("desc", desc(b)).put("hList", plan);
		}
		case "view.html": {
			JSONObject u = optAuth(p), c = byId("cas", arg(p, "caId"));
			if (c == null)
				throw new Fail("03", "该债权不存在");
			JSONObject b = byId("borrows", c.getString("borrow_id"));
			return ok("成功").put("showFlag", u != null).put("ca", caJson(c)).put("borrow", new JSONObject().put("apr", b.get("apr")))
					.put("desc", desc(b));
		}
		case "detailTender.html": {
			String id = arg(p, "borrow_id");
			JSONObject b = byId("borrows", id), via = b != null ? null : byId("cas", id);
			if (via == null && b == null)
				via = byId("tenders", id);
			if (via != null)
				b = byId("borrows", via.getString("borrow_id"));
			if (b == null)
				throw new Fail("03", "该标不存在");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject t : all("tenders"))
				if (t.getString("borrow_id").equals(b.getString("id"))) {
					JSONObject inv = byId("users", t.getString("user_id"));
					rows.add(new JSONObject().put("username", mask(inv.getString("phone"))).put("nickname", inv.getString("nickname"))
							.put("money", s2(t.getDouble("money"))).put("addtime", t.getLong("addtime")));
				}
			rows.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("addtime")).reversed());
			return ok("成功").put("list", new JSONArray(rows));
		}
		case "detailTenderExper.html": {
			JSONArray list = new JSONArray();
			for (JSONObject e : all("exper_tenders"))
				list.put(new JSONObject().put("username", mask(byId("users", e.getString("user_id")).getString("phone")))
						.put("exper_money", s2(e.getDouble("exper_money"))).put("add_time", e.getLong("add_time")));
			return ok("成功").put("data", new JSONObject().put("list", list));
		}
		case "getInterest.html": {
			double m = money(arg(p, "account"));
			JSONObject b = byId("borrows", arg(p, "borrow_id")), plan = byId("plans", arg(p, "borrow_id"));
			if (Double.isNaN(m) || (b == null && plan == null))
				throw new Fail("02", "参数错误");
			return ok("成功").put("interest", s2(b != null ? interest(b, m) : planInterest(plan, m)));
		}
		case "getPlans.html": {
			JSONArray list = new JSONArray();
			for (JSONObject plan : all("plans"))
				list.put(planJson(plan));
			return ok("成功").put("plans", list);
		}
		case "getPlan.html": {
			optAuth(p);
			JSONObject plan = byId("plans", arg(p, "plan_id"));
			if (plan == null)
				throw new Fail("03", "该计划不存在");
			return ok("成功").put("plan", planJson(plan));
		}
		case "publish.html": {
			JSONObject u = optAuth(p);
			if (u == null)
				throw new Fail("04", "请先登录");
			JSONObject t = exitable(u, arg(p, "fkId")), b = byId("borrows", t.getString("borrow_id"));
			double capital = t.getDouble("money"), rate = db.getDouble("exit_fee_rate");
			long last = b.getLong("full_verifytime"), next = 0;
			JSONArray list = new JSONArray();
			for (JSONObject c : periods(b, capital)) {
				list.put(new JSONObject(c, new String[] { "order", "repay_time", "capital", "interest" }));
				if (c.getLong("repay_time") <= nowS())
					last = c.getLong("repay_time");
				else if (next == 0)
					next = c.getLong("repay_time");
			}
			double accrued = capital * b.getDouble("apr") / 100 * (nowS() - last) / 86400 / 365;
			JSONObject borrow = borrowJson(b).put("addtime", t.getLong("addtime"));
			return ok("成功").put("capitalTotal", capital).put("caNowTime", nowMs()).put("caValue", r2(capital + accrued))
					.put("exitFee", r2(capital * rate / 100)).put("feelv", rate).put("repayTime", next).put("borrow", borrow)
					.put("desc", desc(b)).put("collectionList", list);
		}
		case "appointmentBorrow.html": {
			JSONObject u = auth(p);
			double m = money(arg(p, "money"));
			if (!(m >= 30000) || arg(p, "day").isEmpty())
				throw new Fail("02", "约标金额不能少于30000元，并请填写期限");
			db.getJSONArray("appointments").put(new JSONObject().put("id", newId()).put("user_id", u.getString("id")).put("money", m)
					.put("day", arg(p, "day")).put("time", arg(p, "time")).put("addtime", nowS()));
			return ok("约标成功");
		}
		case "exper_detail.html": {
			JSONObject u = auth(p), n = db.getJSONObject("novice");
			double m = u.getDouble("experMoney");
			return ok("成功").put("tender_apr", n.getString("tender_apr")).put("tender_day", n.getString("tender_day"))
					.put("experMoney", s0(m)).put("experInterest", s2(experInterest(m)));
		}
		default:
			return moneyPath(a, p);
		}
	}

	/** The submits that move money, and the user's own borrow-side lists. */
	private JSONObject moneyPath(String a, Map<String, String> p) throws Exception {
		if (!MONEY_PATHS.contains(a))
			return null;
		JSONObject u = auth(p);
		String uid = u.getString("id");
		switch (a) {
		case "tender.html": {
			JSONObject b = byId("borrows", arg(p, "borrow_id"));
			if (b == null)
				throw new Fail("03", "该标不存在");
			if (!b.getString("status").equals("1") || b.getLong("verify_time") + b.getLong("valid_time") * 86400 < nowS())
				throw new Fail("02", "该标当前不可投资");
			if (b.optLong("out_time", 0) > nowMs())
				throw new Fail("02", "该标尚未开标，请稍候");
			if (!b.getString("dxpwd").isEmpty() && !b.getString("dxpwd").equals(arg(p, "dxpwd")))
				throw new Fail("02", "定向标密码错误");
			double m = amount(u, p.containsKey("password") ? arg(p, "password") : null, arg(p, "money"));
			if (m > b.getDouble("account") - b.getDouble("account_yes"))
				throw new Fail("02", "投资金额超过剩余可投金额");
			JSONObject pocket = pocket(u, p, m, termDays(b));
			pay(u, m);
			b.put("account_yes", b.getDouble("account_yes") + m);
			String id = newId();
			db.getJSONArray("tenders").put(new JSONObject().put("id", id).put("user_id", uid).put("borrow_id", b.getString("id"))
					.put("money", m).put("addtime", nowS()).put("hongbaouser_id", pocket == null ? "" : pocket.getString("id")));
			log(uid, "tender", "投标", m, "投资借款标[" + b.getString("name") + "]，投标金额" + s2(m) + "元");
			return ok("投资成功");
		}
		case "autoPlan.html": {
			JSONObject plan = byId("plans", arg(p, "plan_id"));
			if (plan == null || plan.getInt("is_use") != 1)
				throw new Fail("03", "该计划不存在");
			double m = amount(u, arg(p, "password"), arg(p, "borrow_money"));
			JSONObject pocket = pocket(u, p, m, plan.getInt("term"));
			pay(u, m);
			String id = newId();
			db.getJSONArray("plan_joins").put(new JSONObject().put("id", id).put("user_id", uid).put("plan_id", plan.getString("id"))
					.put("join_money", m).put("create_time", nowMs()).put("status", "1").put("matches", new JSONArray())
					.put("hongbaouser_id", pocket == null ? "" : pocket.getString("id")));
			log(uid, "tender", "加入自动投标", m, "加入" + plan.getString("name") + "，金额" + s2(m) + "元");
			return ok("加入成功");
		}
		case "buy.html": {
			JSONObject c = byId("cas", arg(p, "caId"));
			if (c == null)
				throw new Fail("03", "该债权不存在");
			if (!c.getString("status").equals("1") || c.getLong("buy_end_time") < nowS())
				throw new Fail("02", "该债权当前不可认购");
			if (c.getString("user_id").equals(uid))
				throw new Fail("02", "不能认购自己转让的债权");
			double m = amount(u, arg(p, "paypassword"), arg(p, "buyAccount"));
			if (m > c.getDouble("credit_price") - c.getDouble("sold_account"))
				throw new Fail("02", "认购金额超过剩余可认购金额");
			pay(u, m);
			c.put("sold_account", c.getDouble("sold_account") + m);
			db.getJSONArray("subscriptions").put(new JSONObject().put("id", newId()).put("user_id", uid).put("ca_id", c.getString("id"))
					.put("buy_account", m).put("addtime", nowS()));
			log(uid, "tender", "认购债权", m, "认购债权[" + c.getString("name") + "]，金额" + s2(m) + "元");
			if (c.getDouble("sold_account") >= c.getDouble("credit_price")) {
				c.put("status", "3");
				JSONObject seller = byId("users", c.getString("user_id"));
				double back = c.getDouble("credit_price") - c.getDouble("exit_fee");
				seller.put("use_money", r2(seller.getDouble("use_money") + back));
				log(seller.getString("id"), "capital_collect", "债权转让回款", back, "债权[" + c.getString("name") + "]转让成功，扣除转让费后到账");
			}
			return ok("认购成功");
		}
		case "experTender.html": {
			if (u.getString("paypwd").isEmpty())
				throw new Fail("02", "请先开通存管账户");
			if (!u.getString("paypwd").equals(arg(p, "paypassword")))
				throw new Fail("02", "交易密码错误");
			double m = u.getDouble("experMoney");
			if (m <= 0)
				throw new Fail("02", "您的体验金已使用");
			u.put("experMoney", 0);
			db.getJSONArray("exper_tenders").put(new JSONObject().put("user_id", uid).put("exper_money", m).put("add_time", nowMs()));
			db.getJSONArray("exper_logs").put(new JSONObject().put("user_id", uid).put("addtime", nowS()).put("account", s2(m))
					.put("typename", "体验金投资").put("remark", "投资新手体验标，预期收益" + s2(experInterest(m)) + "元"));
			return ok("投资成功");
		}
		case "getHongbaoList.html": {
			String type = arg(p, "hongbao_type");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject h : mine("hongbaos", uid))
				if (pocketState(h).equals(type))
					rows.add(new JSONObject().put("id", h.getString("id")).put("money", s2(h.getDouble("money")))
							.put("remark", h.getString("remark")).put("tender_day", "" + h.getInt("tender_day"))
							.put("tender_money", s0(h.getDouble("tender_money"))).put("end_time", h.getLong("end_time")));
			return ok("成功").put("hongbaoList", new JSONObject().put("list", page(rows, p, "end_time")));
		}
		case "planTenderList.html": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject j : mine("plan_joins", uid)) {
				JSONObject plan = byId("plans", j.getString("plan_id"));
				rows.add(new JSONObject().put("id", j.getString("id")).put("plan_id", plan.getString("id")).put("name", plan.getString("name"))
						.put("apr", plan.getString("apr")).put("term", "" + plan.getInt("term")).put("join_money", s2(j.getDouble("join_money")))
						.put("tender_money", matched(j)).put("create_time", j.getLong("create_time")).put("status", j.getString("status")));
			}
			return ok("成功").put("planList", page(rows, p, "create_time"));
		}
		case "subPlanTenderList.html": {
			JSONArray list = new JSONArray();
			for (JSONObject j : mine("plan_joins", uid)) {
				if (!j.getString("id").equals(arg(p, "plan_id")) && !j.getString("plan_id").equals(arg(p, "plan_id")))
					continue;
				JSONArray ms = j.getJSONArray("matches");
				for (int i = 0; i < ms.length(); i++) {
					JSONObject b = byId("borrows", ms.getJSONObject(i).getString("borrow_id"));
					double m = ms.getJSONObject(i).getDouble("money");
					list.put(new JSONObject().put("borrow_name", b.getString("name")).put("time_limit", b.getString("time_limit"))
							.put("repayment_account", s2(m + interest(b, m))).put("borrow_status", b.getString("status")));
				}
			}
			return ok("成功").put("subPlanList", list);
		}
		case "list.html": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject c : mine("cas", uid))
				rows.add(new JSONObject().put("addtime", c.getLong("addtime")).put("borrow_name", c.getString("name"))
						.put("credit_price", s2(c.getDouble("credit_price"))).put("status", Integer.parseInt(c.getString("status"))));
			return ok("成功").put("itemList", page(rows, p, "addtime"));
		}
		case "recordList.html": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject s : mine("subscriptions", uid)) {
				JSONObject c = byId("cas", s.getString("ca_id"));
				rows.add(new JSONObject().put("addtime", s.getLong("addtime")).put("name", c.getString("name"))
						.put("buy_account", s2(s.getDouble("buy_account"))).put("status", Integer.parseInt(c.getString("status"))));
			}
			return ok("成功").put("itemList", page(rows, p, "addtime"));
		}
		case "add.html": {
			JSONObject t = exitable(u, arg(p, "fkId")), b = byId("borrows", t.getString("borrow_id"));
			double price = money(arg(p, "creditPrice")), value = money(arg(p, "caPrice")), fee = money(arg(p, "exitFee"));
			if (!(price > 0) || price > t.getDouble("money") || Double.isNaN(value) || Double.isNaN(fee))
				throw new Fail("02", "转让参数错误");
			double pending = 0;
			for (JSONObject c : periods(b, t.getDouble("money")))
				pending += c.getBoolean("received") ? 0 : Double.parseDouble(c.getString("interest"));
			String id = newId();
			db.getJSONArray("cas").put(new JSONObject().put("id", id).put("user_id", uid).put("tender_id", t.getString("id"))
					.put("borrow_id", b.getString("id")).put("name", b.getString("name")).put("status", "1")
					.put("time_limit", arg(p, "time_limit")).put("credit_price", price).put("account", price).put("sold_account", 0)
					.put("sell_fee", r2(pending)).put("exit_fee", fee).put("ca_value", value).put("repay_time", arg(p, "repayTime"))
					.put("verify_time", nowS()).put("buy_end_time", nowS() + 3 * 86400).put("addtime", nowS()));
			return ok("退出申请已提交，债权转让中");
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- rules

	/** Checks the trade password (null = not sent: allowed only when the user skips it), the account and the amount. */
	private double amount(JSONObject u, String tradePwd, String amount) throws JSONException {
		if (u.getInt("fuiou_status") != 1)
			throw new Fail("02", "请先开通存管账户");
		if (tradePwd == null ? !u.getString("paypwd_status").equals("1") : !u.getString("paypwd").equals(tradePwd))
			throw new Fail("02", "交易密码错误");
		double m = money(amount);
		if (!(m > 0) || m % 100 != 0)
			throw new Fail("02", "投资金额须为100元的整数倍");
		if (m > u.getDouble("use_money"))
			throw new Fail("02", "可用余额不足，请先充值");
		return m;
	}

	private void pay(JSONObject u, double m) throws JSONException {
		u.put("use_money", r2(u.getDouble("use_money") - m));
	}

	/** The picked red pocket (marked used), or null when none was sent. */
	private JSONObject pocket(JSONObject u, Map<String, String> p, double money, int days) throws JSONException {
		if (arg(p, "hongbaouser_id").isEmpty())
			return null;
		JSONObject h = byId("hongbaos", arg(p, "hongbaouser_id"));
		if (h == null || !h.getString("user_id").equals(u.getString("id")) || !pocketState(h).equals("0"))
			throw new Fail("02", "该红包不可用");
		if (money < h.getDouble("tender_money") || days < h.getInt("tender_day"))
			throw new Fail("02", "未满足红包使用条件：" + h.getString("remark"));
		h.put("used", 1).put("use_time", nowS());
		return h;
	}

	private String pocketState(JSONObject h) throws JSONException {
		return h.getInt("used") == 1 ? "1" : h.getLong("end_time") < nowMs() ? "3" : "0";
	}

	/** The user's tender that may be exited now, or "12". */
	private JSONObject exitable(JSONObject u, String tenderId) throws JSONException {
		JSONObject t = byId("tenders", tenderId);
		if (t == null || !t.getString("user_id").equals(u.getString("id")))
			throw new Fail("12", "该投资不存在");
		if (!phase(byId("borrows", t.getString("borrow_id"))).equals("repaying"))
			throw new Fail("12", "该投资当前不能退出");
		for (JSONObject c : all("cas"))
			if (c.getString("tender_id").equals(tenderId) && c.getString("status").matches("[013]"))
				throw new Fail("12", "该投资已申请退出");
		return t;
	}

	/** A tender's phase: its borrow's, or "transferred" once its debt transfer sold out. */
	private String phase(JSONObject t, JSONObject b) throws JSONException {
		for (JSONObject c : all("cas"))
			if (c.getString("tender_id").equals(t.getString("id")) && c.getString("status").equals("3"))
				return "transferred";
		return phase(b);
	}

	private static String phase(JSONObject b) throws JSONException {
		String s = b.getString("status");
		return s.matches("[67]") ? "repaying" : s.equals("8") ? "finished" : "bidding";
	}

	private static int termDays(JSONObject b) throws JSONException {
		return b.getString("isday").equals("1") ? Integer.parseInt(b.getString("time_limit_day")) : Integer.parseInt(b.getString("time_limit")) * 30;
	}

	/** Repayment plan for an amount: interest each month (or once for day terms), principal in the last period. */
	private List<JSONObject> periods(JSONObject b, double money) throws JSONException {
		boolean days = b.getString("isday").equals("1");
		int n = days ? 1 : Integer.parseInt(b.getString("time_limit"));
		long base = b.optLong("full_verifytime", 0);
		if (base == 0)
			base = b.getLong("verify_time") + b.getLong("valid_time") * 86400;
		double each = days ? interest(b, money) : money * b.getDouble("apr") / 100 / 12;
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < n; i++) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(base * 1000);
			c.add(days ? Calendar.DAY_OF_MONTH : Calendar.MONTH, days ? termDays(b) : i + 1);
			long at = c.getTimeInMillis() / 1000;
			out.add(new JSONObject().put("real_order", "" + (i + 1)).put("order", i).put("repay_time", at)
					.put("capital", s2(i == n - 1 ? money : 0)).put("interest", s2(each))
					.put("received", b.getString("status").equals("8") || (phase(b).equals("repaying") && at <= nowS())));
		}
		return out;
	}

	private double interest(JSONObject b, double money) throws JSONException {
		double apr = b.getDouble("apr") / 100;
		return r2(b.getString("isday").equals("1") ? money * apr * termDays(b) / 365
				: r2(money * apr / 12) * Integer.parseInt(b.getString("time_limit")));
	}

	private static double planInterest(JSONObject plan, double money) throws JSONException {
		return r2(money * Double.parseDouble(plan.getString("apr")) / 100 * plan.getInt("term") / 365);
	}

	private double experInterest(double money) throws JSONException {
		JSONObject n = db.getJSONObject("novice");
		return r2(money * Double.parseDouble(n.getString("tender_apr")) / 100 * Integer.parseInt(n.getString("tender_day")) / 365);
	}

	private double matched(JSONObject join) throws JSONException {
		double sum = 0;
		JSONArray ms = join.getJSONArray("matches");
		for (int i = 0; i < ms.length(); i++)
			sum += ms.getJSONObject(i).getDouble("money");
		return sum;
	}

	/** myAccount figures, computed from the user's balance, tenders, plan joins, subscriptions and borrows. */
	private JSONObject account(JSONObject u) throws JSONException {
		String uid = u.getString("id");
		double capital = 0, interest = 0, earned = 0, owed = 0;
		for (JSONObject t : mine("tenders", uid)) {
			JSONObject b = byId("borrows", t.getString("borrow_id"));
			double m = t.getDouble("money");
			if (phase(t, b).equals("transferred"))
				continue;
			if (phase(b).equals("bidding")) {
				capital += m;
				interest += interest(b, m);
			} else
				for (JSONObject c : periods(b, m))
					if (c.getBoolean("received"))
						earned += Double.parseDouble(c.getString("interest"));
					else {
						capital += Double.parseDouble(c.getString("capital"));
						interest += Double.parseDouble(c.getString("interest"));
					}
		}
		for (JSONObject j : mine("plan_joins", uid)) {
			capital += j.getDouble("join_money");
			interest += planInterest(byId("plans", j.getString("plan_id")), j.getDouble("join_money"));
		}
		for (JSONObject s : mine("subscriptions", uid)) {
			JSONObject c = byId("cas", s.getString("ca_id"));
			capital += s.getDouble("buy_account");
			interest += s.getDouble("buy_account") / c.getDouble("credit_price") * c.getDouble("sell_fee");
		}
		for (JSONObject b : mine("borrows", uid))
			if (phase(b).equals("repaying"))
				for (JSONObject c : periods(b, b.getDouble("account")))
					if (!c.getBoolean("received"))
						owed += Double.parseDouble(c.getString("capital")) + Double.parseDouble(c.getString("interest"));
		int pockets = 0;
		for (JSONObject h : mine("hongbaos", uid))
			pockets += pocketState(h).equals("0") ? 1 : 0;
		double use = u.getDouble("use_money");
		return ok("成功").put("total", r2(use + capital)).put("use_money", s2(use)).put("sum_shouyi", s2(earned))
				.put("collectionCount", s2(capital + interest)).put("repaymentCount", s2(owed)).put("hongbaoCount", "" + pockets)
				.put("collection", s2(interest));
	}

	/** appRecharge.html: the gateway page; the order stays unpaid. */
	private String recharge(Map<String, String> p) throws JSONException {
		try {
			JSONObject u = auth(p);
			double m = money(arg(p, "money"));
			if (!(m >= 100) || m % 1 != 0)
				throw new Fail("02", "充值金额须为不少于100元的整数");
			if (u.optJSONObject("bank") == null)
				throw new Fail("02", "请先开通存管账户并绑定银行卡");
			JSONObject order = payment(u.getString("id"), "recharge", m);
			log(u.getString("id"), "recharge", "充值申请", m, "网银充值订单" + order.getString("id") + "，待支付");
			return html("存管银行充值", "<p>订单号：" + order.getString("id") + "</p><p>充值金额：" + s2(m)
					+ " 元</p><p>状态：未支付，等待支付</p><p>支付网关暂不可用，本次充值未完成，账户余额未变动。</p>");
		} catch (Fail f) {
			return html("充值失败", "<p>" + f.getMessage() + "</p>");
		}
	}

	private JSONObject payment(String uid, String kind, double money) throws JSONException {
		JSONObject order = new JSONObject().put("id", newId()).put("user_id", uid).put("kind", kind).put("money", money)
				.put("status", "unpaid").put("addtime", nowS());
		db.getJSONArray("payments").put(order);
		return order;
	}

	private void log(String uid, String type, String typename, double money, String remark) throws JSONException {
		db.getJSONArray("logs").put(new JSONObject().put("user_id", uid).put("type", type).put("typename", typename)
				.put("money", money).put("remark", remark).put("addtime", nowS()));
	}

	private void useSms(String phone, String code) throws JSONException {
		JSONObject s = db.getJSONObject("sms").optJSONObject(phone);
		if (s == null || s.getBoolean("used") || !s.getString("code").equals(code))
			throw new Fail("02", "短信验证码错误");
		if (nowS() - s.getLong("addtime") > 600)
			throw new Fail("02", "短信验证码已过期");
		s.put("used", true);
	}

	// ---------------------------------------------------------------- users and tokens

	private JSONObject auth(Map<String, String> p) throws JSONException {
		JSONObject u = optAuth(p);
		if (u == null)
			throw new Fail("04", "登录信息已失效，请重新登录");
		return u;
	}

	/** The user of the token; null when no token was sent; "04" for an unknown one. */
	private JSONObject optAuth(Map<String, String> p) throws JSONException {
		String t = arg(p, "token");
		if (t.isEmpty())
			return null;
		for (JSONObject u : all("users"))
			if (t.equals(u.optString("token")))
				return u;
		throw new Fail("04", "登录信息已失效，请重新登录");
	}

	private String tokenFor(JSONObject u) throws JSONException {
		if (u.optString("token").isEmpty()) {
			byte[] b = new byte[16];
			random.nextBytes(b);
			StringBuilder sb = new StringBuilder();
			for (byte x : b)
				sb.append(String.format("%02x", x));
			u.put("token", sb.toString());
		}
		return u.getString("token");
	}

	private JSONObject userByName(String name) throws JSONException {
		for (JSONObject u : all("users"))
			if (!name.isEmpty() && (name.equals(u.getString("username")) || name.equals(u.getString("phone"))))
				return u;
		return null;
	}

	private JSONObject userJson(JSONObject u) throws JSONException {
		return new JSONObject().put("token", tokenFor(u)).put("user_id", u.getString("id")).put("username", u.getString("username"))
				.put("phone", u.getString("phone")).put("realname", u.getString("realname")).put("nickname", u.getString("nickname"))
				.put("card_id", u.getString("card_id")).put("gesture_lock", u.getString("gesture_lock"))
				.put("fuiou_status", u.getInt("fuiou_status")).put("paypwd_status", u.getString("paypwd_status"))
				.put("invite_code", u.getString("invite_code"));
	}

	private String inviteCode() {
		String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++)
			sb.append(abc.charAt(random.nextInt(abc.length())));
		return sb.toString();
	}

	private List<JSONObject> invitees(JSONObject u) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject f : all("users"))
			if (f.optString("inviter").equals(u.getString("username")))
				out.add(f);
		return out;
	}

	// ---------------------------------------------------------------- JSON views

	private JSONObject borrowJson(JSONObject b) throws JSONException {
		JSONObject o = new JSONObject(b, new String[] { "name", "id", "status", "apr", "bonus_apr", "isday", "time_limit",
				"time_limit_day", "account", "account_yes", "verify_time", "valid_time", "out_time", "borrow_style",
				"note_left", "note_right", "full_verifytime", "addtime" });
		return o.put("pwd", b.getString("dxpwd").isEmpty() ? "" : "1");
	}

	private JSONObject caJson(JSONObject c) throws JSONException {
		return new JSONObject(c, new String[] { "name", "id", "status", "time_limit", "credit_price", "sold_account",
				"verify_time", "buy_end_time", "sell_fee", "account" }).put("borrow_apr", byId("borrows", c.getString("borrow_id")).get("apr"));
	}

	private static JSONObject planJson(JSONObject plan) throws JSONException {
		return new JSONObject(plan, new String[] { "apr", "name", "id", "is_use", "lock", "term" });
	}

	private JSONObject desc(JSONObject b) throws JSONException {
		JSONObject d = new JSONObject(db.getJSONObject("desc_template").toString()), own = b.optJSONObject("desc");
		if (own != null)
			for (Iterator<String> it = own.keys(); it.hasNext();) {
				String k = it.next();
				d.put(k, own.get(k));
			}
		return d;
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject ok(String desc) throws JSONException {
		return new JSONObject().put("resultCode", "00").put("resultDesc", desc);
	}

	private static String arg(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	private List<JSONObject> all(String name) throws JSONException {
		JSONArray a = db.getJSONArray(name);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.getJSONObject(i));
		return out;
	}

	private List<JSONObject> mine(String name, String uid) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject x : all(name))
			if (uid.equals(x.optString("user_id")))
				out.add(x);
		return out;
	}

	private JSONObject byId(String name, String id) throws JSONException {
		for (JSONObject x : all(name))
			if (x.optString("id").equals(id) && !id.isEmpty())
				return x;
		return null;
	}

	/** Newest first by the key, then page ("page", 1-based) of 10. */
	private static JSONArray page(List<JSONObject> rows, Map<String, String> p, String key) {
		rows.sort(Comparator.comparingLong((JSONObject x) -> x.optLong(key)).reversed());
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(arg(p, "page")));
		} catch (NumberFormatException e) {
			// no page: the first
		}
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++)
			out.put(rows.get(i));
		return out;
	}

	private String newId() throws JSONException {
		int id = db.getInt("next_id");
		db.put("next_id", id + 1);
		return "" + id;
	}

	private static double money(String s) {
		try {
			return Double.parseDouble(s.replace(",", "").trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static double r2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	private static String s2(double d) {
		return String.format("%.2f", d);
	}

	private static String s0(double d) {
		return String.format("%.0f", d);
	}

	private static String mask(String phone) {
		return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	private static long nowS() {
		return System.currentTimeMillis() / 1000;
	}

	private static long nowMs() {
		return System.currentTimeMillis();
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body style=\"font-family:sans-serif;padding:16px;color:black\"><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}

	/** Seed time words to Unix seconds (milliseconds for MS_KEYS). */
	private static Object resolveTimes(String key, Object v) throws JSONException {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			List<String> keys = new ArrayList<String>();
			for (Iterator<String> it = o.keys(); it.hasNext();)
				keys.add(it.next());
			for (String k : keys)
				o.put(k, resolveTimes(k, o.get(k)));
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++)
				a.put(i, resolveTimes(key, a.get(i)));
		} else if (v instanceof String && ((String) v).matches("now([+-]\\d+[dhm])?|month:-?\\d+:\\d+")) {
			String s = (String) v;
			Calendar c = Calendar.getInstance();
			if (s.startsWith("month:")) {
				String[] part = s.split(":");
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.HOUR_OF_DAY, 10);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.add(Calendar.MONTH, Integer.parseInt(part[1]));
				c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(part[2]));
			} else if (s.length() > 3) {
				int n = Integer.parseInt(s.substring(3, s.length() - 1));
				char unit = s.charAt(s.length() - 1);
				c.add(unit == 'd' ? Calendar.DAY_OF_MONTH : unit == 'h' ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, n);
			}
			long ms = c.getTimeInMillis();
			return MS_KEYS.contains(key) ? ms : ms / 1000;
		}
		return v;
	}

	private static byte[] png(Color color, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** An unsigned package: some bytes to download; the app's signature check refuses it. */
	private static byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write(new byte[64 * 1024]);
		zip.write("unsigned update package of the backend stand-in\n".getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}
}
