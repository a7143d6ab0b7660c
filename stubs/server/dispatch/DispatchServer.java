// Stand-in for the taxi dispatch server and its directions service, which can't be had here.
// It keeps drivers, calls and alerts in memory, seeded from a JSON data file, and listens on
// 127.0.0.1 port 443 (HTTPS) only, so a post in plain HTTP is refused.
// Run: java -cp <test class path> dispatch.DispatchServer <data.json> <keystore.p12> [store password]
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer implements HttpHandler {
	private static DispatchServer instance;

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> drivers = new HashMap<String, String>(); // access key -> driver
	private final Map<String, String> positions = new HashMap<String, String>();
	private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
	private final String telephone;
	private final int timeout;
	private final SSLContext ssl;
	private HttpsServer https;
	private int alerts;

	private static class Call {
		JsonObject fields;
		String driver;
		int status;
		boolean deleted, closed;
		Set<String> declinedBy = new HashSet<String>();
	}

	public static void main(String[] args) throws Exception {
		start(args[0], args[1], args.length > 2 ? args[2] : "stand-in");
	}

	/** Starts the one server of this process; later calls return it as it is. */
	public static synchronized DispatchServer start(String dataFile, String keyStore, String password) throws Exception {
		if (instance == null) {
			instance = new DispatchServer(dataFile, keyStore, password);
			instance.listen();
		}
		return instance;
	}

	private DispatchServer(String dataFile, String keyStore, String password) throws Exception {
		JsonObject data = JsonParser.parseReader(new FileReader(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement driver : data.getAsJsonArray("drivers")) {
			JsonObject d = driver.getAsJsonObject();
			passwords.put(d.get("loginName").getAsString(), d.get("password").getAsString());
		}
		telephone = data.get("telephone").getAsString();
		timeout = data.get("timeout").getAsInt();
		if (data.has("calls")) {
			for (JsonElement call : data.getAsJsonArray("calls")) {
				addCall(call.getAsJsonObject());
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
	}

	public void listen() throws IOException {
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this);
		https.start();
	}

	/** Closes the port, as a server that is down; listen() opens it again with the state kept. */
	public void close() {
		https.stop(0);
	}

	public synchronized int alertCount() {
		return alerts;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = params(exchange);
		String path = exchange.getRequestURI().getPath();
		Object answer;
		if (path.equals("/maps/api/directions/json")) {
			answer = directions(p.get("origin"), p.get("destination"));
		} else if (path.equals("/login")) {
			answer = login(p.get("loginName"), p.get("password"));
		} else if (path.equals("/dispatcher/addcall")) {
			answer = result(true, addCall(JsonParser.parseString(p.get("call")).getAsJsonObject()));
		} else if (path.equals("/dispatcher/deletecall")) {
			int callId = Integer.parseInt(p.get("callID"));
			Call call = calls.get(callId);
			if (call != null) {
				call.deleted = true;
			}
			answer = result(call != null, callId);
		} else {
			String driver = drivers.get(p.get("accessKey"));
			if (driver == null) {
				send(exchange, 401, "{\"success\":false}");
				return;
			}
			answer = driverCall(path, driver, p);
		}
		if (answer == null) {
			send(exchange, 404, "{}");
		} else {
			send(exchange, 200, answer.toString());
		}
	}

	private Object driverCall(String path, String driver, Map<String, String> p) {
		if (path.equals("/requestcalls")) {
			positions.put(driver, p.get("latitude") + "," + p.get("longitude"));
			JsonArray open = new JsonArray();
			for (Call call : calls.values()) {
				if (call.driver == null && !call.deleted && !call.closed && !call.declinedBy.contains(driver)) {
					open.add(call.fields);
				}
			}
			return open;
		} else if (path.equals("/sendcoordinates")) {
			positions.put(driver, p.get("latitude") + "," + p.get("longitude"));
			return result(true, null);
		} else if (path.equals("/callingnow")) {
			for (Call call : calls.values()) {
				if (driver.equals(call.driver) && !call.deleted && !call.closed) {
					JsonObject current = call.fields.deepCopy();
					current.addProperty("status", call.status);
					return current;
				}
			}
			return new JsonArray();
		} else if (path.equals("/updatecall")) {
			return updateCall(driver, Integer.parseInt(p.get("callID")), Integer.parseInt(p.get("status")));
		} else if (path.equals("/sendstatus")) {
			Call call = calls.get(Integer.valueOf(p.get("callid")));
			JsonObject answer = new JsonObject();
			answer.addProperty("status", call == null || call.closed ? 0 : call.deleted ? 1 : driver.equals(call.driver) ? 2
					: call.driver != null ? 3 : 0);
			return answer;
		} else if (path.equals("/alert")) {
			alerts++;
			System.out.println("ALERT from " + driver + " at " + positions.get(driver));
			return result(true, null);
		}
		return null;
	}

	/** 2 takes an open call, 3 and 4 move the driver's own call on, 5 and 6 drop or give it back. */
	private JsonObject updateCall(String driver, int callId, int status) {
		Call call = calls.get(callId);
		boolean open = call != null && call.driver == null && !call.deleted && !call.closed;
		boolean own = call != null && driver.equals(call.driver) && !call.deleted && !call.closed;
		JsonObject answer = result(call != null, callId);
		if (call == null) {
			return answer;
		}
		if (status == 2) {
			if (open) {
				call.driver = driver;
				call.status = 2;
			}
			answer.addProperty("assignedCall", open);
		} else if (status == 6) {
			call.declinedBy.add(driver);
			if (own) {
				call.driver = null;
			}
		} else if ((status == 3 || status == 4 || status == 5) && own) {
			call.status = status;
			call.closed = status != 3;
		} else {
			answer.addProperty("success", false);
		}
		return answer;
	}

	private JsonObject login(String loginName, String password) {
		JsonObject answer = new JsonObject();
		boolean known = loginName != null && password != null && password.equals(passwords.get(loginName));
		answer.addProperty("success", known);
		if (known) {
			String key = UUID.randomUUID().toString();
			drivers.put(key, loginName);
			answer.addProperty("accessKey", key);
			answer.addProperty("telephone", telephone);
			answer.addProperty("timeout", String.valueOf(timeout));
		}
		return answer;
	}

	/** Fills the fields the app reads that the call leaves out; "driver" and "status" seed a taken call. */
	private int addCall(JsonObject fields) {
		Call call = new Call();
		int id = fields.has("callID") ? fields.get("callID").getAsInt() : calls.keySet().stream().reduce(0, Math::max) + 1;
		fields.addProperty("callID", id);
		String now = timeFormat.format(new Date());
		for (String key : new String[] { "comment", "dispatchName", "passengerMessage" }) {
			if (!fields.has(key)) {
				fields.addProperty(key, "");
			}
		}
		for (String key : new String[] { "extraSeats", "fitForAnimals", "fitForInvalids", "roundAbout" }) {
			if (!fields.has(key)) {
				fields.addProperty(key, false);
			}
		}
		if (!fields.has("timeout")) {
			fields.addProperty("timeout", now);
		}
		if (!fields.has("delayedCallTime")) {
			fields.addProperty("delayedCallTime", fields.get("timeout").getAsString());
		}
		if (!fields.has("midPoints")) {
			fields.add("midPoints", new JsonArray());
		}
		if (fields.has("driver")) {
			call.driver = fields.remove("driver").getAsString();
			call.status = fields.remove("status").getAsInt();
		}
		call.fields = fields;
		calls.put(id, call);
		return id;
	}

	private static JsonObject result(boolean success, Integer callId) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", success);
		if (callId != null) {
			answer.addProperty("callID", callId);
		}
		return answer;
	}

	/** An L-shaped drive: along the origin's parallel to the destination's meridian, then to it. */
	private static JsonObject directions(String origin, String destination) {
		String[] from = origin.split(","), to = destination.split(",");
		StringBuilder polyline = new StringBuilder();
		int[] last = { 0, 0 };
		String[][] points = { from, { from[0], to[1] }, to };
		for (String[] point : points) {
			for (int k = 0; k < 2; k++) {
				int value = (int) Math.round(Double.parseDouble(point[k]) * 1E5);
				int delta = value - last[k];
				last[k] = value;
				int rest = delta < 0 ? ~(delta << 1) : delta << 1;
				while (rest >= 0x20) {
					polyline.append((char) ((0x20 | (rest & 0x1f)) + 63));
					rest >>= 5;
				}
				polyline.append((char) (rest + 63));
			}
		}
		// Only the status and one route's overview_polyline are sent, while the Directions API
		// also returns legs, bounds and other route fields.
		JsonObject overview = new JsonObject();
		overview.addProperty("points", polyline.toString());
		JsonObject route = new JsonObject();
		route.add("overview_polyline", overview);
		JsonArray routes = new JsonArray();
		routes.add(route);
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "OK");
		answer.add("routes", routes);
		return answer;
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
