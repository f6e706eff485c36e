/*
 * Routes each GATT notification to a response handler chosen by the sending device's current step
 * in SensorManager.connStates. One dispatcher exists per process, created lazily by the holder
 * class on the first getInstance call. Handlers are created on first use and cached by step, so
 * every device in the same step shares one handler instance.
 */
package com.valnora.sensorKit.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;
import android.util.SparseArray;

import com.valnora.sensorKit.bean.SensorModule;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.response.DeviceInfoHandler;
import com.valnora.sensorKit.response.FirmwareUpgradeHandler;
import com.valnora.sensorKit.response.HandshakeHandler;
import com.valnora.sensorKit.response.HistoryReadHandler;
import com.valnora.sensorKit.response.HistoryStoreHandler;
import com.valnora.sensorKit.response.HumidityAlarmHandler;
import com.valnora.sensorKit.response.PasswordVerifyHandler;
import com.valnora.sensorKit.response.ResetHandler;
import com.valnora.sensorKit.response.TemperatureUnitHandler;

import java.util.Arrays;

final class GattNotifyDispatcher {
    /**
     * The cache is keyed by step code, and steps 6 and 14 map to the same handler class but get
     * separate cached instances.
     */
    private SparseArray<CharacteristicHandler> commandMap = new SparseArray<>();

    public static GattNotifyDispatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 根据state创建对应的Command对象
     */
    private CharacteristicHandler createCommand(int state) {
        CharacteristicHandler command;
        if (state == 3) {
            //握手
            command = new HandshakeHandler();
        } else if (state == 4) {
            //校验密码
            command = new PasswordVerifyHandler();
        } else if (state == 11) {
            //设备信息
            command = new DeviceInfoHandler();
        } else if (state == 6 || state == 14) {
            //读取历史数据
            command = new HistoryReadHandler();
        } else if (state == 7) {
            //开始升级
            command = new FirmwareUpgradeHandler();
        } else if (state == 8) {
            //切换摄氏度/华氏度
            command = new TemperatureUnitHandler();
        } else if (state == 9) {
            //设置报警参数
            command = new HumidityAlarmHandler();
        } else if (state == 12) {
            //开关是否记录历史数据
            command = new HistoryStoreHandler();
        } else if (state == 13) {
            //重置设备
            command = new ResetHandler();
        } else {
            // Any step without a branch here, including 1 and 2 set during connection, throws
            // IllegalArgumentException back to the caller of dispatchCharacteristic.
            throw new IllegalArgumentException("没有为 State 定义相应的 ConnProgress！");
        }
        return command;
    }

    /**
     * 转发characteristic变化
     *
     * @param gatt           characteristic所在设备
     * @param characteristic 发生变化的characteristic
     */
    final void dispatchCharacteristic(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        String macAddress = gatt.getDevice().getAddress();
        SensorModule sensor = SensorManager.sensorModules.get(macAddress);
        Log.e("ConnSensorManager", "onCharacterChanged SensorSend:原始数据" + Arrays.toString(value));
        Integer connState;
        // A notification from an address with no recorded step or no registered sensor is not
        // processed; the device is disconnected instead.
        if ((connState = SensorManager.connStates.get(macAddress)) == null || sensor == null) {
            SensorManager.disconnect(macAddress);
            return;
        }
        // The first notification in a step builds and caches its handler, and later ones reuse it,
        // so any state a handler keeps carries over between notifications and devices in that
        // step.
        if (commandMap.get(connState) == null) {
            CharacteristicHandler command = createCommand(connState);
            commandMap.put(connState, command);
            command.onCharacteristic(gatt, characteristic);
        } else {
            CharacteristicHandler command = commandMap.get(connState);
            command.onCharacteristic(gatt, characteristic);
        }
    }

    /**
     * The nested holder delays creating the instance until getInstance first touches it, and class
     * initialisation makes that creation happen only once.
     */
    private static class SingletonHolder {
        private static GattNotifyDispatcher INSTANCE = new GattNotifyDispatcher();
    }
}
