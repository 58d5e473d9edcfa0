/*
 * Talks to a proxy management server over HTTP GET. Each call sends its arguments as request
 * headers, parses the reply as JSON and turns a reply carrying an error key into an IOException
 * with its message. The server URL, and the WLAN network and mask sent with IP requests, are
 * static. The static initializer sets them once from a config file or from built-in values, and no
 * method changes them.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPProxyClient {
    /**
     * These stay null when live.node.config.json exists but has no non-null ip_proxy object;
     * getAvailableIp then throws before sending anything.
     */
    private static String proxy_server_url;
    private static String proxy_wlan_network;
    private static String proxy_wlan_network_mask;

    static {
        // A relative path, so it resolves against the working directory. When this file exists,
        // ipproxy.json is never read, even if this file lacks ip_proxy. An IOException while
        // reading either file, or a key missing for getString, makes class initialisation fail.
        File liveNodeConfigFile = new File("live.node.config.json");
        if (liveNodeConfigFile.exists()) {
            try {
                JSONObject liveNodeConfig = new JSONObject(FileUtil.getContent(liveNodeConfigFile));
                if (liveNodeConfig.has("ip_proxy") && !liveNodeConfig.isNull("ip_proxy")) {
                    JSONObject ip_proxy = liveNodeConfig.getJSONObject("ip_proxy");
                    proxy_server_url = ip_proxy.getString("proxy_server_url");
                    proxy_wlan_network = ip_proxy.getString("proxy_wlan_network");
                    proxy_wlan_network_mask = ip_proxy.getString("proxy_wlan_network_mask");
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        } else {
            File ipproxyFile = new File("ipproxy.json");
            if (ipproxyFile.exists()) {
                try {
                    JSONObject ip_proxy = new JSONObject(FileUtil.getContent(ipproxyFile));
                    proxy_server_url = ip_proxy.getString("proxy_server_url");
                    proxy_wlan_network = ip_proxy.getString("proxy_wlan_network");
                    proxy_wlan_network_mask = ip_proxy.getString("proxy_wlan_network_mask");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Used only when neither config file exists.
                proxy_server_url = "http://ams.streamhost.example:8000";
                proxy_wlan_network = "203.0.113.0";
                proxy_wlan_network_mask = "255.255.0.0";
            }
        }
    }

    /**
     * Sends the client id, the group and the configured network and mask. The whole reply is
     * printed to stdout, then its listener_ip is returned.
     */
    public static String getAvailableIp(String clientId, String groupName) throws IOException {
        if (proxy_server_url == null || proxy_server_url.equals("")) {
            throw new IOException("No proxy server url found");
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Proxy-ClientId", clientId); headers.put("Proxy-Wlan-Network", proxy_wlan_network);
        headers.put("Proxy-Wlan-Network-Mask", proxy_wlan_network_mask); headers.put("Proxy-Group", groupName);
        JSONObject result = new JSONObject(NativeHttpUtil.doGet(proxy_server_url+"/request-available-ip", headers, null, null));
        if (result.has("error")) {
            throw new IOException(result.getString("message"));
        }
        System.out.println("IP地址信息："+result);
        return result.getString("listener_ip");
    }

    /**
     * Returns the reply's port field; a reply with neither error nor port makes getInt throw a
     * JSONException.
     */
    public static int startHttpProxy(String clientId) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Proxy-ClientId", clientId);
        JSONObject result = new JSONObject(NativeHttpUtil.doGet(proxy_server_url+"/proxy-http", headers, null, null));
        if (result.has("error")) {
            throw new IOException(result.getString("message"));
        }
        return result.getInt("port");
    }

    /**
     * Same flow as startHttpProxy, with the remote host added as a header.
     */
    public static int startRtmpProxy(String clientId, String remoteHost) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Proxy-ClientId", clientId);
        headers.put("Proxy-Rtmp-Host", remoteHost);
        JSONObject result = new JSONObject(NativeHttpUtil.doGet(proxy_server_url+"/proxy-rtmp", headers, null, null));
        if (result.has("error")) {
            throw new IOException(result.getString("message"));
        }
        return result.getInt("port");
    }

    /**
     * Sends no headers and returns normally unless the reply has an error key.
     */
    public static void clear() throws IOException {
        JSONObject result = new JSONObject(NativeHttpUtil.doGet(proxy_server_url+"/clear"));
        if (result.has("error")) {
            throw new IOException(result.getString("message"));
        }
    }

    public static void remove(String clientId) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Proxy-ClientId", clientId);
        JSONObject result = new JSONObject(NativeHttpUtil.doGet(proxy_server_url+"/remove", headers, null, null));
        if (result.has("error")) {
            throw new IOException(result.getString("message"));
        }
    }

    /**
     * The reply must be a JSON array; no error key is checked, and an object reply makes the
     * JSONArray constructor throw.
     */
    public static JSONArray listAll() throws IOException {
        return new JSONArray(NativeHttpUtil.doGet(proxy_server_url+"/list-all"));
    }

    /**
     * Removes client ids test0 to test19, then prints the server's full list.
     */
    public static void main(String[] args) throws IOException {
        for (int i = 0; i < 20; i++) {
            remove("test"+i);
        }
        System.out.println(listAll());
    }
}
