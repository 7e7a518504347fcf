// Stands in for the symbol store and build-data server the plugin uploads to (mapping files, NDK
// symbols, React Native sourcemaps, build data): an HTTP server on 127.0.0.1 that accepts POSTs at the
// paths of the plugin's network/EmbraceEndpoint, checks the app id and API token it was started with
// (multipart fields `app` and `token`, header X-EM-AID; 403 otherwise), stores every uploaded file part
// under <n>-<path>/<part name>/<file name> and every JSON body as <n>-<path>/body.json in a folder, and
// prints one line per request.
// Usage: java -cp <classpath> stubs/SymbolServer.java <port> <appId> <apiToken> <storeDir>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartReader;
import okio.Okio;

public class SymbolServer {
    private static final Pattern DISPOSITION = Pattern.compile("(name|filename)=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String appId = args[1];
        String apiToken = args[2];
        File storeDir = new File(args[3]);
        Set<String> paths = new TreeSet<>();
        for (EmbraceEndpoint endpoint : EmbraceEndpoint.values()) {
            paths.add(endpoint.getUrl());
        }
        AtomicInteger count = new AtomicInteger();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, paths, appId, apiToken, new File(storeDir, count.incrementAndGet() + "-"
                        + exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_", "")));
            } catch (Exception e) {
                log(exchange, 500, e.toString());
                respond(exchange, 500, e.toString());
            }
        });
        server.start();
        System.out.println("[server] listening on http://127.0.0.1:" + port + " for app " + appId
                + ", paths " + paths + ", storing under " + storeDir);
    }

    private static void handle(HttpExchange exchange, Set<String> paths, String appId, String apiToken, File dir)
            throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !paths.contains(path)) {
            log(exchange, 404, "unknown endpoint");
            respond(exchange, 404, "unknown endpoint");
            return;
        }
        String headerAppId = exchange.getRequestHeaders().getFirst("X-EM-AID");
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        InputStream body = exchange.getRequestBody();

        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new TreeMap<>();
        if (contentType.startsWith("multipart/")) {
            String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(body)), boundary)) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    Map<String, String> disposition = new HashMap<>();
                    Matcher m = DISPOSITION.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                    while (m.find()) {
                        disposition.put(m.group(1), m.group(2));
                    }
                    byte[] bytes = part.body().readByteArray();
                    if (disposition.containsKey("filename")) {
                        files.put(new File(disposition.get("name")).getName() + "/"
                                + new File(disposition.get("filename")).getName(), bytes);
                    } else {
                        fields.put(disposition.get("name"), new String(bytes, StandardCharsets.UTF_8));
                    }
                }
            }
        } else {
            files.put("body.json", body.readAllBytes());
        }

        // Uploads carry the app id and API token as form fields (and the app id as a header); build
        // data is a bare JSON body with no credentials, so only a header it brings is checked.
        boolean authorized = headerAppId == null || headerAppId.equals(appId);
        if (contentType.startsWith("multipart/")) {
            authorized &= appId.equals(fields.get("app")) && apiToken.equals(fields.get("token"));
        }
        if (!authorized) {
            log(exchange, 403, "app id or API token rejected (app=" + (headerAppId != null ? headerAppId : fields.get("app")) + ")");
            respond(exchange, 403, "Forbidden");
            return;
        }

        List<String> stored = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File out = new File(dir, file.getKey());
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), file.getValue());
            stored.add(out + " (" + file.getValue().length + " bytes)");
        }
        fields.remove("token");
        log(exchange, 200, "fields " + fields + ", stored " + String.join(", ", stored));
        respond(exchange, 200, "{}");
    }

    private static void log(HttpExchange exchange, int status, String what) {
        System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                + ": " + what);
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
