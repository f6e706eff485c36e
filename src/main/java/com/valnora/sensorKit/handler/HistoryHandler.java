/*
 * Turns history-sync replies into lists of timestamped records and hands each packet's list to a
 * listener on SensorManager.mainHandler. handleResponse reads the packet count and index from
 * bytes 1 to 4 and decrypts the payload from byte 12. It strips a 16-byte prefix from the first
 * packet, then routes by the connection state stored for the MAC: state 6 goes to parseHtHistory
 * and state 14 to parseDoorHistory. Both parsers walk the payload in 8-byte records through the
 * static scratch buffers, and each packet produces one callback.
 */
package com.valnora.sensorKit.handler;

import com.valnora.sensorKit.bean.history.DoorHistoryData;
import com.valnora.sensorKit.bean.history.ThHistoryData;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.manager.SensorCommands;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.util.HexUtils;
import com.valnora.sensorKit.util.Logger;
import com.valnora.sensorKit.util.AesCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @ClassName HistoryHandler
 * @Description: 同步传感器数据
 */
public class HistoryHandler extends CharacteristicHandler {

    /**
     * Scratch space for one 8-byte record, shared by every instance and call because it is static.
     * Each record's values are copied into a new data object before the next record overwrites the
     * buffer.
     */
    public static final byte[] recordBuffer = new byte[8];
    /**
     * Holds the record's first four bytes, the timestamp, while SensorCommands.reverseBytesInPlace
     * works on them and they are turned into hex.
     */
    public static final byte[] timeBuffer = new byte[4];

    private void parseHtHistory(final String mac, byte[] result, final int index, final int total) {
        final List<ThHistoryData> htHistoryList = new ArrayList<>();

        // A single packet with no records still reaches the listener as an empty list, so the
        // caller always gets a callback.
        if (total == 1 && result.length == 0) {
            SensorManager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SensorManager.thHistoryListener.receiverHTData(mac, htHistoryList);
                }
            });
            return;
        }
        int dlen = result.length;
        // Only whole 8-byte records are read; e.g. a 20-byte payload gives two records and its
        // last 4 bytes are ignored.
        for (int i = 0; i + recordBuffer.length <= dlen; i += 8) {
            System.arraycopy(result, i, recordBuffer, 0, recordBuffer.length);
            System.arraycopy(recordBuffer, 0, timeBuffer, 0, 4);
            String hexTimestamp = "";
            SensorCommands.reverseBytesInPlace(timeBuffer);
            for (byte b : timeBuffer) {
                // Integer.toHexString sign-extends a byte: -100 gives "ffffff9c", which the
                // substring cuts to "9c", while 5 gives "5", which is padded to "05".
                String s1 = Integer.toHexString(b);
                if (s1.length() < 2) {
                    s1 = "0" + s1;
                }
                s1 = s1.substring(s1.length() - 2);
                hexTimestamp += s1;
                Logger.logMessage(hexTimestamp);
            }
            // The eight hex digits are read as one number and multiplied by 1000, e.g. "0000003c"
            // gives 60000.
            long timestamp = Long.parseLong(hexTimestamp, 16) * 1000;
            // 温度：整数部分 + 小数部分/256
            float temperature = recordBuffer[4] + ((recordBuffer[5] & 0xff) / 256f);
            // 湿度：整数部分 + 小数部分/256
            float humidity = recordBuffer[6] + ((recordBuffer[7] & 0xff) / 256f);
            // Byte 4 is the signed whole part and byte 5 adds its unsigned value in 256ths, e.g.
            // 25 and 128 give 25.5; humidity is built the same way from bytes 6 and 7.
            htHistoryList.add(new ThHistoryData(mac, temperature, humidity, timestamp));
        }

        // The list is posted, not delivered here, so the listener runs on the handler's thread;
        // the list is not touched after posting.
        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SensorManager.thHistoryListener.receiverHTData(mac, htHistoryList);
            }
        });
    }

    private void parseDoorHistory(final String mac, byte[] result, final int index, final int total) {
        final List<DoorHistoryData> doorHistoryList = new ArrayList<>();

        if (total == 1 && result.length == 0) {
            SensorManager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SensorManager.doorHistoryListener.receiverDoorData(mac, doorHistoryList);
                }
            });
            return;
        }
        int dlen = result.length;
        for (int i = 0; i + recordBuffer.length <= dlen; i += 8) {
            System.arraycopy(result, i, recordBuffer, 0, recordBuffer.length);
            System.arraycopy(recordBuffer, 0, timeBuffer, 0, 4);
            String hexTimestamp = "";
            SensorCommands.reverseBytesInPlace(timeBuffer);
            for (byte b : timeBuffer) {
                String s1 = Integer.toHexString(b);
                if (s1.length() < 2) {
                    s1 = "0" + s1;
                }
                s1 = s1.substring(s1.length() - 2);
                hexTimestamp += s1;
                Logger.logMessage(hexTimestamp);
            }
            long timestamp = Long.parseLong(hexTimestamp, 16) * 1000;
            // 门磁开关状态
            boolean stats = recordBuffer[4] != 0;
            // 磁铁状态
            boolean magnetic = recordBuffer[5] != 0;
            // After the timestamp only bytes 4 and 5 are used, and any non-zero value counts as
            // true; bytes 6 and 7 are ignored.
            doorHistoryList.add(new DoorHistoryData(mac, stats, magnetic, timestamp));
        }

        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SensorManager.doorHistoryListener.receiverDoorData(mac, doorHistoryList);
            }
        });
    }

    @Override
    protected void handleResponse(String mac, byte[] value) {
        // This state, read before validation, later decides which parser receives the packet.
        Integer connState = SensorManager.connStates.get(mac);
        if (value == null || value.length < 12) {
            return;
        }
        byte[] headerBytes = new byte[4];
        System.arraycopy(value, 1, headerBytes, 0, headerBytes.length);
        // The four header bytes become eight hex digits: the first four give total and the next
        // four give index, e.g. "00030001" is packet 1 of 3.
        String header = HexUtils.toHexString(headerBytes);
        //总包数
        int total = Integer.parseInt(header.substring(0, 4), 16);
        //当前包
        int index = Integer.parseInt(header.substring(4, 8), 16);

        byte[] result = new byte[value.length - 12];
        System.arraycopy(value, 12, result, 0, result.length);
        if(value[0] == 24){
            result = AesCipher.getInstance().decrypt(result);
        }
        if (result == null) {
            return;
        }
        Logger.log("ConnSensorManager", "onCharacterChanged SensorSend read history，解密，" + Arrays.toString(headerBytes) + " " + Arrays.toString(result) + " *** " + index + " " + total);
        // The first packet carries 16 bytes ahead of its records, so a first packet shorter than
        // that is dropped.
        if (index == 1 && result.length < 2 + 4 + 4 + 6) {
            return;
        }

        // State 6 routes to the temperature-humidity parser and state 14 to the door parser, each
        // only when its listener is set; otherwise the packet is dropped.
        if (SensorManager.thHistoryListener != null && connState == 6) {
            if (index == 1) {
                // Skips the 16-byte prefix, e.g. a 40-byte first payload leaves 24 bytes, which is
                // three records.
                byte[] lastData = new byte[result.length - 2 - 4 - 4 - 6];
                System.arraycopy(result, 16, lastData, 0, lastData.length);
                parseHtHistory(mac, lastData, 1, total);
            } else {
                parseHtHistory(mac, result, index, total);
            }
        } else if (SensorManager.doorHistoryListener != null && connState == 14) {
            if (index == 1) {
                byte[] lastData = new byte[result.length - 2 - 4 - 4 - 6];
                System.arraycopy(result, 16, lastData, 0, lastData.length);
                parseDoorHistory(mac, lastData, 1, total);
            } else {
                parseDoorHistory(mac, result, index, total);
            }
        }
    }
}
