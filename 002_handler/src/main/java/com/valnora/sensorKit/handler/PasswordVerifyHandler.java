package com.valnora.sensorKit.handler;

import android.util.Log;

import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.manager.ConnSensorManager;
import com.valnora.sensorKit.manager.SensorCommandSender;
import com.valnora.sensorKit.utils.Logger;
import com.valnora.sensorKit.utils.PayloadCodec;

import java.util.Arrays;

/**
 * @ClassName PasswordVerifyHandler
 * @Description: 密码验证
 */
public class PasswordVerifyHandler extends ResponseHandler {

    private void startReadingDeviceInfo(String mac) {
        Log.e("ConnSensorManager", "SensorSend read device info " + mac);
        ConnSensorManager.operationStates.put(mac, 11);
        SensorCommandSender.sendPing(mac);
    }

    @Override
    void handleResponse(final String mac, byte[] value) {
        if (value == null || value.length < 12) {
            return;
        }
        byte[] result = new byte[value.length - 12];
        System.arraycopy(value, 12, result, 0, result.length);
        Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 密码验证，解密，原数据：" + Arrays.toString(result));
        if(value[0]== 24){
            result = PayloadCodec.getInstance().decrypt(result);
        }
        Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 密码验证，解密，后数据："+Arrays.toString(result));
        if (result == null || result.length == 0) {
            return;
        }
        byte b8 = result[result.length - 1];
        if (b8 == 0) {
            Log.e("ConnSensorManager", mac + " successfully verified the password! ");
            startReadingDeviceInfo(mac);
        } else {
            Log.e("ConnSensorManager", "password error! disconnect " + mac);
            ConnSensorManager.disconnect(mac);
            if (ConnSensorManager.connectionStateListener != null) {
                ConnSensorManager.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnSensorManager.connectionStateListener.onUpdateConnState(mac, SensorConnectionState.PasswordError);
                    }
                });
            }
        }
    }
}
