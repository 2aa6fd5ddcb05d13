/*
 * Stand-in for the CMS server's push registration endpoint, on loopback
 * (stubs/res/values/cms.xml points the app at it). It takes
 * POST /api/app/{client_id}/notification/{identifier}/?apikey={key}, checks App-Authorization
 * against the apikey and App-Signature against the HMAC-SHA1 of the path and query plus
 * "&bodyhash=" and the body's SHA-1, and records the identifier's token when both match.
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CmsServer {

	public static final int PORT = 8642;

	private static final Pattern PATH = Pattern.compile("/api/app/([^/]+)/notification/([^/]+)/");

	private final String clientId;
	private final String apiKey;
	private final String secret;
	private final HttpServer server;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private volatile int registrations;

	public CmsServer(String clientId, String apiKey, String secret) throws IOException {
		this.clientId = clientId;
		this.apiKey = apiKey;
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/api/app/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The token last registered for this identifier, or null. */
	public String getToken(String identifier) {
		return tokens.get(identifier);
	}

	/** How many registrations were accepted. */
	public int getRegistrations() {
		return registrations;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 403;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			URI uri = exchange.getRequestURI();
			Matcher path = PATH.matcher(uri.getRawPath());
			if (!exchange.getRequestMethod().equals("POST") || !path.matches() || !path.group(1).equals(clientId)) {
				status = 404;
			} else if (apiKey.equals(exchange.getRequestHeaders().getFirst("App-Authorization"))
					&& ("apikey=" + apiKey).equals(uri.getRawQuery())
					&& sign(uri.getRawPath() + "?" + uri.getRawQuery() + "&bodyhash=" + sha1Hex(body)).equals(exchange.getRequestHeaders().getFirst("App-Signature"))) {
				tokens.put(path.group(2), new JSONObject(new String(body, "UTF-8")).getString("token"));
				registrations++;
				status = 200;
			}
		} catch (Exception e) {
			status = 400;
		}
		byte[] answer = (status == 200 ? "{}" : "").getBytes();
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private String sign(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
	}

	private static String sha1Hex(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
