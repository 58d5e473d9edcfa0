/*
 * Tests WeixinLiveService against WeixinStandIn, which is started once for the whole class. Each
 * test logs in a fresh random cookie, which keeps its live room, shelf and messages apart from
 * those of other tests. The tests cover the life of a live room: prepare, start, check and close.
 * They also cover the path a product takes from CPS links to the window and the live shelf, the
 * chat from joining and reading to posting and relaying to the backend, syncLive's reconciliation
 * of the shelf, and error codes surfacing as WeixinChannelsException. Every test that needs a
 * running room calls createLivePrepare and then updateLiveStatus, through liveRoom, before using
 * the room.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import beans.weixin.LiveInfo;
import beans.weixin.ProductInfo;
import standin.WeixinStandIn;

/** Against the WeChat Channels and live-backend stand-in (stubs/java/standin/WeixinStandIn.java). */
class WeixinLiveServiceTest {

    /**
     * A file URI to a blank 64x48 PNG, used as the cover image for every room prepared.
     */
    static String cover;

    @BeforeAll
    static void start() throws Exception {
        WeixinStandIn.start();
        File png = File.createTempFile("cover", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        cover = png.toURI().toString();
    }

    /**
     * The cookie must be logged in at WeixinStandIn before calls are accepted. The finder id
     * "finder_" + cookie is the key later tests look up in liveStatuses, and it also appears in
     * posted message ids.
     */
    static WeixinLiveService service(String cookie) {
        WeixinStandIn.login(cookie);
        return new WeixinLiveService(cookie, "finder_" + cookie, "uin", "key");
    }

    /**
     * updateLiveStatus turns the prepared room live, and checkLiveStatus then returns it with
     * status 1.
     */
    static LiveInfo liveRoom(WeixinLiveService service) throws Exception {
        LiveInfo prepared = service.createLivePrepare("今晚好物推荐", cover);
        service.updateLiveStatus(prepared);
        return service.checkLiveStatus();
    }

    @Test
    void aLiveRoomIsPreparedStartedCheckedAndClosed() throws Exception {
        WeixinLiveService service = service("cookie-" + UUID.randomUUID());
        LiveInfo prepared = service.createLivePrepare("今晚好物推荐", cover);
        // Status 0 means prepared, 1 means live and 2 means closed, as the assertions in this test
        // trace.
        assertEquals(0, prepared.getStatus());
        // A room that is not yet live has no status data.
        assertNull(service.getLiveStatus(prepared));
        service.updateLiveStatus(prepared);
        LiveInfo live = service.checkLiveStatus();
        assertEquals(prepared.getLiveObjectId(), live.getLiveObjectId());
        assertEquals(1, live.getStatus());
        assertEquals(1, service.getLiveStatus(live).getInt("onlineCount"));
        service.closeLive(live);
        assertEquals(2, service.checkLiveStatus().getStatus());
    }

    @Test
    void productsGoFromCpsLinksToTheWindowAndShelfAndArePromoted() throws Exception {
        WeixinLiveService service = service("cookie-" + UUID.randomUUID());
        // The middle URL yields no product, so only A1 and B2 come back, in the order of the input
        // list.
        List<ProductInfo> found = service.ecBatchSearchUrl(List.of("https://store.example/item/A1", "https://elsewhere.example/x", "https://store.example/item/B2"));
        assertEquals(List.of("A1", "B2"), found.stream().map(ProductInfo::getProductId).toList());
        service.addProductToWindowFromCps(List.of("A1", "B2"));
        service.addProductToShelfFromCps(List.of("C3"));
        // Products added to the shelf from CPS also appear in the window, after those added to the
        // window.
        assertEquals(List.of("A1", "B2", "C3"), service.getAllWindowProducts().stream().map(ProductInfo::getProductId).toList());

        LiveInfo live = liveRoom(service);
        service.addProductToShelf(List.of("A1", "B2"));
        service.modShopShelf(List.of("B2", "A1", "C3"), "REORDER");
        service.modShopShelf(List.of("C3"), "REMOVE");
        // After the reorder the shelf is B2, A1, C3. Removing C3 leaves B2, A1.
        assertEquals(List.of("B2", "A1"), service.getShopShelf(live).stream().map(ProductInfo::getProductId).toList());
        service.promoteProduct(live, "A1");
        // isPromoting follows shelf order, so [0, 1] means A1, second on the shelf, is the one
        // promoted.
        assertEquals(List.of(0, 1), service.getShopShelf(live).stream().map(ProductInfo::getIsPromoting).toList());
    }

    @Test
    void theChatIsJoinedReadPostedPinnedAndRelayedToTheBackend() throws Exception {
        String cookie = "cookie-" + UUID.randomUUID();
        WeixinLiveService service = service(cookie);
        LiveInfo live = liveRoom(service);
        String liveCookies = service.joinLive(live);
        WeixinStandIn.audienceSays(cookie, "小王", "多少钱？", false);
        WeixinStandIn.audienceSays(cookie, "小李", "能发货到北京吗", true);

        List<Map> messages = service.receiveMessage(live, liveCookies);
        assertEquals(2, messages.size());
        assertEquals("多少钱？", messages.get(0).get("content"));
        assertEquals("能发货到北京吗", messages.get(1).get("content"));
        assertEquals("小李", messages.get(1).get("nickname"));
        // Each message is delivered only once per liveCookies session, so a second read is empty.
        assertTrue(service.receiveMessage(live, liveCookies).isEmpty());

        String posted = service.postLiveMsg(live, liveCookies, "欢迎来到直播间");
        assertTrue(posted.startsWith("pc_finder_" + cookie));
        service.topLiveMsg(live, liveCookies, messages.get(0));
        service.postLiveAppMsg(live, liveCookies, new JSONObject(messages.get(1)), "可以，包邮");

        int before = WeixinStandIn.savedMessages.size();
        String second = service.joinLive(live);
        service.receiveMessageToServer(live, second);
        service.receiveMessageToServer(live, service.joinLive(live)); // already sent: nothing more
        // Relaying with one joined session sends the two audience messages and the posted one,
        // three in all. A third session sends nothing more, so the service remembers what it
        // already relayed across joins.
        assertEquals(before + 3, WeixinStandIn.savedMessages.size());
        assertEquals(List.of("多少钱？", "欢迎来到直播间", "能发货到北京吗"), WeixinStandIn.savedMessages.subList(before, before + 3)
                .stream().map(m -> m.getString("content")).toList());
    }

    @Test
    void syncLiveMakesTheShelfMatchPromotesAndReportsToTheBackend() throws Exception {
        String cookie = "cookie-" + UUID.randomUUID();
        WeixinLiveService service = service(cookie);
        service.addProductToShelfFromCps(List.of("OLD"));
        LiveInfo live = liveRoom(service);
        // OLD was on the shelf before, and syncLive is expected to leave exactly P1, P2 and P3,
        // promoting P2 and reporting the live id.
        service.syncLive(live, List.of("P1", "P2", "P3"), "P2");
        List<ProductInfo> shelf = service.getShopShelf(live);
        assertEquals(List.of("P1", "P2", "P3"), shelf.stream().map(ProductInfo::getProductId).toList());
        assertEquals(List.of(0, 1, 0), shelf.stream().map(ProductInfo::getIsPromoting).toList());
        assertEquals(live.getLiveObjectId(), WeixinStandIn.liveStatuses.get("finder_" + cookie).getString("liveId"));
        assertEquals(1, service.getWeixinLiveTask().size());

        service.updateWeixinLiveMainProductSetting(live, 42L);
        // The setting is stored under the task id passed in, 42, as a string.
        JSONObject setting = WeixinStandIn.mainProductSettings.get("42");
        assertEquals("P2", setting.getString("promoteProductId"));
        assertEquals(3, setting.getJSONArray("productIds").length());
    }

    @Test
    void errorCodesReachTheCaller() throws Exception {
        WeixinLiveService unknown = new WeixinLiveService("not-logged-in", "finder", "uin", "key");
        // A cookie that was never logged in is rejected with code 300334.
        WeixinLiveService.WeixinChannelsException e = assertThrows(WeixinLiveService.WeixinChannelsException.class, unknown::checkLiveStatus);
        assertEquals(300334, e.getCode());
        WeixinLiveService service = service("cookie-" + UUID.randomUUID());
        LiveInfo prepared = service.createLivePrepare("还没开播", cover);
        service.addProductToShelfFromCps(List.of("X"));
        WeixinLiveService.WeixinChannelsException notLive = assertThrows(WeixinLiveService.WeixinChannelsException.class,
                () -> service.promoteProduct(prepared, "X"));
        assertEquals(300008, notLive.getCode());
    }
}
