/*
 * Drives IPProxyClient against the proxy pool server started by ProxyPoolStandIn. The first test
 * covers address assignment per client id, a local HTTP proxy, an RTMP relay that forwards bytes
 * to a target, listing, removal and clearing. The second checks that error replies become
 * IOException. clear is called first so that the later count of two holds whatever earlier runs
 * left.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.ProxyPoolStandIn;

/** Against the proxy-pool stand-in (the built-in server address, through stubs/hosts). */
class IPProxyClientTest {

    @Test
    void addressesProxiesRelaysRemovalAndClearing() throws Exception {
        ProxyPoolStandIn.start(8000);
        IPProxyClient.clear();
        String first = IPProxyClient.getAvailableIp("client-a", "直播组");
        // The same client id keeps its address, and a second id gets a different one.
        assertEquals(first, IPProxyClient.getAvailableIp("client-a", "直播组"));
        assertNotEquals(first, IPProxyClient.getAvailableIp("client-b", "直播组"));
        assertTrue(first.startsWith("203.0."));

        int httpPort = IPProxyClient.startHttpProxy("client-a");
        try (Socket proxy = new Socket("127.0.0.1", httpPort)) {
            assertTrue(proxy.isConnected());
        }

        try (ServerSocket rtmpServer = new ServerSocket(0)) {
            // The relay listens on a local port and forwards to the given host:port target.
            int relayPort = IPProxyClient.startRtmpProxy("client-b", "127.0.0.1:" + rtmpServer.getLocalPort());
            try (Socket pusher = new Socket("127.0.0.1", relayPort); Socket received = rtmpServer.accept()) {
                pusher.getOutputStream().write("RTMP握手".getBytes("UTF-8"));
                pusher.getOutputStream().flush();
                byte[] expected = "RTMP握手".getBytes("UTF-8");
                // readNBytes waits until every UTF-8 byte of the text has crossed the relay.
                assertArrayEquals(expected, received.getInputStream().readNBytes(expected.length));
            }
        }

        JSONArray all = IPProxyClient.listAll();
        assertEquals(2, all.length());
        // The order of entries is not relied on; client-a's entry is picked by its id.
        JSONObject a = all.getJSONObject(0).getString("client_id").equals("client-a") ? all.getJSONObject(0) : all.getJSONObject(1);
        assertEquals(httpPort, a.getInt("http_port"));

        IPProxyClient.remove("client-a");
        assertEquals(1, IPProxyClient.listAll().length());
        // After removal, the HTTP proxy port no longer accepts connections.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", httpPort).close());
        IPProxyClient.clear();
        assertEquals(0, IPProxyClient.listAll().length());
    }

    @Test
    void errorRepliesReachTheCallerAsIOException() throws Exception {
        ProxyPoolStandIn.start(8000);
        IOException unknown = assertThrows(IOException.class, () -> IPProxyClient.startHttpProxy("never-registered"));
        // The message from the server's error reply reaches the caller unchanged.
        assertEquals("客户端未分配IP: never-registered", unknown.getMessage());
        assertThrows(IOException.class, () -> IPProxyClient.remove("never-registered"));
    }
}
