/*
 * STAND-IN for the HTTPS hosts the code names (github.com, raw.githubusercontent.com, modelscope.cn,
 * channels.weixin.qq.com, aip.baidubce.com, …): one HTTPS server on port 443 with the self-signed
 * certificate that stubs/setup.sh makes for all those names (trusted through
 * -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12). Each stand-in registers the hosts it serves;
 * requests are routed by their Host header.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpsStandIn {

    static final String KEYSTORE = System.getProperty("standin.keystore", "stubs/tls/standin.p12");
    static final char[] PASSWORD = "standin".toCharArray();

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static synchronized void register(HttpHandler handler, String... hosts) throws IOException {
        for (String host : hosts) {
            HOSTS.put(host, handler);
        }
        if (server != null) {
            return;
        }
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpsPort", 443)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("HTTPS stand-in: " + e.getMessage(), e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "https-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", HttpsStandIn::route);
        server.start();
    }

    private static void route(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = HOSTS.get(host);
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        handler.handle(exchange);
    }
}
