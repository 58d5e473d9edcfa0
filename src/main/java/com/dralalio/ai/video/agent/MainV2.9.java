package com.dralalio.ai.video.agent;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;

public class MainV2 extends Application {

    // 批次步骤项的内部类
    private static class BatchStepItem {
        /**
         * Each status maps to one bar colour in updateStatusIndicator and one label style in
         * setStatus, so a new value needs a case in both switches.
         */
        enum StepStatus {
            PENDING,    // 待执行 - 灰色
            IN_PROGRESS, // 执行中 - 红色
            COMPLETED   // 已完成 - 绿色
        }

        private String stepName;
        private String stepPath;
        private int level;
        private HBox container;
        private Shape statusIndicator; // 竖着的状态指示器
        private Label nameLabel;
        private StepStatus status;
        private List<BatchStepItem> childSteps; // 子步骤列表
        private VBox childStepsContainer; // 子步骤容器

        /**
         * Every step starts PENDING with an empty child list, and its UI is built at once, so
         * getContainer is never null after construction.
         */
        public BatchStepItem(String stepName, String stepPath, int level) {
            this.stepName = stepName;
            this.stepPath = stepPath;
            this.level = level;
            this.status = StepStatus.PENDING; // 默认为待执行状态
            this.childSteps = new ArrayList<>();
            initializeUI();
        }

        private void initializeUI() {
            this.container = new HBox(12);
            this.container.setAlignment(Pos.CENTER_LEFT);
            int leftPadding = 0 + level * 20; // 每级递进缩进
            // Left padding grows 20px per level: level 0 gives 10px, level 2 gives 50px. Top and
            // bottom padding stay 0 so the status bar can span the full row height.
            this.container.setPadding(new javafx.geometry.Insets(0, 10, 0, 10 + leftPadding)); // 0表示不要上下内边距，让状态条贯穿Cell高度上下
            this.container.setMaxWidth(Double.MAX_VALUE);
            this.container.setFillHeight(true); // 让子项填满HBox高度，确保状态条能贯穿Cell高度上下
            this.container.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");

            // 创建竖着的状态指示器（默认为灰色）- 填满Cell高度上下
            this.statusIndicator = new Line(0, 0, 0, 24); // 状态条长度设为24px
            ((Line) this.statusIndicator).setStrokeWidth(3); // 条的粗细
            // Must run after statusIndicator is created, since updateStatusIndicator sets its
            // stroke and would fail on a null indicator.
            updateStatusIndicator(); // 更新状态指示器的颜色

            // 创建步骤路径标签（如 1.0, 1.1 等）
            Label pathLabel = new Label(stepPath);
            // The 60px minimum width keeps the names lined up when path labels differ in length.
            pathLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #757575; -fx-min-width: 60px;");

            // 创建步骤名称标签
            this.nameLabel = new Label(stepName);
            this.nameLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #424242; -fx-font-weight: 500;");
            this.nameLabel.setWrapText(false);

            // The order here is the display order: bar, then path, then name.
            container.getChildren().addAll(statusIndicator, pathLabel, nameLabel);
        }

        /**
         * 添加子步骤
         */
        public void addChildStep(BatchStepItem childStep) {
            // Children are only recorded here; their containers are not added to any layout by
            // this method.
            this.childSteps.add(childStep);
        }

        /**
         * 获取子步骤列表
         */
        public List<BatchStepItem> getChildSteps() {
            return childSteps;
        }

        /**
         * 创建子步骤容器
         */
        public VBox createChildStepsContainer() {
            // Created lazily and cached, so repeated calls return the same VBox and its 20px
            // indent is set only once.
            if (childStepsContainer == null) {
                childStepsContainer = new VBox(0);
                childStepsContainer.setPadding(new javafx.geometry.Insets(0, 0, 0, 20)); // 子步骤缩进
            }
            return childStepsContainer;
        }

        /**
         * Updates the bar colour and the name label style together so both always show the same
         * status; a null status throws when the switch runs.
         */
        public void setStatus(StepStatus status) {
            this.status = status;
            updateStatusIndicator();

            // 根据状态改变文字颜色
            switch (status) {
                case PENDING:
                    nameLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #424242; -fx-font-weight: 500;");
                    break;
                case IN_PROGRESS:
                    nameLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #c62828; -fx-font-weight: bold;");
                    break;
                case COMPLETED:
                    nameLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #2e7d32; -fx-font-weight: 500;");
                    break;
            }
        }

        private void updateStatusIndicator() {
            switch (status) {
                case PENDING:
                    statusIndicator.setStroke(Color.web("#e0e0e0")); // 浅灰色
                    break;
                case IN_PROGRESS:
                    statusIndicator.setStroke(Color.web("#ef5350")); // 红色
                    break;
                case COMPLETED:
                    statusIndicator.setStroke(Color.web("#66bb6a")); // 绿色
                    break;
            }
        }

        public HBox getContainer() {
            return container;
        }

        public StepStatus getStatus() {
            return status;
        }

        public String getStepName() {
            return stepName;
        }

        public String getStepPath() {
            return stepPath;
        }

        public int getLevel() {
            return level;
        }
    }

}
