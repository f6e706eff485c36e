/*
 * Adapter conditions an app can be told: no BLE, on, or off.
 */
package com.valnora.sensorKit.enums;

public enum BluetoothState {
    BLE_NOT_SUPPORT,
    BLUETOOTH_ON,
    BLUETOOTH_OFF
}
