/*
 * Drives a PidManagerStage through the FxTestSupport helpers. It checks that the window shows the
 * saved pid, that copying puts it on the clipboard, and that clearing deletes the pid file. It
 * then checks that changing the pid rejects a malformed value and saves a padded valid one without
 * its surrounding whitespace. Buttons whose handlers open a dialog are fired with startFx, and
 * each dialog is then found by its title and answered.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;

class PidManagerStageTest {

    /**
     * Looks the button up by its exact label on the FX thread and returns it to the test thread.
     */
    static Button button(Stage stage, String text) throws Exception {
        return onFx(() -> labeled(stage.getScene().getRoot(), Button.class, text));
    }

    @Test
    void pidIsShownCopiedChangedToTheTypedValueAndCleared() throws Exception {
        // Read before the window opens, so each later check compares against the pid the stage
        // started with.
        String pid = PIDUtil.getPid();
        PidManagerStage stage = onFx(() -> {
            PidManagerStage s = new PidManagerStage();
            s.show();
            return s;
        });
        // The first TextField of the window holds the pid.
        assertEquals(pid, onFx(() -> all(stage.getScene().getRoot(), TextField.class).get(0).getText()));

        startFx(button(stage, "复制")::fire);
        press(dialog("成功"), ButtonType.OK);
        assertEquals(pid, onFx(() -> Clipboard.getSystemClipboard().getString()));

        startFx(button(stage, "清除本机PID记录")::fire);
        press(dialog("确认"), ButtonType.OK);
        dialog("重启提示"); // left open: its OK ends the program
        // The file is already gone while the restart notice is still open.
        assertFalse(PIDUtil.pidFileExists());

        startFx(button(stage, "更换PID")::fire);
        Stage change = window("更换PID");
        runFx(() -> all(change.getScene().getRoot(), TextField.class).get(0).setText("not-a-pid"));
        startFx(button(change, "确认")::fire);
        press(dialog("格式错误"), ButtonType.OK);
        // 32 lowercase hex characters is the form that passes; the space and newline added around
        // it are dropped, since getPid then returns exactly typed.
        String typed = "abcdef0123456789abcdef0123456789";
        runFx(() -> all(change.getScene().getRoot(), TextField.class).get(0).setText(" " + typed + "\n"));
        startFx(button(change, "确认")::fire);
        // The warning opens from the closed input dialog's handler; JavaFX runs no runLater task until
        // it is answered, so it is answered with the keyboard, as a user would (Enter: 确认更换).
        enterInto("警告", PIDUtil::pidFileExists);
        assertEquals(typed, PIDUtil.getPid());
    }
}
