/*
 * Turns one FFmpeg progress line of key=value pairs into an FFmpegProgress object. parseProgress
 * runs a separate regular expression for each key over the whole line, so keys may appear in any
 * order. Each absent or unparsable key leaves its field at -1, or "N/A" for text. Times go through
 * convertTimeStringToMillis, sizes through convertToBytes with multiples of 1024, and bitrates
 * through convertToBps with multiples of 1000; each size or bitrate is wrapped in a small holder
 * that carries both a number and a display string. FFmpegProgress then derives efficiency,
 * remaining time and percentage from its stored fields, and the parser keeps no state between
 * calls.
 */
package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FFmpeg日志解析工具类
 * 用于解析FFmpeg命令执行时的进度日志
 * 
 * 解析示例：
 * frame=  682 fps=143 q=31.0 Lsize=    9133KiB time=00:00:22.63 bitrate=3304.7kbits/s speed=4.73x elapsed=0:00:04.78
 */
public class FFmpegLogParser {
    
    // 正则表达式模式
    private static final Pattern FRAME_PATTERN = Pattern.compile("frame=\\s*(\\d+)");
    /**
     * Whole or decimal numbers are accepted, so "fps=143" gives 143.0 and "fps=29.97" gives 29.97;
     * spaces after the equals sign are allowed, as in the padded "frame=  682".
     */
    private static final Pattern FPS_PATTERN = Pattern.compile("fps=\\s*(\\d+(?:\\.\\d+)?)");
    /**
     * A negative value such as "q=-1.0" does not match, because digits must follow the equals
     * sign, so the quality then stays at -1.0.
     */
    private static final Pattern Q_PATTERN = Pattern.compile("q=\\s*(\\d+(?:\\.\\d+)?)");
    /**
     * The optional leading L lets both "size=" and "Lsize=" match, and the unit is captured
     * separately so convertToBytes can scale by it; "9133KiB" gives value 9133 and unit "KiB",
     * and the lowercase kilo prefix of older versions, "9133kB", unit "kB".
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("L?size=\\s*(\\d+(?:\\.\\d+)?)([kKMGT]?i?B)");
    /**
     * The value may hold only digits, colons and dots, so a value such as "N/A" does not match and
     * the time is reported as -1.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("time=([0-9:.]+)");
    /**
     * Only lowercase prefixes are accepted before "bits/s"; "3304.7kbits/s" yields the value
     * 3304.7 and the unit "kbits/s".
     */
    private static final Pattern BITRATE_PATTERN = Pattern.compile("bitrate=\\s*(\\d+(?:\\.\\d+)?)\\s*([kmgt]?bits/s)");
    /**
     * The trailing x is required, so "speed=N/A" leaves the speed at -1.0.
     */
    private static final Pattern SPEED_PATTERN = Pattern.compile("speed=\\s*(\\d+(?:\\.\\d+)?)x");
    /**
     * Uses the same character class as TIME_PATTERN, so "elapsed=0:00:04.78" is captured as
     * "0:00:04.78" and converted by the same routine.
     */
    private static final Pattern ELAPSED_PATTERN = Pattern.compile("elapsed=([0-9:.]+)");
    
    /**
     * 解析FFmpeg日志行
     * @param logLine FFmpeg日志行
     * @return 解析结果，如果解析失败返回null
     */
    public static FFmpegProgress parseProgress(String logLine) {
        // Only null or blank input gives null; any other line, even one without progress keys,
        // yields an object whose fields all keep their -1 or "N/A" markers.
        if (logLine == null || logLine.trim().isEmpty()) {
            return null;
        }
        
        FFmpegProgress progress = new FFmpegProgress();
        
        // 解析帧数
        progress.setFrame(extractIntValue(logLine, FRAME_PATTERN));
        
        // 解析FPS
        progress.setFps(extractDoubleValue(logLine, FPS_PATTERN));
        
        // 解析质量
        progress.setQuality(extractDoubleValue(logLine, Q_PATTERN));
        
        // 解析文件大小
        SizeInfo sizeInfo = extractSizeInfo(logLine);
        // extractSizeInfo never returns null: without a size key it gives -1 bytes and "N/A", the
        // same values as the field defaults.
        progress.setSizeBytes(sizeInfo.getBytes());
        progress.setSizeHumanReadable(sizeInfo.getHumanReadable());
        
        // 解析视频时间
        progress.setTimeMillis(parseTimeToMillis(logLine));
        
        // 解析已用时间
        progress.setElapsedMillis(parseElapsedToMillis(logLine));
        
        // 解析比特率
        BitrateInfo bitrateInfo = extractBitrateInfo(logLine);
        // A missing or unusable bitrate likewise arrives as -1 and "N/A".
        progress.setBitrateBps(bitrateInfo.getBps());
        progress.setBitrateHumanReadable(bitrateInfo.getHumanReadable());
        
        // 解析速度
        progress.setSpeed(extractDoubleValue(logLine, SPEED_PATTERN));
        
        return progress;
    }
    
    /**
     * 解析时间字符串为毫秒
     * @param logLine 日志行
     * @return 毫秒数，解析失败返回-1
     */
    private static long parseTimeToMillis(String logLine) {
        return parseTimeStringToMillis(logLine, TIME_PATTERN);
    }
    
    /**
     * 解析已用时间字符串为毫秒
     * @param logLine 日志行
     * @return 毫秒数，解析失败返回-1
     */
    private static long parseElapsedToMillis(String logLine) {
        return parseTimeStringToMillis(logLine, ELAPSED_PATTERN);
    }
    
    /**
     * 通用时间字符串解析为毫秒
     * @param logLine 日志行
     * @param pattern 正则表达式模式
     * @return 毫秒数，解析失败返回-1
     */
    private static long parseTimeStringToMillis(String logLine, Pattern pattern) {
        // find() takes the first occurrence anywhere in the line; without a match the caller gets
        // -1.
        Matcher matcher = pattern.matcher(logLine);
        if (matcher.find()) {
            return convertTimeStringToMillis(matcher.group(1));
        }
        return -1;
    }
    
    /**
     * 将时间字符串转换为毫秒
     * @param timeString 时间字符串，格式如：00:00:22.63 或 0:00:04.78
     * @return 毫秒数
     */
    private static long convertTimeStringToMillis(String timeString) {
        if (timeString == null) {
            return -1;
        }
        
        // The string is split at dots into whole seconds and a fraction, so "00:00:22.63" gives
        // "00:00:22" and "63".
        try {
            // 处理时间格式：HH:MM:SS.mmm 或 H:MM:SS.mm
            String[] parts = timeString.split("\\.");
            long milliseconds = 0;
            
            // The fraction is read as decimal places of a second: it is cut to three digits or
            // padded on the right, so "6" means 600 ms and "12345" means 123 ms.
            if (parts.length > 1) {
                // 处理毫秒部分
                String msPart = parts[1];
                // 确保是3位数毫秒
                if (msPart.length() > 3) {
                    msPart = msPart.substring(0, 3);
                } else if (msPart.length() < 3) {
                    // %-3s left-justifies into three characters and the spaces become zeros, so
                    // "63" becomes "63 " and then "630".
                    msPart = String.format("%-3s", msPart).replace(' ', '0');
                }
                milliseconds = Long.parseLong(msPart);
            }
            
            // 处理时分秒部分
            String[] timeParts = parts[0].split(":");
            long totalSeconds = 0;
            
            // One, two or three colon-separated fields are read as seconds, minutes:seconds or
            // hours:minutes:seconds; any other count gives -1. Hours have no upper limit, so
            // "25:00:00" is 90000 seconds.
            if (timeParts.length == 3) {
                // HH:MM:SS 格式
                totalSeconds += Long.parseLong(timeParts[0]) * 3600; // 小时转秒
                totalSeconds += Long.parseLong(timeParts[1]) * 60;   // 分钟转秒
                totalSeconds += Long.parseLong(timeParts[2]);        // 秒
            } else if (timeParts.length == 2) {
                // MM:SS 格式
                totalSeconds += Long.parseLong(timeParts[0]) * 60;   // 分钟转秒
                totalSeconds += Long.parseLong(timeParts[1]);        // 秒
            } else if (timeParts.length == 1) {
                // SS 格式
                totalSeconds += Long.parseLong(timeParts[0]);        // 秒
            } else {
                return -1;
            }
            
            // For "00:00:22.63": 0·3600 + 0·60 + 22 = 22 seconds, so 22·1000 + 630 = 22630 ms;
            // "0:00:04.78" gives 4780 ms.
            return totalSeconds * 1000 + milliseconds;
            
        } catch (NumberFormatException e) {
            // An empty or non-numeric field, such as the leading fields of "::5", ends here with
            // -1.
            return -1;
        }
    }
    
    /**
     * 提取整数值
     * @param logLine 日志行
     * @param pattern 正则表达式模式
     * @return 整数值，解析失败返回-1
     */
    private static int extractIntValue(String logLine, Pattern pattern) {
        Matcher matcher = pattern.matcher(logLine);
        if (matcher.find()) {
            try {
                // The pattern captures digits only, so the one failure here is a value too large
                // for an int, which gives -1 like a missing key.
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * 提取浮点数值
     * @param logLine 日志行
     * @param pattern 正则表达式模式
     * @return 浮点数值，解析失败返回-1.0
     */
    private static double extractDoubleValue(String logLine, Pattern pattern) {
        Matcher matcher = pattern.matcher(logLine);
        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group(1));
            } catch (NumberFormatException e) {
                return -1.0;
            }
        }
        return -1.0;
    }
    
    /**
     * 提取文件大小信息
     * @param logLine 日志行
     * @return 文件大小信息
     */
    private static SizeInfo extractSizeInfo(String logLine) {
        Matcher matcher = SIZE_PATTERN.matcher(logLine);
        if (matcher.find()) {
            try {
                // Group 1 is the number and group 2 the unit suffix; "Lsize=    9133KiB" gives
                // 9133.0 and "KiB".
                double value = Double.parseDouble(matcher.group(1));
                String unit = matcher.group(2);
                return convertToBytes(value, unit);
            } catch (NumberFormatException e) {
                // 忽略解析错误
            }
        }
        return new SizeInfo(-1, "N/A");
    }
    
    /**
     * 提取比特率信息
     * @param logLine 日志行
     * @return 比特率信息
     */
    private static BitrateInfo extractBitrateInfo(String logLine) {
        Matcher matcher = BITRATE_PATTERN.matcher(logLine);
        if (matcher.find()) {
            try {
                double value = Double.parseDouble(matcher.group(1));
                String unit = matcher.group(2);
                return convertToBps(value, unit);
            } catch (NumberFormatException e) {
                // 忽略解析错误
            }
        }
        return new BitrateInfo(-1, "N/A");
    }
    
    /**
     * 将大小转换为字节
     * @param value 数值
     * @param unit 单位
     * @return 大小信息
     */
    private static SizeInfo convertToBytes(double value, String unit) {
        double bytes;
        String humanReadable;
        
        // Upper-casing makes "kB" and "KiB" reach the same case, and both spellings are scaled by
        // powers of 1024. For 9133 KiB the result is 9133 × 1024 = 9,352,192 bytes, displayed as
        // "9133.0 KiB"; the display keeps the parsed number and normalises the unit name.
        switch (unit.toUpperCase()) {
            case "B":
                bytes = value;
                humanReadable = String.format("%.0f B", value);
                break;
            case "KB":
            case "KIB":
                bytes = value * 1024;
                humanReadable = String.format("%.1f KiB", value);
                break;
            case "MB":
            case "MIB":
                bytes = value * 1024 * 1024;
                humanReadable = String.format("%.1f MiB", value);
                break;
            case "GB":
            case "GIB":
                bytes = value * 1024 * 1024 * 1024;
                humanReadable = String.format("%.1f GiB", value);
                break;
            case "TB":
            case "TIB":
                bytes = value * 1024 * 1024 * 1024 * 1024;
                humanReadable = String.format("%.1f TiB", value);
                break;
            default:
                bytes = value;
                humanReadable = String.format("%.0f B", value);
                break;
        }
        
        // The cast drops any fractional byte, so 0.3 KiB (307.2 bytes) is stored as 307.
        return new SizeInfo((long) bytes, humanReadable);
    }
    
    /**
     * 将比特率转换为bps
     * @param value 数值
     * @param unit 单位
     * @return 比特率信息
     */
    private static BitrateInfo convertToBps(double value, String unit) {
        double bps;
        String humanReadable;
        
        // Bitrates use multiples of 1000: 3304.7 kbits/s becomes 3,304,700 bps, displayed as
        // "3304.7 kbps".
        switch (unit.toLowerCase()) {
            case "bits/s":
                bps = value;
                humanReadable = String.format("%.0f bps", value);
                break;
            case "kbits/s":
                bps = value * 1000;
                humanReadable = String.format("%.1f kbps", value);
                break;
            case "mbits/s":
                bps = value * 1000 * 1000;
                humanReadable = String.format("%.1f Mbps", value);
                break;
            case "gbits/s":
                bps = value * 1000 * 1000 * 1000;
                humanReadable = String.format("%.1f Gbps", value);
                break;
            case "tbits/s":
                bps = value * 1000 * 1000 * 1000 * 1000;
                humanReadable = String.format("%.1f Tbps", value);
                break;
            default:
                bps = value;
                humanReadable = String.format("%.0f bps", value);
                break;
        }
        
        // The cast truncates toward zero, so 1.2345 kbits/s is stored as 1234 bps.
        return new BitrateInfo((long) bps, humanReadable);
    }
    
    /**
     * 文件大小信息内部类
     */
    private static class SizeInfo {
        /**
         * Set to -1 with "N/A" when no size was parsed; otherwise the byte count and the display
         * string come from the same parsed number.
         */
        private final long bytes;
        private final String humanReadable;
        
        public SizeInfo(long bytes, String humanReadable) {
            this.bytes = bytes;
            this.humanReadable = humanReadable;
        }
        
        public long getBytes() { return bytes; }
        public String getHumanReadable() { return humanReadable; }
    }
    
    /**
     * 比特率信息内部类
     */
    private static class BitrateInfo {
        /**
         * Set to -1 only when no bitrate was parsed or converted.
         */
        private final long bps;
        private final String humanReadable;
        
        public BitrateInfo(long bps, String humanReadable) {
            this.bps = bps;
            this.humanReadable = humanReadable;
        }
        
        public long getBps() { return bps; }
        public String getHumanReadable() { return humanReadable; }
    }
    
    /**
     * FFmpeg进度信息数据类
     */
    public static class FFmpegProgress {
        // 帧数
        private int frame = -1;
        
        // 帧率
        private double fps = -1.0;
        
        // 质量
        private double quality = -1.0;
        
        // 文件大小（字节）
        private long sizeBytes = -1;
        
        // 文件大小（人类可读格式）
        private String sizeHumanReadable = "N/A";
        
        // 已处理视频时间（毫秒）
        private long timeMillis = -1;
        
        // 命令已执行时间（毫秒）
        private long elapsedMillis = -1;
        
        // 当前比特率（bps）
        private long bitrateBps = -1;
        
        // 比特率（人类可读格式）
        private String bitrateHumanReadable = "N/A";
        
        // 处理速度倍率
        private double speed = -1.0;
        
        // Getter and Setter methods
        public int getFrame() { return frame; }
        public void setFrame(int frame) { this.frame = frame; }
        
        public double getFps() { return fps; }
        public void setFps(double fps) { this.fps = fps; }
        
        public double getQuality() { return quality; }
        public void setQuality(double quality) { this.quality = quality; }
        
        public long getSizeBytes() { return sizeBytes; }
        public void setSizeBytes(long sizeBytes) { this.sizeBytes = sizeBytes; }
        
        public String getSizeHumanReadable() { return sizeHumanReadable; }
        public void setSizeHumanReadable(String sizeHumanReadable) { this.sizeHumanReadable = sizeHumanReadable; }
        
        public long getTimeMillis() { return timeMillis; }
        public void setTimeMillis(long timeMillis) { this.timeMillis = timeMillis; }
        
        public long getElapsedMillis() { return elapsedMillis; }
        public void setElapsedMillis(long elapsedMillis) { this.elapsedMillis = elapsedMillis; }
        
        public long getBitrateBps() { return bitrateBps; }
        public void setBitrateBps(long bitrateBps) { this.bitrateBps = bitrateBps; }
        
        public String getBitrateHumanReadable() { return bitrateHumanReadable; }
        public void setBitrateHumanReadable(String bitrateHumanReadable) { this.bitrateHumanReadable = bitrateHumanReadable; }
        
        public double getSpeed() { return speed; }
        public void setSpeed(double speed) { this.speed = speed; }
        
        /**
         * 计算处理效率（speed倍率）
         * @return 处理效率
         */
        public double getEfficiency() {
            // Divides processed media time by wall-clock time: 22630 ms of media in 4780 ms gives
            // about 4.73, in line with the reported speed. Without a positive elapsed time it
            // returns 0, so there is no division by zero.
            if (elapsedMillis <= 0) return 0;
            return (double) timeMillis / elapsedMillis;
        }
        
        /**
         * 计算预估剩余时间
         * @return 剩余时间（毫秒）
         */
        public long getEstimatedRemainingMillis() {
            // Media time divided by speed gives the wall-clock time that matches the media time at
            // that speed, and elapsed is subtracted from it. With 22630 ms at 4.73x this is about
            // 4784 ms minus 4780, or 4 ms. The -1 result for a missing or zero input prints as
            // "N/A" through formatTime.
            if (speed <= 0 || timeMillis <= 0) return -1;
            double totalEstimatedTime = timeMillis / speed;
            return (long) (totalEstimatedTime - elapsedMillis);
        }
        
        /**
         * 计算进度百分比
         * @return 进度百分比（0-100）
         */
        public double getProgressPercentage() {
            // Uses the same time / speed estimate and returns elapsed as a percentage of it; the
            // sample line gives 4780 / 4784.4 × 100 ≈ 99.9. A missing time or speed gives 0 rather
            // than -1.
            if (timeMillis <= 0 || speed <= 0) return 0;
            double totalEstimatedTime = timeMillis / speed;
            if (totalEstimatedTime <= 0) return 0;
            return (elapsedMillis / totalEstimatedTime) * 100;
        }
        
        @Override
        public String toString() {
            // The derived values are recomputed on every call, and each time goes through
            // formatTime, so missing times print as "N/A" while missing counts and rates print as
            // -1.
            return String.format(
                "FFmpegProgress[\n" +
                "  帧数: %d, FPS: %.1f, 质量: %.1f\n" +
                "  大小: %s (%d bytes)\n" +
                "  时间: %s, 已用: %s\n" +
                "  比特率: %s (%d bps)\n" +
                "  速度: %.2fx, 效率: %.2fx\n" +
                "  进度: %.1f%%, 剩余: %s\n" +
                "]",
                frame, fps, quality,
                sizeHumanReadable, sizeBytes,
                formatTime(timeMillis), formatTime(elapsedMillis),
                bitrateHumanReadable, bitrateBps,
                speed, getEfficiency(),
                getProgressPercentage(), formatTime(getEstimatedRemainingMillis())
            );
        }
        
        /**
         * 格式化时间显示
         * @param millis 毫秒数
         * @return 格式化后的时间字符串
         */
        private String formatTime(long millis) {
            // A negative input, as with the -1 marker, prints as "N/A".
            if (millis < 0) return "N/A";
            
            long seconds = millis / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            
            // Hours are not wrapped and milliseconds are dropped: 22630 ms gives "00:00:22" and
            // 90,000,000 ms gives "25:00:00".
            return String.format("%02d:%02d:%02d", hours, minutes % 60, seconds % 60);
        }
    }
    
    /**
     * 测试方法
     */
    public static void main(String[] args) {
        // 测试日志行
        String logLine = "frame=  682 fps=143 q=31.0 Lsize=    9133KiB time=00:00:22.63 bitrate=3304.7kbits/s speed=4.73x elapsed=0:00:04.78";
        
        System.out.println("=== FFmpeg日志解析测试 ===\n");
        System.out.println("原始日志: " + logLine);
        System.out.println();
        
        FFmpegProgress progress = parseProgress(logLine);
        if (progress != null) {
            System.out.println("解析结果:");
            System.out.println(progress);
            
            // 单独测试各个属性
            System.out.println("\n单独属性访问:");
            System.out.println("帧数: " + progress.getFrame());
            System.out.println("FPS: " + progress.getFps());
            System.out.println("质量: " + progress.getQuality());
            System.out.println("文件大小: " + progress.getSizeHumanReadable());
            // main can call the private formatTime because private members of a nested class are
            // accessible everywhere in the enclosing top-level class.
            System.out.println("视频时间: " + progress.formatTime(progress.getTimeMillis()));
            System.out.println("已用时间: " + progress.formatTime(progress.getElapsedMillis()));
            System.out.println("比特率: " + progress.getBitrateHumanReadable());
            System.out.println("速度: " + progress.getSpeed() + "x");
            System.out.println("处理效率: " + progress.getEfficiency() + "x");
            System.out.println("进度: " + String.format("%.1f%%", progress.getProgressPercentage()));
            System.out.println("预估剩余: " + progress.formatTime(progress.getEstimatedRemainingMillis()));
        } else {
            System.out.println("解析失败！");
        }
    }
}
