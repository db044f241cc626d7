/*
 * STAND-IN for the report server, which can't be had here. It is not that server: it listens on
 * this machine only, takes a POST on any path, prints the path, the query and the body, and
 * answers a JSON object built from what it received. A body that is not a JSON object gets 400.
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ReportServer {

    /** The port of BuildInfo's default base URL. */
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final PrintStream out;

    /**
     * Port 0 takes any free port; getPort tells which.
     */
    public ReportServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new JSONObject().put("error", "POST only"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.println("path: " + path);
            out.println("query: " + query);
            out.println("body: " + body);
            JSONObject received;
            try {
                received = new JSONObject(body);
            } catch (JSONException e) {
                reply(exchange, 400, new JSONObject().put("error", e.getMessage()));
                return;
            }
            JSONObject answer = new JSONObject()
                    .put("path", path)
                    .put("query", query == null ? "" : query)
                    .put("fields", received.length())
                    .put("received", received);
            reply(exchange, 200, answer);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ReportServer server = new ReportServer(port, System.out);
        server.start();
        System.out.println("report server stand-in listening on http://localhost:" + server.getPort() + "/");
    }
}
