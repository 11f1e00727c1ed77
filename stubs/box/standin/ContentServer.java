/*
 * Stand-in content server: stands in for the service's servers (channel list, EPG, upgrade, library
 * update, Lua scripts, dynamic component, lookback and live HLS). It serves the files of data folders
 * on 127.0.0.1. GET /a/b?k1=v1&k2=v2 is answered with <root>/a/b/v1/v2: path segments, then query
 * values, as folders/files; a segment or value with no file of its own name is matched by one named
 * "_"; a path that names a file serves it. The roots make one tree: a name's own file or folder in
 * any root wins over "_" in any root, and at the same place earlier roots win over later ones. In
 * text files ${date} becomes today's yyyy-MM-dd, ${day} today's yyyyMMdd and ${server} this server's
 * base URL. Anything else is 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

public class ContentServer {
    private final HttpServer server;
    private final File[] roots;

    private ContentServer(int port, File[] roots) throws IOException {
        this.roots = roots;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts on a free port. */
    public static ContentServer start(File... roots) {
        return start(0, roots);
    }

    public static ContentServer start(int port, File... roots) {
        try {
            return new ContentServer(port, roots);
        } catch (IOException e) {
            throw new IllegalStateException("content server: " + e, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The file for a request path and its query values, or null. */
    File find(String path, List<String> values) {
        List<String> names = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) names.add(decode(s));
        }
        int n = names.size();
        names.addAll(values);
        // the roots as one tree: a name's own file or folder in any root wins over "_" in any root
        List<File> level = Arrays.asList(roots);
        for (int i = 0; i < names.size(); i++) {
            List<File> own = new ArrayList<>(), any = new ArrayList<>();
            for (File f : level) {
                if (f.isFile() && i >= n) return f; // a file named by the path ignores the query
                if (!f.isDirectory()) continue;
                File c = child(f, names.get(i));
                if (c != null) own.add(c);
                if (new File(f, "_").exists()) any.add(new File(f, "_"));
            }
            level = own.isEmpty() ? any : own;
        }
        for (File f : level) {
            if (f.isFile()) return f;
        }
        return null;
    }

    private static File child(File dir, String name) {
        boolean plain = !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
        File own = plain ? new File(dir, name) : null;
        return own != null && own.exists() ? own : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> values = new ArrayList<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    values.add(decode(eq < 0 ? "" : pair.substring(eq + 1)));
                }
            }
            File file = find(ex.getRequestURI().getRawPath(), values);
            if (file == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getName();
            String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
            byte[] body = Files.readAllBytes(file.toPath());
            if (ext.isEmpty() || ext.equals("json") || ext.equals("m3u8") || ext.equals("txt")) {
                body = new String(body, StandardCharsets.UTF_8)
                        .replace("${date}", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                        .replace("${day}", new SimpleDateFormat("yyyyMMdd").format(new Date()))
                        .replace("${server}", url()).getBytes(StandardCharsets.UTF_8);
            }
            send(ex, 200, contentType(ext, body), body);
        } finally {
            ex.close();
        }
    }

    private static String contentType(String ext, byte[] body) {
        switch (ext) {
            case "json": return "application/json";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "ts": return "video/mp2t";
            case "txt": case "lua": return "text/plain";
            case "apk": return "application/vnd.android.package-archive";
            case "zip": return "application/zip";
            case "png": return "image/png";
            case "":
                String head = new String(body, 0, Math.min(body.length, 7), StandardCharsets.UTF_8);
                return head.startsWith("{") || head.startsWith("[") ? "application/json"
                        : head.equals("#EXTM3U") ? "application/vnd.apple.mpegurl" : "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
