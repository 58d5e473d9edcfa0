/*
 * Checks MediaUtil's GPU listing and its encoder choice; the encoder test first makes a one-second
 * 320×240 clip with the ffmpeg command-line tool.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaUtilTest {

    @Test
    void listsTheGpusOfTheDeviceStandIn() {
        List<String> gpus = MediaUtil.listNvidiaGpu();
        // Three GPUs are reported, and each line starts with the GPU's index and model name.
        assertEquals(3, gpus.size());
        assertTrue(gpus.get(2).startsWith("GPU 2: NVIDIA A100 80GB PCIe"));
    }

    @Test
    void withoutAHardwareEncoderTheCallersDefaultIsUsed(@TempDir Path dir) throws Exception {
        Path clip = dir.resolve("clip.mp4");
        Process make = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10",
                clip.toString()).inheritIO().start();
        assertEquals(0, make.waitFor());
        // With no hardware encoder found, the caller's default codec comes back as a -vcodec
        // option, while a null default gives an empty string.
        assertEquals("-vcodec libx264", MediaUtil.checkEncoderAvailable(clip.toString(), "h264", "libx264", "null"));
        assertEquals("", MediaUtil.checkEncoderAvailable(clip.toString(), "h264", null, "null"));
    }
}
