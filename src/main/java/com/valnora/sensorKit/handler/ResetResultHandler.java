/*
 * Handles the reply to a reset command. The payload's last byte is a status, and zero is reported
 * as success to the MAC's modify listener. The listener is then unregistered and the device is
 * disconnected.
 */
package com.valnora.sensorKit.handler;

import com.valnora.sensorKit.interfaces.outside.OnModifyConfigurationListener;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.util.Logger;
import com.valnora.sensorKit.util.AesCipher;

import java.util.Arrays;

/**
 * @ClassName ResetResultHandler
 * @Description: 重置
 */
public class ResetResultHandler extends CharacteristicHandler {

    @Override
    protected void handleResponse(String mac, byte[] value) {
        // Fetched before the removal below, so the posted runnable still holds the listener after
        // modifyListeners no longer does.
        final OnModifyConfigurationListener callback = SensorManager.modifyListeners.get(mac);

        if (value == null || value.length < 12) {
            return;
        }
        byte[] result = new byte[value.length - 12];
        System.arraycopy(value, 12, result, 0, result.length);
        if(value[0] == 24){
            result = AesCipher.getInstance().decrypt(result);
        }
        if (result == null || result.length == 0) {
            return;
        }
        Logger.log("ConnSensorManager", "SensorSend reset, length: " + result.length + " result: " + Arrays.toString(result));
        final byte status = result[result.length - 1];
        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onModifyResult(status == 0);
                }
            }
        });
        SensorManager.modifyListeners.remove(mac);
        // Removal and disconnect happen whatever the status, but not when the reply was too short,
        // failed to decrypt or was empty.
        SensorManager.disconnect(mac);
    }
}
