/*
 * Keeps one persistent identifier of 32 hexadecimal characters per user in application.pid, inside
 * an OctopusAI folder under LOCALAPPDATA or the user's home directory. getPid reads and validates
 * the file. When the file is missing, unreadable or invalid, getPid makes a hyphen-free random
 * UUID and writes it over any old content. Failures are printed and never thrown from getPid, so
 * callers always receive an identifier; if saving failed, the next call makes a different one.
 * Nothing is cached, so every call goes to the file system.
 */
package com.dralalio.ai.video.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

public class PIDUtil {

    private static final String PID_FILENAME = "application.pid";
    private static final String APP_DATA_DIR = "OctopusAI";

    /**
     * 获取PID，如果不存在则生成新的并保存到文件
     * @return 应用程序的唯一标识
     */
    public static String getPid() {
        // Nothing is cached, so every call rereads the file and picks up edits or deletions made
        // since the last call.
        String pid = readPidFromFile();
        if (pid == null) {
            pid = generateAndSavePid();
        }
        return pid;
    }

    /**
     * 从文件中读取PID
     * @return 如果文件存在且有效，返回PID；否则返回null
     */
    private static String readPidFromFile() {
        try {
            Path pidFile = getPidFilePath();
            if (!Files.exists(pidFile)) {
                return null;
            }

            // Trimming lets a file that ends in a newline or spaces still pass the 32-character
            // check.
            String content = Files.readString(pidFile).trim();
            // Invalid content is not removed here; generateAndSavePid later truncates and
            // overwrites it.
            if (!isValidPid(content)) {
                System.err.println("PID文件内容无效，将重新生成");
                return null;
            }
            return content;

        } catch (Exception e) {
            System.err.println("读取PID文件失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 生成新的PID并保存到文件
     * @return 新生成的PID
     */
    private static String generateAndSavePid() {
        String pid = generatePid();
        try {
            savePidToFile(pid);
            System.out.println("新的PID已生成并保存: " + pid);
        } catch (Exception e) {
            System.err.println("保存PID文件失败: " + e.getMessage());
            // 即使保存失败，也返回生成的PID
        }
        return pid;
    }

    /**
     * 生成唯一的PID
     * 使用UUID去除连字符，确保唯一性和简洁性
     * @return 生成的PID字符串
     */
    private static String generatePid() {
        // A UUID string has 36 characters, and removing its 4 hyphens leaves 32 lowercase hex
        // digits, exactly what isValidPid accepts.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 将PID保存到文件
     * @param pid 要保存的PID
     * @throws IOException 文件操作异常
     */
    public static void savePidToFile(String pid) throws IOException {
        // The argument is written without validation. If the value is not 32 hex characters, the
        // next getPid treats the file as invalid and replaces it.
        Path pidFile = getPidFilePath();

        // 确保目录存在
        Path parentDir = pidFile.getParent();
        if (!Files.exists(parentDir)) {
            Files.createDirectories(parentDir);
        }

        // 写入文件，如果已存在则覆盖
        Files.writeString(pidFile, pid, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        // 在Windows上设置文件为隐藏
        setFileHidden(pidFile);
    }

    /**
     * 获取PID文件的完整路径
     * @return PID文件路径
     */
    private static Path getPidFilePath() {
        // When LOCALAPPDATA is unset, the file goes in the OctopusAI folder directly under the
        // user.home directory.
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null) {
            localAppData = System.getProperty("user.home");
        }
        return Paths.get(localAppData, APP_DATA_DIR, PID_FILENAME);
    }

    /**
     * 验证PID格式是否有效
     * @param pid 要验证的PID
     * @return 如果PID格式有效返回true，否则返回false
     */
    private static boolean isValidPid(String pid) {
        // Requires exactly 32 hex characters in either case, so upper-case identifiers written by
        // hand are accepted too.
        return pid != null && pid.length() == 32 && pid.matches("^[a-fA-F0-9]+$");
    }

    /**
     * 在Windows上设置文件为隐藏
     * @param file 要设置为隐藏的文件
     */
    private static void setFileHidden(Path file) {
        try {
            // The OS name is compared case-insensitively. The attrib process is started without
            // waiting for it or checking its exit code, so only a failure to launch it is
            // reported.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                // Windows系统设置文件隐藏属性
                ProcessBuilder pb = new ProcessBuilder("attrib", "+H", file.toString());
                pb.start();
            }
        } catch (Exception e) {
            // 设置隐藏失败不影响主要功能
            System.err.println("设置文件隐藏属性失败: " + e.getMessage());
        }
    }

    /**
     * 获取应用程序数据目录
     * @return 应用程序数据目录路径
     */
    public static String getAppDataDir() {
        // Returns the folder path whether or not it exists yet.
        return getPidFilePath().getParent().toString();
    }

    /**
     * 删除PID文件
     * @return 文件被删除返回true，否则返回false
     */
    public static boolean deletePidFile() {
        try {
            Path pidFile = getPidFilePath();
            // Returns false when there was no file to delete, as well as on failure.
            return Files.deleteIfExists(pidFile);
        } catch (Exception e) {
            System.err.println("删除PID文件失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查PID文件是否存在
     * @return 文件存在返回true，否则返回false
     */
    public static boolean pidFileExists() {
        return Files.exists(getPidFilePath());
    }

    /**
     * 重新生成PID（会覆盖现有的PID）
     * @return 新生成的PID
     */
    public static String regeneratePid() {
        // The delete result is ignored; the save that follows truncates any remaining file anyway.
        deletePidFile();
        return generateAndSavePid();
    }

    /**
     * 测试入口：打印数据目录和PID信息
     */
    public static void main(String[] args) {
        // 测试方法
        System.out.println("应用数据目录: " + getAppDataDir());
        System.out.println("PID文件是否存在: " + pidFileExists());

        // Calling getPid here may create the folder and file as a side effect.
        String pid = getPid();
        System.out.println("当前PID: " + pid);
        System.out.println("PID格式验证: " + isValidPid(pid));
    }
}
