/*
 * Handles the password check reply. A status byte of zero moves the connection on to reading
 * device info. Any other status disconnects the device and posts PasswordError to the connection
 * listener.
 */
package com.valnora.sensorKit.handler;

import android.util.Log;

import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.manager.SensorCommands;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.util.Logger;
import com.valnora.sensorKit.util.AesCipher;

import java.util.Arrays;

/**
 * @ClassName PasswordVerifyHandler
 * @Description: 密码验证
 */
public class PasswordVerifyHandler extends CharacteristicHandler {

    private void startReadingDeviceInfo(String mac) {
        Log.e("ConnSensorManager", "SensorSend read device info " + mac);
        // State 11 is stored before the request is sent, so it is already in place when the
        // device-info reply arrives.
        SensorManager.connStates.put(mac, 11);
        SensorCommands.sendReadDeviceInfo(mac);
    }

    @Override
    protected void handleResponse(final String mac, byte[] value) {
        if (value == null || value.length < 12) {
            return;
        }
        byte[] result = new byte[value.length - 12];
        System.arraycopy(value, 12, result, 0, result.length);
        Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 密码验证，解密，原数据：" + Arrays.toString(result));
        if(value[0]== 24){
            result = AesCipher.getInstance().decrypt(result);
        }
        Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 密码验证，解密，后数据："+Arrays.toString(result));
        // A reply that is too short, fails to decrypt or is empty returns without disconnecting or
        // notifying anyone.
        if (result == null || result.length == 0) {
            return;
        }
        // The status is always the payload's last byte, whatever the payload's length.
        byte status = result[result.length - 1];
        if (status == 0) {
            Log.e("ConnSensorManager", mac + " successfully verified the password! ");
            startReadingDeviceInfo(mac);
        } else {
            Log.e("ConnSensorManager", "password error! disconnect " + mac);
            SensorManager.disconnect(mac);
            if (SensorManager.connStateListener != null) {
                SensorManager.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SensorManager.connStateListener.onUpdateConnState(mac, SensorConnectionState.PasswordError);
                    }
                });
            }
        }
    }
}
