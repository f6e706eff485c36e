/*
 * Delivers a door sensor's history for one MAC address as a single list per read.
 */
package com.valnora.sensorKit.interfaces.outside.door;

import com.valnora.sensorKit.bean.history.DoorHistoryData;

import java.util.List;

public interface OnReceiveDoorDataListener {

    void receiverDoorData(String macAddress, List<DoorHistoryData> historyData);
}
