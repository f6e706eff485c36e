/*
 * Reports whether the sensor accepted a change of temperature unit.
 */
package com.valnora.sensorKit.interfaces.outside.th;

public interface OnSetTemperatureUnitListener {

    void onSetTemperatureUnitResult(boolean isSuccess);
}
