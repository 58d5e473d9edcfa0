/*
 * STAND-IN for the WeChat Channels live assistant (channels.weixin.qq.com, /cgi-bin/mmfinderassistant-bin/…)
 * and the maker's live backend (api.liveassist.example, api.live-backend.example, /api/kuaishouGoodsLive/…),
 * over the HTTPS stand-in. In memory: per cookie (only the cookies a test registers with login) a
 * live room, the window's products, the live shelf and the live chat; replies are {errCode, errMsg, data}
 * and a bad cookie or request gets a non-zero errCode. Products come from CPS links of the form
 * https://store.example/item/<spuId>. Audience messages come from a test's own call (audienceSays).
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class WeixinStandIn {

    static class Account {
        final Map<String, JSONObject> window = new LinkedHashMap<>();
        final List<String> shelf = new ArrayList<>();
        String promoting;
        JSONObject live;
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, Integer> readUpTo = new ConcurrentHashMap<>();
        Long pinnedSeq;
    }

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Pattern ITEM = Pattern.compile("https://store\\.example/item/([A-Za-z0-9_-]+)");
    /** What the live backend was sent: saved messages, live statuses (its live tasks) and main-product settings. */
    public static final List<JSONObject> savedMessages = new ArrayList<>();
    public static final Map<String, JSONObject> liveStatuses = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> mainProductSettings = new ConcurrentHashMap<>();

    public static void start() throws IOException {
        HttpsStandIn.register(WeixinStandIn::handle, "channels.weixin.qq.com", "api.liveassist.example", "api.live-backend.example");
    }

    /** A test's own call: this cookie is a logged-in account of the live assistant. */
    public static void login(String cookie) {
        ACCOUNTS.put(cookie, new Account());
    }

    /** A test's own call: an audience member comments in the live room of this account. */
    public static synchronized void audienceSays(String cookie, String nickname, String content, boolean appMessage) {
        Account account = ACCOUNTS.get(cookie);
        JSONObject contact = new JSONObject().put("contact", new JSONObject().put("nickname", nickname)
                .put("username", "user_" + nickname.hashCode()).put("headUrl", "https://store.example/head.png"));
        JSONObject message = new JSONObject().put("seq", account.messages.size() + 1L).put("clientMsgId", "msg_" + UUID.randomUUID());
        if (appMessage) {
            message.put("msgType", 20002).put("fromUserContact", contact)
                    .put("payload", Base64.getEncoder().encodeToString(new JSONObject().put("content", content).toString().getBytes(StandardCharsets.UTF_8)));
        } else {
            message.put("type", 1).put("content", content).put("nickname", nickname).put("username", "user_" + nickname.hashCode());
        }
        account.messages.add(message);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, new JSONObject().put("errCode", 400).put("errMsg", "请求格式错误"));
            return;
        }
        if (path.startsWith("/api/kuaishouGoodsLive/")) {
            send(exchange, backend(path.substring("/api/kuaishouGoodsLive/".length()), BackendStandIn.query(exchange.getRequestURI().getRawQuery()), body));
            return;
        }
        Account account = ACCOUNTS.get(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        JSONObject reply = new JSONObject();
        try {
            if (account == null) {
                throw new IllegalStateException("300334:登录已失效，请重新登录");
            }
            Object data;
            synchronized (WeixinStandIn.class) {
                data = assistant(path.substring(path.lastIndexOf("-bin/") + 5), account, body);
            }
            reply.put("errCode", 0).put("errMsg", "ok").put("data", data);
        } catch (IllegalStateException e) {
            String[] codeAndMessage = e.getMessage().split(":", 2);
            reply.put("errCode", Integer.parseInt(codeAndMessage[0])).put("errMsg", codeAndMessage[1]);
        }
        send(exchange, reply);
    }

    private static IllegalStateException error(int code, String message) {
        return new IllegalStateException(code + ":" + message);
    }

    private static JSONObject live(Account account, JSONObject body) {
        String objectId = body.optString("liveObjectId", body.optString("objectId"));
        if (account.live == null || !account.live.getString("liveObjectId").equals(objectId)) {
            throw error(300301, "直播不存在");
        }
        return account.live;
    }

    private static Object assistant(String action, Account account, JSONObject body) {
        switch (action) {
            case "live/create_live_prepare": {
                if (body.optString("description").isEmpty() || !body.has("coverImg")) {
                    throw error(300002, "缺少直播描述或封面");
                }
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                account.live = new JSONObject().put("liveId", "live_" + id).put("liveObjectId", "obj_" + id).put("status", 0)
                        .put("description", body.getString("description")).put("spamRet", 0).put("spamWording", "")
                        .put("playUrl", "https://live.store.example/play/" + id).put("pushUrl", "rtmp://push.store.example/live/" + id);
                account.messages.clear();
                return new JSONObject(account.live.toMap());
            }
            case "live/check_live_status": {
                if (account.live == null) {
                    throw error(300301, "没有直播");
                }
                String id = account.live.getString("liveId").substring(5);
                return new JSONObject().put("liveId", account.live.get("liveId")).put("liveObjectId", account.live.get("liveObjectId"))
                        .put("status", account.live.get("status")).put("spamRet", 0).put("spamWording", "")
                        .put("audiencePlayUrl", "//live.store.example/play/" + id)
                        .put("anchorStreamingUrl", "rtmp://push.store.example/live/").put("anchorStreamingKey", id);
            }
            case "live/update_live_status":
                live(account, body).put("status", 1);
                return new JSONObject();
            case "live/get_live_info": {
                JSONObject live = live(account, body);
                JSONObject info = new JSONObject().put("status", live.get("status"));
                if (live.getInt("status") == 1) {
                    info.put("liveStats", new JSONObject().put("onlineCount", 1).put("likeCount", 0)
                            .put("commentCount", account.messages.size()).put("productCount", account.shelf.size()));
                }
                return info;
            }
            case "live/close_live":
                live(account, body).put("status", 2);
                return new JSONObject();
            case "live/join_live":
                live(account, body);
                return new JSONObject().put("liveCookies", "lc_" + UUID.randomUUID());
            case "live/msg": {
                live(account, body);
                String reader = body.optString("liveCookies");
                if (reader.isEmpty()) {
                    throw error(300003, "缺少 liveCookies");
                }
                int from = account.readUpTo.getOrDefault(reader, 0);
                account.readUpTo.put(reader, account.messages.size());
                JSONArray msgList = new JSONArray();
                JSONArray appMsgList = new JSONArray();
                for (JSONObject message : account.messages.subList(from, account.messages.size())) {
                    (message.has("msgType") ? appMsgList : msgList).put(new JSONObject(message.toMap()));
                }
                return new JSONObject().put("msgList", msgList).put("appMsgList", appMsgList).put("liveCookies", reader);
            }
            case "live/post_live_msg": {
                live(account, body);
                JSONObject msg = new JSONObject(body.getString("msgJson"));
                account.messages.add(new JSONObject().put("seq", account.messages.size() + 1L).put("clientMsgId", body.getString("clientMsgId"))
                        .put("type", 1).put("content", msg.getString("content")).put("nickname", "主播").put("username", body.optString("finderUsername")));
                return new JSONObject();
            }
            case "live/post_live_app_msg": {
                live(account, body);
                JSONObject msg = new JSONObject(body.getString("msgJson"));
                if (msg.optInt("msg_type") != 20002 || !msg.has("to_user_contact")) {
                    throw error(300004, "消息格式错误");
                }
                account.messages.add(new JSONObject().put("seq", account.messages.size() + 1L).put("clientMsgId", msg.getString("client_msg_id"))
                        .put("msgType", 20001).put("toUserContact", msg.get("to_user_contact")).put("payload", msg.getString("payload")));
                return new JSONObject();
            }
            case "live/top_comment": {
                live(account, body);
                long seq = body.optLong("seq", -1);
                if (seq < 1 || seq > account.messages.size()) {
                    throw error(300005, "评论不存在");
                }
                account.pinnedSeq = seq;
                return new JSONObject().put("seq", seq);
            }
            case "shop/get_all_window_products":
                return new JSONObject().put("products", products(account, account.window.keySet()));
            case "shop/ec_batch_search_url": {
                JSONArray results = new JSONArray();
                for (Object url : body.optJSONArray("urls") == null ? new JSONArray() : body.getJSONArray("urls")) {
                    Matcher item = ITEM.matcher(String.valueOf(url));
                    if (item.matches()) {
                        results.put(new JSONObject().put("ret", 0).put("item", new JSONObject().put("spuId", item.group(1)).put("srcSpuId", item.group(1))
                                .put("thumbMedia", new JSONObject().put("url", "https://store.example/img/" + item.group(1) + ".jpg"))
                                .put("desc", new JSONObject().put("spuName", "商品" + item.group(1)))));
                    } else {
                        results.put(new JSONObject().put("ret", 10001).put("url", url));
                    }
                }
                return new JSONObject().put("searchUrlRespList", results);
            }
            case "shop/add_product_to_window_from_cps":
                addToWindow(account, body.getJSONArray("spuIds"));
                return new JSONObject();
            case "shop/add_product_to_shelf_from_cps":
                addToWindow(account, body.getJSONArray("spuIds"));
                addToShelf(account, body.getJSONArray("spuIds"));
                return new JSONObject();
            case "shop/add_product_to_shelf":
                addToShelf(account, body.getJSONArray("productId"));
                return new JSONObject();
            case "shop/mod_shop_shelf": {
                JSONObject cmd = body.getJSONObject("cmdItem");
                if (cmd.optInt("type") == 2) {
                    cmd.getJSONObject("removeCmd").getJSONArray("removeProductIds").forEach(id -> account.shelf.remove(String.valueOf(id)));
                } else if (cmd.optInt("type") == 1) {
                    List<String> order = new ArrayList<>();
                    cmd.getJSONObject("reorderCmd").getJSONArray("reorderedShelfProductList").forEach(id -> order.add(String.valueOf(id)));
                    if (!order.containsAll(account.shelf) || !account.shelf.containsAll(order)) {
                        throw error(300006, "排序的商品与货架不一致");
                    }
                    account.shelf.clear();
                    account.shelf.addAll(order);
                } else {
                    throw error(300007, "未知的货架操作");
                }
                return new JSONObject();
            }
            case "shop/get_shop_shelf":
                live(account, body);
                return account.shelf.isEmpty() ? new JSONObject() : new JSONObject().put("itemList", new JSONObject().put("products", products(account, account.shelf)));
            case "shop/promote_product": {
                JSONObject live = live(account, body);
                if (live.getInt("status") != 1) {
                    throw error(300008, "直播未开始，不能讲解商品");
                }
                if (!account.shelf.contains(body.optString("productId"))) {
                    throw error(300009, "商品不在货架上");
                }
                account.promoting = body.getString("productId");
                return new JSONObject();
            }
            default:
                throw error(404, "未知接口: " + action);
        }
    }

    private static void addToWindow(Account account, JSONArray spuIds) {
        for (Object id : spuIds) {
            String spuId = String.valueOf(id);
            account.window.putIfAbsent(spuId, new JSONObject().put("productId", spuId).put("outProductId", "out_" + spuId)
                    .put("title", "商品" + spuId).put("imgUrls", List.of("https://store.example/img/" + spuId + ".jpg"))
                    .put("sellingPrice", 100 * (1 + Math.abs(spuId.hashCode() % 100))).put("status", 1));
        }
    }

    private static void addToShelf(Account account, JSONArray productIds) {
        for (Object id : productIds) {
            if (!account.window.containsKey(String.valueOf(id))) {
                throw error(300010, "商品不在橱窗中: " + id);
            }
            if (!account.shelf.contains(String.valueOf(id))) {
                account.shelf.add(String.valueOf(id));
            }
        }
    }

    private static JSONArray products(Account account, Iterable<String> ids) {
        JSONArray products = new JSONArray();
        for (String id : ids) {
            products.put(new JSONObject(account.window.get(id).toMap()).put("isPromoting", id.equals(account.promoting) ? 1 : 0));
        }
        return products;
    }

    private static synchronized Object backend(String action, Map<String, String> query, JSONObject body) {
        String finder = body.optString("finderUsername");
        switch (action) {
            case "saveWeixinLiveMessage":
                if (finder.isEmpty() || !body.has("liveMessages")) {
                    return new JSONObject().put("error", true).put("message", "缺少 finderUsername 或 liveMessages");
                }
                body.getJSONArray("liveMessages").forEach(m -> savedMessages.add((JSONObject) m));
                return new JSONObject().put("success", true).put("saved", body.getJSONArray("liveMessages").length());
            case "updateWeixinLiveStatus":
                if (finder.isEmpty() || !body.has("liveStatus")) {
                    return new JSONObject().put("error", true).put("message", "缺少 finderUsername 或 liveStatus");
                }
                liveStatuses.put(finder, body.getJSONObject("liveStatus"));
                return new JSONObject().put("success", true);
            case "findWeixinLiveTasks":
                JSONArray tasks = new JSONArray();
                if (liveStatuses.containsKey(finder)) {
                    tasks.put(new JSONObject().put("finderUsername", finder).put("liveStatus", liveStatuses.get(finder)));
                }
                return tasks;
            case "updateWeixinLiveMainProductSetting":
                if (query.get("mainLoginInfoId") == null || !body.has("productIds")) {
                    return new JSONObject().put("error", true).put("message", "缺少 mainLoginInfoId 或 productIds");
                }
                mainProductSettings.put(query.get("mainLoginInfoId"), body);
                return new JSONObject().put("success", true);
            default:
                return new JSONObject().put("error", true).put("message", "未知接口: " + action);
        }
    }

    private static void send(HttpExchange exchange, Object reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
