/*
 * Stand-in for the app's download server (downloads.example), which can't be had here: a plain
 * static file server on 127.0.0.1:80 that serves one folder, answers GET and POST alike and
 * gives 404 for a missing file. stubs/hosts points downloads.example at it for the test JVM.
 * By hand: java stubs/example/downloads/DownloadServer.java FOLDER
 */
package example.downloads;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer {

	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]));
	}
}
