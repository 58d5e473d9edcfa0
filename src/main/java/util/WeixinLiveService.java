/*
 * Wraps the endpoints of a live-streaming assistant web service so a caller can create and inspect
 * a live session, manage the products on its shelf, read and post live-room messages, and relay
 * data to a separate companion server. Each instance holds one account's cookie and identifiers.
 * Most service calls build a JSON body and go through postRequest, which adds those identifiers,
 * sends the body, rejects a nonzero errCode and returns the data object. A LiveInfo from
 * createLivePrepare or checkLiveStatus supplies the liveId and liveObjectId that later calls need,
 * and joinLive supplies the liveCookies the message methods take. The static HttpUtil and the
 * static set of forwarded message ids are shared by all instances.
 */
package util;

import beans.weixin.LiveInfo;
import beans.weixin.ProductInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.hc.core5.http.ParseException;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeixinLiveService {
  /**
   * One HTTP client shared by every instance; its post overload with a header map is used for
   * service calls, and the overload without one for the companion server.
   */
  static HttpUtil httpUtil = new HttpUtil();
  /**
   * Session cookie, sent as the Cookie header on each service call.
   */
  private String cookie;
  /**
   * Account username, sent as _log_finder_id and as finderUsername in many bodies; it also
   * prefixes generated request and message ids.
   */
  private String finderUsername;
  /**
   * Sent as _log_finder_uin on every service call.
   */
  private String finderUin;
  /**
   * Opaque value that postRequest and requestApi copy into every request body as rawKeyBuff.
   */
  private String rawKeyBuff;

  /**
   * clientMsgId values already forwarded by receiveMessageToServer. Because the field is static,
   * it is shared across instances and kept for the life of the process. Ids are added only after
   * the companion server replies without an error key.
   */
  static Set<String> receivedMessage = new HashSet<>();

  /**
   * Only stores the credentials; no request is made until a method is called.
   */
  public WeixinLiveService(String cookie, String finderUsername, String finderUin, String rawKeyBuff) {
    this.cookie = cookie;
    this.finderUin = finderUin;
    this.finderUsername = finderUsername;
    this.rawKeyBuff = rawKeyBuff;
  }

  /**
   * Thrown when the service answers with a nonzero errCode. getCode returns that code so callers
   * can branch on it, and the message has the form "[code]errMsg".
   */
  public static class WeixinChannelsException extends Exception {

    private int code;
    private String message;

    WeixinChannelsException(String message, int code) {
      super(message);
      this.code = code;
    }

    public int getCode() {
      return code;
    }

  }

  /**
   * Thrown by getAllWindowProducts when the response carries a non-empty secItemList; the message
   * is the wording of the first entry.
   */
  static class WeixinChannelsViolationException extends Exception {

    WeixinChannelsViolationException(String message) {
      super(message);
    }

  }

  /**
   * Same call, without printing the raw response.
   */
  private JSONObject postRequest(String url, JSONObject body) throws IOException, WeixinChannelsException {
    return postRequest(url, body, false);
  }

  /**
   * Shared path for service calls. It mutates the caller's body by adding the common fields, so a
   * body that is reused keeps those fields and gets a fresh timestamp on each send.
   */
  private JSONObject postRequest(String url, JSONObject body, boolean printResult) throws IOException, WeixinChannelsException {
    body.put("rawKeyBuff", rawKeyBuff);
    body.put("pluginSessionId", "");
    body.put("reqScene", 1);
    body.put("scene", 1);
    // The timestamp is epoch milliseconds sent as a string, not as a number.
    body.put("timestamp", Long.toString(System.currentTimeMillis()));
    body.put("_log_finder_id", finderUsername);
    body.put("_log_finder_uin", finderUin);

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Cookie", cookie);
    headers.put("Host", "channels.weixin.qq.com");
    headers.put("Content-Type", "application/json");
    headers.put("Connection", "keep-alive");

    String responseString = httpUtil.post(url, headers, body.toString());

    if (printResult) {
      System.out.println(responseString);
    }

    // A reply that is not JSON, or that has no errCode, makes org.json throw an unchecked
    // JSONException, which the throws clause does not declare.
    JSONObject result = new JSONObject(responseString);

    // Any nonzero errCode aborts the call; for example, errCode 300 with errMsg "x" produces the
    // message "[300]x" and getCode 300.
    if (result.getInt("errCode") != 0) {
      throw new WeixinChannelsException("[" + result.getInt("errCode") + "]" + result.getString("errMsg"), result.getInt("errCode"));
    }

    // Only the data object is returned, and getJSONObject throws if data is absent even when
    // errCode is 0.
    return result.getJSONObject("data");
  }

  /**
   * Registers a new live session with the given description and cover image, and maps the reply
   * into a LiveInfo. The cover is downloaded and decoded only to read its dimensions. If ImageIO
   * cannot decode it, read returns null and the getHeight call below throws NullPointerException.
   */
  LiveInfo createLivePrepare(String description, String imgUrl) throws IOException, WeixinChannelsException {
    JSONObject chargeInfo = new JSONObject();
    chargeInfo.put("chargeFlag", 0);
    chargeInfo.put("chargeUnitPriceInWecoin", 0);
    chargeInfo.put("freeOfChargeFileIdList", new JSONArray());

    BufferedImage image = ImageIO.read(new URL(imgUrl));

    JSONObject coverImg = new JSONObject();
    coverImg.put("height", image.getHeight());
    coverImg.put("width", image.getWidth());
    coverImg.put("sizeBytes", image.getRaster().getDataBuffer().getSize());
    coverImg.put("imgUrl", imgUrl);

    // The tag and sub-tag ids and names are fixed, so every session created here uses the same
    // category.
    JSONObject liveTag = new JSONObject();
    liveTag.put("tagId", 2);
    liveTag.put("tagName", "购物");
    JSONObject subTag = new JSONObject();
    subTag.put("tagId", 200001);
    subTag.put("tagName", "服饰家居");
    liveTag.put("subTag", subTag);

    JSONObject switchStatus = new JSONObject();
    switchStatus.put("comment", 1);
    switchStatus.put("likelive", 1);

    JSONObject body = new JSONObject();
    body.put("chargeInfo", chargeInfo);
    body.put("coverImg", coverImg);
    body.put("description", description);
    body.put("isTestLive", 0);
    body.put("liveTag", liveTag);
    body.put("pluginSessionId", JSONObject.NULL);
    body.put("poiLatitude", 0);
    body.put("poiLongitude", 0);
    // requestId is the username followed by epoch milliseconds, so two calls in the same
    // millisecond produce the same id.
    body.put("requestId", finderUsername + System.currentTimeMillis());
    body.put("switchStatus", switchStatus);
    body.put("visibilityFileIdList", new JSONArray());
    body.put("visibilityMode", 0);

    JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/create_live_prepare", body);

    // JSONObject.get throws JSONException when a key is absent, so each of these fields must be
    // present. A value parsed as a type other than the cast target throws ClassCastException.
    LiveInfo liveInfo = new LiveInfo();
    liveInfo.setLiveId((String) result.get("liveId"));
    liveInfo.setLiveObjectId((String) result.get("liveObjectId"));
    liveInfo.setPlayUrl((String) result.get("playUrl"));
    liveInfo.setPushUrl((String) result.get("pushUrl"));
    liveInfo.setSpamRet((Integer) result.get("spamRet"));
    liveInfo.setSpamWording((String) result.get("spamWording"));
    liveInfo.setStatus((Integer) result.get("status"));

    return liveInfo;
  }

  /**
   * Posts the session's liveObjectId to the status-update endpoint and ignores the returned data.
   */
  void updateLiveStatus(LiveInfo liveInfo) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("liveObjectId", liveInfo.getLiveObjectId());

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/update_live_status", body);
  }

  /**
   * The body carries only the common fields that postRequest adds. The data is converted to a Map
   * first, so an absent key leaves the field null instead of throwing as it would in
   * createLivePrepare.
   */
  public LiveInfo checkLiveStatus() throws WeixinChannelsException, IOException {
    Map result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/check_live_status", new JSONObject()).toMap();

    LiveInfo liveInfo = new LiveInfo();
    liveInfo.setLiveId((String ) result.get("liveId"));
    liveInfo.setStatus((Integer ) result.get("status"));
    liveInfo.setLiveObjectId((String ) result.get("liveObjectId"));
    // The play URL gets an "https:" prefix. The push URL is the streaming URL followed directly by
    // its key, and it is set only when both keys are present.
    if (result.containsKey("audiencePlayUrl"))
      liveInfo.setPlayUrl("https:" + result.get("audiencePlayUrl"));
    if (result.containsKey("anchorStreamingUrl") && result.containsKey("anchorStreamingKey"))
      liveInfo.setPushUrl((String ) result.get("anchorStreamingUrl") + result.get("anchorStreamingKey"));
    liveInfo.setSpamRet((Integer ) result.get("spamRet"));
    liveInfo.setSpamWording((String ) result.get("spamWording"));

    return liveInfo;
  }


  /**
   * Lists the account's window products from a single request; lastBuffer is always empty and
   * there is no loop over further responses.
   */
  List<ProductInfo> getAllWindowProducts() throws IOException, WeixinChannelsException, WeixinChannelsViolationException {
    JSONObject body = new JSONObject();
    body.put("branchId", 0);
    body.put("lastBuffer", "");
    body.put("miniAppsVersion", 2);
    body.put("notNeedProductOn", 0);
    body.put("notNeedTestProduct", 1);
    body.put("order", 1);
    body.put("orderType", 2);
    body.put("status", 1);

    JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/get_all_window_products", body);
    // A non-empty secItemList takes precedence over the products: the wording of its first entry
    // becomes a violation exception, and no list is returned.
    if (result.has("secItemList")) {
      JSONArray secItemList = result.getJSONArray("secItemList");
      if (secItemList.length() > 0) {
        JSONObject item = secItemList.getJSONObject(0);
        throw new WeixinChannelsViolationException(item.getString("wording"));
      }
    }
    return result
        .getJSONArray("products")
        .toList()
        .stream()
        .map(i -> {
          Map item = (Map) i;
          ProductInfo productInfo = new ProductInfo();
          // Only the first image URL is kept. An empty imgUrls list throws
          // IndexOutOfBoundsException and a missing one throws NullPointerException, which fails
          // the whole listing.
          productInfo.setImgUrl(((List ) item.get("imgUrls")).get(0).toString());
          productInfo.setIsPromoting((Integer) item.get("isPromoting"));
          productInfo.setOutProductId((String) item.get("outProductId"));
          productInfo.setProductId((String) item.get("productId"));
          productInfo.setSellingPrice((Integer) item.get("sellingPrice"));
          productInfo.setStatus((Integer) item.get("status"));
          productInfo.setTitle((String) item.get("title"));
          return productInfo;
        })
        .collect(Collectors.toList());
  }

  /**
   * The whole id list is sent under the single key productId.
   */
  void addProductToShelf(List<String> productId) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("objectId", "");
    body.put("productId", productId);
    body.put("sourceType", 1);

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/add_product_to_shelf", body);
  }

  /**
   * Builds one shelf command. REMOVE sends type 2 with the ids to remove, and REORDER sends type 1
   * with the ids in the wanted order.
   */
  void modShopShelf(List<String> productIds, String action) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    JSONObject cmdItem = new JSONObject();

    if (action == "REMOVE") {
      cmdItem.put("type", 2);
      JSONObject removeCmd = new JSONObject();
      removeCmd.put("removeProductIds", new JSONArray(productIds));
      cmdItem.put("removeCmd", removeCmd);
    }

    if (action == "REORDER") {
      cmdItem.put("type", 1);
      JSONObject reorderCmd = new JSONObject();
      reorderCmd.put("reorderedShelfProductList", new JSONArray(productIds));
      cmdItem.put("reorderCmd", reorderCmd);
    }

    body.put("cmdItem", cmdItem);
    body.put("sourceType", 1);

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/mod_shop_shelf", body);

  }

  /**
   * Returns the products on the session's shelf in the order the service lists them, or an empty
   * list when the reply has no itemList. syncLiveProducts relies on that order when it compares
   * shelves.
   */
  List<ProductInfo> getShopShelf(LiveInfo liveInfo) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("liveId", liveInfo.getLiveId());
    body.put("objectId", liveInfo.getLiveObjectId());

    JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/get_shop_shelf", body);
    if (!result.has("itemList")) return new ArrayList<>();
    return result
        .getJSONObject("itemList")
        .getJSONArray("products")
        .toList()
        .stream()
        .map(i -> {
          Map item = (Map) i;
          ProductInfo productInfo = new ProductInfo();
          productInfo.setImgUrl(((List ) item.get("imgUrls")).get(0).toString());
          productInfo.setIsPromoting((Integer) item.get("isPromoting"));
          productInfo.setOutProductId((String) item.get("outProductId"));
          productInfo.setProductId((String) item.get("productId"));
          productInfo.setSellingPrice((Integer) item.get("sellingPrice"));
          productInfo.setStatus((Integer) item.get("status"));
          productInfo.setTitle((String) item.get("title"));
          return productInfo;
        })
        .collect(Collectors.toList());
  }

  /**
   * Marks one product as promoted in the session; syncLiveProducts calls this only when the
   * LiveInfo status is 1.
   */
  void promoteProduct(LiveInfo liveInfo, String productId) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("liveId", liveInfo.getLiveId());
    body.put("objectId", liveInfo.getLiveObjectId());
    body.put("productId", productId);

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/promote_product", body);
  }

  /**
   * Returns the liveStats object from the session info, or null when the reply has none; syncLive
   * skips its upload on null.
   */
  JSONObject getLiveStatus(LiveInfo liveInfo) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("liveObjectId", liveInfo.getLiveObjectId());

    JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/get_live_info", body);
    if (!result.has("liveStats"))
      return null;
    return result.getJSONObject("liveStats");
  }

  /**
   * Joins the session's message channel and returns liveCookies, which receiveMessage,
   * postLiveMsg, topLiveMsg and postLiveAppMsg all take.
   */
  public String joinLive(LiveInfo liveInfo) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("finderUsername", finderUsername);
    body.put("liveId", liveInfo.getLiveId());
    body.put("objectId", liveInfo.getLiveObjectId());

    JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/join_live", body);
    return result.getString("liveCookies");
  }

  /**
   * Polls once and returns a single list: the msgList entries first, then the appMsgList entries
   * with msgType 20002, reshaped. toList builds fresh Maps, so the in-place edits below do not
   * change the parsed JSON.
   */
  public List<Map> receiveMessage(LiveInfo liveInfo, String liveCookies) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("finderUsername", finderUsername);
    body.put("liveCookies", liveCookies);
    body.put("liveId", liveInfo.getLiveId());
    body.put("longpollingScene", 0);
    body.put("objectId", liveInfo.getLiveObjectId());

    JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/msg", body);

    List appMsgList = result.getJSONArray("appMsgList")
        .toList()
        .stream()
        .filter(i -> {
          Map item = (Map) i;
          // equals on the boxed value matches only when msgType was parsed as Integer 20002; a
          // Long or string form is filtered out.
          return item.get("msgType").equals(20002);
        })
        .map(i -> {
          Map item = (Map) i;
          // Contact fields are lifted to the top level, type is set to 1, and fromUserContact is
          // renamed to finderLiveContact, the key that postLiveAppMsg later reads back.
          Map contact = (Map) ((Map) item.get("fromUserContact")).get("contact");
          item.put("nickname", contact.get("nickname"));
          item.put("username", contact.get("username"));
          item.put("headUrl", contact.get("headUrl"));
          item.put("type", 1);
          item.put("finderLiveContact", item.get("fromUserContact"));
          item.remove("fromUserContact");

          try {
            // payload holds Base64 of a UTF-8 JSON object, and its content field is copied out. A
            // malformed payload throws IllegalArgumentException or JSONException, which is not
            // caught and aborts the whole poll.
            JSONObject msg = new JSONObject(new String(Base64.getDecoder().decode(item.get("payload").toString()), "UTF-8"));
            item.put("content", msg.getString("content"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }

          return item;
        })
        .collect(Collectors.toList());

    // msgList entries pass through unchanged.
    List msgList = result.getJSONArray("msgList")
        .toList()
        .stream()
        .map(i -> {
          Map item = (Map) i;
          return item;
        })
        .collect(Collectors.toList());

    msgList.addAll(appMsgList);
    return msgList;
  }

  /**
   * Polls once and forwards to the companion server only the messages whose clientMsgId is not yet
   * in receivedMessage. Ids are recorded only after the upload succeeds, so a failed batch is sent
   * again on the next call.
   */
  public void receiveMessageToServer(LiveInfo liveInfo, String liveCookies) throws IOException, WeixinChannelsException {
    List<Map> messages = receiveMessage(liveInfo, liveCookies);
    // skip messages already forwarded in an earlier call
    List<Map> newMessages = messages
        .stream()
        .filter(i -> !receivedMessage.contains(i.get("clientMsgId")))
        .collect(Collectors.toList());

    if (!newMessages.isEmpty()) {
      JSONObject postBody = new JSONObject();
      postBody.put("finderUsername", finderUsername);
      postBody.put("liveMessages", newMessages);
      postBody.put("liveObjectId", liveInfo.getLiveObjectId());
      // This post uses the overload without headers, so no cookie or common service fields are
      // attached.
      String responseString = httpUtil.post("https://api.liveassist.example/api/kuaishouGoodsLive/saveWeixinLiveMessage", postBody.toString());
      JSONObject responseResult = new JSONObject(responseString);
      // A reply with an error key aborts with an IOException built from its message field, and
      // receivedMessage is left unchanged.
      if (responseResult.has("error"))
        throw new IOException("发送消息到服务器失败：" + responseResult.getString("message"));
      receivedMessage.addAll(newMessages.stream().map(i -> (String) i.get("clientMsgId")).collect(Collectors.toList()));
    }
  }

  /**
   * Posts a text message of type 1 to the live room and returns the generated clientMsgId, which
   * has the form "pc_", then the username, "_" and a random UUID.
   */
  String postLiveMsg(LiveInfo liveInfo, String liveCookies, String message) throws IOException, WeixinChannelsException {
    String clientMsgId = "pc_" + finderUsername + "_" + UUID.randomUUID();

    JSONObject msgJson = new JSONObject();
    msgJson.put("content", message);
    msgJson.put("type", 1);

    JSONObject body = new JSONObject();
    body.put("clientMsgId", clientMsgId);
    body.put("finderUsername", finderUsername);
    body.put("liveCookies", liveCookies);
    body.put("liveId", liveInfo.getLiveId());
    // msgJson is nested as a JSON string, not as an object.
    body.put("msgJson", msgJson.toString());
    body.put("objectId", liveInfo.getLiveObjectId());

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/post_live_msg", body);

    return clientMsgId;
  }

  /**
   * Pins a polled message by its seq. The request id joins a fixed prefix, the message's
   * clientMsgId and a random UUID, so repeated pins of the same message get distinct ids.
   */
  void topLiveMsg(LiveInfo liveInfo,String liveCookies, Map liveMessage) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("clientMsgId", "PC_ASSISTANT_SET_TOP_COMMENT_" + liveMessage.get("clientMsgId") + "_" + UUID.randomUUID().toString());
    body.put("finderUsername", finderUsername);
    body.put("liveCookies", liveCookies);
    body.put("liveId", liveInfo.getLiveId());
    body.put("seq", liveMessage.get("seq"));
    body.put("objectId", liveInfo.getLiveObjectId());

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/top_comment", body);
  }

  /**
   * Replies to a polled app message. liveMessage must carry clientMsgId and finderLiveContact, the
   * shape receiveMessage produces, or getString and getJSONObject throw. The content is sent as
   * Base64 of UTF-8 JSON with msg_type 20002, the reverse of how receiveMessage decodes it.
   */
  public void postLiveAppMsg(LiveInfo liveInfo, String liveCookies, JSONObject liveMessage, String message) throws IOException, WeixinChannelsException {
    JSONObject payload = new JSONObject();
    payload.put("content", message);

    JSONObject msgJson = new JSONObject();
    msgJson.put("client_msg_id", liveMessage.getString("clientMsgId") + "_" + UUID.randomUUID().toString());
    msgJson.put("to_user_contact", liveMessage.getJSONObject("finderLiveContact"));
    msgJson.put("msg_type", 20002);
    try {
      msgJson.put("payload", Base64.getEncoder().encodeToString(payload.toString().getBytes("UTF-8")));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    JSONObject body = new JSONObject();
    body.put("finderUsername", finderUsername);
    body.put("liveCookies", liveCookies);
    body.put("liveId", liveInfo.getLiveId());
    body.put("msgJson", msgJson.toString());
    body.put("objectId", liveInfo.getLiveObjectId());

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/post_live_app_msg", body);
  }

  /**
   * Resolves product URLs to products, setting only the image, the id (from spuId) and the title.
   * Entries whose ret is not 0 are dropped, so the result can be shorter than urls, and its
   * positions need not line up with them.
   */
  public List<ProductInfo> ecBatchSearchUrl(List<String> urls) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("urls", urls);

    JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/ec_batch_search_url", body);
    return result
        .getJSONArray("searchUrlRespList")
        .toList()
        .stream()
        .map(i -> {
          Map rs = (Map) i;
          Integer ret = (Integer) rs.get("ret");
          if (ret == 0) {
            Map item = (Map) rs.get("item");
            Map media = (Map) item.get("thumbMedia");
            Map desc = (Map) item.get("desc");
            String spuName = (String) desc.get("spuName");
            String spuId = (String) item.get("spuId");
            String srcSpuId = (String) item.get("srcSpuId");

            ProductInfo productInfo = new ProductInfo();
            productInfo.setImgUrl((String) media.get("url"));
            productInfo.setProductId(spuId);
            productInfo.setTitle(spuName);
            return productInfo;
          }
          return null;
        })
        .filter(i -> i != null)
        .collect(Collectors.toList());
  }

  /**
   * Adds the spu ids to the shelf through the from_cps endpoint; syncLiveProducts uses this for
   * every addition.
   */
  public void addProductToShelfFromCps(List<String> spuIds) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("isHideForWindow", 0);
    body.put("objectId", "");
    body.put("sourceType", 1);
    body.put("spuIds", spuIds);

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/add_product_to_shelf_from_cps", body);
  }

  /**
   * Sends the same kind of spu list to the window endpoint instead of the shelf.
   */
  public void addProductToWindowFromCps(List<String> spuIds) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("isHideForWindow", 0);
    body.put("spuIds", spuIds);

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/add_product_to_window_from_cps", body);
  }

  /**
   * Closes the session identified by its liveObjectId.
   */
  void closeLive(LiveInfo liveInfo) throws IOException, WeixinChannelsException {
    JSONObject body = new JSONObject();
    body.put("liveObjectId", liveInfo.getLiveObjectId());

    postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/close_live", body);
  }

  /**
   * Sends params to any URL with the same common fields and errCode check as postRequest, but
   * returns the whole raw response text instead of only data; params is mutated in the same way.
   */
  String requestApi(String url, JSONObject params) throws IOException, WeixinChannelsException, ParseException {
    params.put("rawKeyBuff", rawKeyBuff);
    params.put("pluginSessionId", "");
    params.put("reqScene", 1);
    params.put("scene", 1);
    params.put("timestamp", Long.toString(System.currentTimeMillis()));
    params.put("_log_finder_id", finderUsername);
    params.put("_log_finder_uin", finderUin);

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Cookie", cookie);
    headers.put("Host", "channels.weixin.qq.com");
    headers.put("Content-Type", "application/json");

    String responseString = httpUtil.post(url, headers, params.toString());
    JSONObject result = new JSONObject(responseString);
    if (result.getInt("errCode") != 0) {
      throw new WeixinChannelsException("[" + result.getInt("errCode") + "]" + result.getString("errMsg"), result.getInt("errCode"));
    }

    return responseString;
  }

  /**
   * Reconciles the session shelf with productIds. Missing ids are added. With strictMatching,
   * extra products are removed and the shelf is reordered to match. The promoted product is then
   * set when the status is 1. Each change is followed by a fresh shelf read, so later steps
   * compare against the service's current state.
   */
  public void syncLiveProducts(LiveInfo liveInfo, List<String> productIds, String promoteProductId, Boolean strictMatching) throws IOException, WeixinChannelsException {
    if (productIds.isEmpty()) return;
    // For 25 ids, subList(5, 25) keeps indexes 5 through 24 as a view backed by the caller's list.
    if (productIds.size() > 20) {
      // keep only the last 20 products
      productIds = productIds.subList(productIds.size() - 20, productIds.size());
    }

    List<ProductInfo> shelfProducts = getShopShelf(liveInfo);
    List<String> shelfProductsId = shelfProducts
        .stream()
        .map(i -> i.getProductId())
        .collect(Collectors.toList());

    if (productIds.isEmpty() && !shelfProducts.isEmpty()) {
      modShopShelf(shelfProductsId, "REMOVE");
    }

    if (!productIds.isEmpty()) {
      // If any id is missing, the whole list is sent, including ids already on the shelf, and the
      // shelf is then read back.
      if (!shelfProductsId.containsAll(productIds)) {
        addProductToShelfFromCps(productIds);
        shelfProducts = getShopShelf(liveInfo);
        shelfProductsId = shelfProducts
            .stream()
            .map(i -> i.getProductId())
            .collect(Collectors.toList());
      }

      if (strictMatching) {
        List<String> shelfProductsToRemove = shelfProducts
            .stream()
            .map(i -> i.getProductId())
            .collect(Collectors.toList());
        // removeAll drops every occurrence of each wanted id and leaves only the extras; for
        // example, shelf [a, b, c] with wanted [b, c] removes [a].
        shelfProductsToRemove.removeAll(productIds);
        if (!shelfProductsToRemove.isEmpty()) {
          modShopShelf(shelfProductsToRemove, "REMOVE");
          shelfProducts = getShopShelf(liveInfo);
          shelfProductsId = shelfProducts
              .stream()
              .map(i -> i.getProductId())
              .collect(Collectors.toList());
        }

        // Order is compared through toString, so [b, c] and [c, b] differ and trigger a REORDER in
        // the wanted order.
        if (!shelfProductsId.toString().equals(productIds.toString())) {
          modShopShelf(productIds, "REORDER");
        }
      }

      // The status comes from the LiveInfo passed in, not from a fresh service read.
      if (liveInfo.getStatus() != null && liveInfo.getStatus() == 1) {
        ProductInfo promoteProduct = shelfProducts
            .stream()
            .filter(i -> i.getIsPromoting() == 1)
            .findFirst()
            .orElse(null);

        // A requested id is promoted unless it is already the promoted product. With no request,
        // the product already flagged as promoting is promoted again.
        if (promoteProductId != null) {
          if (promoteProduct == null || !promoteProductId.equals(promoteProduct.getProductId())) {
            promoteProduct(liveInfo, promoteProductId);
          }
        } else if (promoteProduct != null) {
          promoteProduct(liveInfo, promoteProduct.getProductId());
        }
      }
    }
  }

  /**
   * Runs a strict product sync, then uploads the session's liveStats to the companion server, with
   * its liveId field overwritten by the liveObjectId.
   */
  public void syncLive(LiveInfo liveInfo, List<String> productIds, String promoteProductId) throws IOException, WeixinChannelsException {
    if (productIds.isEmpty()) return;

    syncLiveProducts(liveInfo, productIds, promoteProductId, true);

    JSONObject liveStatus = getLiveStatus(liveInfo);
    if (liveStatus != null) {
      liveStatus.put("liveId", liveInfo.getLiveObjectId());
      JSONObject requestBody = new JSONObject();
      requestBody.put("finderUsername", finderUsername);
      requestBody.put("liveStatus", liveStatus);
      String responseString = httpUtil.post("https://api.liveassist.example/api/kuaishouGoodsLive/updateWeixinLiveStatus", requestBody.toString());
      JSONObject result = new JSONObject(responseString);
      if (result.has("error")) {
        throw new IOException(result.getString("message"));
      }
    }
  }

  /**
   * Fetches this account's tasks from the companion server; the reply must be a bare JSON array,
   * and each element is returned as a Map.
   */
  List<Map> getWeixinLiveTask() throws IOException {
    JSONObject requestBody = new JSONObject();
    requestBody.put("finderUsername", finderUsername);
    String responseString = httpUtil.post("https://api.liveassist.example/api/kuaishouGoodsLive/findWeixinLiveTasks", requestBody.toString());

    JSONArray result = new JSONArray(responseString);
    return result.toList().stream().map(i -> (Map) i).collect(Collectors.toList());
  }

  /**
   * Reports the current shelf to the companion server as the main product setting. The promoted id
   * is the product flagged isPromoting 1, or else the last shelf product; for example, shelf [a,
   * b, c] with none promoted reports c.
   */
  public void updateWeixinLiveMainProductSetting(LiveInfo liveInfo, Long mainLoginInfoId) throws IOException, WeixinChannelsException {
    List<ProductInfo> products = getShopShelf(liveInfo);
    if (products.isEmpty()) return;
    List<String> productIds = products.stream().map(i -> i.getProductId()).collect(Collectors.toList());
    ProductInfo promoteProduct = products
        .stream()
        .filter(i -> i.getIsPromoting() == 1)
        .findFirst()
        .orElse(null);

    JSONObject requestBody = new JSONObject();
    requestBody.put("productIds", productIds);
    requestBody.put("promoteProductId", promoteProduct == null ? productIds.get(productIds.size() - 1) : promoteProduct.getProductId());

    // mainLoginInfoId is appended to the query string as it is, so a null value becomes the text
    // "null".
    String responseString = httpUtil.post("https://api.liveassist.example/api/kuaishouGoodsLive/updateWeixinLiveMainProductSetting?mainLoginInfoId=" + mainLoginInfoId, requestBody.toString());
    JSONObject result = new JSONObject(responseString);
    if (result.has("error")) {
      throw new IOException(result.getString("message"));
    }
  }

}
