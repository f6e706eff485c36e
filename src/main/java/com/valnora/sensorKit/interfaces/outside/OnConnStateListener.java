/*
 * Receives state changes; SensorManager.postState calls it on the main looper.
 */
package com.valnora.sensorKit.interfaces.outside;

import com.valnora.sensorKit.enums.SensorConnectionState;

public interface OnConnStateListener {

    void onUpdateConnState(String macAddress, SensorConnectionState state);
}
