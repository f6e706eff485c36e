/*
 * Records one door-sensor history entry, keyed by the sensor address and a timestamp. The
 * four-argument constructor marks the entry for storage, picks one of two history-type codes from
 * the state flag and keeps the extra flag. The two-argument constructor does not mark it for
 * storage and leaves the history type at 0 and the flag false. Each constructor sets doorState to
 * a different fixed code, so that field tells which kind the entry is. There are no setters.
 */
package com.valnora.sensorKit.bean.history;

public class DoorHistoryData {
    /**
     * 关联sensor
     */
    private String macAddress;

    private boolean typeValue=false;

    /**
     * 日期
     */
    private long time;

    /**
     * 保存记录
     */
    private boolean storageRecord;

    /**
     * 门磁状态
     */
    private int doorState;

    private int doorHistoryType;

    /**
     * 报警历史记录构造函数
     *
     * @param macAddress
     * @param doorState  true 与 false 对应不同的历史类型
     * @param type
     * @param time
     */
    public DoorHistoryData(String macAddress, boolean doorState,boolean type, long time) {
        this.macAddress = macAddress;
        // true selects 42033 and false selects 42034; the boolean itself is not kept.
        if (doorState){
            this.doorHistoryType=42033;
        }else {
            this.doorHistoryType=42034;
        }
        this.typeValue = type;
        this.time = time;
        this.storageRecord = true;
        this.doorState=42068;
    }

    /**
     * 无报警历史记录构造函数
     *
     * @param macAddress
     * @param time
     */
    public DoorHistoryData(String macAddress, long time) {
        this.macAddress = macAddress;
        this.time = time;
        this.storageRecord = false;
        // doorHistoryType keeps its default of 0 here, and typeValue keeps false.
        this.doorState=42070;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     *
     * @return 时间戳
     */
    public long getTime() {
        return time;
    }

    public boolean isStorageRecord() {
        return storageRecord;
    }

    public int getDoorState() {
        return doorState;
    }

    public int getDoorHistoryType() {
        return doorHistoryType;
    }

    public boolean isTypeValue() {
        return typeValue;
    }

    @Override
    public String toString() {
        return "DoorHistoryData{" +
                "macAddress='" + macAddress + '\'' +
                ", typeValue=" + typeValue +
                ", time=" + time +
                ", storageRecord=" + storageRecord +
                ", doorState=" + doorState +
                ", doorHistoryType=" + doorHistoryType +
                '}';
    }
}
