// Stand-in for the outside SMS gateway: a small HTTP server that records the messages it is sent.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes GET ?to=NUMBER&text=TEXT on any path, records the message and answers 200 with its new id;
 * a request without a number or text gets 400.
 */
public class SmsGateway {
	public record Message(String number, String text) {
	}

	public final List<Message> messages = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	/** Starts serving on localhost at the given port; 0 picks any free port. */
	public SmsGateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String number = query.get("to"), text = query.get("text");
		byte[] body = new byte[0];
		int code = 400;
		if (number != null && !number.isEmpty() && text != null && !text.isEmpty()) {
			messages.add(new Message(number, text));
			body = String.valueOf(messages.size()).getBytes(StandardCharsets.UTF_8);
			code = 200;
		}
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
