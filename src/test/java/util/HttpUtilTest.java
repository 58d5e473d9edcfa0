/*
 * Covers HttpUtil's request methods against a local EchoServer, whose JSON replies report the
 * method, query, token header, body, content type and Via header it saw. The tests cover GET and
 * POST of text and bytes with headers, cookie and response-header callbacks, multipart uploads and
 * existence checks. Two tests look at connection handling. A hand-written socket server shows that
 * stopProxy closes kept-alive connections of the old pool. A run through the HTTP proxy opened by
 * IPProxyClient shows that requests use it until stopProxy is called.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.ProxyPoolStandIn;

class HttpUtilTest {

    @Test
    void getAndPostTextAndBytesWithHeadersAndCookies() throws Exception {
        try (EchoServer server = new EchoServer()) {
            HttpUtil http = new HttpUtil();
            List<String> cookies = new ArrayList<>();
            // The third argument receives Set-Cookie values; the echo server's single cookie
            // arrives as one string.
            JSONObject get = new JSONObject(http.get(server.url("/info?q=1"), Map.of("X-Token", "t-1"), cookies::add));
            assertEquals("GET", get.getString("method"));
            assertEquals("q=1", get.getString("query"));
            assertEquals("t-1", get.getString("token"));
            assertEquals(List.of("visit=1; Path=/"), cookies);

            // A String body is sent as JSON, as the content type check shows, and its non-ASCII
            // text must survive the round trip.
            JSONObject post = new JSONObject(http.post(server.url("/save"), "{\"名称\":\"测试\"}"));
            assertEquals("POST", post.getString("method"));
            assertEquals("{\"名称\":\"测试\"}", post.getString("body"));
            assertTrue(post.getString("contentType").startsWith("application/json"));

            List<String> headerNames = new ArrayList<>();
            // The fourth argument is called once per response header. /bytes returns 256 bytes,
            // the last of which is 255.
            byte[] bytes = http.getBytes(server.url("/bytes"), Map.of(), null, h -> headerNames.add(h.getName()));
            assertEquals(256, bytes.length);
            assertEquals((byte) 255, bytes[255]);
            assertTrue(headerNames.stream().anyMatch("Set-Cookie"::equalsIgnoreCase));
            // For a path the echo server does not serve, getBytes returns null instead of
            // throwing.
            assertNull(http.getBytes(server.url("/missing")));

            JSONObject posted = new JSONObject(new String(http.postResponseBytes(server.url("/raw"), "a=b&c=d"), "UTF-8"));
            assertEquals("a=b&c=d", posted.getString("body"));
            List<Header> responseHeaders = new ArrayList<>();
            // The same call with a byte array body, an explicit content type and a header
            // callback.
            http.postResponseBytes(server.url("/raw"), new byte[] {1, 2}, null, ContentType.APPLICATION_OCTET_STREAM, responseHeaders::add);
            assertFalse(responseHeaders.isEmpty());
        }
    }

    @Test
    void multipartPostSendsTextAndFileParts() throws Exception {
        try (EchoServer server = new EchoServer()) {
            JSONObject echo = new JSONObject(new HttpUtil().multipartPost(server.url("/upload"),
                    Map.of("title", "封面", "file", "图片数据".getBytes("UTF-8")), Map.of("X-Token", "t-2")));
            assertTrue(echo.getString("contentType").startsWith("multipart/form-data; boundary="));
            assertTrue(echo.getString("body").contains("name=\"title\""));
            assertTrue(echo.getString("body").contains("name=\"file\""));
            assertTrue(echo.getString("body").contains("图片数据"));
            assertEquals("t-2", echo.getString("token"));
        }
    }

    @Test
    void checkFileExistingTellsFoundFromMissing() throws Exception {
        try (EchoServer server = new EchoServer()) {
            assertTrue(HttpUtil.checkFileExisting(server.url("/bytes")));
            assertFalse(HttpUtil.checkFileExisting(server.url("/missing")));
        }
    }

    @Test
    void aProxyChangeClosesTheConnectionsOfTheOldPool() throws Exception {
        // Backlog 1 is enough for the single connection this test accepts.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Boolean> closedByClient = new CompletableFuture<>();
            // Reads the request one char at a time up to the blank line, answers with a fixed
            // two-byte body, then blocks on the next read. A result of -1 there means the client
            // closed the still-open connection.
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    String request = "";
                    while (!request.endsWith("\r\n\r\n")) {
                        request += (char) in.read();
                    }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                    closedByClient.complete(in.read() == -1); // the kept-alive connection ends
                } catch (Exception e) {
                    closedByClient.completeExceptionally(e);
                }
            }).start();
            HttpUtil http = new HttpUtil();
            assertEquals("ok", http.get("http://127.0.0.1:" + server.getLocalPort() + "/"));
            http.stopProxy();
            // stopProxy has to close the pooled connection. If it did not, the server thread would
            // stay blocked in read and this wait would time out after 10 seconds.
            assertTrue(closedByClient.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void proxyModeGoesThroughTheProxyPoolsHttpProxy() throws Exception {
        // ProxyPoolStandIn must be running before IPProxyClient can assign an address and open a
        // local HTTP proxy for this client id.
        ProxyPoolStandIn.start(8000);
        IPProxyClient.getAvailableIp("http-util-test", "测试组");
        int port = IPProxyClient.startHttpProxy("http-util-test");
        try (EchoServer server = new EchoServer()) {
            HttpUtil http = new HttpUtil();
            http.setProxy("127.0.0.1", port);
            assertTrue(http.isProxyMode());
            // The echoed Via header shows the request went through the proxy. After stopProxy the
            // header is absent and echoes as the string null.
            assertEquals("1.1 proxy-pool-stand-in", new JSONObject(http.get(server.url("/through"))).getString("via"));
            http.stopProxy();
            assertFalse(http.isProxyMode());
            assertEquals("null", new JSONObject(http.get(server.url("/direct"))).getString("via"));
        } finally {
            // Removing the client id in finally releases its proxy even when an assertion fails.
            IPProxyClient.remove("http-util-test");
        }
    }
}
