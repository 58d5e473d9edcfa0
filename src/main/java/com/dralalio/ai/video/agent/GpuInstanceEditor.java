/*
 * A modal JavaFX window for editing one GPU instance's port mappings and requesting a root disk
 * expansion, which sends both through GpuInstanceManager.editInstance. The constructor builds a
 * header, an editable port table and a bottom pane, then wires the buttons. The table is filled
 * from the initial mappings, or from three sample rows when there are none. Cell edits write
 * straight into PortEntry objects held in portList, the one list that validation and saving read.
 * Save validates on the FX thread, calls the manager on a worker thread, and posts status text and
 * dialogs back through Platform.runLater.
 */
package com.dralalio.ai.video.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.converter.IntegerStringConverter;

public class GpuInstanceEditor extends Stage {
    private final String provider;
    private final String instanceId;
    /**
     * Never null after construction; read for the header count and by loadInitialPorts, which
     * rebuilds the table from it.
     */
    private final List<GpuInstanceManager.GpuInstance.PortMapping> initialPorts;
    private final GpuInstanceManager gpuInstanceManager;
    /**
     * Only shown in the disk hint text; it is not sent on save.
     */
    private final Integer currentRootfsSize;

    private TableView<PortEntry> portTable;
    /**
     * Backing list of the table, created in createPortConfigPane; validatePorts and
     * saveConfiguration iterate it in display order.
     */
    private ObservableList<PortEntry> portList;
    private Button saveButton;
    private Button cancelButton;
    private Button refreshButton;
    private Spinner<Integer> expandDiskSpinner;
    private Label statusLabel;

    /**
     * Set by the save worker once editInstance returns, whether it returned true or false; read
     * through isChanged.
     */
    private boolean changed = false;

    // 可用的协议类型
    private final ObservableList<String> protocolTypes = FXCollections.observableArrayList(
            "tcp", "http"
    );

    /**
     * initUI must run before initEventHandlers, because the handlers attach to saveButton and
     * cancelButton, which createBottomPane creates. A null port list is replaced by an empty one
     * so that size() and the loader work.
     */
    public GpuInstanceEditor(String provider, String instanceId,
                             List<GpuInstanceManager.GpuInstance.PortMapping> initialPorts,
                             Integer currentRootfsSize) {
        this.provider = provider;
        this.instanceId = instanceId;
        this.initialPorts = initialPorts != null ? initialPorts : new ArrayList<>();
        this.gpuInstanceManager = new GpuInstanceManager();
        this.currentRootfsSize = currentRootfsSize;

        initUI();
        initEventHandlers();
        setTitle("编辑GPU实例 - " + instanceId);
        initModality(Modality.APPLICATION_MODAL);
        setResizable(true);
    }

    /**
     * Passes an empty list and a size of 0, so the table opens with the three sample rows.
     */
    public GpuInstanceEditor(String provider, String instanceId) {
        this(provider, instanceId, new ArrayList<>(), 0);
    }

    /**
     * The header is built first because createPortConfigPane calls loadInitialPorts, which writes
     * to statusLabel, and that label is created in createHeaderPane.
     */
    private void initUI() {
        BorderPane root = new BorderPane();

        // 顶部信息
        VBox topPane = createHeaderPane();
        root.setTop(topPane);

        // 中央内容
        VBox centerPane = createPortConfigPane();
        root.setCenter(centerPane);

        // 底部按钮
        VBox bottomPane = createBottomPane();
        root.setBottom(bottomPane);

        Scene scene = new Scene(root, 650, 550);
        setScene(scene);
    }

    private VBox createHeaderPane() {
        VBox headerPane = new VBox(10);
        headerPane.setPadding(new Insets(15, 20, 15, 20));
        headerPane.setStyle("-fx-background-color: #f0f0f0;");

        Label titleLabel = new Label("GPU实例配置编辑器");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        Label infoLabel = new Label("实例信息: " + provider + " / " + instanceId);
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");

        Label countLabel = new Label("初始端口数量: " + initialPorts.size() + " 个");
        countLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        // Single status line shared by the loader, refresh and save paths; each path resets its
        // text and colour.
        statusLabel = new Label("准备编辑...");
        statusLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #0066cc;");

        headerPane.getChildren().addAll(titleLabel, infoLabel, countLabel, statusLabel);
        return headerPane;
    }

    private VBox createPortConfigPane() {
        VBox mainContainer = new VBox(10);
        mainContainer.setPadding(new Insets(15));

        // 端口配置标题
        HBox portHeader = new HBox(10);
        portHeader.setAlignment(Pos.CENTER_LEFT);

        Label portTitle = new Label("端口映射配置");
        portTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // The rules in this hint are the ones validatePorts enforces, so change them together.
        Label portHint = new Label("(支持端口范围: 1-65535, 内部端口2222-2224不可用)");
        portHint.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        portHeader.getChildren().addAll(portTitle, portHint);

        // 端口表格
        portList = FXCollections.observableArrayList();
        portTable = createPortTable();

        // 操作按钮
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        Button addPortButton = new Button("添加端口");
        addPortButton.setOnAction(e -> addPort());

        Button deletePortButton = new Button("删除选中");
        deletePortButton.setOnAction(e -> deleteSelectedPorts());

        Button clearPortsButton = new Button("清空所有");
        clearPortsButton.setOnAction(e -> clearAllPorts());

        Button loadInitialButton = new Button("加载初始配置");
        loadInitialButton.setOnAction(e -> loadInitialPorts());

        refreshButton = new Button("刷新配置");
        refreshButton.setOnAction(e -> loadInstanceConfig());

        buttonBox.getChildren().addAll(addPortButton, deletePortButton, clearPortsButton, loadInitialButton, refreshButton);

        mainContainer.getChildren().addAll(portHeader, portTable, buttonBox);

        // 加载初始端口
        loadInitialPorts();

        return mainContainer;
    }

    private TableView<PortEntry> createPortTable() {
        TableView<PortEntry> table = new TableView<>();
        table.setEditable(true);
        table.setPlaceholder(new Label("点击'添加端口'按钮添加端口映射"));

        // 主机内部端口号
        TableColumn<PortEntry, Integer> portColumn = new TableColumn<>("主机内部端口号");
        // PropertyValueFactory looks up getPort on PortEntry by name. PortEntry exposes no
        // observable properties, so the cell reads the value on each update and is not told about
        // later changes.
        portColumn.setCellValueFactory(new PropertyValueFactory<>("port"));
        portColumn.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
        // IntegerStringConverter turns empty text into null; an emptied cell keeps its port.
        portColumn.setOnEditCommit(event -> {
            PortEntry entry = event.getRowValue();
            if (event.getNewValue() == null) {
                // The entry is left unchanged, and refresh redraws the row so the cell shows the
                // old port again instead of the blank text.
                event.getTableView().refresh();
                return;
            }
            entry.setPort(event.getNewValue());
        });
        portColumn.setPrefWidth(100);

        // 协议类型
        TableColumn<PortEntry, String> protocolColumn = new TableColumn<>("协议类型");
        protocolColumn.setCellValueFactory(new PropertyValueFactory<>("protocol"));
        // Each cell owns one combo box that is reused as the cell is recycled across rows, so its
        // value is reset on every updateItem.
        protocolColumn.setCellFactory(col -> new TableCell<PortEntry, String>() {
            private final ComboBox<String> comboBox = new ComboBox<>(protocolTypes);

            {
                // The selection is written into the row's PortEntry. The null checks skip cells
                // with no row or an empty row.
                comboBox.setOnAction(e -> {
                    if (getTableRow() != null && getTableRow().getItem() != null) {
                        PortEntry entry = getTableRow().getItem();
                        entry.setProtocol(comboBox.getValue());
                    }
                });
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // Syncs the combo box to this row's current protocol before showing it.
                    comboBox.setValue(item);
                    setGraphic(comboBox);
                }
            }
        });
        protocolColumn.setPrefWidth(100);

        // 外部入口地址
        TableColumn<PortEntry, String> endpointColumn = new TableColumn<>("外部入口地址");
        endpointColumn.setCellValueFactory(new PropertyValueFactory<>("endpoint"));
        endpointColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // Stores the raw text. An empty or whitespace endpoint is kept here but left out of the
        // request at save.
        endpointColumn.setOnEditCommit(event -> {
            PortEntry entry = event.getRowValue();
            entry.setEndpoint(event.getNewValue());
        });
        endpointColumn.setPrefWidth(150);

        // 描述
        TableColumn<PortEntry, String> descColumn = new TableColumn<>("描述");
        descColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        descColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        descColumn.setOnEditCommit(event -> {
            PortEntry entry = event.getRowValue();
            entry.setDescription(event.getNewValue());
        });
        descColumn.setPrefWidth(200);

        table.getColumns().addAll(portColumn, protocolColumn, endpointColumn, descColumn);
        table.setItems(portList);

        return table;
    }

    private VBox createBottomPane() {
        VBox bottomPane = new VBox(15);
        bottomPane.setPadding(new Insets(15));
        bottomPane.setStyle("-fx-background-color: #f8f8f8;");

        // 存储扩容
        HBox diskBox = new HBox(10);
        diskBox.setAlignment(Pos.CENTER_LEFT);

        Label diskLabel = new Label("系统存储扩容:");
        diskLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // Range 0 to 1000 with a step of 10, so the arrows go 0, 10, 20 and so on; the value is in
        // GB.
        expandDiskSpinner = new Spinner<>(0, 1000, 0, 10);
        expandDiskSpinner.setEditable(true);
        // Accepts an edit only if the whole resulting text is digits or empty, so a minus sign or
        // letters cannot be typed.
        expandDiskSpinner.getEditor().setTextFormatter(new TextFormatter<>(change -> {
            String newText = change.getControlNewText();
            if (newText.matches("\\d*")) {
                return change;
            }
            return null;
        }));

        Label diskHintLabel = new Label("GB (0表示不扩容)，当前存储"+currentRootfsSize+"GB，存储空间0.01元/GB/天");

        diskBox.getChildren().addAll(diskLabel, expandDiskSpinner, diskHintLabel);

        // 操作按钮
        HBox buttonBox = new HBox(15);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        saveButton = new Button("保存配置");
        saveButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-font-weight: bold;");
        saveButton.setPrefWidth(100);

        cancelButton = new Button("取消");
        cancelButton.setStyle("-fx-background-color: #f44336; -fx-text-fill: white;");
        cancelButton.setPrefWidth(100);

        buttonBox.getChildren().addAll(saveButton, cancelButton);

        bottomPane.getChildren().addAll(diskBox, buttonBox);
        return bottomPane;
    }

    private void initEventHandlers() {
        saveButton.setOnAction(e -> saveConfiguration());
        cancelButton.setOnAction(e -> close());

        // Asks for confirmation only when the table has rows and the expansion is above 0; at the
        // default of 0 the window closes without asking. Stage.close() does not raise a close
        // request, so the Cancel button and a successful save never reach this prompt.
        setOnCloseRequest(e -> {
            if (!portList.isEmpty() && expandDiskSpinner.getValue() > 0) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("确认关闭");
                alert.setHeaderText("有未保存的配置");
                alert.setContentText("您有未保存的配置更改，确定要关闭吗？");

                alert.showAndWait().ifPresent(response -> {
                    if (response == ButtonType.OK) {
                        close();
                    } else {
                        // Consuming the event keeps the window open. If the alert is dismissed
                        // with no result, ifPresent does nothing and the close goes ahead.
                        e.consume();
                    }
                });
            }
        });
    }

    private void addPort() {
        // Every new row starts as 8080/http, so adding two rows without editing one produces a
        // duplicate that validatePorts rejects at save.
        PortEntry newEntry = new PortEntry(8080, "http", "", "HTTP服务端口");
        portList.add(newEntry);
    }

    private void deleteSelectedPorts() {
        // The table keeps its default single selection mode, so at most one row is removed; with
        // no selection nothing happens.
        ObservableList<PortEntry> selected = portTable.getSelectionModel().getSelectedItems();
        if (!selected.isEmpty()) {
            portList.removeAll(selected);
        }
    }

    private void clearAllPorts() {
        // The confirmation is shown only when there is something to clear; the list is emptied
        // only on OK.
        if (!portList.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("确认清空");
            alert.setHeaderText("清空所有端口配置");
            alert.setContentText("确定要清空所有端口配置吗？");

            alert.showAndWait().ifPresent(response -> {
                if (response == ButtonType.OK) {
                    portList.clear();
                }
            });
        }
    }

    private void loadInitialPorts() {
        // Clearing first makes a reload replace the rows instead of appending them, which discards
        // any unsaved edits in the table.
        portList.clear();

        if (initialPorts != null && !initialPorts.isEmpty()) {
            for (GpuInstanceManager.GpuInstance.PortMapping port : initialPorts) {
                // PortMapping carries no description, so one is derived; for example, port 5000
                // with type "http" gets the generic HTTP label.
                String description = getPortDescription(port.getPort(), port.getType());

                PortEntry entry = new PortEntry(
                        port.getPort(),
                        port.getType(),
                        port.getEndpoint(),
                        description
                );
                portList.add(entry);
            }
            statusLabel.setText("已加载 " + initialPorts.size() + " 个初始端口配置");
            statusLabel.setStyle("-fx-text-fill: #4CAF50;");
        } else {
            // 添加常见端口作为示例
            portList.add(new PortEntry(22, "tcp", "", "SSH端口"));
            portList.add(new PortEntry(80, "http", "", "HTTP端口"));
            portList.add(new PortEntry(443, "http", "", "HTTPS端口"));
            statusLabel.setText("已加载默认端口配置");
            statusLabel.setStyle("-fx-text-fill: #4CAF50;");
        }
    }

    private String getPortDescription(Integer port, String type) {
        // The guard matters because switching on a null Integer would throw when unboxed. Known
        // ports such as 3306 get their label whatever the type is.
        if (port == null || type == null) return "自定义端口";

        switch (port) {
            case 22: return "SSH端口";
            case 80: return "HTTP端口";
            case 443: return "HTTPS端口";
            case 8080: return "应用服务端口";
            case 8443: return "HTTPS备用端口";
            case 3306: return "MySQL数据库";
            case 5432: return "PostgreSQL数据库";
            case 6379: return "Redis缓存";
            default: {
                // The match here ignores case, but validatePorts compares exact lowercase strings,
                // so "TCP" gets a label here yet fails at save.
                if ("http".equalsIgnoreCase(type)) return "HTTP服务端口";
                if ("tcp".equalsIgnoreCase(type)) return "TCP服务端口";
                return "自定义端口";
            }
        }
    }

    /**
     * Runs the server request on a new thread so the window stays responsive. The refresh button
     * is disabled while it runs and re-enabled on every path.
     */
    private void loadInstanceConfig() {
        new Thread(() -> {
            try {
                // UI updates are posted to the FX thread because this lambda runs on the worker
                // thread.
                Platform.runLater(() -> {
                    statusLabel.setText("正在从服务器加载实例配置...");
                    statusLabel.setStyle("-fx-text-fill: #0066cc;");
                    refreshButton.setDisable(true);
                });

                gpuInstanceManager.getGpuInstance(provider, instanceId);

                Platform.runLater(() -> {
                    // loadInitialPorts clears the list again itself, then rebuilds the rows from
                    // the initial mappings.
                    portList.clear();

                    // 端口列表按初始配置重新加载
                    try {
                        loadInitialPorts();
                        statusLabel.setText("服务器配置加载完成");
                        statusLabel.setStyle("-fx-text-fill: #4CAF50;");
                    } catch (Exception e) {
                        loadInitialPorts();
                        statusLabel.setText("使用初始配置（服务器未返回端口信息）");
                        statusLabel.setStyle("-fx-text-fill: #FF9800;");
                    }

                    refreshButton.setDisable(false);
                });

            } catch (Exception e) {
                // If getGpuInstance throws, the table is left as it is; the message goes to the
                // status line and to an error dialog.
                Platform.runLater(() -> {
                    statusLabel.setText("加载配置失败: " + e.getMessage());
                    statusLabel.setStyle("-fx-text-fill: #f44336;");
                    refreshButton.setDisable(false);

                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("加载失败");
                    alert.setHeaderText("无法从服务器加载实例配置");
                    alert.setContentText(e.getMessage());
                    alert.showAndWait();
                });
            }
        }).start();
    }

    /**
     * Validation runs on the FX thread before the worker starts, because it opens blocking
     * dialogs; on any failure nothing is sent.
     */
    private void saveConfiguration() {
        if (!validatePorts()) {
            return;
        }

        new Thread(() -> {
            try {
                Platform.runLater(() -> {
                    statusLabel.setText("正在保存配置...");
                    statusLabel.setStyle("-fx-text-fill: #0066cc;");
                    // Both buttons stay disabled until the result handler runs, which prevents a
                    // second save or a cancel mid-request.
                    saveButton.setDisable(true);
                    cancelButton.setDisable(true);
                });

                // 准备端口配置
                List<Map<String, Object>> portsList = new ArrayList<>();
                // Each row becomes a map with "port" and "type", plus "endpoint" only when it is
                // non-blank. For example, 22/tcp with an empty endpoint becomes {port=22,
                // type=tcp}. The description is never sent.
                for (PortEntry entry : portList) {
                    Map<String, Object> portConfig = new HashMap<>();
                    portConfig.put("port", entry.getPort());
                    portConfig.put("type", entry.getProtocol());

                    if (entry.getEndpoint() != null && !entry.getEndpoint().trim().isEmpty()) {
                        portConfig.put("endpoint", entry.getEndpoint());
                    }

                    portsList.add(portConfig);
                }

                // In GB; 0 means no expansion, as the hint text says.
                int expandDiskSize = expandDiskSpinner.getValue();

                // 调用editInstance方法
                boolean success = gpuInstanceManager.editInstance(provider, instanceId, portsList, expandDiskSize);
                changed = true;

                Platform.runLater(() -> {
                    if (success) {
                        statusLabel.setText("配置保存成功");
                        statusLabel.setStyle("-fx-text-fill: #4CAF50;");

                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("保存成功");
                        alert.setHeaderText("配置已成功保存");
                        alert.setContentText("实例配置已更新，部分更改可能需要重启实例才能生效。");
                        alert.showAndWait();

                        // The window closes only after the user dismisses the success dialog; a
                        // false result keeps it open so the user can retry.
                        close();
                    } else {
                        statusLabel.setText("保存失败: 未知错误");
                        statusLabel.setStyle("-fx-text-fill: #f44336;");

                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("保存失败");
                        alert.setHeaderText("配置保存失败");
                        alert.setContentText("保存配置时发生未知错误。");
                        alert.showAndWait();
                    }

                    // Runs after either branch, including after close on success.
                    saveButton.setDisable(false);
                    cancelButton.setDisable(false);
                });

            } catch (Exception e) {
                // An exception from the request or from building the payload ends here. The
                // buttons are re-enabled and the message is shown.
                Platform.runLater(() -> {
                    statusLabel.setText("保存失败: " + e.getMessage());
                    statusLabel.setStyle("-fx-text-fill: #f44336;");
                    saveButton.setDisable(false);
                    cancelButton.setDisable(false);

                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("保存失败");
                    alert.setHeaderText("配置保存失败");
                    alert.setContentText(e.getMessage());
                    alert.showAndWait();
                });
            }
        }).start();
    }

    /**
     * Checks run in a fixed order, and the first failure shows one dialog and returns false. Per
     * row, in table order: range, then the reserved ports 2222–2224, then duplicates. For example,
     * rows 22, 2223 and 22 report the reserved port before the duplicate. The count and protocol
     * checks come after the row loop, so 16 rows that include a duplicate report the duplicate.
     */
    private boolean validatePorts() {
        // 检查端口配置
        Map<Integer, Boolean> usedPorts = new HashMap<>();

        for (PortEntry entry : portList) {
            int port = entry.getPort();

            // 检查端口范围
            if (port < 1 || port > 65535) {
                showValidationError("端口号错误", "端口号必须在1-65535范围内");
                return false;
            }

            // 检查内部端口
            if (port >= 2222 && port <= 2224) {
                showValidationError("端口冲突", "端口号2222-2224为系统内部端口，不可使用");
                return false;
            }

            // 检查重复
            if (usedPorts.containsKey(port)) {
                showValidationError("端口重复", "端口号 " + port + " 重复配置");
                return false;
            }
            usedPorts.put(port, true);
        }

        // 检查端口数量（最多15个）
        if (portList.size() > 15) {
            showValidationError("端口数量超限", "端口数量不能超过15个");
            return false;
        }

        // 检查协议类型
        for (PortEntry entry : portList) {
            String protocol = entry.getProtocol();
            // The comparison is exact and case sensitive, so "TCP" or a null protocol is rejected.
            if (!"tcp".equals(protocol) && !"http".equals(protocol)) {
                showValidationError("协议类型错误", "协议类型必须为'tcp'或'http'");
                return false;
            }
        }

        // 检查存储扩容
        int expandDiskSize = expandDiskSpinner.getValue();
        // The spinner's minimum of 0 and its digits-only formatter should already keep the value
        // from being negative.
        if (expandDiskSize < 0) {
            showValidationError("存储扩容错误", "存储扩容大小不能为负数");
            return false;
        }

        return true;
    }

    /**
     * showAndWait blocks until the user closes the dialog. The window title is always the same;
     * the header and text vary by check.
     */
    private void showValidationError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("验证错误");
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Stage.show() returns at once without waiting for the window to close, so isChanged is
     * meaningful only after that.
     */
    public void showEditor() {
        show();
    }

    /**
     * Becomes true once a save request has returned, even if it reported failure; an exception
     * leaves it unchanged.
     */
    public boolean isChanged() {
        return changed;
    }

    // 端口条目类
    public static class PortEntry {
        /**
         * Mutable row model that the table cells edit in place. The getter names are what
         * PropertyValueFactory in createPortTable looks up, so renaming one breaks its column.
         */
        private int port;
        private String protocol;
        private String endpoint;
        private String description;

        public PortEntry(int port, String protocol, String endpoint, String description) {
            this.port = port;
            this.protocol = protocol;
            this.endpoint = endpoint;
            this.description = description;
        }

        public int getPort() { return port; }
        public void setPort(int port) { this.port = port; }

        public String getProtocol() { return protocol; }
        public void setProtocol(String protocol) { this.protocol = protocol; }

        public String getEndpoint() { return endpoint; }
        public void setEndpoint(String endpoint) { this.endpoint = endpoint; }

        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
    }
}
