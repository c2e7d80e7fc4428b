// STAND-IN for the program's own server (licence, trial and more), which can't be had here.
// It is not the real server: every licence and trial call is REFUSED with 403 and a JSON error
// body, so no key activates, no stored key verifies and no trial starts.
//
// It also answers, without any licence check, the version check (GET /api/v1/version, the JSON
// file named by -Dstandin.version, re-read on each request; 404 without it) and problem reports
// (POST /api/v1/diagnostics/upload-url gives an upload URL on this server; PUT /uploads/<name>
// stores the body in the folder -Dstandin.uploads, default <tmp>/svd-standin-uploads).
//
// Start:  java [-Dstandin.version=stubs/version.json] [-Dstandin.uploads=DIR] stubs/StandInServer.java [port]
//         (default port 3000, on 127.0.0.1)
// Then run the program with -Dsvd.dev.mode=true, which points LicenseConfig.getServerUrl()
// at http://localhost:3000.
//
// Routes are added per group: one createContext(prefix, handler) per group in main().

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        // Licence: POST activate, verify, deactivate; GET/POST devices.
        server.createContext("/api/v1/license/", refuse("Invalid license key (stand-in server refuses every licence)"));
        // Trial: POST check, record.
        server.createContext("/api/v1/trial/", refuse("Trial unavailable (stand-in server refuses every trial)"));

        // Version: GET answers the version file.
        String versionFile = System.getProperty("standin.version");
        server.createContext("/api/v1/version", exchange -> {
            drain(exchange);
            if (versionFile == null || !Files.isRegularFile(Path.of(versionFile))) {
                send(exchange, 404, errorJson("No version file (start with -Dstandin.version=FILE)"));
            } else {
                send(exchange, 200, Files.readString(Path.of(versionFile)));
            }
        });
        // Problem reports: the upload ticket points at /uploads/ on this server, which stores the body.
        Path uploads = Path.of(System.getProperty("standin.uploads",
                Path.of(System.getProperty("java.io.tmpdir"), "svd-standin-uploads").toString()));
        AtomicInteger reportCount = new AtomicInteger();
        server.createContext("/api/v1/diagnostics/", exchange -> {
            drain(exchange);
            String name = "report-" + System.currentTimeMillis() + "-" + reportCount.incrementAndGet() + ".log.gz";
            send(exchange, 200, "{\"upload_url\":\"http://127.0.0.1:" + port + "/uploads/" + name + "\","
                    + "\"object_name\":\"" + name + "\",\"method\":\"PUT\","
                    + "\"headers\":{\"Content-Type\":\"application/gzip\"}}");
        });
        server.createContext("/uploads/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/uploads/".length());
            if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) {
                drain(exchange);
                send(exchange, 400, errorJson("Bad upload name"));
                return;
            }
            Files.createDirectories(uploads);
            Path target = uploads.resolve(name);
            try (InputStream in = exchange.getRequestBody()) {
                Files.write(target, in.readAllBytes());
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> stored " + target);
            send(exchange, 200, "{\"success\":true}");
        });

        // Anything else under the server: 404.
        server.createContext("/", exchange -> send(exchange, 404, errorJson("Not found")));

        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + " (licence and trial: always 403; reports stored in " + uploads + ")");
    }

    /** Answers every request of the group with 403 and {"success":false,"error":message}. */
    static HttpHandler refuse(String message) {
        return exchange -> {
            drain(exchange);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 403");
            send(exchange, 403, errorJson(message));
        };
    }

    static String errorJson(String message) {
        return "{\"success\":false,\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    static void drain(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
