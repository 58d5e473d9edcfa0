/*
 * Drives WeixinLiveService through whole live sessions against WeixinStandIn: preparing and
 * starting a live, shelving and promoting window products, chatting and relaying messages, and
 * syncing products. Each test logs in a fresh random cookie, so the tests share the started server
 * but not their lives or products. A cover image is written once before all tests and passed to
 * every live as a file URI.
 */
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

/** The default-package WeixinLiveService, against the same stand-in (its backend is api.live-backend.example). */
class DefaultWeixinLiveServiceTest {

    /**
     * file: URI of a 32×32 PNG in a temp file, used as the cover of each live created here.
     */
    static String cover;

    @BeforeAll
    static void start() throws Exception {
        WeixinStandIn.start();
        File png = File.createTempFile("cover", ".png");
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        cover = png.toURI().toString();
    }

    /**
     * Logs the cookie in with WeixinStandIn before building the service, since a service whose
     * cookie never logged in is refused, as the last test checks.
     */
    static WeixinLiveService service(String cookie) {
        WeixinStandIn.login(cookie);
        return new WeixinLiveService(cookie, "finder_" + cookie, "uin", "key");
    }

    @Test
    void lifecycleAndWindowProducts() throws Exception {
        WeixinLiveService service = service("cookie-" + UUID.randomUUID());
        LiveInfo prepared = service.createLivePrepare("新品首发", cover);
        // Updating the prepared live is what makes checkLiveStatus report status 1; closeLive
        // later turns it into 2.
        service.updateLiveStatus(prepared);
        LiveInfo live = service.checkLiveStatus();
        assertEquals(1, live.getStatus());
        service.addProductToWindowFromCps(List.of("W1", "W2"));
        assertEquals(List.of("W1", "W2"), service.getAllWindowProducts().stream().map(ProductInfo::getProductId).toList());
        // Only W2 goes on the shelf, so the shelf's first entry is the product promoted next.
        service.addProductToShelf(List.of("W2"));
        service.promoteProduct(live, "W2");
        assertEquals(1, service.getShopShelf(live).get(0).getIsPromoting());
        service.closeLive(live);
        assertEquals(2, service.checkLiveStatus().getStatus());
    }

    @Test
    void chatAndRelayToTheLiveBackend() throws Exception {
        String cookie = "cookie-" + UUID.randomUUID();
        WeixinLiveService service = service(cookie);
        LiveInfo live = service.createLivePrepare("答疑", cover);
        service.updateLiveStatus(live);
        String liveCookies = service.joinLive(live);
        // Injects an audience comment into this cookie's live, which receiveMessage must then
        // return first.
        WeixinStandIn.audienceSays(cookie, "小张", "有优惠吗", true);
        List<Map> messages = service.receiveMessage(live, liveCookies);
        assertEquals("有优惠吗", messages.get(0).get("content"));
        service.postLiveMsg(live, liveCookies, "有的");
        service.topLiveMsg(live, liveCookies, messages.get(0));
        service.postLiveAppMsg(live, liveCookies, new JSONObject(messages.get(0)), "下单立减10元");
        // Relaying with a freshly joined live cookie is expected to save exactly two more
        // messages.
        int before = WeixinStandIn.savedMessages.size();
        service.receiveMessageToServer(live, service.joinLive(live));
        assertEquals(before + 2, WeixinStandIn.savedMessages.size());
    }

    @Test
    void syncLiveAndTheMainProductSetting() throws Exception {
        String cookie = "cookie-" + UUID.randomUUID();
        WeixinLiveService service = service(cookie);
        LiveInfo live = service.createLivePrepare("同步", cover);
        service.updateLiveStatus(live);
        // Shelves S1 and S2 and promotes S1, so the shelf's promoting flags read 1 then 0 in that
        // order.
        service.syncLive(live, List.of("S1", "S2"), "S1");
        assertEquals(List.of(1, 0), service.getShopShelf(live).stream().map(ProductInfo::getIsPromoting).toList());
        assertEquals(1, service.getWeixinLiveTask().size());
        // The setting is stored under the id 7 given here, as a string key, and records S1 as the
        // promoted product.
        service.updateWeixinLiveMainProductSetting(live, 7L);
        assertEquals("S1", WeixinStandIn.mainProductSettings.get("7").getString("promoteProductId"));

        // A service whose cookie never logged in fails on its first call, with a message starting
        // with the bracketed code 300334.
        Exception refused = assertThrows(Exception.class, () -> new WeixinLiveService("nobody", "f", "u", "k").checkLiveStatus());
        assertTrue(refused.getMessage().startsWith("[300334]"));
    }
}
