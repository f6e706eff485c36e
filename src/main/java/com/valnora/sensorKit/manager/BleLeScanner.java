/*
 * Starts and stops Bluetooth LE scanning through the older BluetoothAdapter.startLeScan API and
 * hands each result to a ScanListener. One process-wide instance is built on the first getInstance
 * call; the Context passed then is kept and later ones are ignored. The listener is read when each
 * result arrives, so setListener may be called before or after startScan, and results are dropped
 * while it is null.
 */
package com.valnora.sensorKit.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.valnora.sensorKit.gatt.callback.ScanListener;

//兼容性扫描
/**
 *
 * Android兼容性原因导致的，在5.0之前使用的扫描方式，这里为了兼容
 *
 */
final class BleLeScanner {
    /**
     * The same callback instance is passed to startLeScan and stopLeScan, and the adapter uses
     * this object to identify which scan to stop.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            if (scanCallbackListener != null) scanCallbackListener.onLeScan(device, rssi, scanRecord);
        }
    };
    //扫描回调
    private ScanListener scanCallbackListener;
    private static BleLeScanner instance;
    private Context context;


    private BleLeScanner(Context context) {
        this.context = context;
    }

    public static BleLeScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (BleLeScanner.class) {
                if (instance == null) {
                    instance = new BleLeScanner(context);
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public void startScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter != null){
            adapter.startLeScan(leScanCallback);
        }
    }

    @SuppressWarnings("deprecation")
    public void stopScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter != null && leScanCallback != null){
            adapter.stopLeScan(leScanCallback);
        }
    }

    public void setListener(ScanListener scanCallback) {
        scanCallbackListener = scanCallback;
    }
}
