package com.dralalio.ai.video.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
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
            // startup throws IllegalStateException if the toolkit is already running.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit is shared by all test classes of the run
        }
        // Without this, closing the last window would end the toolkit for the tests that follow.
        Platform.setImplicitExit(false);
    }

    /**
     * Runs the step on the FX thread and waits up to 60 s. A failure in the step comes back
     * wrapped in ExecutionException. Calling this on the FX thread blocks that thread, so the step
     * cannot run and the call times out.
     */
    static <T> T onFx(Callable<T> step) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    static void runFx(Runnable step) throws Exception {
        onFx(() -> {
            step.run();
            return null;
        });
    }

    /** For steps that block in showAndWait: started on the FX thread, not waited for. */
    static void startFx(Runnable step) {
        // runFx would not return until the dialog closed, so the step is only queued.
        Platform.runLater(step);
    }

    /** Waits for a shown dialog with this title. */
    static DialogPane dialog(String title) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Only stages whose scene root is a DialogPane count. The search is retried every 50
            // ms for up to 60 s.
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

    /** Waits for a shown dialog whose content text contains this text. */
    static DialogPane dialogSaying(String text) throws Exception {
        await("dialog saying " + text, () -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane p
                && p.getContentText() != null && p.getContentText().contains(text)));
        // The dialog is looked up again in its own FX call after the wait. The first match is
        // taken if several dialogs say the same.
        return onFx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane p
                && p.getContentText() != null && p.getContentText().contains(text)).map(r -> (DialogPane) r).findFirst().get());
    }

    /**
     * Answers a native window (a file chooser), or a dialog the FX thread cannot be reached in, with the
     * Enter key through the X server, as a user would; pressed again until answered() holds.
     */
    static void enterInto(String windowTitle, Callable<Boolean> answered) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // answered() is checked before each press, so a window that is already answered gets no
        // key.
        while (!answered.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to " + windowTitle);
            }
            // Needs xdotool and an X display. The window is found by title and focused before
            // Return is sent.
            Process enter = new ProcessBuilder("xdotool", "search", "--name", windowTitle, "windowfocus", "--sync", "key", "--delay", "100", "Return")
                    .inheritIO().start();
            enter.waitFor(10, TimeUnit.SECONDS);
            // Gives the window time to react before answered() is checked again.
            Thread.sleep(500);
        }
    }

    /** Waits for a shown window with this title. */
    static Stage window(String title) throws Exception {
        await("window " + title, () -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle())));
        return onFx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().get());
    }

    /** Presses the dialog button with this text. */
    static void press(DialogPane pane, String text) throws Exception {
        // Fails if the dialog has no button with this text.
        press(pane, onFx(() -> pane.getButtonTypes().stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow()));
    }

    static void press(DialogPane pane, ButtonType type) throws Exception {
        runFx(() -> ((Button) pane.lookupButton(type)).fire());
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The condition runs on the FX thread and is checked every 100 ms for up to 60 s.
        while (!onFx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Every node under root of this type, scroll pane contents included (call on the FX thread). */
    static <T> List<T> all(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node) && !found.contains(node)) { // a scroll pane's content is also among its skin's nodes
            found.add(type.cast(node));
        }
        // The content is walked directly, so it is found even when it is not among the pane's
        // children.
        if (node instanceof ScrollPane scrollPane && scrollPane.getContent() != null) {
            collect(scrollPane.getContent(), type, found);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collect(child, type, found);
            }
        }
    }

    /** The first labeled node (button, label, link, …) under root with this text (call on the FX thread). */
    static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        // The first match in walk order is returned. It fails with AssertionError if there is
        // none.
        return all(root, type).stream().filter(n -> text.equals(n.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " " + text));
    }
}
