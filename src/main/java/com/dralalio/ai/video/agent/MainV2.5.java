package com.dralalio.ai.video.agent;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * AI视频智能体主应用V2
 */
public class MainV2 extends Application {

    // 按钮
    private Hyperlink rechargeButton;
    private Hyperlink pidManagerButton;

    private TextField serverAddressField;
    private TextField serverPortField;
    private TextField serverUsernameField;
    private PasswordField serverPasswordField;

    // GPU 实例管理器
    private GpuInstanceManager gpuInstanceManager;

    private ComboBox<GpuInstanceManager.Billing> billingComboBox;
    private Button refreshBillingsButton;

    // 实例操作按钮（菜单项）
    private javafx.scene.control.MenuItem startInstanceButton;
    private javafx.scene.control.MenuItem stopInstanceButton;
    private javafx.scene.control.MenuItem restartInstanceButton;
    private javafx.scene.control.MenuItem deleteInstanceButton;
    private javafx.scene.control.MenuItem editInstanceButton;

    private Label instanceStatusLabel;
    private ProgressIndicator instanceStatusIndicator;

    private GpuInstanceManager.GpuInstance currentInstance;
    private GpuInstanceManager.Billing currentBilling;

    private String currentInstanceStatus = "";
    private ExecutorService executorService;

    /**
     * Synchronized because the monitoring callback writes to it off the FX thread. It holds the
     * last status reported per instance id and is used to drop repeated reports.
     */
    private final Map<String, String> instanceMonitoringStatus = Collections.synchronizedMap(new HashMap<>());

    private VBox createServerInfoBox() {
        VBox serverCard = new VBox(12.0);
        serverCard.getStyleClass().add("card");
        
        // 算力中心标题
        Label titleLabel = new Label("算力中心");
        titleLabel.getStyleClass().add("card-title");

        // 主机选择行
        HBox billingSelectionBox = new HBox(12.0);
        billingSelectionBox.setAlignment(Pos.CENTER_LEFT);

        Label billingLabel = new Label("选择主机:");
        billingLabel.getStyleClass().add("input-label");
        billingComboBox = new ComboBox<>();
        billingComboBox.setPrefWidth(250);

        refreshBillingsButton = new Button("刷新");
        refreshBillingsButton.getStyleClass().add("outline-button");
        refreshBillingsButton.setOnAction(e -> _lambda$createServerInfoBox$50(e));

        // 创建实例操作菜单按钮
        javafx.scene.control.MenuButton instanceActionMenu = new javafx.scene.control.MenuButton("管理");
        instanceActionMenu.setStyle("-fx-border-style: none;-fx-background-color:transparent;-fx-padding: 0;");
        startInstanceButton = new javafx.scene.control.MenuItem("启动");
        startInstanceButton.getStyleClass().add("menu-button");
        startInstanceButton.setOnAction(e -> _lambda$createServerInfoBox$51(e));
        // All instance actions start disabled. updateInstanceUI() enables them once an instance
        // with a known status is loaded.
        startInstanceButton.setDisable(true);

        stopInstanceButton = new javafx.scene.control.MenuItem("停止");
        stopInstanceButton.getStyleClass().add("menu-button");
        stopInstanceButton.setOnAction(e -> _lambda$createServerInfoBox$52(e));
        stopInstanceButton.setDisable(true);

        restartInstanceButton = new javafx.scene.control.MenuItem("重启");
        restartInstanceButton.getStyleClass().add("menu-button");
        restartInstanceButton.setOnAction(e -> _lambda$createServerInfoBox$53(e));
        restartInstanceButton.setDisable(true);

        deleteInstanceButton = new javafx.scene.control.MenuItem("销毁");
        deleteInstanceButton.getStyleClass().add("menu-button");
        deleteInstanceButton.setOnAction(e -> _lambda$createServerInfoBox$54(e));
        deleteInstanceButton.setDisable(true);

        editInstanceButton = new javafx.scene.control.MenuItem("修改");
        editInstanceButton.getStyleClass().add("menu-button");
        editInstanceButton.setOnAction(e -> _lambda$createServerInfoBox$55(e));
        editInstanceButton.setDisable(true);

        instanceActionMenu.getItems().addAll(
                startInstanceButton, stopInstanceButton, restartInstanceButton,
                deleteInstanceButton, editInstanceButton
        );

        billingSelectionBox.getChildren().addAll(
                billingLabel, billingComboBox, refreshBillingsButton, instanceActionMenu
        );

        instanceStatusLabel = new Label("状态: 未选择");
        instanceStatusIndicator = new ProgressIndicator();
        // Hidden until a refresh or a transition state shows it.
        instanceStatusIndicator.setVisible(false);
        instanceStatusIndicator.setPrefSize(16, 16);

        Hyperlink logMonitorButton = new Hyperlink("主机日志");
        logMonitorButton.getStyleClass().add("link-button");
        logMonitorButton.setOnAction(e -> _lambda$createServerInfoBox$56(e));

        Hyperlink buyServerLink = new Hyperlink("租用GPU主机");
        buyServerLink.getStyleClass().add("link-button");
        buyServerLink.setOnAction(e -> _lambda$createServerInfoBox$58(e));

        rechargeButton = new Hyperlink("余额管理");
        rechargeButton.getStyleClass().add("link-button");
        rechargeButton.setOnAction(e -> _lambda$createServerInfoBox$60(e));

        pidManagerButton = new Hyperlink("PID管理");
        pidManagerButton.getStyleClass().add("link-button");
        pidManagerButton.setOnAction(e -> _lambda$createServerInfoBox$61(e));

        billingSelectionBox.getChildren().addAll(
                instanceStatusLabel, instanceStatusIndicator, logMonitorButton,buyServerLink,rechargeButton,pidManagerButton
        );

        VBox addressPortBox = createServerConnectionFields();

        Separator separator = new Separator();
        separator.getStyleClass().add("separator");

        TitledPane detailPane = new TitledPane();
        detailPane.getStyleClass().add("titled-pane'");
        detailPane.setText("详情");
        detailPane.setContent(addressPortBox);
        detailPane.setExpanded(false);

        serverCard.getChildren().addAll(
                titleLabel,
                billingSelectionBox,
                detailPane
        );

        // The listener is registered before refreshBillings() runs, so the automatic selection of
        // the first host also goes through the selection handler.
        billingComboBox.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$createServerInfoBox$62(observable, oldValue, newValue)
        );

        // Loads hosts as soon as the card is built. The executor and the instance manager must
        // already be set by this point.
        refreshBillings();

        return serverCard;
    }

    private VBox createServerConnectionFields() {
        VBox connectionBox = new VBox(12.0);
        
        // 使用网格来对齐字段
        GridPane grid = new GridPane();
        grid.setHgap(12.0);
        grid.setVgap(8);
        grid.setPadding(new Insets(8, 0, 8, 0));

        Label addressLabel = new Label("主机连接(SSH):");
        addressLabel.getStyleClass().add("input-label");
        serverAddressField = new TextField("");
        serverAddressField.setPrefWidth(300);

        Label portLabel = new Label("端口:");
        portLabel.getStyleClass().add("input-label");
        serverPortField = new TextField("22");
        serverPortField.setPrefWidth(100);
        // Listens to port edits. This also fires when the code sets the field, including the
        // loading placeholder text.
        serverPortField.textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createServerConnectionFields$63(observable, oldValue, newValue));

        Label usernameLabel = new Label("用户名:");
        usernameLabel.getStyleClass().add("input-label");
        serverUsernameField = new TextField("root");
        serverUsernameField.setPrefWidth(150);

        Label passwordLabel = new Label("密码:");
        passwordLabel.getStyleClass().add("input-label");
        serverPasswordField = new PasswordField();
        serverPasswordField.setText("");
        serverPasswordField.setPrefWidth(150);

        Hyperlink copyPassword = new Hyperlink("复制密码");
        copyPassword.getStyleClass().add("link-button");
        copyPassword.setOnAction(e -> _lambda$createServerConnectionFields$64(e));

        Hyperlink openSsh = new Hyperlink("SSH");
        openSsh.getStyleClass().add("link-button");
        openSsh.setOnAction(e -> _lambda$createServerConnectionFields$65(e));

        // 第一行：地址和端口
        grid.add(addressLabel, 0, 0);
        grid.add(serverAddressField, 1, 0);
        grid.add(portLabel, 2, 0);
        grid.add(serverPortField, 3, 0);

        // 用户名和密码使用第二行
        grid.add(usernameLabel, 0, 1);
        grid.add(serverUsernameField, 1, 1);

        grid.add(passwordLabel, 2, 1);
        grid.add(serverPasswordField, 3, 1);

        grid.add(copyPassword, 4, 1);
        grid.add(openSsh, 5, 1);

        // 创建操作按钮行
        HBox actionBox = new HBox(12.0);
        actionBox.setAlignment(Pos.CENTER_LEFT);


        Hyperlink importImageButton = new Hyperlink("导入镜像");
        importImageButton.getStyleClass().add("link-button");
        importImageButton.setOnAction(e -> _lambda$createServerConnectionFields$67(e));
        Hyperlink exportImageButton = new Hyperlink("导出镜像");
        exportImageButton.getStyleClass().add("link-button");
        exportImageButton.setOnAction(e -> _lambda$createServerConnectionFields$68(e));

        Hyperlink imagesViewButton = new Hyperlink("镜像管理");
        imagesViewButton.getStyleClass().add("link-button");
        imagesViewButton.setOnAction(e -> _lambda$createServerConnectionFields$69(e));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        actionBox.getChildren().addAll(importImageButton,exportImageButton,imagesViewButton);

        connectionBox.getChildren().addAll(grid, actionBox);

        return connectionBox;
    }

    private void refreshBillings() {
        // The PID is read on the calling thread, before the task is handed to the executor.
        String pid = PIDUtil.getPid();
        executorService.submit(() -> {
            try {
                // Shows the busy indicator. Here it is hidden again only when the list is empty.
                // Otherwise later status updates decide whether it stays visible.
                Platform.runLater(() -> {instanceStatusIndicator.setVisible(true);});
                List<GpuInstanceManager.Billing> billings = gpuInstanceManager.getBillings(pid);
                Platform.runLater(() -> {
                    // setAll() replaces the list with new objects, so the previous selection has
                    // to be captured first.
                    if(billings.isEmpty())
                        instanceStatusIndicator.setVisible(false);
                    // 保存当前选中的项目
                    GpuInstanceManager.Billing currentSelection = billingComboBox.getValue();

                    // 更新整个列表
                    billingComboBox.getItems().setAll(billings);

                    // 尝试重新选择之前选中的项目
                    if (currentSelection != null) {
                        // The match is by billing id, not by object identity, because the
                        // refreshed list holds new Billing instances. If no id matches, nothing is
                        // reselected.
                        for (GpuInstanceManager.Billing billing : billings) {
                            if (billing.getBillingId().equals(currentSelection.getBillingId())) {
                                billingComboBox.setValue(billing);
                                break;
                            }
                        }
                    } else if (!billings.isEmpty()) {
                        // The first host is selected only when nothing was selected before. An
                        // empty list leaves the selection as it is.
                        billingComboBox.getSelectionModel().select(billings.get(0));
                    }
                });
            } catch (Exception e) {
                // A failed fetch only logs the error. The combo box keeps its previous items.
                Platform.runLater(() -> appendToLog("刷新主机列表失败: " + e.getMessage()));
            }
        });
    }

    /**
     * A null selection clears the current billing, the instance, the status display and the
     * connection fields, and no fetch is started.
     */
    private void onBillingSelected(GpuInstanceManager.Billing billing) {
        if (billing == null) {
            currentBilling = null;
            currentInstance = null;
            updateInstanceUI(null);
            clearServerFields();
            return;
        }

        currentBilling = billing;

        // 显示加载状态
        Platform.runLater(() -> {
            serverAddressField.setText("加载中...");
            serverPortField.setText("加载中...");
            serverUsernameField.setText("加载中...");
            serverPasswordField.setText("加载中...");
        });

        // 获取实例详情
        executorService.submit(() -> {
            try {
                GpuInstanceManager.GpuInstance instance = gpuInstanceManager.getGpuInstance(
                        billing.getProvider(), billing.getInstanceId());
                // The fetched instance is applied on the FX thread. Monitoring then starts for the
                // selected instance.
                Platform.runLater(() -> {
                    currentInstance = instance;
                    updateInstanceUI(instance);
                    fillServerFieldsFromInstance(instance);
                    startInstanceMonitoring(billing.getProvider(), billing.getInstanceId());
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    appendToLog("获取实例详情失败: " + e.getMessage());
                    updateInstanceUI(null);
                    clearServerFields();
                });
            }
        });
    }

    private void clearServerFields() {
        serverAddressField.clear();
        serverPortField.clear();
        serverUsernameField.clear();
        serverPasswordField.clear();
    }

    /**
     * A null instance only logs an error and leaves the fields unchanged.
     */
    private void fillServerFieldsFromInstance(GpuInstanceManager.GpuInstance instance) {
        if (instance == null) {
            appendToLog("错误: 实例信息为空");
            return;
        }

        // 获取 SSH 命令字符串
        GpuInstanceManager.GpuInstance.ConnectComponent connectComponentSSH = instance.getConnectComponentSSH();
        String sshCommand = connectComponentSSH.getSshCommand();

        // A non-blank SSH command takes priority. Network info is used only when there is no
        // command.
        if (sshCommand != null && !sshCommand.trim().isEmpty()) {
            parseAndFillSSHCommand(sshCommand);
        } else {
            // 如果没有 SSH 命令，使用网络信息
            fillFromNetworkInfo(instance);
        }

        // 设置密码
        if (connectComponentSSH.getPassword() != null && !connectComponentSSH.getPassword().trim().isEmpty()) {
            serverPasswordField.setText(connectComponentSSH.getPassword());
        } else {
            appendToLog("警告: 实例密码为空");
        }
    }

    /**
     * Username and port default to root and 22. Fields are written only after one of the patterns
     * matches.
     */
    private void parseAndFillSSHCommand(String sshCommand) {
        try {
            String normalizedCommand = sshCommand.trim();
            String username = "root";
            String host = "";
            String port = "22";

            // 支持多种SSH命令格式：
            // 1. ssh user@host -p port
            // 2. ssh -p port user@host
            // 3. ssh user@host
            // 4. user@host

            // 模式1：-p 参数在主机之后
            Pattern portPattern1 = Pattern.compile("ssh\\s+(\\w+)@([^\\s]+)\\s+-p\\s+(\\d+)");
            Matcher matcher1 = portPattern1.matcher(normalizedCommand);

            if (matcher1.find()) {
                username = matcher1.group(1);
                host = matcher1.group(2);
                port = matcher1.group(3);
            } else {
                // 模式2：-p 参数在主机之前
                Pattern portPattern2 = Pattern.compile("ssh\\s+-p\\s+(\\d+)\\s+(\\w+)@([^\\s]+)");
                Matcher matcher = portPattern2.matcher(normalizedCommand);

                if (matcher.find()) {
                    port = matcher.group(1);
                    username = matcher.group(2);
                    host = matcher.group(3);
                } else {
                    // 模式3：无 -p 参数
                    Pattern sshPatternWithoutPort = Pattern.compile("ssh\\s+(\\w+)@([^\\s]+)");
                    Matcher matcherWithoutPort = sshPatternWithoutPort.matcher(normalizedCommand);

                    if (matcherWithoutPort.find()) {
                        username = matcherWithoutPort.group(1);
                        host = matcherWithoutPort.group(2);
                        // 端口保持默认值 22
                    } else {
                        // 模式4：简单格式 user@host
                        Pattern simplePattern = Pattern.compile("(\\w+)@([^\\s]+)");
                        Matcher simpleMatcher = simplePattern.matcher(normalizedCommand);

                        if (simpleMatcher.find()) {
                            username = simpleMatcher.group(1);
                            host = simpleMatcher.group(2);
                            // 端口保持默认值 22
                        } else {
                            // When nothing matches, no field is written, so the previous contents,
                            // such as the loading text, remain.
                            appendToLog("警告: 无法解析SSH命令格式");
                            return;
                        }
                    }
                }
            }

            // 填充字段
            serverUsernameField.setText(username);
            serverAddressField.setText(host);
            serverPortField.setText(port);

        } catch (Exception e) {
            appendToLog("解析SSH命令时出错: " + e.getMessage());
        }
    }

    private void fillFromNetworkInfo(GpuInstanceManager.GpuInstance instance) {
        // If there is no IP, the address field is left unchanged and the log shows an empty host
        // before ":22".
        String ip = "";

        // 从网络信息获取IP
        if (instance.getNetwork() != null && instance.getNetwork().getIp() != null) {
            ip = instance.getNetwork().getIp();
            serverAddressField.setText(ip);
        }

        // 设置默认用户名和端口
        serverUsernameField.setText("root");
        serverPortField.setText("22");

        appendToLog("使用默认连接信息: " + ip + ":22 (用户: root)");
    }

    /**
     * A null instance clears the status text and disables every action.
     */
    private void updateInstanceUI(GpuInstanceManager.GpuInstance instance) {
        if (instance == null) {
            instanceStatusLabel.setText("");
            startInstanceButton.setDisable(true);
            stopInstanceButton.setDisable(true);
            restartInstanceButton.setDisable(true);
            deleteInstanceButton.setDisable(true);
            editInstanceButton.setDisable(true);
            return;
        }

        String status = instance.getStatus();
        // 更新状态显示
        String provider = currentBilling != null ? currentBilling.getProvider() : "";
        boolean isPrimeIntellect = provider.contains("PrimeIntellect");

        if("running".equals(status)) {
            instanceStatusLabel.setText("状态: 运行中");
            // Adding this state's class and removing the other state classes keeps exactly one
            // state style active. Any status other than running or migrating is shown as stopped.
            instanceStatusLabel.getStyleClass().add("instance-status-running");
            instanceStatusLabel.getStyleClass().removeAll("instance-status-stopped", "instance-status-error", "instance-status-transition");
        } else if ("migrating".equals(status)) {
            instanceStatusLabel.setText("状态: 恢复中");
            instanceStatusLabel.getStyleClass().add("instance-status-transition");
            instanceStatusLabel.getStyleClass().removeAll("instance-status-running", "instance-status-stopped", "instance-status-error");
        } else {
            instanceStatusLabel.setText("状态: 已停止");
            instanceStatusLabel.getStyleClass().add("instance-status-stopped");
            instanceStatusLabel.getStyleClass().removeAll("instance-status-running", "instance-status-error", "instance-status-transition");
        }

        // 更新指示器
        boolean isTransitionState = GpuInstanceManager.isTransitionState(status);
        instanceStatusIndicator.setVisible(isTransitionState);

        // For PrimeIntellect only destroy is shown. The disabled flags are not touched in this
        // branch.
        if (isPrimeIntellect) {
            // PrimeIntellect平台只能销毁实例，其他按钮都隐藏
            startInstanceButton.setVisible(false);
            stopInstanceButton.setVisible(false);
            restartInstanceButton.setVisible(false);
            deleteInstanceButton.setVisible(true);
            editInstanceButton.setVisible(false);
        } else {
            // 其他平台支持所有操作
            startInstanceButton.setVisible(true);
            stopInstanceButton.setVisible(true);
            restartInstanceButton.setVisible(true);
            deleteInstanceButton.setVisible(true);
            editInstanceButton.setVisible(true);

            // Start is blocked while running, stop while "exited", and every action during a
            // transition.
            startInstanceButton.setDisable(isTransitionState || "running".equals(status));
            stopInstanceButton.setDisable(isTransitionState || "exited".equals(status));
            restartInstanceButton.setDisable(isTransitionState);
            deleteInstanceButton.setDisable(isTransitionState);
            editInstanceButton.setDisable(isTransitionState);
        }
    }

    /**
     * The callback may run on a background thread. Shared state is handled under the map lock, and
     * UI work goes through runLater.
     */
    private void startInstanceMonitoring(String provider, String instanceId) {
        gpuInstanceManager.startMonitoring(provider, instanceId, (status) -> {
            // 检查状态缓存
            synchronized (instanceMonitoringStatus) {
                String currentStatus = instanceMonitoringStatus.get(instanceId);
                if (status.equals(currentStatus)) {
                    return;
                }
                instanceMonitoringStatus.put(instanceId, status);
            }

            // 在 UI 线程中更新
            Platform.runLater(() -> {
                // Errors arrive as "error:" followed by a message. substring(6) removes that
                // six-character prefix.
                if (status.startsWith("error:")) {
                    appendToLog("监控实例状态失败: " + status.substring(6));
                    instanceStatusIndicator.setVisible(false);
                } else {
                    // 更新状态显示
                    if ("running".equals(status)) {
                        instanceStatusLabel.setText("状态: 运行中");
                          instanceStatusLabel.getStyleClass().add("instance-status-running");
                           instanceStatusLabel.getStyleClass().removeAll("instance-status-stopped", "instance-status-error", "instance-status-transition");
                        // On reaching running, the instance is fetched again on the FX thread to
                        // refill the connection fields and the action states, and monitoring is
                        // started again for the selected billing.
                        try {
                            GpuInstanceManager.Billing billing = billingComboBox.getValue();
                            GpuInstanceManager.GpuInstance instance = gpuInstanceManager.getGpuInstance(
                                    billing.getProvider(), billing.getInstanceId());
                            currentInstance = instance;
                            updateInstanceUI(instance);
                            fillServerFieldsFromInstance(instance);
                            startInstanceMonitoring(billing.getProvider(), billing.getInstanceId());
                        } catch (Exception e) {
                            // Any fetch failure is rethrown unchecked on the FX thread instead of
                            // being logged.
                            throw new RuntimeException(e);
                        }
                    } else if ("migrating".equals(status)) {
                        instanceStatusLabel.setText("状态: 恢复中");
                        instanceStatusLabel.getStyleClass().add("instance-status-transition");
                        instanceStatusLabel.getStyleClass().removeAll("instance-status-running", "instance-status-stopped", "instance-status-error");
                    } else {
                        instanceStatusLabel.setText("状态: 已停止");
                          instanceStatusLabel.getStyleClass().add("instance-status-stopped");
                           instanceStatusLabel.getStyleClass().removeAll("instance-status-running", "instance-status-error", "instance-status-transition");
                    }
                    // These lines repeat the enable rules from updateInstanceUI() without the
                    // provider check.
                    boolean isTransitionState = GpuInstanceManager.isTransitionState(status);
                    instanceStatusIndicator.setVisible(isTransitionState);
                    startInstanceButton.setDisable(isTransitionState || "running".equals(status));
                    stopInstanceButton.setDisable(isTransitionState || "exited".equals(status));
                    restartInstanceButton.setDisable(isTransitionState);
                    deleteInstanceButton.setDisable(isTransitionState);
                    editInstanceButton.setDisable(isTransitionState);

                    // 如果实例状态已经稳定，并且和之前的稳定状态不同，记录最新的稳定状态
                    if (GpuInstanceManager.isStableState(status)) {
                        if (!currentInstanceStatus.equals(status)) {
                            currentInstanceStatus = status;
                        }
                    }
                }
            });
        });
    }

}
