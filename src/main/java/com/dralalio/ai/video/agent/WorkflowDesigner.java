/*
 * Lets a user chain component apps into a cooperation workflow and save it as a task config. The
 * constructor loads the non-cooperation configs with an app_id from the config directory into
 * appConfigs. It then builds the app list, the connect bar, the canvas and an AIWorkflowGenerator
 * panel that holds a reference to this designer. Nodes live in appNodes, keyed by node id, and
 * links live in connections. Adding a node, connecting, loading an AI config and restoring a
 * snapshot all change these two collections, and most then redraw the lines. save walks the nodes
 * in dependency order and writes each one as a batch step whose inputs come from a connection, a
 * fixed value or a new workflow-level input.
 */
package com.dralalio.ai.video.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

/**
 * 工作流设计器：把 ./task_configs 中的应用放到画布上并连接起来（后一个应用的输入来自前一个应用的输出），
 * 右侧是 AI 工作流生成器；保存为 is_cooperation 的任务配置。
 */
public class WorkflowDesigner extends Stage {

    /**
     * Relative to the working directory; both loading the component apps and saving workflows use
     * it.
     */
    private static final String CONFIG_DIR = "./task_configs";

    /**
     * 有未保存的更改（AI 工作流生成器应用新工作流前会提示）
     */
    public boolean hasUnsavedChanges = false;

    /**
     * 可用的组件应用：app_id -> 配置
     */
    private final Map<String, JSONObject> appConfigs = new LinkedHashMap<>();
    /**
     * 画布上的节点：cooperation_id -> 节点
     */
    private final Map<String, AppNode> appNodes = new LinkedHashMap<>();
    /**
     * Each connection fills one input field of its target node; connect replaces any earlier
     * connection for the same target and field.
     */
    private final List<Connection> connections = new ArrayList<>();

    private final Pane canvas = new Pane();
    private final TextField appIdField = new TextField();
    private final TextField appNameField = new TextField();
    private final TextField descriptionField = new TextField();
    private final TextField authorField = new TextField();
    private final ListView<String> appListView = new ListView<>();
    private final ComboBox<String> fromNodeBox = new ComboBox<>();
    private final ComboBox<String> toNodeBox = new ComboBox<>();
    /**
     * Offers the input field names of the node chosen in toNodeBox, refreshed by the listener set
     * in the constructor.
     */
    private final ComboBox<String> toFieldBox = new ComboBox<>();
    private final Label statusLabel = new Label();

    public WorkflowDesigner() {
        setTitle("AI工作流设计");
        // Must run before the list view is filled from appConfigs below.
        loadAppConfigs();

        GridPane infoGrid = new GridPane();
        infoGrid.setHgap(8);
        infoGrid.setVgap(6);
        infoGrid.addRow(0, new Label("工作流ID:"), appIdField, new Label("名称:"), appNameField);
        infoGrid.addRow(1, new Label("描述:"), descriptionField, new Label("作者:"), authorField);

        appListView.getItems().setAll(appConfigs.keySet());
        appListView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(String appId, boolean empty) {
                super.updateItem(appId, empty);
                // Cells show "name (app_id)", falling back to the id alone when the config has no
                // name.
                setText(empty || appId == null ? null : appConfigs.get(appId).optString("name", appId) + " (" + appId + ")");
            }
        });
        Button addNodeButton = new Button("添加到画布");
        addNodeButton.setOnAction(e -> {
            String appId = appListView.getSelectionModel().getSelectedItem();
            if (appId != null) {
                // New nodes go in a row 200 px apart by current node count, e.g. with two nodes
                // already present the third lands at x = 420, y = 40.
                addNode(nextNodeId(appId), appId, appConfigs.get(appId).optString("name", appId), 20 + appNodes.size() * 200, 40);
            }
        });
        VBox appBox = new VBox(6, new Label("应用组件"), appListView, addNodeButton);
        VBox.setVgrow(appListView, Priority.ALWAYS);
        appBox.setPrefWidth(240);

        // A cleared selection passes null, which inputFields turns into an empty field list.
        toNodeBox.valueProperty().addListener((obs, oldValue, nodeId) -> toFieldBox.getItems().setAll(inputFields(nodeId)));
        Button connectButton = new Button("连接");
        connectButton.setOnAction(e -> connect(fromNodeBox.getValue(), toNodeBox.getValue(), toFieldBox.getValue()));
        Button saveButton = new Button("保存工作流");
        saveButton.setOnAction(e -> save());
        HBox connectBox = new HBox(6, new Label("从"), fromNodeBox, new Label("连接到"), toNodeBox, new Label("的输入"), toFieldBox,
                connectButton, saveButton, statusLabel);

        canvas.setPrefSize(1200, 600);
        canvas.setStyle("-fx-background-color: white; -fx-border-color: #ddd;");
        ScrollPane canvasPane = new ScrollPane(canvas);
        VBox center = new VBox(8, infoGrid, connectBox, canvasPane);
        VBox.setVgrow(canvasPane, Priority.ALWAYS);

        AIWorkflowGenerator generator = new AIWorkflowGenerator(this);
        generator.setPrefWidth(420);

        // Arguments are center, top, right, bottom, left: app list on the left, generator on the
        // right, nothing above or below.
        BorderPane root = new BorderPane(center, null, generator, null, appBox);
        root.setPadding(new Insets(10));
        BorderPane.setMargin(center, new Insets(0, 10, 0, 10));
        setScene(new Scene(root, 1500, 800));
    }

    private void loadAppConfigs() {
        // The filter matches ".json" in any letter case; a missing or unreadable directory makes
        // listFiles return null and leaves appConfigs empty.
        File[] files = new File(CONFIG_DIR).listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                JSONObject config = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                // Only component apps with a non-empty app_id are offered; saved workflows
                // (is_cooperation true) are skipped, and a later file with the same app_id
                // replaces an earlier one.
                if (!config.optBoolean("is_cooperation", false) && !config.optString("app_id").isEmpty()) {
                    appConfigs.put(config.getString("app_id"), config);
                }
            } catch (Exception e) {
                System.err.println("[WorkflowDesigner] 加载配置失败: " + file.getName() + " - " + e.getMessage());
            }
        }
    }

    /**
     * Returns the first free suffix, e.g. with "app_step1" and "app_step3" present it returns
     * "app_step2".
     */
    private String nextNodeId(String appId) {
        int step = 1;
        while (appNodes.containsKey(appId + "_step" + step)) {
            step++;
        }
        return appId + "_step" + step;
    }

    /**
     * Collects field_name from each entry of the node's component "inputs"; an unknown node, an
     * unknown app or no inputs give an empty list, and an entry without field_name adds "".
     */
    private List<String> inputFields(String nodeId) {
        List<String> fields = new ArrayList<>();
        AppNode node = nodeId == null ? null : appNodes.get(nodeId);
        JSONObject config = node == null ? null : appConfigs.get(node.getAppId());
        if (config != null) {
            JSONArray inputs = config.optJSONArray("inputs");
            for (int i = 0; inputs != null && i < inputs.length(); i++) {
                fields.add(inputs.getJSONObject(i).optString("field_name"));
            }
        }
        return fields;
    }

    private void addNode(String nodeId, String appId, String appName, double x, double y) {
        AppNode node = new AppNode(nodeId, appId, appName);
        // redraw reads these layout coordinates to anchor the connection lines.
        node.relocate(x, y);
        // A repeated id replaces the map entry under that id.
        appNodes.put(nodeId, node);
        canvas.getChildren().add(node);
        // Keeps both node combo boxes in step with appNodes.
        refreshNodeChoices();
        hasUnsavedChanges = true;
    }

    /**
     * 连接两个节点：to 节点的输入字段 field 使用 from 节点的输出（endpoint://from）
     */
    public void connect(String from, String to, String field) {
        // Rejects incomplete choices and a node linked to itself, reporting through the status
        // label.
        if (from == null || to == null || field == null || from.equals(to)) {
            statusLabel.setText("请选择两个不同的节点和输入字段");
            return;
        }
        // An input field takes only one source, so a new link to the same (to, field) pair drops
        // the older one.
        connections.removeIf(c -> c.to().equals(to) && c.field().equals(field));
        connections.add(new Connection(from, to, field));
        hasUnsavedChanges = true;
        // redraw also overwrites the status label with the node and connection counts.
        redraw();
    }

    private void refreshNodeChoices() {
        fromNodeBox.getItems().setAll(appNodes.keySet());
        toNodeBox.getItems().setAll(appNodes.keySet());
    }

    private void redraw() {
        // Only lines are removed; node boxes stay, and every line is rebuilt from connections.
        canvas.getChildren().removeIf(n -> n instanceof Line);
        for (Connection connection : connections) {
            AppNode from = appNodes.get(connection.from());
            AppNode to = appNodes.get(connection.to());
            // Connections whose endpoints are not on the canvas stay in the list but are not
            // drawn.
            if (from != null && to != null) {
                // Runs from the right edge of the source (node width 160) to the left edge of the
                // target, 30 px down, e.g. source at (20,40) and target at (220,40) give a line
                // from (180,70) to (220,70).
                Line line = new Line(from.getLayoutX() + 160, from.getLayoutY() + 30, to.getLayoutX(), to.getLayoutY() + 30);
                line.setStyle("-fx-stroke: #1976D2; -fx-stroke-width: 2;");
                // Inserting at index 0 keeps lines behind the node boxes.
                canvas.getChildren().add(0, line);
            }
        }
        statusLabel.setText(appNodes.size() + " 个节点，" + connections.size() + " 条连接");
    }

    /**
     * Empties both collections and every canvas child, nodes and lines alike; the text fields are
     * left as they are.
     */
    private void clearCanvas() {
        appNodes.clear();
        connections.clear();
        canvas.getChildren().clear();
    }

    /**
     * 加载 AI 生成的工作流配置：batch 中的协作步骤成为节点，endpoint:// 输入成为连接，固定值（DEFAULT_VALUE）留在节点上
     */
    public void loadWorkflowFromAI(JSONObject config) {
        clearCanvas();
        appIdField.setText(config.optString("app_id"));
        appNameField.setText(config.optString("name"));
        descriptionField.setText(config.optString("description"));
        authorField.setText(config.optString("author"));
        // Only steps with a "cooperation" object become nodes; skipped steps still advance i, so
        // positions keep a gap.
        JSONArray batch = config.optJSONArray("batch");
        for (int i = 0; batch != null && i < batch.length(); i++) {
            JSONObject step = batch.getJSONObject(i);
            JSONObject cooperation = step.optJSONObject("cooperation");
            if (cooperation == null) {
                continue;
            }
            String appId = cooperation.optString("app_id");
            // Uses the step's cooperation_id when present, otherwise a fresh "_step" id for the
            // app.
            String nodeId = step.optString("cooperation_id", nextNodeId(appId));
            // Steps alternate between two rows 120 px apart, e.g. i = 3 lands at (620, 160).
            addNode(nodeId, appId, step.optString("name", appId), 20 + i * 200, 40 + (i % 2) * 120);
            JSONArray inputs = cooperation.optJSONArray("inputs");
            for (int j = 0; inputs != null && j < inputs.length(); j++) {
                JSONObject input = inputs.getJSONObject(j);
                String value = input.optString("value");
                if (value.startsWith("endpoint://")) {
                    connections.add(new Connection(value.substring("endpoint://".length()), nodeId, input.optString("field_name")));
                } else if ("DEFAULT_VALUE".equals(input.optString("input_value_type"))) {
                    // addNode has just stored this id, so the lookup finds the node.
                    appNodes.get(nodeId).fixedValues.put(input.optString("field_name"), value);
                }
            }
        }
        hasUnsavedChanges = true;
        redraw();
    }

    /**
     * 撤销：恢复 AIWorkflowGenerator 保存的快照
     */
    @SuppressWarnings("unchecked")
    public void restoreWorkflowFromSnapshot(AIWorkflowGenerator.WorkflowSnapshot snapshot) {
        clearCanvas();
        appIdField.setText(snapshot.appId);
        appNameField.setText(snapshot.appName);
        descriptionField.setText(snapshot.appDescription);
        authorField.setText(snapshot.appAuthor);
        // Each entry maps a node id to a map holding appNodeId (used as the app id), taskName, and
        // boxed Double x and y; other types there throw ClassCastException.
        for (Map.Entry<String, Object> entry : snapshot.appNodesData.entrySet()) {
            Map<String, Object> data = (Map<String, Object>) entry.getValue();
            addNode(entry.getKey(), (String) data.get("appNodeId"), (String) data.get("taskName"), (Double) data.get("x"), (Double) data.get("y"));
        }
        // Items must be Connection records; they are appended directly, without connect's checks.
        for (Object connection : snapshot.connectionsData) {
            connections.add((Connection) connection);
        }
        redraw();
    }

    /**
     * 保存为 ./task_configs/{工作流ID}.json
     */
    private void save() {
        // The trimmed id also becomes the file name.
        String appId = appIdField.getText().trim();
        if (appId.isEmpty() || appNodes.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "请填写工作流ID并至少添加一个应用");
            return;
        }
        JSONObject workflow = new JSONObject();
        workflow.put("app_id", appId);
        // An empty name falls back to the workflow id.
        workflow.put("name", appNameField.getText().trim().isEmpty() ? appId : appNameField.getText().trim());
        workflow.put("description", descriptionField.getText().trim());
        workflow.put("author", authorField.getText().trim());
        workflow.put("is_cooperation", true);
        JSONArray inputs = new JSONArray();
        JSONArray batch = new JSONArray();
        // Dependency order puts each step after the steps whose output it reads.
        for (AppNode node : orderedNodes()) {
            JSONObject component = appConfigs.get(node.getAppId());
            JSONArray cooperationInputs = new JSONArray();
            // A node whose app config is no longer loaded yields a step with an empty inputs list.
            JSONArray componentInputs = component == null ? null : component.optJSONArray("inputs");
            for (int i = 0; componentInputs != null && i < componentInputs.length(); i++) {
                JSONObject input = componentInputs.getJSONObject(i);
                String field = input.optString("field_name");
                // connect keeps one link per (to, field), and findFirst takes the first match if
                // several exist.
                Connection source = connections.stream().filter(c -> c.to().equals(node.nodeId) && c.field().equals(field)).findFirst().orElse(null);
                // Qualified by app id so equal field names on different apps stay apart; two nodes
                // of the same app share one workflow input.
                String workflowField = node.getAppId() + "." + field;
                if (source != null) {
                    cooperationInputs.put(new JSONObject().put("field_name", field).put("value", "endpoint://" + source.from()));
                } else if (node.fixedValues.containsKey(field)) {
                    cooperationInputs.put(new JSONObject().put("field_name", field).put("value", node.fixedValues.get(field)));
                } else {
                    // E.g. an unconnected field "text" on app "app" becomes the template
                    // "{app.text}" and a workflow input named "app.text".
                    cooperationInputs.put(new JSONObject().put("field_name", field).put("value", "{" + workflowField + "}"));
                    // toList turns each stored input into a Map, so field_name is compared entry
                    // by entry; this adds a shared input only once.
                    if (!inputs.toList().stream().anyMatch(in -> workflowField.equals(((Map<?, ?>) in).get("field_name")))) {
                        // Re-parsing the component's input definition makes a copy, so renaming
                        // field_name leaves the loaded config unchanged.
                        inputs.put(new JSONObject(input.toString()).put("field_name", workflowField));
                    }
                }
            }
            batch.put(new JSONObject().put("name", node.getAppName()).put("env_name", appId).put("cooperation_id", node.nodeId)
                    .put("cooperation", new JSONObject().put("app_id", node.getAppId()).put("inputs", cooperationInputs)));
        }
        workflow.put("inputs", inputs);
        workflow.put("batch", batch);
        try {
            Path file = Path.of(CONFIG_DIR).resolve(appId + ".json");
            // Creates the config directory if it is missing.
            Files.createDirectories(file.getParent());
            // Overwrites any existing config with the same id, written with 2-space indentation.
            Files.writeString(file, workflow.toString(2), StandardCharsets.UTF_8);
            // Cleared only after the write succeeds.
            hasUnsavedChanges = false;
            showAlert(Alert.AlertType.INFORMATION, "工作流已保存到: " + file.toAbsolutePath().normalize());
        } catch (IOException e) {
            showAlert(Alert.AlertType.ERROR, "保存失败: " + e.getMessage());
        }
    }

    /**
     * 被引用的节点排在引用它的节点之前
     */
    private List<AppNode> orderedNodes() {
        // Each round takes the first remaining node with no incoming connection from another
        // remaining node. If a cycle leaves none, it takes the first remaining node, so the loop
        // always ends. E.g. nodes [B, A] with A→B give [A, B].
        List<AppNode> ordered = new ArrayList<>();
        List<AppNode> remaining = new ArrayList<>(appNodes.values());
        while (!remaining.isEmpty()) {
            AppNode next = remaining.stream().filter(n -> connections.stream()
                    .noneMatch(c -> c.to().equals(n.nodeId) && remaining.stream().anyMatch(r -> r.nodeId.equals(c.from()))))
                    .findFirst().orElse(remaining.get(0));
            ordered.add(next);
            remaining.remove(next);
        }
        return ordered;
    }

    private void showAlert(Alert.AlertType type, String message) {
        Alert alert = new Alert(type, message);
        // Owned by this stage and shown without blocking.
        alert.initOwner(this);
        alert.setTitle("工作流设计");
        alert.setHeaderText(null);
        alert.show();
    }

    /**
     * Returns the live map, not a copy, so callers' changes act on the designer directly.
     */
    public Map<String, AppNode> getAppNodes() {
        return appNodes;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Connection> getConnections() {
        return connections;
    }

    /**
     * Returns the raw text, untrimmed, unlike the value save uses.
     */
    public String getAppId() {
        return appIdField.getText();
    }

    public String getAppName() {
        return appNameField.getText();
    }

    public String getAppDescription() {
        return descriptionField.getText();
    }

    public String getAppAuthor() {
        return authorField.getText();
    }

    /**
     * 一条连接：to 节点的输入字段 field 来自 from 节点的输出
     */
    public record Connection(String from, String to, String field) {
    }

    /**
     * 画布上的一个应用节点
     */
    public static class AppNode extends VBox {
        private final String nodeId;
        private final String appId;
        private final String appName;
        /**
         * 固定值的输入：field_name -> value
         */
        private final Map<String, String> fixedValues = new LinkedHashMap<>();

        AppNode(String nodeId, String appId, String appName) {
            // The box shows the app name above the node id with 4 px spacing.
            super(4, new Label(appName), new Label(nodeId));
            this.nodeId = nodeId;
            this.appId = appId;
            this.appName = appName;
            setPadding(new Insets(8));
            // The preferred width of 160 matches the line start offset used in redraw.
            setPrefWidth(160);
            setStyle("-fx-background-color: #e3f2fd; -fx-border-color: #1976D2; -fx-border-radius: 4; -fx-background-radius: 4;");
        }

        public String getAppId() {
            return appId;
        }

        public String getAppName() {
            return appName;
        }
    }
}
