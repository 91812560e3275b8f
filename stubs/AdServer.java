// A stand-in for the ad server that the SDK asks for bids (DeviceInfo.bidUrl) and reports to; the
// real one can't be had here. JDK only, on 127.0.0.1. It serves one ad whose URLs all point back at
// itself, zips the ad's files from stubs/ad/ on request, and prints each request line.
// Start it from the project's root: java stubs/AdServer.java 8090
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AdServer {

    private static final Path FILES = Path.of("stubs", "ad");

    /** Each request line it got, for a test that started it in its own process. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("ad server (stand-in) on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> handle(exchange, base));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (posted.isEmpty() ? "" : " " + posted);
        REQUESTS.add(line);
        System.out.println(line);
        byte[] body = null;
        if (path.equals("/rk/bid") && exchange.getRequestMethod().equals("POST")) {
            body = bid(base, query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/zip/") && path.endsWith(".zip")) {
            body = zip(base, path.substring(5, path.length() - 4));
        } else if (path.startsWith("/file/")) {
            body = read(base, path.substring(6));
        } else if (path.equals("/monitor") || path.startsWith("/tp/")) {
            body = new byte[0];
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** The bid answer; the query may set ads (0 or 1), v_control and video (a file of stubs/ad). */
    private static String bid(String base, Map<String, String> query) {
        String ad = "{\"info\":{\"ad_id\":7,\"name\":\"game\",\"vender_id\":3,\"cost\":120,\"unit\":1},"
                + "\"media\":{\"v_name\":\"video\",\"web_temp\":\"" + base + "/zip/android.html.zip\","
                + "\"web_res\":\"" + base + "/zip/style.css.zip\",\"deep_url\":\"com.example.game\","
                + "\"v_file\":\"" + base + "/zip/" + query.getOrDefault("video", "video.mp4") + ".zip\","
                + "\"v_duration\":15,\"v_control\":" + query.getOrDefault("v_control", "1") + "},"
                + "\"video_exposure\":\"" + base + "/tp/video\",\"image_exposure\":\"" + base + "/tp/image\","
                + "\"image_click\":\"" + base + "/tp/click\"}";
        return "{\"id\":\"1\",\"monitor_url\":\"" + base + "/monitor\",\"click_url\":\"" + base + "/click\","
                + "\"ads\":[" + ("0".equals(query.get("ads")) ? "" : ad) + "]}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    /** A file of stubs/ad, with {base} in a page replaced by this server's address; null if none. */
    private static byte[] read(String base, String name) throws IOException {
        Path file = FILES.resolve(name).normalize();
        if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(file);
        if (name.endsWith(".html")) {
            return new String(bytes, StandardCharsets.UTF_8).replace("{base}", base)
                    .getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    private static byte[] zip(String base, String name) throws IOException {
        byte[] content = read(base, name);
        if (content == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
