/*
 * Reports the result of setting temperature and humidity alarm limits. A zero last status byte
 * means success and anything else means failure, and the result goes to the MAC's modify listener
 * on SensorManager.mainHandler.
 */
package com.valnora.sensorKit.handler;

import android.util.Log;

import com.valnora.sensorKit.interfaces.outside.OnModifyConfigurationListener;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.util.AesCipher;

import java.util.Arrays;

/**
 * @ClassName SetHtAlarmResultHandler
 * @Description: 设置温湿度触发告警
 */
public class SetHtAlarmResultHandler extends CharacteristicHandler {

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
        if (result == null || result.length == 0) {
            return;
        }
        Log.e("ConnSensorManager", "onCharacterChanged SensorSend 设置温湿度触发报警："+Arrays.toString(result));
        final byte status = result[result.length - 1];
        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, not when the reply arrives, so a
                // listener replaced or removed in between is the one used or skipped; it is not
                // removed afterwards.
                OnModifyConfigurationListener listener = SensorManager.modifyListeners.get(mac);
                if (listener==null) return;
                if (status == 0) {
                    listener.onModifyResult(true);
                }else{
                    listener.onModifyResult(false);
                }
            }
        });
    }
}
