/*
 * Stand-in for sapp's game server (not part of the app): a small HTTP server on 127.0.0.1 for the tests and the start.
 * It answers the calls the app makes, from what it receives, and keeps what it received for the run to read.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    private final HttpServer mServer;

    /** Purchases granted, per uid. */
    public final Map<String, Integer> platinum = new ConcurrentHashMap<>();
    /** Device tokens registered, per uid. */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    /** Billing reports received (the raw multipart bodies). */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** Conversion posts received. */
    public final List<Map<String, String>> conversions = Collections.synchronizedList(new ArrayList<>());
    /** Every form posted to the purchase endpoint. */
    public final List<Map<String, String>> purchasePosts = Collections.synchronizedList(new ArrayList<>());

    private volatile String mNotice = "";

    public GameServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Base URL, for the sapp.server setting. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The notice that api/notification.php answers. */
    public void setNotice(int versionNumber, String title, String body) {
        mNotice = "{\"version_number\":" + versionNumber + ",\"title\":\"" + title + "\",\"body\":\"" + body + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String api = path.endsWith("/rewrite/index.php") ? query.getOrDefault("rewrite", "") : path;
        String answer;
        switch (api) {
            case "api/purchase_platinum_android.php":
                answer = purchase(parse(new String(body, StandardCharsets.UTF_8)));
                break;
            case "api/purchase_report_android.php":
                reports.add(new String(body, StandardCharsets.ISO_8859_1));
                answer = "1";
                break;
            case "api/register_device_token.php":
                Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
                boolean ok = has(form, "uid") && has(form, "device_token");
                if (ok) {
                    deviceTokens.put(form.get("uid"), form.get("device_token"));
                }
                answer = "{\"status\":" + (ok ? 1 : 0) + "}";
                break;
            case "api/notification.php":
                answer = mNotice;
                break;
            case "/conversion":
                conversions.add(parse(new String(body, StandardCharsets.UTF_8)));
                answer = "";
                break;
            case "/index.php":
                answer = "<html><body>game " + query.get("uid") + "</body></html>";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Grants platinum when the post carries a uid and a purchase id (and, for Appmart, a valid signature). */
    private String purchase(Map<String, String> form) {
        purchasePosts.add(form);
        String uid = has(form, "uid") ? form.get("uid") : form.get("uuid");
        String purchaseId = form.getOrDefault("order_id", form.getOrDefault("receipt_id", form.get("transaction_id")));
        if (uid == null || uid.isEmpty() || purchaseId == null || purchaseId.isEmpty()) {
            return "0";
        }
        if (form.containsKey("signature")
                && !sha256(uid + form.get("transaction_id") + form.get("nonce")).equals(form.get("signature"))) {
            return "0";
        }
        platinum.merge(uid, 1, Integer::sum);
        return "1";
    }

    private static boolean has(Map<String, String> form, String key) {
        return form.get(key) != null && !form.get(key).isEmpty();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null) {
            return map;
        }
        for (String pair : encoded.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
