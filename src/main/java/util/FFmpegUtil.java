package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 利用ffmpeg执行各种媒体编解码的工具类
 */
public class FFmpegUtil {

    /**
     * 将一种格式编码为另一种格式的媒体数据
     * @param inputData 媒体数据输入流，输入流结束时，FFMpeg进程执行结束
     * @param inputFormat 媒体数据格式
     * @param outputData 媒体数据输出流，FFMpeg进程执行结束后，输出流输出结束
     * @param outputFormat 媒体数据格式
     * @throws IOException
     */
    public static void mediaEncode(InputStream inputData, String inputFormat, OutputStream outputData, String outputFormat) throws IOException {
        // 以参数数组方式启动，格式参数不会被拆分为额外的命令行参数
        Process ffmpegProcess = Runtime.getRuntime().exec(new String[]{"ffmpeg", "-f", inputFormat, "-i", "-", "-f", outputFormat, "-"});

        // The input is written on a separate thread while this thread drains stdout, so neither
        // pipe can fill and block the other.
        OutputStream ffmpegWriter = ffmpegProcess.getOutputStream();
        IOException[] writeError = new IOException[1];
        Thread writer = new Thread(()->{
            int bytesRead;
            byte[] buffer = new byte[1024 * 1024];
            // Closing stdin, also after a read or write failure, signals end of input to ffmpeg;
            // without it ffmpeg keeps waiting and the read loop below never sees -1.
            try (ffmpegWriter) {
                while ((bytesRead = inputData.read(buffer)) != -1) {
                    ffmpegWriter.write(buffer, 0, bytesRead);
                    ffmpegWriter.flush();
                }
            } catch (IOException e) {
                // A read or write failure is thrown to the caller once ffmpeg has ended.
                writeError[0] = e;
            }
        });
        writer.start();

        // ffmpeg's log goes to stderr: it is drained so that a full pipe cannot stall the process.
        new Thread(() -> {
            try {
                ffmpegProcess.getErrorStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException ignored) {
            }
        }).start();

        InputStream ffmpegReader = ffmpegProcess.getInputStream();
        byte[] buffer = new byte[1024 * 1024];
        int bytesRead;
        while ((bytesRead = ffmpegReader.read(buffer)) != -1) {
            outputData.write(buffer, 0, bytesRead);
            outputData.flush();
        }


        ffmpegReader.close();
        // This runs only after stdout reaches EOF. A failed encode (exit status not 0) or a failed
        // input is thrown.
        try {
            int exitCode = ffmpegProcess.waitFor();
            if (exitCode != 0) {
                throw new IOException("ffmpeg 执行失败，退出码: " + exitCode);
            }
            writer.join();
            if (writeError[0] != null) {
                throw writeError[0];
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            ffmpegProcess.destroyForcibly();
        }
    }
}
