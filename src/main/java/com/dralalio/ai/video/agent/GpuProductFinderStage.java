/*
 * Presents a JavaFX window for browsing and renting GPU servers from a remote HTTP service. The
 * user picks a provider; the window fetches the region (cluster) list and then the product list,
 * and lets the user narrow the product table by region and by GPU model. A rental goes through a
 * region dialog, a confirmation dialog, a create request and a periodic status poll. Network calls
 * run asynchronously on the shared HttpClient, and UI changes are handed back to the FX thread
 * with Platform.runLater. Fields shared by the handlers tie the steps together: the selected
 * cluster id, the model filter, the isCreating guard, the loading window and the polling
 * scheduler.
 */
package com.dralalio.ai.video.agent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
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
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * Extends Stage, so the whole finder is one window. Callers construct it, may register
 * setInstanceCallback, and show it. The constructor wires the layout, the providers and the first
 * load, so no further setup call is needed before showing.
 */
public class GpuProductFinderStage extends Stage {

    // 数据模型
    private final ObservableList<GpuProduct> products = FXCollections.observableArrayList();
    /**
     * Regions from the last cluster load. updateClusterSelection and rentProduct rely on its order
     * matching the cards in clusterFlowPane. For that reason it is only replaced through setAll on
     * the FX thread, followed by updateClusterDisplay, which rebuilds the cards in the same order.
     */
    private final ObservableList<GpuCluster> clusters = FXCollections.observableArrayList();
    /**
     * Sorted, de-duplicated, trimmed model names taken from products. updateProductFilterUI builds
     * one checkbox per entry, so this list is refreshed after every product load through
     * resetAndUpdateProductFilterList.
     */
    private final ObservableList<String> productTypes = FXCollections.observableArrayList(); // 产品类型列表
    /**
     * The table never shows products directly. Its items are a SortedList over a FilteredList of
     * products, and each filter path rebuilds that pair with the comparator bound to the table's
     * own comparator. This lets header-click sorting keep working after the predicate changes.
     */
    private final TableView<GpuProduct> tableView = new TableView<>();
    private final ComboBox<ProviderItem> providerComboBox = new ComboBox<>();
    private final ProgressIndicator progressIndicator = new ProgressIndicator();
    private final Label statusLabel = new Label("准备就绪");
    /**
     * Holds one card per cluster, in the same order as clusters. It must stay the second child of
     * the VBox built in createClusterBox, because updateClusterSelection reaches the region title
     * row through this pane's parent and takes child 0 of it.
     */
    private final FlowPane clusterFlowPane = new FlowPane();
    private final VBox productFilterBox = new VBox();
    private final CheckBox selectAllCheckBox = new CheckBox("全选");
    /**
     * Maps each model name to its filter checkbox. resetProductFilter and updateProductFilterUI
     * clear it, and filterProducts and the select-all handler act only on the boxes still
     * registered here, not on whatever nodes are in productFilterBox.
     */
    private final Map<String, CheckBox> productTypeCheckBoxes = new HashMap<>();

    // 实例创建回调
    private Consumer<JsonNode> instanceCallback;

    // 实例状态轮询相关
    private ScheduledExecutorService scheduler;
    /**
     * The fields from here to currentProvider belong to the instance-creation flow: the progress
     * window that cannot be closed by the user, its message label and spinner, and the id and
     * provider recorded once a create request returns an instance id.
     */
    private Stage progressDialog;
    private Label progressMessageLabel;
    private ProgressIndicator creationProgressIndicator;
    private String currentInstanceId;
    private String currentProvider;

    // 当前选中的集群ID
    private String currentClusterId = null;

    // 当前选中的产品类型筛选
    private String currentProductFilter = null; // null表示显示全部

    // 创建实例防重复标志
    private boolean isCreating = false;

    // 加载等待动画窗口
    private Stage modalProgressDialog;
    /**
     * Loading window shared by every list load. showModalProgress reuses it while it is showing,
     * and closeModalProgress clears both fields on the FX thread, so the next load after a close
     * always builds a fresh window.
     */
    private Label modalProgressMessage;

    // 基础URL
    private static final String BASE_URL = "http://app.gpu-rental.example/computing";
    /**
     * Static, so all windows of this class share one client and its connection pool. The 30-second
     * limit covers establishing a connection, and every request built in this class goes through
     * sendAsync on this client.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    /**
     * Used to read reply envelopes and config files and to write the create request body. The list
     * parsers convert the data node with their own lenient mapper instead of this one.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Order matters here. The UI must exist before loadProviders fills the combo box, and a
     * provider must be selected before loading, because loadClustersAndThenProducts returns
     * without doing anything when getSelectedProvider is null.
     */
    public GpuProductFinderStage() {
        initializeUI();
        // Selecting the first provider fires the selection listener registered in createTopBox.
        // That listener resets the model filter and starts a chained cluster-then-product load, so
        // data starts arriving during construction.
        loadProviders();
        loadClustersAndThenProducts(); // 先加载地区，然后加载产品
        // The scheduler is only used for status polling after a rental is confirmed, so creating
        // it after the list loads have started does not affect them.
        initializeScheduler();
    }

    /**
     * 初始化定时器调度器
     */
    private void initializeScheduler() {
        // Single-threaded, so status checks are started one at a time. stopInstanceStatusPolling
        // calls this again after a shutdown, because a shut-down executor rejects new tasks and
        // the next rental needs a working one.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * 设置实例创建回调
     */
    public void setInstanceCallback(Consumer<JsonNode> callback) {
        // The consumer receives the instance data node from the final status reply. It is called
        // only after the user presses OK on the success alert, and only after this window has
        // already been closed.
        this.instanceCallback = callback;
    }

    /**
     * 重写hide方法，清理资源
     */
    @Override
    public void hide() {
        // Stage.close goes through hide, so closing the window in any way also ends status
        // polling. Unlike stopInstanceStatusPolling, no replacement scheduler is created here, so
        // this stage cannot poll again after being hidden.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        super.hide();
    }

    /**
     * Builds the static layout once: toolbar on top, a horizontal split with regions and model
     * filters on the left and the product table on the right, and a status bar at the bottom. The
     * cluster cards, model checkboxes and table rows are filled in later by the load methods.
     */
    private void initializeUI() {
        setTitle("GPU服务器租赁");
        setWidth(1400);
        setHeight(900);

        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: #f5f5f5;");

        // 顶部工具栏
        VBox topBox = createTopBox();

        // 中心布局：左右分割
        VBox tableBox = createTableBox();

        // 创建左右分割面板
        SplitPane centerSplitPane = new SplitPane();
        // A position of 0.3 puts the divider at 30 percent of the width. In the initial 1400-pixel
        // window the left column therefore starts about 420 pixels wide, leaving the rest for the
        // table.
        centerSplitPane.setDividerPositions(0.3); // 30% 用于地区和产品筛选，70% 用于产品表格

        // 左侧面板 - 使用嵌套SplitPane实现地区栏和筛选器之间的无缝拖动
        SplitPane leftSplitPane = new SplitPane();
        leftSplitPane.setOrientation(Orientation.VERTICAL);
        // Vertical split inside the left column. At 0.7 the region list takes the top 70 percent
        // and the model filter the bottom 30 percent, and the user can drag the boundary between
        // them.
        leftSplitPane.setDividerPositions(0.7); // 地区栏占70%，筛选器占30%

        // 地区栏区域
        VBox clusterContainer = new VBox();
        clusterContainer.setStyle("-fx-background-color: #fafafa;");

        // The cluster panel sits in a scroll pane with fitToWidth, so the FlowPane wraps cards to
        // the column width and long region lists scroll vertically instead of widening the column.
        ScrollPane clusterScrollPane = new ScrollPane(createClusterBox());
        clusterScrollPane.setFitToWidth(true);
        clusterScrollPane.setStyle("-fx-background: #ffffff; -fx-border-color: #e0e0e0; -fx-border-width: 1px;");
        VBox.setVgrow(clusterScrollPane, Priority.ALWAYS);

        clusterContainer.getChildren().add(clusterScrollPane);

        // 产品筛选区域
        VBox filterContainer = new VBox();
        filterContainer.setStyle("-fx-background-color: #fafafa;");

        ScrollPane filterScrollPane = new ScrollPane(createProductFilterBox());
        filterScrollPane.setFitToWidth(true);
        filterScrollPane.setStyle("-fx-background: #ffffff; -fx-border-color: #e0e0e0; -fx-border-width: 1px;");
        VBox.setVgrow(filterScrollPane, Priority.ALWAYS);

        filterContainer.getChildren().add(filterScrollPane);

        leftSplitPane.getItems().addAll(clusterContainer, filterContainer);

        VBox tableContainer = new VBox();
        tableContainer.getChildren().add(tableBox);
        tableContainer.setStyle("-fx-background: #ffffff;");
        VBox.setVgrow(tableBox, Priority.ALWAYS);

        centerSplitPane.getItems().addAll(leftSplitPane, tableContainer);

        // 底部状态栏
        HBox statusBox = createStatusBox();

        root.setTop(topBox);
        root.setCenter(centerSplitPane);
        root.setBottom(statusBox);

        // The scene is created last and must be set before any product load finishes.
        // updateProductFilterSelection finds the model show-all link through getScene().lookup,
        // and it is first reached only after this point.
        Scene scene = new Scene(root);
        setScene(scene);
    }

    /**
     * Builds the title and provider row. Both the provider combo and the refresh button discard
     * the current model filter and then restart loading from the region list.
     */
    private VBox createTopBox() {
        VBox topBox = new VBox(10);
        topBox.setPadding(new Insets(15));
        topBox.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e0e0e0; -fx-border-width: 0 0 1px 0;");

        // 标题
        Label titleLabel = new Label("GPU服务器租赁");
        titleLabel.setFont(Font.font("Microsoft YaHei", FontWeight.BOLD, 20));
        titleLabel.setTextFill(Color.web("#1976D2"));

        // 服务商选择
        HBox providerBox = new HBox(10);
        providerBox.setAlignment(Pos.CENTER_LEFT);

        Label providerLabel = new Label("服务供应商:");
        providerLabel.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 14));
        providerLabel.setTextFill(Color.web("#333333"));

        providerComboBox.setPrefWidth(300);
        providerComboBox.setStyle("-fx-font-size: 14px; -fx-background-radius: 4px;");
        // 设置自定义的cellFactory以显示友好名称
        providerComboBox.setCellFactory(new Callback<ListView<ProviderItem>, ListCell<ProviderItem>>() {
            @Override
            public ListCell<ProviderItem> call(ListView<ProviderItem> param) {
                return new ListCell<ProviderItem>() {
                    @Override
                    protected void updateItem(ProviderItem item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setStyle("");
                        } else {
                            setText(item.getDisplayName());
                            setStyle("-fx-font-size: 14px; -fx-padding: 5px;");
                        }
                    }
                };
            }
        });
        // The cell factory above only renders items in the popup list. This button cell renders
        // the selected value on the closed combo, with the same display-name text and the same
        // empty handling.
        providerComboBox.setButtonCell(new ListCell<ProviderItem>() {
            @Override
            protected void updateItem(ProviderItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getDisplayName());
                }
            }
        });
        // Runs on every change of the selected provider, including the initial selectFirst. A null
        // new value is ignored, so a cleared selection never triggers a load with no provider.
        providerComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                // 重置筛选状态
                resetProductFilter();
                // 更换供应商时重新加载地区和产品
                loadClustersAndThenProducts(); // 先加载地区，然后加载产品
            }
        });

        Button refreshButton = new Button("刷新列表");
        refreshButton.setStyle("-fx-font-size: 14px; -fx-background-color: #2196F3; -fx-text-fill: white; -fx-background-radius: 4px;");
        // Refresh reloads both lists from scratch and drops any region selection, because
        // loadClustersAndThenProducts sets currentClusterId back to null before requesting
        // products for all regions.
        refreshButton.setOnAction(e -> {
            resetProductFilter();
            loadClustersAndThenProducts(); // 先加载地区，然后加载产品
        });

        providerBox.getChildren().addAll(providerLabel, providerComboBox, refreshButton);

        topBox.getChildren().addAll(titleLabel, providerBox);

        return topBox;
    }

    /**
     * Builds the region panel: a title row holding the '显示全部' (show all) link, followed by
     * clusterFlowPane. The cards themselves are added later by updateClusterDisplay once clusters
     * arrive.
     */
    private VBox createClusterBox() {
        VBox clusterBox = new VBox(10);
        clusterBox.setPadding(new Insets(15));
        clusterBox.setStyle("-fx-background-color: #fafafa;");

        // 集群标题和显示全部链接
        HBox clusterHeader = new HBox();
        clusterHeader.setAlignment(Pos.CENTER_LEFT);

        Label clusterTitleLabel = new Label("可用地区");
        clusterTitleLabel.setFont(Font.font("Microsoft YaHei", FontWeight.BOLD, 16));
        clusterTitleLabel.setTextFill(Color.web("#333333"));
        clusterHeader.getChildren().add(clusterTitleLabel);

        // 显示全部链接（与标题在同一行）
        Hyperlink showAllLink = new Hyperlink("显示全部");
        showAllLink.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 14));
        showAllLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent; -fx-padding: 5px 0;");
        // Hover styling applies only while a region is selected. When show-all is the active
        // choice, the link keeps its filled highlight style and hovering does not change it.
        showAllLink.setOnMouseEntered(e -> {
            if (currentClusterId != null) {
                showAllLink.setStyle("-fx-text-fill: #0D47A1; -fx-border-color: transparent; -fx-padding: 5px 0; -fx-underline: true;");
            }
        });
        showAllLink.setOnMouseExited(e -> {
            if (currentClusterId != null) {
                showAllLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent; -fx-padding: 5px 0;");
            }
        });
        // Clearing currentClusterId before loadProducts makes the product request leave out the
        // clusterId parameter, so the table shows products from every region again. The model
        // filter is reset as well.
        showAllLink.setOnAction(e -> {
            currentClusterId = null;
            updateClusterSelection();
            resetProductFilter();
            loadProducts();
        });

        // 添加默认选中样式
        if (currentClusterId == null) {
            // At construction currentClusterId is still null, so the show-all link starts with the
            // filled 'selected' style.
            showAllLink.setStyle("-fx-text-fill: #ffffff; -fx-background-color: #1976D2; -fx-padding: 5px 10px; -fx-background-radius: 4px; -fx-border-radius: 4px;");
        }

        // 使用FlowPane显示集群列表（自动排列，类似简单块）
        clusterFlowPane.setHgap(10);
        clusterFlowPane.setVgap(10);
        clusterFlowPane.setPrefWidth(250); // 初始宽度，可以根据需要调整

        // 将标题和显示全部链接放在一行
        HBox titleBox = new HBox(10);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.getChildren().addAll(clusterTitleLabel, showAllLink);

        // The title row must stay the first child of this box. updateClusterSelection finds the
        // show-all link by taking child 0 of clusterFlowPane's parent and scanning it for a
        // Hyperlink with this text.
        clusterBox.getChildren().addAll(titleBox, clusterFlowPane);

        return clusterBox;
    }

    /**
     * Builds the model filter panel: a title row with its own show-all link, a select-all
     * checkbox, and productFilterBox. updateProductFilterUI refills the checkbox list after each
     * product load.
     */
    private VBox createProductFilterBox() {
        VBox filterBox = new VBox(10);
        filterBox.setPadding(new Insets(15));
        filterBox.setStyle("-fx-background-color: #fafafa;");
        filterBox.setId("productFilterContentBox"); // 设置ID供后续查找

        // 筛选标题和显示全部链接
        HBox filterHeader = new HBox();
        filterHeader.setAlignment(Pos.CENTER_LEFT);

        Label filterTitleLabel = new Label("产品筛选");
        filterTitleLabel.setFont(Font.font("Microsoft YaHei", FontWeight.BOLD, 16));
        filterTitleLabel.setTextFill(Color.web("#333333"));
        filterHeader.getChildren().add(filterTitleLabel);

        // 显示全部链接（与标题在同一行）
        Hyperlink showAllProductsLink = new Hyperlink("显示全部");
        // The id is how updateProductFilterSelection finds this link later through a scene lookup,
        // so it has to stay unique within the scene.
        showAllProductsLink.setId("showAllProductsLink");
        showAllProductsLink.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 14));
        showAllProductsLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent; -fx-padding: 5px 0;");
        showAllProductsLink.setOnMouseEntered(e -> {
            if (currentProductFilter != null) {
                showAllProductsLink.setStyle("-fx-text-fill: #0D47A1; -fx-border-color: transparent; -fx-padding: 5px 0; -fx-underline: true;");
            }
        });
        showAllProductsLink.setOnMouseExited(e -> {
            if (currentProductFilter != null) {
                showAllProductsLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent; -fx-padding: 5px 0;");
            }
        });
        // Show all re-checks every registered model box and clears the single-model marker.
        // filterProducts then sees select-all checked and restores the unfiltered product list.
        showAllProductsLink.setOnAction(e -> {
            resetProductFilterSelection();
            filterProducts();
        });

        // 添加默认选中样式
        if (currentProductFilter == null) {
            showAllProductsLink.setStyle("-fx-text-fill: #ffffff; -fx-background-color: #1976D2; -fx-padding: 5px 10px; -fx-background-radius: 4px; -fx-border-radius: 4px;");
        }

        // 全选/全不选
        HBox selectAllBox = new HBox(5);
        selectAllBox.setAlignment(Pos.CENTER_LEFT);
        selectAllCheckBox.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 13));
        // Starts checked to match the initial state, in which no model filter is applied.
        selectAllCheckBox.setSelected(true);
        // Pushes the select-all state onto every registered model box. Checking it also clears the
        // single-model marker. Unchecking leaves no box selected, which filterProducts treats the
        // same as showing every product.
        selectAllCheckBox.setOnAction(e -> {
            boolean selected = selectAllCheckBox.isSelected();
            productTypeCheckBoxes.values().forEach(cb -> cb.setSelected(selected));
            // 如果勾选全部，则重置筛选
            if (selected) {
                currentProductFilter = null;
                updateProductFilterSelection();
            }
            filterProducts();
        });
        selectAllBox.getChildren().add(selectAllCheckBox);

        // 产品类型筛选复选框列表
        productFilterBox.setSpacing(5);
        productFilterBox.setPadding(new Insets(5, 0, 0, 0));

        // 将标题和显示全部链接放在一行
        HBox titleBox = new HBox(10);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.getChildren().addAll(filterTitleLabel, showAllProductsLink);

        filterBox.getChildren().addAll(titleBox, selectAllBox, productFilterBox);

        return filterBox;
    }

    /**
     * Wraps the table in a VBox with no padding and lets it grow vertically. The constrained
     * resize policy makes the columns fill the table width, so the preferred widths set in
     * createTable mostly act as starting proportions.
     */
    private VBox createTableBox() {
        VBox tableBox = new VBox();
        tableBox.setPadding(new Insets(0)); // 去掉内边距，让表格填满
        tableBox.setStyle("-fx-background-color: #ffffff;");

        // 创建表格列
        createTable();
        tableView.setStyle("-fx-font-size: 13px; -fx-table-cell-border-color: transparent;");
        tableView.setPlaceholder(new Label("暂无可用产品"));
        tableView.getStyleClass().add("table-view");
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // 设置表格填满父容器
        VBox.setVgrow(tableView, Priority.ALWAYS);

        tableBox.getChildren().add(tableView);

        return tableBox;
    }

    /**
     * Defines the nine columns. Each value column binds to a JavaFX property of GpuProduct, and
     * the custom cells only change how that value is drawn, not what the column sorts on.
     */
    private void createTable() {
        // ID列
        TableColumn<GpuProduct, String> idCol = new TableColumn<>("ID");
        idCol.setCellValueFactory(data -> data.getValue().idProperty());
        idCol.setPrefWidth(80); // 调整宽度

        // 产品名称列
        TableColumn<GpuProduct, String> nameCol = new TableColumn<>("GPU型号");
        nameCol.setCellValueFactory(data -> data.getValue().nameProperty());
        nameCol.setPrefWidth(200); // 调整宽度

        // CPU/GPU列
        TableColumn<GpuProduct, Integer> cpuCol = new TableColumn<>("CPU/GPU");
        // asObject adapts the primitive IntegerProperty to the ObservableValue<Integer> that the
        // column type needs. The memory, disk and price columns use the same pattern.
        cpuCol.setCellValueFactory(data -> data.getValue().cpuPerGpuProperty().asObject());
        cpuCol.setPrefWidth(80); // 调整宽度
        // Adds a unit suffix for display only. The cell value stays an Integer, so sorting this
        // column is numeric: 8 comes before 16, not after it as text would.
        cpuCol.setCellFactory(col -> new TableCell<GpuProduct, Integer>() {
            @Override
            protected void updateItem(Integer cpu, boolean empty) {
                super.updateItem(cpu, empty);
                if (empty || cpu == null) {
                    setText(null);
                } else {
                    setText(cpu + "核");
                }
            }
        });

        // 内存/GPU列
        TableColumn<GpuProduct, Integer> memoryCol = new TableColumn<>("内存/GPU(GB)");
        memoryCol.setCellValueFactory(data -> data.getValue().memoryPerGpuProperty().asObject());
        memoryCol.setPrefWidth(120); // 调整宽度
        memoryCol.setCellFactory(col -> new TableCell<GpuProduct, Integer>() {
            @Override
            protected void updateItem(Integer memory, boolean empty) {
                super.updateItem(memory, empty);
                if (empty || memory == null) {
                    setText(null);
                } else {
                    setText(memory + "GB");
                }
            }
        });

        // 磁盘/GPU列
        TableColumn<GpuProduct, Integer> diskCol = new TableColumn<>("磁盘/GPU(GB)");
        diskCol.setCellValueFactory(data -> data.getValue().diskPerGpuProperty().asObject());
        diskCol.setPrefWidth(120); // 调整宽度
        diskCol.setCellFactory(col -> new TableCell<GpuProduct, Integer>() {
            @Override
            protected void updateItem(Integer disk, boolean empty) {
                super.updateItem(disk, empty);
                if (empty || disk == null) {
                    setText(null);
                } else {
                    setText(disk + "GB");
                }
            }
        });

        // 价格列
        TableColumn<GpuProduct, Double> priceCol = new TableColumn<>("按需价格(元/小时)");
        priceCol.setCellValueFactory(data -> data.getValue().priceProperty().asObject());
        priceCol.setPrefWidth(130); // 调整宽度
        priceCol.setCellFactory(col -> new TableCell<GpuProduct, Double>() {
            @Override
            protected void updateItem(Double price, boolean empty) {
                super.updateItem(price, empty);
                if (empty || price == null) {
                    setText(null);
                } else {
                    // The stored price is divided by 100 only for display and shown with two
                    // decimals, so a value of 189 appears as 1.89. Sorting uses the raw value,
                    // which gives the same order.
                    setText(String.format("%.2f", price / 100));
                    setStyle("-fx-text-fill: #e65100; -fx-font-weight: bold;");
                }
            }
        });

        // 可用区域列
        TableColumn<GpuProduct, String> regionsCol = new TableColumn<>("可用区域");
        // Bound to regionsDisplay, the comma-joined text derived in setRegions, so this column
        // sorts alphabetically by that joined string rather than by region count.
        regionsCol.setCellValueFactory(data -> data.getValue().regionsDisplayProperty());
        regionsCol.setPrefWidth(200); // 调整宽度
        regionsCol.setCellFactory(col -> new TableCell<GpuProduct, String>() {
            @Override
            protected void updateItem(String regions, boolean empty) {
                super.updateItem(regions, empty);
                if (empty || regions == null) {
                    setText(null);
                } else {
                    // Text longer than 50 characters is cut to its first 50 plus '...'. For
                    // example, a 70-character list shows 53 characters. The tooltip keeps the
                    // complete text.
                    setText(regions.length() > 50 ? regions.substring(0, 50) + "..." : regions);
                    setTooltip(new Tooltip(regions)); // 添加工具提示显示完整内容
                }
            }
        });

        // 库存状态列
        TableColumn<GpuProduct, String> inventoryCol = new TableColumn<>("库存状态");
        inventoryCol.setCellValueFactory(data -> data.getValue().inventoryStateProperty());
        inventoryCol.setPrefWidth(100); // 调整宽度
        inventoryCol.setCellFactory(col -> new TableCell<GpuProduct, String>() {
            @Override
            protected void updateItem(String state, boolean empty) {
                super.updateItem(state, empty);
                if (empty || state == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // The cell shows the translated label, while the switch below keys on the raw
                    // state to pick the badge colours. An unknown state is shown as received, with
                    // no badge style.
                    setText(getInventoryStateText(state));
                    switch (state) {
                        case "high":
                            setStyle("-fx-text-fill: #2E7D32; -fx-font-weight: bold; -fx-background-color: #e8f5e8; -fx-background-radius: 10px; -fx-padding: 2px 8px;");
                            break;
                        case "normal":
                            setStyle("-fx-text-fill: #F57C00; -fx-font-weight: bold; -fx-background-color: #fff3e0; -fx-background-radius: 10px; -fx-padding: 2px 8px;");
                            break;
                        case "low":
                            setStyle("-fx-text-fill: #D32F2F; -fx-font-weight: bold; -fx-background-color: #ffebee; -fx-background-radius: 10px; -fx-padding: 2px 8px;");
                            break;
                        case "none":
                            setStyle("-fx-text-fill: red; -fx-font-weight: bold; -fx-background-color: #ffebee; -fx-background-radius: 10px; -fx-padding: 2px 8px;");
                            break;
                        default:
                            setStyle("");
                            break;
                    }
                }
            }
        });

        // 操作列
        TableColumn<GpuProduct, Void> actionCol = new TableColumn<>("操作");
        actionCol.setPrefWidth(100); // 调整宽度
        // The action column carries no value (Void). Each cell owns one rent button that is
        // created once and reused as the table recycles the cell across rows.
        actionCol.setCellFactory(new Callback<TableColumn<GpuProduct, Void>, TableCell<GpuProduct, Void>>() {
            @Override
            public TableCell<GpuProduct, Void> call(TableColumn<GpuProduct, Void> param) {
                return new TableCell<GpuProduct, Void>() {
                    private final Button rentButton = new Button("租用");

                    {
                        rentButton.setStyle("-fx-font-size: 12px; -fx-background-color: #4CAF50; -fx-text-fill: white; -fx-background-radius: 4px; -fx-padding: 5px 15px;");
                        rentButton.setOnMouseEntered(e -> rentButton.setStyle("-fx-font-size: 12px; -fx-background-color: #388E3C; -fx-text-fill: white; -fx-background-radius: 4px; -fx-padding: 5px 15px;"));
                        rentButton.setOnMouseExited(e -> rentButton.setStyle("-fx-font-size: 12px; -fx-background-color: #4CAF50; -fx-text-fill: white; -fx-background-radius: 4px; -fx-padding: 5px 15px;"));
                        rentButton.setOnAction(e -> {
                            // getIndex is the row's position in the table's current items, which
                            // is the sorted and filtered view. The product rented is therefore the
                            // one shown on that row, not the one at that index in products.
                            GpuProduct product = getTableView().getItems().get(getIndex());
                            rentProduct(product);
                        });
                    }

                    @Override
                    protected void updateItem(Void item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows drop the button, so recycled cells below the last product
                        // show nothing.
                        if (empty) {
                            setGraphic(null);
                        } else {
                            GpuProduct product = getTableView().getItems().get(getIndex());
                            // The enabled state is recomputed on every update because the same
                            // button moves between rows. A product with availableDeploy false
                            // shows a disabled button and cannot be rented from the table.
                            rentButton.setDisable(!product.isAvailableDeploy());
                            setGraphic(rentButton);
                        }
                    }
                };
            }
        });

        tableView.getColumns().addAll(idCol, nameCol, cpuCol, memoryCol, diskCol, priceCol,
                regionsCol, inventoryCol, actionCol);

        // 排序和绑定
        FilteredList<GpuProduct> filteredProducts = new FilteredList<>(products, p -> true);
        // Initial wiring: an always-true filter over products, wrapped in a SortedList whose
        // comparator follows the table's sort order. The filter methods repeat this construction
        // each time they swap the predicate.
        SortedList<GpuProduct> sortedProducts = new SortedList<>(filteredProducts);
        sortedProducts.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedProducts);

        // 设置行样式
        tableView.setRowFactory(tv -> new TableRow<GpuProduct>() {
            // Row styles are reapplied whenever a row is reused. Rows at even indexes get a white
            // background and odd ones a light grey, so index 0 is white and index 1 grey.
            @Override
            protected void updateItem(GpuProduct item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setStyle("");
                } else {
                    // 添加斑马纹效果
                    if (getIndex() % 2 == 0) {
                        setStyle("-fx-background-color: #ffffff; -fx-text-fill: #333333;");
                    } else {
                        setStyle("-fx-background-color: #f9f9f9; -fx-text-fill: #333333;");
                    }

                    // 选中行高亮
                    if (isSelected()) {
                        // A selected row overrides the zebra colour with blue. Because the style
                        // is set in updateItem, it reflects the selection as it was at that row's
                        // last update.
                        setStyle("-fx-background-color: #2196F3; -fx-text-fill: white;");
                    }
                }
            }
        });
    }

    /**
     * Builds the bottom status bar. The small spinner is hidden by default, and setLoading toggles
     * it together with the status text.
     */
    private HBox createStatusBox() {
        progressIndicator.setVisible(false);
        progressIndicator.setPrefSize(16, 16);
        progressIndicator.setStyle("-fx-progress-color: #2196F3;");

        statusLabel.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 13));
        statusLabel.setTextFill(Color.web("#666666"));

        HBox statusBox = new HBox(10, progressIndicator, statusLabel);
        statusBox.setPadding(new Insets(10));
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e0e0e0; -fx-border-width: 1px 0 0 0;");

        return statusBox;
    }

    /**
     * Each entry pairs a label for the UI with the value sent to the server as the provider query
     * parameter and request field. ProviderItem equality compares only that value.
     */
    private void loadProviders() {
        // 创建友好名称到实际值的映射
        ObservableList<ProviderItem> providers = FXCollections.observableArrayList(
                new ProviderItem("专业级数据中心", "com.dralalio.pay.server.PpioProductService"),
                new ProviderItem("专业级数据中心 - 境外专用", "com.dralalio.pay.server.NovitaProductService"),
                new ProviderItem("RunPod GPU云", "com.dralalio.pay.server.RunpodProductService")
        );
        providerComboBox.setItems(providers);
        providerComboBox.getSelectionModel().selectFirst();
    }

    /**
     * Loads only the region list behind the shared loading window. Unlike
     * loadClustersAndThenProducts, it keeps currentClusterId and leaves the product list
     * untouched.
     */
    private void loadClusters() {
        String provider = getSelectedProvider();
        if (provider == null) {
            // 如果未选择服务商，不加载地区数据
            return;
        }

        // 显示模态加载对话框
        showModalProgress("加载地区", "正在加载地区列表...");

        // The provider value is appended to the query as it is. The reply is parsed by
        // parseClustersResponse, and any BusinessException it throws becomes the exceptional
        // completion handled below.
        String url = BASE_URL + "/v2/listGpuClusters?provider=" + provider;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .GET()
                .build();

        // These callbacks run off the FX thread. closeModalProgress schedules its own UI work, and
        // every list, card and label change below is wrapped in Platform.runLater.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .thenApply(this::parseClustersResponse)
                .thenAccept(clusters -> {
                    System.out.println("[loadClusters] 成功加载 " + clusters.size() + " 个地区");
                    // 关闭模态窗口
                    closeModalProgress();

                    // 确保数据加载完成后再更新UI
                    Platform.runLater(() -> {
                        this.clusters.setAll(clusters);
                        System.out.println("[loadClusters] 更新UI，clusters.size() = " + this.clusters.size());
                        // 更新地区展示
                        updateClusterDisplay();
                        setLoading(false, String.format("加载完成，共 %d 个地区", clusters.size()));
                    });
                })
                .exceptionally(throwable -> {
                    // 关闭模态窗口
                    closeModalProgress();

                    Platform.runLater(() -> {
                        setLoading(false, "加载地区列表失败");
                        String errorMessage = extractUserFriendlyErrorMessage(throwable, "加载地区列表");
                        showError(errorMessage);
                    });
                    // Returning null completes the chain normally, so the failure is reported only
                    // through the status text and the error alert.
                    return null;
                });
    }

    /**
     * 先加载地区，然后加载产品列表（链式调用）
     */
    private void loadClustersAndThenProducts() {
        // Entry point for the provider listener, the refresh button and the constructor. It
        // fetches regions, then products for all regions, and keeps one loading window open across
        // both requests, changing only its message in between.
        String provider = getSelectedProvider();
        if (provider == null) {
            // 如果未选择服务商，不加载数据
            return;
        }
        // 重新加载的是全部地区的产品，清除之前选中的地区（同"显示全部"）
        currentClusterId = null;

        System.out.println("[DEBUG CHAIN] Starting chained load: clusters -> products");

        // 显示模态加载对话框
        showModalProgress("加载数据", "正在加载地区列表...");

        String url = BASE_URL + "/v2/listGpuClusters?provider=" + provider;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .GET()
                .build();

        // The product request is started from inside the cluster callback, so products are fetched
        // only after the region list has been parsed. If the region load fails, the chain stops
        // there and no product request is sent.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .thenApply(this::parseClustersResponse)
                .thenAccept(clusters -> {
                    System.out.println("[DEBUG CHAIN] Clusters loaded, count: " + clusters.size());

                    // 更新clusters数据和UI
                    Platform.runLater(() -> {
                        // The cluster list is updated in a runLater while the product request is
                        // already in flight, so the region cards may appear before or after the
                        // products. Both updates still run on the FX thread.
                        this.clusters.setAll(clusters);
                        updateClusterDisplay();
                    });

                    // The loading window stays open here and only its message changes.
                    // loadProductsInternal closes it once the product reply has arrived or failed.
                    System.out.println("[DEBUG CHAIN] Updating dialog message for product loading");
                    // 注意：不在这里关闭对话框，而是更新消息内容
                    updateModalProgress("正在加载产品列表...");

                    // 地区加载完成后，继续加载产品（使用内部方法，不重新显示对话框）
                    loadProductsInternal(provider, null);
                })
                .exceptionally(throwable -> {
                    System.err.println("[DEBUG CHAIN] Cluster loading failed: " + throwable.getMessage());
                    // 关闭模态窗口
                    closeModalProgress();
                    Platform.runLater(() -> {
                        setLoading(false, "加载地区列表失败");
                        String errorMessage = extractUserFriendlyErrorMessage(throwable, "加载地区列表");
                        showError(errorMessage);
                    });
                    return null;
                });
    }

    /**
     * 内部方法：加载产品列表（不重新显示对话框，只更新消息）
     */
    private void loadProductsInternal(String provider, String clusterId) {
        // Variant of loadProducts used inside the chained load: no new loading window and no
        // startup delay. The cluster id is passed in instead of being read from currentClusterId.
        System.out.println("[DEBUG PRODUCTS INTERNAL] loadProductsInternal called, clusterId: " + clusterId);

        String url = BASE_URL + "/v2/listGpuProducts?provider=" + provider;
        // A null cluster id leaves out the parameter, which requests products for every region.
        if (clusterId != null) {
            url += "&clusterId=" + clusterId;
        }

        System.out.println("[DEBUG PRODUCTS INTERNAL] HTTP request URL: " + url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .GET()
                .build();

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .thenApply(this::parseProductsResponse)
                .thenAccept(products -> {
                    System.out.println("[DEBUG PRODUCTS INTERNAL] Products loaded, count: " + products.size());
                    // 关闭模态窗口
                    closeModalProgress();

                    Platform.runLater(() -> {
                        // Replacing the whole list and then rebuilding the model filter from it
                        // keeps the checkboxes in step with the products.
                        // resetAndUpdateProductFilterList also puts back the unfiltered table
                        // view.
                        this.products.setAll(products);
                        // 产品加载完成后，更新筛选列表
                        resetAndUpdateProductFilterList();
                        String completeMsg = String.format("加载完成，共 %d 个产品", products.size());
                        if (clusterId != null) {
                            // Looks up a friendly name for the status text and falls back to the
                            // raw id when no cluster has it. For example, id c1 with no matching
                            // cluster appends ' (c1)'.
                            String clusterName = clusters.stream()
                                    .filter(c -> c.getId().equals(clusterId))
                                    .map(GpuCluster::getName)
                                    .findFirst()
                                    .orElse(clusterId);
                            completeMsg += " (" + clusterName + ")";
                        }
                        setLoading(false, completeMsg);
                    });
                })
                .exceptionally(throwable -> {
                    System.err.println("[DEBUG PRODUCTS INTERNAL] Product loading failed: " + throwable.getMessage());
                    throwable.printStackTrace(System.err);
                    // 关闭模态窗口
                    closeModalProgress();

                    Platform.runLater(() -> {
                        setLoading(false, "加载失败");
                        String errorMessage = extractUserFriendlyErrorMessage(throwable, "加载产品列表");
                        showError(errorMessage);
                    });
                    return null;
                });
    }

    /**
     * Rebuilds every card from clusters in list order. updateClusterSelection relies on this order
     * when it pairs cards and clusters by index.
     */
    private void updateClusterDisplay() {
        clusterFlowPane.getChildren().clear();

        for (GpuCluster cluster : clusters) {
            VBox clusterItem = createClusterItem(cluster);
            clusterFlowPane.getChildren().add(clusterItem);
        }

        // 更新选中状态
        updateClusterSelection();
    }

    /**
     * Builds one card. Its first child is always the name link, which updateClusterSelection casts
     * to Hyperlink, followed by the GPU summary and an optional row of feature badges.
     */
    private VBox createClusterItem(GpuCluster cluster) {
        VBox clusterBox = new VBox(5);
        clusterBox.setPadding(new Insets(8));
        clusterBox.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e0e0e0; -fx-border-radius: 4px; -fx-background-radius: 4px;");
        clusterBox.setPrefWidth(230); // 设置宽度，确保文本不会被截断

        // 集群名称（可点击的超链接）
        Hyperlink clusterNameLink = new Hyperlink(cluster.getName());
        clusterNameLink.setFont(Font.font("Microsoft YaHei", FontWeight.BOLD, 14));
        clusterNameLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent;");
        // Hover styling is skipped for the selected card, so its bold highlight is not overwritten
        // when the pointer passes over it.
        clusterNameLink.setOnMouseEntered(e -> {
            if (!cluster.getId().equals(currentClusterId)) {
                clusterNameLink.setStyle("-fx-text-fill: #0D47A1; -fx-border-color: transparent; -fx-underline: true;");
            }
        });
        clusterNameLink.setOnMouseExited(e -> {
            if (!cluster.getId().equals(currentClusterId)) {
                clusterNameLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent;");
            }
        });
        // Selecting a region sets currentClusterId first, because loadProducts reads it both for
        // the status text and, after its 200 ms delay, for the clusterId query parameter.
        clusterNameLink.setOnAction(e -> {
            currentClusterId = cluster.getId();
            updateClusterSelection();
            // 重置产品筛选状态
            resetProductFilter();
            loadProducts();
        });

        // 可用GPU类型
        Label gpuTypesLabel = new Label(cluster.getAvailableGpuTypes());
        gpuTypesLabel.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 12));
        gpuTypesLabel.setTextFill(Color.web("#666666"));
        gpuTypesLabel.setWrapText(true);
        gpuTypesLabel.setPrefWidth(214); // 设置文本换行宽度

        // 特性标签
        HBox featuresBox = new HBox(5);
        featuresBox.setAlignment(Pos.CENTER_LEFT);

        // A feature badge appears only when its flag is true. When neither flag is set, the
        // feature row is left out of the card entirely rather than added empty.
        if (cluster.isSupportNetworkStorage()) {
            Label storageLabel = new Label("网络存储");
            storageLabel.setFont(Font.font("Microsoft YaHei", 10));
            storageLabel.setTextFill(Color.WHITE);
            storageLabel.setStyle("-fx-background-color: #4CAF50; -fx-padding: 2px 6px; -fx-background-radius: 10px;");
            featuresBox.getChildren().add(storageLabel);
        }

        if (cluster.isSupportInstanceNetwork()) {
            Label networkLabel = new Label("实例网络");
            networkLabel.setFont(Font.font("Microsoft YaHei", 10));
            networkLabel.setTextFill(Color.WHITE);
            networkLabel.setStyle("-fx-background-color: #2196F3; -fx-padding: 2px 6px; -fx-background-radius: 10px;");
            featuresBox.getChildren().add(networkLabel);
        }

        clusterBox.getChildren().addAll(clusterNameLink, gpuTypesLabel);
        if (!featuresBox.getChildren().isEmpty()) {
            clusterBox.getChildren().add(featuresBox);
        }

        // 如果是选中状态，添加高亮样式
        if (cluster.getId().equals(currentClusterId)) {
            // A card built while its cluster is already selected starts highlighted, because
            // updateClusterDisplay rebuilds the cards without keeping any earlier styles.
            clusterBox.setStyle("-fx-background-color: #e3f2fd; -fx-border-color: #1976D2; -fx-border-width: 2px; -fx-border-radius: 4px; -fx-background-radius: 4px;");
            clusterNameLink.setStyle("-fx-text-fill: #0D47A1; -fx-font-weight: bold; -fx-border-color: transparent;");
        }

        return clusterBox;
    }

    /**
     * Restyles the existing cards in place instead of rebuilding them, then switches the region
     * show-all link between filled (no region selected) and plain.
     */
    private void updateClusterSelection() {
        // 更新所有集群项的样式
        for (int i = 0; i < clusterFlowPane.getChildren().size(); i++) {
            // Cards and clusters are matched by index. The size check skips any card beyond the
            // end of clusters instead of reading a missing element.
            VBox clusterBox = (VBox) clusterFlowPane.getChildren().get(i);
            Hyperlink clusterLink = (Hyperlink) clusterBox.getChildren().get(0);

            // 查找对应的集群数据
            if (clusters.size() > i) {
                GpuCluster cluster = clusters.get(i);
                if (cluster.getId().equals(currentClusterId)) {
                    clusterBox.setStyle("-fx-background-color: #e3f2fd; -fx-border-color: #1976D2; -fx-border-width: 2px; -fx-border-radius: 4px; -fx-background-radius: 4px;");
                    clusterLink.setStyle("-fx-text-fill: #0D47A1; -fx-font-weight: bold; -fx-border-color: transparent;");
                } else {
                    clusterBox.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e0e0e0; -fx-border-radius: 4px; -fx-background-radius: 4px;");
                    clusterLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent;");
                }
            }
        }

        // 更新"显示全部"链接的样式
        for (Node node : ((HBox) ((VBox) clusterFlowPane.getParent()).getChildren().get(0)).getChildren()) {
            // The link is found by its visible text inside the title row. Changing that text, or
            // moving the link out of the first child of the region box, stops this restyling.
            if (node instanceof Hyperlink && ((Hyperlink) node).getText().equals("显示全部")) {
                Hyperlink showAllLink = (Hyperlink) node;
                if (currentClusterId == null) {
                    showAllLink.setStyle("-fx-text-fill: #ffffff; -fx-background-color: #1976D2; -fx-padding: 5px 10px; -fx-background-radius: 4px; -fx-border-radius: 4px;");
                } else {
                    showAllLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent; -fx-padding: 5px 0;");
                }
                break;
            }
        }
    }

    /**
     * Loads products for the current region with its own loading window. It is called when a
     * region card or the region show-all link is clicked.
     */
    private void loadProducts() {
        String provider = getSelectedProvider();
        if (provider == null) {
            showError("请选择服务供应商");
            return;
        }

        // 构建加载状态消息
        String statusMsg = "正在加载GPU服务器列表";
        if (currentClusterId != null) {
            String clusterName = clusters.stream()
                    .filter(c -> c.getId().equals(currentClusterId))
                    .map(GpuCluster::getName)
                    .findFirst()
                    .orElse(currentClusterId);
            statusMsg += " (" + clusterName + ")";
        }

        // 显示模态加载对话框
        System.out.println("[DEBUG PRODUCTS] loadProducts() called");
        System.out.println("[DEBUG PRODUCTS] About to call showModalProgress with message: " + statusMsg);

        // 使用 showModalProgress 显示统一的等待窗口
        showModalProgress("加载产品", statusMsg + "...");

        System.out.println("[DEBUG PRODUCTS] showModalProgress returned");

        // 等待一小段时间确保动画已经开始显示，然后再开始HTTP请求
        System.out.println("[DEBUG PRODUCTS] Scheduling Platform.runLater...");
        // Going through runLater and then a 200 ms Timeline lets the new loading window draw
        // before the request starts. The URL is built when the timer fires, so it uses
        // currentClusterId as it is at that moment.
        Platform.runLater(() -> {
            System.out.println("[DEBUG PRODUCTS] Platform.runLater executing, creating Timeline...");
            // 使用短暂延迟确保动画已经真正显示
            Timeline timeline = new Timeline(
                new KeyFrame(javafx.util.Duration.millis(200), event -> {
                    System.out.println("[DEBUG PRODUCTS] Timeline event FIRED! Starting HTTP request...");
                    // 现在开始实际的加载操作
                    String url = BASE_URL + "/v2/listGpuProducts?provider=" + provider;
                    if (currentClusterId != null) {
                        url += "&clusterId=" + currentClusterId;
                    }

                    System.out.println("[DEBUG PRODUCTS] HTTP request URL: " + url);

                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(url))
                            .header("Content-Type", "application/json")
                            .GET()
                            .build();

                    httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                            .thenApply(HttpResponse::body)
                            .thenApply(this::parseProductsResponse)
                            .thenAccept(products -> {
                                System.out.println("[DEBUG PRODUCTS] 收到产品响应，产品数量: " + products.size() + ", 关闭对话框");
                                // 请求完成，关闭模态对话框
                                closeModalProgress();

                                Platform.runLater(() -> {
                                    // Same completion path as loadProductsInternal: replace the
                                    // products, rebuild the model filter, then write the status
                                    // text, adding the region name when a region is selected.
                                    this.products.setAll(products);
                                    // 产品加载完成后，更新筛选列表
                                    resetAndUpdateProductFilterList();
                                    String completeMsg = String.format("加载完成，共 %d 个产品", products.size());
                                    if (currentClusterId != null) {
                                        String clusterName = clusters.stream()
                                                .filter(c -> c.getId().equals(currentClusterId))
                                                .map(GpuCluster::getName)
                                                .findFirst()
                                                .orElse(currentClusterId);
                                        completeMsg += " (" + clusterName + ")";
                                    }
                                    setLoading(false, completeMsg);
                                });
                            })
                            .exceptionally(throwable -> {
                                // 请求失败，也要关闭对话框
                                System.out.println("[DEBUG PRODUCTS] 产品加载异常，关闭对话框: " + throwable.getMessage());
                                throwable.printStackTrace(System.err);
                                // The loading window is closed on failure as well. Its close
                                // request is consumed, so otherwise it would stay over the
                                // application with no way to dismiss it.
                                closeModalProgress();

                                Platform.runLater(() -> {
                                    setLoading(false, "加载失败");
                                    String errorMessage = extractUserFriendlyErrorMessage(throwable, "加载产品列表");
                                    showError(errorMessage);
                                });
                                return null;
                            });
                })
            );

            System.out.println("[DEBUG PRODUCTS] Timeline created, starting playback...");
            timeline.play();
            System.out.println("[DEBUG PRODUCTS] Timeline.play() called");
        });

        System.out.println("[DEBUG PRODUCTS] loadProducts() method completed (async operations scheduled)");
    }

    /**
     * 重置并更新产品筛选列表
     */
    private void resetAndUpdateProductFilterList() {
        // 重置筛选状态
        resetProductFilter();

        // 从产品列表中获取唯一的产品类型
        Set<String> types = new HashSet<>();
        // Collects distinct model names. Names are trimmed and blank or null names are skipped, so
        // ' X ' and 'X' give one entry and unnamed products get no checkbox. The set is then
        // sorted in natural string order.
        for (GpuProduct product : products) {
            String name = product.getName();
            if (name != null && !name.trim().isEmpty()) {
                types.add(name.trim());
            }
        }

        // 更新产品类型列表
        productTypes.setAll(types.stream().sorted().collect(Collectors.toList()));

        // 更新UI
        updateProductFilterUI();
    }

    /**
     * 重置产品筛选
     */
    private void resetProductFilter() {
        // Puts the filter back to showing everything: clears the single-model marker, checks
        // select-all, forgets the registered checkboxes and installs an always-true filter on the
        // table.
        currentProductFilter = null;
        selectAllCheckBox.setSelected(true);
        // Only the map is cleared here. The checkbox nodes in productFilterBox remain on screen
        // until updateProductFilterUI rebuilds them after the next product load.
        productTypeCheckBoxes.clear();

        // 显示全部产品
        FilteredList<GpuProduct> filteredProducts = new FilteredList<>(products, p -> true);
        SortedList<GpuProduct> sortedProducts = new SortedList<>(filteredProducts);
        sortedProducts.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedProducts);
    }

    /**
     * 重置产品筛选选择状态
     */
    private void resetProductFilterSelection() {
        // Unlike resetProductFilter, this keeps the existing checkboxes and re-checks them all, so
        // it fits when the product list itself has not changed.
        currentProductFilter = null;
        selectAllCheckBox.setSelected(true);

        // 更新所有复选框状态为选中
        productTypeCheckBoxes.values().forEach(cb -> cb.setSelected(true));

        // 更新"显示全部"链接的样式
        updateProductFilterSelection();
    }

    /**
     * 更新产品筛选UI
     */
    private void updateProductFilterUI() {
        // 清空现有复选框
        productFilterBox.getChildren().clear();
        // Clearing the nodes and the map together keeps them in step: every checkbox shown is
        // registered under its model name.
        productTypeCheckBoxes.clear();

        // When there are no products, or only unnamed ones, a placeholder label takes the place of
        // the checkbox list and no boxes are registered.
        if (productTypes.isEmpty()) {
            Label emptyLabel = new Label("暂无产品类型");
            emptyLabel.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 13));
            emptyLabel.setTextFill(Color.web("#999999"));
            productFilterBox.getChildren().add(emptyLabel);
            return;
        }

        // 为每个产品类型创建复选框
        for (String productType : productTypes) {
            CheckBox checkBox = new CheckBox(productType);
            checkBox.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 13));
            // Every new box starts checked, which matches select-all being checked after
            // resetProductFilter.
            checkBox.setSelected(true); // 默认全选

            // After each toggle, select-all mirrors whether every registered box is checked, and
            // then filterProducts recomputes the table. For example, unchecking one of three boxes
            // unchecks select-all and leaves two models shown.
            checkBox.setOnAction(e -> {
                // 检查是否全部选中
                boolean allSelected = productTypeCheckBoxes.values().stream().allMatch(CheckBox::isSelected);
                selectAllCheckBox.setSelected(allSelected);

                // 如果全部选中，重置筛选状态
                if (allSelected) {
                    currentProductFilter = null;
                    updateProductFilterSelection();
                }

                filterProducts();
            });

            // Keyed by the trimmed name. Because productTypes comes from a set, each name has
            // exactly one box.
            productTypeCheckBoxes.put(productType, checkBox);
            productFilterBox.getChildren().add(checkBox);
        }

        // 更新样式
        updateProductFilterSelection();
    }

    /**
     * 更新产品筛选选择状态
     */
    private void updateProductFilterSelection() {
        // 更新"显示全部"链接的样式
        Hyperlink showAllLink = (Hyperlink) getScene().lookup("#showAllProductsLink");
        // The lookup finds nothing while the filter panel is not in the scene, and then only the
        // field state changes. The link is filled only when no single model is marked and
        // select-all is checked; with two of three boxes checked it is plain.
        if (showAllLink != null) {
            if (currentProductFilter == null && selectAllCheckBox.isSelected()) {
                showAllLink.setStyle("-fx-text-fill: #ffffff; -fx-background-color: #1976D2; -fx-padding: 5px 10px; -fx-background-radius: 4px; -fx-border-radius: 4px;");
            } else {
                showAllLink.setStyle("-fx-text-fill: #1976D2; -fx-border-color: transparent; -fx-padding: 5px 0;");
            }
        }
    }

    /**
     * 根据选中的产品类型过滤产品
     */
    private void filterProducts() {
        // 如果全选，显示所有产品
        if (selectAllCheckBox.isSelected()) {
            // Select-all short-circuits the per-box check, so the table shows every product
            // whatever the individual boxes say.
            FilteredList<GpuProduct> filteredProducts = new FilteredList<>(products, p -> true);
            SortedList<GpuProduct> sortedProducts = new SortedList<>(filteredProducts);
            sortedProducts.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(sortedProducts);
            currentProductFilter = null;
            updateProductFilterSelection();
            return;
        }

        // 获取选中的产品类型
        List<String> selectedTypes = productTypeCheckBoxes.entrySet().stream()
                .filter(entry -> entry.getValue().isSelected())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // 如果没有选中任何类型，显示所有产品
        if (selectedTypes.isEmpty()) {
            // Nothing checked is treated like everything checked, so the model filter alone never
            // empties the table.
            FilteredList<GpuProduct> filteredProducts = new FilteredList<>(products, p -> true);
            SortedList<GpuProduct> sortedProducts = new SortedList<>(filteredProducts);
            sortedProducts.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(sortedProducts);
            currentProductFilter = null;
            updateProductFilterSelection();
            return;
        }

        // 只有一个选中类型时，特殊处理
        if (selectedTypes.size() == 1) {
            // currentProductFilter names a model only when exactly one box is checked. Checking
            // only A gives 'A'; checking A and B gives null, yet the table still shows only A and
            // B.
            currentProductFilter = selectedTypes.get(0);
            updateProductFilterSelection();
        } else {
            currentProductFilter = null;
            updateProductFilterSelection();
        }

        // 根据选中的产品类型过滤产品
        FilteredList<GpuProduct> filteredProducts = new FilteredList<>(products, product ->
            selectedTypes.contains(product.getName())
        );
        // Keeps products whose getName equals one of the checked names. The new SortedList is
        // bound to the table comparator, so the current column sort carries over to the filtered
        // rows.
        SortedList<GpuProduct> sortedProducts = new SortedList<>(filteredProducts);
        sortedProducts.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedProducts);
    }

    /**
     * Runs from a row's rent button. It needs a provider and a loaded region list, then either
     * asks for a region or, when a region card is selected, goes straight to the confirmation
     * dialog with that region.
     */
    private void rentProduct(GpuProduct product) {
        String provider = getSelectedProvider();
        if (provider == null) {
            showError("请选择服务供应商");
            return;
        }

        // 调试信息
        System.out.println("========== rentProduct 调试信息 ==========");
        System.out.println("当前clusters大小: " + clusters.size());
        System.out.println("当前服务商: " + provider);
        System.out.println("产品: " + product.getName());
        System.out.println("产品regions: " + product.getRegions());
        System.out.println("所有clusters信息:");
        for (int i = 0; i < Math.min(clusters.size(), 10); i++) {
            GpuCluster c = clusters.get(i);
            System.out.println("  [" + i + "] ID=" + c.getId() + ", Name=" + c.getName());
        }
        if (clusters.size() > 10) {
            System.out.println("  ... 还有 " + (clusters.size() - 10) + " 个地区");
        }
        System.out.println("==========================================");

        // 如果clusters为空，显示错误提示
        if (clusters.isEmpty()) {
            // The region list must be loaded even though auto selection exists, because both
            // rental dialogs take region names and choices from clusters.
            System.err.println("错误：地区列表为空，请先加载地区");
            showError("地区列表未加载，请先选择服务商并等待地区加载完成");
            return;
        }

        // 如果没有选择地区，先弹出地区选择对话框
        if (currentClusterId == null) {
            showRegionSelectionDialog(product, provider);
            return;
        }

        // 如果已选择地区，直接显示确认对话框
        showRentConfirmationDialog(product, provider, currentClusterId);
    }

    /**
     * 显示地区选择对话框
     */
    private void showRegionSelectionDialog(GpuProduct product, String provider) {
        // 创建地区选择对话框
        Dialog<String> regionDialog = new Dialog<>();
        // Window-modal on this stage and shown with showAndWait, so the rent flow waits here on
        // the FX thread until the user answers.
        regionDialog.setTitle("选择地区");
        regionDialog.setHeaderText("请为 " + product.getName() + " 选择可用地区");
        regionDialog.initModality(Modality.WINDOW_MODAL);
        regionDialog.initOwner(this);

        // 设置按钮
        ButtonType confirmButtonType = new ButtonType("确定", ButtonBar.ButtonData.OK_DONE);
        regionDialog.getDialogPane().getButtonTypes().addAll(confirmButtonType, ButtonType.CANCEL);

        // 创建内容布局
        VBox dialogContent = new VBox(15);
        dialogContent.setPadding(new Insets(10));
        dialogContent.setPrefWidth(350);

        // 产品信息
        Label productLabel = new Label("产品: " + product.getName());
        productLabel.setFont(Font.font("Microsoft YaHei", FontWeight.BOLD, 14));

        // The per-card hourly price is the stored price divided by 100, so 350 shows '3.50'. The
        // storage rate in the text is fixed.
        Label priceLabel = new Label("价格: " + String.format("%.2f 元/小时/卡，存储空闲0.01元/GB/天", product.getPrice() / 100.0));
        priceLabel.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 13));
        priceLabel.setTextFill(Color.web("#e65100"));

        // 地区选择
        ComboBox<RegionItem> regionComboBox = new ComboBox<>();
        regionComboBox.setPrefWidth(300);
        regionComboBox.setStyle("-fx-font-size: 14px;");

        // 构建可用地区列表
        List<RegionItem> availableRegions = new ArrayList<>();
        List<String> regionNames = product.getRegions();

        System.out.println("===== 地区选择调试信息 =====");
        System.out.println("服务商: " + provider);
        System.out.println("产品的地区列表: " + regionNames);
        System.out.println("所有集群数量: " + clusters.size());

        // A product that lists regions gets only the clusters matched to those entries. A null or
        // empty region list offers every loaded cluster instead.
        if (regionNames != null && !regionNames.isEmpty()) {
            // 遍历产品中的地区名称，匹配对应的集群
            for (String regionId : regionNames) {
                boolean matched = false;
                // For each listed region, clusters are tried in order and the first match wins.
                // The tests run from strict to loose: exact id, id ignoring case, exact name, name
                // ignoring case, then substring either way on id and then on name. All tests are
                // applied to one cluster before the next, so a loose match on an earlier cluster
                // is taken even when a later one matches exactly. For example, region 'hk-1b'
                // matches a cluster with id 'hk-1' through the first substring test.
                for (GpuCluster cluster : clusters) {
                    // 尝试多种匹配方式：精确匹配ID、精确匹配名称、忽略大小写匹配、包含匹配
                    matched = cluster.getId().equals(regionId);
                    if (!matched) {
                        matched = cluster.getId().equalsIgnoreCase(regionId);
                    }
                    if (!matched) {
                        matched = cluster.getName().equals(regionId);
                    }
                    if (!matched) {
                        matched = cluster.getName().equalsIgnoreCase(regionId);
                    }
                    if (!matched) {
                        // 尝试包含匹配
                        if (regionId.contains(cluster.getId())) {
                            matched = true;
                        }
                    }
                    if (!matched) {
                        // 反向包含匹配
                        if (cluster.getId().contains(regionId)) {
                            matched = true;
                        }
                    }
                    if (!matched) {
                        // 名称包含匹配
                        if (regionId.contains(cluster.getName())) {
                            matched = true;
                        }
                    }
                    if (!matched) {
                        // 名称反向包含匹配
                        if (cluster.getName().contains(regionId)) {
                            matched = true;
                        }
                    }

                    // Each matched region entry adds one item, so two entries that resolve to the
                    // same cluster produce two identical items.
                    if (matched) {
                        RegionItem regionItem = new RegionItem(cluster.getName(), cluster.getId());
                        availableRegions.add(regionItem);
                        System.out.println("匹配成功: regionId=" + regionId + " -> cluster=" + cluster.getName() + " (id=" + cluster.getId() + ")");
                        break;
                    }
                }
                // An unmatched region entry is only logged and adds nothing. A product whose
                // regions match no cluster is left with just the auto option.
                if (!matched) {
                    System.out.println("警告: 未找到匹配的地区 - regionId=" + regionId);
                }
            }
        } else {
            // 产品没有指定特定地区，使用所有可用地区
            System.out.println("产品未指定特定地区，使用所有可用地区");
            for (GpuCluster cluster : clusters) {
                RegionItem regionItem = new RegionItem(cluster.getName(), cluster.getId());
                availableRegions.add(regionItem);
                System.out.println("添加地区: " + cluster.getName() + " (id=" + cluster.getId() + ")");
            }
        }

        System.out.println("最终可用地区数量: " + availableRegions.size());

        // 添加自动选择选项
        availableRegions.add(0, new RegionItem("自动选择数据中心", null));
        System.out.println("添加自动选择选项，总地区数量: " + availableRegions.size());
        System.out.println("==========================");

        // 按地区名称排序，自动选择选项保持在第一位（排除第一个元素）
        if (availableRegions.size() > 1) {
            // 排除第一个元素（自动选择选项），对其余元素按 displayName 排序
            List<RegionItem> regionsToSort = availableRegions.subList(1, availableRegions.size());
            // subList is a view, so sorting it reorders the backing list in place while index 0,
            // the auto option with a null id, stays first. For example, [auto, b, a] becomes
            // [auto, a, b].
            regionsToSort.sort(Comparator.comparing(RegionItem::getDisplayName));
        }

        regionComboBox.setItems(FXCollections.observableArrayList(availableRegions));
        // The auto option is always present at this point, so auto selection is the preselected
        // choice.
        if (!availableRegions.isEmpty()) {
            regionComboBox.getSelectionModel().selectFirst();
        }

        // 设置显示模板
        regionComboBox.setCellFactory(new Callback<ListView<RegionItem>, ListCell<RegionItem>>() {
            @Override
            public ListCell<RegionItem> call(ListView<RegionItem> param) {
                return new ListCell<RegionItem>() {
                    @Override
                    protected void updateItem(RegionItem item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setStyle("");
                        } else {
                            setText(item.getDisplayName());
                            setStyle("-fx-font-size: 14px; -fx-padding: 5px;");
                        }
                    }
                };
            }
        });

        regionComboBox.setButtonCell(new ListCell<RegionItem>() {
            @Override
            protected void updateItem(RegionItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getDisplayName());
                }
            }
        });

        HBox regionSelectionBox = new HBox(10);
        regionSelectionBox.setAlignment(Pos.CENTER_LEFT);
        regionSelectionBox.getChildren().addAll(new Label("选择地区:"), regionComboBox);

        dialogContent.getChildren().addAll(productLabel, priceLabel, regionSelectionBox);

        regionDialog.getDialogPane().setContent(dialogContent);
        regionDialog.getDialogPane().setStyle("-fx-font-family: 'Microsoft YaHei';");

        // 没有可选地区时禁用确定按钮
        Node confirmButton = regionDialog.getDialogPane().lookupButton(confirmButtonType);
        // Disables confirm when there is no option at all. The listener below also disables it
        // whenever the selection becomes null.
        confirmButton.setDisable(availableRegions.isEmpty());

        // 调试信息：确认按钮状态
        System.out.println("[DEBUG DIALOG] 地区对话框配置:");
        System.out.println("[DEBUG DIALOG] - 可用地区数量: " + availableRegions.size());
        System.out.println("[DEBUG DIALOG] - 确定按钮是否禁用: " + confirmButton.isDisabled());
        System.out.println("[DEBUG DIALOG] - 默认选中地区: " + (regionComboBox.getValue() != null ? regionComboBox.getValue().getDisplayName() : "null"));

        // 地区下拉框变化监听
        regionComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            System.out.println("[DEBUG DIALOG] 地区选择变化: " + (oldVal != null ? oldVal.getDisplayName() : "null") + " -> " + (newVal != null ? newVal.getDisplayName() : "null"));
            confirmButton.setDisable(newVal == null);
            System.out.println("[DEBUG DIALOG] 确定按钮状态: " + (confirmButton.isDisabled() ? "禁用" : "启用"));
        });

        // 结果转换器
        regionDialog.setResultConverter(dialogButton -> {
            System.out.println("[DEBUG DIALOG] 对话框按钮点击: " + dialogButton);
            if (dialogButton == confirmButtonType) {
                RegionItem selectedRegion = regionComboBox.getSelectionModel().getSelectedItem();
                System.out.println("[DEBUG DIALOG] 选中的地区: " + (selectedRegion != null ? selectedRegion.getDisplayName() + " (ID: " + selectedRegion.getRegionId() + ")" : "null"));
                // The dialog result is a string: 'CONFIRMED:' followed by the region id, with the
                // text 'null' used for the auto option, whose id is null.
                return "CONFIRMED:" + (selectedRegion != null ? selectedRegion.getRegionId() : "null");
            }
            return null;
        });

        // 显示对话框并处理结果
        System.out.println("[DEBUG DIALOG] 显示地区选择对话框...");
        // Cancel, or closing the dialog, makes the converter return null, which showAndWait
        // reports as an empty Optional.
        Optional<String> result = regionDialog.showAndWait();
        System.out.println("[DEBUG DIALOG] 对话框关闭，结果: " + (result.isPresent() ? result.get() : "Optional.empty"));

        if (result.isPresent() && result.get().startsWith("CONFIRMED:")) {
            // Strips the prefix and turns the text 'null' back into a null cluster id. The
            // confirmation dialog shows a null id as auto selection, and createInstance passes it
            // on unchanged.
            String regionId = result.get().substring("CONFIRMED:".length());
            // 处理"null"字符串（用户选择自动选择数据中心的情况）
            if ("null".equals(regionId)) {
                regionId = null;
                System.out.println("[DEBUG DIALOG] 用户选择自动选择，regionId=null，直接调用确认对话框");
                showRentConfirmationDialog(product, provider, regionId);
            } else {
                System.out.println("[DEBUG DIALOG] 用户确认选择地区: " + regionId);
                showRentConfirmationDialog(product, provider, regionId);
            }
        } else if (!result.isPresent()) {
            System.out.println("[DEBUG DIALOG] 用户取消了对话框");
            // 用户取消选择地区，取消租用操作
            setLoading(false, "已取消");
        } else {
            System.out.println("[DEBUG DIALOG] 未知的结果值: " + result.get());
            setLoading(false, "已取消");
        }
    }

    /**
     * 加载系统镜像选项（内置镜像及task_configs目录中配置的镜像）
     */
    private List<ImageOption> loadImageOptions() {
        // Builds the image choices: a prompt entry with an empty value first, then two built-in
        // images, then one entry per JSON file in ./task_configs, relative to the working
        // directory, that has an image object with a non-blank value.
        List<ImageOption> imageOptions = new ArrayList<>();

        // 添加内置系统镜像选项
        imageOptions.add(new ImageOption("请选择系统镜像", "")); // 空选项提示用户选择
        imageOptions.add(new ImageOption("Ubuntu 24.04", "ubuntu:24.04"));
        imageOptions.add(new ImageOption("Ubuntu 22.04", "ubuntu:22.04"));

        // 从task_configs目录的JSON配置文件中读取镜像
        try {
            String taskConfigsDir = "./task_configs";
            File dir = new File(taskConfigsDir);
            if (dir.exists() && dir.isDirectory()) {
                // Only files whose name ends in .json, ignoring case, are read. listFiles returns
                // null on an I/O error, and the check below then adds nothing.
                File[] jsonFiles = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".json"));
                if (jsonFiles != null) {
                    for (File jsonFile : jsonFiles) {
                        // Each file has its own try, so one unreadable or malformed file is logged
                        // and skipped without losing the images from the other files.
                        try {
                            String content = Files.readString(jsonFile.toPath());
                            JsonNode jsonNode = objectMapper.readTree(content);
                            if (jsonNode.has("image")) {
                                JsonNode imageNode = jsonNode.get("image");
                                if (imageNode.isObject()) {
                                    String label = imageNode.has("label") ? imageNode.get("label").asText() : "自定义镜像";
                                    // A missing label falls back to a generic text. A missing or
                                    // blank value skips the file, because an empty value is what
                                    // marks the prompt entry.
                                    String value = imageNode.has("value") ? imageNode.get("value").asText() : null;
                                    if (value != null && !value.trim().isEmpty()) {
                                        // 跳过已存在的镜像
                                        boolean exists = imageOptions.stream()
                                                .anyMatch(opt -> opt.getValue().equals(value));
                                        // De-duplicates by value against everything added so far.
                                        // A config that repeats a built-in value or another file's
                                        // value adds nothing, and the first label seen for that
                                        // value is kept.
                                        if (!exists) {
                                            imageOptions.add(new ImageOption(label, value));
                                            System.out.println("加载镜像配置: " + label + " -> " + value);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("读取镜像配置文件失败: " + jsonFile.getName() + " - " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the per-file handling still returns the options gathered so far,
            // which always include the prompt and the two built-in images.
            System.err.println("读取task_configs目录失败: " + e.getMessage());
        }

        return imageOptions;
    }

    /**
     * Final step before creation. It shows price, region, GPU count, storage and image inputs in a
     * window-modal confirmation, and calls createInstance only on OK with a non-blank image.
     */
    private void showRentConfirmationDialog(GpuProduct product, String provider, String clusterId) {
        // 获取选择的地区名称用于显示
        String clusterName = "自动选择";
        // Region label: the auto text for a null id, otherwise the matching cluster name, falling
        // back to the id itself when no cluster has it.
        if (clusterId != null) {
            clusterName = clusterId;
            for (GpuCluster cluster : clusters) {
                if (cluster.getId().equals(clusterId)) {
                    clusterName = cluster.getName();
                    break;
                }
            }
        }

        // 创建确认对话框，增加内容
        VBox dialogContent = new VBox(10);
        dialogContent.setPadding(new Insets(10));

        Label productLabel = new Label("产品: " + product.getName());
        productLabel.setFont(Font.font("Microsoft YaHei", FontWeight.BOLD, 14));

        Label priceLabel = new Label("价格: " + String.format("%.2f 元/小时/卡，存储空闲0.01元/GB/天", product.getPrice() / 100.0));
        priceLabel.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 13));
        priceLabel.setTextFill(Color.web("#e65100"));

        Label regionLabel = new Label("地区: " + clusterName);
        regionLabel.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 13));
        regionLabel.setTextFill(Color.web("#1976D2"));

        // 输入GPU数量
        Spinner<Integer> gpuNumSpinner = new Spinner<>(1, 8, 1, 1);
        // GPU count runs from 1 to 8, starting at 1 with a step of 1.
        gpuNumSpinner.setEditable(true);
        gpuNumSpinner.setPrefWidth(80);
        gpuNumSpinner.getEditor().setFont(Font.font("Microsoft YaHei", 13));

        // 输入存储大小
        Spinner<Integer> fsSizeSpinner = new Spinner<>(10, 1000, 500, 10);
        // Storage runs from 10 to 1000 GB, starting at 500, and the arrows move by 10, so one
        // click up from 500 gives 510.
        fsSizeSpinner.setEditable(true);
        fsSizeSpinner.setPrefWidth(80);
        fsSizeSpinner.getEditor().setFont(Font.font("Microsoft YaHei", 13));

        // 加载系统镜像选项
        List<ImageOption> imageOptions = loadImageOptions();
        ComboBox<ImageOption> imageComboBox =
            new ComboBox<>(FXCollections.observableArrayList(imageOptions));
        imageComboBox.setPrefWidth(250);
        imageComboBox.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 13px;");
        // The prompt entry is selected first. Because its value is empty, the OK button below
        // starts disabled.
        if (!imageOptions.isEmpty()) {
            imageComboBox.getSelectionModel().select(0); // 默认选择第一项
        }

        HBox inputBox = new HBox(10, new Label("GPU卡数:"), gpuNumSpinner,
                                 new Region(), new Label("存储(GB):"), fsSizeSpinner);
        inputBox.setAlignment(Pos.CENTER_LEFT);

        HBox imageBox = new HBox(10, new Label("系统镜像:"), imageComboBox);
        imageBox.setAlignment(Pos.CENTER_LEFT);

        dialogContent.getChildren().addAll(productLabel, priceLabel, regionLabel, inputBox, imageBox);

        // 创建确认对话框
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("确认租用");
        confirmDialog.setHeaderText("确认租用GPU服务器");

        // 将自定义内容设置到对话框
        confirmDialog.getDialogPane().setContent(dialogContent);
        confirmDialog.initModality(Modality.WINDOW_MODAL);
        confirmDialog.initOwner(this);

        // 禁用确定按钮直到选择了镜像
        Button okButton = (Button)
                confirmDialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK starts disabled, and the listener enables it only when the selected image has a
        // non-blank value, so the user has to pick a real image before confirming.
        okButton.setDisable(true);

        // 监听镜像选择变化，更新按钮状态
        imageComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && !newVal.getValue().trim().isEmpty()) {
                okButton.setDisable(false);
            } else {
                okButton.setDisable(true);
            }
        });

        System.out.println("[DEBUG DIALOG] 显示租用确认对话框，clusterId: " + clusterId);

        // 显示对话框并处理结果
        confirmDialog.showAndWait().ifPresent(buttonType -> {
            System.out.println("[DEBUG DIALOG] 确认对话框关闭，结果: " + buttonType);
            // Only OK goes on to creation; any other button resets the status text. The image is
            // checked again before createInstance is called.
            if (buttonType == ButtonType.OK) {
                ImageOption selectedImage = imageComboBox.getValue();
                String imageValue = selectedImage != null ? selectedImage.getValue() : "";

                // 验证用户是否选择了镜像
                if (imageValue == null || imageValue.trim().isEmpty()) {
                    System.err.println("[ERROR] 未选择有效镜像");
                    showError("请选择一个有效的系统镜像");
                    setLoading(false, "已取消");
                    return;
                }

                System.out.println("[DEBUG DIALOG] 用户点击确定，准备创建实例");
                System.out.println("[DEBUG DIALOG] - GPU数量: " + gpuNumSpinner.getValue());
                System.out.println("[DEBUG DIALOG] - 存储大小: " + fsSizeSpinner.getValue());
                System.out.println("[DEBUG DIALOG] - ClusterID: " + clusterId);
                System.out.println("[DEBUG DIALOG] - 镜像: " + selectedImage);
                System.out.println("[DEBUG DIALOG] - 镜像值: " + imageValue);
                // clusterId may be null here for auto selection, and it goes into the request body
                // unchanged.
                createInstance(product, gpuNumSpinner.getValue(), fsSizeSpinner.getValue(), provider, clusterId, imageValue);
            } else {
                System.out.println("[DEBUG DIALOG] 用户点击取消");
                setLoading(false, "已取消");
            }
        });
    }

    /**
     * Sends the create request and, once an instance id comes back, hands over to status polling.
     * isCreating is cleared on every path after the request settles: on receiving an id, on
     * failure, and on a synchronous exception. The progress window stays open only on the success
     * path, where polling takes it over.
     */
    private void createInstance(GpuProduct product, int gpuNum, int fsSizeGb, String provider, String clusterId, String image) {
        // 防重复创建机制
        if (isCreating) {
            System.err.println("【警告】正在创建实例，忽略重复的创建请求");
            showError("正在创建实例中，请勿重复操作");
            return;
        }

        // Set on the FX thread before the request, so another rent click while this one is pending
        // is refused by the check above. It is cleared again inside runLater on the FX thread.
        isCreating = true;

        // 创建并显示等待动画程序
        createProgressDialog();

        // 更新消息表示开始提交请求
        updateProgressMessage("正在提交创建请求到 RunPod...");

        try {
            Map<String, Object> requestBody = new HashMap<>();
            // Request fields: the pid from PIDUtil.getPid, the provider value, product id, storage
            // size in GB, GPU count, cluster id (null for auto) and image value.
            requestBody.put("pid", PIDUtil.getPid());
            requestBody.put("provider", provider);
            requestBody.put("productId", product.getId());
            requestBody.put("fsSizeGb", fsSizeGb);
            requestBody.put("gpuNum", gpuNum);
            requestBody.put("clusterId", clusterId);
            requestBody.put("image", image);

            // Serializing can throw synchronously. That case goes to the outer catch, which
            // reports it through runLater in the same way as the asynchronous failures.
            String requestBodyJson = objectMapper.writeValueAsString(requestBody);
            System.out.println("创建实例请求参数: " + requestBodyJson);
            System.out.println("使用的clusterId: " + clusterId);
            System.out.println("使用的镜像: " + image);
            String url = BASE_URL + "/createGpuInstance";

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyJson))
                    .build();

            // 更新消息表示请求已提交，正在等待后端响应
            updateProgressMessage("请求已提交，正在等待 RunPod 后端处理...");

            // parseCreateInstanceResponse throws on a non-zero errCode or a missing instanceId, so
            // those cases arrive in exceptionally rather than as a null id.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(HttpResponse::body)
                    .thenApply(this::parseCreateInstanceResponse)
                    .thenAccept(instanceId -> {
                        if (instanceId != null) {
                            // 实例创建成功，获取到实例ID，开始状态轮询
                            Platform.runLater(() -> {
                                // 更新消息表示实例已创建，正在等待公网分配
                                updateProgressMessage("实例创建成功！正在等待分配公网IP...");
                                System.out.println("实例ID已获取，开始状态轮询");
                                // The id and provider are recorded and isCreating is released as
                                // soon as an id exists. The application-modal progress window
                                // stays up while polling runs.
                                currentInstanceId = instanceId;
                                currentProvider = provider;
                                isCreating = false; // 重置防重复标志
                                startInstanceStatusPolling(instanceId, provider);
                            });
                        } else {
                            Platform.runLater(() -> {
                                closeProgressDialog();
                                setLoading(false, "创建失败");
                                showError("实例创建失败：未获取到实例ID");
                                isCreating = false; // 重置防重复标志
                            });
                        }
                    })
                    .exceptionally(throwable -> {
                        // A failure closes the progress window and clears the guard on the FX
                        // thread, then logs the details. Returning null ends the chain normally.
                        Platform.runLater(() -> {
                            closeProgressDialog();
                            setLoading(false, "创建失败");
                            String errorMessage = extractUserFriendlyErrorMessage(throwable, "创建实例");
                            showError(errorMessage);
                            isCreating = false; // 重置防重复标志
                        });
                        // 控制台显示详细信息
                        System.err.println("╔══════════════════════════════════════════════════════════════════════════╗");
                        System.err.println("║                  创建实例 - 异常详情                                   ║");
                        System.err.println("╚══════════════════════════════════════════════════════════════════════════╝");
                        System.err.println("异常类型: " + throwable.getClass().getName());
                        System.err.println("异常消息: " + throwable.getMessage());
                        System.err.println("产品信息: " + product.getName() + " (" + product.getId() + ")");
                        System.err.println("供应商: " + provider);
                        System.err.println("集群ID: " + clusterId);
                        System.err.println("GPU数量: " + gpuNum);
                        System.err.println("存储大小: " + fsSizeGb + "GB");
                        System.err.println("镜像: " + image);
                        System.err.println("────── 异常堆栈跟踪 ──────");
                        throwable.printStackTrace();
                        System.err.println("╚══════════════════════════════════════════════════════════════════════════╝");
                        return null;
                    });

        } catch (Exception e) {
            // 捕获同步异常（如JSON序列化失败）
            System.err.println("【创建实例】同步异常捕获: " + e.getClass().getName() + " - " + e.getMessage());
            e.printStackTrace();
            Platform.runLater(() -> {
                closeProgressDialog();
                setLoading(false, "创建失败");
                String errorMessage = extractUserFriendlyErrorMessage(e, "创建实例");
                showError(errorMessage);
                isCreating = false; // 重置防重复标志
            });
        }
    }

    /**
     * 开始实例状态轮询
     */
    private void startInstanceStatusPolling(String instanceId, String provider) {
        // 更新等待动画消息
        updateProgressMessage("实例创建请求已提交，正在等待实例启动...");

        // 每3秒检查一次实例状态
        ScheduledExecutorService polling = scheduler;
        // Ticks start at once and then repeat every 3 seconds on the single scheduler thread. Each
        // tick only sends an async request, so ticks do not wait for earlier replies and several
        // can be in flight. The executor is captured in a local so that each check tests the
        // executor running this task, not a replacement created later.
        polling.scheduleAtFixedRate(() -> {
            checkInstanceStatus(instanceId, provider, polling);
        }, 0, 3, TimeUnit.SECONDS);
    }

    /**
     * 检查实例状态
     */
    private void checkInstanceStatus(String instanceId, String provider, ScheduledExecutorService polling) {
        // Polls by provider and instance id. parseInstanceInfoResponse returns the data node or
        // throws, and the status inside that node drives the progress text.
        String url = BASE_URL + "/getGpuInstance?provider=" + provider + "&instanceId=" + instanceId;
        System.out.println("检查实例状态URL: " + url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .GET()
                .build();

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .thenApply(this::parseInstanceInfoResponse)
                .thenAccept(instanceInfo -> {
                    // The isShutdown test drops replies that arrive after polling has stopped. For
                    // example, a reply from an earlier tick that lands after a final status was
                    // handled is ignored, so no second success or error dialog appears.
                    Platform.runLater(() -> {
                        // 轮询已停止后才到达的回复不再处理
                        if (instanceInfo != null && !polling.isShutdown()) {
                            // A reply without a status field is shown as 'unknown' and, since that
                            // is not a final status, polling continues.
                            String status = instanceInfo.has("status") ? instanceInfo.get("status").asText() : "unknown";
                            String statusText = getStatusDisplayText(status);
                            updateProgressMessage("实例状态: " + statusText);

                            // 检查终止状态
                            if (isFinalStatus(status)) {
                                // Polling stops before any alert is shown. The alerts below block
                                // in showAndWait, and replies handled while one is open are then
                                // dropped by the isShutdown check.
                                stopInstanceStatusPolling();
                                closeProgressDialog();
                                setLoading(false, "实例创建完成");

                                // Only 'running' counts as success. The other final statuses
                                // (exited, removed, stopped, error, failed) end polling with an
                                // error alert.
                                if ("running".equals(status)) {
                                    // 实例运行成功，显示简单的成功消息并关闭窗口
                                    showSuccessAndClose("实例创建成功！实例正在运行中。", instanceInfo);
                                } else {
                                    // 实例异常状态，显示详细错误信息
                                    showError("实例创建完成，但状态为: " + statusText);
                                }
                            }
                        }
                    });
                })
                .exceptionally(throwable -> {
                    Platform.runLater(() -> {
                        // A failed check after polling has stopped is ignored. Otherwise the first
                        // failed check ends polling and reports the error.
                        if (polling.isShutdown()) {
                            return;
                        }
                        stopInstanceStatusPolling();
                        closeProgressDialog();
                        setLoading(false, "状态检查失败");
                        String errorMessage = extractUserFriendlyErrorMessage(throwable, "检查实例状态");
                        showError(errorMessage);
                    });
                    return null;
                });
    }

    /**
     * 停止实例状态轮询
     */
    private void stopInstanceStatusPolling() {
        // Under the executor's default policy, shutdown prevents further runs of the periodic
        // task. A fresh scheduler is then created so a later rental can poll again.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            // 重新创建scheduler以备下次使用
            initializeScheduler();
        }
    }

    /**
     * 创建进度对话框
     */
    private void createProgressDialog() {
        // A new window is built for each rental. It is application-modal and its close request is
        // consumed, so only closeProgressDialog removes it.
        progressDialog = new Stage();
        progressDialog.setTitle("创建实例中");
        progressDialog.initModality(Modality.APPLICATION_MODAL);
        progressDialog.initOwner(this);
        progressDialog.initStyle(StageStyle.UTILITY);
        progressDialog.setResizable(false);

        // 禁用关闭按钮
        progressDialog.setOnCloseRequest(e -> e.consume());

        // 创建内容
        VBox progressContent = new VBox(20);
        progressContent.setPadding(new Insets(30));
        progressContent.setAlignment(Pos.CENTER);
        progressContent.setStyle("-fx-background-color: white; -fx-border-color: #cccccc; -fx-border-width: 1px;");

        // 进度指示器（使用ProgressIndicator，支持旋转动画）
        creationProgressIndicator = new ProgressIndicator();
        creationProgressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS); // 不确定进度，显示旋转动画
        creationProgressIndicator.setPrefSize(60, 60);
        creationProgressIndicator.setStyle("-fx-progress-color: #2196F3;");

        // 进度消息标签
        progressMessageLabel = new Label("实例创建请求已提交，正在等待实例启动...");
        progressMessageLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #333333; -fx-font-family: 'Microsoft YaHei';");

        progressContent.getChildren().addAll(creationProgressIndicator, progressMessageLabel);

        Scene scene = new Scene(progressContent);
        progressDialog.setScene(scene);
        progressDialog.sizeToScene();
        progressDialog.centerOnScreen();

        // 显示进度对话框
        progressDialog.show();
    }

    /**
     * 更新进度消息
     */
    private void updateProgressMessage(String message) {
        // Without a label, before any progress window has been built, the message is dropped.
        // Every caller in this class runs on the FX thread.
        if (progressMessageLabel != null) {
            progressMessageLabel.setText(message);
        }
    }

    /**
     * 关闭进度对话框
     */
    private void closeProgressDialog() {
        // Closes the window only if it is showing. The field keeps the old stage until
        // createProgressDialog replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.close();
        }
    }

    /**
     * 显示成功消息并关闭窗口
     */
    private void showSuccessAndClose(String message, JsonNode instanceInfo) {
        // Shows a blocking success alert that has only an OK button. Only when OK is returned is
        // this window closed and the callback given the instance data.
        Alert successAlert = new Alert(
                Alert.AlertType.INFORMATION);
        successAlert.setTitle("成功");
        successAlert.setHeaderText(null);
        successAlert.setContentText(message);
        successAlert.initModality(Modality.WINDOW_MODAL);
        successAlert.initOwner(this);
        successAlert.getDialogPane().setStyle("-fx-font-family: 'Microsoft YaHei';");

        // 只显示OK按钮
        successAlert.getButtonTypes().setAll(ButtonType.OK);

        successAlert.showAndWait().ifPresent(response -> {
            // close goes through hide, which also shuts the scheduler. The callback runs after
            // that, so it sees this window already closed.
            if (response == ButtonType.OK) {
                // 关闭GPU产品搜索窗口
                close();

                // 通知回调，让主界面处理实例创建成功后的界面切换
                if (instanceCallback != null) {
                    instanceCallback.accept(instanceInfo);
                }
            }
        });
    }

    /**
     * 判断是否为最终状态
     */
    private boolean isFinalStatus(String status) {
        // Statuses that end polling. Anything else, including transitional or unknown values,
        // keeps polling every 3 seconds.
        return "running".equals(status) ||
               "exited".equals(status) ||
               "removed".equals(status) ||
               "stopped".equals(status) ||
               "error".equals(status) ||
               "failed".equals(status);
    }

    /**
     * 获取状态显示文本
     */
    private String getStatusDisplayText(String status) {
        // Maps status codes to display text. Codes not listed are shown as received, so 'unknown'
        // stays 'unknown'.
        switch (status) {
            case "toCreate": return "待创建";
            case "creating": return "创建中";
            case "pulling": return "拉取镜像中";
            case "running": return "运行中";
            case "toStart": return "待启动";
            case "starting": return "启动中";
            case "toStop": return "待停止";
            case "stopping": return "停止中";
            case "exited": return "已停止";
            case "toRestart": return "待重启";
            case "restarting": return "重启中";
            case "toRemove": return "待删除";
            case "removing": return "删除中";
            case "removed": return "已删除";
            case "toReset": return "待重置(升级)";
            case "resetting": return "重置中";
            case "migrating": return "迁移中";
            case "freezing": return "冻结中";
            default: return status;
        }
    }

    // 工具方法
    private String getSelectedProvider() {
        // Returns the provider value, not the display name, or null when nothing is selected.
        // Every load and rent path checks for that null first.
        ProviderItem selected = providerComboBox.getSelectionModel().getSelectedItem();
        return selected != null ? selected.getProviderValue() : null;
    }

    /**
     * Reads the envelope. A non-zero errCode becomes a BusinessException carrying errMsg;
     * otherwise the data array is converted to clusters. A missing errCode, errMsg or data ends in
     * the generic wrapping branch at the bottom.
     */
    private List<GpuCluster> parseClustersResponse(String response) {
        try {
            System.out.println("========== 地区列表响应开始 ==========");
            System.out.println("完整响应: " + response);
            JsonNode jsonResponse = objectMapper.readTree(response);
            int errCode = jsonResponse.get("errCode").asInt();
            System.out.println("错误码: " + errCode);

            if (errCode != 0) {
                String errorMsg = jsonResponse.get("errMsg").asText();
                System.err.println("获取地区列表失败: " + errorMsg);
                throw new BusinessException("获取地区列表失败: " + errorMsg);
            }

            JsonNode data = jsonResponse.get("data");
            System.out.println("Data节点类型: " + data.getNodeType());
            System.out.println("Data节点内容: " + data.toString());
            System.out.println("Data是数组: " + data.isArray());
            System.out.println("Data大小: " + (data.isArray() ? data.size() : "N/A"));

            // 使用与parseProductsResponse相同的方法，确保数据被正确填充
            ObjectMapper mapper = new ObjectMapper();
            // This per-call mapper ignores unknown JSON fields. GpuCluster is also annotated with
            // ignoreUnknown, so extra fields are skipped either way.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Conversion goes through the GpuCluster setters, so setAvailableGpuType also fills
            // each card's summary text as it is read.
            List<GpuCluster> result = mapper.convertValue(data, new TypeReference<List<GpuCluster>>() {});
            System.out.println("解析后的地区数量: " + result.size());

            // 打印前几个集群信息
            for (int i = 0; i < result.size() && i < 5; i++) {
                GpuCluster cluster = result.get(i);
                System.out.println("  地区 " + (i + 1) + ": id=" + cluster.getId() + ", name=" + cluster.getName());
            }
            if (result.size() > 5) {
                System.out.println("  ... 还有 " + (result.size() - 5) + " 个地区");
            }
            System.out.println("========== 地区列表响应结束 ==========");

            return result;
        } catch (BusinessException e) {
            // Business errors are rethrown unchanged so their message reaches the user. Any other
            // failure is wrapped, with the original kept as the cause.
            throw e; // 直接重新抛出业务异常
        } catch (Exception e) {
            System.err.println("解析地区列表数据失败: " + e.getMessage());
            e.printStackTrace();
            throw new BusinessException("解析地区列表数据失败", e);
        }
    }

    /**
     * Same envelope handling as for clusters. An errMsg containing the Chinese word for balance
     * (余额) or 'balance' is raised as InsufficientBalanceException, which the error extractor turns
     * into the top-up message.
     */
    private List<GpuProduct> parseProductsResponse(String response) {
        try {
            System.out.println("产品列表响应: " + response);
            JsonNode jsonResponse = objectMapper.readTree(response);
            if (jsonResponse.get("errCode").asInt() != 0) {
                String errorMsg = jsonResponse.get("errMsg").asText();
                // 检查是否是余额不足错误
                if (errorMsg.contains("余额") || errorMsg.contains("balance")) {
                    throw new InsufficientBalanceException();
                }
                throw new BusinessException("获取产品列表失败: " + errorMsg);
            }
            JsonNode data = jsonResponse.get("data");
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Configured like the cluster mapper. The GpuProduct setters derive regionsDisplay
            // from the regions array during conversion.
            return mapper.convertValue(data, new TypeReference<List<GpuProduct>>() {});
        } catch (BusinessException e) {
            throw e; // 直接重新抛出业务异常
        } catch (Exception e) {
            throw new BusinessException("解析产品列表数据失败", e);
        }
    }

    /**
     * Returns the new instance id from data.instanceId. Every failure is thrown rather than
     * returned, and asText never yields null, so the returned id is never null.
     */
    private String parseCreateInstanceResponse(String response) {
        try {
            System.out.println("【创建实例响应】开始解析服务器响应...");
            System.out.println("原始响应内容: " + response);
            JsonNode jsonResponse = objectMapper.readTree(response);
            int errCode = jsonResponse.get("errCode").asInt();
            System.out.println("响应错误码: " + errCode);

            if (errCode != 0) {
                // Balance detection here also accepts an errMsg containing '1.00', besides the
                // balance words, and raises InsufficientBalanceException for any of them.
                String errorMsg = jsonResponse.get("errMsg").asText();
                System.err.println("✗ 服务器返回错误码 " + errCode);
                System.err.println("✗ 错误消息: " + errorMsg);
                System.err.println("完整响应: " + response);

                // 检查是否是余额不足错误
                if (errorMsg.contains("余额") || errorMsg.contains("balance") || errorMsg.contains("1.00")) {
                    System.err.println("检测到余额不足异常");
                    throw new InsufficientBalanceException();
                }
                throw new BusinessException("创建实例失败: " + errorMsg);
            }

            JsonNode data = jsonResponse.get("data");
            System.out.println("响应数据: " + (data != null ? data.toString() : "null"));

            if (data != null && data.has("instanceId")) {
                String instanceId = data.get("instanceId").asText();
                System.out.println("✓ 实例创建成功，实例ID: " + instanceId);
                return instanceId;
            }
            System.err.println("✗ 服务器返回数据不完整，缺少实例ID");
            System.err.println("完整响应: " + response);
            // An envelope with errCode 0 but no data.instanceId is reported as an incomplete
            // reply.
            throw new BusinessException("服务器返回数据不完整，缺少实例ID");
        } catch (BusinessException e) {
            System.err.println("【创建实例异常】业务异常: " + e.getClass().getName() + " - " + e.getMessage());
            throw e; // 直接重新抛出业务异常
        } catch (Exception e) {
            System.err.println("【创建实例异常】解析响应异常: " + e.getClass().getName() + " - " + e.getMessage());
            e.printStackTrace();
            throw new BusinessException("解析创建实例响应失败", e);
        }
    }

    /**
     * Returns the data node, which is null if the reply has none; checkInstanceStatus then ignores
     * that tick. Unlike the other parsers, every exception here is wrapped again, including the
     * BusinessException for a non-zero errCode, so the error extractor reaches the inner one
     * through the cause chain and still shows its message.
     */
    private JsonNode parseInstanceInfoResponse(String response) {
        try {
            System.out.println("获取实例信息响应: " + response);
            JsonNode jsonResponse = objectMapper.readTree(response);
            if (jsonResponse.get("errCode").asInt() != 0) {
                String errorMsg = jsonResponse.get("errMsg").asText();
                throw new BusinessException("获取实例信息失败: " + errorMsg);
            }
            return jsonResponse.get("data");
        } catch (Exception e) {
            throw new BusinessException("解析实例信息失败", e);
        }
    }

    /**
     * 从Throwable中提取用户友好的错误消息
     * 避免直接显示原始异常信息
     */
    private String extractUserFriendlyErrorMessage(Throwable throwable, String operation) {
        // Turns any failure into one sentence for the alert, with operation naming what failed,
        // for example '加载产品列表' (load product list). Checks run on the deepest cause. Subclasses
        // are tested before their parents: balance before business, and connect and timeout before
        // the general IOException.
        System.out.println("【错误消息提取】操作: " + operation);
        System.out.println("【错误消息提取】原始异常: " + (throwable != null ? throwable.getClass().getName() : "null"));

        if (throwable == null) {
            System.err.println("【错误消息提取】异常为null，返回通用错误消息");
            return operation + "失败：未知错误";
        }

        // 遍历异常链，查找最底层的错误消息
        Throwable rootCause = getRootCause(throwable);
        // Async failures usually arrive wrapped, for example a CompletionException around a
        // BusinessException, so only the root cause decides the message. A BusinessException built
        // with a cause is judged by that cause instead of its own message.
        System.out.println("【错误消息提取】根本原因: " + rootCause.getClass().getName());
        System.out.println("【错误消息提取】根本原因消息: " + rootCause.getMessage());

        // 检查是否是我们自定义的业务异常
        if (rootCause instanceof InsufficientBalanceException) {
            System.out.println("【错误消息提取】匹配到: 余额不足异常");
            return "账户余额不足，请先充值后再进行操作";
        }

        // Business messages are already written for users and are shown as they are.
        if (rootCause instanceof BusinessException) {
            System.out.println("【错误消息提取】匹配到: 业务异常");
            return rootCause.getMessage();
        }

        // 检查网络异常
        if (rootCause instanceof ConnectException) {
            System.out.println("【错误消息提取】匹配到: 网络连接异常");
            return "网络连接失败，请检查网络连接后重试";
        }

        if (rootCause instanceof SocketTimeoutException) {
            System.out.println("【错误消息提取】匹配到: 请求超时异常");
            return "请求超时，请稍后重试";
        }

        if (rootCause instanceof IOException) {
            System.out.println("【错误消息提取】匹配到: IO异常");
            return "网络通信错误，请检查网络连接";
        }

        // 对于其他异常，尝试提取有意义的错误消息
        String message = rootCause.getMessage();
        // Any other exception's message is shown after stripping a leading 'SomethingException:'
        // or 'Error:' prefix, so 'java.lang.IllegalStateException: busy' becomes the operation
        // plus '失败：busy'. If 'at ', 'Exception' or 'Error' is still present afterwards, the
        // generic retry message is used instead.
        if (message != null && !message.trim().isEmpty()) {
            // 移除堆栈跟踪信息，只保留主要消息
            message = message.replaceAll("^.*?Exception:\\s*", "");
            message = message.replaceAll("^.*?RuntimeException:\\s*", "");
            message = message.replaceAll("^.*?Error:\\s*", "");

            // 如果消息仍然包含技术细节，简化它
            if (message.contains("at ") || message.contains("Exception") || message.contains("Error")) {
                return operation + "失败，请稍后重试";
            }

            return operation + "失败：" + message;
        }

        System.out.println("【错误消息提取】无异常消息，返回通用错误");
        // A null or blank message also gives the generic retry text.
        return operation + "失败，请稍后重试";
    }

    /**
     * 遍历异常链找到根本原因
     */
    private Throwable getRootCause(Throwable throwable) {
        // Follows getCause until there is none. The self-reference test stops on an exception that
        // lists itself as its own cause.
        Throwable result = throwable;
        while (result.getCause() != null && result.getCause() != result) {
            result = result.getCause();
        }
        return result;
    }

    /**
     * Every caller in this class passes false, so in practice this writes the status text and
     * keeps the small spinner hidden.
     */
    private void setLoading(boolean loading, String message) {
        progressIndicator.setVisible(loading);
        statusLabel.setText(message);
    }

    /**
     * Window-modal and blocking. It must run on the FX thread, which is why the async callbacks
     * reach it through runLater.
     */
    private void showError(String message) {
        Alert alert = new Alert(
                Alert.AlertType.ERROR);
        alert.setTitle("错误");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(this);
        alert.getDialogPane().setStyle("-fx-font-family: 'Microsoft YaHei';");
        alert.showAndWait();
    }

    /**
     * Blocking information alert, set up the same way as showError.
     */
    private void showSuccess(String message) {
        Alert alert = new Alert(
                Alert.AlertType.INFORMATION);
        alert.setTitle("成功");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(this);
        alert.getDialogPane().setStyle("-fx-font-family: 'Microsoft YaHei';");
        alert.showAndWait();
    }

    /**
     * 显示模态加载对话框
     * @param title 对话框标题
     * @param message 等待提示消息
     */
    private void showModalProgress(String title, String message) {
        // Shows the shared loading window, or only changes its message when one is already
        // showing, so chained loads keep a single window. It creates a Stage, so it must run on
        // the FX thread.
        System.out.println("[DEBUG DIALOG] showModalProgress called - title: '" + title + "', message: '" + message + "'");

        // 输出当前对话框状态
        if (modalProgressDialog == null) {
            System.out.println("[DEBUG DIALOG] modalProgressDialog is null");
        } else {
            boolean isShowing = modalProgressDialog.isShowing();
            System.out.println("[DEBUG DIALOG] modalProgressDialog exists, isShowing: " + isShowing);
        }

        if (modalProgressDialog != null && modalProgressDialog.isShowing()) {
            System.out.println("[DEBUG DIALOG] Dialog already showing, updating message");
            // 已经有对话框显示，只更新消息
            updateModalProgress(message);
            return;
        }

        // 如果 modalProgressDialog 不为 null 但 isShowing 为 false，说明对话框已经关闭但对象未清理
        if (modalProgressDialog != null) {
            // A window that exists but is no longer showing means an earlier close has not cleared
            // the fields yet. They are dropped here so a fresh window is built.
            System.out.println("[DEBUG DIALOG] Cleaning up closed dialog object");
            modalProgressDialog = null;
            modalProgressMessage = null;
        }

        System.out.println("[DEBUG DIALOG] Creating new dialog...");
        // 创建新的模态对话框
        modalProgressDialog = new Stage();
        modalProgressDialog.setTitle(title);
        // Application-modal, and its close request is consumed below, so the user cannot dismiss
        // it. Every load path must call closeModalProgress on both success and failure.
        modalProgressDialog.initModality(Modality.APPLICATION_MODAL);
        modalProgressDialog.initOwner(this);
        modalProgressDialog.initStyle(StageStyle.UTILITY);
        modalProgressDialog.setResizable(false);

        // 禁用关闭按钮，防止用户关闭
        modalProgressDialog.setOnCloseRequest(event -> event.consume());

        // 创建内容
        VBox progressContent = new VBox(20);
        progressContent.setPadding(new Insets(30));
        progressContent.setAlignment(Pos.CENTER);
        progressContent.setStyle("-fx-background-color: white; -fx-border-color: #cccccc; -fx-border-width: 1px;");

        // 加载指示器
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS); // 不确定进度，显示旋转动画
        indicator.setPrefSize(50, 50);
        indicator.setStyle("-fx-progress-color: #2196F3;");

        // 消息标签
        modalProgressMessage = new Label(message);
        // Wraps at 300 pixels, so a long message makes the window taller rather than wider.
        modalProgressMessage.setStyle("-fx-font-size: 14px; -fx-text-fill: #333333; -fx-font-family: 'Microsoft YaHei';");
        modalProgressMessage.setWrapText(true);
        modalProgressMessage.setMaxWidth(300);

        // 提示标签
        Label hintLabel = new Label("请稍候，正在处理请求...");
        hintLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666666; -fx-font-family: 'Microsoft YaHei';");

        progressContent.getChildren().addAll(indicator, modalProgressMessage, hintLabel);

        Scene scene = new Scene(progressContent);
        modalProgressDialog.setScene(scene);
        modalProgressDialog.sizeToScene();
        modalProgressDialog.centerOnScreen();

        // 显示对话框
        System.out.println("[DEBUG DIALOG] Calling dialog.show()...");
        modalProgressDialog.show();
        System.out.println("[DEBUG DIALOG] dialog.show() completed, dialog should be visible now");
    }

    /**
     * 更新模态加载对话框的消息
     */
    private void updateModalProgress(String message) {
        // Can be called from any thread. The label field is checked on the caller's thread and
        // again inside runLater, because closeModalProgress may have cleared it in between.
        try {
            if (modalProgressMessage != null) {
                Platform.runLater(() -> {
                    if (modalProgressMessage != null) {
                        modalProgressMessage.setText(message);
                    }
                });
            }
        } catch (Exception e) {
            System.err.println("更新模态进度消息失败: " + e.getMessage());
        }
    }

    /**
     * 关闭模态加载对话框
     */
    private void closeModalProgress() {
        System.out.println("[DEBUG DIALOG] closeModalProgress called");
        try {
            // Can be called from any thread. The close and the clearing of both fields happen
            // together on the FX thread, in a finally block so the fields are cleared even if
            // close throws.
            if (modalProgressDialog != null) {
                System.out.println("[DEBUG DIALOG] modalProgressDialog is not null, scheduling close on UI thread");
                // 确保在UI线程中执行关闭操作
                Platform.runLater(() -> {
                    try {
                        if (modalProgressDialog != null && modalProgressDialog.isShowing()) {
                            System.out.println("[DEBUG DIALOG] Closing dialog...");
                            modalProgressDialog.close();
                            System.out.println("[DEBUG DIALOG] Dialog closed successfully");
                        } else {
                            System.out.println("[DEBUG DIALOG] Dialog is null or not showing, skipping close");
                        }
                    } catch (Exception e) {
                        System.err.println("关闭模态对话框时出错: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        System.out.println("[DEBUG DIALOG] Cleanup: setting dialog objects to null");
                        modalProgressDialog = null;
                        modalProgressMessage = null;
                    }
                });
            } else {
                System.out.println("[DEBUG DIALOG] modalProgressDialog is null, nothing to close");
            }
        } catch (Exception e) {
            System.err.println("关闭模态进度对话框失败: " + e.getMessage());
            e.printStackTrace();
            // 强制清理
            modalProgressDialog = null;
            // If scheduling the close itself fails, the fields are cleared right away so the next
            // showModalProgress builds a new window.
            modalProgressMessage = null;
        }
    }

    /**
     * Translates the inventory levels high, normal, low and none for display. Any other level is
     * shown as received.
     */
    private String getInventoryStateText(String state) {
        switch (state) {
            case "high": return "充足";
            case "normal": return "正常";
            case "low": return "紧张";
            case "none": return "库存不足";
            default: return state;
        }
    }

    // 自定义异常类
    public static class BusinessException extends RuntimeException {
        /**
         * Unchecked, so it can be thrown from the parse functions inside a CompletableFuture
         * chain, where checked exceptions cannot be thrown.
         */
        public BusinessException(String message) {
            super(message);
        }

        public BusinessException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Carries a fixed message. extractUserFriendlyErrorMessage tests for this type before
     * BusinessException and shows its own top-up text rather than this message.
     */
    public static class InsufficientBalanceException extends BusinessException {
        public InsufficientBalanceException() {
            super("账户余额不足，请先充值");
        }
    }

    // 数据模型类
    /**
     * 服务商项目，包含显示名称和实际提供商值
     */
    public static class ProviderItem {
        /**
         * displayName is what the combo shows; providerValue is what the server receives as the
         * provider.
         */
        private final String displayName;
        private final String providerValue;

        public ProviderItem(String displayName, String providerValue) {
            this.displayName = displayName;
            this.providerValue = providerValue;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getProviderValue() {
            return providerValue;
        }

        @Override
        public String toString() {
            return displayName;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ProviderItem that = (ProviderItem) obj;
            // Equality and hashCode use providerValue only, so two items with the same value but
            // different labels are equal.
            return providerValue.equals(that.providerValue);
        }

        @Override
        public int hashCode() {
            return providerValue.hashCode();
        }
    }

    /**
     * 地区项目，包含显示名称和实际地区ID
     */
    public static class RegionItem {
        /**
         * regionId is null for the auto-selection entry, which the region dialog encodes as the
         * text 'null'.
         */
        private final String displayName;
        private final String regionId;

        public RegionItem(String displayName, String regionId) {
            this.displayName = displayName;
            this.regionId = regionId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRegionId() {
            return regionId;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Built by Jackson from each element of the cluster reply's data array. Unknown fields are
     * ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GpuCluster {
        /**
         * The fields are final JavaFX properties, so Jackson fills them through the setters. The
         * id and name feed card display, region matching and status text.
         */
        private final StringProperty id = new SimpleStringProperty();
        private final StringProperty name = new SimpleStringProperty();
        private final StringProperty availableGpuTypes = new SimpleStringProperty();
        private final BooleanProperty supportNetworkStorage = new SimpleBooleanProperty();
        private final BooleanProperty supportInstanceNetwork = new SimpleBooleanProperty();
        /**
         * Raw GPU type list as sent by the server. availableGpuTypes holds the card text derived
         * from it.
         */
        private List<String> availableGpuType;

        // Getters and Setters
        public String getId() { return id.get(); }
        public void setId(String id) { this.id.set(id); }
        public StringProperty idProperty() { return id; }

        public String getName() { return name.get(); }
        public void setName(String name) { this.name.set(name); }
        public StringProperty nameProperty() { return name; }

        @JsonProperty("availableGpuType")
        public List<String> getAvailableGpuType() {
            return availableGpuType;  // 返回原始列表
        }
        @JsonProperty("availableGpuType")
        public void setAvailableGpuType(List<String> availableGpuType) {
            // Setting the list also computes the card text. Duplicates are removed, keeping
            // first-seen order, and more than three distinct types shows the first three followed
            // by ' 等'. For example, [a, a, b, c, d] gives 'a, b, c 等', and [a, b] gives 'a, b'.
            this.availableGpuType = availableGpuType;
            // 同时生成用于界面显示的文本
            if (availableGpuType != null && !availableGpuType.isEmpty()) {
                // 去重并连接GPU类型，超过3个时只显示前3个
                String displayText = availableGpuType.stream()
                        .distinct()
                        .collect(Collectors.toList())
                        .size() > 3 ?
                        String.join(", ", availableGpuType.stream().distinct().collect(Collectors.toList()).subList(0, 3)) + " 等" :
                        String.join(", ", availableGpuType.stream().distinct().collect(Collectors.toList()));
                this.availableGpuTypes.set(displayText);
            } else {
                // A null or empty list shows the no-GPU text instead of an empty label.
                this.availableGpuTypes.set("无可用GPU");
            }
        }
        public String getAvailableGpuTypes() { return availableGpuTypes.get(); }
        public StringProperty availableGpuTypesProperty() { return availableGpuTypes; }

        public boolean isSupportNetworkStorage() { return supportNetworkStorage.get(); }
        public void setSupportNetworkStorage(boolean supportNetworkStorage) { this.supportNetworkStorage.set(supportNetworkStorage); }
        public BooleanProperty supportNetworkStorageProperty() { return supportNetworkStorage; }

        public boolean isSupportInstanceNetwork() { return supportInstanceNetwork.get(); }
        public void setSupportInstanceNetwork(boolean supportInstanceNetwork) { this.supportInstanceNetwork.set(supportInstanceNetwork); }
        public BooleanProperty supportInstanceNetworkProperty() { return supportInstanceNetwork; }
    }

    /**
     * One product row. Jackson fills it through the setters, and the table columns bind directly
     * to its properties.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GpuProduct {
        private final StringProperty id = new SimpleStringProperty();
        private final StringProperty name = new SimpleStringProperty();
        private final IntegerProperty cpuPerGpu = new SimpleIntegerProperty();
        private final IntegerProperty memoryPerGpu = new SimpleIntegerProperty();
        private final IntegerProperty diskPerGpu = new SimpleIntegerProperty();
        /**
         * Stored as received; the table and the dialogs divide it by 100 when displaying it.
         */
        private final DoubleProperty price = new SimpleDoubleProperty();
        private final StringProperty regionsDisplay = new SimpleStringProperty();
        private final StringProperty inventoryState = new SimpleStringProperty();
        private final BooleanProperty availableDeploy = new SimpleBooleanProperty();
        /**
         * Region entries as sent by the server. The region dialog matches them against cluster ids
         * and names.
         */
        private List<String> regions;

        // Getters and Setters
        public String getId() { return id.get(); }
        public void setId(String id) { this.id.set(id); }
        public StringProperty idProperty() { return id; }

        public String getName() { return name.get(); }
        public void setName(String name) { this.name.set(name); }
        public StringProperty nameProperty() { return name; }

        public int getCpuPerGpu() { return cpuPerGpu.get(); }
        public void setCpuPerGpu(int cpuPerGpu) { this.cpuPerGpu.set(cpuPerGpu); }
        public IntegerProperty cpuPerGpuProperty() { return cpuPerGpu; }

        public int getMemoryPerGpu() { return memoryPerGpu.get(); }
        public void setMemoryPerGpu(int memoryPerGpu) { this.memoryPerGpu.set(memoryPerGpu); }
        public IntegerProperty memoryPerGpuProperty() { return memoryPerGpu; }

        public int getDiskPerGpu() { return diskPerGpu.get(); }
        public void setDiskPerGpu(int diskPerGpu) { this.diskPerGpu.set(diskPerGpu); }
        public IntegerProperty diskPerGpuProperty() { return diskPerGpu; }

        public double getPrice() { return price.get(); }
        public void setPrice(double price) { this.price.set(price); }
        public DoubleProperty priceProperty() { return price; }

        @JsonProperty("regions")
        public List<String> getRegions() { return regions; }
        @JsonProperty("regions")
        public void setRegions(List<String> regions) {
            // The list is kept as given and also joined with ', ' for the regions column. A null
            // or empty list gives an empty display string, and [a, b] shows 'a, b'.
            this.regions = regions;
            // 同时生成显示文本
            if (regions != null && !regions.isEmpty()) {
                this.regionsDisplay.set(String.join(", ", regions));
            } else {
                this.regionsDisplay.set("");
            }
        }
        public StringProperty regionsDisplayProperty() { return regionsDisplay; }
        public String getRegionsDisplay() { return regionsDisplay.get(); }

        public String getInventoryState() { return inventoryState.get(); }
        public void setInventoryState(String inventoryState) { this.inventoryState.set(inventoryState); }
        public StringProperty inventoryStateProperty() { return inventoryState; }

        /**
         * Decides whether the row's rent button is enabled.
         */
        public boolean isAvailableDeploy() { return availableDeploy.get(); }
        public void setAvailableDeploy(boolean availableDeploy) { this.availableDeploy.set(availableDeploy); }
        public BooleanProperty availableDeployProperty() { return availableDeploy; }
    }
}
