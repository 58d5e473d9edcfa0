/*
 * Exercises FileUtil's file, stream and URL helpers. These cover extension lookup, copying with
 * progress text, byte and text round trips, downloads from a loopback HttpServer with and without
 * a Proxy, remote size lookup, recursive file search and directory deletion. The server is started
 * once for the class on a free port and shared by the URL tests through the static base field.
 * Each test writes only under its own @TempDir.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class FileUtilTest {

    /**
     * Shared by all tests: created in startServer and stopped in stopServer.
     */
    static HttpServer server;
    static String base;
    /**
     * These are UTF-8 bytes of mixed Chinese text and digits, so the byte count differs from the
     * character count; the handler therefore sends DATA.length.
     */
    static final byte[] DATA = "视频数据 0123456789".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/video.mp4", exchange -> {
            // HEAD replies with headers only. Content-Length is set by hand, and the length -1
            // tells HttpServer there is no body, so any size must come from the set header.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(DATA.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, DATA.length);
                exchange.getResponseBody().write(DATA);
            }
            // Closing the exchange finishes the response in both branches.
            exchange.close();
        });
        server.start();
        // Reads back the port the system actually chose.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void findUrlFileExtTakesTheLastDotOfTheFileNameOnly() {
        // Only the last path segment counts: the 1.2 in the query and the tar part are ignored, so
        // b.tar.gz gives .gz.
        assertEquals(".gz", FileUtil.findUrlFileExt("https://host/a/b.tar.gz?x=1.2"));
        // Backslash separators split segments too, so the dot in dir.v2 is not taken.
        assertEquals(".png", FileUtil.findUrlFileExt("C:\\dir.v2\\img.png"));
        assertEquals("", FileUtil.findUrlFileExt("https://host/dir.v2/"));
        assertEquals("", FileUtil.findUrlFileExt("https://host/README"));
    }

    @Test
    void copyReportsProgressUpToTheWholeFile() throws IOException {
        // 25 MiB is large enough to produce several progress reports. The last byte is set so that
        // a truncated copy fails the array comparison.
        byte[] big = new byte[25 * 1024 * 1024];
        big[big.length - 1] = 7;
        File from = dir.resolve("big.bin").toFile();
        Files.write(from.toPath(), big);
        List<String> progress = new ArrayList<>();
        File temp = FileUtil.copyToTempFile(from, progress::add);
        assertTrue(temp.getName().endsWith(".bin"));
        assertArrayEquals(big, FileUtil.getBytes(temp));
        // More than one report, with the last exactly 100.0% and the first below it, shows that
        // progress is reported during the copy and not only at the end.
        assertTrue(progress.size() > 1);
        assertEquals("正在复制：100.0%", progress.get(progress.size() - 1));
        assertNotEquals("正在复制：100.0%", progress.get(0));
        temp.delete();
    }

    @Test
    void copyBytesAndStreamsAndReadBack() throws IOException {
        File text = dir.resolve("a.txt").toFile();
        FileUtil.copyTo("第一行\n第二行".getBytes(StandardCharsets.UTF_8), text);
        // getContent appends the platform line separator after every line, including the last one.
        assertEquals("第一行" + System.lineSeparator() + "第二行" + System.lineSeparator(), FileUtil.getContent(text));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null progress callback is accepted.
        FileUtil.copyTo(new ByteArrayInputStream(DATA), out, null);
        assertArrayEquals(DATA, out.toByteArray());

        File copy = dir.resolve("b.txt").toFile();
        FileUtil.copyTo(text.getPath(), copy);
        assertArrayEquals(FileUtil.getBytes(text), FileUtil.getBytes(copy));
    }

    @Test
    void urlCallsReadFromTheServer() throws IOException {
        File direct = dir.resolve("direct.mp4").toFile();
        FileUtil.copyTo(base + "/files/video.mp4", direct);
        assertArrayEquals(DATA, FileUtil.getBytes(direct));

        File viaProxy = dir.resolve("proxy.mp4").toFile();
        FileUtil.copyTo(base + "/files/video.mp4", Proxy.NO_PROXY, viaProxy);
        assertArrayEquals(DATA, FileUtil.getBytes(viaProxy));

        assertArrayEquals(DATA, FileUtil.getBytes(base + "/files/video.mp4"));
        assertEquals(DATA.length, FileUtil.getRemoteFileSize(base + "/files/video.mp4"));
    }

    @Test
    void remoteSizeOfAMissingFileIsAnError() {
        IOException e = assertThrows(IOException.class, () -> FileUtil.getRemoteFileSize(base + "/files/none.mp4"));
        // The server only serves /files/video.mp4, so this path gets a 404 status, and the status
        // appears in the error message.
        assertTrue(e.getMessage().contains("404"));
    }

    @Test
    void searchFindsNestedFilesAndDeleteRemovesTheTree() throws IOException {
        Path nested = Files.createDirectories(dir.resolve("tree/x/y"));
        Files.writeString(nested.resolve("target.json"), "{}");
        Files.writeString(dir.resolve("tree/other.json"), "{}");
        File tree = dir.resolve("tree").toFile();

        // The search descends into subdirectories; other.json at the top level does not match the
        // name.
        assertEquals(nested.resolve("target.json").toFile(), FileUtil.searchFile(tree, "target.json"));
        assertNull(FileUtil.searchFile(tree, "missing.json"));

        // A non-empty tree is removed, and the call reports true.
        assertTrue(FileUtil.deleteDirectory(tree));
        assertFalse(tree.exists());
    }
}
