/*
 * Runs tasks from the main window on the local GPU host account under HOST_HOME in a fixed @Order
 * sequence, sharing one window, the instance id, the input file and the address field set in
 * launch. Three extra app configs are given to MainWindows.launch. One has a step that exits with
 * an error after uploading a folder, one sleeps so it can be stopped, and one is a workflow that
 * chains two runs of text-report-demo. Later tests rely on the init install done in test 2 and on
 * the host selection it restores. Helpers find controls by text or style class and wait on the log
 * and on 提交任务 being enabled again.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static com.dralalio.ai.video.agent.MainWindows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** Tasks run from the main window on the GPU-host stand-in (stubs/gpuhost), as a user runs them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTaskTest {

    /**
     * Home of the host's login user; test 2 reads the per-app .txt files and the conda environment
     * from here.
     */
    static final Path HOST_HOME = Path.of("/home/gpuhost");
    /**
     * Folder uploaded by FAILING; made absolute because it is formatted into the JSON.
     */
    static final Path UPLOADS = Path.of("upload-folder").toAbsolutePath();
    /**
     * formatted puts UPLOADS into source_path, and server_path uses the {upload_root} variable,
     * which must expand to the folder given in variables. The doubled backslash in the text block
     * becomes an escaped quote in the JSON. The step exits with a message, so it fails with that
     * text in the log.
     */
    static final String FAILING = """
            {"app_id": "broken-demo", "name": "出错示例", "inputs": [], "installs": [],
             "variables": {"upload_root": "/tmp/upload-demo"}, "uploads": [{"source_path": "%s", "server_path": "{upload_root}/assets"}],
             "batch": [{"name": "加载模型", "env_name": "text-report", "commands": ["python3 -c \\"raise SystemExit('模型文件不存在')\\""]}]}""".formatted(UPLOADS);
    static final String SLOW = """
            {"app_id": "slow-demo", "name": "长任务示例", "inputs": [], "installs": [], "server_output_file": "slow-demo.txt",
             "batch": [{"name": "长时间运行", "env_name": "text-report", "commands": ["echo 开始长任务 endpoint://missing", "sleep 60"]}]}""";
    static final String WORKFLOW = """
            {"app_id": "report-flow", "name": "报告工作流", "is_cooperation": true,
             "server_output_file": "/tmp/outputs/text-report-demo/report.txt",
             "inputs": [{"label": "文本文件", "field_name": "text-report-demo.source_file", "type": "file", "required": true}],
             "batch": [
               {"name": "第一份报告", "env_name": "report-flow", "cooperation_id": "text-report-demo_step1",
                "cooperation": {"app_id": "text-report-demo", "inputs": [
                  {"field_name": "source_file", "value": "{text-report-demo.source_file}"}, {"field_name": "title", "value": "流程报告"},
                  {"field_name": "repeat", "value": "1"}, {"field_name": "style", "value": "lower"}]}},
               {"name": "第二份报告", "env_name": "report-flow", "cooperation_id": "text-report-demo_step2",
                "cooperation": {"app_id": "text-report-demo", "inputs": [
                  {"field_name": "source_file", "value": "endpoint://text-report-demo_step1"}, {"field_name": "title", "value": "file://{text-report-demo.source_file}"},
                  {"field_name": "repeat", "value": "1"}, {"field_name": "style", "value": "upper"}]}}]}""";

    static String instanceId;
    static Path input;
    static TextField address;

    @BeforeAll
    static void launch() throws Exception {
        // Marker files and upload folders are removed first, including a folder literally named
        // {upload_root} under the home. Test 2 then sees the files written fresh, and the folder's
        // absence shows the variable was expanded.
        for (String app : List.of("text-report-demo", "broken-demo", "slow-demo")) {
            Files.deleteIfExists(HOST_HOME.resolve(app + ".txt"));
        }
        new ProcessBuilder("rm", "-rf", "/tmp/upload-demo", HOST_HOME.resolve("{upload_root}").toString()).start().waitFor();
        Files.writeString(Files.createDirectories(UPLOADS).resolve("a.txt"), "甲");
        Files.writeString(UPLOADS.resolve("b.txt"), "乙");
        Properties settings = new Properties();
        // The saved task.type decides which app is selected when the window opens.
        settings.setProperty("task.type", "文本报告示例");
        instanceId = MainWindows.launch(settings, FAILING, SLOW, WORKFLOW);
        input = Files.writeString(Path.of("input.txt").toAbsolutePath(), "hello 你好\n");
        // The host counts as selected once its port has been filled into a field; the address
        // field found then is kept for the tests.
        await("host selected", () -> hosts().getValue() != null && textFieldWith("2222") != null);
        address = onFx(() -> textFieldWith("127.0.0.1"));
    }

    /** The task log (call on the FX thread). */
    static String log() {
        // The log is the TextArea with style class log-area; an empty string is returned when none
        // is found, so await conditions just stay false.
        return all(root(), TextArea.class).stream().filter(a -> a.getStyleClass().contains("log-area"))
                .map(TextArea::getText).findFirst().orElse("");
    }

    static Button button(String text) {
        // Returns null when no button has that text, which is why awaitIdle checks for null first.
        return all(root(), Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    static void choose(String appName) throws Exception {
        // Chooses the app by display name; get() fails the test if no app has that name.
        runFx(() -> apps().setValue(apps().getItems().stream().filter(t -> t.getName().equals(appName)).findFirst().get()));
    }

    static void chooseFile() throws Exception {
        // Writes the input path straight into the field prompted 请选择文件, skipping the file chooser.
        runFx(() -> all(root(), TextField.class).stream().filter(f -> "请选择文件".equals(f.getPromptText())).findFirst().get().setText(input.toString()));
    }

    static void submit() throws Exception {
        // Clearing and firing happen in one FX call, so later log checks see only this task's
        // lines.
        runFx(() -> {
            all(root(), TextArea.class).stream().filter(a -> a.getStyleClass().contains("log-area")).findFirst().get().clear();
            button("提交任务").fire();
        });
    }

    static void awaitIdle() throws Exception {
        // A task is treated as finished once 提交任务 exists and is enabled again.
        await("task finished", () -> button("提交任务") != null && !button("提交任务").isDisable());
    }

    static String newestResult(String app) throws Exception {
        File[] results = new File("results/" + app).listFiles();
        assertNotNull(results);
        // Sorting by file name makes the last file the newest only while result names sort in time
        // order.
        java.util.Arrays.sort(results);
        return Files.readString(results[results.length - 1].toPath());
    }

    @Test
    @Order(1)
    void emptyServerFieldsABadPortAndAMissingInputAreRefused() throws Exception {
        PasswordField password = onFx(() -> all(root(), PasswordField.class).get(0));
        TextField port = onFx(() -> textFieldWith("2222"));
        // Four submits in one FX call, each with one thing broken: empty address, empty password,
        // port 99999 (outside 1-65535), then valid server fields with the required file missing.
        // Each refusal is logged and no task starts, so the button stays enabled.
        runFx(() -> {
            address.setText("");
            button("提交任务").fire();
            address.setText("127.0.0.1");
            password.setText("");
            button("提交任务").fire();
            password.setText("gpuhost-standin");
            port.setText("99999");
            button("提交任务").fire();
            port.setText("2222");
            button("提交任务").fire();
        });
        await("refusals logged", () -> log().contains("错误: 服务器地址不能为空") && log().contains("错误: 密码不能为空")
                && log().contains("错误: 端口号必须在1-65535之间") && log().contains("错误: 文本文件 是必填项"));
        assertFalse(onFx(() -> button("提交任务").isDisable()));
    }

    @Test
    @Order(2)
    void aTaskOnAHostNotInitialisedLeadsToTheInitInstall() throws Exception {
        TextField port = onFx(() -> textFieldWith("2222"));
        TextField user = onFx(() -> textFieldWith("gpuhost"));
        PasswordField password = onFx(() -> all(root(), PasswordField.class).get(0));
        runFx(() -> { // typed in by hand, with no rented host selected, and 完成后关机 on: no host to stop
            hosts().setValue(null);
            address.setText("127.0.0.1");
            port.setText("2222");
            user.setText("gpuhost");
            password.setText("gpuhost-standin");
            // fire toggles 完成后关机 on for this run.
            labeled(root(), CheckBox.class, "完成后关机").fire();
        });
        chooseFile();
        submit();
        // Submitting to a host that is not yet initialised opens the 初始化安装选择 dialog and logs that
        // initialisation is needed.
        DialogPane choice = dialog("初始化安装选择");
        await("told so", () -> log().contains("服务器需要进行初始化操作"));
        // Ticks each checkbox whose sibling label names one of the three listed apps and clears
        // every other one.
        runFx(() -> all(choice.getContent(), CheckBox.class).forEach(c -> c.setSelected(c.getParent().getChildrenUnmodifiable().stream()
                .anyMatch(n -> n instanceof Label l && List.of("文本报告示例", "出错示例", "长任务示例").contains(l.getText())))));
        press(choice, "确认安装");
        press(dialog("初始化完成"), ButtonType.OK);
        // After the install the text-report environment exists, and each ticked app's file holds
        // 32 characters once trimmed.
        assertTrue(Files.isDirectory(HOST_HOME.resolve("miniconda3/envs/text-report")));
        for (String app : List.of("text-report-demo", "broken-demo", "slow-demo")) {
            assertEquals(32, Files.readString(HOST_HOME.resolve(app + ".txt")).trim().length(), app);
        }
        assertEquals("甲", Files.readString(Path.of("/tmp/upload-demo/assets/a.txt"))); // 出错示例's upload, a folder
        assertEquals("乙", Files.readString(Path.of("/tmp/upload-demo/assets/b.txt")));
        // No folder named literally {upload_root} was made, so the variable was expanded before
        // uploading.
        assertFalse(Files.exists(HOST_HOME.resolve("{upload_root}")));
        awaitIdle();
        // 完成后关机 is turned off again and the rented host reselected, so the later tests run on it.
        runFx(() -> {
            labeled(root(), CheckBox.class, "完成后关机").fire();
            hosts().getSelectionModel().select(0);
        });
        await("host selected again", () -> textFieldWith("2222") != null);
    }

    @Test
    @Order(3)
    void aTaskRunsItsRunsAndItsResultIsDownloadedShownAndKept() throws Exception {
        choose("文本报告示例");
        chooseFile();
        runFx(() -> {
            // The title field is found by its default text; the runs spinner is the one whose
            // value is 1, and it is raised to 2.
            textFieldWith("我的报告").setText("周报");
            @SuppressWarnings("unchecked")
            Spinner<Integer> runs = all(root(), Spinner.class).stream()
                    .filter(s -> Integer.valueOf(1).equals(s.getValue())).findFirst().get(); // 执行次数
            runs.getValueFactory().setValue(2);
        });
        submit();
        // The result viewer opens when the task ends; it is closed before waiting for idle.
        Stage viewer = window("任务结果");
        runFx(viewer::close);
        awaitIdle();
        // With limit -1, split keeps trailing empties, so parts minus one is the exact number of
        // occurrences: 2, one for each run.
        await("the step ran in each run", () -> log().split("文本报告示例 > 生成报告", -1).length - 1 == 2);
        // The newest result holds the title heading followed by the upper-cased input line twice.
        assertEquals("# 周报\nHELLO 你好\nHELLO 你好\n", newestResult("文本报告示例"));
        runFx(() -> {
            // Progress shows 2/2, and at least two 使用 history entries are listed.
            assertTrue(all(root(), Label.class).stream().anyMatch(l -> "2/2".equals(l.getText())));
            assertTrue(all(root(), Button.class).stream().filter(b -> "使用".equals(b.getText())).count() >= 2);
        });
    }

    @Test
    @Order(4)
    void sshGoesThroughTheSocks5ProxyWhenAsked() throws Exception {
        choose("文本报告示例");
        chooseFile();
        // With the proxy box ticked, the log names the SOCKS5 gateway before the result is saved;
        // the box is unticked again so later tests connect directly.
        runFx(() -> labeled(root(), CheckBox.class, "使用SSH境外代理（推荐境外主机使用）").fire());
        submit();
        awaitIdle();
        await("run through the proxy", () -> log().contains("使用SOCKS5代理: socks-gateway.example:58470") && log().contains("结果文件已保存到"));
        runFx(() -> labeled(root(), CheckBox.class, "使用SSH境外代理（推荐境外主机使用）").fire());

        // The SSH link opens a terminal titled with the ssh command; xdotool --sync waits for that
        // window (up to 20 s here) and pkill closes it.
        runFx(() -> labeled(root(), Hyperlink.class, "SSH").fire());
        Process terminal = new ProcessBuilder("xdotool", "search", "--sync", "--name", "ssh -p 2222 -- gpuhost@127.0.0.1").start();
        assertTrue(terminal.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
        new ProcessBuilder("pkill", "-f", "xterm -T ssh -p 2222").start().waitFor();
    }

    @Test
    @Order(5)
    void aWorkflowRunsItsAppsInOrder() throws Exception {
        choose("报告工作流");
        chooseFile();
        submit();
        Stage viewer = window("任务结果");
        runFx(viewer::close);
        awaitIdle();
        assertEquals("# hello 你好\n# 流程报告\nHELLO 你好\n", newestResult("报告工作流"));
    }

    @Test
    @Order(6)
    void aFailingStepReachesTheErrorDialogAndTheAiDebugger() throws Exception {
        // The upload folder is removed first, so finding b.txt afterwards proves the run uploaded
        // it again.
        new ProcessBuilder("rm", "-rf", "/tmp/upload-demo").start().waitFor();
        choose("出错示例");
        submit();
        // The error dialog is matched by its 服务器报错: prefix; after it the AI调试器 button is enabled
        // and the step's own message is in the log.
        press(dialogSaying("服务器报错:"), ButtonType.OK);
        awaitIdle();
        assertFalse(onFx(() -> button("AI调试器").isDisable()));
        await("the step's error logged", () -> log().contains("模型文件不存在"));
        assertEquals("乙", Files.readString(Path.of("/tmp/upload-demo/assets/b.txt"))); // uploaded again for the run
    }

    @Test
    @Order(7)
    void aRunningTaskIsStoppedAndTheHostStatusIsShown() throws Exception {
        new ProcessBuilder("pkill", "-u", "gpuhost", "-x", "sleep").start().waitFor(); // left by an earlier run
        choose("长任务示例");
        submit();
        // While the task runs, a host status label shows CPU and GPU usage.
        await("host status", () -> all(root(), Label.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains("CPU:") && l.getText().contains("GPU:90%")));
        await("the step's echo", () -> log().contains("开始长任务 endpoint://missing"));
        long end = System.currentTimeMillis() + 60000; // the step runs on the GPU-host stand-in, on this machine
        // pgrep exits 0 only once a sleep owned by gpuhost exists, so the stop below lands in the
        // middle of the step.
        while (new ProcessBuilder("pgrep", "-u", "gpuhost", "-x", "sleep").start().waitFor() != 0) {
            assertTrue(System.currentTimeMillis() < end, "the step never started");
            Thread.sleep(200);
        }
        // The stop is logged as a user interruption.
        runFx(() -> button("停止任务").fire());
        awaitIdle();
        await("the stop logged", () -> log().contains("任务已被用户中断"));
        // Nothing after 正在停止当前任务... may read as an error; if that line is absent, substring(-1)
        // throws and the test fails.
        assertFalse(onFx(() -> log().substring(log().indexOf("正在停止当前任务...")).contains("错误: ")), "a stop is not an error");
    }

    @Test
    @Order(8)
    void shutdownAfterTheTaskStopsTheHost() throws Exception {
        choose("文本报告示例");
        chooseFile();
        // 完成后关机 on: once the task ends, the rented instance goes to stopping or exited.
        runFx(() -> labeled(root(), CheckBox.class, "完成后关机").fire());
        submit();
        Stage viewer = window("任务结果");
        runFx(viewer::close);
        awaitIdle();
        await("host stopped", () -> List.of("stopping", "exited").contains(status(instanceId)));
    }
}
