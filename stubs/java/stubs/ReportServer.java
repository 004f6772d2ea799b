// Stand-in for the crash report server www.crashreports.example and the run-log server
// www.licensing.example: a small HTTP server on loopback that the JVM reaches as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N). It keeps each request it receives, prints one
// line for it and answers 200.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReportServer {
	/** A request received: its method, path and the form fields of its query and urlencoded body */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();

		Request(String method, String path) {
			this.method = method;
			this.path = path;
		}
	}

	private final HttpServer d_server;
	private final List<Request> d_requests = new CopyOnWriteArrayList<Request>();

	/** Starts serving on 127.0.0.1 at the port (0: any free one) */
	public ReportServer(int port) throws IOException {
		d_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		d_server.createContext("/", this::handle);
		d_server.start();
	}

	public int getPort() {
		return d_server.getAddress().getPort();
	}

	/** The requests received so far, oldest first */
	public List<Request> getRequests() {
		return d_requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		final Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
		addFields(request, exchange.getRequestURI().getRawQuery());
		final String type = exchange.getRequestHeaders().getFirst("Content-Type");
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			addFields(request, body);
		d_requests.add(request);
		System.out.println(request.method + " " + request.path + " " + request.fields.toString().replace("\n", "\\n"));
		final byte[] answer = "OK\n".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static void addFields(Request request, String form) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			final int eq = pair.indexOf('=');
			request.fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** args[0]: the port (0: any), args[1] (optional): a file to write the port into; runs until killed */
	public static void main(String[] args) throws IOException {
		final ReportServer server = new ReportServer(Integer.parseInt(args[0]));
		System.out.println("Report server on 127.0.0.1:" + server.getPort());
		if (args.length > 1)
			Files.write(Paths.get(args[1]), (server.getPort() + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
