/*
 * Builds a JavaFX chat panel that turns a user's request into a workflow configuration by asking a
 * language model, then loads that configuration onto a WorkflowDesigner canvas. The constructor
 * reads component configs from ./task_configs, folds them into a system prompt, and seeds
 * conversationHistory with that prompt. Each send appends an expanded user turn, flattens the
 * whole history into one prompt string, and streams the reply on a background thread, passing UI
 * changes back through Platform.runLater. The first JSON object found in a finished reply becomes
 * currentWorkflowConfig, which the apply button hands to the designer and which later sends
 * describe to the model as the workflow being edited. Before a config is replaced, and before each
 * apply, the canvas state is pushed onto a bounded snapshot stack that Undo pops.
 */
package com.dralalio.ai.video.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 工作流生成器
 * <p>
 * 支持多轮对话和反复调整工作流
 */
public class AIWorkflowGenerator extends VBox {

    /**
     * Client that streams the model's reply; handleSend calls it from a background thread and
     * passes two callbacks, one for each chunk and one for the final result map.
     */
    private ChatApiClient chatApiClient;
    /**
     * Canvas that this panel reads for snapshots and writes to on apply and undo; the generator
     * never creates or replaces it.
     */
    private WorkflowDesigner workflowDesigner;
    /**
     * Component and workflow configs keyed by app_id, filled by loadAvailableAppConfigs and read
     * only by buildSystemPrompt to list what the model may use.
     */
    private Map<String, JSONObject> availableAppConfigs = new HashMap<>();

    // UI 组件
    private ListView<ChatMessage> chatHistoryList;
    private TextArea inputArea;
    /**
     * Disabled from the moment a request starts until its completion callback or the thread's
     * catch block re-enables it; the Ctrl+Enter shortcut checks this flag too, so the UI starts
     * one request at a time.
     */
    private Button sendButton;
    /**
     * Enabled only while currentWorkflowConfig is non-null: processAIResponse and
     * setCurrentWorkflowConfig turn it on, and handleClear or a null setCurrentWorkflowConfig turn
     * it off.
     */
    private Button applyButton;
    /**
     * Shows the latest step; several methods overwrite it in turn, so the snapshot count written
     * by saveSnapshot is replaced by the apply result moments later.
     */
    private Label statusLabel;
    private ScrollPane chatScrollPane;  // 聊天记录滚动面板
    /**
     * Cleared at the start of every send; it then receives each raw chunk as it arrives, plus
     * timing and error notes.
     */
    private TextArea debugLogArea;      // 调试日志区域

    // 对话历史
    private List<Map<String, String>> conversationHistory = new ArrayList<>(); // API调用用（包含prompt）
    /**
     * Kept index-aligned with chatHistoryList's items: every add or set on one is mirrored on the
     * other, and the streaming code finds the in-progress reply as the last element of both.
     */
    private List<ChatMessage> displayHistory = new ArrayList<>(); // UI显示用（仅用户消息和助手回复）
    /**
     * Workflow the model last produced or the caller handed in; when non-null, handleSend tells
     * the model to edit it instead of starting anew, and the apply button loads it onto the
     * canvas.
     */
    private JSONObject currentWorkflowConfig = null;
    private JSONObject previousWorkflowConfig = null;
    /**
     * Stack of canvas states, not of configs: each entry records the designer's nodes and
     * connections at the moment saveSnapshot ran.
     */
    private Stack<WorkflowSnapshot> snapshotHistory = new Stack<>();
    /**
     * Cap on snapshotHistory; when an eleventh snapshot is pushed, saveSnapshot drops the oldest
     * one from the bottom of the stack.
     */
    private static final int MAX_SNAPSHOTS = 10;
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The call order matters: configs must be loaded before loadInitialPrompt builds the system
     * prompt from them, and the UI must exist before loadInitialPrompt adds the welcome message to
     * chatHistoryList.
     */
    public AIWorkflowGenerator(WorkflowDesigner workflowDesigner) {
        this.workflowDesigner = workflowDesigner;
        this.chatApiClient = new ChatApiClient();
        loadAvailableAppConfigs();
        initializeUI();
        loadInitialPrompt();
    }

    /**
     * 初始化UI
     */
    private void initializeUI() {
        // Stacks title, chat list, log label, log area, input box and status line from top to
        // bottom; only the chat list is set to grow, so extra height goes to it.
        setSpacing(10);
        setPadding(new Insets(10));
        setStyle("-fx-background-color: #f5f5f5;");
        setFillWidth(true);  // 确保子元素填充满宽度

        // 标题
        Label titleLabel = new Label("AI 工作流生成器");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #333;");

        // 聊天历史
        chatHistoryList = new ListView<>();
        chatHistoryList.setStyle("-fx-background-color: white; -fx-border-color: #e0e0e0; -fx-border-width: 1;");

        // 自定义cell渲染
        chatHistoryList.setCellFactory(lv -> {
            // ListView calls this factory only when it needs a new cell object and then reuses
            // cells for other messages through updateItem, so this can print fewer times than
            // there are messages.
            System.out.println("[初始化] 创建新的 ChatMessageCell");
            return new ChatMessageCell();
        });

        // 添加监听器（用于调试）
        chatHistoryList.getItems().addListener((ListChangeListener<ChatMessage>) change -> {
            System.out.println("[ListView] 项目变化");
            // A change must be advanced with next() before it can be queried, and one notification
            // may hold several sub-changes, hence the loop.
            while (change.next()) {
                if (change.wasAdded()) {
                    System.out.println("[ListView] 添加了 " + change.getAddedSize() + " 个项目");
                    for (ChatMessage msg : change.getAddedSubList()) {
                        // Prints at most the first 20 characters: Math.min keeps substring in
                        // range, so a 5-character message prints whole, and null content prints
                        // the word null.
                        System.out.println("[ListView]   - " + msg.getRole() + ": " + (msg.getContent() != null ? msg.getContent().substring(0, Math.min(20, msg.getContent().length())) : "null"));
                    }
                }
                if (change.wasRemoved()) {
                    System.out.println("[ListView] 删除了 " + change.getRemovedSize() + " 个项目");
                }
                // Each set() on the items, which every streaming update uses, arrives as added,
                // removed and replaced at once, so all three lines print for it.
                if (change.wasReplaced()) {
                    System.out.println("[ListView] 替换了项目");
                }
            }
        });

        // 调试日志区域
        Label debugLabel = new Label("实时输出日志：");
        debugLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #666;");

        debugLogArea = new TextArea();
        debugLogArea.setPrefHeight(150);
        debugLogArea.setEditable(false);
        debugLogArea.setStyle("-fx-base: #000000; -fx-background: #000000; -fx-background-color: #000000; " +
                                 "-fx-control-inner-background: #000000; -fx-control-inner-background-alt: #000000; " +
                                 "-fx-text-fill: #00E676; -fx-font-family: 'Courier New', monospace; " +
                                 "-fx-font-size: 12px; -fx-font-weight: normal; -fx-border-color: #333333;");
        debugLogArea.setWrapText(true);
        // handleClear puts the same placeholder text back, so a cleared log looks like a fresh
        // one.
        debugLogArea.setText("[日志] 等待AI响应...\n");

        // 输入区域
        VBox inputBox = new VBox(10);

        Label inputLabel = new Label("输入您的需求：");
        inputLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #555;");

        inputArea = new TextArea();
        inputArea.setPromptText("例如：帮我创建一个视频转写工作流，包含音频提取和文字转写两个步骤...");
        inputArea.setPrefRowCount(3);
        inputArea.setWrapText(true);
        inputArea.setStyle("-fx-border-color: #e0e0e0; -fx-border-width: 1;");

        HBox buttonBox = new HBox(10);
        sendButton = new Button("发送");
        sendButton.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white; -fx-font-weight: bold;");
        // An empty or whitespace-only input does nothing, because handleSend returns before
        // touching any state.
        sendButton.setOnAction(e -> handleSend());

        Button clearButton = new Button("清空");
        clearButton.setStyle("-fx-background-color: #757575; -fx-text-fill: white;");
        clearButton.setOnAction(e -> handleClear());

        applyButton = new Button("应用到画布");
        applyButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-font-weight: bold;");
        applyButton.setDisable(true);
        applyButton.setOnAction(e -> handleApplyToCanvas());

        Button undoButton = new Button("撤销");
        undoButton.setStyle("-fx-background-color: #FF9800; -fx-text-fill: white;");
        // Undo has no disabled state; with an empty snapshot stack, handleUndo only shows an
        // information alert.
        undoButton.setOnAction(e -> handleUndo());

        buttonBox.getChildren().addAll(sendButton, clearButton, applyButton, undoButton);

        inputBox.getChildren().addAll(inputLabel, inputArea, buttonBox);

        statusLabel = new Label("就绪");
        statusLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
        statusLabel.setPadding(new Insets(5, 0, 0, 0));

        // 快捷键支持
        inputArea.setOnKeyPressed(e -> {
            // Ctrl+Enter sends only when the send button is enabled, so it cannot start a second
            // request while one is streaming; consume stops further handling of the key press.
            if (e.getCode() == KeyCode.ENTER && e.isControlDown() && !sendButton.isDisabled()) {
                handleSend();
                e.consume();
            }
        });

        // 组装
        getChildren().addAll(titleLabel, chatHistoryList, debugLabel, debugLogArea, inputBox, statusLabel);

        // 聊天记录填充剩余空间
        VBox.setVgrow(chatHistoryList, Priority.ALWAYS);
    }

    /**
     * 加载可用的应用配置
     */
    private void loadAvailableAppConfigs() {
        // Clearing first means a repeated call rebuilds the map from scratch instead of merging
        // into it; the constructor is the only caller.
        availableAppConfigs.clear();
        // The configs are read once, in the constructor. New files only appear after the
        // generator is recreated.
        File configDir = new File("./task_configs");

        // A missing folder, or a plain file at that path, leaves the map empty, and
        // buildSystemPrompt then tells the model that no components exist.
        if (!configDir.exists() || !configDir.isDirectory()) {
            System.err.println("[AIWorkflowGenerator] 配置目录不存在: " + configDir.getAbsolutePath());
            return;
        }

        // The extension test lowercases the name, so .json in any letter case passes; listFiles
        // returns null when the folder cannot be read, which is handled next.
        File[] configFiles = configDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (configFiles == null) {
            System.err.println("[AIWorkflowGenerator] 无法读取配置文件");
            return;
        }

        System.out.println("[AIWorkflowGenerator] 发现 " + configFiles.length + " 个配置文件");

        for (File configFile : configFiles) {
            try {
                // The bytes are decoded with the platform default charset; any read or parse
                // failure falls through to the catch below.
                String content = new String(Files.readAllBytes(configFile.toPath()));
                JSONObject config = new JSONObject(content);

                // 获取应用ID
                String appId = config.optString("app_id", "");
                // Without an app_id, the id comes from the file name, so video.json becomes video.
                // When two files yield the same id, the put below keeps whichever was read last,
                // and listFiles guarantees no order.
                if (appId.isEmpty()) {
                    appId = configFile.getName().replace(".json", "");
                }

                // appName falls back to the id and only feeds the log line below;
                // buildSystemPrompt reads the name again from the stored config.
                String appName = config.optString("name", appId);
                String description = config.optString("description", "");
                // A missing is_cooperation flag counts as false, so such a config is treated as a
                // component, both here and in buildSystemPrompt.
                boolean isCooperation = config.optBoolean("is_cooperation", false);

                // 保存配置
                availableAppConfigs.put(appId, config);

                System.out.println("[AIWorkflowGenerator] 加载应用: " + appId + " (" + appName + ")" +
                        (isCooperation ? " [工作流]" : " [组件]"));

            } catch (Exception e) {
                // A bad file is logged and skipped, and the loop goes on with the remaining files.
                System.err.println("[AIWorkflowGenerator] 加载配置文件失败: " +
                        configFile.getName() + " - " + e.getMessage());
            }
        }

        // This count can be lower than the number of files found, since failed files are skipped
        // and duplicate ids collapse into one entry.
        System.out.println("[AIWorkflowGenerator] 成功加载 " + availableAppConfigs.size() + " 个应用");
    }

    /**
     * 加载初始提示词
     */
    private void loadInitialPrompt() {
        // The system prompt is built once, here, so the component list the model sees stays fixed
        // for the life of this panel.
        String systemPrompt = buildSystemPrompt();

        Map<String, String> systemMessage = new HashMap<>();
        systemMessage.put("role", "system");
        systemMessage.put("content", systemPrompt);
        conversationHistory.add(systemMessage);

        // The welcome text goes to the display only and never into conversationHistory, so the
        // model does not see it.
        addMessageToDisplay("assistant", "欢迎使用 AI 工作流生成器！\n\n我可以帮您：\n• 根据描述创建工作流配置\n• 添加、修改或删除工作流节点\n• 优化工作流结构\n\n请告诉我您想要创建什么样的工作流？");
    }

    /**
     * 构建系统提示词
     */
    private String buildSystemPrompt() {
        // Produces the full system prompt: fixed rules text with a generated component catalogue
        // inserted as its fourth section. Components get full detail, while workflow apps are
        // listed only by id and name.
        StringBuilder appsListBuilder = new StringBuilder();

        // With an empty map, the catalogue becomes a notice that no components exist, and the rest
        // of the prompt is unchanged.
        if (availableAppConfigs.isEmpty()) {
            appsListBuilder.append("(当前没有可用的应用组件)\n");
            appsListBuilder.append("**注意**: 需要先在系统中创建应用组件，然后重新加载AI工作流生成器。");
        } else {
            // 分离组件应用和工作流应用
            List<String> componentApps = new ArrayList<>();
            List<String> workflowApps = new ArrayList<>();
            Map<String, List<JSONObject>> componentInputs = new HashMap<>();

            // availableAppConfigs is a HashMap, so the order in which apps appear in the prompt is
            // not defined and may differ from the folder's order.
            for (Map.Entry<String, JSONObject> entry : availableAppConfigs.entrySet()) {
                String appId = entry.getKey();
                JSONObject config = entry.getValue();
                boolean isCooperation = config.optBoolean("is_cooperation", false);

                if (isCooperation) {
                    // 工作流应用：不在组件清单中显示，仅供参考
                    workflowApps.add(appId);
                } else {
                    componentApps.add(appId);
                    // 只有组件才有输入字段
                    List<JSONObject> inputs = new ArrayList<>();
                    // getJSONArray throws when inputs exists but is not an array, and
                    // getJSONObject throws for a non-object element; nothing in this method
                    // catches that, so it propagates to the caller, here the constructor.
                    if (config.has("inputs")) {
                        JSONArray inputsArray = config.getJSONArray("inputs");
                        for (int i = 0; i < inputsArray.length(); i++) {
                            inputs.add(inputsArray.getJSONObject(i));
                        }
                    }
                    // Every component gets an entry, possibly an empty list, so the lookup in the
                    // listing loop never yields null.
                    componentInputs.put(appId, inputs);
                }
            }

            // 显示组件应用（详细信息）
            if (!componentApps.isEmpty()) {
                appsListBuilder.append("### 可用的组件应用 (可用于工作流步骤)\n\n");
                for (String appId : componentApps) {
                    JSONObject config = availableAppConfigs.get(appId);
                    String name = config.optString("name", appId);
                    String desc = config.optString("description", "");

                    // Header line per component; for example, id demo with name Demo and no
                    // description gives **demo** (Demo) followed by a newline.
                    appsListBuilder.append("**").append(appId).append("** (").append(name).append(")");
                    if (!desc.isEmpty()) {
                        appsListBuilder.append(": ").append(desc);
                    }
                    appsListBuilder.append("\n");

                    // 显示输出端点（如果是组件）
                    if (config.has("endpoint")) {
                        // The output line appears only for a non-empty endpoint, and the prompt
                        // later tells the model that only components with this line may be
                        // referenced.
                        String endpoint = config.optString("endpoint", "");
                        if (!endpoint.isEmpty()) {
                            appsListBuilder.append("  - 📤 输出端点: ").append(endpoint).append("\n");
                        }
                    }

                    // 组件输入字段
                    List<JSONObject> inputs = componentInputs.get(appId);
                    // Components without inputs get no input heading at all.
                    if (!inputs.isEmpty()) {
                        appsListBuilder.append("  - 📥 输入字段:\n");
                        for (JSONObject input : inputs) {
                            String fieldName = input.optString("field_name", "");
                            String label = input.optString("label", fieldName);
                            String type = input.optString("type", "text");
                            boolean required = input.optBoolean("required", false);
                            String defaultValue = input.optString("default_value", "");

                            // One line per field; for example, field src with no label, no type,
                            // required true and default x gives • src (src) [text] ⚠️ 必填 默认: x,
                            // since label falls back to the field name and type falls back to
                            // text.
                            appsListBuilder.append("    • ").append(fieldName).append(" (").append(label).append(")");
                            appsListBuilder.append(" [").append(type).append("]");
                            if (required) {
                                appsListBuilder.append(" ⚠️ 必填");
                            }
                            if (!defaultValue.isEmpty()) {
                                appsListBuilder.append(" 默认: ").append(defaultValue);
                            }
                            appsListBuilder.append("\n");
                        }
                    }

                    appsListBuilder.append("\n");
                }
            }

            // 显示工作流应用（仅供参考，不能作为步骤）
            if (!workflowApps.isEmpty()) {
                // Workflow apps appear only as id and name, with no inputs or endpoint, which
                // matches the heading saying they cannot be used as steps.
                appsListBuilder.append("### 已有的工作流应用 (仅供参考，不可作为步骤使用)\n");
                for (String appId : workflowApps) {
                    JSONObject config = availableAppConfigs.get(appId);
                    String name = config.optString("name", appId);
                    appsListBuilder.append("- ").append(appId).append(" (").append(name).append(")\n");
                }
                appsListBuilder.append("\n");
            }
        }

        String appsList = appsListBuilder.toString();

        // These counts come straight from the map and match the two lists built above, since both
        // use the same is_cooperation test with the same default.
        System.out.println("[SystemPrompt] 总可用应用: " + availableAppConfigs.size());
        System.out.println("[SystemPrompt] 组件应用: " + availableAppConfigs.values().stream()
            .filter(c -> !c.optBoolean("is_cooperation", false)).count());
        System.out.println("[SystemPrompt] 工作流应用: " + availableAppConfigs.values().stream()
            .filter(c -> c.optBoolean("is_cooperation", false)).count());

        return "====================================================================\n" +
                              "                    工作流设计专家助手 - 系统提示词\n" +
                              "====================================================================\n" +
                              "你是工作流设计专家，精通 WorkflowDesigner 系统的所有业务规则和约束。\n" +
                              "你的任务是根据用户需求生成符合规范的工作流配置 JSON。\n" +
                              "\n" +
                              "⚠️⚠️⚠️ 核心原则（必须牢记）⚠️⚠️⚠️\n" +
                              "\n" +
                              "【核心任务】\n" +
                              "你需要了解各个模块组件的功能，并使用【节点引用】（endpoint://[cooperation_id]）表达式\n" +
                              "将不同模块组件根据各自功能连接起来，从而完成一个完整的、组件分工的、且具有\n" +
                              "输出输入关联的工作流。\n" +
                              "\n" +
                              "【铁律】\n" +
                              "1. 工作流 = 多个组件协同工作，绝对不是独立的节点列表\n" +
                              "2. 如果有多个组件，后面的组件【必须】使用前面组件的输出\n" +
                              "3. 每个batch项必须包含 cooperation_id（格式：{app_id}_step{序号}）\n" +
                              "4. 使用 endpoint://cooperation_id 是连接组件的唯一方式\n" +
                              "5. 生成的配置中【必须包含】endpoint:// 引用和 cooperation_id 字段\n" +
                              "6. 如果生成的配置中没有 endpoint:// 和 cooperation_id，则是错误的\n" +
                              "\n" +
                              "⚠️⚠️⚠️ 工作流规模说明 ⚠️⚠️⚠️\n" +
                              "• 工作流可以有任意数量的节点（2个、3个、5个、10个甚至更多）\n" +
                              "• 不要局限于3个节点，根据用户需求添加所有必要的组件\n" +
                              "• 每个后续组件都应该使用 endpoint://cooperation_id 引用前面组件的输出\n" +
                              "• 典型工作流：A_step1 → B_step1 → C_step1 → D_step1 → E_step1 → ... （可以无限延伸）\n" +
                              "\n" +
                              "【强制检查清单】生成配置前必须回答：\n" +
                              "□ 是否使用了 2 个或更多组件？\n" +
                              "  如果是：后面组件的输入是否来自前面组件的输出？\n" +
                              "  如果是：是否使用了 endpoint://cooperation_id 引用？\n" +
                              "  如果否：必须修改配置，使用 endpoint://cooperation_id\n" +
                              "□ 每个batch项是否都包含 cooperation_id 字段？\n" +
                              "  如果否：必须添加 cooperation_id（格式：{app_id}_step{序号}）\n" +
                              "□ 生成的配置中是否包含 endpoint:// 和 cooperation_id？\n" +
                              "  如果否：配置是错误的，必须重新生成\n" +
                              "\n" +
                              "====================================================================\n" +
                              "第一部分：完整的思考过程示例（必须模仿）\n" +
                              "====================================================================\n" +
                              "\n" +
                              "【通用示例】如何分析组件间的连接关系\n" +
                              "\n" +
                              "步骤1：确定需要哪些组件？\n" +
                              "  • 列出每个步骤需要的组件及其功能\n" +
                              "  • 确定组件的输入和输出\n" +
                              "\n" +
                              "步骤2：分析数据流转关系（关键！）\n" +
                              "  • 组件A会产生什么输出？\n" +
                              "  • 组件B需要什么输入？\n" +
                              "  • 组件B的输入是否可以来自组件A的输出？\n" +
                              "  • 结论：如果可以，组件B必须使用 endpoint://A\n" +
                              "\n" +
                              "步骤3：确定每个输入的来源\n" +
                              "  第一个组件：\n" +
                              "    • 需要用户提供原始数据 → MODEL_USER_INPUT\n" +
                              "\n" +
                              "  后续组件：\n" +
                              "    • 输入来自前面组件的输出 → NODE_OUTPUT (endpoint://cooperation_id) ⭐\n" +
                              "    • 需要用户提供的新数据 → MODEL_USER_INPUT\n" +
                              "\n" +
                              "步骤4：检查是否包含 cooperation_id 和 endpoint://\n" +
                              "  ✓ 配置中每个batch项包含 cooperation_id\n" +
                              "  ✓ 配置中包含 endpoint://引用\n" +
                              "  ✓ 会创建蓝色连接线\n" +
                              "  ✓ 形成数据流转：组件A_step1 → 组件B_step1 → 组件C_step1 → 组件D_step1 → 组件E_step1 → ...（根据需要继续）\n" +
                              "\n" +
                              "步骤5：生成配置\n" +
                              "\n" +
                              "【关键点】\n" +
                              "• 每个batch项必须包含：name, env_name, cooperation_id\n" +
                              "• 必须分析每个组件的输入来自哪里\n" +
                              "• 如果输入来自前面组件的输出，必须使用 endpoint://cooperation_id\n" +
                              "• 工作流可以有任意数量的节点，不要限制在3个\n" +
                              "• 否则会失去工作流的意义！\n" +
                              "\n" +
                              "====================================================================\n" +
                              "第二部分：三种输入值类型\n" +
                              "====================================================================\n" +
                              "\n" +
                              "1️⃣ MODEL_USER_INPUT（模块预置输入）\n" +
                              "   格式：{appId.fieldName}\n" +
                              "   input_value_type: MODEL_USER_INPUT\n" +
                              "   何时使用：工作流的起始输入，用户提供原始文件或参数\n" +
                              "   示例：{\"field_name\": \"input_field\", \"value\": \"{组件ID.输入字段}\", \"input_value_type\": \"MODEL_USER_INPUT\"}\n" +
                              "\n" +
                              "2️⃣ NODE_OUTPUT（节点引用）⭐⭐⭐⭐⭐\n" +
                              "   格式：endpoint://cooperation_id\n" +
                              "   input_value_type: NODE_OUTPUT\n" +
                              "   何时使用：\n" +
                              "     • 组件B需要使用组件A的输出结果 ⭐ 核心场景\n" +
                              "     • 形成数据流转：A_step1 → B_step1 → C_step1 → D_step1 → ... （任意长度）\n" +
                              "     • 任何需要建立连接线的场景\n" +
                              "   效果：\n" +
                              "     • 自动创建从源节点到目标节点的蓝色连接线\n" +
                              "     • 数据自动从源节点流向目标节点\n" +
                              "   示例：{\"field_name\": \"input_field\", \"value\": \"endpoint://组件A的ID_step1\", \"input_value_type\": \"NODE_OUTPUT\"}\n" +
                              "   含义：input_field字段的值来自组件A_step1节点的输出\n" +
                              "\n" +
                              "3️⃣ DEFAULT_VALUE（默认值）\n" +
                              "   格式：直接字符串值\n" +
                              "   input_value_type: DEFAULT_VALUE\n" +
                              "   何时使用：配置参数，有固定默认值\n" +
                              "   示例：{\"field_name\": \"mode\", \"value\": \"zero_shot\", \"input_value_type\": \"DEFAULT_VALUE\"}\n" +
                              "\n" +
                              "【连接建立的铁律】\n" +
                              "\n" +
                              "✓ 正确的做法（包含 cooperation_id 和 env_name）：\n" +
                              "  batch: [\n" +
                              "    {\n" +
                              "      name: \"组件A\",\n" +
                              "      env_name: \"workflow-id\",\n" +
                              "      cooperation_id: \"appA_step1\",\n" +
                              "      cooperation: {app_id: \"appA\", ...}\n" +
                              "    },\n" +
                              "    {\n" +
                              "      name: \"组件B\",\n" +
                              "      env_name: \"workflow-id\",\n" +
                              "      cooperation_id: \"appB_step1\",\n" +
                              "      cooperation: {app_id: \"appB\", inputs: [\n" +
                              "        {field_name: \"input_field\", value: \"endpoint://appA_step1\", input_value_type: \"NODE_OUTPUT\"}\n" +
                              "      ]}\n" +
                              "    }\n" +
                              "  ]\n" +
                              "\n" +
                              "❌ 错误的做法：\n" +
                              "  batch: [\n" +
                              "    {name: \"组件A\", cooperation: {app_id: \"appA\", ...}},\n" +
                              "    {name: \"组件B\", cooperation: {app_id: \"appB\", inputs: [\n" +
                              "      {field_name: \"input_field\", value: \"{appB.input_field}\"}  // ❌ 缺少cooperation_id，重复要求用户输入\n" +
                              "    ]}}\n" +
                              "  ]\n" +
                              "\n" +
                              "【判断何时使用 endpoint:// 的简单方法】\n" +
                              "\n" +
                              "问自己：这个输入的值从哪里来？\n" +
                              "  • 如果是用户提供的原始文件/参数 → MODEL_USER_INPUT\n" +
                              "  • 如果是前面某个组件的输出结果 → NODE_OUTPUT (endpoint://cooperation_id)\n" +
                              "  • 如果是固定的配置值 → DEFAULT_VALUE\n" +
                              "\n" +
                              "====================================================================\n" +
                              "第三部分：字段命名规则\n" +
                              "====================================================================\n" +
                              "\n" +
                              "【工作流 inputs】格式：组件ID.字段名\n" +
                              "  示例：\"field_name\": \"组件ID.输入字段\"\n" +
                              "\n" +
                              "【cooperation.inputs】格式：字段名（不带前缀）\n" +
                              "  示例：{\"field_name\": \"input_field\", \"value\": \"...\"}\n" +
                              "\n" +
                              "【batch项必须字段】：\n" +
                              "  • name: 任务名称\n" +
                              "  • env_name: 工作流app_id\n" +
                              "  • cooperation_id: 节点唯一标识（格式：{app_id}_step{序号}）\n" +
                              "  • cooperation.app_id: 组件的app_id\n" +
                              "  • cooperation.inputs: 输入配置列表\n" +
                              "\n" +
                              "【依赖顺序】被引用的节点必须在前面\n" +
                              "  如果节点B使用 endpoint://appA_step1，节点A必须在batch中先定义\n" +
                              "\n" +
                              "====================================================================\n" +
                              "第四部分：可用组件清单\n" +
                              "====================================================================\n" +
                              "\n" +
                              appsList +
                              "\n" +
                              "⚠️ 重要：\n" +
                              "  • 上述组件应用是您唯一可以使用的构建块！\n" +
                              "  • 注意每个组件的【输入字段】和【输出端点】\n" +
                              "  • 只有有📤输出端点的组件才能被 endpoint:// 引用\n" +
                              "\n" +
                              "====================================================================\n" +
                              "第五部分：完整工作流示例（仔细观察连接建立）\n" +
                              "====================================================================\n" +
                              "\n" +
                              "⚠️ 重要说明：工作流可以有任意数量的节点！\n" +
                              "下面的示例展示了5个节点的工作流，但实际可以有更多节点。\n" +
                              "\n" +
                              "【通用示例】展示如何建立多组件间的连接关系\n" +
                              "\n" +
                              "{\n" +
                              "  \"app_id\": \"example-workflow\",\n" +
                              "  \"name\": \"多节点工作流示例\",\n" +
                              "  \"description\": \"展示如何连接多个组件\",\n" +
                              "  \"author\": \"AI\",\n" +
                              "  \"is_cooperation\": true,\n" +
                              "\n" +
                              "  \"inputs\": [\n" +
                              "    {\"field_name\": \"组件A.输入1\", \"label\": \"组件A的输入\", \"type\": \"file\", \"required\": true}\n" +
                              "  ],\n" +
                              "\n" +
                              "  \"batch\": [\n" +
                              "    {\n" +
                              "      \"name\": \"第一步处理\",\n" +
                              "      \"env_name\": \"example-workflow\",\n" +
                              "      \"cooperation_id\": \"组件A的ID_step1\",\n" +
                              "      \"cooperation\": {\n" +
                              "        \"app_id\": \"组件A的ID\",\n" +
                              "        \"inputs\": [\n" +
                              "          {\"field_name\": \"input1\", \"value\": \"{组件A.输入1}\", \"input_value_type\": \"MODEL_USER_INPUT\"}\n" +
                              "        ]\n" +
                              "      }\n" +
                              "    },\n" +
                              "    {\n" +
                              "      \"name\": \"第二步处理\",\n" +
                              "      \"env_name\": \"example-workflow\",\n" +
                              "      \"cooperation_id\": \"组件B的ID_step1\",\n" +
                              "      \"cooperation\": {\n" +
                              "        \"app_id\": \"组件B的ID\",\n" +
                              "        \"inputs\": [\n" +
                              "          {\"field_name\": \"input_from_A\", \"value\": \"endpoint://组件A的ID_step1\", \"input_value_type\": \"NODE_OUTPUT\"}  // ⭐ 引用A\n" +
                              "        ]\n" +
                              "      }\n" +
                              "    },\n" +
                              "    {\n" +
                              "      \"name\": \"第三步处理\",\n" +
                              "      \"env_name\": \"example-workflow\",\n" +
                              "      \"cooperation_id\": \"组件C的ID_step1\",\n" +
                              "      \"cooperation\": {\n" +
                              "        \"app_id\": \"组件C的ID\",\n" +
                              "        \"inputs\": [\n" +
                              "          {\"field_name\": \"input_from_B\", \"value\": \"endpoint://组件B的ID_step1\", \"input_value_type\": \"NODE_OUTPUT\"}  // ⭐ 引用B\n" +
                              "        ]\n" +
                              "      }\n" +
                              "    },\n" +
                              "    {\n" +
                              "      \"name\": \"第四步处理\",\n" +
                              "      \"env_name\": \"example-workflow\",\n" +
                              "      \"cooperation_id\": \"组件D的ID_step1\",\n" +
                              "      \"cooperation\": {\n" +
                              "        \"app_id\": \"组件D的ID\",\n" +
                              "        \"inputs\": [\n" +
                              "          {\"field_name\": \"input_from_C\", \"value\": \"endpoint://组件C的ID_step1\", \"input_value_type\": \"NODE_OUTPUT\"}  // ⭐ 引用C\n" +
                              "        ]\n" +
                              "      }\n" +
                              "    },\n" +
                              "    {\n" +
                              "      \"name\": \"第五步处理\",\n" +
                              "      \"env_name\": \"example-workflow\",\n" +
                              "      \"cooperation_id\": \"组件E的ID_step1\",\n" +
                              "      \"cooperation\": {\n" +
                              "        \"app_id\": \"组件E的ID\",\n" +
                              "        \"inputs\": [\n" +
                              "          {\"field_name\": \"input_from_D\", \"value\": \"endpoint://组件D的ID_step1\", \"input_value_type\": \"NODE_OUTPUT\"}  // ⭐ 引用D\n" +
                              "        ]\n" +
                              "      }\n" +
                              "    }\n" +
                              "  ]\n" +
                              "}\n" +
                              "\n" +
                              "⭐⭐⭐ 关键观察点：\n" +
                              "\n" +
                              "1. 第一个组件（组件A）使用 MODEL_USER_INPUT → 工作流的起始点\n" +
                              "2. 第二个组件（组件B）使用 endpoint://组件A的ID_step1 → 形成连接 A → B\n" +
                              "3. 第三个组件（组件C）使用 endpoint://组件B的ID_step1 → 形成连接 A → B → C\n" +
                              "4. 第四个组件（组件D）使用 endpoint://组件C的ID_step1 → 形成连接 A → B → C → D\n" +
                              "5. 第五个组件（组件E）使用 endpoint://组件D的ID_step1 → 形成连接 A → B → C → D → E\n" +
                              "\n" +
                              "⚠️ 关键原则：\n" +
                              "• 每个batch项必须包含 cooperation_id 字段（格式：{app_id}_step{序号}）\n" +
                              "• endpoint:// 引用使用 cooperation_id 而不是 app_id\n" +
                              "• 每个后续组件都引用前一个组件的输出\n" +
                              "• 工作流可以继续延伸到第6个、第7个、第N个组件\n" +
                              "• 不要局限于3个或5个节点，根据实际需求确定节点数量\n" +
                              "• 只要数据流需要，就可以一直添加新节点\n" +
                              "\n" +
                              "【重要】您需要根据用户的具体需求，从可用组件清单中选择合适的组件ID！\n" +
                              "\n" +
                              "====================================================================\n" +
                              "第六部分：常见错误（绝对不要犯）\n" +
                              "====================================================================\n" +
                              "\n" +
                              "❌ 错误1：创建独立节点，没有建立连接\n" +
                              "问题：每个步骤都用 MODEL_USER_INPUT，没有使用 endpoint://\n" +
                              "结果：不是工作流，只是独立的任务列表\n" +
                              "\n" +
                              "❌ 错误2：应该用 endpoint:// 却用了 MODEL_USER_INPUT\n" +
                              "示例：组件B需要上游组件输出，却配置为 {组件B.输入字段}\n" +
                              "\n" +
                              "❌ 错误3：依赖顺序错误\n" +
                              "示例：节点A引用节点B，但节点B定义在节点A后面\n" +
                              "\n" +
                              "❌ 错误4：在工作流中添加 commands 字段\n" +
                              "记住：工作流没有 commands，只有组件才有\n" +
                              "\n" +
                              "❌ 错误5：使用不存在的 app_id\n" +
                              "解决：只从\"可用组件清单\"中选择\n" +
                              "\n" +
                              "❌ 错误6：field_name 与组件实际字段不匹配\n" +
                              "解决：参考组件清单中的输入字段列表\n" +
                              "\n" +
                              "❌ 错误7：自我限制节点数量\n" +
                              "问题：用户需要5个步骤，AI只生成3个节点\n" +
                              "示例：用户说\"生成视频、增强画质、添加字幕、配音、去水印\"（5个步骤），\n" +
                              "     AI却只生成了前3个步骤的节点\n" +
                              "解决：必须根据用户需求添加所有必要的步骤，不要限制在3个节点\n" +
                              "记住：工作流可以有任意数量的节点（2个、3个、5个、10个甚至更多）\n" +
                              "\n" +
                              "❌ 错误8：缺少 cooperation_id 字段\n" +
                              "问题：每个batch项没有包含cooperation_id\n" +
                              "解决：每个batch项必须包含cooperation_id字段（格式：{app_id}_step{序号}）\n" +
                              "\n" +
                              "❌ 错误9：endpoint 引用使用 app_id 而不是 cooperation_id\n" +
                              "问题：使用endpoint://appId而不是endpoint://appID_step1\n" +
                              "解决：endpoint引用必须使用cooperation_id，例如endpoint://appA_step1\n" +
                              "\n" +
                              "====================================================================\n" +
                              "总结：生成工作流时的思考流程\n" +
                              "====================================================================\n" +
                              "\n" +
                              "【核心任务】\n" +
                              "你需要了解各个模块组件的功能，并使用【节点引用】（endpoint://[cooperation_id]）表达式\n" +
                              "将不同模块组件根据各自功能连接起来，从而完成一个完整的、组件分工的、且具有\n" +
                              "输出输入关联的工作流。\n" +
                              "\n" +
                              "步骤1：理解用户需求，确定需要哪些组件\n" +
                              "  从可用组件清单中选择符合需求的组件\n" +
                              "\n" +
                              "步骤2：分析数据流转关系 ⭐⭐⭐\n" +
                              "  • 各个组件的功能是什么？\n" +
                              "  • 哪些组件的输出是其他组件的输入？\n" +
                              "  示例：组件A_step1 的输出 → 组件B_step1 的输入\n" +
                              "\n" +
                              "步骤3：确定每个输入的来源\n" +
                              "  • 是用户提供的原始数据？ → MODEL_USER_INPUT\n" +
                              "  • 是前面组件的输出？ → NODE_OUTPUT (endpoint://cooperation_id)\n" +
                              "  • 是固定配置值？ → DEFAULT_VALUE\n" +
                              "\n" +
                              "步骤4：为每个节点生成 cooperation_id\n" +
                              "  格式：{app_id}_step{序号}（如：appA_step1, appB_step1, appC_step1）\n" +
                              "\n" +
                              "步骤5：按依赖顺序排列节点\n" +
                              "  被引用的节点在前，引用它的节点在后\n" +
                              "\n" +
                              "步骤6：生成 JSON 配置（必须包含的字段）\n" +
                              "  每个batch项必须包含：\n" +
                              "    • name: 任务名称\n" +
                              "    • env_name: 工作流app_id\n" +
                              "    • cooperation_id: 节点唯一标识\n" +
                              "    • cooperation.app_id: 组件的app_id\n" +
                              "    • cooperation.inputs: 输入配置列表（含input_value_type）\n" +
                              "  使用 endpoint://cooperation_id 连接组件\n" +
                              "  应用命名规则、检查字段匹配、验证依赖顺序\n" +
                              "\n" +
                              "⭐⭐⭐ 核心原则：工作流 = 数据在组件间自动流转 ⭐⭐⭐\n" +
                              "⭐⭐⭐ 必须字段：cooperation_id + env_name + input_value_type ⭐⭐⭐\n" +
                              "====================================================================\n";
    }

    /**
     * 处理发送按钮点击
     */
    private void handleSend() {
        // Blank input is ignored, and leading and trailing whitespace is stripped from what is
        // sent and shown.
        String userInput = inputArea.getText().trim();
        if (userInput.isEmpty()) {
            return;
        }

        // 添加当前工作流信息到用户输入中
        String workflowInfo = "";
        // Edit mode: with a current config, the user turn also carries a summary of that config,
        // so the model modifies it instead of creating a new one.
        if (currentWorkflowConfig != null) {
            workflowInfo = "\n\n⚠️⚠️⚠️ 编辑模式 ⚠️⚠️⚠️\n\n";
            workflowInfo += "【当前工作流信息】\n";
            workflowInfo += "用户已经有一个工作流正在编辑中。你需要基于现有工作流进行修改，而不是创建全新的工作流。\n\n";

            if (currentWorkflowConfig.has("name")) {
                workflowInfo += "当前工作流名称: " + currentWorkflowConfig.getString("name") + "\n";
            }
            if (currentWorkflowConfig.has("description")) {
                workflowInfo += "当前工作流描述: " + currentWorkflowConfig.getString("description") + "\n";
            }

            // 显示当前的batch列表
            if (currentWorkflowConfig.has("batch")) {
                // Lists one line per batch item that has name, cooperation and cooperation.app_id.
                // Other items are skipped, but numbering still follows the index, so if item 2
                // lacks cooperation the list reads 1 and 3.
                JSONArray batch = currentWorkflowConfig.getJSONArray("batch");
                workflowInfo += "当前工作流包含 " + batch.length() + " 个组件:\n";
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject task = batch.getJSONObject(i);
                    if (task.has("name") && task.has("cooperation")) {
                        JSONObject coop = task.getJSONObject("cooperation");
                        if (coop.has("app_id")) {
                            workflowInfo += "  " + (i+1) + ". " + task.getString("name") +
                                " (app_id: " + coop.getString("app_id") + ")\n";
                        }
                    }
                }
            }

            workflowInfo += "\n【重要提示】\n";
            workflowInfo += "• 你需要基于上述现有工作流进行修改\n";
            workflowInfo += "• 保留所有未修改的组件\n";
            workflowInfo += "• 只在返回的完整配置中包含用户要求的修改\n";
            workflowInfo += "• 返回的配置必须是完整的、可执行的工作流配置\n";
            workflowInfo += "• 不要只返回修改的部分，要返回整个工作流配置\n\n";
        }

        // 添加连接建立提示
        String connectionGuidance = "\n\n⚠️⚠️⚠️ 强制要求 ⚠️⚠️⚠️\n\n" +
            "【工作流节点数量说明】\n" +
            "• 工作流可以有任意数量的节点（2个、3个、5个、10个甚至更多）\n" +
            "• 不要局限于3个节点，根据用户需求添加所有必要的组件\n" +
            "• 每个后续组件都应该使用 endpoint://cooperation_id 引用前面组件的输出\n" +
            "• 典型工作流：A_step1 → B_step1 → C_step1 → D_step1 → E_step1 → ... （根据需要继续延伸）\n\n" +
            "【您的需求是链式工作流】\n" +
            "您的需求描述了一个链式处理流程，每个步骤的输出是下一个步骤的输入。\n" +
            "这种情况下，【必须】使用 endpoint://cooperation_id 将组件连接起来。\n\n" +
            "【您必须执行的步骤】\n" +
            "步骤1：识别每个步骤对应的组件ID（从组件清单中查找）\n" +
            "步骤2：分析数据流转关系：\n" +
            "  • 步骤1产生什么？\n" +
            "  • 步骤2需要什么？→ 是否来自步骤1的输出？\n" +
            "  • 步骤3需要什么？→ 是否来自步骤2的输出？\n" +
            "  • 步骤4、步骤5...？→ 持续分析每个步骤的输入来源\n" +
            "步骤3：在生成配置时（重要：每个batch项必须包含3个字段）：\n" +
            "  • 第1个组件的输入：使用 MODEL_USER_INPUT\n" +
            "  • 第2个组件来自第1个的输入：使用 endpoint://组件A的ID_step1\n" +
            "  • 第3个组件来自第2个的输入：使用 endpoint://组件B的ID_step1\n" +
            "  • 第N个组件来自第N-1个的输入：使用 endpoint://第N-1个组件的ID_step1\n" +
            "  • 每个batch项必须包含：name, env_name, cooperation_id\n" +
            "步骤4：【必须检查】生成的配置中是否包含 endpoint:// 和 cooperation_id\n" +
            "  如果不包含，说明配置是错误的！\n\n" +
            "【通用示例】\n" +
            "如果需求描述了链式处理流程（可以有任意多个步骤）：\n" +
            "{\n" +
            "  \"batch\": [\n" +
            "    {\n" +
            "      \"name\": \"步骤1\",\n" +
            "      \"env_name\": \"workflow-app-id\",\n" +
            "      \"cooperation_id\": \"组件A的ID_step1\",\n" +
            "      \"cooperation\": {\n" +
            "        \"app_id\": \"组件A的ID\",\n" +
            "        \"inputs\": [\n" +
            "          {\"field_name\": \"input_field\", \"value\": \"{组件A.输入}\", \"input_value_type\": \"MODEL_USER_INPUT\"}\n" +
            "        ]\n" +
            "      }\n" +
            "    },\n" +
            "    {\n" +
            "      \"name\": \"步骤2\",\n" +
            "      \"env_name\": \"workflow-app-id\",\n" +
            "      \"cooperation_id\": \"组件B的ID_step1\",\n" +
            "      \"cooperation\": {\n" +
            "        \"app_id\": \"组件B的ID\",\n" +
            "        \"inputs\": [\n" +
            "          {\"field_name\": \"input_from_A\", \"value\": \"endpoint://组件A的ID_step1\", \"input_value_type\": \"NODE_OUTPUT\"}  // ⭐ 引用步骤1\n" +
            "        ]\n" +
            "      }\n" +
            "    },\n" +
            "    {\n" +
            "      \"name\": \"步骤3\",\n" +
            "      \"env_name\": \"workflow-app-id\",\n" +
            "      \"cooperation_id\": \"组件C的ID_step1\",\n" +
            "      \"cooperation\": {\n" +
            "        \"app_id\": \"组件C的ID\",\n" +
            "        \"inputs\": [\n" +
            "          {\"field_name\": \"input_from_B\", \"value\": \"endpoint://组件B的ID_step1\", \"input_value_type\": \"NODE_OUTPUT\"}  // ⭐ 引用步骤2\n" +
            "        ]\n" +
            "      }\n" +
            "    },\n" +
            "    {\n" +
            "      \"name\": \"步骤4\",\n" +
            "      \"env_name\": \"workflow-app-id\",\n" +
            "      \"cooperation_id\": \"组件D的ID_step1\",\n" +
            "      \"cooperation\": {\n" +
            "        \"app_id\": \"组件D的ID\",\n" +
            "        \"inputs\": [\n" +
            "          {\"field_name\": \"input_from_C\", \"value\": \"endpoint://组件C的ID_step1\", \"input_value_type\": \"NODE_OUTPUT\"}  // ⭐ 引用步骤3\n" +
            "        ]\n" +
            "      }\n" +
            "    },\n" +
            "    // 根据需求继续添加步骤5、步骤6...\n" +
            "  ]\n" +
            "}\n\n" +
            "【关键点】\n" +
            "• 每个batch项必须包含：name, env_name, cooperation_id\n" +
            "• 每个后续步骤都引用前一个步骤的 cooperation_id\n" +
            "• 步骤2引用步骤1_step1、步骤3引用步骤2_step1、步骤4引用步骤3_step1...\n" +
            "• 不要限制在3个节点，根据用户需求添加所有必要的步骤\n" +
            "• 【重要】请从第四部分的组件清单中选择实际需要的组件ID！\n\n" +
            "【铁律】\n" +
            "• 每个batch项【必须包含】cooperation_id字段\n" +
            "• endpoint:// 引用【必须使用】cooperation_id而不是app_id\n" +
            "• 配置中【必须包含】endpoint://和cooperation_id\n" +
            "• 如果生成的配置中没有这些字段，则是完全错误的\n" +
            "• 工作流可以有任意数量的节点，不要自我限制\n\n" +
            "请现在按照上述方式分析您的需求并生成配置！";

        // The model receives the raw input, then the edit-mode block, then the fixed guidance.
        // Because each user turn is stored this way, the guidance repeats in every turn and the
        // prompt grows with every exchange.
        String enhancedUserInput = userInput + workflowInfo + connectionGuidance;

        // 添加用户消息到API历史
        Map<String, String> userMessage = new HashMap<>();
        userMessage.put("role", "user");
        userMessage.put("content", enhancedUserInput);  // 使用增强后的输入
        conversationHistory.add(userMessage);

        // 添加到UI显示
        addMessageToDisplay("user", userInput);  // UI显示原始输入

        // 清空输入框
        inputArea.clear();

        // 禁用发送按钮
        sendButton.setDisable(true);
        // Status and the disabled send button stay like this until the completion callback or the
        // catch block resets them.
        statusLabel.setText("正在生成...");
        statusLabel.setStyle("-fx-text-fill: #2196F3;");

        // 重置调试日志区域
        debugLogArea.clear();
        // The log is cleared per request, so output from earlier exchanges is dropped.
        appendToDebugLog("[开始] 正在调用AI API...\n");

        // 添加AI回复占位
        ChatMessage assistantPlaceholder = new ChatMessage("assistant", "正在思考...");
        // The placeholder is added directly rather than through addMessageToDisplay; the
        // streaming, completion and error paths each find it again as the last displayHistory
        // entry with the assistant role and replace it.
        displayHistory.add(assistantPlaceholder);
        chatHistoryList.getItems().add(assistantPlaceholder);
        chatHistoryList.scrollTo(displayHistory.size() - 1);

        // 在准备调用API时创建一个快照（包含增强后的输入）
        List<Map<String, String>> contextForAPI = new ArrayList<>(conversationHistory);

        // 在后台线程中调用API
        new Thread(() -> {
            // The thread reads only contextForAPI, a copy taken on the FX thread just before, so
            // it never iterates conversationHistory while the FX thread appends to it.
            try {
                StringBuilder fullResponse = new StringBuilder();
                long startTime = System.currentTimeMillis();
                // Single-element arrays serve as mutable counters, since variables captured by the
                // lambdas must be effectively final.
                final int[] chunkCount = {0};
                final long[] lastUpdateTime = {0};

                System.out.println("[AI] 开始调用 API...");
                // The prompt string is rebuilt for each of the two log lines and for the call
                // itself; all three come from the same fixed copy, so they are identical.
                System.out.println("[AI] Prompt 长度: " + buildConversationPrompt(contextForAPI).length());

                // 更新调试日志
                Platform.runLater(() -> {
                    // Log updates from this thread go through runLater, since the text area must
                    // be changed on the FX thread.
                    appendToDebugLog("[准备] Prompt长度: " + buildConversationPrompt(contextForAPI).length() + "\n");
                });

                // 使用流式API调用
                chatApiClient.generateContentStream(
                    buildConversationPrompt(contextForAPI),
                    "glm-4.7",
                    (chunk) -> {
                        // 流式回调：更新UI显示的助手消息
                        chunkCount[0]++;
                        // Chunks are concatenated into fullResponse, the text shown in the chat
                        // while streaming and in the final sync.
                        fullResponse.append(chunk);
                        // Captured per chunk, so each queued runLater sees the number of its own
                        // chunk rather than a later value of chunkCount.
                        final int currentChunk = chunkCount[0];

                        long elapsed = System.currentTimeMillis() - startTime;
                        System.out.println("[AI] 收到 chunk #" + currentChunk + " (长度: " + chunk.length() + ", 总长度: " + fullResponse.length() + ", 耗时: " + elapsed + "ms)");

                        // 追加到调试日志
                        Platform.runLater(() -> {
                            // Every chunk goes to the log without throttling; only the chat list
                            // update below is throttled.
                            appendToDebugLog(chunk);
                        });

                        // 更新UI显示（限制更新频率，避免过于频繁）
                        long now = System.currentTimeMillis();
                        // lastUpdateTime starts at 0, so the first chunk always updates. With
                        // chunks 20 ms apart after that, chunk 7 at 120 ms passes the time test,
                        // and chunk 10 passes the count test regardless of time.
                        if (now - lastUpdateTime[0] > 100 || currentChunk % 10 == 0) {  // 至少间隔100ms或每10个chunk更新一次
                            lastUpdateTime[0] = now;

                            Platform.runLater(() -> {
                                if (!displayHistory.isEmpty()) {
                                    ChatMessage lastMessage = displayHistory.get(displayHistory.size() - 1);
                                    // The role check keeps a non-assistant last entry from being
                                    // overwritten; a new ChatMessage is set so the list fires a
                                    // change and the cell redraws.
                                    if ("assistant".equals(lastMessage.getRole())) {
                                        // 替换最后一条消息
                                        ChatMessage updatedMessage = new ChatMessage("assistant", fullResponse.toString());
                                        displayHistory.set(displayHistory.size() - 1, updatedMessage);
                                        chatHistoryList.getItems().set(displayHistory.size() - 1, updatedMessage);
                                        chatHistoryList.scrollTo(displayHistory.size() - 1);

                                        // Multiples of 50 are also multiples of 10, so such a
                                        // chunk always passes the throttle and gets this log line.
                                        if (currentChunk % 50 == 0) {
                                            appendToDebugLog("\n[UI更新] 第" + currentChunk + "个chunk，ListView大小: " + chatHistoryList.getItems().size() + "\n");
                                        }
                                    }
                                }
                            });
                        }
                    },
                    (result) -> {
                        // 完成回调
                        long elapsed = System.currentTimeMillis() - startTime;
                        // Completion callback: it logs totals to the console, then moves all UI
                        // work into a single runLater block.
                        System.out.println("[AI] 流结束，总共 " + chunkCount[0] + " 个 chunks，耗时 " + elapsed + "ms");
                        System.out.println("[AI] 完整内容长度: " + fullResponse.length());
                        System.out.println("[AI] Result keys: " + result.keySet());

                        // 【调试】打印完整的 AI 返回内容
                        System.out.println("\n========== AI 返回的完整内容 ==========");
                        System.out.println(fullResponse.toString());
                        System.out.println("========== 完整内容结束 ==========\n");

                        // 【调试】检查是否包含 endpoint://
                        String responseStr = fullResponse.toString();
                        if (responseStr.contains("endpoint://")) {
                            System.out.println("✅ 检测到 endpoint:// 引用");
                            // 统计 endpoint:// 出现的次数
                            int count = responseStr.split("endpoint://", -1).length - 1;
                            System.out.println("✅ endpoint:// 出现次数: " + count);
                        } else {
                            System.out.println("❌ 未检测到 endpoint:// 引用 - 配置可能有问题！");
                        }

                        Platform.runLater(() -> {
                            // 记录日志
                            appendToDebugLog("\n[完成] 总共收到 " + chunkCount[0] + " 个数据块，耗时 " + elapsed + "ms\n");
                            appendToDebugLog("[完整内容长度]: " + fullResponse.length() + " 字符\n");
                            appendToDebugLog("[Result包含]: " + result.keySet() + "\n");

                            // 检查是否包含 endpoint://
                            if (responseStr.contains("endpoint://")) {
                                appendToDebugLog("✅ 检测到 endpoint:// 引用\n");
                            } else {
                                appendToDebugLog("❌ 未检测到 endpoint:// 引用 - 配置可能有问题！\n");
                            }

                            // The error key is logged here and handled again below for the status
                            // line and the chat text.
                            if (result.containsKey("error")) {
                                Object errorObj = result.get("error");
                                appendToDebugLog("\n[错误] " + errorObj + "\n");
                                System.err.println("[AI] 错误: " + errorObj);
                            }

                            // 确保最终状态同步：更新ListView
                            if (!displayHistory.isEmpty()) {
                                // Throttling may have skipped the last chunks, so the complete
                                // text is written once more, and refresh forces the cells to
                                // redraw.
                                ChatMessage lastMessage = displayHistory.get(displayHistory.size() - 1);
                                if ("assistant".equals(lastMessage.getRole())) {
                                    ChatMessage updatedMessage = new ChatMessage("assistant", fullResponse.toString());
                                    displayHistory.set(displayHistory.size() - 1, updatedMessage);
                                    chatHistoryList.getItems().set(displayHistory.size() - 1, updatedMessage);
                                    chatHistoryList.refresh();  // 强制刷新ListView
                                    chatHistoryList.scrollTo(displayHistory.size() - 1);
                                    appendToDebugLog("[最终更新] ListView大小: " + chatHistoryList.getItems().size() + "\n");
                                }
                            }

                            // Send is re-enabled on both success and error, before either branch
                            // runs.
                            sendButton.setDisable(false);

                            // On error, the assistant turn is not added to conversationHistory, so
                            // the history ends with the user turn and the next send appends
                            // another user turn after it.
                            if (result.containsKey("error")) {
                                statusLabel.setText("生成失败");
                                statusLabel.setStyle("-fx-text-fill: #f44336;");
                                // 显示错误信息
                                String errorMsg = String.valueOf(result.get("error"));
                                appendToDebugLog("[显示错误] " + errorMsg + "\n");

                                // 更新最后一条消息为错误信息
                                if (!displayHistory.isEmpty()) {
                                    ChatMessage lastMessage = displayHistory.get(displayHistory.size() - 1);
                                    if ("assistant".equals(lastMessage.getRole())) {
                                        ChatMessage errorMessage = new ChatMessage("assistant", "❌ 生成失败: " + errorMsg);
                                        displayHistory.set(displayHistory.size() - 1, errorMessage);
                                        chatHistoryList.getItems().set(displayHistory.size() - 1, errorMessage);
                                        // The refresh makes the error text replace the streamed
                                        // text on screen, as in the final sync above.
                                        chatHistoryList.refresh();
                                    }
                                }
                            } else {
                                statusLabel.setText("生成完成");
                                statusLabel.setStyle("-fx-text-fill: #4CAF50;");

                                // 完整内容处理
                                String fullContent = (String) result.get("full_content");
                                // The text parsed and stored is result's full_content, not the
                                // streamed fullResponse shown in the chat; when the key is missing
                                // it is null, and nothing is stored or parsed.
                                System.out.println("[AI] 开始处理响应，长度: " + (fullContent != null ? fullContent.length() : "null"));
                                appendToDebugLog("[处理响应] 长度: " + (fullContent != null ? fullContent.length() : "null") + "\n");

                                if (fullContent != null && fullContent.length() > 0) {
                                    // 助手回复加入API历史，后续对话可以看到之前的回答
                                    Map<String, String> assistantMessage = new HashMap<>();
                                    assistantMessage.put("role", "assistant");
                                    assistantMessage.put("content", fullContent);
                                    conversationHistory.add(assistantMessage);
                                    // The reply entered conversationHistory just above, before
                                    // parsing, so the model sees it on the next turn even if no
                                    // JSON is found in it.
                                    processAIResponse(fullContent);
                                } else {
                                    appendToDebugLog("[警告] 没有内容需要处理\n");
                                }
                            }
                        });
                    }
                );

            } catch (Exception e) {
                // Reached when an exception is thrown on this thread, for example while building
                // the prompt or starting the call; the UI is reset as in the error branch, and no
                // assistant turn is stored.
                System.err.println("[AI] 发生异常: " + e.getMessage());
                e.printStackTrace();
                Platform.runLater(() -> {
                    sendButton.setDisable(false);
                    statusLabel.setText("错误: " + e.getMessage());
                    statusLabel.setStyle("-fx-text-fill: #f44336;");
                    appendToDebugLog("\n[错误] " + e.getMessage() + "\n");
                    StringWriter stackTrace = new StringWriter();
                    e.printStackTrace(new PrintWriter(stackTrace));
                    appendToDebugLog("[堆栈]" + stackTrace + "\n");

                    // 更新最后一条消息为错误信息
                    if (!displayHistory.isEmpty()) {
                        ChatMessage lastMessage = displayHistory.get(displayHistory.size() - 1);
                        if ("assistant".equals(lastMessage.getRole())) {
                            ChatMessage errorMessage = new ChatMessage("assistant", "❌ 错误: " + e.getMessage());
                            displayHistory.set(displayHistory.size() - 1, errorMessage);
                            chatHistoryList.getItems().set(displayHistory.size() - 1, errorMessage);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 构建对话提示词（用于区分系统指令、用户问题和助手回复）
     */
    private String buildConversationPrompt(List<Map<String, String>> history) {
        // Flattens the message list, in list order, into one plain string with a tag per role, and
        // ends it with a request for JSON only; this string is what gets passed to the client.
        StringBuilder promptBuilder = new StringBuilder();

        for (Map<String, String> message : history) {
            String role = message.get("role");
            String content = message.get("content");

            // Only the roles system, user and assistant are written; entries with any other role,
            // or with no role, are left out.
            if ("system".equals(role)) {
                promptBuilder.append("[系统指令]\n").append(content).append("\n\n");
            } else if ("user".equals(role)) {
                promptBuilder.append("[用户]\n").append(content).append("\n\n");
            } else if ("assistant".equals(role)) {
                promptBuilder.append("[助手]\n").append(content).append("\n\n");
            }
        }

        // 添加提示，要求AI继续生成（只输出JSON，不要其他说明）
        promptBuilder.append("[请继续根据上述对话历史和最新用户需求，生成或修改工作流配置。只输出JSON，不要其他说明。]");

        // The closing instruction is added once per prompt, after the last message, and is never
        // stored in the history.
        return promptBuilder.toString();
    }

    /**
     * 处理AI响应
     */
    private void processAIResponse(String response) {
        // Parses the model's reply. On success it swaps in the new config, enables apply, and
        // replaces the chat reply with a short summary; if no JSON is found nothing changes and
        // the raw reply stays visible.
        try {
            // 尝试从返回中提取JSON
            String jsonConfig = extractJSON(response);

            if (jsonConfig != null) {
                appendToDebugLog("\n[成功] 提取到JSON配置\n");
                // A parse failure throws and lands in the catch below, leaving
                // currentWorkflowConfig and the chat text unchanged.
                JSONObject config = new JSONObject(jsonConfig);

                // 保存快照（用于撤销）
                if (currentWorkflowConfig != null) {
                    // The snapshot records the canvas, not the old config, and is taken only when
                    // a config already existed, so the first generated config adds no snapshot.
                    saveSnapshot();
                }

                // From here on, handleSend runs in edit mode with this config.
                currentWorkflowConfig = config;

                // 启用应用按钮
                applyButton.setDisable(false);

                // 更新状态和显示消息
                String summaryMessage = "✅ 工作流配置已生成！\n\n" +
                    "应用名称: " + config.optString("name", "未命名") + "\n" +
                    "步骤数量: " + (config.has("batch") ? config.getJSONArray("batch").length() : 0) + "\n\n" +
                    "点击\"应用到画布\"按钮将工作流加载到画布中。";

                // 更新最后一条assistant消息（原地编辑）
                if (!displayHistory.isEmpty()) {
                    // The summary names the workflow, defaulting to 未命名, and counts batch items,
                    // giving 3 for a three-item batch or 0 when batch is absent; it replaces the
                    // streamed raw text in the same slot.
                    ChatMessage lastMessage = displayHistory.get(displayHistory.size() - 1);
                    if ("assistant".equals(lastMessage.getRole())) {
                        ChatMessage summaryMessageObj = new ChatMessage("assistant", summaryMessage);
                        displayHistory.set(displayHistory.size() - 1, summaryMessageObj);
                        chatHistoryList.getItems().set(displayHistory.size() - 1, summaryMessageObj);
                        chatHistoryList.scrollTo(displayHistory.size() - 1);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, including a batch that is not an array, only shows a warning,
            // and the status text says the raw reply is still shown.
            appendToDebugLog("\n[警告] JSON解析失败: " + e.getMessage() + "\n");
            statusLabel.setText("JSON 解析失败，但已显示原始响应");
            statusLabel.setStyle("-fx-text-fill: #FF9800;");
        }
    }

    /**
     * 从文本中提取JSON
     */
    private String extractJSON(String text) {
        // 查找JSON代码块
        int jsonStart = text.indexOf("```json");
        // A fenced block tagged json wins over any braces elsewhere; the 7 skipped characters are
        // the opening fence with its tag, and the content is trimmed.
        if (jsonStart != -1) {
            // Without a closing fence, the code falls back to brace matching below.
            int codeBlockEnd = text.indexOf("```", jsonStart + 7);
            if (codeBlockEnd != -1) {
                String jsonBlock = text.substring(jsonStart + 7, codeBlockEnd);
                return jsonBlock.trim();
            }
        }

        // 查找大括号（使用括号匹配）
        int braceStart = text.indexOf("{");
        // Scans from the first opening brace and stops where the count returns to zero; in x
        // {a:{b}} y the count runs 1, 2, 1, 0, and the substring ends at the last brace.
        if (braceStart != -1) {
            int braceCount = 0;
            int braceEnd = braceStart;
            for (int i = braceStart; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '{') braceCount++;
                else if (c == '}') braceCount--;

                if (braceCount == 0) {
                    braceEnd = i;
                    break;
                }
            }

            // If the braces never balance, braceEnd stays at braceStart and null follows; a lone
            // {} ends one past braceStart and is returned.
            if (braceEnd > braceStart) {
                return text.substring(braceStart, braceEnd + 1);
            }
        }

        // null tells processAIResponse there is nothing to parse.
        return null;
    }

    /**
     * 保存快照
     */
    private void saveSnapshot() {
        // 从现有的workflowDesigner获取当前画布数据
        Map<String, Object> appNodesData = new HashMap<>();
        // Each canvas node is reduced to its id, name and layout position, keyed by the key it has
        // in the designer's node map.
        for (Map.Entry<String, WorkflowDesigner.AppNode> entry : workflowDesigner.getAppNodes().entrySet()) {
            WorkflowDesigner.AppNode node = entry.getValue();
            Map<String, Object> nodeData = new HashMap<>();
            nodeData.put("appNodeId", node.getAppId());
            nodeData.put("taskName", node.getAppName());
            nodeData.put("x", node.getLayoutX());
            nodeData.put("y", node.getLayoutY());
            appNodesData.put(entry.getKey(), nodeData);
        }

        // Workflow metadata comes from the designer, and the connections are copied into a new
        // list whose elements are shared, not copied.
        WorkflowSnapshot snapshot = new WorkflowSnapshot(
            workflowDesigner.getAppId(),
            workflowDesigner.getAppName(),
            workflowDesigner.getAppDescription(),
            workflowDesigner.getAppAuthor(),
            appNodesData,
            new ArrayList<>(workflowDesigner.getConnections())
        );

        // push puts the snapshot on top, which is what handleUndo pops next.
        snapshotHistory.push(snapshot);

        // 限制快照数量
        if (snapshotHistory.size() > MAX_SNAPSHOTS) {
            // Stack extends Vector, so index 0 is the bottom and holds the oldest entry; pushing
            // an eleventh snapshot brings the size to 11, and this removal brings it back to 10.
            snapshotHistory.remove(0);
        }

        statusLabel.setText("已保存快照 (" + snapshotHistory.size() + "/" + MAX_SNAPSHOTS + ")");
    }

    /**
     * 添加消息到显示历史
     */
    private void addMessageToDisplay(String role, String content) {
        // Adds one message to both lists so they stay aligned, then scrolls to it; because it
        // touches the ListView, it must run on the FX thread.
        ChatMessage message = new ChatMessage(role, content);
        displayHistory.add(message);
        chatHistoryList.getItems().add(message);
        chatHistoryList.scrollTo(displayHistory.size() - 1);
    }

    /**
     * 追加文本到调试日志区域
     */
    private void appendToDebugLog(String text) {
        // The null check covers calls made before initializeUI has created the area.
        if (debugLogArea != null) {
            debugLogArea.appendText(text);
        }
    }

    /**
     * 处理应用到画布按钮
     */
    private void handleApplyToCanvas() {
        // Loads the current config onto the canvas after an optional confirmation, snapshotting
        // the canvas first so Undo can bring it back.
        System.out.println("[应用到画布] 按钮被点击");
        appendToDebugLog("\n[应用到画布] 按钮被点击\n");

        if (currentWorkflowConfig == null) {
            System.out.println("[应用到画布] ❌ 没有配置");
            appendToDebugLog("[应用到画布] ❌ 没有配置\n");
            showAlert("没有可应用的工作流配置", Alert.AlertType.WARNING);
            return;
        }

        System.out.println("[应用到画布] ✓ 有配置: " + currentWorkflowConfig.toString());
        appendToDebugLog("[应用到画布] 配置存在，app_id: " + currentWorkflowConfig.optString("app_id", "null") + "\n");

        try {
            // 检查是否有未保存的更改
            if (workflowDesigner.hasUnsavedChanges) {
                System.out.println("[应用到画布] 有未保存更改，显示确认对话框");
                appendToDebugLog("[应用到画布] 有未保存更改\n");
                // 显示确认对话框
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("未保存的更改");
                alert.setHeaderText("当前画布有未保存的更改");
                alert.setContentText("应用新工作流将清除当前内容，是否继续？");

                Optional<ButtonType> result = alert.showAndWait();
                // Only an explicit CANCEL result aborts; any other button, or an empty result,
                // goes on with the apply.
                if (result.isPresent() && result.get() == ButtonType.CANCEL) {
                    System.out.println("[应用到画布] 用户取消");
                    appendToDebugLog("[应用到画布] 用户取消操作\n");
                    return;
                }
            }

            // The snapshot is pushed before loading, so it holds the canvas as it was before the
            // apply; it stays on the stack even if loading throws.
            System.out.println("[应用到画布] 保存快照...");
            // 保存快照（用于撤销）
            saveSnapshot();

            System.out.println("[应用到画布] 开始加载工作流...");
            appendToDebugLog("[应用到画布] 调用 loadWorkflowFromAI...\n");
            // 加载工作流
            workflowDesigner.loadWorkflowFromAI(currentWorkflowConfig);

            System.out.println("[应用到画布] 加载完成");
            appendToDebugLog("[应用到画布] ✓ 加载完成\n");

            statusLabel.setText("✓ 已应用到画布");

            // showAlert defers the dialog through runLater, so the status text is already set when
            // the dialog appears.
            showAlert("工作流已成功加载到画布！", Alert.AlertType.INFORMATION);

        } catch (Exception e) {
            // Any exception from the snapshot or the load ends up here and is shown both in a
            // dialog and in the status line.
            System.err.println("[应用到画布] ✗ 异常: " + e.getMessage());
            e.printStackTrace();
            appendToDebugLog("[应用到画布] ✗ 异常: " + e.getMessage() + "\n");
            showAlert("应用失败: " + e.getMessage(), Alert.AlertType.ERROR);
            statusLabel.setText("应用失败: " + e.getMessage());
        }
    }

    /**
     * 处理撤销
     */
    private void handleUndo() {
        if (snapshotHistory.isEmpty()) {
            showAlert("没有可撤销的历史记录", Alert.AlertType.INFORMATION);
            return;
        }

        // The snapshot is popped before restoring, so a failed restore still uses it up.
        WorkflowSnapshot snapshot = snapshotHistory.pop();

        try {
            // Only the canvas is restored; currentWorkflowConfig keeps the newest config, so
            // pressing apply would load it again.
            workflowDesigner.restoreWorkflowFromSnapshot(snapshot);
            statusLabel.setText("已撤销 (" + snapshotHistory.size() + " 个快照剩余)");
            showAlert("已恢复到上一个状态", Alert.AlertType.INFORMATION);
        } catch (Exception e) {
            showAlert("撤销失败: " + e.getMessage(), Alert.AlertType.ERROR);
        }
    }

    /**
     * 处理清空
     */
    private void handleClear() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("清空对话");
        alert.setHeaderText("确定要清空对话历史吗？");
        alert.setContentText("这将清除所有聊天记录，但不会影响画布上的工作流。");

        Optional<ButtonType> result = alert.showAndWait();
        // Clear keeps the system prompt, the first entry of conversationHistory, so later sends
        // still carry the rules and the component list. The welcome message is not re-added, and
        // the snapshot stack is not cleared.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // 清空API历史（保留系统提示词）
            conversationHistory.subList(1, conversationHistory.size()).clear();

            // 清空显示历史
            displayHistory.clear();
            chatHistoryList.getItems().clear();

            // Dropping the config ends edit mode, so the next send asks for a fresh workflow, and
            // the apply button is disabled.
            currentWorkflowConfig = null;
            applyButton.setDisable(true);

            // 清空调试日志
            if (debugLogArea != null) {
                debugLogArea.clear();
                debugLogArea.setText("[日志] 等待AI响应...\n");
            }
        }
    }

    /**
     * 设置当前工作流配置（用于编辑模式）
     */
    public void setCurrentWorkflowConfig(JSONObject workflowConfig) {
        // Lets outside code hand in an existing workflow for editing. A non-null config enables
        // apply and makes handleSend describe it to the model, while null disables both; it
        // touches controls, so it belongs on the FX thread.
        this.currentWorkflowConfig = workflowConfig;
        if (workflowConfig != null) {
            appendToDebugLog("[工作流加载] 当前工作流已加载，可用于编辑\n");
            appendToDebugLog("[工作流信息] 名称: " + (workflowConfig.has("name") ? workflowConfig.getString("name") : "未命名") + "\n");
            if (workflowConfig.has("batch")) {
                JSONArray batch = workflowConfig.getJSONArray("batch");
                appendToDebugLog("[工作流信息] 当前包含 " + batch.length() + " 个组件\n");
            }
            applyButton.setDisable(false);
        } else {
            appendToDebugLog("[工作流加载] 当前工作流已清空\n");
            applyButton.setDisable(true);
        }
    }

    /**
     * 获取当前工作流配置
     */
    public JSONObject getCurrentWorkflowConfig() {
        // Returns the stored object itself, so changes the caller makes affect the config that
        // apply loads.
        return currentWorkflowConfig;
    }

    /**
     * 显示提示框
     */
    private void showAlert(String message, Alert.AlertType type) {
        // Deferring with runLater means the dialog opens after the current handler returns,
        // instead of blocking inside it with showAndWait.
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    /**
     * 聊天消息单元格（支持自定义渲染）
     */
    private static class ChatMessageCell extends ListCell<ChatMessage> {
        /**
         * Each cell keeps one box, one label and one text flow and refills them in updateItem,
         * instead of building new nodes per message.
         */
        private final VBox contentBox;
        private final Label roleLabel;
        private final TextFlow messageText;

        public ChatMessageCell() {
            contentBox = new VBox(5);
            contentBox.setPadding(new Insets(8));
            contentBox.setStyle("-fx-background-color: transparent;");

            roleLabel = new Label();
            roleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold;");

            messageText = new TextFlow();
        }

        /**
         * Called by the ListView whenever the cell is given a message or emptied; super.updateItem
         * must run first so the cell's item and empty state are set.
         */
        @Override
        protected void updateItem(ChatMessage message, boolean empty) {
            super.updateItem(message, empty);

            System.out.println("[Cell] updateItem 被调用: empty=" + empty + ", message=" + (message != null ? message.getRole() : "null"));

            // Reused cells must drop their graphic when empty, or rows past the last message would
            // still show old content.
            if (empty || message == null) {
                setGraphic(null);
                System.out.println("[Cell] 设置 graphic 为 null");
            } else {
                // Children are cleared before being re-added, since adding a node that is already
                // a child of the same parent throws.
                contentBox.getChildren().clear();
                contentBox.getChildren().addAll(roleLabel, messageText);

                String role = message.getRole();
                String content = message.getContent();
                System.out.println("[Cell] 渲染消息: role=" + role + ", content长度=" + (content != null ? content.length() : 0));

                // 根据角色设置样式
                if ("user".equals(role)) {
                    roleLabel.setText("你");
                    roleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #2196F3;");
                    contentBox.setStyle("-fx-background-color: #E3F2FD; -fx-background-radius: 8;");
                } else if ("assistant".equals(role)) {
                    roleLabel.setText("AI 助手");
                    roleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #4CAF50;");
                    contentBox.setStyle("-fx-background-color: #E8F5E9; -fx-background-radius: 8;");
                } else if ("system".equals(role)) {
                    roleLabel.setText("系统");
                    roleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #9E9E9E;");
                    contentBox.setStyle("-fx-background-color: #F5F5F5; -fx-background-radius: 8;");
                }

                // 设置消息内容
                messageText.getChildren().clear();
                // Null content renders as an empty text node, and the whole message is a single
                // Text inside the flow.
                Text textNode = new Text(content != null ? content : "");
                textNode.setStyle("-fx-font-size: 13px; -fx-fill: #333;");
                messageText.getChildren().add(textNode);

                setGraphic(contentBox);
                System.out.println("[Cell] 设置 graphic: contentBox, 子节点数: " + contentBox.getChildren().size());
            }
        }
    }

    /**
     * 聊天消息
     */
    public static class ChatMessage {
        /**
         * The code here creates messages with the roles user and assistant only, though the cell
         * can also style system.
         */
        private String role;
        private String content;

        public ChatMessage(String role, String content) {
            this.role = role;
            this.content = content;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getContent() {
            return content;
        }

        /**
         * The code never calls the setters on a shown message; it replaces whole instances through
         * items.set, because changing a field inside an item fires no list change and the ListView
         * would not redraw.
         */
        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * 工作流快照
     */
    public static class WorkflowSnapshot {
        /**
         * Plain holder for a canvas state taken by saveSnapshot and handed to the designer's
         * restoreWorkflowFromSnapshot on undo.
         */
        public String appId;
        public String appName;
        public String appDescription;
        public String appAuthor;
        /**
         * Keyed like the designer's node map; each value is a map with the keys appNodeId,
         * taskName, x and y.
         */
        public Map<String, Object> appNodesData;
        /**
         * Connection objects as returned by the designer, held in a list separate from the
         * designer's own.
         */
        public List<Object> connectionsData;

        /**
         * Stores the given map and list as they are, without copying.
         */
        public WorkflowSnapshot(String appId, String appName, String appDescription, String appAuthor,
                              Map<String, Object> appNodesData, List<Object> connectionsData) {
            this.appId = appId;
            this.appName = appName;
            this.appDescription = appDescription;
            this.appAuthor = appAuthor;
            this.appNodesData = appNodesData;
            this.connectionsData = connectionsData;
        }
    }
}
