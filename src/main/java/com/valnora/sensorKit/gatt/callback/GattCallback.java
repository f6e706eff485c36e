package com.valnora.sensorKit.gatt.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Callback for gatt events.
 */
public interface GattCallback {
    /**
     * Callback triggered as a result of a remote connection request or connection-parameter update request.
     *
     * @param gatt     GATT client
     * @param status   Status of the connect or disconnect operation, {@link BluetoothGatt#GATT_SUCCESS} if the
     *                 operation succeeded
     * @param newState The new connection state. Can be one
     *                 of {@link android.bluetooth.BluetoothProfile#STATE_CONNECTED} or
     *                 {@link android.bluetooth.BluetoothProfile#STATE_DISCONNECTED}.
     * @see BluetoothGatt#disconnect()
     * @see BluetoothGatt#connect()
     */
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    /**
     * Callback invoked when the list of remote services, characteristics and descriptors
     * for the remote device have been updated, ie new services have been discovered.
     *
     * @param gatt   GATT client invoked {@link BluetoothGatt#discoverServices()}
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
     *               has been explored successfully.
     * @see BluetoothGatt#discoverServices()
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * Callback reporting the result of a characteristic read operation.
     *
     * @param gatt           GATT client invoked {@link BluetoothGatt#readCharacteristic(BluetoothGattCharacteristic)}
     * @param characteristic Characteristic that was read from the associated
     *                       remote device.
     * @param status         {@link BluetoothGatt#GATT_SUCCESS} if the read operation
     *                       was completed successfully.
     * @see BluetoothGatt#readCharacteristic(BluetoothGattCharacteristic)
     */
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Callback indicating the result of a characteristic write operation.
     *
     * <p>If this callback is invoked while a reliable write transaction is
     * in progress, the value of the characteristic represents the value
     * reported by the remote device. An application should compare this
     * value to the desired value to be written. If the values don't match,
     * the application must abort the reliable write transaction.
     *
     * @param gatt           GATT client invoked {@link BluetoothGatt#writeCharacteristic(BluetoothGattCharacteristic)}
     * @param characteristic Characteristic that was written to the associated
     *                       remote device.
     * @param status         The result of the write operation {@link BluetoothGatt#GATT_SUCCESS} if the
     *                       operation succeeds.
     * @see BluetoothGatt#writeCharacteristic(BluetoothGattCharacteristic)
     */
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Callback triggered as a result of a remote characteristic notification.
     *
     * @param gatt           GATT client the characteristic is associated with
     * @param characteristic Characteristic that has been updated as a result
     *                       of a remote notification event.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Callback reporting the result of a descriptor read operation.
     *
     * @param gatt       GATT client invoked {@link BluetoothGatt#readDescriptor(BluetoothGattDescriptor)}
     * @param descriptor Descriptor that was read from the associated
     *                   remote device.
     * @param status     {@link BluetoothGatt#GATT_SUCCESS} if the read operation
     *                   was completed successfully
     */
    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * Callback indicating the result of a descriptor write operation.
     *
     * @param gatt       GATT client invoked {@link BluetoothGatt#writeDescriptor(BluetoothGattDescriptor)}
     * @param descriptor Descriptor that was writte to the associated
     *                   remote device.
     * @param status     The result of the write operation {@link BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
     */
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * Callback reporting the RSSI for a remote device connection.
     * <p>
     * This callback is triggered in response to the
     * {@link BluetoothGatt#readRemoteRssi} function.
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#readRemoteRssi}
     * @param rssi The RSSI value for the remote device
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the RSSI was read successfully
     */
    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    /**
     * Callback indicating the MTU for a given device connection has changed.
     * <p>
     * This callback is triggered in response to the
     * {@link BluetoothGatt#requestMtu} function, or in response to a connection
     * event.
     *
     * @param gatt the GATT client
     * @param mtu the new MTU size
     */
    void onMtuChanged(BluetoothGatt gatt, int mtu);
}
