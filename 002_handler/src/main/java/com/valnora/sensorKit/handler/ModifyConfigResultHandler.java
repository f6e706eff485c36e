package com.valnora.sensorKit.handler;

import com.valnora.sensorKit.interfaces.outside.onModifyConfigurationListener;
import com.valnora.sensorKit.manager.ConnSensorManager;
import com.valnora.sensorKit.utils.Logger;
import com.valnora.sensorKit.utils.PayloadCodec;

import java.util.Arrays;

/**
 * @ClassName ModifyConfigResultHandler
 * @Description: 修改配置的结果处理
 */
public class ModifyConfigResultHandler extends ResponseHandler {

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
        Logger.log("ConnSensorManager", "SensorSend history data store, length: " + result.length + " result: " + Arrays.toString(result));
        final byte status = result[result.length - 1];

        final onModifyConfigurationListener callback = ConnSensorManager.modifyListeners.get(mac);
        ConnSensorManager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onModifyResult(status == 0);
                }
            }
        });
    }
}
