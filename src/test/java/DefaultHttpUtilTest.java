/*
 * Exercises HttpUtil against an EchoServer whose JSON replies report the request's method, X-Token
 * header, body and content type, so each assertion reads back what the request sent.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.apache.hc.core5.http.ContentType;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import util.EchoServer;

/** The default-package HttpUtil. */
class DefaultHttpUtilTest {

    @Test
    void getAndPostWithHeadersAndCheckFileExisting() throws Exception {
        // The try-with-resources closes the server even when an assertion fails.
        try (EchoServer server = new EchoServer()) {
            HttpUtil http = new HttpUtil();
            JSONObject get = new JSONObject(http.get(server.url("/info"), Map.of("X-Token", "t-3")));
            assertEquals("GET", get.getString("method"));
            assertEquals("t-3", get.getString("token"));

            JSONObject post = new JSONObject(http.post(server.url("/save"), Map.of("X-Token", "t-4"), "{\"a\":1}"));
            assertEquals("{\"a\":1}", post.getString("body"));
            assertEquals("t-4", post.getString("token"));
            // The body holds Chinese text, so a content type carrying the UTF-8 charset is passed,
            // and the echo must return the characters unchanged.
            JSONObject form = new JSONObject(http.post(server.url("/form"), "x=中文", ContentType.create("text/plain", "UTF-8")));
            assertEquals("x=中文", form.getString("body"));
            assertTrue(form.getString("contentType").startsWith("text/plain"));

            // checkFileExisting is static and is expected to be true for a path the server answers
            // and false for one it does not.
            assertTrue(HttpUtil.checkFileExisting(server.url("/bytes")));
            assertFalse(HttpUtil.checkFileExisting(server.url("/missing")));
        }
    }
}
