/*
 * Decodes a schema-less protobuf payload into indented JSON. The outer bytes are parsed as unknown
 * fields, the first length-delimited value of field 8 is gunzipped, and the result is parsed again
 * as protobuf and turned into nested maps keyed by field number. Each length-delimited value is
 * first tried as a nested message, then as embedded JSON text, and otherwise kept as a UTF-8
 * string. One static ObjectMapper, set to indent in the static initializer, both writes the output
 * and parses embedded JSON.
 */
package util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Protobuf解码器
 */
public class ProtobufDecoder {
    
    /**
     * Shared by every call. Indentation is enabled in the static block, which runs before any
     * static method can use it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    
    static {
        // 配置 ObjectMapper 以生成格式化的 JSON
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
    }
    
    /**
     * 从字段8提取数据并进行Gzip解压和Protobuf解析，输出JSON格式
     */
    public static String extractAndDecompressToJson(byte[] rawData) throws Exception {
        // 解析外层Protobuf消息
        UnknownFieldSet outerFields = UnknownFieldSet.parseFrom(rawData);
        
        // 获取字段8的数据
        UnknownFieldSet.Field field8 = outerFields.getField(8);
        
        // An absent field 8 yields an empty field, so it falls to the error branch, as does a
        // field 8 carrying only varint or fixed values. Only the first length-delimited entry is
        // used, and any further repeats are ignored.
        if (!field8.getLengthDelimitedList().isEmpty()) {
            // 字段8是一个Gzip压缩的Protobuf数据
            ByteString gzipData = field8.getLengthDelimitedList().get(0);
            
            // 进行Gzip解压缩
            byte[] decompressedData = decompressGzip(gzipData.toByteArray());
            
            // 解析解压后的Protobuf数据
            UnknownFieldSet innerFields = UnknownFieldSet.parseFrom(decompressedData);
            
            // 解析所有字段并转换为Map
            Map<String, Object> result = convertUnknownFieldsToMap(innerFields);
            
            // 转换为JSON字符串
            return mapper.writeValueAsString(result);
        } else {
            // Failure is reported as a small JSON-shaped string rather than an exception. Callers
            // can't tell it from real output without inspecting the "error" key.
            return "{\"error\": \"字段8没有找到数据\"}";
        }
    }
    
    /**
     * 递归解析所有字段并转换为Map
     */
    private static Map<String, Object> convertUnknownFieldsToMap(UnknownFieldSet fields) {
        // HashMap gives no ordering, so JSON keys need not follow field-number order.
        Map<String, Object> result = new HashMap<>();
        
        // Each field number becomes a "field_N" key, so field 3 becomes "field_3". The recursion
        // in convertLengthDelimitedData repeats this for nested messages.
        for (int fieldNum : fields.asMap().keySet()) {
            String fieldKey = "field_" + fieldNum;
            UnknownFieldSet.Field field = fields.getField(fieldNum);
            
            // 处理字段值
            Object fieldValue = convertFieldValue(field);
            // A null comes back only when the field has no length-delimited, varint, fixed32 or
            // fixed64 values, for example a group-only field. Such fields are left out of the map
            // entirely.
            if (fieldValue != null) {
                result.put(fieldKey, fieldValue);
            }
        }
        
        return result;
    }
    
    /**
     * 转换字段值
     */
    private static Object convertFieldValue(UnknownFieldSet.Field field) {
        // 处理长度分隔的字段
        if (!field.getLengthDelimitedList().isEmpty()) {
            // Wire types are checked in this order and the first non-empty list wins. A field
            // number that carries both length-delimited and varint values reports only the
            // length-delimited ones.
            List<Object> values = new ArrayList<>();
            for (ByteString data : field.getLengthDelimitedList()) {
                byte[] bytes = data.toByteArray();
                values.add(convertLengthDelimitedData(bytes));
            }
            // A single value is unwrapped, while repeats stay a list. Two varints 1 and 2 give [1,
            // 2], but one varint 1 gives plain 1.
            return values.size() == 1 ? values.get(0) : values;
        }
        
        // 处理可变长度的字段
        if (!field.getVarintList().isEmpty()) {
            List<Long> values = field.getVarintList();
            return values.size() == 1 ? values.get(0) : values;
        }
        
        // 处理32位固定长度的字段
        if (!field.getFixed32List().isEmpty()) {
            // Fixed32 and fixed64 values appear as raw signed integers. They are never read as
            // float or double.
            List<Integer> values = field.getFixed32List();
            return values.size() == 1 ? values.get(0) : values;
        }
        
        // 处理64位固定长度的字段
        if (!field.getFixed64List().isEmpty()) {
            List<Long> values = field.getFixed64List();
            return values.size() == 1 ? values.get(0) : values;
        }
        
        return null;
    }
    
    /**
     * 转换长度分隔的数据
     */
    private static Object convertLengthDelimitedData(byte[] bytes) {
        // Any bytes that happen to be valid wire format become a map. Empty bytes parse to an
        // empty set and so appear as {}, not "".
        try {
            // 首先尝试解析为Protobuf
            UnknownFieldSet nested = UnknownFieldSet.parseFrom(bytes);
            return convertUnknownFieldsToMap(nested);
        } catch (Exception e) {
            // 如果不是Protobuf，尝试转换为字符串
            String text = new String(bytes, StandardCharsets.UTF_8);
            
            // 检查是否是JSON格式
            if (isValidJson(text)) {
                try {
                    // Embedded JSON is expanded into maps and lists so it nests in the output. On
                    // a parse failure the raw text is kept instead.
                    return mapper.readValue(text, Object.class);
                } catch (Exception jsonException) {
                    return text; // JSON解析失败，返回原始字符串
                }
            } else {
                return text; // 不是JSON，返回原始字符串
            }
        }
    }
    
    /**
     * 检查字符串是否是有效的JSON格式
     */
    private static boolean isValidJson(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        String trimmed = text.trim();
        // This is only a bracket-shape test. "{abc}" passes, then readValue fails and the text
        // falls back at the catch above.
        return (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
               (trimmed.startsWith("[") && trimmed.endsWith("]"));
    }
    
    /**
     * 解压Gzip数据
     */
    private static byte[] decompressGzip(byte[] compressedData) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // The gzip stream (and its inflater) is closed also when a corrupt payload throws.
        try (GZIPInputStream gzip = new GZIPInputStream(bis)) {
            // Copies in 1024-byte chunks until read returns -1 at end of stream. A corrupt stream
            // throws out of this method.
            while ((len = gzip.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
        }
        bis.close();
        bos.close();
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable here.
        return bos.toByteArray();
    }
    
    /**
     * 测试方法
     */
    public static void main(String[] args) throws Exception {
        // 示例Base64数据
        String base64Data = "CA0QoNL78qafqfNDGLhFIAgqFQoNY29tcHJlc3NfdHlwZRIEZ3ppcCpvCg9pbS1pbnRlcm5hbF9leHQSXGludGVybmFsX3NyYzpwdXNoc2VydmVyfGZpcnN0X3JlcV9tczoxNzYxMjQyNzEwOTkzfHdzc19tc2dfdHlwZTpyfHdyZHNfdjo3NTY0NDc5ODY5ODMzMTg0Nzg0Kl4KCWltLWN1cnNvchJRdC0xNzYxMjQyNzE4NTAyX3ItNzU2NDQ3OTg3NDEyODE2MjMyNV9kLTc1NjQ0Nzk3NTM4NjkwNjYyNDVfdS03NTY0NDc5NDUzMjIxMzU1NTIwKhcKBmltLW5vdxINMTc2MTI0MjcxODUwMio9Cg5pbS1saXZlX2N1cnNvchIrZC03NTY0NDc5NzUzODY5MDY2MjQ1X3UtNzU2NDQ3OTQ1MzIyMTM1NTUyMDICcGI6A21zZ0L7Bh+LCAAAAAAAAP/ElU2IW1UUx5PJcxqDMMNbxVkNLpWX3I/3GRAnmUkySSfESdpJE5TH+7h5eUle3su7L8kkjEK7KVIXI5W6GLvoLLsQkUIHXVkKQuuqCkJBdNHOQgQ3owuxIGHwC8TWSaFwN5fLPb//ued/z4ldX4i9WCO6odGg4rrOWUr8KumXCKWaRdgLCzHxP84XL+9+cXvv7t6jVvzGlY9+vHd05VFr+ejmb+9dw+w3DHuPid74+vN3fplbOvXw4N3DD/cSxTuR2NutIPBoKpn0kJgw3cHY7nm2kTBcJ6mNiEOSEIBtCMDxjtOGWqD5ycClnNHjbA7IEKvuaHXNFu1MtlnP5MtG1hGMnp5pS9a5NElPl6YUC2ai7RHrtabvOq9iIEqiBDHmY2/9ycfPAv9X+hA+Az5beGrxPwmHPg2HboVjsehL8zEmGmJDH0ciu0z4OhO6w+RLVX600S5tIoxLVehp+WrOq1TSNdqeZIItvW+TsuAEfCYYKKe3ON2cSHVB5vp9rdydlO1ennaqqndG3l95AQLAQ16G0yTiYfY7hr3PRK/ePf/rwy+PIkvPW+6yTsZuz/ynu070vIaiEUPe7gzbqtTkdaKYYlOGGm8iTQOirhlEBCLWAI+Mx5X3RO6emT+bu2fFP85d/yP+E7nr9WK9rVcmnlXM6Y0mxb3xpLsFa2YD9UBROm3yfPlc1jQtgFtWsZ8hDR9UtmtmOl8f0rFlrxv7K4sIASiKUBGxgCRBhvE59ieG/YGJ3rz//Wdf/Xz11NL84bX3D/c/KH4biV0Iz/59DQCg6tY3mziN1gqradncXFtLN9JpiaBmoVAbdFqt0iiLmkj+9xr/TcSJW+jMIs6HZ+6js2pgS0+V8WT9zDI0nPP1qj9qb2w72W4+B/tnTC87GJ2lY66cG7Sq691hxikqFduSjIKdw63O6hhaG45rdLrW/soiDySEsCBASYSKAGE8EjfkS29mnoMPDi6+UpxTlMqcojTmYQI9OLgYv7x7+3jIslzATe8gHklQ5iVB9TlJEHleUmSJh0iGIsJIUE0OqgMOLl+6NZ3EL79h9wLi97SuSn0j5Q1oixJ/SPydpu3TQPVJX3Vo6jgwUCRRhvLOiFLVoZYajD2S8ndGvknVYeoPmKjIGE8VyPzKwnr4dwAAAP//AQAA//9MclckRQgAAA==";
        
        // Runs the whole pipeline on a built-in sample and prints the JSON.
        String jsonResult = extractAndDecompressToJson(Base64.getDecoder().decode(base64Data));
        System.out.println(jsonResult);
    }
}
