package com.valnora.sensorKit.handler;

import android.util.Log;

import com.valnora.sensorKit.interfaces.outside.OnSetHTTriggerAlarmListener;
import com.valnora.sensorKit.manager.ConnSensorManager;
import com.valnora.sensorKit.utils.PayloadCodec;

import java.util.Arrays;

/**
 * @ClassName SetHtAlarmResultHandler
 * @Description: 设置温湿度触发告警
 */
public class SetHtAlarmResultHandler extends ResponseHandler {

    @Override
    void handleResponse(String mac, byte[] value) {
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
        Log.e("ConnSensorManager", "onCharacterChanged SensorSend 设置温湿度触发报警："+Arrays.toString(result));
        final byte status = result[result.length - 1];
        ConnSensorManager.handler.post(new Runnable() {
            @Override
            public void run() {
                OnSetHTTriggerAlarmListener listener = ConnSensorManager.setHtTriggerAlarmListener;
                if (listener==null) return;
                if (status == 0) {
                    listener.onSetHTTriggerAlarmSuccess();
                }else{
                    listener.onSetHTTriggerAlarmFailure();
                }
            }
        });
    }
}
