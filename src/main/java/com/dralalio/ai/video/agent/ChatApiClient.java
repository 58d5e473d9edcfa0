/*
 * Sends chat messages to a streaming completion endpoint and assembles the reply. Every public
 * method delegates to chat. chat posts the request, reads the server-sent event lines, passes each
 * non-empty text delta to onChunk as it arrives, and returns a map holding either full_content or
 * error.
 */
package com.dralalio.ai.video.agent;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 后台大模型对话接口（OpenAI 兼容的流式接口）。回调都在调用线程上执行，onDone 只调用一次：
 * 成功时带 full_content，失败时带 error；指定模型的形式失败时抛出 IOException，不调用 onDone。
 */
public class ChatApiClient {

    private static final String CHAT_URL = "http://app.gpu-rental.example/computing/chat/completions";
    private static final String DEFAULT_MODEL = "deepseek-chat";

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Only the connection is limited to ten seconds; no overall request timeout is set, so a long
     * stream is read until the server ends it.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * The result is copied into a Map<String, Object> to fit this overload's callback type, and
     * onDone receives only a success map.
     */
    public void generateContentStream(String prompt, String model, Consumer<String> onChunk, Consumer<Map<String, Object>> onDone) throws IOException {
        Map<String, String> result = chat(List.of(Map.of("role", "user", "content", prompt)), model, false, onChunk);
        if (result.containsKey("error")) {
            throw new IOException(result.get("error"));
        }
        onDone.accept(new HashMap<>(result));
    }

    public void generateContentStream(String prompt, Consumer<String> onChunk, Consumer<Map<String, String>> onDone) {
        onDone.accept(chat(List.of(Map.of("role", "user", "content", prompt)), DEFAULT_MODEL, false, onChunk));
    }

    /**
     * @param jsonMode 为 true 时要求模型只返回 JSON
     */
    public void generateContentStreamWithMessages(List<Map<String, String>> messages, boolean jsonMode, Consumer<String> onChunk, Consumer<Map<String, String>> onDone) {
        onDone.accept(chat(messages, DEFAULT_MODEL, jsonMode, onChunk));
    }

    private Map<String, String> chat(List<Map<String, String>> messages, String model, boolean jsonMode, Consumer<String> onChunk) {
        Map<String, String> result = new HashMap<>();
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("model", model);
            body.put("messages", messages);
            body.put("stream", true);
            if (jsonMode) {
                body.put("response_format", Map.of("type", "json_object"));
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(CHAT_URL))
                    .header("Content-Type", "application/json")
                    .header("Accept", "text/event-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .build();
            // ofLines lets the body be consumed line by line while it streams, so chunks reach
            // onChunk before the response finishes.
            HttpResponse<Stream<String>> response = httpClient.send(request, HttpResponse.BodyHandlers.ofLines());
            StringBuilder fullContent = new StringBuilder();
            // try-with-resources closes the line stream on every exit, including the early
            // returns.
            try (Stream<String> lines = response.body()) {
                if (response.statusCode() != 200) {
                    result.put("error", "HTTP " + response.statusCode() + ": " + String.join("\n", lines.toList()));
                    return result;
                }
                Iterator<String> iterator = lines.iterator();
                while (iterator.hasNext()) {
                    String line = iterator.next();
                    // Only event lines starting with data: carry payloads; blank separators and
                    // other event fields are skipped.
                    if (!line.startsWith("data:")) {
                        continue;
                    }
                    String data = line.substring(5).trim();
                    // [DONE] ends the read; any lines after it are ignored, and the text collected
                    // so far becomes full_content.
                    if (data.equals("[DONE]")) {
                        break;
                    }
                    // A payload that is not valid JSON makes readTree throw an IOException, which
                    // the catch below turns into an error result.
                    JsonNode chunk = objectMapper.readTree(data);
                    if (chunk.has("error")) {
                        result.put("error", chunk.get("error").toString());
                        return result;
                    }
                    // path never returns null, so a chunk without choices or delta content yields
                    // "" and is skipped.
                    String content = chunk.path("choices").path(0).path("delta").path("content").asText("");
                    if (!content.isEmpty()) {
                        fullContent.append(content);
                        onChunk.accept(content);
                    }
                }
            }
            result.put("full_content", fullContent.toString());
        } catch (IOException e) {
            result.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption after the
            // error result is returned.
            Thread.currentThread().interrupt();
            result.put("error", "请求被中断");
        }
        return result;
    }
}
