/*
 * A local HTTP server for the tests. Each request's URI and Authorization header are appended to
 * requests, then the responder registered for that exact path answers, or a 404 if there is none.
 * A test registers paths with serve or serveFeed, hands url to the activity, and closes the server
 * at the end.
 */
package com.fenlera.opdsbrowser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for the tests: serves what each path is given and records the
 * requests it gets (path and query, with the Authorization header).
 */
public class FeedServer implements AutoCloseable {

	public interface Responder {
		void respond(HttpExchange exchange) throws IOException;
	}

	/**
	 * Written on the server's handler threads and read by the test thread. Each entry is the URI,
	 * a space, then the header value, or "null" when the request had none.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Responder> mResponders = new ConcurrentHashMap<>();
	private final HttpServer mServer;

	public FeedServer() throws IOException {
		// Port 0 lets the system pick a free port, and url reads back the port that was bound.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			// Lookup uses the path alone, so a request such as /search?q=x still reaches the
			// responder for /search.
			Responder responder = mResponders.get(path);
			if (responder == null)
				send(exchange, 404, "text/plain", "not found".getBytes());
			else
				responder.respond(exchange);
			exchange.close();
		});
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void serve(String path, Responder responder) {
		mResponders.put(path, responder);
	}

	public void serve(String path, String type, String body) {
		serve(path, exchange -> send(exchange, 200, type, body.getBytes(StandardCharsets.UTF_8)));
	}

	/** Serves an Atom feed whose body is the given entries and links; "@" stands for this server. */
	public void serveFeed(String path, String content) {
		serve(path, "application/atom+xml", feed(content.replace("@", url(""))));
	}

	public static String feed(String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Feed</title>"
				+ content + "</feed>";
	}

	public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		// A null type sends no Content-Type header at all.
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
