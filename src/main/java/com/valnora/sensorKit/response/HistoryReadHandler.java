/*
 * Reassembles paged history replies into lists of temperature/humidity or door records.
 * handleResponse runs each packet on the shared executor. It reads total and index from header
 * bytes 1 to 4, decrypts when flagged, and routes the packet by the registered listener and the
 * connection state captured for the address. The first packet drops a 16-byte preamble and resets
 * the list, and each packet is split into 8-byte records that are appended, with marker records
 * clearing the list or adding timestamp-only entries. When index equals total, a copy of the list
 * is posted to the main handler for the listener.
 */
package com.valnora.sensorKit.response;

import com.valnora.sensorKit.bean.history.DoorHistoryData;
import com.valnora.sensorKit.bean.history.ThHistoryData;
import com.valnora.sensorKit.config.ExecutorHolder;
import com.valnora.sensorKit.manager.SensorCommands;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.util.AesCipher;
import com.valnora.sensorKit.util.HexUtils;
import com.valnora.sensorKit.util.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * @Description 历史数据读取
 */
public class HistoryReadHandler extends CharacteristicHandler {

    /**
     * Holds a copy of the current 8-byte TH record: 4 time bytes, then 4 reading/type bytes. It is
     * static, so every instance and executor task shares it.
     */
    public static final byte[] recordBuffer = new byte[8];
    public static final byte[] doorBuffer = new byte[8];
    /**
     * The time and type halves of the current record, shared by the TH and door paths; timeBytes
     * is reversed in place before being read as hex.
     */
    public static final byte[] timeBytes = new byte[4];
    public static final byte[] typeBytes = new byte[4];
    /**
     * Records accumulate across the packets of one transfer; each list is cleared on the first
     * packet and on a clear marker.
     */
    private ArrayList<DoorHistoryData> doorRecords = new ArrayList<>();
    private ArrayList<ThHistoryData> thRecords = new ArrayList<>();
    /**
     * Rounds readings to two decimals with a '.' separator whatever the device locale, so
     * Float.parseFloat can read the text back.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));


    /**
     * Appends TH records from one packet's payload and, on the last packet, delivers a snapshot to
     * thHistoryListener.
     */
    private void receiveThRecords(final String address, byte[] value, int index, int total) {
        // A single-packet transfer with no records still delivers the list, which is empty after
        // the first-packet clear.
        if (total == 1 && value.length == 0) {
            final ArrayList<ThHistoryData> records = new ArrayList<>(thRecords);
            SensorManager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SensorManager.thHistoryListener.receiverHTData(address, records);
                }
            });
            return;
        }
        // Only whole 8-byte records are read and trailing bytes are ignored, e.g. 20 bytes give
        // records at offsets 0 and 8.
        for (int i = 0; i + recordBuffer.length <= value.length; i += 8) {
            System.arraycopy(value, i, recordBuffer, 0, recordBuffer.length);
            System.arraycopy(recordBuffer, 0, timeBytes, 0, timeBytes.length);
            System.arraycopy(recordBuffer, 4, typeBytes, 0, typeBytes.length);
            String timeStr = "";
            SensorCommands.reverseBytesInPlace(timeBytes);
            // Builds an 8-digit hex string from the reversed time bytes, keeping two digits per
            // byte so a negative byte such as -1 ("ffffffff") contributes "ff".
            for (int j = 0; j < timeBytes.length; j++) {
                String hex = Integer.toHexString(timeBytes[j]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                Logger.logMessage(timeStr = timeStr + hex.substring(hex.length() - 2));
            }
            // Seconds become milliseconds, e.g. "0000003C" is 60 s, stored as 60000.
            final long timeStamp = Long.parseLong(timeStr, 16) * 1000L;
            // A signed integer byte plus an unsigned fraction in 1/256 steps: bytes 25 and 128
            // give 25.5, and -3 and 128 give -2.5. Humidity uses bytes 6 and 7 the same way.
            float temperature = recordBuffer[4] + ((recordBuffer[5] & 0xff) / 256f);
            float humidity = recordBuffer[6] + ((recordBuffer[7] & 0xff) / 256f);
            temperature = Float.parseFloat(decimalFormat.format(temperature));
            humidity = Float.parseFloat(decimalFormat.format(humidity));

            String typeStr = HexUtils.toHexString(typeBytes);
            Logger.log("ConnSensorManager", "read th record data: " + typeStr + " " + timeStamp + " " + temperature + " " + humidity + "   " + Arrays.toString(recordBuffer));
            // The type field overlaps the reading bytes. 8000A3A3 discards the records gathered so
            // far, and 8001A3A3 adds an entry with only a timestamp.
            if (typeStr.equals("8000A3A3")) {
                thRecords.clear();
            } else if (typeStr.equals("8001A3A3")) {
                thRecords.add(new ThHistoryData(address, timeStamp));
            } else {
                thRecords.add(new ThHistoryData(address, temperature, humidity, timeStamp));
            }
        }

        // Delivery happens only on the last packet, and posting a copy keeps the listener's list
        // unaffected by later packets.
        if (index == total) {
            final ArrayList<ThHistoryData> records = new ArrayList<>(thRecords);
            SensorManager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SensorManager.thHistoryListener.receiverHTData(address, records);
                }
            });
        }
    }

    /**
     * Door counterpart of receiveThRecords, with the same paging, time parsing and delivery; only
     * the marker values and record fields differ.
     */
    private void receiveDoorRecords(final String address, byte[] value, int index, int total) {
        if (total == 1 && value.length == 0) {
            final ArrayList<DoorHistoryData> records = new ArrayList<>(doorRecords);
            SensorManager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SensorManager.doorHistoryListener.receiverDoorData(address, records);
                }
            });
            return;
        }
        for (int i = 0; i + doorBuffer.length <= value.length; i += 8) {
            System.arraycopy(value, i, doorBuffer, 0, doorBuffer.length);
            System.arraycopy(doorBuffer, 0, timeBytes, 0, timeBytes.length);
            System.arraycopy(doorBuffer, 4, typeBytes, 0, typeBytes.length);
            String timeStr = "";
            SensorCommands.reverseBytesInPlace(timeBytes);
            for (int j = 0; j < timeBytes.length; j++) {
                String hex = Integer.toHexString(timeBytes[j]);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                Logger.logMessage(timeStr = timeStr + hex.substring(hex.length() - 2));
            }
            final long timeStamp = Long.parseLong(timeStr, 16) * 1000L;
            String typeStr = HexUtils.toHexString(typeBytes);
            Logger.log("ConnSensorManager", "read door record data: " + typeStr + " " + timeStamp);
            if (typeStr.equals("8000A4A4")) {
                doorRecords.clear();
            } else if (typeStr.equals("8001A4A4")) {
                doorRecords.add(new DoorHistoryData(address, timeStamp));
            } else {
                // The fourth argument is the timestamp; byte 4 equal to 0 and byte 5 non-zero
                // become the two boolean arguments of DoorHistoryData.
                doorRecords.add(new DoorHistoryData(address, doorBuffer[4] == 0, doorBuffer[5] != 0, timeStamp));
            }
        }

        if (index == total) {
            final ArrayList<DoorHistoryData> records = new ArrayList<>(doorRecords);
            SensorManager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SensorManager.doorHistoryListener.receiverDoorData(address, records);
                }
            });
        }
    }

    @Override
    protected void handleResponse(final String address, final byte[] value) {
        // The connection state is read on the calling thread before the task is queued, so routing
        // uses the state at arrival time.
        final Integer connState = SensorManager.connStates.get(address);
        ExecutorHolder.getInstance().executor().execute(new Runnable() {
            @Override
            public void run() {
                // Replies of exactly 12 bytes are accepted here, unlike in the other handlers, and
                // produce an empty bs.
                if (value == null || value.length < 12) return;
                byte[] headerBytes = new byte[4];
                System.arraycopy(value, 1, headerBytes, 0, 4);
                String header = HexUtils.toHexString(headerBytes);
                // Header bytes 1 to 4 as hex: the first four digits are total and the next four
                // are index, e.g. 00 03 00 01 gives total 3, index 1.
                int total = Integer.parseInt(header.substring(0, 4), 16);
                int index = Integer.parseInt(header.substring(4, 8), 16);
                byte[] bs = new byte[value.length - 12];
                System.arraycopy(value, 12, bs, 0, bs.length);
                if (value[0] == 24) {
                    bs = AesCipher.getInstance().decrypt(bs);
                }
                if (bs == null) return;
                Logger.log("ConnSensorManager", "onCharacterChanged SensorSend read history，解密，" + Arrays.toString(headerBytes) + " " + Arrays.toString(bs) + " *** " + index + " " + total);
                // A first packet shorter than the 16-byte preamble is dropped without resetting
                // the lists.
                if (index == 1 && bs.length < 16) return;

                // Routing needs both a registered listener and the matching connection state (6
                // for TH, 14 for door); otherwise the packet is discarded.
                if (SensorManager.thHistoryListener != null && connState == 6) {
                    if (index == 1) {
                        thRecords.clear();
                        // 2+4+4+6 = 16 preamble bytes are dropped, e.g. a 32-byte first payload
                        // leaves 16 bytes, two records.
                        byte[] recordBytes = new byte[bs.length - 2 - 4 - 4 - 6];
                        System.arraycopy(bs, 16, recordBytes, 0, recordBytes.length);
                        receiveThRecords(address, recordBytes, 1, total);
                    } else {
                        receiveThRecords(address, bs, index, total);
                    }
                } else if (SensorManager.doorHistoryListener != null && connState == 14) {
                    if (index == 1) {
                        doorRecords.clear();
                        byte[] recordBytes = new byte[bs.length - 2 - 4 - 4 - 6];
                        System.arraycopy(bs, 16, recordBytes, 0, recordBytes.length);
                        receiveDoorRecords(address, recordBytes, 1, total);
                    } else {
                        receiveDoorRecords(address, bs, index, total);
                    }
                }
            }
        });
    }
}
