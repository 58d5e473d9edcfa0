/*
 * Runs FFmpegUtil.mediaEncode against a real ffmpeg executable. The test builds a two-second
 * MPEG-TS clip from synthetic video and audio and converts it to FLV through in-memory streams. It
 * then checks that non-media input, and an input stream that fails partway, each end in an
 * IOException.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FFmpegUtilTest {

    @Test
    void transcodesAStreamThroughFfmpeg(@TempDir Path dir) throws Exception {
        Path clip = dir.resolve("clip.ts");
        Process make = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-shortest", "-f", "mpegts", clip.toString()).inheritIO().start();
        // ffmpeg must exit with 0; otherwise the clip that every later step reads would be
        // unusable.
        assertEquals(0, make.waitFor());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FFmpegUtil.mediaEncode(new ByteArrayInputStream(Files.readAllBytes(clip)), "mpegts", out, "flv");

        byte[] flv = out.toByteArray();
        assertTrue(flv.length > 10_000, "flv of " + flv.length + " bytes");
        // An FLV stream begins with the ASCII bytes F, L, V. ISO-8859-1 maps each of those bytes
        // to exactly one char.
        assertEquals("FLV", new String(flv, 0, 3, "ISO-8859-1"));

        byte[] text = "这不是媒体数据".repeat(1000).getBytes("UTF-8");
        assertThrows(IOException.class, () -> FFmpegUtil.mediaEncode(new ByteArrayInputStream(text), "mpegts", new ByteArrayOutputStream(), "flv"));

        // The first 100,000 bytes of the clip are followed by a stream whose every read throws,
        // which imitates a connection dropping mid-transfer.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream(Files.readAllBytes(clip), 0, 100_000), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("连接已断开");
            }
        });
        // The preemptive timeout turns a hang into a failure if the read error is not passed on.
        // The message check shows the caller receives the source stream's own IOException.
        IOException failed = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(IOException.class, () -> FFmpegUtil.mediaEncode(broken, "mpegts", new ByteArrayOutputStream(), "flv")));
        assertEquals("连接已断开", failed.getMessage());
    }
}
