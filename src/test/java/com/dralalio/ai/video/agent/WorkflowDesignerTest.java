/*
 * Tests the WorkflowDesigner window through its controls. The chat test checks that the second
 * turn's prompt contains the first answer under [助手], and that clearing the chat drops earlier
 * turns but keeps the [系统指令] rules. The canvas test writes two app configs, places them, connects
 * them by field and names the workflow wf-manual. It then asks the AI for WORKFLOW, applies it and
 * undoes it, applies it again and saves it, and finally reads task_configs/wf-ai.json back with
 * Jackson to check the steps, input values and derived inputs.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dralalio.ai.video.agent.beans.TaskConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

class WorkflowDesignerTest {

    /**
     * Two cooperating steps: the transcribe step's audio is taken from the extract step's
     * endpoint, and lang is a fixed value. The extract step's {wf-extract.video} is the only value
     * left for the user to supply.
     */
    static final String WORKFLOW = """
            {"app_id": "wf-ai", "name": "AI工作流", "description": "提取并转写", "author": "AI", "is_cooperation": true,
             "batch": [
               {"name": "提取音频", "env_name": "wf-ai", "cooperation_id": "wf-extract_step1",
                "cooperation": {"app_id": "wf-extract", "inputs": [{"field_name": "video", "value": "{wf-extract.video}"}]}},
               {"name": "语音转写", "env_name": "wf-ai", "cooperation_id": "wf-transcribe_step1",
                "cooperation": {"app_id": "wf-transcribe", "inputs": [{"field_name": "audio", "value": "endpoint://wf-extract_step1"},
                  {"field_name": "lang", "value": "zh", "input_value_type": "DEFAULT_VALUE"}]}}]}
            """;

    @SuppressWarnings("unchecked")
    static <T> ComboBox<T> combo(WorkflowDesigner designer, int index) {
        // Combos are picked by scene order; the canvas test uses 0 as the source step, 1 as the
        // target step and 2 as the target's field.
        return all(designer.getScene().getRoot(), ComboBox.class).get(index);
    }

    static Button button(WorkflowDesigner designer, String text) {
        return labeled(designer.getScene().getRoot(), Button.class, text);
    }

    /** Sends a message in the AI chat and returns what the model answered (the debug log of that turn). */
    static String send(WorkflowDesigner designer, String message) throws Exception {
        runFx(() -> {
            // The chat input is the TextArea whose prompt text starts with 例如.
            all(designer.getScene().getRoot(), TextArea.class).stream()
                    .filter(a -> a.getPromptText() != null && a.getPromptText().startsWith("例如")).findFirst().get().setText(message);
            button(designer, "发送").fire();
        });
        // A turn counts as answered once [完成] appears in the debug log.
        await("the answer", () -> debugLog(designer).contains("[完成]"));
        return onFx(() -> debugLog(designer));
    }

    static String debugLog(WorkflowDesigner designer) {
        // The debug log is the TextArea whose text starts with the API-call marker; an empty
        // string is returned until one does.
        return all(designer.getScene().getRoot(), TextArea.class).stream().map(TextArea::getText)
                .filter(t -> t.startsWith("[开始] 正在调用AI API")).findFirst().orElse("");
    }

    @Test
    void laterTurnsCarryTheEarlierAnswersAndAClearedChatKeepsItsRules() throws Exception {
        StandIns.backend(); // with no JSON in the conversation, the stand-in says the whole prompt back
        WorkflowDesigner designer = onFx(() -> {
            WorkflowDesigner d = new WorkflowDesigner();
            d.show();
            return d;
        });
        // The first turn has no earlier answer, so its prompt has no [助手] section.
        assertFalse(send(designer, "第一条需求").contains("[助手]"));
        // The second prompt carries the first answer under [助手], directly followed by the [系统指令]
        // block.
        assertTrue(send(designer, "第二条需求").contains("[助手]\n[系统指令]"));
        startFx(() -> button(designer, "清空").fire());
        press(dialog("清空对话"), ButtonType.OK);
        String afterClear = send(designer, "第三条需求");
        assertTrue(afterClear.contains("[系统指令]"));
        // After clearing, the rules are still sent, but the second message is gone.
        assertFalse(afterClear.contains("第二条需求"));
    }

    @Test
    void appsArePlacedConnectedReplacedByAnAiWorkflowUndoneAndSaved() throws Exception {
        StandIns.backend();
        Files.createDirectories(Path.of("task_configs"));
        Files.writeString(Path.of("task_configs/wf-extract.json"), """
                {"app_id": "wf-extract", "name": "音频提取", "endpoint": "/tmp/out/audio.wav",
                 "inputs": [{"label": "视频", "field_name": "video", "type": "file", "required": true}], "batch": []}""");
        Files.writeString(Path.of("task_configs/wf-transcribe.json"), """
                {"app_id": "wf-transcribe", "name": "语音转写",
                 "inputs": [{"label": "音频", "field_name": "audio", "type": "file"},
                            {"label": "语言", "field_name": "lang", "type": "select", "options": [{"label": "中文", "value": "zh"}]}], "batch": []}""");
        // Removed so that the file read at the end can only come from this run's save.
        Files.deleteIfExists(Path.of("task_configs/wf-ai.json"));

        WorkflowDesigner designer = onFx(() -> {
            WorkflowDesigner d = new WorkflowDesigner();
            d.show();
            return d;
        });
        runFx(() -> {
            @SuppressWarnings("unchecked")
            ListView<String> apps = all(designer.getScene().getRoot(), ListView.class).stream()
                    .filter(l -> l.getItems().containsAll(List.of("wf-extract", "wf-transcribe"))).findFirst().orElseThrow();
            apps.getSelectionModel().select("wf-extract");
            button(designer, "添加到画布").fire();
            apps.getSelectionModel().select("wf-transcribe");
            button(designer, "添加到画布").fire();
            combo(designer, 0).setValue("wf-extract_step1");
            combo(designer, 1).setValue("wf-transcribe_step1");
            // Choosing the target step fills the field combo with that app's inputs, in the order
            // of its config.
            assertEquals(List.of("audio", "lang"), combo(designer, 2).getItems());
            combo(designer, 2).setValue("audio");
            button(designer, "连接").fire();
            assertEquals(List.of(new WorkflowDesigner.Connection("wf-extract_step1", "wf-transcribe_step1", "audio")), designer.getConnections());
            // The first TextField holds the workflow's app id.
            all(designer.getScene().getRoot(), TextField.class).get(0).setText("wf-manual");
        });

        runFx(() -> {
            TextArea input = all(designer.getScene().getRoot(), TextArea.class).stream()
                    .filter(a -> a.getPromptText() != null && a.getPromptText().startsWith("例如")).findFirst().get();
            input.setText("请按这个配置生成：\n```json\n" + WORKFLOW + "\n```");
            button(designer, "发送").fire();
        });
        // The apply button stays disabled until a reply containing a workflow has been received.
        await("AI workflow received", () -> !button(designer, "应用到画布").isDisable());
        startFx(() -> button(designer, "应用到画布").fire());
        // Applying over the manually built canvas asks before replacing it.
        press(dialog("未保存的更改"), ButtonType.OK);
        press(dialogSaying("工作流已成功加载到画布！"), ButtonType.OK);
        assertEquals("wf-ai", onFx(designer::getAppId));
        assertEquals(List.of("wf-extract_step1", "wf-transcribe_step1"), onFx(() -> List.copyOf(designer.getAppNodes().keySet())));
        assertEquals("语音转写", onFx(() -> designer.getAppNodes().get("wf-transcribe_step1").getAppName()));

        // Undo restores the state from before the apply: app id wf-manual and the manually placed
        // extract node.
        startFx(() -> button(designer, "撤销").fire());
        press(dialogSaying("已恢复到上一个状态"), ButtonType.OK);
        assertEquals("wf-manual", onFx(designer::getAppId));
        assertEquals("音频提取", onFx(() -> designer.getAppNodes().get("wf-extract_step1").getAppName()));

        // The AI workflow can be applied a second time after the undo; the save that follows
        // writes the wf-ai file read below.
        startFx(() -> button(designer, "应用到画布").fire());
        press(dialog("未保存的更改"), ButtonType.OK);
        press(dialogSaying("工作流已成功加载到画布！"), ButtonType.OK);
        startFx(() -> button(designer, "保存工作流").fire());
        press(dialogSaying("工作流已保存到"), ButtonType.OK);

        // Unknown properties are ignored, so fields that TaskConfig lacks do not make reading the
        // saved file fail.
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        TaskConfig saved = objectMapper.readValue(new File("task_configs/wf-ai.json"), TaskConfig.class);
        assertTrue(saved.isCooperation());
        assertEquals(List.of("wf-extract", "wf-transcribe"), saved.getBatch().stream().map(b -> b.getCooperation().getApp_id()).toList());
        assertEquals("wf-extract_step1", saved.getBatch().get(0).getCooperation_id());
        // The value of the first input of the extract step, read from the saved file.
        assertEquals("{wf-extract.video}", saved.getBatch().get(0).getCooperation().getInputs().get(0).getValue());
        assertEquals("endpoint://wf-extract_step1", saved.getBatch().get(1).getCooperation().getInputs().get(0).getValue());
        assertEquals("zh", saved.getBatch().get(1).getCooperation().getInputs().get(1).getValue());
        // Only the unresolved {wf-extract.video} value becomes an input of the saved workflow; the
        // connected audio and the fixed lang do not.
        assertEquals(List.of("wf-extract.video"), saved.getInputs().stream().map(DynamicFormGenerator.InputConfig::getFieldName).toList());
    }
}
