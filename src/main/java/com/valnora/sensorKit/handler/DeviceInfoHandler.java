/*
 * Parses a sensor's device-info reply and copies its fields into the cached SensorModule for that
 * MAC, then calls SensorManager.onInfoReady. The payload starts at byte 12 and is decrypted first
 * when byte 0 is 24. Type 3 modules get version, temperature unit, history flag and alarm
 * thresholds. Type 4 modules get firmware version and storage flag.
 */
package com.valnora.sensorKit.handler;

import com.valnora.sensorKit.bean.DoorSensorModule;
import com.valnora.sensorKit.bean.ThSensorModule;
import com.valnora.sensorKit.bean.SensorModule;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.util.HexUtils;
import com.valnora.sensorKit.util.Logger;
import com.valnora.sensorKit.util.AesCipher;

import java.util.Arrays;

/**
 * @ClassName DeviceInfoHandler
 * @Description: 读取设备信息
 */
public class DeviceInfoHandler extends CharacteristicHandler {

    @Override
    protected void handleResponse(String mac, byte[] value) {
        // The first 12 bytes come before the payload, so a shorter reply is dropped and
        // onInfoReady is not called.
        if (value == null || value.length < 12) {
            return;
        }
        byte[] result = new byte[value.length - 12];
        SensorModule module = SensorManager.sensorModules.get(mac);
        System.arraycopy(value, 12, result, 0, result.length);
        if(value[0] == 24){
            result = AesCipher.getInstance().decrypt(result);
        }
        if (result == null) {
            return;
        }
        Logger.log("ConnSensorManager", "SensorSend read device info length: " + result.length + " result: " + Arrays.toString(result));

        // The type decides the cast below: type 3 must be a ThSensorModule and type 4 a
        // DoorSensorModule, and any other type only reaches onInfoReady.
        if (module.getType() == 3) { //温湿度传感器
            // 21 bytes cover offsets 0 to 20; byte 21, the history-store flag, is optional and is
            // read only when present.
            if (result.length >= 21) {
                ThSensorModule sensorModule = (ThSensorModule) module;
                if(result.length >=22){
                    sensorModule.setOpenHtHistoryStore(result[21] == 1);
                }
                sensorModule.setTemperatureUnit(result[20]);
                //版本号
                String version = result[9] + "." + result[10] + "." + result[11];
                // Bytes 9, 10 and 11 are joined as decimal numbers, e.g. 1, 4 and 2 give "1.4.2".
                sensorModule.setVersion(version);
                //温度阈值的十六进制字符串
                String highTemperature = HexUtils.reverseToHex(result[12], result[13]);
                // The normal onInfoReady call at the end is skipped by this return, so it is made
                // here, and the module's existing alarm thresholds are left as they were.
                if (highTemperature.equals("8000")) { //未开启告警
                    sensorModule.setOpenThAlarm(false);
                    SensorManager.onInfoReady(mac);
                    return;
                }
                sensorModule.setOpenThAlarm(true);
                //12、13：告警最大温度值
                sensorModule.setMaxAlarmTemperature((short) Integer.parseInt(highTemperature, 16));
                //14、15：告警最小温度值
                String minResult = HexUtils.reverseToHex(result[14], result[15]);
                // Thresholds are parsed as unsigned hex and then cast to short, so "FF38" (65336)
                // becomes -200; the maximum above works the same way.
                sensorModule.setMinAlarmTemperature((short) Integer.parseInt(minResult, 16));
                //16、17：告警最大湿度值
                String maxHumidity = HexUtils.reverseToHex(result[16], result[17]);
                // Humidity limits are not narrowed to short, so they stay in the range 0 to 65535.
                sensorModule.setMaxAlarmHumidity(Integer.parseInt(maxHumidity, 16));
                //18、19：告警最小湿度值
                String minHumidity = HexUtils.reverseToHex(result[18], result[19]);
                sensorModule.setMinAlarmHumidity(Integer.parseInt(minHumidity, 16));
            }

        } else if (module.getType() == 4) {  //门磁
            // Bytes 9 to 12 are read, so 13 bytes is the shortest usable door payload; anything
            // shorter goes straight to onInfoReady.
            if (result.length >= 13) {
                DoorSensorModule sensorModule = (DoorSensorModule) module;
                //门磁固件版本号
                String version = result[9] + "." + result[10] + "." + result[11];
                sensorModule.setFirmwareVersion(version);
                boolean isOpenStore = result[12] == 1;
                sensorModule.setOpenStorage(isOpenStore);
            }
        }
        SensorManager.onInfoReady(mac);
    }

}
