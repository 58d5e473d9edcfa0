package com.dralalio.ai.video.agent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dralalio.ai.video.agent.beans.BatchCommand;
import com.dralalio.ai.video.agent.beans.Cooperation;
import com.dralalio.ai.video.agent.beans.InstallCommand;
import com.dralalio.ai.video.agent.beans.TaskConfig;
import com.dralalio.ai.video.agent.beans.Upload;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import util.MD5Utils;

public class MainV2 extends Application {
    private Stage mainStage;
    
    // 记录当前执行的轮次（从1开始）
    private int currentRunIndex = 1;
    // 日志队列，保证日志输出顺序
    private final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();

    // 控制台模块字段
    private TextField serverAddressField;
    private TextField serverPortField;
    private TextField serverUsernameField;
    private PasswordField serverPasswordField;

    // JSON序列化
    private ObjectMapper objectMapper = new ObjectMapper();
    // 是否开启学术加速
    private boolean academicAccelerationEnabled = true;
    // 服务器文件下载，是否开启SSH代理
    private boolean sshProxyEnabled = false;

    private VBox batchStepsPanel;
    private Label runtimesLabel;
    private List<BatchStepItem> batchStepItems = new ArrayList<>();  // 保存批量执行步骤项的引用
    private Spinner<Integer> runtimesSpinner;  // 保存运行次数Spinner的引用
    private ComboBox<TaskConfig> taskTypeComboBox;  // 保存ComboBox引用，用于获取TaskConfig
    private Map<String, BatchStepItem> stepPathMap = new HashMap<>();  // 步骤路径到步骤项的映射

    private final Button debugButton = new Button("AI调试器");

    private final List<String> debugErrorHitory = new ArrayList<>();

    /**
     * Runs the whole server setup over one SSH session: apt sources, Python, uploads and, only
     * when isInit is true, conda plus every install environment. A ServerRuntimeException is
     * rethrown unchanged and other exceptions are wrapped, except when the thread was interrupted,
     * where the method only logs and returns.
     */
    private void submitToServerSequential(TaskConfig taskConfig, boolean isInit) {
        String envHashPath = null;
        SimpleSSHClient sshClient = null;
        SimpleSSHClient lsnSshClient = null;
        try {
            // 使用 SimpleSSHClient 连接服务器
            String host = serverAddressField.getText();
            String username = serverUsernameField.getText();
            String password = serverPasswordField.getText();
            // Throws NumberFormatException on a blank or non-numeric port; that lands in the
            // generic catch below and is rethrown as RuntimeException.
            int port = Integer.parseInt(serverPortField.getText());

            sshClient = new SimpleSSHClient(host, port, username, password);
            sshClient.setLogCallback(logQueue::offer);
            // 开启SSH代理
            if (sshProxyEnabled) sshClient.openProxy();
            // When connect() returns false nothing is run and no exception is raised, so the
            // caller cannot tell a failed connection from a completed run.
            if (sshClient.connect()) {
                // The hash covers only the installs list serialized as JSON, so any change to
                // installs yields a new value, while changes to uploads or batch steps do not.
                String installHash = MD5Utils.EncoderByMd5(objectMapper.writeValueAsString(taskConfig.getInstalls()));
                // {ENV_NAME} is left as a placeholder and replaced per install entry; the commands
                // that use envset unreplaced get a CUDA_HOME path ending in the literal text
                // {ENV_NAME}.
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
                String flag = academicAccelerationEnabled ? "true" : "false";
                // The script goes through String.formatted, so only its single %s is replaced by
                // flag; every literal percent sign must be written as %% (printf '%%s' becomes
                // printf '%s' on the server).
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
                // The script is sent as Base64 and decoded remotely, so its quotes, $ signs and
                // newlines reach sh unchanged instead of being interpreted by the outer shell of
                // the SSH command.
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
                            // source_path is resolved relative to the task_configs folder under
                            // the working directory.
                            File localFile = Path.of("task_configs").resolve(upload.getSource_path()).toFile();
                            String server_path = upload.getServer_path();
                            // 提取路径中的文件名和文件夹
                            List<String> pathList = new ArrayList<>(List.of(upload.getServer_path().split("/")));
                            // 去掉文件名
                            if (pathList.size()>2) pathList.remove(pathList.size()-1);
                            // 创建文件夹，不然会出现上传错误
                            sshClient.executeCommandRealtime("mkdir -p " + String.join("/", pathList), true);
                            // The server path is expanded with processCommandTemplate before
                            // upload, while the mkdir above used the raw, unexpanded path.
                            loopUploadSequential(localFile, processCommandTemplate(server_path, taskConfig, null), sshClient);
                        }
                    }
                }
                // 初始化开发/运行/训练环境
                if (isInit) {
                    sshClient.executeCommandRealtime(envset + " && echo \"HTTP_PROXY = $HTTP_PROXY\" && echo \"HTTPS_PROXY = $HTTPS_PROXY\"", true);
                    sshClient.executeCommandRealtime(envset + " && apt-get install wget git curl -y", true);

                    List<String> commands = new ArrayList<>();
                    // 1) 安装/确保 miniconda
                    commands.add(envset);
                    // "command -v conda ||" installs Miniconda only when conda is not already on
                    // PATH, so re-running init keeps an existing install.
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
                        // condarcContent holds the two characters backslash-n, which echo -e turns
                        // into real newlines when the file is written.
                        commands.add("echo -e \"" + condarcContent + "\" > ~/.condarc");
                        // Making .condarc read-only keeps later conda config calls from rewriting
                        // the mirror list.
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
                    // All conda setup steps are chained with &&, so the first failing step stops
                    // the rest.
                    sshClient.executeCommandRealtime(String.join(" && ", commands), true);
                    // 创建专属的开发/训练环境
                    List<InstallCommand> installCommands = taskConfig.getInstalls();
                    // Throws NullPointerException if installs is null; that is wrapped by the
                    // generic catch.
                    for (InstallCommand installCommand : installCommands) {
                        // 1.创建基础环境
                        commands.clear();
                        commands.add(envset.replace("{ENV_NAME}", installCommand.getEnv_name()));
                        appendToLog("[初始化环境 - " + installCommand.getEnv_name() + "]");
                        // The remove step ends in "|| true", so a missing environment does not
                        // stop the chain; each run then builds the environment from scratch.
                        commands.add("conda info --envs && conda env remove -n " + installCommand.getEnv_name() + " --yes 2>/dev/null || true"
                                + " && CONDA_ALWAYS_YES=true conda create -n " + installCommand.getEnv_name() + " python=" + installCommand.getPython_version() + " cuda-toolkit=" + installCommand.getCuda_version() + " cudnn -c conda-forge -c nvidia -y");
                        sshClient.executeCommandRealtime(String.join(" && ", commands), true);
                        // 2.安装项目
                        commands.clear();
                        commands.add(envset.replace("{ENV_NAME}", installCommand.getEnv_name()));
                        appendToLog("[安装项目 - " + installCommand.getEnv_name() + "]");
                        List<String> install = installCommand.getCommands().stream().map(res -> processCommandTemplate(
                                res, taskConfig, null)).collect(Collectors.toList());
                        commands.addAll(install);
                        // set -e makes the generated script stop at the first failing install
                        // command.
                        String base64Script = Base64.getEncoder().encodeToString(("#!/bin/bash\nset -e\n" + String.join("\n", commands)).getBytes(StandardCharsets.UTF_8));
                        // 3.生成环境脚本
                        sshClient.executeCommandRealtime("echo '" + base64Script + "' | base64 -d > \"conda_init_script.sh\"", true);
                        // 4.环境配置
                        String installCmd = envset + " && conda run --no-capture-output -n " + installCommand.getEnv_name() + " bash conda_init_script.sh";
                        // conda run executes the script inside the named environment;
                        // --no-capture-output streams its output live rather than after it
                        // finishes.
                        sshClient.executeCommandRealtime(installCmd, true);
                    }
                    // 最后将安装配置的哈希写入到远端 $HOME 目录下
                    sshClient.executeCommandRealtime("echo \"" + installHash + "\" > $HOME/" + taskConfig.getApp_id() + ".txt", true);
                    appendToLog("服务器初始化完毕！\n");
                }
            }
        } catch (ServerRuntimeException re) {
            // The error dialog is shown only while the debug history is empty; after that the
            // message goes to the log alone.
            if (debugErrorHitory.isEmpty()) {
                MessageUtil.showError(re.getMessage(), mainStage);
            }
            appendToLog(re.getMessage());
            // Button state is changed through Platform.runLater because this method runs off the
            // JavaFX thread.
            Platform.runLater(() -> debugButton.setDisable(false));
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> debugButton.setDisable(false));
            // An interrupt is treated as a user cancel: logged and not rethrown.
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
            if (lsnSshClient != null) {
                try {
                    lsnSshClient.disconnect();
                } catch (Exception _) {}
            }
        }
    }

    /**
     * 上传文件/文件夹（文件夹递归上传）
     */
    private void loopUploadSequential(File file, String server_path, SimpleSSHClient sshClient) {
        if (file.isDirectory()) {
            // 更新远端文件夹
            sshClient.executeCommandRealtime("mkdir -p " + server_path);
            // 递归上传文件夹内容
            for (File childFile : Objects.requireNonNull(file.listFiles())) {
                // Children go under server_path/<folder name>, so the folder itself is recreated
                // on the server instead of only its contents. listFiles() returns null on an I/O
                // error, which requireNonNull turns into an exception.
                loopUploadSequential(childFile, server_path + "/" + file.getName(), sshClient);
            }
        } else {
            sshClient.uploadFile(file.getAbsolutePath(), server_path);
        }
    }

    /**
     * 创建批量执行步骤面板
     */
    private VBox createBatchStepsPanel() {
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
        // The label always starts at run 1 of the spinner's value, or of 1 if the spinner has not
        // been created yet.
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
        
        // The ScrollPane must stay at child index 1; updateBatchSteps and showEmptyBatchSteps
        // fetch it by that position. The empty Region sits between title and counter.
        panel.getChildren().addAll(
            new HBox(titleLabel, new Region(), runtimesLabel),
            scrollPane
        );
        
        return panel;
    }

    private int getCurrentRunIndex() {
        return currentRunIndex;
    }

    private void resetCurrentRunIndex() {
        currentRunIndex = 1;
    }

    /**
     * 根据选中的应用更新批量执行步骤
     */
    private void updateBatchSteps(TaskConfig taskConfig) {
        // Does nothing until the panel exists, so it is safe to call before the UI is built.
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
            String stepPath = String.valueOf(indexCounter[0]++);  // 步骤索引从1开始
            // Cooperation steps are looked up among taskTypeComboBox's items, so that combo box
            // must be set before this runs.
            BatchStepItem stepItem = buildStepItem(batchItem, stepPath, 0, taskTypeComboBox.getItems());
            batchStepItems.add(stepItem);
            stepsContainer.getChildren().add(stepItem.getContainer());
            
            // 添加子步骤容器
            if (!stepItem.getChildSteps().isEmpty()) {
                VBox childContainer = stepItem.createChildStepsContainer();
                for (BatchStepItem child : stepItem.getChildSteps()) {
                    childContainer.getChildren().add(child.getContainer());
                    // Grandchildren get their own nested container appended after the child's row,
                    // giving one more indent per level.
                    addChildStepsToContainer(child, childContainer);
                }
                stepsContainer.getChildren().add(childContainer);
            }
        }
        
        // 添加一个占位符来填充剩余空间，确保面板能够延伸到底
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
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
        
        BatchStepItem stepItem = new BatchStepItem(stepName, stepPath, level);
        // Registers each path, such as "2.1.3", so status updates can find the nested row. A
        // repeated path replaces the earlier entry.
        stepPathMap.put(stepPath, stepItem);
        
        // 如果有协作步骤，递归添加子步骤（不递归执行协作流程本身）
        Cooperation cooperation = batchItem.getCooperation();
        if (cooperation != null) {
            String app_id = cooperation.getApp_id();
            // 找到对应的TaskConfig
            TaskConfig cooperationTaskConfig = allTaskConfigs.stream()
                .filter(t -> t.getApp_id().equals(app_id))
                .findFirst()
                .orElse(null);
            
            if (cooperationTaskConfig != null && cooperationTaskConfig.getBatch() != null) {
                // 递归添加子步骤，并为子步骤分配路径
                int[] childIndexCounter = {1};
                // The recursion has no depth guard: two apps that list each other as cooperation
                // would recurse until the stack overflows.
                for (BatchCommand childBatchItem : cooperationTaskConfig.getBatch()) {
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
        // An unknown path is ignored silently, for example after the steps were rebuilt or shown
        // as empty.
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
        updateBatchStepStatus(stepPath, status);
    }

    /**
     * 重置所有步骤状态为待执行
     */
    public void resetBatchStepsStatus() {
        // Resets every nested step too, because the map holds all levels and not just the top
        // ones.
        for (BatchStepItem stepItem : stepPathMap.values()) {
            stepItem.setStatus(BatchStepItem.StepStatus.PENDING);
        }
    }
}
