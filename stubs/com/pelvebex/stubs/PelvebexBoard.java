/*
 * Stand-in for the Pelvebex sensor board, a Bluetooth LE device that these machines don't have.
 * It stands on Robolectric's Bluetooth shadows: it advertises to LE scans on the default adapter,
 * offers the board's two GATT services when the library connects, takes the commands that the
 * library writes and sends readings and the battery level back, as the board would.
 */
package com.pelvebex.stubs;

import static com.pelvebex.utils.Constants.UUID_DESCRIPTOR;
import static com.pelvebex.utils.Constants.UUID_SMS_RX_CHARACTERISTIC;
import static com.pelvebex.utils.Constants.UUID_SMS_SERVICE;
import static com.pelvebex.utils.Constants.UUID_SMS_TX_CHARACTERISTIC;
import static com.pelvebex.utils.Constants.UUID_WMS_RX_CHARACTERISTIC;
import static com.pelvebex.utils.Constants.UUID_WMS_SERVICE;
import static com.pelvebex.utils.Constants.UUID_WMS_TX_CHARACTERISTIC;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class PelvebexBoard {

    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic sensorTx;
    private BluetoothGattCharacteristic batteryTx;
    private boolean notifying;
    private int batteryLevel;
    private byte[] lastSensorCommand;
    private byte[] lastLedCommand;
    private boolean sensorServiceOffered = true;

    public PelvebexBoard(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Reports the board to every LE scan running on the default adapter. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Every scan gets a fixed RSSI of -60 and an empty scan record, whereas Android
            // reports the measured signal strength and the advertised bytes.
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
        if (batteryTx != null) {
            batteryTx.setValue(new byte[]{(byte) level});
        }
    }

    /** Nine raw signed 16-bit counts, most significant byte first, as one notification. */
    public void sendSensorData(int... raw) {
        if (!notifying) {
            return;
        }
        byte[] value = new byte[raw.length * 2];
        for (int i = 0; i < raw.length; i++) {
            value[2 * i] = (byte) (raw[i] >> 8);
            value[2 * i + 1] = (byte) raw[i];
        }
        sensorTx.setValue(value);
        // Delivered at once on the caller's thread straight into the library's callback; Android
        // delivers GATT callbacks on a binder thread.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, sensorTx, value);
    }

    /** From now on the board offers only its LED and battery service when a link is made. */
    public void hideSensorService() {
        sensorServiceOffered = false;
    }

    public byte[] getLastSensorCommand() {
        return lastSensorCommand;
    }

    public byte[] getLastLedCommand() {
        return lastLedCommand;
    }

    /** The link drops with this GATT status. */
    public void dropConnection(int status) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));

        sensorTx = characteristic(UUID_SMS_TX_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        sensorTx.addDescriptor(new BluetoothGattDescriptor(UUID_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        batteryTx = characteristic(UUID_WMS_TX_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ);
        setBatteryLevel(batteryLevel);
        if (sensorServiceOffered) {
            shadowGatt.addDiscoverableService(service(UUID_SMS_SERVICE, sensorTx,
                    characteristic(UUID_SMS_RX_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
        }
        shadowGatt.addDiscoverableService(service(UUID_WMS_SERVICE, batteryTx,
                characteristic(UUID_WMS_RX_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
        shadowGatt.allowCharacteristicNotification(sensorTx);

        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
        return new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        return service;
    }

    /** Stands between the gatt and the library's callback, taking what the library writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback library;

        Link(BluetoothGattCallback library) {
            this.library = library;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false;
            }
            library.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            library.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            library.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            library.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(UUID_SMS_RX_CHARACTERISTIC)) {
                lastSensorCommand = c.getValue().clone();
            } else if (c.getUuid().equals(UUID_WMS_RX_CHARACTERISTIC)) {
                lastLedCommand = c.getValue().clone();
            }
            library.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == sensorTx) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            library.onDescriptorWrite(g, d, status);
        }
    }
}
