/*
 * Opens a WechatPaymentStage and follows one top-up to its end. It reads the balance straight from
 * the backend and waits until the stage shows the same amount. After 12.50 is entered, it waits
 * for the QR image and checks that nothing reports success while the order stays unpaid. It then
 * pays the pending orders, waits for the success label, dialog and callback, and checks that a new
 * stage shows the raised balance.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import standin.BackendStandIn;

class WechatPaymentStageTest {

    static boolean hasLabel(WechatPaymentStage stage, String text) {
        return all(stage.getScene().getRoot(), Label.class).stream().anyMatch(l -> text.equals(l.getText()));
    }

    @Test
    void topUpShowsAQrCodeAndWaitsUntilTheOrderIsPaid() throws Exception {
        StandIns.backend();
        String pid = PIDUtil.getPid();
        // The balance arrives in hundredths: 150000 formats as ¥1500.00 below.
        long before = StandIns.JSON.readTree(StandIns.HTTP.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://app.service.example/financial/balanceStatistics?pid=" + pid)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body()).path("balance").asLong();
        AtomicBoolean paid = new AtomicBoolean();
        WechatPaymentStage stage = onFx(() -> {
            WechatPaymentStage s = new WechatPaymentStage(() -> paid.set(true));
            s.show();
            return s;
        });
        String balance = String.format("¥%.2f", before / 100.0);
        await("balance " + balance, () -> hasLabel(stage, balance));

        runFx(() -> {
            all(stage.getScene().getRoot(), TextField.class).get(0).setText("12.50");
            labeled(stage.getScene().getRoot(), Button.class, "确认支付").fire();
        });
        await("QR code", () -> all(stage.getScene().getRoot(), ImageView.class).stream().anyMatch(v -> v.getImage() != null));
        // With the QR code shown and the order unpaid, 1.5 seconds must pass with no success label
        // and no callback.
        Thread.sleep(1500);
        assertFalse(onFx(() -> hasLabel(stage, "支付成功！")));
        assertFalse(paid.get());

        // Only this call completes the order, so the success seen next follows from it.
        BackendStandIn.payPendingOrders(pid);
        await("paid", () -> hasLabel(stage, "支付成功！"));
        press(dialog("支付成功"), ButtonType.OK);
        await("callback", paid::get);
        // 12.50 typed in becomes 1250 hundredths added to the earlier balance.
        String after = String.format("¥%.2f", (before + 1250) / 100.0);
        WechatPaymentStage reopened = onFx(() -> {
            // A stage made with a null callback is used only to read the balance.
            WechatPaymentStage s = new WechatPaymentStage(null);
            s.show();
            return s;
        });
        await("balance " + after, () -> hasLabel(reopened, after));
    }
}
