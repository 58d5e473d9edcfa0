/*
 * Puts each PromptTextArea in a window of its own and drives it through its context menu. Adding a
 * favourite writes prompt_favorites.dat. Showing favourites inserts an extended container into the
 * area's parent, with one row per favourite. Using a row puts the trimmed text back and leaves
 * extended mode. Areas made later read the same file, and once its one favourite is deleted, a new
 * area shows only the empty-list label. The second test checks that extending a prompt replaces
 * the text with the answer that arrives from the backend.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

class PromptTextAreaTest {

    /**
     * The item must exist (orElseThrow). It is fired with startFx because some items open a dialog
     * that the caller answers next.
     */
    static void menu(PromptTextArea area, String text) {
        MenuItem item = area.getContextMenu().getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
        startFx(item::fire);
    }

    /** A prompt area in a window of its own, holding this text. */
    static PromptTextArea shown(String text) throws Exception {
        // The text is set after show, on the FX thread, so the area is in a live scene when it
        // gets its content.
        return onFx(() -> {
            PromptTextArea a = new PromptTextArea();
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(a), 500, 400));
            stage.show();
            a.setText(text);
            return a;
        });
    }

    /**
     * The favourites list is the ScrollPane at child index 1 of the extended container. Its VBox
     * content holds one Pane per favourite, or a single Label when there are none.
     */
    static List<Node> favoriteRows(PromptTextArea area) {
        VBox content = (VBox) ((javafx.scene.control.ScrollPane) area.getExtendedContainer().getChildren().get(1)).getContent();
        return content.getChildren();
    }

    static Button rowButton(Node row, String text) {
        // A row's child at index 3 is the Pane of its buttons; a button is matched by its exact
        // text.
        Pane buttons = (Pane) ((Pane) row).getChildrenUnmodifiable().get(3);
        return (Button) buttons.getChildren().stream().filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    @Test
    void favouritesAreAddedShownUsedAndDeleted() throws Exception {
        // Starting without the file makes the later count exactly the one favourite added here.
        Files.deleteIfExists(Path.of("prompt_favorites.dat"));
        // The padding around the text shows that the favourite is stored trimmed, as the use step
        // later checks.
        PromptTextArea area = shown("  一只猫在草地上奔跑  ");

        menu(area, "添加到收藏夹");
        DialogPane nameDialog = dialog("添加到收藏夹");
        // The name dialog's input is found by its CSS class.
        runFx(() -> ((TextField) nameDialog.lookup(".text-field")).setText("猫"));
        press(nameDialog, ButtonType.OK);
        press(dialog("成功"), ButtonType.OK);
        assertTrue(Files.exists(Path.of("prompt_favorites.dat")));

        menu(area, "显示收藏夹");
        runFx(() -> {
            assertTrue(area.isExtendedMode());
            assertTrue(((VBox) area.getParent()).getChildren().contains(area.getExtendedContainer()));
            List<Node> rows = favoriteRows(area);
            assertEquals(1, rows.size());
            // The row's child at index 1 is the Label showing the name given in the dialog.
            assertEquals("猫", ((Label) ((Pane) rows.get(0)).getChildrenUnmodifiable().get(1)).getText());
            // Emptied first, so the text that follows can only have come from the use button.
            area.setText("");
            rowButton(rows.get(0), "使用").fire();
            assertEquals("一只猫在草地上奔跑", area.getText());
            assertFalse(area.isExtendedMode());
        });

        // a new area reads the favourites saved on disk
        PromptTextArea second = shown("");
        menu(second, "显示收藏夹");
        // The row is read on the FX thread, but delete is fired through startFx because it opens a
        // confirmation.
        Node row = onFx(() -> favoriteRows(second).get(0));
        startFx(rowButton(row, "删除")::fire);
        press(dialog("确认删除"), ButtonType.OK);
        runFx(() -> {
            List<Node> rows = favoriteRows(second);
            assertEquals("收藏夹为空", ((Label) rows.get(0)).getText());
        });
        // Never shown, and built after the delete, so its empty label proves the deletion was
        // written to disk.
        PromptTextArea third = onFx(PromptTextArea::new);
        runFx(() -> {
            assertEquals("收藏夹为空", ((Label) favoriteRows(third).get(0)).getText());
        });
    }

    @Test
    void extendReplacesTheTextWithTheStreamedAnswer() throws Exception {
        StandIns.backend();
        PromptTextArea area = shown("扩展这个提示词：```json\n{\"scene\": \"草地\", \"subject\": \"猫\"}\n```");
        menu(area, "扩展提示词");
        // await polls until the text is exactly the JSON from inside the fence, without the
        // instruction or the fence marks.
        await("answer streamed", () -> area.getText().equals("{\"scene\": \"草地\", \"subject\": \"猫\"}"));
    }
}
