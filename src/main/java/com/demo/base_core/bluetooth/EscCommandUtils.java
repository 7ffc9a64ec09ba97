/*
 * Assembles receipt bytes for an ESC/POS printer: buildPrintData emits an init and left-align
 * prefix, one GBK-encoded label line per field, then a centred QR block, and returns the whole
 * receipt as one array. qrStore and the QR constants are also used by
 * BluetoothManager.printQRCode, which writes the same QR sequence straight to the socket.
 */
package com.demo.base_core.bluetooth;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 小票 ESC/POS 指令拼装：文字为 GBK 编码，二维码用 GS ( k 存储并打印
 */
public class EscCommandUtils {

    private static final Charset GBK = Charset.forName("GBK");

    /** ESC @ 初始化打印机 */
    static final byte[] INIT = {0x1B, 0x40};
    /** ESC a n 对齐：0 左，1 居中 */
    static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    /** 换行 */
    static final byte[] LF = {0x0A};
    /** GS ( k 二维码：选择模型 2 */
    static final byte[] QR_MODEL = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00};
    /** GS ( k 二维码：模块大小 6 点 */
    static final byte[] QR_SIZE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06};
    /** GS ( k 二维码：打印已存储的数据 */
    static final byte[] QR_PRINT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};

    /**
     * 生成整张小票的打印数据
     *
     * @param is_message 1 时打印留言
     * @param is_mobile  1 时打印电话号码
     * @param is_device  1 时打印型号
     */
    public static byte[] buildPrintData(String createTime, String serial, String num, String lastTime,
                                        String model, String phone, String message, String content,
                                        String userId, String price, String price8, String price24,
                                        String priceWeek, int is_message, int is_mobile, int is_device) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, INIT, ALIGN_LEFT);
        line(out, "时间", createTime);
        line(out, "序列号", serial);
        line(out, "数量", num);
        line(out, "过期时间", lastTime);
        // Each flag prints its line only when it is exactly 1; any other value, 0 included, leaves
        // the line out.
        if (is_device == 1) line(out, "型号", model);
        if (is_mobile == 1) line(out, "电话号码", phone);
        if (is_message == 1) line(out, "留言", message);
        line(out, "摄影师ID", userId);
        line(out, "8小时内价格", price);
        line(out, "8小时后~24小时内价格", price8);
        line(out, "24小时后~7天内价格", price24);
        line(out, "7~30天价格", priceWeek);

        // QR content is UTF-8 while the text lines are GBK; null content gives zero bytes, so
        // qrStore still emits a length of 3.
        byte[] data = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        // ALIGN_LEFT at the end restores left alignment for anything sent after the QR code.
        put(out, ALIGN_CENTER, QR_MODEL, QR_SIZE, qrStore(data), data, QR_PRINT, LF, ALIGN_LEFT);
        return out.toByteArray();
    }

    /** GS ( k 二维码：存储 data 的指令头，长度为 data 字节数 + 3（pL pH 之后的 31 50 30） */
    static byte[] qrStore(byte[] data) {
        // The length is split low byte first into pL and pH: 27 data bytes give 30, so pL 30 and
        // pH 0; 300 bytes give 303, so pL 47 and pH 1.
        int len = data.length + 3;
        return new byte[]{0x1D, 0x28, 0x6B, (byte) (len % 256), (byte) (len / 256), 0x31, 0x50, 0x30};
    }

    private static void line(ByteArrayOutputStream out, String label, String value) {
        // A null value prints as the label and the full-width colon alone.
        put(out, (label + "：" + (value == null ? "" : value) + "\n").getBytes(GBK));
    }

    private static void put(ByteArrayOutputStream out, byte[]... parts) {
        for (byte[] part : parts) out.write(part, 0, part.length);
    }
}
