/*
 * Base sensor record holding name, MAC address and type, all fixed at construction because there
 * are no setters; subclasses choose the type.
 */
package com.valnora.sensorKit.bean;

/**
 * 传感器基类
 */
public class SensorModule {

    private String name;

    private String macAddress;

    /**
     * 模块类型：3 温湿度，4 门磁
     */
    private int type;

    public SensorModule(String name, String macAddress, int type) {
        this.name = name;
        this.macAddress = macAddress;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getType() {
        return type;
    }
}
