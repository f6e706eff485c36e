/*
 * Checks getBluetoothState's order of cases: a missing BLE system feature gives BLE_NOT_SUPPORT
 * first, and only with the feature present does the adapter's enabled flag choose BLUETOOTH_ON or
 * BLUETOOTH_OFF.
 */
package com.valnora.sensorKit.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valnora.sensorKit.enums.BluetoothState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateCheckerTest {

    @Test
    public void reportsNoBleThenOnThenOff() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(BluetoothState.BLE_NOT_SUPPORT, BluetoothStateChecker.getBluetoothState(context));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The feature must be turned back on, otherwise the enabled flag would never be consulted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(BluetoothState.BLUETOOTH_ON, BluetoothStateChecker.getBluetoothState(context));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BluetoothState.BLUETOOTH_OFF, BluetoothStateChecker.getBluetoothState(context));
    }
}
