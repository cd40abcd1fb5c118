/*
 * Stand-in for the update server that MainActivity asks (www.updates.example), which can't be had
 * here; it is not part of the app. It answers the revision check with the revision of the release
 * it serves, as {"revision": N}, and serves that APK file for the download. Start it with
 *   java stubs/server/UpdateServer.java <port> <revision> <apk file>
 * The app's URLs stay as they are: its JVM sends HTTP through this server as a proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, set in pom.xml with port 8642).
 */
package com.ks.kscset;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

	public static HttpServer start(int port, int revision, File apk) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/fsn/gatewayCheckRevison.php", exchange -> reply(exchange,
				("{\"revision\":" + revision + "}").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/fsn/apk/download.php",
				exchange -> reply(exchange, Files.readAllBytes(apk.toPath())));
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getRequestBody().readAllBytes();
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		System.out.println("Update server on 127.0.0.1:" + args[0] + ", revision " + args[1] + ", " + args[2]);
	}
}
