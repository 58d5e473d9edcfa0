/*
 * Runs a JavaFX window that loads task configurations from the JSON files in ./task_configs,
 * builds an input form for the selected one and executes it on a GPU host over SSH. Submissions
 * run on executorService through submitToServer. It prepares apt and conda, uploads inputs, runs
 * each batch step (recursing into cooperation apps with dotted step paths) and downloads results.
 * The sshClient, statusSshClient and endpoints fields are shared by all nested calls of one run.
 * Host selection, instance actions and monitoring fetch in the background and apply their results
 * on the FX thread. All log text enters logQueue, is batched by two background threads into
 * logBuffer, and is then copied to logArea on the FX thread.
 */
package com.dralalio.ai.video.agent;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;
import com.dralalio.ai.video.agent.beans.BatchCommand;
import com.dralalio.ai.video.agent.beans.Cooperation;
import com.dralalio.ai.video.agent.beans.CooperationInput;
import com.dralalio.ai.video.agent.beans.InstallCommand;
import com.dralalio.ai.video.agent.beans.TaskConfig;
import com.dralalio.ai.video.agent.beans.Upload;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.JSchException;
import util.FileUtil;
import util.MD5Utils;
import util.TimeUtil;

public class MainV2 extends Application {
    /**
     * Receives formArea and the bottom split (step panel plus log) in createLogArea, so it stays
     * empty until that method runs; start sets its divider only after both areas exist.
     */
    private SplitPane mainSplitPane; // 主分栏区域


    // 成员变量
    private BorderPane formArea;



    /**
     * Written only through performUIUpdate, which replaces its whole text with logBuffer; debug
     * and onDebugButtonClicked read its tail as error context, and onClearLogClicked empties it.
     */
    private TextArea logArea;              // 日志文本区域

    /**
     * Its text and style class flip between the idle and busy look in setTaskRunning; being
     * registered in formGenerator.getAllControls, it is disabled while a task runs.
     */
    private Button submitButton;


    /**
     * Opens the multi-app initialization dialog; like the other run controls it is disabled during
     * a task.
     */
    private Hyperlink initButton;

    /**
     * Mirrors academicAccelerationEnabled; the init dialog can also change that flag and then sets
     * this box to match.
     */
    private CheckBox academicAccelerationEnabledButton;

    private CheckBox shutdownAfterTaskButton;    // “任务完成后关机”多选框

    /**
     * Its state is copied into sshProxyEnabled on each click; unlike the shutdown option it is not
     * written to the properties file.
     */
    private CheckBox sshProxyEnabledButton;

    private Button stopButton;

    /**
     * Bounded to 1..10000 at creation; submitTask passes its value as the number of rounds, read
     * once when the background task starts, so later edits only change runtimesLabel.
     */
    private Spinner<Integer> runtimesSpinner;  // 保存运行次数Spinner的引用

    /**
     * The selected TaskConfig drives the form, the step panel and the history list through
     * onTaskTypeSelected; its item list is also the catalogue searched by app_id for cooperation
     * apps in buildStepItem and submitToServer.
     */
    private ComboBox<TaskConfig> taskTypeComboBox;  // 保存ComboBox引用，用于获取TaskConfig

    private Button clearLogButton;

    private Button refreshTasksButton;

    private Hyperlink importTaskButton;

    private Hyperlink workflowDesignerButton;


    // 按钮
    private Hyperlink rechargeButton;

    private Hyperlink pidManagerButton;

    private Stage mainStage;

    /**
     * Set by submitTask; initMultipleApps saves it, forces it to true for each app and restores
     * the saved value when the batch ends.
     */
    private boolean currentIsInit = false; // 记录当前提交任务时是否为初始化


    /**
     * Filled once a second by the status-monitor thread started in submitToServer and reset to the
     * not-connected text when that thread ends.
     */
    private Label statusBar = new Label();

    /**
     * Shows the "app > step" title of the step being run; the outermost submitToServer call clears
     * it in its finally block.
     */
    private Label subLogTitle = new Label();

    /**
     * Made visible and hidden together with the busy state in setTaskRunning.
     */
    private ProgressIndicator taskProgressIndicator; // 任务运行进度指示器

    /**
     * Holds a title row at child index 0 and a ScrollPane at index 1 whose content is the steps
     * VBox; updateBatchSteps and showEmptyBatchSteps fetch child 1 by position, so that order must
     * be kept.
     */
    private VBox batchStepsPanel; // 批处理步骤面板

    /**
     * Shows "round/total"; written by submitTask, submitToServer and onRuntimesChanged, always
     * through Platform.runLater.
     */
    private Label runtimesLabel; // 轮循标签

    
    // 记录当前执行的轮次（从1开始）
    private int currentRunIndex = 1;

    /**
     * Holds only top-level step items, in batch order; nested items are reachable through each
     * item's child list and through stepPathMap.
     */
    private List<BatchStepItem> batchStepItems = new ArrayList<>();  // 保存批量执行步骤项的引用

    /**
     * Keyed by dotted path such as "2" or "2.1.3" and covering steps at every depth, so
     * submitToServer can address nested cooperation steps by the same path it computes.
     */
    private Map<String, BatchStepItem> stepPathMap = new HashMap<>();  // 步骤路径到步骤项的映射


    /**
     * Created first in start because createFormArea asks it for the slide-out history panel and
     * hands it the toggle button.
     */
    private HistoryManager historyManager; // 历史记录管理器


    // 服务器配置控件
    private TextField serverAddressField;  // 服务器地址输入框

    /**
     * Its text listener strips every non-digit character, so the field holds only digits or
     * nothing.
     */
    private TextField serverPortField;     // 服务器端口输入框

    private TextField serverUsernameField; // 服务器用户名输入框

    /**
     * Read as plain text for SSH logins, copied by the copy link, and persisted by
     * saveConfiguration.
     */
    private PasswordField serverPasswordField; // 服务器密码输入框


    // GPU 实例管理器
    private GpuInstanceManager gpuInstanceManager;

    /**
     * Selecting an item runs onBillingSelected, which loads that host's instance details and fills
     * the connection fields.
     */
    private ComboBox<GpuInstanceManager.Billing> billingComboBox;

    private Button refreshBillingsButton;


    // 实例操作按钮（菜单项）
    private MenuItem startInstanceButton;

    /**
     * Like the other instance menu items, it starts disabled and is enabled by updateInstanceUI or
     * the monitoring callback according to the instance status.
     */
    private MenuItem stopInstanceButton;

    private MenuItem restartInstanceButton;

    private MenuItem deleteInstanceButton;

    private MenuItem editInstanceButton;

    /**
     * Shows the status text; updateInstanceUI and the monitoring callback add the matching status
     * style class and remove the other three.
     */
    private Label instanceStatusLabel;

    /**
     * Visible while the instance is in a transition state, and from the start of a billing refresh
     * until status handling sets it.
     */
    private ProgressIndicator instanceStatusIndicator;

    /**
     * Read each time commands are built: it picks the proxy exports or their unset in the shell
     * prefix, the apt mirror written by the source script, and the conda channel setup.
     */
    private boolean academicAccelerationEnabled = true; // 学术加速开关


    /**
     * Persisted as shutdown.after.task; when true, the outermost submitToServer call and
     * initMultipleApps stop the selected host after they finish.
     */
    private boolean shutdownAfterTask = false; // 任务完成后是否关机

    /**
     * When true, each SSH client calls openProxy before connecting.
     */
    private boolean sshProxyEnabled = false; // SSH境外代理开关

    /**
     * Set by applyFetchedInstance and cleared when no billing is selected; operateInstance refuses
     * to act while it is null.
     */
    private GpuInstanceManager.GpuInstance currentInstance;

    /**
     * Set on the FX thread as soon as a billing is selected; background fetches compare their
     * billing with it by identity and drop their result once the user has moved to another host.
     */
    private GpuInstanceManager.Billing currentBilling;

    /**
     * Records the last stable status reported by monitoring; it starts empty, so the first stable
     * status is always stored.
     */
    private String currentInstanceStatus = "";

    /**
     * Runs submissions, batch initialization, billing refreshes, instance fetches and instance
     * operations; sized in start.
     */
    private ExecutorService executorService;

    /**
     * A single daemon thread drains logQueue into logBuffer, so at most one drain task runs at a
     * time and batches keep their order.
     */
    private ExecutorService logExecutorService;

    /**
     * Holds only the task started by submitTask; stopCurrentTask cancels it with interruption.
     */
    private Future<?> currentTaskFuture; // 当前执行任务的Future对象


    // 任务运行标志
    private volatile boolean isTaskRunning = false;


    // 日志队列
    private final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();

    // 日志缓冲区锁，确保线程安全
    private final Lock logBufferLock = new ReentrantLock();


    // 配置文件路径
    private static final String CONFIG_FILE = "ai_video_config.properties";


    /**
     * Every *.json file in this folder becomes one selectable app; upload source paths are
     * resolved against the same relative folder name.
     */
    private static final String TASK_CONFIGS_DIR = "./task_configs";


    // JSON序列化
    private ObjectMapper objectMapper = new ObjectMapper();


    // 保存动态表单生成器的引用
    private DynamicFormGenerator formGenerator;


    // AI调试器相关组件
    private final Button debugButton = new Button("AI调试器");


    /**
     * Handed to historyManager, which toggles the slide-out panel through it.
     */
    private Button historyToggleButton;


    // 样式文件路径
    private static final String STYLE_CSS = "style.css";


    // 日志缓冲模式相关
    private final StringBuilder logBuffer = new StringBuilder();


    /**
     * 是否已安排UI更新（原子布尔值，保证线程安全）
     */
    private final AtomicBoolean uiUpdateScheduled = new AtomicBoolean(false);


    /**
     * Counts log entries appended to logBuffer since the last push to the TextArea;
     * processLogQueue and the scheduler tick reset it to 0 when they schedule a UI update.
     */
    private final AtomicInteger logCounter = new AtomicInteger(0);


    /**
     * 上次更新时间戳（毫秒）
     */
    private final AtomicLong lastLogUpdateTime = new AtomicLong(0L);


    /**
     * Ticks every LOG_UPDATE_INTERVAL ms to hand queued entries to the Log-Processor thread.
     */
    private ScheduledExecutorService logScheduler; // 日志队列调度器


    // 日志缓冲控制
    private static final int MAX_BUFFER_SIZE = 2 * 1024 * 1024;  // 缓冲区最大2MB

    /**
     * Target size after a trim: 2 * 1024 * 1024 / 4 = 524,288 characters; appendToBuffer shows how
     * the cut is computed.
     */
    private static final int TRIM_SIZE = MAX_BUFFER_SIZE / 4;  // 裁剪大小


    /**
     * Caps how many queue entries one drain task moves; anything left waits for the next 100 ms
     * tick.
     */
    private static final int MAX_BATCH_SIZE = 100;


    /**
     * 日志更新节流间隔（毫秒）
     */
    private static final int LOG_UPDATE_INTERVAL = 100;


    /**
     * 日志刷新阈值
     */
    private static final int LOG_FLUSH_THRESHOLD = 20;


    /**
     * Pause between two status samples in the monitor thread; each sample also spends 0.2 s
     * measuring CPU inside the remote python call.
     */
    private static final int MONITOR_INTERVAL_MS = 1000;


    /**
     * Shared by the exit-check dialog and showShutdownAlert; it stays non-null while in use and
     * closeShutdownAlert sets it back to null, so the next caller builds a new one.
     */
    private Alert shutdownAlert = null;

    /**
     * The label inside shutdownAlert's content; both dialog builders update its text instead of
     * rebuilding the content.
     */
    private Label messageLabel = null;


    /**
     * Last status seen per instance id; the monitoring callback drops any report equal to the
     * stored one, so the UI only reacts to changes.
     */
    private final Map<String, String> instanceMonitoringStatus = Collections.synchronizedMap(new HashMap<>());


    /**
     * Container whose single child is the form produced by formGenerator; updateFormForTaskType
     * empties it before adding the new form.
     */
    private VBox dynamicFormBox;


    // AI调试相关字段
    private final List<String> debugErrorHistory = new ArrayList<>();


    /**
     * JSON text of the configuration being repaired by debug; each parsed model answer replaces
     * it, and on success it is written back to the task file.
     */
    private String debugConfigContent;


    private final Map<String, String> endpoints = new HashMap<>();


    /**
     * Connection used by the running submission and by loopUpload; nested cooperation calls reuse
     * it, and stopCurrentTask disconnects it.
     */
    private SimpleSSHClient sshClient;


    /**
     * Second connection used only by the status-monitor loop, so sampling does not interleave with
     * the task's commands.
     */
    private SimpleSSHClient statusSshClient;


    /**
     * Setup order matters: historyManager and formGenerator must exist before createFormArea
     * registers controls with them, createLogArea needs formArea and the task combo box, and
     * loadConfiguration can only fill fields once both areas are built.
     */
    @Override
    public void start(Stage stage) throws Exception {
        mainStage = stage;  // 保存stage引用
        historyManager = new HistoryManager();
        historyManager.setMainApp(this);

        // 根据CPU核心数设置线程池大小
        int cpuCores = Runtime.getRuntime().availableProcessors();
        // Example: 8 cores give 4 threads, 2 cores give 2; the pool never exceeds 4 threads on any
        // machine.
        executorService = Executors.newFixedThreadPool(Math.min(4, cpuCores));

        // 初始化异步日志执行器
        logExecutorService = Executors.newSingleThreadExecutor(r -> {
            // Daemon and lowest priority, so log processing never keeps the JVM alive and yields
            // to task and UI threads.
            Thread t = new Thread(r, "Log-Processor");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);  // 设置最低优先级
            return t;
        });

        // 初始化动态表单生成器
        formGenerator = new DynamicFormGenerator(mainStage);
        // Messages from the form generator enter the same queue as all other log text.
        formGenerator.setLogCallback(message -> appendToLog(message));

        // 设置窗口大小
        stage.setMaximized(true);

        gpuInstanceManager = new GpuInstanceManager();

        // Lets task configuration files carry fields that TaskConfig does not declare without
        // failing to load.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        //  启动日志定时器
        startLogTimer();

        // 创建分割面板
        mainSplitPane = new SplitPane();
        mainSplitPane.setOrientation(Orientation.HORIZONTAL);
        mainSplitPane.getStyleClass().add("split-pane");

        // 创建左右两个区域
        createFormArea();
        // Must run after createFormArea, since it adds formArea to the split pane and reads the
        // task selected there to fill the step panel.
        createLogArea();

        // 设置分割比例（70%左侧，30%右侧）
        mainSplitPane.setDividerPositions(0.7);

        // 创建场景
        Scene scene = new Scene(mainSplitPane, 1000, 700);

        // 加载样式表
        try {
            // getResource returns null when the stylesheet is missing; the resulting
            // NullPointerException lands in this catch and the window opens unstyled.
            scene.getStylesheets().add(getClass().getResource(STYLE_CSS).toExternalForm());
        } catch (Exception e) {
            System.err.println("Warning: Could not load CSS file: " + e.getMessage());
            // 如果CSS加载失败，继续运行但不应用自定义样式
        }

        stage.setTitle("OctopusAI - Beta");
        stage.setScene(scene);

        // 加载已保存的配置
        loadConfiguration();

        // Configuration is loaded before the window shows, so saved server fields and the task
        // selection are in place at first paint.
        stage.show();

        // 设置窗口关闭事件处理
        stage.setOnCloseRequest(event -> handleCloseRequest(event));
    }


    /**
     * Consuming the event keeps the window open; exit then happens only through
     * showClosingDialogAndExit, either directly or after the user answers the running-host dialog.
     */
    private void handleCloseRequest(WindowEvent e) {
        e.consume();  // 阻止默认关闭行为

        // 显示正在检查状态的对话框
        showCheckingStatusDialog();

        // 检查所有运行中的实例
        Thread checkThread = new Thread(() -> {
            // Runs on this helper thread because it calls the remote billing and instance APIs;
            // any failure yields an empty list, which leads straight to exit.
            List<GpuInstanceManager.Billing> runningInstances = getRunningInstances();

            // 关闭检查中的对话框
            closeShutdownAlert();

            // closeShutdownAlert and the next dialog are both posted with runLater, so the
            // checking dialog closes before the confirmation appears.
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
        // The alert is built only when none exists; a repeated call just resets the text and shows
        // the same one.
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
                // With no button types the user has no way to dismiss it, so it stays up until
                // closeShutdownAlert closes it.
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
        // Runs on the FX thread, where showAndWait blocks in a nested event loop until the user
        // answers.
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

            // Closing the dialog without a choice gives an empty Optional, which is handled like
            // Cancel.
            Optional<ButtonType> result = alert.showAndWait();

            // Stopping the hosts runs inside this FX callback before the closing dialog is built;
            // Cancel leaves the consumed close request without effect, so the app keeps running.
            if (result.isPresent()) {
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
        // Builds the alert only when none exists, so the title comes from the first call; header
        // and label are updated on every call, and the alert is not shown here.
        Platform.runLater(() -> {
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
        // Posted with runLater so it runs after any pending showCheckingStatusDialog task; nulling
        // the field lets the next dialog be created from scratch.
        Platform.runLater(() -> {
            if (shutdownAlert != null) {
                // 对话框没有按钮，没有结果时 close() 不会关闭它
                shutdownAlert.setResult(ButtonType.CLOSE);
                shutdownAlert.close();
                shutdownAlert = null;
            }
        });
    }


    // 获取所有运行中的实例
    private List<GpuInstanceManager.Billing> getRunningInstances() {
        // Makes one instance lookup per billing, so the time taken grows with the number of hosts;
        // only an exact "running" status counts.
        List<GpuInstanceManager.Billing> runningInstances = new ArrayList<>();

        try {
            // 获取所有Billing对象并检查其容器的状态
            String pid = PIDUtil.getPid();
            // Billings belong to the PID returned by PIDUtil; if this call throws, the outer catch
            // leaves the list empty.
            List<GpuInstanceManager.Billing> allBillings = gpuInstanceManager.getBillings(pid);
            for (GpuInstanceManager.Billing billing : allBillings) {
                try {
                    // 获取每个实例的实时状态
                    GpuInstanceManager.GpuInstance instance = gpuInstanceManager.getGpuInstance(billing.getProvider(), billing.getInstanceId());

                    // A lookup that throws for one billing skips only that billing; the others are
                    // still checked.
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
            // Guarded because the alert may already have been closed and nulled by
            // closeShutdownAlert.
            if (shutdownAlert != null) {
                shutdownAlert.setHeaderText("正在停止运行中的GPU主机...");
                shutdownAlert.setContentText("请稍候，这可能需要一些时间...");
            }
        });

        appendToLog("正在停止运行中的GPU主机...");

        // 逐个停止实例
        for (int i = 0; i < runningInstances.size(); i++) {
            GpuInstanceManager.Billing billing = runningInstances.get(i);
            // Copied into an effectively final variable so the runLater lambda can show this
            // host's position, e.g. "(2/3)".
            final int finalI = i;

            // 更新进度
            Platform.runLater(() -> {
                if (shutdownAlert != null) {
                    shutdownAlert.setContentText(String.format("正在停止GPU主机 (%d/%d): %s",
                            finalI + 1, runningInstances.size(), billing.getProductName()));
                }
            });

            // Hosts are stopped one at a time; a failure or exception is logged and the loop moves
            // on to the next host.
            try {
                // 停止实例
                boolean success = gpuInstanceManager.stopInstance(billing.getProvider(), billing.getInstanceId());

                if (success) {
                    appendToLog("已停止GPU主机: " + billing.getProductName() + " (" + billing.getInstanceId() + ")");
                } else {
                    appendToLog("停止GPU主机失败: " + billing.getProductName() + " (" + billing.getInstanceId() + ")");
                }

                // Half-second pause between stop requests; an interruption here falls into the
                // same catch and is logged as an error for this host.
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
        // Called on the FX thread because it creates and shows an Alert; the cleanup runs on a
        // separate thread so the dialog stays responsive, and that thread always ends in
        // System.exit(0).
        try {
            // 创建关闭提示对话框
            Alert closingAlert = new Alert(Alert.AlertType.INFORMATION);
            closingAlert.initOwner(mainStage);
            closingAlert.initModality(Modality.APPLICATION_MODAL);
            closingAlert.setTitle("正在关闭");
            closingAlert.setHeaderText("正在关闭程序...");

            // 创建内容
            ProgressIndicator progressIndicator = new ProgressIndicator();
            progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS); // 不确定进度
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
                // Order: stop the task first so its SSH session closes, then save the fields, then
                // stop(), which saves again and shuts the remaining services down.
                try {
                    // 停止当前任务
                    stopCurrentTask();

                    // 保存配置
                    Platform.runLater(() -> statusLabel.setText("正在保存配置..."));
                    saveConfiguration();

                    //关闭资源
                    Platform.runLater(() -> statusLabel.setText("正在关闭资源..."));
                    stop();
                } catch (Exception ex) {
                    System.err.println("清理过程中出错: " + ex.getMessage());
                    ex.printStackTrace();
                }

                // Reached whether cleanup succeeded or threw, so the process always ends here.
                System.exit(0);
            });

            // Non-daemon, so the JVM cannot end before this thread reaches System.exit.
            cleanupThread.setDaemon(false);
            cleanupThread.start();

            // show() returns at once, unlike showAndWait, so this method returns while cleanup
            // continues in the background.
            closingAlert.show();

        } catch (Exception e) {
            System.err.println("显示关闭对话框失败: " + e.getMessage());
            e.printStackTrace();
            // 如果显示对话框失败,直接执行清理并退出
            try {
                // Fallback when the dialog itself fails: the same cleanup runs on the calling
                // thread, then the process exits.
                stopCurrentTask();
                saveConfiguration();
                stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.exit(0);
        }
    }


    /**
     * Called by JavaFX when the application exits and explicitly by the closing thread; order is
     * task, instance manager, configuration, log timer (graceful), executors (forced), history
     * manager.
     */
    @Override
    public void stop() throws Exception {
        stopCurrentTask();

        // 关闭GPU实例管理器
        if (gpuInstanceManager != null) {
            gpuInstanceManager.shutdown();
        }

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


    /**
     * shutdownNow interrupts running tasks; the scheduler may already be stopped by
     * shutdownLogTimer, and shutting it again has no further effect.
     */
    private void shutdownExecutors() {
        // 关闭 ScheduledExecutorService
        if (logScheduler != null) {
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


    /**
     * Disconnecting first lets blocking SSH calls on the worker thread return; cancel(true) then
     * interrupts that thread, and submitToServer checks the interrupt flag to log an interruption
     * rather than an error. statusSshClient is not touched here.
     */
    private void stopCurrentTask() {
        appendToLog("正在停止当前任务...");
        // 断开SSH连接并取消后台任务
        if (sshClient != null) {
            try {
                sshClient.disconnect();
            } catch (Exception e) {
                // 忽略
            }
        }
        // A finished or never-started task is left alone; batch initialization tasks are never
        // stored in this field.
        if (currentTaskFuture != null && !currentTaskFuture.isDone()) {
            currentTaskFuture.cancel(true);
        }
    }


    /**
     * Key scheme: server.*, shutdown.after.task, task.type, param.<field> for TextField, TextArea
     * and Spinner controls, and file.<field> for chosen file paths; loadConfiguration reads the
     * same keys back.
     */
    private void saveConfiguration() {
        Properties props = new Properties();

        // 保存服务器信息
        props.setProperty("server.address", serverAddressField.getText());
        props.setProperty("server.port", serverPortField.getText());
        props.setProperty("server.username", serverUsernameField.getText());
        // The password is written as plain text to the properties file in the working directory,
        // which is therefore made readable by its owner only (below).
        props.setProperty("server.password", serverPasswordField.getText());

        // 保存其他设置
        props.setProperty("shutdown.after.task", String.valueOf(shutdownAfterTask));

        // 保存任务类型
        if (taskTypeComboBox.getValue() != null) {
            props.setProperty("task.type", taskTypeComboBox.getValue().getName());
        }

        // 保存表单数据
        for (Map.Entry<String, Control> entry : formGenerator.getFormComponents().entrySet()) {
            String key = entry.getKey();
            Control control = entry.getValue();

            if (control instanceof TextField) {
                props.setProperty("param." + key, ((TextField) control).getText());
            } else if (control instanceof TextArea) {
                props.setProperty("param." + key, ((TextArea) control).getText());
            } else if (control instanceof Spinner) {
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
            // 文件中有服务器密码：只允许当前用户读取
            new File(CONFIG_FILE).setReadable(false, false);
            new File(CONFIG_FILE).setReadable(true, true);
            // Properties escapes keys and values and writes a timestamp line after the given
            // header comment.
            props.store(output, "AI Video Generator Configuration");
            appendToLog("配置已保存到: " + new File(CONFIG_FILE).getAbsolutePath());
        } catch (IOException e)

        {
            appendToLog("保存配置失败: " + e.getMessage());
        }
    }



    /**
     * 从配置文件加载配置
     */
    private void loadConfiguration() {
        // Runs after both areas exist. Selecting the saved task first fires onTaskTypeSelected,
        // which rebuilds the form, so the loops below fill the components of that task's form
        // rather than the one shown at startup.
        File configFile = new File(CONFIG_FILE);
        if (!configFile.exists()) {
            appendToLog("未找到配置文件，使用默认设置");
            return;
        }

        Properties props = new Properties();
        try (InputStream input = new FileInputStream(CONFIG_FILE)) {
            props.load(input);

            // 加载服务器配置
            serverAddressField.setText(props.getProperty("server.address", "gpu-node.example"));
            serverPortField.setText(props.getProperty("server.port", "63898"));
            serverUsernameField.setText(props.getProperty("server.username", "root"));
            serverPasswordField.setText(props.getProperty("server.password", "YOUR_PASSWORD"));

            // 加载其他配置...
            shutdownAfterTask = Boolean.parseBoolean(props.getProperty("shutdown.after.task", "false"));
            if (shutdownAfterTaskButton != null) {
                shutdownAfterTaskButton.setSelected(shutdownAfterTask);
            }

            // 设置任务类型
            String taskTypeName = props.getProperty("task.type");
            if (taskTypeName != null && !taskTypeName.isEmpty()) {
                for (TaskConfig task : taskTypeComboBox.getItems()) {
                    if (taskTypeName.equals(task.getName())) {
                        // Matched by name; the first task with that name wins, and an unknown name
                        // leaves the current selection.
                        taskTypeComboBox.setValue(task);
                        break;
                    }
                }
            }

            // 设置表单字段值
            for (Map.Entry<String, Control> entry : formGenerator.getFormComponents().entrySet()) {
                String key = entry.getKey();
                Control control = entry.getValue();

                // 尝试从配置中获取对应的值
                String value = props.getProperty("param." + key);
                if (value != null) {
                    if (control instanceof TextField) {
                        ((TextField) control).setText(value);
                    } else if (control instanceof TextArea) {
                        ((TextArea) control).setText(value);
                    } else if (control instanceof Spinner) {
                        @SuppressWarnings("unchecked")
                        Spinner<Integer> spinner = (Spinner<Integer>) control;
                        try {
                            int intValue = Integer.parseInt(value);
                            // A non-numeric saved value is ignored and the spinner keeps its
                            // current value.
                            spinner.getValueFactory().setValue(intValue);
                        } catch (NumberFormatException e) {
                            // 忽略无效的整数值
                        }
                    }
                }
            }

            // 恢复文件路径
            for (Map.Entry<String, Control> entry : formGenerator.getFormComponents().entrySet()) {
                String key = entry.getKey();
                Control control = entry.getValue();

                // 尝试从配置中获取文件路径
                String filePath = props.getProperty("file." + key);
                // Second pass over the same components: a path is restored only into a TextField
                // and only if the file still exists, so moved or deleted files are dropped
                // silently.
                if (filePath != null && !filePath.isEmpty() && control instanceof TextField) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        ((TextField) control).setText(filePath);

                        // 生成文件信息
                        String originalFileName = file.getName();
                        String fileExtension = getFileExtension(originalFileName);
                        // Example: "clip.MP4" gives "<random UUID>.mp4"; this becomes the file's
                        // name under /tmp/uploads on the host.
                        String uuidFieldName = UUID.randomUUID().toString() + "." + fileExtension;

                        // 存储到fileFieldInfos Map中
                        formGenerator.getAllFileFieldInfos().put(key,
                                new DynamicFormGenerator.FileFieldInfo(filePath, uuidFieldName, key));
                    }
                }
            }

            appendToLog("配置已从文件加载: " + configFile.getAbsolutePath());

        } catch (IOException e) {
            appendToLog("加载配置失败: " + e.getMessage());
        }
    }



    /**
     * 从JSON文件加载任务配置列表
     * @return 包含所有任务配置的列表
     */
    private List<TaskConfig> loadTaskConfigs() {
        // Each *.json file (extension checked case-insensitively) is parsed into a TaskConfig with
        // its absolute path attached; unreadable files are logged and skipped. Workflow configs
        // come before normal ones, and within each group the order is whatever listFiles returns.
        List<TaskConfig> workflowApps = new ArrayList<>();  // 工作流应用
        List<TaskConfig> normalApps = new ArrayList<>();   // 普通任务

        File configDir = new File(TASK_CONFIGS_DIR);
        if (!configDir.exists() || !configDir.isDirectory()) {
            appendToLog("警告: 任务配置目录不存在: ./task_configs");
            return new ArrayList<>();
        }

        // listFiles returns null on an I/O error, which is handled like an empty folder.
        File[] configFiles = configDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (configFiles == null || configFiles.length == 0) {
            appendToLog("警告: 在目录 ./task_configs 中未找到JSON配置文件");
            return new ArrayList<>();
        }

        for (File configFile : configFiles) {
            try {
                // Unknown JSON fields are tolerated thanks to the mapper setting made in start.
                TaskConfig taskConfig = objectMapper.readValue(configFile, TaskConfig.class);
                taskConfig.setFilePath(configFile.getAbsolutePath());

                // 将工作流应用和普通任务分别加入不同列表
                if (taskConfig.isCooperation()) {
                    workflowApps.add(taskConfig);
                    appendToLog("加载工作流应用: " + taskConfig.getName() + " (" + configFile.getName() + ")");
                } else {
                    normalApps.add(taskConfig);
                    appendToLog("加载任务配置: " + taskConfig.getName() + " (" + configFile.getName() + ")");
                }
            } catch (IOException e) {
                e.printStackTrace();
                appendToLog("错误: 加载任务配置文件失败 " + configFile.getName() + ": " + e.getMessage());
            }
        }

        // 创建合并列表：工作流应用在前，普通任务在后
        List<TaskConfig> allApps = new ArrayList<>();
        allApps.addAll(workflowApps);  // 先添加工作流应用
        allApps.addAll(normalApps);   // 后添加普通任务

        return allApps;
    }



    /**
     * 保存当前表单的输入值
     * @return 包含当前表单值的Map
     */
    private Map<String, String> saveCurrentFormValues() {
        // Same key scheme as the properties file, kept in memory so refreshTaskList can carry
        // values across a reload; unlike saveConfiguration, empty text fields and empty paths are
        // left out.
        Map<String, String> savedValues = new HashMap<>();

        // 保存当前选中的任务类型
        if (taskTypeComboBox.getValue() != null) {
            savedValues.put("task.type", taskTypeComboBox.getValue().getName());
        }

        // 保存表单字段值
        for (Map.Entry<String, Control> entry : formGenerator.getFormComponents().entrySet()) {
            String key = entry.getKey();
            Control control = entry.getValue();

            if (control instanceof TextField) {
                String value = ((TextField) control).getText();
                if (value != null && !value.isEmpty()) {
                    savedValues.put("param." + key, value);
                }
            } else if (control instanceof TextArea) {
                String value = ((TextArea) control).getText();
                if (value != null && !value.isEmpty()) {
                    savedValues.put("param." + key, value);
                }
            } else if (control instanceof Spinner) {
                @SuppressWarnings("unchecked")
                Spinner<Integer> spinner = (Spinner<Integer>) control;
                // Spinners are always recorded, since they always hold a number.
                savedValues.put("param." + key, spinner.getValue().toString());
            }
        }

        // 保存文件路径
        for (Map.Entry<String, DynamicFormGenerator.FileFieldInfo> entry : formGenerator.getAllFileFieldInfos().entrySet()) {
            String fieldName = entry.getKey();
            DynamicFormGenerator.FileFieldInfo fileInfo = entry.getValue();
            if (fileInfo.filePath != null && !fileInfo.filePath.isEmpty()) {
                savedValues.put("file." + fieldName, fileInfo.filePath);
            }
        }

        return savedValues;
    }



    /**
     * 恢复表单输入值
     * @param savedValues 包含之前保存值的Map
     */
    private void restoreFormValues(Map<String, String> savedValues) {
        // Mirrors the two passes of loadConfiguration: plain values for every matching component,
        // then paths for TextFields whose file still exists, each with a new random remote name.
        if (savedValues == null || savedValues.isEmpty()) {
            return;
        }

        // 恢复表单字段值
        for (Map.Entry<String, Control> entry : formGenerator.getFormComponents().entrySet()) {
            String key = entry.getKey();
            Control control = entry.getValue();

            // 尝试从保存的值中获取对应的值
            String value = savedValues.get("param." + key);
            if (value != null) {
                if (control instanceof TextField) {
                    ((TextField) control).setText(value);
                } else if (control instanceof TextArea) {
                    ((TextArea) control).setText(value);
                } else if (control instanceof Spinner) {
                    @SuppressWarnings("unchecked")
                    Spinner<Integer> spinner = (Spinner<Integer>) control;
                    try {
                        int intValue = Integer.parseInt(value);
                        spinner.getValueFactory().setValue(intValue);
                    } catch (NumberFormatException e) {
                        // 忽略无效的整数值
                    }
                }
            }
        }

        // 恢复文件路径
        for (Map.Entry<String, Control> entry : formGenerator.getFormComponents().entrySet()) {
            String key = entry.getKey();
            Control control = entry.getValue();

            // 尝试从保存的文件路径中获取
            String filePath = savedValues.get("file." + key);
            if (filePath != null && !filePath.isEmpty() && control instanceof TextField) {
                File file = new File(filePath);
                if (file.exists()) {
                    ((TextField) control).setText(filePath);

                    // 生成文件信息
                    String originalFileName = file.getName();
                    String fileExtension = getFileExtension(originalFileName);
                    String uuidFieldName = UUID.randomUUID().toString() + "." + fileExtension;

                    // 存储到fileFieldInfos Map中
                    formGenerator.getAllFileFieldInfos().put(key,
                            new DynamicFormGenerator.FileFieldInfo(filePath, uuidFieldName, key));
                }
            }
        }
    }




    /**
     * 刷新任务列表
     */
    private void refreshTaskList() {
        // 保存当前表单输入值
        Map<String, String> savedValues = saveCurrentFormValues();

        // 加载任务配置
        List<TaskConfig> taskConfigs = loadTaskConfigs();
        // Reloading creates new TaskConfig objects, so the old selection is found again by name;
        // form values are captured before and restored after, because reselecting a task rebuilds
        // its form.
        ObservableList<TaskConfig> taskTypes = FXCollections.observableArrayList(taskConfigs);

        // 获取当前选中的任务
        String currentTaskName = null;
        TaskConfig currentSelection = taskTypeComboBox.getValue();
        if (currentSelection != null) {
            currentTaskName = currentSelection.getName();
        }

        // 更新任务类型下拉框
        taskTypeComboBox.setItems(taskTypes);

        // 尝试恢复之前的选择
        if (currentTaskName != null) {
            for (TaskConfig task : taskTypes) {
                // The first task with the same name is chosen; if none matches, the fallback below
                // picks the first item.
                if (task.getName().equals(currentTaskName)) {
                    taskTypeComboBox.setValue(task);
                    break;
                }
            }
        }

        // 如果没有选中任务，默认选择第一个
        if (taskTypeComboBox.getValue() == null && !taskTypes.isEmpty()) {
            // Fires the selection listener, so the form and step panel for that task are built
            // now.
            taskTypeComboBox.getSelectionModel().selectFirst();
        }

        // 在UI线程中恢复表单值
        Platform.runLater(() -> {
            // Queued behind the current FX work, by which time the selection change has rebuilt
            // the form, so restored values land in the new controls.
            restoreFormValues(savedValues);
        });

        appendToLog("任务列表已刷新，共加载 " + taskConfigs.size() + " 个任务");
    }


    /**
     * Each tick either hands queued entries to processLogQueue or, when the queue is empty but
     * entries were buffered without a push, pushes them now. Example: 5 lines drained within 100
     * ms of the last push are buffered with the counter at 5; the next empty tick resets the
     * counter and schedules the UI update.
     */
    private void startLogTimer() {
        // 使用单线程调度器
        logScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Log-Scheduler");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY); // 降低优先级
            return t;
        });

        // 每100ms处理一次日志队列

        logScheduler.scheduleAtFixedRate(() -> {
            // The check and the drain happen on different threads; processLogQueue repeats the
            // emptiness check, and its loop tolerates entries vanishing in between.
            if (!logQueue.isEmpty()) {
                processLogQueue();
            } else if (logCounter.get() > 0) {
                // 上一批日志未刷新到界面，之后没有新日志时在这里刷新
                logCounter.set(0);
                lastLogUpdateTime.set(System.currentTimeMillis());
                scheduleUIUpdate();
            }
        }, 0, LOG_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
    }


    private void shutdownLogTimer() {
        if (logScheduler != null) {
            logScheduler.shutdown();
            try {
                // Waits up to 2 s for a running tick to finish before forcing the stop.
                if (!logScheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                    logScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                logScheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Submits one drain task per tick. shouldFlushNow is decided before draining, from the counter
     * of earlier batches and the time since the last push; batches that do not trigger a flush
     * stay in logBuffer until a later batch or an empty tick pushes them.
     */
    private void processLogQueue() {
        if (logQueue.isEmpty()) return;

        // 使用独立的日志处理线程池
        logExecutorService.submit(() -> {
            try {
                // 批量处理日志
                StringBuilder batchBuilder = new StringBuilder(1024);
                int processedCount = 0;
                long currentTime = System.currentTimeMillis();

                // 计算是否需要立即刷新
                boolean shouldFlushNow = logCounter.get() >= LOG_FLUSH_THRESHOLD ||
                        (currentTime - lastLogUpdateTime.get() > LOG_UPDATE_INTERVAL);

                // 处理队列中的日志
                while (!logQueue.isEmpty() && processedCount < MAX_BATCH_SIZE) {
                    // poll can return null even after isEmpty was false, for example when
                    // onClearLogClicked empties the queue at the same moment.
                    String log = logQueue.poll();
                    if (log != null) {
                        batchBuilder.append(processLogEntry(log));
                        processedCount++;
                    }
                }

                // 批量缓冲
                if (batchBuilder.length() > 0) {
                    // The batch is appended as one string, so a single lock acquisition covers up
                    // to 100 entries.
                    appendToBuffer(batchBuilder.toString());
                    logCounter.addAndGet(processedCount);

                    // 调度UI更新
                    if (shouldFlushNow) {
                        // The counter and timestamp are reset only when a push is actually
                        // scheduled.
                        scheduleUIUpdate();
                        logCounter.set(0);
                        lastLogUpdateTime.set(currentTime);
                    }
                }
            } catch (Exception e) {
                // 日志处理错误只输出到标准错误
                System.err.println("Log processing error: " + e.getMessage());
            }
        });
    }


    /**
     * Normalizes line breaks: each \r becomes \n and runs of breaks collapse to one. Example:
     * "a\r\n\nb" becomes "a\nb", and "10%\r20%" becomes two lines. Collapsing happens only inside
     * one entry, so separate entries can still leave a blank line.
     */
    private String processLogEntry(String text) {
        if (text == null || text.isEmpty()) return "";

        // 批量处理换行符
        StringBuilder result = new StringBuilder(text.length());
        boolean lastWasNewline = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                c = '\n';
            }

            // lastWasNewline spans \r\n pairs and blank lines so they produce a single \n.
            if (c == '\n') {
                if (!lastWasNewline) {
                    result.append('\n');
                    lastWasNewline = true;
                }
            } else {
                result.append(c);
                lastWasNewline = false;
            }
        }

        return result.toString();
    }


    /**
     * Trim rule: if the result would exceed MAX_BUFFER_SIZE, the front is cut so that about
     * TRIM_SIZE characters remain after the append. Example: a buffer of 2,097,000 plus 1,000 new
     * gives 2,098,000; 1,573,712 are removed, leaving 523,288, and after the append exactly
     * 524,288.
     */
    private void appendToBuffer(String newText) {
        logBufferLock.lock();
        try {
            // 检查缓冲区大小，避免内存泄漏
            int newLength = logBuffer.length() + newText.length();
            if (newLength > MAX_BUFFER_SIZE) { // 约2M字符上限
                // 删除最早的内容
                int charsToRemove = newLength - TRIM_SIZE; // 保留约512K字符
                // When newText alone is longer than TRIM_SIZE, charsToRemove exceeds the buffer
                // length, nothing is cut, and the buffer may grow past the cap.
                if (charsToRemove > 0 && charsToRemove <= logBuffer.length()) {
                    logBuffer.delete(0, charsToRemove);
                }
            }

            logBuffer.append(newText);
        } finally {
            logBufferLock.unlock();
        }
    }


    /**
     * The compare-and-set allows only one pending update; many calls before the FX thread runs
     * collapse into one.
     */
    private void scheduleUIUpdate() {
        if (uiUpdateScheduled.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                // Cleared before the update runs, so text arriving during the update schedules a
                // fresh one instead of being missed.
                uiUpdateScheduled.set(false);
                performUIUpdate();
            });
        }
    }


    /**
     * Copies the buffer under the lock, then posts the TextArea change; the whole text is replaced
     * each time, so the cost grows with the buffer, up to MAX_BUFFER_SIZE characters.
     */
    private void performUIUpdate() {
        // 获取当前缓冲区内容
        String currentText;
        logBufferLock.lock();
        try {
            currentText = logBuffer.toString();
        } finally {
            logBufferLock.unlock();
        }

        // 在UI线程更新TextArea
        Platform.runLater(() -> {
            // 只更新有变化的内容
            if (!currentText.equals(logArea.getText())) {
                // Moving the caret to the end scrolls the area to the newest line.
                logArea.setText(currentText);
                logArea.positionCaret(logArea.getLength());
            }
        });
    }


    /**
     * 将文本加入日志队列
     */
    private void appendToLog(String text) {
        // 快速返回，避免不必要的对象创建
        if (text == null || text.isEmpty()) return;

        // Every entry from here ends with a newline; the SSH clients and the AI stream offer raw
        // text to logQueue directly, bypassing this method, so their chunks get neither the
        // newline nor the null and empty check.
        logQueue.offer( text + "\n");
    }



    /**
     * Builds the top cards, the form with its history panel, the host card and the run buttons.
     * Every run control is added to formGenerator.getAllControls so setTaskRunning can disable
     * them together. The selection listener is attached before the final selectFirst, so that call
     * builds the first form; the step panel does not exist yet at that point.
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


        // Runs while the window is being built, so load messages go into the log queue before the
        // log area exists; the scheduler started earlier picks them up.
        List<TaskConfig> taskConfigs = loadTaskConfigs();
        ObservableList<TaskConfig> taskTypes = FXCollections.observableArrayList(
                taskConfigs
        );
        taskTypeComboBox = new ComboBox<>(taskTypes);
        taskTypeComboBox.setPrefWidth(300);

        // 自定义StringConverter，只显示任务名称
        taskTypeComboBox.setConverter(new StringConverter<>() {
            // A null selection is shown as an empty string.
            @Override
            public String toString(TaskConfig taskConfig) {
                return taskConfig != null ? taskConfig.getName() : "";
            }

            // Used when text must be turned back into an item; the first config with that exact
            // name is returned, or null when none matches.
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
        taskTypeComboBox.setCellFactory(listView -> createTaskCellFactory(listView));

        // 添加刷新按钮
        refreshTasksButton = new Button("刷新");
        refreshTasksButton.getStyleClass().add("outline-button");
        refreshTasksButton.setOnAction(e -> onRefreshTasksClicked(e));

        // Registered so it is disabled while a task runs; the same is done for each run control
        // below.
        formGenerator.getAllControls().add(refreshTasksButton);

        // 添加应用设计链接
        importTaskButton = new Hyperlink("AI应用设计");
        importTaskButton.getStyleClass().add("link-button");
        importTaskButton.setOnAction(e -> onAiModelGeneratorClicked(e));

        // 添加工作流设计链接
        workflowDesignerButton = new Hyperlink("AI工作流设计");
        workflowDesignerButton.getStyleClass().add("link-button");
        workflowDesignerButton.setOnAction(e -> onWorkflowDesignerClicked(e));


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
        editorLink.setOnAction(e -> onOpenEditorClicked(e));

        Label authorLabel = new Label();
        authorLabel.getStyleClass().add("label");

        devInfo.getChildren().addAll(authorLabel, new Region(), feedbackDev, new Region(), homeLink, new Region(), editorLink);

        appInfoCard.getChildren().addAll(appTitleLabel, appInfo, devInfo);


        // 选择变化时更新应用介绍与链接
        taskTypeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onTaskTypeSelected(appInfo, feedbackDev, homeLink, authorLabel, observable, oldValue, newValue));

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
        historyToggleButton.setOnAction(e -> onHistoryClicked(e));

        // historyManager receives the button here and is asked below for the panel it controls.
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
        // Visible and managed from the start, so the panel takes its width in the layout without
        // any slide-in.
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
        submitButton.setOnAction(e -> onSubmitClicked(e));

        stopButton = new Button("停止任务");
        stopButton.getStyleClass().add("danger-button");
        stopButton.setOnAction(e -> onStopClicked(e));
        // setTaskRunning enables it only while a task runs.
        stopButton.setDisable(true); // 初始状态下禁用

        // 添加执行次数spinner
        runtimesSpinner = new Spinner<>(1, 10000, 1, 1);
        runtimesSpinner.setEditable(true);
        runtimesSpinner.getStyleClass().add("flat-input-spinner");
        runtimesSpinner.setStyle("-fx-pref-width: 80px");
        // Changes only affect the "round/total" label; a run already started keeps the count it
        // was given.
        runtimesSpinner.valueProperty().addListener((observable, oldValue, newValue) ->
                onRuntimesChanged(observable, oldValue, newValue));



        // 添加初始化安装的超链接按钮
        initButton = new Hyperlink("初始化安装");
        initButton.getStyleClass().add("link-button");
        initButton.setOnAction(e -> onMultiAppClicked(e));

        // 添加学术加速勾选框
        academicAccelerationEnabledButton = new CheckBox("启用学术加速（仅推荐国内服务器使用）");
        // Starts from the field's value; onAcademicToggled keeps field and box in step afterwards.
        academicAccelerationEnabledButton.setSelected(academicAccelerationEnabled);
        academicAccelerationEnabledButton.setOnAction(e -> onAcademicToggled(e));

        // 关机后的勾选框
        shutdownAfterTaskButton = new CheckBox("完成后关机");
        shutdownAfterTaskButton.setSelected(shutdownAfterTask);
        shutdownAfterTaskButton.setOnAction(e -> onShutdownToggled(e));
        shutdownAfterTaskButton.setTooltip(new Tooltip("任务执行完成后自动停止GPU主机"));

        // 境外访问代理勾选框
        sshProxyEnabledButton = new CheckBox("使用SSH境外代理（推荐境外主机使用）");
        sshProxyEnabledButton.setSelected(sshProxyEnabled);
        sshProxyEnabledButton.setOnAction(e -> onSshProxyToggled(e));
        sshProxyEnabledButton.setTooltip(new Tooltip("通过SOCKS5代理连接SSH服务器（适用于境外服务器）"));

        // Registering stopButton means setTaskRunning disables it with everything else and then
        // re-enables it explicitly when a task starts.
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
            // Selecting fires onTaskTypeSelected, which builds the form; updateBatchSteps returns
            // early because batchStepsPanel is still null, and createLogArea fills the step panel
            // afterwards.
            taskTypeComboBox.getSelectionModel().selectFirst();
        }
    }


    /**
     * Lists every loaded app with the current one first and pre-checked, then runs
     * initMultipleApps on the checked ones; confirming also copies the dialog's acceleration
     * choice into the main setting.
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
            // Apps are compared by app_id, so other entries sharing the current app_id are left
            // out of the list.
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

            // Keyed by app_id, matching how the confirmed selection is read back below.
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

        // Blocks on the FX thread until the user answers; any answer other than the confirm button
        // does nothing.
        alert.showAndWait().ifPresent(response -> {
            if (response == confirmButton) {
                // 更新学术加速设置
                academicAccelerationEnabled = enableAcceleration.isSelected();
                academicAccelerationEnabledButton.setSelected(academicAccelerationEnabled);

                // 收集选中的应用
                List<TaskConfig> selectedApps = new ArrayList<>();
                // Walking sortedTasks keeps the displayed order, so the current app is initialized
                // first.
                for (TaskConfig sortedTask :
                        sortedTasks) {
                    CheckBox appCheckBox = appCheckBoxes.get(sortedTask.getApp_id());
                    if (appCheckBox != null && appCheckBox.isSelected()) {
                        selectedApps.add(sortedTask);
                    }
                }

                // The dialog has already closed; the user must open it again to retry.
                if (selectedApps.isEmpty()) {
                    MessageUtil.showError("请至少选择一个应用进行初始化", mainStage);
                    return;
                }

                // 开始批量初始化安装
                try {
                    // initMultipleApps only queues work on executorService, so initialization
                    // errors show up in the log rather than here.
                    initMultipleApps(selectedApps);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }


    /**
     * Initializes each app in turn on one executorService thread by calling
     * submitToServerSequential with isInit, keeping the UI busy until the end, then optionally
     * stops the host and shows a summary.
     */
    private void initMultipleApps(List<TaskConfig> appsToInit) throws IOException {
        if (appsToInit == null || appsToInit.isEmpty()) {
            return;
        }
        // 设置第一个应用作为当前应用
        if (!appsToInit.isEmpty()) {
            // Setting the combo box rebuilds the form for this app right away.
            TaskConfig firstApp = appsToInit.get(0);
            taskTypeComboBox.setValue(firstApp);
        }

        // 保存原始状态
        boolean originalIsInit = currentIsInit;
        // Read after the change above, so it is the batch's first app that gets reselected at the
        // end.
        TaskConfig originalTaskConfig = taskTypeComboBox.getValue();

        // 使用单独的线程进行批量初始化安装
        executorService.submit(() -> {
            try {
                // 设置为运行状态
                Platform.runLater(() -> setTaskRunning(true));

                appendToLog("开始批量初始化安装 " + appsToInit.size() + " 个应用...");

                // 依次初始化安装每个应用
                for (int i = 0; i < appsToInit.size(); i++) {
                    // A fresh variable per iteration, so the runLater below always shows the app
                    // being processed.
                    TaskConfig app = appsToInit.get(i);

                    // 更新UI显示当前处理的应用
                    Platform.runLater(() -> {
                        // Each selection change rebuilds the form and step panel for that app.
                        taskTypeComboBox.setValue(app);
                    });

                    appendToLog("\n=== 正在初始化应用 [" + (i + 1) + "/" + appsToInit.size() + "]: " + app.getName() + " ===");

                    // 设置为初始化模式
                    currentIsInit = true;

                    // 提交初始化安装到服务器（在当前线程中同步执行）
                    try {
                        // Runs synchronously on this worker thread, so apps never overlap; an
                        // exception ends only this app's attempt.
                        submitToServerSequential(app, true);
                        appendToLog("✓ 应用 '" + app.getName() + "' 初始化完成");
                    } catch (Exception e) {
                        appendToLog("✗ 应用 '" + app.getName() + "' 初始化失败: " + e.getMessage());
                        // The one-second pause below is skipped after a failure.
                        continue; // 继续处理下一个应用
                    }

                    // 等待一段时间再处理下一个应用
                    try {
                        Thread.sleep(1000); // 等待1秒
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt, such as from executorService.shutdownNow, ends the loop;
                        // the completion message and optional host stop still follow.
                        break;
                    }
                }
                appendToLog("\n=== 批量初始化安装完成 ===");
                // Stops the GPU instance of currentBilling once the whole batch is done, even when
                // some apps failed or the loop was interrupted; with no host selected there is
                // nothing to stop.
                if(shutdownAfterTask && currentBilling != null) {
                    gpuInstanceManager.stopInstance(currentBilling.getProvider(),currentBilling.getInstanceId());
                    refreshBillings();
                }



                // Restored on the FX thread; the combo change rebuilds that app's form.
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
                    // The count shown is the size of the batch, taken from appsToInit.
                    alert.setContentText("已成功初始化安装 " + appsToInit.size() + " 个应用。");
                    alert.show();
                });


            } catch (Exception e) {
                // Reached for errors outside the per-app handling, such as from stopping the host;
                // the UI is reset but no summary dialog appears.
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


    /**
     * Steps on success: switch apt sources, install python, pip and psutil, upload files
     * (init-only ones included when isInit), and when isInit set up conda, each install
     * environment and the install hash file. That file at $HOME/<app_id>.txt is what
     * submitToServer later compares to decide whether the host needs initializing.
     */
    private void submitToServerSequential(TaskConfig taskConfig, boolean isInit) {
        String envHashPath = null;
        // These locals shadow the fields, so stopCurrentTask, which disconnects the field client,
        // does not reach this connection.
        SimpleSSHClient sshClient = null;
        SimpleSSHClient statusSshClient = null;
        try {
            // 使用 SimpleSSHClient 连接服务器
            String host = serverAddressField.getText();
            String username = serverUsernameField.getText();
            String password = serverPasswordField.getText();
            // An empty or oversized port makes parseInt throw; the generic catch below turns that
            // into a RuntimeException.
            int port = Integer.parseInt(serverPortField.getText());

            sshClient = new SimpleSSHClient(host, port, username, password);
            // Output goes straight into the log queue without appendToLog's added newline.
            sshClient.setLogCallback(logQueue::offer);
            // 开启SSH代理
            if (sshProxyEnabled) sshClient.openProxy();
            // When connect returns false nothing is executed and the method returns without an
            // exception.
            if (sshClient.connect()) {
                // MD5 of the installs list serialized as JSON: any change to environment names,
                // versions or install commands changes it, while changes to batch steps or uploads
                // do not.
                String installHash = MD5Utils.EncoderByMd5(objectMapper.writeValueAsString(taskConfig.getInstalls()));
                // {ENV_NAME} is replaced per environment below; commands that use envset as is
                // keep the literal placeholder inside CUDA_HOME.
                String envset = (academicAccelerationEnabled ? "export HTTP_PROXY=http://172.17.0.1:1081 && export HTTPS_PROXY=http://172.17.0.1:1081" : "unset HTTP_PROXY HTTPS_PROXY")
                        + " && CUDA_HOME=$HOME/miniconda3/envs/{ENV_NAME} && export PATH=${CUDA_HOME}/bin:$HOME/miniconda3/bin:${PATH} && export LD_LIBRARY_PATH=${CUDA_HOME}/lib64:${LD_LIBRARY_PATH}"
                        + " &&  export DEBIAN_FRONTEND=noninteractive"
                        + " && export ORT_DISABLE_THREAD_AFFINITY=1"
                        + " && export ORT_DISABLE_SPIN_WAIT=1"
                        + " && export ORT_DISABLE_AFFINITY=1"
                        + " && export ORT_DISABLE_ALL_SPIN=1"
                        + " && export OMP_DISABLE_AFFINITY=1"
                        + " && export OMP_NUM_THREADS=1"
                        + " && KMP_AFFINITY=disabled";
                // Passed into the script as text, so the shell compares the strings "true" and
                // "false".
                String flag = academicAccelerationEnabled ? "true" : "false";
                // Because the text block goes through formatted, literal percent signs are
                // doubled: %%s becomes printf's %s and ${val%%\"} becomes ${val%\"}, which strips
                // the closing quote. The script maps VERSION_ID 20.04, 22.04 and 24.04 to their
                // codenames and falls back to jammy for anything else or a missing file.
                final String script = """
                        set -eu
                        VERSION_ID=""
                        if [ -f /etc/os-release ]; then
                          IFS='='; while read -r key val; do
                            case "$key" in
                              VERSION_ID)
                                val=${val#\\"}; val=${val%%\\"}
                                VERSION_ID=$val; break ;;
                            esac
                          done < /etc/os-release
                        fi
                        if [ -z "$VERSION_ID" ]; then VERSION_ID="22.04"; fi
                        
                        case "$VERSION_ID" in
                          20.04) CODENAME="focal" ;;
                          22.04) CODENAME="jammy" ;;
                          24.04) CODENAME="noble" ;;
                          *)     CODENAME="jammy" ;;
                        esac
                        
                        rm -f /etc/apt/sources.list.d/ubuntu.sources \\
                               /etc/apt/sources.list.d/official-package-repositories.list \\
                               /etc/apt/sources.list.d/*.list \\
                               2>/dev/null || true
                        
                        cp /etc/apt/sources.list /etc/apt/sources.list.backup 2>/dev/null || true
                        
                        if [ "%s" = "true" ]; then
                          printf '%%s\\n' \\
                            "deb http://mirrors.aliyun.com/ubuntu/ $CODENAME main restricted universe multiverse" \\
                            "deb http://mirrors.aliyun.com/ubuntu/ $CODENAME-updates main restricted universe multiverse" \\
                            "deb http://mirrors.aliyun.com/ubuntu/ $CODENAME-backports main restricted universe multiverse" \\
                            "deb http://mirrors.aliyun.com/ubuntu/ $CODENAME-security main restricted universe multiverse" \\
                            > /etc/apt/sources.list
                          echo "已切换到阿里云镜像源（codename: $CODENAME）"
                        else
                          printf '%%s\\n' \\
                            "deb http://archive.ubuntu.com/ubuntu/ $CODENAME main restricted universe multiverse" \\
                            "deb http://archive.ubuntu.com/ubuntu/ $CODENAME-updates main restricted universe multiverse" \\
                            "deb http://archive.ubuntu.com/ubuntu/ $CODENAME-backports main restricted universe multiverse" \\
                            "deb http://security.ubuntu.com/ubuntu/ $CODENAME-security main restricted universe multiverse" \\
                            > /etc/apt/sources.list
                          echo "已恢复为官方默认镜像源（codename: $CODENAME）"
                        fi
                        
                        apt-get clean
                        apt-get update""".formatted(flag);
                // Base64 text contains no quotes or shell metacharacters, so it passes through the
                // single-quoted echo unchanged and the multi-line script needs no escaping.
                String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8));
                String command = "echo '" + encoded + "' | base64 -d | sh";
                sshClient.executeCommandRealtime(command, true);
                // 准备Python安装环境
                sshClient.executeCommandRealtime(envset + " && apt-get install python3 python3-pip -y"
                        + " && apt-get install -y --no-install-recommends openssh-client"
                        + " && pip3 install psutil --break-system-packages"
                    ,true
                );
                // 上传文件
                if (taskConfig.getUploads() != null && !taskConfig.getUploads().isEmpty()) {
                    for (Upload upload : taskConfig.getUploads()) {
                        // 仅初始化时才上传的文件
                        if (!(upload.getInit_only() != null && upload.getInit_only() && !isInit)) {
                            // Source paths are relative to task_configs in the working folder. The
                            // parent folder is made first: "/root/app/model.bin" splits into four
                            // parts, loses the last, and gives mkdir -p /root/app; a two-part path
                            // such as "/data" keeps both parts and is created as it is.
                            File localFile = Path.of("task_configs").resolve(upload.getSource_path()).toFile();
                            // The server path is expanded with processCommandTemplate before both
                            // the mkdir and the upload.
                            String server_path = processCommandTemplate(upload.getServer_path(), taskConfig, null);
                            // 提取路径中的文件名和文件夹
                            List<String> pathList = new ArrayList<>(List.of(server_path.split("/")));
                            // 去掉文件名
                            if (pathList.size()>2) pathList.remove(pathList.size()-1);
                            // 创建文件夹，不然会出现上传错误
                            sshClient.executeCommandRealtime("mkdir -p " + String.join("/", pathList), true);
                            // Directories are mirrored recursively; plain files are uploaded to
                            // server_path as given.
                            loopUploadSequential(localFile, server_path, sshClient);
                        }
                    }
                }
                // 初始化开发/运行/训练环境
                if (isInit) {
                    // Echoes the proxy variables so the log shows which mode is active.
                    sshClient.executeCommandRealtime(envset + " && echo \"HTTP_PROXY = $HTTP_PROXY\" && echo \"HTTPS_PROXY = $HTTPS_PROXY\"", true);
                    sshClient.executeCommandRealtime(envset + " && apt-get install wget git curl -y", true);

                    List<String> commands = new ArrayList<>();
                    // 1) 安装/确保 miniconda
                    commands.add(envset);
                    // Installs only when conda is not already found on the PATH set by envset; the
                    // installer source follows the acceleration flag.
                    commands.add("command -v conda || ("
                            + "CONDA_ALWAYS_YES=true wget "
                            + (academicAccelerationEnabled ?
                            "https://mirrors.tuna.tsinghua.edu.cn/anaconda/miniconda/Miniconda3-latest-Linux-x86_64.sh"
                            : "https://repo.anaconda.com/miniconda/Miniconda3-latest-Linux-x86_64.sh")
                            + " -O miniconda.sh"
                            + " && CONDA_ALWAYS_YES=true bash miniconda.sh -u -b -p $HOME/miniconda3"
                            + " && rm -f miniconda.sh)");
                    // 2) Anaconda ToS 接受（官方渠道）
                    commands.add("CONDA_ALWAYS_YES=true conda tos accept --override-channels "
                            + "--channel https://repo.anaconda.com/pkgs/main "
                            + "--channel https://repo.anaconda.com/pkgs/r");
                    // 3) 写入 .condarc
                    if (academicAccelerationEnabled) {
                        // 启用清华镜像源
                        String condarcContent =
                                "channels:\\n"
                                        + "  - https://mirrors.tuna.tsinghua.edu.cn/anaconda/cloud/conda-forge/\\n"
                                        + "  - nvidia\\n"
                                        + "  - https://mirrors.tuna.tsinghua.edu.cn/anaconda/pkgs/main\\n"
                                        + "  - https://mirrors.tuna.tsinghua.edu.cn/anaconda/pkgs/free\\n"
                                        + "  - defaults\\n"
                                        + "custom_channels:\\n"
                                        + "  conda-forge: https://mirrors.tuna.tsinghua.edu.cn/anaconda/cloud/\\n"
                                        + "channel_priority: strict\\n"
                                        + "show_channel_urls: true";
                        // The Java "\\n" sequences reach the shell as backslash-n, which echo -e
                        // turns into real line breaks in ~/.condarc.
                        commands.add("echo -e \"" + condarcContent + "\" > ~/.condarc");
                        // Made read-only so later conda config commands cannot rewrite the channel
                        // settings.
                        commands.add("chmod 444 ~/.condarc");
                        commands.add("conda clean -i -y");
                    } else {
                        // 恢复默认的 .condarc（移除自定义镜像源和代理）
                        String resetCommands = "(rm -f ~/.condarc || true) && "
                                + "(conda config --remove channels --all 2>/dev/null || true) && "
                                + "(conda config --remove-key custom_channels 2>/dev/null || true) && "
                                + "(conda config --remove-key proxy_servers 2>/dev/null || true) && "
                                + "(conda clean -i -y || true)";
                        commands.add(resetCommands);
                        commands.add("echo '已恢复conda到默认状态'");
                    }
                    // Joined with &&, so the chain stops at the first failing command.
                    sshClient.executeCommandRealtime(String.join(" && ", commands), true);
                    // 创建专属的开发/训练环境
                    List<InstallCommand> installCommands = taskConfig.getInstalls();
                    for (InstallCommand installCommand : installCommands) {
                        // 1.创建基础环境
                        commands.clear();
                        commands.add(envset.replace("{ENV_NAME}", installCommand.getEnv_name()));
                        appendToLog("[初始化环境 - " + installCommand.getEnv_name() + "]");
                        // Shell && and || have equal precedence and group left to right, so the
                        // whole prefix reads as ((envset && info && remove) || true) && create:
                        // the environment is created whether or not the earlier parts succeeded.
                        commands.add("conda info --envs && conda env remove -n " + installCommand.getEnv_name() + " --yes 2>/dev/null || true"
                                + " && CONDA_ALWAYS_YES=true conda create -n " + installCommand.getEnv_name() + " python=" + installCommand.getPython_version() + " cuda-toolkit=" + installCommand.getCuda_version() + " cudnn -c conda-forge -c nvidia -y");
                        sshClient.executeCommandRealtime(String.join(" && ", commands), true);
                        // 2.安装项目
                        commands.clear();
                        commands.add(envset.replace("{ENV_NAME}", installCommand.getEnv_name()));
                        appendToLog("[安装项目 - " + installCommand.getEnv_name() + "]");
                        // With no input context the templates take their values from the current
                        // form.
                        List<String> install = installCommand.getCommands().stream().map(res -> processCommandTemplate(
                                res, taskConfig, null)).collect(Collectors.toList());
                        commands.addAll(install);
                        // set -e makes the script stop at the first failing install command.
                        String base64Script = Base64.getEncoder().encodeToString(("#!/bin/bash\nset -e\n" + String.join("\n", commands)).getBytes(StandardCharsets.UTF_8));
                        // 3.生成环境脚本
                        sshClient.executeCommandRealtime("echo '" + base64Script + "' | base64 -d > \"conda_init_script.sh\"", true);
                        // 4.环境配置
                        String installCmd = envset + " && conda run --no-capture-output -n " + installCommand.getEnv_name() + " bash conda_init_script.sh";
                        // conda run executes the script inside the environment named by the
                        // install entry.
                        sshClient.executeCommandRealtime(installCmd, true);
                    }
                    // 最后将安装配置的哈希写入到远端 $HOME 目录下
                    sshClient.executeCommandRealtime("echo \"" + installHash + "\" > $HOME/" + taskConfig.getApp_id() + ".txt", true);
                    // The hash file is written only after every earlier command returned, so its
                    // presence marks this app as initialized for this installs list.
                    appendToLog("服务器初始化完毕！\n");
                }
            }
        } catch (ServerRuntimeException re) {
            // The error dialog is suppressed while an AI debug session has history pending.
            if (debugErrorHistory.isEmpty()) {
                MessageUtil.showError(re.getMessage(), mainStage);
            }
            appendToLog(re.getMessage());
            Platform.runLater(() -> debugButton.setDisable(false));
            // Rethrown so initMultipleApps counts this app as failed.
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> debugButton.setDisable(false));
            // An interrupted thread logs the interruption and returns normally instead of
            // throwing.
            if (Thread.currentThread().isInterrupted()) {
                appendToLog("任务已被用户中断");
            } else {
                appendToLog(e.getMessage());
                throw new RuntimeException(e);
            }
        } finally {
            // 确保在finally块中关闭SSH连接
            if (sshClient != null) {
                try {
                    sshClient.disconnect();
                } catch (Exception _) {}
            }
            if (statusSshClient != null) {
                try {
                    statusSshClient.disconnect();
                } catch (Exception _) {}
            }
        }
    }


    /**
     * 上传文件/文件夹（文件夹递归上传）
     */
    private void loopUploadSequential(File file, String server_path, SimpleSSHClient sshClient) {
        // A directory is created on the host before its children are sent; anything else is
        // uploaded as one file.
        if (file.isDirectory()) {
            // 更新远端文件夹
            sshClient.executeCommandRealtime("mkdir -p " + server_path);
            // 递归上传文件夹内容
            for (File childFile : Objects.requireNonNull(file.listFiles())) {
                // Each child goes to server_path/<child name>, so the folder's contents are
                // mirrored under server_path. listFiles() returns null on an I/O error, which
                // requireNonNull turns into an exception.
                loopUploadSequential(childFile, server_path + "/" + childFile.getName(), sshClient);
            }
        } else {
            sshClient.uploadFile(file.getAbsolutePath(), server_path);
        }
    }


    /**
     * 创建批量执行步骤面板
     */
    private VBox createBatchStepsPanel() {
        // Built once in createLogArea; child 1 must stay the ScrollPane because updateBatchSteps
        // and showEmptyBatchSteps fetch it by index.
        VBox panel = new VBox(12);
        panel.setPadding(new Insets(12));
        // 设置最小宽度和最大宽度，确保能够延伸到底部
        panel.setPrefWidth(320);
        panel.setMinWidth(280);
        panel.setMaxWidth(400);
        VBox.setVgrow(panel, Priority.ALWAYS);  // 确保VBox能够垂直扩展
        // 设置白色背景
        panel.setStyle("-fx-background-color: #ffffff;");
        
        Label titleLabel = new Label("执行流程");
        titleLabel.getStyleClass().add("card-title");
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #333;");
        
        // 从全局变量获取执行次数，如果没有则默认为1
        int initialRuntimes = runtimesSpinner != null ? runtimesSpinner.getValue() : 1;
        // runtimesSpinner already exists here since createFormArea runs first; the null check only
        // covers other call orders.
        runtimesLabel = new Label("1/" + initialRuntimes);
        runtimesLabel.getStyleClass().add("card-title");
        runtimesLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #333;");
        
        // 创建滚动面板用于步骤列表，设置无边距和0间距
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);  // 确保内容填充整个高度
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);  // 按需显示，避免多余空间
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // 移除默认的滚动面板样式，设置透明背景
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-background-insets: 0; -fx-border-color: transparent;");
        scrollPane.setPadding(new Insets(0));  // 设置滚动面板内边距为0
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        
        VBox stepsContainer = new VBox(0);  // 步骤之间无间距
        stepsContainer.setPadding(new Insets(0));
        stepsContainer.setFillWidth(true);
        VBox.setVgrow(stepsContainer, Priority.ALWAYS);  // 确保VBox能够垂直扩展
        
        scrollPane.setContent(stepsContainer);
        
        panel.getChildren().addAll(
            new HBox(titleLabel, new Region(), runtimesLabel),
            scrollPane
        );
        
        return panel;
    }


    /**
     * Read by onRuntimesChanged to keep the label's round number when the total changes.
     */
    private int getCurrentRunIndex() {
        return currentRunIndex;
    }


    /**
     * Called by submitTask before every run so the counter starts at round 1.
     */
    private void resetCurrentRunIndex() {
        currentRunIndex = 1;
    }


    /**
     * 根据选中的应用更新批量执行步骤
     */
    private void updateBatchSteps(TaskConfig taskConfig) {
        // Returns early while the panel does not exist, which is the case during createFormArea's
        // initial selection. Top-level steps get paths "1", "2", ...; buildStepItem adds nested
        // cooperation steps below each.
        if (batchStepsPanel == null) return;

        if (taskConfig == null || taskConfig.getBatch() == null || taskConfig.getBatch().isEmpty()) {
            // 显示空状态
            showEmptyBatchSteps();
            return;
        }

        // 清空之前的步骤项
        batchStepItems.clear();
        stepPathMap.clear();

        // 获取步骤容器（通过ScrollPane）
        ScrollPane scrollPane = (ScrollPane) batchStepsPanel.getChildren().get(1);
        VBox stepsContainer = (VBox) scrollPane.getContent();
        stepsContainer.getChildren().clear();

        // 递归构建步骤列表
        int[] indexCounter = {1};
        for (BatchCommand batchItem : taskConfig.getBatch()) {
            // Post-increment: the first step gets "1" and the counter moves to 2.
            String stepPath = String.valueOf(indexCounter[0]++);  // 步骤索引从1开始
            // The combo box items serve as the catalogue for resolving cooperation app_ids.
            BatchStepItem stepItem = buildStepItem(batchItem, stepPath, 0, taskTypeComboBox.getItems());
            batchStepItems.add(stepItem);
            stepsContainer.getChildren().add(stepItem.getContainer());
            
            // 添加子步骤容器
            if (!stepItem.getChildSteps().isEmpty()) {
                // The child VBox is created once per item and placed right after the item's row,
                // so nested steps appear under their parent.
                VBox childContainer = stepItem.createChildStepsContainer();
                for (BatchStepItem child : stepItem.getChildSteps()) {
                    childContainer.getChildren().add(child.getContainer());
                    // Grandchildren get their own nested VBox, each adding 20 px of left padding.
                    addChildStepsToContainer(child, childContainer);
                }
                stepsContainer.getChildren().add(childContainer);
            }
        }
        
        // 添加一个占位符来填充剩余空间，确保面板能够延伸到底
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        // The growing spacer keeps the list stretched to the bottom of the panel.
        stepsContainer.getChildren().add(spacer);
    }


    /**
     * 递归构建步骤项（支持多级缩进）
     * @param batchItem 批量执行项
     * @param stepPath 步骤路径，如 "1", "1.1", "1.2"
     * @param level 缩进层级，0=主步骤，1=二级步骤，2=三级步骤...
     * @param allTaskConfigs 所有任务配置列表
     * @return 构建的步骤项
     */
    private BatchStepItem buildStepItem(BatchCommand batchItem, String stepPath, int level, List<TaskConfig> allTaskConfigs) {
        // 使用批量项的名称作为步骤名称
        String stepName = batchItem.getName();
        
        // Registers every item, at any depth, in stepPathMap. Example: top step 2 cooperating with
        // an app of three steps yields "2.1", "2.2", "2.3", and if "2.3" cooperates again its
        // steps become "2.3.1" and so on.
        BatchStepItem stepItem = new BatchStepItem(stepName, stepPath, level);
        stepPathMap.put(stepPath, stepItem);
        
        // 如果有协作步骤，递归添加子步骤（不递归执行协作流程本身）
        Cooperation cooperation = batchItem.getCooperation();
        if (cooperation != null) {
            // The cooperating app is looked up by app_id among all loaded configs; an unknown id
            // or an app without batch steps adds no children.
            String app_id = cooperation.getApp_id();
            // 找到对应的TaskConfig
            TaskConfig cooperationTaskConfig = allTaskConfigs.stream()
                .filter(t -> t.getApp_id().equals(app_id))
                .findFirst()
                .orElse(null);
            
            if (cooperationTaskConfig != null && cooperationTaskConfig.getBatch() != null) {
                // 递归添加子步骤，并为子步骤分配路径
                int[] childIndexCounter = {1};
                for (BatchCommand childBatchItem : cooperationTaskConfig.getBatch()) {
                    // Same dotted scheme that submitToServer builds from currentStepPathPrefix, so
                    // its status updates find these items.
                    String childPath = stepPath + "." + childIndexCounter[0]++;
                    BatchStepItem childStepItem = buildStepItem(childBatchItem, childPath, level + 1, allTaskConfigs);
                    stepItem.addChildStep(childStepItem);
                }
            }
        }
        
        return stepItem;
    }


    /**
     * 递归添加子步骤到容器
     */
    private void addChildStepsToContainer(BatchStepItem parentStep, VBox container) {
        // Walks the tree depth-first, placing each child's row before its own nested VBox.
        if (!parentStep.getChildSteps().isEmpty()) {
            VBox childContainer = parentStep.createChildStepsContainer();
            for (BatchStepItem child : parentStep.getChildSteps()) {
                childContainer.getChildren().add(child.getContainer());
                // 递归添加更深层的子步骤
                addChildStepsToContainer(child, childContainer);
            }
            container.getChildren().add(childContainer);
        }
    }


    /**
     * 显示空状态的批量执行步骤
     */
    private void showEmptyBatchSteps() {
        // Clears both indexes, so status updates for old paths find nothing and are ignored.
        if (batchStepsPanel == null) return;

        batchStepItems.clear();
        stepPathMap.clear();

        ScrollPane scrollPane = (ScrollPane) batchStepsPanel.getChildren().get(1);
        VBox stepsContainer = (VBox) scrollPane.getContent();
        stepsContainer.getChildren().clear();

        Label emptyLabel = new Label("当前应用无流程步骤");
        emptyLabel.setStyle("-fx-text-fill: #9e9e9e; -fx-font-size: 12px; -fx-font-style: italic;");
        emptyLabel.setPadding(new Insets(20));
        stepsContainer.getChildren().add(emptyLabel);
        
        // 添加占位符确保面板能够延伸到底
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        stepsContainer.getChildren().add(spacer);
    }


    /**
     * 更新步骤执行状态（通过步骤路径）
     * @param stepPath 步骤路径，如 "1", "1.1", "1.2"
     * @param status 状态
     */
    public void updateBatchStepStatus(String stepPath, BatchStepItem.StepStatus status) {
        // Unknown paths are ignored; the call touches JavaFX nodes, so callers post it with
        // Platform.runLater.
        BatchStepItem stepItem = stepPathMap.get(stepPath);
        if (stepItem != null) {
            stepItem.setStatus(status);
        }
    }


    /**
     * 更新步骤执行状态（通过步骤索引）
     * @param stepIndex 步骤索引（从1开始）
     * @param status 状态
     */
    public void updateBatchStepStatus(int stepIndex, BatchStepItem.StepStatus status) {
        // 将索引转换为路径（假设是顶级步骤）
        String stepPath = String.valueOf(stepIndex);
        // Only reaches top-level steps, since an int index becomes a path without dots.
        updateBatchStepStatus(stepPath, status);
    }


    /**
     * 重置所有步骤状态为待执行
     */
    public void resetBatchStepsStatus() {
        // Resets every step at every depth because stepPathMap holds them all.
        for (BatchStepItem stepItem : stepPathMap.values()) {
            stepItem.setStatus(BatchStepItem.StepStatus.PENDING);
        }
    }


    /**
     * Builds the host selector row with the instance menu and links, plus a collapsed pane with
     * the SSH fields. The selection listener is attached before refreshBillings, so the first
     * automatic selection loads that host's details.
     */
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
        refreshBillingsButton.setOnAction(e -> onRefreshBillingsClicked(e));

        // 创建实例操作菜单按钮
        MenuButton instanceActionMenu = new MenuButton("管理");
        instanceActionMenu.setStyle("-fx-border-style: none;-fx-background-color:transparent;-fx-padding: 0;");
        startInstanceButton = new MenuItem("启动");
        startInstanceButton.getStyleClass().add("menu-button");
        startInstanceButton.setOnAction(e -> onStartInstanceClicked(e));
        // All instance actions start disabled; they are enabled only after an instance is loaded
        // and its status known.
        startInstanceButton.setDisable(true);

        stopInstanceButton = new MenuItem("停止");
        stopInstanceButton.getStyleClass().add("menu-button");
        stopInstanceButton.setOnAction(e -> onStopInstanceClicked(e));
        stopInstanceButton.setDisable(true);

        restartInstanceButton = new MenuItem("重启");
        restartInstanceButton.getStyleClass().add("menu-button");
        restartInstanceButton.setOnAction(e -> onRestartInstanceClicked(e));
        restartInstanceButton.setDisable(true);

        deleteInstanceButton = new MenuItem("销毁");
        deleteInstanceButton.getStyleClass().add("menu-button");
        deleteInstanceButton.setOnAction(e -> onDeleteInstanceClicked(e));
        deleteInstanceButton.setDisable(true);

        editInstanceButton = new MenuItem("修改");
        editInstanceButton.getStyleClass().add("menu-button");
        editInstanceButton.setOnAction(e -> onEditInstanceClicked(e));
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
        instanceStatusIndicator.setVisible(false);
        instanceStatusIndicator.setPrefSize(16, 16);

        Hyperlink logMonitorButton = new Hyperlink("主机日志");
        logMonitorButton.getStyleClass().add("link-button");
        logMonitorButton.setOnAction(e -> onViewLogsClicked(e));

        Hyperlink buyServerLink = new Hyperlink("租用GPU主机");
        buyServerLink.getStyleClass().add("link-button");
        buyServerLink.setOnAction(e -> onGpuProductFinderClicked(e));

        rechargeButton = new Hyperlink("余额管理");
        rechargeButton.getStyleClass().add("link-button");
        rechargeButton.setOnAction(e -> onWechatPaymentClicked(e));

        pidManagerButton = new Hyperlink("PID管理");
        pidManagerButton.getStyleClass().add("link-button");
        pidManagerButton.setOnAction(e -> onPidManagerClicked(e));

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

        billingComboBox.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> onBillingChanged(observable, oldValue, newValue)
        );

        // Runs asynchronously; the combo box is filled later on the FX thread.
        refreshBillings();

        return serverCard;
    }


    /**
     * Grid layout: row 0 holds address and port, row 1 username, password and the copy and SSH
     * links; image actions sit in a row below.
     */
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
        // Strips non-digits as text is typed or set, see onPortFieldChanged.
        serverPortField.textProperty().addListener((observable, oldValue, newValue) ->
                onPortFieldChanged(observable, oldValue, newValue));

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
        copyPassword.setOnAction(e -> onCopyPasswordClicked(e));

        Hyperlink openSsh = new Hyperlink("SSH");
        openSsh.getStyleClass().add("link-button");
        openSsh.setOnAction(e -> onSshTerminalClicked(e));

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
        importImageButton.setOnAction(e -> onImportImageClicked(e));
        Hyperlink exportImageButton = new Hyperlink("导出镜像");
        exportImageButton.getStyleClass().add("link-button");
        exportImageButton.setOnAction(e -> onExportImageClicked(e));

        Hyperlink imagesViewButton = new Hyperlink("镜像管理");
        imagesViewButton.getStyleClass().add("link-button");
        imagesViewButton.setOnAction(e -> onImageListClicked(e));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        actionBox.getChildren().addAll(importImageButton,exportImageButton,imagesViewButton);

        connectionBox.getChildren().addAll(grid, actionBox);

        return connectionBox;
    }


    /**
     * PIDUtil.getPid is read on the calling thread; the fetch runs on executorService and the list
     * is applied on the FX thread. The indicator shown at the start is hidden here only for an
     * empty list; otherwise the selected host's status handling sets it.
     */
    private void refreshBillings() {
        String pid = PIDUtil.getPid();
        executorService.submit(() -> {
            try {
                Platform.runLater(() -> {instanceStatusIndicator.setVisible(true);});
                List<GpuInstanceManager.Billing> billings = gpuInstanceManager.getBillings(pid);
                Platform.runLater(() -> {
                    if(billings.isEmpty())
                        instanceStatusIndicator.setVisible(false);
                    // 保存当前选中的项目
                    GpuInstanceManager.Billing currentSelection = billingComboBox.getValue();

                    // 尝试重新选择之前选中的项目：在更新列表之前选中，否则选中项会短暂变为 null，
                    // 清空当前实例和连接信息
                    if (currentSelection != null) {
                        for (GpuInstanceManager.Billing billing : billings) {
                            // Matched by billing id because the refreshed list holds new objects.
                            if (billing.getBillingId().equals(currentSelection.getBillingId())) {
                                billingComboBox.setValue(billing);
                                break;
                            }
                        }
                    }

                    // 更新整个列表
                    billingComboBox.getItems().setAll(billings);

                    // With nothing selected before, the first host is selected, which starts
                    // loading its details.
                    if (currentSelection == null && !billings.isEmpty()) {
                        billingComboBox.getSelectionModel().select(billings.get(0));
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> appendToLog("刷新主机列表失败: " + e.getMessage()));
            }
        });
    }


    /**
     * Runs on the FX thread. It records the billing at once and fetches instance details in the
     * background; results are applied only if this billing is still the current one when they
     * arrive.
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
            // Placeholders while the fetch runs; the port field's digit filter empties its
            // placeholder immediately, so the port shows blank.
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
                Platform.runLater(() -> applyFetchedInstance(billing, instance));
            } catch (Exception e) {
                Platform.runLater(() -> {
                    // Identity check: a failure for a host the user has already left is ignored.
                    if (billing != currentBilling) {
                        return;
                    }
                    appendToLog("获取实例详情失败: " + e.getMessage());
                    updateInstanceUI(null);
                    clearServerFields();
                });
            }
        });
    }


    /**
     * Applies a fetched instance on the FX thread, unless another host has been selected
     * meanwhile. Monitoring then starts for the selected instance.
     */
    private void applyFetchedInstance(GpuInstanceManager.Billing billing, GpuInstanceManager.GpuInstance instance) {
        if (billing != currentBilling) {
            return;
        }
        currentInstance = instance;
        updateInstanceUI(instance);
        fillServerFieldsFromInstance(instance);
        // Called for every applied fetch, including the re-fetch triggered when monitoring sees
        // "running"; repeated reports of the same status are filtered through
        // instanceMonitoringStatus.
        startInstanceMonitoring(billing.getProvider(), billing.getInstanceId());
    }


    /**
     * Leaves every connection field empty, which makes validateServerInfo reject a submission.
     */
    private void clearServerFields() {
        serverAddressField.clear();
        serverPortField.clear();
        serverUsernameField.clear();
        serverPasswordField.clear();
    }


    /**
     * Prefers the SSH command text for host, port and user and falls back to the network IP; the
     * password comes separately from the SSH connect component.
     */
    private void fillServerFieldsFromInstance(GpuInstanceManager.GpuInstance instance) {
        if (instance == null) {
            appendToLog("错误: 实例信息为空");
            return;
        }

        // 获取 SSH 命令字符串
        GpuInstanceManager.GpuInstance.ConnectComponent connectComponentSSH = instance.getConnectComponentSSH();
        String sshCommand = connectComponentSSH.getSshCommand();

        // A blank command counts as missing.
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
     * Patterns are tried from the most specific to the loosest and the first match wins; user
     * names match \w+ only. Examples: "ssh root@host -p 2200" hits the first, "ssh -p 2200
     * root@host" the second, and "ssh -o X root@host" falls through to the bare user@host pattern
     * with port 22.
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
                            // The fields keep whatever they held before, such as the loading
                            // placeholders.
                            appendToLog("警告: 无法解析SSH命令格式");
                            return;
                        }
                    }
                }
            }

            // 填充字段
            serverUsernameField.setText(username);
            // Written straight to the fields; this runs on the FX thread via applyFetchedInstance.
            serverAddressField.setText(host);
            serverPortField.setText(port);

        } catch (Exception e) {
            appendToLog("解析SSH命令时出错: " + e.getMessage());
        }
    }


    private void fillFromNetworkInfo(GpuInstanceManager.GpuInstance instance) {
        String ip = "";

        // 从网络信息获取IP
        if (instance.getNetwork() != null && instance.getNetwork().getIp() != null) {
            ip = instance.getNetwork().getIp();
            serverAddressField.setText(ip);
        }

        // 设置默认用户名和端口
        serverUsernameField.setText("root");
        serverPortField.setText("22");

        // Without a network IP the address field keeps its previous text.
        appendToLog("使用默认连接信息: " + ip + ":22 (用户: root)");
    }


    /**
     * Maps "running" and "migrating" to their labels and any other status to stopped, then sets
     * the menu items from the status; a null instance clears the label and disables every action.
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
        // Providers whose name contains this string only support destroying, so the other actions
        // are hidden; in that branch disable states are left as they were.
        boolean isPrimeIntellect = provider.contains("PrimeIntellect");

        if("running".equals(status)) {
            instanceStatusLabel.setText("状态: 运行中");
            // Adding the matching class and removing the other three leaves one status class in
            // effect.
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

            // Example: "exited" enables start and disables stop; "running" does the reverse; a
            // transition state disables all five.
            startInstanceButton.setDisable(isTransitionState || "running".equals(status));
            stopInstanceButton.setDisable(isTransitionState || "exited".equals(status));
            restartInstanceButton.setDisable(isTransitionState);
            deleteInstanceButton.setDisable(isTransitionState);
            editInstanceButton.setDisable(isTransitionState);
        }
    }


    /**
     * The status callback may arrive on a manager thread, so the dedupe step is synchronized and
     * all UI work is posted to the FX thread. Statuses beginning with "error:" are logged and hide
     * the indicator.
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
                // substring(6) removes the "error:" prefix, leaving the message.
                if (status.startsWith("error:")) {
                    appendToLog("监控实例状态失败: " + status.substring(6));
                    instanceStatusIndicator.setVisible(false);
                } else {
                    // 更新状态显示
                    if ("running".equals(status)) {
                        instanceStatusLabel.setText("状态: 运行中");
                          instanceStatusLabel.getStyleClass().add("instance-status-running");
                           instanceStatusLabel.getStyleClass().removeAll("instance-status-stopped", "instance-status-error", "instance-status-transition");
                        // On reaching running, the instance is fetched again on executorService to
                        // refill the connection fields and the action states (on the FX thread,
                        // while that host is still selected), and monitoring is started again for
                        // the selected billing.
                        GpuInstanceManager.Billing billing = billingComboBox.getValue();
                        // The task uses the billing selected at this moment; applyFetchedInstance
                        // discards the result if another host is selected by the time it returns.
                        executorService.submit(() -> {
                            try {
                                GpuInstanceManager.GpuInstance instance = gpuInstanceManager.getGpuInstance(
                                        billing.getProvider(), billing.getInstanceId());
                                Platform.runLater(() -> applyFetchedInstance(billing, instance));
                            } catch (Exception e) {
                                // A fetch failure ends this task; the fields stay as they are.
                                throw new RuntimeException(e);
                            }
                        });
                    } else if ("migrating".equals(status)) {
                        instanceStatusLabel.setText("状态: 恢复中");
                        instanceStatusLabel.getStyleClass().add("instance-status-transition");
                        instanceStatusLabel.getStyleClass().removeAll("instance-status-running", "instance-status-stopped", "instance-status-error");
                    } else {
                        instanceStatusLabel.setText("状态: 已停止");
                          instanceStatusLabel.getStyleClass().add("instance-status-stopped");
                           instanceStatusLabel.getStyleClass().removeAll("instance-status-running", "instance-status-error", "instance-status-transition");
                    }
                    // The same enable rules as updateInstanceUI, without the provider special
                    // case.
                    boolean isTransitionState = GpuInstanceManager.isTransitionState(status);
                    instanceStatusIndicator.setVisible(isTransitionState);
                    startInstanceButton.setDisable(isTransitionState || "running".equals(status));
                    stopInstanceButton.setDisable(isTransitionState || "exited".equals(status));
                    restartInstanceButton.setDisable(isTransitionState);
                    deleteInstanceButton.setDisable(isTransitionState);
                    editInstanceButton.setDisable(isTransitionState);

                    // 如果实例状态已经稳定，并且和之前的稳定状态不同，记录最新的稳定状态
                    if (GpuInstanceManager.isStableState(status)) {
                        // Only stable statuses are recorded; transition statuses leave the last
                        // one in place.
                        if (!currentInstanceStatus.equals(status)) {
                            currentInstanceStatus = status;
                        }
                    }
                }
            });
        });
    }

    
    /**
     * Runs the call on executorService using currentBilling as it is when the task runs. "delete"
     * also passes the PID and billing id and clears the selection. A success restarts monitoring
     * (except after delete) and refreshes; finally refreshes again in every case.
     */
    private void operateInstance(String operation) {
        if (currentBilling == null || currentInstance == null) {
            appendToLog("错误: 未选择实例");
            return;
        }

        executorService.submit(() -> {
            try {
                boolean success = false;
                // An unrecognized operation leaves success false and shows the failure dialog.
                switch (operation) {
                    case "start":
                        success = gpuInstanceManager.startInstance(currentBilling.getProvider(), 
                                                                  currentBilling.getInstanceId());
                        break;
                    case "stop":
                        success = gpuInstanceManager.stopInstance(currentBilling.getProvider(), 
                                                                 currentBilling.getInstanceId());
                        break;
                    case "restart":
                        success = gpuInstanceManager.restartInstance(currentBilling.getProvider(), 
                                                                    currentBilling.getInstanceId());
                        break;
                    case "restore":
                        success = gpuInstanceManager.restoreInstance(currentBilling.getProvider(), 
                                                                    currentBilling.getInstanceId());
                        break;
                    case "delete":
                        success = gpuInstanceManager.deleteInstance(currentBilling.getProvider(), 
                                                                   currentBilling.getInstanceId(), PIDUtil.getPid(), currentBilling.getBillingId());
                        // 删除后清空billing选择框
                        Platform.runLater(() -> {
                            // Clearing the selection runs onBillingSelected(null), which empties
                            // the connection fields.
                            billingComboBox.setValue(null);
                        });
                        break;
                }

                if (success) {
                    Platform.runLater(() -> {
                        if (!operation.equals("delete")) {
                            // 重新启动监控
                            startInstanceMonitoring(currentBilling.getProvider(), currentBilling.getInstanceId());
                        }
                        refreshBillings();
                    });
                }else {
                    Platform.runLater(() -> {
                        MessageUtil.showError("实例操作失败", mainStage);
                    });
                }
            } catch (Exception e) {
                // This error text means the stopped host was taken by someone else; the user may
                // confirm a migration, which calls this method again with "restore".
                if (e.getMessage() != null && e.getMessage().contains("INSUFFICIENT_RESOURCE")) {
                    // 特殊处理主机被占用的情况
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setTitle("主机被他人占用");
                        alert.setHeaderText("该主机在停机期间已被他人租用，但您可以将数据迁移至另外一台主机上，是否需要迁移？");
                        
                        // A plain confirmation alert has OK and Cancel; closing it counts as
                        // Cancel.
                        ButtonType result = alert.showAndWait().orElse(ButtonType.CANCEL);
                        if (result == ButtonType.OK) {
                            // 触发迁移逻辑
                            operateInstance("restore");
                        }
                    });
                    return;
                }else{
                    MessageUtil.showError(e.getMessage(), mainStage);
                }
            } finally {
                // Runs after every outcome, including the early return in the migration branch.
                refreshBillings();
            }
        });
    }


    /**
     * Clears the old form before the null check, so a task without inputs leaves an empty form.
     */
    private void updateFormForTaskType(TaskConfig taskConfig) {
        dynamicFormBox.getChildren().clear();
        formGenerator.clearForm(); // 只在表单生成前调用一次
        if (taskConfig == null || taskConfig.getInputs() == null) {
            return;
        }
        // 生成动态表单
        VBox form = formGenerator.generateForm(taskConfig.getInputs());
        dynamicFormBox.getChildren().add(form);
        historyManager.setCurrentAppId(taskConfig.getApp_id());
        historyManager.setCurrentAppName(taskConfig.getName());
        historyManager.refreshHistoryList();
    }


    /**
     * Lower-cased extension after the last dot, or "" when there is none. Examples: "a.MP4" gives
     * "mp4"; ".bashrc" gives "" because a leading dot is not taken as an extension; "name." gives
     * "". An empty result yields remote names ending in a bare dot.
     */
    private String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(lastDotIndex + 1).toLowerCase();
        }
        return "";
    }


    /**
     * Sends the config JSON, the last 1024 log characters and the earlier attempts to
     * ChatApiClient, streaming the reply into the log. The reply is parsed as the repaired config:
     * if its installs differ the host is initialized again, a non-init run is then repeated, and
     * on success the file is overwritten and the task list reloaded.
     */
    private void debug(boolean isInit) {
        try {
            ChatApiClient chatApiClient = new ChatApiClient();
            List<String> prompts = new ArrayList<>();
            prompts.add("```json");
            prompts.add(debugConfigContent);
            prompts.add("```json");
            prompts.add("上面的配置文件当前运行后发生如下错误：");
            String logText = logArea.getText();
            // Example: a 5,000-character log contributes only its last 1,024 characters.
            logText = logText.length() > 1024 ? logText.substring(logText.length() - 1024) : logText;
            prompts.add("```");
            prompts.add(logText);
            prompts.add("```");
            prompts.add("请给予修正并使用原生JSON格式返回正确的配置文件内容(不要使用代码区块标记)");
            if (!debugErrorHistory.isEmpty()){
                prompts.add("#纠正历史记录如下:");
                for (String error : debugErrorHistory) {
                    prompts.add("--------------------------------");
                    prompts.add(error);
                }
                prompts.add("--------------------------------");
            }
            // Recorded after the prompt is built, so this attempt appears in the history sent by
            // the next attempt, not in its own.
            debugErrorHistory.add("```json\n" + debugConfigContent + "\n```" + "\n错误：\n" + logText);
            chatApiClient.generateContentStream(String.join("\n", prompts), logQueue::offer, (Map<String, String> r) -> {
                try {
                    String fullContent = r.get("full_content");
                    // The reply must be bare JSON; a parse failure goes to the generic catch,
                    // which shows the error and rethrows.
                    TaskConfig newTaskConfig = objectMapper.readValue(fullContent, TaskConfig.class);
                    TaskConfig taskConfig = objectMapper.readValue(debugConfigContent, TaskConfig.class);
                    debugConfigContent = fullContent;
                    // 判断newTaskConfig的installs是否有变化，如果有变化，则重新执行初始化
                    if (!objectMapper.writeValueAsString(taskConfig.getInstalls()).equals(objectMapper.writeValueAsString(newTaskConfig.getInstalls()))){
                        submitToServer(newTaskConfig, true);
                    }
                    if (!isInit){
                        submitToServer(newTaskConfig, false);
                    }
                    debugErrorHistory.clear();
                    // Written to the path of the config as loaded before the repair, so the
                    // repaired text replaces that file.
                    Files.writeString(Path.of(taskConfig.getFilePath()), debugConfigContent);
                    Platform.runLater(() -> {
                        // fire() runs the refresh button's handler, reloading the task list with
                        // the saved file.
                        refreshTasksButton.fire();
                    });
                }catch (ServerRuntimeException e){
                    // History already includes the current attempt, so retries stop once 10
                    // entries exist: at most 10 attempts in all.
                    if (debugErrorHistory.size() < 10){
                        debug(isInit);
                    }else {
                        MessageUtil.showError("AI调试以达到最大次数，问题无法解决", mainStage);
                        debugErrorHistory.clear();
                    }
                } catch (Exception e) {
                    MessageUtil.showError(e.getMessage(), mainStage);
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            MessageUtil.showError(e.getMessage(), mainStage);
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds the log card, wraps it with the step panel in a bottom split, and adds formArea and
     * that split to mainSplitPane. It depends on formArea, the task combo box and formGenerator
     * from createFormArea.
     */
    private void createLogArea() {
        // 创建主容器，设置适当的间距和内边距
        VBox logCard = new VBox(12);
        logCard.setPadding(new Insets(16));
        logCard.getStyleClass().add("card");
        logCard.setMaxHeight(Double.MAX_VALUE);

        // 创建标题栏
        HBox logTitle = new HBox(8, new Label("任务日志"), subLogTitle);
        logTitle.setAlignment(Pos.CENTER_LEFT);
        logTitle.getStyleClass().add("log-title");

        // 配置日志区域，添加样式类以便CSS控制
        logArea = new TextArea();
        logArea.setEditable(false);
        logArea.setWrapText(true);
        logArea.getStyleClass().add("log-area");
        VBox.setVgrow(logArea, Priority.ALWAYS);

        // 任务进度指示器
        taskProgressIndicator = new ProgressIndicator();
        taskProgressIndicator.setPrefSize(20, 20);
        taskProgressIndicator.setVisible(false);

        // 底部操作区域
        HBox logButtons = new HBox(12);
        logButtons.setAlignment(Pos.CENTER_LEFT);

        // 日志操作按钮，使用细线边框风格
        clearLogButton = new Button("清空日志");
        clearLogButton.getStyleClass().add("outline-button");
        // The clear button stays usable during a run because setTaskRunning re-enables it.
        clearLogButton.setOnAction(this::onClearLogClicked);
        formGenerator.getAllControls().add(clearLogButton);
        debugButton.getStyleClass().add("outline-button");
        // Enabled by the catch blocks of the submission methods after a failure, and disabled
        // again when a top-level submission starts or a run completes.
        debugButton.setDisable(true);
        debugButton.setOnAction(this::onDebugButtonClicked);
        logButtons.getChildren().addAll(clearLogButton, debugButton);

        // 状态栏和进度指示器
        HBox statusBox = new HBox(new Label("主机状态："), statusBar, taskProgressIndicator);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.setPadding(new Insets(8, 0, 0, 0));
        statusBox.getStyleClass().add("status-bar");

        // 组装日志区域
        logCard.getChildren().addAll(logTitle, logArea, logButtons, statusBox);

        // 创建滚动面板，适配现代化布局
        ScrollPane logScrollPane = new ScrollPane(logCard);
        logScrollPane.setFitToWidth(true);
        logScrollPane.setFitToHeight(true);
        
        // formArea最大宽度不设上限
        formArea.setMaxWidth(Double.MAX_VALUE);

        // 创建底部分栏区域：左侧批处理面板，右侧日志区域
        batchStepsPanel = createBatchStepsPanel();
        
        // 创建底部分栏
        SplitPane bottomSplitPane = new SplitPane();
        bottomSplitPane.setOrientation(Orientation.HORIZONTAL);
        bottomSplitPane.getItems().addAll(batchStepsPanel, logScrollPane);
        // The step panel gets the left quarter of the bottom split, the log the rest.
        bottomSplitPane.setDividerPositions(0.25); // 批处理面板占25%
        
        // 使用SplitPane将表单区域和底部区域分开
        mainSplitPane.getItems().addAll(formArea, bottomSplitPane);
        
        // 初始化批处理步骤（使用当前选中的任务）
        TaskConfig initialTask = taskTypeComboBox.getValue();
        // Needed because the earlier selection in createFormArea ran before batchStepsPanel
        // existed.
        if (initialTask != null) {
            updateBatchSteps(initialTask);
        }
    }


    /**
     * Produces one "#步骤 n: name" header per batch step followed by its commands with templates
     * filled from the current form; a step whose template fails shows the error text in its place
     * instead of ending the preview.
     */
    private String buildCommandPreview(TaskConfig taskConfig) {
        StringBuilder preview = new StringBuilder();
        if (taskConfig.getBatch() != null) {
            for (int i = 0; i < taskConfig.getBatch().size(); i++) {
                BatchCommand batchCmd = taskConfig.getBatch().get(i);
                preview.append("#步骤 ").append(i + 1).append(": ")
                        .append(batchCmd.getName()).append("\n");
                try {
                    String processedCommand = processCommandTemplate(String.join("\n", batchCmd.getCommands()), taskConfig, null);
                    preview.append(processedCommand).append("\n\n");
                } catch (Exception e) {
                    preview.append("错误: 无法处理命令模板 - ").append(e.getMessage()).append("\n\n");
                }
            }
        }
        return preview.toString();
    }


    private String processCommandTemplate(String command, TaskConfig taskConfig, Map<String, String> inputContext) {
        if (command == null) return "";

        Map<String, String> variables = new HashMap<>();
        // 添加任务配置中的变量
        if (taskConfig.getVariables() != null) {
            for (Map.Entry<String, Object> entry : taskConfig.getVariables().entrySet()) {
                variables.put(entry.getKey(), entry.getValue().toString());
            }
        }
        // 添加inputContext中的变量（覆盖同名配置变量）
        if (inputContext != null) {
            // When a context is passed the form is ignored entirely, so a cooperation app sees
            // only what its caller supplied plus its own variables.
            for (Map.Entry<String, String> entry : inputContext.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                variables.put(key, value);
            }
        } else {
            // 从UI组件获取表单变量
            for (Map.Entry<String, Control> entry : formGenerator.getFormComponents().entrySet()) {
                String key = entry.getKey();
                Control control = entry.getValue();
                // The value is whatever the control's toString returns; validateRequiredInputs and
                // the required-input check in submitToServer read controls the same way.
                String value = control.toString();
                variables.put(key, value);
            }
            for (Map.Entry<String, DynamicFormGenerator.FileFieldInfo> entry: formGenerator.getAllFileFieldInfos().entrySet()) {
                // Must match the remote names used for uploads in submitToServer, which place each
                // file under /tmp/uploads by that same name.
                variables.put(entry.getKey(), "/tmp/uploads/" + entry.getValue().fieldName);
            }
            for (Map.Entry<String, DynamicFormGenerator.MultiFileFieldInfo> entry: formGenerator.getAllMultiFileFieldInfos().entrySet()) {
                try {
                    // Example: two chosen images give
                    // ["/tmp/uploads/<name1>","/tmp/uploads/<name2>"] as the value.
                    variables.put(entry.getKey(), objectMapper.writeValueAsString(entry.getValue().uuidMappings.stream().map(m -> "/tmp/uploads/" + m.fieldName).collect(Collectors.toList())));
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // 添加服务端输出文件变量
        if (taskConfig.getServerOutputFile() != null){
            // These fixed keys override any same-named config variable or input.
            variables.put("server_output_file", taskConfig.getServerOutputFile());
        }
        // 添加服务器输出目录变量
        if (taskConfig.getServerOutputDir() != null){
            variables.put("server_output_dir", taskConfig.getServerOutputDir());
        }
        // 添加服务端输出变量
        if (taskConfig.getServerOutput() != null){
            variables.put("server_output", taskConfig.getServerOutput());
        }
        if (taskConfig.getModel_path() != null){
            variables.put("model_path", taskConfig.getModel_path());
        }

        // 替换模板变量 {variable_name}
        String result = command;
        // Plain text replacement, not a regex, so braces or symbols in values need no escaping.
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // 将 endpoint://名称 替换为对应的端点地址
        Pattern pattern = Pattern.compile("endpoint://([0-9a-zA-Z\\-_\\\\.]+)");
        // 没有对应端点的引用保持原样；端点地址按原文替换（不解析其中的 $ 和 \）
        return pattern.matcher(result).replaceAll(matchResult -> {
            String content = matchResult.group(1);
            return Matcher.quoteReplacement(endpoints.getOrDefault(content, matchResult.group()));
        });
    }


    /**
     * Uses the JavaFX system clipboard, so it must run on the FX thread, as button handlers do.
     */
    private void copyContent(String text) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        appendToLog("已复制到剪贴板");
    }


    /**
     * Runs on the FX thread: checks, prepares the results folder, marks the UI busy, then starts
     * submitToServer on executorService and keeps its Future for stopCurrentTask.
     */
    private void submitTask(boolean isInit) throws IOException {
        currentIsInit = isInit;

        // 检查任务是否正在运行
        if (isTaskRunning) {
            // isTaskRunning is flipped inside setTaskRunning's runLater, so it turns true only
            // once the FX thread has processed that update.
            appendToLog("警告：任务正在执行中，请等待完成后再提交新任务");
            return;
        }

        // 检查服务器信息是否已填写
        if (!validateServerInfo()) {
            return;
        }

        // 获取选中的任务配置
        TaskConfig taskConfig = taskTypeComboBox.getValue();
        if (taskConfig == null) {
            appendToLog("错误: 请选择AI应用");
            return;
        }

        // 验证必填项
        if (!isInit && !validateRequiredInputs(taskConfig)) {
            return;
        }
        // Output downloads are written below this relative folder.
        Path resultDir = Path.of("results");
        if (!Files.exists(resultDir)) {
            Files.createDirectories(resultDir);
        }
        setTaskRunning(true);
        
        // 重置当前运行索引
        resetCurrentRunIndex();
        
        // 重置步骤状态和轮循标签
        Platform.runLater(() -> {
            resetBatchStepsStatus();
            // 重置轮循标签
            runtimesLabel.setText("1/" + runtimesSpinner.getValue());
        });
        
        // 在后台线程提交到服务端执行
        currentTaskFuture = executorService.submit(() -> {
            try {
                // Top-level call: no cooperation, no input context, empty step prefix and the
                // spinner's round count.
                submitToServer(taskConfig, isInit, false, null, "", runtimesSpinner.getValue());
            } catch (Exception e) {
                // stopCurrentTask cancels with interruption, so the flag tells a user stop from an
                // error.
                if (Thread.currentThread().isInterrupted()) {
                    appendToLog("任务已被用户中断");
                } else {
                    appendToLog("错误: " + e.getMessage());
                    e.printStackTrace();
                }
                // The normal path resets the busy state in submitToServer's finally block; this
                // covers exceptions that escape it.
                setTaskRunning(false);
            }
        });
    }


    /**
     * Stops at the first missing or blank required field; the value is read through the control's
     * toString and trimmed.
     */
    private boolean validateRequiredInputs(TaskConfig taskConfig) {
        if (taskConfig.getInputs() == null) {
            return true;
        }
        for (DynamicFormGenerator.InputConfig inputConfig : taskConfig.getInputs()) {
            if (inputConfig.isRequired()) {
                Control control = formGenerator.getFormComponents().get(inputConfig.getFieldName());
                if (control == null) {
                    appendToLog("错误: 缺少必要参数 - " + inputConfig.getLabel());
                    return false;
                } else {
                    String value = control.toString();
                    if (value == null || value.trim().isEmpty()) {
                        appendToLog("错误: " + inputConfig.getLabel() + " 是必填项");
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Checks in order address, port, username, password, then port range. Since the port field
     * holds only digits, "99999" fails the range check, and a digit string too long for int fails
     * parsing and is reported as an invalid number.
     */
    private boolean validateServerInfo() {
        String address = serverAddressField.getText();
        String port = serverPortField.getText();
        String username = serverUsernameField.getText();
        String password = serverPasswordField.getText();

        if (address == null || address.trim().isEmpty()) {
            appendToLog("错误: 服务器地址不能为空");
            return false;
        }
        if (port == null || port.trim().isEmpty()) {
            appendToLog("错误: 服务器端口不能为空");
            return false;
        }
        if (username == null || username.trim().isEmpty()) {
            appendToLog("错误: 用户名不能为空");
            return false;
        }
        if (password == null || password.trim().isEmpty()) {
            appendToLog("错误: 密码不能为空");
            return false;
        }

        // 验证端口号是否为数字
        try {
            int portNum = Integer.parseInt(port);
            if (portNum <= 0 || portNum > 65535) {
                appendToLog("错误: 端口号必须在1-65535之间");
                return false;
            }
        } catch (NumberFormatException e) {
            appendToLog("错误: 端口号必须是有效的数字");
            return false;
        }

        return true;
    }


    /**
     * Only logs when the interrupt flag is set; it neither throws nor clears the flag, and the
     * caller continues.
     */
    private void checkRunStatus(){
        // 检查任务是否被中断
        if (Thread.currentThread().isInterrupted()) {
            appendToLog("任务已被中断，停止执行命令");
            return;
        }
    }


    /**
     * Recursively mirrors a local file or directory to server_path. Each child goes to
     * server_path/<child name>. listFiles returning null, for example on an I/O error, throws
     * here.
     */
    private void loopUpload(File file, String server_path) {
        // Uses the sshClient field, so it only works while a submission has set and connected it.
        if (file.isDirectory()) {
            sshClient.executeCommandRealtime("mkdir -p " + server_path);
            for (File childFile : Objects.requireNonNull(file.listFiles())) {
                loopUpload(childFile, server_path + "/" + childFile.getName());
            }
        }else {
            sshClient.uploadFile(file.getAbsolutePath(), server_path);
        }
    }


    /**
     * Non-cooperation call with one round and no step prefix, as used by debug.
     */
    private void submitToServer(TaskConfig taskConfig, boolean isInit) {
        submitToServer(taskConfig, isInit, false, null, "", 1);
    }


    /**
     * Same as the full form with one round and an empty step prefix.
     */
    private void submitToServer(TaskConfig taskConfig, boolean isInit, boolean isCooperation, Map<String, String> inputContext) {
        submitToServer(taskConfig, isInit, isCooperation, inputContext, "", 1);
    }


    /**
     * Passes no cooperation id, so any endpoint this app produces is stored under its app_id.
     */
    private void submitToServer(TaskConfig taskConfig, boolean isInit, boolean isCooperation, Map<String, String> inputContext, final String currentStepPathPrefix, int runtimes) {
        submitToServer(taskConfig, isInit, isCooperation, inputContext, currentStepPathPrefix, runtimes, null);
    }


    /**
     * 提交任务到服务器（支持合作组件）
     */
    private void submitToServer(TaskConfig taskConfig, boolean isInit, boolean isCooperation, Map<String, String> inputContext, String currentStepPathPrefix, int runtimes, String currentCooperationId) {
        // Top-level calls open the SSH sessions and start monitoring; nested cooperation calls
        // reuse the open session. Then: switch apt sources (top-level only), upload files,
        // initialize if asked, check the install hash, upload form files, and run every batch step
        // for each round, recursing into cooperation steps; the endpoint is recorded and outputs
        // downloaded per round. The outermost finally cleans up and may stop the host.
        String outputPath = null;
        // Built per call from the current acceleration flag; {ENV_NAME} is filled per batch step
        // or environment.
        String preprocess = academicAccelerationEnabled ? "export HTTP_PROXY=http://172.17.0.1:1081 && export HTTPS_PROXY=http://172.17.0.1:1081" : "unset HTTP_PROXY HTTPS_PROXY";
        preprocess += " && CUDA_HOME=$HOME/miniconda3/envs/{ENV_NAME} && export PATH=${CUDA_HOME}/bin:$HOME/miniconda3/bin:${PATH} && export LD_LIBRARY_PATH=${CUDA_HOME}/lib64:${LD_LIBRARY_PATH} &&  export DEBIAN_FRONTEND=noninteractive && export ORT_DISABLE_THREAD_AFFINITY=1 && export ORT_DISABLE_SPIN_WAIT=1 && export ORT_DISABLE_AFFINITY=1 && export ORT_DISABLE_ALL_SPIN=1 && export OMP_DISABLE_AFFINITY=1 && export OMP_NUM_THREADS=1 && KMP_AFFINITY=disabled";
        if (!isCooperation) {
            // Endpoints from an earlier run must not leak into this one.
            endpoints.clear();
            Platform.runLater(() -> debugButton.setDisable(true));
            String host = serverAddressField.getText();
            String username = serverUsernameField.getText();
            String password = serverPasswordField.getText();
            // A non-numeric or empty port throws before the try below, so the caller's catch
            // reports it.
            int port = Integer.parseInt(serverPortField.getText());
            // Stored in fields so stopCurrentTask and loopUpload reach this run's connection.
            sshClient = new SimpleSSHClient(host, port, username, password);
            statusSshClient = new SimpleSSHClient(host, port, username, password);
            sshClient.setLogCallback(logQueue::offer);
            statusSshClient.setLogCallback(logQueue::offer);
            if (sshProxyEnabled) {
                sshClient.openProxy();
                statusSshClient.openProxy();
            }
            // If the status connection fails no monitor starts, but the main connection is still
            // attempted below.
            if (statusSshClient.connect()) {
                // Installs python3 and psutil, which the monitor's python one-liner needs.
                statusSshClient.executeCommandRealtime(preprocess + " && apt-get update && apt-get install python3 python3-pip -y && apt-get install -y --no-install-recommends openssh-client && pip3 install psutil --break-system-packages", true);
                // Monitor thread: samples CPU, memory, disk and GPU load once a second while the
                // status client is active and shows them with the elapsed time; it ends on
                // interrupt, on an SSH error, or when the client is no longer active, and then
                // resets the label.
                new Thread(() -> {
                    try {
                        long startTime = System.currentTimeMillis();
                        while (statusSshClient.isActivated()) {
                            // GPU load comes from the first line of nvidia-smi; empty or
                            // non-numeric output shows as "GPU:None".
                            String statusText = statusSshClient.executeCommand("python3 -c \"import psutil,os;c=psutil.cpu_percent(interval=0.2);m=psutil.virtual_memory();d=psutil.disk_usage('/');g='GPU:None';x=os.popen('nvidia-smi --query-gpu=utilization.gpu --format=csv,noheader,nounits 2>/dev/null|head -1').read().strip();g=f'GPU:{x}%' if x and x.isdigit() else g;print(f'CPU:{c:.1f}%  内存:{m.percent:.1f}%  硬盘:{d.percent:.1f}% {g}')\"");
                            Platform.runLater(() -> statusBar.setText(statusText.trim() + " / " + TimeUtil.timeDisplay(System.currentTimeMillis() - startTime).trim()));
                            try {
                                Thread.sleep(MONITOR_INTERVAL_MS);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    } catch (IOException | JSchException e) {
                        e.printStackTrace();
                    } finally {
                        Platform.runLater(() -> statusBar.setText("未连接服务器"));
                    }
                }).start();
            }
        }
        try {
            // Nested calls skip connect because the parent's session is already open; if connect
            // returns false the whole body is skipped and only finally runs.
            if (isCooperation || sshClient.connect()) {
                // 计算安装配置的哈希，用于判断服务器是否需要初始化
                String installHash = MD5Utils.EncoderByMd5(objectMapper.writeValueAsString(taskConfig.getInstalls()));
                // 切换apt镜像源（仅在非合作组件时执行）
                if (!isCooperation) {
                    String flag = academicAccelerationEnabled ? "true" : "false";
                    // Same apt source script as in submitToServerSequential, built by
                    // concatenation; no formatting is applied, so percent signs appear once.
                    String script =
                            "set -eu\n" +
                                    "VERSION_ID=\"\"\n" +
                                    "if [ -f /etc/os-release ]; then\n" +
                                    "  IFS='='; while read -r key val; do\n" +
                                    "    case \"$key\" in\n" +
                                    "      VERSION_ID)\n" +
                                    "        val=${val#\\\"}; val=${val%\\\"}\n" +
                                    "        VERSION_ID=$val; break ;;\n" +
                                    "    esac\n" +
                                    "  done < /etc/os-release\n" +
                                    "fi\n" +
                                    "if [ -z \"$VERSION_ID\" ]; then VERSION_ID=\"22.04\"; fi\n" +
                                    "\n" +
                                    "case \"$VERSION_ID\" in\n" +
                                    "  20.04) CODENAME=\"focal\" ;;\n" +
                                    "  22.04) CODENAME=\"jammy\" ;;\n" +
                                    "  24.04) CODENAME=\"noble\" ;;\n" +
                                    "  *)     CODENAME=\"jammy\" ;;\n" +
                                    "esac\n" +
                                    "\n" +
                                    "rm -f /etc/apt/sources.list.d/ubuntu.sources \\\n" +
                                    "       /etc/apt/sources.list.d/official-package-repositories.list \\\n" +
                                    "       /etc/apt/sources.list.d/*.list \\\n" +
                                    "       2>/dev/null || true\n" +
                                    "\n" +
                                    "cp /etc/apt/sources.list /etc/apt/sources.list.backup 2>/dev/null || true\n" +
                                    "\n" +
                                    "if [ \"" + flag + "\" = \"true\" ]; then\n" +
                                    "  printf '%s\\n' \\\n" +
                                    "    \"deb http://mirrors.aliyun.com/ubuntu/ $CODENAME main restricted universe multiverse\" \\\n" +
                                    "    \"deb http://mirrors.aliyun.com/ubuntu/ $CODENAME-updates main restricted universe multiverse\" \\\n" +
                                    "    \"deb http://mirrors.aliyun.com/ubuntu/ $CODENAME-backports main restricted universe multiverse\" \\\n" +
                                    "    \"deb http://mirrors.aliyun.com/ubuntu/ $CODENAME-security main restricted universe multiverse\" \\\n" +
                                    "    > /etc/apt/sources.list\n" +
                                    "  echo \"已切换到阿里云镜像源（codename: $CODENAME）\"\n" +
                                    "else\n" +
                                    "  printf '%s\\n' \\\n" +
                                    "    \"deb http://archive.ubuntu.com/ubuntu/ $CODENAME main restricted universe multiverse\" \\\n" +
                                    "    \"deb http://archive.ubuntu.com/ubuntu/ $CODENAME-updates main restricted universe multiverse\" \\\n" +
                                    "    \"deb http://archive.ubuntu.com/ubuntu/ $CODENAME-backports main restricted universe multiverse\" \\\n" +
                                    "    \"deb http://security.ubuntu.com/ubuntu/ $CODENAME-security main restricted universe multiverse\" \\\n" +
                                    "    > /etc/apt/sources.list\n" +
                                    "  echo \"已恢复为官方默认镜像源（codename: $CODENAME）\"\n" +
                                    "fi\n" +
                                    "\n" +
                                    "apt-get clean\n" +
                                    "apt-get update";
                    String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8));
                    String command = "echo '" + encoded + "' | base64 -d | sh";
                    sshClient.executeCommandRealtime(command, true);
                }
                // 上传文件（仅初始化时上传的文件在非初始化时跳过）
                if (taskConfig.getUploads() != null && !taskConfig.getUploads().isEmpty()) {
                    for (Upload upload : taskConfig.getUploads()) {
                        // Init-only uploads are skipped on normal runs.
                        if (upload.getInit_only() != null && upload.getInit_only() && !isInit) {
                            continue;
                        }
                        File localFile = Path.of("task_configs").resolve(upload.getSource_path()).toFile();
                        // The caller's inputs take part, so a cooperation app's upload paths can
                        // depend on values passed to it.
                        String server_path = processCommandTemplate(upload.getServer_path(), taskConfig, inputContext);
                        List<String> pathList = new ArrayList<>(List.of(server_path.split("/")));
                        if (pathList.size() > 2) {
                            pathList.remove(pathList.size() - 1);
                        }
                        sshClient.executeCommandRealtime("mkdir -p " + String.join("/", pathList), true);
                        // Same parent-folder preparation as in submitToServerSequential;
                        // loopUpload then sends through the sshClient field.
                        loopUpload(localFile, server_path);
                    }
                }
                if (isInit) {
                    // 输出当前代理配置
                    sshClient.executeCommandRealtime(preprocess + " && echo \"HTTP_PROXY = $HTTP_PROXY\" && echo \"HTTPS_PROXY = $HTTPS_PROXY\"", true);
                    // 系统环境配置
                    sshClient.executeCommandRealtime(preprocess + " && apt-get install wget git curl -y", true);
                    // 安装Miniconda
                    List<String> commands = new ArrayList<>();
                    commands.add(preprocess);
                    // This conda installer download uses the mirror URL whatever the acceleration
                    // flag says; the channel setup below still follows the flag.
                    commands.add("command -v conda || (CONDA_ALWAYS_YES=true wget https://mirrors.tuna.tsinghua.edu.cn/anaconda/miniconda/Miniconda3-latest-Linux-x86_64.sh -O miniconda.sh && CONDA_ALWAYS_YES=true bash miniconda.sh -u -b -p $HOME/miniconda3 && rm -f miniconda.sh)");
                    commands.add("CONDA_ALWAYS_YES=true conda tos accept --override-channels --channel https://repo.anaconda.com/pkgs/main --channel https://repo.anaconda.com/pkgs/r");
                    if (academicAccelerationEnabled) {
                        String condarcContent = "channels:\\n  - https://mirrors.tuna.tsinghua.edu.cn/anaconda/cloud/conda-forge/\\n  - nvidia\\n  - https://mirrors.tuna.tsinghua.edu.cn/anaconda/pkgs/main\\n  - https://mirrors.tuna.tsinghua.edu.cn/anaconda/pkgs/free\\n  - defaults\\ncustom_channels:\\n  conda-forge: https://mirrors.tuna.tsinghua.edu.cn/anaconda/cloud/\\nchannel_priority: strict\\nshow_channel_urls: true";
                        commands.add("echo -e \"" + condarcContent + "\" > ~/.condarc");
                        commands.add("chmod 444 ~/.condarc");
                        commands.add("conda clean -i -y");
                    } else {
                        String resetCommands = "(rm -f ~/.condarc || true) && " +
                                "(conda config --remove channels --all 2>/dev/null || true) && " +
                                "(conda config --remove-key custom_channels 2>/dev/null || true) && " +
                                "(conda config --remove-key proxy_servers 2>/dev/null || true) && " +
                                "(conda clean -i -y || true)";
                        commands.add(resetCommands);
                        commands.add("echo '已恢复conda到默认状态'");
                    }
                    sshClient.executeCommandRealtime(String.join(" && ", commands), true);
                    // 创建并维护Conda环境
                    List<InstallCommand> installCommands = taskConfig.getInstalls();
                    for (InstallCommand installCommand : installCommands) {
                        commands.clear();
                        commands.add(preprocess.replace("{ENV_NAME}", installCommand.getEnv_name()));
                        appendToLog("[初始化环境 - " + installCommand.getEnv_name() + "]");
                        // Same grouping as in submitToServerSequential: the create step runs
                        // whatever the removal returns.
                        commands.add("conda info --envs && conda env remove -n " + installCommand.getEnv_name() + " --yes 2>/dev/null || true && CONDA_ALWAYS_YES=true conda create -n " + installCommand.getEnv_name() + " python=" + installCommand.getPython_version() + " cuda-toolkit=" + installCommand.getCuda_version() + " cudnn -c conda-forge -c nvidia -y");
                        sshClient.executeCommandRealtime(String.join(" && ", commands), true);
                        commands.clear();
                        commands.add(preprocess.replace("{ENV_NAME}", installCommand.getEnv_name()));
                        appendToLog("[安装项目 - " + installCommand.getEnv_name() + "]");
                        List<String> install = installCommand.getCommands().stream().map(res -> processCommandTemplate(res, taskConfig, inputContext)).collect(Collectors.toList());
                        commands.addAll(install);
                        String base64Script = Base64.getEncoder().encodeToString(("#!/bin/bash\nset -e\n" + String.join("\n", commands)).getBytes(StandardCharsets.UTF_8));
                        sshClient.executeCommandRealtime("echo '" + base64Script + "' | base64 -d > \"conda_init_script.sh\"", true);
                        String installCmd = preprocess + " && conda run --no-capture-output -n " + installCommand.getEnv_name() + " bash conda_init_script.sh";
                        sshClient.executeCommandRealtime(installCmd, true);
                    }
                    // Written after all earlier steps returned; the hash check below compares
                    // against this file.
                    sshClient.executeCommandRealtime("echo \"" + installHash + "\" > $HOME/" + taskConfig.getApp_id() + ".txt", true);
                    appendToLog("服务器初始化完毕！\n");
                    // Shown only for a top-level call with no AI debug history pending and no task
                    // marked as running.
                    if (!isCooperation && debugErrorHistory.isEmpty() && !isTaskRunning) {
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION);
                            alert.initOwner(mainStage);
                            alert.setTitle("已完成");
                            alert.setHeaderText("服务器初始化完毕");
                            alert.show();
                        });
                    }
                }
                // 执行批处理命令（先检查服务器是否已按当前配置初始化）
                if (!isInit || isCooperation) {
                    List<String> commands = new ArrayList<>();
                    // cat of a missing file prints nothing thanks to || true, which never equals a
                    // real hash and so counts as needing initialization.
                    String serverInstallHash = sshClient.executeCommand("cat $HOME/" + taskConfig.getApp_id() + ".txt 2>/dev/null || true").trim();
                    // On a mismatch, a cooperation app is initialized in place through a nested
                    // call with isInit set; a top-level normal app stops with a prompt; a
                    // top-level workflow app is not checked further and runs on.
                    if (!serverInstallHash.equals(installHash)) {
                        if (isCooperation) {
                            submitToServer(taskConfig, true, true, inputContext, currentStepPathPrefix, 1);
                        } else if (!taskConfig.isCooperation()) {
                            appendToLog("服务器需要进行初始化操作");
                            if (debugErrorHistory.isEmpty()) {
                                Platform.runLater(this::showMultiAppInitDialog);
                            }
                            // Returning still runs finally, so the sessions are closed and the
                            // busy state cleared.
                            return;
                        }
                    }
                    // Form files are uploaded only by the outermost call; nested apps receive
                    // their paths through inputContext.
                    if (!isCooperation) {
                        // /tmp/uploads is emptied again in finally.
                        sshClient.executeCommand("mkdir -p /tmp/uploads");
                        if (taskConfig.getServerOutputFile() != null && !taskConfig.getServerOutputFile().trim().isEmpty()) {
                            // 远程路径按 / 取目录（不经本机的路径规则）；没有目录部分时无需创建
                            int slash = taskConfig.getServerOutputFile().lastIndexOf('/');
                            // Example: "/out/result.mp4" has its last slash at 4 and gives mkdir
                            // -p /out; "result.mp4" and "/result.mp4" need no folder.
                            if (slash > 0) {
                                sshClient.executeCommand("mkdir -p " + taskConfig.getServerOutputFile().substring(0, slash));
                            }
                        }
                        if (taskConfig.getServerOutputDir() != null && !taskConfig.getServerOutputDir().trim().isEmpty()) {
                            sshClient.executeCommand("mkdir -p " + taskConfig.getServerOutputDir());
                        }
                        // Each file goes to /tmp/uploads/<random name>, the same path
                        // processCommandTemplate substitutes for its field.
                        for (Map.Entry<String, DynamicFormGenerator.FileFieldInfo> entry : formGenerator.getAllFileFieldInfos().entrySet()) {
                            checkRunStatus();
                            DynamicFormGenerator.FileFieldInfo fileInfo = entry.getValue();
                            String remotePath = "/tmp/uploads/" + fileInfo.fieldName;
                            sshClient.uploadFile(fileInfo.filePath, remotePath);
                        }
                        for (Map.Entry<String, DynamicFormGenerator.MultiFileFieldInfo> entry : formGenerator.getAllMultiFileFieldInfos().entrySet()) {
                            checkRunStatus();
                            List<DynamicFormGenerator.FileFieldInfo> fileFieldInfos = entry.getValue().uuidMappings;
                            fileFieldInfos.forEach(fileFieldInfo -> {
                                String remotePath = "/tmp/uploads/" + fileFieldInfo.fieldName;
                                sshClient.uploadFile(fileFieldInfo.filePath, remotePath);
                            });
                        }
                    }
                    // Start from the configured outputs; the serverOutput check below can replace
                    // these, and a replacement stays for later rounds.
                    String server_output_file = taskConfig.getServerOutputFile();
                    String server_output_dir = taskConfig.getServerOutputDir();
                    // 循环执行
                    for (int i = 0; i < runtimes; i++) {
                        // 用于跟踪本次运行已执行的步骤，防止同一次运行中重复执行
                        Set<String> executedSteps = new HashSet<>();
                        // Only the last round opens the result viewer; history is written in every
                        // round that downloads a result.
                        boolean isLastRun = (i == runtimes - 1);
                        if (!isCooperation) {
                            // Nested calls leave the round counter alone, so the round number they
                            // display is still the top-level one.
                            this.currentRunIndex = i + 1;
                        }
                        Platform.runLater(() -> runtimesLabel.setText(this.currentRunIndex + "/" + runtimes));
                        if (!isCooperation) {
                            // Each round starts with every step back to pending.
                            Platform.runLater(this::resetBatchStepsStatus);
                        }
                        labelExecuteBatch:
                        for (int j = 0; j < taskConfig.getBatch().size(); j++) {
                            int currentBatchIndex = j + 1;
                            BatchCommand batchCmd = taskConfig.getBatch().get(j);
                            // Example: prefix "2" and j = 0 give "2.1", the path buildStepItem
                            // assigned to the first step of the app cooperating from step 2.
                            String currentStepPath = currentStepPathPrefix.isEmpty() ?
                                    String.valueOf(currentBatchIndex) :
                                    currentStepPathPrefix + "." + currentBatchIndex;
                            // A fresh set per round, so each path runs once per round.
                            if (executedSteps.contains(currentStepPath)) {
                                System.out.println("[DEBUG] 跳过已执行的步骤: " + currentStepPath);
                                continue;
                            }
                            executedSteps.add(currentStepPath);
                            Platform.runLater(() -> updateBatchStepStatus(currentStepPath, BatchStepItem.StepStatus.IN_PROGRESS));
                            String cooperationId = batchCmd.getCooperation_id();
                            String logTitle = taskConfig.getName() + " > " + batchCmd.getName();
                            if (cooperationId != null && !cooperationId.isEmpty()) {
                                logTitle += " [" + cooperationId + "]";
                                System.out.println("[DEBUG] batchCmd has cooperation_id: " + cooperationId);
                            } else {
                                System.out.println("[DEBUG] batchCmd cooperation_id is null or empty");
                            }
                            String finalLogTitle = logTitle;
                            appendToLog(finalLogTitle);
                            Platform.runLater(() -> subLogTitle.setText(" > " + finalLogTitle));
                            // A cooperation step runs another app instead of commands: its inputs
                            // are resolved here and the app runs through a nested call.
                            Cooperation cooperation = batchCmd.getCooperation();
                            if (cooperation != null) {
                                String app_id = cooperation.getApp_id();
                                // The app must be among the loaded configs; otherwise the run
                                // stops with an error naming the missing app_id.
                                TaskConfig cooperationTaskConfig = taskTypeComboBox.getItems().stream().filter(t -> t.getApp_id().equals(app_id)).findFirst().orElse(null);
                                if (cooperationTaskConfig == null) {
                                    throw new RuntimeException("协作组件" + app_id + "不存在");
                                }
                                List<CooperationInput> inputs = cooperation.getInputs();
                                Map<String, String> cooperationInputContext = new HashMap<>();
                                for (CooperationInput input : inputs) {
                                    String field = input.getField_name();
                                    String value = input.getValue();
                                    // Every passed field must be declared among the target app's
                                    // inputs, or the run stops.
                                    DynamicFormGenerator.InputConfig inputConfig = cooperationTaskConfig.getInputs().stream().filter(in -> in.getFieldName().equals(field)).findFirst().orElse(null);
                                    if (inputConfig == null) {
                                        throw new RuntimeException("无法调用" + cooperationTaskConfig.getName() + "[" + cooperationTaskConfig.getApp_id() + "]的输入项：" + field);
                                    }
                                    if (value.startsWith("file://")) {
                                        String result = sshClient.executeCommand("cat " + processCommandTemplate(value.replace("file://", ""), taskConfig, inputContext)).trim();
                                        cooperationInputContext.put(field, processCommandTemplate(result, taskConfig, inputContext));
                                    } else if (value.startsWith("endpoint://")) {
                                        String targetCooperation = value.replace("endpoint://", "");
                                        String targetCooperationEndpoint = endpoints.get(targetCooperation);
                                        if (targetCooperationEndpoint != null) {
                                            cooperationInputContext.put(field, processCommandTemplate(targetCooperationEndpoint, taskConfig, inputContext));
                                        } else {
                                            throw new RuntimeException("当前无法使用组件" + targetCooperation + "的输出结果。");
                                        }
                                    } else {
                                        cooperationInputContext.put(field, processCommandTemplate(value, taskConfig, inputContext));
                                    }
                                }
                                // Nested call: cooperation mode, this step's path as prefix, one
                                // round, and this step's cooperation id as the key for any
                                // endpoint the app records.
                                submitToServer(cooperationTaskConfig, false, true, cooperationInputContext, currentStepPath, 1, cooperationId);
                                Platform.runLater(() -> updateBatchStepStatus(currentStepPath, BatchStepItem.StepStatus.COMPLETED));
                            } else {
                                // A step with required inputs is skipped (shown as completed) when
                                // any of them is missing, empty or the text "false". Values come
                                // from inputContext first, then from the form; in a nested call
                                // the form key is prefixed with the app_id, e.g. "<app_id>.lang".
                                List<String> required_inputs = batchCmd.getRequired_inputs();
                                if (required_inputs != null && !required_inputs.isEmpty()) {
                                    String debugCoopId = batchCmd.getCooperation_id();
                                    String taskInfo = taskConfig.getName() + "/" + batchCmd.getName();
                                    if (debugCoopId != null && !debugCoopId.isEmpty()) {
                                        taskInfo += " [" + debugCoopId + "]";
                                    }
                                    System.out.println(taskInfo + " 的必填项" + required_inputs);
                                    for (String required_input : required_inputs) {
                                        String inputValue = null;
                                        if (inputContext != null) {
                                            inputValue = inputContext.get(required_input);
                                        }
                                        if (inputValue == null || inputValue.isEmpty()) {
                                            Control formInput = formGenerator.getFormComponents().get(isCooperation ? taskConfig.getApp_id() + "." + required_input : required_input);
                                            if (formInput != null) {
                                                inputValue = formInput.toString();
                                            }
                                        }
                                        // 必填项缺失时跳过该步骤
                                        if (inputValue == null || inputValue.isEmpty() || inputValue.equals("false")) {
                                            Platform.runLater(() -> updateBatchStepStatus(currentStepPath, BatchStepItem.StepStatus.COMPLETED));
                                            // Moves on to the next batch step without running this
                                            // one.
                                            continue labelExecuteBatch;
                                        }
                                    }
                                }
                                // The list is reused across steps, so it is cleared first.
                                commands.clear();
                                // The environment is the step's own, so steps of one app may run
                                // in different conda environments.
                                commands.add(preprocess.replace("{ENV_NAME}", batchCmd.getEnv_name()));
                                commands.add("export PYTORCH_CUDA_ALLOC_CONF=expandable_segments:True");
                                commands.add("export PYTORCH_ALLOC_CONF=expandable_segments:True");
                                commands.add("export TORCH_CUDA_MATH_BF16_ENABLED=1");
                                commands.add("export TORCH_CUDNN_TF32_ALLOWED=1");
                                commands.add("export TORCHINDUCTOR_MAX_AUTOTUNE=1");
                                List<String> cmds = batchCmd.getCommands();
                                for (String cmd : cmds) {
                                    commands.add(processCommandTemplate(cmd, taskConfig, inputContext));
                                }
                                // The script goes to conda_task_script.sh in the remote working
                                // directory, overwriting the previous step's copy, and runs under
                                // set -e.
                                String base64Script = Base64.getEncoder().encodeToString(("#!/bin/bash\nset -e\n" + String.join("\n", commands)).getBytes(StandardCharsets.UTF_8));
                                String runScript = "echo '" + base64Script + "' | base64 -d > \"conda_task_script.sh\"";
                                sshClient.executeCommandRealtime(runScript, true);
                                // --no-capture-output streams the script's output live instead of
                                // buffering it.
                                sshClient.executeCommandRealtime(preprocess + " && conda run --no-capture-output -n " + batchCmd.getEnv_name() + " bash conda_task_script.sh", true);
                                // Reached only when both remote commands returned normally.
                                Platform.runLater(() -> updateBatchStepStatus(currentStepPath, BatchStepItem.StepStatus.COMPLETED));
                            }
                        }
                        if (taskConfig.getEndpoint() != null && !taskConfig.getEndpoint().trim().isEmpty()) {
                            String endPoint = processCommandTemplate(taskConfig.getEndpoint(), taskConfig, inputContext).trim();
                            String encodedCmd = Base64.getEncoder().encodeToString(endPoint.getBytes(StandardCharsets.UTF_8));
                            // Base64 text needs no quoting, so the command passes through echo as
                            // is.
                            String finalCommand = "echo " + encodedCmd + " | base64 -d | bash";
                            String result = sshClient.executeCommand(finalCommand);
                            String endpointKey;
                            // Keyed by cooperation id when this app runs as a cooperation step
                            // that has one, otherwise by app_id.
                            if (currentCooperationId != null && !currentCooperationId.isEmpty()) {
                                endpointKey = currentCooperationId;
                                System.out.println("[DEBUG] Storing endpoint with cooperation_id: " + endpointKey);
                            } else {
                                endpointKey = taskConfig.getApp_id();
                                System.out.println("[DEBUG] Storing endpoint with app_id: " + endpointKey);
                            }
                            System.out.println(endpointKey + " = " + result.trim());
                            endpoints.put(endpointKey, result.trim());
                        }
                        // Output checking and downloads happen only in the outermost call.
                        if (!isCooperation) {
                            if (taskConfig.getServerOutput() != null && !taskConfig.getServerOutput().trim().isEmpty()) {
                                // The shell prints 1 for a file and 2 for a directory; for a
                                // missing path it writes an error to stderr and exits 1.
                                String checkCmd = "[ -f \"" + taskConfig.getServerOutput() + "\" ] && echo 1 || { [ -d \"" + taskConfig.getServerOutput() + "\" ] && echo 2 || { echo \"Error: Path does not exist\" >&2; exit 1; } }";
                                String result = sshClient.executeCommand(checkCmd).trim();
                                if (result.equals("1")) {
                                    server_output_file = taskConfig.getServerOutput();
                                }
                                if (result.equals("2")) {
                                    server_output_dir = taskConfig.getServerOutput();
                                }
                            }
                            // A file result takes precedence over a directory result.
                            if (server_output_file != null && !server_output_file.trim().isEmpty()) {
                                checkRunStatus();
                                // Saved as results/<task name>/<yyyy-MM-dd-HH-mm-ss><extension>,
                                // the extension taken from the remote name by
                                // FileUtil.findUrlFileExt.
                                File outputPathFile = Path.of("results").resolve(taskConfig.getName()).resolve(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + FileUtil.findUrlFileExt(server_output_file)).toFile();
                                if (!outputPathFile.getParentFile().exists()) {
                                    outputPathFile.getParentFile().mkdirs();
                                }
                                sshClient.downloadFile(server_output_file, outputPathFile.getAbsolutePath());
                                outputPath = outputPathFile.getAbsolutePath();
                                appendToLog("结果文件已保存到: " + outputPath);
                                if (historyManager != null) {
                                    historyManager.saveHistory(taskConfig.getApp_id(), taskConfig.getName(), collectFormData(), outputPath);
                                }
                                String finalOutputPath = outputPath;
                                // The viewer opens on the FX thread and blocks there until closed.
                                if (isLastRun) {
                                    Platform.runLater(() -> {
                                        ResultViewer resultViewer = new ResultViewer();
                                        resultViewer.initOwner(mainStage);
                                        resultViewer.browse(finalOutputPath);
                                        resultViewer.showAndWait();
                                        resultViewer.close();
                                    });
                                }
                            } else if (server_output_dir != null && !server_output_dir.trim().isEmpty()) {
                                checkRunStatus();
                                // A directory result is copied into a folder named only by the
                                // time stamp.
                                File outputPathFile = Path.of("results").resolve(taskConfig.getName()).resolve(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date())).toFile();
                                if (!outputPathFile.getParentFile().exists()) {
                                    outputPathFile.getParentFile().mkdirs();
                                }
                                sshClient.downloadDirectory(server_output_dir, outputPathFile.getAbsolutePath());
                                outputPath = outputPathFile.getAbsolutePath();
                                appendToLog("结果文件已保存到: " + outputPath);
                                if (historyManager != null) {
                                    historyManager.saveHistory(taskConfig.getApp_id(), taskConfig.getName(), collectFormData(), outputPath);
                                }
                                String finalOutputPath = outputPath;
                                if (isLastRun) {
                                    Platform.runLater(() -> {
                                        ResultViewer resultViewer = new ResultViewer();
                                        resultViewer.initOwner(mainStage);
                                        resultViewer.browse(finalOutputPath);
                                        resultViewer.showAndWait();
                                        resultViewer.close();
                                    });
                                }
                            } else if (historyManager != null && isLastRun) {
                                // Without a result to download, history is saved without a path,
                                // once at the end.
                                historyManager.saveHistory(taskConfig.getApp_id(), taskConfig.getName(), collectFormData());
                            }
                        }
                    }
                }
                // Reached after a normal finish, also at the end of nested calls.
                Platform.runLater(() -> debugButton.setDisable(true));
            }
        } catch (ServerRuntimeException re) {
            // During an AI debug session the dialog is suppressed and only the log gets the
            // message.
            if (debugErrorHistory.isEmpty()) {
                MessageUtil.showError(re.getMessage(), mainStage);
            }
            appendToLog(re.getMessage());
            Platform.runLater(() -> debugButton.setDisable(false));
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> debugButton.setDisable(false));
            // An interrupted run logs and returns; other errors are rethrown wrapped.
            if (Thread.currentThread().isInterrupted()) {
                appendToLog("任务已被用户中断");
            } else {
                appendToLog(e.getMessage());
                throw new RuntimeException(e);
            }
        } finally {
            // Only the outermost call cleans up, so nested cooperation calls keep the shared
            // session open.
            if (!isCooperation) {
                try {
                    // Removes this run's uploaded inputs from the host.
                    sshClient.executeCommand("rm -rf /tmp/uploads/*");
                } catch (Exception ignored) {
                }
                try {
                    sshClient.disconnect();
                } catch (Exception ignored) {
                }
                try {
                    statusSshClient.disconnect();
                } catch (Exception ignored) {
                }
                // Clears the busy state whether the run finished, failed or returned early.
                setTaskRunning(false);
                Platform.runLater(() -> subLogTitle.setText(""));
            }
            // Runs in finally, so the host is also stopped after a failed or cut-short top-level
            // run; nested calls never stop it.
            if (shutdownAfterTask && currentBilling != null && currentInstance != null && !isCooperation) {
                appendToLog("任务执行完成，正在停止GPU主机...");
                try {
                    boolean stopSuccess = gpuInstanceManager.stopInstance(currentBilling.getProvider(), currentBilling.getInstanceId());
                    if (stopSuccess) {
                        appendToLog("GPU主机已停止");
                        refreshBillings();
                    } else {
                        appendToLog("警告: GPU主机停止失败");
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }


    /**
     * 收集当前表单数据
     */
    private Map<String, String> collectFormData() {
        // Snapshot for the history entry: text, number, check box and combo values, then each
        // chosen file path under its field name, replacing any value already stored for that key;
        // an error part way is printed and the partial map returned.
        Map<String, String> formData = new HashMap<>();

        try {
            // 收集非文件字段数据
            for (Map.Entry<String, Control> entry :
                    formGenerator.getFormComponents().entrySet()) {

                String key = entry.getKey();
                Control control = entry.getValue();

                if (control instanceof TextField) {
                    formData.put(key, ((TextField) control).getText());
                } else if (control instanceof TextArea) {
                    formData.put(key, ((TextArea) control).getText());
                } else if (control instanceof Spinner) {
                    Spinner<Integer> spinner = (Spinner<Integer>) control;
                    formData.put(key, spinner.getValue().toString());
                } else if (control instanceof CheckBox) {
                    // Check boxes are stored as "true" or "false".
                    formData.put(key, Boolean.toString(((CheckBox) control).isSelected()));
                } else if (control instanceof ComboBox) {
                    ComboBox<String> comboBox = (ComboBox<String>) control;
                    formData.put(key, comboBox.getValue() != null ? comboBox.getValue() : "");
                }
            }

            // 收集所有FileField控件的文件路径
            for (Map.Entry<String, DynamicFormGenerator.FileFieldInfo> entry :
                    formGenerator.getAllFileFieldInfos().entrySet()) {

                String key = entry.getKey();
                DynamicFormGenerator.FileFieldInfo fileInfo = entry.getValue();

                // 无论此FileField是否为空，都要设置其在formData中的值
                // 这确保了即使文件路径为空，键也存在于formData中
                formData.put(key, fileInfo.filePath);
            }

        } catch (Exception e) {
            System.err.println("收集表单数据失败: " + e.getMessage());
        }

        return formData;
    }



    /**
     * 设置任务运行状态
     */
    private void setTaskRunning(boolean running) {
        // All changes, including the isTaskRunning flag, happen on the FX thread, so the flag
        // flips only when this task runs. Every registered control is disabled or enabled
        // together; the stop button is then set the opposite way.
        Platform.runLater(() -> {
            isTaskRunning = running;

            // 禁用/启用所有表单控件
            for (Control control : formGenerator.getAllControls()) {
                control.setDisable(running);
            }

            // 更新提交按钮状态
            if (running) {
                submitButton.setText("处理中...");
                submitButton.getStyleClass().remove("primary-button");
                submitButton.getStyleClass().add("secondary-button");
                stopButton.setDisable(false);
                taskProgressIndicator.setVisible(true);
            } else {
                submitButton.setText("提交任务");
                submitButton.getStyleClass().remove("secondary-button");
                submitButton.getStyleClass().add("primary-button");
                stopButton.setDisable(true);
                taskProgressIndicator.setVisible(false);
            }

            // 日志相关控件保持启用状态，以便用户可以查看和清空日志
            logArea.setDisable(false);
            clearLogButton.setDisable(false);
        });
    }


    /**
     * 检查任务是否正在运行
     */
    private boolean isTaskRunning() {
        return isTaskRunning;
    }


    /**
     * Rendering options are set before launch so they apply when the toolkit starts.
     */
    public static void main(String[] args) {

        System.setProperty("prism.lcdtext", "false");
        System.setProperty("prism.text", "t2k");
        System.setProperty("prism.vsync", "false"); // 禁用垂直同步
        // Half the cores, at least 1: 8 cores give 4 and 1 core gives 1; the property only takes
        // effect if set before the common pool is first used.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism",
                String.valueOf(Math.max(1, Runtime.getRuntime().availableProcessors() / 2)));

        launch(args);
    }


    /**
     * 将日志末尾内容交给AI模型生成器进行错误调试
     */
    private void onDebugButtonClicked(ActionEvent e) {

        // The selected item is null when nothing is selected.
        TaskConfig taskConfig = taskTypeComboBox.getSelectionModel().getSelectedItem();

        if (taskConfig == null) {
            MessageUtil.showError("请先选择一个应用", mainStage);
            return;
        }

        // 获取当前日志内容
        String logContent = logArea.getText();

        // Example: a 5,000-character log passes its last 2,000 characters.
        if (logContent != null && !logContent.isEmpty()) {
            // 限制日志长度，只取最后2000个字符
            String errorLog = logContent.length() > 2000 ? logContent.substring(logContent.length() - 2000) : logContent;

            AIModelGenerator generator = new AIModelGenerator();
            generator.initOwner(mainStage);
            // Opens the generator in error-debug mode for this app without blocking the main
            // window.
            generator.configureForErrorDebug(taskConfig.getApp_id(), errorLog);
            generator.show();


        } else {
            MessageUtil.showError("日志为空，无法进行调试", mainStage);
        }
    }


    /**
     * 清空日志区域
     */
    private void onClearLogClicked(ActionEvent e) {
        // Empties the TextArea, the pending queue and the buffer together, so text from before the
        // clear is not pushed back by the next flush.
        synchronized (logBufferLock) {
            logArea.clear();
            logQueue.clear();
            logBuffer.setLength(0);
        }
    }



    private void onImageListClicked(ActionEvent e) {
        ImageListView imageListView = new ImageListView();
        imageListView.initModality(Modality.WINDOW_MODAL);
        imageListView.initOwner(mainStage);
        imageListView.showAndWait();
    }


    /**
     * Passes the selected host, the PID and the selected app id; the dialog is non-modal.
     */
    private void onExportImageClicked(ActionEvent e) {
        String provider=billingComboBox.getValue().getProvider();
        String instanceId=billingComboBox.getValue().getInstanceId();

        ExportImageDialog exportImageDialog=new ExportImageDialog(provider,instanceId, PIDUtil.getPid(),taskTypeComboBox.getValue().getApp_id());
        exportImageDialog.initModality(Modality.NONE);
        exportImageDialog.initOwner(mainStage);
        exportImageDialog.show();

    }


    /**
     * After a successful import the instance is polled until it reports migrating, monitoring is
     * started, and the host's log window opens with the log addresses of the instance loaded
     * earlier.
     */
    private void onImportImageClicked(ActionEvent e) {
        String provider=billingComboBox.getValue().getProvider();
        String instanceId=billingComboBox.getValue().getInstanceId();
        ImportImageDialog importImageDialog=new ImportImageDialog(provider,instanceId);
        importImageDialog.initModality(Modality.NONE);
        importImageDialog.initOwner(mainStage);
        importImageDialog.setSuccessCallback(res->{
            try {
                GpuInstanceManager.GpuInstance gpuInstance= gpuInstanceManager.getGpuInstance(provider,instanceId);
                int i=0;
                // The instance is fetched again after each one-second sleep until it is
                // migrating. The loop gives up after 10 sleeps, about 10 seconds, and then
                // continues anyway.
                while((!gpuInstance.getStatus().equals("migrating"))  && i<10){
                    i++;
                    TimeUnit.SECONDS.sleep(1);
                    gpuInstance = gpuInstanceManager.getGpuInstance(provider, instanceId);
                }

                // Status changes from here flow into the usual monitoring UI updates.
                this.startInstanceMonitoring(provider,instanceId);

                GpuInstanceManager.GpuInstance.ConnectComponentLog connectComponentLog
                        = currentInstance.getConnectComponentLog();
                LogMonitor logMonitor=new LogMonitor(connectComponentLog.getSystemLogAddress(),
                        connectComponentLog.getInstanceLogAddress());
                logMonitor.setTitle(currentBilling.getProductName());
                logMonitor.initOwner(mainStage);
                logMonitor.show();



            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

        });
        importImageDialog.show();

    }


    /**
     * 打开SSH终端按钮点击事件
     */
    private void onSshTerminalClicked(ActionEvent e) {
        // Opens a console through cmd start with the port and user@host from the fields; "--" ends
        // ssh option parsing so the destination is never read as an option.
        try {
            // 构建SSH命令
            String[] sshCommand = {
                    "cmd", "/c", "start", "ssh",
                    "-p", serverPortField.getText(),
                    "--",
                    serverUsernameField.getText() + "@" + serverAddressField.getText()
            };

            // 在新的命令行窗口中执行SSH命令
            ProcessBuilder processBuilder = new ProcessBuilder(sshCommand);
            processBuilder.start();

        } catch (IOException ex) {
            appendToLog("打开SSH终端失败: " + ex.getMessage());
            throw new RuntimeException(ex);

        }
    }


    private void onCopyPasswordClicked(ActionEvent e) {
        // The password text is put on the clipboard as plain text.
        copyContent(serverPasswordField.getText());
    }


    /**
     * Example: typing "22a3" sets the text to "223", which fires the listener again; that time the
     * value is all digits and nothing changes.
     */
    private void onPortFieldChanged(ObservableValue ov, String oldValue, String newValue) {
        if (!newValue.matches("\\d*")) {
            serverPortField.setText(newValue.replaceAll("[^\\d]", ""));
        }
    }


    /**
     * Any change, including the clear to null after delete, goes through onBillingSelected.
     */
    private void onBillingChanged(ObservableValue ov, GpuInstanceManager.Billing oldValue, GpuInstanceManager.Billing newValue) {
        onBillingSelected(newValue);
    }



    private void onPidManagerClicked(ActionEvent e) {
        PidManagerStage pidManagerStage = new PidManagerStage();
        pidManagerStage.initModality(Modality.WINDOW_MODAL);
        pidManagerStage.initOwner(mainStage);
        pidManagerStage.showAndWait();
    }


    /**
     * The payment stage gets an empty callback, so closing it triggers no refresh.
     */
    private void onWechatPaymentClicked(ActionEvent e) {
        WechatPaymentStage wechatPaymentStage = new WechatPaymentStage(() -> {});
        wechatPaymentStage.initModality(Modality.WINDOW_MODAL);
        wechatPaymentStage.initOwner(mainStage);
        wechatPaymentStage.showAndWait();
    }


    private void onGpuProductFinderClicked(ActionEvent e) {
        GpuProductFinderStage gpuProductFinderStage = new GpuProductFinderStage();
        // A host created from the finder refreshes the host list.
        gpuProductFinderStage.setInstanceCallback(res->{
            refreshBillings();
        });
        gpuProductFinderStage.initModality(Modality.WINDOW_MODAL);
        gpuProductFinderStage.initOwner(mainStage);
        gpuProductFinderStage.showAndWait();
    }


    /**
     * Uses the log addresses of the loaded instance.
     */
    private void onViewLogsClicked(ActionEvent e) {
        GpuInstanceManager.GpuInstance.ConnectComponentLog connectComponentLog
                = currentInstance.getConnectComponentLog();
        LogMonitor logMonitor=new LogMonitor(connectComponentLog.getSystemLogAddress(),
                connectComponentLog.getInstanceLogAddress());
        logMonitor.setTitle(currentBilling.getProductName());
        logMonitor.initOwner(mainStage);
        logMonitor.show();
    }


    /**
     * The editor gets the current port mappings and root file system size; the host list is
     * refreshed only when it reports a change.
     */
    private void onEditInstanceClicked(ActionEvent e) {
        if(currentInstance==null) {
            MessageUtil.showError("请稍后再试", mainStage);
            return;
        }
        GpuInstanceEditor gpuInstanceEditor=new GpuInstanceEditor(
                currentBilling.getProvider(),
                currentBilling.getInstanceId(),
                currentInstance.getPortMappings(),
                currentInstance.getRootfsSize()
        );
        gpuInstanceEditor.initOwner(mainStage);
        gpuInstanceEditor.showAndWait();
        if(gpuInstanceEditor.isChanged()){
            refreshBillings();
        }
    }


    /**
     * Only OK proceeds; closing the dialog counts as Cancel.
     */
    private void onDeleteInstanceClicked(ActionEvent e) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("确认");
        alert.setHeaderText("销毁GPU主机后，系统停止计费，且数据无法恢复，是否确认？");

        // 显示确认对话框并等待用户选择
        Optional<ButtonType> result = alert.showAndWait();

        // 处理用户的选择
        if (result.orElse(ButtonType.CANCEL) == ButtonType.OK) {
            operateInstance("delete");
        }
    }


    private void onRestartInstanceClicked(ActionEvent e) {
        operateInstance("restart");
    }


    /**
     * Same confirm flow as delete; only OK sends the stop request.
     */
    private void onStopInstanceClicked(ActionEvent e) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("确认");
        alert.setHeaderText("主机停止后，同时停止计费，您的数据在短时间内仍旧会保存，下次开机仍可继续使用。但若停机期间该主机被其他人租用，则证数据无法找回。");

        // 显示确认对话框并等待用户选择
        Optional<ButtonType> result = alert.showAndWait();

        // 处理用户的选择
        if (result.orElse(ButtonType.CANCEL) == ButtonType.OK) {
            operateInstance("stop");
        }
    }


    private void onStartInstanceClicked(ActionEvent e) {
        operateInstance("start");
    }


    private void onRefreshBillingsClicked(ActionEvent e) {
        refreshBillings();
    }


    /**
     * Read when a submission opens its SSH clients, so a change applies from the next run.
     */
    private void onSshProxyToggled(ActionEvent e) {
        sshProxyEnabled = sshProxyEnabledButton.isSelected();
    }


    /**
     * Read in the finally of the outermost submission and at the end of batch initialization;
     * saved with the configuration.
     */
    private void onShutdownToggled(ActionEvent e) {
        shutdownAfterTask = shutdownAfterTaskButton.isSelected();
    }


    /**
     * Read when commands are built, so a change affects the next submission or initialization.
     */
    private void onAcademicToggled(ActionEvent e) {
        academicAccelerationEnabled= academicAccelerationEnabledButton.isSelected();
    }


    private void onMultiAppClicked(ActionEvent e) {
        showMultiAppInitDialog();
    }


    /**
     * Posted to the FX thread. While running, the round shown is capped at the new total: at round
     * 7 of 10, setting 5 shows "5/5". Otherwise the label resets to "1/n".
     */
    private void onRuntimesChanged(ObservableValue ov, Integer oldValue, Integer newValue) {
        // 更新显示的运行次数
        if (runtimesLabel != null) {
            Platform.runLater(() -> {
                int currentRun = getCurrentRunIndex();
                // 如果任务在运行中，显示当前序号/新次数，否则显示1/新次数
                if (isTaskRunning()) {
                    if (currentRun > newValue) {
                        currentRun = newValue;
                    }
                    runtimesLabel.setText(currentRun + "/" + newValue);
                } else {
                    runtimesLabel.setText("1/" + newValue);
                }
            });
        }
    }


    /**
     * Stops only the task started by submitTask; batch initialization is not tracked by
     * currentTaskFuture.
     */
    private void onStopClicked(ActionEvent e) {
        stopCurrentTask();
    }


    /**
     * IOException can come from creating the results folder.
     */
    private void onSubmitClicked(ActionEvent e) {
        try {
            submitTask(false);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    private void onHistoryClicked(ActionEvent e) {
        historyManager.toggleSlideHistory();
    }



    /**
     * Runs on every selection change; a null value, as during a list replacement, is ignored. The
     * link handlers are replaced each time so they refer to the newly selected app.
     */
    private void onTaskTypeSelected(Label appInfo, Hyperlink feedbackDev, Hyperlink homeLink, Label authorLabel, ObservableValue ov, TaskConfig oldValue, TaskConfig newValue) {
        // 选中项为空时直接返回
        if (newValue == null) return;
        // 任务类型变更时，同步更新表单和任务描述
        updateFormForTaskType(newValue);
        appInfo.setText(newValue.getDescription());

        feedbackDev.setOnAction(eve -> openEmail(newValue, eve));

        homeLink.setOnAction(eve -> openHomepage(newValue, eve));
        authorLabel.setText("本应用由"+newValue.getAuthor()+"提供");

        // 更新多任务组件相关内容
        updateBatchSteps(newValue);

        // 设置历史管理器的应用ID
        historyManager.setCurrentAppId(newValue.getApp_id());
        historyManager.setCurrentAppName(newValue.getName());
        // 刷新历史列表
        historyManager.refreshHistoryList();
    }


    /**
     * The homepage string must be a valid URI; otherwise the exception is rethrown wrapped.
     */
    private static void openHomepage(TaskConfig newValue, ActionEvent e) {
        try {
            Desktop.getDesktop().browse(new URI(newValue.getHomepage()));
        } catch (IOException | URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Opens the default mail program through a mailto URI built from the app's email.
     */
    private static void openEmail(TaskConfig newValue, ActionEvent e) {
        try {
            Desktop.getDesktop().browse(new URI("mailto:" +  newValue.getEmail())); // 邮件反馈
        } catch (IOException | URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }



    /**
     * The file bytes are Base64-encoded and then URL-encoded, since Base64 uses '+', '/' and '=',
     * which have meaning in a query string.
     */
    private void onOpenEditorClicked(ActionEvent e) {
        // 将当前应用配置文件内容Base64编码后在在线编辑器中打开
        try {
            Desktop.getDesktop().browse(new URI("https://octopus.example/editor/?content="+
                    URLEncoder.encode(
                    Base64.getEncoder().encodeToString(
                            Files.readAllBytes(
                                    Path.of(taskTypeComboBox.getValue().getFilePath()
                                    )
                            )),
                    StandardCharsets.UTF_8)));
        } catch (IOException | URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }


    private void onWorkflowDesignerClicked(ActionEvent e) {
        WorkflowDesigner workflowDesigner=new WorkflowDesigner();
        workflowDesigner.initOwner(mainStage);
        workflowDesigner.show();
    }

    /**
     * 打开AI模型生成器，保存配置后刷新任务列表
     */
    private void onAiModelGeneratorClicked(ActionEvent e) {
        // 打开AiModelGenerator窗口
        AIModelGenerator generator = new AIModelGenerator();
        generator.initOwner(mainStage);
        // Blocks until the generator closes; the task list is reloaded only if it saved a
        // configuration.
        generator.showAndWait();

        if(generator.isConfigSaved()){
            refreshTaskList();
        }

    }



    private void onRefreshTasksClicked(ActionEvent e) {
        refreshTaskList();
    }


    /**
     * Each cell shows the name, with a mark and accent style for workflow apps; the first normal
     * app right after a workflow gets a top border. Since loadTaskConfigs lists workflows first,
     * this marks the boundary between the two groups once.
     */
    private ListCell createTaskCellFactory(ListView lv) {

        return new ListCell<TaskConfig>() {
            @Override
            protected void updateItem(TaskConfig task, boolean empty) {
                // Cells are reused, so the empty branch clears text, graphic and style left from
                // an earlier item.
                super.updateItem(task, empty);

                if (empty || task == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    // 检查是否是工作流
                    boolean isWorkflow = task.isCooperation();

                    // 创建自定义单元格内容
                    HBox content = new HBox(10);
                    content.setAlignment(Pos.CENTER_LEFT);

                    // 如果是工作流，添加标识
                    if (isWorkflow) {
                        Label workflowLabel = new Label("⚡"); // 使用闪电图标表示工作流
                        workflowLabel.setStyle("-fx-text-fill: #ff9800; -fx-font-size: 14px;");
                        content.getChildren().add(workflowLabel);
                    }

                    // 添加任务名称
                    Label nameLabel = new Label(task.getName());
                    content.getChildren().add(nameLabel);

                    setGraphic(content);
                    setText(null);

                    // 检查当前项的前一项是否是工作流
                    boolean needSeparator = false;
                    if (!isWorkflow) { // 只有非工作流项才需要检查前一项
                        int currentIndex = getIndex();
                        if (currentIndex > 0) {
                            // Looks at the preceding item in the list view's items by index.
                            TaskConfig previousTask = (TaskConfig) lv.getItems().get(currentIndex - 1);
                            if (previousTask != null && previousTask.isCooperation()) {
                                needSeparator = true;
                            }
                        }
                    }

                    // 设置样式
                    if (isWorkflow) {
                        setStyle("-fx-background-color: #fff3e0; -fx-padding: 8 10 8 10; " +
                                "-fx-border-color: #ff9800; -fx-border-width: 0 0 0 3; " +
                                "-fx-font-weight: bold;");
                    } else if (needSeparator) {
                        setStyle("-fx-background-color: white; -fx-padding: 8 10 8 10; " +
                                "-fx-border-width: 3 0 0 0; -fx-border-color: #e0e0e0;");
                    } else {
                        setStyle("-fx-background-color: white; -fx-padding: 8 10 8 10;");
                    }
                }
            }
        };

    }


    /**
     * 窗口关闭事件处理
     */
    private void onWindowClose(WindowEvent e) {
        // Delegates to handleCloseRequest and prints any exception instead of letting it
        // propagate.
        try {
            handleCloseRequest(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // 批次步骤项的内部类
    private static class BatchStepItem {
        /**
         * Colors: PENDING light gray, IN_PROGRESS red, COMPLETED green, applied to the bar and the
         * name label.
         */
        enum StepStatus {
            PENDING,    // 待执行 - 灰色
            IN_PROGRESS, // 执行中 - 红色
            COMPLETED   // 已完成 - 绿色
        }

        private String stepName;
        /**
         * Dotted path shown in the row and used as the stepPathMap key.
         */
        private String stepPath;
        /**
         * Nesting depth, 0 for top-level; each level adds 20 px of left padding to the row.
         */
        private int level;
        private HBox container;
        private Shape statusIndicator; // 竖着的状态指示器
        private Label nameLabel;
        private StepStatus status;
        private List<BatchStepItem> childSteps; // 子步骤列表
        private VBox childStepsContainer; // 子步骤容器

        /**
         * The row is built immediately, so the item can be shown right after construction.
         */
        public BatchStepItem(String stepName, String stepPath, int level) {
            this.stepName = stepName;
            this.stepPath = stepPath;
            this.level = level;
            this.status = StepStatus.PENDING; // 默认为待执行状态
            this.childSteps = new ArrayList<>();
            initializeUI();
        }

        /**
         * Left padding is 10 + 20 * level. The nested child VBoxes add 20 px each, so a level-2
         * step sits 20 + 20 + 50 = 90 px from the list edge.
         */
        private void initializeUI() {
            this.container = new HBox(12);
            this.container.setAlignment(Pos.CENTER_LEFT);
            int leftPadding = level * 20; // 每级递进缩进
            this.container.setPadding(new Insets(0, 10, 0, 10 + leftPadding)); // 0表示不要上下内边距，让状态条贯穿Cell高度上下
            this.container.setMaxWidth(Double.MAX_VALUE);
            this.container.setFillHeight(true); // 让子项填满HBox高度，确保状态条能贯穿Cell高度上下
            this.container.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");

            // 创建竖着的状态指示器（默认为灰色）- 填满Cell高度上下
            this.statusIndicator = new Line(0, 0, 0, 24); // 状态条长度设为24px
            this.statusIndicator.setStrokeWidth(3); // 条的粗细
            updateStatusIndicator(); // 更新状态指示器的颜色

            // 创建步骤路径标签（如 1.0, 1.1 等）
            Label pathLabel = new Label(stepPath);
            pathLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #757575; -fx-min-width: 60px;");

            // 创建步骤名称标签
            this.nameLabel = new Label(stepName);
            this.nameLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #424242; -fx-font-weight: 500;");
            this.nameLabel.setWrapText(false);

            container.getChildren().addAll(statusIndicator, pathLabel, nameLabel);
        }

        /**
         * 添加子步骤
         */
        public void addChildStep(BatchStepItem childStep) {
            this.childSteps.add(childStep);
        }

        /**
         * 获取子步骤列表
         */
        public List<BatchStepItem> getChildSteps() {
            return childSteps;
        }

        /**
         * 创建子步骤容器
         */
        public VBox createChildStepsContainer() {
            // Created lazily once; repeated calls return the same VBox.
            if (childStepsContainer == null) {
                childStepsContainer = new VBox(0);
                childStepsContainer.setPadding(new Insets(0, 0, 0, 20)); // 子步骤缩进
            }
            return childStepsContainer;
        }

        /**
         * Must run on the FX thread since it restyles nodes.
         */
        public void setStatus(StepStatus status) {
            this.status = status;
            updateStatusIndicator();

            // 根据状态改变文字颜色
            switch (status) {
                case PENDING:
                    nameLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #424242; -fx-font-weight: 500;");
                    break;
                case IN_PROGRESS:
                    nameLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #c62828; -fx-font-weight: bold;");
                    break;
                case COMPLETED:
                    nameLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #2e7d32; -fx-font-weight: 500;");
                    break;
            }
        }

        private void updateStatusIndicator() {
            switch (status) {
                case PENDING:
                    statusIndicator.setStroke(Color.web("#e0e0e0")); // 浅灰色
                    break;
                case IN_PROGRESS:
                    statusIndicator.setStroke(Color.web("#ef5350")); // 红色
                    break;
                case COMPLETED:
                    statusIndicator.setStroke(Color.web("#66bb6a")); // 绿色
                    break;
            }
        }

        /**
         * The row that gets placed in the steps list.
         */
        public HBox getContainer() {
            return container;
        }

        public StepStatus getStatus() {
            return status;
        }

        public String getStepName() {
            return stepName;
        }

        public String getStepPath() {
            return stepPath;
        }

        public int getLevel() {
            return level;
        }
    }
}
