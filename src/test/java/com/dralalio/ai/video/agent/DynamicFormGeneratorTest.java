/*
 * Builds a form from a TaskConfig with DynamicFormGenerator and checks what each control reports
 * as its value. CONFIG is parsed with Jackson into TaskConfig; generateForm then fills
 * getFormComponents keyed by field name in input order, and each control's toString gives the
 * value it submits. The test also checks the required-input rule, the renamed file field and
 * clearForm, which removes the form's controls but keeps one added before the form was built.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dralalio.ai.video.agent.beans.TaskConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

class DynamicFormGeneratorTest {

    /**
     * Six inputs covering text, textarea, number, select and file, plus a read-only text; three
     * are required, and the select's options pair labels with values.
     */
    static final String CONFIG = """
            {"app_id": "demo", "name": "演示应用", "author": "tester",
             "inputs": [
               {"label": "标题", "field_name": "title", "type": "text", "default_value": "你好", "required": true},
               {"label": "提示词", "field_name": "prompt", "type": "textarea", "required": true},
               {"label": "步数", "field_name": "steps", "type": "number", "default_value": 20},
               {"label": "分辨率", "field_name": "size", "type": "select", "default_value": "720",
                "options": [{"label": "标清", "value": "480"}, {"label": "高清", "value": "720"}]},
               {"label": "图片", "field_name": "image", "type": "file", "required": true},
               {"label": "只读", "field_name": "fixed", "type": "text", "default_value": "x", "editable": false}
             ],
             "batch": [{"name": "生成", "env_name": "demo", "commands": ["python run.py {prompt}"], "required_inputs": ["image"]}]}
            """;

    /**
     * Unknown properties are ignored, so JSON fields that TaskConfig lacks do not fail the parse.
     */
    static TaskConfig config() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.readValue(CONFIG, TaskConfig.class);
    }

    /** The window's rule (validateRequiredInputs): a required input whose control's text is blank. */
    static List<String> missingRequired(TaskConfig taskConfig, DynamicFormGenerator formGenerator) {
        // A required input is missing when its control's toString trims to empty; title starts
        // filled from its default, so at first only prompt and image are missing.
        return taskConfig.getInputs().stream().filter(DynamicFormGenerator.InputConfig::isRequired)
                .filter(in -> formGenerator.getFormComponents().get(in.getFieldName()).toString().trim().isEmpty())
                .map(DynamicFormGenerator.InputConfig::getLabel).toList();
    }

    @Test
    void formFromATaskConfigGivesTheValuesTypedAndChosen(@TempDir Path dir) throws Exception {
        TaskConfig taskConfig = config();
        assertEquals("python run.py {prompt}", taskConfig.getBatch().get(0).getCommands().get(0));
        // The upper-case extension .PNG is used on purpose: the file field is expected to name its
        // copy with a UUID and a lower-case .png.
        File image = Files.writeString(dir.resolve("Cat.PNG"), "png").toFile();

        runFx(() -> {
            Stage stage = new Stage();
            DynamicFormGenerator formGenerator = new DynamicFormGenerator(stage);
            Button submit = new Button("提交");
            // Added before the form is built, so it must survive clearForm.
            formGenerator.getAllControls().add(submit);
            VBox form = formGenerator.generateForm(taskConfig.getInputs());
            Map<String, Control> controls = formGenerator.getFormComponents();

            // Keys keep the input order of CONFIG.
            assertEquals(List.of("title", "prompt", "steps", "size", "image", "fixed"), List.copyOf(controls.keySet()));
            // Defaults appear as values: the text default, the number 20 as a string and the
            // select's value 720, not its label.
            assertEquals("你好", controls.get("title").toString());
            assertEquals("20", controls.get("steps").toString());
            assertEquals("720", controls.get("size").toString());
            // An input with editable false gets a disabled control.
            assertTrue(controls.get("fixed").isDisable());
            assertEquals(List.of("提示词", "图片"), missingRequired(taskConfig, formGenerator));

            // A textarea input becomes a PromptTextArea whose parent is a VBox.
            assertInstanceOf(PromptTextArea.class, controls.get("prompt"));
            assertInstanceOf(VBox.class, controls.get("prompt").getParent());
            ((TextArea) controls.get("prompt")).setText("一只猫");
            ((TextField) controls.get("title")).setText("标题二");
            ((Spinner<?>) controls.get("steps")).getEditor().setText("30");
            ((Spinner<?>) controls.get("steps")).commitValue();
            @SuppressWarnings("unchecked")
            ComboBox<String> size = (ComboBox<String>) controls.get("size");
            // Choosing index 0 selects 标清: the converter shows that label while the control's
            // value is 480.
            size.getSelectionModel().select(0);
            assertEquals("标清", size.getConverter().toString(size.getValue()));
            ((TextField) controls.get("image")).setText(image.getAbsolutePath());

            // Each control now reports the edited value, so no required input is missing.
            assertEquals("一只猫", controls.get("prompt").toString());
            assertEquals("标题二", controls.get("title").toString());
            assertEquals("30", controls.get("steps").toString());
            assertEquals("480", controls.get("size").toString());
            assertEquals(List.of(), missingRequired(taskConfig, formGenerator));

            // For the file input, filePath keeps the chosen path while fieldName is a 36-character
            // UUID plus the lower-cased extension, so Cat.PNG becomes a name ending in .png.
            DynamicFormGenerator.FileFieldInfo info = formGenerator.getAllFileFieldInfos().get("image");
            assertEquals(image.getAbsolutePath(), info.filePath);
            assertTrue(info.fieldName.matches("[0-9a-f-]{36}\\.png"), info.fieldName);

            assertTrue(formGenerator.getAllControls().containsAll(controls.values()));
            // Clearing leaves only the submit button and empties the component and file maps.
            formGenerator.clearForm();
            assertEquals(List.of(submit), formGenerator.getAllControls());
            assertTrue(formGenerator.getFormComponents().isEmpty());
            assertTrue(formGenerator.getAllFileFieldInfos().isEmpty());
            assertNotNull(form);
        });
    }
}
