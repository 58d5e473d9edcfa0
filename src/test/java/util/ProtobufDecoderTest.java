/*
 * Builds protobuf wire data with UnknownFieldSet and checks
 * ProtobufDecoder.extractAndDecompressToJson. That method takes field 8 of the outer message,
 * gunzips it and renders the inner fields as JSON. The file also checks UniversalGzipDecoder's
 * handling of Base64, nested gzip and plain text. The JSON result is read into a Map with Jackson,
 * so key order does not matter.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

class ProtobufDecoderTest {

    /**
     * Gzips a whole byte array. Closing the stream in try-with-resources writes the gzip trailer
     * before the bytes are taken.
     */
    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    /**
     * A field holding a single length-delimited value: the UTF-8 bytes of s.
     */
    static Field bytes(String s) {
        return Field.newBuilder().addLengthDelimited(ByteString.copyFromUtf8(s)).build();
    }

    @Test
    void decodesTheGzippedMessageInField8() throws Exception {
        UnknownFieldSet nested = UnknownFieldSet.newBuilder()
                .addField(1, Field.newBuilder().addVarint(7).build()).build();
        // The inner message covers each shape the decoder must handle: a repeated varint, a string
        // that is itself JSON, a nested message and a fixed32.
        UnknownFieldSet inner = UnknownFieldSet.newBuilder()
                .addField(1, Field.newBuilder().addVarint(150).addVarint(3).build())
                .addField(2, bytes("{\"content\":\"欢迎来到直播间\"}"))
                .addField(3, Field.newBuilder().addLengthDelimited(nested.toByteString()).build())
                .addField(4, Field.newBuilder().addFixed32(42).build())
                .build();
        UnknownFieldSet outer = UnknownFieldSet.newBuilder()
                .addField(1, Field.newBuilder().addVarint(13).build())
                .addField(8, Field.newBuilder().addLengthDelimited(ByteString.copyFrom(gzip(inner.toByteArray()))).build())
                .build();

        Map<?, ?> json = new ObjectMapper().readValue(ProtobufDecoder.extractAndDecompressToJson(outer.toByteArray()), Map.class);
        // A repeated varint must become a JSON array, a JSON string an object, nested bytes a
        // message with field_N keys, and a fixed32 a plain number.
        assertEquals(List.of(150, 3), json.get("field_1"));
        assertEquals(Map.of("content", "欢迎来到直播间"), json.get("field_2"));
        assertEquals(Map.of("field_1", 7), json.get("field_3"));
        assertEquals(42, json.get("field_4"));
    }

    @Test
    void reportsAMissingField8() throws Exception {
        UnknownFieldSet outer = UnknownFieldSet.newBuilder().addField(2, bytes("x")).build();
        // A missing field 8 gives an error object as text instead of an exception.
        assertEquals("{\"error\": \"字段8没有找到数据\"}", ProtobufDecoder.extractAndDecompressToJson(outer.toByteArray()));
    }

    @Test
    void universalDecoderUnwrapsBase64AndNestedGzip() throws Exception {
        String text = "Hello, 直播间的弹幕消息 and more text";
        // Gzipped twice and then Base64-encoded, so decoding must unwrap every layer to reach the
        // text.
        String twice = Base64.getEncoder().encodeToString(gzip(gzip(text.getBytes("UTF-8"))));
        assertTrue(UniversalGzipDecoder.decodeUniversalData(twice).contains(text));
        assertTrue(UniversalGzipDecoder.isGzipData(gzip(new byte[0])));
        // An empty gzip stream still counts as gzip. A single byte does not, even though it
        // matches the first gzip magic byte.
        assertFalse(UniversalGzipDecoder.isGzipData(new byte[] {0x1F}));
    }

    @Test
    void universalDecoderPassesPlainTextThrough() {
        // Text that is neither Base64 nor gzip comes back containing the original.
        assertTrue(UniversalGzipDecoder.decodeUniversalData("你好，这不是编码数据").contains("你好，这不是编码数据"));
    }
}
