package com.valnora.sensorKit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.valnora.sensorKit.config.BleConfig;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a sensor device (TH, type 3, or door, type 4), not a device: Robolectric is its host.
 * It takes the GATT connections to its address, offers the service, sees each write the library
 * makes and answers it as the sensor's wire format says, from the state its caller gives. It keeps
 * its own AES and CMAC.
 */
public class SensorStandIn extends BluetoothGattCallback {

    private static final int RECORDS_PER_PAGE = 4;
    private static final int ALARM_OFF = 0x8000;

    public final String address;
    public final int type;
    public String password;
    public byte[] key = "AES_KEY_16_BYTES".getBytes(StandardCharsets.US_ASCII);
    public byte[] version = {1, 0, 0};
    /** Alarm thresholds in hundredths, {@link #ALARM_OFF} when closed. */
    public int maxTemperature = ALARM_OFF, minTemperature = ALARM_OFF, maxHumidity = ALARM_OFF, minHumidity = ALARM_OFF;
    /** 0 Celsius, 1 Fahrenheit. */
    public int unit;
    public boolean storage = true;
    /** Records of 8 bytes: time in seconds (little-endian), then 4 bytes of data or a marker. */
    public final List<byte[]> records = new ArrayList<>();
    /** Status answered once the last firmware packet arrived. */
    public int firmwareStatus;
    /** The last firmware file received whole. */
    public byte[] firmware;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream firmwarePackets = new ByteArrayOutputStream();
    private byte[] iv;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;
    /** A write whose completion has not reached the app yet. */
    private boolean busy;

    public SensorStandIn(String address, int type, String password) {
        this.address = address;
        this.type = type;
        this.password = password;
        shadowOf(device()).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public void addRecord(int seconds, int data0, int data1, int data2, int data3) {
        byte[] record = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(seconds).array();
        record[4] = (byte) data0;
        record[5] = (byte) data1;
        record[6] = (byte) data2;
        record[7] = (byte) data3;
        records.add(record);
    }

    /**
     * Sends the advert ({@code 02 01 06}, length, {@code FF 39 06}, A3 or A4) to the scans running
     * now, and leaves it for scans started later without filters.
     */
    public void advertise() {
        byte[] advert = {2, 1, 6, 4, (byte) 0xFF, 0x39, 0x06, (byte) (0xA0 | type)};
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advert), -60, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        gatt = newGatt;
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(this);
        busy = false;
        BluetoothGattService service = new BluetoothGattService(BleConfig.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(BleConfig.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleConfig.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        appCallback.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        appCallback.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        completeLater(() -> appCallback.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        appCallback.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] request = characteristic.getValue();
        completeLater(() -> appCallback.onCharacteristicWrite(gatt, characteristic, status));
        answer(request);
    }

    /** Like a device, a GATT takes one write at a time and confirms it later. */
    private void completeLater(Runnable completion) {
        // A write sent before the last one completed throws in this stub; Android's BluetoothGatt
        // does not throw but refuses such a write with a busy result.
        if (busy) throw new IllegalStateException("GATT write started before the last one completed");
        busy = true;
        post(() -> {
            busy = false;
            completion.run();
        });
    }

    private void answer(byte[] request) {
        int code = request[5];
        byte[] data = Arrays.copyOfRange(request, 12, request.length);
        if (code == 1) {
            handshake(data);
            return;
        }
        data = aes(Cipher.DECRYPT_MODE, data);
        switch (code) {
            case 2:
                reply(request, 1, 1, status(new String(data, StandardCharsets.UTF_8).equals(password)));
                break;
            case 3:
                reply(request, 1, 1, info());
                break;
            case 4:
                sendHistory(request, data);
                break;
            case 5:
                if (type == 3) unit = data[0];
                reply(request, 1, 1, status(type == 3));
                break;
            case 6:
                if (type == 3) {
                    ByteBuffer thresholds = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    maxTemperature = thresholds.getShort() & 0xFFFF;
                    minTemperature = thresholds.getShort() & 0xFFFF;
                    maxHumidity = thresholds.getShort() & 0xFFFF;
                    minHumidity = thresholds.getShort() & 0xFFFF;
                }
                reply(request, 1, 1, status(type == 3));
                break;
            case 7:
                receiveFirmware(request, data);
                break;
            case 8:
                storage = data[0] == 1;
                reply(request, 1, 1, status(true));
                break;
            case 9:
                maxTemperature = minTemperature = maxHumidity = minHumidity = ALARM_OFF;
                unit = 0;
                storage = true;
                records.clear();
                reply(request, 1, 1, status(true));
                break;
        }
    }

    /** Answers (C, first half of CMAC(C)) reversed, C random; both sides then use CMAC(ivB[0..3]) as iv. */
    private void handshake(byte[] ivB) {
        byte[] c = new byte[8];
        new SecureRandom().nextBytes(c);
        byte[] answer = new byte[16];
        System.arraycopy(c, 0, answer, 0, 8);
        System.arraycopy(cmac(c), 0, answer, 8, 8);
        for (int i = 0; i < 8; i++) {
            byte b = answer[i];
            answer[i] = answer[15 - i];
            answer[15 - i] = b;
        }
        iv = cmac(Arrays.copyOf(ivB, 4));
        notifyApp(answer);
    }

    private byte[] info() {
        byte[] info = new byte[type == 3 ? 22 : 13];
        info[0] = (byte) type;
        System.arraycopy(version, 0, info, 9, 3);
        if (type == 4) {
            info[12] = (byte) (storage ? 1 : 0);
            return info;
        }
        ByteBuffer.wrap(info, 12, 8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) maxTemperature).putShort((short) minTemperature)
                .putShort((short) maxHumidity).putShort((short) minHumidity);
        info[20] = (byte) unit;
        info[21] = (byte) (storage ? 1 : 0);
        return info;
    }

    /** Page 1 starts with 16 bytes (the time the app sent), then up to four records a page. */
    private void sendHistory(byte[] request, byte[] time) {
        int total = Math.max(1, (records.size() + RECORDS_PER_PAGE - 1) / RECORDS_PER_PAGE);
        for (int page = 1; page <= total; page++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (page == 1) out.write(Arrays.copyOf(time, 16), 0, 16);
            for (byte[] record : records.subList((page - 1) * RECORDS_PER_PAGE, Math.min(records.size(), page * RECORDS_PER_PAGE))) {
                out.write(record, 0, 8);
            }
            reply(request, total, page, out.toByteArray());
        }
    }

    private void receiveFirmware(byte[] request, byte[] data) {
        int total = ByteBuffer.wrap(request, 1, 2).getShort();
        int index = ByteBuffer.wrap(request, 3, 2).getShort();
        if (index == 1) firmwarePackets.reset();
        firmwarePackets.write(data, 0, data.length);
        // what the app reads after each packet: total and received in bytes 1-4
        characteristic.setValue(ByteBuffer.allocate(12).put((byte) 0).putShort((short) total).putShort((short) index).put((byte) 7).array());
        if (index == total) {
            firmware = firmwarePackets.toByteArray();
            reply(request, 1, 1, new byte[]{(byte) firmwareStatus});
        }
    }

    private static byte[] status(boolean ok) {
        return new byte[]{(byte) (ok ? 0 : 1)};
    }

    private void reply(byte[] request, int total, int index, byte[] data) {
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, data);
        ByteBuffer frame = ByteBuffer.allocate(12 + encrypted.length);
        frame.put((byte) 24).putShort((short) total).putShort((short) index).put(request, 5, 3).putInt(0).put(encrypted);
        notifyApp(frame.array());
    }

    private void notifyApp(final byte[] value) {
        final BluetoothGatt target = gatt;
        final BluetoothGattCharacteristic changed = characteristic;
        post(() -> {
            changed.setValue(value);
            appCallback.onCharacteristicChanged(target, changed);
        });
    }

    /** Delivers to the app later, unless the app closed this connection by then. */
    private void post(Runnable event) {
        final BluetoothGatt target = gatt;
        handler.post(() -> {
            if (!shadowOf(target).isClosed()) event.run();
        });
    }

    private byte[] cmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("AESCMAC", new BouncyCastleProvider());
            mac.init(new SecretKeySpec(key, "AES"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
