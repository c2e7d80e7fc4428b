// STAND-IN for yt-dlp's release host (the "latest release" API and the release downloads), which
// these machines can't reach. It is not the real host: it answers the latest-release call with the
// tag it is given and serves release assets (yt-dlp, yt-dlp.exe, yt-dlp_macos, SHA2-256SUMS, ...)
// from a local folder.
//
// Start:  java stubs/YtDlpReleaseServer.java <port> <folder> <tag>     (on 127.0.0.1; port 0 = free)
// Then run the program with -Dsvd.ytdlp.release.base=http://127.0.0.1:<port>, which replaces the
// release host in YtDlpUpdater's and YtDlpOnedir's URLs.
//
// Routes (the paths of the real URLs):
//   GET /repos/yt-dlp/yt-dlp/releases/latest                   -> {"tag_name":"<tag>"}
//   GET /yt-dlp/yt-dlp/releases/latest/download/<asset>        -> <folder>/<asset>
//   GET /yt-dlp/yt-dlp/releases/download/<tag>/<asset>         -> <folder>/<asset>
//   anything else                                              -> 404

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class YtDlpReleaseServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/YtDlpReleaseServer.java <port> <folder> <tag>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]).toAbsolutePath();
        String tag = args[2];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/repos/yt-dlp/yt-dlp/releases/latest",
                exchange -> send(exchange, 200, "application/json",
                        ("{\"tag_name\":\"" + tag + "\",\"name\":\"yt-dlp " + tag + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/yt-dlp/yt-dlp/releases/latest/download/",
                exchange -> asset(exchange, folder, "/yt-dlp/yt-dlp/releases/latest/download/"));
        server.createContext("/yt-dlp/yt-dlp/releases/download/" + tag + "/",
                exchange -> asset(exchange, folder, "/yt-dlp/yt-dlp/releases/download/" + tag + "/"));
        server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));

        server.start();
        System.out.println("yt-dlp release stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " (tag " + tag + ", assets from " + folder + ")");
    }

    /** Serves the file named by the rest of the path after [prefix], from [folder] only. */
    static void asset(HttpExchange exchange, Path folder, String prefix) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        Path file = folder.resolve(name).normalize();
        boolean ok = !name.isEmpty() && !name.contains("/") && file.startsWith(folder) && Files.isRegularFile(file);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (ok ? 200 : 404));
        if (!ok) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
