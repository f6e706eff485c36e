/*
 * UUIDs of the service, characteristic and notification descriptor; SensorCommands sends every
 * frame and firmware read to SERVICE_UUID and CHARACTERISTIC_UUID.
 */
package com.valnora.sensorKit.config;

import java.util.UUID;

public final class BleConfig {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration，开启通知
     */
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
