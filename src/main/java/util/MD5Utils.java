/*
 * Offers one static helper that hashes a string's UTF-8 bytes with MD5 and formats the 16-byte
 * digest as hex.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class MD5Utils {

    /**
     * 计算字符串（UTF-8）的 MD5，返回 32 位小写十六进制字符串
     */
    public static String EncoderByMd5(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(md5.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support MD5, so this wrapper is not expected to
            // be reached.
            throw new IllegalStateException(e);
        }
    }
}
