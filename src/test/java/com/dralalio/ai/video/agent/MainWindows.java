/*
 * Starts the whole program in this JVM, the way Launcher does, and gives tests access to the main
 * window's controls. launch first sets up the disk: a fresh pid, a host rented for it through
 * StandIns.rentHost, a ./task_configs holding only the example app and the given configs, and the
 * settings file. It then starts Launcher on a daemon thread and polls until the window titled
 * "OctopusAI - Beta" appears, storing it in the static main field. root and each finder read that
 * field, so they work only after launch has returned. status asks GpuInstanceManager for a host's
 * current state.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

import com.dralalio.ai.video.agent.beans.TaskConfig;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Starts the program as Launcher does, in this JVM, and finds the main window's controls. */
final class MainWindows {

    /**
     * The same provider string that StandIns.rentHost sends when creating the host, so status
     * looks up the instance under the provider that made it.
     */
    static final String PROVIDER = "com.dralalio.pay.server.PpioProductService";
    /**
     * Stays null until the FX-thread lookup in launch finds the titled window; root dereferences
     * it directly.
     */
    static Stage main;

    /**
     * A new account with one rented host; ./task_configs holds the example app and the given
     * configs; the saved settings are these. Returns the host's instance id.
     */
    static String launch(Properties settings, String... configs) throws Exception {
        // A random UUID without its dashes is 32 hex characters, so each launch saves a new pid
        // and starts as a new account; rentHost reads that pid back through getPid.
        PIDUtil.savePidToFile(UUID.randomUUID().toString().replace("-", ""));
        String instanceId = StandIns.rentHost(PIDUtil.getPid());
        // createDirectories also returns a directory that already exists, and every file in it is
        // then deleted, so only the example and this call's configs are present when the program
        // starts.
        Path dir = Files.createDirectories(Path.of("task_configs"));
        try (var files = Files.list(dir)) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        }
        // The example path is resolved against the working directory, two levels up.
        Files.copy(Path.of("../../task_configs/text-report-demo.json"), dir.resolve("text-report-demo.json"), StandardCopyOption.REPLACE_EXISTING);
        // Configs are written as config-0.json, config-1.json and so on, in argument order; with
        // no configs only the example is there.
        for (int i = 0; i < configs.length; i++) {
            Files.writeString(dir.resolve("config-" + i + ".json"), configs[i]);
        }
        // Properties.store with a null comment writes only its date line before the entries.
        try (var out = Files.newOutputStream(Path.of("ai_video_config.properties"))) {
            settings.store(out, null); // as the program saves them
        }
        // As a daemon, a Launcher.main that never returns does not keep the JVM alive once the
        // tests end.
        Thread launcher = new Thread(() -> Launcher.main(new String[0]), "launcher");
        launcher.setDaemon(true);
        launcher.start();
        // A 30-second deadline polled every 200 ms gives at most about 150 attempts.
        long end = System.currentTimeMillis() + 30000;
        while (main == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            try {
                // runLater throws IllegalStateException until the JavaFX toolkit is up. The lookup
                // runs on the FX thread and sets main asynchronously, so the loop sees the window
                // on a later pass at the earliest.
                Platform.runLater(() -> main = (Stage) Window.getWindows().stream()
                        .filter(w -> w instanceof Stage s && "OctopusAI - Beta".equals(s.getTitle())).findFirst().orElse(null));
            } catch (IllegalStateException toolkitNotYetStarted) {
                // Launcher has not started JavaFX yet
            }
        }
        // Reaching the deadline without a match fails the test here rather than leaving later
        // calls to dereference null.
        if (main == null) {
            throw new AssertionError("the main window did not open");
        }
        return instanceId;
    }

    static Parent root() {
        return main.getScene().getRoot();
    }

    @SuppressWarnings("unchecked")
    static ComboBox<TaskConfig> apps() {
        // Picks the first ComboBox holding at least one TaskConfig item; an empty combo never
        // matches, and get throws if none does.
        return all(root(), ComboBox.class).stream().filter(c -> c.getItems().stream().anyMatch(i -> i instanceof TaskConfig)).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    static ComboBox<GpuInstanceManager.Billing> hosts() {
        // Unlike apps, this returns null when no ComboBox yet holds a Billing item.
        return all(root(), ComboBox.class).stream().filter(c -> c.getItems().stream().anyMatch(i -> i instanceof GpuInstanceManager.Billing)).findFirst().orElse(null);
    }

    /**
     * Matches the whole field text exactly; null if no field holds it.
     */
    static TextField textFieldWith(String text) {
        return all(root(), TextField.class).stream().filter(f -> text.equals(f.getText())).findFirst().orElse(null);
    }

    static MenuItem menuItem(String text) {
        // Only the direct items of each MenuButton are searched, in scene order; get throws if no
        // item has this text.
        return all(root(), MenuButton.class).stream().flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().get();
    }

    static String status(String instanceId) throws Exception {
        // A new GpuInstanceManager is made for each call and asked for the instance under
        // PROVIDER.
        return new GpuInstanceManager().getGpuInstance(PROVIDER, instanceId).getStatus();
    }
}
