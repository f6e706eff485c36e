/*
 * Reports one success flag per configuration command; it is false when the sensor refuses.
 */
package com.valnora.sensorKit.interfaces.outside;

public interface OnModifyConfigurationListener {

    void onModifyResult(boolean isSuccess);
}
