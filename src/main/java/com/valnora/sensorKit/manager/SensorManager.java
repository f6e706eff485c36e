/*
 * Holds the static state shared by every connected sensor, keyed by MAC address, along with the
 * listeners the app registers. It is also the entry point for scanning and for the single
 * OnConnCallback. disconnect clears one MAC's entries and closes its GATT through BaseBleManager.
 * State changes posted here reach OnConnStateListener through mainHandler, on the main looper.
 */
package com.valnora.sensorKit.manager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valnora.sensorKit.bean.SensorModule;
import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.gatt.callback.ScanListener;
import com.valnora.sensorKit.interfaces.outside.OnConnCallback;
import com.valnora.sensorKit.interfaces.outside.OnConnStateListener;
import com.valnora.sensorKit.interfaces.outside.OnFirmwareUpgradeListener;
import com.valnora.sensorKit.interfaces.outside.OnModifyConfigurationListener;
import com.valnora.sensorKit.interfaces.outside.door.OnReceiveDoorDataListener;
import com.valnora.sensorKit.interfaces.outside.th.OnReceiveThDataListener;
import com.valnora.sensorKit.interfaces.outside.th.OnSetTemperatureUnitListener;

import java.util.HashMap;

/**
 * 对外入口：扫描、获取连接操作，以及连接中各设备共享的状态
 */
public final class SensorManager {

    /**
     * Connected modules by MAC address; disconnect uses whether an entry is present to decide on
     * the Disconnected notice.
     */
    public static final HashMap<String, SensorModule> sensorModules = new HashMap<>();
    /**
     * 设备当前的操作状态，GattNotifyDispatcher 据此选择处理通知的 handler
     */
    public static final HashMap<String, Integer> connStates = new HashMap<>();
    /**
     * Pending configuration listeners by MAC address, dropped on disconnect.
     */
    public static final HashMap<String, OnModifyConfigurationListener> modifyListeners = new HashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 握手向量：0-7 为手机生成的随机数，8-15 为设备返回的数据
     */
    public static final byte[] ivBytes = new byte[16];
    public static OnConnStateListener connStateListener;
    public static OnReceiveThDataListener thHistoryListener;
    public static OnReceiveDoorDataListener doorHistoryListener;
    public static OnSetTemperatureUnitListener temperatureUnitListener;
    public static OnFirmwareUpgradeListener firmwareUpgradeListener;
    private static OnConnCallback connCallback;

    private SensorManager() {
    }

    public static synchronized OnConnCallback getConnCallback() {
        if (connCallback == null) {
            // Created on the first call; the same object is returned afterwards.
            connCallback = new ConnSensorManager();
        }
        return connCallback;
    }

    public static void startScan(Context context, ScanListener listener) {
        // API 21 and later use BleScanner and older versions BleLeScanner; stopScan makes the same
        // choice, so it stops the scanner that was started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScanner.getInstance(context).setListener(listener);
            BleScanner.getInstance(context).startScan();
        } else {
            BleLeScanner.getInstance(context).setListener(listener);
            BleLeScanner.getInstance(context).startScan();
        }
    }

    public static void stopScan(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScanner.getInstance(context).stopScan();
        } else {
            BleLeScanner.getInstance(context).stopScan();
        }
    }

    /**
     * 断开并移除设备；设备仍在连接列表中时通知一次 Disconnected
     */
    public static void disconnect(final String macAddress) {
        connStates.remove(macAddress);
        modifyListeners.remove(macAddress);
        // remove's return value tells whether the MAC was still registered, so a second disconnect
        // of the same MAC posts nothing.
        boolean connected = sensorModules.remove(macAddress) != null;
        BaseBleManager.getInstance().close(macAddress);
        if (connected) {
            postState(macAddress, SensorConnectionState.Disconnected);
        }
    }

    /**
     * 设备信息读取完成
     */
    public static void onInfoReady(String macAddress) {
        postState(macAddress, SensorConnectionState.Ready);
    }

    private static void postState(final String macAddress, final SensorConnectionState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when it is posted; a null listener
                // skips the update.
                if (connStateListener != null) connStateListener.onUpdateConnState(macAddress, state);
            }
        });
    }
}
