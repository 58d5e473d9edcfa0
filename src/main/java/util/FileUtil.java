/*
 * Static helpers for file and URL input and output: extracting an extension, copying between
 * files, byte arrays, URLs and streams, reading whole files as text or bytes, recursive delete and
 * search, and asking an HTTP server for a length. The file, byte-array and URL copy overloads open
 * their source and target, then pass them to copyTo(InputStream, OutputStream, Consumer), which
 * buffers the transfer, reports progress and closes both streams. copyToTempFile builds a random
 * temporary name on top of that copy.
 */
package util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * 文件处理工具类
 */
public class FileUtil {
    /**
     * 查找文件URL的后缀名
     * @param url URL地址
     * @return 文件后缀名（带.符号）
     */
    public static String findUrlFileExt(String url) {
        url = url.split("\\?")[0];
        url = url.replace("\\", "/");
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String[] namePaths = fileName.split("\\.");
        String nameExt = namePaths.length > 1 ? "." + namePaths[namePaths.length - 1] : "";

        return nameExt;
    }

    /**
     * 将文件复制到临时文件
     * @param fromFile
     * @param progress
     * @param persistence 是否是持久化临时文件，如果为false，则结束jvm时删除此文件
     * @return
     * @throws IOException
     */
    public static File copyToTempFile(File fromFile, Consumer<String> progress, boolean persistence) throws IOException {
        // Applies the same last-dot rule as findUrlFileExt, so the copy gets a fresh random name
        // but keeps the source's type suffix.
        String[] namePaths = fromFile.getName().split("\\.");
        String nameExt = namePaths.length > 1 ? "." + namePaths[namePaths.length - 1] : "";
        File tempFile = new File(System.getProperty("java.io.tmpdir") + "/" + UUID.randomUUID().toString() + nameExt);
        copyTo(fromFile, tempFile, progress);
        if (!persistence) {
            // deleteOnExit removes the file only when the JVM ends normally; with persistence
            // true, deleting it is left to the caller.
            tempFile.deleteOnExit();
        }
        return tempFile;
    }

    /**
     * 将文件复制到临时文件
     * @param fromFile
     * @param progress
     * @return
     * @throws IOException
     */
    public static File copyToTempFile(File fromFile, Consumer<String> progress) throws IOException {
        return copyToTempFile(fromFile, progress, false);
    }

    /**
     * 将当前文件复制到目标文件中
     * @param fromFile 本地文件
     * @param toFile 本地目标文件
     * @param progress 复制进度
     * @throws IOException
     */
    public static void copyTo(File fromFile, File toFile, Consumer<String> progress) throws IOException {
        FileInputStream fis = new FileInputStream(fromFile);
        FileOutputStream fos = new FileOutputStream(toFile);
        try {
            // The stream copy closes both streams itself; these closes cover an exception thrown
            // partway, and closing an already closed file stream has no effect.
            copyTo(fis, fos, progress);
        } finally {
            fis.close();
            fos.close();
        }
    }

    /**
     * 将数据写出至文件
     * @param data 文件数据
     * @param toFile 本地目标文件
     * @throws IOException
     */
    public static void copyTo(byte[] data, File toFile) throws IOException {
        ByteArrayInputStream fis = new ByteArrayInputStream(data);
        FileOutputStream fos = new FileOutputStream(toFile);
        try {
            copyTo(fis, fos, e -> {
            });
        } finally {
            fis.close();
            fos.close();
        }
    }

    /**
     * 将URL中的数据写出至文件
     * @param url URL地址 或 文件地址
     * @param proxy 访问URL时使用的代理
     * @param toFile 本地目标文件
     * @throws IOException
     */
    public static void copyTo(String url, Proxy proxy, File toFile) throws IOException {
        InputStream fis;
        // Only http and https prefixes are opened as URLs; any other string, including a "file:"
        // URL, is opened as a local path name.
        if(url.startsWith("https://")||url.startsWith("http://")){
            fis = new URL(url).openConnection(proxy).getInputStream();
        }else {
            fis = new FileInputStream(url);
        }
        FileOutputStream fos = new FileOutputStream(toFile);
        try {
            copyTo(fis, fos, e -> {
            });
        } finally {
            fis.close();
            fos.close();
        }
    }

    /**
     * 将URL中的数据写出至文件
     * @param url URL地址 或 文件地址
     * @param toFile 本地目标文件
     * @throws IOException
     */
    public static void copyTo(String url, File toFile) throws IOException {
        InputStream fis;
        if(url.startsWith("https://")||url.startsWith("http://")){
            fis = new URL(url).openStream();
        }else {
            fis = new FileInputStream(url);
        }
        FileOutputStream fos = new FileOutputStream(toFile);
        try {
            copyTo(fis, fos, e -> {
            });
        } finally {
            fis.close();
            fos.close();
        }
    }

    /**
     * 复制数据
     * @param fis 数据来源
     * @param fos 数据输出去向
     * @param progress 复制进度，如果为null，则忽略
     * @throws IOException
     */
    public static void copyTo(InputStream fis, OutputStream fos, Consumer<String> progress) throws IOException {
        // A 10 MiB buffer is allocated on every call, and both streams are closed at the end, so
        // the caller cannot use them afterwards.
        byte[] bytes = new byte[10 * 1024 * 1024];
        int readed = 0;
        long all = 0;
        BufferedInputStream bis = new BufferedInputStream(fis);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        while ((readed = bis.read(bytes)) != -1) {
            all += readed;
            bos.write(bytes, 0, readed);
            bos.flush();
            if (progress != null) {
                // The percentage is bytes so far over bytes so far plus available(), which only
                // estimates what can be read without blocking. After 10 MiB of a 30 MiB file, with
                // 20 MiB still available, this prints about 33.3%. Where available() reports 0, as
                // a network stream may, every step shows 100%.
                progress.accept("正在复制：" + (double)all/(all + bis.available()) * 100 + "%");
            }
        }
        bos.close();

        bis.close();
    }

    /**
     * 读取文件的字符串内容
     * @param file 文本文件
     * @return 文本文件内容
     * @throws IOException
     */
    public static String getContent(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        // InputStreamReader without a charset decodes with the platform default encoding.
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        String line;
        // println rewrites each line ending as the system line separator and adds one after the
        // last line, even when the file had none.
        while ((line = br.readLine()) != null) {
            out.println(line);
        }


        sw.close();
        out.close();
        br.close();
        fis.close();

        return sw.toString();
    }
    /**
     * 读取文件内容为字节数组
     * @param file
     * @return
     * @throws IOException
     */
    public static byte[] getBytes(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] bytes = new byte[1024 * 1024];
        int readed = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((readed = fis.read(bytes)) != -1) {
            bos.write(bytes, 0, readed);
            bos.flush();
        }
        bos.close();
        fis.close();

        return bos.toByteArray();
    }

    /**
     * 通过URL获取文件内容为字节数组
     *
     * @param url 源文件地址
     * @return 字节数组
     * @throws IOException
     */
    public static byte[] getBytes(String url) throws IOException {
        // Any scheme java.net.URL supports is read with the default proxy settings, and the whole
        // body is held in memory.
        InputStream fis = new URL(url).openStream();
        byte[] bytes = new byte[1024 * 1024];
        int readed = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((readed = fis.read(bytes)) != -1) {
            bos.write(bytes, 0, readed);
            bos.flush();
        }
        bos.close();
        fis.close();

        return bos.toByteArray();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        File fromFile = new File("C:\\Users\\user\\Videos\\input.mp4");
    }

    /**
     * 深度删除文件目录
     * @param directory 文件夹目录
     * @return
     */
    public static boolean deleteDirectory(File directory) {
        // Children are removed depth-first before their directory, because File.delete fails on a
        // non-empty directory. The first failure stops the walk and returns false, while anything
        // already deleted stays deleted.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                // 递归删除目录中的内容
                for (File file : files) {
                    // 递归删除子项
                    boolean success = deleteDirectory(file);
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // 删除空目录或文件
        return directory.delete();
    }

    /**
     * 深度查找文件
     * @param directory
     * @param fileName
     * @return
     */
    public static File searchFile(File directory, String fileName) {
        // Depth-first: each subdirectory is searched fully before later entries, and the first
        // match in listFiles order, which is unsorted, is returned. For a plain file or an
        // unreadable directory, listFiles gives null and the result is null.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File found = searchFile(file, fileName);
                    if (found != null) {
                        return found;
                    }
                } else if (fileName.equals(file.getName())) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * 获取远程文件长度
     *
     * @param fileUrl
     * @return
     * @throws IOException
     */
    public static long getRemoteFileSize(String fileUrl) throws IOException {
        // 默认文件长度
        long fileSize = -1;
        // 创建URL对象
        URL url = new URL(fileUrl);
        // 打开连接
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 设置请求方法为HEAD
        connection.setRequestMethod("HEAD");
        // 连接
        connection.connect();
        // 获取响应代码
        int code = connection.getResponseCode();

        // 检查响应代码
        if (code == HttpURLConnection.HTTP_OK) {
            // 获取文件大小
            fileSize = connection.getContentLengthLong();
        }

        // 关闭连接
        connection.disconnect();

        // The connection is already closed here; any status other than 200 is thrown, even though
        // fileSize stayed -1.
        if(code != HttpURLConnection.HTTP_OK) throw new IOException("访问远程文件("+fileUrl+")错误："+code);
        // getContentLengthLong returns -1 when the header is missing, so a missing length and a
        // zero length both end here; a returned value is always at least 1.
        if(fileSize < 1) throw new IOException("错误的文件长度("+fileUrl+")："+fileSize);
        return fileSize;
    }
}
