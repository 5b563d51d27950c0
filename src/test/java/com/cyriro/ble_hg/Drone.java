package com.cyriro.ble_hg;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the drone through Robolectric's Bluetooth shadows: its advertisement is kept for the next
 * scan, and its services are offered to the GATT connection that the plug-in opens.
 */
class Drone {
    static final String INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    static final String MODEL = "00002a24-0000-1000-8000-00805f9b34fb";
    static final String FIRMWARE = "00002a26-0000-1000-8000-00805f9b34fb";
    static final String HARDWARE = "00002a27-0000-1000-8000-00805f9b34fb";
    static final String DRONE = "982ccc20-95e7-4cbf-9ef3-ef616a2a266f";
    static final String ID = "982ccc21-95e7-4cbf-9ef3-ef616a2a266f";
    static final String TELEMETRY = "982ccc22-95e7-4cbf-9ef3-ef616a2a266f";
    static final String CMD = "982ccc23-95e7-4cbf-9ef3-ef616a2a266f";
    static final String LINK = "982ccc24-95e7-4cbf-9ef3-ef616a2a266f";
    static final String GUEST = "f9a3b5a0-646c-475c-b2cb-8b5ad954c830";
    static final String GUEST_ACK = "f9a3b5a3-646c-475c-b2cb-8b5ad954c830";
    static final String GUEST_CMD = "f9a3b5a4-646c-475c-b2cb-8b5ad954c830";
    static final String GUEST_ID = "f9a3b5a5-646c-475c-b2cb-8b5ad954c830";
    static final UUID NOTIFICATIONS = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final String address;
    final BluetoothDevice device;
    final List<BluetoothGattService> services = new ArrayList<>();

    Drone(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** Offers a service; the characteristics that follow belong to it. */
    Drone service(String uuid) {
        services.add(new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        return this;
    }

    /** Adds a readable, writable and notifying characteristic with its 2902 descriptor. */
    Drone characteristic(String uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(NOTIFICATIONS,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value.getBytes());
        services.get(services.size() - 1).addCharacteristic(c);
        return this;
    }

    /** The drone with every service and characteristic that the plug-in knows. */
    static Drone full(String address, String name) {
        return new Drone(address, name)
                .service(INFO).characteristic(MODEL, "HG-1").characteristic(FIRMWARE, "2.4").characteristic(HARDWARE, "B")
                .service(DRONE).characteristic(ID, "ID-7").characteristic(TELEMETRY, "T0")
                .characteristic(CMD, "C0").characteristic(LINK, "L0")
                .service(GUEST).characteristic(GUEST_ACK, "A0").characteristic(GUEST_CMD, "G0")
                .characteristic(GUEST_ID, "GID");
    }

    /** Keeps the advertisement, which the next scan delivers. */
    void advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** The latest GATT connection that the plug-in opened to this drone. */
    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Accepts the plug-in's connection and offers the services to its discovery. */
    void acceptConnection() {
        for (BluetoothGattService s : services) shadowOf(gatt()).addDiscoverableService(s);
        shadowOf(gatt()).notifyConnection(address);
        idle();
    }

    BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
            if (c != null) return c;
        }
        return null;
    }

    /** Sends a notification, as Android delivers it: the value is set, then the callback runs. */
    void notify(String uuid, String value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(value.getBytes());
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), c, value.getBytes());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
