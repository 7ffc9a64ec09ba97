// Replacement for the photo backend api.photo-sync.example, which can't be had here: a small
// working server on 127.0.0.1:443 over HTTPS. The code reaches it through JVM settings (a hosts
// file and a trust store holding this server's self-signed certificate), with its URLs unchanged.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PhotoBackend {
    private static final String BASE = "https://api.photo-sync.example";
    private static PhotoBackend running;

    /** Stored uploads by name, and albums by id. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<Integer, JSONObject> albums = new ConcurrentHashMap<>();
    /** When set, album/create answers with an empty body. */
    public volatile boolean emptyAlbumAnswers;
    private int nextFile;
    private int nextAlbum;

    /** Starts the server once for this JVM, with the key store named by -Dbackend.keystore. */
    public static synchronized PhotoBackend start() throws Exception {
        if (running != null) return running;
        char[] password = System.getProperty("backend.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // Under Robolectric, Conscrypt is the first provider and only its own server completes a handshake.
        SSLContext ssl = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        PhotoBackend backend = new PhotoBackend();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/upload/image", backend::upload);
        server.createContext("/api/album/create", backend::createAlbum);
        server.createContext("/api/album/info", backend::albumInfo);
        server.createContext("/files/", backend::file);
        server.createContext("/album/", backend::album);
        server.start();
        running = backend;
        return backend;
    }

    /** POST multipart, field "file": keeps the file and answers the URL where it can be fetched. */
    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (boundary.find()) {
            String delimiter = "--" + boundary.group(1);
            for (String part : text.split(Pattern.quote(delimiter))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (!headers.contains("name=\"file\"") || !name.find()) continue;
                String content = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
                String stored;
                synchronized (this) {
                    stored = (++nextFile) + "-" + name.group(1);
                }
                files.put(stored, content.getBytes(StandardCharsets.ISO_8859_1));
                answer(exchange, new JSONObject().fluentPut("code", 200)
                        .fluentPut("data", new JSONObject().fluentPut("uri", BASE + "/files/" + stored)));
                return;
            }
        }
        answer(exchange, new JSONObject().fluentPut("code", 400).fluentPut("msg", "缺少文件"));
    }

    /** POST {"photos":[...]} with header Token: makes an album of those photos. */
    private void createAlbum(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = exchange.getRequestHeaders().getFirst("Token");
        if (token == null || token.isEmpty()) {
            answer(exchange, new JSONObject().fluentPut("code", 401).fluentPut("msg", "请先登录"));
            return;
        }
        if (emptyAlbumAnswers) {
            send(exchange, 200, "application/json", new byte[0]);
            return;
        }
        List<String> photos = request.getJSONArray("photos").toJavaList(String.class);
        int id;
        synchronized (this) {
            id = ++nextAlbum;
        }
        JSONObject album = new JSONObject()
                .fluentPut("id", id)
                .fluentPut("code_url", BASE + "/album/" + id)
                .fluentPut("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .fluentPut("serial", String.format("PS%06d", id))
                .fluentPut("num", photos.size())
                .fluentPut("photos", new ArrayList<>(photos));
        albums.put(id, album);
        answer(exchange, new JSONObject().fluentPut("code", 200).fluentPut("data",
                new JSONObject().fluentPut("id", id).fluentPut("code_url", album.getString("code_url"))));
    }

    /** POST {"id":...}: the album's id, create_time, serial and num. */
    private void albumInfo(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject album = request.getInteger("id") == null ? null : albums.get(request.getInteger("id"));
        if (album == null) {
            answer(exchange, new JSONObject().fluentPut("code", 404).fluentPut("msg", "相册不存在"));
            return;
        }
        JSONObject data = new JSONObject();
        for (String key : new String[]{"id", "create_time", "serial", "num"}) data.put(key, album.get(key));
        answer(exchange, new JSONObject().fluentPut("code", 200).fluentPut("data", data));
    }

    /** GET /files/NAME: a stored upload. */
    private void file(HttpExchange exchange) throws IOException {
        byte[] content = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        send(exchange, content == null ? 404 : 200, "image/jpeg", content == null ? new byte[0] : content);
    }

    /** GET /album/ID: the album, as the QR code's link. */
    private void album(HttpExchange exchange) throws IOException {
        JSONObject album = null;
        try {
            album = albums.get(Integer.parseInt(exchange.getRequestURI().getPath().substring("/album/".length())));
        } catch (NumberFormatException ignored) {
        }
        if (album == null) {
            send(exchange, 404, "application/json", new byte[0]);
        } else {
            answer(exchange, album);
        }
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
