package com.valnora.sensorKit.util;

public final class HexUtils {

    /**
     * 验证units帧头是否正确
     *
     * @param data 数据帧
     * @return true 符合
     */
    public static boolean isValidFrame(byte[] data) {

        // Bytes 0 to 7 are all read below, so shorter frames are refused first.
        if (data.length < 8)
            return false;//数据帧格式异常

        // Byte 3 counts the bytes from index 4 on, so a length of 5 needs at least 9 bytes.
        if (data.length < data[3] + 4)
            return false;//数据帧长度不足

        // Only A3 and A4 pass, the types 3 and 4 that sensors advertise after 39 06.
        if (data[5] == 0x39 && data[6] == 0x06)
            if (data[7] == (byte) 0xA3 || data[7] == (byte) 0xA4) {
                return true;//帧头正确
            }
        return false;
    }

    /**
     * Convert byte array to upper-case hex string
     *
     * @param array byte array need to convert
     * @return hex string
     */
    public static String toHexString(byte[] array) {
        StringBuffer sb = new StringBuffer(array.length);
        String temp;
        for (int i = 0; i < array.length; i++) {
            temp = Integer.toHexString(0xFF & array[i]);
            if (temp.length() < 2)
                sb.append(0);
            sb.append(temp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Hex string of the bytes in reverse order
     */
    public static String reverseToHex(byte... array) {
        StringBuilder sb = new StringBuilder(array.length * 2);
        String temp;
        for (int i = array.length - 1; i >= 0; i--) {
            temp = Integer.toHexString(array[i]);
            if (temp.length() % 2 != 0)
                temp = "0" + temp;
            // negative bytes are sign-extended to eight hex digits
            if (temp.length() == 8)
                temp = temp.substring(6);
            sb.append(temp);
        }
        return sb.toString();
    }

}
