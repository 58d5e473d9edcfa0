/*
 * Saves a history entry for one app and checks it is listed in the slide-out panel, applied to a
 * generated form, read back by a second HistoryManager, and deleted. At each step it also counts
 * the files under history whose names start with the app id and an underscore. Such files are
 * removed first so those counts start from zero.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

class HistoryManagerTest {

    static final String APP = "history-demo";

    /**
     * Builds the panel before setting the app id and name, then refreshes so the list reflects
     * APP. The manager is returned and the panel is passed out through a one-element array,
     * because the FX lambda can return only one value.
     */
    static HistoryManager panel(DynamicFormGenerator formGenerator, VBox[] panelOut) {
        HistoryManager historyManager = new HistoryManager();
        VBox panel = historyManager.createSlideHistoryPanel(formGenerator);
        historyManager.setCurrentAppId(APP);
        historyManager.setCurrentAppName("演示应用");
        historyManager.refreshHistoryList();
        panelOut[0] = panel;
        return historyManager;
    }

    /**
     * Entries are counted by their 使用 buttons, one per listed entry.
     */
    static long buttons(VBox panel, String text) {
        return all(panel, Button.class).stream().filter(b -> text.equals(b.getText())).count();
    }

    @Test
    void entriesAreSavedListedUsedAndDeleted() throws Exception {
        // listFiles returns null when the history folder does not exist, hence the empty-array
        // fallback.
        File[] old = new File("history").listFiles((d, n) -> n.startsWith(APP + "_"));
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        VBox[] panel = new VBox[1];
        DynamicFormGenerator formGenerator = new DynamicFormGenerator(null);
        HistoryManager historyManager = onFx(() -> {
            // The form comes from DynamicFormGeneratorTest's config, which provides the title,
            // steps and size controls that the entry fills.
            VBox form = formGenerator.generateForm(DynamicFormGeneratorTest.config().getInputs());
            HistoryManager h = panel(formGenerator, panel);
            Stage stage = new Stage();
            stage.setScene(new Scene(new HBox(form, panel[0]), 900, 700));
            stage.show();
            return h;
        });

        // Values are stored as strings; saving also writes exactly one file for APP.
        historyManager.saveHistory(APP, "演示应用", Map.of("title", "历史标题", "steps", "30", "size", "480"), null);
        await("entry listed", () -> buttons(panel[0], "使用") == 1);
        assertEquals(1, new File("history").listFiles((d, n) -> n.startsWith(APP + "_")).length);

        // 使用 asks for confirmation in the 历史记录 dialog; after OK the text field, the steps control
        // and the size combo hold the saved values.
        startFx(() -> labeled(panel[0], Button.class, "使用").fire());
        press(dialog("历史记录"), ButtonType.OK);
        runFx(() -> {
            Map<String, javafx.scene.control.Control> controls = formGenerator.getFormComponents();
            assertEquals("历史标题", ((TextField) controls.get("title")).getText());
            assertEquals("30", controls.get("steps").toString());
            assertEquals("480", ((ComboBox<?>) controls.get("size")).getValue());
        });

        // A second manager with its own generator still lists the entry, which shows it was read
        // from the files rather than kept in memory.
        VBox[] reopened = new VBox[1];
        onFx(() -> panel(new DynamicFormGenerator(null), reopened));
        await("entry read back from disk", () -> buttons(reopened[0], "使用") == 1);

        // Deleting asks for confirmation, then removes both the listed entry and its file.
        startFx(() -> labeled(panel[0], Button.class, "删除").fire());
        press(dialog("删除确认"), ButtonType.OK);
        await("entry removed", () -> buttons(panel[0], "使用") == 0);
        assertEquals(0, new File("history").listFiles((d, n) -> n.startsWith(APP + "_")).length);
    }
}
