/*
 * Reports the outcome of a configuration change. The last byte of the payload, decrypted when byte
 * 0 is 24, is a status. A status of zero is passed as success to the MAC's
 * OnModifyConfigurationListener on SensorManager.mainHandler.
 */
package com.valnora.sensorKit.handler;

import com.valnora.sensorKit.interfaces.outside.OnModifyConfigurationListener;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.util.Logger;
import com.valnora.sensorKit.util.AesCipher;

import java.util.Arrays;

/**
 * @ClassName ModifyConfigResultHandler
 * @Description: 修改配置的结果处理
 */
public class ModifyConfigResultHandler extends CharacteristicHandler {

    @Override
    protected void handleResponse(String mac, byte[] value) {
        if (value == null || value.length < 12) {
            return;
        }
        byte[] result = new byte[value.length - 12];
        System.arraycopy(value, 12, result, 0, result.length);
        if(value[0] == 24){
            result = AesCipher.getInstance().decrypt(result);
        }
        // An empty payload has no status byte, so nothing is reported.
        if (result == null || result.length == 0) {
            return;
        }
        Logger.log("ConnSensorManager", "SensorSend history data store, length: " + result.length + " result: " + Arrays.toString(result));
        final byte status = result[result.length - 1];

        // The listener is looked up now and captured by the runnable, and it stays registered in
        // modifyListeners after the result is posted.
        final OnModifyConfigurationListener callback = SensorManager.modifyListeners.get(mac);
        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onModifyResult(status == 0);
                }
            }
        });
    }
}
