/*
 * Window listing the images exported under the id from PIDUtil.getPid. The constructor builds a
 * four-column table over raw JSON nodes and calls loadImages at once, and the refresh button calls
 * it again. loadImages fetches the list asynchronously, checks the errCode envelope, and moves
 * results or errors back onto the JavaFX thread with Platform.runLater.
 */
package com.dralalio.ai.video.agent;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * 镜像管理：列出当前PID导出的镜像（名称、版本、镜像地址、状态）
 */
public class ImageListView extends Stage {

    private static final String BASE_URL = "http://app.gpu-rental.example/computing";

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final TableView<JsonNode> imageTable = new TableView<>();
    private final Label statusLabel = new Label();

    public ImageListView() {
        setTitle("镜像管理");
        imageTable.getColumns().add(column("名称", "name", 150));
        imageTable.getColumns().add(column("版本", "version", 100));
        imageTable.getColumns().add(column("镜像地址", "image", 360));
        imageTable.getColumns().add(column("状态", "status", 100));
        imageTable.setPlaceholder(new Label("暂无镜像"));
        VBox.setVgrow(imageTable, Priority.ALWAYS);

        Button refreshButton = new Button("刷新");
        refreshButton.setOnAction(e -> loadImages());
        HBox bottom = new HBox(10, refreshButton, statusLabel);

        VBox root = new VBox(10, imageTable, bottom);
        root.setPadding(new Insets(10));
        setScene(new Scene(root, 760, 420));
        loadImages();
    }

    private TableColumn<JsonNode, String> column(String title, String field, double width) {
        TableColumn<JsonNode, String> column = new TableColumn<>(title);
        // path never yields null, so a node missing the field shows an empty cell instead of
        // failing.
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().path(field).asText("")));
        column.setPrefWidth(width);
        return column;
    }

    private void loadImages() {
        statusLabel.setText("加载中...");
        // The PID is URL-encoded so any reserved characters stay within one query parameter.
        String url = BASE_URL + "/listImages?pid=" + URLEncoder.encode(PIDUtil.getPid(), StandardCharsets.UTF_8);
        httpClient.sendAsync(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    try {
                        JsonNode json = objectMapper.readTree(response.body());
                        // Any HTTP status is accepted; success is decided only by errCode, where a
                        // missing code reads as -1 and fails.
                        if (json.path("errCode").asInt(-1) != 0) {
                            throw new IllegalStateException(json.path("errMsg").asText());
                        }
                        List<JsonNode> images = new ArrayList<>();
                        // path("data") returns a missing node when the field is absent, and its
                        // forEach visits nothing, so the table is emptied and reports 0 images.
                        json.path("data").forEach(images::add);
                        Platform.runLater(() -> {
                            imageTable.getItems().setAll(images);
                            statusLabel.setText("共 " + images.size() + " 个镜像");
                        });
                    } catch (Exception e) {
                        // Parse and errCode failures are reported here, and the table keeps its
                        // previous rows.
                        Platform.runLater(() -> statusLabel.setText("加载失败: " + e.getMessage()));
                    }
                })
                .exceptionally(e -> {
                    Platform.runLater(() -> statusLabel.setText("加载失败: " + e.getMessage()));
                    return null;
                });
    }
}
