/*
 * Keeps one BluetoothGatt and one FIFO of pending operations per MAC address. connect opens the
 * GATT and forwards every callback to the given GattCallback. Reads, writes and descriptor writes
 * are wrapped as Runnables and queued; the head runs at once if the queue was empty, and the read,
 * write and descriptor-write callbacks pop it and start the next. close drops both map entries,
 * after which queued and new operations for that MAC are ignored. connect, the three operation
 * methods, close, enqueue and next lock on the instance, so callers and GATT callback threads take
 * turns on the maps.
 */
package com.valnora.sensorKit.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.valnora.sensorKit.gatt.callback.GattCallback;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT 连接与读写；一个 GATT 同时只能执行一个操作，操作排队，上一个完成的回调里执行下一个
 */
public final class BaseBleManager {

    /**
     * Created lazily by getInstance, which locks on the class rather than the instance.
     */
    private static BaseBleManager instance;
    private final HashMap<String, BluetoothGatt> gattMap = new HashMap<>();
    /**
     * The head of each list is the operation in flight; it stays there until its completion
     * callback calls next.
     */
    private final HashMap<String, LinkedList<Runnable>> operationQueues = new HashMap<>();

    public static synchronized BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    private BaseBleManager() {
    }

    public synchronized void connect(Context context, final String macAddress, final GattCallback callback) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A fresh empty queue replaces any earlier one for this MAC before connectGatt, so
        // operations left from a previous connection are dropped.
        operationQueues.put(macAddress, new LinkedList<Runnable>());
        // autoConnect false requests a direct connection; the returned gatt is stored at once, so
        // later operations can look it up.
        gattMap.put(macAddress, adapter.getRemoteDevice(macAddress).connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                callback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                callback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                callback.onCharacteristicRead(gatt, characteristic, status);
                // The read has completed, so next pops it and starts the following operation.
                // Notification, descriptor-read, RSSI and MTU callbacks do not call next, so only
                // the three queued kinds may be put in the queue.
                next(macAddress);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
                next(macAddress);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                callback.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(gatt, descriptor, status);
                next(macAddress);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                callback.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // The status argument is not passed on.
                callback.onMtuChanged(gatt, mtu);
            }
        }));
    }

    public synchronized void writeCharacteristic(final String macAddress, UUID serviceUuid, UUID characteristicUuid, final byte[] value) {
        final BluetoothGatt gatt = gattMap.get(macAddress);
        // The lookup happens now, not when the operation runs; a missing gatt, service or
        // characteristic drops the write without queuing it.
        final BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) return;
        enqueue(macAddress, new Runnable() {
            @Override
            public void run() {
                // The value is set just before writing because queued writes share one
                // characteristic object; setting it at enqueue time would let a later call
                // overwrite a pending value.
                characteristic.setValue(value);
                // false means the write never started and no callback will arrive, so next is
                // called here to keep the queue moving; it pops this operation and starts the
                // next.
                if (!gatt.writeCharacteristic(characteristic)) next(macAddress);
            }
        });
    }

    public synchronized void readCharacteristic(final String macAddress, UUID serviceUuid, UUID characteristicUuid) {
        final BluetoothGatt gatt = gattMap.get(macAddress);
        final BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) return;
        enqueue(macAddress, new Runnable() {
            @Override
            public void run() {
                // Same fallback as for writes: a read that fails to start advances the queue at
                // once.
                if (!gatt.readCharacteristic(characteristic)) next(macAddress);
            }
        });
    }

    public synchronized void writeDescriptor(final String macAddress, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, final byte[] value) {
        final BluetoothGatt gatt = gattMap.get(macAddress);
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        // The null chain covers a missing service, characteristic or descriptor; any of these
        // drops the write.
        final BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(descriptorUuid);
        if (descriptor == null) return;
        enqueue(macAddress, new Runnable() {
            @Override
            public void run() {
                descriptor.setValue(value);
                if (!gatt.writeDescriptor(descriptor)) next(macAddress);
            }
        });
    }

    /**
     * 关闭 GATT，丢弃未执行的操作
     */
    public synchronized void close(String macAddress) {
        // The queue is removed first, so a callback arriving late finds no queue in next and
        // returns.
        operationQueues.remove(macAddress);
        BluetoothGatt gatt = gattMap.remove(macAddress);
        // gatt is null when this MAC was never connected or was already closed.
        if (gatt != null) gatt.close();
    }

    /**
     * Returns null when gatt is null or does not yet offer the UUIDs, for example before service
     * discovery has finished.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    private synchronized void enqueue(String macAddress, Runnable operation) {
        LinkedList<Runnable> queue = operationQueues.get(macAddress);
        // No queue means there was no connect or a close already happened; the operation is
        // discarded silently.
        if (queue == null) return;
        queue.add(operation);
        // Size 1 means nothing was in flight, so the new head starts at once. With three packets
        // queued, only the first runs here and the other two wait for next.
        if (queue.size() == 1) operation.run();
    }

    private synchronized void next(String macAddress) {
        LinkedList<Runnable> queue = operationQueues.get(macAddress);
        // Returning on an empty queue keeps removeFirst from throwing NoSuchElementException when
        // a completion arrives with nothing queued.
        if (queue == null || queue.isEmpty()) return;
        // Assumes the head is the operation whose completion callback just arrived.
        queue.removeFirst();
        if (!queue.isEmpty()) queue.getFirst().run();
    }
}
