/*
 * Turns text into QR code images with ZXing. Every public generator ends up in the six-argument
 * generateQRCodeImage, which validates the input, encodes a square BitMatrix and renders it to a
 * BufferedImage. The byte-array, JavaFX and logo variants each build that default black-on-white
 * image first and then convert it, through ImageIO, SwingFXUtils or a Graphics2D overlay. Bad
 * arguments and encoder, rendering or I/O errors all surface as the nested checked
 * QRCodeGenerationException. The class keeps no mutable state, and getRecommendedSize is a
 * separate helper that maps content length to a pixel size.
 */
package com.dralalio.ai.video.agent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

/**
 * 二维码生成工具类，支持文本转二维码图片
 */
public class QRCodeGenerator {
    
    // 默认配置
    private static final int DEFAULT_SIZE = 300;
    /**
     * Format name handed to ImageIO.write by the two-argument generateQRCodeBytes.
     */
    private static final String DEFAULT_IMAGE_FORMAT = "PNG";
    /**
     * Quiet-zone width passed to ZXing as the MARGIN hint; it is measured in modules, not pixels.
     */
    private static final int DEFAULT_MARGIN = 1;
    /**
     * Medium error correction, used by every overload that takes no explicit level.
     */
    private static final ErrorCorrectionLevel DEFAULT_ERROR_CORRECTION = ErrorCorrectionLevel.M;
    
    /**
     * 生成二维码图片
     * @param content 文本内容
     * @param size 图片尺寸（像素）
     * @return BufferedImage 二维码图片
     * @throws QRCodeGenerationException 生成失败时抛出异常
     */
    public static BufferedImage generateQRCodeImage(String content, int size) 
            throws QRCodeGenerationException {
        // Default colours are opaque black modules on an opaque white background, given as ARGB
        // ints from Color.getRGB().
        return generateQRCodeImage(content, size, DEFAULT_MARGIN, DEFAULT_ERROR_CORRECTION, 
                                 Color.BLACK.getRGB(), Color.WHITE.getRGB());
    }
    
    /**
     * 生成二维码图片（自定义颜色）
     * @param content 文本内容
     * @param size 图片尺寸（像素）
     * @param onColor 二维码颜色
     * @param offColor 背景颜色
     * @return BufferedImage 二维码图片
     * @throws QRCodeGenerationException 生成失败时抛出异常
     */
    public static BufferedImage generateQRCodeImage(String content, int size, int onColor, int offColor) 
            throws QRCodeGenerationException {
        // Keeps the default margin and error correction and changes only the two colours.
        return generateQRCodeImage(content, size, DEFAULT_MARGIN, DEFAULT_ERROR_CORRECTION, onColor, offColor);
    }
    
    /**
     * 生成二维码图片（完整参数）
     * @param content 文本内容
     * @param size 图片尺寸（像素）
     * @param margin 边距大小
     * @param errorCorrectionLevel 错误纠正级别
     * @param onColor 二维码颜色
     * @param offColor 背景颜色
     * @return BufferedImage 二维码图片
     * @throws QRCodeGenerationException 生成失败时抛出异常
     */
    public static BufferedImage generateQRCodeImage(String content, int size, int margin, 
                                                  ErrorCorrectionLevel errorCorrectionLevel,
                                                  int onColor, int offColor) 
            throws QRCodeGenerationException {
        
        // 参数验证
        validateParameters(content, size, margin);
        
        // WriterException is caught first so that encoder failures get their own message. Any
        // other exception, such as a runtime error while rendering, is wrapped by the second
        // catch, so callers only ever see QRCodeGenerationException.
        try {
            // 设置编码提示
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            hints.put(EncodeHintType.MARGIN, margin);
            // The UTF-8 character set makes non-ASCII text, such as the Chinese used in this
            // class's messages, encode as UTF-8 bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            
            // 创建二维码
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // The same size is used for width and height, so the requested matrix is always
            // square.
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            
            // 转换为BufferedImage
            MatrixToImageConfig config = new MatrixToImageConfig(onColor, offColor);
            // The on colour paints set matrix bits and the off colour paints cleared bits.
            return MatrixToImageWriter.toBufferedImage(bitMatrix, config);
            
        } catch (WriterException e) {
            // Content that passes validateParameters can still be more than one QR symbol holds at
            // the chosen level. The encoder then throws WriterException, which is reported here as
            // an encoding failure.
            throw new QRCodeGenerationException("二维码编码失败: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new QRCodeGenerationException("二维码生成失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 生成二维码图片并返回字节数组
     * @param content 文本内容
     * @param size 图片尺寸（像素）
     * @return byte[] 二维码图片字节数组
     * @throws QRCodeGenerationException 生成失败时抛出异常
     */
    public static byte[] generateQRCodeBytes(String content, int size) 
            throws QRCodeGenerationException {
        // Delegates with PNG, so the result holds PNG-encoded bytes.
        return generateQRCodeBytes(content, size, DEFAULT_IMAGE_FORMAT);
    }
    
    /**
     * 生成二维码图片并返回字节数组（指定格式）
     * @param content 文本内容
     * @param size 图片尺寸（像素）
     * @param format 图片格式（PNG, JPG等）
     * @return byte[] 二维码图片字节数组
     * @throws QRCodeGenerationException 生成失败时抛出异常
     */
    public static byte[] generateQRCodeBytes(String content, int size, String format) 
            throws QRCodeGenerationException {
        
        // Always renders black on white with the default margin and error correction, whatever
        // format is requested.
        BufferedImage image = generateQRCodeImage(content, size);
        
        // Try-with-resources closes the in-memory stream; only the bytes collected by toByteArray
        // leave this block.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            boolean written = ImageIO.write(image, format, baos);
            // ImageIO.write returns false when no writer is registered for the format name. The
            // exception thrown here is not an IOException, so it passes the catch below and keeps
            // its own message.
            if (!written) {
                throw new QRCodeGenerationException("不支持的图片格式: " + format);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new QRCodeGenerationException("图片输出失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 生成二维码并转换为JavaFX Image对象
     * @param content 文本内容
     * @param size 图片尺寸（像素）
     * @return Image JavaFX图片对象
     * @throws QRCodeGenerationException 生成失败时抛出异常
     */
    public static Image generateQRCodeFXImage(String content, int size) 
            throws QRCodeGenerationException {
        
        BufferedImage bufferedImage = generateQRCodeImage(content, size);
        // A size-by-size WritableImage is handed to SwingFXUtils as the target the Swing pixels
        // are copied into.
        return SwingFXUtils.toFXImage(bufferedImage, new WritableImage(size, size));
    }
    
    /**
     * 带logo的二维码生成
     * @param content 文本内容
     * @param size 图片尺寸（像素）
     * @param logoImage logo图片
     * @param logoSize logo大小
     * @return BufferedImage 带logo的二维码图片
     * @throws QRCodeGenerationException 生成失败时抛出异常
     */
    public static BufferedImage generateQRCodeWithLogo(String content, int size, 
                                                     BufferedImage logoImage, int logoSize) 
            throws QRCodeGenerationException {
        
        BufferedImage qrCodeImage = generateQRCodeImage(content, size);
        // The logo is drawn over a finished default QR image; nothing in the encoding is adjusted
        // for it.
        return addLogoToQRCode(qrCodeImage, logoImage, logoSize);
    }
    
    /**
     * 在二维码中心添加logo
     */
    private static BufferedImage addLogoToQRCode(BufferedImage qrCodeImage, 
                                               BufferedImage logoImage, int logoSize) {
        // An ARGB canvas lets a logo with transparency blend over the code instead of hiding it
        // behind a solid block.
        BufferedImage combined = new BufferedImage(qrCodeImage.getWidth(), qrCodeImage.getHeight(), 
                                                 BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combined.createGraphics();
        
        // 绘制二维码
        g2d.drawImage(qrCodeImage, 0, 0, null);
        
        // 计算logo位置（居中）
        int x = (qrCodeImage.getWidth() - logoSize) / 2;
        // Integer division centres the logo. For example, a 300 px code with a 60 px logo gives x
        // = y = (300 - 60) / 2 = 120, and a 301 px code still gives 120. A logo larger than the
        // code gives negative offsets and is clipped at the edges.
        int y = (qrCodeImage.getHeight() - logoSize) / 2;
        
        // 绘制logo
        g2d.drawImage(logoImage, x, y, logoSize, logoSize, null);
        // Dispose only after both draws, because it releases the graphics context used to paint
        // the combined image.
        g2d.dispose();
        
        return combined;
    }
    
    /**
     * 参数验证
     */
    private static void validateParameters(String content, int size, int margin) 
            throws QRCodeGenerationException {
        
        // Content made only of whitespace is rejected, but non-blank content is encoded untrimmed.
        if (content == null || content.trim().isEmpty()) {
            throw new QRCodeGenerationException("二维码内容不能为空");
        }
        
        if (size <= 0) {
            throw new QRCodeGenerationException("图片尺寸必须大于0");
        }
        
        // The accepted size range is 1 to 2000 px inclusive, checked before any encoding work
        // starts.
        if (size > 2000) {
            throw new QRCodeGenerationException("图片尺寸不能超过2000px");
        }
        
        if (margin < 0) {
            throw new QRCodeGenerationException("边距不能为负数");
        }
        
        // Length counts Java chars, not UTF-8 bytes, so multibyte text can still exceed what the
        // encoder accepts.
        if (content.length() > 4000) {
            throw new QRCodeGenerationException("二维码内容过长，最大支持4000字符");
        }
    }
    
    /**
     * 二维码生成异常类
     */
    public static class QRCodeGenerationException extends Exception {
        /**
         * Used for validation and format errors, which have no underlying exception.
         */
        public QRCodeGenerationException(String message) {
            super(message);
        }
        
        /**
         * Keeps the ZXing or I/O exception as the cause so its stack trace is not lost.
         */
        public QRCodeGenerationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
    /**
     * 根据内容长度推荐二维码尺寸
     */
    public static int getRecommendedSize(String content) {
        // Content is read without a null check, so null throws NullPointerException.
        int length = content.length();
        if (length <= 50) return 200;
        if (length <= 100) return 250;
        if (length <= 200) return 300;
        if (length <= 500) return 400;
        // Thresholds are inclusive: 50 chars gives 200, and 120 chars falls to the third test and
        // gives 300. Every result is between 200 and 500, so it passes the size check in
        // validateParameters.
        return 500;
    }
}
