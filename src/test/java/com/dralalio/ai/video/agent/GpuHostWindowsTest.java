/*
 * Drives the GPU host windows against a rented host: exporting an image, finding it in the image
 * list, importing it back, editing ports and disk, and following the host's logs. runningHost
 * rents a host for this process id through StandIns and polls GpuInstanceManager until it reports
 * running. Dialogs are shown without modality and read back through FX steps; actions that block
 * in showAndWait are started with startFx and their dialogs answered afterwards.
 */
package com.dralalio.ai.video.agent;

import static com.dralalio.ai.video.agent.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.event.Event;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;

class GpuHostWindowsTest {

    /**
     * Provider class name passed to every window and manager call here.
     */
    static final String PROVIDER = "com.dralalio.pay.server.PpioProductService";

    static String runningHost() throws Exception {
        // Rented under the current process id, which the exported image address later embeds.
        String instanceId = StandIns.rentHost(PIDUtil.getPid());
        GpuInstanceManager manager = new GpuInstanceManager();
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s; once the deadline passes the assertTrue fails the test.
        while (!"running".equals(manager.getGpuInstance(PROVIDER, instanceId).getStatus())) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        return instanceId;
    }

    @Test
    void exportedImageIsListedAndImportMigratesTheHost() throws Exception {
        String instanceId = runningHost();
        ExportImageDialog export = onFx(() -> {
            ExportImageDialog d = new ExportImageDialog(PROVIDER, instanceId, PIDUtil.getPid(), "demo");
            // No modality, so the dialog does not block input to the other windows opened during
            // the test.
            d.initModality(Modality.NONE);
            d.show();
            return d;
        });
        runFx(() -> {
            // The first two fields take the image name and tag; the third later shows the
            // resulting address.
            List<TextField> fields = all(export.getDialogPane().getContent(), TextField.class);
            fields.get(0).setText("demo-app");
            fields.get(1).setText("v1");
        });
        press(export.getDialogPane(), "立即导出");
        // Expected address: registry host, process id, name and tag, e.g. process id 42 gives
        // …/42/demo-app:v1.
        String image = "registry.example.com/" + PIDUtil.getPid() + "/demo-app:v1";
        await("the image's address shown in the dialog", () -> export.isShowing()
                && image.equals(all(export.getDialogPane().getContent(), TextField.class).get(2).getText()));

        // Gives the export time before the list opens; the await below still polls for the ready
        // status.
        Thread.sleep(1500);
        ImageListView list = onFx(() -> {
            ImageListView v = new ImageListView();
            v.show();
            return v;
        });
        await("image listed as ready", () -> {
            TableView<?> table = all(list.getScene().getRoot(), TableView.class).get(0);
            // Rows are JsonNode records, and exactly one row must hold this image with status
            // ready.
            return table.getItems().size() == 1 && ((JsonNode) table.getItems().get(0)).path("image").asText().equals(image)
                    && ((JsonNode) table.getItems().get(0)).path("status").asText().equals("ready");
        });

        AtomicBoolean imported = new AtomicBoolean();
        ImportImageDialog importDialog = onFx(() -> {
            ImportImageDialog d = new ImportImageDialog(PROVIDER, instanceId);
            d.initModality(Modality.NONE);
            // The callback signals that the import finished, because the dialog stays open to show
            // the result.
            d.setSuccessCallback(v -> imported.set(true));
            d.show();
            return d;
        });
        runFx(() -> all(importDialog.getDialogPane().getContent(), TextField.class).get(0).setText(image));
        ButtonType importButton = onFx(() -> importDialog.getDialogPane().getButtonTypes().get(0));
        // Fired without waiting, and completion is observed through the callback.
        startFx(((Button) importDialog.getDialogPane().lookupButton(importButton))::fire);
        await("import done", imported::get);
        assertTrue(onFx(importDialog::isShowing)); // it shows the result, then closes by itself
        // No 操作警告 window may appear during the import.
        assertFalse(onFx(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w instanceof javafx.stage.Stage s && "操作警告".equals(s.getTitle()))));
        // The import is expected to leave the host in migrating status.
        assertEquals("migrating", new GpuInstanceManager().getGpuInstance(PROVIDER, instanceId).getStatus());
    }

    @Test
    void editorSavesPortsAndDiskAndTheLogWindowShowsTheHostsEvents() throws Exception {
        String instanceId = runningHost();
        GpuInstanceManager manager = new GpuInstanceManager();
        GpuInstanceManager.GpuInstance instance = manager.getGpuInstance(PROVIDER, instanceId);
        GpuInstanceEditor editor = onFx(() -> {
            // Opened with the host's current port mappings and root filesystem size.
            GpuInstanceEditor e = new GpuInstanceEditor(PROVIDER, instanceId, instance.getPortMappings(), instance.getRootfsSize());
            e.show();
            return e;
        });
        runFx(() -> {
            labeled(editor.getScene().getRoot(), Button.class, "添加端口").fire();
            @SuppressWarnings("unchecked")
            Spinner<Integer> disk = all(editor.getScene().getRoot(), Spinner.class).get(0);
            // Saving with this spinner value of 20 is expected to give a root filesystem size of
            // 70.
            disk.getValueFactory().setValue(20);
            @SuppressWarnings("unchecked")
            TableView<Object> table = all(editor.getScene().getRoot(), TableView.class).get(0);
            @SuppressWarnings("unchecked")
            TableColumn<Object, Integer> port = (TableColumn<Object, Integer>) table.getColumns().stream()
                    .filter(c -> "主机内部端口号".equals(c.getText())).findFirst().get();
            // the new row's port cell emptied and committed: the row keeps its port
            Event.fireEvent(port, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 1, port), TableColumn.editCommitEvent(), null));
        });
        // Saving blocks in a dialog, so it is started without waiting and the 保存成功 dialog is
        // pressed from the test thread.
        startFx(() -> labeled(editor.getScene().getRoot(), Button.class, "保存配置").fire());
        press(dialog("保存成功"), ButtonType.OK);
        await("editor closed", () -> !editor.isShowing());
        assertTrue(editor.isChanged());
        GpuInstanceManager.GpuInstance edited = manager.getGpuInstance(PROVIDER, instanceId);
        assertEquals(70, edited.getRootfsSize());
        // Port 22 and the added row's 8080 remain, the emptied edit having left the new port in
        // place.
        assertEquals(List.of(22, 8080), edited.getPortMappings().stream().map(GpuInstanceManager.GpuInstance.PortMapping::getPort).toList());

        LogMonitor logs = onFx(() -> {
            // The log window follows the system and instance log addresses from the host's connect
            // component.
            LogMonitor m = new LogMonitor(edited.getConnectComponentLog().getSystemLogAddress(), edited.getConnectComponentLog().getInstanceLogAddress());
            m.show();
            return m;
        });
        // The port update is logged with the host id and the new disk size of 70GB.
        await("log lines", () -> all(logs.getScene().getRoot(), TextArea.class).stream()
                .anyMatch(a -> a.getText().contains(instanceId + " 端口配置已更新，磁盘 70GB")));
        runFx(logs::hide); // its readers wait on the quiet logs
        // Showing again after hiding means the restart check below covers events arriving after a
        // re-show.
        runFx(logs::show);
        manager.restartInstance(PROVIDER, instanceId);
        String restarted = "[system] " + instanceId + " 状态: restarting";
        java.util.concurrent.Callable<String> systemLog = () -> all(logs.getScene().getRoot(), TextArea.class).stream()
                .map(TextArea::getText).filter(t -> t.contains("[system] ")).findFirst().orElse("");
        // Waits until the system log text area contains the restart line.
        await("the restart logged", () -> systemLog.call().contains(restarted));
        Thread.sleep(1500);
        // Splitting with limit -1 gives one more piece than there are occurrences, so 2 pieces
        // mean the line appears once, still 1.5 s after it first showed.
        assertEquals(2, onFx(systemLog).split(java.util.regex.Pattern.quote(restarted), -1).length); // once
        runFx(logs::close);
    }
}
