package com.valnora.sensorKit.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valnora.sensorKit.enums.BluetoothState;

/**
 * Checks whether BLE is supported and bluetooth is enabled
 */
public class BluetoothStateChecker {
    /**
     * The BLE feature check runs first, so devices without BLE return BLE_NOT_SUPPORT before the
     * adapter is looked up. This only reports the state; it never turns Bluetooth on.
     */
    public static BluetoothState getBluetoothState(Context context) {
        // Use this check to determine whether BLE is supported on the device.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BLE_NOT_SUPPORT;
        }

        // Get the Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is enabled.
        if (mBluetoothAdapter.isEnabled()) {
            return BluetoothState.BLUETOOTH_ON;
        } else {
            return BluetoothState.BLUETOOTH_OFF;
        }
    }
}
