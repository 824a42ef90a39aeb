// Stands in for the app's cloud server: user_intf.php on the https hosts (users, gateways, device tables, scenes, alarms, SMS codes, clocks) and the plain-http files of www.vendor.example.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One instance per JVM holds the state and the two listeners (127.0.0.1:443 HTTPS, 127.0.0.1:80 HTTP).
 * It is kept in System.getProperties() under "cloud.server" as a java.util.function.Function, so the
 * static methods reach the same instance from any class loader (Robolectric's sandbox included).
 * Data files: ${cloud.dir:-stubs/cloud}/data/{accounts,products,app_tpye_cfg}.json and data/www/ for GETs.
 * The TLS key is the one in javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword).
 */
public final class CloudServer implements Function<Object[], Object> {
	private static final String KEY = "cloud.server";
	private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String[] CATS = { "lights", "appls", "curtains", "sensors" };

	private final File dir = new File(System.getProperty("cloud.dir", "stubs/cloud"));
	private final Random rnd = new Random();
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	private final TreeMap<Integer, Map<String, Object>> gateways = new TreeMap<>();
	private final Map<String, String> smsByUser = new HashMap<>();
	private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<String, Map<String, Object>>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Map<String, Object>> e) {
			return size() > 500; // NetWork makes a new session on every request
		}
	};
	private Map<String, Object> products, template;
	private int nextAlarm;
	private HttpsServer https;
	private HttpServer http;
	private ExecutorService pool;

	// ---- test hooks; they work from any class loader of this JVM ----

	/** Binds 127.0.0.1:443 and :80 unless already bound; the first start loads the seeds. */
	public static void start() { call("start"); }
	/** Closes both listeners; the state stays, start() binds again. */
	public static void stop() { call("stop"); }
	/** Reloads the seed files and forgets everything made at run time. */
	public static void reset() { call("reset"); }
	/** The last SMS code made for that user (cmd 4 or 7), or null. */
	public static String lastSmsCode(String userName) { return (String) call("sms", userName); }
	/** The gateway did reports an alarm of sensorIeee now; returns the alarm id. */
	public static int raiseAlarm(int did, String sensorIeee, String alarmInfo) { return (Integer) call("alarm", did, sensorIeee, alarmInfo); }
	/** The gateway did loses its link: the cloud still serves its table, but the cmds the gateway itself must carry out answer 7. */
	public static void unlink(int did) { call("unlink", did); }
	/** JSON text of what the server holds: "user:NAME" (name, pwd, phone, disabled) or "gw:DID" (the whole gateway record), null if unknown. */
	public static String peek(String key) { return (String) call("peek", key); }

	@SuppressWarnings("unchecked")
	private static Object call(Object... a) {
		Properties p = System.getProperties();
		Function<Object[], Object> f;
		synchronized (p) {
			f = (Function<Object[], Object>) p.get(KEY);
			if (f == null)
				p.put(KEY, f = new CloudServer());
		}
		return f.apply(a);
	}

	@Override
	public synchronized Object apply(Object[] a) {
		switch ((String) a[0]) {
		case "start":
			if (products == null)
				load();
			if (https == null)
				bind();
			return null;
		case "stop":
			if (https != null) {
				https.stop(0);
				http.stop(0);
				pool.shutdown();
				https = null;
				http = null;
			}
			return null;
		case "reset":
			load();
			return null;
		case "sms":
			return smsByUser.get(a[1]);
		case "unlink":
			gateways.get(a[1]).put("unlinked", true);
			return null;
		case "alarm": {
			if (products == null)
				load();
			Map<String, Object> g = gateways.get(a[1]);
			if (g == null)
				throw new IllegalArgumentException("no gateway " + a[1]);
			Map<String, Object> al = new LinkedHashMap<>();
			al.put("id", nextAlarm++);
			al.put("sensor_ieee", a[2]);
			al.put("alarm_info", a[3]);
			al.put("alarm_time", LocalDateTime.now().format(F));
			l(g.get("alarms")).add(al);
			System.out.println("[cloud] alarm " + al.get("id") + " from " + a[2] + " on gateway " + a[1] + ": " + a[3]);
			return al.get("id");
		}
		default: {
			String k = (String) a[1];
			Object o = k.startsWith("user:") ? users.get(k.substring(5)) : k.startsWith("gw:") ? gateways.get(Integer.valueOf(k.substring(3))) : null;
			return o == null ? null : Json.write(o);
		}
		}
	}

	// ---- data ----

	private void load() {
		products = m(read("data/products.json"));
		template = m(read("data/app_tpye_cfg.json"));
		Map<String, Object> seed = m(read("data/accounts.json"));
		users.clear();
		gateways.clear();
		sessions.clear();
		smsByUser.clear();
		nextAlarm = 1;
		for (Object u : l(seed.get("users")))
			users.put(s(m(u).get("name")), m(u));
		for (Object g : l(seed.get("gateways")))
			file(m(g));
	}

	private Object read(String name) {
		try {
			return Json.parse(Files.readString(new File(dir, name).toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Adds the run-time parts to a gateway record and files it under its did. */
	private void file(Map<String, Object> g) {
		g.put("did", i(g.get("did")));
		g.putIfAbsent("device_table", null);
		g.putIfAbsent("clock_offset", 0L);
		g.put("scenes", new LinkedHashMap<String, Object>());
		g.put("alarms", new ArrayList<Object>());
		g.put("states", new LinkedHashMap<String, Object>());
		gateways.put(i(g.get("did")), g);
	}

	// ---- transport ----

	private void bind() {
		try {
			String store = System.getProperty("javax.net.ssl.trustStore");
			char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(KeyStore.getInstance(new File(store), pw), pw);
			sunNamedGroups();
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(kmf.getKeyManagers(), null, null);
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "cloud-stand-in");
				t.setDaemon(true);
				return t;
			});
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/cloud/user_intf.php", this::post);
			https.createContext("/portal/user_intf.php", this::post);
			https.setExecutor(pool);
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.createContext("/", this::get);
			http.setExecutor(pool);
			https.start();
			http.start();
			System.out.println("[cloud] stand-in on https://127.0.0.1:443 and http://127.0.0.1:80, data in " + dir);
		} catch (Exception e) {
			if (https != null)
				https.stop(0);
			https = null;
			throw new IllegalStateException("cloud stand-in cannot start", e);
		}
	}

	/**
	 * SunJSSE reads its EC groups once, from the first provider that has "EC" parameters. Robolectric puts
	 * Conscrypt first, which cannot read them and breaks every later handshake of the server, so the groups
	 * are read here with Conscrypt set aside for that moment.
	 */
	private static void sunNamedGroups() throws ReflectiveOperationException {
		List<Provider> all = List.of(Security.getProviders());
		Provider c = Security.getProvider("Conscrypt");
		if (c != null)
			Security.removeProvider("Conscrypt");
		try {
			Class.forName("sun.security.ssl.NamedGroup", true, null);
		} finally {
			if (c != null)
				Security.insertProviderAt(c, all.indexOf(c) + 1);
		}
	}

	private void post(HttpExchange x) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
		String sid = cookie.replaceAll(".*SID=([^;\\s]*).*", "$1");
		Map<String, Object> reply;
		Map<String, Object> q = null;
		synchronized (this) {
			Map<String, Object> ses = sessions.get(sid);
			if (ses == null) {
				sid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sid, ses = new HashMap<>());
				x.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; path=/");
			}
			try {
				q = m(Json.parse(body));
				reply = answer(q, ses);
			} catch (RuntimeException e) {
				reply = r(4);
			}
		}
		int cmd = q == null ? 0 : i(q.get("cmd"));
		if (cmd != 39 || i(reply.get("result")) == 0)
			System.out.println("[cloud] cmd " + cmd + " " + (q == null ? body : s(q.get("user_name"))) + " -> " + Json.write(reply));
		send(x, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
	}

	private void get(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().replaceAll("/+", "/");
		File f = new File(dir, "data/www" + path);
		boolean ok = !path.contains("..") && f.isFile();
		String ext = path.substring(path.lastIndexOf('.') + 1);
		String type = Map.of("png", "image/png", "json", "application/json; charset=utf-8", "html", "text/html; charset=utf-8",
				"apk", "application/vnd.android.package-archive").getOrDefault(ext, "application/octet-stream");
		System.out.println("[cloud] GET " + x.getRequestURI() + " -> " + (ok ? 200 : 404));
		send(x, ok ? 200 : 404, type, ok ? Files.readAllBytes(f.toPath()) : "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	// ---- the cmds ----

	private Map<String, Object> answer(Map<String, Object> q, Map<String, Object> ses) {
		int cmd = i(q.get("cmd"));
		String name = s(q.get("user_name"));
		Map<String, Object> u = users.get(name);
		switch (cmd) {
		case 1: { // verify a product code
			String ieee = s(q.get("ieee_addr")), code = s(q.get("verify_code"));
			Map<String, Object> p = m(products.get(ieee));
			return ieee.isEmpty() || code.isEmpty() ? r(2) : p == null ? r(4) : !code.equals(p.get("verify_code")) ? r(3) : r(0, "model_id", i(p.get("model_id")));
		}
		case 3: { // register
			String pwd = s(q.get("user_pwd"));
			if (u != null)
				return r(2);
			if (name.length() <= 3 || name.matches("\\d+"))
				return r(3);
			if (pwd.length() < 6)
				return r(4);
			if (!pwd.equals(s(q.get("user_pwd1"))))
				return r(5);
			if (!s(q.get("user_email")).contains("@"))
				return r(6);
			users.put(name, map("name", name, "pwd", pwd, "phone", null, "disabled", false));
			return r(0);
		}
		case 5: { // confirm the phone binding (user from the session)
			if (!"bind".equals(ses.get("purpose")))
				return r(2);
			if (!s(q.get("user_phone")).equals(ses.get("phone")) || !s(q.get("user_smscode")).equals(ses.get("code")))
				return r(3);
			users.get(ses.get("user")).put("phone", ses.get("phone"));
			ses.clear();
			return r(0);
		}
		case 7: // SMS for a password reset
		case 8: { // check that SMS code
			if (name.length() < 3)
				return r(5);
			if (u == null)
				return r(cmd == 7 ? 4 : 3);
			if (Boolean.TRUE.equals(u.get("disabled")))
				return r(2);
			if (cmd == 7)
				return u.get("phone") == null ? r(3) : sms(ses, "reset", name, s(u.get("phone")));
			if (!"reset".equals(ses.get("purpose")) || !name.equals(ses.get("user")) || !s(q.get("user_smscode")).equals(ses.get("code")))
				return r(4);
			ses.put("verified", true);
			return r(0);
		}
		case 9: { // new password after cmd 8 (user from the session)
			String pwd = s(q.get("user_newpwd"));
			if (!Boolean.TRUE.equals(ses.get("verified")))
				return r(2);
			if (pwd.length() < 6)
				return r(3);
			if (!pwd.equals(s(q.get("user_newpwd1"))))
				return r(4);
			users.get(ses.get("user")).put("pwd", pwd);
			ses.clear();
			return r(0);
		}
		case 24:
			return r(0, "app_tpye_cfg", Json.write(template));
		}
		// every other cmd carries user_name and user_pwd
		if (u == null || !s(q.get("user_pwd")).equals(u.get("pwd")))
			return r(3);
		if (Boolean.TRUE.equals(u.get("disabled")))
			return r(2);
		switch (cmd) {
		case 4: { // SMS to bind a phone
			String phone = s(q.get("user_phone"));
			if (phone.isEmpty() && u.get("phone") == null)
				return r(5);
			if (phone.isEmpty())
				phone = s(u.get("phone"));
			return phone.matches("1\\d{10}") ? sms(ses, "bind", name, phone) : r(4);
		}
		case 6: { // change the password
			String pwd = s(q.get("user_newpwd"));
			if (pwd.length() < 6)
				return r(4);
			if (!pwd.equals(s(q.get("user_newpwd1"))))
				return r(5);
			u.put("pwd", pwd);
			return r(0);
		}
		case 10: { // login: the user's gateways in binding order
			List<Object> devs = new ArrayList<>();
			for (Map<String, Object> g : gateways.values())
				if (name.equals(g.get("owner")))
					devs.add(map("did", g.get("did"), "dname", g.get("dname"), "ieee_addr", g.get("ieee")));
			return r(0, "device_count", devs.size(), "devices", devs);
		}
		case 13: { // bind a gateway
			String ieee = s(q.get("ieee_addr")), code = s(q.get("verify_code"));
			Map<String, Object> p = m(products.get(ieee));
			if (ieee.isEmpty() || code.isEmpty())
				return r(4);
			if (p == null)
				return r(5);
			if (!code.equals(p.get("verify_code")))
				return r(6);
			if (i(p.get("model_id")) != 2 && i(p.get("model_id")) != 3)
				return r(8);
			for (Map<String, Object> g : gateways.values())
				if (ieee.equals(g.get("ieee")))
					return r(9);
			int did = gateways.isEmpty() ? 1 : gateways.lastKey() + 1;
			file(map("did", did, "ieee", ieee, "dname", s(q.get("dname")), "owner", name, "enterprise_id", i(p.getOrDefault("enterprise_id", 1))));
			return r(0, "did", did);
		}
		case 39:
			if (!q.containsKey("id"))
				return messages(name);
		}
		// gateway-scoped cmds
		Map<String, Object> g = gateways.get(i(q.get("did")));
		boolean early = cmd == 12 || cmd == 16 || cmd == 17;
		if (g == null)
			return r(early ? 5 : 6);
		if (!name.equals(g.get("owner")))
			return r(early ? 6 : 7);
		if (g.get("unlinked") != null && (cmd == 18 || cmd >= 28 && cmd <= 30 || cmd == 35 || cmd == 38))
			return r(7);
		Map<String, Object> t = m(g.get("device_table"));
		Map<String, Object> param = q.get("param") instanceof Map ? m(q.get("param")) : new HashMap<>();
		switch (cmd) {
		case 12:
			return r(0, "enterprise_id", i(g.get("enterprise_id")));
		case 16:
			return r(0, "device_table", t);
		case 17:
			if (!(q.get("device_table") instanceof Map))
				return r(4);
			g.put("device_table", q.get("device_table"));
			return r(0);
		case 18: { // control: record the channel state the action id stands for
			int a = i(q.get("param"));
			for (String c : CATS)
				for (Object o : l(t == null ? null : t.get(c))) {
					int k = actions(m(o)).indexOf(a), id = i(m(o).get("dev_id"));
					if (k >= 0) {
						m(g.get("states")).put(c.equals("lights") ? id + "/" + k / 2 : "" + id, c.equals("lights") ? k % 2 : k);
						return r(0);
					}
				}
			return r(4);
		}
		case 45: { // allocate dev_ids for the devices to add
			if (t == null || l(q.get("devices")).isEmpty())
				return r(4);
			List<Integer> used = new ArrayList<>();
			for (String c : CATS)
				for (Object o : l(t.get(c)))
					used.add(i(m(o).get("dev_id")));
			List<Object> pending = new ArrayList<>(), detail = new ArrayList<>();
			for (Object o : l(q.get("devices"))) {
				Map<String, Object> d = m(o);
				int type = i(d.get("dev_type"));
				Map<String, Object> old = find(t, "ieee", d.get("ieee_addr"));
				int id = old != null ? i(old.get("dev_id")) : freeId(type, used);
				if (category(type) == null || id < 0)
					return r(4);
				used.add(id);
				pending.add(map("dev_id", id, "ieee", s(d.get("ieee_addr")), "name", s(d.get("name")), "room", i(d.get("room")), "dev_type", type));
				detail.add(map("dev_id", id, "ieee_addr", s(d.get("ieee_addr"))));
			}
			g.put("pending_join", pending);
			return r(0, "dev_detail", detail);
		}
		case 28: { // start the join of devices given out by cmd 45
			List<Object> batch = new ArrayList<>(), sent = l(q.get("param"));
			for (Object o : sent)
				for (Object p : l(g.get("pending_join")))
					if (s(m(o).get("ieee_addr")).equals(m(p).get("ieee")) && i(m(o).get("dev_id")) == i(m(p).get("dev_id")))
						batch.add(p);
			if (sent.isEmpty() || batch.size() != sent.size())
				return r(4);
			g.remove("pending_join");
			g.put("joining", batch);
			g.put("join_wait", true);
			return r(0);
		}
		case 29: { // join result: pending once, then the devices are in the table
			if (g.get("joining") == null || t == null)
				return r(4);
			if (g.remove("join_wait") != null)
				return r(8);
			List<Object> detail = new ArrayList<>();
			for (Object o : l(g.remove("joining"))) {
				Map<String, Object> p = m(o);
				boolean known = products.containsKey(p.get("ieee"));
				if (known) {
					Map<String, Object> old = find(t, "ieee", p.get("ieee"));
					for (String c : CATS)
						l(t.get(c)).remove(old);
					t.computeIfAbsent(category(i(p.get("dev_type"))), k -> new ArrayList<Object>());
					l(t.get(category(i(p.get("dev_type"))))).add(entry(t, p));
				}
				detail.add(map("ieee_addr", p.get("ieee"), "dev_id", p.get("dev_id"), "flag", known ? 3 : 2));
			}
			bump(t);
			return r(0, "detail", detail);
		}
		case 30: { // start removing one device
			Map<String, Object> d = t == null || l(q.get("param")).isEmpty() ? null : find(t, "ieee", m(l(q.get("param")).get(0)).get("ieee_addr"));
			if (d == null)
				return r(4);
			g.put("exiting", d.get("ieee"));
			g.put("exit_wait", true);
			return r(0);
		}
		case 35: { // removal result: pending once, then the device is gone
			Map<String, Object> d = g.get("exiting") == null || t == null ? null : find(t, "ieee", g.get("exiting"));
			if (d == null)
				return r(4);
			if (g.remove("exit_wait") != null)
				return r(9);
			g.remove("exiting");
			for (String c : CATS)
				l(t.get(c)).remove(d);
			bump(t);
			return r(0, "detail", List.of(map("ieee_addr", d.get("ieee"), "dev_id", d.get("dev_id"))));
		}
		case 31: { // save a scene
			int id = i(param.get("action_id"));
			List<Object> sub = l(param.get("sub_actions"));
			if (id < 8 || id > 13 || sub.size() > 16)
				return r(4);
			m(g.get("scenes")).put("" + id, sub);
			return r(0);
		}
		case 32:
			return r(0, "detail", map("sub_actions", m(g.get("scenes")).getOrDefault("" + i(param.get("action_id")), List.of())));
		case 38: { // gateway pass-through: inner 1 reads the clock, inner 2 sets it
			// The gateway's own clock is never touched here. Setting the time stores only its
			// millisecond offset from this machine's clock, and reading adds that offset back. For
			// example, a time set one hour ahead reads back one hour ahead of now.
			long offset = ((Number) g.get("clock_offset")).longValue();
			if (i(param.get("cmd")) == 1)
				return r(0, "detail", map("result", 0, "time", LocalDateTime.now().plus(Duration.ofMillis(offset)).format(F)));
			if (i(param.get("cmd")) != 2)
				return r(4);
			String[] n = s(m(param.get("param")).get("time")).trim().split("\\D+");
			LocalDateTime at = LocalDateTime.of(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]),
					Integer.parseInt(n[3]), Integer.parseInt(n[4]), n.length > 5 ? Integer.parseInt(n[5]) : 0);
			g.put("clock_offset", Duration.between(LocalDateTime.now(), at).toMillis());
			return r(0, "detail", map("result", 0));
		}
		case 39: { // alarm poll: the oldest alarm after id not yet handed out
			for (Object o : l(g.get("alarms"))) {
				Map<String, Object> a = m(o);
				if (i(a.get("id")) > i(q.get("id")) && a.put("polled", true) == null)
					return r(0, "detail", map("id", a.get("id"), "sensor_ieee", a.get("sensor_ieee"), "alarm_info", a.get("alarm_info"), "alarm_time", a.get("alarm_time")));
			}
			return r(1);
		}
		case 47: { // rename a device, move it to a room, relabel its channels
			Map<String, Object> d = t == null ? null : find(t, "dev_id", i(q.get("dev_id")));
			if (d == null)
				return r(4);
			if (q.get("name") != null)
				d.put("name", s(q.get("name")));
			if (q.get("room") != null)
				d.put("room", i(q.get("room")));
			if (q.get("variation") instanceof List)
				d.put("variation", q.get("variation"));
			bump(t);
			return r(0);
		}
		case 49: { // alarm history, newest first
			List<Object> all = new ArrayList<>();
			String from = s(q.get("sdate")), to = s(q.get("edate"));
			for (Object o : l(g.get("alarms"))) {
				Map<String, Object> a = m(o);
				String at = s(a.get("alarm_time"));
				if (from.isEmpty() || at.compareTo(from) >= 0 && at.compareTo(to) <= 0)
					all.add(0, map("id", a.get("id"), "alarm_time", at, "alarm_info", a.get("alarm_info")));
			}
			if (from.isEmpty()) {
				int size = q.containsKey("page_size") ? i(q.get("page_size")) : 20, page = Math.max(1, q.containsKey("page") ? i(q.get("page")) : 1);
				all = new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)));
			}
			return r(0, "alarm_detail", all);
		}
		}
		return r(4);
	}

	/** Message_Service's cmd 39 (no id): the user's alarms it has not listed yet. */
	private Map<String, Object> messages(String user) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> g : gateways.values())
			if (user.equals(g.get("owner")))
				for (Object o : l(g.get("alarms"))) {
					Map<String, Object> a = m(o);
					if (a.put("listed", true) != null)
						continue;
					Map<String, Object> d = g.get("device_table") == null ? null : find(m(g.get("device_table")), "ieee", a.get("sensor_ieee"));
					String who = d == null ? s(a.get("alarm_info")) : s(d.get("name"));
					out.add(map("Message_content", map("title", who + "报警", "content", "<p>" + g.get("dname") + "：" + a.get("alarm_info") + "</p>",
							"create_time", a.get("alarm_time"))));
				}
		return r(out.isEmpty() ? 1 : 0, "detail", out);
	}

	/**
	 * No text message leaves the process: the six-digit code (zero-padded, so 42 becomes 000042)
	 * is only printed to standard output. It is stored in the session with its purpose, user and
	 * phone, for cmd 5 or cmd 8 to check, and it is kept per user for lastSmsCode.
	 */
	private Map<String, Object> sms(Map<String, Object> ses, String purpose, String user, String phone) {
		String code = String.format("%06d", rnd.nextInt(1000000));
		ses.clear();
		ses.putAll(map("purpose", purpose, "user", user, "phone", phone, "code", code));
		smsByUser.put(user, code);
		System.out.println("[cloud] SMS to " + phone + " for " + user + ": " + code);
		return r(0);
	}

	// ---- devices ----

	private static String category(int type) {
		if (type == 10 || type == 15)
			return "curtains";
		if (type >= 16 && type <= 22)
			return "appls";
		if (type >= 23 && type <= 30 || type == 32)
			return "sensors";
		return type >= 7 && type <= 34 ? "lights" : null;
	}

	/** The smallest id of the type's pool (User_Add_Device's pools) that no device of the gateway uses, -1 when full. */
	private static int freeId(int type, List<Integer> used) {
		String c = category(type);
		int from = type == 11 ? 20 : type == 12 ? 23 : "curtains".equals(c) ? 65 : "appls".equals(c) ? 35 : "sensors".equals(c) ? 85 : 1;
		int to = type == 11 ? 28 : type == 12 ? 31 : "curtains".equals(c) ? 94 : "appls".equals(c) ? 64 : "sensors".equals(c) ? 132 : 66;
		for (int id = from; id <= to; id++)
			if (!used.contains(id) && !("appls".equals(c) && id == 37))
				return id;
		return -1;
	}

	/** The table entry for a joined device, in the shape User_Add_Device.get_single_obj builds, plus action_ids for lights. */
	private Map<String, Object> entry(Map<String, Object> t, Map<String, Object> p) {
		int type = i(p.get("dev_type"));
		String name = s(p.get("name")), c = category(type);
		Map<String, Object> e = map("name", name, "dev_type", type, "dev_id", i(p.get("dev_id")), "ieee", p.get("ieee"), "room", i(p.get("room")));
		if (c.equals("lights")) {
			List<Object> v = type == 8 || type == 31 ? List.of("A", "B") : type == 9 ? List.of("A", "B", "C")
					: type == 12 ? List.of("照明", "换气", "灯暖", "吹风", "风暖I", "风暖II") : type == 11 ? List.of("")
					: type == 34 ? List.of("总开关", "风速开关") : List.of(name);
			e.put("variation", new ArrayList<>(v));
			e.put("set", new ArrayList<>(Collections.nCopies(v.size(), 1)));
			e.put("remote", new ArrayList<>(Collections.nCopies(v.size(), 1)));
			e.put("action_ids", actions(e));
		} else {
			e.put("variation", new ArrayList<>());
			e.put("set", 1);
			e.put("remote", 1);
			if (c.equals("appls"))
				e.put("button_name", new ArrayList<>(l(m(m(t.getOrDefault("appl_table", template)).get("appl_type")).get("" + type))));
		}
		return e;
	}

	/** The action ids of a device: lights off/on per channel, curtains 3, sensors arm/disarm, appliances 13 buttons. */
	private static List<Integer> actions(Map<String, Object> d) {
		int id = i(d.get("dev_id")), type = i(d.get("dev_type")), b = (id - 65) * 3;
		List<Integer> a = new ArrayList<>();
		switch (String.valueOf(category(type))) {
		case "lights":
			for (int j = 0; j < l(d.get("variation")).size(); j++)
				a.addAll(List.of(14 + 6 * id + 2 * j, 15 + 6 * id + 2 * j));
			break;
		case "curtains":
			a.addAll(type == 10 ? List.of(b + 422, b + 424, b + 423) : List.of(b + 423, b + 424, b + 422));
			break;
		case "sensors":
			a.addAll(List.of(197 + 3 * id, 198 + 3 * id));
			break;
		case "appls":
			for (int k = 0; k < 13; k++)
				a.add(188 + (id - 35) * 26 + 2 * k + 1 - (id > 37 ? 26 : 0));
		}
		return a;
	}

	private static Map<String, Object> find(Map<String, Object> t, String key, Object value) {
		for (String c : CATS)
			for (Object o : l(t.get(c)))
				if (s(m(o).get(key)).equals(s(value)))
					return m(o);
		return null;
	}

	private static void bump(Map<String, Object> t) {
		t.put("table_version", (i(t.get("table_version")) + 1) % 1000);
	}

	// ---- small helpers ----

	/** A reply: result, error_code 0, then the given key/value pairs. */
	private static Map<String, Object> r(int result, Object... kv) {
		Map<String, Object> m = map("result", result, "error_code", 0);
		m.putAll(map(kv));
		return m;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> m(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> l(Object o) {
		return o == null ? new ArrayList<>() : (List<Object>) o;
	}

	private static int i(Object o) {
		return o == null ? 0 : o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
	}

	private static String s(Object o) {
		return o == null ? "" : o.toString();
	}
}
