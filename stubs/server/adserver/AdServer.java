// Stand-in for the SDK's ad server, download hosts and picture hosts,
// which can't be had here. Reached through the JVM HTTP proxy setting,
// so it routes on the path and query of each request only.
package adserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AdServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long DEFAULT_APK_SIZE = 600000L;
    private static final int PNG_WIDTH = 240;
    private static final int PNG_HEIGHT = 320;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalogue catalogue;
    private final List<String[]> logs = new ArrayList<String[]>();
    private final boolean verbose;

    private AdServer(HttpServer server, ExecutorService executor, Catalogue catalogue,
            boolean verbose) {
        this.server = server;
        this.executor = executor;
        this.catalogue = catalogue;
        this.verbose = verbose;
    }

    /** Starts a server on the port (0 = any free port), loading the catalogue. */
    public static AdServer start(int port) throws IOException {
        return start(port, false);
    }

    private static AdServer start(int port, boolean verbose) throws IOException {
        String path = System.getProperty("adserver.banners", "stubs/server/banners.json");
        Catalogue catalogue = Catalogue.load(new File(path));
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        final AtomicInteger threadNo = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "adserver-" + threadNo.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        final AdServer adServer = new AdServer(http, executor, catalogue, verbose);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                adServer.dispatch(exchange);
            }
        });
        http.start();
        return adServer;
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every /client.log record so far as {content, count}, in arrival order. */
    public List<String[]> logs() {
        synchronized (logs) {
            List<String[]> copy = new ArrayList<String[]>(logs.size());
            for (String[] record : logs) {
                copy.add(record.clone());
            }
            return copy;
        }
    }

    /** The generated APK byte at an index (mixed so no two ranges repeat). */
    public static byte apkByte(long index) {
        long x = (index + 1) * 0x9E3779B97F4A7C15L;
        x ^= x >>> 31;
        return (byte) (x >>> 24);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AdServer adServer = start(port, true);
        System.out.println("AdServer listening on port " + adServer.port());
        // The HTTP dispatcher thread keeps the JVM alive.
    }

    // ---- routing ----

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String rawQuery = uri.getRawQuery();
            // Fallback if the target was not split into path and query.
            if (path == null || !path.startsWith("/")) {
                URI parsed = URI.create(uri.toString());
                path = parsed.getPath() == null ? "/" : parsed.getPath();
                rawQuery = parsed.getRawQuery();
            }
            Map<String, String> query = parseForm(rawQuery);
            String lower = path.toLowerCase();
            if (path.equals("/sdk.bannerList")) {
                bannerList(exchange, query);
            } else if (path.equals("/client.log")) {
                clientLog(exchange, query);
            } else if (lower.endsWith(".apk")) {
                apk(exchange, query);
            } else if (lower.endsWith(".png") || lower.endsWith(".jpg")) {
                picture(exchange, path);
            } else {
                sendText(exchange, 404, "text/plain; charset=utf-8", "not found: " + path + "\n");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                sendText(exchange, 500, "text/plain; charset=utf-8", "error: " + e + "\n");
            } catch (IOException ignored) {
                // headers may already be sent
            }
        } finally {
            exchange.close();
        }
    }

    private void bannerList(HttpExchange exchange, Map<String, String> query) throws IOException {
        int offset = Math.max(0, parseInt(query.get("offset"), 0));
        int count = Math.max(0, parseInt(query.get("count"), 20));
        List<String> apps = catalogue.apps;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"gp\":1,\"bannersInfos\":[");
        sb.append("{\"bannerGroupId\":1,\"publishTime\":\"").append(catalogue.publishTime)
                .append("\",\"packages\":[");
        int end = (int) Math.min((long) apps.size(), (long) offset + count);
        for (int i = offset; i < end; i++) {
            if (i > offset) {
                sb.append(',');
            }
            sb.append(apps.get(i));
        }
        sb.append("]},");
        sb.append("{\"bannerGroupId\":2,\"publishTime\":\"").append(catalogue.popupPublishTime)
                .append("\",\"packages\":[").append(catalogue.popupPackage).append("]}");
        sb.append("]}");
        sendText(exchange, 200, "application/json; charset=utf-8", sb.toString());
    }

    private void clientLog(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, String> form;
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            form = parseForm(new String(readAll(exchange.getRequestBody()), UTF8));
        } else {
            form = query;
        }
        String content = form.containsKey("content") ? form.get("content") : "";
        String count = String.valueOf(parseInt(form.get("count"), 0));
        int total;
        synchronized (logs) {
            logs.add(new String[] {content, count});
            total = logs.size();
        }
        if (verbose) {
            System.out.println("client.log #" + total + ": content=" + content + " count=" + count);
        }
        sendText(exchange, 200, "application/json; charset=utf-8", "{\"code\":0}");
    }

    private void apk(HttpExchange exchange, Map<String, String> query) throws IOException {
        long size = parseLong(query.get("size"), DEFAULT_APK_SIZE);
        if (size < 0) {
            size = DEFAULT_APK_SIZE;
        }
        boolean ranges = !"0".equals(query.get("range"));
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", "application/vnd.android.package-archive");
        long start = 0;
        long end = size - 1;
        int code = 200;
        if (ranges) {
            out.set("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                long[] r = parseRange(range, size);
                if (r == null) {
                    out.set("Content-Range", "bytes */" + size);
                    sendText(exchange, 416, "text/plain; charset=utf-8", "range not satisfiable\n");
                    return;
                }
                start = r[0];
                end = r[1];
                code = 206;
                out.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        long length = end - start + 1;
        if (head) {
            out.set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        // Length 0 would mean chunked for HttpServer, so use -1 for an empty body.
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        OutputStream os = exchange.getResponseBody();
        byte[] buf = new byte[8192];
        long pos = start;
        try {
            while (pos <= end) {
                int n = (int) Math.min(buf.length, end - pos + 1);
                for (int i = 0; i < n; i++) {
                    buf[i] = apkByte(pos + i);
                }
                os.write(buf, 0, n);
                pos += n;
            }
        } catch (IOException e) {
            // client went away (e.g. a paused download)
        }
        os.close();
    }

    /** Parses "bytes=a-b", "bytes=a-" or "bytes=-n"; null if not satisfiable. */
    private static long[] parseRange(String header, long size) {
        String h = header.trim();
        if (!h.startsWith("bytes=")) {
            return null;
        }
        String spec = h.substring(6).trim();
        int comma = spec.indexOf(',');
        if (comma >= 0) {
            spec = spec.substring(0, comma).trim(); // only the first range
        }
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        String a = spec.substring(0, dash).trim();
        String b = spec.substring(dash + 1).trim();
        long start;
        long end;
        try {
            if (a.isEmpty()) {
                long suffix = Long.parseLong(b);
                if (suffix <= 0) {
                    return null;
                }
                start = Math.max(0, size - suffix);
                end = size - 1;
            } else {
                start = Long.parseLong(a);
                end = b.isEmpty() ? size - 1 : Math.min(Long.parseLong(b), size - 1);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (start < 0 || start >= size || end < start) {
            return null;
        }
        return new long[] {start, end};
    }

    private void picture(HttpExchange exchange, String path) throws IOException {
        // Colour from the path hash: any hue, mid saturation and brightness (never near-white).
        int h = path.hashCode();
        h ^= h >>> 16;
        h *= 0x45d9f3b;
        h ^= h >>> 16;
        float hue = (h & 0x3ff) / 1024f;
        float sat = 0.5f + ((h >>> 10) & 0xff) / 255f * 0.45f;
        float bri = 0.4f + ((h >>> 18) & 0xff) / 255f * 0.4f;
        BufferedImage img = new BufferedImage(PNG_WIDTH, PNG_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(hue, sat, bri)));
        g.fillRect(0, 0, PNG_WIDTH, PNG_HEIGHT);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        sendBytes(exchange, 200, "image/png", bytes.toByteArray());
    }

    // ---- helpers ----

    private static void sendText(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        sendBytes(exchange, code, type, body.getBytes(UTF8));
    }

    private static void sendBytes(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses a urlencoded form or query string (first value wins). */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!map.containsKey(key)) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s; // malformed escape: keep as is
        }
    }

    private static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long parseLong(String s, long def) {
        if (s == null) {
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- catalogue ----

    /** The catalogue: app objects are kept as raw JSON text and passed through. */
    static final class Catalogue {
        String publishTime = "";
        List<String> apps = new ArrayList<String>();
        String popupPublishTime = "";
        String popupPackage = "{}";

        static Catalogue load(File file) throws IOException {
            String text = new String(Files.readAllBytes(file.toPath()), UTF8);
            Catalogue c = new Catalogue();
            Map<String, String> top = Json.objectMembers(text);
            c.publishTime = Json.stringValue(top.get("publishTime"));
            if (top.containsKey("apps")) {
                c.apps = Json.arrayElements(top.get("apps"));
            }
            if (top.containsKey("popup")) {
                Map<String, String> popup = Json.objectMembers(top.get("popup"));
                c.popupPublishTime = Json.stringValue(popup.get("publishTime"));
                if (popup.containsKey("package")) {
                    c.popupPackage = popup.get("package");
                }
            }
            return c;
        }
    }

    /** A tiny JSON scanner that splits objects and arrays into raw member texts. */
    static final class Json {

        /** Members of a JSON object: key -> raw value text. */
        static Map<String, String> objectMembers(String text) {
            Map<String, String> map = new HashMap<String, String>();
            String s = text.trim();
            int i = expect(s, 0, '{');
            i = skipWs(s, i);
            if (i < s.length() && s.charAt(i) == '}') {
                return map;
            }
            while (true) {
                i = skipWs(s, i);
                int keyEnd = skipValue(s, i);
                String key = stringValue(s.substring(i, keyEnd));
                i = expect(s, keyEnd, ':');
                i = skipWs(s, i);
                int valueEnd = skipValue(s, i);
                map.put(key, s.substring(i, valueEnd));
                i = skipWs(s, valueEnd);
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                    continue;
                }
                expect(s, i, '}');
                return map;
            }
        }

        /** Elements of a JSON array as raw texts. */
        static List<String> arrayElements(String text) {
            List<String> list = new ArrayList<String>();
            String s = text.trim();
            int i = expect(s, 0, '[');
            i = skipWs(s, i);
            if (i < s.length() && s.charAt(i) == ']') {
                return list;
            }
            while (true) {
                i = skipWs(s, i);
                int end = skipValue(s, i);
                list.add(s.substring(i, end));
                i = skipWs(s, end);
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                    continue;
                }
                expect(s, i, ']');
                return list;
            }
        }

        /** Decodes a raw JSON string literal (null or non-string gives ""). */
        static String stringValue(String raw) {
            if (raw == null) {
                return "";
            }
            String s = raw.trim();
            if (s.length() < 2 || s.charAt(0) != '"') {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < s.length() - 1; i++) {
                char c = s.charAt(i);
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(++i);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    default: sb.append(e); break;
                }
            }
            return sb.toString();
        }

        /** Returns the index just past the value starting at i. */
        private static int skipValue(String s, int i) {
            if (i >= s.length()) {
                throw new IllegalArgumentException("JSON: value expected at end");
            }
            char c = s.charAt(i);
            if (c == '"') {
                i++;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        i += 2;
                    } else if (d == '"') {
                        return i + 1;
                    } else {
                        i++;
                    }
                }
                throw new IllegalArgumentException("JSON: unterminated string");
            }
            if (c == '{' || c == '[') {
                int depth = 0;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (d == '"') {
                        i = skipValue(s, i);
                        continue;
                    }
                    if (d == '{' || d == '[') {
                        depth++;
                    } else if (d == '}' || d == ']') {
                        depth--;
                        if (depth == 0) {
                            return i + 1;
                        }
                    }
                    i++;
                }
                throw new IllegalArgumentException("JSON: unterminated object or array");
            }
            // number, true, false, null
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            if (i == start) {
                throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
            }
            return i;
        }

        private static int skipWs(String s, int i) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }

        private static int expect(String s, int i, char c) {
            i = skipWs(s, i);
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
            }
            return i + 1;
        }
    }
}
