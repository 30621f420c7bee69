// A plain stand-in for the vendor's account (sign-in) server, its push server (registrations and alarms) and the public-address
// page of www.ip138.com: HTTP on 127.0.0.1:80; and for the WeChat API of api.weixin.qq.com: HTTPS on
// 127.0.0.1:443, with the key and certificate of stubs/weixin.jks.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sydefen.comm.MyHttp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.video.h264.GlobalUtil;


import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes by path. Each host name of stubs/hosts reaches the same table; the state is kept in memory
 * and emptied by start().
 */
public class WebStub {
	// SoftInfo's key for the query `c` of /pi.php and /pa.php
	static final String QUERY_KEY = "RC4_KEY_PLACEHOLDER";
	static final String PUSH_KEY = "SydefenPushIdo";
	// the one WeChat user of the WeChat SDK stand-in
	public static final String WX_OPENID = "oWx5d1e8c0a2b4f6";

	/** Answers one request, given its raw query and its body, with the text sent back. */
	public interface Route {
		String answer(String query, String body) throws Exception;
	}

	interface JsonRoute {
		JSONObject answer(JSONObject request) throws Exception;
	}

	public static class Account {
		public String password;
		public String token = "";
		// each as /sign.php lists it in dlist
		public final List<JSONObject> cameras = new CopyOnWriteArrayList<JSONObject>();

		public JSONObject addCamera(String devno, String gidtype, String name, String user, String password,
				String chanums) throws Exception {
			JSONObject camera = new JSONObject().put("did", String.valueOf(++lastId)).put("devno", devno)
					.put("gidtype", gidtype).put("devname", name).put("devuser", user).put("devpwd", password)
					.put("chanums", chanums).put("pushflag", "0").put("comid", GlobalUtil.companyId);
			cameras.add(camera);
			return camera;
		}

		JSONObject camera(String key, String value) {
			for (JSONObject camera : cameras) {
				if (camera.optString(key).equals(value))
					return camera;
			}
			return null;
		}
	}

	public static final Map<String, Route> routes = new HashMap<String, Route>();
	// by mailbox, or by openid for a WeChat user
	public static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	// push registration by phone ("android/" + phone id): ptype, plang and the cameras' dlist
	public static final Map<String, JSONObject> phones = new ConcurrentHashMap<String, JSONObject>();
	// the path of every request, in order
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	// the public-address page, the caller's address for %s; start() puts this one back
	static final String ADDRESS_PAGE = "<html><body>Your IP: [%s] from: local network</body></html>";
	public static String addressPage = ADDRESS_PAGE;
	// WeChat access token -> openid
	static final Map<String, String> wxTokens = new ConcurrentHashMap<String, String>();
	static int lastId;
	private static HttpServer server;
	private static HttpsServer wxServer;

	static {
		routes.put("/reg.php", account(request -> {
			if (accounts.containsKey(request.getString("ua")))
				return re(4);
			account(request.getString("ua"), request.getString("up")).token = request.optString("token");
			return re(1);
		}));
		routes.put("/cancel.php", account(request -> {
			for (Account account : accounts.values()) {
				if (account.token.equals(request.optString("token")))
					account.token = "";
			}
			return re(1);
		}));
		routes.put("/sign.php", account(request -> {
			Account account = accounts.get(request.optString("ua"));
			if (account == null || !account.password.equals(request.optString("up")))
				return re(2);
			return signIn(account, request.optString("token"));
		}));
		routes.put("/sign3.php", account(request -> {
			String openid = request.getJSONObject("userinfo").getString("openid");
			Account account = accounts.get(openid);
			if (account == null)
				account = account(openid, "");
			return signIn(account, request.optString("token")).put("ua", openid);
		}));
		routes.put("/quit.php", account(request -> {
			Account account = accounts.get(request.optString("ua"));
			if (account == null)
				return re(2);
			account.token = "";
			return re(1);
		}));
		routes.put("/getpwd.php", account(request -> re(accounts.containsKey(request.optString("ua")) ? 1 : 2)));
		routes.put("/devadd.php", account(request -> {
			Account account = accounts.get(request.optString("ua"));
			if (account == null)
				return re(2);
			JSONObject camera = account.addCamera(request.getString("dev"), request.optString("gidtype"),
					request.getString("dname"), request.optString("duser"), request.optString("dpwd"),
					request.optString("dchanums"));
			camera.put("pushflag", request.optString("pushflag"));
			return re(1).put("devid", camera.get("did")).put("comid", camera.get("comid"));
		}));
		routes.put("/devedit.php", account(request -> {
			Account account = accounts.get(request.optString("ua"));
			JSONObject camera = account == null ? null : account.camera("did", request.optString("did"));
			if (camera == null)
				return re(2);
			camera.put("devname", request.getString("dname")).put("devuser", request.optString("duser"))
					.put("devpwd", request.optString("dpwd")).put("chanums", request.optString("dchanums"))
					.put("pushflag", request.optString("pushflag"));
			return re(1);
		}));
		routes.put("/devdel.php", account(request -> {
			Account account = accounts.get(request.optString("ua"));
			JSONObject camera = account == null ? null : account.camera("devno", request.optString("devno"));
			if (camera == null)
				return re(2);
			account.cameras.remove(camera);
			return re(1);
		}));
		routes.put("/pda_mao.php", (query, body) -> {
			JSONObject request = new JSONObject(MyHttp.decryptionByRC4(PUSH_KEY, body));
			phone(GlobalUtil.push_IDPrefix + "/" + request.optString("token")).put("dlist", request.getJSONArray("dlist"));
			return MyHttp.encryptionByRC4(PUSH_KEY, re(1).toString());
		});
		// "android/<phone id>|<ptype>|<plang>"
		routes.put("/pi.php", query(fields -> {
			phone(fields[0]).put("ptype", fields[1]).put("plang", fields[2]);
			return re(1);
		}));
		// "android/<phone id>|1": drops the cameras' pushes registered for the phone
		routes.put("/pa.php", query(fields -> {
			phone(fields[0]).remove("dlist");
			return re(1);
		}));
		// the WeChat API trades a code that the SDK stand-in handed out, once
		routes.put("/sns/oauth2/access_token", (query, body) -> {
			// Only code is read. The WeChat API also checks appid, secret and grant_type, and its
			// answer also carries a refresh_token, which this one leaves out.
			if (!WXAPIFactory.issuedCodes.remove(param(query, "code")))
				return wxError(40029, "invalid code");
			String token = "ACCESS" + UUID.randomUUID().toString().replace("-", "");
			wxTokens.put(token, WX_OPENID);
			return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", WX_OPENID)
					.put("scope", "snsapi_userinfo").toString();
		});
		routes.put("/sns/userinfo", (query, body) -> {
			String openid = wxTokens.get(param(query, "access_token"));
			if (openid == null || !openid.equals(param(query, "openid")))
				return wxError(40001, "invalid credential");
			// The WeChat API's answer also has province, city, country, privilege and unionid;
			// only these fields are given here.
			return new JSONObject().put("openid", openid).put("nickname", "Ann").put("sex", 2).put("headimgurl", "")
					.toString();
		});
		// alarm pushes, kept per phone: "pd" (the cameras' UIDs with push on) and "alist" (alarms not yet fetched).
		// "<company>|<UID>|<name>|android/<phone id>|<ptype>|<plang>|1" turns a camera's push on (2),
		// "<company>|<UID>|android/<phone id>|0" off (4); a camera that no account holds is refused (3, 5)
		routes.put("/pd.php", query(fields -> {
			boolean on = fields.length == 7;
			if (accounts.values().stream().noneMatch(account -> account.camera("devno", fields[1]) != null))
				return re(on ? 3 : 5);
			JSONObject phone = phone(fields[on ? 3 : 2]);
			synchronized (phone) {
				JSONObject pushes = phone.has("pd") ? phone.getJSONObject("pd") : new JSONObject();
				if (on)
					pushes.put(fields[1], fields[2]);
				else
					pushes.remove(fields[1]);
				phone.put("pd", pushes);
			}
			return re(on ? 2 : 4);
		}));
		// "android/<phone id>": the alarms queued for the phone, emptied
		routes.put("/pg.php", query(fields -> {
			JSONObject phone = phone(fields[0]);
			synchronized (phone) {
				JSONObject answer = re(1).put("alist", phone.has("alist") ? phone.get("alist") : new JSONArray());
				phone.remove("alist");
				return answer;
			}
		}));
	}

	/** Queues an alarm of the camera uid on a channel (from 0) for each phone that turned its push on. */
	public static void alarm(String uid, int channel) throws Exception {
		for (JSONObject phone : phones.values()) {
			synchronized (phone) {
				if (phone.has("pd") && phone.getJSONObject("pd").has(uid)) {
					JSONArray alist = phone.has("alist") ? phone.getJSONArray("alist") : new JSONArray();
					phone.put("alist", alist.put(new JSONObject().put("gid", uid).put("channel", String.valueOf(channel))));
				}
			}
		}
	}

	public static synchronized void start() throws IOException {
		accounts.clear();
		phones.clear();
		requests.clear();
		wxTokens.clear();
		addressPage = ADDRESS_PAGE;
		lastId = 0;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", WebStub::handle);
		server.createContext("/ips1388.asp", WebStub::address);
		server.start();
		wxServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		wxServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		wxServer.createContext("/", WebStub::handle);
		wxServer.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		if (wxServer != null)
			wxServer.stop(0);
		server = null;
		wxServer = null;
	}

	// JSSE by name: Robolectric may put Conscrypt first among the providers
	static SSLContext tls() throws IOException {
		char[] password = "changeit".toCharArray();
		try (FileInputStream in = new FileInputStream("stubs/weixin.jks")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			factory.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(factory.getKeyManagers(), null, null);
			return tls;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static Account account(String mailbox, String password) {
		Account account = new Account();
		account.password = password;
		accounts.put(mailbox, account);
		return account;
	}

	static JSONObject re(int re) throws Exception {
		return new JSONObject().put("re", String.valueOf(re));
	}

	// 1 signs in again from the account's phone, 5 from another one, whose cameras' pushes the client
	// then registers with /pda_mao.php
	static JSONObject signIn(Account account, String token) throws Exception {
		JSONObject answer = re(token.equals(account.token) ? 1 : 5);
		account.token = token;
		return answer.put("dlist", new JSONArray(account.cameras)).put("clist", new JSONArray());
	}

	static JSONObject phone(String phone) {
		return phones.computeIfAbsent(phone, key -> new JSONObject());
	}

	// a body of JSON encrypted as MyHttp.encryption does, answered the same way
	static Route account(JsonRoute route) {
		return (query, body) -> MyHttp.encryption(route.answer(new JSONObject(MyHttp.decryptionByRC4Base64(body))).toString());
	}

	static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		}
		return "";
	}

	static String wxError(int errcode, String errmsg) throws Exception {
		return new JSONObject().put("errcode", errcode).put("errmsg", errmsg).toString();
	}

	interface FieldsRoute {
		JSONObject answer(String[] fields) throws Exception;
	}

	// fields joined by "|" in the query `c` (RC4, then Base64 sent unescaped), answered RC4 + Base64
	static Route query(FieldsRoute route) {
		return (query, body) -> {
			String[] fields = MyHttp.decryptionByRC4(QUERY_KEY, query.substring(query.indexOf("c=") + 2)).split("\\|");
			return MyHttp.encryptionByRC4(QUERY_KEY, route.answer(fields).toString());
		};
	}

	// the public-address page: the caller's address in square brackets, as addressPage places it
	static void address(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().getPath());
		byte[] page = String.format(addressPage, exchange.getRemoteAddress().getAddress().getHostAddress())
				.getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		exchange.getResponseBody().write(page);
		exchange.close();
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		Route route = routes.get(path);
		byte[] answer = null;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (route != null)
				answer = route.answer(exchange.getRequestURI().getRawQuery(), body).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.sendResponseHeaders(answer == null ? (route == null ? 404 : 500) : 200, answer == null ? -1 : answer.length);
		if (answer != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
		}
		exchange.close();
	}
}
