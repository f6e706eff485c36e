/*
 * Records one temperature and humidity history entry for a sensor address at a timestamp. The
 * four-argument constructor stores both readings and sets thState to one fixed code. The
 * two-argument constructor stores only the address and time and sets a different code. So thState,
 * not the readings, tells the two kinds apart. There are no setters.
 */
package com.valnora.sensorKit.bean.history;

/**
 * 温湿度历史记录
 */
public class ThHistoryData {
    /**
     * 关联sensor
     */
    private String macAddress;

    /**
     * 温度
     */
    private float temperature;

    /**
     * 湿度
     */
    private float humidity;

    /**
     * 日期
     */
    private long time;

    private int thState;

    /**
     * 报警历史记录构造函数
     *
     * @param macAddress
     * @param temperature
     * @param humidity
     * @param time
     */
    public ThHistoryData(String macAddress, float temperature, float humidity, long time) {
        this.macAddress = macAddress;
        // The readings are stored as passed, with none of the division by 100 that ThSensorModule
        // applies to its alarm bounds.
        this.temperature = temperature;
        this.humidity = humidity;
        this.time = time;
        this.thState=42068;
    }

    /**
     * 无报警历史记录构造函数
     *
     * @param macAddress
     * @param time
     */
    public ThHistoryData(String macAddress, long time) {
        this.macAddress = macAddress;
        this.time = time;
        // temperature and humidity stay 0.0 here, which looks like a real zero reading unless
        // thState is checked.
        thState=42070;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public float getHumidity() {
        return humidity;
    }

    public float getTemperature() {
        return temperature;
    }

    public long getTime() {
        return time;
    }

    public int getThState() {
        return thState;
    }

    @Override
    public String toString() {
        return "ThHistoryData{" +
                "macAddress='" + macAddress + '\'' +
                ", temperature=" + temperature +
                ", humidity=" + humidity +
                ", time=" + time +
                ", thState=" + thState +
                '}';
    }
}
