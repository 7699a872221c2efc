/*
 * Stand-in for the Storage Navigator (SN) web application that runs behind each DKC's local port.
 * It is not the SN: it only lets ComWeb's relay be run and tested.
 *
 *   java stubs/StorageNavigatorStandIn.java <port> <status file>
 *
 * /lanvivan/serverSts.do answers the services in the status file, re-read on each request: one
 * service a line, "<name> <phase>" or "<name> <phase> fatal". Without the file it answers 503.
 * Every other path answers with the method, path and query it received, and sets a cookie with
 * Path=/lanvivan.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StorageNavigatorStandIn {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
	}

	public static HttpServer start(int port, Path statusFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (path.equals("/lanvivan/serverSts.do")) {
				if (Files.isReadable(statusFile)) {
					answer(exchange, 200, statusXml(statusFile));
				} else {
					answer(exchange, 503, "no status file");
				}
			} else {
				exchange.getResponseHeaders().add("Set-Cookie", "SNSESSION=1; Path=/lanvivan");
				answer(exchange, 200, exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
			}
		});
		server.start();
		return server;
	}

	private static String statusXml(Path statusFile) throws IOException {
		StringBuilder xml = new StringBuilder("<snbserver><systems>");
		for (String line : Files.readAllLines(statusFile)) {
			String[] words = line.trim().split("\\s+");
			if (words.length >= 2) {
				xml.append("<system><name>").append(words[0]).append("</name><phase>").append(words[1])
						.append("</phase><fatal>").append(words.length > 2 && words[2].equals("fatal"))
						.append("</fatal></system>");
			}
		}
		return xml.append("</systems></snbserver>").toString();
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
