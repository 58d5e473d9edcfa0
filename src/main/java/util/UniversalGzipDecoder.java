/*
 * Turns an input string into readable text. tryBase64Decode yields bytes, recursiveGzipDecompress
 * removes up to five GZIP layers, and smartBytesToString chooses among more GZIP unwrapping, a
 * protobuf field dump and UTF-8 text with a hex tail. Protobuf bytes are dumped first through
 * UnknownFieldSet; if that throws, a hand-written wire-format walker takes over. Length-delimited
 * payloads go to processEmbeddedData, which calls the same detectors again, so nested data is
 * expanded depth first. The walkers share the static readVarintPos cursor, and decodeUniversalData
 * returns any failure as a message string instead of throwing.
 */
package util;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Every member is static. The class holds no instance state; the only mutable state is the shared
 * readVarintPos cursor.
 */
public class UniversalGzipDecoder {

    /**
     * 主要解码方法 - 支持Base64和原始二进制数据
     */
    public static String decodeUniversalData(String base64OrData) {
        // Every stage runs inside one try, so any exception becomes the returned "解码失败" string. A
        // null input fails here at the first length() call and comes back as that message.
        try {
            System.out.println("=== 开始解码数据 ===");
            System.out.println("输入长度: " + base64OrData.length());
            // Previews are cut to 100 characters plus "..." so long inputs do not flood the log.
            System.out.println("输入预览: " + (base64OrData.length() > 100 ?
                    base64OrData.substring(0, 100) + "..." : base64OrData));

            // 首先尝试Base64解码
            byte[] rawData = tryBase64Decode(base64OrData);
            System.out.println("Base64解码后长度: " + rawData.length);
            // Math.min keeps the header dump to the real size, so a 5-byte array prints 5 bytes
            // instead of being zero-padded to 16.
            System.out.println("数据头(16字节): " + bytesToHex(Arrays.copyOf(rawData,
                    Math.min(16, rawData.length))));

            // 递归解压GZIP数据
            byte[] decompressedData = recursiveGzipDecompress(rawData);
            // A change in length is taken as the sign that a layer was removed.
            // recursiveGzipDecompress hands back the same array when it found no GZIP or hit an
            // error.
            if (decompressedData.length != rawData.length) {
                System.out.println("GZIP解压后长度: " + decompressedData.length);
                System.out.println("解压后数据头: " + bytesToHex(Arrays.copyOf(decompressedData,
                        Math.min(16, decompressedData.length))));
            }

            // 智能转换为字符串
            String result = smartBytesToString(decompressedData);
            // smartBytesToString checks for GZIP again, so data still compressed after the
            // five-layer cap is unwrapped there.
            System.out.println("最终结果长度: " + result.length());
            System.out.println("结果预览: " + (result.length() > 200 ?
                    result.substring(0, 200) + "..." : result));
            System.out.println("=== 解码完成 ===\n");

            return result;

        } catch (Exception e) {
            // The error text is returned as an ordinary result, so callers can tell failure from
            // content only by this prefix.
            String errorMsg = "解码失败: " + e.getMessage();
            System.err.println(errorMsg);
            e.printStackTrace();
            return errorMsg;
        }
    }

    /**
     * 尝试Base64解码（如果失败则返回原始字节）
     */
    private static byte[] tryBase64Decode(String input) {
        // 先检查是否像Base64（如果不像Base64，直接返回原始字节）
        if (isLikelyBase64(input)) {
            // This runs only when isLikelyBase64 accepted the form. The basic decoder still throws
            // IllegalArgumentException on input it rejects, and the catch below then drops to raw
            // bytes.
            try {
                byte[] decoded = Base64.getDecoder().decode(input);
                System.out.println("Base64解码成功，解码后长度: " + decoded.length);
                return decoded;
            } catch (IllegalArgumentException e) {
                // Both the not-Base64 path and the failed-decode path end in the UTF-8 bytes of
                // the string itself, so this method never throws for a non-null input.
                System.out.println("Base64解码失败，使用原始字符串: " + e.getMessage());
            }
        }
        // 不是Base64或解码失败，使用原始字节
        return input.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 判断字符串是否强像Base64
     */
    private static boolean isStrongBase64Indicator(String str) {
        // Strings under 8 characters are never treated as strong Base64, however they look.
        if (str == null || str.length() < 8) {
            return false;
        }

        // Base64的特征：只包含A-Z, a-z, 0-9, +, /, =
        int base64Chars = 0;
        int otherChars = 0;

        for (char c : str.toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
                    (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=') {
                base64Chars++;
            } else {
                otherChars++;
            }
        }

        // 如果95%以上的字符都是Base64字符集，才认为是Base64
        double base64Ratio = (double) base64Chars / str.length();
        // The ratio must be strictly above 0.95. For example, 20 characters with one space give
        // 19/20 = 0.95, which returns false.
        return base64Ratio > 0.95;
    }

    /**
     * 递归解压GZIP数据
     */
    private static byte[] recursiveGzipDecompress(byte[] data) {
        // The try wraps the whole loop. If layer two fails, the original input comes back, not the
        // output of layer one.
        try {
            byte[] currentData = data;
            int decompressCount = 0;
            // At most five layers are removed here. The loop also stops as soon as the current
            // bytes no longer start with the GZIP magic.
            final int MAX_RECURSION = 5;

            while (decompressCount < MAX_RECURSION && isGzipData(currentData)) {
                System.out.println("发现GZIP数据，进行第 " + (decompressCount + 1)
                        + " 层解压");
                currentData = decompressGzip(currentData);
                decompressCount++;
            }

            if (decompressCount > 0) {
                System.out.println("共解压 " + decompressCount + " 层GZIP");
            }

            return currentData;

        } catch (Exception e) {
            System.out.println("GZIP解压失败，返回原始数据: " + e.getMessage());
            return data;
        }
    }
    /**
     * Returns a Chinese label rather than parsed data. Checks run in order: GZIP magic, zlib
     * header, strict protobuf, printable ASCII ratio, then braces and angle brackets. The first
     * match wins.
     */
    private static String detectBinaryFormat(byte[] data) {
        // Fewer than 8 bytes are labelled unknown before any header check, so even a short GZIP
        // header gets that label.
        if (data.length < 8) {
            return "未知二进制数据";
        }

        // 检查常见二进制格式头
        if (data[0] == 0x1F && data[1] == (byte)0x8B) {
            return "GZIP数据";
        }

        // 0x78 followed by 0x01, 0x9C or 0xDA are the usual zlib header pairs for the different
        // compression levels.
        if (data[0] == 0x78 && (data[1] == 0x01 || data[1] == (byte)0x9C || data[1] == (byte)0xDA)) {
            return "ZLIB压缩数据";
        }

        if (isLikelyProtobufStrict(data)) {
            return "内嵌Protobuf";
        }

        // 检查是否主要是可打印的ASCII字符
        int printable = 0;
        for (byte b : data) {
            if (b >= 32 && b <= 126) printable++;
        }
        double printableRatio = (double) printable / data.length;
        // ASCII-heavy data stops here, so typical JSON or XML text gets the ASCII label. The JSON
        // and XML checks below are reached only when at most 70 percent of bytes are printable.
        if (printableRatio > 0.7) {
            return "主要包含ASCII字符";
        }

        // 检查是否是文本格式
        String asText = new String(data, StandardCharsets.UTF_8);
        if (asText.contains("{") && asText.contains("}")) {
            return "可能包含JSON";
        }
        if (asText.contains("<") && asText.contains(">")) {
            return "可能包含XML";
        }

        return "二进制数据";
    }
    /**
     * 格式化输出十六进制和ASCII的详细显示
     */
    private static String formatAsHexAndAsciiDetailed(byte[] data, int maxBytes) {
        // Produces a hex dump with 16 bytes per row: a 4-digit hex offset, the hex column, then an
        // ASCII column. Only the first maxBytes bytes are shown.
        if (data == null || data.length == 0) {
            return "[空数据]";
        }

        StringBuilder result = new StringBuilder();
        int bytesToShow = Math.min(data.length, maxBytes);

        result.append("显示前 ").append(bytesToShow).append(" 字节 (总共 ").append(data.length).append(" 字节)\n");

        // Example: 40 bytes with maxBytes 20 gives rows at offsets 0000 and 0010. The second row
        // shows 4 bytes and 12 blank slots, and the trailer notes the truncation.
        for (int i = 0; i < bytesToShow; i += 16) {
            // 偏移地址
            result.append(String.format("%04x: ", i));

            // 十六进制
            for (int j = 0; j < 16; j++) {
                if (i + j < bytesToShow) {
                    // With %02x a byte prints as two unsigned hex digits, so 0x8B appears as "8b"
                    // and not as a negative number.
                    result.append(String.format("%02x ", data[i + j]));
                } else {
                    // Three spaces stand in for each missing byte so the ASCII column of a short
                    // last row lines up with the rows above.
                    result.append("   ");
                }
            }

            // 分隔符
            result.append(" ");

            // ASCII字符
            for (int j = 0; j < 16; j++) {
                if (i + j < bytesToShow) {
                    byte b = data[i + j];
                    char c = (char) (b & 0xFF); // 按无符号字节转换
                    if (c >= 32 && c <= 126) {
                        result.append(c);
                    } else {
                        result.append(".");
                    }
                }
            }
            result.append("\n");
        }

        if (data.length > maxBytes) {
            result.append("... (只显示前").append(maxBytes).append("字节，总共")
                    .append(data.length).append("字节)\n");
        }

        return result.toString();
    }
    /**
     * 检查字节数组是否是合法的UTF-8字符串
     */
    private static boolean isValidUtf8(byte[] data) {
        // Decoding swaps malformed sequences for U+FFFD, which re-encodes as EF BF BD. Any invalid
        // input therefore comes back different. For example, the single byte FF becomes three
        // bytes, and the method returns false.
        try {
            String test = new String(data, StandardCharsets.UTF_8);
            // 简单验证：重新编码后应该和原数据一致
            byte[] reencoded = test.getBytes(StandardCharsets.UTF_8);
            return Arrays.equals(data, reencoded);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断字符串是否有意义（不是随机乱码）
     */
    private static boolean isMeaningfulText(String text) {
        // Text under 10 characters is never meaningful. Longer text passes when at least half its
        // characters are letters, digits, CJK ideographs or one of the listed punctuation marks.
        if (text == null || text.length() < 10) {
            return false;
        }

        // 检查有多少有意义的字符（字母、数字、中文、标点）
        int meaningfulChars = 0;
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) ||
                    Character.isIdeographic(c) ||  // 中文字符
                    (c >= 0x4E00 && c <= 0x9FFF) || // 中文统一表意文字
                    ".,;:!?()-[]{}'\" \t\n\r@:/\\_-#$%&*+=<>".indexOf(c) >= 0) {
                meaningfulChars++;
            }
        }

        // 如果有50%以上是有意义字符，认为有意义
        return meaningfulChars >= text.length() * 0.5;
    }
    /**
     * 手动解析Protobuf字段
     */
    private static String parseProtobufManually(byte[] data) {
        // Walks the protobuf wire format without a schema and writes one line per field. Each
        // value is consumed by wire type: varint, 8 bytes, a length-prefixed payload, or 4 bytes.
        StringBuilder result = new StringBuilder();
        result.append("=== 手动Protobuf解析 ===\n");
        result.append("数据长度: ").append(data.length).append(" 字节\n\n");

        try {
            int pos = 0;
            int fieldCount = 0;

            // At most 100 fields are listed, so a long or misread stream still ends.
            while (pos < data.length && fieldCount < 100) { // 限制字段数量避免无限循环
                // 读取字段标识
                long fieldInfoLong = readVarint(data, pos);
                // Tags above Integer.MAX_VALUE cannot be split into field number and wire type as
                // an int, so the walk stops there.
                if (fieldInfoLong > Integer.MAX_VALUE) {
                    result.append("字段标识过大\n");
                    break;
                }
                int fieldInfo = (int) fieldInfoLong;
                // readVarintPos holds the index just past the varint just read, so it must be
                // copied before any other readVarint call.
                pos = readVarintPos;

                // The low three bits of the tag are the wire type, and the rest is the field
                // number. For example, byte 0x12 is field 2, wire type 2.
                int fieldNumber = fieldInfo >>> 3;
                int wireType = fieldInfo & 0x07;

                result.append("字段[").append(fieldNumber).append("] 类型:").append(wireType);

                // 根据wireType解析值
                try {
                    switch (wireType) {
                        case 0: // Varint
                            long varintValue = readVarint(data, pos);
                            pos = readVarintPos;
                            result.append(" Varint值: ").append(varintValue);
                            break;

                        case 1: // 64-bit
                            // If fewer than 8 bytes remain, nothing is appended and pos stays at
                            // the value's start. The next pass then reads those bytes as a tag.
                            if (pos + 8 <= data.length) {
                                long fixed64 = bytesToLong(data, pos);
                                result.append(" 64位值: ").append(fixed64);
                                pos += 8;
                            }
                            break;

                        case 2: // Length-delimited
                            long lengthLong = readVarint(data, pos);
                            if (lengthLong > Integer.MAX_VALUE) {
                                result.append(" 长度值过大");
                                break;
                            }
                            int length = (int) lengthLong;
                            pos = readVarintPos;

                            result.append(" 长度:").append(length);
                            // A zero length or a payload running past the end is only labelled. In
                            // that case pos is left just after the length varint.
                            if (length > 0 && pos + length <= data.length) {
                                byte[] innerData = Arrays.copyOfRange(data, pos, pos + length);

                                // 尝试解析为文本
                                String text = new String(innerData, StandardCharsets.UTF_8);
                                String cleaned = cleanTextContent(text);

                                // Any payload that keeps visible characters after cleaning is
                                // shown as text. Only payloads that clean down to nothing are
                                // probed for GZIP or nested protobuf.
                                if (!cleaned.trim().isEmpty()) {
                                    result.append(" 文本: ").append(cleaned);
                                } else {
                                    // 检查内嵌结构
                                    if (isGzipData(innerData)) {
                                        result.append(" [内嵌GZIP]");
                                    } else if (isLikelyProtobufStrict(innerData)) {
                                        result.append(" [内嵌Protobuf]");
                                    } else {
                                        result.append(" [二进制数据]");
                                    }
                                }

                                pos += length;
                            }
                            break;

                        case 5: // 32-bit
                            if (pos + 4 <= data.length) {
                                int fixed32 = bytesToInt(data, pos);
                                result.append(" 32位值: ").append(fixed32);
                                pos += 4;
                            }
                            break;

                        default:
                            result.append(" 未知类型");
                            break;
                    }
                } catch (Exception e) {
                    // Errors while reading one value, such as a truncated varint, are noted on
                    // that field's line, and the walk goes on from the current pos.
                    result.append(" 解析错误: ").append(e.getMessage());
                }

                result.append("\n");
                fieldCount++;

                // 安全检查
                if (pos >= data.length) break;
            }

            // The unread count covers bytes left when the field limit or an early break ended the
            // loop.
            if (pos < data.length) {
                result.append("\n... 还有 ").append(data.length - pos).append(" 字节未解析\n");
            }

        } catch (Exception e) {
            result.append("解析过程中出错: ").append(e.getMessage()).append("\n");
        }

        return result.toString();
    }
    /**
     * 使用混合Protobuf解析方法（带重试和降级）
     */
    private static String parseProtobufAndExtractContent(byte[] data) {
        // parseProtobufWithOfficialLibrary builds its own buffer, so when it throws, nothing
        // partial has been added here. Only the fallback header and the hybrid dump follow.
        StringBuilder result = new StringBuilder();

        try {
            // 首先尝试官方解析
            result.append(parseProtobufWithOfficialLibrary(data));
        } catch (Exception e) {
            result.append("=== Protobuf混合解析 ===\n");
            result.append("官方库解析失败: ").append(e.getMessage()).append("\n");
            result.append("尝试使用混合方法解析...\n\n");

            // 降级到混合解析
            result.append(parseProtobufHybrid(data));
        }

        return result.toString();
    }

    /**
     * Same wire walk as the manual parser, but truncated values are reported, payloads are passed
     * to processEmbeddedData for decompression and recursive parsing, and a failing field is
     * skipped by moving ahead one byte.
     */
    private static String parseProtobufHybrid(byte[] data) {
        StringBuilder result = new StringBuilder();
        result.append("数据长度: ").append(data.length).append(" 字节\n\n");

        try {
            int pos = 0;
            int fieldCount = 0;

            while (pos < data.length && fieldCount < 100) {
                try {
                    // 读取字段标识
                    long fieldInfoLong = readVarint(data, pos);
                    if (fieldInfoLong > Integer.MAX_VALUE) {
                        result.append("字段标识过大，停止解析\n");
                        break;
                    }
                    int fieldInfo = (int) fieldInfoLong;
                    pos = readVarintPos;

                    int fieldNumber = fieldInfo >>> 3;
                    int wireType = fieldInfo & 0x07;

                    result.append("字段[").append(fieldNumber).append("] 类型:").append(wireType);

                    // 根据wireType解析
                    switch (wireType) {
                        case 0: // Varint
                            long varintValue = readVarint(data, pos);
                            pos = readVarintPos;
                            result.append(" Varint值: ").append(varintValue);
                            break;

                        case 1: // 64-bit
                            if (pos + 8 <= data.length) {
                                long fixed64 = bytesToLong(data, pos);
                                result.append(" 64位值: ").append(fixed64);
                                pos += 8;
                            } else {
                                result.append(" 数据不完整");
                            }
                            break;

                        case 2: // Length-delimited
                            long lengthLong = readVarint(data, pos);
                            if (lengthLong > Integer.MAX_VALUE) {
                                result.append(" 长度值过大");
                                break;
                            }
                            int length = (int) lengthLong;
                            pos = readVarintPos;

                            result.append(" 长度:").append(length);

                            // Valid payloads are sliced out and classified. The position then
                            // skips the whole payload, whatever processEmbeddedData found inside
                            // it.
                            if (length > 0 && pos + length <= data.length) {
                                byte[] innerData = Arrays.copyOfRange(data, pos, pos + length);
                                result.append(processEmbeddedData(innerData, fieldNumber));
                                pos += length;
                            } else {
                                result.append(" 长度无效或数据不完整");
                            }
                            break;

                        case 5: // 32-bit
                            if (pos + 4 <= data.length) {
                                int fixed32 = bytesToInt(data, pos);
                                result.append(" 32位值: ").append(fixed32);
                                pos += 4;
                            } else {
                                result.append(" 数据不完整");
                            }
                            break;

                        default:
                            result.append(" 未知类型");
                            break;
                    }

                    result.append("\n");
                    fieldCount++;

                } catch (Exception fieldError) {
                    // The error is written onto the current field's line. pos is wherever the
                    // failing read left it, which is after the tag if the tag was read.
                    result.append(" 字段解析错误: ").append(fieldError.getMessage()).append("\n");
                    // 跳过当前字段，尝试下一个
                    if (pos >= data.length) break;
                    // Moving ahead one byte makes each failure consume input. For example, a tag
                    // read that leaves pos at 5 followed by a failing value read resumes at 6.
                    pos++; // 简单前进，避免无限循环
                }

                if (pos >= data.length) break;
            }

            // Leftover bytes are counted and shown as hex, up to 100 of them, to help spot where
            // the walk lost alignment.
            if (pos < data.length) {
                result.append("\n... 还有 ").append(data.length - pos).append(" 字节未解析\n");

                // 显示剩余数据的十六进制
                result.append("剩余数据十六进制: ")
                        .append(bytesToHex(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + 100))))
                        .append("\n");
            }

        } catch (Exception e) {
            result.append("解析过程中出错: ").append(e.getMessage()).append("\n");
        }

        return result.toString();
    }

    // 提取嵌入数据处理逻辑
    private static String processEmbeddedData(byte[] data, int fieldNumber) {
        // Classifies one payload in fixed order: GZIP, strict protobuf, valid UTF-8, then raw
        // binary. Nested output is indented by 6 spaces for headings and 8 for content, so the
        // depth shows in the dump.
        StringBuilder result = new StringBuilder();

        if (isGzipData(data)) {
            result.append(" [内嵌GZIP数据]");
            try {
                // The decompressed bytes go back through smartBytesToString. That may reach
                // protobuf parsing again and come back here for deeper payloads.
                byte[] decompressed = decompressGzip(data);
                result.append("\n").append(indentText("✓ GZIP解压成功，长度: " + decompressed.length + " 字节", 6));

                // 递归处理解压后的数据
                String innerContent = smartBytesToString(decompressed);
                result.append("\n").append(indentText("解压内容:", 6));
                result.append("\n").append(indentText(innerContent, 8));

            } catch (Exception e) {
                result.append(" ❌ GZIP解压失败: ").append(e.getMessage());
            }
        } else if (isLikelyProtobufStrict(data)) {
            // The library parser is tried first. Any exception, including the wrapped parse
            // failure, switches to the hybrid walker for this payload only.
            try {
                result.append(" [内嵌Protobuf]");
                String innerContent = parseProtobufWithOfficialLibrary(data);
                result.append("\n").append(indentText("内嵌Protobuf内容:", 6));
                result.append("\n").append(indentText(innerContent, 8));
            } catch (Exception e) {
                result.append(" [内嵌Protobuf-混合解析]");
                String innerContent = parseProtobufHybrid(data);
                result.append("\n").append(indentText("内嵌内容:", 6));
                result.append("\n").append(indentText(innerContent, 8));
            }
        } else if (isValidUtf8(data)) {
            // Reached only when the bytes round-trip as UTF-8. isHighQualityText then decides
            // whether they are shown as text or flagged as low quality.
            String text = new String(data, StandardCharsets.UTF_8);
            if (isHighQualityText(text)) {
                result.append(" 文本: ").append(text);
            } else {
                result.append(" [UTF-8但质量较低]");
                // Low-quality text longer than 200 characters is cut to a 200-character preview.
                if (text.length() > 200) {
                    result.append(" 预览: ").append(text.substring(0, 200)).append("...");
                } else {
                    result.append(" 内容: ").append(text);
                }
            }
        } else {
            result.append(" [二进制数据]");
            // Binary payloads show up to 50 bytes of hex, with "..." when cut.
            if (data.length <= 50) {
                result.append(" 十六进制: ").append(bytesToHex(data));
            } else {
                result.append(" 十六进制预览: ").append(bytesToHex(Arrays.copyOf(data, 50))).append("...");
            }
        }

        return result.toString();
    }

    private static String parseProtobufWithOfficialLibrary(byte[] data) {
        StringBuilder result = new StringBuilder();

        // UnknownFieldSet parses any wire-format bytes without a schema and groups each field
        // number's values into lists by wire type. Only the varint, fixed32, fixed64 and
        // length-delimited lists are printed.
        try {
            // 使用UnknownFieldSet解析，能处理未知字段
            UnknownFieldSet fields = UnknownFieldSet.parseFrom(data);
            result.append("字段数量: ").append(fields.asMap().size()).append("\n");

            for (Map.Entry<Integer, UnknownFieldSet.Field> entry : fields.asMap().entrySet()) {
                int fieldNumber = entry.getKey();
                UnknownFieldSet.Field field = entry.getValue();

                result.append("字段[").append(fieldNumber).append("]:\n");

                // 输出各种类型的值
                if (!field.getVarintList().isEmpty()) {
                    result.append("  Varint值: ");
                    for (long value : field.getVarintList()) {
                        result.append(value).append(" ");
                    }
                    result.append("\n");
                }

                if (!field.getFixed32List().isEmpty()) {
                    result.append("  32位值: ");
                    for (int value : field.getFixed32List()) {
                        result.append(value).append(" ");
                    }
                    result.append("\n");
                }

                if (!field.getFixed64List().isEmpty()) {
                    result.append("  64位值: ");
                    for (long value : field.getFixed64List()) {
                        result.append(value).append(" ");
                    }
                    result.append("\n");
                }

                // 处理长度分隔字段（包括嵌套Protobuf和文本）
                if (!field.getLengthDelimitedList().isEmpty()) {
                    result.append("  长度分隔字段 (")
                            .append(field.getLengthDelimitedList().size()).append("个):\n");

                    int counter = 0;
                    for (ByteString byteString : field.getLengthDelimitedList()) {
                        counter++;
                        // Each length-delimited value is turned into a byte array and classified
                        // separately, so repeated entries of one field get numbered lines.
                        byte[] fieldData = byteString.toByteArray();
                        result.append("    [").append(counter).append("] 长度:").append(fieldData.length);

                        // 智能解析每个长度分隔字段
                        result.append(processEmbeddedData(fieldData, fieldNumber));
                        result.append("\n");
                    }
                }

                result.append("\n");
            }

        } catch (InvalidProtocolBufferException e) {
            // The checked parse error is wrapped unchecked. Callers catch Exception and fall back
            // to parseProtobufHybrid.
            throw new RuntimeException("Protobuf解析失败: " + e.getMessage(), e);
        }

        return result.toString();
    }

    /**
     * 智能字节转字符串（支持多层GZIP、Protobuf等）
     */
    private static String smartBytesToString(byte[] data) {
        // Empty or null input gives the fixed empty-data label instead of an empty string.
        if (data == null || data.length == 0) {
            return "[空数据]";
        }

        System.out.println("智能解析数据，长度: " + data.length + " 字节");

        // 1. 检查是否是GZIP数据
        if (isGzipData(data)) {
            // Decompresses and recurses on the result, so stacked GZIP layers keep unwrapping
            // while each one starts with the magic bytes. A failed layer reports the error with up
            // to 100 bytes of hex.
            try {
                System.out.println("✓ 检测到GZIP数据，进行解压");
                byte[] decompressed = decompressGzip(data);
                System.out.println("✓ GZIP解压成功，长度: " + decompressed.length + " 字节");
                // 递归调用处理解压后的数据
                return smartBytesToString(decompressed);
            } catch (Exception e) {
                System.out.println("❌ GZIP解压失败: " + e.getMessage());
                return "GZIP解压失败: " + e.getMessage() + "\n原始数据: " +
                        bytesToHex(Arrays.copyOf(data, Math.min(100, data.length)));
            }
        }

        // 2. 检查是否是Protobuf格式
        if (isLikelyProtobufStrict(data)) {
            // The protobuf check runs before the text check, so bytes that pass both are dumped as
            // protobuf fields.
            System.out.println("✓ 检测到Protobuf格式数据");
            return parseProtobufAndExtractContent(data);
        }

        // 3. 尝试作为UTF-8文本解析
        String utf8Text = new String(data, StandardCharsets.UTF_8);
        if (isHighQualityText(utf8Text)) {
            System.out.println("✓ 检测到高质量UTF-8文本");
            return "文本内容:\n" + utf8Text;
        }

        // 4. 如果以上都不是，输出UTF-8内容并附十六进制参考
        System.out.println("⚠ 检测到UTF-8文本（可能包含特殊字符）");
        // The fallback always returns the UTF-8 decoding, even with replacement characters, plus
        // hex of the first 200 bytes for reference.
        return "UTF-8内容:\n" + utf8Text +
                "\n\n十六进制参考:\n" + bytesToHex(Arrays.copyOf(data, Math.min(200, data.length)));
    }

    /**
     * 对文本进行缩进
     */
    private static String indentText(String text, int spaces) {
        // Each line, including the first, gets the prefix. For example, "a\nb" with 2 spaces
        // becomes "  a\n  b". A trailing newline leaves a last line of spaces only.
        String indent = " ".repeat(spaces);
        return indent + text.replace("\n", "\n" + indent);
    }

    /**
     * 判断文本质量（避免乱码）
     */
    private static boolean isHighQualityText(String text) {
        // Characters outside both groups, such as most symbols or U+FFFD, count toward neither
        // tally. They still lower the readable ratio because the whole length is the divisor.
        if (text == null || text.isEmpty()) {
            return false;
        }

        // 检查可打印字符比例
        int readableChars = 0;
        int controlChars = 0;

        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) ||
                    Character.isIdeographic(c) ||
                    (c >= 0x4E00 && c <= 0x9FFF) || // 中文
                    ".,;:!?()-[]{}'\" \t\n\r".indexOf(c) >= 0) {
                readableChars++;
            } else if (Character.isISOControl(c)) {
                controlChars++;
            }
        }

        double readableRatio = (double) readableChars / text.length();
        double controlRatio = (double) controlChars / text.length();

        // Both bounds are strict. Ten characters with 8 readable and 1 control give 0.8 and 0.1,
        // and the result is false because 0.1 is not below 0.1.
        return readableRatio > 0.7 && controlRatio < 0.1;
    }

    /**
     * 清理文本内容
     */
    private static String cleanTextContent(String text) {
        if (text == null) return "";

        StringBuilder cleaned = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) ||
                    Character.isIdeographic(c) ||
                    (c >= 0x4E00 && c <= 0x9FFF) ||
                    ".,;:!?()-[]{}'\" \t\n\r@:/\\_-#$%&*+=<>".indexOf(c) >= 0) {
                cleaned.append(c);
            } else if (Character.isISOControl(c)) {
                cleaned.append(' '); // 控制字符替换为空格
            }
        }

        return cleaned.toString().replaceAll("\\s+", " ").trim();
    }

    // ===== 安全的Protobuf检测 =====
    private static boolean isLikelyProtobufStrict(byte[] data) {
        // Inputs under 4 bytes are rejected. Otherwise it reads up to three fields starting in the
        // first 50 bytes and accepts once two parse with a field number from 1 to 1,000,000 and
        // wire type 0, 1, 2 or 5.
        if (data.length < 4) return false;

        try {
            int pos = 0;
            int validFields = 0;

            // 检查前几个字段是否合理
            while (pos < Math.min(50, data.length) && validFields < 3) {
                long fieldInfo = readVarint(data, pos);
                int savedPos = readVarintPos;

                int fieldNumber = (int)(fieldInfo >>> 3);
                int wireType = (int)(fieldInfo & 0x07);

                // 字段号必须在合理范围内
                if (fieldNumber < 1 || fieldNumber > 1000000 || wireType > 5) {
                    return false;
                }

                // 尝试读取字段值
                switch (wireType) {
                    case 0: // Varint
                        readVarint(data, savedPos);
                        pos = readVarintPos;
                        break;
                    case 1: // 64-bit
                        // The fixed-width types only move pos without checking bounds. The loop
                        // condition on the first 50 bytes then ends the scan.
                        pos = savedPos + 8;
                        break;
                    case 2: // Length-delimited
                        long length = readVarint(data, savedPos);
                        // Payloads declared longer than 10 MiB, or extending past the end of the
                        // data, make the bytes count as not protobuf.
                        if (length < 0 || length > 10*1024*1024) return false; // 合理长度
                        pos = readVarintPos + (int)length;
                        if (pos > data.length) return false;
                        break;
                    case 5: // 32-bit
                        pos = savedPos + 4;
                        break;
                    default:
                        return false;
                }

                validFields++;
            }

            return validFields >= 2; // 至少要有2个有效字段

        } catch (Exception e) {
            return false;
        }
    }

    // ===== Varint读取辅助方法 =====
    private static int readVarintPos = 0;

    /**
     * Decodes a little-endian base-128 varint: each byte adds its low 7 bits, and a set high bit
     * means another byte follows. For example, 96 01 gives 0x16 + (1 << 7) = 150, and the cursor
     * is set to startPos + 2.
     */
    private static long readVarint(byte[] data, int startPos) {
        long result = 0;
        int shift = 0;
        int pos = startPos;

        while (pos < data.length) {
            byte b = data[pos++];
            result |= (long)(b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                readVarintPos = pos;
                return result;
            }
            shift += 7;
            // Up to ten bytes are accepted. If the tenth still has the continuation bit, shift
            // reaches 70 and the read fails.
            if (shift >= 64) {
                throw new RuntimeException("Varint太大");
            }
        }
        // Running off the end while the continuation bit is set throws, and callers treat that as
        // truncated data.
        throw new RuntimeException("不完整的Varint");
    }

    /**
     * Assembles 8 bytes little-endian. Positions past the end count as zero, so 01 followed by
     * nothing yields 1.
     */
    private static long bytesToLong(byte[] data, int startPos) {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            if (startPos + i < data.length) {
                result |= ((long)(data[startPos + i] & 0xFF)) << (i * 8);
            }
        }
        return result;
    }

    /**
     * The 4-byte little-endian counterpart of bytesToLong. Missing trailing bytes count as zero,
     * and a high byte of 0x80 or more gives a negative int.
     */
    private static int bytesToInt(byte[] data, int startPos) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            if (startPos + i < data.length) {
                result |= (data[startPos + i] & 0xFF) << (i * 8);
            }
        }
        return result;
    }

    /**
     * 判断字符串是否可能是Base64
     */
    private static boolean isLikelyBase64(String str) {
        // Accepts a non-blank string whose length is a multiple of 4, made only of the standard
        // alphabet with at most two trailing '=' characters, and using at least two character
        // classes. Line breaks, spaces and the URL-safe '-' or '_' fail the pattern, so such input
        // is used as raw bytes.
        if (str == null || str.trim().isEmpty()) {
            return false;
        }

        // Base64的长度必须是4的倍数
        if (str.length() % 4 != 0) {
            return false;
        }

        // Base64字符集：A-Z, a-z, 0-9, +, /, =
        String base64Pattern = "^[a-zA-Z0-9+/]*={0,2}$";
        if (!str.matches(base64Pattern)) {
            return false;
        }

        // 并且要有足够的混合字符（不只是字母）
        boolean hasUpper = str.matches(".*[A-Z].*");
        boolean hasLower = str.matches(".*[a-z].*");
        boolean hasDigit = str.matches(".*[0-9].*");
        boolean hasPlusSlash = str.contains("+") || str.contains("/");

        // 至少要有2种不同的字符类型才认为是Base64
        int typeCount = 0;
        if (hasUpper) typeCount++;
        if (hasLower) typeCount++;
        if (hasDigit) typeCount++;
        if (hasPlusSlash) typeCount++;

        // Example: "ABCD" has only uppercase letters, one class, and is rejected. "SGVs" mixes
        // upper and lower case and is accepted.
        return typeCount >= 2;
    }

    /**
     * 检查字节数组是否是GZIP格式
     */
    public static boolean isGzipData(byte[] data) {
        // Only the two-byte GZIP magic 1F 8B is checked. A matching header with a damaged body is
        // found out only when decompressGzip throws.
        return data.length >= 2 &&
                (data[0] == (byte) 0x1F) &&
                (data[1] == (byte) 0x8B);
    }

    /**
     * Cap of 10 MiB on the output of any single decompression.
     */
    private static final int MAX_DECOMPRESSED_SIZE = 10 * 1024 * 1024;

    private static byte[] decompressGzip(byte[] compressedData) throws Exception {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
             GZIPInputStream gzipIn = new GZIPInputStream(bis);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            int len;
            // Each chunk is checked before it is written, so the output never exceeds the cap. For
            // example, 10,485,000 bytes already held plus a 1,024-byte chunk passes 10,485,760,
            // and the read throws.
            while ((len = gzipIn.read(buffer)) > 0) {
                if (out.size() + len > MAX_DECOMPRESSED_SIZE) {
                    throw new IOException("解压后数据过大，超过 " + MAX_DECOMPRESSED_SIZE + " 字节");
                }
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    /**
     * Two lowercase hex digits per byte, printed unsigned and separated by single spaces. The
     * trailing space is trimmed, and an empty array gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString().trim();
    }

    /**
     * 测试方法
     */
    public static void main(String[] args) {
        // Fixed sample inputs that exercise the decoding paths, including non-Base64 text, short
        // Base64 strings and a long Base64 payload.
        String[] testCases = {
                // 原始UTF-8字符串
                "你的base64编码数据在这里",

                // Base64编码的GZIP数据
                "H4sIAAAAAAAA/ytJLS4BAAx+f9gEAAAA",

                // 简单文本
                "SGVsbG8gV29ybGQh", // "Hello World!" 的Base64
                "5L2g5aW977yM5LiW55WM77yB", // "你好，世界！" 的Base64

                "CGIQqqemiqS/8YFbGLhFIAgqFQoNY29tcHJlc3NfdHlwZRIEZ3ppcCpvCg9pbS1pbnRlcm5hbF9leHQSXGludGVybmFsX3NyYzpwdXNoc2VydmVyfGZpcnN0X3JlcV9tczoxNzYxMjMxMTI0MjM0fHdzc19tc2dfdHlwZTpyfHdyZHNfdjo3NTY0NDMwMjkzMDI1Njk2NTE1KkwKCWltLWN1cnNvchI/dC0xNzYxMjMxMTc3Nzk5X3ItNzU2NDQzMDMwNTkxMDc4NjM3Nl9kLTc1NjQ0MzAwODI1NzIyODgwMDBfdS0xKhcKBmltLW5vdxINMTc2MTIzMTE3Nzc5OSorCg5pbS1saXZlX2N1cnNvchIZZC03NTY0NDMwMDgyNTcyMjg4MDAwX3UtMTICcGI6A21zZ0KKBx+LCAAAAAAAAP/smr2PG0UYxhUFCWUpcjqak0VxWmm3iGLvfHg/bGkFKbBCJApoaECj8e7Yu3e7M8vMrI3FUYCIkKJArkDQXJMgTkcXPotwJSUVVPTEyh8BEhr7lBwUJ6ocQiO5sN99Zt6d93n0K0Z2frzhuG+wcUaVfp3y3apU+rpo5ctcS8oz9ipTik7Z5q0bzrV/I9y4d/TLN+9/tf9nsXXrs5vfff/1b38U2/t3jm/fxeDC5k+vOB1ny3nOufTw/p3l5z8sDw86T746Lzgd8+z3Bw+W9z9dHh5sXOw8+bF5xsrNM1d2PrrkfHjJed65/PDLbx99cXP5ydGjj/eXhwfbz26wK8fPvOsqWjEiKd8letEwd3iqABGBIAlj9+ppFR0TTmuj/MeWRpYVrKZmE1WJjFbDIJiv50aqBX9nVrL5i62s0kLrRnn4modGHhpVk+6JqqtEKzOW5byrheqNF5pNWbYrepmoPTQS4x0PjUy1O21lfqL20OhkuYdGbK003Tw0mrBVX2KqNZMZI1U5Y6SRIm8zvTqQh0Y1LbmHRprVTUU16+0ovxI0J5pKkQLfzCVtRNM2fsHKaaFJY7biOoUA+PMy18XfKqJhnFBe1lSzFPqqEHOSl3UK/Kmks1Iv0rHQWtR+QzmriMoYZ6kqRNOUfLoeskmYL6lmZN0xTSDypRA1KfM0DqM+TJJokKAYRhhBnPi01YWQ5ikGAIcAAIgT8wn9x96mEPklz1ul5cIoV976WjTklGT9ukxKIYnS5gTAveqWighOHofAHbrAfQ/9fNHa/P+xefjWyq5hEFSTqJvVPTPNcW6elplxJhDjnYDljHczHhTNTqMmYs6KuC0m40YFLDNDD0yTAAHUB32EugihAY56DZ+eRaKJJZGNqCWRtfncSTS1JLIRtSSyNp87iQpLIhtRSyJr83MhkWvviWxELYmszf9pEtl7IhtRSyJr8/mTyN4T2YhaElmbz59E9p7IRtSSyNp8dEi0de/o1/V/nDZf010YRxBhCOM4xoDIrjlsHwMMwgEEcRLhOCL5ugpDHA76qI8HMYaItOsqCqMBhjCMIewnyfYH+8e37+Irb5ZcM8lpRZTMhk2rCsXkjMm9SSmVJpK9TWo1XDVHcZQkYTTYmytFajVdDWYo9+YyV2Q2PHkhNMDAtIpCGL50+fqFvwAAAP//AQAA//+Ox3+++iUAAA=="
        };

        // Each sample is previewed to 50 characters, decoded, and printed in full, followed by an
        // 80-character separator.
        for (String testData : testCases) {
            System.out.println("测试数据: " + (testData.length() > 50 ?
                    testData.substring(0, 50) + "..." : testData));
            String result = decodeUniversalData(testData);
            System.out.println("解码结果:\n" + result);
            System.out.println("=".repeat(80) + "\n");
        }
    }
}
