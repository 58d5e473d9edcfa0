/*
 * Builds a JavaFX form from a list of input configs and keeps the lookup tables a window needs to
 * read and lock it. generateForm creates one labelled control per config, records it by field name
 * in formComponents, and adds it, plus any file chooser button, to generatedControls and then to
 * allControls. File fields also keep allFileFieldInfos in step with their path text, and values
 * are read back through each control subclass's toString. clearForm undoes these registrations and
 * should run before generateForm builds a new form, because generateForm appends to allControls
 * without removing earlier entries.
 */
package com.dralalio.ai.video.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.fasterxml.jackson.annotation.JsonProperty;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * 根据任务配置的 inputs 生成表单。表单控件的 toString() 返回其当前值，窗口据此读取表单值。
 */
public class DynamicFormGenerator {

    private final Stage stage;
    /**
     * Optional; log drops messages while it is null.
     */
    private Consumer<String> logCallback;

    /**
     * field_name -> 表单控件
     */
    private final Map<String, Control> formComponents = new LinkedHashMap<>();
    /**
     * 任务运行时一起禁用的控件，窗口也会把自己的按钮加进来
     */
    private final List<Control> allControls = new ArrayList<>();
    /**
     * 本表单生成的控件，clearForm 时从 allControls 中移除
     */
    private final List<Control> generatedControls = new ArrayList<>();
    /**
     * Keyed by form field name; it holds entries only for file fields whose path text is currently
     * non-blank.
     */
    private final Map<String, FileFieldInfo> allFileFieldInfos = new LinkedHashMap<>();
    private final Map<String, MultiFileFieldInfo> allMultiFileFieldInfos = new LinkedHashMap<>();

    public DynamicFormGenerator(Stage stage) {
        this.stage = stage;
    }

    public void setLogCallback(Consumer<String> logCallback) {
        this.logCallback = logCallback;
    }

    public Map<String, Control> getFormComponents() {
        return formComponents;
    }

    public List<Control> getAllControls() {
        return allControls;
    }

    public Map<String, FileFieldInfo> getAllFileFieldInfos() {
        return allFileFieldInfos;
    }

    public Map<String, MultiFileFieldInfo> getAllMultiFileFieldInfos() {
        return allMultiFileFieldInfos;
    }

    /**
     * 清空表单字段（窗口自己加入 allControls 的控件保留）
     */
    public void clearForm() {
        allControls.removeAll(generatedControls);
        generatedControls.clear();
        formComponents.clear();
        allFileFieldInfos.clear();
        allMultiFileFieldInfos.clear();
    }

    public VBox generateForm(List<InputConfig> inputs) {
        VBox form = new VBox(10);
        form.setPadding(new Insets(5));
        for (InputConfig input : inputs) {
            // A missing default becomes "", which each control type then treats as its empty
            // value: 0 for numbers and the first option for selects.
            String defaultValue = input.defaultValue == null ? "" : input.defaultValue;
            // required only adds " *" to the label; nothing here checks the value.
            Label label = new Label(input.label + (input.required ? " *" : ""));
            VBox field = new VBox(5, label);
            Control control;
            // A missing type falls back to text, and any unrecognised type also lands in the
            // default branch as a single-line field.
            switch (input.type == null ? "text" : input.type) {
                case "textarea" -> {
                    FormTextArea textArea = new FormTextArea();
                    textArea.setText(defaultValue);
                    control = textArea;
                    field.getChildren().add(textArea);
                }
                case "number" -> {
                    FormSpinner spinner = new FormSpinner(parseInt(defaultValue));
                    control = spinner;
                    field.getChildren().add(spinner);
                }
                case "select" -> {
                    FormComboBox comboBox = new FormComboBox(input.options == null ? List.of() : input.options);
                    // A non-empty default is set even if it is not among the options, in which
                    // case the converter shows the raw value. With no default the first option is
                    // preselected, and with no options nothing is selected.
                    if (!defaultValue.isEmpty()) {
                        comboBox.setValue(defaultValue);
                    } else if (!comboBox.getItems().isEmpty()) {
                        comboBox.getSelectionModel().selectFirst();
                    }
                    control = comboBox;
                    field.getChildren().add(comboBox);
                }
                case "file" -> {
                    FormTextField pathField = new FormTextField();
                    pathField.setPromptText("请选择文件");
                    String key = input.fieldName;
                    // 路径变化（选择文件、恢复配置、使用历史记录）时记录或移除上传信息
                    pathField.textProperty().addListener((obs, oldValue, newValue) -> {
                        if (newValue == null || newValue.isBlank()) {
                            allFileFieldInfos.remove(key);
                        } else {
                            allFileFieldInfos.put(key, new FileFieldInfo(newValue, uuidFileName(newValue), key));
                        }
                    });
                    pathField.setText(defaultValue);
                    Button chooseButton = new Button("选择文件");
                    chooseButton.setOnAction(e -> {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("选择" + input.label);
                        File file = fileChooser.showOpenDialog(stage);
                        if (file != null) {
                            pathField.setText(file.getAbsolutePath());
                            log("已选择文件: " + file.getAbsolutePath());
                        }
                    });
                    HBox.setHgrow(pathField, Priority.ALWAYS);
                    field.getChildren().add(new HBox(5, pathField, chooseButton));
                    // The chooser button follows the field's editable flag and is registered as a
                    // generated control, so it is locked and cleared along with the path field.
                    chooseButton.setDisable(!input.editable);
                    generatedControls.add(chooseButton);
                    control = pathField;
                }
                default -> {
                    FormTextField textField = new FormTextField();
                    textField.setText(defaultValue);
                    control = textField;
                    field.getChildren().add(textField);
                }
            }
            // Non-editable inputs start disabled; their value can still be read through toString.
            control.setDisable(!input.editable);
            generatedControls.add(control);
            // A repeated field_name replaces the earlier control in formComponents, though both
            // controls stay in the form and in allControls.
            formComponents.put(input.fieldName, control);
            form.getChildren().add(field);
        }
        allControls.addAll(generatedControls);
        return form;
    }

    /**
     * The value is trimmed before parsing, so " 12 " gives 12; empty or non-numeric text such as
     * "abc" gives 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 上传到服务器时使用的文件名：uuid.扩展名
     */
    private static String uuidFileName(String filePath) {
        // The extension is the text after the last dot, lower-cased, or empty when that dot is
        // first or last. So "Clip.MP4" gives uuid.mp4, while ".env" and "clip." give uuid. with
        // nothing after the dot.
        String fileName = new File(filePath).getName();
        int lastDotIndex = fileName.lastIndexOf('.');
        String fileExtension = lastDotIndex > 0 && lastDotIndex < fileName.length() - 1 ? fileName.substring(lastDotIndex + 1).toLowerCase() : "";
        return UUID.randomUUID() + "." + fileExtension;
    }

    private void log(String message) {
        if (logCallback != null) {
            logCallback.accept(message);
        }
    }

    private static class FormTextField extends TextField {
        @Override
        public String toString() {
            // Returns "" instead of null, so readers of toString never receive null from this
            // field.
            return getText() == null ? "" : getText();
        }
    }

    private static class FormTextArea extends PromptTextArea {
        @Override
        public String toString() {
            return getText() == null ? "" : getText();
        }
    }

    private static class FormSpinner extends Spinner<Integer> {
        FormSpinner(int initialValue) {
            // The range spans every int, so no value is clamped; the spinner is editable so a
            // number can be typed.
            super(Integer.MIN_VALUE, Integer.MAX_VALUE, initialValue);
            setEditable(true);
        }

        @Override
        public String toString() {
            return getValue() == null ? "" : getValue().toString();
        }
    }

    /**
     * 选项的值作为条目，显示时换成选项的标签
     */
    private static class FormComboBox extends ComboBox<String> {
        FormComboBox(List<Option> options) {
            // LinkedHashMap keeps option order; options sharing a value collapse into one item
            // labelled by the last of them.
            Map<String, String> labels = new LinkedHashMap<>();
            for (Option option : options) {
                labels.put(option.value, option.label);
            }
            getItems().setAll(labels.keySet());
            setConverter(new StringConverter<>() {
                @Override
                public String toString(String value) {
                    return value == null ? "" : labels.getOrDefault(value, value);
                }

                @Override
                public String fromString(String label) {
                    // Maps typed or displayed label text back to its option value; text matching
                    // no label is kept as the value itself.
                    return labels.entrySet().stream().filter(e -> e.getValue().equals(label)).map(Map.Entry::getKey).findFirst().orElse(label);
                }
            });
        }

        @Override
        public String toString() {
            // Reports the option value, not the displayed label.
            return getValue() == null ? "" : getValue();
        }
    }

    /**
     * 任务配置 inputs 中的一项
     */
    public static class InputConfig {
        @JsonProperty("label")
        private String label;
        @JsonProperty("field_name")
        private String fieldName;
        /**
         * text / textarea / number / select / file
         */
        @JsonProperty("type")
        private String type;
        @JsonProperty("default_value")
        private String defaultValue;
        /**
         * Defaults to true when the JSON omits editable.
         */
        @JsonProperty("editable")
        private boolean editable = true;
        @JsonProperty("required")
        private boolean required;
        /**
         * 仅 select 类型使用
         */
        @JsonProperty("options")
        private List<Option> options;

        public String getLabel() {
            return label;
        }

        public String getFieldName() {
            return fieldName;
        }

        public boolean isRequired() {
            return required;
        }
    }

    public static class Option {
        @JsonProperty("label")
        private String label;
        @JsonProperty("value")
        private String value;
    }

    /**
     * 一个待上传的文件：本地路径与上传后的文件名
     */
    public static class FileFieldInfo {
        public final String filePath;
        public final String fieldName;
        public final String key;

        /**
         * As generateForm uses it, filePath is the local path, fieldName is the generated upload
         * name and key is the form field name; a null path is stored as "".
         */
        public FileFieldInfo(String filePath, String fieldName, String key) {
            this.filePath = filePath == null ? "" : filePath;
            this.fieldName = fieldName;
            this.key = key;
        }
    }

    public static class MultiFileFieldInfo {
        public List<FileFieldInfo> uuidMappings = new ArrayList<>();
    }
}
