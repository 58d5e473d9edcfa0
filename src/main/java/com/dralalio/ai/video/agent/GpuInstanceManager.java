/*
 * Wraps the instance HTTP API: it lists rentals, fetches one instance, and posts lifecycle and
 * edit operations. Every request goes through call, which unwraps the JSON envelope and raises
 * IOException on a non-zero errCode. startMonitoring polls getGpuInstance every two seconds on a
 * small daemon scheduler, reports each status change, and cancels itself once the status is stable
 * or a poll fails. monitors keeps one entry per instance id, and shutdown stops the scheduler and
 * all polls together.
 */
package com.dralalio.ai.video.agent;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * GPU主机（实例）管理：主机列表、实例详情、开机/关机/重启/恢复/销毁/编辑，以及状态监控
 */
public class GpuInstanceManager {

    private static final String BASE_URL = "http://app.gpu-rental.example/computing";

    /**
     * Intermediate states. isTransitionState lets callers spot an instance that is still changing,
     * while monitoring itself only checks STABLE_STATES.
     */
    private static final Set<String> TRANSITION_STATES = Set.of("toCreate", "creating", "pulling", "toStart", "starting",
            "toStop", "stopping", "toRestart", "restarting", "toRemove", "removing", "toReset", "resetting", "migrating", "freezing");
    /**
     * Reaching any of these ends a monitor.
     */
    private static final Set<String> STABLE_STATES = Set.of("running", "exited", "removed");

    /**
     * Unknown JSON fields are ignored, so the response classes below map only the fields they
     * declare.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Two daemon threads run every monitor, so open monitors never keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "gpu-instance-monitor");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * instanceId -> 正在进行的监控
     */
    private final Map<String, ScheduledFuture<?>> monitors = new ConcurrentHashMap<>();

    public static boolean isTransitionState(String status) {
        return status != null && TRANSITION_STATES.contains(status);
    }

    public static boolean isStableState(String status) {
        return status != null && STABLE_STATES.contains(status);
    }

    public List<Billing> getBillings(String pid) throws IOException {
        JsonNode data = call(HttpRequest.newBuilder(URI.create(BASE_URL + "/listBillings?pid=" + encode(pid))).GET());
        // A null or missing data field gives an empty list instead of failing.
        return data == null || data.isNull() ? List.of() : objectMapper.convertValue(data, new TypeReference<List<Billing>>() {});
    }

    public GpuInstance getGpuInstance(String provider, String instanceId) throws IOException {
        JsonNode data = call(HttpRequest.newBuilder(URI.create(BASE_URL + "/getGpuInstance?provider=" + encode(provider)
                + "&instanceId=" + encode(instanceId))).GET());
        return objectMapper.convertValue(data, GpuInstance.class);
    }

    public boolean startInstance(String provider, String instanceId) throws IOException {
        return operate("/startGpuInstance", Map.of("provider", provider, "instanceId", instanceId));
    }

    public boolean stopInstance(String provider, String instanceId) throws IOException {
        return operate("/stopGpuInstance", Map.of("provider", provider, "instanceId", instanceId));
    }

    public boolean restartInstance(String provider, String instanceId) throws IOException {
        return operate("/restartGpuInstance", Map.of("provider", provider, "instanceId", instanceId));
    }

    /**
     * 主机在停机期间被他人占用时，将数据迁移到另一台主机
     */
    public boolean restoreInstance(String provider, String instanceId) throws IOException {
        return operate("/restoreGpuInstance", Map.of("provider", provider, "instanceId", instanceId));
    }

    public boolean deleteInstance(String provider, String instanceId, String pid, String billingId) throws IOException {
        // Map.of rejects null values, so pid and billingId must be non-null here; the same holds
        // for provider and instanceId in the other operations.
        return operate("/deleteGpuInstance", Map.of("provider", provider, "instanceId", instanceId, "pid", pid, "billingId", billingId));
    }

    /**
     * @param ports 端口配置：port、type，可选 endpoint
     * @param expandDiskSize 扩容的磁盘大小（GB），0 表示不扩容
     */
    public boolean editInstance(String provider, String instanceId, List<Map<String, Object>> ports, int expandDiskSize) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("provider", provider);
        body.put("instanceId", instanceId);
        body.put("ports", ports);
        body.put("expandDiskSize", expandDiskSize);
        return operate("/editGpuInstance", body);
    }

    /**
     * 轮询实例状态，每次状态变化时回调（出错时回调 "error:" + 消息），到达稳定状态后结束。
     * 同一实例再次监控时替换之前的监控。
     */
    public void startMonitoring(String provider, String instanceId, Consumer<String> callback) {
        // A one-element array lets the polling lambda keep the last reported status between runs.
        // It starts null, so the first poll always reports.
        String[] lastStatus = {null};
        // With a zero initial delay the task may run before scheduleWithFixedDelay returns, so it
        // gets its own future through this holder. self.join() blocks until complete is called
        // just below.
        CompletableFuture<ScheduledFuture<?>> self = new CompletableFuture<>();
        ScheduledFuture<?> monitor = scheduler.scheduleWithFixedDelay(() -> {
            try {
                String status = getGpuInstance(provider, instanceId).getStatus();
                // Only changes are reported: polls returning starting, starting, running produce
                // two callbacks, starting and then running.
                if (!status.equals(lastStatus[0])) {
                    lastStatus[0] = status;
                    callback.accept(status);
                }
                if (isStableState(status)) {
                    // A stable status is reported first and then stops polling, so the callback
                    // sees, for example, running as its last value.
                    stopMonitoring(instanceId, self.join());
                }
            } catch (Exception e) {
                // Any failure, including an IOException from call, is reported once with the
                // error: prefix and ends the monitor rather than retrying.
                callback.accept("error:" + e.getMessage());
                stopMonitoring(instanceId, self.join());
            }
        }, 0, 2, TimeUnit.SECONDS);
        self.complete(monitor);
        // Registration happens after complete. The previous monitor for this instance, if any, is
        // cancelled without interrupting a poll in progress.
        ScheduledFuture<?> previous = monitors.put(instanceId, monitor);
        if (previous != null) {
            previous.cancel(false);
        }
    }

    private void stopMonitoring(String instanceId, ScheduledFuture<?> monitor) {
        monitor.cancel(false);
        // The two-argument remove deletes the entry only if it still maps to this monitor, so a
        // monitor that was replaced does not unregister its successor.
        monitors.remove(instanceId, monitor);
    }

    public void shutdown() {
        // shutdownNow interrupts running polls. A poll interrupted during its request becomes an
        // IOException in call and so reaches its callback as an error.
        scheduler.shutdownNow();
        monitors.clear();
    }

    /**
     * Always returns true when it returns at all; failures surface only as IOException from call,
     * and the response data is ignored.
     */
    private boolean operate(String path, Map<String, Object> body) throws IOException {
        call(HttpRequest.newBuilder(URI.create(BASE_URL + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body))));
        return true;
    }

    /**
     * 发送请求并返回响应的 data；errCode 不为 0 时抛出带 errMsg 的异常
     */
    private JsonNode call(HttpRequest.Builder request) throws IOException {
        try {
            // Each request gets a 60-second total timeout on top of the client's ten-second
            // connect timeout.
            HttpResponse<String> response = httpClient.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
            JsonNode json = objectMapper.readTree(response.body());
            // A missing errCode reads as -1 and counts as failure. When errMsg is absent the
            // message falls back to the HTTP status, for example "HTTP 502". A body that is not
            // JSON makes readTree throw before this check.
            if (json.path("errCode").asInt(-1) != 0) {
                throw new IOException(json.path("errMsg").asText("HTTP " + response.statusCode()));
            }
            // May return null when the envelope has no data field.
            return json.get("data");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("请求被中断", e);
        }
    }

    /**
     * null encodes as an empty parameter rather than failing.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * 租用记录（主机列表中的一项）
     */
    public static class Billing {
        private String billingId;
        private String provider;
        private String instanceId;
        private String productName;

        public String getBillingId() {
            return billingId;
        }

        public String getProvider() {
            return provider;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public String getProductName() {
            return productName;
        }

        @Override
        public String toString() {
            // Gives productName followed by the instance id in parentheses, printing null for
            // missing parts.
            return productName + " (" + instanceId + ")";
        }
    }

    public static class GpuInstance {
        private String status;
        private ConnectComponent connectComponentSSH;
        private Network network;
        private ConnectComponentLog connectComponentLog;
        private List<PortMapping> portMappings;
        /**
         * 系统盘大小（GB）
         */
        private Integer rootfsSize;

        public String getStatus() {
            return status;
        }

        public ConnectComponent getConnectComponentSSH() {
            return connectComponentSSH;
        }

        public Network getNetwork() {
            return network;
        }

        public ConnectComponentLog getConnectComponentLog() {
            return connectComponentLog;
        }

        public List<PortMapping> getPortMappings() {
            return portMappings;
        }

        public Integer getRootfsSize() {
            return rootfsSize;
        }

        public static class ConnectComponent {
            private String sshCommand;
            private String password;

            public String getSshCommand() {
                return sshCommand;
            }

            public String getPassword() {
                return password;
            }
        }

        public static class Network {
            private String ip;

            public String getIp() {
                return ip;
            }
        }

        public static class ConnectComponentLog {
            private String systemLogAddress;
            private String instanceLogAddress;

            public String getSystemLogAddress() {
                return systemLogAddress;
            }

            public String getInstanceLogAddress() {
                return instanceLogAddress;
            }
        }

        public static class PortMapping {
            private Integer port;
            private String type;
            private String endpoint;

            public Integer getPort() {
                return port;
            }

            public String getType() {
                return type;
            }

            public String getEndpoint() {
                return endpoint;
            }
        }
    }
}
