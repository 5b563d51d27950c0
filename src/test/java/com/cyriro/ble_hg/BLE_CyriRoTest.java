/*
 * Drives the BLE_CyriRo plug-in against a Drone played through Robolectric's Bluetooth shadows,
 * and checks the exact lines it sends through UnityPlayer.UnitySendMessage. Each test starts from
 * a fresh plug-in instance with an enabled adapter and builds on the scan, connect and accept
 * helpers, which must run in that order because the connection only exists once a scan has
 * delivered the device. Looper idling is what lets posted scan results, timeouts and GATT
 * callbacks run before the assertions.
 */
package com.cyriro.ble_hg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLE_CyriRoTest {
    /**
     * The expected messages below join their fields with "~"; the -60 at the end of DISCOVERED is
     * the signal strength that Drone.advertise puts into every scan result.
     */
    private static final String ADDRESS = "AA:BB:CC:00:00:01";
    private static final String NAME = "Drone-01";
    /**
     * A UUID that none of the drone's services or characteristics uses, so a write aimed at it has
     * nothing to reach.
     */
    private static final String UNKNOWN = "0000ffff-0000-1000-8000-00805f9b34fb";
    private static final String DISCOVERED = "DiscoveredPeripheral~5~" + ADDRESS + "~" + NAME + "~-60";
    private static final String CONNECTED = "ConnectedPeripheral~0~" + ADDRESS;

    /**
     * The same static list that UnitySendMessage appends to, so clearing it here forgets every
     * line sent by an earlier test or step.
     */
    private final List<String> game = UnityPlayer.messages;
    private BLE_CyriRo ble;
    private Drone drone;

    @Before
    public void setUp() {
        game.clear();
        new BLE_CyriRo(); // a new instance replaces the one that instance() hands out
        ble = BLE_CyriRo.instance();
        ble.setContext(RuntimeEnvironment.getApplication());
        // Needed because initialize sends nothing while the adapter is off, as the first test
        // shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        drone = Drone.full(ADDRESS, NAME);
    }

    /**
     * Builds a line as UnitySendMessage joins it: object name, method name and message, separated
     * by spaces.
     */
    private static String msg(String text) {
        return "BluetoothLEReceiver OnBluetoothMessage " + text;
    }

    /**
     * Data lines start with a two-digit code for the characteristic (05 for the drone ID sent on
     * connect, 06 telemetry, 07 command, 08 link), followed by the Base64 of its value.
     */
    private static String data(String text) {
        return "BluetoothLEReceiver OnBluetoothData " + text;
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * Reads from the newest GATT connection only, so after a reconnect the bytes of the older link
     * are not seen; it returns null when nothing has been written on that connection.
     */
    private byte[] written() {
        return shadowOf(drone.gatt()).getLatestWrittenBytes();
    }

    private void scan() {
        ble.scanForPeripheralsWithServices(Drone.DRONE);
        // Idling the main looper is what delivers the advertised scan results to the plug-in.
        Drone.idle();
    }

    private void scanAndConnect() {
        scan();
        ble.connectToPeripheral(NAME);
        // Offers the services and reports the connection, which is what makes the plug-in send
        // CONNECTED and the drone ID.
        drone.acceptConnection();
    }

    private void connect() {
        drone.advertise();
        ble.initialize(true, false);
        scanAndConnect();
    }

    @Test
    public void initializeSendsInitializedOnlyAsCentralOnAnEnabledAdapter() {
        // With true as the second argument nothing is sent, even on an enabled adapter.
        ble.initialize(true, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ble.initialize(true, false);
        assertTrue(game.isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ble.initialize(true, false);
        assertEquals(List.of(msg("Initialized")), game);
    }

    @Test
    public void deinitializeSendsDeInitialized() {
        ble.deinitialize();
        assertEquals(List.of(msg("DeInitialized")), game);
    }

    @Test
    public void scanReportsTheFirstDeviceStartingWithANonEmptyWantedNameAndEndsAndroidsScan() {
        // A device with no name is passed over, and so is one whose name starts with none of the
        // wanted names.
        new Drone("AA:BB:CC:00:00:02", null).advertise();
        new Drone("AA:BB:CC:00:00:03", "Other-1").advertise();
        new Drone("AA:BB:CC:00:00:04", "Pad-2").advertise();
        ble.initialize(true, false);
        // Both "|" and "," separate names here; the empty entry before "|" does not match every
        // device, since Other-1 is skipped and only the name starting with Pad is reported.
        ble.setWantedDeviceName("|Hub,Pad");
        scan();
        assertEquals(List.of(msg("Initialized"), msg("DiscoveredPeripheral~5~AA:BB:CC:00:00:04~Pad-2~-60")), game);
        // Reporting a match also ends the scan, so a second matching device would not be reported.
        assertFalse(ble.mScanning);
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void withNoWantedNamesAnyNamedDeviceIsReported() {
        new Drone("AA:BB:CC:00:00:02", null).advertise();
        drone.advertise();
        ble.initialize(true, false);
        scan();
        assertEquals(List.of(msg("Initialized"), msg(DISCOVERED)), game);
    }

    @Test
    public void stopScanAndTheThirtySecondTimeoutEndAndroidsScan() {
        ble.initialize(true, false);
        scan();
        assertEquals(1, scanner().getActiveScans().size());
        ble.stopScan();
        assertFalse(ble.mScanning);
        assertTrue(scanner().getActiveScans().isEmpty());

        scan();
        // The timeout fires at the thirtieth second: after 29 seconds the scan is still running,
        // and one more second ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(ble.mScanning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ble.mScanning);
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanIsRefusedWhileDisallowedAndThrowsOnAMalformedUuid() {
        drone.advertise();
        ble.initialize(true, false);
        // The plug-in reads this field directly, so setting it is enough to make the scan request
        // do nothing.
        ble.mBluetoothDisallowed = true;
        scan();
        assertTrue(scanner().getActiveScans().isEmpty());
        assertEquals(List.of(msg("Initialized")), game);
        assertThrows(IllegalArgumentException.class, () -> ble.scanForPeripheralsWithServices("not-a-uuid"));
    }

    @Test
    public void connectSendsConnectedPeripheralAndTheDroneId() {
        connect();
        assertEquals(List.of(msg("Initialized"), msg(DISCOVERED), msg(CONNECTED), data("05SUQtNw==")), game);
    }

    @Test
    public void readsForwardDroneValuesAndReachGuestCharacteristics() {
        connect();
        game.clear();
        ble.readCharacteristic(0, NAME, Drone.DRONE, Drone.TELEMETRY);
        ble.readCharacteristic(0, NAME, Drone.DRONE, Drone.CMD);
        ble.readCharacteristic(0, NAME, Drone.DRONE, Drone.LINK);
        // A read on the guest service reaches the drone, since the latest read bytes are A0, yet
        // it sends no data line to the game.
        ble.readCharacteristic(0, NAME, Drone.GUEST, Drone.GUEST_ACK);
        assertEquals(List.of(data("06VDA="), data("07QzA="), data("08TDA=")), game);
        assertArrayEquals("A0".getBytes(), shadowOf(drone.gatt()).getLatestReadBytes());
    }

    @Test
    public void deviceInformationReadsFillTheFieldsAndSendNoData() {
        connect();
        game.clear();
        ble.readCharacteristic(0, NAME, Drone.INFO, Drone.MODEL);
        ble.readCharacteristic(0, NAME, Drone.INFO, Drone.FIRMWARE);
        ble.readCharacteristic(0, NAME, Drone.INFO, Drone.HARDWARE);
        // Device information values are kept as raw bytes in these fields rather than forwarded to
        // the game.
        assertEquals("HG-1", new String(ble.mModelName));
        assertEquals("2.4", new String(ble.mFirmwareRevision));
        assertEquals("B", new String(ble.mHardwareRevision));
        assertTrue(game.isEmpty());
    }

    @Test
    public void writesPadWithZerosOrCutToLength() {
        connect();
        // The decoded three bytes are padded with zeros up to the requested length of 5, while a
        // length of 2 cuts them down to the first two.
        ble.writeCharacteristic(0, NAME, Drone.DRONE, Drone.CMD, "AQID", 5, true);
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0}, written());
        ble.writeCharacteristic(0, NAME, Drone.GUEST, Drone.GUEST_CMD, "AQID", 2, false);
        assertArrayEquals(new byte[] {1, 2}, written());
    }

    @Test
    public void writesToAnUnknownServiceOrCharacteristicWriteNothing() {
        connect();
        ble.writeCharacteristic(0, NAME, UNKNOWN, Drone.CMD, "AQID", 3, true);
        ble.writeCharacteristic(0, NAME, Drone.DRONE, UNKNOWN, "AQID", 3, true);
        assertNull(written());
    }

    @Test
    public void subscribeWritesTheDescriptorSoNotificationsReachTheGameAndUnsubscribeEndsIt() {
        connect();
        game.clear();
        ble.subscribeCharacteristic(0, NAME, Drone.DRONE, Drone.TELEMETRY);
        // Subscribing writes the enable-notification value into the 2902 descriptor, as the
        // written bytes show.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
        drone.notify(Drone.TELEMETRY, "T1");
        assertEquals(List.of(data("06VDE=")), game);

        ble.unSubscribeCharacteristic(0, NAME, Drone.DRONE, Drone.TELEMETRY);
        ble.subscribeCharacteristic(0, NAME, Drone.DRONE, Drone.LINK);
        // The LINK descriptor is checked directly because written() only holds the most recent
        // write on the connection.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, drone.characteristic(Drone.LINK)
                .getDescriptor(Drone.NOTIFICATIONS).getValue());
    }

    @Test
    public void subscribingBeforeTheServicesAreDiscoveredDoesNothing() {
        drone.advertise();
        ble.initialize(true, false);
        scan();
        ble.connectToPeripheral(NAME);
        // Before acceptConnection the services have not been discovered, so the subscription finds
        // no characteristic and writes nothing.
        ble.subscribeCharacteristic(0, NAME, Drone.DRONE, Drone.TELEMETRY);
        assertNull(written());

        drone.acceptConnection();
        ble.subscribeCharacteristic(0, NAME, Drone.DRONE, Drone.TELEMETRY);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
    }

    @Test
    public void disconnectSendsDisconnectedPeripheralAndClosesTheLink() {
        connect();
        ble.disconnectPeripheral(NAME);
        Drone.idle();
        assertEquals(msg("DisconnectedPeripheral~0~" + ADDRESS), game.get(game.size() - 1));
        assertTrue(shadowOf(drone.gatt()).isClosed());
    }

    @Test
    public void afterTheLinkDropsOrFailsANewScanConnectAndSubscribeWork() {
        connect();
        ble.subscribeCharacteristic(0, NAME, Drone.DRONE, Drone.TELEMETRY);
        // A drop reported by the peripheral must leave the plug-in ready for a new scan, which
        // then opens a second GATT connection.
        shadowOf(drone.gatt()).notifyDisconnection(ADDRESS);
        Drone.idle();
        game.clear();
        scanAndConnect();
        assertEquals(List.of(msg(DISCOVERED), msg(CONNECTED), data("05SUQtNw==")), game);
        assertEquals(2, shadowOf(drone.device).getBluetoothGatts().size());
        ble.subscribeCharacteristic(0, NAME, Drone.DRONE, Drone.TELEMETRY);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());

        // A failed connection, status 133 with a disconnected state, closes that GATT; the next
        // connect opens a third.
        shadowOf(drone.gatt()).getGattCallback()
                .onConnectionStateChange(drone.gatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(drone.gatt()).isClosed());
        game.clear();
        scanAndConnect();
        assertEquals(List.of(msg(DISCOVERED), msg(CONNECTED), data("05SUQtNw==")), game);
        assertEquals(3, shadowOf(drone.device).getBluetoothGatts().size());
    }

    @Test
    public void cleanUpForgetsTheDroneAndItsValues() {
        connect();
        ble.readCharacteristic(0, NAME, Drone.INFO, Drone.MODEL);
        // After CleanUp the drone is forgotten, so a later read of a drone characteristic sends
        // nothing to the game.
        ble.CleanUp();
        assertNull(ble.mModelName);
        game.clear();
        ble.readCharacteristic(0, NAME, Drone.DRONE, Drone.TELEMETRY);
        assertTrue(game.isEmpty());
    }

    @Test
    public void showMessageShowsAToastAndLogWritesToLogcat() {
        ble.showMessage("Drone ready");
        assertEquals("Drone ready", ShadowToast.getTextOfLatestToast());
        ble.log("a note");
        // Log lines go to logcat under the tag ble_hg.
        assertTrue(ShadowLog.getLogsForTag("ble_hg").stream().anyMatch(l -> l.msg.equals("a note")));
    }
}
