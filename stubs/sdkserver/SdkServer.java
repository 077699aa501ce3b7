// Stand-in for the SDK's servers (game detail, server map, sid, stats, pay page, update check), one HTTP
// server on 127.0.0.1:80 and an HTTPS one on 127.0.0.1:443 (certificate for game-sdk.example in
// stubs/server.p12). The placeholder hosts reach it through stubs/hosts. It answers from its input, from
// the tokens the account stand-in issued and from stubs/games.properties; stats reports are decrypted
// and kept. Tests and the example run start it.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.yy.udbsdk.UICalls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SdkServer {
	// the key the SDK's Report encrypts role reports with
	private static final byte[] STATS_KEY = "REPLACE_WITH_3DES_KEY_24".getBytes(StandardCharsets.US_ASCII);
	private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();

	private static final Properties sGames = new Properties();
	private static final List<String> sRequests = new CopyOnWriteArrayList<String>();
	private static final List<Map<String, String>> sReports = new CopyOnWriteArrayList<Map<String, String>>();
	private static HttpServer sHttp;
	private static HttpsServer sHttps;

	public static synchronized void start() throws Exception {
		if (sHttp != null) {
			return;
		}
		InputStream games = new FileInputStream("stubs/games.properties");
		sGames.load(new InputStreamReader(games, StandardCharsets.UTF_8));
		games.close();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream keys = new FileInputStream("stubs/server.p12");
		keyStore.load(keys, KEYSTORE_PASSWORD);
		keys.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					SdkServer.handle(exchange);
				} catch (Exception e) {
					send(exchange, 500, "text/plain", e.toString());
				}
			}
		};
		sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sHttp.createContext("/", handler);
		sHttp.start();
		sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		sHttps.createContext("/", handler);
		sHttps.start();
	}

	public static synchronized void stop() {
		if (sHttp != null) {
			sHttp.stop(0);
			sHttps.stop(0);
			sHttp = null;
			sHttps = null;
		}
	}

	/** Path and query of each request received. */
	public static List<String> requests() {
		return sRequests;
	}

	/** The decrypted fields of each stats report received. */
	public static List<Map<String, String>> reports() {
		return sReports;
	}

	private static void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		sRequests.add(query == null ? path : path + "?" + query);
		Map<String, String> in = parse(query);
		if ("/data.do".equals(path)) {
			in = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		String game = in.get("game") != null ? in.get("game") : in.get("gameId");
		if ("/client/gameDetail.do".equals(path) && sGames.getProperty(game + ".name") != null) {
			JSONObject detail = new JSONObject().put("gameId", game).put("gameName", sGames.getProperty(game + ".name"));
			sendJson(exchange, 200, detail.putOpt("channel", in.get("channel")));
		} else if ("/out/getServerByPartnerServerId.do".equals(path)) {
			String serverId = sGames.getProperty(game + ".server." + in.get("partnerServerId"));
			sendJson(exchange, 200, serverId == null ? new JSONObject().put("status", 404).put("data", new JSONObject())
					: new JSONObject().put("status", 200).put("data", new JSONObject().put("serverId", serverId)));
		} else if ("/sdk/getsid.do".equals(path) && UICalls.accountOf(in.get("token")) != null) {
			sendJson(exchange, 200, new JSONObject().put("sid", UUID.randomUUID().toString().replace("-", ""))
					.put("time", String.valueOf(System.currentTimeMillis() / 1000))
					.put("account", UICalls.accountOf(in.get("token"))));
		} else if ("/data.do".equals(path)) {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(STATS_KEY, "DESede"));
			byte[] report = cipher.doFinal(Base64.getMimeDecoder().decode(in.get("param")));
			sReports.add(parse(new String(report, StandardCharsets.UTF_8)));
			sendJson(exchange, 200, new JSONObject().put("result", 0));
		} else if ("/pay.do".equals(path) && UICalls.accountOf(in.get("token")) != null) {
			send(exchange, 200, "text/html", "<html><body><p>" + html(in.get("itemName")) + " x " + html(in.get("itemNum"))
					+ " : " + html(in.get("amount")) + "</p><a href=\"/success.do\">pay</a> <button onclick=\"gamecenter.payFor10086('"
					+ html(in.get("itemId")) + "','" + html(in.get("cparam")) + "')\">pay by phone bill</button></body></html>");
		} else if ("/success.do".equals(path)) {
			send(exchange, 200, "text/html", "<html><body onload=\"gamecenter.onPayResult(0)\">paid</body></html>");
		} else if ("/client/checkUpdate.do".equals(path) && sGames.getProperty(in.get("appId") + ".version") != null) {
			sendJson(exchange, 200, new JSONObject()
					.put("versionCode", Integer.parseInt(sGames.getProperty(in.get("appId") + ".version")))
					.put("url", "http://update.gameservice.example/download/" + in.get("appId") + ".apk"));
		} else {
			send(exchange, path.equals("/sdk/getsid.do") || path.equals("/pay.do") ? 403 : 404, "text/plain", "refused");
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				values.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static String html(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json", body.toString());
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
