package com.dralalio.ai.video.agent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.JSchException;
import com.dralalio.ai.video.agent.beans.BatchCommand;
import com.dralalio.ai.video.agent.beans.Cooperation;
import com.dralalio.ai.video.agent.beans.CooperationInput;
import com.dralalio.ai.video.agent.beans.InstallCommand;
import com.dralalio.ai.video.agent.beans.TaskConfig;
import com.dralalio.ai.video.agent.beans.Upload;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import util.FileUtil;
import util.MD5Utils;
import util.TimeUtil;

public class MainV2 extends Application {

    private Hyperlink initButton;
    private ComboBox<TaskConfig> taskTypeComboBox;
    private Stage mainStage;
    private Label statusBar = new Label();
    private Label subLogTitle = new Label();
    private Label runtimesLabel;
    private int currentRunIndex = 1;
    private HistoryManager historyManager;

    private TextField serverAddressField;
    private TextField serverPortField;
    private TextField serverUsernameField;
    private PasswordField serverPasswordField;
    private GpuInstanceManager gpuInstanceManager;

    private boolean academicAccelerationEnabled = true;
    private boolean shutdownAfterTask = false;
    private boolean sshProxyEnabled = false;
    private GpuInstanceManager.GpuInstance currentInstance;
    private GpuInstanceManager.Billing currentBilling;

    private volatile boolean isTaskRunning = false;

    private final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();

    private ObjectMapper objectMapper = new ObjectMapper();

    // 保存动态表单生成器的引用
    private DynamicFormGenerator formGenerator;

    // AI调试器相关组件
    private final Button debugButton = new Button("AI调试器");
    private final List<String> debugErrorHitory = new ArrayList<>();
    private final Map<String, String> endpoints = new HashMap<>();

    private SimpleSSHClient sshClient;
    private SimpleSSHClient lsnSshClient;

    /**
     * 提交任务到服务器（支持合作组件）
     */
    private void submitToServer(TaskConfig taskConfig, boolean isInit, boolean isCooperation, Map<String, String> inputContext, String currentStepPathPrefix, int runtimes, String currentCooperationId) {
        String outputPath = null;
        String preprocess = academicAccelerationEnabled ? "export HTTP_PROXY=http://172.17.0.1:1081 && export HTTPS_PROXY=http://172.17.0.1:1081" : "unset HTTP_PROXY HTTPS_PROXY";
        preprocess += " && CUDA_HOME=$HOME/miniconda3/envs/{ENV_NAME} && export PATH=${CUDA_HOME}/bin:$HOME/miniconda3/bin:${PATH} && export LD_LIBRARY_PATH=${CUDA_HOME}/lib64:${LD_LIBRARY_PATH} &&  export DEBIAN_FRONTEND=noninteractive && export ORT_DISABLE_THREAD_AFFINITY=1 && export ORT_DISABLE_SPIN_WAIT=1 && export ORT_DISABLE_AFFINITY=1 && export ORT_DISABLE_ALL_SPIN=1 && export OMP_DISABLE_AFFINITY=1 && export OMP_NUM_THREADS=1 && KMP_AFFINITY=disabled";
        if (!isCooperation) {
            endpoints.clear();
            Platform.runLater(() -> debugButton.setDisable(true));
            String host = serverAddressField.getText();
            String username = serverUsernameField.getText();
            String password = serverPasswordField.getText();
            int port = Integer.parseInt(serverPortField.getText());
            sshClient = new SimpleSSHClient(host, port, username, password);
            lsnSshClient = new SimpleSSHClient(host, port, username, password);
            sshClient.setLogCallback(logQueue::offer);
            lsnSshClient.setLogCallback(logQueue::offer);
            if (sshProxyEnabled) {
                sshClient.openProxy();
                lsnSshClient.openProxy();
            }
            if (lsnSshClient.connect()) {
                lsnSshClient.executeCommandRealtime(preprocess + " && apt-get update && apt-get install python3 python3-pip -y && apt-get install -y --no-install-recommends openssh-client && pip3 install psutil --break-system-packages", true);
                new Thread(() -> {
                    try {
                        long startTime = System.currentTimeMillis();
                        while (lsnSshClient.isActivated()) {
                            String count = lsnSshClient.executeCommand("python3 -c \"import psutil,os;c=psutil.cpu_percent(interval=0.2);m=psutil.virtual_memory();d=psutil.disk_usage('/');g='GPU:None';x=os.popen('nvidia-smi --query-gpu=utilization.gpu --format=csv,noheader,nounits 2>/dev/null|head -1').read().strip();g=f'GPU:{x}%' if x and x.isdigit() else g;print(f'CPU:{c:.1f}%  内存:{m.percent:.1f}%  硬盘:{d.percent:.1f}% {g}')\"");
                            Platform.runLater(() -> statusBar.setText(count.trim() + " / " + TimeUtil.timeDisplay(System.currentTimeMillis() - startTime).trim()));
                            try {
                                Thread.sleep(1000);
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
            if (isCooperation || sshClient.connect()) {
                // 计算安装配置的哈希，用于判断服务器是否需要初始化
                String installHash = MD5Utils.EncoderByMd5(objectMapper.writeValueAsString(taskConfig.getInstalls()));
                // 切换apt镜像源（仅在非合作组件时执行）
                if (!isCooperation) {
                    String flag = academicAccelerationEnabled ? "true" : "false";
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
                        if (upload.getInit_only() != null && upload.getInit_only() && !isInit) {
                            continue;
                        }
                        File localFile = Path.of("task_configs").resolve(upload.getSource_path()).toFile();
                        String server_path = upload.getServer_path();
                        List<String> pathList = new ArrayList<>(List.of(upload.getServer_path().split("/")));
                        if (pathList.size() > 2) {
                            pathList.remove(pathList.size() - 1);
                        }
                        sshClient.executeCommandRealtime("mkdir -p " + String.join("/", pathList), true);
                        loopUpload(localFile, processCommandTemplate(server_path, taskConfig, inputContext));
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
                    sshClient.executeCommandRealtime("echo \"" + installHash + "\" > $HOME/" + taskConfig.getApp_id() + ".txt", true);
                    appendToLog("服务器初始化完毕！\n");
                    if (!isCooperation && debugErrorHitory.isEmpty() && !isTaskRunning) {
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
                    String serverInstallHash = sshClient.executeCommand("cat $HOME/" + taskConfig.getApp_id() + ".txt 2>/dev/null || true").trim();
                    if (!serverInstallHash.equals(installHash)) {
                        if (isCooperation) {
                            submitToServer(taskConfig, true, true, inputContext, currentStepPathPrefix, 1);
                        } else if (!taskConfig.isCooperation()) {
                            appendToLog("服务器需要进行初始化操作");
                            if (debugErrorHitory.isEmpty()) {
                                Platform.runLater(() -> initButton.fire());
                            }
                            return;
                        }
                    }
                    if (!isCooperation) {
                        sshClient.executeCommand("mkdir -p /tmp/uploads");
                        if (taskConfig.getServerOutputFile() != null && !taskConfig.getServerOutputFile().trim().isEmpty()) {
                            sshClient.executeCommand("mkdir -p " + new File(taskConfig.getServerOutputFile()).getParentFile().getAbsolutePath());
                        }
                        if (taskConfig.getServerOutputDir() != null && !taskConfig.getServerOutputDir().trim().isEmpty()) {
                            sshClient.executeCommand("mkdir -p " + taskConfig.getServerOutputDir());
                        }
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
                    String server_output_file = taskConfig.getServerOutputFile();
                    String server_output_dir = taskConfig.getServerOutputDir();
                    // 用于跟踪已执行的步骤，防止重复执行
                    Set<String> executedSteps = new HashSet<>();
                    // 循环执行
                    for (int i = 0; i < runtimes; i++) {
                        boolean isLastRun = (i == runtimes - 1);
                        int finalI = i;
                        if (!isCooperation) {
                            this.currentRunIndex = finalI + 1;
                        }
                        Platform.runLater(() -> runtimesLabel.setText(this.currentRunIndex + "/" + runtimes));
                        if (!isCooperation) {
                            Platform.runLater(this::resetBatchStepsStatus);
                        }
                        labelExecuteBatch:
                        for (int j = 0; j < taskConfig.getBatch().size(); j++) {
                            int currentBatchIndex = j + 1;
                            BatchCommand batchCmd = taskConfig.getBatch().get(j);
                            String currentStepPath = currentStepPathPrefix.isEmpty() ?
                                    String.valueOf(currentBatchIndex) :
                                    currentStepPathPrefix + "." + currentBatchIndex;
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
                            Cooperation cooperation = batchCmd.getCooperation();
                            if (cooperation != null) {
                                String app_id = cooperation.getApp_id();
                                TaskConfig cooperationTaskConfig = taskTypeComboBox.getItems().stream().filter(t -> t.getApp_id().equals(app_id)).findFirst().orElse(null);
                                if (cooperationTaskConfig == null) {
                                    throw new RuntimeException("协作组件" + app_id + "不存在");
                                }
                                List<CooperationInput> inputs = cooperation.getInputs();
                                Map<String, String> cooperationInputContext = new HashMap<>();
                                for (CooperationInput input : inputs) {
                                    String field = input.getField_name();
                                    String value = input.getValue();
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
                                submitToServer(cooperationTaskConfig, false, true, cooperationInputContext, currentStepPath, 1, cooperationId);
                                Platform.runLater(() -> updateBatchStepStatus(currentStepPath, BatchStepItem.StepStatus.COMPLETED));
                            } else {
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
                                            continue labelExecuteBatch;
                                        }
                                    }
                                }
                                commands.clear();
                                commands.add(preprocess.replace("{ENV_NAME}", batchCmd.getEnv_name()));
                                commands.add("export PYTORCH_CUDA_ALLOC_CONF=expandable_segments:True");
                                commands.add("export PYTORCH_ALLOC_CONF=expandable_segments:True");
                                commands.add("export TORCH_CUDA_MATH_BF16_ENABLED=1");
                                commands.add("export TORCH_CUDNN_TF32_ALLOWED=1");
                                commands.add("export TORCHINDUCTOR_MAX_AUTOTUNE=1");
                                List<String> cmds = batchCmd.getCommands();
                                for (String cmd : cmds) {
                                    String cmd_ = processCommandTemplate(cmd, taskConfig, inputContext);
                                    commands.add(cmd_);
                                }
                                String base64Script = Base64.getEncoder().encodeToString(("#!/bin/bash\nset -e\n" + String.join("\n", commands)).getBytes(StandardCharsets.UTF_8));
                                String runScript = "echo '" + base64Script + "' | base64 -d > \"conda_task_script.sh\"";
                                sshClient.executeCommandRealtime(runScript, true);
                                sshClient.executeCommandRealtime(preprocess + " && conda run --no-capture-output -n " + batchCmd.getEnv_name() + " bash conda_task_script.sh", true);
                                Platform.runLater(() -> updateBatchStepStatus(currentStepPath, BatchStepItem.StepStatus.COMPLETED));
                            }
                        }
                        if (taskConfig.getEndpoint() != null && !taskConfig.getEndpoint().trim().isEmpty()) {
                            String endPoint = processCommandTemplate(taskConfig.getEndpoint(), taskConfig, inputContext).trim();
                            String encodedCmd = Base64.getEncoder().encodeToString(endPoint.getBytes(StandardCharsets.UTF_8));
                            String finalCommand = "echo " + encodedCmd + " | base64 -d | bash";
                            String result = sshClient.executeCommand(finalCommand);
                            String endpointKey;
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
                        if (!isCooperation) {
                            if (taskConfig.getServerOutput() != null && !taskConfig.getServerOutput().trim().isEmpty()) {
                                String checkCmd = "[ -f \"" + taskConfig.getServerOutput() + "\" ] && echo 1 || { [ -d \"" + taskConfig.getServerOutput() + "\" ] && echo 2 || { echo \"Error: Path does not exist\" >&2; exit 1; } }";
                                String result = sshClient.executeCommand(checkCmd).trim();
                                if (result.equals("1")) {
                                    server_output_file = taskConfig.getServerOutput();
                                }
                                if (result.equals("2")) {
                                    server_output_dir = taskConfig.getServerOutput();
                                }
                            }
                            if (server_output_file != null && !server_output_file.trim().isEmpty()) {
                                checkRunStatus();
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
                                String finalOutputPath1 = outputPath;
                                if (isLastRun) {
                                    Platform.runLater(() -> {
                                        ResultViewer resultViewer = new ResultViewer();
                                        resultViewer.initOwner(mainStage);
                                        resultViewer.browse(finalOutputPath1);
                                        resultViewer.showAndWait();
                                        resultViewer.close();
                                    });
                                }
                            } else if (historyManager != null && isLastRun) {
                                historyManager.saveHistory(taskConfig.getApp_id(), taskConfig.getName(), collectFormData());
                            }
                        }
                    }
                }
                Platform.runLater(() -> debugButton.setDisable(true));
            }
        } catch (ServerRuntimeException re) {
            if (debugErrorHitory.isEmpty()) {
                MessageUtil.showError(re.getMessage(), mainStage);
            }
            appendToLog(re.getMessage());
            Platform.runLater(() -> debugButton.setDisable(false));
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> debugButton.setDisable(false));
            if (Thread.currentThread().isInterrupted()) {
                appendToLog("任务已被用户中断");
            } else {
                appendToLog(e.getMessage());
                throw new RuntimeException(e);
            }
        } finally {
            if (!isCooperation) {
                try {
                    sshClient.executeCommand("rm -rf /tmp/uploads/*");
                } catch (Exception ignored) {
                }
                try {
                    sshClient.disconnect();
                } catch (Exception ignored) {
                }
                try {
                    lsnSshClient.disconnect();
                } catch (Exception ignored) {
                }
                setTaskRunning(false);
                Platform.runLater(() -> subLogTitle.setText(""));
            }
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
}
