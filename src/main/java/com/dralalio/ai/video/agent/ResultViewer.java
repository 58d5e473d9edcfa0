/*
 * Shows one task result in its own window. `browse` puts the absolute path at the top and picks
 * the center view from what the path is. A directory becomes a sorted list of its entry names. An
 * image file is shown scaled in proportion inside a scroll pane, and a text file is read whole
 * into a read-only, wrapping text area. Anything else, including a path that does not exist, only
 * shows its path.
 */
package com.dralalio.ai.video.agent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * 任务结果查看窗口：文件夹列出其中的文件，图片显示图片，文本显示内容，其他文件显示路径
 */
public class ResultViewer extends Stage {

    /**
     * Extensions are compared after the file name is lower-cased, so "PHOTO.JPG" matches "jpg".
     */
    private static final Set<String> IMAGE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "gif", "bmp");
    private static final Set<String> TEXT_EXTENSIONS = Set.of("txt", "json", "md", "log", "csv", "srt", "xml", "html");

    private final BorderPane root = new BorderPane();

    public ResultViewer() {
        setTitle("任务结果");
        setScene(new Scene(root, 800, 600));
    }

    public void browse(String path) {
        File file = new File(path);
        root.setTop(new Label(file.getAbsolutePath()));
        root.setCenter(view(file));
    }

    private Node view(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read; that case shows an empty
            // list instead of failing.
            List<String> names = files == null ? List.of() : Arrays.stream(files).map(File::getName).sorted().toList();
            ListView<String> listView = new ListView<>();
            listView.getItems().setAll(names);
            return listView;
        }
        String name = file.getName().toLowerCase();
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, e.g.
        // "readme" gives "readme", which is in neither set.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        // isFile rules out a missing path, which then falls through to the plain path label at the
        // end.
        if (file.isFile() && IMAGE_EXTENSIONS.contains(extension)) {
            ImageView imageView = new ImageView(new Image(file.toURI().toString()));
            imageView.setPreserveRatio(true);
            return new ScrollPane(imageView);
        }
        if (file.isFile() && TEXT_EXTENSIONS.contains(extension)) {
            try {
                // readString decodes as UTF-8 and throws an IOException both on a read error and
                // on bytes that are not valid UTF-8, so both cases end in the label below.
                TextArea textArea = new TextArea(Files.readString(file.toPath()));
                textArea.setEditable(false);
                textArea.setWrapText(true);
                return textArea;
            } catch (IOException e) {
                return new Label("无法读取文件: " + e.getMessage());
            }
        }
        return new Label("结果文件: " + file.getAbsolutePath());
    }
}
