/*
 * Sends GET and POST requests through one lazily built, pooled Apache HttpClient 5 client and
 * returns each response body as a string. It also offers a separate existence probe that uses a
 * plain HttpURLConnection. The first get or post call goes through getClientFromHttpPool, which
 * runs init to set up the pool, the default timeouts and the retry policy. Later calls reuse the
 * same client field. Every post overload funnels into the four-argument post and defaults to JSON
 * in UTF-8, and get(url) delegates to get(url, headers).
 */
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

public class HttpUtil {

    /**
     * Created inside init and handed to the client in shared mode, so closing the client does not
     * shut the pool down.
     */
    private static PoolingHttpClientConnectionManager connectionManager = null;
    /**
     * Default timeouts for every request the client sends; set only by init.
     */
    private RequestConfig config;


    /**
     * Built lazily by init and reused by every get and post call on this instance.
     */
    private CloseableHttpClient client;

    /**
     * Returns true only when the URL opens and at least one byte of body can be read. Any
     * exception gives false, including a connect timeout or an HTTP error status that makes
     * getInputStream throw.
     */
    public static boolean checkFileExisting(String url) {
        boolean existing = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Bounds only the connect phase; no read timeout is set for reading the first byte.
            conn.setConnectTimeout(5000);
            // One byte is enough to decide, and an empty body, where read returns -1, counts as
            // not existing.
            if (conn.getInputStream().read() != -1) existing = true;
        } catch (Exception ignored) {
        } finally {
            // Runs after an exception too, so the connection is released either way.
            if (conn != null) conn.disconnect();
        }
        return existing;
    }

    /**
     * 初始化http连接池
     */
    private void init() {
        // Locks on the class so two threads entering together do not both build a client. The null
        // check is repeated here because getClientFromHttpPool checks it without the lock.
        synchronized (HttpUtil.class) {
            if (client == null) {
                // 配置连接池
                connectionManager = new PoolingHttpClientConnectionManager();
                // 最大连接数
                int requestMaxNum = 5000;
                // 返回数据的超时时间
                SocketConfig socketConfig = SocketConfig.custom()
                        .setSoTimeout(Timeout.ofSeconds(10)).build();
                // Every pooled socket gets a 10 second read timeout, which bounds the wait for
                // response data.
                connectionManager.setDefaultSocketConfig(socketConfig);
                // Total and per-route limits are both 5000, so a single host may use the whole
                // pool.
                connectionManager.setMaxTotal(requestMaxNum);
                // 默认的每个路由的最大连接数
                connectionManager.setDefaultMaxPerRoute(requestMaxNum);
                // Connections idle for more than 30 seconds are validated before they are leased
                // again, so one the server has closed is not reused blindly.
                connectionManager.setValidateAfterInactivity(TimeValue.ofSeconds(30));

                config = RequestConfig.custom()
                        // 连接上服务器(握手成功)的时间，超出该时间抛出connect time out(单位秒)
                        .setConnectTimeout(Timeout.ofSeconds(5))
                        // 从连接池中获取连接的超时时间(单位秒)
                        .setConnectionRequestTimeout(Timeout.ofSeconds(1))
                        .build();

                HttpClientBuilder builder = HttpClients.custom();
                // Shared mode means closing this client leaves the connection manager open.
                builder.setConnectionManager(connectionManager)
                        .setConnectionManagerShared(true);
                // Uses the keep-alive duration the server advertises to decide how long a pooled
                // connection may be reused.
                builder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
                // Only NoHttpResponseException is retried, and only while executionCount is 3 or
                // less. Every other IOException and every response is not retried. For example, a
                // server that drops the connection without replying is retried at counts 1, 2 and
                // 3, and at count 4 the method returns false so the exception reaches the caller.
                client = builder.setDefaultRequestConfig(config)
                        .setRetryStrategy(new HttpRequestRetryStrategy() {


                            // 重写重连机制:

                            @Override
                            public boolean retryRequest(HttpRequest httpRequest, IOException e, int executionCount, HttpContext httpContext) {
                                // 假如已经重连了3次，就放弃
                                if (executionCount > 3) {
                                    return false;
                                }

                                // 如果服务器连接失败(NoHttpResponseException)，重试
                                if (e instanceof NoHttpResponseException) {
                                    return true;
                                }

                                // SSL握手异常
                                if (e instanceof SSLHandshakeException) {
                                    return false;
                                }

                                // 超时
                                if (e instanceof InterruptedIOException) {
                                    return false;
                                }

                                // 目标服务器不可达
                                if (e instanceof UnknownHostException) {
                                    return false;
                                }

                                // 连接超时
                                if (e instanceof ConnectTimeoutException) {
                                    return false;
                                }

                                // ssl异常
                                if (e instanceof SSLException) {
                                    return false;
                                }

                                // Any IOException not matched above is not retried either.
                                return false;
                            }

                            @Override
                            public boolean retryRequest(HttpResponse httpResponse, int i, HttpContext httpContext) {
                                // Responses are never retried, whatever their status code.
                                return false;
                            }

                            @Override
                            public TimeValue getRetryInterval(HttpResponse httpResponse, int i, HttpContext httpContext) {
                                return null;
                            }

                        })
                        .build();
            }
        }
    }

    /**
     * 获取连接
     */
    private CloseableHttpClient getClientFromHttpPool() {
        // This unlocked check skips the lock once the client exists, and init repeats the check
        // under the lock.
        if (client == null) init();
        return client;
    }

    /**
     * Builds a POST with the given headers and a string body in the given content type, then
     * executes it through the pooled client and returns the body as text. A null or empty headers
     * map adds no headers. Returns null when the body cannot be parsed, because the ParseException
     * is only printed.
     */
    public String post(String url, String data, Map<String, Object> headers, ContentType contentType) throws IOException {
        CloseableHttpClient client = getClientFromHttpPool();
        CloseableHttpResponse response = null;
        String responseString = null;
        HttpPost method = new HttpPost(url);
        if (headers != null && !headers.isEmpty())
            headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
        // The content type's charset decides how data is encoded; it is UTF-8 in the JSON
        // overloads.
        method.setEntity(new StringEntity(data, contentType));
        // Any non-2xx status is returned as a normal body. The response is closed in every case,
        // so the connection returns to the pool.
        response = client.execute(method);
        try {
            // Consumes the entity and decodes it with the charset the response declares.
            responseString = EntityUtils.toString(response.getEntity());
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            response.close();
        }
        return responseString;
    }

    /**
     * Same as the general post, with application/json in UTF-8 as the content type.
     */
    public String post(String url, Map<String, Object> headers, String data) throws IOException {
        return post(url, data, headers, ContentType.create("application/json", "UTF-8"));
    }

    /**
     * No extra headers; the body is sent as UTF-8 JSON.
     */
    public String post(String url, String data) throws IOException {
        return post(url, data, null, ContentType.create("application/json", "UTF-8"));
    }


    /**
     * No extra headers; the caller picks the content type.
     */
    public String post(String url, String data, ContentType contentType) throws IOException {
        return post(url, data, null, contentType);
    }

    /**
     * Same flow as post but without a body: apply the headers, execute, read the body as text and
     * close the response. Returns null on a ParseException.
     */
    public String get(String url, Map<String, Object> headers) throws IOException {
        CloseableHttpClient client = getClientFromHttpPool();
        CloseableHttpResponse response = null;
        String responseString = null;
        HttpGet method = new HttpGet(url);
        if (headers != null && !headers.isEmpty())
            headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
        response = client.execute(method);
        try {
            responseString = EntityUtils.toString(response.getEntity());
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            response.close();
        }
        return responseString;
    }

    public String get(String url) throws IOException {
        return get(url, null);
    }
}
