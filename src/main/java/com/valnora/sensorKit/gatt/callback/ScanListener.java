package com.valnora.sensorKit.gatt.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each device found by a BLE scan, with its RSSI and raw scan record bytes.
 */
public interface ScanListener {

    /**
     * Callback reporting the scan to nearby device
     *
     * @param device     The nearby device found from scanning
     * @param rssi       Rssi of the device
     * @param scanRecord Scan record of the device
     */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
