package com.dralalio.ai.video.agent;

import com.dralalio.ai.video.agent.beans.TaskConfig;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class MainV2 extends Application {

    // 成员变量
    private BorderPane formArea;
    private Button submitButton;
    private Hyperlink initButton;
    private CheckBox academicAccelerationEnabledButton;
    private CheckBox shutdownAfterTaskButton;
    private CheckBox sshProxyEnabledButton;
    private Button stopButton;
    private Spinner<Integer> runtimesSpinner;
    private ComboBox<TaskConfig> taskTypeComboBox;
    private Button refreshTasksButton;
    private Hyperlink importTaskButton;
    private Hyperlink workflowDesignerButton;
    private Stage mainStage;
    private boolean currentIsInit = false;
    private HistoryManager historyManager;
    private GpuInstanceManager gpuInstanceManager;
    private boolean academicAccelerationEnabled = true; // 学术加速开关
    private boolean shutdownAfterTask = false; // 关机后任务
    private boolean sshProxyEnabled = false; // SSH境外代理开关
    private GpuInstanceManager.Billing currentBilling;
    private ExecutorService executorService;
    private DynamicFormGenerator formGenerator;
    private Button historyToggleButton;
    private VBox dynamicFormBox;


    /**
     * Builds the whole window layout: app picker and info on top, dynamic form with the history
     * panel in the centre, server info and action buttons at the bottom. formGenerator and
     * historyManager must already exist before this runs.
     */
    private void createFormArea() {
        // ========== 创建主容器 ==========
        formArea = new BorderPane();
        formArea.setPadding(new Insets(20));
        formArea.getStyleClass().add("main-container");

        // 应用选择区
        VBox appSelectionCard = new VBox(12);
        appSelectionCard.getStyleClass().add("card");

        HBox taskSelectionBox = new HBox(12);
        taskSelectionBox.setAlignment(Pos.CENTER_LEFT);

        Label taskTypeLabel = new Label("选择AI应用:");
        taskTypeLabel.getStyleClass().add("input-label");


        // The combo box lists exactly what loadTaskConfigs returns; with an empty list nothing is
        // preselected at the end of this method.
        List<TaskConfig> taskConfigs = loadTaskConfigs();
        ObservableList<TaskConfig> taskTypes = FXCollections.observableArrayList(
                taskConfigs
        );
        taskTypeComboBox = new ComboBox<>(taskTypes);
        taskTypeComboBox.setPrefWidth(300);

        // 自定义StringConverter，只显示任务名称
        taskTypeComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(TaskConfig taskConfig) {
                return taskConfig != null ? taskConfig.getName() : "";
            }

            // Finds the first item whose name equals the text, so duplicate names resolve to the
            // earliest entry and an unknown name gives null.
            @Override
            public TaskConfig fromString(String string) {
                // 按名称查找对应的应用
                return taskTypeComboBox.getItems().stream()
                        .filter(tc -> tc.getName().equals(string))
                        .findFirst()
                        .orElse(null);
            }
        });

        // 设置下拉列表单元格的显示
        taskTypeComboBox.setCellFactory(listView -> _lambda$createFormArea$22(listView));

        // 添加刷新按钮
        refreshTasksButton = new Button("刷新");
        refreshTasksButton.getStyleClass().add("outline-button");
        refreshTasksButton.setOnAction(e -> _lambda$createFormArea$23(e));

        // Controls added to getAllControls are those the form generator can reach as a group, for
        // example to enable or disable them together.
        formGenerator.getAllControls().add(refreshTasksButton);

        // 添加应用设计链接
        importTaskButton = new Hyperlink("AI应用设计");
        importTaskButton.getStyleClass().add("link-button");
        importTaskButton.setOnAction(e -> _lambda$createFormArea$24(e));

        // 添加工作流设计链接
        workflowDesignerButton = new Hyperlink("AI工作流设计");
        workflowDesignerButton.getStyleClass().add("link-button");
        workflowDesignerButton.setOnAction(e -> _lambda$createFormArea$25(e));


        taskSelectionBox.getChildren().addAll(taskTypeLabel, taskTypeComboBox, refreshTasksButton, importTaskButton, workflowDesignerButton);
        appSelectionCard.getChildren().add(taskSelectionBox);

        formGenerator.getAllControls().add(taskTypeComboBox);

        // 应用简介展示区
        VBox appInfoCard = new VBox(12);
        appInfoCard.getStyleClass().add("card");

        Label appTitleLabel = new Label("应用介绍");
        appTitleLabel.getStyleClass().add("card-title");

        Label appInfo = new Label();
        appInfo.setWrapText(true);
        appInfo.getStyleClass().add("label");

        // 开发者信息和支持按钮区
        HBox devInfo = new HBox(8);
        devInfo.setAlignment(Pos.CENTER_LEFT);

        Hyperlink feedbackDev = new Hyperlink("联系作者");
        feedbackDev.getStyleClass().add("link-button");

        Hyperlink homeLink = new Hyperlink("项目主页");
        homeLink.getStyleClass().add("link-button");

        Hyperlink editorLink = new Hyperlink("编辑配置");
        editorLink.getStyleClass().add("link-button");
        editorLink.setOnAction(e -> _lambda$createFormArea$26(e));

        Label authorLabel = new Label();
        authorLabel.getStyleClass().add("label");

        devInfo.getChildren().addAll(authorLabel, new Region(), feedbackDev, new Region(), homeLink, new Region(), editorLink);

        appInfoCard.getChildren().addAll(appTitleLabel, appInfo, devInfo);


        // 选择变化时更新应用介绍与链接
        taskTypeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createFormArea$29(appInfo, feedbackDev, homeLink, authorLabel, observable, oldValue, newValue));

        // === 中心区域 ===
        // 动态表单容器 + 抽屉式历史记录面板
        HBox formAndHistoryContainer = new HBox(0); // 设置没有间距
        formAndHistoryContainer.setPadding(new Insets(0, 0, 0, 0)); // 设置没有内边距

        // 动态表单容器
        VBox formContainer = new VBox(12);
        formContainer.setId("dynamic-form-container");
        formContainer.setPrefWidth(600);

        // 标题栏容器（包含历史记录按钮）
        HBox formTitleBar = new HBox(8);
        formTitleBar.setAlignment(Pos.CENTER_LEFT);
        formTitleBar.setPadding(new Insets(0, 0, 10, 0));

        // 历史记录展开按钮
        historyToggleButton = new Button("历史记录");
        historyToggleButton.getStyleClass().add("outline-button");
        historyToggleButton.setStyle("-fx-font-size: 12px; -fx-padding: 3 8;");
        historyToggleButton.setOnAction(e -> _lambda$createFormArea$30(e));

        // The history manager keeps this button, so it must be created before
        // createSlideHistoryPanel is called below.
        historyManager.setHistoryToggleButton(historyToggleButton);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        formTitleBar.getChildren().addAll(spacer, historyToggleButton);

        dynamicFormBox = new VBox(12);
        dynamicFormBox.setId("dynamic-form");
        VBox.setVgrow(dynamicFormBox, Priority.ALWAYS);


        // 包装在带滚动框的面板中
        ScrollPane formScrollPane = new ScrollPane(dynamicFormBox);
        formScrollPane.setFitToWidth(true);
        formScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        formScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        formScrollPane.getStyleClass().add("padded-scroll-container");
        // 确保滚动面板占据可用空间，设置适当的边距
        formScrollPane.setStyle("-fx-padding: 0 8 20 0"); // 右边距8px，底部边距20px

        formContainer.getChildren().addAll(formTitleBar, formScrollPane);
        HBox.setHgrow(formContainer, Priority.ALWAYS);

        // 抽屉式历史记录面板
        VBox historyPanel = historyManager.createSlideHistoryPanel(formGenerator);
        historyPanel.setPrefWidth(320);
        historyPanel.setMinWidth(280);
        historyPanel.setMaxWidth(400);
        // The panel starts shown and in the layout, so the window's starting width includes its
        // 280 to 400 px.
        historyPanel.setVisible(true); // 默认显示历史记录
        historyPanel.setManaged(true); // 参与布局
        historyPanel.setTranslateX(0); // 不需要滑入动画



        formAndHistoryContainer.getChildren().addAll(formContainer, historyPanel);

        // GPU服务器状态显示区
        VBox serverInfoCard = createServerInfoBox();

        // 底部按钮区
        HBox buttonBox = new HBox(12);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.getStyleClass().add("button-container");




        // 设置按钮动作
        submitButton = new Button("提交任务");
        submitButton.getStyleClass().add("primary-button");
        submitButton.setOnAction(e -> _lambda$createFormArea$31(e));

        stopButton = new Button("停止任务");
        stopButton.getStyleClass().add("danger-button");
        stopButton.setOnAction(e -> _lambda$createFormArea$32(e));
        // Disabled until a task is running; setTaskRunning is expected to flip the submit and stop
        // buttons.
        stopButton.setDisable(true); // 初始状态下禁用

        // 添加执行次数spinner
        runtimesSpinner = new Spinner<>(1, 10000, 1, 1);
        runtimesSpinner.setEditable(true);
        runtimesSpinner.getStyleClass().add("flat-input-spinner");
        runtimesSpinner.setStyle("-fx-pref-width: 80px");
        runtimesSpinner.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createFormArea$34(observable, oldValue, newValue));



        // 添加初始化安装的超链接按钮
        initButton = new Hyperlink("初始化安装");
        initButton.getStyleClass().add("link-button");
        initButton.setOnAction(e -> _lambda$createFormArea$35(e));

        // 添加学术加速勾选框
        academicAccelerationEnabledButton = new CheckBox("启用学术加速（仅推荐国内服务器使用）");
        academicAccelerationEnabledButton.setSelected(academicAccelerationEnabled);
        academicAccelerationEnabledButton.setOnAction(e -> _lambda$createFormArea$36(e));

        // 关机后的勾选框
        shutdownAfterTaskButton = new CheckBox("完成后关机");
        shutdownAfterTaskButton.setSelected(shutdownAfterTask);
        shutdownAfterTaskButton.setOnAction(e -> _lambda$createFormArea$37(e));
        shutdownAfterTaskButton.setTooltip(new Tooltip("任务执行完成后自动停止GPU主机"));

        // 境外访问代理勾选框
        sshProxyEnabledButton = new CheckBox("使用SSH境外代理（推荐境外主机使用）");
        sshProxyEnabledButton.setSelected(sshProxyEnabled);
        sshProxyEnabledButton.setOnAction(e -> _lambda$createFormArea$38(e));
        sshProxyEnabledButton.setTooltip(new Tooltip("通过SOCKS5代理连接SSH服务器（适用于境外服务器）"));

        formGenerator.getAllControls().add(submitButton);
        formGenerator.getAllControls().add(stopButton);
        formGenerator.getAllControls().add(runtimesSpinner);
        formGenerator.getAllControls().add(initButton);
        formGenerator.getAllControls().add(academicAccelerationEnabledButton);
        formGenerator.getAllControls().add(sshProxyEnabledButton);
        formGenerator.getAllControls().add(shutdownAfterTaskButton);

        HBox runtimesBox = new HBox(new Label("执行次数"), new Region(), runtimesSpinner);
        runtimesBox.setAlignment(Pos.CENTER_LEFT);

        buttonBox.getChildren().addAll(submitButton, stopButton, runtimesBox, initButton, academicAccelerationEnabledButton, sshProxyEnabledButton, shutdownAfterTaskButton);

        // 将各部分添加到主容器中
        VBox topContainer = new VBox(appSelectionCard, appInfoCard);
        formArea.setTop(topContainer);
        formArea.setCenter(formAndHistoryContainer);
        VBox bottomContainer = new VBox(serverInfoCard, buttonBox);
        formArea.setBottom(bottomContainer);


        // 如果还没有选中任何应用，默认选中第一个
        if (taskTypeComboBox.getSelectionModel().getSelectedItem() == null && !taskTypes.isEmpty()) {
            taskTypeComboBox.getSelectionModel().selectFirst();
        }
    }

    /**
     * Shows a checklist of every loaded app with the selected one first and pre-checked; on
     * confirm it copies the dialog's acceleration choice back to the main checkbox and starts the
     * batch install.
     */
    private void showMultiAppInitDialog() {
        // 获取当前选中的应用
        TaskConfig currentTask = taskTypeComboBox.getValue();
        if (currentTask == null) {
            MessageUtil.showError("请先选择一个AI应用", mainStage);
            return;
        }

        // 创建应用列表，将当前选中的应用置顶并高亮显示
        List<TaskConfig> allTasks = new ArrayList<>(taskTypeComboBox.getItems());
        List<TaskConfig> sortedTasks = new ArrayList<>();

        // 添加当前应用到顶部
        sortedTasks.add(currentTask);

        // 添加其他应用
        for (TaskConfig task : allTasks) {
            // Apps are matched by app_id, not by object identity, so any other entry sharing the
            // current app's id is left out of the list.
            if (!task.getApp_id().equals(currentTask.getApp_id())) {
                sortedTasks.add(task);
            }
        }

        // 创建对话框
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(mainStage);
        alert.setTitle("初始化安装选择");
        alert.setHeaderText("选择需要初始化安装的AI应用");

        // 创建自定义内容
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(300);

        VBox appsContainer = new VBox(5);
        appsContainer.setPadding(new Insets(10));

        // 为每个应用创建复选框
        Map<String, CheckBox> appCheckBoxes = new HashMap<>();
        for (TaskConfig task : sortedTasks) {
            HBox appRow = new HBox(10);
            appRow.setAlignment(Pos.CENTER_LEFT);

            CheckBox checkBox = new CheckBox();
            checkBox.setSelected(task.getApp_id().equals(currentTask.getApp_id())); // 默认选中当前应用

            Label appNameLabel = new Label(task.getName());
            appNameLabel.setPrefWidth(200);
            appNameLabel.setStyle("-fx-font-weight: " + (task.getApp_id().equals(currentTask.getApp_id()) ? "bold" : "normal") + ";");

            appRow.getChildren().addAll(checkBox, appNameLabel);
            appsContainer.getChildren().add(appRow);

            appCheckBoxes.put(task.getApp_id(), checkBox);
        }

        scrollPane.setContent(appsContainer);

        // 添加学术加速选项
        CheckBox enableAcceleration = new CheckBox("启用学术加速（推荐国内主机使用）");
        enableAcceleration.setSelected(academicAccelerationEnabled); // 默认使用当前设置

        VBox contentBox = new VBox(15);
        contentBox.getChildren().addAll(
            new Label("勾选需要初始化安装的应用（当前应用已默认选中并置顶）："),
            scrollPane,
            enableAcceleration
        );

        alert.getDialogPane().setContent(contentBox);

        // 设置按钮
        ButtonType confirmButton = new ButtonType("确认安装", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(confirmButton, cancelButton);

        alert.showAndWait().ifPresent(response -> {
            if (response == confirmButton) {
                // 更新学术加速设置
                academicAccelerationEnabled = enableAcceleration.isSelected();
                academicAccelerationEnabledButton.setSelected(academicAccelerationEnabled);

                // 收集选中的应用
                List<TaskConfig> selectedApps = new ArrayList<>();
                for (TaskConfig sortedTask :
                        sortedTasks) {
                    CheckBox appCheckBox = appCheckBoxes.get(sortedTask.getApp_id());
                    if (appCheckBox != null && appCheckBox.isSelected()) {
                        selectedApps.add(sortedTask);
                    }
                }

                // An empty selection shows an error and closes without changing anything but the
                // acceleration setting, which was already applied above.
                if (selectedApps.isEmpty()) {
                    MessageUtil.showError("请至少选择一个应用进行初始化", mainStage);
                    return;
                }

                // 开始批量初始化安装
                try {
                    initMultipleApps(selectedApps);
                } catch (IOException e) {
                    // initMultipleApps only submits work and returns, so this wrapper is hit only
                    // if the submit itself throws; errors inside the batch are logged by the
                    // worker instead.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void initMultipleApps(List<TaskConfig> appsToInit) throws IOException {
        // Null or empty input returns without touching the UI or starting any work.
        if (appsToInit == null || appsToInit.isEmpty()) {
            return;
        }
        // 设置第一个应用作为当前应用
        if (!appsToInit.isEmpty()) {
            TaskConfig firstApp = appsToInit.get(0);
            taskTypeComboBox.setValue(firstApp);
        }

        // 保存原始状态
        boolean originalIsInit = currentIsInit;
        // The first app was just set as the combo box value above, so this captures the first
        // selected app, not the one shown before the call; the final restore therefore leaves the
        // first app selected.
        TaskConfig originalTaskConfig = taskTypeComboBox.getValue();

        // 使用单独的线程进行批量初始化安装
        executorService.submit(() -> {
            try {
                // 设置为运行状态
                Platform.runLater(() -> setTaskRunning(true));

                appendToLog("开始批量初始化安装 " + appsToInit.size() + " 个应用...");

                // 依次初始化安装每个应用
                for (int i = 0; i < appsToInit.size(); i++) {
                    TaskConfig app = appsToInit.get(i);

                    // 更新UI显示当前处理的应用
                    TaskConfig finalApp = app;
                    Platform.runLater(() -> {
                        taskTypeComboBox.setValue(finalApp);
                    });

                    appendToLog("\n=== 正在初始化应用 [" + (i + 1) + "/" + appsToInit.size() + "]: " + app.getName() + " ===");

                    // 设置为初始化模式
                    currentIsInit = true;

                    // 提交初始化安装到服务器（在当前线程中同步执行）
                    try {
                        // Runs synchronously on this worker thread, so apps are installed strictly
                        // one after another in the order of appsToInit, with the current app first
                        // when it was checked.
                        submitToServerSequential(app, true);
                        appendToLog("✓ 应用 '" + app.getName() + "' 初始化完成");
                    } catch (Exception e) {
                        appendToLog("✗ 应用 '" + app.getName() + "' 初始化失败: " + e.getMessage());
                        // A failing app is logged and skipped without the one-second pause; the
                        // loop goes on, and the final dialog still reports appsToInit.size() apps,
                        // failed ones included.
                        continue; // 继续处理下一个应用
                    }

                    // 等待一段时间再处理下一个应用
                    try {
                        // Pause between apps; an interrupt ends the whole batch early but still
                        // falls through to the completion log, optional shutdown and state restore
                        // below.
                        Thread.sleep(1000); // 等待1秒
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                appendToLog("\n=== 批量初始化安装完成 ===");
                // Stops the GPU instance of currentBilling once the whole batch is done, even when
                // some apps failed or the loop was interrupted; currentBilling must be set by
                // then.
                if(shutdownAfterTask) {
                    gpuInstanceManager.stopInstance(currentBilling.getProvider(),currentBilling.getInstanceId());
                    refreshBillings();
                }



                // State is restored in two places, here and in the outer catch, so both paths
                // re-enable controls via setTaskRunning(false).
                Platform.runLater(() -> {
                    // 恢复原始state
                    taskTypeComboBox.setValue(originalTaskConfig);
                    setTaskRunning(false);
                });
                // 恢复初始化安装模式
                currentIsInit = originalIsInit;
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.initOwner(mainStage);
                    alert.setTitle("初始化完成");
                    alert.setHeaderText("批量初始化安装完成");
                    alert.setContentText("已成功初始化安装 " + appsToInit.size() + " 个应用。");
                    alert.show();
                });


            } catch (Exception e) {
                appendToLog("批量初始化过程中出现错误: " + e.getMessage());
                Platform.runLater(() -> {
                    taskTypeComboBox.setValue(originalTaskConfig);
                    setTaskRunning(false);
                });
                // 恢复初始化安装模式
                currentIsInit = originalIsInit;
            }
        });
    }






}
