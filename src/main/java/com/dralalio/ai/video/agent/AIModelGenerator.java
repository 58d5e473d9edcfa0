/*
 * Provides a JavaFX window that creates or edits JSON app-module configs with a chat model. In
 * new-app mode it checks a GitHub or ModelScope URL and fetches the project README. For ModelScope
 * projects it may also fetch a matching GitHub README. It then builds a long prompt, streams the
 * model reply into the log and parses it as JSON. In edit mode it sends an existing config plus a
 * change request instead. The parsed object waits in generatedConfig until Save writes it into
 * task_configs through a file dialog. Worker threads reach the UI only through Platform.runLater.
 */
package com.dralalio.ai.video.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * AI应用模块生成器
 *
 * 功能：
 * 1. 生成新应用：通过URL获取README.md，自动生成配置
 * 2. 编辑应用：修改已有应用的配置
 *
 * 生成的配置符合以下规范：
 * - 顶层字段：app_id, name, description, author, homepage, inputs, endpoint等
 * - inputs：表单字段定义，包括label, field_name, type, default_value等
 * - server_output：输出路径配置
 * - installs：依赖安装命令和环境配置
 * - batch：模型构建、下载、推理命令列表
 * - variables：变量定义，如work_dir
 * - uploads：文件上传配置
 * - model_path：模型存储路径（可选）
 */
public class AIModelGenerator extends Stage {

    /**
     * Resolved relative to this class's package by getResource in initializeStage; if the file is
     * absent the window still opens, just unstyled.
     */
    private static final String STYLE_CSS = "style.css";
    /**
     * Created once per window in the constructor and used only by callAI to stream chat replies.
     */
    private ChatApiClient chatApiClient;
    private ObjectMapper objectMapper = new ObjectMapper();

    // UI组件
    private ComboBox<String> modeComboBox;
    /**
     * The URL label and field are shown only in new-app mode; handleModeChange flips visible and
     * managed together so a hidden row takes no space in the grid.
     */
    private Label urlLabel;
    private TextField urlTextField;
    private Label appLabel;
    /**
     * Filled by loadExistingApps from task_configs and displayed through AppConfigItem.toString;
     * its action handler loads the chosen config into the preview.
     */
    private ComboBox<AppConfigItem> appComboBox;
    /**
     * Free text added to the prompt: optional for new apps, required in edit mode, and filled
     * automatically by configureForErrorDebug.
     */
    private TextArea requirementsArea;
    /**
     * Read-only preview of the loaded or generated config as two-space indented JSON; Save writes
     * generatedConfig, never this text.
     */
    private TextArea resultArea;
    /**
     * Receives every status line and the streamed model output; written only through appendLog
     * (queued) or clearLog (direct).
     */
    private TextArea logArea;
    private ProgressBar progressBar;
    /**
     * When ticked, both generate paths write the prompt to a file and start the external claude
     * command instead of calling chatApiClient. It is read by the worker thread at the moment of
     * generation.
     */
    CheckBox useClaude;
    // 数据存储
    private Map<String, JSONObject> existingAppConfigs = new HashMap<>();
    /**
     * Holds the README fetched by the most recent new-app run.
     */
    private String currentReadmeContent = null;
    /**
     * The config Save will write. It is set after a successful parse. It goes back to null on a
     * mode change, an app switch or a duplicate app_id, so Save cannot write a config that belongs
     * to another app.
     */
    private JSONObject generatedConfig = null;

    // 配置是否已保存
    private boolean configSaved = false;

    // 当前编辑的应用
    private AppConfigItem currentEditingApp = null;

    // 正则表达式
    private static final Pattern GITHUB_PATTERN = Pattern.compile("https://github\\.com/([^/]+)/([^/]+)/?");
    private static final Pattern MODEL_SCOPE_PATTERN = Pattern.compile("https://(?:www\\.)?modelscope\\.cn/(?:models/)?([^/]+)/([^/?#]+)/?");

    /**
     * Builds the whole scene at once, so the window is ready to show and the app list has been
     * read when the constructor returns.
     */
    public AIModelGenerator() {
        this.chatApiClient = new ChatApiClient();
        initializeStage();
    }

    private void initializeStage() {
        setTitle("AI应用模块生成器");

        // 创建主布局
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        // 标题区域
        Label titleLabel = new Label("AI应用模块生成器");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        Label descLabel = new Label("通过开源项目URL自动生成或编辑应用模块配置");

        // 表单区域
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10, 0, 10, 0));

        // 设置列宽：第一列80px，第二列固定780px
        ColumnConstraints col1 = new ColumnConstraints();
        // Labels get 80 px and inputs exactly 780 px. With the 10 px gap and 15 px padding on each
        // side, 80 + 10 + 780 + 30 = 900, the fixed scene width.
        col1.setPrefWidth(80);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPrefWidth(780);
        col2.setMinWidth(780);
        col2.setMaxWidth(780);

        grid.getColumnConstraints().addAll(col1, col2);

        // Each control placed in column 1 increments row, so every label and control pair lands on
        // the next grid row in the order built here.
        int row = 0;

        // 模式选择
        Label modeLabel = new Label("模式:");
        grid.add(modeLabel, 0, row);
        modeComboBox = new ComboBox<>();
        modeComboBox.getItems().addAll("新建应用", "编辑应用");
        modeComboBox.setValue("新建应用");
        modeComboBox.setPrefWidth(780);
        modeComboBox.setMinWidth(780);
        modeComboBox.setMaxWidth(780);
        // Any mode change drops generatedConfig and resets the log; see handleModeChange.
        modeComboBox.setOnAction(e -> handleModeChange());
        grid.add(modeComboBox, 1, row++);

        // URL输入框（用于新建应用）
        urlLabel = new Label("项目网址:");
        grid.add(urlLabel, 0, row);
        urlTextField = new TextField();
        urlTextField.setPromptText("https://github.com/xxx/yyy 或 https://www.modelscope.cn/models/xxx/yyy");
        urlTextField.setPrefWidth(780);
        urlTextField.setMinWidth(780);
        urlTextField.setMaxWidth(780);
        grid.add(urlTextField, 1, row++);

        // 应用选择下拉框（用于编辑应用）
        appLabel = new Label("选择应用:");
        grid.add(appLabel, 0, row);
        appComboBox = new ComboBox<>();
        appComboBox.setPrefWidth(780);
        appComboBox.setMinWidth(780);
        appComboBox.setMaxWidth(780);
        grid.add(appComboBox, 1, row++);
        // Starts hidden and unmanaged because the default mode is new-app; unmanaged keeps the
        // empty row from reserving space.
        appComboBox.setVisible(false);
        appComboBox.setManaged(false);
        appLabel.setVisible(false);
        appLabel.setManaged(false);

        // 应用选择事件：当切换应用时，更新当前编辑的应用和显示配置
        appComboBox.setOnAction(e -> {
            // Also fires when setValue is called in code, as in setSelectedApp and
            // configureForErrorDebug, because a ComboBox raises its action whenever its value
            // changes.
            AppConfigItem selectedApp = appComboBox.getValue();
            if (selectedApp != null) {
                currentEditingApp = selectedApp;
                // 切换应用后，为之前的应用生成的配置不再保存
                generatedConfig = null;
                // 加载并显示配置
                try {
                    // Shows the config as read from disk, not an earlier edit, since
                    // generatedConfig was just cleared.
                    JSONObject config = selectedApp.getConfig();
                    String jsonContent = config.toString(2);
                    resultArea.setText(jsonContent);
                    appendLog("[信息] 已加载应用配置: " + selectedApp.getAppName() + "\n");
                } catch (Exception ex) {
                    appendLog("[错误] 加载配置失败: " + ex.getMessage() + "\n");
                }
            }
        });

        // 需求描述（可选）
        Label reqLabel = new Label("生成提示:");
        grid.add(reqLabel, 0, row);
        requirementsArea = new TextArea();
        requirementsArea.setPromptText("可选：输入配置要求或修改说明");
        requirementsArea.setPrefRowCount(3);
        requirementsArea.setWrapText(true);
        requirementsArea.setPrefWidth(780);
        requirementsArea.setMinWidth(780);
        requirementsArea.setMaxWidth(780);
        grid.add(requirementsArea, 1, row++);

        // 日志区域（黑色背景，绿色字体，深色工业风格）
        Label logLabel = new Label("日志:");
        grid.add(logLabel, 0, row);
        logArea = new TextArea();
        logArea.setEditable(false);
        logArea.setPrefRowCount(8);
        logArea.setPrefWidth(780);
        logArea.setMinWidth(780);
        logArea.setMaxWidth(780);
        logArea.setStyle("-fx-background-color: #000000; -fx-control-inner-background: #000000; " +
                        "-fx-control-inner-background-alt: #000000; -fx-base: #000000; " +
                        "-fx-text-fill: #00E676; -fx-font-family: 'Courier New', monospace; " +
                        "-fx-font-size: 11px;");
        logArea.setText("[日志] 就绪\n");
        grid.add(logArea, 1, row++);

        // 进度条
        progressBar = new ProgressBar();
        progressBar.setProgress(0);
        // Hidden until a generate run calls setProgressVisible(true). Progress steps are 0.1, 0.3,
        // 0.7 and 1.0 for new apps, and 0.3, 0.7 and 1.0 for edits.
        progressBar.setVisible(false);
        progressBar.setPrefWidth(780);
        progressBar.setMaxWidth(780);
        grid.add(progressBar, 1, row++);

        // 结果预览区域
        VBox resultBox = new VBox(5);
        resultBox.setPadding(new Insets(10, 0, 0, 0));

        HBox resultRow = new HBox(10);
        Label resultLabel = new Label("生成结果预览：");
        resultLabel.setStyle("-fx-font-weight: bold;");
        resultLabel.setPrefWidth(80);
        resultLabel.setMinWidth(80);
        resultLabel.setMaxWidth(80);

        resultArea = new TextArea();
        // Not editable, so a result cannot be adjusted by hand before saving; changes must go
        // through another generate run.
        resultArea.setEditable(false);
        resultArea.setPrefRowCount(12);
        resultArea.setPrefWidth(780);
        resultArea.setMinWidth(780);
        resultArea.setMaxWidth(780);
        resultArea.setPromptText("生成的配置文件将显示在这里...");
        resultArea.setStyle("-fx-font-family: 'Courier New', monospace; -fx-font-size: 11px;");
        resultArea.setWrapText(false);

        resultRow.getChildren().addAll(resultLabel, resultArea);
        resultBox.getChildren().add(resultRow);

        // 按钮区域（含"使用Claude Code"复选框）
        HBox buttonBar = new HBox(10);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(10));

        Button generateButton = new Button("立即构建");
        Button saveButton = new Button("保存配置");
        Button closeButton = new Button("关闭");

        // 设置按钮样式类
        generateButton.getStyleClass().add("primary-button");
        saveButton.getStyleClass().add("success-button");
        closeButton.getStyleClass().add("secondary-button");

        // 使用Claude Code复选框
        useClaude = new CheckBox("使用Claude Code");
        buttonBar.getChildren().addAll(useClaude, generateButton, saveButton, closeButton);

        // 事件处理
        generateButton.setOnAction(e -> {
            System.out.println("[DEBUG] Generate button clicked!");
            // handleGenerate runs on a new thread so validation and the worker it starts do not
            // hold the FX thread. Only exceptions that escape handleGenerate itself are caught
            // here. Failures inside generateNewApp and editExistingApp are handled on their own
            // worker threads.
            new Thread(() -> {
                try {
                    handleGenerate();
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        appendLog("[错误] " + ex.getMessage() + "\n");
                        ex.printStackTrace();
                    });
                }
            }).start();
        });

        saveButton.setOnAction(e -> {
            System.out.println("[DEBUG] Save button clicked!");
            // Runs on the FX thread, which the modal FileChooser in handleSave requires.
            handleSave();
        });

        closeButton.setOnAction(e -> {
            System.out.println("[DEBUG] Close button clicked!");
            // Only closes the stage; configSaved stays false unless a save succeeded first.
            close();
        });

        // 主内容区
        VBox mainContent = new VBox(10);
        mainContent.getChildren().addAll(titleLabel, descLabel, grid, resultBox);

        // 整体布局：主要内容在上，分割线，按钮栏在下
        root.getChildren().addAll(mainContent, new Separator(), buttonBar);

        // 禁止调整窗口大小
        setResizable(false);

        // 设置场景
        double formWidth = 900;
        // Fixed 900 by 750 size, paired with setResizable(false) and the fixed column widths
        // above.
        double formHeight = 750;
        Scene scene = new Scene(root, formWidth, formHeight);
        try {
            // getResource returns null when the stylesheet is not on the classpath, so
            // toExternalForm throws and the catch only prints a warning.
            scene.getStylesheets().add(getClass().getResource(STYLE_CSS).toExternalForm());
        } catch (Exception e) {
            System.err.println("Warning: Could not load CSS file: " + e.getMessage());
        }
        setScene(scene);

        // 加载已有应用列表
        loadExistingApps();
    }

    /**
     * 处理模式切换
     */
    private void handleModeChange() {
        // Runs on the FX thread, through the combo action or through setMode and
        // configureForErrorDebug via runLater. clearLog needs this because it touches logArea
        // directly.
        String mode = modeComboBox.getValue();
        // 切换模式后，之前生成的配置不再保存
        generatedConfig = null;

        // Each branch swaps which input row is visible, clears the preview and log, and changes
        // the prompt texts. Only the new-app branch drops currentEditingApp. In edit mode the
        // previous selection stays in appComboBox, and Save keeps using its original file name.
        if ("新建应用".equals(mode)) {
            urlLabel.setVisible(true);
            urlLabel.setManaged(true);
            urlTextField.setVisible(true);
            urlTextField.setManaged(true);
            appLabel.setVisible(false);
            appLabel.setManaged(false);
            appComboBox.setVisible(false);
            appComboBox.setManaged(false);
            requirementsArea.setPromptText("可选：输入额外的配置要求");
            resultArea.clear();
            resultArea.setPromptText("生成的配置文件将显示在这里...");

            // 清空日志和状态
            clearLog();
            appendLog("[模式] 切换到新建应用模式\n");
            currentEditingApp = null;
        } else {
            urlLabel.setVisible(false);
            urlLabel.setManaged(false);
            urlTextField.setVisible(false);
            urlTextField.setManaged(false);
            appLabel.setVisible(true);
            appLabel.setManaged(true);
            appComboBox.setVisible(true);
            appComboBox.setManaged(true);
            requirementsArea.setPromptText("输入修改说明：例如'添加一个输入参数'或'修改安装命令'");
            resultArea.clear();
            resultArea.setPromptText("选择应用后将显示配置内容...");

            // 清空日志和状态
            clearLog();
            appendLog("[模式] 切换到编辑应用模式\n");
        }
    }

    /**
     * 加载已有应用配置
     */
    private void loadExistingApps() {
        // A relative path, resolved against the process working directory. It is the same folder
        // Save opens by default and the claude hand-off writes into.
        File configDir = new File("./task_configs");
        // On a missing directory, or when no JSON files are found, the method returns before
        // clearing. The combo box and existingAppConfigs then keep whatever they held before.
        if (!configDir.exists() || !configDir.isDirectory()) {
            appendLog("[警告] 配置目录不存在: " + configDir.getAbsolutePath() + "\n");
            return;
        }

        // The suffix test ignores case, so App.JSON is included; listFiles returns null on an I/O
        // error, which is handled below like an empty folder.
        File[] configFiles = configDir.listFiles((dir, name) ->
            name.toLowerCase().endsWith(".json"));

        if (configFiles == null || configFiles.length == 0) {
            appendLog("[信息] 未找到现有应用配置\n");
            return;
        }

        // Both collections are rebuilt from disk on every call, so an app_id written by a
        // successful save counts as existing afterwards.
        existingAppConfigs.clear();
        appComboBox.getItems().clear();

        for (File configFile : configFiles) {
            try {
                // A file that fails to read or parse is logged and skipped; the remaining files
                // still load.
                String content = new String(Files.readAllBytes(Paths.get(configFile.getPath())));
                JSONObject config = new JSONObject(content);

                // 跳过工作流配置
                if (config.has("is_cooperation") &&
                    config.getBoolean("is_cooperation")) {
                    // Configs with is_cooperation true are left out of both the list and the
                    // duplicate map, so their app_id never blocks a new app.
                    continue;
                }

                String appId = config.optString("app_id", "");
                // The display name falls back to app_id, and app_id falls back to an empty string.
                String appName = config.optString("name", appId);
                String fileName = configFile.getName();

                AppConfigItem item = new AppConfigItem(appId, appName, config, fileName);
                appComboBox.getItems().add(item);
                // Keyed by app_id. Two files with the same id both appear in the list, but the map
                // keeps only the later one. A file without app_id is stored under the empty key.
                existingAppConfigs.put(appId, config);

            } catch (Exception e) {
                appendLog("[错误] 加载配置文件失败: " + configFile.getName() +
                        " - " + e.getMessage() + "\n");
            }
        }

        // Counts list entries, so skipped workflow configs and unreadable files are not included.
        appendLog("[信息] 已加载 " + appComboBox.getItems().size() +
                 " 个可编辑应用\n");
    }

    /**
     * 处理生成按钮
     */
    private void handleGenerate() {
        // Runs on the thread started by the generate button. Validation failures here only log and
        // return; they raise no alert.
        appendLog("[开始] handleGenerate 被调用\n");
        String mode = modeComboBox.getValue();
        String requirements = requirementsArea.getText().trim();

        appendLog("[调试] 模式: " + mode + "\n");
        appendLog("[调试] URL: " + urlTextField.getText() + "\n");

        if ("新建应用".equals(mode)) {
            String url = urlTextField.getText().trim();
            if (url.isEmpty()) {
                appendLog("[错误] 请输入项目网址\n");
                return;
            }

            // Anything neither pattern fully matches is refused before any network work. A GitHub
            // link with /tree/main appended is one example.
            if (!GITHUB_PATTERN.matcher(url).matches() &&
                !MODEL_SCOPE_PATTERN.matcher(url).matches()) {
                appendLog("[错误] 不支持的网址格式。请输入 GitHub 或 ModelScope 项目网址\n");
                return;
            }

            generateNewApp(url, requirements);

        } else {
            AppConfigItem selectedApp = appComboBox.getValue();
            if (selectedApp == null) {
                appendLog("[错误] 请选择要编辑的应用\n");
                return;
            }

            // Edit mode needs a change request because its prompt carries nothing but the current
            // config and these instructions.
            if (requirements.isEmpty()) {
                appendLog("[错误] 编辑模式下请输入修改要求\n");
                return;
            }

            editExistingApp(selectedApp, requirements);
        }
    }

    /**
     * 生成新应用配置
     */
    private void generateNewApp(String url, String requirements) {
        // Status lines are queued through appendLog, so calling it from the caller's thread and
        // then from the worker keeps their order.
        appendLog("\n[开始] 开始生成新应用配置\n");
        appendLog("[URL] " + url + "\n");
        setProgressVisible(true);

        // The work runs on its own thread. The finally block hides the progress bar however the
        // run ends, including the early return of the claude hand-off.
        new Thread(() -> {
            try {
                // 步骤1：获取README.md
                appendLog("[步骤1/3] 正在获取项目README.md...\n");
                appendLog("[调试] 尝试获取URL: " + url + "\n");
                updateProgress(0.1);
                // A null or empty README throws, so the catch below reports the failure and no
                // prompt is ever sent.
                String readme = ProjectInfoFinder.fetchReadme(url);
                if (readme == null || readme.isEmpty()) {
                    throw new RuntimeException("无法获取README内容，请检查URL是否正确");
                }
                currentReadmeContent = readme;
                appendLog("[成功] README.md获取成功，共 " + readme.length() + " 个字符\n");

                String githubReadme = null;

                // 如果是ModelScope项目，检查是否应该获取GitHub README
                if (url.contains("modelscope.cn")) {
                    // A ModelScope README may link a source repository. Its README is fetched as a
                    // second source only if the repository names agree.
                    appendLog("[检查] 检测到ModelScope项目，搜索GitHub链接...\n");

                    // 提取ModelScope项目名称（作者/项目名）
                    String modelscopeProjectName = "";
                    String msOrg = null;
                    String msProject = null;
                    Matcher modelScopeMatcher = MODEL_SCOPE_PATTERN.matcher(url);
                    // The URL already passed validation, so this normally matches. If it does not,
                    // msOrg and msProject stay null and the name check below fails.
                    if (modelScopeMatcher.matches()) {
                        msOrg = modelScopeMatcher.group(1);
                        msProject = modelScopeMatcher.group(2);
                        modelscopeProjectName = msOrg + "/" + msProject;
                        appendLog("[调试] ModelScope项目: " + modelscopeProjectName + "\n");
                    }

                    // 在README中查找GitHub链接
                    Pattern githubLinkPattern = Pattern.compile("https://github\\.com/([^/\\s)]+)/([^/\\s)]+)");
                    Matcher matcher = githubLinkPattern.matcher(readme);
                    if (matcher.find()) {
                        String githubUrl = matcher.group(0);
                        String githubOrg = matcher.group(1);
                        String githubProject = matcher.group(2);
                        String githubProjectName = githubOrg + "/" + githubProject;

                        appendLog("[发现] 找到GitHub链接: " + githubUrl + "\n");
                        appendLog("[调试] GitHub项目: " + githubProjectName + "\n");

                        // 验证项目名称是否匹配（允许组织名不同，但项目名必须相同）
                        boolean isProjectNameMatch = false;

                        // 验证项目名称匹配度
                        if (msProject != null && msProject.equalsIgnoreCase(githubProject)) {
                            // Only the repository names must agree, ignoring case. ModelScope
                            // acme/Demo and GitHub other/demo match, while acme/demo and
                            // acme/demo-src do not. Equal organisation names only add a log line.
                            isProjectNameMatch = true;
                            appendLog("[验证] ✓ 项目名称匹配: " + msProject + " == " + githubProject + "\n");
                        }

                        // 可选：如果组织名也相同，给出更详细的日志
                        if (msOrg != null && msOrg.equalsIgnoreCase(githubOrg)) {
                            appendLog("[验证] ✓ 组织名称也匹配: " + msOrg + " == " + githubOrg + "\n");
                        } else if (isProjectNameMatch) {
                            appendLog("[验证] ⚠ 组织名称不同，但项目名称相同，继续处理\n");
                        }

                        if (isProjectNameMatch) {
                            // 项目名匹配，获取GitHub README
                            appendLog("[获取] 正在从GitHub获取README.md...\n");
                            try {
                                // Failure here is not fatal. An empty result or an exception
                                // leaves githubReadme null, and the prompt falls back to the
                                // ModelScope README alone.
                                githubReadme = ProjectInfoFinder.fetchReadme(githubUrl);
                                if (githubReadme != null && !githubReadme.isEmpty()) {
                                    appendLog("[成功] GitHub README.md获取成功，共 " +
                                             githubReadme.length() + " 个字符\n");
                                } else {
                                    appendLog("[警告] GitHub README.md为空，将只使用ModelScope的README\n");
                                    githubReadme = null;
                                }
                            } catch (Exception e) {
                                appendLog("[警告] 无法获取GitHub README: " + e.getMessage() + "\n");
                                appendLog("[继续] 将只使用ModelScope的README\n");
                                githubReadme = null;
                            }
                        } else {
                            // 项目名不匹配，跳过
                            appendLog("[跳过] ⚠ 项目名称不匹配！\n");
                            appendLog("[跳过] ModelScope: " + modelscopeProjectName +
                                     " vs GitHub: " + githubProjectName + "\n");
                            appendLog("[跳过] 这不是同一个项目，将只使用ModelScope的README\n");
                        }
                    } else {
                        appendLog("[信息] 未找到GitHub链接，将只使用ModelScope的README\n");
                    }
                }

                // 步骤2：调用AI生成配置
                appendLog("[步骤2/3] 正在调用AI生成配置...\n");
                updateProgress(0.3);

                // A null githubReadme selects the single-README layout in buildNewAppPrompt.
                String appPrompt = buildNewAppPrompt(url, readme, githubReadme, requirements);
                // 使用Claude Code时写出提示文件，在新的命令窗口中启动claude并关闭本窗口
                if(useClaude.isSelected()){
                    // The prompt file has a fixed relative path, so each run overwrites the
                    // previous one. writeString throws if task_configs does not exist, and the
                    // catch below reports that as a failed run.
                    Path filePath = Path.of("task_configs").resolve("claude.app.prompt.md");
                    Files.writeString(filePath, appPrompt + "\n使用中文对话，构建完毕的应用配置保存为[app_id].json");
                    // cmd /c start opens a separate console with task_configs as its working
                    // directory. Nothing waits for it. This window then closes on the FX thread
                    // without setting configSaved, and the prompt asks for the result as
                    // [app_id].json.
                    new ProcessBuilder("cmd", "/c", "start claude "+filePath.toAbsolutePath().toString())
                            .directory(filePath.toFile().getParentFile())
                            .inheritIO()   // 继承父进程的标准输入、输出和错误流
                            .start();
                    Platform.runLater(this::close);
                    return;
                }
                // Blocks this worker until the streamed reply completes or fails; see callAI.
                String aiResponse = callAI(appPrompt);
                appendLog("[成功] AI响应完成\n");

                // 步骤3：解析配置
                appendLog("[步骤3/3] 正在解析配置...\n");
                updateProgress(0.7);

                // The parsed object is stored before the duplicate check. A rejected config is
                // dropped again below, so a later Save cannot write it.
                generatedConfig = parseAIResponse(aiResponse);

                // 检查app_id是否已存在
                String appId = generatedConfig.optString("app_id", "");
                // Compares against the ids loaded from task_configs at open or after a save. A
                // reply without app_id yields the empty string, which is rejected only if some
                // loaded file also lacked app_id.
                if (existingAppConfigs.containsKey(appId)) {
                    generatedConfig = null;
                    throw new RuntimeException("应用ID已存在: " + appId);
                }

                appendLog("[成功] 配置生成完成！\n");
                appendLog("[信息] app_id: " + appId + "\n");
                updateProgress(1.0);

                // 显示结果
                displayResult(generatedConfig.toString(2));
                // If the window was closed in the meantime, showAlert prints to stderr instead of
                // opening a dialog.
                Platform.runLater(() -> showAlert("配置生成成功！", Alert.AlertType.INFORMATION));

            } catch (Exception e) {
                // Failures in fetching, the claude hand-off, the model call, parsing or the
                // duplicate check all end here. Each is logged and shown as an error alert.
                appendLog("[错误] " + e.getMessage() + "\n");
                e.printStackTrace();
                Platform.runLater(() -> showError("生成失败: " + e.getMessage()));
            } finally {
                setProgressVisible(false);
            }
        }).start();
    }

    /**
     * 编辑已有应用配置
     */
    private void editExistingApp(AppConfigItem selectedApp, String requirements) {
        appendLog("\n[开始] 开始编辑应用配置\n");
        appendLog("[应用] " + selectedApp.getAppName() + " (" + selectedApp.getAppId() + ")\n");
        setProgressVisible(true);

        new Thread(() -> {
            try {
                // 获取当前配置
                JSONObject currentConfig = selectedApp.getConfig();

                // 调用AI修改配置
                appendLog("[步骤1/2] 正在调用AI修改配置...\n");
                updateProgress(0.3);

                // Built before the claude check, so both the built-in call and the hand-off
                // receive the same text.
                String editPrompt = buildEditAppPrompt(currentConfig, requirements);

                // 使用Claude Code时写出提示文件，在新的命令窗口中启动claude并关闭本窗口
                if(useClaude.isSelected()){
                    // Same hand-off as in generateNewApp, overwriting the same prompt file. This
                    // window saves nothing on this path.
                    Path filePath = Path.of("task_configs").resolve("claude.app.prompt.md");
                    Files.writeString(filePath, editPrompt + "\n使用中文对话，构建完毕的应用配置保存为[app_id].json");
                    new ProcessBuilder("cmd", "/c", "start claude "+filePath.toAbsolutePath().toString())
                            .directory(filePath.toFile().getParentFile())
                            .inheritIO()   // 继承父进程的标准输入、输出和错误流
                            .start();
                    Platform.runLater(this::close);
                    return;
                }

                String aiResponse = callAI(editPrompt);

                appendLog("[成功] AI响应完成\n");

                // 解析配置
                appendLog("[步骤2/2] 正在解析配置...\n");
                updateProgress(0.7);

                JSONObject newConfig = parseAIResponse(aiResponse);

                // 确保app_id不变
                String oldAppId = currentConfig.optString("app_id", "");
                String newAppId = newConfig.optString("app_id", "");
                // optString gives an empty string for a missing id on either side, so two missing
                // ids pass. Any rename, even a change of case, is rejected, and generatedConfig
                // keeps its earlier value.
                if (!oldAppId.equals(newAppId)) {
                    throw new RuntimeException("不允许修改 app_id（从 '" + oldAppId + "' 改为 '" + newAppId + "'）");
                }

                // Assigned only after the id check passes, so a rejected edit can never be saved.
                generatedConfig = newConfig;

                appendLog("[成功] 配置修改完成！\n");
                updateProgress(1.0);

                // 显示结果
                displayResult(newConfig.toString(2));
                Platform.runLater(() -> showAlert("配置修改成功！", Alert.AlertType.INFORMATION));

            } catch (Exception e) {
                appendLog("[错误] " + e.getMessage() + "\n");
                e.printStackTrace();
                Platform.runLater(() -> showError("修改失败: " + e.getMessage()));
            } finally {
                setProgressVisible(false);
            }
        }).start();
    }

    /**
     * 构建新应用生成的Prompt
     */
    private String buildNewAppPrompt(String url, String readme, String githubReadme, String requirements) {
        // Also logs whether each pattern matched. matches() is called again before the groups are
        // read, so the match runs twice.
        appendLog("[调试] buildNewAppPrompt 开始，URL: " + url + "\n");

        // 从URL提取项目信息
        String projectName = "";
        String orgName = "";

        Matcher githubMatcher = GITHUB_PATTERN.matcher(url);
        appendLog("[调试] GitHub匹配: " + githubMatcher.matches() + "\n");

        if (githubMatcher.matches()) {
            orgName = githubMatcher.group(1);
            projectName = githubMatcher.group(2);
            appendLog("[调试] GitHub解析成功: org=" + orgName + ", project=" + projectName + "\n");
        } else {
            Matcher modelScopeMatcher = MODEL_SCOPE_PATTERN.matcher(url);
            appendLog("[调试] ModelScope匹配: " + modelScopeMatcher.matches() + "\n");

            // handleGenerate already refuses such URLs, so this throw only matters if the method
            // is called with one from elsewhere.
            if (!modelScopeMatcher.matches()) {
                appendLog("[错误] 无法解析项目URL: " + url + "\n");
                throw new RuntimeException("无法解析项目URL。请确保URL格式正确。\n" +
                    "支持的格式：\n- GitHub: https://github.com/org/repo\n- ModelScope: https://www.modelscope.cn/models/org/repo");
            }
            orgName = modelScopeMatcher.group(1);
            projectName = modelScopeMatcher.group(2);
            appendLog("[调试] ModelScope解析成功: org=" + orgName + ", project=" + projectName + "\n");
        }

        String appId = orgName + "-" + projectName;

        StringBuilder prompt = new StringBuilder();
        prompt.append("# 任务：生成AI应用模块配置文件\n\n");

        prompt.append("## 项目信息\n");
        prompt.append("- 项目网址: ").append(url).append("\n");
        prompt.append("- 组织: ").append(orgName).append("\n");
        prompt.append("- 项目名: ").append(projectName).append("\n");
        prompt.append("- 建议的app_id: ").append(appId).append("\n\n");

        prompt.append("## 项目README.md内容\n\n");

        // 如果有GitHub README，说明这是从ModelScope项目找到的
        if (githubReadme != null && !githubReadme.isEmpty()) {
            prompt.append("### 📦 项目来源说明\n\n");
            prompt.append("🎉🎉🎉 **太棒了！这是一个ModelScope项目，但我们成功找到了它的GitHub源码仓库！** 🎉🎉🎉\n\n");
            prompt.append("**为什么这很重要？**\n");
            prompt.append("- ModelScope主要用于模型托管（类似模型卡片），README通常只包含模型介绍\n");
            prompt.append("- GitHub源码仓库包含**完整、详细的安装部署说明**、依赖列表、使用示例\n");
            prompt.append("- **你现在的任务：优先使用GitHub README来生成配置文件！**\n\n");

            prompt.append("⚠️⚠️⚠️ **极其重要的指示** ⚠️⚠️⚠️\n\n");

            prompt.append("1. **installs.commands的生成**：\n");
            prompt.append("   - ✅ 主要参考 **GitHub README** 中的安装说明\n");
            prompt.append("   - ✅ 仔细分析GitHub README的「Installation」、「Setup」、「Quick Start」等章节\n");
            prompt.append("   - ✅ 根据GitHub README生成准确的pip安装命令\n");
            prompt.append("   - ❌ 不要只依赖ModelScope README（太简单）\n\n");

            prompt.append("2. **inputs字段的生成**：\n");
            prompt.append("   - ✅ 主要参考 **GitHub README** 中的参数说明\n");
            prompt.append("   - ✅ 查找GitHub README中的「Arguments」、「Parameters」、「Usage」等章节\n");
            prompt.append("   - ✅ 提取完整、准确的输入参数定义\n\n");

            prompt.append("3. **batch.commands的生成**：\n");
            prompt.append("   - ✅ 主要参考 **GitHub README** 中的推理命令\n");
            prompt.append("   - ✅ 查找GitHub README中的「Inference」、「Run」、「Usage」等章节\n");
            prompt.append("   - ✅ 生成实际可执行的推理命令\n\n");

            prompt.append("4. **homepage字段**：\n");
            prompt.append("   - ✅ 使用ModelScope链接（因为模型托管在ModelScope）\n\n");

            prompt.append("---\n\n");

            prompt.append("### 📄 GitHub项目README（🌟 主要参考 🌟）\n");
            prompt.append("```\n");
            // 限制GitHub README长度，避免prompt过长
            String truncatedGithubReadme = githubReadme;
            // In this layout the GitHub README is cut at 10000 characters and the ModelScope one
            // at 5000, each with a marker line. A 12000-character GitHub README keeps its first
            // 10000 characters.
            if (githubReadme.length() > 10000) {
                truncatedGithubReadme = githubReadme.substring(0, 10000) + "\n... (GitHub README已截断)";
            }
            prompt.append(truncatedGithubReadme);
            prompt.append("\n```\n\n");

            prompt.append("### 📄 ModelScope项目README（📝 补充参考 📝）\n");
            prompt.append("```\n");
            String truncatedModelscopeReadme = readme;
            if (readme.length() > 5000) {
                truncatedModelscopeReadme = readme.substring(0, 5000) + "\n... (ModelScope README已截断)";
            }
            prompt.append(truncatedModelscopeReadme);
            prompt.append("\n```\n\n");

            prompt.append("**📌 总结**：\n");
            prompt.append("- 🎯 重点参考GitHub README生成配置\n");
            prompt.append("- 🎯 ModelScope README仅作补充\n");
            prompt.append("- 🎯 确保配置文件准确、完整、可执行\n\n");
        } else {
            // 没有GitHub README，只使用当前提供的README
            if (url.contains("modelscope.cn")) {
                prompt.append("### 📦 项目来源：ModelScope\n\n");
                prompt.append("**注意**：当前项目来自ModelScope（模型托管平台）\n");
                prompt.append("- 如果README内容不够详细，可能是因为该项目主要用于模型托管，而非源码管理\n");
                prompt.append("- 建议查看该项目是否有对应的GitHub源码仓库\n\n");
            } else {
                prompt.append("### 📦 项目来源：GitHub\n\n");
            }

            prompt.append("### 📄 项目README.md\n");
            prompt.append("```\n");
            // 限制README长度，避免prompt过长
            String truncatedReadme = readme;
            // With a single README the cap is 10000 characters, so a 4000-character README is sent
            // whole.
            if (readme.length() > 10000) {
                truncatedReadme = readme.substring(0, 10000) + "\n... (内容已截断)";
            }
            prompt.append(truncatedReadme);
            prompt.append("\n```\n\n");
        }

        // handleGenerate trimmed this text, so whitespace-only input adds no section.
        if (!requirements.isEmpty()) {
            prompt.append("## 用户额外要求\n");
            prompt.append(requirements).append("\n\n");
        }

        prompt.append("## 配置文件规范\n\n");
        // The spec text is shared with buildEditAppPrompt, so editing buildConfigSpec changes both
        // prompts.
        prompt.append(buildConfigSpec());

        prompt.append("\n## 重要提示\n\n");
        // The numbered rules are instructions to the model only. After the reply, the code checks
        // just that it parses as JSON and that app_id is not already taken.
        prompt.append("1. **app_id必须唯一**: 使用 '").append(appId).append("' 作为app_id，确保不与现有应用冲突\n");
        prompt.append("2. **应用名称规范**: name字段必须严格遵循格式：`项目功能名称[中文]-项目英文名称`\n");
        prompt.append("   - ⚠️⚠️⚠️ **极其重要**：前半部分必须是**纯中文**的功能描述，不能包含英文！\n");
        prompt.append("   - 格式：`[中文功能描述]-[项目英文名]`\n");
        prompt.append("   - 示例1: `图像生成-stable-diffusion`（✅ 正确：前半是中文功能）\n");
        prompt.append("   - 示例2: `文本生成-llama-3`（✅ 正确：前半是中文功能）\n");
        prompt.append("   - 示例3: `语音合成-modelscope-tts`（✅ 正确：前半是中文功能）\n");
        prompt.append("   - ❌ 错误示例：`Stable Diffusion-stable-diffusion`（前半部分含英文）\n");
        prompt.append("   - ❌ 错误示例：`通义万相-Tongyi-Wanxiang`（前半部分是品牌名，不是功能描述）\n");
        prompt.append("   - **生成步骤**：\n");
        prompt.append("     1. 分析项目功能：这个AI模型是做什么的？（如图像生成、文本生成、语音识别等）\n");
        prompt.append("     2. 提取中文功能名：用简洁的中文描述功能（如\"图像生成\"、\"文本生成\"）\n");
        prompt.append("     3. 使用项目英文名：后半部分直接使用项目URL中的英文名称\n");
        prompt.append("3. **准确性优先**: 基于README.md中的实际信息生成配置，不要臆造\n");
        prompt.append("4. **语言要求**: 配置文件中的描述和标签必须使用**中文**\n");
        prompt.append("   - ✅ `description` 字段：使用中文描述应用功能\n");
        prompt.append("   - ✅ `inputs[].label` 字段：使用中文标签（如 \"提示词\" 而不是 \"Prompt\"）\n");
        prompt.append("   - ✅ `inputs[].options[].label` 字段：使用中文选项标签\n");
        prompt.append("   - ❌ 不要使用英文描述（除非是专业术语无法翻译）\n");
        prompt.append("   - 示例: {\"label\": \"提示词\", \"field_name\": \"prompt\", ...}\n\n");
        prompt.append("5. **inputs字段**: 仔细分析README，提取模型的主要输入参数\n");
        prompt.append("   **⚠️⚠️⚠️ 极其重要：仅包含推理（Inference）相关的参数！⚠️⚠️⚠️\n");
        prompt.append("   - ✅ 应该包含：推理时需要用户提供的参数\n");
        prompt.append("     - 提示词/文本输入（prompt, text, input等）\n");
        prompt.append("     - 图像/音频/视频输入文件路径\n");
        prompt.append("     - 推理参数（如temperature, top_k, steps, cfg_scale等）\n");
        prompt.append("     - 输出路径或文件名参数\n");
        prompt.append("   - ❌ 不应该包含：与推理业务无关的参数\n");
        prompt.append("     - 训练相关参数（learning_rate, batch_size, epochs等）\n");
        prompt.append("     - 数据集路径或配置文件路径\n");
        prompt.append("     - 模型保存/导出路径\n");
        prompt.append("     - 调试/日志相关参数\n");
        prompt.append("     - 硬件配置参数（device, num_workers等）\n");
        prompt.append("   - **判断标准**：问自己'用户在推理时需要修改这个参数吗？'如果答案是否定的，就不应该放在inputs中\n");
        prompt.append("   - **示例对比**：\n");
        prompt.append("     - ✅ 正确：prompt（提示词）, image（输入图像）, steps（推理步数）\n");
        prompt.append("     - ❌ 错误：train_batch_size（训练参数）, dataset_path（数据集路径）, output_dir（模型保存目录）\n\n");
        prompt.append("6. **installs字段**: 根据README的安装说明生成依赖安装配置\n");
        prompt.append("   **⚠️⚠️⚠️ 极其重要：禁止使用conda环境创建和激活命令！⚠️⚠️⚠️\n");
        prompt.append("   - ❌ 绝对禁止: `conda create -n xxx python=...`\n");
        prompt.append("   - ❌ 绝对禁止: `conda activate xxx`\n");
        prompt.append("   - ✅ 只使用: `pip install xxx`, `pip install -r requirements.txt`, `mkdir -p`, `git clone`, `cd` 等\n");
        prompt.append("   - 原因: 运行环境已经自动处理了conda环境的创建和激活\n\n");
        prompt.append("   **常见依赖库安装**:\n");
        prompt.append("   - 仔细分析项目类型，智能判断并安装必要的常见AI依赖库\n");
        prompt.append("   - 即使README中只有 `pip install -r requirements.txt`，你也应该在之前预先安装常见依赖\n");
        prompt.append("   - ⚠️⚠️⚠️ **ModelScope项目安装规则**（必须严格遵守）：\n");
        prompt.append("     **步骤1: 安装深度学习框架**（先于modelscope安装）\n");
        prompt.append("     - PyTorch项目: pip install torch torchvision torchaudio --index-url https://download.pytorch.org/whl/cu118\n");
        prompt.append("     - TensorFlow项目: pip install tensorflow==2.13.0\n\n");
        prompt.append("     **步骤2: 根据模型领域安装ModelScope**（必须使用领域安装）\n");
        prompt.append("     - NLP领域: pip install \"modelscope[nlp]\"\n");
        prompt.append("     - CV领域: pip install \"modelscope[cv]\"\n");
        prompt.append("     - Audio领域: pip install \"modelscope[audio]\"\n");
        prompt.append("     - 多模态: pip install \"modelscope[multi-modal]\"\n");
        prompt.append("     - 通用/不确定: pip install \"modelscope[all]\"\n\n");
        prompt.append("     ⚠️ **禁止使用**: pip install modelscope（缺少领域依赖，会导致运行时错误）\n");
        prompt.append("     ✅ **必须使用**: pip install \"modelscope[xxx]\"（xxx为领域名）\n\n");

        prompt.append("7. **batch字段**: 生成执行模型推理的命令\n");
        prompt.append("   ⚠️ **极其重要1：batch数组中每个元素的name字段必须是中文！**\n");
        prompt.append("   - **name字段**: 使用中文描述该步骤的功能（如：\"模型推理\"、\"图像生成\"、\"视频处理\"）\n");
        prompt.append("   - ❌ 不要使用英文（如：\"Inference\", \"Generate\", \"Process\"）\n");
        prompt.append("   ⚠️ **极其重要3：推理程序构建方式** \n");
        prompt.append("   - ❌ **禁止在installs阶段构建推理程序**：installs.commands只负责环境配置和依赖安装\n");
        prompt.append("   - ✅ **必须在batch.commands中直接执行推理命令**\n");
        prompt.append("   - **原因**：\n");
        prompt.append("     1. installs阶段只执行一次，batch阶段每次任务都会执行\n");
        prompt.append("     2. 确保推理使用最新的参数值\n");
        prompt.append("     3. 避免硬编码导致的参数引用错误\n");
        prompt.append("   - **推理执行方式**（根据模型选择）：\n");
        prompt.append("     **方式1：直接使用shell命令（推荐，适用于简单推理）**\n");
        prompt.append("     ```\n");
        prompt.append("     # ModelScope pipeline方式\n");
        prompt.append("     python -c \"");
        prompt.append("     from modelscope.pipelines import pipeline;");
        prompt.append("     pipe = pipeline('task-name', 'model-id');");
        prompt.append("     result = pipe('{image_path}');");
        prompt.append("     print(result)");
        prompt.append("     \" > {server_output}/result.txt");
        prompt.append("     ```");
        prompt.append("     **方式2：使用shell脚本工具（如ffmpeg、imagemagick等）**\n");
        prompt.append("     ```");
        prompt.append("     # 视频处理示例\n");
        prompt.append("     ffmpeg -i {input_video} -vf scale=1920:1080 {server_output}/output.mp4\n");
        prompt.append("     ```\n");
        prompt.append("     **方式3：复杂逻辑才创建脚本文件（特殊情况）**\n");
        prompt.append("     ```\n");
        prompt.append("     # 仅当逻辑复杂时才创建脚本\n");
        prompt.append("     cat > run.sh << 'EOF'\n");
        prompt.append("     #!/bin/bash\n");
        prompt.append("     step1_output=$(step1_command)\n");
        prompt.append("     step2_command $step1_output\n");
        prompt.append("     EOF\n");
        prompt.append("     chmod +x run.sh && ./run.sh\n");
        prompt.append("     ```\n");
        prompt.append("   - **参数传递规则**（规避bash转义错误）：\n");
        prompt.append("     - ✅ **优先使用python -c**：代码简洁，无需创建文件\n");
        prompt.append("     - ✅ **直接引用变量**：在-c参数中直接使用{variable}\n");
        prompt.append("     - ✅ **使用双引号包裹**：防止参数中的空格破坏命令结构\n");
        prompt.append("     - ❌ **避免在heredoc内使用{variable}**：容易转义错误\n");
        prompt.append("   - **python -c代码质量要求**：\n");
        prompt.append("     - ✅ 简洁明了：只包含必要的导入和核心逻辑\n");
        prompt.append("     - ✅ 清晰可读：使用有意义的变量名\n");
        prompt.append("     - ✅ 输出到文件：使用 > 或 >> 将结果写入{server_output}\n");
        prompt.append("     - ✅ 基本错误处理：添加try-except处理关键操作\n");
        prompt.append("     mkdir -p {work_dir}    # 创建新工作目录\n");
        prompt.append("     ```\n");
        prompt.append("   - **batch.commands第一个命令**：处理server_output\n");
        prompt.append("     ```\n");
        prompt.append("     # 作为目录（多文件输出）\n");
        prompt.append("     rm -rf {server_output}\n");
        prompt.append("     mkdir -p {server_output}\n");
        prompt.append("     \n");
        prompt.append("     # 作为文件（单文件输出）\n");
        prompt.append("     mkdir -p $(dirname {server_output})\n");
        prompt.append("     ```\n");
        prompt.append("   - **判断标准**：\n");
        prompt.append("     - 多文件输出→作为目录处理\n");
        prompt.append("     - 单文件输出→作为文件处理\n");
        prompt.append("     - 不确定时默认作为目录处理\n\n");
        prompt.append("8. **endpoint字段输出要求**: 根据输出类型选择合适的命令\n");
        prompt.append("   - **作用**: 告诉前端软件生成结果的文件路径、目录路径或文本内容\n");
        prompt.append("   - **使用规则**（根据输出类型选择）:\n\n");
        prompt.append("     **情况A：输出文本文件（推荐使用cat直接输出内容）**\n");
        prompt.append("     - 适用场景：推理结果保存为.txt、.json、.md等文本文件\n");
        prompt.append("     - 使用方式: `cat {文本文件路径}`\n");
        prompt.append("     - 示例:\n");
        prompt.append("       ```\n");
        prompt.append("       # 输出单个文本文件内容\n");
        prompt.append("       cat \\\"{server_output}/result.txt\\\"\n");
        prompt.append("       \n");
        prompt.append("       # 输出JSON文件内容\n");
        prompt.append("       cat \\\"{server_output}/output.json\\\"\n");
        prompt.append("       ```\n");
        prompt.append("     - 优点：前端直接获取文本内容，无需再次读取文件\n\n");
        prompt.append("     **情况B：输出二进制文件或目录（使用echo输出路径）**\n");
        prompt.append("     - 适用场景：图片、视频、音频、模型文件等二进制文件，或多文件目录\n");
        prompt.append("     - 使用方式: `echo {文件/目录路径}`\n");
        prompt.append("     - 示例:\n");
        prompt.append("       ```\n");
        prompt.append("       # 输出图片路径\n");
        prompt.append("       echo \\\"{server_output}/image.png\\\"\n");
        prompt.append("       \n");
        prompt.append("       # 输出视频路径\n");
        prompt.append("       echo \\\"{server_output}/video.mp4\\\"\n");
        prompt.append("       \n");
        prompt.append("       # 输出目录路径\n");
        prompt.append("       echo \\\"{server_output}\\\"\n");
        prompt.append("       \n");
        prompt.append("       # 输出子目录路径\n");
        prompt.append("       echo \\\"{server_output}/frames\\\"\n");
        prompt.append("       ```\n");
        prompt.append("     - 说明：前端根据路径下载或预览文件\n\n");
        prompt.append("   - **判断标准**:\n");
        prompt.append("     1. 文本文件（.txt, .json, .md, .csv, .xml等）→ 使用cat\n");
        prompt.append("     2. 二进制文件（.png, .jpg, .mp4, .mp3, .pth等）→ 使用echo\n");
        prompt.append("     3. 目录（多文件输出）→ 使用echo\n");
        prompt.append("     4. 不确定时默认使用echo（更通用）\n\n");
        prompt.append("9. **文本变量换行处理**: 如果inputs中有textarea类型字段，必须使用特殊方法处理\n");
        prompt.append("   - ⚠️ **极其重要：多行文本直接嵌入命令会导致Shell解析错误！**\n");
        prompt.append("   - **推荐方案1**：使用环境变量传递\n");
        prompt.append("     ```\n");
        prompt.append("     export PROMPT=\"{prompt}\"\n");
        prompt.append("     python inference.py --prompt \"$PROMPT\"\n");
        prompt.append("     ```\n");
        prompt.append("   - **推荐方案2**：使用临时文件传递\n");
        prompt.append("     ```\n");
        prompt.append("     echo \"{prompt}\" > /tmp/prompt.txt\n");
        prompt.append("     python inference.py --prompt-file /tmp/prompt.txt\n");
        prompt.append("     ```\n");
        prompt.append("   - **判断标准**: 检查inputs中是否有type为textarea的字段，如果有则必须使用上述方法\n\n");
        prompt.append("10. **不要包含is_cooperation字段**: 这不是工作流配置\n");
        // The model is asked to reply without fences, and parseAIResponse strips a surrounding
        // fence anyway.
        prompt.append("11. **返回纯JSON**: 不要包含markdown代码块标记，直接返回JSON对象\n\n");

        prompt.append("请现在生成完整的配置文件（纯JSON格式）：");

        return prompt.toString();
    }

    /**
     * 构建编辑应用的Prompt
     */
    private String buildEditAppPrompt(JSONObject currentConfig, String requirements) {
        // The edit prompt is the current config, the user's change request, the shared spec and a
        // short rule list, in that order.
        StringBuilder prompt = new StringBuilder();
        prompt.append("# 任务：修改AI应用模块配置\n\n");

        prompt.append("## 当前配置\n");
        prompt.append("```\n");
        prompt.append(currentConfig.toString(2));
        prompt.append("\n```\n\n");

        prompt.append("## 用户修改要求\n");
        prompt.append(requirements).append("\n\n");

        prompt.append("## 配置文件规范\n\n");
        prompt.append(buildConfigSpec());

        prompt.append("\n## 重要提示\n\n");
        // This is the id editExistingApp later compares against the reply; a missing id shows as
        // empty quotes.
        prompt.append("1. **保持app_id不变**: app_id: '").append(currentConfig.optString("app_id", "")).append("'\n");
        prompt.append("2. **只修改相关部分**: 根据用户要求只修改必要的字段\n");
        prompt.append("3. **保持结构完整**: 返回完整的配置对象，不要省略任何字段\n");
        prompt.append("4. **不要添加is_cooperation字段**: 这不是工作流配置\n");
        prompt.append("5. **返回纯JSON**: 不要包含markdown代码块标记，直接返回JSON对象\n\n");

        prompt.append("请现在生成修改后的完整配置文件（纯JSON格式）：");

        return prompt.toString();
    }

    /**
     * 构建配置文件规范说明
     */
    private String buildConfigSpec() {
        // Builds the same fixed text on every call, with no dependence on window state.
        StringBuilder spec = new StringBuilder();
        spec.append("### JSON结构说明\n\n");
        spec.append("```json\n");
        spec.append("{\n");
        spec.append("  \"app_id\": \"应用唯一标识\",\n");
        spec.append("  \"name\": \"应用名称\",\n");
        spec.append("  \"description\": \"应用描述\",\n");
        spec.append("  \"author\": \"作者\",\n");
        spec.append("  \"homepage\": \"项目主页URL\",\n");
        spec.append("  \"email\": \"联系邮箱（可选）\",\n\n");

        spec.append("  \"inputs\": [\n");
        spec.append("    {\n");
        spec.append("      \"label\": \"参数标签\",\n");
        spec.append("      \"field_name\": \"字段名\",\n");
        spec.append("      \"type\": \"类型（text/textarea/number/select/file）\",\n");
        spec.append("      \"default_value\": \"默认值\",\n");
        spec.append("      \"editable\": true,\n");
        spec.append("      \"required\": true,\n");
        spec.append("      \"options\": [  // 仅select类型需要\n");
        spec.append("        {\"label\": \"选项标签\", \"value\": \"选项值\"}\n");
        spec.append("      ]\n");
        spec.append("    }\n");
        spec.append("  ],\n\n");

        spec.append("  \"variables\": {\n");
        spec.append("    \"work_dir\": \"$HOME/工作目录路径\"\n");
        spec.append("  },\n\n");

        spec.append("  \"server_output\": \"输出路径\",\n");
        spec.append("  \"model_path\": \"模型路径（可选）\",\n\n");

        spec.append("  \"installs\": [\n");
        spec.append("    {\n");
        spec.append("      \"env_name\": \"conda环境名\",\n");
        spec.append("      \"python_version\": \"Python版本（如3.10）\",\n");
        spec.append("      \"cuda_version\": \"CUDA版本（如12.1）\",\n");
        spec.append("      \"commands\": [\n");
        spec.append("        \"安装命令1\",\n");
        spec.append("        \"安装命令2\",\n");
        spec.append("        \"...\"\n");
        spec.append("      ]\n");
        spec.append("    }\n");
        spec.append("  ],\n\n");

        spec.append("  \"batch\": [\n");
        spec.append("    {\n");
        spec.append("      \"name\": \"任务名称\",\n");
        spec.append("      \"env_name\": \"使用的conda环境名\",\n");
        spec.append("      \"commands\": [\n");
        spec.append("        \"cd {work_dir}\",\n");
        spec.append("        \"执行命令1\",\n");
        spec.append("        \"执行命令2\",\n");
        spec.append("        \"...\"\n");
        spec.append("      ]\n");
        spec.append("    }\n");
        spec.append("  ],\n\n");

        spec.append("  \"uploads\": [\n");
        spec.append("    {\n");
        spec.append("      \"source_path\": \"本地源文件路径\",\n");
        spec.append("      \"server_path\": \"服务器目标路径\"\n");
        spec.append("    }\n");
        spec.append("  ],\n\n");

        // The escaping makes the prompt show the endpoint example as echo "{server_output}", with
        // the quotes inside the JSON string escaped.
        spec.append("  \"endpoint\": \"echo \\\"{server_output}\\\"\"\n");
        spec.append("}\n");
        spec.append("```\n\n");

        spec.append("### 字段详细说明\n\n");

        spec.append("**inputs类型说明**:\n");
        spec.append("- `text`: 单行文本输入\n");
        spec.append("- `textarea`: 多行文本输入\n");
        spec.append("- `number`: 数字输入\n");
        spec.append("- `select`: 下拉选择（需要提供options）\n");
        spec.append("- `file`: 文件选择\n\n");

        spec.append("**变量替换**:\n");
        spec.append("- `{field_name}`: inputs中定义的字段值\n");
        spec.append("- `{work_dir}`: variables中定义的work_dir\n");
        spec.append("- `{server_output}`: server_output的值\n\n");

        spec.append("**installs.commands常用命令**:\n");
        spec.append("⚠️ **重要**：运行环境已经自动处理了conda环境的创建和激活，**不要包含**以下命令：\n");
        spec.append("- ❌ 不要使用: `conda create -n {env_name} python=...`\n");
        spec.append("- ❌ 不要使用: `conda activate {env_name}`\n");
        spec.append("- ❌ 不要使用: `conda create` 或 `conda activate` 的任何变体\n\n");

        spec.append("**应该使用的命令**：\n");
        spec.append("- ✅ `pip install xxx` - 安装Python包\n");
        spec.append("- ✅ `pip install -r requirements.txt` - 批量安装依赖\n");
        spec.append("- ✅ `mkdir -p {model_path}` - 创建模型缓存目录\n");
        spec.append("- ✅ `rm -rf {work_dir}` - 删除旧工作目录\n");
        spec.append("- ✅ `mkdir -p {work_dir}` - 创建新工作目录\n");
        spec.append("- ✅ `git clone https://xxx {work_dir}` - 克隆项目代码\n");
        spec.append("- ✅ `cd {work_dir}` - 切换到项目目录\n\n");

        spec.append("**常见AI依赖库参考列表**（请根据README和项目类型智能判断需要安装哪些）:\n\n");
        spec.append("**深度学习框架**（通常必装）:\n");
        spec.append("- `torch` (PyTorch) - 大多数AI项目的基础框架\n");
        spec.append("- `torchvision` - 计算机视觉项目\n");
        spec.append("- `torchaudio` - 音频处理项目\n");
        spec.append("- `tensorflow` - 部分项目使用\n");
        spec.append("- `flux` 或 `flax` - JAX生态框架\n\n");

        spec.append("**模型管理和下载**:\n");
        spec.append("- `transformers` - Hugging Face模型库（NLP/CV/多模态项目常用）\n");
        spec.append("- `huggingface_hub[cli]` - Hugging Face CLI工具（模型下载必需）\n");
        spec.append("- `diffusers` - 扩散模型库（图像生成、视频生成项目常用，强烈推荐安装）\n");
        spec.append("- `modelscope[framework]` - ModelScope框架（包含所有必需依赖，ModelScope项目必装）\n");
        spec.append("**图像和视频处理**:\n");
        spec.append("- `diffusers` - 扩散模型项目（图像生成、视频生成）\n");
        spec.append("- `accelerate` - 分布式训练和推理加速\n");
        spec.append("- `opencv-python` - 图像处理基础库\n");
        spec.append("- `pillow` - 图像处理基础库\n");
        spec.append("- `imageio` 或 `imageio-ffmpeg` - 视频处理\n");
        spec.append("- `moviepy` - 视频编辑\n\n");

        spec.append("**音频处理**:\n");
        spec.append("- `librosa` - 音频分析\n");
        spec.append("- `soundfile` - 音频文件读写\n");
        spec.append("- `whisper` - OpenAI语音识别\n\n");

        spec.append("**加速和优化**:\n");
        spec.append("- `flash-attn` - Flash Attention（transformer加速，CUDA编译可能需要时间）\n");
        spec.append("- `xformers` - Transformer优化库\n");
        spec.append("- `bitsandbytes` - 量化支持\n");
        spec.append("- `deepspeed` - 大模型分布式训练\n\n");

        spec.append("**NLP相关**:\n");
        spec.append("- `tokenizers` - 分词器\n");
        spec.append("- `datasets` - Hugging Face数据集\n");
        spec.append("- `sentencepiece` - 分词工具\n\n");

        spec.append("**Web和API**:\n");
        spec.append("- `gradio` - Web界面（很多项目提供Gradio demo）\n");
        spec.append("- `fastapi` - API服务\n");
        spec.append("- `uvicorn` - ASGI服务器\n\n");

        spec.append("**安装策略和顺序**:\n");
        spec.append("1. **分析README**: 仔细阅读README的安装说明，确定项目类型\n");
        spec.append("2. **基础优先**: 先安装 torch、transformers 等基础框架\n");
        spec.append("3. **平台特定**: ModelScope项目需要 `modelscope[framework]`，Hugging Face项目需要 `transformers` 和 `huggingface_hub[cli]`\n");
        spec.append("4. **⚠️ 切记：不要包含conda环境创建和激活命令**，环境已由运行环境自动处理\n");
        spec.append("5. **安装命令示例**:\n");
        spec.append("   ```\n");
        spec.append("   pip install torch torchvision torchaudio --index-url https://download.pytorch.org/whl/cu118\n");
        spec.append("   pip install transformers accelerate diffusers opencv-python\n");
        spec.append("   pip install modelscope[framework]  # 如果是ModelScope项目（必须安装完整框架）\n");
        spec.append("   mkdir -p {work_dir}\n");
        spec.append("   git clone https://github.com/user/repo {work_dir}\n");
        spec.append("   cd {work_dir}\n");
        spec.append("   pip install -r requirements.txt\n");
        spec.append("   ```\n\n");

        spec.append("**依赖判断规则**:\n");
        spec.append("- **扩散模型项目** ( Stable Diffusion、FLUX等): torch, diffusers, transformers, accelerate, opencv-python\n");
        spec.append("- **LLM/文本生成**: torch, transformers, accelerate, tokenizers\n");
        spec.append("- **视频生成**: torch, diffusers, transformers, opencv-python, imageio-ffmpeg\n");
        spec.append("- **音频处理**: torch, transformers, librosa, soundfile\n");
        spec.append("- **计算机视觉**: torch, torchvision, opencv-python, pillow\n\n");

        spec.append("**目录创建要求**:\n");
        spec.append("- ⚠️ **极其重要：配置文件中定义的所有目录路径，必须按照规则提前创建或清理！**\n\n");

        spec.append("**1. model_path（模型存储目录）- 在installs阶段创建**\n");
        spec.append("  - 处理方式：直接创建目录（不删除）\n");
        spec.append("  - 命令：`mkdir -p {model_path}`\n");
        spec.append("  - 示例：`mkdir -p $HOME/.cache/stable-diffusion`\n");
        spec.append("  - 原因：模型文件可以缓存在本地，避免重复下载\n\n");

        spec.append("**2. work_dir（工作目录）- 在installs阶段删除后创建**\n");
        spec.append("  - 处理方式：先删除旧目录，确保全新安装\n");
        spec.append("  - 命令序列：\n");
        spec.append("    ```\n");
        spec.append("    rm -rf {work_dir}\n");
        spec.append("    mkdir -p {work_dir}\n");
        spec.append("    ```\n");
        spec.append("  - 原因：清除旧文件，避免冲突，确保每次都是干净的安装环境\n\n");

        spec.append("**3. server_output（输出路径）- 在batch阶段处理**\n");
        spec.append("  - **情况A：server_output作为目录使用**（多个输出文件）\n");
        spec.append("    - 处理方式：先删除旧目录，再创建新目录\n");
        spec.append("    - 命令序列：\n");
        spec.append("      ```\n");
        spec.append("      rm -rf {server_output}\n");
        spec.append("      mkdir -p {server_output}\n");
        spec.append("      ```\n");
        spec.append("    - 示例：`rm -rf /tmp/output && mkdir -p /tmp/output`\n\n");

        spec.append("  - **情况B：server_output作为文件使用**（单个输出文件）\n");
        spec.append("    - 处理方式：只创建父目录\n");
        spec.append("    - 命令：`mkdir -p $(dirname {server_output})`\n");
        spec.append("    - 示例：`mkdir -p $(dirname /tmp/result.png)`  # 创建/tmp目录\n");
        spec.append("    - 说明：不删除文件，直接覆盖输出文件即可\n\n");

        spec.append("**4. 判断server_output是目录还是文件**:\n");
        spec.append("  - 根据README和推理逻辑判断：\n");
        spec.append("    - 如果推理输出多个文件（视频帧+音频、分割结果等）→ 作为目录\n");
        spec.append("    - 如果推理输出单个文件（生成一张图片、一个文本等）→ 作为文件\n");
        spec.append("  - 当不确定时，默认作为目录处理（更安全）\n\n");

        spec.append("**batch数组字段说明**:\n");
        spec.append("- ⚠️ **极其重要：batch数组中每个元素的name字段必须是中文！**\n");
        spec.append("- **name字段**: 描述该步骤的功能，必须使用中文（如：\"模型推理\"、\"图像生成\"、\"视频处理\"）\n");
        spec.append("- **env_name字段**: 使用的conda环境名称\n");
        spec.append("- **commands字段**: 执行的命令列表\n\n");

        spec.append("**batch.commands注意事项**:\n");
        spec.append("- 第一个命令应该是处理server_output目录/文件\n");
        spec.append("- 第二个命令应该是 `cd {work_dir}`\n");
        spec.append("- 使用 `{field_name}` 引用inputs参数\n");
        spec.append("- 确保命令能实际执行模型推理\n");
        spec.append("- **server_output处理示例**：\n");
        spec.append("  ```\n");
        spec.append("  # 作为目录使用（多文件输出）\n");
        spec.append("  rm -rf {server_output}\n");
        spec.append("  mkdir -p {server_output}\n");
        spec.append("  \n");
        spec.append("  # 作为文件使用（单文件输出）\n");
        spec.append("  mkdir -p $(dirname {server_output})\n");
        spec.append("  ```\n");
        spec.append("**batch.commands推理程序构建规范**:\n");
        spec.append("- ⚠️ **极其重要：推理程序必须在batch阶段执行！**\n");
        spec.append("- ❌ **禁止在installs阶段构建推理程序**\n");
        spec.append("- ✅ **必须在batch.commands中直接执行推理命令**\n\n");

        spec.append("**推荐执行方式**（根据项目类型选择）：\n\n");

        spec.append("**方式1：使用python -c（推荐，适用于Python推理）**\n");
        spec.append("```bash\n");
        spec.append("# batch.commands 示例 - ModelScope项目\n");
        spec.append("[\n");
        spec.append("  \\\"mkdir -p $(dirname {server_output})\\\",\n");
        spec.append("  \\\"python -c \\\\\"from modelscope.pipelines import pipeline; pipe = pipeline('image-captioning', 'model-id'); result = pipe('{image_path}'); print(result)\\\"\"\n");
        spec.append("]\n");
        spec.append("```\n\n");

        spec.append("**方式2：直接使用shell命令（适用于工具类推理）**\n");
        spec.append("```bash\n");
        spec.append("# batch.commands 示例 - 视频处理\n");
        spec.append("[\n");
        spec.append("  \\\"ffmpeg -i {input_video} -vf scale=1920:1080 {server_output}/output.mp4\\\"\n");
        spec.append("]\n");
        spec.append("```\n\n");

        spec.append("**方式3：复杂逻辑才创建脚本文件（仅特殊情况）**\n");
        spec.append("```bash\n");
        spec.append("# 当需要多步骤复杂逻辑时\n");
        spec.append("[\n");
        spec.append("  \\\"cat > process.sh << 'EOF'\\\",\n");
        spec.append("  \\\"#!/bin/bash\\\",\n");
        spec.append("  \\\"step1_output=$(cmd1)\\\",\n");
        spec.append("  \\\"cmd2 $step1_output\\\",\n");
        spec.append("  \\\"EOF\\\",\n");
        spec.append("  \\\"chmod +x process.sh && ./process.sh\\\"\n");
        spec.append("]\n");
        spec.append("```\n\n");

        spec.append("**代码质量要求**:\n");
        spec.append("- ✅ **简洁明了**: 只包含必要的逻辑\n");
        spec.append("- ✅ **清晰可读**: 代码格式规范，易于理解\n");
        spec.append("- ✅ **直接输出**: 使用 > 或 >> 将结果写入{server_output}\n");
        spec.append("- ✅ **错误处理**: 添加基本的try-except（Python）或set -e（Shell）\n\n");

        spec.append("**参数传递规则**（规避bash转义错误）:\n");
        spec.append("- ✅ **优先使用python -c**: 代码简洁，无需创建文件\n");
        spec.append("- ✅ **直接引用变量**: 在python -c中直接使用{variable}\n");
        spec.append("- ✅ **正确转义**: 转义引号和特殊字符\n");
        spec.append("- ❌ **避免heredoc嵌套变量**: 容易产生转义错误\n");
        spec.append("- ❌ **避免复杂嵌套引号**: 保持代码扁平化\n\n");

        spec.append("**必须避免的模式**:\n");
        spec.append("- ❌ 不要在installs阶段创建inference.py\n");
        spec.append("- ❌ 不要在heredoc内使用{variable}变量\n");
        spec.append("- ❌ 不要使用多层嵌套的引号转义\n");
        spec.append("- ✅ 使用python -c直接执行\n");
        spec.append("- ✅ 使用简单的单引号或双引号\n");
        spec.append("- ✅ 保持命令扁平化\n\n");

        spec.append("**endpoint字段输出要求**: 根据输出类型选择合适的命令\n");
        spec.append("- **作用**: 告诉前端软件生成结果的文件路径、目录路径或文本内容\n");
        spec.append("- **使用规则**（根据输出类型选择）:\n\n");

        spec.append("  **情况A：输出文本文件（推荐使用cat直接输出内容）**\n");
        spec.append("  - 适用场景：推理结果保存为.txt、.json、.md等文本文件\n");
        spec.append("  - 使用方式: `cat {文本文件路径}`\n");
        spec.append("  - 示例:\n");
        spec.append("    ```json\n");
        spec.append("    {\n");
        spec.append("      \"server_output\": \"/tmp/output\",\n");
        spec.append("      \"endpoint\": \"cat \\\"{server_output}/result.txt\\\"\"\n");
        spec.append("    }\n");
        spec.append("    ```\n");
        spec.append("  - 优点：前端直接获取文本内容，无需再次读取文件\n\n");

        spec.append("  **情况B：输出二进制文件或目录（使用echo输出路径）**\n");
        spec.append("  - 适用场景：图片、视频、音频、模型文件等二进制文件，或多文件目录\n");
        spec.append("  - 使用方式: `echo {文件/目录路径}`\n");
        spec.append("  - 示例:\n");
        spec.append("    ```json\n");
        spec.append("    {\n");
        spec.append("      \"server_output\": \"/tmp/output\",\n");
        spec.append("      \"endpoint\": \"echo \\\"{server_output}/image.png\\\"\"\n");
        spec.append("    }\n");
        spec.append("    ```\n\n");

        spec.append("- **判断标准**:\n");
        spec.append("  1. 文本文件（.txt, .json, .md, .csv, .xml等）→ 使用cat\n");
        spec.append("  2. 二进制文件（.png, .jpg, .mp4, .mp3, .pth等）→ 使用echo\n");
        spec.append("  3. 目录（多文件输出）→ 使用echo\n");
        spec.append("  4. 不确定时默认使用echo（更通用）\n\n");

        spec.append("**文本变量占位符换行问题**:\n");
        spec.append("- ⚠️ **极其重要：在Python脚本中处理包含换行的文本变量时需要特别小心！**\n");
        spec.append("- **问题**: 当inputs中的文本字段（textarea类型）包含换行符时，直接嵌入命令会导致Shell解析错误\n");
        spec.append("- **错误示例**:\n");
        spec.append("  ```\n");
        spec.append("  python inference.py --prompt \"{prompt}\"  # 如果prompt包含换行会报错\n");
        spec.append("  ```\n");
        spec.append("- **正确处理方式**：\n");
        spec.append("  1. 使用环境变量传递多行文本:\n");
        spec.append("     ```\n");
        spec.append("     export PROMPT=\"{prompt}\"\n");
        spec.append("     python inference.py --prompt \"$PROMPT\"\n");
        spec.append("     ```\n");
        spec.append("  2. 使用临时文件传递多行文本:\n");
        spec.append("     ```\n");
        spec.append("     echo \"{prompt}\" > /tmp/prompt.txt\n");
        spec.append("     python inference.py --prompt-file /tmp/prompt.txt\n");
        spec.append("     ```\n");
        spec.append("  3. 使用printf代替echo（更安全）:\n");
        spec.append("     ```\n");
        spec.append("     printf '%s' \"{prompt}\" > /tmp/prompt.txt\n");
        spec.append("     ```\n");
        spec.append("- **判断标准**: 如果inputs中有textarea类型（可能包含换行），必须使用上述方法处理\n\n");

        return spec.toString();
    }

    /**
     * 调用AI生成配置
     */
    private String callAI(String prompt) throws Exception {
        // Two messages are sent: a fixed system instruction demanding bare JSON, then the
        // assembled prompt as user content.
        List<Map<String, String>> messages = new ArrayList<>();

        // 系统消息
        Map<String, String> systemMessage = new HashMap<>();
        systemMessage.put("role", "system");
        systemMessage.put("content", "你是一个专业的AI应用配置文件生成助手。你的任务是根据开源项目的README生成标准的JSON配置文件。这是一个合法的技术任务，用于自动化部署AI应用。你必须严格按照JSON格式返回配置，不要包含任何markdown标记或其他额外说明。");
        messages.add(systemMessage);

        // 用户消息
        Map<String, String> userMessage = new HashMap<>();
        userMessage.put("role", "user");
        userMessage.put("content", prompt);
        messages.add(userMessage);

        // 使用wait/notify将异步回调转为同步结果
        final String[] result = new String[1];
        // One-element arrays let the callback lambdas store values that this method reads after
        // waiting. result also serves as the monitor for wait and notify.
        final Exception[] exception = new Exception[1];
        final boolean[] completed = new boolean[1];

        // 调用API
        final boolean[] firstChunk = {true};
        appendLog("\n[AI输出] ");
        // Chunks are appended to the log as they arrive, so the log shows the reply live. The
        // completion callback receives a map that carries either an error or the full text. The
        // second argument is passed as true.
        chatApiClient.generateContentStreamWithMessages(
            messages,
            true,
            chunk -> {
                // 流式输出每个文本块
                if (firstChunk[0]) {
                    firstChunk[0] = false;
                }
                appendLog(chunk);
            },
            response -> {
                appendLog("\n");
                // 检查是否有错误
                if (response.containsKey("error")) {
                    // A response with an error key becomes an exception, rethrown on the calling
                    // thread once the wait ends.
                    exception[0] = new Exception("API错误: " + response.get("error"));
                } else {
                    // 获取完整响应内容
                    result[0] = response.get("full_content");
                }
                // 标记完成并唤醒等待线程
                completed[0] = true;
                // completed is set before notify. The waiting loop therefore sees true when it
                // wakes and leaves.
                synchronized (result) {
                    result.notify();
                }
            }
        );

        // 等待异步调用完成
        synchronized (result) {
            // The loop covers spurious wakeups. It also covers a callback that finishes before
            // this block is entered: completed is then already true and wait is skipped.
            while (!completed[0]) {
                try {
                    result.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before wrapping the interruption in a checked
                    // exception, so code further up can still see it.
                    Thread.currentThread().interrupt();
                    throw new Exception("AI调用被中断", e);
                }
            }
        }

        if (exception[0] != null) {
            throw exception[0];
        }

        // The full_content entry from the response map; Map.get gives null if that key was absent.
        return result[0];
    }

    /**
     * 解析AI响应
     */
    private JSONObject parseAIResponse(String response) throws Exception {
        // 尝试提取JSON
        String cleaned = response.trim();

        // 移除markdown代码块标记
        if (cleaned.startsWith("```json")) {
            // Strips a leading ```json (7 characters) or ``` (3 characters), then a trailing ```.
            // Example: ```json, a newline, {"app_id":"a"}, a newline and ``` becomes
            // {"app_id":"a"} after the final trim.
            cleaned = cleaned.substring(7);
        } else if (cleaned.startsWith("```")) {
            cleaned = cleaned.substring(3);
        }
        if (cleaned.endsWith("```")) {
            cleaned = cleaned.substring(0, cleaned.length() - 3);
        }
        cleaned = cleaned.trim();

        try {
            // Any other text around the JSON makes parsing fail; the error keeps the parser's
            // message.
            return new JSONObject(cleaned);
        } catch (Exception e) {
            throw new RuntimeException("无法解析AI响应为JSON: " + e.getMessage());
        }
    }

    /**
     * 处理保存按钮
     */
    private void handleSave() {
        appendLog("[保存] handleSave 被调用\n");
        // Nothing can be saved until a generate run succeeds. Switching mode or app also empties
        // this.
        if (generatedConfig == null) {
            appendLog("[错误] 没有可保存的配置。请先生成配置。\n");
            return;
        }

        // 获取app_id
        String appId = generatedConfig.optString("app_id", "");
        // An empty id blocks saving, because new-app mode names the default file after it.
        if (appId.isEmpty()) {
            appendLog("[错误] 配置缺少app_id字段\n");
            return;
        }

        // 文件保存对话框
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存应用配置");
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("JSON Files", "*.json")
        );

        // 如果是编辑模式，提示使用原文件名
        String mode = modeComboBox.getValue();
        // Edit mode proposes the original file name, so accepting the default overwrites the
        // source file. Otherwise the proposal is app_id.json, for example acme-demo.json.
        if ("编辑应用".equals(mode) && currentEditingApp != null) {
            // 编辑模式：使用原始文件名
            fileChooser.setInitialFileName(currentEditingApp.getOriginalFileName());
        } else {
            // 新建模式：使用 app_id 作为文件名
            fileChooser.setInitialFileName(appId + ".json");
        }

        File initialDir = new File("./task_configs");
        // If task_configs is missing, the chooser opens in its default directory.
        if (initialDir.exists() && initialDir.isDirectory()) {
            fileChooser.setInitialDirectory(initialDir);
        }

        // Blocks until the dialog closes. A null result means cancelled and leaves all state
        // unchanged.
        File file = fileChooser.showSaveDialog(this);
        if (file != null) {
            try {
                // 保存JSON
                String jsonString = generatedConfig.toString(2);
                // Files.write with no open options creates the file or truncates an existing one.
                Files.write(file.toPath(), jsonString.getBytes());

                appendLog("[保存] 配置已保存到: " + file.getAbsolutePath() + "\n");
                showAlert("保存成功！", Alert.AlertType.INFORMATION);

                // 重新加载应用列表
                loadExistingApps();

                // 标记配置已保存
                configSaved = true;

                // 关闭弹窗
                close();

            } catch (Exception e) {
                showError("保存失败: " + e.getMessage());
            }
        }
    }

    /**
     * 检查配置是否已保存
     */
    public boolean isConfigSaved() {
        // True only after handleSave wrote a file. Callers can read it after the window closes to
        // learn whether anything was saved.
        return configSaved;
    }

    /**
     * 显示结果预览
     */
    private void displayResult(String json) {
        // Can be called from worker threads; the text update is queued on the FX thread.
        Platform.runLater(() -> {
            resultArea.setText(json);
        });
    }

    /**
     * 显示错误消息
     */
    private void showError(String message) {
        // Thin wrapper so all error dialogs follow showAlert's rules for a closed window.
        showAlert(message, Alert.AlertType.ERROR);
    }

    /**
     * 安全地显示 Alert
     * 如果窗口未显示，只打印到控制台
     */
    private void showAlert(String message, Alert.AlertType type) {
        // 检查窗口是否正在显示
        if (!this.isShowing()) {
            // 窗口未显示，只打印到控制台
            System.err.println("[Alert] " + type + ": " + message);
            // The isShowing test runs on the calling thread before anything is queued. After the
            // claude hand-off or a save has closed the window, messages go to stderr instead.
            return;
        }

        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(type);
                // Owned by this stage, so the dialog is modal to it; showAndWait returns when the
                // user dismisses it.
                alert.initOwner(this);  // 设置父窗口
                alert.setContentText(message);
                alert.showAndWait();
            } catch (Exception e) {
                // 如果 Alert 显示失败，打印到控制台
                System.err.println("[Alert] 显示失败: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 追加日志
     */
    private void appendLog(String message) {
        Platform.runLater(() -> {
            // Each write is queued, so lines from different threads appear in the order they were
            // queued.
            logArea.appendText(message);
        });
    }

    /**
     * 清空日志并重置状态
     */
    private void clearLog() {
        // Not queued, so it must run on the FX thread, as it does from handleModeChange.
        logArea.clear();
        // Restores the same ready line the window starts with.
        logArea.setText("[日志] 就绪\n");
    }

    /**
     * 设置进度条显示
     */
    private void setProgressVisible(boolean visible) {
        Platform.runLater(() -> {
            // Queued, so workers can toggle it; the bar keeps its last progress value while
            // hidden.
            progressBar.setVisible(visible);
        });
    }

    /**
     * 更新进度条
     */
    private void updateProgress(double progress) {
        Platform.runLater(() -> {
            // Expects a fraction from 0 to 1; generate runs pass fixed steps up to 1.0.
            progressBar.setProgress(progress);
        });
    }

    /**
     * 预设模式
     */
    public void setMode(String mode) {
        Platform.runLater(() -> {
            // Queued, so it can be called before or after the window is shown. handleModeChange
            // also runs, applying the layout and resetting the log and generatedConfig.
            modeComboBox.setValue(mode);
            handleModeChange();
        });
    }

    public void setSelectedApp(String appId) {
        Platform.runLater(() -> {
            // 确保应用列表已加载
            if (appComboBox.getItems().isEmpty()) {
                // Loads the list only if it is still empty, for example when the folder was empty
                // when the window was built.
                loadExistingApps();
            }
            // 查找并选中指定应用
            for (AppConfigItem item : appComboBox.getItems()) {
                // The first item whose id equals appId is selected. setValue fires the combo
                // action, which loads the preview and clears generatedConfig. If no id matches,
                // nothing changes.
                if (item.getAppId().equals(appId)) {
                    appComboBox.setValue(item);
                    currentEditingApp = item;
                    break;
                }
            }
        });
    }

    public void setRequirements(String requirements) {
        Platform.runLater(() -> {
            // Queued after any earlier setMode call; a mode switch does not clear this text, so
            // the order between them is free.
            requirementsArea.setText(requirements);
        });
    }

    /**
     * 获取当前模式
     */
    public String getMode() {
        // Reads the control directly, so it should be called on the FX thread.
        return modeComboBox.getValue();
    }

    /**
     * 获取选中的应用
     */
    public AppConfigItem getSelectedApp() {
        // Returns null when nothing is selected, including in new-app mode before any selection.
        return appComboBox.getValue();
    }

    /**
     * 获取当前提示文本
     */
    public String getRequirements() {
        // Returns the raw text, untrimmed; handleGenerate trims its own copy.
        return requirementsArea.getText();
    }

    /**
     * 配置为错误诊断模式
     * @param appId 应用ID
     * @param errorLog 错误日志内容
     */
    public void configureForErrorDebug(String appId, String errorLog) {
        // Order matters. The mode switch resets layout and state first, then the app is selected,
        // then the request text is filled. A following generate in edit mode then passes the
        // non-empty check and sends the error log as the change request.
        Platform.runLater(() -> {
            // 切换到编辑模式
            modeComboBox.setValue("编辑应用");
            handleModeChange();

            // 确保应用列表已加载
            if (appComboBox.getItems().isEmpty()) {
                loadExistingApps();
            }

            // 选中当前应用
            for (AppConfigItem item : appComboBox.getItems()) {
                if (item.getAppId().equals(appId)) {
                    appComboBox.setValue(item);
                    currentEditingApp = item;
                    break;
                }
            }

            // 构建错误诊断提示
            StringBuilder debugPrompt = new StringBuilder();
            debugPrompt.append("【AI调试模式】\n\n");
            debugPrompt.append("当前应用执行时出现以下错误：\n\n");
            debugPrompt.append("```\n");
            // The error log is placed verbatim in a fenced block. buildEditAppPrompt then sets the
            // whole text under the user's change request.
            debugPrompt.append(errorLog);
            debugPrompt.append("\n```\n\n");
            debugPrompt.append("请分析上述错误信息，并修改配置文件以解决这些问题。\n");
            debugPrompt.append("可能的问题包括：\n");
            debugPrompt.append("- 安装命令错误（缺少依赖、安装顺序错误等）\n");
            debugPrompt.append("- 推理命令错误（命令格式、参数引用等）\n");
            debugPrompt.append("- 目录创建规则不符合要求\n");
            debugPrompt.append("- inputs字段定义不完整或不正确\n");
            debugPrompt.append("- 其他配置问题\n\n");
            debugPrompt.append("请生成修正后的完整配置文件。");

            // 设置到需求描述框
            requirementsArea.setText(debugPrompt.toString());
        });
    }

    /**
     * 应用配置项数据类
     */
    private static class AppConfigItem {
        /**
         * Holds one loaded config with its id, display name and source file name. The config
         * object is the same one existingAppConfigs stores for that id.
         */
        private String appId;
        private String appName;
        private JSONObject config;
        /**
         * Used by handleSave as the default file name in edit mode.
         */
        private String originalFileName;  // 原始文件名

        public AppConfigItem(String appId, String appName, JSONObject config, String originalFileName) {
            this.appId = appId;
            this.appName = appName;
            this.config = config;
            this.originalFileName = originalFileName;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppName() {
            return appName;
        }

        /**
         * Returns the stored object itself; this window only reads it and never changes it.
         */
        public JSONObject getConfig() {
            return config;
        }

        public String getOriginalFileName() {
            return originalFileName;
        }

        @Override
        public String toString() {
            // The text the combo box shows. A config named Demo with id acme-demo appears as Demo
            // (acme-demo).
            return appName + " (" + appId + ")";
        }
    }
}
