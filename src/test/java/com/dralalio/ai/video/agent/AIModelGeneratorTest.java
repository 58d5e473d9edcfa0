/*
 * Drives the AIModelGenerator window end to end from the test thread, one JavaFX step at a time.
 * The first test builds an app config from a repository README, checks the JSON preview and saves
 * it to task_configs. The second reopens that config in edit mode for error debugging and switches
 * modes before saving. Both use task_configs/demo-org-voice.json in the working directory: the
 * first deletes it beforehand and the second writes it from CONFIG, so neither depends on the
 * other's leftovers.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import standin.ReadmeStandIn;

class AIModelGeneratorTest {

    /**
     * Minimal app config: one textarea input and one batch step; app_id and name are the values
     * read back.
     */
    static final String CONFIG = "{\"app_id\": \"demo-org-voice\", \"name\": \"语音合成\", \"inputs\": [{\"label\": \"文本\", \"field_name\": \"text\", \"type\": \"textarea\"}],"
            + " \"batch\": [{\"name\": \"合成\", \"env_name\": \"voice\", \"commands\": [\"python tts.py\"]}]}";

    /**
     * Builds and shows the window on the FX thread and hands it back to the test thread.
     */
    static AIModelGenerator open() throws Exception {
        return onFx(() -> {
            AIModelGenerator generator = new AIModelGenerator();
            generator.show();
            return generator;
        });
    }

    /**
     * Returns the first TextArea text starting with a brace, taken as the JSON preview, or an
     * empty string while there is none.
     */
    static String preview(AIModelGenerator generator) throws Exception {
        return onFx(() -> all(generator.getScene().getRoot(), TextArea.class).stream().filter(a -> !a.isEditable() || a.getText().startsWith("{"))
                .map(TextArea::getText).filter(t -> t.startsWith("{")).findFirst().orElse(""));
    }

    @Test
    void newAppFromAGithubReadmeIsPreviewedAndSaved() throws Exception {
        // The repository path demo-org/voice matches the GitHub URL typed below, and its README
        // embeds CONFIG in a fenced json block.
        Path repo = Files.createDirectories(ReadmeStandIn.repositories.resolve("demo-org/voice"));
        Files.writeString(repo.resolve("README.md"), "# Voice\n\n配置示例：\n\n```json\n" + CONFIG + "\n```\n");
        ReadmeStandIn.start();
        StandIns.backend();
        Files.createDirectories(Path.of("task_configs"));
        // Removing a leftover file lets the existence check after saving prove this run wrote it.
        Files.deleteIfExists(Path.of("task_configs/demo-org-voice.json"));

        AIModelGenerator generator = open();
        runFx(() -> {
            all(generator.getScene().getRoot(), TextField.class).get(0).setText("https://github.com/demo-org/voice");
            // Typing the URL and pressing build happen in one FX step; the success dialog shows
            // later and is awaited from the test thread.
            labeled(generator.getScene().getRoot(), Button.class, "立即构建").fire();
        });
        press(dialogSaying("配置生成成功！"), ButtonType.OK);
        assertEquals("demo-org-voice", new JSONObject(preview(generator)).getString("app_id"));

        // Started without waiting because saving opens the blocking 保存应用配置 window, which enterInto
        // answers with Enter until the file exists.
        startFx(() -> labeled(generator.getScene().getRoot(), Button.class, "保存配置").fire());
        enterInto("保存应用配置", () -> Files.exists(Path.of("task_configs/demo-org-voice.json")));
        press(dialogSaying("保存成功！"), ButtonType.OK);
        // Once the success dialog is dismissed the window closes by itself and reports
        // isConfigSaved.
        await("window closed", () -> !generator.isShowing());
        assertTrue(generator.isConfigSaved());
        assertEquals("语音合成", new JSONObject(Files.readString(Path.of("task_configs/demo-org-voice.json"))).getString("name"));
    }

    @Test
    void editModeAndTheErrorDebuggerWorkOnAnExistingApp() throws Exception {
        StandIns.backend();
        Files.createDirectories(Path.of("task_configs"));
        Files.writeString(Path.of("task_configs/demo-org-voice.json"), new JSONObject(CONFIG).toString(2));

        AIModelGenerator generator = open();
        // The checks below expect edit mode, the app chosen as name plus id, and a request text
        // holding 【AI调试模式】 together with the traceback.
        runFx(() -> generator.configureForErrorDebug("demo-org-voice", "Traceback: ModuleNotFoundError: No module named 'torch'"));
        runFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<String> mode = all(generator.getScene().getRoot(), ComboBox.class).get(0);
            assertEquals("编辑应用", mode.getValue());
            assertEquals("语音合成 (demo-org-voice)", all(generator.getScene().getRoot(), ComboBox.class).get(1).getValue().toString());
            assertTrue(all(generator.getScene().getRoot(), TextArea.class).stream()
                    .anyMatch(a -> a.getText().contains("【AI调试模式】") && a.getText().contains("No module named 'torch'")));
            labeled(generator.getScene().getRoot(), Button.class, "立即构建").fire();
        });
        press(dialogSaying("配置修改成功！"), ButtonType.OK);
        assertEquals("demo-org-voice", new JSONObject(preview(generator)).getString("app_id"));

        runFx(() -> { // another mode: the edited config is no longer saved
            @SuppressWarnings("unchecked")
            ComboBox<String> mode = all(generator.getScene().getRoot(), ComboBox.class).get(0);
            // After switching to 新建应用, 保存配置 finds nothing to save and says 没有可保存的配置 in a text area
            // instead of opening a save window.
            mode.setValue("新建应用");
            labeled(generator.getScene().getRoot(), Button.class, "保存配置").fire();
        });
        await("nothing to save", () -> all(generator.getScene().getRoot(), TextArea.class).stream()
                .anyMatch(a -> a.getText().contains("没有可保存的配置")));
    }
}
