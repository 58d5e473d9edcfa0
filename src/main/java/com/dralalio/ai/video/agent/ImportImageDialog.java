/*
 * Collects a Docker image reference, checks it against a regex, and posts the provider, instance
 * id and image to a backend endpoint without blocking the UI. One content pane switches between
 * three views by toggling visibility: warning plus input, progress, and success. Errors restore
 * the input view and show an alert. Two flags coordinate the import button's event filter, the
 * result converter, the window close handler and the auto-close timer: importInProgress and
 * shouldCloseDialog. HTTP callbacks move back to the FX thread through Platform.runLater before
 * touching any control.
 */
package com.dralalio.ai.video.agent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Consumer;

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
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class ImportImageDialog extends Dialog<Void> {

    /**
     * Sent unchanged as the "provider" field of the request body; instanceId below is sent the
     * same way.
     */
    private final String provider;
    private final String instanceId;
    /**
     * Optional; showResult invokes it once with null on a successful import and skips it when
     * unset.
     */
    private Consumer<Void> successCallback;

    private TextField imageUrlField;
    private Button importButton;
    private Button cancelButton;

    /**
     * Shared by every attempt in this dialog; its 30-second connect timeout is separate from the
     * 300-second per-request timeout.
     */
    private final HttpClient httpClient;
    private final Gson gson;

    private ProgressIndicator progressIndicator;
    private Label statusLabel;
    private VBox progressContainer;
    private VBox warningContainer;
    private HBox warningHeader;
    private Label warningTitle;
    private Label warningContent;
    private VBox resultContainer;
    private Label resultTitle;
    private Label resultMessage;

    private final ButtonType importButtonType;
    private final ButtonType cancelButtonType;

    // 关闭控制标志
    private boolean shouldCloseDialog = false;
    /**
     * True from the moment proceedWithImport starts until a response or error is handled; it
     * blocks a second import, the typing listener and window closing.
     */
    private boolean importInProgress = false;

    public ImportImageDialog(String provider, String instanceId) {
        this.provider = provider;
        this.instanceId = instanceId;

        // 初始化HTTP客户端
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        this.gson = new Gson();

        // 创建按钮类型
        this.importButtonType = new ButtonType("立即导入", ButtonBar.ButtonData.OK_DONE);
        this.cancelButtonType = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);

        setTitle("导入Docker镜像");
        setHeaderText("导入镜像到当前GPU实例");

        // Must run first, because setupEvents and setupDialogCloseBehavior use the field, buttons
        // and scene content built there.
        initializeUI();
        setupEvents();
        setupDialogCloseBehavior();
    }

    public void setSuccessCallback(Consumer<Void> successCallback) {
        this.successCallback = successCallback;
    }

    private void initializeUI() {
        // 设置按钮类型
        getDialogPane().getButtonTypes().addAll(importButtonType, cancelButtonType);
        // lookupButton only finds these nodes after the button types were added above, so the two
        // steps cannot be swapped.
        importButton = (Button) getDialogPane().lookupButton(importButtonType);
        cancelButton = (Button) getDialogPane().lookupButton(cancelButtonType);

        // 主容器
        VBox mainContainer = new VBox(15);
        mainContainer.setPadding(new Insets(20));
        mainContainer.setPrefWidth(500);

        // 1. 重要提示容器
        warningContainer = new VBox(10);
        warningContainer.setPadding(new Insets(15));
        warningContainer.setStyle("-fx-background-color: #fff3cd; -fx-border-color: #ffeaa7; -fx-border-radius: 5;");

        warningHeader = new HBox(10);
        warningHeader.setAlignment(Pos.CENTER_LEFT);

        Text warningIcon = new Text("⚠");
        warningIcon.setStyle("-fx-font-size: 20px; -fx-fill: #ff9800;");

        warningTitle = new Label("重要提示");
        warningTitle.setFont(Font.font("System", FontWeight.BOLD, 14));
        warningTitle.setStyle("-fx-text-fill: #856404;");

        warningHeader.getChildren().addAll(warningIcon, warningTitle);

        warningContent = new Label();
        warningContent.setStyle("-fx-text-fill: #856404; -fx-font-size: 13px;");
        warningContent.setWrapText(true);
        warningContent.setText("• 导入镜像会重启主机，请确保已保存所有工作\n" +
                "• 重启过程需要3-5分钟，期间服务将不可用\n" +
                "• 镜像导入完成后，系统将自动恢复服务");

        warningContainer.getChildren().addAll(warningHeader, warningContent);

        // 2. 输入区域
        GridPane inputGrid = new GridPane();
        inputGrid.setHgap(15);
        inputGrid.setVgap(15);
        inputGrid.setPadding(new Insets(15));
        inputGrid.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; -fx-border-radius: 5;");

        Label inputTitle = new Label("镜像配置");
        inputTitle.setFont(Font.font("System", FontWeight.BOLD, 14));
        inputTitle.setStyle("-fx-text-fill: #495057;");
        GridPane.setColumnSpan(inputTitle, 2);
        inputGrid.add(inputTitle, 0, 0);

        // 镜像地址
        Label imageUrlLabel = new Label("镜像地址:");
        imageUrlLabel.setStyle("-fx-font-weight: bold;");

        imageUrlField = new TextField();
        imageUrlField.setPromptText("例如：registry.example.com/namespace/image:tag");
        imageUrlField.setPrefWidth(300);

        Label urlHintLabel = new Label("支持格式：Docker Registry地址或完整的镜像URL");
        urlHintLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-size: 12px;");
        GridPane.setColumnSpan(urlHintLabel, 2);

        inputGrid.add(imageUrlLabel, 0, 1);
        inputGrid.add(imageUrlField, 1, 1);
        // The hint sits in column 0, row 2, spanning two columns and one row under the label and
        // field.
        inputGrid.add(urlHintLabel, 0, 2, 2, 1);

        // 3. 进度区域（初始隐藏）
        progressContainer = new VBox(20);
        progressContainer.setPadding(new Insets(30));
        progressContainer.setAlignment(Pos.CENTER);
        progressContainer.setStyle("-fx-background-color: #e9ecef; -fx-border-radius: 5;");
        // setVisible only hides the box; it stays managed, so the VBox still reserves its space.
        progressContainer.setVisible(false);

        progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefSize(50, 50);

        statusLabel = new Label("正在导入镜像，请稍候...");
        statusLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #495057; -fx-font-weight: bold;");

        Label subStatusLabel = new Label("主机正在重启，请勿关闭此窗口");
        subStatusLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-size: 12px;");

        progressContainer.getChildren().addAll(progressIndicator, statusLabel, subStatusLabel);

        // 4. 结果区域（初始隐藏）
        resultContainer = new VBox(20);
        resultContainer.setPadding(new Insets(30));
        resultContainer.setAlignment(Pos.CENTER);
        resultContainer.setStyle("-fx-background-color: #d4edda; -fx-border-color: #c3e6cb; -fx-border-radius: 5;");
        resultContainer.setVisible(false);

        Text successIcon = new Text("✓");
        successIcon.setStyle("-fx-font-size: 48px; -fx-font-weight: bold; -fx-fill: #28a745;");

        resultTitle = new Label("镜像导入成功！");
        resultTitle.setFont(Font.font("System", FontWeight.BOLD, 18));
        resultTitle.setStyle("-fx-text-fill: #155724;");

        resultMessage = new Label();
        resultMessage.setStyle("-fx-text-fill: #155724; -fx-font-size: 14px;");
        resultMessage.setWrapText(true);
        resultMessage.setAlignment(Pos.CENTER);

        resultContainer.getChildren().addAll(successIcon, resultTitle, resultMessage);

        // 添加所有组件到主容器
        mainContainer.getChildren().addAll(
                warningContainer, inputGrid, progressContainer, resultContainer
        );

        getDialogPane().setContent(mainContainer);

        // 设置按钮样式
        importButton.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-weight: bold;");
        cancelButton.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white;");

        // 设置默认按钮和取消按钮
        importButton.setDefaultButton(true);
        cancelButton.setCancelButton(true);

        // 导入完成前点击导入按钮不关闭对话框：在对话框中导入，进度和结果显示在对话框中
        importButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!shouldCloseDialog) {
                event.consume();
                // 只有在导入未进行时才开始导入
                if (!importInProgress) {
                    importImage();
                }
            }
        });

        // 设置结果转换器
        setResultConverter(buttonType -> {
            // The dialog's type is Void, so every path returns null. Only Cancel is inspected, and
            // during an import it warns and returns before marking the dialog closable.
            if (buttonType != null && buttonType.equals(cancelButtonType)) {
                // 如果导入正在进行中，显示警告
                if (importInProgress) {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("操作警告");
                    alert.setHeaderText("导入正在进行中");
                    alert.setContentText("镜像导入操作正在进行中，请等待完成后再关闭窗口。");
                    alert.showAndWait();
                    return null;
                }
                // The flag is read by the import button's filter and by the auto-close timer set
                // up in showResult.
                shouldCloseDialog = true;
            }
            return null;
        });
    }

    private void setupEvents() {
        // 输入变化监听
        imageUrlField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (!importInProgress) {
                importButton.setDisable(newVal.trim().isEmpty());
            }
        });

        // 初始按钮状态
        importButton.setDisable(true);

        // 自动聚焦
        Platform.runLater(() -> imageUrlField.requestFocus());
    }

    private void setupDialogCloseBehavior() {
        // 监听窗口关闭请求
        getDialogPane().getScene().getWindow().setOnCloseRequest(event -> {
            // Covers closing through the window itself, such as the title-bar control, which the
            // result converter does not see; consuming the event keeps the window open.
            if (importInProgress) {
                event.consume(); // 阻止关闭
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("操作警告");
                alert.setHeaderText("导入正在进行中");
                alert.setContentText("镜像导入操作正在进行中，请等待完成后再关闭窗口。");
                alert.showAndWait();
            }
        });
    }

    private void importImage() {
        // Trimmed so stray spaces neither fail the regex nor get sent; the same trimmed value goes
        // into the request.
        String imageUrl = imageUrlField.getText().trim();

        // 验证输入
        if (imageUrl.isEmpty()) {
            showValidationError("请输入镜像地址", imageUrlField);
            return;
        }

        // 验证镜像地址格式
        if (!isValidImageUrl(imageUrl)) {
            showValidationError("镜像地址格式不正确，请检查格式", imageUrlField);
            return;
        }

        proceedWithImport(imageUrl);
    }

    /**
     * Sets the flag and switches to the progress view before sending, so a click that arrives
     * while the request is pending finds importInProgress already true. The send is asynchronous,
     * so the FX thread returns at once.
     */
    private void proceedWithImport(String imageUrl) {
        // 标记导入正在进行
        importInProgress = true;

        // 禁用取消按钮
        cancelButton.setDisable(true);

        // 显示进度
        showProgress();

        // 准备请求
        JsonObject requestBody = new JsonObject();
        // JsonObject.toString produces escaped JSON, so quotes or backslashes in these values do
        // not break the body.
        requestBody.addProperty("provider", provider);
        requestBody.addProperty("instanceId", instanceId);
        requestBody.addProperty("imageUrl", imageUrl);

        // 更新状态
        statusLabel.setText("正在验证镜像地址...");

        // 发送请求
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("http://app.video-agent.example/computing/upgradeGpuInstance"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
                .timeout(Duration.ofSeconds(300)) // 5分钟超时
                .build();

        // 模拟进度更新
        simulateProgressUpdates();

        // 发送请求
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> Platform.runLater(() -> handleImportResponse(response)))
                .exceptionally(throwable -> {
                    // Connection failures and timeouts arrive here on a client thread, and
                    // runLater moves handling to the FX thread. Returning null completes the
                    // chain. Non-2xx statuses are not exceptions and go to handleImportResponse
                    // instead.
                    Platform.runLater(() -> handleImportError(throwable));
                    return null;
                });
    }

    /**
     * Status texts are timed rather than reported by the server: about 2, 5 and 7 seconds after
     * the import starts. They change the label even if the response has already arrived.
     */
    private void simulateProgressUpdates() {
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                Platform.runLater(() -> statusLabel.setText("正在下载镜像..."));

                Thread.sleep(3000);
                Platform.runLater(() -> statusLabel.setText("正在重启主机..."));

                Thread.sleep(2000);
                Platform.runLater(() -> statusLabel.setText("正在应用新镜像..."));
            } catch (InterruptedException e) {
                // 线程中断，忽略
            }
        }).start();
    }

    /**
     * Hides the warning and input views and shows the spinner view; showError reverses these
     * steps.
     */
    private void showProgress() {
        // 隐藏警告容器
        warningContainer.setVisible(false);

        // 隐藏输入区域
        GridPane inputGrid = (GridPane) ((VBox) getDialogPane().getContent()).getChildren().get(1);
        inputGrid.setVisible(false);

        // 显示进度容器
        progressContainer.setVisible(true);

        // 更新按钮状态
        importButton.setDisable(true);
        importButton.setText("导入中...");
    }

    /**
     * Turns the dialog into its finished state. Setting shouldCloseDialog lets the import filter
     * pass the "完成" click through, and the onAction handler closes the dialog directly.
     */
    private void showResult(String message) {
        // 隐藏进度容器
        progressContainer.setVisible(false);

        // 显示结果容器
        resultContainer.setVisible(true);

        // 设置结果消息
        resultMessage.setText(message);

        // 更新按钮状态
        importButton.setText("完成");
        importButton.setDisable(false);
        importButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-weight: bold;");

        cancelButton.setDisable(false);
        cancelButton.setText("关闭");

        // 调用成功回调
        if (successCallback != null) {
            // Runs before the flags are reset, while importInProgress is still true.
            successCallback.accept(null);
        }

        // 重置状态
        importInProgress = false;
        shouldCloseDialog = true;

        // 点击完成按钮直接关闭
        importButton.setOnAction(event -> {
            close();
        });

        // 自动关闭定时器（3秒后）
        new Thread(() -> {
            try {
                Thread.sleep(3000);
                Platform.runLater(() -> {
                    if (shouldCloseDialog) {
                        close();
                    }
                });
            } catch (InterruptedException e) {
                // 忽略
            }
        }).start();
    }

    /**
     * Only the body is read; the HTTP status is not checked. {"errCode":0} shows success, and
     * {"errCode":5,"errMsg":"x"} shows "导入失败" with "x". A non-JSON body, a missing errCode or a
     * missing errMsg throws and is caught, which shows "解析响应失败" with the exception message. The
     * finally block clears the flag on every path.
     */
    private void handleImportResponse(HttpResponse<String> response) {
        try {
            JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
            int errCode = jsonResponse.get("errCode").getAsInt();

            if (errCode == 0) {
                // 成功
                showResult("镜像已成功导入，主机正在重启中...\n" +
                        "稍后即可使用新镜像环境。");
                playSuccessSound();
            } else {
                // 失败
                String errMsg = jsonResponse.get("errMsg").getAsString();
                showError("导入失败", errMsg);
            }
        } catch (Exception e) {
            showError("解析响应失败", e.getMessage());
        } finally {
            // 重置状态
            importInProgress = false;
        }
    }

    /**
     * Exceptions from a dependent CompletableFuture stage arrive wrapped in a CompletionException,
     * so the message usually begins with the cause's class name.
     */
    private void handleImportError(Throwable throwable) {
        showError("网络请求失败", throwable.getMessage());
        importInProgress = false;
    }

    private boolean isValidImageUrl(String url) {
        // 支持多种格式的镜像地址
        return url.matches("^([a-zA-Z0-9.-]+(:[0-9]+)?/)?[a-z0-9._-]+(/[a-z0-9._-]+)*:[a-zA-Z0-9._-]+$") ||
                url.matches("^[a-z0-9._-]+(/[a-z0-9._-]+)*:[a-zA-Z0-9._-]+$");
    }

    /**
     * Blocks until the alert is dismissed, then refocuses the control and selects its text so the
     * user can retype. A null control skips the focus step.
     */
    private void showValidationError(String message, Control focusControl) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("输入验证");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();

        if (focusControl != null) {
            focusControl.requestFocus();
            if (focusControl instanceof TextField) {
                ((TextField) focusControl).selectAll();
            }
        }
    }

    /**
     * Restores the warning and input views before the alert opens, so the form is visible behind
     * it. The button becomes "重试导入" with its original red style.
     */
    private void showError(String title, String message) {
        // 隐藏进度容器
        progressContainer.setVisible(false);
        warningContainer.setVisible(true);

        // 显示输入区域
        GridPane inputGrid = (GridPane) ((VBox) getDialogPane().getContent()).getChildren().get(1);
        inputGrid.setVisible(true);

        // 重置按钮
        importButton.setDisable(false);
        importButton.setText("重试导入");
        importButton.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-weight: bold;");
        importButton.setOnAction(event -> importImage()); // 点击重试导入

        cancelButton.setDisable(false);
        cancelButton.setText("取消");

        // 显示错误弹窗
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText("导入失败");

        // 创建详细错误信息
        VBox errorContent = new VBox(10);
        errorContent.setPadding(new Insets(10));

        Label errorLabel = new Label("操作失败，原因：");
        errorLabel.setStyle("-fx-font-weight: bold;");

        // A read-only, wrapping TextArea lets long server or exception messages be scrolled and
        // copied.
        TextArea errorDetails = new TextArea(message);
        errorDetails.setEditable(false);
        errorDetails.setWrapText(true);
        errorDetails.setPrefRowCount(4);
        errorDetails.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");

        Label suggestionLabel = new Label("建议：请检查镜像地址是否正确，或稍后重试");
        suggestionLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-size: 12px;");

        errorContent.getChildren().addAll(errorLabel, errorDetails, suggestionLabel);

        alert.getDialogPane().setContent(errorContent);
        alert.showAndWait();
    }

    private void playSuccessSound() {
    }
}
