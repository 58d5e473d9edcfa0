/*
 * Shows the locally recorded PID in a read-only window and lets the user copy it, replace it or
 * delete it. The constructor builds the controls, wires the buttons, then fills the field from
 * PIDUtil.getPid(). Replacing goes through an input dialog, a format check, a confirmation,
 * PIDUtil.savePidToFile and then a restart prompt. Clearing goes through a confirmation,
 * PIDUtil.deletePidFile and the same restart prompt. The field's text is the only state the
 * handlers share, and copying refuses the placeholder text that loading writes on failure.
 */
package com.dralalio.ai.video.agent;

import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PidManagerStage extends Stage {
    
    private TextField currentPidField;
    private Button copyButton;
    private Button changePidButton;
    private Button clearPidButton;
    
    /**
     * The order matters: initUI creates the controls that setupEventHandlers and loadCurrentPid
     * dereference, so calling either one first would throw a NullPointerException.
     */
    public PidManagerStage() {
        initUI();
        setupEventHandlers();
        loadCurrentPid();
    }
    
    private void initUI() {
        setTitle("PID管理");
        setWidth(500);
        setHeight(300);
        setResizable(false);
        
        // 创建主布局
        VBox mainLayout = new VBox(30);
        mainLayout.setPadding(new Insets(40));
        mainLayout.setAlignment(Pos.TOP_CENTER);
        
        // PID显示区域
        HBox pidBox = new HBox(10);
        pidBox.setAlignment(Pos.CENTER_LEFT);
        
        Label pidLabel = new Label("当前PID:");
        currentPidField = new TextField();
        // The field is display-only and is never refreshed after a save or delete, because both of
        // those paths end in the restart prompt instead.
        currentPidField.setEditable(false);
        currentPidField.setPrefWidth(350);
        
        copyButton = new Button("复制");
        copyButton.setPrefWidth(80);
        
        pidBox.getChildren().addAll(pidLabel, currentPidField, copyButton);
        
        // 按钮区域
        HBox buttonBox = new HBox(20);
        buttonBox.setAlignment(Pos.CENTER);
        
        changePidButton = new Button("更换PID");
        changePidButton.setPrefWidth(120);
        
        clearPidButton = new Button("清除本机PID记录");
        clearPidButton.setPrefWidth(150);
        
        buttonBox.getChildren().addAll(changePidButton, clearPidButton);
        
        // 组装主布局
        Label titleLabel = new Label("PID管理器");
        titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
        mainLayout.getChildren().addAll(
            titleLabel,
            new Label("PID关联账户余额以及使用信息，修改或者删除请谨慎处理。建议做好备份。"),
            pidBox,
            buttonBox
        );
        
        Scene scene = new Scene(mainLayout);
        setScene(scene);
    }
    
    private void setupEventHandlers() {
        copyButton.setOnAction(e -> copyPidToClipboard());
        changePidButton.setOnAction(e -> showChangePidDialog());
        clearPidButton.setOnAction(e -> showClearPidConfirmation());
    }
    
    private void loadCurrentPid() {
        try {
            String pid = PIDUtil.getPid();
            currentPidField.setText(pid);
        } catch (Exception e) {
            currentPidField.setText("无法获取PID信息");
            showErrorDialog("错误", "获取PID失败", e.getMessage());
        }
    }
    
    private void copyPidToClipboard() {
        String pid = currentPidField.getText();
        // Null, empty and the failure placeholder are all rejected, so only a PID that actually
        // loaded can reach the clipboard.
        if (pid != null && !pid.isEmpty() && !pid.equals("无法获取PID信息")) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(pid);
            clipboard.setContent(content);
            
            // 显示提示
            showInfoDialog("成功", "PID已复制到剪贴板");
        } else {
            showWarningDialog("提示", "没有有效的PID可以复制");
        }
    }
    
    private void showChangePidDialog() {
        Stage dialog = new Stage();
        // APPLICATION_MODAL blocks input to the other windows, and showAndWait below returns only
        // once this dialog closes.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("更换PID");
        
        // 创建对话框内容
        Label instructionLabel = new Label("请输入新的32位PID (MD5格式):");
        
        TextField newPidField = new TextField();
        newPidField.setPromptText("请输入32位十六进制字符串");
        newPidField.setPrefWidth(300);
        
        // 格式说明
        Label formatLabel = new Label("格式: 32位十六进制字符 (0-9, a-f)");
        formatLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: gray;");
        
        // 按钮
        Button confirmButton = new Button("确认");
        Button cancelButton = new Button("取消");
        
        HBox buttonBox = new HBox(10, confirmButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        
        // 布局
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(15);
        grid.setPadding(new Insets(20));
        grid.add(instructionLabel, 0, 0, 2, 1);
        grid.add(newPidField, 0, 1, 2, 1);
        grid.add(formatLabel, 0, 2, 2, 1);
        grid.add(buttonBox, 1, 3);
        
        Scene dialogScene = new Scene(grid);
        dialog.setScene(dialogScene);
        
        // 事件处理
        confirmButton.setOnAction(e -> {
            // Trimming lets a pasted value with stray spaces pass. The value is saved as typed, so
            // upper-case hex is not lower-cased even though the label lists only a-f.
            String newPid = newPidField.getText().trim();
            if (validatePidFormat(newPid)) {
                // The input dialog closes only on valid input. On a format error it stays open, so
                // the user can correct the text.
                dialog.close();
                showPidChangeWarning(newPid);
            } else {
                showErrorDialog("格式错误", "无效的PID格式", 
                    "PID必须是32位的十六进制字符串 (0-9, a-f)");
            }
        });
        
        cancelButton.setOnAction(e -> dialog.close());
        
        dialog.showAndWait();
    }
    
    private boolean validatePidFormat(String pid) {
        // Quick rejection before the regex. For example, a 31-character string fails here, while a
        // 32-character string containing 'g' passes this check and fails the pattern.
        if (pid == null || pid.length() != 32) {
            return false;
        }
        
        // 检查是否只包含十六进制字符
        Pattern pattern = Pattern.compile("^[0-9a-fA-F]{32}$");
        return pattern.matcher(pid).matches();
    }
    
    private void showPidChangeWarning(String newPid) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("警告");
        alert.setHeaderText("PID更换警告");
        alert.setContentText("PID更换后，原有PID对应的账户信息都将切换，包括账户余额。\n" +
                            "请注意保存原有的PID。\n\n是否确认更换？");
        
        // These are custom button types, so the result is checked by ButtonData rather than
        // against ButtonType.OK. Cancel or any other dismissal saves nothing.
        ButtonType confirmButton = new ButtonType("确认更换", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);
        
        alert.getButtonTypes().setAll(confirmButton, cancelButton);
        
        alert.showAndWait().ifPresent(response -> {
            if (response.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                try {
                    // 保存用户输入的PID
                    PIDUtil.savePidToFile(newPid);
                    
                    // 显示重启提示
                    showRestartDialog();
                } catch (Exception e) {
                    showErrorDialog("更换失败", "PID更换过程中出现错误", e.getMessage());
                }
            }
        });
    }
    
    private void showClearPidConfirmation() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("确认");
        alert.setHeaderText("清除本机PID记录");
        alert.setContentText("清除后，当前PID记录将被删除。\n程序需要重启才能生效。\n\n是否确认清除？");
        
        alert.showAndWait().ifPresent(response -> {
            // The default confirmation buttons are OK and Cancel, so a comparison with
            // ButtonType.OK is enough here.
            if (response == ButtonType.OK) {
                try {
                    // 删除PID文件
                    PIDUtil.deletePidFile();
                    
                    // 显示重启提示
                    showRestartDialog();
                } catch (Exception e) {
                    showErrorDialog("清除失败", "清除PID记录时出现错误", e.getMessage());
                }
            }
        });
    }
    
    /**
     * Shared by the change and clear paths. Only an OK result calls System.exit(0), which ends the
     * whole JVM. Any other result leaves the program running.
     */
    private void showRestartDialog() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("重启提示");
        alert.setHeaderText("需要重启程序");
        alert.setContentText("PID已更新，需要重启程序才能生效。\n点击确认将退出程序，请重新启动。");
        
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // 退出程序
                System.exit(0);
            }
        });
    }
    
    private void showInfoDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header removes the header area, so only the title and message appear.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    private void showWarningDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Unlike the info and warning helpers, this one takes a separate header, so a short cause and
     * a longer detail, such as an exception message, can be shown together.
     */
    private void showErrorDialog(String title, String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
