/*
 * Probes the local tools for hardware video encoding and parses their text output.
 * checkEncoderAvailable runs short ffmpeg test encodes to pick a working hardware encoder and
 * formats it as a -vcodec argument. listNvidiaGpu lists the GPUs that nvidia-smi reports. Both
 * start external processes through Runtime.exec and print exceptions instead of throwing them.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaUtil {

    /**
     * Tries the suffixes nvenc, amf and qsv in that order and keeps the first whose test printed
     * no known error. For example, codeType h264 with nvenc failing and amf passing gives "-vcodec
     * h264_amf". If none pass, or an exception stops the loop, defaultCoderName is used, and a
     * null or empty default gives an empty string.
     */
    public static String checkEncoderAvailable(String media, String codeType, String defaultCoderName, String outputFormat) {
        String vcodecName = null;
        List<String> encoders = new ArrayList<>();
        encoders.addAll(Arrays.asList("nvenc", "amf", "qsv"));
        try {
            // Iterates over an array copy, so removing s from encoders inside the loop is allowed.
            for (String s : encoders.toArray(new String[encoders.size()])) {
                // Encodes only 0.1 seconds of the media to standard output, which keeps each probe
                // short.
                String[] decoderTest = {"ffmpeg", "-i", media, "-vcodec", codeType + "_" + s, "-t", "0.1", "-f", outputFormat, "-"};
                Process process = Runtime.getRuntime().exec(decoderTest);
                new Thread(() -> { //由于打开了错误流，怕缓冲区塞满卡死，所以强制不断读，忽略process.getInputStream()缓冲区
                    while (true) {
                        try {
                            if (process.getInputStream().read() == -1) break;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line;
                // Stops at the first matching error line. An encoder whose stderr holds neither
                // message stays in the list.
                while ((line = br.readLine()) != null) {
                    if (line.indexOf("Error while opening encoder for output stream") != -1
                            || line.indexOf("Unknown encoder") != -1) { //探测运行出错，不能使用该编码器
                        encoders.remove(s);
                        break;
                    }
                }
                br.close();
            }
            if (!encoders.isEmpty()) vcodecName = codeType + "_" + encoders.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vcodecName == null) vcodecName = (defaultCoderName == null || defaultCoderName.isEmpty()) ? "" : defaultCoderName;
        return vcodecName.isEmpty() ? "" : "-vcodec " + vcodecName;
    }

    public static List<String> listNvidiaGpu() {
        List<String> list = new ArrayList<>();
        try {
            Process process = Runtime.getRuntime().exec("nvidia-smi -L");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
                // Keeps only lines starting with "GPU " and prints all lines. On an IOException,
                // whatever was collected so far is returned, possibly an empty list.
                if (line.startsWith("GPU ")) list.add(line);
            }
            br.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }
}
