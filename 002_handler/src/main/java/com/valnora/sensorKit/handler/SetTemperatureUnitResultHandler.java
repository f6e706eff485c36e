package com.valnora.sensorKit.handler;

import android.util.Log;

import com.valnora.sensorKit.interfaces.outside.OnSetTemperatureUnitListener;
import com.valnora.sensorKit.manager.ConnSensorManager;
import com.valnora.sensorKit.utils.PayloadCodec;

import java.util.Arrays;

public class SetTemperatureUnitResultHandler extends ResponseHandler {

    @Override
    void handleResponse(final String mac, byte[] value) {
        if (value == null || value.length < 12) {
            return;
        }
        byte[] result = new byte[value.length - 12];
        System.arraycopy(value, 12, result, 0, result.length);
        if(value[0] == 24){
            result = PayloadCodec.getInstance().decrypt(result);
        }
        if (result == null || result.length == 0) {
            return;
        }
        Log.e("ConnSensorManager", "onCharacterChanged SensorSend 设置温度单位："+Arrays.toString(result));
        final byte status = result[result.length - 1];
        ConnSensorManager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    ConnSensorManager.disconnect(mac);
                    Log.e("ConnSensorManager", mac + " SensorSend set temp unit success!");
                    OnSetTemperatureUnitListener listener = ConnSensorManager.setTemperatureUnitListener;
                    if (listener != null) {
                        listener.onSetTemperatureUnitSuccess();
                    }
                } else {
                    Log.e("ConnSensorManager", mac + " SensorSend set temp unit failed!");
                    OnSetTemperatureUnitListener listener = ConnSensorManager.setTemperatureUnitListener;
                    if (listener != null) {
                        listener.onSetTemperatureUnitFailure();
                    }
                }
            }
        });
    }
}
