package com.dralalio.ai.video.agent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dralalio.ai.video.agent.beans.TaskConfig;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class MainV2 extends Application {


    private TextArea logArea;              // 日志文本区域
    private CheckBox shutdownAfterTaskButton;
    private ComboBox<TaskConfig> taskTypeComboBox;

    // 服务器配置控件
    private TextField serverAddressField;  // 服务器地址输入框
    private TextField serverPortField;     // 服务器端口输入框
    private TextField serverUsernameField; // 服务器用户名输入框
    private PasswordField serverPasswordField; // 服务器密码输入框

    private boolean shutdownAfterTask = false; // 任务完成后是否关机
    private ExecutorService logExecutorService;

    private final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();
    // 日志缓冲区锁，确保线程安全
    private final Lock logBufferLock = new ReentrantLock();

    private ObjectMapper objectMapper = new ObjectMapper();
    private DynamicFormGenerator formGenerator;
    // 日志批量更新机制 - 使用StringBuilder来批量更新日志
    private final StringBuilder logBuffer = new StringBuilder();
    private final AtomicBoolean uiUpdateScheduled = new AtomicBoolean(false);
    private final AtomicInteger logCounter = new AtomicInteger(0);
    private final AtomicLong lastLogUpdateTime = new AtomicLong(0);

    private ScheduledExecutorService logScheduler; // 日志队列调度器


    /**
     * 从配置文件加载配置
     */
    private void loadConfiguration() {
        // The relative path resolves against the process working directory.
        File configFile = new File("ai_video_config.properties");
        if (!configFile.exists()) {
            appendToLog("未找到配置文件，使用默认设置");
            return;
        }

        Properties props = new Properties();
        try (InputStream input = new FileInputStream("ai_video_config.properties")) {
            props.load(input);

            // 加载服务器配置
            serverAddressField.setText(props.getProperty("server.address", "gpu-node.example"));
            serverPortField.setText(props.getProperty("server.port", "63898"));
            serverUsernameField.setText(props.getProperty("server.username", "root"));
            serverPasswordField.setText(props.getProperty("server.password", "YOUR_PASSWORD"));

            // 加载其他配置...
            shutdownAfterTask = Boolean.parseBoolean(props.getProperty("shutdown.after.task", "false"));
            // The checkbox can be null if configuration loads before that control is built.
            if (shutdownAfterTaskButton != null) {
                shutdownAfterTaskButton.setSelected(shutdownAfterTask);
            }

            // 设置任务类型
            String taskTypeName = props.getProperty("task.type");
            if (taskTypeName != null && !taskTypeName.isEmpty()) {
                // The selection is matched by display name; if several task configs share a name,
                // the first wins.
                for (TaskConfig task : taskTypeComboBox.getItems()) {
                    if (taskTypeName.equals(task.getName())) {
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
                            // A value outside the spinner's range is clamped or rejected by its
                            // value factory; non-numeric text leaves the spinner unchanged.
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

                // 尝试从配置中获取文件路径
                String filePath = props.getProperty("file." + key);
                if (filePath != null && !filePath.isEmpty() && control instanceof TextField) {
                    File file = new File(filePath);
                    // File paths that no longer exist are silently dropped and not restored.
                    if (file.exists()) {
                        ((TextField) control).setText(filePath);

                        // 生成文件信息
                        String originalFileName = file.getName();
                        String fileExtension = getFileExtension(originalFileName);
                        // A new random name is generated on each load, so the same file gets a
                        // different name every run.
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
        List<TaskConfig> workflowApps = new ArrayList<>();  // 工作流应用
        List<TaskConfig> normalApps = new ArrayList<>();   // 普通任务

        File configDir = new File("./task_configs");
        if (!configDir.exists() || !configDir.isDirectory()) {
            appendToLog("警告: 任务配置目录不存在: ./task_configs");
            return new ArrayList<>();
        }

        // listFiles returns null on an I/O error, which is handled like an empty directory.
        File[] configFiles = configDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (configFiles == null || configFiles.length == 0) {
            appendToLog("警告: 在目录 ./task_configs 中未找到JSON配置文件");
            return new ArrayList<>();
        }

        for (File configFile : configFiles) {
            try {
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
                // A bad JSON file is skipped and the rest still load.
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
                // getValue can be null if the spinner has no value factory value, which would
                // throw here.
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
        // The current selection is read before setItems, because replacing the items can clear it.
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
                if (task.getName().equals(currentTaskName)) {
                    taskTypeComboBox.setValue(task);
                    break;
                }
            }
        }

        // 如果没有选中任务，默认选择第一个
        if (taskTypeComboBox.getValue() == null && !taskTypes.isEmpty()) {
            // When the list is empty, the combo box stays empty and there is nothing to select.
            taskTypeComboBox.getSelectionModel().selectFirst();
        }

        // 在UI线程中恢复表单值
        Platform.runLater(() -> {
            restoreFormValues(savedValues);
        });

        appendToLog("任务列表已刷新，共加载 " + taskConfigs.size() + " 个任务");
    }

    private void startLogTimer() {
        // 使用单线程调度器
        logScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            // As a daemon thread, it does not keep the JVM alive if shutdownLogTimer is never
            // called.
            Thread t = new Thread(r, "Log-Scheduler");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY); // 降低优先级
            return t;
        });

        // 每100ms处理一次日志队列

        logScheduler.scheduleAtFixedRate(() -> {
            if (!logQueue.isEmpty()) {
                processLogQueue();
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void shutdownLogTimer() {
        if (logScheduler != null) {
            logScheduler.shutdown();
            try {
                // The scheduler's task only hands work to logExecutorService, so two seconds is
                // normally enough; after that any running task is interrupted rather than blocking
                // shutdown.
                if (!logScheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                    logScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the caller can still see that this thread was
                // interrupted while waiting.
                logScheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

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
                boolean shouldFlushNow = logCounter.get() >= 20 ||
                        (currentTime - lastLogUpdateTime.get() > 100);

                // 处理队列中的日志
                while (!logQueue.isEmpty() && processedCount < 100) {
                    // poll can return null if another submitted task emptied the queue between
                    // isEmpty and poll, because several tasks may drain concurrently.
                    String log = logQueue.poll();
                    if (log != null) {
                        batchBuilder.append(processLogEntry(log));
                        processedCount++;
                    }
                }

                // 批量缓冲
                if (batchBuilder.length() > 0) {
                    appendToBuffer(batchBuilder.toString());
                    logCounter.addAndGet(processedCount);

                    // 调度UI更新
                    if (shouldFlushNow) {
                        scheduleUIUpdate();
                        // The counter resets only when a flush is scheduled, so it accumulates
                        // across batches that were not flushed.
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

    private void appendToBuffer(String newText) {
        logBufferLock.lock();
        try {
            // 检查缓冲区大小，避免内存泄漏
            int newLength = logBuffer.length() + newText.length();
            // When the buffer would pass 2,097,152 chars, the oldest text is cut so that, after
            // appending, 524,288 chars remain. For example, with 2,097,000 buffered and 1,000 new,
            // 1,573,712 chars are removed from the front.
            if (newLength > 2_097_152) { // 约2M字符上限
                // 删除最早的内容
                int charsToRemove = newLength - 524_288; // 保留约512K字符
                // If newText alone exceeds 524,288 chars, more would need removing than the buffer
                // holds, so nothing is deleted and the buffer grows past the limit for this
                // append.
                if (charsToRemove > 0 && charsToRemove <= logBuffer.length()) {
                    logBuffer.delete(0, charsToRemove);
                }
            }

            logBuffer.append(newText);
        } finally {
            logBufferLock.unlock();
        }
    }

    private void scheduleUIUpdate() {
        // Only one runLater is pending at a time; further flush requests before it runs are
        // merged, since it reads the whole buffer anyway.
        if (uiUpdateScheduled.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                // Clearing the flag before reading the buffer means text appended during the
                // update schedules a new one instead of being lost.
                uiUpdateScheduled.set(false);
                performUIUpdate();
            });
        }
    }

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

        // Only queued here; the text appears after the next scheduler tick and flush, so it is
        // safe to call from any thread.
        logQueue.offer( text + "\n");
    }

}
