/*
 * Stand-in for the RainMaker portal server, which can't be had here. It listens on a loopback port
 * and serves just the two addresses the app calls: the login POST (a new session id for an account
 * it was started with, else "denied") and the menu page for a session id it issued.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStub {
	public final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<?, ?> accounts;
	private final HttpServer server;

	/** Starts on a free loopback port; accounts maps each user name to its password. */
	public PortalStub(Map<?, ?> accounts) throws IOException {
		this.accounts = accounts;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/RainMaker/tablet_login.ashx", this::login);
		server.createContext("/RainMaker/Tablet_MainMenu.aspx", this::menu);
		server.start();
	}

	/** The address the Constants URLs are pointed at, e.g. http://127.0.0.1:port/ */
	public String base() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Object pass = accounts.get(form.get("user"));
		String reply = "denied";
		if (pass != null && pass.equals(form.get("pass"))) {
			reply = UUID.randomUUID().toString();
			sessions.add(reply);
		}
		send(exchange, 200, "text/plain", reply);
	}

	private void menu(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String sid = query.get("sid");
		if (sid == null || !sessions.contains(sid)) {
			send(exchange, 403, "text/plain", "unknown session");
			return;
		}
		// The menu links to a second page of the same session, so that page history exists.
		String body = query.containsKey("page")
				? "<html><body><h1>Page 2</h1></body></html>"
				: "<html><body><h1>Main menu</h1><a href=\"Tablet_MainMenu.aspx?sid=" + sid + "&amp;page=2\">Page 2</a></body></html>";
		send(exchange, 200, "text/html; charset=utf-8", body);
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		if (form == null || form.isEmpty())
			return values;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
