/*
 * Reports the device's reply to a history-storage setting. After the 12-byte header is stripped
 * and the rest is decrypted when the first byte is 24, the result goes to the address's modify
 * listener on the main handler. A final status byte of 0 means success.
 */
package com.valnora.sensorKit.response;

import com.valnora.sensorKit.interfaces.outside.OnModifyConfigurationListener;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.util.AesCipher;
import com.valnora.sensorKit.util.Logger;

import java.util.Arrays;

/**
 * @Description 历史数据存储
 */
public class HistoryStoreHandler extends CharacteristicHandler {

    @Override
    protected void handleResponse(final String address, byte[] value) {
        if (value == null || value.length <= 12) return;
        byte[] bs = new byte[value.length - 12];
        System.arraycopy(value, 12, bs, 0, bs.length);
        if (value[0] == 24) {
            bs = AesCipher.getInstance().decrypt(bs);
        }
        if (bs == null || bs.length == 0) return;
        Logger.log("ConnSensorManager", "SensorSend history data store, length: " + bs.length + " result: " + Arrays.toString(bs));
        final byte status = bs[bs.length - 1];
        // The listener is looked up now, on the callback thread; if none is registered, the post
        // still happens but does nothing.
        final OnModifyConfigurationListener modifyListener = SensorManager.modifyListeners.get(address);
        SensorManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (modifyListener != null)
                    modifyListener.onModifyResult(status == 0);
            }
        });
    }
}
