/*
 * Stand-in (stubs/) for the menu server that the app downloads its file from: an HTTP server on
 * 127.0.0.1 that serves the given menu file, read on each request, at the app's fixed path, and
 * answers 404 while the file is absent. The app reaches it through the JVM's proxy settings.
 */
package de.elnevo.android.mensaplan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class MenuServer {

	public final AtomicInteger requests = new AtomicInteger();
	private final HttpServer mServer;

	public MenuServer(final File menuFile) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/mensaplan/data/mensaplan.json", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				byte[] body = menuFile.exists() ? Files.readAllBytes(menuFile.toPath()) : null;
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}
}
