package com.dralalio.ai.video.agent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import standin.BackendStandIn;

/**
 * Starts the stand-ins in this JVM (the hosts file points the code's host names here) and rents a
 * host the way the program does, for tests that need one.
 */
final class StandIns {

    static final HttpClient HTTP = HttpClient.newHttpClient();
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Synchronized so two callers do not race to start the backend. transitionMillis is set before
     * every start call.
     */
    static synchronized void backend() throws Exception {
        BackendStandIn.transitionMillis = 1000;
        BackendStandIn.start(80);
    }

    static String post(String url, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Tops up the pid's balance by 1000 yuan: the order is paid by the test's own call. */
    static void topUp(String pid) throws Exception {
        backend();
        // The amount is in fen: 100000 is 1000 yuan. With ofLines, send returns once the headers
        // arrive, so the order exists before it is paid.
        HttpResponse<java.util.stream.Stream<String>> payment = HTTP.send(HttpRequest.newBuilder(URI.create("http://app.service.example/weixin/create"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"amount\":100000,\"pid\":\"" + pid + "\"}"))
                .build(), HttpResponse.BodyHandlers.ofLines()); // the order is placed before its answer starts
        BackendStandIn.payPendingOrders(pid);
        try (var lines = payment.body()) {
            // Blocks until the stream reports success or ends. The result is not used.
            lines.filter("data: success"::equals).findFirst();
        }
    }

    /** Tops up the pid's balance and creates a host the way the rental window does; returns its instance id. */
    static String rentHost(String pid) throws Exception {
        topUp(pid);
        // These are the same provider and pid that MainWindows.status queries.
        String created = post("http://app.gpu-rental.example/computing/createGpuInstance", JSON.writeValueAsString(java.util.Map.of(
                "pid", pid, "provider", "com.dralalio.pay.server.PpioProductService", "productId", "p-4090",
                "fsSizeGb", 50, "gpuNum", 1, "clusterId", "cn-east-1", "image", "ubuntu:22.04")));
        // path() does not throw when data or instanceId is missing from the answer.
        return JSON.readTree(created).path("data").path("instanceId").asText();
    }
}
