package com.dralalio.ai.video.agent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dralalio.ai.video.agent.beans.TaskConfig;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MainV2 extends Application {

    private SplitPane mainSplitPane;
    private BorderPane formArea;
    private TextArea logArea;
    private Button submitButton;

    private Hyperlink initButton;
    private CheckBox academicAccelerationEnabledButton;
    private CheckBox shutdownAfterTaskButton;
    private CheckBox sshProxyEnabledButton;
    private Button stopButton;
    private Spinner<Integer> runtimesSpinner;
    private ComboBox<TaskConfig> taskTypeComboBox;
    private Button clearLogButton;
    private Button refreshTasksButton;
    private Hyperlink importTaskButton;
    private Hyperlink workflowDesignerButton;
    private Hyperlink rechargeButton;
    private Hyperlink pidManagerButton;
    private Stage mainStage;
    private boolean currentIsInit = false;

    private Label statusBar = new Label();
    private Label subLogTitle = new Label();
    private ProgressIndicator taskProgressIndicator;
    private VBox batchStepsPanel;
    private Label runtimesLabel;
    private int currentRunIndex = 1;
    private List<BatchStepItem> batchStepItems = new ArrayList<>();
    private Map<String, BatchStepItem> stepPathMap = new HashMap<>();
    private HistoryManager historyManager;
    private TextField serverAddressField;
    private TextField serverPortField;
    private TextField serverUsernameField;
    private PasswordField serverPasswordField;

    private GpuInstanceManager gpuInstanceManager;
    private ComboBox<GpuInstanceManager.Billing> billingComboBox;
    private Button refreshBillingsButton;
    private MenuItem startInstanceButton;
    private MenuItem stopInstanceButton;
    private MenuItem restartInstanceButton;
    private MenuItem deleteInstanceButton;
    private MenuItem editInstanceButton;
    private Label instanceStatusLabel;
    private ProgressIndicator instanceStatusIndicator;
    private boolean academicAccelerationEnabled = true;
    private boolean shutdownAfterTask = false;
    private boolean sshProxyEnabled = false;
    private GpuInstanceManager.GpuInstance currentInstance;
    private GpuInstanceManager.Billing currentBilling;
    private String currentInstanceStatus = "";
    private ExecutorService executorService;
    private ExecutorService logExecutorService;
    private Future<?> currentTaskFuture;

    // 任务运行标志
    private volatile boolean isTaskRunning = false;

    // 日志队列
    private final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();

    private final Lock logBufferLock = new ReentrantLock();

    // 配置文件路径
    private static final String CONFIG_FILE = "ai_video_config.properties";

    private static final String TASK_CONFIGS_DIR = "./task_configs";

    private ObjectMapper objectMapper = new ObjectMapper();

    private DynamicFormGenerator formGenerator;

    private final Button debugButton = new Button("AI调试器");

    private Button historyToggleButton;

    // 样式文件路径
    private static final String STYLE_CSS = "style.css";

    // 日志缓冲模式相关
    private final StringBuilder logBuffer = new StringBuilder();

    /**
     * 是否已安排UI更新（原子布尔值，保证线程安全）
     */
    private final AtomicBoolean uiUpdateScheduled = new AtomicBoolean(false);

    private final AtomicInteger logCounter = new AtomicInteger(0);

    /**
     * 上次更新时间戳（毫秒）
     */
    private final AtomicLong lastLogUpdateTime = new AtomicLong(0L);

    private ScheduledExecutorService logScheduler;

    // 日志缓冲控制
    private static final int MAX_BUFFER_SIZE = 2 * 1024 * 1024;  // 缓冲区最大2MB
    private static final int TRIM_SIZE = MAX_BUFFER_SIZE / 4;  // 裁剪大小

    private static final int MAX_BATCH_SIZE = 100;

    /**
     * 日志更新节流间隔（毫秒）
     */
    private static final int LOG_UPDATE_INTERVAL = 100;

    /**
     * 日志刷新阈值
     */
    private static final int LOG_FLUSH_THRESHOLD = 20;

    private static final int MONITOR_INTERVAL_MS = 1000;

    private Alert shutdownAlert = null;
    private Label messageLabel = null;

    private final Map<String, String> instanceMonitoringStatus = Collections.synchronizedMap(new HashMap<>());

    private VBox dynamicFormBox;

    private final List<String> debugErrorHitory = new ArrayList<>();

    private String debugConfigContent;

    private final Map<String, String> endpoints = new HashMap<>();

    private SimpleSSHClient sshClient;

    private SimpleSSHClient lsnSshClient;

    @Override
    public void start(Stage stage) throws Exception {
        mainStage = stage;  // 保存stage引用
        historyManager = new HistoryManager();
        historyManager.setMainApp(this);

        // 根据CPU核心数设置线程池大小
        int cpuCores = Runtime.getRuntime().availableProcessors();
        executorService = Executors.newFixedThreadPool(Math.min(4, cpuCores));

        // 初始化异步日志执行器
        logExecutorService = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Log-Processor");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);  // 设置最低优先级
            return t;
        });

        // 初始化动态表单生成器
        formGenerator = new DynamicFormGenerator(mainStage);
        formGenerator.setLogCallback(message -> appendToLog(message));

        // 设置窗口大小
        stage.setMaximized(true);

        gpuInstanceManager = new GpuInstanceManager();

        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        //  启动日志定时器
        startLogTimer();

        // 创建分割面板
        mainSplitPane = new SplitPane();
        mainSplitPane.setOrientation(Orientation.HORIZONTAL);
        mainSplitPane.getStyleClass().add("split-pane");

        // 创建左右两个区域
        createFormArea();
        createLogArea();

        // 设置分割比例（70%左侧，30%右侧）
        mainSplitPane.setDividerPositions(0.7);

        // 创建场景
        Scene scene = new Scene(mainSplitPane, 1000, 700);

        // 加载样式表
        try {
            scene.getStylesheets().add(getClass().getResource(STYLE_CSS).toExternalForm());
        } catch (Exception e) {
            System.err.println("Warning: Could not load CSS file: " + e.getMessage());
            // 如果CSS加载失败，继续运行但不应用自定义样式
        }

        stage.setTitle("OctopusAI - Beta");
        stage.setScene(scene);

        // 加载已保存的配置
        loadConfiguration();

        stage.show();

        // 设置窗口关闭事件处理
        stage.setOnCloseRequest(event -> handleCloseRequest(event));
    }

    private void handleCloseRequest(WindowEvent e) {
        // Consuming the event keeps the window open so the running-host check can finish; the exit
        // paths below end the process with System.exit instead of letting the close proceed.
        e.consume();  // 阻止默认关闭行为

        // 显示正在检查状态的对话框
        showCheckingStatusDialog();

        // 检查所有运行中的实例
        Thread checkThread = new Thread(() -> {
            // The host lookup runs on its own thread, so the UI stays responsive while each
            // billing's status is fetched over the network.
            List<GpuInstanceManager.Billing> runningInstances = getRunningInstances();

            // 关闭检查中的对话框
            closeShutdownAlert();

            if (!runningInstances.isEmpty()) {
                // 有运行中的实例，显示确认对话框
                showExitConfirmationDialog(runningInstances);
            } else {
                // 没有运行中的实例，直接退出
                Platform.runLater(() -> showClosingDialogAndExit("正在清理资源..."));
            }
        });
        checkThread.start();
    }

    // 显示正在检查状态的对话框
    private void showCheckingStatusDialog() {
        // The alert is built once and reused; closeShutdownAlert sets it back to null, so the next
        // call builds a fresh modal dialog.
        Platform.runLater(() -> {
            if (shutdownAlert == null) {
                shutdownAlert = new Alert(Alert.AlertType.INFORMATION);
                shutdownAlert.initOwner(mainStage);
                shutdownAlert.initModality(Modality.APPLICATION_MODAL);
                shutdownAlert.setTitle("正在退出");

                ProgressIndicator progressIndicator = new ProgressIndicator();
                progressIndicator.setPrefSize(40, 40);

                VBox content = new VBox(20);
                content.setAlignment(Pos.CENTER);
                messageLabel = new Label("正在检查主机状态...");
                content.getChildren().addAll(progressIndicator, messageLabel);

                shutdownAlert.getDialogPane().setContent(content);
                // Clearing the button types leaves the dialog with no way to dismiss it, so it
                // stays up until closeShutdownAlert runs.
                shutdownAlert.getDialogPane().getButtonTypes().clear();
            }

            shutdownAlert.setHeaderText(null);
            shutdownAlert.setGraphic(null);
            if (messageLabel != null) {
                messageLabel.setText("正在检查主机状态，请稍候...");
            }
            shutdownAlert.show();
        });
    }

    // 显示退出确认对话框
    private void showExitConfirmationDialog(List<GpuInstanceManager.Billing> runningInstances) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(mainStage);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.setTitle("确认退出");
            alert.setHeaderText("检测到运行中的GPU主机");

            StringBuilder content = new StringBuilder();
            content.append("以下GPU主机仍在运行中:\n\n");
            for (GpuInstanceManager.Billing billing : runningInstances) {
                content.append("• ").append(billing.getProductName())
                        .append(" (").append(billing.getInstanceId()).append(")\n");
            }
            content.append("\n请选择退出方式:");

            alert.setContentText(content.toString());

            // 添加自定义按钮
            ButtonType stopAndExitButton = new ButtonType("停止主机并退出", ButtonBar.ButtonData.OK_DONE);
            ButtonType exitOnlyButton = new ButtonType("保留主机并退出", ButtonBar.ButtonData.LEFT);
            ButtonType cancelButton = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(stopAndExitButton, exitOnlyButton, cancelButton);

            // showAndWait blocks inside this runLater callback, so stopping the hosts and the exit
            // below also run on the FX thread, and the window is unresponsive while each host is
            // stopped.
            Optional<ButtonType> result = alert.showAndWait();

            if (result.isPresent()) {
                // Buttons are compared by identity; the ButtonType objects are created in this
                // call, so only those exact instances match.
                if (result.get() == stopAndExitButton) {
                    // 停止所有主机并退出
                    stopAllRunningInstances(runningInstances);
                    showClosingDialogAndExit("正在停止GPU主机...");
                } else if (result.get() == exitOnlyButton) {
                    // 保留主机，直接退出
                    showClosingDialogAndExit("正在清理资源...");
                }
                // 如果选择取消，则不执行任何操作
            }
        });
    }

    // 显示关闭提示对话框
    private void showShutdownAlert(String title, String message) {
        Platform.runLater(() -> {
            // Unlike showCheckingStatusDialog, this does not call show(), and a newly built alert
            // gets the title only on creation; later calls change only the header and the label.
            if (shutdownAlert == null) {
                shutdownAlert = new Alert(Alert.AlertType.INFORMATION);
                shutdownAlert.initOwner(mainStage);
                shutdownAlert.setTitle(title);

                // 创建自定义内容
                ProgressIndicator progressIndicator = new ProgressIndicator();
                progressIndicator.setPrefSize(40, 40);

                VBox content = new VBox(20);
                content.setAlignment(Pos.CENTER);
                messageLabel = new Label(message);
                content.getChildren().addAll(progressIndicator, messageLabel);

                shutdownAlert.getDialogPane().setContent(content);
                shutdownAlert.getDialogPane().getButtonTypes().clear();
            }

            shutdownAlert.setHeaderText(message);
            if (messageLabel != null) {
                messageLabel.setText(message);
            }
        });
    }

    // 关闭shutdown提示对话框
    private void closeShutdownAlert() {
        Platform.runLater(() -> {
            if (shutdownAlert != null) {
                shutdownAlert.close();
                shutdownAlert = null;
            }
        });
    }

    // 获取所有运行中的实例
    private List<GpuInstanceManager.Billing> getRunningInstances() {
        // Every failure is swallowed, so an error while listing billings gives an empty list, and
        // the exit then goes ahead without asking whether to stop hosts.
        List<GpuInstanceManager.Billing> runningInstances = new ArrayList<>();

        try {
            // 获取所有Billing对象并检查其容器的状态
            String pid = PIDUtil.getPid();
            List<GpuInstanceManager.Billing> allBillings = gpuInstanceManager.getBillings(pid);
            for (GpuInstanceManager.Billing billing : allBillings) {
                try {
                    // 获取每个实例的实时状态
                    GpuInstanceManager.GpuInstance instance = gpuInstanceManager.getGpuInstance(billing.getProvider(), billing.getInstanceId());

                    // Only the exact status "running" counts; hosts in any other state are left
                    // out of the exit prompt.
                    if ("running".equals(instance.getStatus())) {
                        runningInstances.add(billing);
                    }
                } catch (Exception e) {
                    // 忽略单个实例获取失败的情况
                }
            }
        } catch (Exception e) {
            // 忽略获取失败的情况
        }

        return runningInstances;
    }

    // 停止所有运行中的实例
    private void stopAllRunningInstances(List<GpuInstanceManager.Billing> runningInstances) {
        // 显示进度对话框
        Platform.runLater(() -> {
            // shutdownAlert is normally null here, because closeShutdownAlert has already been
            // queued before the confirmation dialog, so these updates usually have no visible
            // effect.
            if (shutdownAlert != null) {
                shutdownAlert.setHeaderText("正在停止运行中的GPU主机...");
                shutdownAlert.setContentText("请稍候，这可能需要一些时间...");
            }
        });

        appendToLog("正在停止运行中的GPU主机...");

        // 逐个停止实例
        for (int i = 0; i < runningInstances.size(); i++) {
            GpuInstanceManager.Billing billing = runningInstances.get(i);
            // The loop index is copied into a final local so the lambda below can capture it for
            // the "i/n" progress text.
            final int finalI = i;

            // 更新进度
            Platform.runLater(() -> {
                if (shutdownAlert != null) {
                    shutdownAlert.setContentText(String.format("正在停止GPU主机 (%d/%d): %s",
                            finalI + 1, runningInstances.size(), billing.getProductName()));
                }
            });

            try {
                // 停止实例
                boolean success = gpuInstanceManager.stopInstance(billing.getProvider(), billing.getInstanceId());

                if (success) {
                    appendToLog("已停止GPU主机: " + billing.getProductName() + " (" + billing.getInstanceId() + ")");
                } else {
                    appendToLog("停止GPU主机失败: " + billing.getProductName() + " (" + billing.getInstanceId() + ")");
                }

                // A 500 ms pause between stop calls spaces out the requests to the provider; for
                // three hosts that adds about 1.5 s to the exit.
                Thread.sleep(500);

            } catch (Exception e) {
                appendToLog("停止GPU主机时出错: " + billing.getProductName() + " - " + e.getMessage());
            }
        }

        appendToLog("GPU主机停止操作完成");

        // 刷新账单列表
        refreshBillings();

        // 更新对话框
        Platform.runLater(() -> {
            if (shutdownAlert != null) {
                shutdownAlert.setHeaderText("GPU主机停止完成");
                shutdownAlert.setContentText("所有GPU主机已成功停止");
            }
        });
    }

    // 显示关闭对话框并退出
    private void showClosingDialogAndExit(String initialMessage) {
        try {
            // 创建关闭提示对话框
            Alert closingAlert = new Alert(Alert.AlertType.INFORMATION);
            closingAlert.initOwner(mainStage);
            closingAlert.initModality(Modality.APPLICATION_MODAL);
            closingAlert.setTitle("正在关闭");
            closingAlert.setHeaderText("正在关闭程序...");

            // 创建内容
            ProgressIndicator progressIndicator = new ProgressIndicator();
            // A progress of -1 shows an indeterminate spinner, because the cleanup steps report no
            // measurable progress.
            progressIndicator.setProgress(-1); // 不确定进度
            progressIndicator.setPrefSize(50, 50);

            Label statusLabel = new Label(initialMessage);

            VBox content = new VBox(15);
            content.setAlignment(Pos.CENTER);
            content.setPadding(new Insets(20));
            content.getChildren().addAll(progressIndicator, statusLabel);

            closingAlert.getDialogPane().setContent(content);

            // 移除所有按钮
            closingAlert.getButtonTypes().clear();

            // 在后台线程中处理关闭逻辑
            Thread cleanupThread = new Thread(() -> {
                try {
                    // 停止当前任务
                    stopCurrentTask();

                    // 保存配置
                    Platform.runLater(() -> statusLabel.setText("正在保存配置..."));
                    saveConfiguration();

                    //关闭资源
                    Platform.runLater(() -> statusLabel.setText("正在关闭资源..."));
                    // stop() itself calls stopCurrentTask and saveConfiguration again, so both run
                    // twice on this path and the config file is written twice.
                    stop();
                } catch (Exception ex) {
                    System.err.println("清理过程中出错: " + ex.getMessage());
                    ex.printStackTrace();
                }

                // System.exit runs even when cleanup throws, so a failed save or shutdown never
                // leaves the app hanging.
                System.exit(0);
            });

            // The thread is marked non-daemon so the JVM cannot end before it reaches System.exit.
            cleanupThread.setDaemon(false);
            cleanupThread.start();

            closingAlert.show();

        } catch (Exception e) {
            System.err.println("显示关闭对话框失败: " + e.getMessage());
            e.printStackTrace();
            // 如果显示对话框失败,直接执行清理并退出
            try {
                stopCurrentTask();
                saveConfiguration();
                stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.exit(0);
        }
    }

    @Override
    public void stop() throws Exception {
        // Stopping the task first disconnects SSH and cancels the future, so the task stops
        // touching the GPU manager before that manager shuts down.
        stopCurrentTask();

        // 关闭GPU实例管理器
        if (gpuInstanceManager != null) {
            gpuInstanceManager.shutdown();
        }

        // This call reads the form controls, so it must run while they still exist; a null field
        // makes it throw and skips the shutdown steps after it.
        saveConfiguration();

        //  关闭日志定时器
        shutdownLogTimer();

        //关闭所有执行器
        shutdownExecutors();

        if (historyManager != null) {
            historyManager.shutdown();
        }
        super.stop();
    }

    private void shutdownExecutors() {
        // 关闭 ScheduledExecutorService
        if (logScheduler != null) {
            // shutdownNow interrupts any running log tick and drops queued work, so log lines not
            // yet flushed may be lost.
            logScheduler.shutdownNow();
        }

        // 一次性关闭所有执行器
        if (logExecutorService != null && !logExecutorService.isShutdown()) {
            logExecutorService.shutdownNow();
        }
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }

    private void stopCurrentTask() {
        appendToLog("正在停止当前任务...");
        // 断开SSH连接并取消后台任务
        if (sshClient != null) {
            try {
                // Disconnect errors are ignored so that cancelling the future below still happens.
                sshClient.disconnect();
            } catch (Exception e) {
                // 忽略
            }
        }
        // cancel(true) interrupts the worker thread; a task that ignores interrupts may keep
        // running until the executor is shut down.
        if (currentTaskFuture != null && !currentTaskFuture.isDone()) {
            currentTaskFuture.cancel(true);
        }
    }

    private void saveConfiguration() {
        Properties props = new Properties();

        // 保存服务器信息
        props.setProperty("server.address", serverAddressField.getText());
        props.setProperty("server.port", serverPortField.getText());
        props.setProperty("server.username", serverUsernameField.getText());
        // The password is written as plain text to the properties file next to the working
        // directory.
        props.setProperty("server.password", serverPasswordField.getText());

        // 保存其他设置
        props.setProperty("shutdown.after.task", String.valueOf(shutdownAfterTask));

        // 保存任务类型
        if (taskTypeComboBox.getValue() != null) {
            // The task is saved by name, so a renamed task config will not match the saved value.
            props.setProperty("task.type", taskTypeComboBox.getValue().getName());
        }

        // 保存表单数据
        for (Map.Entry<String, Control> entry : formGenerator.getFormComponents().entrySet()) {
            String key = entry.getKey();
            Control control = entry.getValue();

            if (control instanceof TextField) {
                // Form values get a "param." prefix and file paths get a "file." prefix, so the
                // two sets of keys cannot collide even when a field name is reused.
                props.setProperty("param." + key, ((TextField) control).getText());
            } else if (control instanceof TextArea) {
                props.setProperty("param." + key, ((TextArea) control).getText());
            } else if (control instanceof Spinner) {
                // The cast assumes every Spinner in the form holds Integer values; a spinner with
                // null value throws here.
                @SuppressWarnings("unchecked")
                Spinner<Integer> spinner = (Spinner<Integer>) control;
                props.setProperty("param." + key, spinner.getValue().toString());
            }
        }

        // 保存文件字段信息
        for (Map.Entry<String, DynamicFormGenerator.FileFieldInfo> entry : formGenerator.getAllFileFieldInfos().entrySet()) {
            String fieldName = entry.getKey();
            DynamicFormGenerator.FileFieldInfo fileInfo = entry.getValue();

            // 只保存文件路径
            props.setProperty("file." + fieldName, fileInfo.filePath);
        }

        // 保存到文件
        try (OutputStream output = new FileOutputStream(CONFIG_FILE)) {
            props.store(output, "AI Video Generator Configuration");
            appendToLog("配置已保存到: " + new File(CONFIG_FILE).getAbsolutePath());
        } catch (IOException e)

        {
            appendToLog("保存配置失败: " + e.getMessage());
        }
    }
}
