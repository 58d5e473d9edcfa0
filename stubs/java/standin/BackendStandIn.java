/*
 * STAND-IN for the maker's backend (app.gpu-rental.example, app.vendor.example, app.video-agent.example,
 * app.service.example on port 80): GPU products and regions, GPU instances and billings, images,
 * balance and WeChat top-up, instance log streams, and the chat model behind ChatApiClient.
 * In memory, state kept per pid. It answers unpaid: a balance starts at 0 and a top-up order is never
 * paid by itself; only an in-process call to payPendingOrders (a test's own) pays it.
 * Instances it creates are reached over SSH at the GPU-host stand-in (127.0.0.1:2222).
 * Run by itself: java -cp <test classpath> standin.BackendStandIn [port]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendStandIn {

    /** How long a transition (creating, stopping, migrating, …) takes. */
    public static long transitionMillis = Long.getLong("standin.transitionMillis", 1500);

    static final String SSH_USER = System.getProperty("gpuhost.user", "gpuhost");
    static final String SSH_PASSWORD = System.getProperty("gpuhost.password", "gpuhost-standin");
    static final int SSH_PORT = Integer.getInteger("gpuhost.port", 2222);

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "backend-standin-timer");
        thread.setDaemon(true);
        return thread;
    });

    static class Account {
        long balance;
        final List<Map<String, Object>> billings = new ArrayList<>();
        final List<Map<String, Object>> images = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
    }

    static class Order {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final long amount;
        volatile boolean paid;

        Order(long amount) {
            this.amount = amount;
        }
    }

    static class Instance {
        final String id = "ins-" + UUID.randomUUID().toString().substring(0, 8);
        String pid, provider, productName, image;
        volatile String status = "creating";
        volatile boolean taken;
        int rootfsSize;
        List<Map<String, Object>> ports = new ArrayList<>(List.of(Map.of("port", 22, "type", "tcp")));
        final List<String> systemLog = new ArrayList<>();
        final List<String> instanceLog = new ArrayList<>();
    }

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Instance> INSTANCES = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Regions and products of each provider: provider -> clusters, cluster -> products. */
    private static final List<String> PROVIDERS = List.of("com.dralalio.pay.server.PpioProductService",
            "com.dralalio.pay.server.NovitaProductService", "com.dralalio.pay.server.RunpodProductService");
    private static final List<Map<String, Object>> CLUSTERS = List.of(
            Map.of("id", "cn-east-1", "name", "华东一区", "availableGpuType", List.of("RTX 4090", "A100")),
            Map.of("id", "us-west-1", "name", "美西一区", "availableGpuType", List.of("H100")));
    private static final List<Map<String, Object>> PRODUCTS = List.of(
            product("p-4090", "RTX 4090 24GB", 16, 64, 100, 198, "cn-east-1"),
            product("p-a100", "A100 80GB", 24, 128, 200, 798, "cn-east-1"),
            product("p-h100", "H100 80GB", 32, 256, 300, 1598, "us-west-1"));

    private static Map<String, Object> product(String id, String name, int cpu, int memory, int disk, int priceFen, String cluster) {
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("id", id);
        product.put("name", name);
        product.put("cpuPerGpu", cpu);
        product.put("memoryPerGpu", memory);
        product.put("diskPerGpu", disk);
        product.put("price", priceFen);
        product.put("regions", List.of(cluster));
        product.put("inventoryState", "充足");
        product.put("availableDeploy", true);
        return product;
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", BackendStandIn::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("backend stand-in listening on port " + server.getAddress().getPort());
    }

    /** A test's own call: pays every pending top-up order of this pid, crediting its balance. */
    public static void payPendingOrders(String pid) {
        Account account = account(pid);
        synchronized (account) {
            for (Order order : account.orders) {
                if (!order.paid) {
                    order.paid = true;
                    account.balance += order.amount;
                }
            }
        }
    }

    /** A test's own call: the stopped host was rented out by someone else meanwhile. */
    public static void markTaken(String instanceId) {
        INSTANCES.get(instanceId).taken = true;
    }

    private static Account account(String pid) {
        return ACCOUNTS.computeIfAbsent(pid == null ? "" : pid, p -> new Account());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonNode body = "POST".equals(exchange.getRequestMethod())
                    ? JSON.readTree(exchange.getRequestBody().readAllBytes()) : JSON.createObjectNode();
            if (path.startsWith("/logs/")) {
                streamLog(exchange, path, query);
                return;
            }
            switch (path) {
                case "/computing/chat/completions" -> ChatStandIn.answer(exchange, body);
                case "/weixin/create" -> topUp(exchange, body);
                case "/financial/balanceStatistics" -> {
                    Account account = account(query.get("pid"));
                    send(exchange, Map.of("success", true, "balance", account.balance));
                }
                default -> send(exchange, computing(path.replaceFirst("^/computing", ""), query, body));
            }
        } catch (StandInError e) {
            send(exchange, Map.of("errCode", e.code, "errMsg", e.getMessage()));
        } catch (Exception e) {
            send(exchange, Map.of("errCode", 500, "errMsg", String.valueOf(e.getMessage())));
        }
    }

    static class StandInError extends RuntimeException {
        final int code;

        StandInError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("errCode", 0);
        envelope.put("errMsg", "success");
        envelope.put("data", data);
        return envelope;
    }

    private static Map<String, Object> computing(String path, Map<String, String> query, JsonNode body) {
        String provider = query.getOrDefault("provider", body.path("provider").asText(null));
        if (path.startsWith("/v2/list") && !PROVIDERS.contains(provider)) {
            throw new StandInError(400, "未知的服务商: " + provider);
        }
        switch (path) {
            case "/v2/listGpuClusters":
                return ok(CLUSTERS);
            case "/v2/listGpuProducts":
                String clusterId = query.get("clusterId");
                return ok(PRODUCTS.stream().filter(p -> clusterId == null || ((List<?>) p.get("regions")).contains(clusterId)).toList());
            case "/createGpuInstance":
                return ok(Map.of("instanceId", create(body).id));
            case "/getGpuInstance":
                return ok(describe(instance(query.get("instanceId"))));
            case "/listBillings":
                Account account = account(query.get("pid"));
                synchronized (account) {
                    return ok(List.copyOf(account.billings));
                }
            case "/listImages":
                Account owner = account(query.get("pid"));
                synchronized (owner) {
                    return ok(owner.images.stream().map(HashMap::new).toList());
                }
            default:
                return ok(operate(path, body));
        }
    }

    private static Instance create(JsonNode body) {
        Map<String, Object> product = PRODUCTS.stream().filter(p -> p.get("id").equals(body.path("productId").asText()))
                .findFirst().orElseThrow(() -> new StandInError(404, "产品不存在"));
        String clusterId = body.path("clusterId").asText(null);
        if (clusterId != null && !((List<?>) product.get("regions")).contains(clusterId)) {
            throw new StandInError(400, "地区 " + clusterId + " 没有产品 " + product.get("name"));
        }
        int gpuNum = Math.max(1, body.path("gpuNum").asInt(1));
        long price = ((Integer) product.get("price")).longValue() * gpuNum;
        Account account = account(body.path("pid").asText());
        Instance instance = new Instance();
        synchronized (account) {
            if (account.balance < price) {
                throw new StandInError(1001, String.format("余额不足，当前余额 %.2f 元，至少需要 %.2f 元", account.balance / 100.0, price / 100.0));
            }
            account.balance -= price;
            instance.pid = body.path("pid").asText();
            instance.provider = body.path("provider").asText();
            instance.productName = product.get("name") + " x" + gpuNum;
            instance.image = body.path("image").asText();
            instance.rootfsSize = body.path("fsSizeGb").asInt(50);
            INSTANCES.put(instance.id, instance);
            Map<String, Object> billing = new LinkedHashMap<>();
            billing.put("billingId", "bill-" + instance.id);
            billing.put("provider", instance.provider);
            billing.put("instanceId", instance.id);
            billing.put("productName", instance.productName);
            account.billings.add(billing);
        }
        event(instance, "创建实例，镜像 " + instance.image);
        transition(instance, "creating", "running");
        return instance;
    }

    private static Instance instance(String instanceId) {
        Instance instance = INSTANCES.get(instanceId);
        if (instance == null) {
            throw new StandInError(404, "实例不存在: " + instanceId);
        }
        return instance;
    }

    private static Map<String, Object> describe(Instance instance) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", instance.id);
        data.put("status", instance.status);
        data.put("image", instance.image);
        data.put("rootfsSize", instance.rootfsSize);
        data.put("portMappings", instance.ports);
        data.put("network", Map.of("ip", "127.0.0.1"));
        data.put("connectComponentSSH", Map.of("sshCommand", "ssh -p " + SSH_PORT + " " + SSH_USER + "@127.0.0.1", "password", SSH_PASSWORD));
        String logs = "http://app.gpu-rental.example/logs/" + instance.id;
        data.put("connectComponentLog", Map.of("systemLogAddress", logs + "/system", "instanceLogAddress", logs + "/instance"));
        return data;
    }

    private static Object operate(String path, JsonNode body) {
        Instance instance = instance(body.path("instanceId").asText());
        switch (path) {
            case "/startGpuInstance" -> {
                if (instance.taken) {
                    throw new StandInError(2001, "INSUFFICIENT_RESOURCE: 主机资源已被占用");
                }
                transition(instance, "starting", "running");
            }
            case "/stopGpuInstance" -> transition(instance, "stopping", "exited");
            case "/restartGpuInstance" -> transition(instance, "restarting", "running");
            case "/restoreGpuInstance" -> {
                instance.taken = false;
                transition(instance, "migrating", "running");
            }
            case "/deleteGpuInstance" -> {
                instance.status = "removed";
                event(instance, "实例已销毁");
                Account account = account(instance.pid);
                synchronized (account) {
                    account.billings.removeIf(b -> b.get("instanceId").equals(instance.id));
                }
            }
            case "/editGpuInstance" -> {
                List<Map<String, Object>> ports = new ArrayList<>();
                body.path("ports").forEach(p -> ports.add(JSON.convertValue(p, Map.class)));
                instance.ports = ports;
                instance.rootfsSize += body.path("expandDiskSize").asInt(0);
                event(instance, "端口配置已更新，磁盘 " + instance.rootfsSize + "GB");
            }
            case "/exportGpuInstance" -> {
                String image = "registry.example.com/" + instance.pid + "/" + body.path("name").asText() + ":" + body.path("version").asText();
                Map<String, Object> entry = new ConcurrentHashMap<>(Map.of("name", body.path("name").asText(), "version",
                        body.path("version").asText(), "image", image, "appId", body.path("appId").asText(""), "status", "exporting"));
                Account account = account(instance.pid);
                synchronized (account) {
                    account.images.add(entry);
                }
                event(instance, "导出镜像 " + image);
                TIMER.schedule(() -> entry.put("status", "ready"), transitionMillis, TimeUnit.MILLISECONDS);
                return Map.of("success", true, "image", image);
            }
            case "/upgradeGpuInstance" -> {
                instance.image = body.path("imageUrl").asText();
                event(instance, "导入镜像 " + instance.image);
                transition(instance, "migrating", "running");
            }
            default -> throw new StandInError(404, "未知接口: " + path);
        }
        return Map.of("success", true);
    }

    private static void transition(Instance instance, String during, String after) {
        instance.status = during;
        event(instance, "状态: " + during);
        TIMER.schedule(() -> {
            if (instance.status.equals(during)) {
                instance.status = after;
                event(instance, "状态: " + after);
            }
        }, transitionMillis, TimeUnit.MILLISECONDS);
    }

    private static void event(Instance instance, String line) {
        synchronized (instance) {
            instance.systemLog.add("[system] " + instance.id + " " + line);
            instance.instanceLog.add("[instance] " + instance.id + " " + line);
        }
    }

    /** Log lines of an instance; with follow=1 the stream stays open and carries new lines. */
    private static void streamLog(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String[] parts = path.split("/");
        Instance instance = parts.length == 4 ? INSTANCES.get(parts[2]) : null;
        if (instance == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        List<String> lines = "system".equals(parts[3]) ? instance.systemLog : instance.instanceLog;
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int sent = 0;
            do {
                List<String> fresh;
                synchronized (instance) {
                    fresh = List.copyOf(lines.subList(sent, lines.size()));
                }
                for (String line : fresh) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
                sent += fresh.size();
                sleep(300);
            } while ("1".equals(query.get("follow")) && server != null);
        } catch (IOException closedByClient) {
            // the log window was closed
        }
    }

    /** Top-up: server-sent events with the QR code's payment URL, then the order's status until paid. */
    private static void topUp(HttpExchange exchange, JsonNode body) throws IOException {
        Account account = account(body.path("pid").asText());
        long amount = body.path("amount").asLong();
        if (amount <= 0) {
            throw new StandInError(400, "充值金额无效");
        }
        Order order = new Order(amount);
        synchronized (account) {
            account.orders.add(order);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            sse(out, "qr_code", "weixin://wxpay/bizpayurl?pr=" + order.id);
            sse(out, "status", "waiting");
            long deadline = System.currentTimeMillis() + 600_000;
            long nextHeartbeat = System.currentTimeMillis() + 15_000;
            while (!order.paid && System.currentTimeMillis() < deadline) {
                sleep(200);
                if (System.currentTimeMillis() > nextHeartbeat) {
                    sse(out, "heartbeat", "ping");
                    nextHeartbeat += 15_000;
                }
            }
            sse(out, "status", order.paid ? "success" : "timeout");
        } catch (IOException closedByClient) {
            // the payment window was closed
        }
    }

    private static void sse(OutputStream out, String event, String data) throws IOException {
        out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static void send(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            Matcher matcher = Pattern.compile("([^&=]+)=([^&]*)").matcher(rawQuery);
            while (matcher.find()) {
                query.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
