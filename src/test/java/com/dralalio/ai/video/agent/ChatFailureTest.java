/*
 * Checks how three windows report a failed chat: the app generator shows a 生成失败 dialog, prompt
 * extension shows a dialog and leaves the prompt as it was, and the workflow designer adds an
 * error entry to its chat list. Each wait polls the FX thread until the message appears.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import standin.ReadmeStandIn;

/** The backend, and so its chat model, is not started in this JVM: every chat fails. */
class ChatFailureTest {

    @Test
    void theAppGeneratorShowsTheChatError() throws Exception {
        // The README is served, so the build reaches the chat call whose error the dialog then
        // reports.
        Path repo = Files.createDirectories(ReadmeStandIn.repositories.resolve("demo-org/offline"));
        Files.writeString(repo.resolve("README.md"), "# Offline\n");
        ReadmeStandIn.start();
        AIModelGenerator generator = onFx(() -> {
            AIModelGenerator g = new AIModelGenerator();
            g.show();
            return g;
        });
        runFx(() -> {
            // A ModelScope model URL whose owner and name match the served repository path.
            all(generator.getScene().getRoot(), TextField.class).get(0).setText("https://www.modelscope.cn/models/demo-org/offline");
            labeled(generator.getScene().getRoot(), Button.class, "立即构建").fire();
        });
        press(dialogSaying("生成失败: API错误:"), ButtonType.OK);
    }

    @Test
    void aFailedPromptExtensionKeepsThePromptAndSaysWhy() throws Exception {
        PromptTextArea area = PromptTextAreaTest.shown("一只猫在草地上奔跑");
        // PromptTextAreaTest's helpers show an area holding this prompt and choose its 扩展提示词 menu
        // item.
        PromptTextAreaTest.menu(area, "扩展提示词");
        press(dialogSaying("扩展提示词失败: "), ButtonType.OK);
        // After the error dialog is dismissed the original prompt is still there.
        assertEquals("一只猫在草地上奔跑", onFx(area::getText));
    }

    @Test
    void theWorkflowChatShowsTheChatError() throws Exception {
        WorkflowDesigner designer = onFx(() -> {
            WorkflowDesigner d = new WorkflowDesigner();
            d.show();
            return d;
        });
        runFx(() -> {
            // The chat input is picked out by its prompt text starting with 例如 rather than by its
            // position.
            all(designer.getScene().getRoot(), TextArea.class).stream()
                    .filter(a -> a.getPromptText() != null && a.getPromptText().startsWith("例如")).findFirst().get().setText("创建一个工作流");
            labeled(designer.getScene().getRoot(), Button.class, "发送").fire();
        });
        // Passes once any ListView holds a ChatMessage whose content starts with the ❌ 错误 prefix.
        await("error shown in the chat", () -> all(designer.getScene().getRoot(), ListView.class).stream()
                .anyMatch(l -> l.getItems().stream().anyMatch(m -> m instanceof AIWorkflowGenerator.ChatMessage c
                        && c.getContent() != null && c.getContent().startsWith("❌ 错误: "))));
    }
}
