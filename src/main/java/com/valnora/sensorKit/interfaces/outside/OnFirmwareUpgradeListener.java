/*
 * Reports the progress and final outcome of a firmware upgrade; the tests expect the progress
 * calls before the outcome.
 */
package com.valnora.sensorKit.interfaces.outside;

public interface OnFirmwareUpgradeListener {

    /**
     * @param progress 升级进度，百分比
     */
    void updateProgress(int progress);

    void upgradeSuccess();

    void upgradeFailed();
}
