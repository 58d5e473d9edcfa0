/*
 * Formats elapsed milliseconds as zero-padded hours:minutes:seconds, e.g. 3725000 gives 01:02:05.
 */
package util;

public class TimeUtil {

    /**
     * 将耗时（毫秒）显示为 时:分:秒
     */
    public static String timeDisplay(long millis) {
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
