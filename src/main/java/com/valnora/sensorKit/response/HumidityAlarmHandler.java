/*
 * Handles the reply to setting the temperature/humidity alarm. The decoded payload's last byte is
 * the status, and the address's modify listener receives true for 0, posted to the main handler.
 */
package com.valnora.sensorKit.response;

import android.util.Log;

import com.valnora.sensorKit.interfaces.outside.OnModifyConfigurationListener;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.util.AesCipher;

import java.util.Arrays;

/**
 * @Description 设置温湿度触发报警
 */
public class HumidityAlarmHandler extends CharacteristicHandler {

    @Override
    protected void handleResponse(final String address, byte[] value) {
        if (value == null || value.length <= 12) return;
        byte[] bs = new byte[value.length - 12];
        System.arraycopy(value, 12, bs, 0, bs.length);
        if (value[0] == 24) {
            bs = AesCipher.getInstance().decrypt(bs);
        }
        if (bs == null || bs.length == 0) return;
        Log.e("ConnSensorManager", "onCharacterChanged SensorSend 设置温湿度触发报警：" + Arrays.toString(bs));
        final byte status = bs[bs.length - 1];
        final OnModifyConfigurationListener modifyListener = SensorManager.modifyListeners.get(address);
        // Nothing is posted when no listener is registered for the address.
        if (modifyListener == null) return;
        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                modifyListener.onModifyResult(status == 0);
            }
        });
    }
}
