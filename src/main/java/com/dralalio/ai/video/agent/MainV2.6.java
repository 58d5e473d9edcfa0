package com.dralalio.ai.video.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dralalio.ai.video.agent.beans.BatchCommand;
import com.dralalio.ai.video.agent.beans.TaskConfig;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MainV2 extends Application {
    private boolean currentIsInit = false; // 记录当前提交任务时是否为初始化
    private DynamicFormGenerator formGenerator;
    private ComboBox<TaskConfig> taskTypeComboBox; // 使用TaskConfig对象

    private SimpleSSHClient sshClient;

    private ExecutorService executorService;
    private Future<?> currentTaskFuture; // 当前执行任务的Future对象
    
    private volatile boolean isTaskRunning = false; // 标记任务是否正在运行

    private HistoryManager historyManager; // 历史记录管理器
    private BorderPane formArea; // 表单区域
    private SplitPane mainSplitPane; // 主分栏区域
    private final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();
    private ObjectMapper objectMapper = new ObjectMapper();
    private VBox dynamicFormBox;

    // 服务器信息输入框引用
    private TextField serverAddressField;
    private TextField serverPortField;
    private TextField serverUsernameField;
    private PasswordField serverPasswordField;

    private Stage mainStage;
    private TextArea logArea;
    private Label statusBar = new Label();
    private Label subLogTitle = new Label();
    private ProgressIndicator taskProgressIndicator; // 任务运行进度指示器
    private Button refreshTasksButton;
    private Button clearLogButton;
    private final Button debugButton = new Button("AI调试器");
    private Spinner<Integer> runtimesSpinner;
    private VBox batchStepsPanel; // 批处理步骤面板
    private Label runtimesLabel; // 轮循标签

    // AI调试相关字段
    private final List<String> debugErrorHitory = new ArrayList<>();
    private String debugConfigContent;
    private final Map<String, String> endpoints = new HashMap<>();

    // GPU实例管理相关字段
    private GpuInstanceManager gpuInstanceManager;
    private ComboBox<GpuInstanceManager.Billing> billingComboBox;
    private GpuInstanceManager.GpuInstance currentInstance;
    private GpuInstanceManager.Billing currentBilling;
    
    /**
     * The selection is checked on the calling thread, and the operation runs on executorService.
     * UI changes go through Platform.runLater.
     */
    private void operateInstance(String operation) {
        if (currentBilling == null || currentInstance == null) {
            appendToLog("错误: 未选择实例");
            return;
        }

        executorService.submit(() -> {
            try {
                boolean success = false;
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
                            billingComboBox.setValue(null);
                        });
                        break;
                }

                if (success) {
                    Platform.runLater(() -> {
                        // After delete there is no instance to watch, so monitoring restarts only
                        // for the other operations.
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
                // INSUFFICIENT_RESOURCE means the host was rented out while stopped. The user may
                // then retry with "restore", which migrates the data to another host.
                if (e.getMessage() != null && e.getMessage().contains("INSUFFICIENT_RESOURCE")) {
                    // 特殊处理主机被占用的情况
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setTitle("主机被他人占用");
                        alert.setHeaderText("该主机在停机期间已被他人租用，但您可以将数据迁移至另外一台主机上，是否需要迁移？");
                        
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
                // Billings are refreshed even after failure. On success they are refreshed a
                // second time through the runLater above.
                refreshBillings();
            }
        });
    }

    private void updateFormForTaskType(TaskConfig taskConfig) {
        dynamicFormBox.getChildren().clear();
        // Clearing the form also resets the generator's field maps, which processCommandTemplate
        // and validateRequiredInputs read.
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

    private String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        // Returns "" for no dot, a leading dot such as ".bashrc", or a trailing dot such as "a.".
        // For example, "clip.MP4" gives "mp4".
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(lastDotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Asks the chat API to repair debugConfigContent from the current log. Streamed text goes to
     * logQueue, and the final "full_content" must parse as a TaskConfig.
     */
    private void debug(boolean isInit) {
        try {
            ChatApiClient chatApiClient = new ChatApiClient();
            List<String> prompts = new ArrayList<>();
            prompts.add("```json");
            // The config is placed between two fence-marker lines. The closing marker repeats the
            // opening text rather than a bare fence.
            prompts.add(debugConfigContent);
            prompts.add("```json");
            prompts.add("上面的配置文件当前运行后发生如下错误：");
            String logText = logArea.getText();
            // Only the last 1024 characters of the log are sent, which keeps the prompt bounded
            // however long the log grows.
            logText = logText.length() > 1024 ? logText.substring(logText.length() - 1024) : logText;
            prompts.add("```");
            prompts.add(logText);
            prompts.add("```");
            prompts.add("请给予修正并使用原生JSON格式返回正确的配置文件内容(不要使用代码区块标记)");
            if (!debugErrorHitory.isEmpty()){
                prompts.add("#纠正历史记录如下:");
                for (String error : debugErrorHitory) {
                    prompts.add("--------------------------------");
                    prompts.add(error);
                }
                prompts.add("--------------------------------");
            }
            debugErrorHitory.add("```json\n" + debugConfigContent + "\n```" + "\n错误：\n" + logText);
            // Each attempt is recorded before the request, so the retry limit below counts
            // attempts made. The history is cleared only after a successful parse and write or
            // when the limit is hit, so a failed run carries its history into the next prompt.
            chatApiClient.generateContentStream(String.join("\n", prompts), logQueue::offer, (Map<String, String> r) -> {
                try {
                    String fullContent = r.get("full_content");
                    TaskConfig newTaskConfig = objectMapper.readValue(fullContent, TaskConfig.class);
                    TaskConfig taskConfig = objectMapper.readValue(debugConfigContent, TaskConfig.class);
                    debugConfigContent = fullContent;
                    // 判断newTaskConfig的installs是否有变化，如果有变化，则重新执行初始化
                    if (!objectMapper.writeValueAsString(taskConfig.getInstalls()).equals(objectMapper.writeValueAsString(newTaskConfig.getInstalls()))){
                        submitToServer(newTaskConfig, true);
                    }
                    // In init mode the corrected config is only run as an init when its installs
                    // changed. Otherwise it is just saved.
                    if (!isInit){
                        submitToServer(newTaskConfig, false);
                    }
                    debugErrorHitory.clear();
                    // The corrected content overwrites the file path taken from the previous
                    // config. The task list is then refreshed so the combo box reloads it from
                    // disk.
                    Files.writeString(Path.of(taskConfig.getFilePath()), debugConfigContent);
                    Platform.runLater(() -> {
                        refreshTasksButton.fire();
                    });
                }catch (ServerRuntimeException e){
                    // A ServerRuntimeException from running the corrected config triggers another
                    // round, which sends the newest log tail plus all earlier attempts. After 10
                    // recorded attempts the loop stops and the history is reset.
                    if (debugErrorHitory.size() < 10){
                        debug(isInit);
                    }else {
                        MessageUtil.showError("AI调试以达到最大次数，问题无法解决", mainStage);
                        debugErrorHitory.clear();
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
        clearLogButton.setOnAction(this::_lambda$createLogArea$87);
        // Registering the button with the form generator puts it among the form's controls.
        formGenerator.getAllControls().add(clearLogButton);
        debugButton.getStyleClass().add("outline-button");
        debugButton.setDisable(true);
        debugButton.setOnAction(this::_lambda$createLogArea$88);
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
        // The batch panel initially takes 25% of the width, and the log takes the rest.
        bottomSplitPane.setDividerPositions(0.25); // 批处理面板占25%
        
        // 使用SplitPane将表单区域和底部区域分开
        mainSplitPane.getItems().addAll(formArea, bottomSplitPane);
        
        // 初始化批处理步骤（使用当前选中的任务）
        TaskConfig initialTask = taskTypeComboBox.getValue();
        if (initialTask != null) {
            updateBatchSteps(initialTask);
        }
    }

    private String buildCommandPreview(TaskConfig taskConfig) {
        StringBuilder preview = new StringBuilder();
        if (taskConfig.getBatch() != null) {
            for (int i = 0; i < taskConfig.getBatch().size(); i++) {
                BatchCommand batchCmd = taskConfig.getBatch().get(i);
                preview.append("#步骤 ").append(i + 1).append(": ")
                        .append(batchCmd.getName()).append("\n");
                try {
                    // A null inputContext makes the preview pull its values from the current form
                    // fields.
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

        // Precedence runs from task config variables, to inputContext or form values, to the fixed
        // server_* and model_path entries, with later entries winning. An empty inputContext still
        // skips the form values; only null reads the UI.
        Map<String, String> variables = new HashMap<>();
        // 添加任务配置中的变量
        if (taskConfig.getVariables() != null) {
            for (Map.Entry<String, Object> entry : taskConfig.getVariables().entrySet()) {
                // A null variable value would throw here, because toString is called on it
                // directly.
                variables.put(entry.getKey(), entry.getValue().toString());
            }
        }
        // 添加inputContext中的变量（覆盖同名配置变量）
        if (inputContext != null) {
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
                // The form value comes from the control's toString, so it depends on how
                // DynamicFormGenerator's controls render themselves.
                String value = control.toString();
                variables.put(key, value);
            }
            for (Map.Entry<String, DynamicFormGenerator.FileFieldInfo> entry: formGenerator.getAllFileFieldInfos().entrySet()) {
                // Upload fields resolve to their remote path under /tmp/uploads/, named by
                // fieldName. For example, fieldName "a.png" becomes /tmp/uploads/a.png.
                variables.put(entry.getKey(), "/tmp/uploads/" + entry.getValue().fieldName);
            }
            for (Map.Entry<String, DynamicFormGenerator.MultiFileFieldInfo> entry: formGenerator.getAllMultiFileFieldInfos().entrySet()) {
                try {
                    // Multi-file fields become a JSON array string of remote paths, for example
                    // ["/tmp/uploads/x","/tmp/uploads/y"].
                    variables.put(entry.getKey(), objectMapper.writeValueAsString(entry.getValue().uuidMappings.stream().map(m -> "/tmp/uploads/" + m.fieldName).collect(Collectors.toList())));
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // 添加服务端输出文件变量
        if (taskConfig.getServerOutputFile() != null){
            // These fixed names are added after the config and form variables. A config or form
            // variable with the same name is overwritten by them.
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
        // Variables are replaced in HashMap order, so their relative order is unspecified. A value
        // that itself contains "{name}" may or may not be expanded again.
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // 将 endpoint://名称 替换为对应的端点地址
        Pattern pattern = Pattern.compile("endpoint://([0-9a-zA-Z\\-_\\\\.]+)");
        return pattern.matcher(result).replaceAll(matchResult -> {
            String content = matchResult.group(1);
            return endpoints.get(content);
        });
    }

    private void copyContent(String text) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        appendToLog("已复制到剪贴板");
    }

    private void submitTask(boolean isInit) throws IOException {
        // currentIsInit is recorded even when the checks below reject the submission.
        currentIsInit = isInit;

        // 检查任务是否正在运行
        if (isTaskRunning) {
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
        Path resultDir = Path.of("results");
        if (!Files.exists(resultDir)) {
            Files.createDirectories(resultDir);
        }
        // The running flag is set before any background work starts, so a second click is rejected
        // by the check above.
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
                submitToServer(taskConfig, isInit, false, null, "", runtimesSpinner.getValue());
            } catch (Exception e) {
                if (Thread.currentThread().isInterrupted()) {
                    appendToLog("任务已被用户中断");
                } else {
                    appendToLog("错误: " + e.getMessage());
                    e.printStackTrace();
                }
                // The running flag is cleared here only on failure. A successful run has to clear
                // it inside submitToServer.
                setTaskRunning(false);
            }
        });
    }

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
            // The port must be between 1 and 65535. For example, "0" and "70000" are rejected, and
            // "22" passes.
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

    private void checkRunStatus(){
        // 检查任务是否被中断
        if (Thread.currentThread().isInterrupted()) {
            appendToLog("任务已被中断，停止执行命令");
            return;
        }
    }

    /**
     * Recursively mirrors a local file or directory to server_path. Each child goes under
     * server_path/<this dir's name>, so the top directory name appears only at the children's
     * level. listFiles returning null, for example on an I/O error, throws here.
     */
    private void loopUpload(File file, String server_path) {
        if (file.isDirectory()) {
            sshClient.executeCommandRealtime("mkdir -p " + server_path);
            for (File childFile : Objects.requireNonNull(file.listFiles())) {
                loopUpload(childFile, server_path + "/" + file.getName());
            }
        }else {
            sshClient.uploadFile(file.getAbsolutePath(), server_path);
        }
    }

    /**
     * Runs as a standalone execution: not cooperation, with no input context, an empty step prefix
     * and a single round.
     */
    private void submitToServer(TaskConfig taskConfig, boolean isInit) {
        submitToServer(taskConfig, isInit, false, null, "", 1);
    }

    private void submitToServer(TaskConfig taskConfig, boolean isInit, boolean isCooperation, Map<String, String> inputContext) {
        submitToServer(taskConfig, isInit, isCooperation, inputContext, "", 1);
    }

    private void submitToServer(TaskConfig taskConfig, boolean isInit, boolean isCooperation, Map<String, String> inputContext, final String currentStepPathPrefix, int runtimes) {
        submitToServer(taskConfig, isInit, isCooperation, inputContext, currentStepPathPrefix, runtimes, null);
    }

}
