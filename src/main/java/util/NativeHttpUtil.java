/*
 * Performs one GET through HttpURLConnection and returns the body as UTF-8 text, whether the
 * status is a success or an error. The short form calls the full one with no headers, no proxy and
 * the default timeouts. The connection is disconnected after every call.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 基于 JDK 自带 HttpURLConnection 的 HTTP 工具，不依赖连接池
 */
public class NativeHttpUtil {

    public static String doGet(String url) throws IOException {
        return doGet(url, null, null, null);
    }

    /**
     * GET 请求，返回响应内容（非 2xx 时返回错误响应的内容）
     * @param headers 请求头，可为 null
     * @param proxy 访问时使用的代理，为 null 时直连
     * @param timeoutMillis 连接与读取超时（毫秒），为 null 时使用默认值
     */
    public static String doGet(String url, Map<String, String> headers, Proxy proxy, Integer timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? URI.create(url).toURL().openConnection() : URI.create(url).toURL().openConnection(proxy));
        // A null timeout means 5 s to connect and 60 s to read; a given value applies to both.
        connection.setConnectTimeout(timeoutMillis == null ? 5000 : timeoutMillis);
        connection.setReadTimeout(timeoutMillis == null ? 60000 : timeoutMillis);
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        try {
            int code = connection.getResponseCode();
            // Codes below 400 read the normal stream and others the error stream, which is null
            // when the server sent no body; that case becomes an IOException naming the code.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try (in) closes the stream even when copying fails.
            try (in) {
                in.transferTo(out);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
