package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FFmpegUtilTest {

    @Test
    void transcodesAStreamThroughFfmpeg(@TempDir Path dir) throws Exception {
        Path clip = dir.resolve("clip.ts");
        Process make = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-shortest", "-f", "mpegts", clip.toString()).inheritIO().start();
        assertEquals(0, make.waitFor());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FFmpegUtil.mediaEncode(new ByteArrayInputStream(Files.readAllBytes(clip)), "mpegts", out, "flv");

        byte[] flv = out.toByteArray();
        assertTrue(flv.length > 10_000, "flv of " + flv.length + " bytes");
        assertEquals("FLV", new String(flv, 0, 3, "ISO-8859-1"));
    }
}
