/*
 * Implements a modal JavaFX top-up window for WeChat Pay: it shows the account balance, takes an
 * amount in yuan, converts it to fen, and posts it to a payment endpoint. That endpoint answers
 * with a server-sent event stream carrying a QR code and then a final status. Network calls run on
 * freshly created executors, and every change to a control is posted back with Platform.runLater.
 * The controls, the current connection, the countdown scheduler and countdownSeconds are instance
 * state shared by the FX thread and those workers. Confirm runs validateAmountOnSubmit, then
 * startPaymentProcess, then processPayment on a worker, whose stream events reach
 * handlePaymentEvent; resetToPaymentView and closePaymentStage both tear down the countdown and
 * the connection.
 */
package com.dralalio.ai.video.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class WechatPaymentStage extends Stage {

    // 常量定义
    private static final int DEFAULT_AMOUNT = 1000; // 默认10元(单位：分)
    /**
     * Amounts are held in fen (1/100 yuan), so 1000 is 10.00 yuan; validateAmountOnSubmit rejects
     * anything below this after rounding.
     */
    private static final int MIN_AMOUNT = 1000; // 最小10元
    /**
     * Upper bound in fen: 1000000 fen is 10000.00 yuan, which the hint label and the over-limit
     * alert both show.
     */
    private static final int MAX_AMOUNT = 1000000; // 最大1万元
    /**
     * Pixel edge of the QR image; the bordered container around it is 24 px larger to leave room
     * for its 12 px padding on each side.
     */
    private static final int QR_CODE_SIZE = 280; // 二维码显示尺寸

    // UI组件
    private TextField amountField;
    private Button confirmButton;
    private Button cancelButton;
    private ImageView qrCodeImageView;
    private Label statusLabel;
    private Label countdownLabel;
    private ProgressIndicator progressIndicator;
    private VBox paymentContent;
    private VBox qrCodeContent;

    // 余额相关组件
    private Label balanceLabel;
    private ProgressIndicator balanceProgress;
    private HBox balanceContainer;

    // 滚动面板
    private ScrollPane scrollPane;

    // 状态变量
    private Runnable onPaymentSuccess;
    /**
     * Replaced by a new scheduler on each startCountdown call; stopCountdown shuts down whichever
     * one is current.
     */
    private ScheduledExecutorService countdownScheduler;
    /**
     * Reset to 600 by startCountdown and decremented once a second on the FX thread;
     * processPayment also reads it as its latch wait limit in seconds.
     */
    private int countdownSeconds = 600; // 10分钟倒计时
    /**
     * Assigned by processPayment on its worker thread, then disconnected and set to null by
     * resetToPaymentView or closePaymentStage on the FX thread.
     */
    private HttpURLConnection currentConnection;

    // JSON解析器
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The order matters: loadBalance writes to balanceLabel and balanceProgress, which only exist
     * once initUI has built the balance section.
     */
    public WechatPaymentStage(Runnable onPaymentSuccess) {
        this.onPaymentSuccess = onPaymentSuccess;
        initStage();
        initUI();
        loadBalance(); // 加载余额信息
    }

    /**
     * initModality and initStyle are only accepted before the stage is first shown, so this runs
     * from the constructor.
     */
    private void initStage() {
        setTitle("微信支付 - GPU服务器租赁");
        setWidth(480);
        setHeight(720);
        setMinHeight(670); // 设置最小高度
        setResizable(true);
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.UTILITY);

        // The close request is consumed so the window closes through closePaymentStage, which
        // stops the countdown and drops the connection before calling close() itself.
        setOnCloseRequest(event -> {
            closePaymentStage();
            event.consume();
        });
    }

    /**
     * Both the amount form and the QR section stay in the same container, and switching between
     * them only flips visibility; an invisible JavaFX node still takes its layout space, and the
     * scroll pane absorbs the combined height.
     */
    private void initUI() {
        // 主布局
        VBox mainContainer = new VBox(20);
        mainContainer.setPadding(new Insets(20, 25, 20, 25));
        mainContainer.setAlignment(Pos.TOP_CENTER); // 顶部对齐
        mainContainer.setStyle("-fx-background-color: #f8f9fa;");

        // 余额显示区域 - 放在最上方
        balanceContainer = createBalanceSection();

        // 标题
        Label titleLabel = new Label("微信支付");
        titleLabel.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-text-fill: #333333;");

        // 金额输入区域
        VBox amountContainer = createAmountInputSection();

        // 按钮区域
        HBox buttonContainer = createButtonSection();

        // 支付内容区域
        paymentContent = new VBox(20);
        paymentContent.setAlignment(Pos.CENTER);
        paymentContent.getChildren().addAll(
                titleLabel,
                amountContainer,
                buttonContainer);

        // 二维码显示区域
        qrCodeContent = createQRCodeSection();

        // 创建滚动面板包装主容器
        scrollPane = new ScrollPane();
        scrollPane.setContent(mainContainer);
        // fitToWidth stretches the content to the viewport width, which is why the horizontal bar
        // can be turned off; fitToHeight makes the content at least as tall as the viewport.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");

        // 初始显示余额和支付内容，隐藏二维码内容
        mainContainer.getChildren().addAll(balanceContainer, paymentContent, qrCodeContent);

        // The scroll pane is the scene root, so a window shorter than the content scrolls
        // vertically instead of clipping it.
        Scene scene = new Scene(scrollPane);
        setScene(scene);
    }

    /**
     * Fills the balanceLabel and balanceProgress fields that loadBalance updates later; the label
     * starts with the loading text until the first request completes.
     */
    private HBox createBalanceSection() {
        HBox balanceSection = new HBox(10);
        balanceSection.setAlignment(Pos.CENTER_LEFT);
        balanceSection.setPadding(new Insets(10, 15, 15, 15));
        balanceSection.setStyle(
                "-fx-background-color: #ffffff; " +
                        "-fx-border-color: #e0e0e0; " +
                        "-fx-border-width: 1px; " +
                        "-fx-border-radius: 8px;");

        Label balanceTitle = new Label("账户余额:");
        balanceTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #555555;");

        balanceLabel = new Label("加载中...");
        balanceLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #07C160;");

        Button refreshButton = new Button("刷新");
        refreshButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 12px; -fx-padding: 3px 8px;");
        // Each click starts another independent background request; the latest response to arrive
        // decides the label text.
        refreshButton.setOnAction(e -> loadBalance());

        balanceProgress = new ProgressIndicator();
        balanceProgress.setPrefSize(16, 16);
        balanceProgress.setVisible(false);

        // 余额显示区域
        HBox balanceInfo = new HBox(8);
        balanceInfo.setAlignment(Pos.CENTER_LEFT);
        balanceInfo.getChildren().addAll(balanceTitle, balanceLabel, balanceProgress);

        // 创建间隔区域
        Region spacer = new Region();
        // The growing spacer takes all spare width, which pushes the refresh button to the right
        // edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        balanceSection.getChildren().addAll(balanceInfo, spacer, refreshButton);

        return balanceSection;
    }

    /**
     * Must be called on the FX thread, because it changes the label and spinner directly before
     * handing the request to a worker thread.
     */
    private void loadBalance() {
        balanceProgress.setVisible(true);

        // 设置为加载中状态
        balanceLabel.setText("加载中...");
        balanceLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #888888;");

        // A new single-thread executor is created on every call, so overlapping refreshes run in
        // parallel.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                String pid = PIDUtil.getPid();
                URL url = new URL("http://app.service.example/financial/balanceStatistics?pid=" + pid);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();
                // Any status other than 200 is thrown here so that it lands in the catch block
                // below and shows the red failure text.
                if (responseCode != 200) {
                    throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
                }

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {

                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    String responseText = response.toString();
                    System.out.println("余额API响应: " + responseText); // 调试日志

                    // 解析JSON响应
                    JsonNode jsonNode = objectMapper.readTree(responseText);

                    // 检查success字段
                    if (!jsonNode.has("success") || !jsonNode.get("success").asBoolean()) {
                        // A missing success field counts the same as success=false; the server's
                        // error text is used when present, otherwise the default message.
                        String errorMsg = "未知错误";
                        if (jsonNode.has("error")) {
                            errorMsg = jsonNode.get("error").asText();
                        }
                        throw new IOException("API返回失败: " + errorMsg);
                    }

                    // 提取余额，单位为分
                    double balance = jsonNode.get("balance").asDouble() / 100.0;

                    // 更新UI
                    Platform.runLater(() -> {
                        // The server reports the balance in fen and it is divided by 100 before
                        // formatting, so 12345 shows as ¥123.45. A missing balance field makes get
                        // return null, and the resulting exception is caught below.
                        balanceLabel.setText(String.format("¥%.2f", balance));
                        balanceLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #07C160;");
                        balanceProgress.setVisible(false);
                    });
                }

                connection.disconnect();

            } catch (Exception e) {
                // Any failure, whether network, HTTP status, JSON parsing or an API error, ends
                // here, and the spinner is hidden in every case.
                Platform.runLater(() -> {
                    balanceLabel.setText("加载失败");
                    balanceLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #dc3545;");
                    balanceProgress.setVisible(false);
                    System.err.println("加载余额失败: " + e.getMessage());
                });
            }
        });
    }

    /**
     * The amount is shown and entered in yuan; the conversion to fen happens only at validation
     * and submit time.
     */
    private VBox createAmountInputSection() {
        VBox amountContainer = new VBox(10);
        amountContainer.setAlignment(Pos.CENTER_LEFT);
        amountContainer.setPadding(new Insets(0, 15, 0, 15));

        Label amountTitle = new Label("充值金额 (元)");
        amountTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #555555;");

        HBox inputContainer = new HBox(8);
        inputContainer.setAlignment(Pos.CENTER_LEFT);

        amountField = new TextField();
        // DEFAULT_AMOUNT / 100.0 is a double, so the initial text is "10.0", which the input
        // pattern accepts.
        amountField.setText(String.valueOf(DEFAULT_AMOUNT / 100.0)); // 设置初始值
        amountField.setPromptText("0.00");
        amountField.setPrefWidth(140);
        amountField.setPrefHeight(35);
        amountField.setStyle("-fx-font-size: 15px; -fx-padding: 6px 10px;");

        // 监听输入确保输入的是数字，但不实时限制范围
        amountField.textProperty().addListener((observable, oldValue, newValue) -> {
            // 只允许输入数字和小数点
            if (!newValue.matches("\\d*(\\.\\d{0,2})?")) {
                // Edits that break the pattern are reverted to the previous text. Typing a third
                // decimal, as in 10.123, leaves 10.12, and letters are refused. An empty string
                // still matches, so the field can be cleared.
                amountField.setText(oldValue);
            }
        });

        Label yuanLabel = new Label("元");
        yuanLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #666666;");

        inputContainer.getChildren().addAll(amountField, yuanLabel);

        // With the constants above, this shows a range of 10.00 - 10000.00 yuan.
        Label amountHint = new Label(String.format("金额范围: %.2f - %.2f 元",
                MIN_AMOUNT / 100.0, MAX_AMOUNT / 100.0));
        amountHint.setStyle("-fx-font-size: 12px; -fx-text-fill: #888888;");

        amountContainer.getChildren().addAll(amountTitle, inputContainer, amountHint);

        return amountContainer;
    }

    /**
     * Fills the confirmButton and cancelButton fields, which startPaymentProcess, processPayment
     * and resetToPaymentView later enable and disable.
     */
    private HBox createButtonSection() {
        HBox buttonContainer = new HBox(15);
        buttonContainer.setAlignment(Pos.CENTER);

        confirmButton = new Button("确认支付");
        confirmButton.setStyle(
                "-fx-background-color: #07C160; -fx-text-fill: white; " +
                        "-fx-font-size: 14px; -fx-font-weight: bold;");
        confirmButton.setPrefWidth(110);
        confirmButton.setPrefHeight(38);

        cancelButton = new Button("取消");
        cancelButton.setStyle(
                "-fx-background-color: #6c757d; -fx-text-fill: white; " +
                        "-fx-font-size: 14px;");
        cancelButton.setPrefWidth(110);
        cancelButton.setPrefHeight(38);

        buttonContainer.getChildren().addAll(confirmButton, cancelButton);

        // 按钮事件处理
        confirmButton.setOnAction(e -> {
            // Payment starts only if every submit-time check passes; a failed check has already
            // shown its own alert and focused the field.
            if (validateAmountOnSubmit()) {
                startPaymentProcess();
            }
        });
        cancelButton.setOnAction(e -> closePaymentStage());

        return buttonContainer;
    }

    /**
     * Fills the qrCodeImageView, statusLabel, countdownLabel and progressIndicator fields. The
     * section starts hidden until startPaymentProcess shows it.
     */
    private VBox createQRCodeSection() {
        VBox qrCodeContent = new VBox(15);
        qrCodeContent.setAlignment(Pos.TOP_CENTER);
        qrCodeContent.setVisible(false);
        qrCodeContent.setPadding(new Insets(5, 0, 10, 0));

        Label qrTitle = new Label("微信扫码支付");
        qrTitle.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #333333;");

        // 二维码容器（带边框）
        StackPane qrContainer = new StackPane();
        qrContainer.setStyle(
                "-fx-border-color: #e0e0e0; -fx-border-width: 1px; " +
                        "-fx-border-radius: 8px; -fx-background-color: white; -fx-padding: 12px;");
        // Adds 24 px, twice the 12 px padding, so the 280 px image fits inside the border.
        qrContainer.setPrefSize(QR_CODE_SIZE + 24, QR_CODE_SIZE + 24);

        qrCodeImageView = new ImageView();
        qrCodeImageView.setFitWidth(QR_CODE_SIZE);
        qrCodeImageView.setFitHeight(QR_CODE_SIZE);
        qrCodeImageView.setPreserveRatio(true);
        qrContainer.getChildren().add(qrCodeImageView);

        // 状态标签
        statusLabel = new Label("正在生成支付二维码...");
        statusLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #666666;");
        statusLabel.setAlignment(Pos.CENTER);
        statusLabel.setPrefWidth(350);
        statusLabel.setWrapText(true);

        // 倒计时标签
        countdownLabel = new Label();
        countdownLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #FF6B00; -fx-font-weight: bold;");
        // Runs right after countdownLabel is created, so the label reads 10:00 from the initial
        // countdownSeconds before any countdown starts.
        updateCountdownText();

        // 进度指示器
        progressIndicator = new ProgressIndicator();
        progressIndicator.setVisible(true);
        progressIndicator.setPrefSize(28, 28);

        // 返回和取消按钮
        Button backButton = new Button("返回修改");
        backButton.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; -fx-pref-width: 100;");
        backButton.setOnAction(e -> resetToPaymentView());

        Button cancelPaymentButton = new Button("取消支付");
        cancelPaymentButton.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-pref-width: 100;");
        cancelPaymentButton.setOnAction(e -> closePaymentStage());

        HBox actionButtons = new HBox(12);
        actionButtons.setAlignment(Pos.CENTER);
        actionButtons.getChildren().addAll(backButton, cancelPaymentButton);

        // 主要内容区域
        VBox qrDisplayArea = new VBox(12);
        qrDisplayArea.setAlignment(Pos.CENTER);
        qrDisplayArea.getChildren().addAll(
                qrTitle,
                qrContainer,
                statusLabel,
                countdownLabel,
                progressIndicator);

        // 添加所有元素到容器
        qrCodeContent.getChildren().addAll(
                qrDisplayArea,
                actionButtons);

        return qrCodeContent;
    }

    // 提交时验证金额
    private boolean validateAmountOnSubmit() {
        // The checks run in a fixed order and the first one that fails shows an alert and returns
        // false. Every branch except the empty case also selects the text so it can be retyped at
        // once.
        try {
            String inputText = amountField.getText().trim();

            if (inputText.isEmpty()) {
                showAlert("请输入充值金额");
                amountField.requestFocus();
                return false;
            }

            // 验证格式
            if (inputText.chars().filter(ch -> ch == '.').count() > 1) {
                // Counts dots in the trimmed text; a value such as 1.2.3 fails here before
                // parseDouble would reject it.
                showAlert("金额格式错误，只能包含一个小数点");
                amountField.requestFocus();
                amountField.selectAll();
                return false;
            }

            double amountYuan;
            try {
                // The trimmed text is parsed as a double in yuan; conversion to whole fen follows
                // the sign check below.
                amountYuan = Double.parseDouble(inputText);
            } catch (NumberFormatException e) {
                showAlert("请输入有效的金额数字");
                amountField.requestFocus();
                amountField.selectAll();
                return false;
            }

            // 验证负数
            if (amountYuan < 0) {
                showAlert("金额不能为负数");
                amountField.requestFocus();
                amountField.selectAll();
                return false;
            }

            // 四舍五入到分，避免浮点误差
            int amountFen = (int) (amountYuan * 100 + 0.5);

            // 验证最小金额
            if (amountFen < MIN_AMOUNT) {
                // amountFen adds 0.5 before truncating, so 19.99 yuan, about 1998.9999999999998
                // fen, becomes 1999. A value such as 9.99 yuan gives 999 fen, which is below
                // MIN_AMOUNT and is rejected here.
                showAlert(String.format("金额不能小于 %.2f 元", MIN_AMOUNT / 100.0));
                amountField.requestFocus();
                amountField.selectAll();
                return false;
            }

            // 验证最大金额
            if (amountFen > MAX_AMOUNT) {
                showAlert(String.format("金额不能大于 %.2f 元", MAX_AMOUNT / 100.0));
                amountField.requestFocus();
                amountField.selectAll();
                return false;
            }

            // 验证小数位数
            if (Math.abs((amountYuan * 100) - amountFen) > 0.001) {
                // This compares the unrounded fen value with the rounded one. For 19.99 the
                // difference is about 2e-13, which is under the 0.001 tolerance, so the amount
                // passes.
                showAlert("金额最多支持两位小数");
                amountField.requestFocus();
                amountField.selectAll();
                return false;
            }

            // 验证金额不能为0
            if (amountFen == 0) {
                showAlert("金额不能为0");
                amountField.requestFocus();
                amountField.selectAll();
                return false;
            }

            return true;
        } catch (Exception e) {
            showAlert("金额验证失败: " + e.getMessage());
            return false;
        }
    }

    // 输入格式验证，不显示对话框
    private boolean validateAmount() {
        // Applies the same pattern as the field's listener and returns false for empty text, but
        // shows no dialogs.
        try {
            String inputText = amountField.getText().trim();

            if (inputText.isEmpty()) {
                return false;
            }

            // 输入过程中的格式验证
            if (inputText.matches("\\d*(\\.\\d{0,2})?")) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This reparses the field with the same rounding as validateAmountOnSubmit, so it relies on
     * that check having passed; 19.99 again yields 1999 fen.
     */
    private void startPaymentProcess() {
        // 四舍五入到分，避免浮点误差
        int amountFen = (int) (Double.parseDouble(amountField.getText().trim()) * 100 + 0.5);

        // 切换到二维码显示
        paymentContent.setVisible(false);
        qrCodeContent.setVisible(true);
        // The spinner and request text appear at once, before any network call. displayQRCode
        // later hides the spinner when the QR code arrives.
        progressIndicator.setVisible(true);
        statusLabel.setText("正在请求支付...");
        // 重置滚动条到顶部
        Platform.runLater(() -> scrollPane.setVvalue(0));

        // Both form buttons stay disabled during the request; the finally block in processPayment
        // or resetToPaymentView turns them back on.
        confirmButton.setDisable(true);
        cancelButton.setDisable(true);

        // The blocking HTTP and stream work runs on a new worker thread, leaving the FX thread
        // free to handle events and countdown ticks.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                processPayment(amountFen);
            } catch (Exception e) {
                Platform.runLater(() -> {
                    showAlert("支付请求失败: " + e.getMessage());
                    resetToPaymentView();
                });
            }
        });
    }

    /**
     * This runs on a worker thread and blocks until the stream ends or a final status arrives. The
     * latch and the one-element array are shared with handlePaymentEvent, because its lambdas can
     * only capture effectively final variables.
     */
    private void processPayment(int amountFen) {
        // The latch is counted down once a final status (success, timeout or error) is handled on
        // the FX thread.
        final CountDownLatch paymentLatch = new CountDownLatch(1);
        // An array element is used so the FX-thread handler can write the flag. The write happens
        // before countDown, so the latch's happens-before rule makes it visible after await
        // returns.
        final boolean[] paymentSuccess = { false };

        try {
            URL url = new URL("http://app.service.example/weixin/create");
            currentConnection = (HttpURLConnection) url.openConnection();
            currentConnection.setRequestMethod("POST");
            currentConnection.setDoOutput(true);
            currentConnection.setDoInput(true);
            currentConnection.setConnectTimeout(10000);
            // The read timeout applies to each blocking read, so a stream that stays silent for
            // more than 60 seconds throws. That exception is handled by the outer catch, which
            // resets the view.
            currentConnection.setReadTimeout(60000);// 读取超时60秒

            currentConnection.setRequestProperty("Content-Type", "application/json");
            currentConnection.setRequestProperty("Accept", "text/event-stream");
            currentConnection.setRequestProperty("User-Agent", "WechatPaymentClient/1.0");

            // 更新状态
            Platform.runLater(() -> statusLabel.setText("正在创建支付订单..."));

            // 发送请求数据
            try (OutputStream os = currentConnection.getOutputStream()) {
                // The amount is sent as a whole number of fen, for example {"amount":1999,...} for
                // 19.99 yuan, together with the PIDUtil pid.
                String postData = String.format(
                        "{\"amount\":%d,\"description\":\"GPU服务器租赁\",\"pid\":\"%s\"}",
                        amountFen, PIDUtil.getPid());

                byte[] input = postData.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            // getResponseCode sends the request and waits for the status line; any status other
            // than 200 is thrown before the countdown starts.
            int responseCode = currentConnection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode + ": " + currentConnection.getResponseMessage());
            }

            // 开始倒计时
            startCountdown();

            // 更新状态为二维码生成中
            Platform.runLater(() -> statusLabel.setText("正在生成支付二维码..."));

            // The inner finally makes sure the countdown is stopped and the connection dropped
            // whether the stream ends normally, breaks early or throws.
            try {
                // 读取SSE流
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(currentConnection.getInputStream(), StandardCharsets.UTF_8))) {

                    // currentEvent and currentData hold one event while its lines are read; a
                    // blank line ends the event.
                    String line;
                    String currentEvent = null;
                    StringBuilder currentData = new StringBuilder();

                    // The interrupt flag is checked once per line read, so an interrupt takes
                    // effect only after the next line or the end of the stream.
                    while ((line = reader.readLine()) != null) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }

                        // Text after the prefix is trimmed, so both "event: status" and
                        // "event:status" give "status".
                        if (line.startsWith("event:")) {
                            currentEvent = line.substring(6).trim();
                        } else if (line.startsWith("data:")) {
                            // Several data lines in one event are joined with no separator. Lines
                            // with other prefixes, such as comments or id, fall through and are
                            // ignored.
                            currentData.append(line.substring(5).trim());
                        } else if (line.isEmpty()) {
                            // 事件结束，处理完整的事件
                            if (currentEvent != null && currentData.length() > 0) {
                                handlePaymentEvent(currentEvent, currentData.toString(), paymentLatch, paymentSuccess);
                            }
                            // 重置状态
                            currentEvent = null;
                            // An event with a name but no data, or data but no name, is dropped
                            // here without being dispatched.
                            currentData.setLength(0);
                        }

                        // handlePaymentEvent counts down inside Platform.runLater, so the latch
                        // may reach zero only after a few more lines have been read; the loop
                        // stops at the first check after that.
                        if (paymentLatch.getCount() == 0) {
                            break;
                        }
                    }

                    // 等待支付结果
                    boolean completed = paymentLatch.await(countdownSeconds, TimeUnit.SECONDS);
                    // await uses countdownSeconds as it stands at that moment, already reduced by
                    // the ticks so far. A timeout with no success flag shows the timeout view.
                    if (!completed && !paymentSuccess[0]) {
                        Platform.runLater(this::showPaymentTimeout);
                    }

                }
            } finally {
                // stopCountdown is safe to call again, since other paths may already have stopped
                // the scheduler.
                stopCountdown();
                if (currentConnection != null) {
                    currentConnection.disconnect();
                }
            }

        } catch (Exception e) {
            // Any connection, HTTP or stream failure, including a read timeout, is reported in an
            // alert and the form is shown again.
            Platform.runLater(() -> {
                showAlert("支付过程发生错误: " + e.getMessage());
                resetToPaymentView();
            });
        } finally {
            // This runs on every exit path, so the form buttons are always re-enabled after the
            // attempt.
            Platform.runLater(() -> {
                confirmButton.setDisable(false);
                cancelButton.setDisable(false);
            });
        }
    }

    /**
     * All handling is posted to the FX thread so events can update controls. Exceptions thrown
     * while handling an event are printed and swallowed, so one bad event does not stop later
     * ones.
     */
    private void handlePaymentEvent(String event, String data, CountDownLatch paymentLatch, boolean[] paymentSuccess) {
        Platform.runLater(() -> {
            try {
                // Recognised event names are qr_code, status, message and heartbeat; any other
                // name is printed and otherwise ignored.
                switch (event) {
                    case "qr_code":
                        // 二维码URL为纯文本
                        displayQRCode(data);
                        break;
                    case "status":
                        // Only success, timeout and error release the latch. waiting only updates
                        // the text, and any other status value is ignored.
                        if ("success".equals(data)) {
                            paymentSuccess[0] = true;
                            paymentLatch.countDown();
                            showPaymentSuccess();
                        } else if ("timeout".equals(data)) {
                            paymentLatch.countDown();
                            showPaymentTimeout();
                        } else if ("error".equals(data)) {
                            paymentLatch.countDown();
                            showAlert("支付系统错误，请稍后重试");
                            resetToPaymentView();
                        } else if ("waiting".equals(data)) {
                            // 支付等待状态，更新状态提示
                            statusLabel.setText("等待用户支付...");
                        }
                        break;
                    case "message":
                        // Free-text messages from the server replace the status line, prefixed
                        // with 提示.
                        statusLabel.setText("提示: " + data);
                        break;
                    case "heartbeat":
                        // 心跳事件，忽略
                        break;
                    default:
                        System.out.println("未知事件类型: " + event + ", 数据: " + data);
                        break;
                }
            } catch (Exception e) {
                System.err.println("处理支付事件失败: " + e.getMessage());
            }
        });
    }

    /**
     * Called on the FX thread from handlePaymentEvent. The QR code is generated from the received
     * text at QR_CODE_SIZE, and every control update is still posted through Platform.runLater.
     */
    private void displayQRCode(String qrCodeUrl) {
        try {
            // 使用 QRCodeGenerator 生成二维码图片
            Platform.runLater(() -> {
                progressIndicator.setVisible(false);
                statusLabel.setText("请使用微信扫描二维码完成支付");
            });
            // QRCodeGenerator.generateQRCodeFXImage is given the event's text and the 280 px size.
            // Its QRCodeGenerationException is the only exception caught here.
            Image qrCodeImage = QRCodeGenerator.generateQRCodeFXImage(qrCodeUrl, QR_CODE_SIZE);

            Platform.runLater(() -> {
                qrCodeImageView.setImage(qrCodeImage);
            });

        } catch (QRCodeGenerator.QRCodeGenerationException e) {
            // The failure text turns red, and after 3 seconds a separate scheduled executor
            // returns to the form. The red style remains until resetToPaymentView restores the
            // grey style.
            Platform.runLater(() -> {
                statusLabel.setText("二维码生成失败: " + e.getMessage());
                statusLabel.setStyle("-fx-text-fill: red;");

                // 3秒后返回支付页面重试
                Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                    Platform.runLater(this::resetToPaymentView);
                }, 3, TimeUnit.SECONDS);
            });
        }
    }

    /**
     * Ticks start one second after scheduling and repeat every second, so 600 ticks cover the ten
     * minutes the label starts from.
     */
    private void startCountdown() {
        countdownSeconds = 600; // 重置为10分钟
        // Each call creates a new scheduler. The previous one is assumed to have been shut down
        // through stopCountdown, which processPayment's finally always calls.
        countdownScheduler = Executors.newScheduledThreadPool(1);

        // The tick thread only posts work; countdownSeconds and the label change on the FX thread.
        // A tick already posted can still run after the scheduler has been shut down.
        countdownScheduler.scheduleAtFixedRate(() -> {
            Platform.runLater(() -> {
                countdownSeconds--;
                updateCountdownText();

                // When the count reaches zero the countdown stops and the timeout view appears.
                // From 60 seconds down the label turns red, and resetToPaymentView restores the
                // orange style.
                if (countdownSeconds <= 0) {
                    stopCountdown();
                    showPaymentTimeout();
                } else if (countdownSeconds <= 60) {
                    // 最后一分钟显示红色警告
                    countdownLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #dc3545; -fx-font-weight: bold;");
                }
            });
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Splits the seconds into minutes and seconds: 600 shows 10:00, 59 shows 00:59 and 0 shows
     * 00:00.
     */
    private void updateCountdownText() {
        int minutes = countdownSeconds / 60;
        int seconds = countdownSeconds % 60;
        countdownLabel.setText(String.format("支付剩余时间: %02d:%02d", minutes, seconds));
    }

    /**
     * The isShutdown check makes repeated calls harmless, and the null check covers calls made
     * before any countdown has started.
     */
    private void stopCountdown() {
        if (countdownScheduler != null && !countdownScheduler.isShutdown()) {
            // shutdownNow cancels the remaining ticks of the fixed-rate task.
            countdownScheduler.shutdownNow();
        }
    }

    /**
     * The balance is reloaded straight away, and the stage closes after a 2 second delay. The
     * callback runs only after the user dismisses the success alert, because showAndWait blocks
     * until then.
     */
    private void showPaymentSuccess() {
        stopCountdown();
        Platform.runLater(() -> {
            statusLabel.setText("支付成功！");
            statusLabel.setStyle("-fx-text-fill: #07C160; -fx-font-weight: bold;");
            progressIndicator.setVisible(false);
            loadBalance();
            // 2秒后关闭对话框
            Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                Platform.runLater(() -> {
                    // The stage is closed first, and the alert, owned by this now-hidden stage, is
                    // shown afterwards.
                    close();
                    // 创建自定义的成功提示对话框
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("支付成功");
                    alert.setHeaderText("充值成功！金额已添加到您的账户。");
                    alert.setContentText(null); // 不显示内容
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(this);
                    alert.showAndWait();

                    // onPaymentSuccess may be null, in which case a successful payment only shows
                    // the alert.
                    if (onPaymentSuccess != null) {
                        onPaymentSuccess.run();
                    }
                });
            }, 2, TimeUnit.SECONDS);
        });
    }

    /**
     * This can be triggered by the last countdown tick, by a timeout status event, or by
     * processPayment's latch wait expiring. Each call schedules its own return to the form after 5
     * seconds.
     */
    private void showPaymentTimeout() {
        stopCountdown();
        Platform.runLater(() -> {
            statusLabel.setText("支付超时，请重新发起支付");
            statusLabel.setStyle("-fx-text-fill: #dc3545; -fx-font-weight: bold;");
            progressIndicator.setVisible(false);
            // The QR image is cleared so the expired code cannot be scanned while the message is
            // shown.
            qrCodeImageView.setImage(null);

            // 5秒后返回支付页面
            Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                Platform.runLater(this::resetToPaymentView);
            }, 5, TimeUnit.SECONDS);
        });
    }

    /**
     * This must run on the FX thread, because it changes controls directly. It stops the
     * countdown, drops the shared connection and restores the form with its buttons enabled.
     */
    private void resetToPaymentView() {
        // 先停止倒计时
        stopCountdown();

        // 关闭可能存在的连接
        if (currentConnection != null) {
            // The field is cleared after disconnecting, so a later reset or close does not
            // disconnect the same connection again.
            currentConnection.disconnect();
            currentConnection = null;
        }

        // 切换到支付界面
        paymentContent.setVisible(true);
        // Only visibility is switched; the amount field keeps the last value entered so it can be
        // corrected.
        qrCodeContent.setVisible(false);

        // 重置二维码显示
        qrCodeImageView.setImage(null);
        progressIndicator.setVisible(false);
        statusLabel.setText("请使用微信扫描二维码完成支付");
        statusLabel.setStyle("-fx-text-fill: #666666;");
        countdownLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #FF6B00; -fx-font-weight: bold;");

        // 启用按钮
        confirmButton.setDisable(false);
        cancelButton.setDisable(false);

        // 重置滚动面板到顶部，确保按钮可见
        Platform.runLater(() -> scrollPane.setVvalue(0));
    }

    /**
     * This is the shared exit path for the window close button, the form's cancel button and the
     * QR section's cancel button.
     */
    private void closePaymentStage() {
        stopCountdown();

        if (currentConnection != null) {
            currentConnection.disconnect();
            currentConnection = null;
        }
        close();
    }

    /**
     * The alert is posted with Platform.runLater, so this can be called from worker threads.
     * showAndWait then blocks only that posted task, not the caller.
     */
    private void showAlert(String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("提示");
            alert.setHeaderText(null);
            alert.setContentText(message);
            // The alert is owned by this stage, so it opens over the modal payment window.
            alert.initOwner(this);
            alert.showAndWait();
        });
    }

    /**
     * 显示支付对话框
     */
    public static void showPaymentDialog(Runnable onPaymentSuccess) {
        // The dialog is built and shown on the FX thread, and this method returns to its caller
        // without waiting. showAndWait blocks only the posted task until the window closes.
        Platform.runLater(() -> {
            WechatPaymentStage paymentStage = new WechatPaymentStage(onPaymentSuccess);
            paymentStage.showAndWait();
        });
    }

    /**
     * 显示支付对话框（带父窗口）
     */
    public static void showPaymentDialog(Stage parentStage, Runnable onPaymentSuccess) {
        // initOwner has to be called before showAndWait, since owner is only settable before a
        // stage is shown.
        Platform.runLater(() -> {
            WechatPaymentStage paymentStage = new WechatPaymentStage(onPaymentSuccess);
            // A null parent leaves the dialog without an owner, so it behaves like the overload
            // above.
            if (parentStage != null) {
                paymentStage.initOwner(parentStage);
            }
            paymentStage.showAndWait();
        });
    }
}
