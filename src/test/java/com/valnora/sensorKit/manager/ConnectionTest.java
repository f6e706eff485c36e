/*
 * Tests SensorManager's connection flow as an app drives it, each test wiring SensorStandIn
 * sensors into Robolectric's Bluetooth shadows and collecting every reported SensorConnectionState
 * in the inherited states list. They cover scanning, the full connect path of handshake, password,
 * device-info read and Ready, and three failure paths: wrong password, a handshake signed with
 * another key, and silence until the timeout. They also cover an explicit disconnect. Each failure
 * test checks the reported state order, that the sensor is removed from SensorManager's static
 * maps, and that the last GATT opened for the address is closed.
 */
package com.valnora.sensorKit.manager;

import static com.valnora.sensorKit.enums.SensorConnectionState.Connected;
import static com.valnora.sensorKit.enums.SensorConnectionState.Connecting;
import static com.valnora.sensorKit.enums.SensorConnectionState.Disconnected;
import static com.valnora.sensorKit.enums.SensorConnectionState.Password;
import static com.valnora.sensorKit.enums.SensorConnectionState.PasswordError;
import static com.valnora.sensorKit.enums.SensorConnectionState.Read_Device_Info;
import static com.valnora.sensorKit.enums.SensorConnectionState.Ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.valnora.sensorKit.bean.DoorSensorModule;
import com.valnora.sensorKit.bean.ThSensorModule;
import com.valnora.sensorKit.stubs.SensorStandIn;
import com.valnora.sensorKit.util.HexUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConnectionTest extends StandInTestBase {

    /**
     * Robolectric records every GATT opened to a device, so the last one belongs to the latest
     * connect; get(size - 1) throws if the address was never connected.
     */
    private static boolean isClosed(String address) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        return shadowOf(gatts.get(gatts.size() - 1)).isClosed();
    }

    @Test
    public void scanReportsAdvertisingSensorUntilStopped() {
        // Type 4 makes the advert end in A4, so isValidFrame accepts it.
        SensorStandIn sensor = new SensorStandIn(DOOR_ADDRESS, 4, "123456");
        List<String> found = new ArrayList<>();
        // Each hit is recorded as "address true/false", which captures both the device and the
        // frame check result in one string.
        SensorManager.startScan(context, (device, rssi, scanRecord) -> found.add(device.getAddress() + " " + HexUtils.isValidFrame(scanRecord)));
        sensor.advertise();
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // A result for TH_ADDRESS with a null scan record; the expected "false" entry means
            // isValidFrame must reject a null record instead of throwing.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TH_ADDRESS), null, -70, 0));
        }
        assertEquals(Arrays.asList(DOOR_ADDRESS + " true", TH_ADDRESS + " false"), found);

        // After stopScan, the scanner must have no registered callbacks left, so later adverts
        // reach nothing.
        SensorManager.stopScan(context);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void thSensorConnectsAndReadsInfo() {
        SensorStandIn sensor = new SensorStandIn(TH_ADDRESS, 3, "123456");
        sensor.version = new byte[]{2, 1, 7};
        // Thresholds are in hundredths: 3050 is read as 30.5 and -1025 as -10.25. The negative
        // value only survives if the library reads the packed little-endian short as signed.
        sensor.maxTemperature = 3050;
        sensor.minTemperature = -1025;
        // 8000 and 2000 hundredths become the whole percents 80 and 20.
        sensor.maxHumidity = 8000;
        sensor.minHumidity = 2000;
        sensor.unit = 1;
        sensor.storage = false;
        ThSensorModule module = connect(sensor, new ThSensorModule("TH", TH_ADDRESS));

        // The password step comes between Connected and the info read, and Ready is reported only
        // after the info has been parsed.
        assertEquals(Arrays.asList(Connecting, Connected, Password, Read_Device_Info, Ready), states);
        assertEquals("2.1.7", module.getVersion());
        assertTrue(module.isOpenThAlarm());
        assertEquals(30.5f, module.getMaxAlarmTemperature(), 0.001f);
        assertEquals(-10.25f, module.getMinAlarmTemperature(), 0.001f);
        assertEquals(80, module.getMaxAlarmHumidity());
        assertEquals(20, module.getMinAlarmHumidity());
        assertEquals(1, module.getTemperatureUnit());
        assertFalse(module.isOpenHtHistoryStore());
    }

    @Test
    public void thSensorWithAlarmOffReadsAlarmClosed() {
        SensorStandIn sensor = new SensorStandIn(TH_ADDRESS, 3, "123456");
        ThSensorModule module = connect(sensor, new ThSensorModule("TH", TH_ADDRESS));

        assertEquals(Ready, states.get(states.size() - 1));
        assertFalse(module.isOpenThAlarm());
        assertEquals(0f, module.getMaxAlarmTemperature(), 0f);
    }

    @Test
    public void doorSensorConnectsAndReadsInfo() {
        SensorStandIn sensor = new SensorStandIn(DOOR_ADDRESS, 4, "654321");
        sensor.version = new byte[]{3, 0, 2};
        DoorSensorModule module = connect(sensor, new DoorSensorModule("Door", DOOR_ADDRESS));

        assertEquals(Arrays.asList(Connecting, Connected, Password, Read_Device_Info, Ready), states);
        assertEquals("3.0.2", module.getFirmwareVersion());
        // storage is left at its default true, so the door module must report storage open.
        assertTrue(module.isOpenStorage());
    }

    @Test
    public void wrongPasswordGivesPasswordErrorAndDisconnects() {
        // The instance only needs to hook the address's GATT connections, so no reference is kept.
        new SensorStandIn(TH_ADDRESS, 3, "123456");
        callback.connect(context, new ThSensorModule("TH", TH_ADDRESS));
        idle();
        // connect() is bypassed so that a password other than the sensor's "123456" can be sent;
        // the sensor answers status 1.
        callback.sendPassword(TH_ADDRESS, "000000");
        idle();

        // Disconnected is reported before PasswordError, and no Read_Device_Info follows the
        // failed check.
        assertEquals(Arrays.asList(Connecting, Connected, Password, Disconnected, PasswordError), states);
        assertFalse(SensorManager.sensorModules.containsKey(TH_ADDRESS));
        assertTrue(isClosed(TH_ADDRESS));
    }

    @Test
    public void handshakeWithForeignCmacDropsSensor() {
        SensorStandIn sensor = new SensorStandIn(TH_ADDRESS, 3, "123456");
        // A different 16-byte key makes the CMAC half of the handshake answer disagree with the
        // library's own, so the library must drop the sensor before ever asking for a password.
        sensor.key = "ANOTHER_KEY_16_B".getBytes();
        callback.connect(context, new ThSensorModule("TH", TH_ADDRESS));
        idle();

        assertEquals(Arrays.asList(Connecting, Connected, Disconnected), states);
        assertFalse(SensorManager.connStates.containsKey(TH_ADDRESS));
        assertTrue(isClosed(TH_ADDRESS));
    }

    @Test
    public void noAnswerWithinTenSecondsDropsSensor() {
        // No SensorStandIn is created for TH_ADDRESS, so nothing accepts the connection and no
        // state after Connecting can arrive.
        callback.connect(context, new ThSensorModule("TH", TH_ADDRESS));
        // Nine seconds of looper time must not yet trigger the timeout.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(Collections.singletonList(Connecting), states);

        // One more second reaches the ten-second limit, after which the module is dropped and its
        // GATT closed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(Connecting, Disconnected), states);
        assertFalse(SensorManager.sensorModules.containsKey(TH_ADDRESS));
        assertTrue(isClosed(TH_ADDRESS));
    }

    @Test
    public void disConnectClosesGattAndReportsOnce() {
        connect(new SensorStandIn(TH_ADDRESS, 3, "123456"), new ThSensorModule("TH", TH_ADDRESS));
        callback.disConnect(TH_ADDRESS);
        // The second call must be a no-op: the expected list holds exactly one Disconnected.
        callback.disConnect(TH_ADDRESS);
        idle();

        assertEquals(Arrays.asList(Connecting, Connected, Password, Read_Device_Info, Ready, Disconnected), states);
        assertTrue(isClosed(TH_ADDRESS));
        assertFalse(SensorManager.sensorModules.containsKey(TH_ADDRESS));
        assertFalse(SensorManager.connStates.containsKey(TH_ADDRESS));
    }
}
