package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.dralalio.ai.video.agent.beans.TaskConfig;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;
import javafx.stage.Window;

import standin.BackendStandIn;

/** The main window, started the way Launcher starts it, against the backend stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

    static final String PROVIDER = "com.dralalio.pay.server.PpioProductService";
    static String instanceId;
    static Stage main;

    @BeforeAll
    static void launch() throws Exception {
        PIDUtil.savePidToFile(UUID.randomUUID().toString().replace("-", ""));
        instanceId = StandIns.rentHost(PIDUtil.getPid());
        Path configs = Files.createDirectories(Path.of("task_configs"));
        try (var files = Files.list(configs)) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        }
        Files.copy(Path.of("../../task_configs/text-report-demo.json"), configs.resolve("text-report-demo.json"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(configs.resolve("report-flow.json"), """
                {"app_id": "report-flow", "name": "报告工作流", "is_cooperation": true,
                 "inputs": [{"label": "文本文件", "field_name": "text-report-demo.source_file", "type": "file"}],
                 "batch": [{"name": "报告", "env_name": "report-flow", "cooperation_id": "text-report-demo_step1",
                            "cooperation": {"app_id": "text-report-demo", "inputs": [{"field_name": "source_file", "value": "{text-report-demo.source_file}"}]}}]}""");
        java.util.Properties settings = new java.util.Properties(); // saved as the program saves them
        settings.setProperty("task.type", "文本报告示例");
        settings.setProperty("param.title", "恢复的标题");
        settings.setProperty("server.address", "gpu-node.example");
        try (var out = Files.newOutputStream(Path.of("ai_video_config.properties"))) {
            settings.store(out, null);
        }
        Thread launcher = new Thread(() -> Launcher.main(new String[0]), "launcher");
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 30000;
        while (main == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            try {
                Platform.runLater(() -> main = (Stage) Window.getWindows().stream()
                        .filter(w -> w instanceof Stage s && "OctopusAI - Beta".equals(s.getTitle())).findFirst().orElse(null));
            } catch (IllegalStateException toolkitNotYetStarted) {
                // Launcher has not started JavaFX yet
            }
        }
        assertNotNull(main, "main window");
    }

    static Parent root() {
        return main.getScene().getRoot();
    }

    @SuppressWarnings("unchecked")
    static ComboBox<TaskConfig> apps() {
        return all(root(), ComboBox.class).stream().filter(c -> c.getItems().stream().anyMatch(i -> i instanceof TaskConfig)).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    static ComboBox<GpuInstanceManager.Billing> hosts() {
        return all(root(), ComboBox.class).stream().filter(c -> c.getItems().stream().anyMatch(i -> i instanceof GpuInstanceManager.Billing)).findFirst().orElse(null);
    }

    static TextField textFieldWith(String text) {
        return all(root(), TextField.class).stream().filter(f -> text.equals(f.getText())).findFirst().orElse(null);
    }

    static MenuItem menuItem(String text) {
        return all(root(), MenuButton.class).stream().flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().get();
    }

    static String status() throws Exception {
        return new GpuInstanceManager().getGpuInstance(PROVIDER, instanceId).getStatus();
    }

    @Test
    @Order(1)
    void startListsTheAppsRestoresTheSettingsAndLoadsTheHosts() throws Exception {
        await("host list", () -> hosts() != null);
        runFx(() -> {
            assertEquals(List.of("报告工作流", "文本报告示例"), apps().getItems().stream().map(TaskConfig::getName).toList());
            assertEquals("文本报告示例", apps().getValue().getName());
            assertNotNull(textFieldWith("恢复的标题"));
            assertEquals(instanceId, hosts().getItems().get(0).getInstanceId());
        });
    }

    @Test
    @Order(2)
    void refreshKeepsTheTypedValues() throws Exception {
        runFx(() -> {
            textFieldWith("恢复的标题").setText("新输入的标题");
            labeled(root(), Button.class, "刷新").fire();
        });
        await("form rebuilt with the typed value", () -> textFieldWith("新输入的标题") != null && apps().getItems().size() == 2);
    }

    @Test
    @Order(3)
    void selectingAHostFillsTheSshFieldsAndItsActionsChangeItsState() throws Exception {
        await("host selected", () -> hosts().getValue() != null && textFieldWith("2222") != null);
        runFx(() -> {
            assertNotNull(textFieldWith("127.0.0.1"));
            assertNotNull(textFieldWith("gpuhost"));
            assertEquals("gpuhost-standin", all(root(), PasswordField.class).get(0).getText());
        });
        await("running host: start disabled, stop enabled", () -> menuItem("启动").isDisable() && !menuItem("停止").isDisable());

        startFx(() -> menuItem("停止").fire());
        press(dialog("确认"), ButtonType.OK);
        await("stopped", () -> "exited".equals(status()) && !menuItem("启动").isDisable() && menuItem("停止").isDisable());

        startFx(() -> menuItem("重启").fire());
        await("restarted", () -> "running".equals(status()));

        runFx(() -> {});
        startFx(() -> menuItem("停止").fire());
        press(dialog("确认"), ButtonType.OK);
        await("stopped again", () -> "exited".equals(status()) && !menuItem("启动").isDisable());
        BackendStandIn.markTaken(instanceId);
        startFx(() -> menuItem("启动").fire());
        press(dialog("主机被他人占用"), ButtonType.OK);
        await("restored", () -> "running".equals(status()));
    }

    @Test
    @Order(4)
    void portKeepsDigitsAndThePasswordIsCopied() throws Exception {
        runFx(() -> {
            TextField port = textFieldWith("2222");
            port.setText("22a2-2");
            assertEquals("2222", port.getText());
            labeled(root(), Hyperlink.class, "复制密码").fire();
            assertEquals("gpuhost-standin", Clipboard.getSystemClipboard().getString());
        });
    }

    @Test
    @Order(5)
    void clearLogEmptiesTheLog() throws Exception {
        await("log has text", () -> all(root(), TextArea.class).stream().anyMatch(a -> a.getText().contains("已复制到剪贴板")));
        runFx(() -> labeled(root(), Button.class, "清空日志").fire());
        await("log cleared", () -> all(root(), TextArea.class).stream().noneMatch(a -> a.getText().contains("已复制到剪贴板")));
    }

    @Test
    @Order(6)
    void balancePidAndImageWindowsOpenFromTheirLinks() throws Exception {
        for (String[] link : new String[][] {{"余额管理", "微信支付 - GPU服务器租赁"}, {"PID管理", "PID管理"}, {"镜像管理", "镜像管理"}}) {
            startFx(() -> labeled(root(), Hyperlink.class, link[0]).fire());
            Stage opened = window(link[1]);
            runFx(opened::close);
        }
        startFx(() -> labeled(root(), Hyperlink.class, "导出镜像").fire());
        runFx(() -> assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && "导出Docker镜像".equals(s.getTitle()))));
        startFx(() -> labeled(root(), Hyperlink.class, "导入镜像").fire());
        runFx(() -> assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && "导入Docker镜像".equals(s.getTitle()))));
    }
}
