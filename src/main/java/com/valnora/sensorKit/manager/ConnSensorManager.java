/*
 * Drives a sensor connection from connect through GATT setup and then issues sensor commands,
 * acting both as the connection API and as the GATT callback handed to BaseBleManager. Progress is
 * recorded per MAC address as an integer step in SensorManager.connStates: 1 while connecting, 2
 * once connected, 3 after the handshake is sent, then one code per pending command. Each command
 * method writes its code before sending, and GattNotifyDispatcher uses that code to pick the
 * handler for the next notification, so a reply is routed by whichever code was written last for
 * that address. A failed connect or discovery, or a missing characteristic, disconnects the sensor
 * through SensorManager.
 */
package com.valnora.sensorKit.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.valnora.sensorKit.bean.SensorModule;
import com.valnora.sensorKit.config.BleConfig;
import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.gatt.callback.GattCallback;
import com.valnora.sensorKit.interfaces.outside.OnConnCallback;
import com.valnora.sensorKit.interfaces.outside.OnConnStateListener;
import com.valnora.sensorKit.interfaces.outside.OnFirmwareUpgradeListener;
import com.valnora.sensorKit.interfaces.outside.OnModifyConfigurationListener;
import com.valnora.sensorKit.interfaces.outside.door.OnReceiveDoorDataListener;
import com.valnora.sensorKit.interfaces.outside.th.OnReceiveThDataListener;
import com.valnora.sensorKit.interfaces.outside.th.OnSetTemperatureUnitListener;
import com.valnora.sensorKit.util.Logger;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

//连接设备之后的事件实现，需要处理的有 OnConnCallback GattCallback
class ConnSensorManager implements OnConnCallback, GattCallback {
    /**
     * These fields refer to SensorManager's shared static maps and handler, so state written here
     * is what SensorManager and GattNotifyDispatcher read.
     */
    private HashMap<String, SensorModule> sensorMap = SensorManager.sensorModules;
    private HashMap<String, Integer> connStateMap = SensorManager.connStates;
    private HashMap<String, OnModifyConfigurationListener> modifyListeners = SensorManager.modifyListeners;
    private Handler mainHandler = SensorManager.mainHandler;
    /**
     * Only the most recent sensor passed to connect is tracked for the timeout; a second connect
     * before the first settles replaces it.
     */
    private SensorModule currentSensor;
    //设置设备连接超时检测
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 10 s after connect unless a connection state change for currentSensor removed
            // it first; it drops the sensor through SensorManager.disconnect and clears the field,
            // so a later run does nothing.
            if (currentSensor != null){
                Logger.log("ConnSensorManager",  "execute cd runnable in 10s");
                removeSensor(currentSensor.getMacAddress());
                currentSensor = null;
            }
        }
    };

    @Override
    public void connect(Context context,SensorModule sensor) {
        Log.e("ConnSensorManager", "connect " + sensor.getMacAddress());
        currentSensor = sensor;
        // Step 1 marks the address as connecting before the GATT connect starts, so callbacks and
        // the dispatcher find a state for it.
        connStateMap.put(sensor.getMacAddress(), 1);
        sensorMap.put(sensor.getMacAddress(), sensor);
        // This object is passed as the GATT callback, so the connection's events come back to
        // onConnectionStateChange and the methods below.
        BaseBleManager.getInstance().connect(context,sensor.getMacAddress(), this);
        // Connecting is reported on the caller's thread, unlike Connected, which is posted to the
        // main handler.
        if (SensorManager.connStateListener != null) SensorManager.connStateListener.onUpdateConnState(sensor.getMacAddress(), SensorConnectionState.Connecting);
        // The same Runnable is posted each time, so one removeCallbacks in onConnectionStateChange
        // cancels every pending timeout at once.
        mainHandler.postDelayed(timeoutRunnable, 10_000);
    }

    @Override
    public void disConnect(String macAddress) {
        Log.e("ConnSensorManager", "disConnect " + macAddress);
        SensorManager.disconnect(macAddress);
    }

    @Override
    public void setOnConnStateListener(OnConnStateListener listener) {
        SensorManager.connStateListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        final String address = gatt.getDevice().getAddress();
        // A state change of the sensor being connected, success or failure, ends the connect
        // timeout; a failure is handled below instead.
        if (currentSensor != null && address.equals(currentSensor.getMacAddress())) mainHandler.removeCallbacks(timeoutRunnable);
        Log.e("ConnSensorManager", "connectStateChange " + address + " status: " + status + " newState: " + newState);
        // Only a successful status together with STATE_CONNECTED counts as connected; every other
        // pair, including an ordinary disconnect, removes the sensor.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connStateMap.put(address, 2);
            if (SensorManager.connStateListener != null){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SensorManager.connStateListener.onUpdateConnState(address, SensorConnectionState.Connected);
                    }
                });
            }
            // Setup continues in onServicesDiscovered, and the step stays at 2 until then.
            gatt.discoverServices();
        } else {
            Log.e("ConnSensorManager", "connectStateChange connect " + address + " failed");
            removeSensor(address);
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService service = gatt.getService(BleConfig.SERVICE_UUID);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(BleConfig.CHARACTERISTIC_UUID);
            // Without the expected service and characteristic the sensor cannot be talked to, so
            // it is disconnected.
            if (characteristic == null) {
                removeSensor(gatt.getDevice().getAddress());
                return;
            }
            //开启characteristic的通知
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConfig.DESCRIPTOR_UUID);
            // The descriptor write that enables notifications is queued through BaseBleManager
            // only when the sensor exposes that descriptor; otherwise only the local notification
            // flag set above applies.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(),BleConfig.SERVICE_UUID, BleConfig.CHARACTERISTIC_UUID, BleConfig.DESCRIPTOR_UUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            // Step 3 makes GattNotifyDispatcher hand the sensor's handshake reply to
            // HandshakeHandler.
            connStateMap.put(gatt.getDevice().getAddress(), 3);
            // Eight random bytes, each in 0..127 because nextInt(128) is cast to byte, are copied
            // into the shared SensorManager.ivBytes, which must hold at least 8 entries, and sent
            // in the handshake.
            byte[] ivB = new byte[8];
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < ivB.length; i++) {
                ivB[i] = (byte) random.nextInt(128);
                SensorManager.ivBytes[i] = ivB[i];
            }
            Logger.log("onServiceDiscover", "SensorSend: ivB:" + Arrays.toString(SensorManager.ivBytes));
            BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),BleConfig.SERVICE_UUID, BleConfig.CHARACTERISTIC_UUID, SensorCommands.buildHandshake(ivB));
        } else {
            removeSensor(gatt.getDevice().getAddress());
        }
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
        final byte[] value = characteristic.getValue();
        Logger.log("ConnSensorManager", "onCharacterRead SensorSend: status: " + status + " " + Arrays.toString(value));
        final Integer connState = connStateMap.get(gatt.getDevice().getAddress());
        if (connState == null) return;
        // Reads are acted on only during a firmware upgrade (step 7) with a listener set; other
        // reads are logged and ignored.
        if (connState == 7 && SensorManager.firmwareUpgradeListener != null) {
            //设备升级中，计算升级进度
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] bytes = new byte[4];
                        // Progress sits in bytes 1 to 4 of the value, so a successful read must be
                        // at least 5 bytes long; the ratio is scaled by 100 and truncated, so
                        // 0.333 reports 33.
                        System.arraycopy(value, 1, bytes, 0, 4);
                        int val = (int) (parseUpgradeProgress(bytes) * 100);
                        Log.e("ConnSensorManager", "SensorSend: send upgrade package progress is : " + val);
                        //发送升级进度的回调
                        SensorManager.firmwareUpgradeListener.updateProgress(val);
                    } else {
                        SensorManager.firmwareUpgradeListener.upgradeFailed();
                    }
                }
            });
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.log("ConnSensorManager", "onCharacterWrite " + Arrays.toString(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications are routed by the address's current step, so the handler that gets a reply
        // depends on the last command step written in this class.
        GattNotifyDispatcher.getInstance().dispatchCharacteristic(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.e("ConnSensorManager", "onDescriptorRead status: " + status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu) {

    }

    @Override
    public void sendPassword(String macAddress, String password) {
        // The short overloads pass -1 for both cd and timeout, and every command below follows the
        // same pattern.
        sendPassword(macAddress, password, (byte) -1, (byte) -1);
    }

    @Override
    public void sendPassword(String macAddress, String password, byte cd, byte timeout) {
        // The address is uppercased so the connStates key matches the form Android reports from
        // BluetoothDevice.getAddress(), which the GATT callbacks and the dispatcher look up.
        macAddress = macAddress.toUpperCase();
        // Step 4 routes the next notification to PasswordVerifyHandler.
        connStateMap.put(macAddress, 4);
        SensorCommands.sendPassword(macAddress, password, cd, timeout);
    }

    @Override
    public void readThHistoryData(String macAddress, OnReceiveThDataListener listener) {
        readThHistoryData(macAddress, (byte) -1, (byte) -1, listener);
    }

    @Override
    public void readThHistoryData(String macAddress, byte cd, byte timeout, OnReceiveThDataListener listener) {
        macAddress = macAddress.toUpperCase();
        // Step 6 is for temperature-humidity history and door history uses 14; both send the same
        // time command and reach HistoryReadHandler, but each stores its listener in a different
        // slot.
        connStateMap.put(macAddress, 6);
        // One listener slot is shared by all sensors, so a second call replaces the earlier
        // listener.
        SensorManager.thHistoryListener = listener;
        SensorCommands.sendTime(macAddress, cd, timeout);
    }

    @Override
    public void setTemperatureUnit(String macAddress, boolean isC, OnSetTemperatureUnitListener listener) {
        setTemperatureUnit(macAddress, isC, (byte) -1, (byte) -1, listener);
    }

    @Override
    public void setTemperatureUnit(String macAddress, boolean isC, byte cd, byte timeout, OnSetTemperatureUnitListener listener) {
        macAddress = macAddress.toUpperCase();
        // Step 8 routes the reply to TemperatureUnitHandler.
        connStateMap.put(macAddress, 8);
        SensorManager.temperatureUnitListener = listener;
        SensorCommands.sendTemperatureUnit(macAddress, isC, cd, timeout);
    }

    @Override
    public void setThAlarmValue(String macAddress, int minTemp, int maxTemp, int minHumidity, int maxHumidity, OnModifyConfigurationListener listener) {
        setThAlarmValue(macAddress, (byte) -1, (byte) -1, minTemp, maxTemp, minHumidity, maxHumidity, listener);
    }

    @Override
    public void setThAlarmValue(String macAddress, byte cd, byte timeout, int minTemp, int maxTemp, int minHumidity, int maxHumidity, OnModifyConfigurationListener listener) {
        macAddress = macAddress.toUpperCase();
        // Step 9 routes the reply to HumidityAlarmHandler, and configuration listeners are kept
        // per address in modifyListeners.
        connStateMap.put(macAddress, 9);
        modifyListeners.put(macAddress, listener);
        SensorCommands.sendConfig(macAddress, cd, timeout, minTemp, maxTemp, minHumidity, maxHumidity);
    }

    @Override
    public void closeThAlarm(String macAddress, OnModifyConfigurationListener listener) {
        // Alarms are turned off by sending the normal alarm configuration with 0x8000 for all four
        // limits and the default cd and timeout.
        setThAlarmValue(macAddress, 0x8000, 0x8000, 0x8000, 0x8000, listener);
    }

    @Override
    public void firmwareUpgrade(String macAddress, byte[] fileArr, OnFirmwareUpgradeListener listener) {
        firmwareUpgrade(macAddress, fileArr, (byte) -1, (byte) -1, listener);
    }

    @Override
    public void firmwareUpgrade(String macAddress, byte[] fileArr, byte cd, byte timeout, OnFirmwareUpgradeListener listener) {
        macAddress = macAddress.toUpperCase();
        // Step 7 routes notifications to FirmwareUpgradeHandler and also enables progress
        // reporting in onCharacteristicRead.
        connStateMap.put(macAddress, 7);
        SensorManager.firmwareUpgradeListener = listener;
        SensorCommands.sendFirmware(macAddress, fileArr, cd, timeout);
    }

    @Override
    public void setOpenHistoryDataStore(String macAddress, boolean isOpen, OnModifyConfigurationListener listener) {
        setOpenHistoryDataStore(macAddress, isOpen, (byte) -1, (byte) -1, listener);
    }

    @Override
    public void setOpenHistoryDataStore(String macAddress, boolean isOpen, byte cd, byte timeout, OnModifyConfigurationListener listener) {
        macAddress = macAddress.toUpperCase();
        // Step 12 routes the reply to HistoryStoreHandler.
        connStateMap.put(macAddress, 12);
        modifyListeners.put(macAddress, listener);
        SensorCommands.sendOpenHistoryDataStore(macAddress, isOpen, cd, timeout);
    }

    @Override
    public void reset(String macAddress, OnModifyConfigurationListener listener) {
        reset(macAddress, (byte) -1, (byte) -1, listener);
    }

    @Override
    public void reset(String macAddress, byte cd, byte timeout, OnModifyConfigurationListener listener) {
        Logger.log("ConnSensorManager","reset " + macAddress);
        macAddress = macAddress.toUpperCase();
        // Step 13 routes the reply to ResetHandler.
        connStateMap.put(macAddress, 13);
        modifyListeners.put(macAddress, listener);
        SensorCommands.sendReset(macAddress, cd, timeout);
    }

    @Override
    public void readDoorHistoryData(String macAddress, OnReceiveDoorDataListener listener) {
        readDoorHistoryData(macAddress, (byte) -1, (byte) -1, listener);
    }

    @Override
    public void readDoorHistoryData(String macAddress, byte cd, byte timeout, OnReceiveDoorDataListener listener) {
        macAddress = macAddress.toUpperCase();
        // Step 14 keeps the door listener in its own slot while reusing the time command sent for
        // temperature-humidity history.
        connStateMap.put(macAddress, 14);
        SensorManager.doorHistoryListener = listener;
        SensorCommands.sendTime(macAddress, cd, timeout);
    }

    // 根据硬件那边返回的进度状态，解析出对应的进度
    //解析ota升级进度
    private float parseUpgradeProgress(byte[] arr) {
        // Returns the second big-endian 16-bit value, from bytes 2 and 3, divided by the first
        // one, from bytes 0 and 1.
        Logger.log("ConnSensorManager","SensorSend updateProgress: " + Arrays.toString(arr));
        String[] strArr = new String[4];
        for (int i = 0; i < arr.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so (byte) 0x80 gives "ffffff80",
            // and a small byte gives a single digit such as "5"; the padding and the
            // last-two-characters step below leave exactly two hex digits per byte.
            String tempStr = Integer.toHexString(arr[i]);
            if (tempStr.length() < 2) {
                tempStr = "0" + tempStr;
            }
            strArr[i] = tempStr;
        }
        // For example, {0x00, 0x64, 0x00, 0x32} gives "0064" = 100 and "0032" = 50, so the result
        // is 0.5.
        String str1 = strArr[0].substring(strArr[0].length() - 2) + strArr[1].substring(strArr[1].length() - 2);
        String str2 = strArr[2].substring(strArr[2].length() - 2) + strArr[3].substring(strArr[3].length() - 2);
        int val1 = Integer.parseInt(str1, 16);
        int val2 = Integer.parseInt(str2, 16);
        Logger.logMessage(str1 + " " + str2);
        Logger.logMessage(val1 + " " + val2);
        return 1.0f * val2 / val1;
    }

    //移除特定的sensor，这里是因为sensor连接异常了
    private void removeSensor(String macAddress){
        // Removal goes through SensorManager.disconnect, the same path disConnect uses.
        SensorManager.disconnect(macAddress);
    }
}
