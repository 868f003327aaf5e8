// Stand-in for the game's server (the CenterAPI base URL), for local use by the app's code.
// Run with: java stubs/CenterServer.java [port]   (default port 8080, binds to localhost only)
// All state (login tokens, guest bindings, purchase tokens) is kept in memory only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CenterServer {
    private static final Pattern PURCHASE_TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

    private static final Map<String, String> loginTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> guestBindings = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> purchaseTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CenterServer::handle);
        server.start();
        System.out.println("CenterServer listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(method + " " + path + " " + q + (body.isEmpty() ? "" : " body=" + body));

            if (method.equals("GET") && path.equals("/Dradevex/LoginToken")) {
                if (!has(q, "openid", "prefix")) {
                    send(ex, 400, "text/plain", "missing parameter");
                    return;
                }
                String token = UUID.randomUUID().toString();
                loginTokens.put(key(q), token);
                send(ex, 200, "text/plain", token);
            } else if (method.equals("GET") && path.equals("/Dradevex/PersistLogin")) {
                String token = q.get("token");
                boolean ok = has(q, "token", "openid", "prefix") && token.equals(loginTokens.get(key(q)));
                send(ex, ok ? 200 : 401, "text/plain", "");
            } else if (method.equals("GET") && path.equals("/Dradevex/ClearToken")) {
                if (has(q, "openid", "prefix")) {
                    loginTokens.remove(key(q));
                }
                send(ex, 200, "text/plain", "");
            } else if (method.equals("GET") && path.equals("/Dradevex/GuestBind")) {
                if (!has(q, "openid", "guestid")) {
                    send(ex, 400, "text/plain", "missing parameter");
                    return;
                }
                boolean first = guestBindings.putIfAbsent(q.get("guestid"), q.get("openid")) == null;
                send(ex, 200, "application/json", first
                        ? "{\"Success\":true}"
                        : "{\"Message\":\"\u8be5\u6e38\u5ba2\u8d26\u53f7\u5df2\u7ed1\u5b9a / This guest account is already bound\"}");
            } else if (method.equals("POST") && path.equals("/TW/GooglePurchaseSuccess")) {
                Matcher m = PURCHASE_TOKEN.matcher(q.getOrDefault("token", ""));
                if (!m.find() || m.group(1).isEmpty()) {
                    send(ex, 400, "text/plain", "missing or bad token parameter");
                    return;
                }
                boolean fresh = purchaseTokens.putIfAbsent(m.group(1), Boolean.TRUE) == null;
                send(ex, fresh ? 200 : 409, "text/plain", "");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", "bad parameter: " + e.getMessage());
        }
    }

    private static String key(Map<String, String> q) {
        return q.get("prefix") + "\u0000" + q.get("openid");
    }

    private static boolean has(Map<String, String> q, String... names) {
        for (String name : names) {
            if (q.get(name) == null || q.get(name).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
