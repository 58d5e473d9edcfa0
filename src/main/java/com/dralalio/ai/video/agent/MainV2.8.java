package com.dralalio.ai.video.agent;

import com.dralalio.ai.video.agent.beans.TaskConfig;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

// This file shows one section of the MainV2 class. The section holds the event handlers,
// dialog launchers and small UI helpers for the main window: form collection, task running
// state, server and instance actions, and the task list cell. The class uses these members
// declared elsewhere in it:
//   private void handleCloseRequest(WindowEvent e)
//   private void stopCurrentTask()
//   private void refreshTaskList()
//   private void appendToLog(String text)
//   private void showMultiAppInitDialog()
//   private int getCurrentRunIndex()
//   private void updateBatchSteps(TaskConfig taskConfig)
//   private void refreshBillings()
//   private void onBillingSelected(GpuInstanceManager.Billing billing)
//   private void startInstanceMonitoring(String provider, String instanceId)
//   private void operateInstance(String operation)
//   private void updateFormForTaskType(TaskConfig taskConfig)
//   private void copyContent(String text)
//   private void submitTask(boolean isInit) throws IOException
public class MainV2 extends Application {
    private TextArea logArea;
    private Button submitButton;
    private CheckBox academicAccelerationEnabledButton;
    private CheckBox shutdownAfterTaskButton;    // “任务完成后关机”多选框
    private CheckBox sshProxyEnabledButton;
    private Button stopButton;
    private ComboBox<TaskConfig> taskTypeComboBox; // 任务类型选择
    private Button clearLogButton;
    private Stage mainStage;

    private ProgressIndicator taskProgressIndicator;
    private Label runtimesLabel;
    private HistoryManager historyManager; // 历史任务管理器

    private TextField serverAddressField;
    private TextField serverPortField;
    private TextField serverUsernameField;
    private PasswordField serverPasswordField;

    private GpuInstanceManager gpuInstanceManager;

    private ComboBox<GpuInstanceManager.Billing> billingComboBox;

    private boolean academicAccelerationEnabled = true;
    private boolean shutdownAfterTask = false;
    private boolean sshProxyEnabled = false;
    private GpuInstanceManager.GpuInstance currentInstance;
    private GpuInstanceManager.Billing currentBilling;
    private volatile boolean isTaskRunning = false; // 标识任务是否正在运行
    private final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();

    private final Lock logBufferLock = new ReentrantLock(); // 日志缓冲区锁
    // 表单生成器
    private DynamicFormGenerator formGenerator;
    private final StringBuilder logBuffer = new StringBuilder();

    /**
     * 收集当前表单数据
     */
    private Map<String, String> collectFormData() {
        Map<String, String> formData = new HashMap<>();

        try {
            // 收集非文件字段数据
            for (Map.Entry<String, javafx.scene.control.Control> entry :
                    formGenerator.getFormComponents().entrySet()) {

                String key = entry.getKey();
                javafx.scene.control.Control control = entry.getValue();

                if (control instanceof TextField) {
                    formData.put(key, ((TextField) control).getText());
                } else if (control instanceof TextArea) {
                    formData.put(key, ((TextArea) control).getText());
                } else if (control instanceof Spinner) {
                    // The cast is unchecked; a spinner holding a non-Integer type still works here
                    // because only toString() is called on the value.
                    Spinner<Integer> spinner = (Spinner<Integer>) control;
                    formData.put(key, spinner.getValue().toString());
                } else if (control instanceof CheckBox) {
                    formData.put(key, Boolean.toString(((CheckBox) control).isSelected()));
                } else if (control instanceof ComboBox) {
                    ComboBox<String> comboBox = (ComboBox<String>) control;
                    // A ComboBox with nothing selected is stored as an empty string rather than
                    // null, so every combo key is present in the result.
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

        // Failures are only printed, so the caller still gets whatever keys were gathered before
        // the exception, possibly an empty map, and cannot tell it from a complete one.
        return formData;
    }


    /**
     * 设置任务运行状态
     */
    private void setTaskRunning(boolean running) {
        // Everything, including the flag write, runs later on the FX thread, so isTaskRunning()
        // may still return the old value right after this call returns.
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

    public static void main(String[] args) {

        // These prism properties must be set before launch(), because the JavaFX toolkit reads
        // them once at startup.
        System.setProperty("prism.lcdtext", "false");
        System.setProperty("prism.text", "t2k");
        System.setProperty("prism.vsync", "false"); // 禁用垂直同步
        // The common ForkJoinPool reads this property when it is first created, so it must be set
        // before anything touches the pool. Example: 8 processors give 4; 1 processor gives max(1,
        // 0) = 1.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism",
                String.valueOf(Math.max(1, Runtime.getRuntime().availableProcessors() / 2)));

        launch(args);
    }

    /**
     * 将日志末尾内容交给AI模型生成器进行错误调试
     */
    private void onDebugButtonClicked(ActionEvent e) {

        // getSelectedIndex() is -1 when nothing is selected, and get(-1) throws before the null
        // check below can run, so that check only catches a null entry in the list.
        TaskConfig taskConfig = taskTypeComboBox.getItems().get(taskTypeComboBox.getSelectionModel().getSelectedIndex());

        if (taskConfig == null) {
            MessageUtil.showError("请先选择一个应用", mainStage);
            return;
        }

        // 获取当前日志内容
        String logContent = logArea.getText();

        if (logContent != null && !logContent.isEmpty()) {
            // 限制日志长度，只取最后2000个字符
            String errorLog = logContent.length() > 2000 ? logContent.substring(logContent.length() - 2000) : logContent;

            AIModelGenerator generator = new AIModelGenerator();
            generator.initOwner(mainStage);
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
        // This synchronizes on the Lock object's monitor, not through lock(), so it excludes only
        // other code that also uses synchronized on logBufferLock.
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

    private void onExportImageClicked(ActionEvent e) {
        // Assumes a billing is selected; with none, getValue() is null and this throws.
        String provider=billingComboBox.getValue().getProvider();
        String instanceId=billingComboBox.getValue().getInstanceId();

        ExportImageDialog exportImageDialog=new ExportImageDialog(provider,instanceId, PIDUtil.getPid(),taskTypeComboBox.getValue().getApp_id());
        exportImageDialog.initModality(Modality.NONE);
        exportImageDialog.initOwner(mainStage);
        exportImageDialog.show();

    }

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
                // The instance is fetched once before the loop and never fetched again, so the
                // loop waits on a status that cannot change. It gives up after 10 one-second
                // sleeps, about 10 seconds, and then continues anyway.
                while((!gpuInstance.getStatus().equals("migrating"))  && i<10){
                    i++;
                    TimeUnit.SECONDS.sleep(1);
                }

                // Whatever thread runs the callback is blocked by the sleeps above. The monitor
                // window below also uses currentInstance, which must already be set or the call
                // throws.
                this.startInstanceMonitoring(provider,instanceId);

                GpuInstanceManager.GpuInstance.ConnectComponentLog connectComponentLog
                        = currentInstance.getConnectComponentLog();
                LogMonitor logMonitor=new LogMonitor(connectComponentLog.getSystemLogAddress(),
                        connectComponentLog.getInstanceLogAddress());
                logMonitor.setTitle(currentBilling.getProductName());
                logMonitor.initOwner(mainStage);
                logMonitor.show();



            } catch (Exception ex) {
                // Any failure, including an interrupt during the sleep, is rethrown unchecked into
                // whoever invoked the callback.
                throw new RuntimeException(ex);
            }

        });
        importImageDialog.show();

    }

    /**
     * 打开SSH终端按钮点击事件
     */
    private void onSshTerminalClicked(ActionEvent e) {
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
            // The failure is logged first because the rethrow leaves the event handler without
            // further handling.
            throw new RuntimeException(ex);

        }
    }

    private void onCopyPasswordClicked(ActionEvent e) {
        copyContent(serverPasswordField.getText());
    }

    private void onPortFieldChanged(ObservableValue ov, String oldValue, String newValue) {
        // Typed or pasted non-digits are stripped. Setting the text fires this listener again, and
        // the second pass already matches, so it does not loop. An empty value is allowed.
        if (!newValue.matches("\\d*")) {
            serverPortField.setText(newValue.replaceAll("[^\\d]", ""));
        }
    }

    private void onBillingChanged(ObservableValue ov, GpuInstanceManager.Billing oldValue, GpuInstanceManager.Billing newValue) {
        onBillingSelected(newValue);
    }


    private void onPidManagerClicked(ActionEvent e) {
        PidManagerStage pidManagerStage = new PidManagerStage();
        pidManagerStage.initModality(Modality.WINDOW_MODAL);
        pidManagerStage.initOwner(mainStage);
        pidManagerStage.showAndWait();
    }

    private void onWechatPaymentClicked(ActionEvent e) {
        WechatPaymentStage wechatPaymentStage = new WechatPaymentStage(() -> {});
        wechatPaymentStage.initModality(Modality.WINDOW_MODAL);
        wechatPaymentStage.initOwner(mainStage);
        wechatPaymentStage.showAndWait();
    }

    private void onGpuProductFinderClicked(ActionEvent e) {
        GpuProductFinderStage gpuProductFinderStage = new GpuProductFinderStage();
        gpuProductFinderStage.setInstanceCallback(res->{
            refreshBillings();
        });
        gpuProductFinderStage.initModality(Modality.WINDOW_MODAL);
        gpuProductFinderStage.initOwner(mainStage);
        gpuProductFinderStage.showAndWait();
    }

    private void onViewLogsClicked(ActionEvent e) {
        // Assumes an instance and billing are loaded; unlike the edit handler, there is no null
        // check here.
        GpuInstanceManager.GpuInstance.ConnectComponentLog connectComponentLog
                = currentInstance.getConnectComponentLog();
        LogMonitor logMonitor=new LogMonitor(connectComponentLog.getSystemLogAddress(),
                connectComponentLog.getInstanceLogAddress());
        logMonitor.setTitle(currentBilling.getProductName());
        logMonitor.initOwner(mainStage);
        logMonitor.show();
    }

    private void onEditInstanceClicked(ActionEvent e) {
        if(currentInstance==null) {
            MessageUtil.showError("请稍后再试", mainStage);
            return;
        }
        // Provider and instance id come from currentBilling, while ports and disk size come from
        // currentInstance, so the two must describe the same host.
        GpuInstanceEditor gpuInstanceEditor=new GpuInstanceEditor(
                currentBilling.getProvider(),
                currentBilling.getInstanceId(),
                currentInstance.getPortMappings(),
                currentInstance.getRootfsSize()
        );
        gpuInstanceEditor.initOwner(mainStage);
        gpuInstanceEditor.showAndWait();
        // The billing list is reloaded only when the editor reports a change.
        if(gpuInstanceEditor.isChanged()){
            refreshBillings();
        }
    }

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

    private void onSshProxyToggled(ActionEvent e) {
        sshProxyEnabled = sshProxyEnabledButton.isSelected();
    }

    private void onShutdownToggled(ActionEvent e) {
        shutdownAfterTask = shutdownAfterTaskButton.isSelected();
    }

    private void onAcademicToggled(ActionEvent e) {
        academicAccelerationEnabled= academicAccelerationEnabledButton.isSelected();
    }

    private void onMultiAppClicked(ActionEvent e) {
        showMultiAppInitDialog();
    }

    private void onRuntimesChanged(ObservableValue ov, Integer oldValue, Integer newValue) {
        // 更新显示的运行次数
        if (runtimesLabel != null) {
            Platform.runLater(() -> {
                int currentRun = getCurrentRunIndex();
                // 如果任务在运行中，显示当前序号/新次数，否则显示1/新次数
                if (isTaskRunning()) {
                    // The shown run index is clamped so that lowering the count mid-run never
                    // shows more than the new total. Example: run 5 with the count set to 3 shows
                    // "3/3".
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

    private void onStopClicked(ActionEvent e) {
        stopCurrentTask();
    }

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


    private void onTaskTypeSelected(Label appInfo, Hyperlink feedbackDev, Hyperlink homeLink, Label authorLabel, ObservableValue ov, TaskConfig oldValue, TaskConfig newValue) {
        // 选中项为空时直接返回
        if (newValue == null) return;
        // 任务类型变更时，同步更新表单和任务描述
        updateFormForTaskType(newValue);
        appInfo.setText(newValue.getDescription());

        // Handlers are replaced on each selection, so the links always act for the current task,
        // not one selected earlier.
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

    private static void openHomepage(TaskConfig newValue, ActionEvent e) {
        try {
            Desktop.getDesktop().browse(new java.net.URI(newValue.getHomepage()));
        } catch (IOException | URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void openEmail(TaskConfig newValue, ActionEvent e) {
        try {
            Desktop.getDesktop().browse(new java.net.URI("mailto:" +  newValue.getEmail())); // 邮件反馈
        } catch (IOException | URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }


    private void onOpenEditorClicked(ActionEvent e) {
        // 将当前应用配置文件内容Base64编码后在在线编辑器中打开
        try {
            // The file is Base64-encoded, then URL-encoded, because Base64 output can contain '+',
            // '/' and '=', which would break the query string. Large files make very long URLs.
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
        generator.showAndWait();

        if(generator.isConfigSaved()){
            refreshTaskList();
        }

    }


    private void onRefreshTasksClicked(ActionEvent e) {
        refreshTaskList();
    }

    /**
     * This is a raw ListView; the cast below assumes its items are TaskConfig.
     */
    private ListCell createTaskCellFactory(ListView lv) {

        return new ListCell<TaskConfig>() {
            @Override
            protected void updateItem(TaskConfig task, boolean empty) {
                // Cells are reused, so the empty branch must clear text, graphic and style, or an
                // earlier task's look would stay on the cell.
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
                    // A top border is drawn on the first non-workflow item that follows a workflow
                    // item. This assumes workflows come first in the list.
                    if (!isWorkflow) { // 只有非工作流项才需要检查前一项
                        int currentIndex = getIndex();
                        if (currentIndex > 0) {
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
        try {
            // Exceptions are swallowed here, so a failing close handler does not stop the event
            // from being processed.
            handleCloseRequest(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
