/*
 * Wraps one lazily built Apache HttpClient 5 pooled client per instance and offers GET, POST and
 * multipart POST helpers that return response bodies as strings or bytes. Every request method
 * first calls getClientFromHttpPool. That method builds the client through init on first use, or
 * after setProxy or stopProxy has closed and cleared it. The proxy fields are read only during
 * that build, so a proxy change reaches requests through the rebuild. The lock and the
 * connectionManager field are static, so all instances share one lock for client creation and
 * resets, and the field holds whichever pool was built last. checkFileExisting stands apart and
 * uses HttpURLConnection instead.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.ContentBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

public class HttpUtil {

    /**
     * Static, yet init() replaces it on every rebuild: it holds the pool created last. Each client
     * owns the pool it was built with, and closing the client closes that pool.
     */
    private static PoolingHttpClientConnectionManager connectionManager = null;

    /**
     * Static, so setProxy, stopProxy and getClientFromHttpPool wait for each other across every
     * instance, not only on the same object.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Built in init with the timeouts and the optional proxy, then installed as the client's
     * default, so it applies to every request that sets no config of its own.
     */
    private RequestConfig config;
    /**
     * Null until the first request and again after each setProxy or stopProxy;
     * getClientFromHttpPool rebuilds it whenever it is null.
     */
    private CloseableHttpClient client;

    /**
     * Read only by init and isProxyMode; null means direct connections. proxyPort is set to -1 by
     * stopProxy and is only used while proxyHost is non-null.
     */
    private String proxyHost;
    private int proxyPort;


    /**
     * 初始化设置连接池配置等
     */
    private void init() {
        // Also synchronised on the class while callers already hold the static lock. The null
        // check inside means a caller that enters after a build reuses that client instead of
        // creating another pool.
        synchronized (HttpUtil.class) {
            if (client == null) {
                connectionManager = new PoolingHttpClientConnectionManager();

                //默认5000 最大请求数
                int requestMaxNum = 5000;
                // Ten-second socket read timeout for the connections this pool opens.
                SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(Timeout.ofSeconds(10)).build();
                connectionManager.setDefaultSocketConfig(socketConfig);

                connectionManager.setMaxTotal(requestMaxNum);
                connectionManager.setDefaultMaxPerRoute(requestMaxNum);

                // A pooled connection that has been idle for more than 30 seconds is checked
                // before it is leased again, so one the server has closed is not handed out.
                connectionManager.setValidateAfterInactivity(TimeValue.ofSeconds(30));

                // The timeouts are 5 s to connect, 5 s to wait for a lease from the pool and 60 s
                // to wait for the response. With all 5000 connections busy, a request therefore
                // gives up after 5 s of waiting for a lease.
                final RequestConfig.Builder configBuilder = RequestConfig.custom()
                        .setConnectTimeout(Timeout.ofSeconds(5))
                        .setConnectionRequestTimeout(Timeout.ofSeconds(5))
                        .setResponseTimeout(Timeout.ofSeconds(60));
                // The proxy goes into the request config rather than onto the builder; a null
                // proxyHost leaves requests direct.
                if (proxyHost != null) {
                    configBuilder.setProxy(new HttpHost(proxyHost, proxyPort));
                }
                config = configBuilder.build();
                //请求重试
                HttpClientBuilder builder = HttpClients.custom();

                // Not shared: closing the client (setProxy/stopProxy) also closes its pool, so
                // a rebuild in init() leaves no old pool open.
                builder.setConnectionManager(connectionManager).setConnectionManagerShared(false);

                // Keep-alive duration follows the server's Keep-Alive response header through the
                // library's default strategy.
                builder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());

                HttpClientBuilder httpClientBuilder = builder
                        .setDefaultRequestConfig(config).setRetryStrategy(new HttpRequestRetryStrategy() {
                            // Only NoHttpResponseException leads to a retry, and only while the
                            // execution count is 3 or less: counts 1, 2 and 3 return true and
                            // count 4 returns false. Every other IOException, including the
                            // timeout, unknown host and SSL types listed, is not retried and
                            // reaches the caller at once.
                            @Override
                            public boolean retryRequest(HttpRequest httpRequest, IOException e, int i, HttpContext httpContext) {
                                if (i > 3) {//重试超过3次,放弃请求
                                    return false;
                                }
                                if (e instanceof NoHttpResponseException) {//服务器没有响应,可能是服务器断开了连接,应该重试
                                    return true;
                                }
                                if (e instanceof SSLHandshakeException) {// SSL握手异常
                                    return false;
                                }
                                if (e instanceof InterruptedIOException) {//超时
                                    return false;
                                }
                                if (e instanceof UnknownHostException) {// 目标服务器不可达
                                    return false;
                                }
                                if (e instanceof ConnectTimeoutException) {// 连接超时
                                    return false;
                                }
                                if (e instanceof SSLException) {// ssl握手异常
                                    return false;
                                }
                                return false;
                            }

                            // Responses are never retried whatever their status code, so a 503
                            // reaches the caller unchanged.
                            @Override
                            public boolean retryRequest(HttpResponse httpResponse, int i, HttpContext httpContext) {
                                return false;
                            }

                            @Override
                            public TimeValue getRetryInterval(HttpResponse httpResponse, int i, HttpContext httpContext) {
                                return null;
                            }
                        });
                client = httpClientBuilder
                        .build();
            }
        }
    }

    /**
     * 是否使用代理
     */
    public boolean isProxyMode() {
        // True exactly when a proxy host is set; setProxy has already discarded any client built
        // before the change.
        return proxyHost != null;
    }


    /**
     * Closes the current client, and with it its pool, so the next request builds a new one with
     * the proxy in its RequestConfig.
     */
    public void setProxy(String proxyHost, int proxyPort) {
        // The fields are set and the client closed under the lock that getClientFromHttpPool
        // takes. A later request therefore cannot receive the old client, and it sees the new
        // proxy when init runs.
        lock.lock();
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        if (client != null) {
            try {
                // A close failure is only printed; the client is still dropped, so the next
                // request gets a fresh client and pool.
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        client = null;
        lock.unlock();
    }

    /**
     * Mirrors setProxy with no proxy: it clears the host, sets the port to -1 and drops the client
     * so the next request builds a direct one.
     */
    public void stopProxy() {
        lock.lock();
        this.proxyHost = null;
        this.proxyPort = -1;
        // 需要重建连接池
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        client = null;
        lock.unlock();
    }

    /**
     * 获取HttpClient对象
     */
    private CloseableHttpClient getClientFromHttpPool() {
        // Serialises lazy creation with setProxy/stopProxy. The client is read under the lock, but
        // a concurrent reset can still close it while the caller uses it.
        lock.lock();
        // init runs while this lock is held, so two threads cannot both see null and build two
        // pools.
        if (client == null) {
            init();
        }
        // Copied to a local before unlocking, so the value returned is the one checked here even
        // if a reset sets the field to null right afterwards.
        CloseableHttpClient current = client;
        lock.unlock();
        return current;
    }


    /**
     * 提交数据
     *
     * @param url             请求地址
     * @param parameters      请求数据字符串
     * @param headers         头部
     * @param contentType     实体类型
     * @param headersCallback 响应头回调
     * @return 响应字节
     * @throws IOException
     */
    public byte[] postResponseBytes(String url, String parameters, Map<String, Object> headers, ContentType contentType, Consumer<Header> headersCallback) throws IOException {
        // setHeader keeps one value per header name, and the entity's content type comes from
        // contentType. When headersCallback is non-null, every response header is passed to it
        // before the body is read into bytes.
        CloseableHttpClient client = this.getClientFromHttpPool();
        HttpPost method = new HttpPost(url);
        if (headers != null && !headers.isEmpty()) {
            headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
        }

        method.setEntity(new StringEntity(parameters, contentType));

        final CloseableHttpResponse response = client.execute(method);
        if (headersCallback != null) {
            for (Header h : response.getHeaders()) {
                headersCallback.accept(h);
            }
        }
        return EntityUtils.toByteArray(response.getEntity());
    }

    /**
     * Same as the String overload, but the raw bytes become the entity; headersCallback is called
     * without a null check, so callers pass a non-null consumer.
     */
    public byte[] postResponseBytes(String url, byte[] contentBytes, Map<String, Object> headers, ContentType contentType, Consumer<Header> headersCallback) throws IOException {
        CloseableHttpClient client = this.getClientFromHttpPool();
        HttpPost method = new HttpPost(url);
        if (headers != null && !headers.isEmpty()) {
            headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
        }

        method.setEntity(new ByteArrayEntity(contentBytes, contentType));

        final CloseableHttpResponse response = client.execute(method);
        for (Header h : response.getHeaders()) {
            headersCallback.accept(h);
        }
        return EntityUtils.toByteArray(response.getEntity());
    }

    public byte[] postResponseBytes(String url, String data) throws IOException {
        // Sends data as an application/octet-stream string entity with no extra headers and no
        // header callback.
        return postResponseBytes(url, data, null, ContentType.create("application/octet-stream"), null);
    }

    /**
     * Returns the body as a string and passes the value of each Set-Cookie header to cookieUpdate,
     * which is called without a null check. A ParseException is printed, skips the cookie loop and
     * leaves the result null; I/O errors propagate.
     */
    public String post(String url, String parameters, Map<String, Object> headers, ContentType contentType, Consumer<String> cookieUpdate) throws IOException {
        CloseableHttpClient client = this.getClientFromHttpPool();
        HttpPost method = new HttpPost(url);
        if (headers != null && !headers.isEmpty()) {
            headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
        }

        method.setEntity(new StringEntity(parameters, contentType));

        final CloseableHttpResponse response = client.execute(method);
        String responseString = null;
        try {
            responseString = EntityUtils.toString(response.getEntity());
            Header[] cookies = response.getHeaders("Set-Cookie");
            if (cookies != null) {
                for (Header cookie : cookies) {
                    cookieUpdate.accept(cookie.getValue());
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Unlike the other post overloads, this one also sets an explicit Content-Type header holding
     * only the MIME type of contentType. For application/json with UTF-8 the header is just
     * application/json. It is skipped when headers already has Content-Type or content-type; only
     * those two spellings are checked.
     */
    public String post(String url, String parameters, Map<String, String> headers, ContentType contentType) throws IOException {
        CloseableHttpClient client = this.getClientFromHttpPool();
        HttpPost method = new HttpPost(url);
        if (headers != null && !headers.isEmpty()) {
            headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
        }
        if (headers == null || (!headers.containsKey("Content-Type") && !headers.containsKey("content-type"))) {
            method.setHeader("Content-Type", contentType.getMimeType());
        }

        method.setEntity(new StringEntity(parameters, contentType));

        final CloseableHttpResponse response = client.execute(method);
        String responseString = null;
        try {
            responseString = EntityUtils.toString(response.getEntity());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Posts the bytes as application/octet-stream with no headers and returns the body as a
     * string, or null after a printed ParseException.
     */
    public String post(String url, byte[] contentBytes) throws IOException {
        CloseableHttpClient client = this.getClientFromHttpPool();
        HttpPost method = new HttpPost(url);

        method.setEntity(new ByteArrayEntity(contentBytes, ContentType.APPLICATION_OCTET_STREAM));

        final CloseableHttpResponse response = client.execute(method);
        String responseString = null;
        try {
            responseString = EntityUtils.toString(response.getEntity());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * A ParseException is printed and yields null; an IOException from building or executing the
     * request propagates.
     */
    public String multipartPost(String url, Map<String, Object> parameters, Map<String, Object> headers) throws IOException {
        String responseString = null;
        try {
            CloseableHttpClient client = this.getClientFromHttpPool();

            HttpPost method = new HttpPost(url);

            if (headers != null && !headers.isEmpty()) {
                headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
            }

            // The three passes below add all String values first, then all byte[] values, then all
            // ContentBody values, so part order follows value type rather than map order. Values
            // of any other type, including null, are dropped.
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                if (v instanceof String) {
                    multipartEntityBuilder.addTextBody(k, (String) v);
                }
            }

            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                if (v instanceof byte[]) {
                    multipartEntityBuilder.addBinaryBody(k, (byte[]) v);
                }
            }

            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                if (v instanceof ContentBody) {
                    multipartEntityBuilder.addPart(k, (ContentBody) v);
                }
            }

            HttpEntity reqEntity = multipartEntityBuilder.build();
            // Removes any charset=...; segment from the builder's content type and collapses the
            // double space it leaves. For example, multipart/form-data; charset=UTF-8;
            // boundary=abc becomes multipart/form-data; boundary=abc. A trailing charset with no
            // semicolon after it is not matched.
            String contentType = reqEntity.getContentType().replaceAll("charset=[^;]+;", "").replace("  ", " ");
            method.setHeader("Content-Type", contentType);

            method.setEntity(reqEntity);
            CloseableHttpResponse response = client.execute(method);

            HttpEntity httpEntity = response.getEntity();
            // A response without an entity leaves the result null; the response is closed only
            // after the body has been read.
            if (httpEntity != null) {
                responseString = EntityUtils.toString(response.getEntity());
            }
            response.close();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * JSON with UTF-8; the four-argument post also derives the Content-Type header from it.
     */
    public String post(String url, Map<String, String> headers, String postBody) throws IOException {
        return post(url, postBody, headers, ContentType.create("application/json", "UTF-8"));
    }

    public String post(String url, String postBody) throws IOException {
        return post(url, postBody, null, ContentType.create("application/json", "UTF-8"));
    }

    public String post(String url, String postBody, ContentType contentType) throws IOException {
        return post(url, postBody, null, contentType);
    }

    public String get(String url, Map<String, String> headers) throws IOException {
        return this.get(url, headers, null);
    }

    /**
     * Decodes with UTF-8 when the response declares no charset; Set-Cookie values are passed on
     * only when cookieUpdate is non-null.
     */
    public String get(String url, Map<String, String> headers, Consumer<String> cookieUpdate) throws IOException {
        CloseableHttpClient client = this.getClientFromHttpPool();
        HttpGet method = new HttpGet(url);
        if (headers != null && !headers.isEmpty()) {
            headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
        }
        final CloseableHttpResponse response = client.execute(method);
        String responseString = null;
        try {
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (cookieUpdate != null) {
                Header[] cookies = response.getHeaders("Set-Cookie");
                if (cookies != null) {
                    for (Header cookie : cookies) {
                        cookieUpdate.accept(cookie.getValue());
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * Every header goes to headersCallback, which is called without a null check, before the body
     * is read. Set-Cookie values then go to cookieUpdate if one is given.
     */
    public byte[] getBytes(String url, Map<String, Object> headers, Consumer<String> cookieUpdate, Consumer<Header> headersCallback) throws IOException {
        CloseableHttpClient client = this.getClientFromHttpPool();
        HttpGet method = new HttpGet(url);
        if (headers != null && !headers.isEmpty()) {
            headers.entrySet().forEach(h -> method.setHeader(h.getKey(), h.getValue()));
        }
        final CloseableHttpResponse response = client.execute(method);
        for (Header h : response.getHeaders()) {
            headersCallback.accept(h);
        }
        byte[] responseBytes = EntityUtils.toByteArray(response.getEntity());
        if (cookieUpdate != null) {
            Header[] cookies = response.getHeaders("Set-Cookie");
            if (cookies != null) {
                for (Header cookie : cookies) {
                    cookieUpdate.accept(cookie.getValue());
                }
            }
        }
        return responseBytes;
    }

    /**
     * Plain GET with no headers and no cookie callback.
     */
    public String get(String url) throws IOException {
        return get(url, null);
    }

    public byte[] getBytes(String url) throws IOException {
        CloseableHttpClient client = this.getClientFromHttpPool();
        HttpGet method = new HttpGet(url);
        final CloseableHttpResponse response = client.execute(method);
        // Only status 404 maps to null, after the response is closed; any other status, 500
        // included, returns its body bytes.
        if (response.getCode() == 404) {
            response.close();
            return null;
        }
        return EntityUtils.toByteArray(response.getEntity());
    }

    /**
     * Returns true only when the URL opens and at least one body byte can be read. Any exception
     * gives false, including the IOException that HttpURLConnection raises for error status codes,
     * and so does an empty body.
     */
    public static boolean checkFileExisting(String url) {
        boolean existing = false;
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            // Only the connect timeout is set, at 5000 ms.
            conn.setConnectTimeout(5000);
            InputStream is = conn.getInputStream();
            if (is.read() != -1) existing = true;
        } catch (Exception e) {
            return existing;
        } finally {
            if (conn != null) {
                // Runs on both the normal and the exception path.
                conn.disconnect();
            }
        }
        return existing;
    }

    public static void main(String[] args) throws IOException {
        HttpUtil httpUtil = new HttpUtil();
        // Proxy host and port come from system properties with built-in fallbacks, so the first
        // request builds its client with that proxy.
        httpUtil.setProxy(System.getProperty("httputil.proxy.host", "192.168.27.156"), Integer.getInteger("httputil.proxy.port", 49755));
        // The query text is URL-encoded as UTF-8 before it is appended.
        byte[] qrcode = httpUtil.getBytes("https://api.streamhost.example/api/qrcode?text="+ URLEncoder.encode("Heelo", "UTF-8")+"&nativeOut=true");
        System.out.println(qrcode);
    }
}
