/*
 * STAND-IN for Baidu's open platform as baidu.* calls it (aip.baidubce.com, tsn.baidu.com over HTTPS):
 * the OAuth client-credentials token, text-to-speech synthesised for real with Debian's espeak-ng
 * (ffmpeg converts it to the format "aue" asks: 3 mp3, 4 pcm 16 kHz, 5 pcm 8 kHz, 6 wav), and UNIT
 * chat answered in UNIT's reply shape from the query itself (no dialogue model here): numbers in the
 * query make an EXEC event with one slot per number, other text is said back, an empty query fails.
 * Only the client id/secret pairs put into "credentials" (a test's own) get a token.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class BaiduStandIn {

    /** client_id -> client_secret of the accepted applications. */
    public static final Map<String, String> credentials = new ConcurrentHashMap<>();
    /** Lifetime of the tokens handed out, in seconds. */
    public static volatile long expiresIn = 2592000;
    /** How many tokens were handed out. */
    public static volatile int tokensIssued;

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void start() throws IOException {
        HttpsStandIn.register(BaiduStandIn::handle, "aip.baidubce.com", "tsn.baidu.com");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = BackendStandIn.query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        switch (exchange.getRequestURI().getPath()) {
            case "/oauth/2.0/token" -> token(exchange, query);
            case "/text2audio" -> speech(exchange, form(new String(body, StandardCharsets.UTF_8)));
            case "/rpc/2.0/unit/service/v3/chat" -> chat(exchange, query.get("access_token"), new JSONObject(new String(body, StandardCharsets.UTF_8)));
            default -> send(exchange, 404, "application/json", "{\"error_code\":3,\"error_msg\":\"Unsupported openapi method\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        String id = query.get("client_id");
        JSONObject reply = new JSONObject();
        if (!"client_credentials".equals(query.get("grant_type"))) {
            reply.put("error", "unsupported_grant_type").put("error_description", "The authorization grant type is not supported");
        } else if (id == null || !String.valueOf(query.get("client_secret")).equals(credentials.get(id))) {
            reply.put("error", "invalid_client").put("error_description", "unknown client id or secret");
        } else {
            String token = "24." + UUID.randomUUID().toString().replace("-", "");
            // Tokens are never removed from TOKENS, so a token stays accepted for as long as the
            // process runs, and expiresIn is only reported in the reply; Baidu instead rejects a
            // token once its expires_in seconds have passed.
            TOKENS.add(token);
            tokensIssued++;
            reply.put("access_token", token).put("expires_in", expiresIn).put("scope", "audio_tts_post brain_all_scope");
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void speech(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!TOKENS.contains(form.get("tok"))) {
            send(exchange, 200, "application/json", new JSONObject().put("err_no", 502).put("err_msg", "access token invalid or no longer valid")
                    .put("err_subcode", 16).put("tts_logid", 1).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = URLDecoder.decode(form.getOrDefault("tex", ""), StandardCharsets.UTF_8); // sent encoded twice
        String[] format = switch (form.getOrDefault("aue", "3")) {
            case "4" -> new String[] {"-f", "s16le", "-ar", "16000", "-ac", "1", "audio/basic;codec=pcm;rate=16000;channel=1"};
            case "5" -> new String[] {"-f", "s16le", "-ar", "8000", "-ac", "1", "audio/basic;codec=pcm;rate=8000;channel=1"};
            case "6" -> new String[] {"-f", "wav", "-ar", "16000", "-ac", "1", "audio/wav"};
            default -> new String[] {"-f", "mp3", "-ar", "16000", "-ac", "1", "audio/mp3"};
        };
        try {
            // The voice is always espeak-ng's cmn voice at espeak-ng's own rate and pitch, because
            // the form's per, spd, pit and vol fields are ignored; Baidu uses them to pick the
            // speaker, speed, pitch and volume.
            byte[] wav = run(List.of("espeak-ng", "-v", "cmn", "--stdout", text), null);
            List<String> convert = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-f", "wav", "-i", "-"));
            convert.addAll(List.of(format).subList(0, 6));
            convert.add("-");
            send(exchange, 200, format[6], run(convert, wav));
        } catch (IOException e) {
            send(exchange, 200, "application/json", new JSONObject().put("err_no", 500).put("err_msg", "synthesis failed: " + e.getMessage())
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void chat(HttpExchange exchange, String token, JSONObject request) throws IOException {
        JSONObject reply = new JSONObject();
        if (!TOKENS.contains(token)) {
            reply.put("error_code", 110).put("error_msg", "Access token invalid or no longer valid");
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = request.getJSONObject("request").optString("query").trim();
        List<String> numbers = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?").matcher(text);
        while (matcher.find()) {
            numbers.add(matcher.group());
        }
        JSONObject action = new JSONObject().put("action_id", "stand-in");
        JSONObject intent = new JSONObject().put("intent_name", "STAND_IN");
        if (text.isEmpty()) {
            action.put("type", "failure").put("say", "");
        } else if (!numbers.isEmpty()) {
            action.put("type", "event").put("say", "").put("custom_reply", new JSONObject().put("event_name", "EXEC").put("func", "NUMBERS"));
            List<JSONObject> slots = new ArrayList<>();
            for (int i = 0; i < numbers.size(); i++) {
                slots.add(new JSONObject().put("slot_name", "number_" + (i + 1))
                        .put("slot_values", List.of(new JSONObject().put("original_word", numbers.get(i)).put("normalized_word", numbers.get(i)))));
            }
            intent.put("slots", slots);
        } else {
            action.put("type", "satisfy").put("say", "收到：" + text);
        }
        JSONObject response = new JSONObject().put("status", 0).put("msg", "ok").put("actions", List.of(action))
                .put("schema", new JSONObject().put("intents", List.of(intent)));
        reply.put("error_code", 0).put("error_msg", "success").put("result", new JSONObject()
                .put("version", request.optString("version")).put("session_id", request.optString("session_id"))
                .put("log_id", request.optString("log_id")).put("responses", List.of(response)));
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String body) {
        return BackendStandIn.query(body);
    }

    private static byte[] run(List<String> command, byte[] input) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Thread feeder = new Thread(() -> {
            try (OutputStream in = process.getOutputStream()) {
                if (input != null) {
                    in.write(input);
                }
            } catch (IOException ignored) {
                // the process ended early; its exit code tells
            }
        });
        feeder.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(command.get(0) + " exited with " + process.exitValue());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
