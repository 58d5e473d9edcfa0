/*
 * Streams two HTTP log feeds into two read-only tabs of a JavaFX window. Showing the window starts
 * one daemon reader thread per configured URL. Each reader opens a GET request and reads the
 * response line by line, handing every line to the FX thread through Platform.runLater to be
 * appended and scrolled into view. A close request or hiding the window stops both readers: each
 * stop clears the reader's flag, interrupts the thread and waits up to a second. The public start
 * and stop methods reuse these same private paths.
 */
package com.dralalio.ai.video.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class LogMonitor extends Stage {

    /**
     * Base address only, because readLogFromUrl appends its own query string beginning with "?". A
     * null or empty value means that log is never read.
     */
    private final String systemLogUrl;
    private final String instanceLogUrl;

    private TextArea systemLogTextArea;
    private TextArea instanceLogTextArea;

    /**
     * These hold the latest reader for each log so the stop methods can interrupt and join it.
     * Each successful start replaces the field.
     */
    private Thread systemLogReaderThread;
    private Thread instanceLogReaderThread;

    /**
     * Each reader gets its own flag, set before the thread starts and cleared by the stop methods
     * or when the reader ends; the current reader's flag blocks a second reader for the same log
     * and tells the reader whether to go on and whether an error should still be shown. A stopped
     * reader that wakes later sees its own flag cleared even after a new reader has started.
     */
    private AtomicBoolean isSystemLogRunning = new AtomicBoolean(false);
    private AtomicBoolean isInstanceLogRunning = new AtomicBoolean(false);

    public LogMonitor(String systemLogUrl, String instanceLogUrl) {
        this.systemLogUrl = systemLogUrl;
        this.instanceLogUrl = instanceLogUrl;

        initializeUI();
        setupEventHandlers();
    }

    private void initializeUI() {
        setTitle("日志监控系统");

        // 创建日志显示区域
        systemLogTextArea = new TextArea();
        systemLogTextArea.setEditable(false);
        systemLogTextArea.setWrapText(true);
        systemLogTextArea.setStyle("-fx-font-family: 'Monospaced'; -fx-font-size: 12px;");

        instanceLogTextArea = new TextArea();
        instanceLogTextArea.setEditable(false);
        instanceLogTextArea.setWrapText(true);
        instanceLogTextArea.setStyle("-fx-font-family: 'Monospaced'; -fx-font-size: 12px;");

        // 创建选项卡
        Tab systemLogTab = new Tab("系统日志");
        systemLogTab.setClosable(false);
        systemLogTab.setContent(systemLogTextArea);

        Tab instanceLogTab = new Tab("实例日志");
        instanceLogTab.setClosable(false);
        instanceLogTab.setContent(instanceLogTextArea);

        // 创建选项卡面板
        TabPane tabPane = new TabPane();
        tabPane.getTabs().addAll(systemLogTab, instanceLogTab);

        // The listener only prints tab switches to standard output. Both readers keep running
        // whichever tab is selected.
        tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
            if (newTab == systemLogTab) {
                System.out.println("切换到系统日志选项卡");
            } else if (newTab == instanceLogTab) {
                System.out.println("切换到实例日志选项卡");
            }
        });

        // 创建主布局
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        root.setCenter(tabPane);

        Scene scene = new Scene(root, 1000, 700);
        setScene(scene);
    }

    /**
     * Readers start on shown rather than in the constructor, so building the window without
     * showing it opens no connections. Closing usually also hides the window, so stop can run
     * twice; the second call finds the flag already cleared.
     */
    private void setupEventHandlers() {
        // 当窗口显示时开始监控
        setOnShown(event -> {
            startSystemLogMonitoring();
            startInstanceLogMonitoring();
        });

        // 当窗口关闭时停止监控并清理资源
        setOnCloseRequest(event -> {
            stopSystemLogMonitoring();
            stopInstanceLogMonitoring();
        });

        // 也可以在窗口隐藏时停止监控
        setOnHidden(event -> {
            stopSystemLogMonitoring();
            stopInstanceLogMonitoring();
        });
    }

    private void startSystemLogMonitoring() {
        // Skips when the current reader's flag is still set, which blocks duplicate readers, or
        // when no URL is configured.
        if (isSystemLogRunning.get() || systemLogUrl == null || systemLogUrl.isEmpty()) {
            return;
        }

        // A fresh flag object is made per reader and captured by the lambda, so a reader always
        // checks its own flag even if the field is later replaced by a newer reader's flag.
        AtomicBoolean running = new AtomicBoolean(true);
        isSystemLogRunning = running;
        systemLogReaderThread = new Thread(() -> {
            readLogFromUrl(systemLogUrl, systemLogTextArea, running, "系统日志");
        });
        // As a daemon, a reader blocked in readLine does not keep the JVM alive after the rest of
        // the application exits.
        systemLogReaderThread.setDaemon(true); // 设置为守护线程，当JVM退出时自动结束
        systemLogReaderThread.setName("System-Log-Reader");
        systemLogReaderThread.start();
    }

    private void startInstanceLogMonitoring() {
        if (isInstanceLogRunning.get() || instanceLogUrl == null || instanceLogUrl.isEmpty()) {
            return;
        }

        AtomicBoolean running = new AtomicBoolean(true);
        isInstanceLogRunning = running;
        instanceLogReaderThread = new Thread(() -> {
            readLogFromUrl(instanceLogUrl, instanceLogTextArea, running, "实例日志");
        });
        instanceLogReaderThread.setDaemon(true); // 设置为守护线程
        instanceLogReaderThread.setName("Instance-Log-Reader");
        instanceLogReaderThread.start();
    }

    private void readLogFromUrl(String urlString, TextArea textArea, AtomicBoolean isRunning, String logType) {
        BufferedReader reader = null;
        HttpURLConnection  connection = null;
        try {
            // The fixed parameters are sent unchanged. The loop below runs until the server ends
            // the response, a read fails, or the flag is cleared.
            URL url = new URL(urlString+"?follow=1&sse=0&timestamps=1&tail=200");
            connection = (HttpURLConnection ) url.openConnection();
            connection.setRequestMethod("GET");
            // A read timeout of 0 lets readLine block indefinitely between lines. Only the 5000 ms
            // connect phase is bounded.
            connection.setReadTimeout(0); // 无限等待（直到服务器断开）
            connection.setConnectTimeout(5000); // 设置连接超时，单位毫秒
            // 设置请求头
            connection.setRequestProperty("Accept", "text/plain");

            System.out.println(logType + "连接已建立: " + urlString);

            // Bytes are decoded as UTF-8 whatever charset the response declares.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            String line;
            int lineCount = 0;

            // 逐行读取日志，每读一行就更新到UI（停止后才读到的行不再显示）
            while ((line = reader.readLine()) != null && isRunning.get()) {
                final String logLine = line;
                lineCount++;

                // 使用Platform.runLater在JavaFX线程中更新UI
                Platform.runLater(() -> {
                    textArea.appendText(logLine + "\n");
                    // 自动滚动到最新内容
                    textArea.selectPositionCaret(textArea.getLength());
                    textArea.deselect();
                });

                // 添加延迟避免UI更新过于频繁
                if (lineCount % 10 == 0) { // 每读10行短暂休眠一次
                    try {
                        Thread.sleep(50); // 短暂延迟
                    } catch (InterruptedException e) {
                        // An interrupt during the pause ends the reader. The finally block still
                        // runs, closing the stream and clearing the flag.
                        return;
                    }
                }
            }

        } catch (Exception e) {
            // When a stop has already cleared the flag, a resulting failure stays silent instead
            // of appearing in the text area.
            if (isRunning.get()) { // 只有在还在运行时才报告错误
                final String errorMsg = "[" + logType + "错误] " + e.getMessage();
                Platform.runLater(() -> {
                    textArea.appendText(errorMsg + "\n");
                });
                System.err.println(logType + "读取错误: " + e.getMessage());
            }
        } finally {
            // 确保资源被释放
            try {
                if (reader != null) reader.close();
                if (connection != null) connection.disconnect();
            } catch (Exception e) {
                System.err.println(logType + "资源关闭错误: " + e.getMessage());
            }
            // 读取结束后可以重新开始监控
            isRunning.set(false);
            System.out.println(logType + "连接已关闭");
        }
    }

    private void stopSystemLogMonitoring() {
        // The flag is cleared before interrupting, so the reader drops further lines and
        // suppresses error output. If the thread is still alive after the 1000 ms join, the method
        // returns anyway.
        isSystemLogRunning.set(false);
        if (systemLogReaderThread != null && systemLogReaderThread.isAlive()) {
            systemLogReaderThread.interrupt();
            try {
                systemLogReaderThread.join(1000); // 等待最多1秒
            } catch (InterruptedException e) {
                System.err.println("停止系统日志线程时出错: " + e.getMessage());
            }
        }
    }

    private void stopInstanceLogMonitoring() {
        // Same steps as the system log stop, applied to the instance reader.
        isInstanceLogRunning.set(false);
        if (instanceLogReaderThread != null && instanceLogReaderThread.isAlive()) {
            instanceLogReaderThread.interrupt();
            try {
                instanceLogReaderThread.join(1000); // 等待最多1秒
            } catch (InterruptedException e) {
                System.err.println("停止实例日志线程时出错: " + e.getMessage());
            }
        }
    }

    // 如果需要手动控制监控的公共方法
    public void startMonitoring() {
        // Each log is started independently, so a missing URL for one does not prevent the other
        // from starting.
        startSystemLogMonitoring();
        startInstanceLogMonitoring();
    }

    public void stopMonitoring() {
        stopSystemLogMonitoring();
        stopInstanceLogMonitoring();
    }

    // 清空日志的方法
    public void clearSystemLog() {
        // Only the displayed text is emptied. A running reader keeps appending afterwards.
        systemLogTextArea.clear();
    }

    public void clearInstanceLog() {
        instanceLogTextArea.clear();
    }
}
