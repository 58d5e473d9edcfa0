/*
 * STAND-IN for the chat model behind the maker's backend (OpenAI-style streaming chat completions).
 * There is no model here: the answer is the first fenced JSON block (an object or array) of the
 * conversation that parses, else the last user message echoed. Served by BackendStandIn.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

class ChatStandIn {

    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private static final Pattern FENCE = Pattern.compile("```[a-zA-Z]*");

    static void answer(HttpExchange exchange, JsonNode request) throws IOException {
        List<String> contents = new ArrayList<>();
        String lastUser = null;
        for (JsonNode message : request.path("messages")) {
            contents.add(message.path("content").asText());
            if ("user".equals(message.path("role").asText())) {
                lastUser = message.path("content").asText();
            }
        }
        if (lastUser == null) {
            byte[] error = JSON.writeValueAsBytes(Map.of("error", Map.of("message", "messages 中没有用户消息")));
            exchange.sendResponseHeaders(400, error.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(error);
            }
            return;
        }
        String answer = firstJsonBlock(contents);
        if (answer == null) {
            answer = lastUser;
        }
        // Always streams, even without "stream": true in the request. The OpenAI chat completions
        // API would then return one JSON completion. Chunks here also carry no id, no created and
        // no finish_reason.
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < answer.length(); i += 16) {
                String piece = answer.substring(i, Math.min(answer.length(), i + 16));
                Map<String, Object> chunk = Map.of("object", "chat.completion.chunk", "model", request.path("model").asText(),
                        "choices", List.of(Map.of("index", 0, "delta", Map.of("content", piece))));
                out.write(("data: " + JSON.writeValueAsString(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Fences may nest (a README with its own fences quoted in a fenced block): every text between two fence marks is tried. */
    private static String firstJsonBlock(List<String> contents) {
        for (String content : contents) {
            List<int[]> fences = new ArrayList<>();
            Matcher matcher = FENCE.matcher(content);
            while (matcher.find()) {
                fences.add(new int[] {matcher.start(), matcher.end()});
            }
            for (int i = 0; i + 1 < fences.size(); i++) {
                String block = content.substring(fences.get(i)[1], fences.get(i + 1)[0]).trim();
                try {
                    if (JSON.readTree(block).isContainerNode()) {
                        return block;
                    }
                } catch (IOException notJson) {
                    // the next block may parse
                }
            }
        }
        return null;
    }
}
