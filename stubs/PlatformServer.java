/*
 * Stand-in for the game platform's server, for trying the SDK on one machine. It is not the real
 * server: it keeps nothing but what one run needs. Start it with
 *   java stubs/PlatformServer.java TCP_PORT HTTP_PORT APP_ID [HEARTBEAT_SECONDS]
 * (a port of 0 takes a free one; the first two lines print the ports in use).
 * TCP: UTF-8 JSON lines. A client gets a connected push with a fresh session id and a random
 * token; init is accepted for APP_ID only; ping succeeds after an accepted init; off_line and
 * exit_app are confirmed. A line typed on standard input is pushed to every client.
 * HTTP: POST forms to /advertising/report, /advertising/callback/start (which hands out callback
 * ids from a counter) and /advertising/callback/result.
 * It prints every line and request it receives and every answer it sends.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong SESSION_IDS = new AtomicLong();
    private static final AtomicLong CALLBACK_IDS = new AtomicLong();
    private static final Set<String> CALLBACKS = ConcurrentHashMap.newKeySet();
    private static final List<Client> CLIENTS = new CopyOnWriteArrayList<>();

    private static String appId;
    private static int heartbeatSeconds;

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/PlatformServer.java TCP_PORT HTTP_PORT APP_ID [HEARTBEAT_SECONDS]");
            System.exit(2);
        }
        appId = args[2];
        heartbeatSeconds = args.length > 3 ? Integer.parseInt(args[3]) : 30;
        ServerSocket tcp = new ServerSocket(Integer.parseInt(args[0]));
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
        http.createContext("/advertising/", PlatformServer::answerHttp);
        http.start();
        System.out.println("TCP port " + tcp.getLocalPort());
        System.out.println("HTTP port " + http.getAddress().getPort());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Client client = new Client(tcp.accept());
                    CLIENTS.add(client);
                    new Thread(client::serve).start();
                } catch (IOException e) {
                    System.out.println("accept failed: " + e);
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                for (Client client : CLIENTS) {
                    client.send(line.trim());
                }
            }
        }
        // Without standard input the server goes on until it is killed.
    }

    private static final class Client {
        private final Socket socket;
        private final long sessionId = SESSION_IDS.incrementAndGet();
        private boolean initialized;

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                byte[] token = new byte[16];
                RANDOM.nextBytes(token);
                StringBuilder hex = new StringBuilder();
                for (byte b : token) {
                    hex.append(String.format("%02x", b));
                }
                send("{\"action\":\"connected\",\"status\":1,\"session_id\":" + sessionId + ",\"session_token\":\""
                        + hex + "\",\"heartbeat_seconds\":" + heartbeatSeconds + "}");
                for (String line; (line = reader.readLine()) != null; ) {
                    System.out.println("tcp#" + sessionId + " <- " + line);
                    String action = field(line, "action");
                    if ("init".equals(action)) {
                        initialized = appId.equals(field(line, "app_id"));
                        send(initialized ? "{\"action\":\"init\",\"status\":1}"
                                : "{\"action\":\"init\",\"status\":0,\"msg\":\"unknown app_id\"}");
                    } else if ("ping".equals(action)) {
                        send(initialized ? "{\"action\":\"ping\",\"status\":1}"
                                : "{\"action\":\"ping\",\"status\":0,\"msg\":\"session not initialized\"}");
                    } else if ("off_line".equals(action) || "exit_app".equals(action)) {
                        send("{\"action\":\"" + action + "_success\",\"status\":1}");
                    }
                }
                System.out.println("tcp#" + sessionId + " closed by the client");
            } catch (IOException e) {
                System.out.println("tcp#" + sessionId + " lost: " + e.getMessage());
            } finally {
                CLIENTS.remove(this);
            }
        }

        synchronized void send(String line) {
            try {
                OutputStream output = socket.getOutputStream();
                output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
                System.out.println("tcp#" + sessionId + " -> " + line);
            } catch (IOException e) {
                System.out.println("tcp#" + sessionId + " send failed: " + e.getMessage());
            }
        }
    }

    /**
     * A top-level string or number field of a flat JSON object, or null.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        return matcher.find() ? (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) : null;
    }

    private static void answerHttp(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println("http <- " + exchange.getRequestMethod() + " " + path + " " + body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply = "{\"status\":0,\"msg\":\"POST only\"}";
        } else if (path.equals("/advertising/callback/result")) {
            reply = CALLBACKS.contains(form.get("callback_id")) ? "{\"status\":1}"
                    : "{\"status\":0,\"msg\":\"unknown callback_id\"}";
        } else if (!appId.equals(form.get("app_id"))) {
            reply = "{\"status\":0,\"msg\":\"unknown app_id\"}";
        } else if (path.equals("/advertising/report")) {
            reply = "{\"status\":1}";
        } else if (path.equals("/advertising/callback/start")) {
            String callbackId = String.valueOf(CALLBACK_IDS.incrementAndGet());
            CALLBACKS.add(callbackId);
            reply = "{\"status\":1,\"callback_id\":\"" + callbackId + "\"}";
        } else {
            reply = "{\"status\":0,\"msg\":\"unknown path\"}";
        }
        System.out.println("http -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
