package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Closing the window with a running host: exit ends the JVM, so the program runs as its own process
 * (main below), which closes its window and answers "取消" (the window must then still take input),
 * then closes it again and answers "停止主机并退出", as a user would.
 */
class MainWindowExitTest {

    @Test
    void closingWithARunningHostAsksThenCancelsOrStopsIt() throws Exception {
        // A fresh pid, so the host rented next is the only one on the account.
        PIDUtil.savePidToFile(UUID.randomUUID().toString().replace("-", ""));
        String instanceId = StandIns.rentHost(PIDUtil.getPid());
        GpuInstanceManager manager = new GpuInstanceManager();
        long end = System.currentTimeMillis() + 15000;
        while (!"running".equals(manager.getGpuInstance(GpuInstanceManagerTest.PROVIDER, instanceId).getStatus())) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }

        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        for (String setting : List.of("jdk.net.hosts.file", "user.home", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")) {
            command.add("-D" + setting + "=" + System.getProperty(setting));
        }
        command.add(MainWindowExitTest.class.getName());
        // The child runs in the current folder, so its settings file is the one checked below.
        Process program = new ProcessBuilder(command).inheritIO().directory(new File(".")).start();
        // Exit value 0 means the program ended by itself: the child uses 4 when the click fails
        // and 3 when the program does not exit.
        assertTrue(program.waitFor(90, TimeUnit.SECONDS), "the program did not exit");
        assertEquals(0, program.exitValue());
        // The stop may still be in progress when the program ends, so "stopping" is accepted too.
        String status = manager.getGpuInstance(GpuInstanceManagerTest.PROVIDER, instanceId).getStatus();
        assertTrue(List.of("stopping", "exited").contains(status), status);
        // the settings saved on exit hold the server password: readable by their owner only
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(Path.of("ai_video_config.properties")));
    }

    /**
     * Runs in the child process started above.
     */
    public static void main(String[] args) throws Exception {
        // A daemon thread, so the launcher thread alone does not keep the JVM alive.
        Thread launcher = new Thread(() -> Launcher.main(args), "launcher");
        launcher.setDaemon(true);
        launcher.start();
        Stage[] main = new Stage[1];
        // Polls until the main window exists. runLater throws IllegalStateException until the
        // toolkit is up, and main[0] is set on the FX thread.
        while (main[0] == null) {
            Thread.sleep(200);
            try {
                Platform.runLater(() -> main[0] = (Stage) Window.getWindows().stream()
                        .filter(w -> w instanceof Stage s && "OctopusAI - Beta".equals(s.getTitle())).findFirst().orElse(null));
            } catch (IllegalStateException toolkitNotYetStarted) {
                // Launcher has not started JavaFX yet
            }
        }
        // Fired with startFx because the exit dialog it opens stays open until pressed.
        startFx(() -> main[0].fireEvent(new WindowEvent(main[0], WindowEvent.WINDOW_CLOSE_REQUEST)));
        press(dialog("确认退出"), "取消");
        // A real mouse click, not fire(), shows that the window still takes input after the
        // cancel; failing here exits with 4.
        try { // a click of the mouse reaches the main window
            CheckBox shutdown = onFx(() -> labeled(main[0].getScene().getRoot(), CheckBox.class, "完成后关机"));
            runFx(() -> {
                Robot robot = new Robot();
                robot.mouseMove(shutdown.localToScreen(shutdown.getWidth() / 2, shutdown.getHeight() / 2));
                robot.mouseClick(MouseButton.PRIMARY);
            });
            await("the click taken", shutdown::isSelected);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(4);
        }
        startFx(() -> main[0].fireEvent(new WindowEvent(main[0], WindowEvent.WINDOW_CLOSE_REQUEST)));
        press(dialog("确认退出"), "停止主机并退出");
        // Leaves up to 60 s for the stop-and-exit to end the JVM. Exit value 3 reports that it did
        // not.
        Thread.sleep(60000);
        System.exit(3); // the program did not exit by itself
    }
}
