/*
 * Stand-in for the app's backend server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver (nothing beyond the JDK, so it runs under plain `java` and inside a
 * Robolectric test JVM) at http://127.0.0.1:18731/, the base URL in the app's strings. Every
 * R.string.url_X that is an api/X path is served at /api/X, plus /about.html, /xieyi.html,
 * /deal/<id>.html, /site/<id>.html and /img/<anything> (one placeholder PNG). It does the real work: the lists are
 * filtered, sorted and paged from the data in stubs/backend/data.txt (format described at its
 * top); users, favourites, sign-ins, SMS codes, feedback and statistics are kept in memory while
 * it runs. Each request line and what matters (SMS codes, feedback, statistics) is logged to
 * stdout with the prefix "[backend]"; there is no SMS gateway, so the log (or lastCode) is where
 * the codes are read. A test can have api/X answer a text of its own through the system
 * property backend.answer.X (an older version record, a broken reply).
 *
 * Run alone from the project root: java stubs/backend/com/melderio/tg0731/backend/Backend.java
 * (the data file is found through -Dbackend.data=FILE, else stubs/backend/data.txt or data.txt
 * from the working directory, else the classpath resource /data.txt).
 *
 * User rules: registering takes a phone number (1 and ten digits) as the user name; it does NOT
 * bind that phone: binding needs an SMS code (api/yanzhengma, then api/bangding). Login takes a
 * user name, or a bound phone (1301 when a phone-like name is neither a user name nor bound).
 * A phone can be bound to one user only, and is "registered" (1100/1402) when it is a user's name
 * or bound. Recovery codes go only to bound phones. One code per phone at a time (the newest);
 * asking again for the same phone within 60 s gives 1403; a code is used up once accepted.
 * Statuses never given here: 1404 (SMS busy), 2202 (sign-in closed). Sign-in days count every day
 * signed, +5 jifen each time. Seed users: tester / 123456 (no phone bound), 13800000000 / 123456
 * (bound to 13800000000), 13900000007 / 123456 (bound; its password is reset by the recovery test).
 */
package com.melderio.tg0731.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Backend {
	public static final int PORT = 18731;
	static final String BASE = "http://127.0.0.1:" + PORT + "/";
	// The newest code per phone is also kept here, JVM-wide, so lastCode works from any class
	// loader (a test's Robolectric sandbox may not be the one whose start() bound the port).
	private static final String CODE_PROPERTY = "backend.code.";

	private static boolean started;

	// data file: section -> rows (column -> cell); and some sections by id
	private static Map<String, List<Map<String, String>>> data;
	private static Map<String, Map<String, String>> shops, sites, merchants, deals;

	// state while it runs
	private static final Map<String, User> users = new LinkedHashMap<String, User>();
	private static final Map<String, Code> codes = new HashMap<String, Code>();
	private static final List<String> feedback = new ArrayList<String>();
	private static final List<Map<String, String>> statistics = new ArrayList<Map<String, String>>();
	private static final Random random = new Random();
	private static int nextUid;
	private static byte[] png;

	static class User {
		String id, username, pwd, email, mobile, lastTime, lastSign = "";
		int jifen, jinbi, tuanbi, weiwang, days;
		final LinkedHashSet<String> favourites = new LinkedHashSet<String>();
	}

	static class Code {
		String code, purpose;
		long time;
	}

	/** Starts the server once; a second call, or a port already bound in this JVM, does nothing. */
	public static synchronized void start() {
		if (started)
			return;
		try {
			load();
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			s.createContext("/", Backend::handle);
			s.start();
			log("listening on " + BASE);
		} catch (BindException e) {
			log("port " + PORT + " already bound (started earlier): not starting again");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		started = true;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/** The newest SMS code sent to that phone, or null. */
	public static String lastCode(String phone) {
		return System.getProperty(CODE_PROPERTY + phone);
	}

	/** The newest feedback received, as uid TAB contact TAB text (JVM-wide, as lastCode), or null. */
	public static String lastFeedback() {
		return System.getProperty("backend.feedback");
	}

	static void log(String s) {
		System.out.println("[backend] " + s);
	}

	// ---- data file ----

	private static void load() throws IOException {
		String text = null;
		String prop = System.getProperty("backend.data");
		for (String path : new String[] { prop, "stubs/backend/data.txt", "data.txt" }) {
			if (path != null && new File(path).isFile()) {
				text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
				break;
			}
		}
		if (text == null) {
			InputStream in = Backend.class.getResourceAsStream("/data.txt");
			if (in == null)
				throw new IOException("stubs/backend/data.txt not found (set -Dbackend.data=FILE)");
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
		}
		data = new HashMap<String, List<Map<String, String>>>();
		List<Map<String, String>> rows = null;
		String[] header = null;
		for (String line : text.split("\r?\n")) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("[")) {
				rows = new ArrayList<Map<String, String>>();
				data.put(line.substring(1, line.indexOf(']')), rows);
				header = null;
			} else if (header == null) {
				header = line.split("\t");
			} else {
				String[] cells = line.split("\t", -1);
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < header.length; i++)
					row.put(header[i], i < cells.length ? cells[i].trim() : "");
				rows.add(row);
			}
		}
		shops = byId("shops");
		sites = byId("sites");
		merchants = byId("merchants");
		deals = byId("deals");
		for (Map<String, String> r : rows("users")) {
			User u = new User();
			u.id = r.get("id");
			u.username = r.get("username");
			u.pwd = r.get("pwd");
			u.email = r.get("email");
			u.mobile = r.get("mobile");
			u.jifen = Integer.parseInt(r.get("jifen"));
			u.jinbi = Integer.parseInt(r.get("jinbi"));
			u.tuanbi = Integer.parseInt(r.get("tuanbi"));
			u.weiwang = Integer.parseInt(r.get("weiwang"));
			u.lastTime = now();
			users.put(u.id, u);
			nextUid = Math.max(nextUid, Integer.parseInt(u.id) + 1);
		}
		png = png(120, 90, 0xF2, 0xB0, 0x7A);
		log("data: " + deals.size() + " deals, " + shops.size() + " shops, " + users.size() + " users");
	}

	private static List<Map<String, String>> rows(String section) {
		List<Map<String, String>> r = data.get(section);
		return r == null ? Collections.<Map<String, String>>emptyList() : r;
	}

	private static Map<String, Map<String, String>> byId(String section) {
		Map<String, Map<String, String>> m = new LinkedHashMap<String, Map<String, String>>();
		for (Map<String, String> r : rows(section))
			m.put(r.get("id"), r);
		return m;
	}

	// ---- HTTP ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			Map<String, String> p = new LinkedHashMap<String, String>();
			parse(query, p);
			StringBuilder line = new StringBuilder(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
			if ("POST".equals(ex.getRequestMethod())) {
				Map<String, String> form = new LinkedHashMap<String, String>();
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), form);
				p.putAll(form);
				for (Map.Entry<String, String> e : form.entrySet())
					line.append(' ').append(e.getKey()).append('=').append(e.getKey().startsWith("pwd") ? "***" : e.getValue());
			}
			log(line.toString());
			if (path.startsWith("/api/")) {
				String answer = System.getProperty("backend.answer." + path.substring(5));
				Object out = null;
				if (answer == null) {
					synchronized (Backend.class) {
						out = api(path.substring(5), p);
					}
				}
				if (answer != null)
					send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
				else if (out == null)
					send(ex, 404, "text/plain", "no such api".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", json(out).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", png);
			} else {
				String html = page(path);
				if (html == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			log("error: " + e);
			e.printStackTrace(System.out);
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** name=value&... into p; percent-escapes as UTF-8, '+' as space, raw characters as they are. */
	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				p.put(decode(pair), "");
			else
				p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
	}

	// Lenient: a query may come percent-encoded or raw (chars below 256 are taken as the bytes the
	// server read as ISO-8859-1), and a bad escape is kept as it is.
	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				b.write(' ');
			} else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c < 256) {
				b.write(c);
			} else {
				byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				b.write(u, 0, u.length);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	/** A parameter's value, or null when it is missing, empty, "null" or "0" (no filter). */
	private static String opt(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null)
			return null;
		v = v.trim();
		return v.isEmpty() || v.equals("null") || v.equals("0") ? null : v;
	}

	private static String str(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v.trim();
	}

	private static int intOpt(Map<String, String> p, String name, int def) {
		try {
			int v = Integer.parseInt(str(p, name));
			return v > 0 ? v : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double dbl(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	// ---- the API ----

	private static Object api(String name, Map<String, String> p) {
		switch (name) {
		case "daohang_fenlei": {
			List<Map<String, String>> home = new ArrayList<Map<String, String>>();
			for (Map<String, String> c : rows("categories"))
				if (!"0".equals(c.get("home")))
					home.add(c);
			home.sort(Comparator.comparingInt(c -> Integer.parseInt(c.get("home"))));
			List<Object> out = new ArrayList<Object>();
			for (Map<String, String> c : home)
				out.add(obj("id", c.get("id"), "pid", c.get("pid"), "shortName", c.get("shortName")));
			return out;
		}
		case "fenlei_more":
			return table("categories", "id", "pid", "shortName", "name");
		case "fenlei": {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, String> c : rows("categories"))
				if ("0".equals(c.get("pid")))
					out.add(obj("id", c.get("id"), "pid", "0", "name", c.get("name"), "keywords", children("categories", c.get("id"))));
			return out;
		}
		case "shangquan": {
			List<Object> out = new ArrayList<Object>();
			out.add(obj("id", "0", "name", "全部商圈", "keywords", new ArrayList<Object>()));
			for (Map<String, String> a : rows("areas"))
				if ("0".equals(a.get("pid")))
					out.add(obj("id", a.get("id"), "name", a.get("name"), "keywords", children("areas", a.get("id"))));
			return out;
		}
		case "hotsearch":
			return table("keys", "id", "name", "cateid");
		case "jingxuan": {
			Map<String, Map<String, String>> keys = byId("keys");
			List<Object> out = new ArrayList<Object>();
			for (Map<String, String> k : rows("picks"))
				out.add(obj("id", k.get("keyId"), "cateid", keys.get(k.get("keyId")).get("cateid"), "name", k.get("name"),
						"img", BASE + "img/pick" + k.get("keyId") + ".png"));
			return out;
		}
		case "daquan": {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, String> s : rows("sites")) {
				Map<String, Object> o = obj("id", s.get("id"), "name", s.get("name"), "siteImg", "site" + s.get("id") + ".png",
						"url", BASE + "site/" + s.get("id") + ".html");
				if (!s.get("phone").isEmpty())
					o.put("phone", s.get("phone"));
				out.add(o);
			}
			return out;
		}
		case "shangye":
			return table("malls", "id", "name");
		case "shangjia": { // merchants with a shop in the mall
			Set<String> ids = new LinkedHashSet<String>();
			for (Map<String, String> s : shops.values())
				if (s.get("mall").equals(str(p, "mallId")))
					ids.add(s.get("merchant"));
			List<Object> out = new ArrayList<Object>();
			for (String id : ids)
				out.add(obj("sId", id, "mallId", str(p, "mallId"), "name", merchants.get(id).get("name")));
			return out;
		}
		case "jingxuanshangjia": { // merchants with deals for the key
			Set<String> ids = new LinkedHashSet<String>();
			for (Map<String, String> d : deals.values())
				if (keys(d).contains(str(p, "keyId")))
					ids.add(shopOf(d).get("merchant"));
			List<Object> out = new ArrayList<Object>();
			for (String id : ids)
				out.add(obj("sId", id, "name", merchants.get(id).get("name")));
			return out;
		}
		case "ad": {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, String> a : rows("ads"))
				out.add(obj("id", a.get("id"), "name", a.get("name"), "domain", BASE, "images", "img/ad" + a.get("id") + ".png",
						"url", BASE + "deal/" + a.get("deal") + ".html"));
			return out;
		}
		case "update": {
			Map<String, String> v = rows("version").get(0);
			return obj("versionCode", new BigDecimal(v.get("versionCode")), "versionName", v.get("versionName"),
					"url", BASE + "app.apk", "info", v.get("info"));
		}
		case "shangpin": {
			List<Map<String, String>> list;
			if (p.containsKey("uid")) { // favourites, newest first
				User u = users.get(str(p, "uid"));
				list = new ArrayList<Map<String, String>>();
				if (u != null)
					for (String gid : u.favourites)
						list.add(0, deals.get(gid));
			} else {
				list = sorted(select(p), opt(p, "sort"));
			}
			return dealRows(page(list, p));
		}
		case "shoot": {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> d : select(p))
				if ("1".equals(d.get("shoot")))
					list.add(d);
			return dealRows(page(sorted(list, "4"), p));
		}
		case "shop":
		case "zhongxinMore":
		case "tgSelectedMore":
			return dealRows(page(sorted(select(p), opt(p, "sort")), p));
		case "zhongxin":
		case "tgSelected":
			return page(shopRows(sorted(select(p), opt(p, "sort"))), p);
		case "gps":
			return gps(p);
		case "login":
			return login(p);
		case "zhuce":
			return register(p);
		case "userInfo":
			return userInfo(users.get(str(p, "uid")));
		case "qiandao":
			return signIn(p);
		case "yanzhengma":
			return bindCode(p);
		case "bangding":
			return bind(p);
		case "yanzhengma_zhaohui":
			return resetCode(p);
		case "zhaohui":
			return reset(p);
		case "shoucang":
			return favourite(p);
		case "feedback": {
			if (str(p, "info").isEmpty())
				return obj("status", "2301", "msg", "请填写您的意见或建议！");
			feedback.add(str(p, "uid") + "\t" + str(p, "contact") + "\t" + str(p, "info"));
			System.setProperty("backend.feedback", feedback.get(feedback.size() - 1));
			log("feedback from uid=" + str(p, "uid") + " contact=" + str(p, "contact") + ": " + str(p, "info"));
			return obj("status", "1");
		}
		case "statistics":
		case "statistics_ad": {
			statistics.add(p);
			StringBuilder sb = new StringBuilder(name);
			for (Map.Entry<String, String> e : p.entrySet())
				if (!e.getValue().isEmpty())
					sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
			log(sb.toString());
			return obj("status", "1");
		}
		default:
			return null;
		}
	}

	/** The section's rows as objects of those columns. */
	private static List<Object> table(String section, String... cols) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, String> r : rows(section)) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			for (String c : cols)
				o.put(c, r.get(c));
			out.add(o);
		}
		return out;
	}

	private static List<Object> children(String section, String pid) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, String> r : rows(section))
			if (pid.equals(r.get("pid")))
				out.add(obj("id", r.get("id"), "name", r.get("name")));
		return out;
	}

	/** The id and, for a top level id, its children's ids. */
	private static Set<String> withChildren(String section, String id) {
		Set<String> s = new HashSet<String>();
		s.add(id);
		for (Map<String, String> r : rows(section))
			if (id.equals(r.get("pid")))
				s.add(r.get("id"));
		return s;
	}

	// ---- deal lists ----

	private static Map<String, String> shopOf(Map<String, String> d) {
		return shops.get(d.get("shop"));
	}

	private static List<String> keys(Map<String, String> d) {
		return Arrays.asList(d.get("keys").split(","));
	}

	/** The deals that pass every filter given (a missing/empty/"null"/"0" one passes all). */
	private static List<Map<String, String>> select(Map<String, String> p) {
		String cateId = opt(p, "cateId"), keyId = opt(p, "keyId"), busId = opt(p, "busId"), search = opt(p, "search");
		Set<String> cates = cateId == null ? null : withChildren("categories", cateId);
		Set<String> areas = busId == null ? null : withChildren("areas", busId);
		String[] words = search == null ? new String[0] : search.toLowerCase().split("\\s+");
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> d : deals.values()) {
			Map<String, String> shop = shopOf(d);
			boolean ok = (cates == null || cates.contains(d.get("cate")))
					&& (keyId == null || keys(d).contains(keyId))
					&& (areas == null || areas.contains(shop.get("area")))
					&& is(p, "siteId", d.get("site")) && is(p, "reserve", d.get("reserve"))
					&& is(p, "holidays", d.get("holidays")) && is(p, "mid", d.get("mid"))
					&& is(p, "mallId", shop.get("mall")) && is(p, "sId", shop.get("merchant"))
					&& is(p, "shId", d.get("shop"));
			for (String w : words)
				ok = ok && d.get("name").toLowerCase().contains(w);
			if (ok)
				out.add(d);
		}
		return out;
	}

	private static boolean is(Map<String, String> p, String name, String value) {
		String want = opt(p, name);
		return want == null || want.equals(value);
	}

	private static double num(Map<String, String> d, String col) {
		return Double.parseDouble(d.get(col));
	}

	/**
	 * Sorted by sort: 1 sales (most first), 2 discount (lowest ratio first), 3 price (lowest
	 * first), 4 newest, "near" distance; anything else by id. Ties by id.
	 */
	private static List<Map<String, String>> sorted(List<Map<String, String>> list, String sort) {
		Comparator<Map<String, String>> byId = Comparator.comparingDouble(d -> num(d, "id"));
		Comparator<Map<String, String>> c;
		switch (sort == null ? "" : sort) {
		case "1":
			c = Comparator.comparingDouble(d -> -num(d, "sales"));
			break;
		case "2":
			c = Comparator.comparingDouble(d -> num(d, "shopPrice") / num(d, "marketPrice"));
			break;
		case "3":
			c = Comparator.comparingDouble(d -> num(d, "shopPrice"));
			break;
		case "4":
			c = Comparator.comparing((Map<String, String> d) -> d.get("date")).reversed();
			break;
		case "near":
			c = Comparator.comparingDouble(d -> num(d, "range"));
			break;
		default:
			c = byId;
		}
		List<Map<String, String>> out = new ArrayList<Map<String, String>>(list);
		out.sort(c.thenComparing(byId));
		return out;
	}

	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		int size = intOpt(p, "pagesize", 10);
		int from = (intOpt(p, "page", 1) - 1) * size;
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + size));
	}

	/** Deals near lat/lng (the city point while unknown) within range km, one row per shop. */
	private static List<Object> gps(Map<String, String> p) {
		Map<String, String> city = rows("city").get(0);
		double lat = dbl(str(p, "lat"), num(city, "lat")), lng = dbl(str(p, "lng"), num(city, "lng"));
		double range = dbl(str(p, "range"), 0);
		List<Map<String, String>> near = new ArrayList<Map<String, String>>();
		for (Map<String, String> d : select(p)) {
			Map<String, String> shop = shopOf(d);
			double km = distance(lat, lng, num(shop, "lat"), num(shop, "lng"));
			if (range <= 0 || km <= range) {
				Map<String, String> copy = new HashMap<String, String>(d);
				copy.put("range", String.valueOf(km));
				near.add(copy);
			}
		}
		// the app's gps sorts: 1 nearest, 2 sales, 3 discount, 4 newest
		String sort = opt(p, "sort");
		sort = "1".equals(sort) ? "near" : "2".equals(sort) ? "1" : "3".equals(sort) ? "2" : sort;
		return page(shopRows(sorted(near, sort)), p);
	}

	/** Haversine distance in km. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static List<Object> dealRows(List<Map<String, String>> list) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, String> d : list)
			out.add(dealJson(d));
		return out;
	}

	private static Map<String, Object> dealJson(Map<String, String> d) {
		Map<String, String> shop = shopOf(d);
		Map<String, Object> o = obj("id", d.get("id"), "name", d.get("name"),
				"shopPrice", new BigDecimal(d.get("shopPrice")), "marketPrice", new BigDecimal(d.get("marketPrice")),
				"smallImg", BASE + "img/" + d.get("id") + ".png", "url", BASE + "deal/" + d.get("id") + ".html",
				"sname", shop.get("name"), "siteName", sites.get(d.get("site")).get("name"),
				"address", shop.get("address"), "reserve", d.get("reserve"));
		if (d.containsKey("range"))
			o.put("range", new BigDecimal(d.get("range")).setScale(2, RoundingMode.HALF_UP));
		return o;
	}

	/** One row per shop, in the order of its first deal: that deal's fields plus the shop's. */
	private static List<Object> shopRows(List<Map<String, String>> sortedDeals) {
		Map<String, List<Map<String, String>>> byShop = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, String> d : sortedDeals)
			byShop.computeIfAbsent(d.get("shop"), k -> new ArrayList<Map<String, String>>()).add(d);
		List<Object> out = new ArrayList<Object>();
		for (List<Map<String, String>> ds : byShop.values()) {
			Map<String, String> shop = shopOf(ds.get(0));
			Map<String, Object> o = dealJson(ds.get(0));
			o.put("nums", String.valueOf(ds.size()));
			o.put("shId", shop.get("id"));
			if (!shop.get("tel").isEmpty())
				o.put("tel", shop.get("tel"));
			if (!shop.get("tel1").isEmpty())
				o.put("tel1", shop.get("tel1"));
			out.add(o);
		}
		return out;
	}

	// ---- users ----

	private static boolean isPhone(String s) {
		return s.matches("1\\d{10}");
	}

	private static User byName(String name) {
		for (User u : users.values())
			if (u.username.equals(name))
				return u;
		return null;
	}

	private static User byMobile(String phone) {
		for (User u : users.values())
			if (!phone.isEmpty() && u.mobile.equals(phone))
				return u;
		return null;
	}

	/** A user (other than except) whose name or bound phone is that phone. */
	private static User owner(String phone, User except) {
		User u = byMobile(phone);
		if (u == null || u == except)
			u = byName(phone);
		return u == except ? null : u;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static Object login(Map<String, String> p) {
		String name = str(p, "username");
		User u = byName(name);
		if (u == null && isPhone(name)) {
			u = byMobile(name);
			if (u == null)
				return obj("status", "1301");
		}
		if (u == null || !u.pwd.equals(str(p, "pwd")))
			return obj("status", "1300");
		u.lastTime = now();
		log("login uid=" + u.id + " (" + u.username + ")");
		return obj("status", "1", "uid", u.id);
	}

	private static Object register(Map<String, String> p) {
		String phone = str(p, "username"), pwd = str(p, "pwd");
		if (phone.isEmpty() || pwd.isEmpty() || !p.containsKey("pwd_confirm"))
			return obj("status", "1104");
		if (!isPhone(phone))
			return obj("status", "1102");
		if (!pwd.equals(str(p, "pwd_confirm")))
			return obj("status", "1101");
		if (owner(phone, null) != null)
			return obj("status", "1100");
		User u = new User();
		u.id = String.valueOf(nextUid++);
		u.username = phone;
		u.pwd = pwd;
		u.email = "";
		u.mobile = "";
		u.lastTime = now();
		users.put(u.id, u);
		log("registered uid=" + u.id + " username=" + phone);
		return obj("status", "1", "uid", u.id);
	}

	private static Object userInfo(User u) {
		if (u == null)
			return obj("status", "2002");
		String today = LocalDate.now().toString();
		return obj("status", "1", "uid", u.id, "ucid", u.id, "username", u.username, "email", u.email,
				"last_time", u.lastTime,
				"sign", obj("days", String.valueOf(u.days), "flag", today.equals(u.lastSign) ? "1" : "0"),
				"credit", obj("jifen", String.valueOf(u.jifen), "jinbi", String.valueOf(u.jinbi),
						"tuanbi", String.valueOf(u.tuanbi), "weiwang", String.valueOf(u.weiwang)),
				"mobile", obj("mobile", u.mobile, "flag", u.mobile.isEmpty() ? "0" : "1"));
	}

	private static Object signIn(Map<String, String> p) {
		User u = users.get(str(p, "uid"));
		if (u == null)
			return obj("status", "2204", "msg", "用户信息错误");
		if (str(p, "text").isEmpty())
			return obj("status", "2203", "msg", "签到内容不能为空");
		String today = LocalDate.now().toString();
		if (today.equals(u.lastSign))
			return obj("status", "2201", "msg", "您今天已经签到过了");
		u.lastSign = today;
		u.days++;
		u.jifen += 5;
		log("sign-in uid=" + u.id + " days=" + u.days + ": " + str(p, "text"));
		return obj("status", "1", "msg", "签到成功，积分+5！已签到" + u.days + "天");
	}

	/** Sends a code (writes it to the log) unless one went to that phone less than 60 s ago. */
	private static Object sendCode(String phone, String purpose) {
		Code old = codes.get(phone);
		long t = System.currentTimeMillis();
		if (old != null && t - old.time < 60000)
			return obj("status", "1403");
		Code c = new Code();
		c.code = String.valueOf(1000 + random.nextInt(9000));
		c.purpose = purpose;
		c.time = t;
		codes.put(phone, c);
		System.setProperty(CODE_PROPERTY + phone, c.code);
		log("sms code for " + phone + ": " + c.code + " (" + purpose + ")");
		return obj("status", "1");
	}

	/** Whether code is the one sent to phone for purpose; an accepted code is used up. */
	private static boolean takeCode(String phone, String purpose, String code) {
		Code c = codes.get(phone);
		if (c == null || c.code == null || !c.purpose.equals(purpose) || !c.code.equals(code))
			return false;
		c.code = null;
		return true;
	}

	private static Object bindCode(Map<String, String> p) {
		String phone = str(p, "username");
		if (!isPhone(phone))
			return obj("status", "1401");
		if (owner(phone, users.get(str(p, "uid"))) != null)
			return obj("status", "1402");
		return sendCode(phone, "bind");
	}

	private static Object bind(Map<String, String> p) {
		User u = users.get(str(p, "uid"));
		String phone = str(p, "mobile");
		if (u == null)
			return obj("status", "1601");
		if (!u.mobile.isEmpty())
			return obj("status", "1602");
		if (!takeCode(phone, "bind", str(p, "code")))
			return obj("status", "1600");
		if (owner(phone, u) != null)
			return obj("status", "1602");
		u.mobile = phone;
		log("bound " + phone + " to uid=" + u.id);
		return obj("status", "1", "uid", u.id);
	}

	private static Object resetCode(Map<String, String> p) {
		String phone = str(p, "username");
		if (!isPhone(phone))
			return obj("status", "1401");
		if (byMobile(phone) == null)
			return obj("status", "1700");
		return sendCode(phone, "reset");
	}

	private static Object reset(Map<String, String> p) {
		String phone = str(p, "mobile"), pwd = str(p, "pwd");
		if (phone.isEmpty() || pwd.isEmpty())
			return obj("status", "1104");
		if (!pwd.equals(str(p, "pwd2")))
			return obj("status", "1101");
		User u = byMobile(phone);
		if (u == null || !takeCode(phone, "reset", str(p, "code")))
			return obj("status", "1105");
		u.pwd = pwd;
		log("password reset for uid=" + u.id);
		return obj("status", "1");
	}

	private static Object favourite(Map<String, String> p) {
		String uid = str(p, "uid"), gid = str(p, "gid"), act = str(p, "act");
		if (uid.isEmpty() || gid.isEmpty() || !(act.equals("add") || act.equals("del")))
			return obj("status", "2003");
		User u = users.get(uid);
		if (u == null)
			return obj("status", "2002");
		if (!gid.matches("\\d+"))
			return obj("status", "2001");
		if (!deals.containsKey(gid))
			return obj("status", "2005");
		if (act.equals("add")) {
			if (!u.favourites.add(gid))
				return obj("status", "2004");
		} else if (!u.favourites.remove(gid)) {
			return obj("status", "2005");
		}
		log("favourite " + act + " uid=" + uid + " gid=" + gid);
		return obj("status", "1");
	}

	// ---- pages ----

	private static String page(String path) {
		if (path.equals("/about.html"))
			return html("关于团购", "<p>团购：汇集各大团购网站的本地团购，按分类、商圈、距离查找身边的优惠。</p>"
					+ "<p>客服电话：400-660-1000</p>");
		if (path.equals("/xieyi.html"))
			return html("用户协议", "<p>一、注册用户须提供真实有效的手机号码，并妥善保管账号和密码。</p>"
					+ "<p>二、团购信息由各团购网站提供，交易在团购网站完成，本应用不参与交易。</p>"
					+ "<p>三、本应用尊重并保护用户隐私，不会向第三方提供用户的个人信息。</p>");
		String id = path.replaceAll("^/(deal|site)/(\\w+)\\.html$", "$2");
		if (path.startsWith("/deal/") && deals.containsKey(id)) {
			Map<String, String> d = deals.get(id), shop = shopOf(d);
			return html(esc(d.get("name")), "<p>团购价 ￥" + d.get("shopPrice") + "，原价 ￥" + d.get("marketPrice")
					+ "，已售 " + d.get("sales") + "</p><p>" + esc(shop.get("name")) + "<br>" + esc(shop.get("address"))
					+ "<br>电话 " + shop.get("tel") + "</p><img src=\"" + BASE + "img/" + id + ".png\">");
		}
		if (path.startsWith("/site/") && sites.containsKey(id))
			return html(esc(sites.get(id).get("name")), "<p>客服热线：" + esc(sites.get(id).get("phone")) + "</p>");
		return null;
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A solid-colour RGB PNG. */
	private static byte[] png(int w, int h, int r, int g, int b) {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) r;
				raw[i++] = (byte) g;
				raw[i++] = (byte) b;
			}
		}
		Deflater def = new Deflater();
		def.setInput(raw);
		def.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!def.finished())
			z.write(buf, 0, def.deflate(buf));
		def.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		writeInt(out, body.length);
		out.write(t, 0, 4);
		out.write(body, 0, body.length);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	// ---- JSON out ----

	/** An object from name, value, name, value... (values: String, Number, Map, List). */
	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		json(v, sb);
		return sb.toString();
	}

	private static void json(Object v, StringBuilder sb) {
		if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				json(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				sb.append(sep);
				json(o, sb);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof Number) {
			sb.append(v);
		} else if (v == null) {
			sb.append("null");
		} else {
			quote(v.toString(), sb);
		}
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
