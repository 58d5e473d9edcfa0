/*
 * Keeps a per-app history of submitted form values as JSON files under ./history and shows them as
 * cards in a side panel that slides in and out. File writes, reads and deletes run one at a time
 * on a single background thread. Each task then hands its result to the JavaFX thread through
 * Platform.runLater, where historyEntries and the card views are updated. historyEntries holds the
 * newest entries first, at most 50, and only those whose appId matches currentAppId.
 * createSlideHistoryPanel must run before the toggle, save, refresh or delete paths can touch the
 * panel, its title bar or its count label.
 */
package com.dralalio.ai.video.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

public class HistoryManager {
    private static final String HISTORY_DIR = "./history";
    private static final String HISTORY_FILE_SUFFIX = ".json";

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * A single worker runs tasks in the order they were submitted, so a save, a refresh and a
     * delete never touch the history folder at the same time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private ScrollPane historyScrollPane;
    private VBox historyCardsContainer;
    /**
     * Newest entry first and capped at 50; it is only changed on the JavaFX thread, inside
     * runLater blocks or button handlers.
     */
    private ObservableList<HistoryEntry> historyEntries;
    private String currentAppId;
    private String currentAppName;
    private DynamicFormGenerator formGenerator;
    private MainV2 mainApp;

    private VBox slideHistoryPanel;
    private Button toggleButton;
    private Button historyToggleButton;
    private boolean isVisible = true;
    /**
     * Used both as the panel's preferred width and as the distance the panel slides right when it
     * hides.
     */
    private double panelWidth = 320;
    private TranslateTransition slideTransition;
    /**
     * Set when a slide starts and cleared in the transition's finish handler; toggleVisibility
     * ignores clicks while it is true, so a second click cannot reverse a slide halfway through.
     */
    private boolean isAnimating = false;

    public HistoryManager() {
        this.historyEntries = FXCollections.observableArrayList();
    }

    /**
     * Builds the panel as a title bar at child 0 and a content area at child 1, then renders
     * whatever entries are already loaded. The child order matters because
     * getCountLabelFromTitleBar finds the count label by position.
     */
    public VBox createSlideHistoryPanel(DynamicFormGenerator formGenerator) {
        this.formGenerator = formGenerator;

        slideHistoryPanel = new VBox();
        slideHistoryPanel.setPrefWidth(panelWidth);
        slideHistoryPanel.setMinWidth(280);
        slideHistoryPanel.setMaxWidth(400);
        slideHistoryPanel.setSpacing(0);
        slideHistoryPanel.setPadding(new Insets(0));
        slideHistoryPanel.setStyle(
                "-fx-background-color: #f5f5f7; " +
                        "-fx-border-color: #e0e0e0; " +
                        "-fx-border-width: 0 0 0 1;"
        );

        // 初始状态：完全可见
        slideHistoryPanel.setTranslateX(0);

        slideTransition = new TranslateTransition(Duration.millis(300), slideHistoryPanel);
        // Only after a hide finishes is the panel made invisible and unmanaged, so the slide-out
        // stays visible and the layout then reclaims the space; a show sets these flags back
        // before playing.
        slideTransition.setOnFinished(event -> {
            isAnimating = false;
            if (!isVisible) {
                slideHistoryPanel.setVisible(false);
                slideHistoryPanel.setManaged(false);
            }
            // 更新外部按钮可见性
            updateExternalButtonVisibility();
        });

        HBox titleBar = createTitleBar();
        VBox contentArea = createContentArea();
        slideHistoryPanel.getChildren().addAll(titleBar, contentArea);

        renderHistoryCards();

        return slideHistoryPanel;
    }

    /**
     * Syncs the new button with the current state at once, so it starts hidden while the panel is
     * shown.
     */
    public void setHistoryToggleButton(Button historyToggleButton) {
        this.historyToggleButton = historyToggleButton;
        updateExternalButtonVisibility();
    }

    /**
     * The runLater body reads isVisible when it runs, not when it is queued, so it always reflects
     * the latest toggle.
     */
    private void updateExternalButtonVisibility() {
        if (historyToggleButton != null) {
            Platform.runLater(() -> {
                // 当历史面板隐藏时显示外部按钮，可见时隐藏
                historyToggleButton.setVisible(!isVisible);
                historyToggleButton.setManaged(!isVisible);
            });
        }
    }

    private HBox createTitleBar() {
        HBox titleBar = new HBox(8);
        titleBar.setPadding(new Insets(10, 12, 10, 12));
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setStyle(
                "-fx-border-color: #d1d9e6; " +
                        "-fx-border-width: 0 0 1 0;"
        );
        titleBar.setPrefHeight(40);

        // 切换按钮
        toggleButton = new Button();
        toggleButton.getStyleClass().add("borderless-button");
        updateToggleButtonIcon();
        toggleButton.setOnAction(e -> toggleVisibility());

        Label titleLabel = new Label("历史记录");
        titleLabel.getStyleClass().add("card-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label countLabel = new Label();
        countLabel.getStyleClass().add("label-info");
        updateCountLabel(countLabel);

        // The count label must stay fourth (index 3) here, because getCountLabelFromTitleBar looks
        // it up by that index.
        titleBar.getChildren().addAll(toggleButton, titleLabel, spacer, countLabel);
        return titleBar;
    }

    private VBox createContentArea() {
        VBox contentArea = new VBox(0);
        contentArea.setPadding(new Insets(0, 0, 10, 0));
        contentArea.setPrefHeight(-1);
        contentArea.setMaxHeight(Double.MAX_VALUE);

        historyCardsContainer = new VBox(10);
        historyCardsContainer.setPadding(new Insets(12));
        historyCardsContainer.getStyleClass().add("compact-container");

        historyScrollPane = new ScrollPane(historyCardsContainer);
        historyScrollPane.setFitToWidth(true);
        historyScrollPane.setFitToHeight(true);
        historyScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        historyScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        historyScrollPane.getStyleClass().add("no-padding");
        historyScrollPane.setPadding(new Insets(0));
        historyScrollPane.setStyle(
                "-fx-background-color: transparent; " +
                        "-fx-border-color: transparent;"
        );
        historyScrollPane.setViewportBounds(null);

        // lookup only finds the viewport node once a skin has created it, so the transparent style
        // is applied when the skin arrives rather than at construction.
        historyScrollPane.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                historyScrollPane.lookup(".viewport").setStyle(
                        "-fx-background-color: transparent; -fx-padding: 0;"
                );
            }
        });

        // Scrolls at half the wheel speed, turning the pixel delta into a change of the 0–1 scroll
        // value. Example: a wheel delta of 40 gives deltaY 20, and with 1000 px of content the
        // value drops by 20/1000 = 0.02. Nothing scrolls when the content fits in the viewport.
        historyScrollPane.setOnScroll(event -> {
            double deltaY = event.getDeltaY() * 0.5;
            double contentHeight = historyCardsContainer.getHeight();
            double viewportHeight = historyScrollPane.getViewportBounds().getHeight();

            if (contentHeight > viewportHeight) {
                double vvalue = historyScrollPane.getVvalue();
                historyScrollPane.setVvalue(vvalue + (-deltaY / contentHeight));
            }
        });

        contentArea.getChildren().add(historyScrollPane);
        VBox.setVgrow(historyScrollPane, Priority.ALWAYS);

        return contentArea;
    }

    /**
     * A new SVGPath is made on each call and replaces the button's graphic; both shapes are small
     * filled triangles.
     */
    private void updateToggleButtonIcon() {
        SVGPath icon = new SVGPath();
        // 面板可见时显示右箭头，隐藏时显示左箭头
        if (isVisible) {
            icon.setContent("M5 4 L12 8 L5 12 Z");
        } else {
            icon.setContent("M11 4 L4 8 L11 12 Z");
        }
        icon.getStyleClass().add("icon-small");
        toggleButton.setGraphic(icon);
    }

    /**
     * Expects the label found by getCountLabelFromTitleBar and shows the list size followed by the
     * unit text.
     */
    private void updateCountLabel(Label countLabel) {
        if (historyEntries != null) {
            countLabel.setText(historyEntries.size() + " 条");
        } else {
            countLabel.setText("0 条");
        }
    }

    /**
     * The visibility flag and icon flip before the animation, so a click always leads to the
     * opposite state. Hiding slides right by panelWidth (for example 0 → 320) and showing slides
     * back to 0. Stopping a running transition first lets the new target start from the panel's
     * current offset.
     */
    private void toggleVisibility() {
        if (isAnimating) return;

        isAnimating = true;
        isVisible = !isVisible;
        updateToggleButtonIcon();

        if (slideTransition != null) {
            slideTransition.stop();
        }

        if (isVisible) {
            // 显示面板：从右侧滑入
            slideHistoryPanel.setVisible(true);
            slideHistoryPanel.setManaged(true);
            slideTransition.setToX(0); // 移动到原位
        } else {
            // 隐藏面板：向右侧滑出
            slideTransition.setToX(panelWidth); // 向右移动panelWidth像素
        }
        slideTransition.play();
    }

    /**
     * Public entry point for the external toggle button; it shares the same isAnimating guard.
     */
    public void toggleSlideHistory() {
        toggleVisibility();
    }

    public void setCurrentAppId(String appId) {
        this.currentAppId = appId;
    }

    public void setCurrentAppName(String appName) {
        this.currentAppName = appName;
    }

    public void setMainApp(MainV2 mainApp) {
        this.mainApp = mainApp;
    }

    /**
     * Writes the entry in the background as "<appId>_<entry id>.json". The same name is rebuilt in
     * deleteHistoryEntry, so both must use the same scheme. The entry, with its timestamp, preview
     * and result type, is built on the worker thread. An output path that is null or empty leaves
     * outputPath as the empty string.
     */
    public void saveHistory(String appId, String appName, Map<String, String> formData, String outputPath) {
        executorService.submit(() -> {
            try {
                HistoryEntry entry = new HistoryEntry(appId, appName, formData);
                if (outputPath != null && !outputPath.isEmpty()) {
                    entry.setOutputPath(outputPath);
                }

                File historyDir = new File(HISTORY_DIR);
                if (!historyDir.exists()) {
                    historyDir.mkdirs();
                }

                String filename = appId + "_" + entry.getId() + HISTORY_FILE_SUFFIX;
                Path filePath = Paths.get(HISTORY_DIR, filename);
                objectMapper.writeValue(filePath.toFile(), entry);

                // Only an entry for the app now on screen is added to the list, so saving for
                // another app writes the file but leaves the panel alone. Adding at index 0 keeps
                // newest first. Example: with 50 entries, the new one makes 51 and the last,
                // oldest, is dropped back to 50.
                Platform.runLater(() -> {
                    if (appId.equals(currentAppId)) {
                        historyEntries.add(0, entry);

                        if (historyEntries.size() > 50) {
                            historyEntries.remove(historyEntries.size() - 1);
                        }

                        renderHistoryCards();
                        updateCountLabel(getCountLabelFromTitleBar());
                    }
                });
            } catch (IOException e) {
                System.err.println("保存历史记录失败: " + e.getMessage());
            }
        });
    }

    /**
     * Same as the four-argument form with no output path, so the entry's card shows no result row.
     */
    public void saveHistory(String appId, String appName, Map<String, String> formData) {
        saveHistory(appId, appName, formData, null);
    }

    /**
     * Relies on the layout from createSlideHistoryPanel and createTitleBar: title bar at panel
     * child 0, count label at title bar child 3. It returns null before the panel exists.
     */
    private Label getCountLabelFromTitleBar() {
        if (slideHistoryPanel != null && slideHistoryPanel.getChildren().size() > 0) {
            HBox titleBar = (HBox) slideHistoryPanel.getChildren().get(0);
            if (titleBar.getChildren().size() > 3) {
                return (Label) titleBar.getChildren().get(3);
            }
        }
        return null;
    }

    /**
     * Rebuilds every card from historyEntries on each call, so any change to the list must be
     * followed by a call here to show up. Before the panel is built there is no container and
     * nothing happens.
     */
    private void renderHistoryCards() {
        if (historyCardsContainer == null) {
            return;
        }

        historyCardsContainer.getChildren().clear();

        if (historyEntries == null || historyEntries.isEmpty()) {
            Label emptyLabel = new Label("暂无历史记录");
            emptyLabel.getStyleClass().addAll("label", "center-aligned");
            emptyLabel.setStyle("-fx-padding: 20;");
            historyCardsContainer.getChildren().add(emptyLabel);
            return;
        }

        for (HistoryEntry entry : historyEntries) {
            VBox card = createHistoryCard(entry);
            historyCardsContainer.getChildren().add(card);
        }
    }

    /**
     * A card shows app name, timestamp, the stored preview text, an optional result row and
     * "use"/"delete" buttons. Each button keeps this exact entry object, which deleteHistoryEntry
     * later removes from the list.
     */
    private VBox createHistoryCard(HistoryEntry entry) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("flat-card");
        card.setMaxWidth(Double.MAX_VALUE);

        HBox titleRow = new HBox(8);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        titleRow.getStyleClass().add("compact-hbox");

        Label appLabel = new Label(entry.getAppName());
        appLabel.getStyleClass().add("label-bold");

        Label timeLabel = new Label(entry.getTimestamp());
        timeLabel.getStyleClass().add("label");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        titleRow.getChildren().addAll(appLabel, spacer, timeLabel);

        Separator separator = new Separator();
        separator.getStyleClass().add("thin-separator");

        TextArea previewArea = new TextArea(entry.getPreviewText());
        previewArea.setEditable(false);
        previewArea.setWrapText(true);
        previewArea.setPrefRowCount(4);
        previewArea.setMaxHeight(100);
        previewArea.getStyleClass().add("text-area");
        previewArea.setStyle(
                "-fx-background-color: #f9fafb; " +
                        "-fx-border-color: #e9ecef; " +
                        "-fx-border-width: 1; " +
                        "-fx-border-radius: 3; " +
                        "-fx-font-size: 11px; " +
                        "-fx-text-fill: #495057; " +
                        "-fx-padding: 6;"
        );

        VBox outputArea = null;
        // The result row appears only when the saved path still exists on disk when the card is
        // built, so a card drops it once the output is deleted and the list is re-rendered.
        if (entry.getOutputPath() != null && !entry.getOutputPath().isEmpty() &&
                new File(entry.getOutputPath()).exists()) {

            outputArea = new VBox(6);
            outputArea.setPadding(new Insets(6, 0, 0, 0));
            outputArea.getStyleClass().add("compact-vbox");

            Label outputLabel = new Label("生成结果:");
            outputLabel.getStyleClass().add("input-label");

            HBox pathRow = new HBox(6);
            pathRow.setAlignment(Pos.CENTER_LEFT);
            pathRow.getStyleClass().add("compact-hbox");

            String displayPath = entry.getOutputPath();
            // Long paths keep their tail, which holds the file name, and stay at 40 characters.
            // Example: a 50-character path becomes "..." plus its last 37 characters, which is 40
            // in total.
            if (displayPath.length() > 40) {
                displayPath = "..." + displayPath.substring(displayPath.length() - 37);
            }

            Label pathLabel = new Label(displayPath);
            pathLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6c757d; -fx-font-family: 'Monospace';");
            pathLabel.setWrapText(true);
            pathLabel.setMaxWidth(200);

            Hyperlink viewLink = new Hyperlink("查看");
            viewLink.getStyleClass().add("link-button");
            viewLink.setOnAction(event -> {
                openOutputFile(entry.getOutputPath());
            });

            Region pathSpacer = new Region();
            HBox.setHgrow(pathSpacer, Priority.ALWAYS);

            pathRow.getChildren().addAll(pathLabel, pathSpacer, viewLink);
            outputArea.getChildren().addAll(outputLabel, pathRow);
        }

        HBox buttonRow = new HBox(8);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        buttonRow.setPadding(new Insets(6, 0, 0, 0));
        buttonRow.getStyleClass().add("button-container");

        Button useButton = new Button("使用");
        useButton.getStyleClass().add("inline-button");
        useButton.setOnAction(event -> useHistoryEntry(entry));

        Button deleteButton = new Button("删除");
        deleteButton.getStyleClass().add("inline-button");
        deleteButton.setOnAction(event -> deleteHistoryEntry(entry));

        buttonRow.getChildren().addAll(useButton, deleteButton);

        card.getChildren().add(titleRow);
        card.getChildren().add(separator);
        card.getChildren().add(previewArea);

        if (outputArea != null) {
            card.getChildren().add(outputArea);
        }

        card.getChildren().add(buttonRow);

        return card;
    }

    /**
     * For a directory the directory itself is opened; for a file its parent folder is opened
     * instead. When Desktop is not supported nothing happens and no alert is shown.
     */
    private void openOutputFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (file.isDirectory()) {
                        desktop.open(file);
                    } else {
                        desktop.open(file.getParentFile());
                    }
                }
            } else {
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("文件不存在");
                    alert.setHeaderText("无法找到文件");
                    alert.setContentText("文件或目录已不存在: " + path);
                    alert.show();
                });
            }
        } catch (Exception e) {
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("打开失败");
                alert.setHeaderText("无法打开文件");
                alert.setContentText("错误: " + e.getMessage());
                alert.show();
            });
        }
    }

    /**
     * Reloads the list from disk for currentAppId, which is read on the worker thread, so it
     * should be set before this is called. If the history folder is missing, the list is cleared
     * instead of left stale.
     */
    public void refreshHistoryList() {
        executorService.submit(() -> {
            try {
                File historyDir = new File(HISTORY_DIR);
                if (!historyDir.exists()) {
                    Platform.runLater(() -> {
                        if (historyEntries != null) {
                            historyEntries.clear();
                        }
                        renderHistoryCards();
                        updateCountLabel(getCountLabelFromTitleBar());
                    });
                    return;
                }

                List<HistoryEntry> loadedEntries = new ArrayList<>();
                File[] historyFiles = historyDir.listFiles((dir, name) -> name.endsWith(HISTORY_FILE_SUFFIX));

                if (historyFiles != null) {
                    // A file that cannot be parsed is logged and skipped, so one broken file does
                    // not stop the others from loading.
                    for (File file : historyFiles) {
                        try {
                            HistoryEntry entry = objectMapper.readValue(file, HistoryEntry.class);
                            if (currentAppId != null && currentAppId.equals(entry.getAppId())) {
                                loadedEntries.add(entry);
                            }
                        } catch (IOException e) {
                            System.err.println("读取历史记录文件失败: " + file.getName());
                        }
                    }
                }

                // The "yyyy-MM-dd HH:mm:ss" format is zero-padded, so string order equals time
                // order. Reversing the comparison puts the newest first: "2024-05-02 09:00:00"
                // sorts before "2024-05-01 23:59:59".
                loadedEntries.sort((e1, e2) -> e2.getTimestamp().compareTo(e1.getTimestamp()));

                // subList returns a view of the first 50; it is only read later by setAll, so
                // holding the view is enough.
                if (loadedEntries.size() > 50) {
                    loadedEntries = loadedEntries.subList(0, 50);
                }

                final List<HistoryEntry> finalLoadedEntries = loadedEntries;
                Platform.runLater(() -> {
                    if (historyEntries == null) {
                        historyEntries = FXCollections.observableArrayList();
                    }
                    // setAll replaces the contents in one step instead of swapping the list
                    // object, so everything observing historyEntries keeps working.
                    historyEntries.setAll(finalLoadedEntries);
                    renderHistoryCards();
                    updateCountLabel(getCountLabelFromTitleBar());
                });

            } catch (Exception e) {
                System.err.println("刷新历史记录失败: " + e.getMessage());
                Platform.runLater(() -> {
                    renderHistoryCards();
                });
            }
        });
    }

    /**
     * Copies each saved value into the form control with the same field name. Fields with no
     * matching control, or of a type not handled here, are skipped. A Spinner value that does not
     * parse as an int is skipped quietly. CheckBox uses Boolean.parseBoolean, so anything but
     * "true" (case ignored) unchecks it. The confirmation appears only if at least one control was
     * set.
     */
    private void useHistoryEntry(HistoryEntry entry) {
        if (formGenerator == null || entry.getFormData() == null) {
            return;
        }

        Map<String, String> formData = entry.getFormData();
        boolean hasChanges = false;

        for (Map.Entry<String, String> dataEntry : formData.entrySet()) {
            String fieldName = dataEntry.getKey();
            String value = dataEntry.getValue();

            // Each field name is looked up in the form generator's component map; a null result
            // means the current form has no control by that name.
            Control control = formGenerator.getFormComponents().get(fieldName);
            if (control != null) {
                if (control instanceof TextField) {
                    ((TextField) control).setText(value);
                    hasChanges = true;
                } else if (control instanceof TextArea) {
                    ((TextArea) control).setText(value);
                    hasChanges = true;
                } else if (control instanceof Spinner) {
                    try {
                        int intValue = Integer.parseInt(value);
                        @SuppressWarnings("unchecked")
                        Spinner<Integer> spinner = (Spinner<Integer>) control;
                        spinner.getValueFactory().setValue(intValue);
                        hasChanges = true;
                    } catch (NumberFormatException e) {
                        // 忽略
                    }
                } else if (control instanceof CheckBox) {
                    ((CheckBox) control).setSelected(Boolean.parseBoolean(value));
                    hasChanges = true;
                } else if (control instanceof ComboBox) {
                    @SuppressWarnings("unchecked")
                    ComboBox<String> comboBox = (ComboBox<String>) control;
                    comboBox.setValue(value);
                    hasChanges = true;
                }
            }
        }

        if (hasChanges) {
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("历史记录");
                alert.setHeaderText("已加载历史记录");
                alert.setContentText("已成功加载" + entry.getTimestamp() + "的历史记录");
                alert.show();
            });
        }
    }

    /**
     * showAndWait blocks until the user answers, so this must run on the JavaFX thread, as it does
     * from the card's button. The file work is then handed to the worker.
     */
    private void deleteHistoryEntry(HistoryEntry entry) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("删除确认");
        confirmAlert.setHeaderText("删除历史记录");
        confirmAlert.setContentText("确定要删除这条历史记录吗？");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                executorService.submit(() -> {
                    try {
                        String filename = entry.getAppId() + "_" + entry.getId() + HISTORY_FILE_SUFFIX;
                        Path filePath = Paths.get(HISTORY_DIR, filename);
                        // deleteIfExists treats a file that is already gone as success, so the
                        // entry is still removed from the panel.
                        Files.deleteIfExists(filePath);

                        Platform.runLater(() -> {
                            if (historyEntries != null) {
                                // HistoryEntry does not override equals, so removal matches this
                                // exact object, the one the card captured.
                                historyEntries.remove(entry);
                            }
                            renderHistoryCards();
                            updateCountLabel(getCountLabelFromTitleBar());
                        });
                    } catch (IOException e) {
                        System.err.println("删除历史记录失败: " + e.getMessage());
                        Platform.runLater(() -> {
                            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                            errorAlert.setTitle("错误");
                            errorAlert.setHeaderText("删除失败");
                            errorAlert.setContentText("无法删除历史记录: " + e.getMessage());
                            errorAlert.show();
                        });
                    }
                });
            }
        });
    }

    /**
     * Stops new tasks from being accepted; saves or deletes already queued still run to the end.
     */
    public void shutdown() {
        executorService.shutdown();
    }

    /**
     * One saved form submission, serialized to and from JSON by Jackson through its getters,
     * setters and no-arg constructor. id and appId together form the file name on disk.
     */
    public static class HistoryEntry {
        private String id;
        private String appId;
        private String appName;
        private String timestamp;
        private Map<String, String> formData;
        private String outputPath;
        private String previewText;
        private String resultType;

        /**
         * Jackson creates entries through this no-arg constructor; an id read from the JSON then
         * replaces the random one through setId.
         */
        public HistoryEntry() {
            this.id = UUID.randomUUID().toString();
        }

        public HistoryEntry(String appId, String appName, Map<String, String> formData) {
            this.id = UUID.randomUUID().toString();
            this.appId = appId;
            this.appName = appName;
            this.formData = formData;
            // Local time at one-second resolution; this string is also the sort key used by
            // refreshHistoryList.
            this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            this.previewText = generatePreviewText();
            this.outputPath = "";
            this.resultType = "";
        }

        /**
         * resultType is set to "directory" or "file" only if the path exists at call time;
         * otherwise it keeps its earlier value, which is "" after the three-argument constructor.
         */
        public void setOutputPath(String outputPath) {
            this.outputPath = outputPath;
            if (outputPath != null && !outputPath.isEmpty()) {
                File outputFile = new File(outputPath);
                if (outputFile.exists()) {
                    this.resultType = outputFile.isDirectory() ? "directory" : "file";
                }
            }
        }

        /**
         * Lists up to four "key: value" lines in the map's iteration order, then one line with how
         * many fields remain. Example: six fields give four lines and then "还有2个参数...". Values
         * longer than 25 characters are cut to 22 plus "...", so a 30-character value shows as 25.
         */
        private String generatePreviewText() {
            StringBuilder preview = new StringBuilder();
            if (formData != null && !formData.isEmpty()) {
                int count = 0;
                for (Map.Entry<String, String> entry : formData.entrySet()) {
                    if (count < 4) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (value.length() > 25) {
                            value = value.substring(0, 22) + "...";
                        }
                        preview.append("• ").append(key).append(": ").append(value).append("\n");
                        count++;
                    } else {
                        preview.append("• 还有").append(formData.size() - count).append("个参数...");
                        break;
                    }
                }
            } else {
                preview.append("无表单数据");
            }
            return preview.toString();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public Map<String, String> getFormData() {
            return formData;
        }

        /**
         * The preview is rebuilt whenever the form data is replaced, so it stays in line with the
         * map.
         */
        public void setFormData(Map<String, String> formData) {
            this.formData = formData;
            this.previewText = generatePreviewText();
        }

        public String getPreviewText() {
            return previewText;
        }

        public String getOutputPath() {
            return outputPath;
        }

        public String getResultType() {
            return resultType;
        }

        /**
         * Shows the timestamp, then the app name, separated by " - ".
         */
        @Override
        public String toString() {
            return timestamp + " - " + appName;
        }
    }
}
