/*
 * Base class for GATT characteristic handlers. onCharacteristic reads the characteristic's current
 * value and the remote device's address, then passes both to the subclass's handleResponse.
 */
package com.valnora.sensorKit.response;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class CharacteristicHandler {

    public void onCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        String address = gatt.getDevice().getAddress();
        handleResponse(address, value);
    }

    /**
     * 处理GATT特征值变化
     *
     * @param address 设备地址
     * @param value   特征值
     */
    protected abstract void handleResponse(String address, byte[] value);
}
