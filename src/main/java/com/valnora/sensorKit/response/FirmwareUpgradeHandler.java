/*
 * Handles the firmware-upgrade completion reply by decoding the payload and taking its last byte
 * as the status. On the main handler it then disconnects the device and reports the outcome.
 * Status 0 is success. The connection-state listener and the firmware-upgrade listener are both
 * notified only when firmwareUpgradeListener is set.
 */
package com.valnora.sensorKit.response;

import android.util.Log;

import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.util.AesCipher;
import com.valnora.sensorKit.util.Logger;

import java.util.Arrays;

public class FirmwareUpgradeHandler extends CharacteristicHandler {

    @Override
    protected void handleResponse(final String address, byte[] value) {
        // Replies of 12 bytes or fewer, or whose decoded payload is empty or null, are ignored
        // without disconnecting.
        if (value == null || value.length <= 12) return;
        byte[] bs = new byte[value.length - 12];
        System.arraycopy(value, 12, bs, 0, bs.length);
        if (value[0] == 24) {
            bs = AesCipher.getInstance().decrypt(bs);
        }
        if (bs == null || bs.length == 0) return;
        Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 固件升级，完成后mdu数据：" + Arrays.toString(bs));
        // The outcome is the final payload byte: 0 means success, and any other value means
        // failure.
        final byte status = bs[bs.length - 1];

        Logger.log("firmwareUpgrade", Thread.currentThread().getName()+" upgrade complete!");

        // The reaction runs on SensorManager.mainHandler, so the disconnect and listener calls
        // happen on that handler's thread rather than the GATT callback thread.
        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SensorManager.disconnect(address);
                Log.e("ConnSensorManager", address + " SensorSend firmware upgrade " + (status == 0 ? "successfully!" : "failed!"));

                // With no firmware-upgrade listener the device is still disconnected, but
                // connStateListener is not told the result either.
                if (SensorManager.firmwareUpgradeListener == null) return;
                if (status == 0) {
                    SensorManager.disconnect(address);

                    if (SensorManager.connStateListener != null) {
                        SensorManager.connStateListener.onUpdateConnState(address, SensorConnectionState.Firmware_Upgrade_Success);
                    }

                    SensorManager.firmwareUpgradeListener.upgradeSuccess();
                } else {

                    if (SensorManager.connStateListener != null) {
                        SensorManager.connStateListener.onUpdateConnState(address, SensorConnectionState.Firmware_Upgrade_Failed);
                    }

                    SensorManager.firmwareUpgradeListener.upgradeFailed();
                }
            }
        });
    }
}
