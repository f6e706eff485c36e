/*
 * Holds the settings of a temperature and humidity sensor: alarm bounds, temperature unit, alarm
 * and history switches, charge level and version, on top of what SensorModule keeps. The four
 * alarm-bound setters take raw integers scaled by 100 and store the divided value. So the getters
 * return scaled values while the setters expect the raw form, and a value read back cannot be
 * passed to its setter unchanged.
 */
package com.valnora.sensorKit.bean;

public class ThSensorModule extends SensorModule {

    private String version;

    /**
     * 最大温度报警范围
     */
    private float maxAlarmTemperature;

    /**
     * 最小温度报警范围
     */
    private float minAlarmTemperature;

    /**
     * 最大湿度报警范围
     */
    private int maxAlarmHumidity;

    /**
     * 最小湿度报警范围
     */
    private int minAlarmHumidity;

    /**
     * 温度温度单位
     */
    private int temperatureUnit;

    /**
     * 是否开启温湿度报警功能
     */
    private boolean isOpenThAlarm;

    /**
     * 是否开启温湿度历史存储功能
     */
    private boolean isOpenHtHistoryStore;

    /**
     * 电量
     */
    private int electricQuantity;

    public ThSensorModule(String name, String macAddress) {
        // Passes the fixed code 3 to SensorModule along with the name and address.
        super(name, macAddress, 3);
    }

    public int getElectricQuantity() {
        return electricQuantity;
    }

    public void setElectricQuantity(int electricQuantity) {
        this.electricQuantity = electricQuantity;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public float getMaxAlarmTemperature() {
        return maxAlarmTemperature;
    }

    public void setMaxAlarmTemperature(int maxAlarmTemperature) {
        // Float division keeps two decimals: a raw 2550 becomes 25.5 and a raw -1050 becomes
        // -10.5; the minimum setter works the same way.
        this.maxAlarmTemperature = maxAlarmTemperature / 100f;
    }

    public float getMinAlarmTemperature() {
        return minAlarmTemperature;
    }

    public void setMinAlarmTemperature(int minAlarmTemperature) {
        this.minAlarmTemperature = minAlarmTemperature / 100f;
    }

    public int getMaxAlarmHumidity() {
        return maxAlarmHumidity;
    }

    public void setMaxAlarmHumidity(int maxAlarmHumidity) {
        // Integer division drops the remainder: a raw 6550 becomes 65 and a raw 99 becomes 0; the
        // minimum setter works the same way.
        this.maxAlarmHumidity = maxAlarmHumidity / 100;
    }

    public int getMinAlarmHumidity() {
        return minAlarmHumidity;
    }

    public void setMinAlarmHumidity(int minAlarmHumidity) {
        this.minAlarmHumidity = minAlarmHumidity / 100;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(int temperatureUnit) {
        // The value is stored as given, and the alarm bounds already held are not converted when
        // the unit changes.
        this.temperatureUnit = temperatureUnit;
    }

    public boolean isOpenThAlarm() {
        return isOpenThAlarm;
    }

    public void setOpenThAlarm(boolean openThAlarm) {
        isOpenThAlarm = openThAlarm;
    }

    public boolean isOpenHtHistoryStore() {
        return isOpenHtHistoryStore;
    }

    public void setOpenHtHistoryStore(boolean openHtHistoryStore) {
        isOpenHtHistoryStore = openHtHistoryStore;
    }
}
