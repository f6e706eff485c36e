/*
 * A base class for Robolectric tests that run the library against SensorStandIn sensors. Each test
 * instance gets its own states list, filled by a listener set on SensorManager's static
 * OnConnCallback before the test. After the test, both known addresses are disconnected and the
 * main looper is drained so the next test starts without leftover connections. connect() runs the
 * usual app sequence: connect, let the looper run the handshake, send the password, then wait for
 * Ready.
 */
package com.valnora.sensorKit.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valnora.sensorKit.bean.SensorModule;
import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.interfaces.outside.OnConnCallback;
import com.valnora.sensorKit.stubs.SensorStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the library as an app does, through SensorManager's OnConnCallback, with a stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    /**
     * Tests pair this address with sensor type 3 and DOOR_ADDRESS with type 4.
     */
    static final String TH_ADDRESS = "C4:7C:8D:00:00:03";
    static final String DOOR_ADDRESS = "C4:7C:8D:00:00:04";

    final Context context = RuntimeEnvironment.getApplication();
    final OnConnCallback callback = SensorManager.getConnCallback();
    final List<SensorConnectionState> states = new ArrayList<>();

    @Before
    public void listen() {
        // The listener is replaced before every test, so states only sees events from the current
        // test instance.
        callback.setOnConnStateListener((macAddress, state) -> states.add(state));
    }

    @After
    public void disconnectAll() {
        SensorManager.disconnect(TH_ADDRESS);
        SensorManager.disconnect(DOOR_ADDRESS);
        idle();
    }

    /** Connects, sends the sensor's password and waits for the device info. */
    <T extends SensorModule> T connect(SensorStandIn sensor, T module) {
        // Cleared so that assertions see only the states of this connection.
        states.clear();
        callback.connect(context, module);
        // After this idle the connection has reached the Password state, so sendPassword below has
        // something to answer.
        idle();
        callback.sendPassword(module.getMacAddress(), sensor.password);
        await(() -> states.contains(SensorConnectionState.Ready));
        return module;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background pages need real time. */
    static void await(BooleanSupplier condition) {
        // At most 200 rounds of 10 ms, so roughly two seconds of real time before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps polling.
                Thread.currentThread().interrupt();
            }
        }
        idle();
        // A final idle runs anything posted during the last sleep, then the test fails if the
        // condition still does not hold.
        assertTrue(condition.getAsBoolean());
    }
}
