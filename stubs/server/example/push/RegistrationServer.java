/*
 * Stand-in for the registration server behind BVBConfig.REG_URL and UNREG_URL,
 * which can't be had here: for the tests only, HTTPS on 127.0.0.1 port 443
 * (src/test/hosts points push.example there; its key and certificate are
 * src/test/push.example.p12, the tests' key and trust store). It keeps each
 * registered id with the form it came with.
 */
package example.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class RegistrationServer {
    /** regID to the form it was registered with (account, regID, appver). */
    public final Map<String, Map<String, String>> ids = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public RegistrationServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/svc/reg/", exchange -> {
            Map<String, String> form = form(exchange);
            boolean ok = !form.getOrDefault("account", "").isEmpty() && !form.getOrDefault("regID", "").isEmpty();
            if (ok) {
                ids.put(form.get("regID"), form);
            }
            answer(exchange, ok ? 200 : 400);
        });
        server.createContext("/svc/unreg/", exchange ->
            answer(exchange, ids.remove(form(exchange).getOrDefault("regID", "")) != null ? 200 : 404));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
