/*
 * Runs Bluetooth LE scans with the BluetoothLeScanner API (API 21 and up) and forwards each result
 * to a ScanListener as device, RSSI and raw advertisement bytes, the same shape the legacy scanner
 * delivers. A single instance is created by the first getInstance call and keeps that call's
 * Context. startScan and stopScan share one ScanCallback object, which is how stopScan identifies
 * the scan to end.
 */
package com.valnora.sensorKit.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.valnora.sensorKit.gatt.callback.ScanListener;

import java.util.ArrayList;
import java.util.List;

//Android 5.0及以上的扫描方式
final class BleScanner {
    private BluetoothLeScanner scanner;
    private static BleScanner instance;
    private ScanListener listener;
    private Context context;
    /**
     * The filter list is empty, so every advertisement seen is reported.
     */
    private List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Low-latency mode with a report delay of 0 delivers each match at once through onScanResult
     * instead of in batches, and CALLBACK_TYPE_ALL_MATCHES reports every advertisement rather than
     * only the first and last sighting of a device.
     */
    private ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build();

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.e("scanDevices", "onScanResult: " + callbackType + " " + result.getDevice().getAddress());
            if (listener != null) {
                // getScanRecord() can be null for some results; the listener then gets an empty record.
                ScanRecord scanRecord = result.getScanRecord();
                listener.onLeScan(result.getDevice(), result.getRssi(), scanRecord == null ? new byte[0] : scanRecord.getBytes());
            }
        }
    };

    private BleScanner(Context context) {
        this.context = context;
    }

    public static BleScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (BleScanner.class) {
                if (instance == null) {
                    instance = new BleScanner(context);
                }
            }
        }
        return instance;
    }

    //开始扫描
    @TargetApi(21)
    public void startScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // A device without Bluetooth returns a null adapter, and getBluetoothLeScanner() returns
        // null while Bluetooth is off, so the scan is skipped then.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    //停止扫描
    public void stopScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // The scanner is fetched again rather than reused from the field, so a stop after
        // Bluetooth was toggled uses the adapter's current scanner; while Bluetooth is off it is
        // null and nothing is stopped.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null && scanCallback != null){
            scanner.stopScan(scanCallback);
        }
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }
}
