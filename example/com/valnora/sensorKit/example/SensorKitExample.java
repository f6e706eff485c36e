/*
 * Walks an app through one session with a SensorStandIn sensor. It prepares Robolectric's
 * Bluetooth shadows and configures the sensor with a version, alarm thresholds and two history
 * records. It then scans until the sensor's advertisement yields a ThSensorModule, connects, sends
 * the password, prints the device info, reads history and disconnects. Each connection step is
 * followed by runMainLooper, because state changes and results arrive as posts to the main looper
 * and are not delivered until it runs.
 */
package com.valnora.sensorKit.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnora.sensorKit.bean.ThSensorModule;
import com.valnora.sensorKit.interfaces.outside.OnConnCallback;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.stubs.SensorStandIn;
import com.valnora.sensorKit.util.BluetoothStateChecker;
import com.valnora.sensorKit.util.HexUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: find a TH sensor, connect, read its info and history, disconnect. Robolectric is
 * the phone and the stand-in from stubs/ the sensor. Run it with
 * {@code mvn -q test -Dtest=SensorKitExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorKitExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The state check and the scan below run against these shadowed settings: BLE declared and
        // the adapter on.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorStandIn sensor = new SensorStandIn("C4:7C:8D:12:34:56", 3, "123456");
        sensor.version = new byte[]{1, 2, 0};
        // Thresholds are in hundredths, so 3000 and 500 mean 30.00 and 5.00 °C, and 7000 and 3000
        // below mean 70 and 30 % humidity.
        sensor.maxTemperature = 3000;
        sensor.minTemperature = 500;
        sensor.maxHumidity = 7000;
        sensor.minHumidity = 3000;
        // After the time in seconds come the whole and 256th parts of temperature, then of
        // humidity, as CommandTest's readings show. This record is 21 + 128/256 = 21.5 °C and 45
        // %, and the next is 20.25 °C and 47.5 %.
        sensor.addRecord(1767225600, 21, 128, 45, 0);
        sensor.addRecord(1767229200, 20, 64, 47, 128);

        System.out.println("Bluetooth state: " + BluetoothStateChecker.getBluetoothState(context));

        List<ThSensorModule> found = new ArrayList<>();
        SensorManager.startScan(context, (device, rssi, scanRecord) -> {
            boolean valid = HexUtils.isValidFrame(scanRecord);
            System.out.println("Scan: " + device.getAddress() + " rssi " + rssi + " valid frame " + valid);
            // The && stops at invalid frames, so byte 7 is read only from frames HexUtils
            // accepted.
            if (valid && scanRecord[7] == (byte) 0xA3) found.add(new ThSensorModule("TH sensor", device.getAddress()));
        });
        // found.get(0) right after advertise relies on the scan callback having run already; an
        // empty list makes it throw IndexOutOfBoundsException.
        sensor.advertise();
        SensorManager.stopScan(context);
        ThSensorModule module = found.get(0);

        OnConnCallback conn = SensorManager.getConnCallback();
        // Set before connect, so every state posted during this session is printed.
        conn.setOnConnStateListener((macAddress, state) -> System.out.println("State: " + macAddress + " " + state));
        conn.connect(context, module);
        runMainLooper();
        // Sent only after the first runMainLooper has driven the connection; the info printed
        // below is read from the module after the loop that follows.
        conn.sendPassword(module.getMacAddress(), "123456");
        runMainLooper();
        System.out.println("Info: version " + module.getVersion() + ", alarm " + module.isOpenThAlarm()
                + " " + module.getMinAlarmTemperature() + ".." + module.getMaxAlarmTemperature() + " C, "
                + module.getMinAlarmHumidity() + ".." + module.getMaxAlarmHumidity() + " %, unit "
                + module.getTemperatureUnit() + ", history store " + module.isOpenHtHistoryStore());

        conn.readThHistoryData(module.getMacAddress(), (macAddress, list) ->
                System.out.println("History of " + macAddress + ": " + list));
        runMainLooper();
        conn.disConnect(module.getMacAddress());
        runMainLooper();
    }

    /** What an app's main thread does by itself: run what was posted, history pages included. */
    private static void runMainLooper() {
        // 100 rounds of idle plus a 10 ms sleep take at least one second, giving background work
        // time to post results that the next idle then delivers.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it; the loop carries on.
                Thread.currentThread().interrupt();
            }
        }
    }
}
