/*
 * Opens the main window through MainWindows.launch with saved settings for the task type, a title
 * parameter and a server address, plus one workflow config. In @Order sequence it checks the app
 * list and restored values, refresh, host selection filling the SSH fields, and stop, restart and
 * start from the host menu. It also checks port filtering, copying the password, clearing the log,
 * and the links that open other windows. Tests share the window and the instanceId returned by
 * launch, and later ones depend on earlier ones, such as the log text produced in test 4.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static com.dralalio.ai.video.agent.MainWindows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import com.dralalio.ai.video.agent.beans.TaskConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;


import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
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

    static String instanceId;

    @BeforeAll
    static void launch() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("task.type", "文本报告示例");
        settings.setProperty("param.title", "恢复的标题");
        settings.setProperty("server.address", "gpu-node.example");
        // The workflow has one optional file input, mapped to text-report-demo's source_file.
        instanceId = MainWindows.launch(settings, """
                {"app_id": "report-flow", "name": "报告工作流", "is_cooperation": true,
                 "inputs": [{"label": "文本文件", "field_name": "text-report-demo.source_file", "type": "file"}],
                 "batch": [{"name": "报告", "env_name": "report-flow", "cooperation_id": "text-report-demo_step1",
                            "cooperation": {"app_id": "text-report-demo", "inputs": [{"field_name": "source_file", "value": "{text-report-demo.source_file}"}]}}]}""");
    }

    /**
     * Current backend status of the launched instance.
     */
    static String status() throws Exception {
        return MainWindows.status(instanceId);
    }

    @Test
    @Order(1)
    void startListsTheAppsRestoresTheSettingsAndLoadsTheHosts() throws Exception {
        await("host list", () -> hosts() != null);
        runFx(() -> {
            // Both apps are listed; task.type selects the report app, and param.title is restored
            // into its title field.
            assertEquals(List.of("报告工作流", "文本报告示例"), apps().getItems().stream().map(TaskConfig::getName).toList());
            assertEquals("文本报告示例", apps().getValue().getName());
            assertNotNull(textFieldWith("恢复的标题"));
            // The first host listed is the launched instance.
            assertEquals(instanceId, hosts().getItems().get(0).getInstanceId());
        });
    }

    @Test
    @Order(2)
    void refreshKeepsTheTypedValues() throws Exception {
        runFx(() -> {
            textFieldWith("恢复的标题").setText("新输入的标题");
            // The refresh rebuilds the form asynchronously, so the typed title is waited for
            // rather than checked at once.
            labeled(root(), Button.class, "刷新").fire();
        });
        await("form rebuilt with the typed value", () -> textFieldWith("新输入的标题") != null && apps().getItems().size() == 2);
    }

    @Test
    @Order(3)
    void selectingAHostFillsTheSshFieldsAndItsActionsChangeItsState() throws Exception {
        // Selecting the host fills address, port, user and password from it, replacing the
        // server.address value from the settings.
        await("host selected", () -> hosts().getValue() != null && textFieldWith("2222") != null);
        runFx(() -> {
            assertNotNull(textFieldWith("127.0.0.1"));
            assertNotNull(textFieldWith("gpuhost"));
            assertEquals("gpuhost-standin", all(root(), PasswordField.class).get(0).getText());
        });
        // Menu items follow the status: running disables 启动 and enables 停止, and exited swaps them.
        await("running host: start disabled, stop enabled", () -> menuItem("启动").isDisable() && !menuItem("停止").isDisable());

        // 停止 asks for confirmation, whereas 重启 below does not.
        startFx(() -> menuItem("停止").fire());
        press(dialog("确认"), ButtonType.OK);
        await("stopped", () -> "exited".equals(status()) && !menuItem("启动").isDisable() && menuItem("停止").isDisable());

        startFx(() -> menuItem("重启").fire());
        await("restarted", () -> "running".equals(status()));

        // The empty FX call runs after any queued FX work, before the next menu item is fired.
        runFx(() -> {});
        startFx(() -> menuItem("停止").fire());
        press(dialog("确认"), ButtonType.OK);
        await("stopped again", () -> "exited".equals(status()) && !menuItem("启动").isDisable());
        // With the host marked taken, 启动 shows the 主机被他人占用 dialog; after OK the host is restored
        // and ends up running.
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
            // The port field drops every non-digit, so 22a2-2 becomes 2222.
            port.setText("22a2-2");
            assertEquals("2222", port.getText());
            // 复制密码 puts the password on the system clipboard and logs 已复制到剪贴板, which test 5 waits
            // for.
            labeled(root(), Hyperlink.class, "复制密码").fire();
            assertEquals("gpuhost-standin", Clipboard.getSystemClipboard().getString());
        });
    }

    @Test
    @Order(5)
    void clearLogEmptiesTheLog() throws Exception {
        await("log has text", () -> all(root(), TextArea.class).stream().anyMatch(a -> a.getText().contains("已复制到剪贴板")));
        // After 清空日志, no log area still holds the copy message.
        runFx(() -> labeled(root(), Button.class, "清空日志").fire());
        await("log cleared", () -> all(root(), TextArea.class).stream().noneMatch(a -> a.getText().contains("已复制到剪贴板")));
    }

    @Test
    @Order(6)
    void balancePidAndImageWindowsOpenFromTheirLinks() throws Exception {
        // Each pair is a link's text and the title of the window it opens; each window is closed
        // before the next link is fired.
        for (String[] link : new String[][] {{"余额管理", "微信支付 - GPU服务器租赁"}, {"PID管理", "PID管理"}, {"镜像管理", "镜像管理"}}) {
            startFx(() -> labeled(root(), Hyperlink.class, link[0]).fire());
            Stage opened = window(link[1]);
            runFx(opened::close);
        }
        // The export and import windows are checked only by title among the open windows and are
        // left open.
        startFx(() -> labeled(root(), Hyperlink.class, "导出镜像").fire());
        runFx(() -> assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && "导出Docker镜像".equals(s.getTitle()))));
        startFx(() -> labeled(root(), Hyperlink.class, "导入镜像").fire());
        runFx(() -> assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && "导入Docker镜像".equals(s.getTitle()))));
    }
}
