/*
 * A JavaFX text area for entering prompts, which grows its row count with its content. Its context
 * menu can expand the prompt through a streaming chat client, save it as a named favorite, open a
 * favorites panel, or clear the text. Favorites live in one list that is read from a serialized
 * file at construction and rewritten in full after every add, edit or delete. The favorites panel
 * is a separate VBox that is inserted into and removed from this control's parent VBox, and
 * isExtendedMode records whether it is attached; every list change rebuilds the panel's rows from
 * the list.
 */
package com.dralalio.ai.video.agent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class PromptTextArea extends TextArea {
    
    /**
     * Shared by the panel rows, the edit and delete handlers and the save routine; loadFavorites
     * replaces it with the deserialized list.
     */
    private List<FavoritePrompt> favorites;
    /**
     * Relative path, so the file is resolved against the process working directory.
     */
    private static final String FAVORITES_FILE = "prompt_favorites.dat";
    private ContextMenu contextMenu;
    private VBox extendedContainer;
    private ScrollPane favoritesPane;
    /**
     * True only while extendedContainer is a child of this control's parent; it guards against
     * adding the container twice or removing it when absent.
     */
    private boolean isExtendedMode = false;
    
    public PromptTextArea() {
        super();
        initialize();
    }
    
    /**
     * Favorites must be loaded before createExtendedContainer runs, because that method renders
     * the list at once and would fail on a null list.
     */
    private void initialize() {
        loadFavorites();
        setWrapText(true);
        setPromptText("请输入提示词...");
        
        // 动态高度设置
        setupDynamicHeight();
        
        createContextMenu();
        setContextMenu(contextMenu);
        
        // 创建扩展容器
        createExtendedContainer();
    }
    
    private void setupDynamicHeight() {
        setPrefRowCount(3); // 默认3行
        // Pinning the minimum and maximum to the preferred size makes the height follow the
        // preferred row count set by adjustHeight, instead of being stretched by the layout.
        setMinHeight(Region.USE_PREF_SIZE);
        setMaxHeight(Region.USE_PREF_SIZE);
        
        // 监听文本变化，动态调整高度
        textProperty().addListener((observable, oldValue, newValue) -> {
            adjustHeight();
        });
        
        // 初始调整一次高度
        adjustHeight();
    }
    
    /**
     * 根据内容动态调整高度
     */
    private void adjustHeight() {
        // Row count is estimated from the text, not measured. For example, at width 400 the code
        // assumes 50 characters per row. Two lines, one of them 120 characters long, give 2 +
        // (ceil(120/50) - 1) = 4, so 5 rows after the +1, and a max height of 5*24+10 = 130px.
        String text = getText();
        if (text == null || text.isEmpty()) {
            setPrefRowCount(3);
            return;
        }
        
        // 计算需要的行数
        
        // 按换行符分割计算行数
        String[] lines = text.split("\n");
        // String.split drops trailing empty strings, so newlines at the very end of the text add
        // no rows.
        int lineCount = lines.length;
        
        // 考虑长行自动换行的情况
        double width = getWidth();
        // Before the first layout pass the width is 0, so the wrap estimate is skipped and only
        // explicit line breaks count.
        if (width > 0) {
            // 估算每行能容纳的字符数（假设平均字符宽度为8像素）
            double avgCharWidth = 8.0;
            int charsPerLine = Math.max(1, (int)(width / avgCharWidth));
            
            for (String line : lines) {
                if (line.length() > charsPerLine) {
                    // 这一行需要额外的换行空间
                    lineCount += (int)Math.ceil((double)line.length() / charsPerLine) - 1;
                }
            }
        }
        
        // 设置最小3行，最大15行
        int newRowCount = Math.max(3, Math.min(lineCount + 1, 15));
        // The +1 leaves one spare row for typing; the result is clamped to between 3 and 15 rows.
        setPrefRowCount(newRowCount);
        
        // 按行数限制最大高度
        setStyle("-fx-max-height: " + (newRowCount * 24 + 10) + "px;");
    }
    
    private void createContextMenu() {
        contextMenu = new ContextMenu();
        
        MenuItem extendItem = new MenuItem("扩展提示词");
        // Streams an expanded version of the current text into this area, replacing it.
        extendItem.setOnAction(event -> extended());
        
        MenuItem addToFavoritesItem = new MenuItem("添加到收藏夹");
        addToFavoritesItem.setOnAction(event -> addToFavorites());
        
        SeparatorMenuItem separator1 = new SeparatorMenuItem();
        
        MenuItem showFavoritesItem = new MenuItem("显示收藏夹");
        showFavoritesItem.setOnAction(event -> toggleFavoritesPane());
        
        SeparatorMenuItem separator2 = new SeparatorMenuItem();
        
        MenuItem clearItem = new MenuItem("清空");
        // Calls TextArea.clear, which empties the text; the text listener then shrinks the area
        // back to 3 rows.
        clearItem.setOnAction(event -> clear());
        
        contextMenu.getItems().addAll(extendItem, addToFavoritesItem, separator1,
                                    showFavoritesItem, separator2, clearItem);
    }
    
    /**
     * Built once and then reused. Its visible and managed flags are switched together so that,
     * while hidden, it takes up no layout space.
     */
    private void createExtendedContainer() {
        extendedContainer = new VBox(10);
        extendedContainer.setPadding(new Insets(10));
        extendedContainer.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; -fx-border-width: 1px;");
        
        // 标题和关闭按钮
        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        
        Label titleLabel = new Label("提示词收藏夹");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        
        Button closeButton = new Button("×");
        closeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #dc3545; -fx-font-weight: bold;");
        closeButton.setOnAction(event -> hideFavoritesPane());
        
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        headerBox.getChildren().addAll(titleLabel, closeButton);
        
        // 收藏夹内容
        VBox favoritesContent = new VBox(5);
        favoritesContent.setPadding(new Insets(5));
        // Filled from the favorites list right away; it is refreshed again each time the panel is
        // shown.
        refreshFavoritesDisplay(favoritesContent);
        
        favoritesPane = new ScrollPane(favoritesContent);
        favoritesPane.setFitToWidth(true);
        favoritesPane.setPrefHeight(200);
        favoritesPane.setStyle("-fx-background-color: transparent;");
        
        extendedContainer.getChildren().addAll(headerBox, favoritesPane);
        extendedContainer.setVisible(false);
        extendedContainer.setManaged(false);
    }
    
    /**
     * Menu entry handler; whether it shows or hides depends only on isExtendedMode.
     */
    private void toggleFavoritesPane() {
        if (isExtendedMode) {
            hideFavoritesPane();
        } else {
            showFavoritesPane();
        }
    }
    
    /**
     * Requires the parent to be a VBox, since the cast fails otherwise. With no parent nothing
     * happens and the mode stays off, so a later call can try again.
     */
    private void showFavoritesPane() {
        if (!isExtendedMode) {
            // 将扩展容器添加到父容器中
            VBox parent = (VBox) getParent();
            if (parent != null) {
                parent.getChildren().add(extendedContainer);
                isExtendedMode = true;
                
                // 显示扩展容器
                extendedContainer.setVisible(true);
                extendedContainer.setManaged(true);
                
                // 刷新收藏夹内容
                VBox favoritesContent = (VBox) favoritesPane.getContent();
                // Rebuilt on every show, so the rows match the current list even if it changed
                // while the panel was detached.
                refreshFavoritesDisplay(favoritesContent);
            }
        }
    }
    
    /**
     * Reverses showFavoritesPane; if the control has no parent any more, the mode stays on.
     */
    private void hideFavoritesPane() {
        if (isExtendedMode) {
            VBox parent = (VBox) getParent();
            if (parent != null) {
                parent.getChildren().remove(extendedContainer);
                isExtendedMode = false;
                extendedContainer.setVisible(false);
                extendedContainer.setManaged(false);
            }
        }
    }
    
    /**
     * Discards every existing row and rebuilds from the list, so row numbers and buttons always
     * match the current order after adds and deletes.
     */
    private void refreshFavoritesDisplay(VBox container) {
        container.getChildren().clear();
        
        if (favorites.isEmpty()) {
            Label emptyLabel = new Label("收藏夹为空");
            emptyLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-style: italic;");
            container.getChildren().add(emptyLabel);
            return;
        }
        
        for (int i = 0; i < favorites.size(); i++) {
            FavoritePrompt favorite = favorites.get(i);
            HBox itemBox = createFavoriteItem(favorite, i);
            container.getChildren().add(itemBox);
        }
    }
    
    private HBox createFavoriteItem(FavoritePrompt favorite, int index) {
        HBox itemBox = new HBox(10);
        itemBox.setPadding(new Insets(5));
        itemBox.setStyle("-fx-background-color: white; -fx-border-color: #e9ecef; -fx-border-radius: 3;");
        
        // 序号
        Label indexLabel = new Label((index + 1) + ".");
        indexLabel.setMinWidth(20);
        
        // 名称
        Label nameLabel = new Label(favorite.getName());
        nameLabel.setStyle("-fx-font-weight: bold;");
        nameLabel.setMaxWidth(150);
        nameLabel.setWrapText(true);
        
        // 提示词预览
        String preview = favorite.getPrompt().length() > 50 ? 
            favorite.getPrompt().substring(0, 50) + "..." : favorite.getPrompt();
        Label previewLabel = new Label(preview);
        previewLabel.setStyle("-fx-text-fill: #495057;");
        previewLabel.setWrapText(true);
        
        // 操作按钮
        HBox buttonBox = new HBox(5);
        
        Button useButton = new Button("使用");
        useButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-size: 12px;");
        useButton.setOnAction(event -> {
            // Replacing the text fires the text listener, so the area resizes to fit the chosen
            // prompt before the panel closes.
            setText(favorite.getPrompt());
            hideFavoritesPane();
        });
        
        Button editButton = new Button("编辑");
        editButton.setStyle("-fx-background-color: #ffc107; -fx-text-fill: black; -fx-font-size: 12px;");
        editButton.setOnAction(event -> editFavorite(favorite));
        
        Button deleteButton = new Button("删除");
        deleteButton.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 12px;");
        // Deletion is by object, so it does not depend on the row index shown.
        deleteButton.setOnAction(event -> deleteFavorite(favorite));
        
        buttonBox.getChildren().addAll(useButton, editButton, deleteButton);
        
        HBox.setHgrow(previewLabel, Priority.ALWAYS);
        itemBox.getChildren().addAll(indexLabel, nameLabel, previewLabel, buttonBox);
        
        return itemBox;
    }
    
    public void extended() {
        // The trimmed text is what gets sent. The untrimmed text is kept so it can be restored
        // exactly if the request fails.
        String promptText = getText().trim();
        if (promptText.isEmpty()) {
            showAlert("提示", "请输入要扩展的提示词！");
            return;
        }
        
        String originalText = getText();
        // The area is cleared first because each streamed chunk is appended, so the expansion
        // builds up in place of the old prompt.
        setText(""); // 清空原文本
        
        // 使用API流式扩展提示词
        try {
            ChatApiClient chatApiClient = new ChatApiClient();
            // The model identifier is fixed here. The first consumer receives text chunks and the
            // second receives the final result map.
            chatApiClient.generateContentStream(promptText, "deepseek-chat", new Consumer<String>() {
                @Override
                public void accept(String chunk) {
                    // Appending fires the text listener, which already calls adjustHeight; the
                    // explicit call repeats it.
                    appendText(chunk);
                    // 动态调整高度
                    adjustHeight();
                }
            }, new Consumer<Map<String, Object>>() {
                @Override
                public void accept(Map<String, Object> result) {
                    // 流式完成回调已经在上面的回调中处理了内容拼接
                }
            });
        } catch (IOException e) {
            // 如果API调用失败，恢复原文本
            setText(originalText);
            showAlert("错误", "扩展提示词失败: " + e.getMessage());
        }
    }
    
    private void addToFavorites() {
        // The stored prompt is the trimmed text, but the name is stored as typed, because it is
        // trimmed only for the emptiness check.
        String promptText = getText().trim();
        if (promptText.isEmpty()) {
            showAlert("提示", "请输入要收藏的提示词！");
            return;
        }
        
        TextInputDialog dialog = new TextInputDialog("新提示词");
        dialog.setTitle("添加到收藏夹");
        dialog.setHeaderText("请输入提示词名称：");
        dialog.setContentText("名称：");
        
        Optional<String> result = dialog.showAndWait();
        // Cancelling the dialog gives an empty Optional, so nothing is added.
        result.ifPresent(name -> {
            if (name.trim().isEmpty()) {
                showAlert("错误", "名称不能为空！");
                return;
            }
            
            FavoritePrompt favorite = new FavoritePrompt(name, promptText);
            // Duplicate names and prompts are allowed; every confirmed add appends a new entry.
            favorites.add(favorite);
            saveFavorites();
            
            // 如果收藏夹正在显示，刷新显示
            if (isExtendedMode) {
                VBox favoritesContent = (VBox) favoritesPane.getContent();
                refreshFavoritesDisplay(favoritesContent);
            }
            
            showAlert("成功", "提示词已添加到收藏夹！");
        });
    }
    
    /**
     * Edits go into a temporary FavoritePrompt, and only its name and prompt are copied onto the
     * existing object, so the creation date and the list position are kept.
     */
    private void editFavorite(FavoritePrompt favorite) {
        Dialog<FavoritePrompt> dialog = new Dialog<>();
        dialog.setTitle("编辑提示词");
        dialog.setHeaderText("编辑提示词信息");
        
        ButtonType saveButtonType = new ButtonType("保存", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));
        
        TextField nameField = new TextField(favorite.getName());
        TextArea promptArea = new TextArea(favorite.getPrompt());
        promptArea.setWrapText(true);
        promptArea.setPrefRowCount(5);
        
        grid.add(new Label("名称："), 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(new Label("提示词："), 0, 1);
        grid.add(promptArea, 1, 1);
        
        dialog.getDialogPane().setContent(grid);
        
        // Any button other than Save returns null, which showAndWait turns into an empty Optional,
        // so cancelling leaves the favorite unchanged.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == saveButtonType) {
                return new FavoritePrompt(nameField.getText().trim(), promptArea.getText().trim());
            }
            return null;
        });
        
        Optional<FavoritePrompt> result = dialog.showAndWait();
        result.ifPresent(editedFavorite -> {
            // Both values are already trimmed, so input made only of whitespace is rejected here.
            if (editedFavorite.getName().isEmpty() || editedFavorite.getPrompt().isEmpty()) {
                showAlert("错误", "名称和提示词不能为空！");
                return;
            }
            
            favorite.setName(editedFavorite.getName());
            favorite.setPrompt(editedFavorite.getPrompt());
            saveFavorites();
            
            // 如果收藏夹正在显示，刷新显示
            if (isExtendedMode) {
                VBox favoritesContent = (VBox) favoritesPane.getContent();
                refreshFavoritesDisplay(favoritesContent);
            }
        });
    }
    
    private void deleteFavorite(FavoritePrompt favorite) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("确认删除");
        alert.setHeaderText("删除提示词");
        alert.setContentText("确定要删除 '" + favorite.getName() + "' 吗？");
        
        Optional<ButtonType> result = alert.showAndWait();
        // Closing the confirmation without pressing OK keeps the entry.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // FavoritePrompt does not override equals, so this removes the entry that is this
            // exact object.
            favorites.remove(favorite);
            saveFavorites();
            
            // 如果收藏夹正在显示，刷新显示
            if (isExtendedMode) {
                VBox favoritesContent = (VBox) favoritesPane.getContent();
                refreshFavoritesDisplay(favoritesContent);
            }
        }
    }
    
    private void loadFavorites() {
        // The empty list is set before reading. A missing, unreadable or incompatible file
        // therefore leaves the favorites empty instead of null, and only the read and class errors
        // are logged.
        favorites = new ArrayList<>();
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FAVORITES_FILE))) {
            // Unchecked cast; the file is expected to hold the serialized ArrayList written by
            // saveFavorites.
            favorites = (List<FavoritePrompt>) ois.readObject();
        } catch (FileNotFoundException e) {
            // 文件不存在是正常的，使用空列表
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("加载收藏夹数据失败：" + e.getMessage());
        }
    }
    
    private void saveFavorites() {
        // Writes the whole list each time, overwriting the file. A failed write leaves the
        // in-memory list changed, so memory and disk can differ until the next successful save.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(FAVORITES_FILE))) {
            oos.writeObject(favorites);
        } catch (IOException e) {
            System.err.println("保存收藏夹数据失败：" + e.getMessage());
            showAlert("错误", "保存收藏夹失败！");
        }
    }
    
    /**
     * Modal: showAndWait blocks the calling handler until the user dismisses the alert.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    // 获取扩展容器，用于外部集成
    public VBox getExtendedContainer() {
        // The container is created hidden and detached; it joins the parent only through
        // showFavoritesPane.
        return extendedContainer;
    }
    
    // 检查是否处于扩展模式
    public boolean isExtendedMode() {
        return isExtendedMode;
    }
    
    // 收藏的提示词类
    private static class FavoritePrompt implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private String name;
        private String prompt;
        private Date createDate;
        
        public FavoritePrompt(String name, String prompt) {
            this.name = name;
            this.prompt = prompt;
            // Set only at construction; editing copies the name and prompt, so an edited favorite
            // keeps its original date.
            this.createDate = new Date();
        }
        
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        
        public String getPrompt() { return prompt; }
        public void setPrompt(String prompt) { this.prompt = prompt; }
        
        public Date getCreateDate() { return createDate; }
        public void setCreateDate(Date createDate) { this.createDate = createDate; }
    }
}
