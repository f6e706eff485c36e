/*
 * Door sensor model with its type fixed at 4 by the constructor, plus a firmware version string
 * and a storage flag that stay null and false until set.
 */
package com.valnora.sensorKit.bean;

public class DoorSensorModule extends SensorModule {

    private String firmwareVersion;

    /**
     * 是否开启历史存储功能
     */
    private boolean isOpenStorage;

    public DoorSensorModule(String name, String macAddress) {
        super(name, macAddress, 4);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public boolean isOpenStorage() {
        return isOpenStorage;
    }

    public void setOpenStorage(boolean openStorage) {
        isOpenStorage = openStorage;
    }
}
