/*
 * Reports the result of setting the temperature unit to the single OnSetTemperatureUnitListener
 * held by SensorManager, on SensorManager.mainHandler. On success the device is also disconnected;
 * on failure the connection is left open.
 */
package com.valnora.sensorKit.handler;

import android.util.Log;

import com.valnora.sensorKit.interfaces.outside.th.OnSetTemperatureUnitListener;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.util.AesCipher;

import java.util.Arrays;

public class SetTemperatureUnitResultHandler extends CharacteristicHandler {

    @Override
    protected void handleResponse(final String mac, byte[] value) {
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
        Log.e("ConnSensorManager", "onCharacterChanged SensorSend 设置温度单位："+Arrays.toString(result));
        final byte status = result[result.length - 1];
        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    // The disconnect happens inside the runnable, on the handler's thread, before
                    // the listener hears of the success.
                    SensorManager.disconnect(mac);
                    Log.e("ConnSensorManager", mac + " SensorSend set temp unit success!");
                    // temperatureUnitListener is one static field, not keyed by MAC, so whichever
                    // listener is set at run time receives the result for any device.
                    OnSetTemperatureUnitListener listener = SensorManager.temperatureUnitListener;
                    if (listener != null) {
                        listener.onSetTemperatureUnitResult(true);
                    }
                } else {
                    Log.e("ConnSensorManager", mac + " SensorSend set temp unit failed!");
                    OnSetTemperatureUnitListener listener = SensorManager.temperatureUnitListener;
                    if (listener != null) {
                        listener.onSetTemperatureUnitResult(false);
                    }
                }
            }
        });
    }
}
