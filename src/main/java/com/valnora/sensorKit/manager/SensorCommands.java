/*
 * Turns each command into one or more frames and queues them, in call order, as writes to the
 * sensor's characteristic through BaseBleManager. buildPackets splits the data into pieces of at
 * most 128 bytes, encrypts each with AesCipher and wraps it in a frame with flag 24. Only the
 * handshake is built unencrypted, and it is returned to the caller rather than sent. Header counts
 * use ByteBuffer's default big-endian order, while payload values such as time and thresholds are
 * little-endian.
 */
package com.valnora.sensorKit.manager;

import com.valnora.sensorKit.config.BleConfig;
import com.valnora.sensorKit.util.AesCipher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 下发给设备的命令。每帧 12 字节帧头：0 加密标志（24 为 AES 加密，0 为明文），1-2 总包数，3-4 当前包序号，
 * 5 命令码，6 cd，7 timeout，8-11 保留；其后为数据
 */
public final class SensorCommands {

    /**
     * 每包数据的最大长度（加密前）
     */
    private static final int PACKET_SIZE = 128;

    /**
     * 握手数据，明文
     */
    public static byte[] buildHandshake(byte[] ivB) {
        // Flag 0, packet 1 of 1, with cd and timeout fixed at -1; ivB is neither split nor
        // encrypted.
        return buildFrame(0, 1, 1, 1, (byte) -1, (byte) -1, ivB);
    }

    public static void sendPassword(String macAddress, String password, byte cd, byte timeout) {
        // A password longer than 128 UTF-8 bytes spans several packets.
        send(macAddress, 2, cd, timeout, password.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * 读取设备信息
     */
    public static void sendReadDeviceInfo(String macAddress) {
        // Empty data still yields one packet, because buildPackets never makes fewer than one.
        send(macAddress, 3, (byte) -1, (byte) -1, new byte[0]);
    }

    /**
     * 下发当前时间（秒，小端），设备返回历史数据
     */
    public static void sendTime(String macAddress, byte cd, byte timeout) {
        // Seconds since the epoch, truncated to int before being written as 4 little-endian bytes.
        int seconds = (int) (System.currentTimeMillis() / 1000);
        send(macAddress, 4, cd, timeout, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(seconds).array());
    }

    /**
     * 温度单位：0 摄氏度，1 华氏度
     */
    public static void sendTemperatureUnit(String macAddress, boolean isC, byte cd, byte timeout) {
        send(macAddress, 5, cd, timeout, new byte[]{(byte) (isC ? 0 : 1)});
    }

    /**
     * 报警阈值，顺序与设备信息 12-19 字节相同，每项两字节小端
     */
    public static void sendConfig(String macAddress, byte cd, byte timeout, int minTemp, int maxTemp, int minHumidity, int maxHumidity) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // Max is written before min for both values, and each is cut to 16 bits. 3500 (0x0DAC)
        // becomes the bytes 0xAC 0x0D, and values above 32767 wrap negative.
        buffer.putShort((short) maxTemp).putShort((short) minTemp).putShort((short) maxHumidity).putShort((short) minHumidity);
        send(macAddress, 6, cd, timeout, buffer.array());
    }

    /**
     * 固件分包下发，每包写入后读取设备已接收的包数
     */
    public static void sendFirmware(String macAddress, byte[] fileArr, byte cd, byte timeout) {
        // A 300-byte file gives three packets. Each write is followed by a queued read, so the BLE
        // queue runs write, read, write, read, write, read.
        for (byte[] packet : buildPackets(7, cd, timeout, fileArr)) {
            BaseBleManager.getInstance().writeCharacteristic(macAddress, BleConfig.SERVICE_UUID, BleConfig.CHARACTERISTIC_UUID, packet);
            BaseBleManager.getInstance().readCharacteristic(macAddress, BleConfig.SERVICE_UUID, BleConfig.CHARACTERISTIC_UUID);
        }
    }

    /**
     * 开关历史数据存储
     */
    public static void sendOpenHistoryDataStore(String macAddress, boolean isOpen, byte cd, byte timeout) {
        send(macAddress, 8, cd, timeout, new byte[]{(byte) (isOpen ? 1 : 0)});
    }

    /**
     * 恢复出厂设置
     */
    public static void sendReset(String macAddress, byte cd, byte timeout) {
        send(macAddress, 9, cd, timeout, new byte[0]);
    }

    public static byte[] reverseBytes(byte[] bytes) {
        if (bytes == null) return null;
        // Works on a copy so the caller's array is left unchanged; null returns null before
        // reverseBytesInPlace would dereference it.
        byte[] reversed = Arrays.copyOf(bytes, bytes.length);
        reverseBytesInPlace(reversed);
        return reversed;
    }

    public static void reverseBytesInPlace(byte[] bytes) {
        // Swaps from both ends toward the middle; an odd middle byte stays in place, and empty or
        // one-byte arrays are unchanged.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte temp = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = temp;
        }
    }

    private static void send(String macAddress, int code, byte cd, byte timeout, byte[] data) {
        for (byte[] packet : buildPackets(code, cd, timeout, data)) {
            BaseBleManager.getInstance().writeCharacteristic(macAddress, BleConfig.SERVICE_UUID, BleConfig.CHARACTERISTIC_UUID, packet);
        }
    }

    private static List<byte[]> buildPackets(int code, byte cd, byte timeout, byte[] data) {
        // Ceiling division with a floor of one: 0 bytes gives 1 packet, 128 gives 1, 129 gives 2
        // and 300 gives 3.
        int total = Math.max(1, (data.length + PACKET_SIZE - 1) / PACKET_SIZE);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            // The last piece may be short (bytes 256 to 300 give 44). For empty data the single
            // piece is empty and is still encrypted.
            byte[] part = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
            // Packet numbers start at 1.
            packets.add(buildFrame(24, total, i + 1, code, cd, timeout, AesCipher.getInstance().encrypt(part)));
        }
        return packets;
    }

    private static byte[] buildFrame(int encryption, int total, int index, int code, byte cd, byte timeout, byte[] data) {
        // putInt(0) fills the reserved bytes, and the shorts and int go in big-endian order.
        return ByteBuffer.allocate(12 + data.length).put((byte) encryption).putShort((short) total).putShort((short) index)
                .put((byte) code).put(cd).put(timeout).putInt(0).put(data).array();
    }
}
