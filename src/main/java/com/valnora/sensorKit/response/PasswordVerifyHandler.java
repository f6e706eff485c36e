/*
 * Handles the password-verification reply during connection. A final status byte of 0 sets the
 * address to connection state 11, sends the read-device-info command and reports Read_Device_Info.
 * Any other status disconnects and reports PasswordError. Listener calls are posted to the main
 * handler, while the state change, command and disconnect run on the calling thread.
 */
package com.valnora.sensorKit.response;

import android.util.Log;

import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.manager.SensorCommands;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.util.AesCipher;
import com.valnora.sensorKit.util.Logger;

import java.util.Arrays;

public class PasswordVerifyHandler extends CharacteristicHandler {

    /**
     * Updates connStates before sending the device-info read, so the new state is in place by the
     * time that command goes out.
     */
    private void markVerified(final String address) {
        Log.e("ConnSensorManager", "SensorSend read device info " + address);
        SensorManager.connStates.put(address, 11);
        SensorCommands.sendReadDeviceInfo(address);
    }

    @Override
    protected void handleResponse(final String address, byte[] value) {
        if (value == null || value.length <= 12) return;
        byte[] bs = new byte[value.length - 12];
        System.arraycopy(value, 12, bs, 0, bs.length);
        // The raw payload is logged before decryption so both forms can be compared in the log.
        Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 密码验证，解密，原数据：" + Arrays.toString(bs));
        if (value[0] == 24) {
            bs = AesCipher.getInstance().decrypt(bs);
        }
        Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 密码验证，解密，后数据：" + Arrays.toString(bs));
        // An empty or undecryptable payload is ignored: no state change and no disconnect.
        if (bs == null || bs.length == 0) return;
        if (bs[bs.length - 1] == 0) {//password verified successfully
            Log.e("ConnSensorManager", address + " successfully verified the password! ");
            markVerified(address);
            if (SensorManager.connStateListener != null) {
                SensorManager.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SensorManager.connStateListener.onUpdateConnState(address, SensorConnectionState.Read_Device_Info);
                    }
                });
            }
        } else {//password verify failed
            Log.e("ConnSensorManager", "password error! disconnect " + address);
            // The disconnect is issued before the PasswordError callback is posted.
            SensorManager.disconnect(address);
            if (SensorManager.connStateListener != null) {
                SensorManager.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SensorManager.connStateListener.onUpdateConnState(address, SensorConnectionState.PasswordError);
                    }
                });
            }
        }
    }
}
