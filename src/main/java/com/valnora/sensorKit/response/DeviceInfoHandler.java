/*
 * Parses a device-info reply into the cached SensorModule for the address in
 * SensorManager.sensorModules. The first 12 bytes are skipped, and the rest is decrypted when
 * flagged. TH sensors get temperature unit, version, history flag and alarm thresholds. Door
 * sensors get firmware version and storage flag. SensorManager.onInfoReady is called for the
 * address once parsing ends, including on the alarm-off early return.
 */
package com.valnora.sensorKit.response;

import com.valnora.sensorKit.bean.DoorSensorModule;
import com.valnora.sensorKit.bean.SensorModule;
import com.valnora.sensorKit.bean.ThSensorModule;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.util.AesCipher;
import com.valnora.sensorKit.util.HexUtils;
import com.valnora.sensorKit.util.Logger;

import java.util.Arrays;

/**
 * @Description 读取设备信息
 */
public class DeviceInfoHandler extends CharacteristicHandler {

    @Override
    protected void handleResponse(String address, byte[] value) {
        // The payload starts after the first 12 bytes, so a reply of 12 bytes or fewer carries
        // nothing and returns without calling onInfoReady.
        if (value == null || value.length <= 12) return;
        byte[] bs = new byte[value.length - 12];
        SensorModule sensorModule = SensorManager.sensorModules.get(address);
        System.arraycopy(value, 12, bs, 0, bs.length);
        // Decryption applies only when the first byte is 24; a null result from decrypt aborts
        // just below.
        if (value[0] == 24) {
            bs = AesCipher.getInstance().decrypt(bs);
        }
        if (bs == null) return;
        Logger.log("ConnSensorManager", "SensorSend read device info length: " + bs.length + " result: " + Arrays.toString(bs));
        if (sensorModule.getType() == 3) {//TH Sensor
            if (bs.length >= 21) {
                ThSensorModule thSensorModule = (ThSensorModule) sensorModule;
                // Byte 21 is optional: a 21-byte payload still sets unit, version and thresholds
                // but leaves the history flag as it was.
                if (bs.length >= 22) {
                    thSensorModule.setOpenHtHistoryStore(bs[21] == 1);
                }
                thSensorModule.setTemperatureUnit(bs[20]);
                // The version is three signed bytes joined by dots, e.g. bytes 1, 2, 0 give
                // "1.2.0".
                thSensorModule.setVersion(bs[9] + "." + bs[10] + "." + bs[11]);
                String maxThres = HexUtils.reverseToHex(bs[12], bs[13]);
                // A max-temperature string equal to "8000" marks the alarm as off. The other
                // thresholds are then left untouched, and onInfoReady is called before returning.
                if (maxThres.equals("8000")) {
                    thSensorModule.setOpenThAlarm(false);
                    SensorManager.onInfoReady(address);
                    return;
                }
                thSensorModule.setOpenThAlarm(true);
                // Thresholds are hex strings parsed base 16. Temperatures are narrowed to short,
                // so "FFF6" (65526) becomes -10, while humidity stays a non-negative int.
                thSensorModule.setMaxAlarmTemperature((short) Integer.parseInt(maxThres, 16));
                thSensorModule.setMinAlarmTemperature((short) Integer.parseInt(HexUtils.reverseToHex(bs[14], bs[15]), 16));
                thSensorModule.setMaxAlarmHumidity(Integer.parseInt(HexUtils.reverseToHex(bs[16], bs[17]), 16));
                thSensorModule.setMinAlarmHumidity(Integer.parseInt(HexUtils.reverseToHex(bs[18], bs[19]), 16));
            }
        } else if (sensorModule.getType() == 4) {//Door Sensor
            if (bs.length >= 13) {
                DoorSensorModule doorSensorModule = (DoorSensorModule) sensorModule;
                doorSensorModule.setFirmwareVersion(bs[9] + "." + bs[10] + "." + bs[11]);
                doorSensorModule.setOpenStorage(bs[12] == 1);
            }
        }
        // Also reached for other types, or when the payload was too short to parse, in which case
        // no module fields change.
        SensorManager.onInfoReady(address);
    }
}
