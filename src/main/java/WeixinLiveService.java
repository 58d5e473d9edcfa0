/*
 * Drives a Channels live session and its product shelf through JSON POST calls, and relays
 * messages and live stats to a separate backend. Each platform call goes through postRequest,
 * which stamps the account fields from the constructor onto the body, sends the session cookie,
 * throws WeixinChannelsException on a non-zero errCode and hands back the data object. A live is
 * opened with createLivePrepare or found with checkLiveStatus, and the LiveInfo ids then key every
 * shelf and message call. joinLive supplies the liveCookies that the message methods need.
 * syncLive brings the shelf into a requested order with a chosen promoted item, and
 * receiveMessageToServer forwards only message ids not yet held in a set shared by all instances.
 */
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
     * One HTTP client shared by every instance; all platform and backend calls go through it.
     */
    static HttpUtil httpUtil = new HttpUtil();
    /**
     * Session cookie, sent as the Cookie header on each platform call.
     */
    private String cookie;
    /**
     * Sent as _log_finder_id on every platform call and as finderUsername in live, message and
     * backend bodies.
     */
    private String finderUsername;
    /**
     * Sent as _log_finder_uin on every platform call.
     */
    private String finderUin;
    /**
     * Copied unchanged into every platform request body as rawKeyBuff.
     */
    private String rawKeyBuff;

    /**
     * Client message ids already accepted by the backend. The set is static, so an id forwarded by
     * one instance is skipped by every other instance in the same JVM.
     */
    static Set<String> receivedMessage = new HashSet<String>();

    public WeixinLiveService(String cookie, String finderUsername, String finderUin, String rawKeyBuff){
        this.cookie = cookie;
        this.finderUin = finderUin;
        this.finderUsername = finderUsername;
        this.rawKeyBuff = rawKeyBuff;
    }

    /**
     * Platform error carrying its errCode, with a message of the form "[code]errMsg"; for example,
     * errCode 300 with errMsg "busy" gives "[300]busy".
     */
    static class WeixinChannelsException extends Exception {
        private int code;
        private String message;

        WeixinChannelsException(String message, int code) {
            super(message);
            this.code = code;
        }
        public int getCode(){
            return this.code;
        }
    }
    /**
     * Thrown when the window product list comes back with a non-empty secItemList; its message is
     * the first item's wording.
     */
    static class WeixinChannelsViolationException extends Exception{
        WeixinChannelsViolationException(String message){
            super(message);
        }
    }

    /**
     * Same as the three-argument form, without printing the raw response.
     */
    private JSONObject postRequest(String url, JSONObject body) throws IOException, WeixinChannelsException {
        return postRequest(url, body, false);
    }
    /**
     * Mutates the caller's body: the common fields below replace any keys of the same name, so a
     * pluginSessionId set by a caller is always sent as an empty string. Returns only the data
     * object of a zero-errCode response. A missing errCode, errMsg or data makes org.json throw
     * JSONException, and a response that is not JSON fails in the JSONObject constructor.
     */
    private JSONObject postRequest(String url, JSONObject body, boolean printResult) throws IOException, WeixinChannelsException {
        body.put("rawKeyBuff",rawKeyBuff);
        body.put("pluginSessionId","");
        body.put("reqScene",1);
        body.put("scene",1);
        // Milliseconds since the epoch, sent as a string rather than a number.
        body.put("timestamp", Long.toString(System.currentTimeMillis())); 
        body.put("_log_finder_id",finderUsername);
        body.put("_log_finder_uin",finderUin);

        Map<String, Object> headers = new HashMap<String, Object>();
          headers.put("Cookie",cookie);
          headers.put("Host","channels.weixin.qq.com");
          headers.put("Content-Type","application/json");
          headers.put("Connection","keep-alive");

        String responseString = httpUtil.post(url, headers, body.toString());
        if(printResult){
            System.out.println(responseString);
        }
        JSONObject result = new JSONObject(responseString);
        // Any non-zero errCode, negative ones included, aborts before data is read.
        if(result.getInt("errCode")!=0){
            throw new WeixinChannelsException("["+result.getInt("errCode")+"]"+result.getString("errMsg"),result.getInt("errCode"));
        }
        return result.getJSONObject("data");
    }

    /**
     * Downloads the cover to read its size, submits a free, non-test live with comments and likes
     * switched on, and maps the returned ids and URLs into a new LiveInfo.
     */
    LiveInfo createLivePrepare(String description, String imgUrl) throws IOException, WeixinChannelsException{
        JSONObject chargeInfo = new JSONObject();
        chargeInfo.put("chargeFlag",0);
        chargeInfo.put("chargeUnitPriceInWecoin",0);
        chargeInfo.put("freeOfChargeFileIdList",new JSONArray());

        // ImageIO.read returns null when no registered reader understands the data, so an
        // unsupported format ends in a NullPointerException on the next line; network failures
        // surface as IOException.
        BufferedImage image = ImageIO.read(new URL(imgUrl));  
        JSONObject coverImg = new JSONObject();
        coverImg.put("height",image.getHeight());
        coverImg.put("width",image.getWidth());
        // getSize counts data buffer elements of the decoded raster, not bytes of the file. A
        // 100x50 image stored three bytes per pixel gives 15000, while one packed into ints gives
        // 5000.
        coverImg.put("sizeBytes",image.getRaster().getDataBuffer().getSize());
        coverImg.put("imgUrl",imgUrl);

        JSONObject liveTag = new JSONObject();
        liveTag.put("tagId",2);
        liveTag.put("tagName","购物");
        JSONObject subTag = new JSONObject();
        subTag.put("tagId",200001);  
        subTag.put("tagName","服饰家居");
        liveTag.put("subTag",subTag);

        JSONObject switchStatus = new JSONObject();
        switchStatus.put("comment",1);
        switchStatus.put("likelive",1);

        JSONObject body = new JSONObject();
        body.put("chargeInfo",chargeInfo);
        body.put("coverImg",coverImg);
        body.put("description",description);
        body.put("isTestLive",0);
        body.put("liveTag",liveTag);
        // Overwritten with an empty string by postRequest before sending.
        body.put("pluginSessionId",JSONObject.NULL);
        body.put("poiLatitude",0);
        body.put("poiLongitude",0);
        // Username plus the current milliseconds, so two calls in the same millisecond share a
        // requestId.
        body.put("requestId", finderUsername + System.currentTimeMillis());
        body.put("switchStatus",switchStatus);
        body.put("visibilityFileIdList",new JSONArray());
        body.put("visibilityMode",0);

        JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/create_live_prepare", body);        
        LiveInfo liveInfo = new LiveInfo();
        // JSONObject.get throws JSONException when a key is missing, so every field read here must
        // be present in the response. The Integer casts expect numbers small enough that org.json
        // parses them as Integer.
        liveInfo.setLiveId((String)result.get("liveId"));
        liveInfo.setLiveObjectId((String)result.get("liveObjectId"));
        liveInfo.setPlayUrl((String)result.get("playUrl"));
        liveInfo.setPushUrl((String)result.get("pushUrl"));
        liveInfo.setSpamRet((Integer)result.get("spamRet"));
        liveInfo.setSpamWording((String)result.get("spamWording"));
        liveInfo.setStatus((Integer)result.get("status"));
        return liveInfo;
    }

    /**
     * Sends only the live object id. The response data is discarded, and errors arrive as
     * WeixinChannelsException.
     */
    void updateLiveStatus(LiveInfo liveInfo)throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        body.put("liveObjectId",liveInfo.getLiveObjectId());
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/update_live_status", body);        
    }

    /**
     * Reads the account's current live. Unlike createLivePrepare, it works on a Map copy, so
     * absent keys give null fields instead of exceptions, and the URLs are set only when their
     * keys exist.
     */
    LiveInfo checkLiveStatus()throws WeixinChannelsException, IOException{
        Map result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/check_live_status", new JSONObject()).toMap();
        LiveInfo liveInfo = new LiveInfo();
        liveInfo.setLiveId((String)result.get("liveId"));
        liveInfo.setStatus((Integer)result.get("status"));
        liveInfo.setLiveObjectId((String)result.get("liveObjectId"));        
        if(result.containsKey("audiencePlayUrl")){
            // The audience URL is stored with the https: scheme prefixed to it.
            liveInfo.setPlayUrl("https:"+result.get("audiencePlayUrl"));
        }
        if(result.containsKey("anchorStreamingUrl")&&(result.containsKey("anchorStreamingKey"))){
            liveInfo.setPushUrl((String)result.get("anchorStreamingUrl")+result.get("anchorStreamingKey"));    
        }
        liveInfo.setSpamRet((Integer)result.get("spamRet"));
        liveInfo.setSpamWording((String)result.get("spamWording"));
        return liveInfo;
    }

    /**
     * Fetches the first page of products (empty lastBuffer) and maps each one to a ProductInfo. A
     * non-empty secItemList takes precedence over the products and raises
     * WeixinChannelsViolationException.
     */
    List<ProductInfo> getAllWindowProducts() throws IOException, WeixinChannelsException, WeixinChannelsViolationException{
        JSONObject body = new JSONObject();
        body.put("branchId",0);
        body.put("lastBuffer","");
        body.put("miniAppsVersion",2);
        body.put("notNeedProductOn",0);
        body.put("notNeedTestProduct",1);
        body.put("order",1);
        body.put("orderType",2);
        body.put("status",1);
        JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/get_all_window_products", body);        
        if(result.has("secItemList")){
            JSONArray secItemList = result.getJSONArray("secItemList");
            if(secItemList.length()>0){
                JSONObject item = secItemList.getJSONObject(0);
                throw new WeixinChannelsViolationException(item.getString("wording"));
            }
        }
        return result
            .getJSONArray("products")
            .toList().stream()
            .map(i -> {
                Map item = (Map)i;
                ProductInfo productInfo = new ProductInfo();
                // Only the first image URL is kept; an empty imgUrls list throws
                // IndexOutOfBoundsException inside the stream.
                productInfo.setImgUrl(((List<Object>)item.get("imgUrls")).get(0).toString());
                productInfo.setIsPromoting((Integer)item.get("isPromoting"));
                productInfo.setOutProductId((String)item.get("outProductId"));
                productInfo.setProductId((String)item.get("productId"));
                productInfo.setSellingPrice((Integer)item.get("sellingPrice"));
                productInfo.setStatus((Integer)item.get("status"));
                productInfo.setTitle((String)item.get("title"));
                return productInfo;
            }).collect(Collectors.toList());
    }

    /**
     * The whole list is sent as the productId array in a single call.
     */
    void addProductToShelf(List<String> productId) throws IOException, WeixinChannelsException {
        JSONObject body = new JSONObject();
        body.put("objectId","");
        body.put("productId",productId);
        body.put("sourceType",1);
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/add_product_to_shelf", body);        
    }

    /**
     * Only "REMOVE" (type 2) and "REORDER" (type 1) fill cmdItem. Any other action, null included,
     * sends an empty cmdItem.
     */
    void modShopShelf(List<String> productIds, String action) throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        JSONObject cmdItem = new JSONObject();
        if("REMOVE".equals(action)){
            cmdItem.put("type",2);
            JSONObject removeCmd = new JSONObject();
            removeCmd.put("removeProductIds",new JSONArray(productIds));
            cmdItem.put("removeCmd",removeCmd);
        }
        if("REORDER".equals(action)){
            cmdItem.put("type",1);
            JSONObject reorderCmd = new JSONObject();
            // The list order is the shelf order requested.
            reorderCmd.put("reorderedShelfProductList",new JSONArray(productIds));
            cmdItem.put("reorderCmd",reorderCmd);            
        }
        body.put("cmdItem",cmdItem);
        body.put("sourceType",1);
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/mod_shop_shelf", body);        
    }

    /**
     * Returns an empty list when the response has no itemList, so callers treat an absent shelf as
     * empty. Otherwise each product is mapped as in getAllWindowProducts.
     */
    List<ProductInfo> getShopShelf(LiveInfo liveInfo) throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        body.put("liveId",liveInfo.getLiveId());
        body.put("objectId",liveInfo.getLiveObjectId());
        JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/get_shop_shelf", body);            
        if(!result.has("itemList")){
            return new ArrayList<ProductInfo>();
        }
        return result
        .getJSONObject("itemList")
        .getJSONArray("products")
        .toList().stream()
            .map(i -> {
                Map item = (Map)i;
                ProductInfo productInfo = new ProductInfo();
                productInfo.setImgUrl(((List<Object>)item.get("imgUrls")).get(0).toString());
                productInfo.setIsPromoting((Integer)item.get("isPromoting"));
                productInfo.setOutProductId((String)item.get("outProductId"));
                productInfo.setProductId((String)item.get("productId"));
                productInfo.setSellingPrice((Integer)item.get("sellingPrice"));
                productInfo.setStatus((Integer)item.get("status"));
                productInfo.setTitle((String)item.get("title"));
                return productInfo;
            }).collect(Collectors.toList());
    }

    /**
     * Sends one product id to promote_product for this live. syncLive calls it when the requested
     * promoted product differs from the shelf's current one.
     */
    void promoteProduct(LiveInfo liveInfo,String productId) throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        body.put("liveId",liveInfo.getLiveId());
        body.put("objectId",liveInfo.getLiveObjectId());
        body.put("productId",productId);
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/promote_product", body);      
    }

    /**
     * Returns the liveStats object of get_live_info, or null when the response has none. syncLive
     * forwards it to the backend only when it is non-null.
     */
    JSONObject getLiveStatus(LiveInfo liveInfo) throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        body.put("liveObjectId",liveInfo.getLiveObjectId());
        JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/get_live_info", body);
        if(!result.has("liveStats")){
            return null;
        }
        return result.getJSONObject("liveStats");
    }

    /**
     * The returned liveCookies string must be passed to receiveMessage, postLiveMsg, topLiveMsg
     * and postLiveAppMsg, so this call has to come before them.
     */
    String joinLive(LiveInfo liveInfo) throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        body.put("finderUsername",finderUsername);
        body.put("liveId",liveInfo.getLiveId());
        body.put("objectId",liveInfo.getLiveObjectId());
        JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/join_live", body);
        return result.getString("liveCookies");
    }

    /**
     * Polls one batch and returns the plain msgList entries first, then the app messages. Both
     * arrays must be present, or getJSONArray throws.
     */
    List<Map> receiveMessage(LiveInfo liveInfo,String liveCookies)throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        body.put("finderUsername",finderUsername);
        body.put("liveCookies",liveCookies);
        body.put("liveId",liveInfo.getLiveId());
        body.put("longpollingScene",0);
        body.put("objectId",liveInfo.getLiveObjectId());
        JSONObject result = postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/msg", body);

        //appMsg: only type 20002, flattened and with the base64 payload decoded into "content"
        List appMsgList = result.getJSONArray("appMsgList").toList().stream()
        .filter(i -> {
            Map item = (Map)i;
            // equals on the boxed value matches only an Integer 20002, which is how org.json's
            // toList represents small numbers.
            return item.get("msgType").equals(20002);
        })
        .map(i -> {
            Map item = (Map)i;
            // The contact fields are copied to the top level and fromUserContact is renamed
            // finderLiveContact; postLiveAppMsg reads that key to address a reply.
            Map contact = (Map)((Map)item.get("fromUserContact")).get("contact");
            item.put("nickname", contact.get("nickname"));
            item.put("username", contact.get("username"));
            item.put("headUrl", contact.get("headUrl"));
            item.put("type", 1);
            item.put("finderLiveContact", item.get("fromUserContact"));
            item.remove("fromUserContact");

            try{
                // The payload is Base64 of a UTF-8 JSON object whose content field becomes the
                // message text. Bad Base64 or bad JSON throws unchecked exceptions out of the
                // stream; only the encoding error is caught.
                JSONObject msg = new JSONObject(new String( Base64.getDecoder().decode(item.get("payload").toString()),"UTF-8"));
                item.put("content", msg.getString("content"));
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            return item;
        }).collect(Collectors.toList());

        //msgList
        List msgList = result.getJSONArray("msgList").toList().stream()
        .map(i -> {
            Map item = (Map)i;
            return item;
        }).collect(Collectors.toList());

        // Items keep their server order within each group.
        msgList.addAll(appMsgList);
        return msgList;
    }

    /**
     * Forwards only messages whose clientMsgId is not yet in receivedMessage. Ids are recorded
     * only after the backend answers without an error field, so a failed post leaves them to be
     * sent again on the next call. A message repeated within one batch passes the filter each
     * time.
     */
    void receiveMessageToServer(LiveInfo liveInfo,String liveCookies)throws IOException, WeixinChannelsException{
        List<Map> messages = receiveMessage(liveInfo, liveCookies);
        List<Map> newMessages = messages.stream().filter(i -> receivedMessage.contains(i.get("clientMsgId"))==false).collect(Collectors.toList());
        if(newMessages.isEmpty()==false){

            JSONObject postBody = new JSONObject();
                postBody.put("finderUsername",finderUsername);
                postBody.put("liveMessages",newMessages);
                postBody.put("liveObjectId",liveInfo.getLiveObjectId());

                // Posted without the platform headers or cookie; the backend signals failure with
                // an error field and a message.
                String responseString = httpUtil.post("https://api.live-backend.example/api/kuaishouGoodsLive/saveWeixinLiveMessage", postBody.toString());
                JSONObject responseResult = new JSONObject(responseString);
                if(responseResult.has("error")){
                    throw new IOException("发送消息到服务器失败："+responseResult.getString("message"));
                }
                receivedMessage.addAll(newMessages.stream().map(i -> (String)i.get("clientMsgId")).collect(Collectors.toList()));
            
        }
    }

    /**
     * Sends a plain text comment and returns its generated id, pc_ followed by the username, an
     * underscore and a random UUID.
     */
    String postLiveMsg(LiveInfo liveInfo,String liveCookies, String message )throws IOException, WeixinChannelsException{
        String clientMsgId = "pc_" + finderUsername + "_" + UUID.randomUUID();
        JSONObject msgJson = new JSONObject();
        msgJson.put("content",message);
        msgJson.put("type",1);

        JSONObject body = new JSONObject();
        body.put("clientMsgId",clientMsgId);
        body.put("finderUsername",finderUsername);
        body.put("liveCookies",liveCookies);
        body.put("liveId",liveInfo.getLiveId());
        // msgJson goes over the wire as a JSON string inside the body, not as a nested object.
        body.put("msgJson",msgJson.toString());
        body.put("objectId",liveInfo.getLiveObjectId());                
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/post_live_msg", body);
        return clientMsgId;
    }

    /**
     * Pins an existing comment. liveMessage must be a map from receiveMessage, since its seq is
     * sent and its clientMsgId is embedded in the new id together with a random UUID.
     */
    void topLiveMsg(LiveInfo liveInfo,String liveCookies, Map liveMessage) throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        body.put("clientMsgId","PC_ASSISTANT_SET_TOP_COMMENT_" + liveMessage.get("clientMsgId") + "_" + UUID.randomUUID().toString());
        body.put("finderUsername",finderUsername);
        body.put("liveCookies",liveCookies);
        body.put("liveId",liveInfo.getLiveId());
        body.put("seq", liveMessage.get("seq"));
        body.put("objectId",liveInfo.getLiveObjectId());                
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/top_comment", body);
    }

    /**
     * Replies to an app message. liveMessage must hold clientMsgId and the finderLiveContact key
     * set by receiveMessage, or getString and getJSONObject throw JSONException.
     */
    void postLiveAppMsg(LiveInfo liveInfo,String liveCookies,JSONObject liveMessage, String message)throws IOException, WeixinChannelsException{
        JSONObject payload = new JSONObject();
        payload.put("content",message);

        JSONObject msgJson = new JSONObject();
        msgJson.put("client_msg_id",liveMessage.getString("clientMsgId")+"_"+UUID.randomUUID().toString());
        msgJson.put("to_user_contact",liveMessage.getJSONObject("finderLiveContact"));
        msgJson.put("msg_type",20002);
        try{
            // Encodes {"content": message} the same way receiveMessage decodes it. UTF-8 is a
            // charset every Java platform must support, so the catch does not fire in practice.
            msgJson.put("payload",Base64.getEncoder().encodeToString(payload.toString().getBytes("UTF-8")));
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        JSONObject body = new JSONObject();
        body.put("finderUsername",finderUsername);
        body.put("liveCookies",liveCookies);
        body.put("liveId",liveInfo.getLiveId());
        body.put("msgJson",msgJson.toString());
        body.put("objectId",liveInfo.getLiveObjectId());                
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/post_live_app_msg", body);
    }

    /**
     * Adds the given spu ids to the window with isHideForWindow 0. syncLive calls it before adding
     * the same ids to the shelf.
     */
    void addProductToWindowFromCps(List<String> spuIds) throws IOException, WeixinChannelsException{
        JSONObject body = new JSONObject();
        body.put("isHideForWindow",0);
        body.put("spuIds",spuIds);
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/add_product_to_window_from_cps", body);        

    }

    /**
     * Ends the live identified by its object id; the response data is ignored.
     */
    void closeLive(LiveInfo liveInfo)throws IOException, WeixinChannelsException {
        JSONObject body = new JSONObject();
        body.put("liveObjectId",liveInfo.getLiveObjectId());
        postRequest("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/close_live", body);        
    }

    /**
     * Generic form of postRequest for any endpoint. It mutates params with the same fields and
     * sends no keep-alive header. It returns the whole raw response string instead of its data
     * object.
     */
    String requestApi(String url, JSONObject params)throws IOException, WeixinChannelsException, ParseException{
        params.put("rawKeyBuff",rawKeyBuff);
        params.put("pluginSessionId","");
        params.put("reqScene",1);
        params.put("scene",1);
        params.put("timestamp", Long.toString(System.currentTimeMillis())); 
        params.put("_log_finder_id",finderUsername);
        params.put("_log_finder_uin",finderUin);

        Map<String, Object> headers = new HashMap<String, Object>();
          headers.put("Cookie",cookie);
          headers.put("Host","channels.weixin.qq.com");
          headers.put("Content-Type","application/json");

        String responseString = httpUtil.post(url, headers, params.toString());
        JSONObject result = new JSONObject(responseString);
  
        if(result.getInt("errCode")!=0){
            throw new WeixinChannelsException("["+result.getInt("errCode")+"]"+result.getString("errMsg"),result.getInt("errCode"));
        }
        return responseString;        
    }

    /**
     * Brings the shelf to exactly the requested ids in the requested order, sets the promoted
     * product, then pushes live stats to the backend. An empty list returns at once, so nothing is
     * changed and no stats are sent.
     */
    void syncLive(LiveInfo liveInfo, List<String> productIds, String promoteProductId) throws IOException, WeixinChannelsException{
        if(productIds.isEmpty()){
            return;
        }
        // keep at most the last 20 products
        if(productIds.size()>20){
            // subList is a view of the caller's list; for example, 25 ids keep positions 5 to 24.
            productIds = productIds.subList(productIds.size()-20, productIds.size());
        }
        List<ProductInfo> shelfProducts = getShopShelf(liveInfo);
        List<String> shelfProductsId = shelfProducts.stream().map(i -> i.getProductId()).collect(Collectors.toList());
        if(productIds.isEmpty() && shelfProducts.isEmpty()==false){
            modShopShelf(shelfProductsId, "REMOVE");
        }
        if(productIds.isEmpty() == false){
            // If any wanted id is missing, all wanted ids are added to the window and then to the
            // shelf, and the shelf is read again.
            if(shelfProductsId.containsAll(productIds)==false){
                addProductToWindowFromCps(productIds);
                addProductToShelf(productIds);  
                shelfProducts = getShopShelf(liveInfo);
                shelfProductsId = shelfProducts.stream().map(i -> i.getProductId()).collect(Collectors.toList());
            }
            List<String> shelfProductsToRemove = shelfProducts.stream().map(i -> i.getProductId()).collect(Collectors.toList());
            // Leaves only the shelf ids that are not wanted; for example, shelf [a,b,c] and wanted
            // [b,c] leave [a].
            shelfProductsToRemove.removeAll(productIds);
            if(shelfProductsToRemove.isEmpty()==false){
                modShopShelf(shelfProductsToRemove, "REMOVE");
                shelfProducts = getShopShelf(liveInfo);
                shelfProductsId = shelfProducts.stream().map(i -> i.getProductId()).collect(Collectors.toList());
            }
            // Order is compared through toString, so shelf [b,a] against wanted [a,b] differs and
            // triggers a REORDER.
            if(shelfProductsId.toString().equals(productIds.toString()) == false){
                modShopShelf(productIds, "REORDER");
            }
            // Taken from the last shelf read, which is not repeated after a REORDER.
            ProductInfo promoteProduct = shelfProducts.stream()
                .filter(i -> i.getIsPromoting()==1)
                .findFirst().orElse(null);
            // A requested id is promoted unless it is already promoting. With none requested, the
            // currently promoting product is promoted again.
            if(promoteProductId!=null){
                if(promoteProduct==null || promoteProductId.equals(promoteProduct.getProductId())==false){
                    promoteProduct(liveInfo, promoteProductId);
                }
            }else if(promoteProduct!=null){
                promoteProduct(liveInfo, promoteProduct.getProductId());
            }
        }
        JSONObject liveStatus = getLiveStatus(liveInfo);
        if(liveStatus!=null){
            // The liveId in the stats is replaced by the live object id before the backend
            // receives it.
            liveStatus.put("liveId",liveInfo.getLiveObjectId());
            JSONObject requestBody = new JSONObject();
            requestBody.put("finderUsername",finderUsername);
            requestBody.put("liveStatus",liveStatus);
            String responseString = httpUtil.post("https://api.live-backend.example/api/kuaishouGoodsLive/updateWeixinLiveStatus", requestBody.toString());
            JSONObject result = new JSONObject(responseString);
            if(result.has("error")){
                throw new IOException(result.getString("message"));
            }
        }
    }

    /**
     * Returns each element of the backend's JSON array as a Map; a response that is not an array
     * throws JSONException.
     */
    List<Map> getWeixinLiveTask() throws IOException{
        JSONObject requestBody = new JSONObject();
        requestBody.put("finderUsername",finderUsername);
        String responseString = httpUtil.post("https://api.live-backend.example/api/kuaishouGoodsLive/findWeixinLiveTasks", requestBody.toString());
        JSONArray result = new JSONArray(responseString);
        return result.toList()
        .stream().map(i -> (Map)i)
        .collect(Collectors.toList());
    }

    /**
     * Reports the current shelf ids and promoted product to the backend. An empty shelf sends
     * nothing.
     */
    public void updateWeixinLiveMainProductSetting(LiveInfo liveInfo, Long mainLoginInfoId) throws IOException, WeixinChannelsException{
        List<ProductInfo> products = getShopShelf(liveInfo);
        if(products.isEmpty()){
            return;
        }
        List<String> productIds = products.stream().map(i -> i.getProductId()).collect(Collectors.toList());
        ProductInfo promoteProduct = products.stream().filter(i -> i.getIsPromoting() == 1).findFirst().orElse(null);
        JSONObject requestBody = new JSONObject();
        requestBody.put("productIds",productIds);
        // With no product promoting, the last shelf id is sent; for example, shelf [a,b,c] gives
        // c.
        requestBody.put("promoteProductId", promoteProduct==null?productIds.get(productIds.size()-1):promoteProduct.getProductId());
        // mainLoginInfoId goes in the query string, where null becomes the text null.
        String responseString = httpUtil.post("https://api.live-backend.example/api/kuaishouGoodsLive/updateWeixinLiveMainProductSetting?mainLoginInfoId=" +  mainLoginInfoId, requestBody.toString());
        JSONObject result = new JSONObject(responseString);
        if(result.has("error")){
            throw new IOException(result.getString("message"));
        }
    }
}
