// Stand-in for the app's API server (JDK only): answers the app_data and contact posts and serves
// the flag PNGs. Run: java stubs/api-server/apiserver/ApiServer.java [port]
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    private static final String[] PLACEMENTS = {"main_after_connect", "main_before_disconnect",
            "main_open_servers_list", "disconnect_dialog_native_ads", "boost_speed_ads"};
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final HttpServer server;
    private final int deadPort;
    private volatile Map<String, String> lastForm = Map.of();

    private ApiServer(int port) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/", this::app);
        server.createContext("/flags/", this::flag);
        server.setExecutor(executor);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
    }

    /** The form of the last post to /app/. */
    public Map<String, String> lastForm() {
        return lastForm;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void app(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        lastForm = form;
        String action = form.getOrDefault("action", "");
        if (action.equals("app_data")) {
            send(exchange, 200, appData(exchange));
        } else if (!action.equals("contact")) {
            send(exchange, 400, "{\"status\":\"error\",\"message\":\"unknown action\"}");
        } else if (form.getOrDefault("description", "").isEmpty() || form.getOrDefault("email", "").isEmpty()) {
            send(exchange, 400, "{\"status\":\"error\",\"message\":\"description and email are required\"}");
        } else {
            int id;
            synchronized (reports) {
                reports.add(form);
                id = reports.size();
            }
            send(exchange, 200, "{\"status\":\"ok\",\"report_id\":" + id + "}");
        }
    }

    private String appData(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
        String port = String.valueOf(server.getAddress().getPort());
        String[][] rows = {{"1", "Germany", "Frankfurt", "a", port}, {"2", "Netherlands", "Amsterdam", "b", String.valueOf(deadPort)},
                {"3", "United States", "New York", "a", port}};
        StringJoiner servers = new StringJoiner(",", "[", "]");
        for (String[] row : rows) {
            String config = "{\"outbounds\":[{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":"
                    + row[4] + ",\"users\":[{\"id\":\"" + UUID.nameUUIDFromBytes(row[0].getBytes()) + "\"}]}]}}]}";
            servers.add(object("vpn_server_id", row[0], "vpn_server_en_title", row[1], "vpn_server_en_sub_title", row[2],
                    "vpn_server_signal", row[3], "vpn_server_flag", base + "/flags/" + row[0] + ".png", "vpn_server_ip", "127.0.0.1",
                    "vpn_server_config", Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8))));
        }
        String[] ads = new String[PLACEMENTS.length * 2];
        for (int i = 0; i < PLACEMENTS.length; i++) {
            ads[2 * i] = PLACEMENTS[i];
            ads[2 * i + 1] = "unit-" + PLACEMENTS[i];
        }
        String head = object("privacy_policies_url", base + "/privacy", "update_link", base + "/download");
        return head.substring(0, head.length() - 1) + ",\"blocked_apps\":[\"com.example.blocked\"],\"ads\":" + object(ads)
                + ",\"free_servers\":" + servers + "}";
    }

    private static String object(String... keysAndValues) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (int i = 0; i < keysAndValues.length; i += 2)
            json.add("\"" + keysAndValues[i] + "\":\"" + keysAndValues[i + 1] + "\"");
        return json.toString();
    }

    private void flag(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/flags/".length());
        BufferedImage image = new BufferedImage(32, 20, BufferedImage.TYPE_INT_RGB);
        int colour = (name.hashCode() * 0x9E3779B1) & 0xFFFFFF;
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 20; y++)
                image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
