/*
 * Stand-in for the update server, for trying and testing HttpUpdateStore on this machine: serves a
 * store directory (nlist.crc, nlist.xml.gz and the files) over HTTP on 127.0.0.1 only, with an
 * optional Basic login and "Range: bytes=N-" resumes.
 * Start: java stubs/UpdateServer.java STORE_DIR PORT [LOGIN PASSWORD]
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer implements HttpHandler {

    private final File store;
    private final String authorization;
    private final HttpServer server;
    private final AtomicInteger ranges = new AtomicInteger();

    public UpdateServer(File store, int port, String login, String password) throws IOException {
        this.store = store.getCanonicalFile();
        this.authorization = login == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * How many Range requests were answered with 206.
     */
    public int getRanges() {
        return ranges.get();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"update\"");
                fail(exchange, 401);
                return;
            }
            // the path comes decoded (%20 is a space), without the ?rnd= query
            File file = new File(store, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(store.getPath() + File.separator)) {
                fail(exchange, 404);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the open-ended "bytes=N-" form is treated as a range here. HTTP also defines
            // ranges with an end ("bytes=N-M") and suffix ranges ("bytes=-N"). This stub ignores
            // those and answers with the whole file and 200, which HTTP allows a server that
            // ignores Range to do.
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                if (from >= data.length) {
                    fail(exchange, 416);
                    return;
                }
                ranges.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                exchange.sendResponseHeaders(206, data.length - from);
            } else {
                exchange.sendResponseHeaders(200, data.length);
            }
            exchange.getResponseBody().write(data, from, data.length - from);
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers with a short body, as a web server does.
     */
    private static void fail(HttpExchange exchange, int code) throws IOException {
        byte[] body = ("Error " + code).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("Usage: java stubs/UpdateServer.java STORE_DIR PORT [LOGIN PASSWORD]");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]),
                args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getPort() + "/");
    }
}
