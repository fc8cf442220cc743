// Stand-in for the update server (updates.example) and the directives server (www.vendor.example),
// which can't be had here. A small HTTP server on 127.0.0.1 that the JVM reaches as its HTTP proxy
// (http.proxyHost/http.proxyPort), so the code's URLs stay as they are: a request for
// http://<host>/<path> is answered with the file <root>/<host>/<path> (stubs/server by default),
// 404 when there is none.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
	public static final String DEFAULT_ROOT = "stubs/server";

	private final Path root;
	private final HttpServer server;
	private final ExecutorService executor;

	private StandInServer(File root) throws IOException {
		this.root = root.getCanonicalFile().toPath();
		if (!Files.isDirectory(this.root))
			throw new IOException("No such folder: " + this.root);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "StandInServer");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	/** Serves stubs/server (relative to the working directory) and points the JVM's HTTP proxy at it. */
	public static StandInServer start() throws IOException {
		return start(new File(DEFAULT_ROOT));
	}

	/** Serves root and points the JVM's HTTP proxy at it. */
	public static StandInServer start(File root) throws IOException {
		StandInServer standIn = new StandInServer(root);
		// Started from a daemon thread, whose daemon state the server's dispatcher thread inherits,
		// so a server left running never keeps the JVM alive.
		Thread starter = new Thread(standIn.server::start, "StandInServer start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while starting", x);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(standIn.getPort()));
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops serving and takes the proxy settings back if they still point here. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		if ("127.0.0.1".equals(System.getProperty("http.proxyHost"))
				&& Integer.toString(getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		boolean head = "HEAD".equals(method);
		if (!head && !"GET".equals(method)) {
			exchange.getResponseHeaders().set("Allow", "GET, HEAD");
			exchange.sendResponseHeaders(405, -1);
			return;
		}

		Path file = resolve(exchange);
		if (file == null || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}

		String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		long length = Files.size(file);
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
		if (length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		}
	}

	/** The file for the request's host and path, or null when it would lie outside the root. */
	private Path resolve(HttpExchange exchange) {
		URI uri = exchange.getRequestURI();
		// A proxy gets the absolute form (http://host/path); a plain request names the host in its header.
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null)
				return null;
			int colon = host.lastIndexOf(':');
			if (colon > 0 && !host.endsWith("]"))
				host = host.substring(0, colon);
		}
		host = host.toLowerCase(Locale.ROOT);

		String path = uri.getPath();
		if (path == null || path.isEmpty())
			path = "/";
		Path hostRoot = root.resolve(host).normalize();
		Path file = hostRoot.resolve(path.substring(1)).normalize();
		if (!hostRoot.getParent().equals(root) || !file.startsWith(hostRoot))
			return null;
		return file;
	}
}
