/*
 * Wraps one JSch SSH session that authenticates by password and can tunnel through a SOCKS5 proxy
 * negotiated by hand in the nested Socks5Proxy class. After connect(), it uploads single files
 * with scp sink mode, downloads single files with scp source mode, copies remote directory trees
 * over SFTP, and runs remote commands that either collect their output or stream it live. Proxy
 * setters only store values, which connect() reads, and every transfer and command method opens
 * channels on the session that connect() created. Log lines go to the console and an optional
 * callback, and progress events run on a small daemon pool that disconnect() shuts down. A static
 * helper also rewrites GitHub URLs in command strings.
 */
package com.dralalio.ai.video.agent;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Holds one session per instance. Call connect() and check that it returned true before any
 * transfer or command method, because those methods call the session field directly.
 */
public class SimpleSSHClient {

    // ========== 默认SOCKS5代理配置 ==========
    public static final String DEFAULT_SOCKS5_PROXY_HOST = "socks-gateway.example";
    /**
     * Joined with the default host into one "host:port" string, which connect() splits on the
     * colon.
     */
    public static final int DEFAULT_SOCKS5_PROXY_PORT = 58470;

    private String host;
    private String username;
    private String password;
    private int port;
    /**
     * Stays null until connect() runs; each channel-opening method dereferences it.
     */
    private Session session;
    /**
     * Holds the most recent exec channel opened by executeCommand or executeCommandRealtime, so
     * that disconnect() can close it. The file transfer methods keep their channels in locals
     * instead.
     */
    private Channel channel;
    private Consumer<String> logCallback; // 日志回调函数
    private Consumer<TransferProgress> progressCallback; // 进度回调函数
    /**
     * Set true after a successful connect or command and false by disconnect(). isActivated()
     * ignores it and asks the session instead.
     */
    private boolean activated = false;

    // ========== 代理相关字段 ==========
    private String socks5Proxy;
    private String socks5ProxyUsername;
    private String socks5ProxyPassword;

    /**
     * Runs progress callbacks off the transfer thread, so a slow listener does not stall the
     * read/write loops.
     */
    private ExecutorService executorService;

    public SimpleSSHClient(String host, String username, String password) {
        // Uses the standard SSH port 22.
        this(host, 22, username, password);
    }

    public SimpleSSHClient(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;

        // The threads are daemon threads, so the pool cannot keep the JVM alive if disconnect() is
        // never called. The counter names them ssh-callback-1, ssh-callback-2 and so on.
        this.executorService = Executors.newFixedThreadPool(2, new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ssh-callback-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    // ========== 一键启用SOCKS5代理（使用默认地址和默认用户名密码） ==========
    public void openProxy() {
        // Stores the default gateway with fixed built-in credentials. Nothing connects here; the
        // values take effect on the next connect().
        this.socks5Proxy = DEFAULT_SOCKS5_PROXY_HOST + ":" + DEFAULT_SOCKS5_PROXY_PORT;
        this.socks5ProxyUsername = "root";
        this.socks5ProxyPassword = "<proxy-password>";
    }

    /**
     * Same default gateway address, but with credentials supplied by the caller.
     */
    public void openProxy(String username, String password) {
        this.socks5Proxy = DEFAULT_SOCKS5_PROXY_HOST + ":" + DEFAULT_SOCKS5_PROXY_PORT;
        this.socks5ProxyUsername = username;
        this.socks5ProxyPassword = password;
    }

    // ========== 设置SOCKS5代理（无自定义用户名密码，使用默认） ==========
    public void setSocks5Proxy(String proxyHost, int proxyPort) {
        // Proxy fields are read only inside connect(), so changing them on a connected client does
        // not affect the current session.
        this.socks5Proxy = proxyHost + ":" + proxyPort;
        this.socks5ProxyUsername = "root";
        this.socks5ProxyPassword = "<proxy-password>";
    }

    // ========== 设置SOCKS5代理（带用户名密码） ==========
    public void setSocks5Proxy(String proxyHost, int proxyPort, String username, String password) {
        this.socks5Proxy = proxyHost + ":" + proxyPort;
        this.socks5ProxyUsername = username;
        this.socks5ProxyPassword = password;
    }

    // ========== 设置SOCKS5代理（使用格式：host:port，但使用默认用户名密码） ==========
    public void setSocks5Proxy(String proxy) {
        // The string is not validated here; a bad format is only reported when connect() returns
        // false.
        this.socks5Proxy = proxy;
        this.socks5ProxyUsername = "root";
        this.socks5ProxyPassword = "<proxy-password>";
    }

    // ========== 设置SOCKS5代理（格式：host:port，带用户名密码） ==========
    public void setSocks5Proxy(String proxy, String username, String password) {
        this.socks5Proxy = proxy;
        this.socks5ProxyUsername = username;
        this.socks5ProxyPassword = password;
    }

    // ========== 清除代理设置 ==========
    public void clearSocks5Proxy() {
        // With all three fields null, the next connect() goes straight to the host.
        this.socks5Proxy = null;
        this.socks5ProxyUsername = null;
        this.socks5ProxyPassword = null;
    }

    // ========== 主机密钥：首次连接时记录，之后密钥不符则拒绝 ==========
    private static class NewHostKeyRepository implements HostKeyRepository {
        private final HostKeyRepository knownHosts;

        NewHostKeyRepository(HostKeyRepository knownHosts) {
            this.knownHosts = knownHosts;
        }

        @Override
        public int check(String host, byte[] key) {
            int result = knownHosts.check(host, key);
            if (result == NOT_INCLUDED) {
                try {
                    // Adding with a null UserInfo means no prompt is shown. If the add throws,
                    // NOT_INCLUDED is returned, which under StrictHostKeyChecking=yes makes JSch
                    // refuse the host.
                    knownHosts.add(new HostKey(host, key), null);
                    return OK;
                } catch (JSchException e) {
                    return result;
                }
            }
            return result;
        }

        @Override
        public void add(HostKey hostkey, UserInfo ui) {
            knownHosts.add(hostkey, ui);
        }

        @Override
        public void remove(String host, String type) {
            knownHosts.remove(host, type);
        }

        @Override
        public void remove(String host, String type, byte[] key) {
            knownHosts.remove(host, type, key);
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return knownHosts.getKnownHostsRepositoryID();
        }

        @Override
        public HostKey[] getHostKey() {
            return knownHosts.getHostKey();
        }

        @Override
        public HostKey[] getHostKey(String host, String type) {
            return knownHosts.getHostKey(host, type);
        }
    }

    // ========== 自定义SOCKS5代理实现 ==========
    private static class Socks5Proxy implements com.jcraft.jsch.Proxy {
        private String proxyHost;
        private int proxyPort;
        private String proxyUsername;
        private String proxyPassword;
        private Socket proxySocket;

        // ========== 输入输出流 ==========
        private InputStream inputStream;
        private OutputStream outputStream;

        public Socks5Proxy(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) {
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.proxyUsername = proxyUsername;
            this.proxyPassword = proxyPassword;
        }

        @Override
        public void connect(com.jcraft.jsch.SocketFactory socketFactory, String host, int port, int timeout) throws Exception {
            // The socketFactory argument is not used. The timeout covers only the TCP connect to
            // the proxy, not the handshake reads that follow.
            proxySocket = new Socket();
            proxySocket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);

            // ========== SOCKS5握手 ==========
            byte[] handshake;
            // Greeting is version 5, then the method count, then the methods. With a username it
            // offers both no-auth (0x00) and username/password (0x02), so the proxy may pick
            // either.
            if (proxyUsername != null && !proxyUsername.isEmpty()) {
                // 使用用户名密码认证（0x02），支持0x00（无认证）作为备选
                handshake = new byte[]{0x05, 0x02, 0x00, 0x02};
            } else {
                // 无认证
                handshake = new byte[]{0x05, 0x01, 0x00};
            }

            proxySocket.getOutputStream().write(handshake);
            proxySocket.getOutputStream().flush();

            // Reply is the version byte and the chosen method. 0x00 skips authentication, 0x02
            // runs the subnegotiation, and anything else, including 0xFF for "no acceptable
            // method", is rejected below.
            byte[] response = new byte[2];
            proxySocket.getInputStream().read(response);

            if (response[0] != 0x05) {
                throw new IOException("代理服务器不支持SOCKS5协议");
            }

            if (response[1] == 0x00) {
                // 无需认证
                // 继续连接目标
            } else if (response[1] == 0x02) {
                // 需要用户名密码认证
                if (proxyUsername == null || proxyUsername.isEmpty()) {
                    throw new IOException("代理服务器需要认证，但未提供用户名密码");
                }

                // Subnegotiation request layout is version 1, a one-byte username length, the
                // UTF-8 username, a one-byte password length, then the password. For example, user
                // "ab" gives the bytes 0x01 0x02 'a' 'b' followed by the password part.
                ByteArrayOutputStream authRequest = new ByteArrayOutputStream();
                authRequest.write(0x01); // 子协商版本
                byte[] usernameBytes = proxyUsername.getBytes("UTF-8");
                authRequest.write(usernameBytes.length);
                authRequest.write(usernameBytes);
                byte[] passwordBytes = proxyPassword.getBytes("UTF-8");
                authRequest.write(passwordBytes.length);
                authRequest.write(passwordBytes);

                proxySocket.getOutputStream().write(authRequest.toByteArray());
                proxySocket.getOutputStream().flush();

                // Reply is the subnegotiation version and a status byte; only status 0x00 counts
                // as success.
                byte[] authResponse = new byte[2];
                proxySocket.getInputStream().read(authResponse);

                if (authResponse[1] != 0x00) {
                    throw new IOException("SOCKS5代理认证失败，用户名或密码错误");
                }
            } else {
                throw new IOException("代理服务器不支持的认证方法: 0x" + Integer.toHexString(response[1] & 0xFF));
            }

            // ========== 连接请求 ==========
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(0x05); // SOCKS版本
            request.write(0x01); // CONNECT命令
            request.write(0x00); // 保留字段

            // 目标地址（使用域名类型，让代理服务器解析）
            byte[] hostBytes = host.getBytes("UTF-8");
            request.write(0x03); // 域名类型
            request.write(hostBytes.length);
            request.write(hostBytes);

            // 目标端口
            request.write((port >> 8) & 0xFF);
            request.write(port & 0xFF);

            proxySocket.getOutputStream().write(request.toByteArray());
            proxySocket.getOutputStream().flush();

            // First four reply bytes are version, reply code, reserved and address type. The loop
            // is needed because one read may return fewer bytes than asked.
            byte[] connectResponse = new byte[4];
            int bytesRead = 0;
            while (bytesRead < 4) {
                int n = proxySocket.getInputStream().read(connectResponse, bytesRead, 4 - bytesRead);
                if (n == -1) {
                    throw new IOException("读取代理响应失败");
                }
                bytesRead += n;
            }

            if (connectResponse[0] != 0x05) {
                throw new IOException("代理服务器响应版本错误");
            }

            if (connectResponse[1] != 0x00) {
                // Any non-zero reply code (refused, unreachable and so on) aborts the connect,
                // with the code in the message.
                throw new IOException("连接目标失败，错误码: " + connectResponse[1]);
            }

            // 读取绑定地址和端口（按照SOCKS5协议）
            byte addressType = connectResponse[3];
            if (addressType == 0x01) { // IPv4
                byte[] addr = new byte[4];
                readFully(addr);
                byte[] portBytes = new byte[2];
                readFully(portBytes);
            } else if (addressType == 0x03) { // 域名
                // For a domain reply, one length byte precedes the name.
                int len = proxySocket.getInputStream().read();
                byte[] domain = new byte[len];
                readFully(domain);
                byte[] portBytes = new byte[2];
                readFully(portBytes);
            } else if (addressType == 0x04) { // IPv6
                byte[] addr = new byte[16];
                readFully(addr);
                byte[] portBytes = new byte[2];
                readFully(portBytes);
            }

            // 初始化输入输出流
            this.inputStream = proxySocket.getInputStream();
            this.outputStream = proxySocket.getOutputStream();
        }

        /**
         * Loops until the whole buffer is filled, because a single read may be short. It throws if
         * the stream ends first.
         */
        private void readFully(byte[] buffer) throws IOException {
            int totalRead = 0;
            while (totalRead < buffer.length) {
                int n = proxySocket.getInputStream().read(buffer, totalRead, buffer.length - totalRead);
                if (n == -1) {
                    throw new IOException("读取数据失败");
                }
                totalRead += n;
            }
        }

        @Override
        public InputStream getInputStream() {
            return inputStream;
        }

        @Override
        public OutputStream getOutputStream() {
            return outputStream;
        }

        @Override
        public Socket getSocket() {
            return proxySocket;
        }

        @Override
        public void close() {
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException e) { /* ignore */ }
            }
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException e) { /* ignore */ }
            }
            if (proxySocket != null && !proxySocket.isClosed()) {
                try { proxySocket.close(); } catch (IOException e) { /* ignore */ }
            }
        }
    }

    /**
     * The callback receives each log line with a trailing newline, and the raw output chunks of
     * executeCommandRealtime without one.
     */
    public void setLogCallback(Consumer<String> logCallback) {
        this.logCallback = logCallback;
    }

    /**
     * Progress events reach this callback on pool threads, not on the thread doing the transfer.
     */
    public void setProgressCallback(Consumer<TransferProgress> progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * Prefixes a tag, e.g. ("done", "INFO") is logged as "[INFO] done".
     */
    private void log(String message, String type) {
        log("[" + type + "] " + message);
    }

    /**
     * Every message is printed to stdout, whether or not a callback is set.
     */
    private void log(String message) {
        System.out.println(message);
        if (logCallback != null) {
            logCallback.accept(message + "\n");
        }
    }

    private void logError(String message, String type) {
        logError("[" + type + "] " + message);
    }

    /**
     * Errors go to stderr. The callback gets them with an "[ERROR] " prefix, and blank messages
     * are not passed to it.
     */
    private void logError(String message) {
        System.err.println(message);
        if (logCallback != null && !message.trim().isEmpty()) {
            logCallback.accept("[ERROR] " + message + "\n");
        }
    }

    /**
     * Submitted asynchronously to a two-thread pool, so two events can run at the same time or out
     * of order. An exception thrown by the listener is caught and printed instead of reaching the
     * transfer.
     */
    private void reportProgress(TransferProgress progress) {
        if (progressCallback != null) {
            executorService.submit(() -> {
                try {
                    progressCallback.accept(progress);
                } catch (Exception e) {
                    System.err.println("进度回调异常: " + e.getMessage());
                }
            });
        }
    }

    /**
     * 连接方法 - 支持SOCKS5代理
     */
    public boolean connect() {
        try {
            JSch jsch = new JSch();
            // 主机密钥记录在 ~/.ssh/known_hosts 中（不存在时创建）
            File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
            knownHosts.getParentFile().mkdirs();
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getPath());
            // Wrapped after setKnownHosts, so the wrapper delegates to the repository backed by
            // that file.
            jsch.setHostKeyRepository(new NewHostKeyRepository(jsch.getHostKeyRepository()));

            // 配置SOCKS5代理
            if (socks5Proxy != null && !socks5Proxy.trim().isEmpty()) {
                // 解析代理地址和端口
                String[] proxyParts = socks5Proxy.split(":");
                if (proxyParts.length != 2) {
                    logError("无效的代理地址格式: " + socks5Proxy);
                    return false;
                }

                String proxyHost = proxyParts[0];
                int proxyPort = Integer.parseInt(proxyParts[1]);

                com.jcraft.jsch.Proxy proxy;

                // 使用自定义SOCKS5代理实现（支持用户名密码认证）
                proxy = new Socks5Proxy(proxyHost, proxyPort, socks5ProxyUsername, socks5ProxyPassword);

                // Logs the proxy username but not the password.
                log("使用SOCKS5代理: " + socks5Proxy + " (用户名: " + socks5ProxyUsername + ")");

                // 创建基础session
                session = jsch.getSession(username, host, port);
                session.setPassword(password);
                session.setProxy(proxy);

            } else {
                // 无代理，直接创建session
                session = jsch.getSession(username, host, port);
                session.setPassword(password);
            }

            // 强制使用密码认证
            log("使用密码认证: " + username + "@" + host + ":" + port);

            // 配置SSH连接属性
            Properties config = new Properties();
            // 未记录的主机在首次连接时记下密钥（NewHostKeyRepository），密钥变化的主机拒绝连接
            config.put("StrictHostKeyChecking", "yes");
            // 明确指定只使用密码认证
            config.put("PreferredAuthentications", "password");
            // 认证尝试次数
            config.put("MaxAuthTries", "3");
            // 设置连接超时
            config.put("ConnectTimeout", "30000");
            session.setConfig(config);

            // 连接
            session.connect(30000);
            activated = true;
            log("SSH连接成功: " + host);
            return true;

        } catch (JSchException e) {
            logError("SSH连接失败: " + e.getMessage());
            return false;
        } catch (NumberFormatException e) {
            logError("代理端口格式错误: " + e.getMessage());
            return false;
        } catch (Exception e) {
            logError("连接失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 0644 is octal, giving rw-r--r-- on the remote file.
     */
    public boolean uploadFile(String localFile, String remoteFile) {
        return uploadFile(localFile, remoteFile, 0644);
    }

    /**
     * Unlike connect() and downloadFile(), this method reports failure by throwing a
     * RuntimeException; it returns only true.
     */
    public boolean uploadFile(String localFile, String remoteFile, int mode) {
        ChannelExec channel = null;
        FileInputStream fis = null;

        try {
            File local = new File(localFile);
            if (!local.exists()) {
                throw new RuntimeException("本地文件不存在" + localFile);
            }

            long fileSize = local.length();
            log("开始上传文件: " + localFile + " -> " + remoteFile + " (大小: " + formatFileSize(fileSize) + ")");

            // The parent path comes from java.io.File. It is created with mkdir -p first, because
            // scp -t does not create missing directories.
            String remoteDir = new File(remoteFile).getParent();
            if (remoteDir != null) {
                mkdirs(remoteDir);
            }

            // 使用scp协议上传文件
            String command = "scp -t " + shellQuote(remoteFile);
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);

            channel.setPtySize(1024, 40, 1024, 768);
            channel.setPtyType("xterm");
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();

            channel.connect();

            // 等待服务器确认
            if (checkAck(in) != 0) {
                throw new RuntimeException("检查ACK失败" + localFile);
            }

            // 发送文件头信息
            String perms = String.format("%04o", mode);
            String fileName = new File(remoteFile).getName();
            String fileInfo = "C" + perms + " " + fileSize + " " + fileName + "\n";
            out.write(fileInfo.getBytes());
            out.flush();

            if (checkAck(in) != 0) {
                throw new RuntimeException("检查ACK失败" + localFile);
            }

            // 发送文件内容 - 使用FileChannel传输大文件
            fis = new FileInputStream(localFile);
            FileChannel fileChannel = fis.getChannel();
            // Content is read from the FileChannel into a 128KB direct buffer, copied into a heap
            // array, and written through a 64KB buffered stream on top of the channel's output.
            ByteBuffer buffer = ByteBuffer.allocateDirect(128 * 1024); // 使用直接缓冲区，128KB

            long transferred = 0;
            long lastReportTime = 0;
            final long REPORT_INTERVAL = 1000; // 每1000毫秒（1秒）报告一次进度

            // 使用64KB的输出缓冲区
            BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 64 * 1024);

            while (transferred < fileSize) {
                buffer.clear();
                int bytesRead = fileChannel.read(buffer);
                if (bytesRead == -1) {
                    break;
                }

                buffer.flip();
                // 确保只写入实际读取的字节数
                int bytesToWrite = Math.min(bytesRead, (int)(fileSize - transferred));
                byte[] tempBuffer = new byte[bytesToWrite];
                buffer.get(tempBuffer, 0, bytesToWrite);
                bufferedOut.write(tempBuffer, 0, bytesToWrite);

                transferred += bytesToWrite;

                // 距离上次报告超过1秒或传输完成时报告进度
                long currentTime = System.currentTimeMillis();
                // lastReportTime starts at 0, so the first chunk always reports. After that,
                // reports come at most once a second, plus once on the final chunk.
                if (currentTime - lastReportTime >= REPORT_INTERVAL || transferred == fileSize) {
                    // E.g. 65536 of 262144 bytes gives 25.0.
                    float percentage = (float) transferred / fileSize * 100;

                    // 报告进度
                    reportProgress(new TransferProgress(
                            TransferProgress.Operation.UPLOAD,
                            localFile,
                            remoteFile,
                            fileSize,
                            transferred,
                            percentage
                    ));

                    // 也记录到日志
                    log(String.format("上传进度: %s / %s (%.1f%%)",
                            formatFileSize(transferred),
                            formatFileSize(fileSize),
                            percentage));

                    lastReportTime = currentTime;
                }
            }

            // 确保所有数据都已写入
            bufferedOut.flush();

            // 发送传输完成信号
            out.write(0);
            out.flush();
            out.close();

            // This ack confirms the remote side received the whole file.
            if (checkAck(in) != 0) {
                throw new RuntimeException("检查ACK失败" + localFile);
            }

            // SCP退出码可能非0，即使文件已成功传输；
            // 因此等待通道关闭，并检查文件是否真的传输完成
            int timeout = 60000; // 60秒超时
            long start = System.currentTimeMillis();
            int checkInterval = 500; // 每500毫秒检查一次

            while (!channel.isClosed()) {
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed > timeout) {
                    // 超时了，但不管退出码，只要文件传输完成了就算成功
                    if (transferred == fileSize) {
                        log("警告：通道等待超时，但文件已完整传输，强制断开通道");
                        break;
                    } else {
                        throw new RuntimeException("上传超时，已传输" + transferred + "/" + fileSize + "字节");
                    }
                }

                // 短暂休眠再检查
                Thread.sleep(checkInterval);

                // 输出调试信息
                if (elapsed % 5000 < checkInterval) { // 每5秒输出一次调试信息
                    log("等待通道关闭... 已等待 " + (elapsed / 1000) + " 秒");
                }
            }

            // 获取退出码
            int exitStatus = channel.getExitStatus();

            // 检查文件是否完整传输
            // 即使退出码不为0，如果文件已完整传输，仍认为上传成功
            if (exitStatus != 0 && transferred != fileSize) {
                throw new RuntimeException("退出码: " + channel.getExitStatus());
            } else if (exitStatus != 0) {
                log("注意：SCP退出码为 " + exitStatus + "，但文件已完整传输，认为上传成功");
            }

            log("文件上传成功: " + localFile + " -> " + remoteFile);

            // 成功时报告100%完成
            reportProgress(new TransferProgress(
                    TransferProgress.Operation.UPLOAD,
                    localFile,
                    remoteFile,
                    fileSize,
                    fileSize,
                    100.0f
            ));

            return true;

        } catch (Exception e) {
            // Every failure, including the ack checks above, is rethrown as a RuntimeException
            // that keeps the original cause.
            throw new RuntimeException("文件上传失败: " + e.getMessage(), e);
        } finally {
            // The finally block releases the local file and the exec channel on every path.
            if (fis != null) {
                try { fis.close(); } catch (IOException e) { /* ignore */ }
            }
            if (channel != null) {
                try { channel.disconnect(); } catch (Exception e) { /* ignore */ }
            }
        }
    }

    /**
     * 下载文件：使用scp协议从远程服务器下载文件
     */
    public boolean downloadFile(String remoteFile, String localFile) {
        ChannelExec channel = null;
        FileChannel fileChannel = null;
        try {
            log("开始下载文件: " + remoteFile + " -> " + localFile);

            // 确保本地目录存在
            File local = new File(localFile);
            File parentDir = local.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 使用scp协议下载文件
            String command = "scp -f " + shellQuote(remoteFile);
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);

            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();

            channel.connect();

            // 发送开始信号
            out.write(0);
            out.flush();

            // 读取文件信息
            StringBuilder fileInfo = new StringBuilder();
            int c;
            while ((c = in.read()) != '\n') {
                if (c == -1) {
                    logError("SCP协议错误: 连接意外关闭");
                    return false;
                }
                fileInfo.append((char) c);
            }

            String infoStr = fileInfo.toString();
            // Any line that does not start with 'C' is refused, such as a directory record or an
            // error message.
            if (infoStr.charAt(0) != 'C') {
                logError("SCP协议错误，期望文件信息，得到: " + infoStr);
                return false;
            }

            // 解析文件信息
            String[] parts = infoStr.split(" ");
            if (parts.length < 3) {
                logError("无效的文件信息: " + infoStr);
                return false;
            }

            long fileSize = Long.parseLong(parts[1]);
            String fileName = parts[2];

            log("下载文件: " + fileName + " (大小: " + formatFileSize(fileSize) + ")");

            // 发送确认信号
            out.write(0);
            out.flush();

            // 打开本地文件通道
            fileChannel = new FileOutputStream(localFile).getChannel();

            // 使用64KB缓冲区
            final int BUFFER_SIZE = 64 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

            // 下载文件内容
            long transferred = 0;
            long lastReportTime = 0;
            final long REPORT_INTERVAL = 1000; // 每秒最多报告一次

            while (transferred < fileSize) {
                buffer.clear();
                // Reads are limited to the bytes still owed, so the status byte the remote sends
                // after the data is not taken as file content. For example, with 1000 bytes left,
                // at most 1000 are read, not 65536.
                int maxRead = (int) Math.min(buffer.capacity(), fileSize - transferred);

                // 批量读取数据
                int bytesRead = 0;
                byte[] bufferArray = buffer.array();
                int offset = buffer.arrayOffset();

                // 尝试读取足够的数据，但不要超过剩余大小
                int totalRead = 0;
                while (totalRead < maxRead) {
                    // Fills the chunk in reads of up to 8192 bytes until maxRead is reached or the
                    // stream ends.
                    int toRead = Math.min(8192, maxRead - totalRead);
                    bytesRead = in.read(bufferArray, offset + totalRead, toRead);
                    if (bytesRead == -1) break;
                    if (bytesRead == 0) {
                        // 等待更多数据，避免CPU空转，添加短暂休眠
                        Thread.sleep(10);
                        continue;
                    }
                    totalRead += bytesRead;
                }

                // An end of stream with nothing read finishes the loop; if fewer bytes than
                // announced arrived, the download fails.
                if (totalRead == 0 && bytesRead == -1) {
                    // 检查是否真的完成了传输
                    if (transferred < fileSize) {
                        logError("文件传输提前结束，期望大小: " + fileSize + "，实际大小: " + transferred);
                        return false;
                    }
                    break;
                }

                // The reads went straight into the backing array, so the buffer's position is
                // still 0. Setting it to totalRead and flipping gives a limit of totalRead for the
                // write.
                buffer.position(totalRead);
                buffer.flip();

                // 使用FileChannel写入
                int bytesWritten = fileChannel.write(buffer);
                transferred += bytesWritten;

                // 检查写入是否成功
                if (bytesWritten != totalRead) {
                    logError("写入字节数不匹配，读取: " + totalRead + "，写入: " + bytesWritten);
                }

                // 报告进度
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastReportTime >= REPORT_INTERVAL || transferred == fileSize) {
                    float percentage = (float) transferred / fileSize * 100;

                    // 报告进度
                    reportProgress(new TransferProgress(
                            TransferProgress.Operation.DOWNLOAD,
                            remoteFile,
                            localFile,
                            fileSize,
                            transferred,
                            percentage
                    ));

                    // 也记录到日志
                    log(String.format("下载进度: %s / %s (%.1f%%)",
                            formatFileSize(transferred),
                            formatFileSize(fileSize),
                            percentage));

                    lastReportTime = currentTime;
                }
            }

            // 强制刷新，确保所有数据都写入磁盘
            fileChannel.force(true);

            // 发送传输完成信号
            out.write(0);
            out.flush();

            // 确认服务器端收到确认信号
            if (checkAck(in) != 0) {
                return false;
            }

            // 等待通道关闭
            int timeout = 30000;
            long start = System.currentTimeMillis();
            while (!channel.isClosed() && System.currentTimeMillis() - start < timeout) {
                Thread.sleep(100);
            }

            // 检查退出状态
            if (channel.getExitStatus() == 0) {
                log("文件下载成功: " + remoteFile + " -> " + localFile);

                // 成功时报告100%完成
                reportProgress(new TransferProgress(
                        TransferProgress.Operation.DOWNLOAD,
                        remoteFile,
                        localFile,
                        fileSize,
                        fileSize,
                        100.0f
                ));

                return true;
            } else {
                logError("文件下载失败，退出码: " + channel.getExitStatus());
                return false;
            }

        } catch (Exception e) {
            logError("文件下载失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            // 关闭文件通道
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                    logError("关闭文件通道失败: " + e.getMessage());
                }
            }
            // 关闭通道
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * 下载目录：使用sftp协议下载目录
     */
    public boolean downloadDirectory(String remoteDir, String localDir) {
        ChannelSftp channelSftp = null;
        try {
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();

            File localDirectory = new File(localDir);
            if (!localDirectory.exists()) {
                localDirectory.mkdirs();
            }

            log("开始递归下载目录: " + remoteDir + " -> " + localDir);

            // 递归下载目录
            return downloadDirectoryRecursive(channelSftp, remoteDir, localDirectory);

        } catch (Exception e) {
            logError("目录下载失败: " + e.getMessage());
            return false;
        } finally {
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
        }
    }

    /**
     * totalFiles counts only the regular files in this one directory, so the percentage starts
     * over inside each subdirectory instead of covering the whole tree.
     */
    private boolean downloadDirectoryRecursive(ChannelSftp channelSftp, String remoteDir, File localDir)
            throws SftpException {

        @SuppressWarnings("unchecked")
        Vector<ChannelSftp.LsEntry> files = channelSftp.ls(remoteDir);

        // 计算总文件数（排除目录）
        int totalFiles = 0;
        for (ChannelSftp.LsEntry entry : files) {
            String filename = entry.getFilename();
            if (".".equals(filename) || "..".equals(filename) || entry.getAttrs().isDir()) {
                continue;
            }
            totalFiles++;
        }

        // Counts files finished in this directory only, which gives the numerator of the
        // percentage.
        int[] completedFiles = {0};

        for (ChannelSftp.LsEntry entry : files) {
            String filename = entry.getFilename();

            // 跳过当前目录和上级目录
            if (".".equals(filename) || "..".equals(filename)) {
                continue;
            }

            // Remote paths are joined with "/", while local paths are built with File, which uses
            // the platform separator.
            String remotePath = remoteDir + "/" + filename;
            File localFile = new File(localDir, filename);

            if (entry.getAttrs().isDir()) {
                // 递归创建目录
                if (!localFile.exists()) {
                    localFile.mkdir();
                }
                // The first failure in a subtree stops the walk and propagates false to every
                // caller up the recursion.
                if (!downloadDirectoryRecursive(channelSftp, remotePath, localFile)) {
                    return false;
                }
            } else {
                // 下载文件
                try {
                    long fileSize = entry.getAttrs().getSize();
                    log("下载文件: " + filename + " (大小: " + formatFileSize(fileSize) + ")");

                    // Overwrites any existing local file of the same name.
                    channelSftp.get(remotePath, localFile.getAbsolutePath());

                    completedFiles[0]++;

                    // 报告整体进度
                    float overallProgress = (float) completedFiles[0] / totalFiles * 100;
                    log(String.format("目录下载进度: %d/%d 文件 (%.1f%%)",
                            completedFiles[0], totalFiles, overallProgress));

                    // 报告目录下载进度
                    reportProgress(new TransferProgress(
                            TransferProgress.Operation.DOWNLOAD,
                            remotePath,
                            localFile.getAbsolutePath(),
                            fileSize,
                            fileSize,
                            overallProgress
                    ));

                } catch (SftpException e) {
                    logError("下载文件失败: " + remotePath + " - " + e.getMessage());
                    return false;
                }
            }
        }

        log("目录下载完成: " + localDir.getAbsolutePath());
        return true;
    }

    /**
     * 检查服务器确认信号
     */
    private int checkAck(InputStream in) throws IOException {
        int b = in.read();
        if (b == 0) {
            // 成功
            return b;
        }
        if (b == -1) {
            // 连接关闭
            return b;
        }

        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            sb.append((char) c);
        }

        if (b == 1) {
            // 错误
            logError("SCP错误: " + sb.toString());
        } else if (b == 2) {
            // 致命错误
            logError("SCP致命错误: " + sb.toString());
        }

        return b;
    }

    /**
     * 远程路径作为一个参数交给远程 shell（单引号括起，路径中的单引号转义）
     */
    private static String shellQuote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * 创建远程目录
     */
    private boolean mkdirs(String remoteDir) {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand("mkdir -p " + shellQuote(remoteDir));
            channel.connect();
            while (!channel.isClosed()) {
                Thread.sleep(100);
            }
            return channel.getExitStatus() == 0;
        } catch (Exception e) {
            logError("创建远程目录失败: " + e.getMessage());
            return false;
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * 执行命令并返回标准输出和错误输出
     */
    public String executeCommand(String command) throws IOException, JSchException {
        channel = session.openChannel("exec");
        ((ChannelExec) channel).setCommand(command);
        InputStream in = channel.getInputStream();
        InputStream err = ((ChannelExec) channel).getErrStream();
        channel.connect();
        activated = true;
        StringBuilder output = new StringBuilder();
        byte[] buffer = new byte[1024];

        while (true) {
            // 读取标准输出
            if (in.available() > 0) {
                // Reads only what is available, so it never blocks. The continue keeps draining
                // stdout before stderr is checked.
                int bytesRead = in.read(buffer, 0, Math.min(in.available(), buffer.length));
                if (bytesRead >= 0) {
                    // Decoded with the platform default charset.
                    output.append(new String(buffer, 0, bytesRead));
                    continue; // 继续读取
                }
            }

            // 检查错误流
            while (err.available() > 0) {
                int bytesRead = err.read(buffer, 0, Math.min(err.available(), buffer.length));
                if (bytesRead < 0) break;
                output.append(new String(buffer, 0, bytesRead));
            }

            // 检查channel状态
            if (channel.isClosed()) {
                // channel已关闭，确保读完所有数据后立即退出
                if (in.available() <= 0 && err.available() <= 0) {
                    int exitCode = channel.getExitStatus();
                    if (exitCode != 0) {
                        throw new ServerRuntimeException("服务器报错:" + exitCode);
                    }
                    return output.toString();
                }
            } else {
                // channel未关闭，短暂休眠后继续检查
                try { Thread.sleep(100); } catch (Exception e) {}
            }
        }
    }

    /**
     * 执行命令（不设最后一条命令超时时间）
     */
    public int executeCommandRealtime(String command) {
        return executeCommandRealtime(command,false);
    }

    /**
     * 执行命令（不设最后一条命令超时时间：是否抛出报错）
     */
    public int executeCommandRealtime(String command,boolean exitWithError) {
        try {
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            InputStream in = channel.getInputStream();
            InputStream err = ((ChannelExec) channel).getErrStream();
            channel.connect();
            Thread stdoutThread = new Thread(() -> readStreamRealtime(in));
            Thread stderrThread = new Thread(() -> readStreamRealtime(err));
            stdoutThread.start();
            stderrThread.start();
            while (!channel.isClosed()) {
                Thread.sleep(100);
            }
            // Each reader gets up to 1 second to forward trailing output; anything still unread
            // after that is cut off when the channel disconnects in the finally block.
            stdoutThread.join(1000);
            stderrThread.join(1000);
            int exitCode = channel.getExitStatus();
            if (exitWithError && exitCode != 0) {
                throw new ServerRuntimeException("服务器报错:" + exitCode);
            }
            activated = true;
            return exitCode;
        } catch (ServerRuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * Forwards each chunk as soon as it is read until the stream ends; an exception just ends
     * forwarding.
     */
    private void readStreamRealtime(InputStream in) {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                String chunk = new String(buffer, 0, bytesRead);
                System.out.print(chunk);
                if (logCallback != null) {
                    logCallback.accept(chunk);
                }
            }
        } catch (Exception e) {
            // 忽略
        }
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        if (size < 1024 * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
        return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Closes the command channel, then the session, then the pool, which gets 5 seconds to drain
     * queued progress events before shutdownNow. Null checks make it callable even if connect()
     * never succeeded.
     */
    public void disconnect() {
        activated = false;
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        log("SSH连接已断开");
    }

    public boolean isActivated() {
        // Reports the live session state instead of the activated flag, so a dropped connection
        // shows as false.
        return session != null && session.isConnected();
    }

    // 文件传输进度信息
    public static class TransferProgress {
        public enum Operation {
            UPLOAD, DOWNLOAD
        }

        private final Operation operation;
        private final String source;
        private final String destination;
        private final long totalSize;
        private final long transferred;
        private final float percentage;

        public TransferProgress(Operation operation, String source, String destination,
                                long totalSize, long transferred, float percentage) {
            this.operation = operation;
            this.source = source;
            this.destination = destination;
            this.totalSize = totalSize;
            this.transferred = transferred;
            this.percentage = percentage;
        }

        public Operation getOperation() { return operation; }
        public String getSource() { return source; }
        public String getDestination() { return destination; }
        public long getTotalSize() { return totalSize; }
        public long getTransferred() { return transferred; }
        public float getPercentage() { return percentage; }

        @Override
        public String toString() {
            return String.format("%s: %s -> %s (%s / %s, %.1f%%)",
                    operation, source, destination,
                    formatFileSize(transferred),
                    formatFileSize(totalSize),
                    percentage);
        }

        /**
         * Duplicated here because a static nested class cannot call the enclosing instance's
         * private formatFileSize.
         */
        private static String formatFileSize(long size) {
            if (size < 1024) return size + " B";
            if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
            if (size < 1024 * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
            return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * 正则匹配并替换命令中的GitHub URL
     */
    private static final Pattern GITHUB_URL_PATTERN = Pattern.compile(
            // 匹配未被代理的GitHub URL
            "(?<!https://ghproxy\\.net/)https://github\\.com/");

    /**
     * git clone修正模式
     */
    private static final Pattern GIT_CLONE_PATTERN = Pattern.compile(
            // 匹配 git clone https://ghproxy.net/https://github.com/ 并修正为 git clone https://github.com/
            "(git\\s+clone)\\s+https://ghproxy\\.net/https://github\\.com/");

    /**
     * 为命令中的GitHub URL添加代理前缀（git clone除外）
     */
    public static String optimizeGitHubUrls(String command) {
        if (command == null || command.isEmpty()) {
            return command;
        }

        // 1. 替换所有未被代理的GitHub URL
        String result = GITHUB_URL_PATTERN.matcher(command).replaceAll(
                "https://ghproxy.net/https://github.com/");

        // 2. 修复过度替换的git clone命令
        result = GIT_CLONE_PATTERN.matcher(result).replaceAll("$1 https://github.com/");

        return result;
    }

    // 测试方法
    public static void main(String[] args) {
        // Sample command with a git clone, a wget and a pip install URL, each after extra spaces,
        // so main's output shows which URLs get the prefix.
        String res = "echo 'hello' && git clone    https://github.com/user/repo.git && wget    https://github.com/user/release.tar.gz && pip install    https://github.com/user/release.tar.gz";
        String optimized = optimizeGitHubUrls(res);
        System.out.println("优化前:");
        System.out.println(res);
        System.out.println("\n优化后:");
        System.out.println(optimized);
    }
}
