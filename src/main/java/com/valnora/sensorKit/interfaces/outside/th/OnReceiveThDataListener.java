/*
 * Delivers a TH sensor's history for one MAC address, as an empty list when none is stored.
 */
package com.valnora.sensorKit.interfaces.outside.th;

import com.valnora.sensorKit.bean.history.ThHistoryData;

import java.util.List;

public interface OnReceiveThDataListener {

    void receiverHTData(String macAddress, List<ThHistoryData> historyData);
}
