/*
 * STAND-IN for the proxy-pool server IPProxyClient talks to (ams.streamhost.example:8000, through
 * stubs/hosts): hands out a listener address per client within its group's network, starts a real
 * HTTP proxy (CONNECT and plain requests) or a TCP relay to an RTMP host on a port of this machine for
 * a client, and removes, clears and lists clients. Errors are {"error": true, "message": …}.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProxyPoolStandIn {

    static class Client {
        final String id, group, listenerIp;
        final List<ServerSocket> listeners = new ArrayList<>();
        Integer httpPort, rtmpPort;

        Client(String id, String group, String listenerIp) {
            this.id = id;
            this.group = group;
            this.listenerIp = listenerIp;
        }
    }

    private static final Map<String, Client> CLIENTS = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(daemon()));
        server.createContext("/", ProxyPoolStandIn::handle);
        server.start();
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread thread = new Thread(r, "proxy-pool-standin");
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String clientId = exchange.getRequestHeaders().getFirst("Proxy-ClientId");
        Object reply;
        try {
            reply = switch (exchange.getRequestURI().getPath()) {
                case "/request-available-ip" -> requestIp(clientId, exchange.getRequestHeaders().getFirst("Proxy-Group"),
                        exchange.getRequestHeaders().getFirst("Proxy-Wlan-Network"));
                case "/proxy-http" -> new JSONObject().put("port", client(clientId).httpPort = listen(client(clientId), null));
                case "/proxy-rtmp" -> new JSONObject().put("port", client(clientId).rtmpPort = listen(client(clientId),
                        required(exchange.getRequestHeaders().getFirst("Proxy-Rtmp-Host"), "Proxy-Rtmp-Host")));
                case "/remove" -> {
                    close(CLIENTS.remove(client(clientId).id));
                    yield new JSONObject().put("success", true);
                }
                case "/clear" -> {
                    CLIENTS.values().forEach(ProxyPoolStandIn::close);
                    CLIENTS.clear();
                    yield new JSONObject().put("success", true);
                }
                case "/list-all" -> new JSONArray(CLIENTS.values().stream().map(c -> new JSONObject().put("client_id", c.id)
                        .put("group", c.group).put("listener_ip", c.listenerIp).put("http_port", c.httpPort == null ? JSONObject.NULL : c.httpPort)
                        .put("rtmp_port", c.rtmpPort == null ? JSONObject.NULL : c.rtmpPort)).toList());
                default -> new JSONObject().put("error", true).put("message", "未知接口");
            };
        } catch (IllegalArgumentException | IOException e) {
            reply = new JSONObject().put("error", true).put("message", e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String required(String value, String header) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("缺少请求头 " + header);
        }
        return value;
    }

    private static Client client(String clientId) {
        Client client = CLIENTS.get(required(clientId, "Proxy-ClientId"));
        if (client == null) {
            throw new IllegalArgumentException("客户端未分配IP: " + clientId);
        }
        return client;
    }

    /** The same client keeps its address; a new one gets the next address of its group's network. */
    private static JSONObject requestIp(String clientId, String group, String network) {
        required(clientId, "Proxy-ClientId");
        required(group, "Proxy-Group");
        String[] base = required(network, "Proxy-Wlan-Network").split("\\.");
        Client client = CLIENTS.computeIfAbsent(clientId, id -> {
            long inGroup = CLIENTS.values().stream().filter(c -> c.group.equals(group)).count() + 1;
            return new Client(id, group, base[0] + "." + base[1] + "." + (inGroup / 254) + "." + (inGroup % 254 + 1));
        });
        if (!client.group.equals(group)) {
            throw new IllegalArgumentException("客户端已属于分组 " + client.group);
        }
        return new JSONObject().put("client_id", client.id).put("group", client.group).put("listener_ip", client.listenerIp);
    }

    /** A real listener on a free port of this machine: an HTTP proxy, or a TCP relay to rtmpHost. */
    private static int listen(Client client, String rtmpHost) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        client.listeners.add(listener);
        Thread acceptor = daemon().newThread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    daemon().newThread(() -> serve(socket, rtmpHost)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.start();
        return listener.getLocalPort();
    }

    private static void serve(Socket socket, String rtmpHost) {
        try (socket) {
            InputStream in = socket.getInputStream();
            if (rtmpHost != null) {
                String[] target = rtmpHost.split(":");
                relay(socket, in, new Socket(target[0], target.length > 1 ? Integer.parseInt(target[1]) : 1935), new byte[0]);
                return;
            }
            String head = readHead(in);
            String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
            if ("CONNECT".equals(requestLine[0])) {
                String[] target = requestLine[1].split(":");
                Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
                socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                relay(socket, in, upstream, new byte[0]);
                return;
            }
            URI uri = URI.create(requestLine[1]);
            String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String rest = head.substring(head.indexOf("\r\n") + 2).replaceAll("(?im)^Proxy-Connection:.*\r\n", "");
            String forwarded = requestLine[0] + " " + (path.isEmpty() ? "/" : path) + " " + requestLine[2] + "\r\nVia: 1.1 proxy-pool-stand-in\r\n" + rest;
            Socket upstream = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
            relay(socket, in, upstream, forwarded.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException ignored) {
            // the client or the upstream closed the connection
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] bytes = head.toByteArray();
            int n = bytes.length;
            if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') {
                break;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void relay(Socket client, InputStream fromClient, Socket upstream, byte[] first) throws IOException {
        try (upstream) {
            upstream.getOutputStream().write(first);
            Thread back = daemon().newThread(() -> {
                try {
                    upstream.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException ignored) {
                    // closed
                }
            });
            back.start();
            fromClient.transferTo(upstream.getOutputStream());
            upstream.shutdownOutput();
            back.join(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void close(Client client) {
        for (ServerSocket listener : client.listeners) {
            try {
                listener.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
