/*
 * Lists every operation an app performs on a sensor; all operations after connect are addressed by
 * MAC address. In the example and tests the order is connect, sendPassword, then commands, then
 * disConnect. Each command reports through the listener passed with it, while state changes go to
 * the single OnConnStateListener given to setOnConnStateListener. Each command also has an
 * overload that takes cd and timeout bytes.
 */
package com.valnora.sensorKit.interfaces.outside;

import android.content.Context;

import com.valnora.sensorKit.bean.SensorModule;
import com.valnora.sensorKit.interfaces.outside.door.OnReceiveDoorDataListener;
import com.valnora.sensorKit.interfaces.outside.th.OnReceiveThDataListener;
import com.valnora.sensorKit.interfaces.outside.th.OnSetTemperatureUnitListener;

/**
 * 连接设备及连接后的操作，cd 与 timeout 不传时为 -1
 */
public interface OnConnCallback {

    /**
     * Only connect takes the module itself; the example reads version, alarm and unit from that
     * same object once the session is ready.
     */
    void connect(Context context, SensorModule sensor);

    void disConnect(String macAddress);

    void setOnConnStateListener(OnConnStateListener listener);

    /**
     * Must follow connect; the example and tests send it before any other command.
     */
    void sendPassword(String macAddress, String password);

    void sendPassword(String macAddress, String password, byte cd, byte timeout);

    void readThHistoryData(String macAddress, OnReceiveThDataListener listener);

    void readThHistoryData(String macAddress, byte cd, byte timeout, OnReceiveThDataListener listener);

    /**
     * @param isC true 摄氏度，false 华氏度；设置后断开连接
     */
    void setTemperatureUnit(String macAddress, boolean isC, OnSetTemperatureUnitListener listener);

    void setTemperatureUnit(String macAddress, boolean isC, byte cd, byte timeout, OnSetTemperatureUnitListener listener);

    /**
     * 温度、湿度以百分之一为单位
     */
    void setThAlarmValue(String macAddress, int minTemp, int maxTemp, int minHumidity, int maxHumidity, OnModifyConfigurationListener listener);

    void setThAlarmValue(String macAddress, byte cd, byte timeout, int minTemp, int maxTemp, int minHumidity, int maxHumidity, OnModifyConfigurationListener listener);

    /**
     * The tests expect isOpenThAlarm to be false on the next connection.
     */
    void closeThAlarm(String macAddress, OnModifyConfigurationListener listener);

    /**
     * The tests expect one updateProgress per packet, then exactly one of upgradeSuccess or
     * upgradeFailed.
     */
    void firmwareUpgrade(String macAddress, byte[] fileArr, OnFirmwareUpgradeListener listener);

    void firmwareUpgrade(String macAddress, byte[] fileArr, byte cd, byte timeout, OnFirmwareUpgradeListener listener);

    /**
     * The tests expect isOpenHtHistoryStore to return the new value after reconnecting.
     */
    void setOpenHistoryDataStore(String macAddress, boolean isOpen, OnModifyConfigurationListener listener);

    void setOpenHistoryDataStore(String macAddress, boolean isOpen, byte cd, byte timeout, OnModifyConfigurationListener listener);

    /**
     * 恢复出厂设置，完成后断开连接
     */
    void reset(String macAddress, OnModifyConfigurationListener listener);

    void reset(String macAddress, byte cd, byte timeout, OnModifyConfigurationListener listener);

    void readDoorHistoryData(String macAddress, OnReceiveDoorDataListener listener);

    void readDoorHistoryData(String macAddress, byte cd, byte timeout, OnReceiveDoorDataListener listener);
}
