// Stand-in for the app's own server, which is not part of these files: an HTTP server on this machine.
// POST /product_list (package, product_list, admin_token) answers {"list":[...]} from catalogue.json beside
// this file. POST /verify answers every purchase with status 0: it cannot ask Play whether a purchase is
// real, so the purchase check stays in force.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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

public class AppServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/product_list", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"product_list".equals(readForm(exchange).get("product_list"))) {
                    answer(exchange, 400, "{\"error\":\"product_list missing\"}");
                    return;
                }
                // Answers after a phone network's delay: the shop drops an answer that comes before
                // its screen has resumed, and on this machine loopback is faster than that.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                try (InputStream catalogue = AppServer.class.getResourceAsStream("catalogue.json")) {
                    answer(exchange, 200, "{\"list\":" + new String(catalogue.readAllBytes(), StandardCharsets.UTF_8) + "}");
                }
            }
        });
        server.createContext("/verify", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                readForm(exchange);
                answer(exchange, 200, "{\"status\":0}");
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2)
                form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
        }
        return form;
    }

    static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
