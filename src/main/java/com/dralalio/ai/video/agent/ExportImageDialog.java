/*
 * Builds a JavaFX dialog that collects an image name and version and sends them, with the fixed
 * provider, instance, pid and app identifiers, as a JSON POST to a remote export endpoint.
 * Progress, the resulting URL or an error are all shown inside the same dialog. The constructor
 * builds the controls in initializeUI and then wires listeners in setupEvents. Clicking export
 * runs exportImage, which sends the request asynchronously. The response or failure comes back to
 * the FX thread through Platform.runLater, where handleExportResponse or handleExportError switch
 * the dialog into its result or error state.
 */
package com.dralalio.ai.video.agent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Typed as Void because every outcome is shown within the dialog itself, and the result converter
 * yields null for every button.
 */
public class ExportImageDialog extends Dialog<Void> {
    private final String provider;
    private final String instanceId;
    private final String pid;
    private final String appId;
    /**
     * Hold the last trimmed input taken by exportImage; they are still unassigned when
     * initializeUI passes them to the text field constructors.
     */
    private String version;
    private String name;

    // UI组件
    private TextField nameField;
    private TextField versionField;
    private Button exportButton;
    private Button cancelButton;

    /**
     * One client is shared by every export request; its 30-second connect timeout is separate from
     * the 60-second per-request timeout set in exportImage.
     */
    private final HttpClient httpClient;
    private final Gson gson;

    // 结果显示容器
    private VBox resultContainer;
    private Label resultTitle;
    private Label resultMessage;
    private HBox urlContainer;
    private TextField urlTextField;
    private Button copyButton;
    private Button openButton;
    private ProgressIndicator progressIndicator;
    private Label statusLabel;
    private VBox progressContainer;

    /**
     * Kept as fields because lookupButton finds the rendered buttons by these exact instances.
     */
    private final ButtonType exportButtonType;
    private final ButtonType cancelButtonType;

    public ExportImageDialog(String provider, String instanceId, String pid, String appId) {
        this.provider = provider;
        this.instanceId = instanceId;
        this.pid = pid;
        this.appId = appId;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
        this.gson = new Gson();

        this.exportButtonType = new ButtonType("立即导出", ButtonBar.ButtonData.OK_DONE);
        this.cancelButtonType = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);

        setTitle("导出Docker镜像");
        setHeaderText("将当前实例环境导出为Docker镜像");

        // initializeUI must run before setupEvents, which attaches handlers to controls that only
        // initializeUI creates.
        initializeUI();
        setupEvents();
    }

    private void initializeUI() {
        getDialogPane().getButtonTypes().addAll(exportButtonType, cancelButtonType);

        // 获取按钮引用
        exportButton = (Button) getDialogPane().lookupButton(exportButtonType);
        cancelButton = (Button) getDialogPane().lookupButton(cancelButtonType);

        // 创建主容器
        VBox mainContainer = new VBox(20);
        mainContainer.setPadding(new Insets(20));
        mainContainer.setPrefWidth(500);

        // 1. 输入区域
        GridPane inputGrid = new GridPane();
        inputGrid.setHgap(15);
        inputGrid.setVgap(15);
        inputGrid.setPadding(new Insets(10));
        inputGrid.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; -fx-border-radius: 5;");

        Label inputTitle = new Label("导出配置");
        inputTitle.setFont(Font.font("System", FontWeight.BOLD, 14));
        inputTitle.setStyle("-fx-text-fill: #495057;");
        GridPane.setColumnSpan(inputTitle, 2);
        inputGrid.add(inputTitle, 0, 0);

        // 镜像名称
        Label nameLabel = new Label("镜像名称:");
        nameLabel.setStyle("-fx-font-weight: bold;");
        nameField = new TextField(name);
        nameField.setPromptText("例如：my-ai-app-image");
        nameField.setPrefWidth(250);
        Tooltip nameTooltip = new Tooltip("镜像名称，用于标识导出的Docker镜像");
        nameLabel.setTooltip(nameTooltip);
        nameField.setTooltip(nameTooltip);

        // 镜像版本
        Label versionLabel = new Label("版本名称:");
        versionLabel.setStyle("-fx-font-weight: bold;");
        versionField = new TextField(version);
        versionField.setPromptText("例如：v1.0.0");
        versionField.setPrefWidth(250);
        Tooltip versionTooltip = new Tooltip("镜像版本，遵循语义化版本规范");
        versionLabel.setTooltip(versionTooltip);
        versionField.setTooltip(versionTooltip);

        // 导出说明
        Label hintLabel = new Label(
            "• 镜像名称和版本均为必填项\n" +
                "• 导出过程需要5-15分钟，请耐心等待\n" +
                "• 导出期间可以继续使用系统"
        );
        hintLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-size: 12px;");
        hintLabel.setWrapText(true);
        GridPane.setColumnSpan(hintLabel, 2);

        inputGrid.add(nameLabel, 0, 1);
        inputGrid.add(nameField, 1, 1);
        inputGrid.add(versionLabel, 0, 2);
        inputGrid.add(versionField, 1, 2);
        inputGrid.add(hintLabel, 0, 3, 2, 1);

        // 2. 进度指示区域
        progressContainer = new VBox(15);
        progressContainer.setPadding(new Insets(20));
        progressContainer.setAlignment(Pos.CENTER);
        progressContainer.setStyle("-fx-background-color: #e9ecef; -fx-border-radius: 5;");
        progressContainer.setVisible(false);

        progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefSize(40, 40);
        statusLabel = new Label("正在导出镜像，请稍候...");
        statusLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #495057;");
        progressContainer.getChildren().addAll(progressIndicator, statusLabel);

        // 3. 结果显示区域
        resultContainer = new VBox(15);
        resultContainer.setPadding(new Insets(20));
        resultContainer.setStyle("-fx-background-color: #d4edda; -fx-border-color: #c3e6cb; -fx-border-radius: 5;");
        resultContainer.setVisible(false);

        // 成功图标
        Text successIcon = new Text("✓");
        successIcon.setStyle("-fx-font-size: 32px; -fx-font-weight: bold; -fx-fill: #28a745;");

        resultTitle = new Label("镜像导出成功！");
        resultTitle.setFont(Font.font("System", FontWeight.BOLD, 16));
        resultTitle.setStyle("-fx-text-fill: #155724;");

        resultMessage = new Label("镜像已成功生成，您可以通过以下地址下载：");
        resultMessage.setStyle("-fx-text-fill: #155724;");
        resultMessage.setWrapText(true);

        // URL显示和操作区域
        urlContainer = new HBox(10);
        urlContainer.setAlignment(Pos.CENTER_LEFT);

        urlTextField = new TextField();
        urlTextField.setPrefWidth(300);
        urlTextField.setEditable(false);
        urlTextField.setStyle("-fx-background-color: white; -fx-border-color: #28a745; -fx-border-radius: 3;");

        copyButton = new Button("复制地址");
        copyButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-weight: bold;");
        copyButton.setGraphic(getCopyIcon());

        openButton = new Button("打开链接");
        openButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-weight: bold;");
        openButton.setGraphic(getOpenIcon());

        urlContainer.getChildren().addAll(urlTextField, copyButton, openButton);

        // 操作提示
        Label operationHint = new Label("提示：复制地址后，可使用 docker pull 命令拉取镜像");
        operationHint.setStyle("-fx-text-fill: #0c5460; -fx-font-size: 12px; -fx-font-style: italic;");

        resultContainer.getChildren().addAll(successIcon, resultTitle, resultMessage, urlContainer, operationHint);

        // 组装主界面
        mainContainer.getChildren().addAll(inputGrid, progressContainer, resultContainer);
        getDialogPane().setContent(mainContainer);

        // 设置按钮样式
        exportButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-weight: bold;");
        cancelButton.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white;");

        // 设置默认按钮
        exportButton.setDefaultButton(true);
        cancelButton.setCancelButton(true);

        // 点击导出按钮时在对话框中导出（不关闭对话框），进度和结果显示在对话框中
        exportButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            exportImage();
        });

        // 设置结果转换器
        setResultConverter(buttonType -> null);
    }

    private void setupEvents() {
        // 复制按钮事件
        copyButton.setOnAction(e -> copyDownloadUrl());

        // 打开按钮事件
        openButton.setOnAction(e -> openDownloadUrl());

        // 输入验证
        nameField.textProperty().addListener((obs, oldVal, newVal) -> updateExportButtonState());
        versionField.textProperty().addListener((obs, oldVal, newVal) -> updateExportButtonState());

        // Runs once here so the export button starts disabled while both fields are blank.
        updateExportButtonState();
    }

    private void updateExportButtonState() {
        // A field counts as filled only if text remains after trimming; for example, "   " keeps
        // the button disabled, while "v1" enables it once the name is also filled.
        boolean isNameValid = nameField.getText() != null && !nameField.getText().trim().isEmpty();
        boolean isVersionValid = versionField.getText() != null && !versionField.getText().trim().isEmpty();
        exportButton.setDisable(!isNameValid || !isVersionValid);
    }

    private void exportImage() {
        // The trimmed values are stored in the name and version fields and sent to the server, so
        // surrounding spaces never reach the request.
        name = nameField.getText().trim();
        version = versionField.getText().trim();

        // 再次验证
        if (name.isEmpty() && version.isEmpty()) {
            showValidationError("请输入镜像名称和版本名称", nameField);
            return;
        }
        if (name.isEmpty()) {
            showValidationError("请输入镜像名称", nameField);
            return;
        }
        if (version.isEmpty()) {
            showValidationError("请输入版本名称", versionField);
            return;
        }

        // 显示进度
        showProgress();

        // 构建请求数据
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("provider", provider);
        requestBody.addProperty("instanceId", instanceId);
        requestBody.addProperty("pid", pid);
        requestBody.addProperty("appId", appId);
        requestBody.addProperty("name", name);
        requestBody.addProperty("version", version);

        statusLabel.setText("正在连接到服务器...");

        // 创建HTTP请求
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create("http://app.vendor.example/computing/exportGpuInstance"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
            .timeout(Duration.ofSeconds(60)) // 长超时时间
            .build();

        statusLabel.setText("正在导出镜像，这可能需要几分钟...");

        // 异步发送请求
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenAccept(response -> Platform.runLater(() -> handleExportResponse(response)))
            .exceptionally(throwable -> {
                Platform.runLater(() -> handleExportError(throwable));
                return null;
            });
    }

    private void showProgress() {
        // 禁用输入区域，显示进度
        GridPane inputGrid = (GridPane) ((VBox) getDialogPane().getContent()).getChildren().get(0);
        inputGrid.setDisable(true);
        inputGrid.setOpacity(0.6);

        progressContainer.setVisible(true);
        exportButton.setDisable(true);
        exportButton.setText("导出中...");
    }

    private void showResult(String imageUrl) {
        // 隐藏进度，显示结果
        progressContainer.setVisible(false);
        resultContainer.setVisible(true);

        // 设置URL
        urlTextField.setText(imageUrl);

        // 更新导出按钮
        exportButton.setText("重新导出");
        exportButton.setDisable(false);

        // 添加悬停提示
        Tooltip tooltip = new Tooltip(imageUrl);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(400);
        urlTextField.setTooltip(tooltip);

        // 启用操作按钮
        copyButton.setDisable(false);
        openButton.setDisable(false);
    }

    private void handleExportResponse(HttpResponse<String> response) {
        try {
            // Expects a body like {"errCode":0,"data":{"success":true,"image":"..."}}. Malformed
            // JSON, a missing member or a member of the wrong type throws, and the catch below
            // reports it as a parse failure with the exception's message.
            JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
            int errCode = jsonResponse.get("errCode").getAsInt();

            // errCode 0 means the call was accepted, and data.success then decides between result
            // and error; any other code, for example 500, shows the server's errMsg text.
            if (errCode == 0) {
                JsonObject data = jsonResponse.getAsJsonObject("data");
                boolean success = data.get("success").getAsBoolean();

                if (success) {
                    String imageUrl = data.get("image").getAsString();
                    showResult(imageUrl);

                    // 提示任务已提交
                    playSuccessSound();
                } else {
                    showError("导出失败", "服务器处理失败，请稍后重试");
                }
            } else {
                String errMsg = jsonResponse.get("errMsg").getAsString();
                showError("导出失败", errMsg);
            }
        } catch (Exception e) {
            showError("解析响应失败", e.getMessage());
        }
    }

    private void handleExportError(Throwable throwable) {
        showError("网络请求失败", throwable.getMessage());
    }

    private void copyDownloadUrl() {
        String url = urlTextField.getText();
        // The field stays empty until showResult fills it, so a click before any result does
        // nothing.
        if (!url.isEmpty()) {
            // 复制到剪贴板
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(url);
            clipboard.setContent(content);

            // 显示复制成功反馈
            showCopySuccessFeedback();
        }
    }

    private void openDownloadUrl() {
        String url = urlTextField.getText();
        if (!url.isEmpty()) {
            try {
                // A malformed URL or a platform without browse support throws; the error goes
                // through showError, which also resets the progress and input state.
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                showError("无法打开链接", e.getMessage());
            }
        }
    }

    private void showCopySuccessFeedback() {
        // 临时更改按钮文字
        String originalText = "复制地址";
        copyButton.setText("✓ 已复制");
        copyButton.setStyle("-fx-background-color: #155724; -fx-text-fill: white;");

        // 2秒后恢复原状
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                copyButton.setText(originalText);
                copyButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-weight: bold;");
            });
        }).start();

        // 显示提示（非阻塞）
        showInfoToast("下载地址已复制到剪贴板");
    }

    private void showValidationError(String message, Control focusControl) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("输入验证");
        alert.setHeaderText(null);
        alert.setContentText(message);
        // showAndWait blocks until the warning is closed, so focus is requested only afterwards,
        // on the field that failed validation.
        alert.showAndWait();
        if (focusControl != null) {
            focusControl.requestFocus();
        }
    }

    private void showError(String title, String message) {
        // 隐藏进度，恢复输入区域
        progressContainer.setVisible(false);
        // Same index-0 dependency on the content layout as showProgress.
        GridPane inputGrid = (GridPane) ((VBox) getDialogPane().getContent()).getChildren().get(0);
        inputGrid.setDisable(false);
        inputGrid.setOpacity(1.0);

        exportButton.setDisable(false);
        exportButton.setText("立即导出");

        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText("操作失败");
        alert.setContentText(message);
        // The dialog state is reset before the alert opens, so the user can edit and retry as soon
        // as it is closed.
        alert.showAndWait();
    }

    private void showInfoToast(String message) {
        // 创建一个临时的信息提示
        Label toast = new Label(message);
        toast.setStyle("-fx-background-color: rgba(0,0,0,0.8); -fx-text-fill: white; -fx-padding: 10px; -fx-background-radius: 5;");
        // Starts fully transparent; fadeIn raises it to 1 over 300 ms.
        toast.setOpacity(0);

        Pane dialogPane = getDialogPane();
        // The label is added directly to the dialog pane's children and removed again by fadeOut's
        // finish handler, so repeated copies don't accumulate labels.
        dialogPane.getChildren().add(toast);

        StackPane.setAlignment(toast, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(toast, new Insets(10));

        // 动画效果
        FadeTransition fadeIn = new FadeTransition(javafx.util.Duration.millis(300), toast);
        fadeIn.setToValue(1);

        FadeTransition fadeOut = new FadeTransition(javafx.util.Duration.millis(300), toast);
        // The total visible lifetime is about 300 ms fading in, a 2-second hold and 300 ms fading
        // out, chained by starting fadeOut when fadeIn finishes.
        fadeOut.setDelay(javafx.util.Duration.seconds(2));
        fadeOut.setToValue(0);

        fadeIn.setOnFinished(e -> fadeOut.play());
        fadeOut.setOnFinished(e -> dialogPane.getChildren().remove(toast));

        fadeIn.play();
    }

    private Node getCopyIcon() {
        Text copySymbol = new Text("⎘");
        copySymbol.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        return copySymbol;
    }

    private Node getOpenIcon() {
        Text openSymbol = new Text("↗");
        openSymbol.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        return openSymbol;
    }

    private void playSuccessSound() {
        // 弹出任务已提交的信息提示
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("导出镜像任务已经提交，您可以在镜像管理中查看进度");
            alert.showAndWait();
        });
    }
}
