/*
 * Runs the plug-in through the same sequence of calls a game makes against one advertised drone:
 * initialize, scan, connect, read, write, subscribe, unsubscribe, disconnect and deinitialize.
 * Each line the game receives is printed as it arrives, along with the model name, the bytes
 * written and the toast text.
 */
package com.cyriro.ble_hg;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Plays Unity's part: calls the plug-in as the game does, with one drone played through
 * Robolectric's Bluetooth shadows, and prints what the game receives.
 * Start: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // Initialize sends nothing while the adapter is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Drone drone = Drone.full("AA:BB:CC:00:00:01", "Drone-01");
        drone.advertise();

        BLE_CyriRo ble = BLE_CyriRo.instance();
        ble.setContext(RuntimeEnvironment.getApplication());
        ble.initialize(true, false);
        // The drone's name starts with Drone, so it matches the first wanted name.
        ble.setWantedDeviceName("Drone|Hub");
        ble.scanForPeripheralsWithServices(Drone.DRONE);
        Drone.idle();
        ble.connectToPeripheral("Drone-01");
        drone.acceptConnection();
        ble.readCharacteristic(0, "Drone-01", Drone.INFO, Drone.MODEL);
        System.out.println("model name: " + new String(ble.mModelName));
        ble.readCharacteristic(1, "Drone-01", Drone.DRONE, Drone.TELEMETRY);
        // The three decoded bytes are padded with one zero to reach the length of 4.
        ble.writeCharacteristic(2, "Drone-01", Drone.DRONE, Drone.LINK, "AQID", 4, true);
        System.out.println("written to link: " + Arrays.toString(shadowOf(drone.gatt()).getLatestWrittenBytes()));
        ble.subscribeCharacteristic(3, "Drone-01", Drone.DRONE, Drone.TELEMETRY);
        // The subscription has just enabled notifications, so this notification reaches the game
        // as a telemetry data line.
        drone.notify(Drone.TELEMETRY, "T1");
        ble.unSubscribeCharacteristic(4, "Drone-01", Drone.DRONE, Drone.TELEMETRY);
        // Robolectric's disconnect() delivers the peripheral's disconnection to the callback.
        ble.disconnectPeripheral("Drone-01");
        // Idling lets the disconnection callback run, so the DisconnectedPeripheral line is
        // printed before deinitialize.
        Drone.idle();
        ble.deinitialize();
        ble.showMessage("Drone ready");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
