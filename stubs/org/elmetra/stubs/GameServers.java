package org.elmetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the game's servers, which can't be had here: one HTTP server on 127.0.0.1 at the
 * port the manifest names. Version authorization is a licence check, so its path always refuses;
 * statistics keeps and prints each message posted to it; update serves the file it was handed.
 */
public class GameServers {
	public static final int PORT = 18080;
	public static final Record REQUESTS = new Record("server");

	private static HttpServer msServer = null;
	private static File msUpdateFile = null;

	public static synchronized HttpServer start() throws IOException {
		REQUESTS.clear();
		msUpdateFile = null;
		msServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		msServer.createContext("/versionauth", new HttpHandler() {
			public void handle(HttpExchange tExchange) throws IOException {
				record(tExchange, "");
				reply(tExchange, 200, "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
			}
		});
		msServer.createContext("/statistics", new HttpHandler() {
			public void handle(HttpExchange tExchange) throws IOException {
				record(tExchange, "\n" + new String(tExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				reply(tExchange, 200, new byte[0]);
			}
		});
		msServer.createContext("/update", new HttpHandler() {
			public void handle(HttpExchange tExchange) throws IOException {
				record(tExchange, "");
				File tFile = msUpdateFile;
				if(tFile == null)
					reply(tExchange, 404, new byte[0]);
				else
					reply(tExchange, 200, Files.readAllBytes(tFile.toPath()));
			}
		});
		msServer.start();
		return msServer;
	}

	public static synchronized void stop() {
		if(msServer != null)
			msServer.stop(0);
		msServer = null;
	}

	/** Hands the server the file that its update path serves. */
	public static void serveUpdate(File tFile) {
		msUpdateFile = tFile;
	}

	/** Keeps each request as "METHOD /path?query", a posted body on the lines after it. */
	private static void record(HttpExchange tExchange, String sBody) {
		REQUESTS.add(tExchange.getRequestMethod() + " " + tExchange.getRequestURI() + sBody);
	}

	private static void reply(HttpExchange tExchange, int nStatus, byte[] data) throws IOException {
		tExchange.sendResponseHeaders(nStatus, data.length == 0 ? -1 : data.length);
		OutputStream tOut = tExchange.getResponseBody();
		tOut.write(data);
		tOut.close();
	}
}
