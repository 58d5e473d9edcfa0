/*
 * Shows a non-blocking error dialog from any thread.
 */
package com.dralalio.ai.video.agent;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

public class MessageUtil {

    /**
     * 显示错误提示框；可在任意线程调用
     */
    public static void showError(String message, Stage owner) {
        // Off the FX thread the call re-posts itself with runLater, because an Alert may only be
        // created and shown on the JavaFX application thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showError(message, owner));
            return;
        }
        Alert alert = new Alert(Alert.AlertType.ERROR);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.setTitle("错误");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.show();
    }
}
