/*
 * Rents a GPU product through the GpuProductFinderStage window as a user would, using the
 * FxTestSupport helpers to act on the FX thread and to wait for dialogs. A brand-new account with
 * zero balance first gets the balance error from 租用. StandIns.topUp then funds it, and after the
 * list is refreshed the H100 is rented in its only region. The window closes, hands the created
 * instance JSON to the callback, and leaves one billing for the pid.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;

class GpuProductFinderStageTest {

    /**
     * Names of the rows in the window's first TableView, the product table.
     */
    static List<String> productNames(GpuProductFinderStage stage) {
        TableView<?> table = all(stage.getScene().getRoot(), TableView.class).get(0);
        return table.getItems().stream().map(p -> ((GpuProductFinderStage.GpuProduct) p).getName()).toList();
    }

    /**
     * startFx does not wait for the fired action, because the confirmation dialog that 租用 opens is
     * answered afterwards by confirmRent.
     */
    static void rentFirstProduct(GpuProductFinderStage stage) throws Exception {
        Button rent = onFx(() -> labeled(stage.getScene().getRoot(), Button.class, "租用"));
        startFx(rent::fire);
        confirmRent();
    }

    /**
     * Selects the third image entry (index 2) and checks its value before pressing OK, so the rent
     * request carries that image.
     */
    static void confirmRent() throws Exception {
        DialogPane confirm = dialog("确认租用");
        runFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<ImageOption> images = all(confirm.getContent(), ComboBox.class).get(0);
            images.getSelectionModel().select(2);
            assertEquals("ubuntu:22.04", images.getValue().getValue());
        });
        press(confirm, ButtonType.OK);
    }

    @Test
    void productsOfARegionAreRentedOnceTheBalanceIsPaid() throws Exception {
        StandIns.backend();
        PIDUtil.savePidToFile(java.util.UUID.randomUUID().toString().replace("-", "")); // a new account: balance 0
        // Receives the JSON that the window passes to setInstanceCallback; it is read at the very
        // end.
        AtomicReference<JsonNode> created = new AtomicReference<>();
        GpuProductFinderStage stage = onFx(() -> {
            GpuProductFinderStage s = new GpuProductFinderStage();
            s.setInstanceCallback(created::set);
            s.show();
            return s;
        });
        // Before any region is picked, products from every region are listed: three rows.
        await("products", () -> productNames(stage).size() == 3);

        // The region link narrows the table to that region's two products, in this order.
        startFx(() -> labeled(stage.getScene().getRoot(), Hyperlink.class, "华东一区").fire());
        await("products of 华东一区", () -> productNames(stage).equals(List.of("RTX 4090 24GB", "A100 80GB")));

        rentFirstProduct(stage);
        // With a zero balance the rent is refused with this message, and the window stays open.
        DialogPane error = dialog("错误");
        assertEquals("账户余额不足，请先充值后再进行操作", onFx(error::getContentText));
        press(error, ButtonType.OK);

        StandIns.topUp(PIDUtil.getPid());
        // after 刷新列表 no region is chosen: the H100 is rented in its own region, 美西一区
        startFx(() -> labeled(stage.getScene().getRoot(), Button.class, "刷新列表").fire());
        await("products of every region", () -> productNames(stage).size() == 3);
        // Picks the rent button in the H100 row by matching each cell's table-row item, since
        // every row carries its own button.
        startFx(() -> all(stage.getScene().getRoot(), TableCell.class).stream()
                .filter(c -> c.getGraphic() instanceof Button && c.getTableRow().getItem() instanceof GpuProductFinderStage.GpuProduct p
                        && "H100 80GB".equals(p.getName())).map(c -> (Button) c.getGraphic()).findFirst().get().fire());
        DialogPane region = dialog("选择地区");
        runFx(() -> {
            ComboBox<?> regions = all(region.getContent(), ComboBox.class).get(0);
            // The region dialog offers the automatic choice plus only the product's own region;
            // index 1 picks that region explicitly.
            assertEquals("[自动选择数据中心, 美西一区]", regions.getItems().toString());
            regions.getSelectionModel().select(1);
        });
        press(region, "确定");
        confirmRent();
        DialogPane success = dialog("成功");
        assertEquals("实例创建成功！实例正在运行中。", onFx(success::getContentText));
        press(success, ButtonType.OK);
        // On success the window closes itself, the callback got an instance whose status is
        // running, and a fresh manager sees one billing for the pid.
        await("window closed", () -> !stage.isShowing());
        assertEquals("running", created.get().path("status").asText());
        assertEquals(1, new GpuInstanceManager().getBillings(PIDUtil.getPid()).size());
    }
}
