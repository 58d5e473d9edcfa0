/*
 * Checks FFmpegLogParser.parseProgress on ffmpeg progress lines. A full line is read back through
 * every FFmpegProgress getter. Lines with N/A or absent fields must give -1 markers, and blank or
 * null input must give null. Size, time and bitrate values with different units or short fractions
 * must be scaled correctly.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import util.FFmpegLogParser.FFmpegProgress;

class FFmpegLogParserTest {

    @Test
    void parsesEveryFieldOfAProgressLine() {
        FFmpegProgress p = FFmpegLogParser.parseProgress(
                "frame=  682 fps=143 q=31.0 Lsize=    9133KiB time=00:00:22.63 bitrate=3304.7kbits/s speed=4.73x elapsed=0:00:04.78");
        assertEquals(682, p.getFrame());
        assertEquals(143.0, p.getFps());
        assertEquals(31.0, p.getQuality());
        // Lsize is counted in KiB, so 9133 KiB is 9133 * 1024 = 9,352,192 bytes.
        assertEquals(9133L * 1024, p.getSizeBytes());
        assertEquals("9133.0 KiB", p.getSizeHumanReadable());
        assertEquals(22630, p.getTimeMillis());
        assertEquals(4780, p.getElapsedMillis());
        assertEquals(3304700, p.getBitrateBps());
        assertEquals("3304.7 kbps", p.getBitrateHumanReadable());
        assertEquals(4.73, p.getSpeed());
        // Efficiency is media time over wall time: 22630 / 4780 ms is about 4.73, which matches
        // the reported speed.
        assertEquals(22630.0 / 4780, p.getEfficiency(), 1e-9);
        // Remaining time is media time divided by speed, minus elapsed: 22630 / 4.73 ≈ 4784.36,
        // minus 4780, truncates to 4 ms.
        assertEquals((long) (22630 / 4.73 - 4780), p.getEstimatedRemainingMillis());
    }

    @Test
    void missingFieldsKeepTheirMarkersAndBlankLinesGiveNull() {
        assertNull(FFmpegLogParser.parseProgress("   "));
        assertNull(FFmpegLogParser.parseProgress(null));

        FFmpegProgress p = FFmpegLogParser.parseProgress("size=N/A time=01:02 bitrate=N/A speed=N/A");
        assertEquals(-1, p.getFrame());
        assertEquals(-1, p.getSizeBytes());
        assertEquals("N/A", p.getSizeHumanReadable());
        // A two-part time is read as minutes and seconds, so 01:02 gives 62,000 ms.
        assertEquals(62000, p.getTimeMillis());
        assertEquals(-1, p.getBitrateBps());
        assertEquals(-1.0, p.getSpeed());
        // With speed N/A, the percentage is expected to be 0 and the remaining time -1.
        assertEquals(0, p.getProgressPercentage());
        assertEquals(-1, p.getEstimatedRemainingMillis());
    }

    @Test
    void unitsAndShortFractionsScale() {
        FFmpegProgress p = FFmpegLogParser.parseProgress("size=1.5MiB time=1:00:00.7 bitrate=2.0mbits/s");
        assertEquals((long) (1.5 * 1024 * 1024), p.getSizeBytes());
        // In 1:00:00.7 the single fraction digit counts as 700 ms, not 7, giving 3,600,000 + 700.
        assertEquals(3600700, p.getTimeMillis());
        assertEquals(2000000, p.getBitrateBps());
        assertEquals("2.0 Mbps", p.getBitrateHumanReadable());
        // A kB suffix is scaled by 1024, the same as KiB.
        assertEquals(1234L * 1024, FFmpegLogParser.parseProgress("frame=   50 size=    1234kB time=00:00:02.00").getSizeBytes());
    }
}
