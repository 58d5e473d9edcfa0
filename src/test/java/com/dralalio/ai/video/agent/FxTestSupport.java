package com.dralalio.ai.video.agent;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs test steps on the JavaFX thread and answers the dialogs the windows open.
 */
final class FxTestSupport {

    static {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit is shared by all test classes of the run
        }
        Platform.setImplicitExit(false);
    }

    static <T> T onFx(Callable<T> step) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    static void runFx(Runnable step) throws Exception {
        onFx(() -> {
            step.run();
            return null;
        });
    }

    /** For steps that block in showAndWait: started on the FX thread, not waited for. */
    static void startFx(Runnable step) {
        Platform.runLater(step);
    }

    /** Waits for a shown dialog with this title. */
    static DialogPane dialog(String title) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            DialogPane pane = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog titled " + title);
    }

    static void press(DialogPane pane, ButtonType type) throws Exception {
        runFx(() -> ((Button) pane.lookupButton(type)).fire());
    }
}
