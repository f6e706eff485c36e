/*
 * Runs each OnConnCallback command against SensorStandIn sensors connected through
 * StandInTestBase. It then checks what the listeners delivered and, after reconnecting, what the
 * sensor kept. histories gathers copies of delivered history lists and results collects every
 * boolean outcome. The inherited states list is cleared before commands whose state changes are
 * asserted. Several tests reconnect because settings become visible only in the device info read
 * on connection.
 */
package com.valnora.sensorKit.manager;

import static com.valnora.sensorKit.enums.SensorConnectionState.Disconnected;
import static com.valnora.sensorKit.enums.SensorConnectionState.Firmware_Upgrade_Failed;
import static com.valnora.sensorKit.enums.SensorConnectionState.Firmware_Upgrade_Success;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnora.sensorKit.bean.DoorSensorModule;
import com.valnora.sensorKit.bean.ThSensorModule;
import com.valnora.sensorKit.bean.history.DoorHistoryData;
import com.valnora.sensorKit.bean.history.ThHistoryData;
import com.valnora.sensorKit.interfaces.outside.OnFirmwareUpgradeListener;
import com.valnora.sensorKit.stubs.SensorStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class CommandTest extends StandInTestBase {

    /**
     * Each entry is a copy of one delivered list, so the assertions do not depend on the list the
     * callback received.
     */
    private final List<List<?>> histories = new ArrayList<>();
    /**
     * Booleans from every modify and unit listener, in call order.
     */
    private final List<Boolean> results = new ArrayList<>();

    /**
     * A TH sensor of type 3 with password "123456", connected with a fresh module.
     */
    private SensorStandIn connectedTh() {
        SensorStandIn sensor = new SensorStandIn(TH_ADDRESS, 3, "123456");
        connect(sensor, new ThSensorModule("TH", TH_ADDRESS));
        return sensor;
    }

    /**
     * Disconnects and drains the looper so Disconnected is handled, then connects anew so the
     * returned module holds device info read after the last command.
     */
    private ThSensorModule reconnect(SensorStandIn sensor) {
        callback.disConnect(TH_ADDRESS);
        idle();
        return connect(sensor, new ThSensorModule("TH", TH_ADDRESS));
    }

    @Test
    @Config(qualifiers = "de") // a decimal comma
    public void readThHistoryOverPagesWithMarkers() {
        SensorStandIn sensor = connectedTh();
        // Six records in all. The expected result drops the 1000 and 1060 entries, keeps 1120,
        // 1180 and 1300 as readings, and returns the 1240 marker as a record with state 42070, for
        // four records.
        sensor.addRecord(1000, 5, 0, 50, 0);
        sensor.addRecord(1060, 0x80, 0x00, 0xA3, 0xA3);
        sensor.addRecord(1120, 21, 128, 45, 64);
        sensor.addRecord(1180, 22, 0, 46, 0);
        sensor.addRecord(1240, 0x80, 0x01, 0xA3, 0xA3);
        sensor.addRecord(1300, 23, 64, 47, 192);
        callback.readThHistoryData(TH_ADDRESS, (mac, list) -> histories.add(new ArrayList<>(list)));
        // History arrives asynchronously, so await polls for it instead of relying on one idle.
        await(() -> !histories.isEmpty());

        assertEquals(1, histories.size());
        List<?> records = histories.get(0);
        assertEquals(4, records.size());
        ThHistoryData first = (ThHistoryData) records.get(0);
        // Times come back in milliseconds, so 1120 s is 1120000. The readings are whole parts plus
        // 256ths: 21 + 128/256 = 21.5 °C and 45 + 64/256 = 45.25 %.
        assertEquals(1120_000L, first.getTime());
        assertEquals(21.5f, first.getTemperature(), 0.001f);
        assertEquals(45.25f, first.getHumidity(), 0.001f);
        assertEquals(1180_000L, ((ThHistoryData) records.get(1)).getTime());
        assertEquals(42070, ((ThHistoryData) records.get(2)).getThState());
        assertEquals(1240_000L, ((ThHistoryData) records.get(2)).getTime());
        // 23 + 64/256 = 23.25 and 47 + 192/256 = 47.75.
        assertEquals(23.25f, ((ThHistoryData) records.get(3)).getTemperature(), 0.001f);
        assertEquals(47.75f, ((ThHistoryData) records.get(3)).getHumidity(), 0.001f);

        // With nothing stored, the listener must still be called exactly once, with an empty list.
        sensor.records.clear();
        callback.readThHistoryData(TH_ADDRESS, (mac, list) -> histories.add(new ArrayList<>(list)));
        await(() -> histories.size() == 2);
        assertTrue(histories.get(1).isEmpty());
    }

    @Test
    public void readDoorHistoryWithMarkers() {
        SensorStandIn sensor = new SensorStandIn(DOOR_ADDRESS, 4, "123456");
        connect(sensor, new DoorSensorModule("Door", DOOR_ADDRESS));
        // Five records. Expected: 500 and 600 absent, 700 and 800 kept with types 42033 and 42034,
        // and the 900 marker returned as a non-storage record.
        sensor.addRecord(500, 1, 0, 0, 0);
        sensor.addRecord(600, 0x80, 0x00, 0xA4, 0xA4);
        sensor.addRecord(700, 0, 1, 0, 0);
        sensor.addRecord(800, 1, 0, 0, 0);
        sensor.addRecord(900, 0x80, 0x01, 0xA4, 0xA4);
        callback.readDoorHistoryData(DOOR_ADDRESS, (mac, list) -> histories.add(new ArrayList<>(list)));
        await(() -> !histories.isEmpty());

        List<?> records = histories.get(0);
        assertEquals(3, records.size());
        DoorHistoryData open = (DoorHistoryData) records.get(0);
        assertEquals(700_000L, open.getTime());
        assertEquals(42033, open.getDoorHistoryType());
        assertTrue(open.isTypeValue());
        assertEquals(42034, ((DoorHistoryData) records.get(1)).getDoorHistoryType());
        assertFalse(((DoorHistoryData) records.get(2)).isStorageRecord());
        assertEquals(900_000L, ((DoorHistoryData) records.get(2)).getTime());
    }

    @Test
    public void setTemperatureUnitChangesSensorAndDisconnects() {
        SensorStandIn sensor = connectedTh();
        // Clears the states from connecting, so only those caused by the command remain.
        states.clear();
        // false asks for Fahrenheit, which SensorCommands sends as 1, so the unit read after
        // reconnecting must be 1.
        callback.setTemperatureUnit(TH_ADDRESS, false, results::add);
        idle();

        assertEquals(Arrays.asList(true), results);
        assertEquals(Arrays.asList(Disconnected), states);
        assertEquals(1, connect(sensor, new ThSensorModule("TH", TH_ADDRESS)).getTemperatureUnit());
    }

    @Test
    public void setAndCloseThAlarmReadBack() {
        SensorStandIn sensor = connectedTh();
        // Arguments are in hundredths, min before max: 1000 and 3500 read back as 10 and 35 °C,
        // and 2000 and 9000 as 20 and 90 %.
        callback.setThAlarmValue(TH_ADDRESS, 1000, 3500, 2000, 9000, results::add);
        idle();
        ThSensorModule module = reconnect(sensor);

        assertTrue(module.isOpenThAlarm());
        assertEquals(35f, module.getMaxAlarmTemperature(), 0.001f);
        assertEquals(10f, module.getMinAlarmTemperature(), 0.001f);
        assertEquals(90, module.getMaxAlarmHumidity());
        assertEquals(20, module.getMinAlarmHumidity());

        callback.closeThAlarm(TH_ADDRESS, results::add);
        idle();
        assertFalse(reconnect(sensor).isOpenThAlarm());
        // One true per command: the set and the close.
        assertEquals(Arrays.asList(true, true), results);
    }

    @Test
    public void setOpenHistoryDataStoreReadsBackChanged() {
        SensorStandIn sensor = connectedTh();
        callback.setOpenHistoryDataStore(TH_ADDRESS, false, results::add);
        idle();

        assertEquals(Arrays.asList(true), results);
        assertFalse(reconnect(sensor).isOpenHtHistoryStore());
    }

    @Test
    public void resetRestoresDefaultsAndDisconnects() {
        SensorStandIn sensor = new SensorStandIn(TH_ADDRESS, 3, "123456");
        // Non-default values make the reset visible; afterwards they must read as alarm off, unit
        // 0 and storage on.
        sensor.maxTemperature = 3000;
        sensor.unit = 1;
        sensor.storage = false;
        connect(sensor, new ThSensorModule("TH", TH_ADDRESS));
        states.clear();
        callback.reset(TH_ADDRESS, results::add);
        idle();

        assertEquals(Arrays.asList(true), results);
        assertEquals(Arrays.asList(Disconnected), states);
        ThSensorModule module = connect(sensor, new ThSensorModule("TH", TH_ADDRESS));
        assertFalse(module.isOpenThAlarm());
        assertEquals(0, module.getTemperatureUnit());
        assertTrue(module.isOpenHtHistoryStore());
    }

    @Test
    public void commandRefusedBySensorGivesFalse() {
        connect(new SensorStandIn(DOOR_ADDRESS, 4, "123456"), new DoorSensorModule("Door", DOOR_ADDRESS));
        // A door sensor of type 4 refuses the TH alarm command, so the listener gets false.
        callback.setThAlarmValue(DOOR_ADDRESS, 1000, 3000, 2000, 8000, results::add);
        idle();

        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void firmwareUpgradeReportsProgressThenResult() {
        SensorStandIn sensor = connectedTh();
        // 300 bytes split into 128, 128 and 44, which makes three packets and three progress
        // reports before the outcome.
        byte[] file = new byte[300];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        List<String> events = new ArrayList<>();
        OnFirmwareUpgradeListener listener = new OnFirmwareUpgradeListener() {
            @Override
            public void updateProgress(int progress) {
                events.add(String.valueOf(progress));
            }

            @Override
            public void upgradeSuccess() {
                events.add("success");
            }

            @Override
            public void upgradeFailed() {
                events.add("failed");
            }
        };
        callback.firmwareUpgrade(TH_ADDRESS, file, listener);
        idle();

        assertEquals(Arrays.asList("33", "66", "100", "success"), events);
        // The sensor's reassembled image must match the file byte for byte, which holds only if
        // the packets arrived in order.
        assertArrayEquals(file, sensor.firmware);
        assertTrue(states.contains(Firmware_Upgrade_Success));

        // Makes the sensor report a failed upgrade; the module is connected again before the
        // second attempt.
        sensor.firmwareStatus = 1;
        events.clear();
        connect(sensor, new ThSensorModule("TH", TH_ADDRESS));
        callback.firmwareUpgrade(TH_ADDRESS, file, listener);
        idle();
        assertEquals(Arrays.asList("33", "66", "100", "failed"), events);
        assertTrue(states.contains(Firmware_Upgrade_Failed));
    }
}
