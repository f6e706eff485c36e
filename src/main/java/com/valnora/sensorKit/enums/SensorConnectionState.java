/*
 * Session steps reported through OnConnStateListener, plus firmware outcomes and the final
 * disconnection.
 */
package com.valnora.sensorKit.enums;

public enum SensorConnectionState {
    Connecting,
    Connected,
    Password,
    Read_Device_Info,
    /**
     * 设备信息已读取，可以下发命令
     */
    Ready,
    PasswordError,
    Firmware_Upgrade_Success,
    Firmware_Upgrade_Failed,
    Disconnected
}
